package remoteconfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Firebase Remote Config service: a small HTTP server on the loopback address, at the
 * port of the app's string remote_config_server, that answers the fetch of the client stand-in
 * (stubs/java com.google.firebase.remoteconfig.FirebaseRemoteConfig) with the values a run or test
 * gives it: a POST to /v1/projects/{project}/namespaces/{namespace}:fetch that names its app is
 * answered {"entries": {key: value}, "state": "UPDATE"}; anything else gets 400, 404 or 405.
 */
public class RemoteConfigServer {
    /** The port of res/values/config.xml remote_config_server. */
    public static final int PORT = 18087;

    private final HttpServer server;
    private final Map<String, String> values = new LinkedHashMap<>();

    private RemoteConfigServer(HttpServer server) {
        this.server = server;
    }

    public static RemoteConfigServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        RemoteConfigServer standIn = new RemoteConfigServer(http);
        http.createContext("/v1/projects/", standIn::handle);
        http.start();
        return standIn;
    }

    /** Serves the value under the key from the next fetch on. */
    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body = "";
        if (!exchange.getRequestURI().getPath().matches("/v1/projects/[^/]+/namespaces/[^/]+:fetch")) {
            status = 404;
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            try {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (new JSONObject(request).optString("appId").isEmpty()) {
                    status = 400;
                } else {
                    synchronized (this) {
                        body = new JSONObject().put("entries", new JSONObject(values)).put("state", "UPDATE").toString();
                    }
                    status = 200;
                }
            } catch (JSONException e) {
                status = 400;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
