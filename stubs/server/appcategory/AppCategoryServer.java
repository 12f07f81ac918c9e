package appcategory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for the app category service that app.category.CategoryLookup queries
 * (GET &lt;server&gt;/app/tmmi?0103=&lt;package&gt;...): a small HTTP server on the loopback address that
 * answers {"app0":{"8601":"&lt;code&gt;"}} by rules of its own on the package name: a word "bank", "pay"
 * or "finance" gives 12007 (finance), "shop" or "store" gives 12019 (shopping), anything else an
 * empty code.
 */
public class AppCategoryServer {
    public static final String PATH = "/app/tmmi";

    private final HttpServer server;

    private AppCategoryServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static AppCategoryServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, AppCategoryServer::handle);
        server.start();
        return new AppCategoryServer(server);
    }

    /** The base URL the app prepends to "/app/tmmi?...". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static String categorize(String packageName) {
        String p = packageName == null ? "" : packageName.toLowerCase(Locale.ROOT);
        for (String word : new String[] {"bank", "pay", "finance"}) {
            if (p.contains(word)) {
                return "12007";
            }
        }
        for (String word : new String[] {"shop", "store"}) {
            if (p.contains(word)) {
                return "12019";
            }
        }
        return "";
    }

    private static void handle(HttpExchange exchange) throws IOException {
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
        int status = pkg == null ? 400 : 200;
        byte[] body = ("{\"app0\":{\"8601\":\"" + categorize(pkg) + "\"}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
