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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SeatServer {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static File sharedKeyStore;

    private final HttpsServer server;
    private final File keyStoreFile;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * @param apiHost the api_host setting, "127.0.0.1:port"
     */
    public SeatServer(String apiHost) throws Exception {
        int port = Integer.parseInt(apiHost.substring(apiHost.lastIndexOf(':') + 1));
        keyStoreFile = keyStore();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    /**
     * One certificate per JVM: a client keeps the trust it was built with.
     */
    private static synchronized File keyStore() throws Exception {
        if (sharedKeyStore != null) {
            return sharedKeyStore;
        }
        File file = File.createTempFile("seat-standin", ".p12");
        file.delete();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "seat", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        sharedKeyStore = file;
        return file;
    }

    /**
     * Makes this JVM's default trust store the stand-in's certificate.
     */
    public void useTrustStore() {
        System.setProperty("javax.net.ssl.trustStore", keyStoreFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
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
