/*
 * Stand-in for the au API that AccessTokenJob and TrialSeatJob call (the free-trial seat service),
 * run on this machine over HTTPS. The app builds its URLs as "https://" + the api_host string of
 * res/values/config.xml (127.0.0.1:18081), so the stand-in listens on that address with a
 * certificate made for 127.0.0.1 at start; useTrustStore() makes this JVM trust that certificate
 * (the app's own certificate and host checks stay as they are). Every request is refused: the
 * access token with 401, a seat with 403. Each refused request is kept as received.
 */
package seatservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.LoopbackTls;

public class SeatServer {
    private final HttpsServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * @param apiHost the api_host setting, "127.0.0.1:port"
     */
    public SeatServer(String apiHost) throws Exception {
        int port = Integer.parseInt(apiHost.substring(apiHost.lastIndexOf(':') + 1));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LoopbackTls.serverContext()));
        server.createContext("/", this::handle);
    }

    /**
     * Makes this JVM's default trust store the stand-in's certificate.
     */
    public void useTrustStore() throws Exception {
        LoopbackTls.useTrustStore();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * "METHOD path" of each request received, in order.
     */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        exchange.getRequestBody().readAllBytes();
        requests.add(exchange.getRequestMethod() + " " + path);
        int status = path.startsWith("/v2/api_auth.access_token") ? 401 : 403;
        byte[] out = "{\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
