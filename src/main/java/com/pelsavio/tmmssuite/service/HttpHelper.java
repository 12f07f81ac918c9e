/*
 * Sends HTTP requests through one shared Apache client and returns the response body as text. A
 * static initializer builds the client when the class loads, so `execute` always finds it
 * assigned. The client uses a thread-safe pooled connection manager, so many jobs can call
 * `execute` at once. `execute` runs the request and rejects a null response, any status other than
 * 200, or a missing entity with `ServiceErrorException(1009)`. Otherwise it passes the entity
 * stream to `readStream`, which collects it into a string.
 */
package com.pelsavio.tmmssuite.service;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpHelper {
	public final static String logTag = ServiceConstants.getLogTag(HttpHelper.class);
	
	/**
	 * Public and mutable; it is assigned only by initClient, so a later initClient call replaces
	 * the client for every caller.
	 */
	public static DefaultHttpClient httpClient = null;

	 /**
	  * Reads in 512-char chunks until read returns -1, so an empty stream yields "". It always
	  * decodes as UTF-8, whatever charset the response declares. An IOException is logged with the
	  * job id and rethrown, and a failure while closing is only printed, so it never hides the
	  * result.
	  */
	 private static String readStream(InputStream in, String jobId) throws IOException {
		 StringBuilder data = new StringBuilder(1024);
		 BufferedReader reader = null;
		 char[] tmp = new char[512]; 
		 try {
			 int len;
			 
			 reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 512);
			 while((len = reader.read(tmp)) != -1) {
				 data.append(tmp, 0, len);
			 }
		 } catch (IOException e) {
			 Log.e(logTag, "stream2String exception in "+jobId+" exception "+e.toString());
			 throw e;
		 } finally {
			 if(reader != null) {
				 try {
					 reader.close();
				 } catch (IOException e) {
					 e.printStackTrace();
				 }
			 }
		 }
		 return data.toString();
	 }
	 

	/**
	 * Returns the full body of a 200 response, or throws; all three failure checks use error code
	 * 1009.
	 */
	public static String execute(HttpUriRequest requestReq, String jobId) throws IOException, ServiceErrorException {
		HttpResponse response = null;

		response = httpClient.execute(requestReq);
				
        if (response == null) {
            Log.e(logTag, "http response is null in "+jobId);
            throw new ServiceErrorException(1009);
        }
		int statusCode = response.getStatusLine().getStatusCode();
		Log.d(logTag, "http job response status code: "+statusCode
				+" # "+requestReq.getURI()
				+" # jobID "+jobId);
		// Any other status fails, including other 2xx codes such as 204. The error entity is
		// consumed first so its pooled connection can be reused before the exception leaves.
		if (statusCode != HttpStatus.SC_OK) {
	        HttpEntity errorEntity = response.getEntity();
	        if (errorEntity != null) {
	            errorEntity.consumeContent();
	        }
	        Log.e(logTag, "http code error in "+jobId);
	        throw new ServiceErrorException(1009);
		}
        // Generate response object from the content of the response
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            Log.e(logTag, "http resonse entity is null in "+jobId);
            throw new ServiceErrorException(1009);
        }

        // The body is read here, on the caller's thread, within the socket timeout set in
        // initClient.
        return readStream(entity.getContent(), jobId);
	}
	
	static {
		// Runs once at class load, before any caller can reach execute.
		initClient();
	}
	
	public static void initClient() {
		// 20000 ms is used for both the connect timeout and the read timeout set below.
		int timeoutConnection = 20000;
        int timeoutSocket = timeoutConnection;
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		// ISO-8859-1 is only the default for entities that give no charset; readStream still
		// decodes responses as UTF-8.
		HttpProtocolParams.setContentCharset(httpParameters, HTTP.ISO_8859_1);
		// With expect-continue off, POST bodies go out at once instead of waiting for a 100
		// Continue reply.
		HttpProtocolParams.setUseExpectContinue(httpParameters, false);
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
		// Strict hostname checking is applied to every HTTPS connection made through port 443.
		final X509HostnameVerifier verifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
		final SSLSocketFactory sslSocketFactory = SSLSocketFactory
				.getSocketFactory();
		sslSocketFactory.setHostnameVerifier(verifier);
		
		registry.register(new Scheme("https", sslSocketFactory, 443));

		// At most 10 pooled connections per host route; further requests to that route wait for a
		// free connection.
		int maxConnCount = 10;
		ConnManagerParams.setMaxConnectionsPerRoute(httpParameters,
				new ConnPerRouteBean(maxConnCount));

		ClientConnectionManager manager = new ThreadSafeClientConnManager(
				httpParameters, registry);
		httpClient = new DefaultHttpClient(manager, httpParameters);
	}
}
