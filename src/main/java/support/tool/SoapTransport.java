/*
 * Extends the ksoap2 HTTP transport so it connects through HttpsConnection to the given host, port
 * and path, using the given timeout.
 */
package support.tool;

public class SoapTransport extends org.ksoap2.transport.HttpTransportSE {

    private final String host;
    private final int port;
    private final String path;
    private HttpsConnection connection = null;

    public SoapTransport(String host, int port, String path, int timeout){
        super("https://" + host + ":" + port + path);
        this.host = host;
        this.port = port;
        this.path = path;
        c =  timeout;
    }

    @Override
    protected org.ksoap2.transport.ServiceConnection e(){
        // Each call opens a new HttpsConnection and replaces the previously stored one.
        return connection = new HttpsConnection(host, port, path);
    }
}
