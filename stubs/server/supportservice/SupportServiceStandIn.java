/*
 * Stand-in for the support log service the support tool talks to (it can't be had): a small
 * server on the loopback interface that answers the three SOAP 1.2 calls the app makes
 * (GetSupportTokenWithoutGuid, ProductLogToStartWithoutGuid, ProductLogToCompleteWithoutGuid)
 * and takes the file upload. It issues tokens and stores each uploaded file under its upload key.
 * HTTPS, as the app reaches it, with the certificate made for 127.0.0.1 at start (standin.LoopbackTls,
 * whose useTrustStore() makes the test JVM trust it); run from the test classpath:
 * supportservice.SupportServiceStandIn [port] [storage dir] [service path].
 */
package supportservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.LoopbackTls;

public class SupportServiceStandIn {

    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    /** One upload announced by ProductLogToStart. */
    private static final class Upload {
        final String fileName;
        final long length;

        Upload(String fileName, long length) {
            this.fileName = fileName;
            this.length = length;
        }
    }

    private final HttpsServer server;
    private final File storage;
    private final String servicePath;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextIndex = new AtomicInteger(1);
    /** Upload key by support token, for every token issued. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Announced uploads by completion index. */
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    public SupportServiceStandIn(int port, File storage, String servicePath) throws Exception {
        this.storage = storage;
        this.servicePath = servicePath;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LoopbackTls.serverContext()));
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The support tokens issued so far. */
    public Map<String, String> getTokens() {
        return tokens;
    }

    /** Where an uploaded file is kept. */
    public File storedFile(String uploadKey, String fileName) {
        return new File(new File(storage, uploadKey), fileName);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && path.equals(servicePath)) {
                handleSoap(exchange);
            } else if ("POST".equals(method) || "PUT".equals(method)) {
                handleUpload(exchange, path);
            } else {
                send(exchange, 405, "text/plain", "method not allowed");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Upload path: /<any base folders>/<upload key>/<file name>. */
    private void handleUpload(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length < 3) {
            send(exchange, 404, "text/plain", "no such folder");
            return;
        }
        String uploadKey = URLDecoder.decode(parts[parts.length - 2], "UTF-8");
        String fileName = new File(URLDecoder.decode(parts[parts.length - 1], "UTF-8")).getName();
        if (!tokens.containsValue(uploadKey) || fileName.isEmpty()) {
            send(exchange, 403, "text/plain", "unknown upload key");
            return;
        }
        File target = storedFile(uploadKey, fileName);
        target.getParentFile().mkdirs();
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        send(exchange, 201, "text/plain", "stored " + target.length());
    }

    private void handleSoap(HttpExchange exchange) throws Exception {
        byte[] body = exchange.getRequestBody().readAllBytes();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        NodeList bodies = document.getElementsByTagNameNS(SOAP12, "Body");
        Element call = bodies.getLength() > 0 ? firstElement(bodies.item(0)) : null;
        if (call == null) {
            sendFault(exchange, "no SOAP 1.2 body");
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                params.put(n.getLocalName(), n.getTextContent());
            }
        }
        String name = call.getLocalName();
        String namespace = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
        switch (name) {
            case "GetSupportTokenWithoutGuid": {
                if (isEmpty(params.get("sP_ProductName"))) {
                    sendFault(exchange, "sP_ProductName missing");
                    return;
                }
                String token = String.format("%08d", random.nextInt(100_000_000));
                String uploadKey = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                tokens.put(token, uploadKey);
                sendResult(exchange, namespace, name, "<Token>" + token + "</Token><UploadKey>" + uploadKey + "</UploadKey>");
                return;
            }
            case "ProductLogToStartWithoutGuid": {
                String fileName = params.get("P_LogFileName");
                long length;
                try {
                    length = Long.parseLong(params.get("P_LogFileLength"));
                } catch (NumberFormatException | NullPointerException e) {
                    sendFault(exchange, "P_LogFileLength is not a number");
                    return;
                }
                if (isEmpty(fileName)) {
                    sendFault(exchange, "P_LogFileName missing");
                    return;
                }
                // The upload key is not part of this call: completion looks for the file under
                // every key issued.
                String index = String.valueOf(nextIndex.getAndIncrement());
                uploads.put(index, new Upload(fileName, length));
                sendResult(exchange, namespace, name, escape(index));
                return;
            }
            case "ProductLogToCompleteWithoutGuid": {
                Upload upload = uploads.get(String.valueOf(params.get("P_CompleteIndex")));
                boolean complete = upload != null && received(upload);
                sendResult(exchange, namespace, name, complete ? "true" : "false");
                return;
            }
            default:
                sendFault(exchange, "unknown operation " + name);
        }
    }

    /** True when a file of the announced name and length was stored under one of the upload keys. */
    private boolean received(Upload upload) {
        for (String uploadKey : tokens.values()) {
            File file = storedFile(uploadKey, upload.fileName);
            if (file.isFile() && file.length() == upload.length) {
                return true;
            }
        }
        return false;
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private void sendResult(HttpExchange exchange, String namespace, String name, String resultXml) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body>"
                + "<" + name + "Response xmlns=\"" + escape(namespace) + "\">"
                + "<" + name + "Result>" + resultXml + "</" + name + "Result>"
                + "</" + name + "Response></soap:Body></soap:Envelope>";
        send(exchange, 200, "application/soap+xml; charset=utf-8", xml);
    }

    private void sendFault(HttpExchange exchange, String reason) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body><soap:Fault>"
                + "<soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
                + "<soap:Reason><soap:Text xml:lang=\"en\">" + escape(reason) + "</soap:Text></soap:Reason>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
        send(exchange, 500, "application/soap+xml; charset=utf-8", xml);
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File storage = new File(args.length > 1 ? args[1] : "support-uploads");
        String path = args.length > 2 ? args[2] : "/ProductWS/Neutral.asmx";
        SupportServiceStandIn standIn = new SupportServiceStandIn(port, storage, path);
        standIn.start();
        System.out.println("support service stand-in on 127.0.0.1:" + standIn.getPort() + path);
    }
}
