/*
 * Stand-in for the ksoap2 library's HttpTransportSE (ksoap2 is not served by a registry). Only the
 * members the app's support tool uses exist, under the short names its code uses: it posts a SOAP
 * envelope through the connection a subclass opens and parses the answer into the envelope.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public abstract class HttpTransportSE {

    /** The service URL. */
    protected final String url;
    /** Timeout in milliseconds, for connections that honour it. */
    public int c = 20000;
    /** Debug: keep the request and response text in e and f. */
    public boolean d;
    /** Request dump (debug only). */
    public String e;
    /** Response dump (debug only). */
    public String f;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /** Opens the connection to the service (getServiceConnection). */
    protected abstract ServiceConnection e() throws IOException;

    /** Sends the envelope's body and reads the answer into it (call). */
    public void d(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlSerializer xw = factory.newSerializer();
        xw.setOutput(buffer, "UTF-8");
        envelope.f(xw);
        xw.flush();
        byte[] request = buffer.toByteArray();
        e = d ? new String(request, StandardCharsets.UTF_8) : null;

        ServiceConnection connection = e();
        try {
            connection.d("User-Agent", "ksoap2");
            if (SoapEnvelope.ENV_12.equals(envelope.g)) {
                connection.d("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
            } else {
                connection.d("SOAPAction", soapAction);
                connection.d("Content-Type", "text/xml;charset=utf-8");
            }
            connection.d("Connection", "close");
            connection.d("Content-Length", String.valueOf(request.length));
            connection.g("POST");
            OutputStream os = connection.f();
            os.write(request);
            os.flush();
            os.close();

            InputStream is;
            try {
                is = connection.c();
            } catch (IOException ex) {
                // A SOAP fault comes with an HTTP error status: read it from the error stream.
                is = connection.a();
                if (is == null) {
                    throw ex;
                }
            }
            byte[] response = readAll(is);
            f = d ? new String(response, StandardCharsets.UTF_8) : null;

            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new ByteArrayInputStream(response), null);
            envelope.parse(parser);
        } finally {
            connection.e();
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        try {
            while ((read = is.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
        } finally {
            is.close();
        }
        return out.toByteArray();
    }
}
