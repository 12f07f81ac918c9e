/*
 * Adapts an HttpsURLConnection to ksoap2's ServiceConnection interface so the SOAP transport can
 * send requests over HTTPS. The constructor prepares the connection with a 10-second connect
 * timeout, no caching, both directions enabled and a TLS 1.2 socket factory. The one-letter
 * methods forward to the connection: they give the error and response streams, set headers and the
 * request method, return the output stream, flatten response headers and disconnect.
 */
package support.tool;

import com.pelsavio.tmmssuite.service.Tls12SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpsConnection implements org.ksoap2.transport.ServiceConnection {

    private HttpsURLConnection connection;

    /**
     * openConnection only configures the connection; no network traffic happens until a stream or
     * header is requested.
     */
    public HttpsConnection(String host, int port, String path){
        try {
            URL url = new URL("https", host, port, path);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);

            //set TLS 1.2 support
            SSLContext sc;
            // If TLSv1.2 is unavailable or init fails, the error is printed and the connection
            // keeps its default socket factory. Passing nulls to init selects the default key
            // managers, trust managers and random source.
            try {
                sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                connection.setSSLSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            // the I/O failure reaches the caller unchanged
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public InputStream a() {
        // The connection returns null here when the request produced no error response.
        return connection.getErrorStream();
    }

    @Override
    public List b() {
        // Each header name with several values becomes one entry per value. For example, two
        // Set-Cookie values yield two HeaderProperty objects with the same name.
        Map<String,List<String>> properties = connection.getHeaderFields();
        Set<String> propertyKeys = properties.keySet();
        List headers = new LinkedList();
        for(String propertyKey:propertyKeys){
            List<String> propertyValues = properties.get(propertyKey);
            for(int i = 0; i < propertyValues.size(); i++){
                headers.add(new org.ksoap2.HeaderProperty(propertyKey, propertyValues.get(i)));
            }
        }
        return headers;
    }

    @Override
    public InputStream c() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public void d(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    @Override
    public void e() {
        connection.disconnect();
    }

    @Override
    public OutputStream f() throws IOException {
        return connection.getOutputStream();
    }

    @Override
    public void g(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }
}
