package patternserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the pattern update server the scan engine fetches new patterns from: a small HTTP
 * server on the loopback address. It serves the pattern text it was given (the replacement
 * engine's format, "version <v>" then threat/privacy entries) at PATH: "?version=<v>" of the
 * caller gets 200 with the pattern when the served version is newer, else 304. Point the engine
 * at it by the dispatcher's ConfigKeys.DOMAIN (url()) and ConfigKeys.PATH (PATH).
 */
public class PatternServer {
    public static final String PATH = "/sdk/pattern/update";

    private final HttpServer server;
    private volatile String pattern;
    private volatile int requests;

    private PatternServer(HttpServer server, String pattern) {
        this.server = server;
        this.pattern = pattern;
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static PatternServer start(int port, String pattern) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PatternServer ps = new PatternServer(server, pattern);
        server.createContext(PATH, ps::handle);
        server.start();
        return ps;
    }

    public static PatternServer start(int port, Path patternFile) throws IOException {
        return start(port, new String(Files.readAllBytes(patternFile), StandardCharsets.UTF_8));
    }

    /** "http://127.0.0.1:<port>", the value for ConfigKeys.DOMAIN. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests++;
        String query = exchange.getRequestURI().getRawQuery();
        String callerVersion = "unknown";
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("version=")) {
                    callerVersion = URLDecoder.decode(part.substring("version=".length()), "UTF-8");
                }
            }
        }
        String served = pattern;
        String servedVersion = versionOf(served);
        if (!"GET".equals(exchange.getRequestMethod()) || servedVersion == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (newer(servedVersion, callerVersion)) {
            byte[] body = served.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } else {
            exchange.sendResponseHeaders(304, -1);
        }
        exchange.close();
    }

    private static String versionOf(String text) {
        if (text == null) {
            return null;
        }
        for (String line : text.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length > 1 && parts[0].equals("version")) {
                return parts[1];
            }
        }
        return null;
    }

    /** Dotted versions compared part by part as numbers; anything is newer than "unknown". */
    static boolean newer(String a, String b) {
        if ("unknown".equals(b)) {
            return true;
        }
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length ? number(x[i]) : 0;
            long v = i < y.length ? number(y[i]) : 0;
            if (u != v) {
                return u > v;
            }
        }
        return false;
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
