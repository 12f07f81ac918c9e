/*
 * Gets a URL rating from a remote service, with a native library building the request and parsing
 * the reply. queryUrl asks the native side to split the URL and sends one HTTP GET through
 * sendRequest, using a client from createHttpClient. On success it copies type, score and risk
 * from TmmsJni's static fields into the caller's CheckResult. Each request gets a fresh client
 * that applies the current proxy settings and is shut down afterwards. The first-request flag and
 * the proxy fields are static state shared across calls.
 */
package app.urlcheck;

import com.pelsavio.tmmssuite.core.sys.Log;
import com.pelsavio.tmmssuite.wtp.urlcheck.jni.TmmsJni;

import app.util.ProxySettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class WtpRemoteChecker {
    
    static {
        // Any failure to load the native library is swallowed so the class still initializes;
        // later native calls depend on it having loaded.
        try {
            System.loadLibrary("tmwtp");
        } catch (UnsatisfiedLinkError ule){
        } catch (Exception e){        		
        }
    }
    /**
     * Shared across calls; only the first attempt since the class loaded gets the longer timeout,
     * whatever its outcome.
     */
    static private boolean firstRequest = true;
    
    /**
     * Synchronized on the class, so the TmmsJni static fields read after getURLInfo and the
     * first-request flag are used by one call at a time. Returns true and sets ratingException
     * only when getURLInfo returns 0, host and path are non-null and sendRequest returns 0. Every
     * other path sets ratingException to false and leaves the rating fields untouched.
     */
    public static synchronized boolean queryUrl(String url, String port,
                                                CheckResult result, String upEnabled, String puUrl) {
        
        if ((url == null) || (url.length() <= 0) || (port == null) || (result == null))
            return false;

        if (TmmsJni.getURLInfo(url) == 0) {

            String matchedUrl = TmmsJni.host;
            String matchedPath = TmmsJni.path;
            if (matchedUrl != null && matchedPath != null) {
                // the first request gets a longer timeout (seconds)
                int iQueryRlt = sendRequest(matchedUrl, matchedPath, port, firstRequest ? 10 : 5, upEnabled, puUrl);
                if(firstRequest){
                    firstRequest = false;
                }
                if (iQueryRlt == 0) {
                    result.resultType = TmmsJni.type;
                    result.score = TmmsJni.score;
                    result.risk = TmmsJni.risk;
                    result.ratingException = true;
                    return true;
                }
            }
        }
        
        result.ratingException = false;
        return false;
    }

    /**
     * Returns the body text only for a 200 response that has an entity and a content stream;
     * otherwise it returns null. The charset comes from the Content-Type header, defaulting to
     * ISO-8859-1, and the stream is read in 1024-char chunks. An unknown charset name raises
     * UnsupportedEncodingException, an IOException, which leaves the method the same way as read
     * errors.
     */
    public static String readResponseBody(HttpResponse response) {
        String body = null;
        int statusCode = 0;

        if (response == null) {
            Log.error("response == null");
            return null;
        } else {
            StatusLine status = response.getStatusLine();
            statusCode = status.getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.error("statusCode = " + statusCode);
                return null;
            }
        }

        HttpEntity entity = response.getEntity();
        if (entity == null) {
            Log.error("entity == null");
            return null;
        }

        String charset = null;

        InputStream instream = null;
        Reader inreader = null;

        try {
            instream = entity.getContent();
            if (instream != null) {
                charset = getCharset(entity);

                if (charset == null) {
                    charset = "ISO-8859-1";
                }

                inreader = new InputStreamReader(instream, charset);

                StringBuilder strBuf = new StringBuilder();

                try {
                    char[] readBuf = new char[1024];
                    int readLen;
                    while ((readLen = inreader.read(readBuf)) != -1) {
                        strBuf.append(readBuf, 0, readLen);
                    }
                } finally {
                    // Closing the reader also closes the entity stream beneath it, even when a
                    // read fails.
                    inreader.close();
                }
                body = strBuf.toString();
            } else {
                Log.error("instream == null");
            }

        } catch (IOException e) {
            // passed on unchanged to the caller, which handles IOException
            throw sneakyThrow(e);
        }
        return body;
    }
 
    /**
     * Returns the native parse result of the reply, with iTimeout in seconds. It returns -1 when
     * no request URL is produced, the body is null, or the request fails with one of the caught
     * exceptions. The client is shut down on every path, including the early return, which
     * releases its connections.
     */
    public static int sendRequest(String matchedUrl, String matchedPath, String matchedPort, int iTimeout, String upEnabled, String puUrl)
    {
        int iResult = -1;
        HttpGet get = null;
        // Built before the try, so a proxy port that is not a number throws NumberFormatException
        // to the caller instead of giving -1.
        HttpClient httpClient = createHttpClient(iTimeout);
        String strUrl = TmmsJni.getRequestURL(matchedUrl, matchedPath, matchedPort, upEnabled, puUrl);
        if (strUrl == null)
        {
            httpClient.getConnectionManager().shutdown();
            return iResult;
        }
        strUrl = strUrl.replaceFirst("(?<!:)//", "/");
        
        get = new HttpGet(strUrl);

        HttpResponse response = null;
        // Asks the server to close the connection after the reply, since this client serves only
        // one request.
        get.setHeader("Connection", "close");
        try
        {
            response = httpClient.execute(get);
            String body = readResponseBody(response);
            if (body != null)
            {
                iResult = TmmsJni.parseResponse(body);
            }
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        
        catch (IOException e)
        {
            // Also catches the IOException that readResponseBody rethrows unchecked;
            // ClientProtocolException above is a narrower IOException and is caught first.
            e.printStackTrace();
        }
        finally
        {
            httpClient.getConnectionManager().shutdown();
        }
        
        return iResult;
    }
    
    /**
     * Takes the charset parameter of the first Content-Type element, e.g. UTF-8 from text/html;
     * charset=UTF-8. Returns null when there is no header, element or parameter.
     */
    private static String getCharset(HttpEntity entity) {
        if (entity == null) {
            Log.error("entity == null, so return charset");
            return null;
        }

        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }

        return charset;
    }
    
    /**
     * connectTimeout is in seconds and is used both for opening a connection and as the socket
     * read timeout, e.g. 5 gives 5000 ms each. Plain HTTP and HTTPS are registered on ports 80 and
     * 443 with the library's default socket factories.
     */
    public static HttpClient createHttpClient(int connectTimeout)  {

        BasicHttpParams params = new BasicHttpParams();

        // add protocol version
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        // Expect: 100-continue only affects requests with a body, not the GET sent here.
        HttpProtocolParams.setUseExpectContinue(params, true);

        // add timeout params
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout * 1000); // Set
                                                                                  // the
                                                                                  // timeout
                                                                                  // to get
                                                                                  // a
                                                                                  // connection
                                                                                  // successfully
        HttpConnectionParams.setSoTimeout(params, connectTimeout * 1000); // Set
                                                                          // the
                                                                          // socket
                                                                          // timeout
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpConnectionParams.setTcpNoDelay(params, true); // for small data

        // register scheme registry
        SchemeRegistry psRegi = new SchemeRegistry();
        psRegi.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        psRegi.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // set max connections per route
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean());

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, psRegi);
        DefaultHttpClient client = new DefaultHttpClient(cm, params);
        
        // Reloaded for each client, so a proxy change applies to the next request.
        loadProxySettings();
        
        if (proxyHost != null && proxyPort != null) 
        {
            HttpHost proxy = null;
            // A non-numeric port throws NumberFormatException; a numeric port outside 1 to 65535
            // falls back to 80.
            int iPort = Integer.parseInt(proxyPort);
            if (iPort <= 0 || iPort > 65535)
                iPort = 80;
            proxy = new HttpHost(proxyHost, iPort);

            // Credentials are scoped to the proxy host and port and set only when both user and
            // password exist.
            if (proxyUser != null && proxyPassword != null) 
            {
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(proxyUser, proxyPassword);
                client.getCredentialsProvider().setCredentials(new AuthScope(proxyHost, iPort), creds);
            }
            // Routes every request of this client through the proxy; without a host and port the
            // client connects directly.
            client.getParams().setParameter("http.route.default-proxy", proxy);
        }

        return client;
    }
    
    /**
     * Written by loadProxySettings before each client is built and read right after.
     */
    private static String proxyHost, proxyPort, proxyUser, proxyPassword;

    private static void loadProxySettings() 
    {
        proxyHost = ProxySettings.getHost();
        proxyPort = ProxySettings.getPort();
        proxyUser = ProxySettings.getUsername();
        proxyPassword = ProxySettings.getPassword();

        // The password is left out of the log.
        Log.debug("Proxy: host ="+proxyHost+" port ="+proxyPort+" username ="+proxyUser);
    }

    /**
     * Lets a checked exception leave a method that does not declare it. At the call site T is
     * inferred as RuntimeException, and the cast is erased at run time, so the original exception
     * object is thrown unchanged. The RuntimeException return type lets callers write throw
     * sneakyThrow(e), so type checking sees that the path ends there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
