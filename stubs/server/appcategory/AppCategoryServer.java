package appcategory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app category service that app.category.CategoryLookup queries
 * (GET &lt;server&gt;/app/tmmi?0103=&lt;package&gt;...), and that the scan engine's cloud query asks: a small
 * HTTP server on the loopback address that answers from the records a run or test gives it (put, the
 * fields of a package, e.g. "8601" its category code): 200 {"app0":{fields}} for a package it has,
 * 404 (no record) for any other and 400 without a package.
 */
public class AppCategoryServer {
    public static final String PATH = "/app/tmmi";

    private final HttpServer server;
    private final Map<String, Map<String, String>> records = new ConcurrentHashMap<>();

    private AppCategoryServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static AppCategoryServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AppCategoryServer categoryServer = new AppCategoryServer(server);
        server.createContext(PATH, categoryServer::handle);
        server.start();
        return categoryServer;
    }

    /** The base URL the app prepends to "/app/tmmi?...". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The fields answered for a package, given as name, value, name, value... */
    public void put(String packageName, String... namesAndValues) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            fields.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        records.put(packageName, fields);
    }

    public void stop() {
        server.stop(0);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String pkg = null;
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && "0103".equals(pair.substring(0, eq))) {
                    pkg = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.name());
                }
            }
        }
        Map<String, String> fields = pkg == null ? null : records.get(pkg);
        int status = pkg == null || pkg.isEmpty() ? 400 : fields == null ? 404 : 200;
        StringBuilder json = new StringBuilder();
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                json.append(json.length() == 0 ? "" : ",").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
            }
        }
        byte[] body = ("{\"app0\":{" + json + "}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
