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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the web reputation (URL rating) service that the native rating library queries:
 * a small HTTP server on the loopback address that answers from the ratings a run or test gives it
 * (put), in the form the libtmwtp stand-in (stubs/native/tmwtp.c) parses: "type=<n>\nscore=<n>\nrisk=<n>".
 * A rating is given for a host. A URL of a host it has no rating for gets the protocol's answer for
 * no rating: score 71, the score the app reads as unrated (FilterDecider, FireBaseTracker), with no
 * category and risk 0.
 */
public class RatingServer {
    public static final String PATH = "/rate";
    /** {type, score, risk} of a URL with no rating. */
    private static final int[] UNRATED = {0, 71, 0};

    private final HttpServer server;
    private final Map<String, int[]> ratings = new ConcurrentHashMap<>();

    private RatingServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts on 127.0.0.1; port 0 picks a free one.
     */
    public static RatingServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RatingServer ratingServer = new RatingServer(server);
        server.createContext(PATH, ratingServer::handle);
        server.start();
        return ratingServer;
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
     * Rates a host ("news.example", lower case): the type packs the categories one a byte, most
     * significant first; the score and risk are the app's.
     */
    public void put(String host, int type, int score, int risk) {
        ratings.put(host, new int[]{type, score, risk});
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String host = query.get("host");
        byte[] body;
        int status;
        if (host == null || host.isEmpty()) {
            status = 400;
            body = "missing host\n".getBytes(StandardCharsets.UTF_8);
        } else {
            int[] rating = ratings.getOrDefault(host, UNRATED);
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
