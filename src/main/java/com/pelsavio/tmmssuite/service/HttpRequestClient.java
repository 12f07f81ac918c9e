/*
 * Performs blocking HTTP calls through one shared OkHttp client and returns response bodies as
 * UTF-8 text. getInstance builds the single instance lazily, and its constructor builds the client
 * once with HTTP/1.1 only and 20-second connect, write and read timeouts. executeRequest runs each
 * call on the caller's thread, accepts only status 200 or 201, and passes the body stream to
 * readStream. Failures surface as a ServiceErrorException carrying the HTTP code, or 1009 when
 * there is no body, while I/O errors propagate as IOException.
 */
package com.pelsavio.tmmssuite.service;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequestClient {
    public static final String TAG = ServiceConstants.getLogTag(HttpRequestClient.class);
    private static HttpRequestClient instance = null;
    private OkHttpClient client;

    /**
     * Drains the stream in 512-char chunks into the builder. Only the first rsz chars of each read
     * are appended, because the buffer still holds stale chars from earlier reads. An IOException
     * is logged with the job id and rethrown, and the reader, and with it the stream, is closed in
     * every case.
     */
    private static String readStream(InputStream in, String jobId) throws IOException {
        StringBuilder sb=new StringBuilder(1024);
        final int BUF_SIZE = 512;
        char[] buffer = new char[BUF_SIZE];
        Reader reader = null;
        try {
            reader  = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), BUF_SIZE);

            while (true) {
                int rsz = reader.read(buffer);
                if (rsz < 0)
                    break;
                sb.append(buffer, 0, rsz);
            }
        } catch (IOException ex) {
            Log.e(TAG, "stream2String exception in " + jobId + " exception " + ex.toString());
            throw ex;
        }
        finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
        return sb.toString();
    }

    /**
     * The first call creates the instance, and later calls return that same object and its client.
     */
    public static HttpRequestClient getInstance() {
        if (instance == null) {
            instance = new HttpRequestClient();
        }
        return instance;
    }

    private HttpRequestClient() {
        client = createClient();
    }

    /**
     * Only HTTP/1.1 is offered, so HTTP/2 is never negotiated. The connection specs and protocols
     * read back are only logged.
     */
    public OkHttpClient createClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .protocols(Arrays.asList(Protocol.HTTP_1_1))
                .connectTimeout(20L, TimeUnit.SECONDS)
                .writeTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .build();

        List<ConnectionSpec> connectionSpecs = client.connectionSpecs();
        List<Protocol> protocols = client.protocols();
        Log.d(TAG, protocols.toString());
        Log.d(TAG, connectionSpecs.toString());
        return client;
    }

    public String executeRequest(Request request, String jobId) throws ServiceErrorException, IOException {
        // execute
        try (Response httpResponse = client.newCall(request).execute()){

            // handshake is null for plain HTTP, so the TLS version is logged only for HTTPS calls.
            if (httpResponse.handshake() != null) {
                Log.d(TAG, "Connection TLS Version: " + httpResponse.handshake().tlsVersion().toString());
            }
            int statusCode = httpResponse.code();
            Log.d(TAG, "http job response status code: " + statusCode + " # " + request.url().toString() + " # jobID " + jobId);
            // Any other code, such as 204 or 404, raises an exception carrying that code, and the
            // body is not read.
            if ((statusCode != 200) && (statusCode != 201)) {
                Log.e(TAG, "http code error in " + jobId);
                throw new ServiceErrorException(statusCode);
            }
            if (httpResponse.body()== null) {
                Log.e(TAG, "http resonse entity is null in " + jobId);
                throw new ServiceErrorException(1009);
            }
            return readStream(httpResponse.body().byteStream(), jobId);
        }
    }
}
