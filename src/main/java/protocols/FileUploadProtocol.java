/*
 * Reads the cached UploadTask, builds a URL from the item's remote path, upload folder and
 * URL-encoded file name, and streams the file as the request body over HttpURLConnection. When the
 * task's HttpInfo or its fields are null, the scheme falls back to https and the method to POST. A
 * 2xx response gives true; an IOException is logged and gives false. Once a connection is open, it
 * is disconnected on every path.
 */
package protocols;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.checker.BaseChecker;
import app.upload.HttpInfo;
import app.upload.UploadItem;
import app.upload.UploadTask;
import support.tool.LogTag;

/**
 * Uploads the file of the cached task to the support server. The URL is
 * protocol://remotePath/uploadFolder/fileName (uploadFolder is the base folder and the token the
 * item carries); the file is the request body. isBlocked returns true once the server accepted it.
 */
public class FileUploadProtocol extends BaseChecker {

    private static final String TAG = LogTag.getTag(FileUploadProtocol.class);

    @Override
    public boolean isBlocked() {
        UploadTask task = getCache();
        // With no task, item or file, the method returns false before any network work.
        if (task == null || task.getItem() == null || task.getItem().getFile() == null) {
            return false;
        }
        UploadItem item = task.getItem();
        HttpInfo http = task.getConfig();
        File file = item.getFile();
        HttpURLConnection connection = null;
        try {
            String scheme = http != null && http.getProtocol() != null ? http.getProtocol() : "https";
            String method = http != null && http.getHttpMethod() != null ? http.getHttpMethod() : "post";
            // URLEncoder uses form encoding, so "a b.log" becomes "a+b.log"; the remote path and
            // upload folder are inserted without encoding.
            URL url = new URL(scheme + "://" + item.getRemotePath() + "/" + item.getUploadFolder() + "/"
                    + URLEncoder.encode(file.getName(), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            // The method name is upper-cased, so "post" becomes "POST"; an unsupported name throws
            // ProtocolException, an IOException, which the catch below handles.
            connection.setRequestMethod(method.toUpperCase());
            // The bytes written must total file.length(); if the file changes size during the
            // copy, the stream throws IOException and the upload reports false.
            connection.setFixedLengthStreamingMode(file.length());
            if (item.getMimeType() != null) {
                connection.setRequestProperty("Content-Type", item.getMimeType());
            }
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    out.write(chunk, 0, read);
                }
            }
            // This blocks until the reply arrives or the 60 s read timeout ends; for example 201
            // gives true, while 302 or 404 give false.
            int code = connection.getResponseCode();
            Log.d(TAG, "upload response code " + code);
            return code >= 200 && code < 300;
        } catch (IOException e) {
            Log.e(TAG, "upload failed", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
