package support.tool;

public class SoapTransport extends n8.a_2 {

    private final String host;
    private final int port;
    private final String path;
    private HttpsConnection connection = null;

    public SoapTransport(String host, int port, String path, int timeout){
        // The base URL is built from the same host, port and path that e later uses to open the
        // connection.
        super("https://" + host + ":" + port + path);
        this.host = host;
        this.port = port;
        this.path = path;
        c =  timeout;
    }

    @Override
    protected n8.b_2 e(){
        return connection = new HttpsConnection(host, port, path);
    }
}
