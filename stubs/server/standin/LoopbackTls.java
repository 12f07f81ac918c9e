/*
 * The certificate of the HTTPS stand-ins (seatservice.SeatServer, supportservice.SupportServiceStandIn):
 * made for 127.0.0.1 with the JDK's keytool, once per JVM, so that every stand-in of one test JVM
 * serves the same certificate and one trust store setting covers them all. The app's own
 * certificate and host checks stay as they are.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LoopbackTls {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static File sharedKeyStore;

    private LoopbackTls() {
    }

    /**
     * One certificate per JVM: a client keeps the trust it was built with.
     */
    private static synchronized File keyStore() throws Exception {
        if (sharedKeyStore != null) {
            return sharedKeyStore;
        }
        File file = File.createTempFile("standin", ".p12");
        file.delete();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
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
     * The server side: the certificate and its key.
     */
    public static SSLContext serverContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /**
     * Makes this JVM's default trust store the certificate. The JVM's default TLS context reads it
     * once, at the first HTTPS connection: call this before any.
     */
    public static void useTrustStore() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", keyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
