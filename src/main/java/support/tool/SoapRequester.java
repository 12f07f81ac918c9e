/*
 * Calls a SOAP web method and returns its answer as a single string. callSoap first reloads host,
 * path and action base from string resources into static fields. It then wraps the parameter map
 * in a SoapObject inside a serialization envelope and sends that through a new SoapTransport.
 * Finally, it joins the returned properties with commas or uses the response's toString. Port and
 * timeout always keep their initial values because no code shown reassigns them. Every failure is
 * printed and swallowed, so the caller gets an empty string, or whatever was built before the
 * error, instead of an exception.
 */
package support.tool;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.supporttool.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import resources.ResourceIds;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlSerializer;

public class SoapRequester {

    private final static String TAG = LogTag.getTag(SoapRequester.class);
    private final Context context;
    /**
     * These static defaults are shared across instances and are overwritten from resources at the
     * start of each callSoap.
     */
    static String serverUrl = "https://soap-endpoint.example/";
    static String soapActionBase = "https://soap-endpoint.example/";
    static String serverHost = "soap-endpoint.example";
    static String servicePath = "/ProductWS/Neutral.asmx";
    static int servicePort = 443;
    static int timeoutMillis = 20000;

    public SoapRequester(Context context){
        this.context = context;
    }

    /**
     * Renders the envelope to bytes and appends CRLF; callSoap uses the result only for logging.
     */
    private byte[] serialize(org.ksoap2.SoapEnvelope envelope) throws IOException{
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] prefix = "".getBytes();
        output.write(prefix);
        XmlSerializer xw = android.util.Xml.newSerializer();
        xw.setOutput(output, null);
        envelope.f(xw);
        xw.flush();
        output.write('\r');
        output.write('\n');
        output.flush();
        return output.toByteArray();
    }

    private void loadEndpoints(){
        serverUrl = context.getString(ResourceIds.server_url);
        soapActionBase = context.getString(ResourceIds.soap_action_base);
        serverHost = context.getString(ResourceIds.server_host);
        servicePath = context.getString(ResourceIds.service_path);
    }

    /**
     * Every key and value in params must be a String. Any other type throws ClassCastException,
     * which the catch below turns into an empty result.
     */
    public String callSoap(String methodName, Map params){
        loadEndpoints();
        String result = "";
        // The action is the resource base with the method name appended, for example base +
        // "GetStatus".
        String soapAction = soapActionBase + methodName;
        try {

            SoapObject sp = new SoapObject(serverUrl, methodName);
            String key;
            String value;
            for(Object obj:params.keySet()){
                key = (String)obj;
                value = (String)params.get(key);
                LogUtil.log(TAG, "key:" + key + ", value: " + value);
                sp.o(key, value);
            }
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
            envelope.o = true;
            envelope.g = "http://www.w3.org/2003/05/soap-envelope";
            envelope.b = sp;
            envelope.d(sp);

            String envelopeStr = new String(serialize(envelope));
            LogUtil.log(TAG, "envelope:" + envelopeStr);
            // A fresh transport is built for each call with the resource host and path, port 443
            // and a 20,000 ms timeout.
            SoapTransport transport = new SoapTransport(serverHost, servicePort, servicePath, timeoutMillis);
            transport.d = true;
            LogUtil.log(TAG, "soap action:" + soapAction);
            transport.d(soapAction, envelope);
            Object response = envelope.n();
            if (response != null) {
                // The raw request and response dumps are logged only when a response object
                // exists.
                LogUtil.log(TAG, "requestDump: " + transport.e);
                LogUtil.log(TAG, "responseDump: " + transport.f);
                if (response instanceof SoapObject) {
                    SoapObject result_sp = (SoapObject) response;
                    LogUtil.log(TAG, "result.getPropertyCount():" + result_sp.d());
                    // Commas go only between items. For example, three properties "a", "b" and "c"
                    // become "a,b,c", and a single property produces no comma.
                    for (int i = 0; i < result_sp.d(); i++) {
                        result = i < result_sp.d() - 1 ?
                                result + result_sp.c(i) + "," : result + result_sp.c(i);
                        LogUtil.log(TAG, "result.getProperty:" + result_sp.c(i).toString());
                    }
                } else {
                    // Any other response, such as a primitive, is returned through its toString.
                    Log.d(TAG, "not instanceof SoapObject: " + response);
                    result = response.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
