package ratingservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the web reputation (URL rating) service that the native rating library queries:
 * a small HTTP server on the loopback address that rates a host by rules of its own and answers
 * in the form the libtmwtp stand-in (stubs/native/tmwtp.c) parses: "type=<n>\nscore=<n>\nrisk=<n>".
 *
 * Rules, on the host name: a word "malware", "phishing" or "dangerous" rates it 30 (risk 1); a
 * word "suspicious" 60 (risk 2); "unrated" 71; a word "adult" gives category 1 with a safe score
 * of 81; anything else is safe (score 91, no category). The type packs categories one per byte,
 * most significant first.
 */
public class RatingServer {
    public static final String PATH = "/rate";

    private final HttpServer server;

    private RatingServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts on 127.0.0.1; port 0 picks a free one.
     */
    public static RatingServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, RatingServer::handle);
        server.start();
        return new RatingServer(server);
    }

    /**
     * The query URL the rating library is given (the decrypted puUrl).
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * {type, score, risk} for a host.
     */
    public static int[] rate(String host) {
        String h = host == null ? "" : host.toLowerCase(Locale.US);
        if (h.contains("malware") || h.contains("phishing") || h.contains("dangerous")) {
            return new int[]{0, 30, 1};
        }
        if (h.contains("suspicious")) {
            return new int[]{0, 60, 2};
        }
        if (h.contains("unrated")) {
            return new int[]{0, 71, 0};
        }
        if (h.contains("adult")) {
            return new int[]{1 << 24, 81, 0};
        }
        return new int[]{0, 91, 0};
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body;
        int status;
        if (!query.containsKey("host") || query.get("host").isEmpty()) {
            status = 400;
            body = "missing host\n".getBytes(StandardCharsets.UTF_8);
        } else {
            int[] rating = rate(query.get("host"));
            status = 200;
            body = ("type=" + rating[0] + "\nscore=" + rating[1] + "\nrisk=" + rating[2] + "\n")
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
