/*
 * Stand-in for the data service ("Robin") that RobinApiService calls, run on this machine
 * (127.0.0.1, a free port, the same for each server of one JVM) for tests and the start; RobinConfigurationPreference's
 * "test.fake.robin.url" setting points the app at it. The licence answer always refuses: the
 * SmartPass status is "9" (not joined). The device-id, acst and app-usage calls do their work:
 * one device id per token, a fresh acst, and each usage report kept as received.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RobinDataServer {
    /**
     * The free port the first server of this JVM got; later ones take it again, since the app's
     * setting holder keeps the URL it first read.
     */
    private static int port;

    private final HttpServer server;
    private final Map<String, String> deviceIds = new HashMap<>();
    private final List<String> usageReports = Collections.synchronizedList(new ArrayList<>());
    private final Gson gson = new Gson();

    public RobinDataServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The base URL the app is pointed at, ending in "/".
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The bodies of the app-usage reports received, in order.
     */
    public List<String> getUsageReports() {
        return new ArrayList<>(usageReports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String token = exchange.getRequestHeaders().getFirst("X-ROBIN-TOKEN");
        String body = read(exchange.getRequestBody());
        JsonObject answer = new JsonObject();
        int status = 200;
        if (token == null || token.isEmpty() || token.equals("null")) {
            status = 401;
            answer.add("errors", error("RBN-ERROR-2002", "HNY14005", "token is missing"));
        } else if ("GET".equals(method) && path.equals("/v1/util/smartpass")) {
            answer.addProperty("smartpass_status", "9");
        } else if ("GET".equals(method) && path.equals("/v1/util/device-id")) {
            String deviceId;
            synchronized (deviceIds) {
                deviceId = deviceIds.get(token);
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString();
                    deviceIds.put(token, deviceId);
                }
            }
            answer.addProperty("device_id", deviceId);
        } else if ("GET".equals(method) && path.equals("/v1/util/acst")) {
            answer.addProperty("acst", UUID.randomUUID().toString().replace("-", ""));
        } else if ("POST".equals(method) && path.equals("/v1/app-usages")) {
            if (body.isEmpty()) {
                status = 400;
                answer.add("errors", error("RBN-ERROR-2004", null, "no usages"));
            } else {
                usageReports.add(body);
                answer.addProperty("result", "ok");
            }
        } else {
            status = 404;
            answer.add("errors", error("RBN-ERROR-1008", null, "no such API"));
        }
        byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonObject error(String code, String subcode, String message) {
        JsonObject errors = new JsonObject();
        errors.addProperty("code", code);
        errors.addProperty("message", message);
        if (subcode != null) {
            errors.addProperty("subcode", subcode);
        }
        return errors;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
