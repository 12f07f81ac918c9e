/*
 * Holds the data for one file upload: the local file, its name, mime type and size, a remote path,
 * and a folder built from a base and a subfolder. The setters for the file and the subfolder log
 * the values they receive.
 */
package app.upload;

import android.util.Log;

import app.util2.LogTag;

import java.io.File;

/**
 * 上传item
 */
public class UploadItem {

    private static final String TAG = LogTag.buildTag(UploadItem.class);

    private File file;

    private String name;

    private String baseFolder;

    private String subFolder;

    private String remotePath;

    private String mimeType;


    /**
     * Held as int, so sizes above Integer.MAX_VALUE can't be represented.
     */
    private int size;


    public String getName() {
        return name;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public int getSize() {
        return size;
    }


    public File getFile() {
        return file;
    }


    /**
     * Joins baseFolder and subFolder with a slash, so base "logs" with token "abc" gives
     * "logs/abc". A part that was never set appears as the text null.
     */
    public String getUploadFolder() {
        Log.d(TAG, "getUploadFolder: " + baseFolder + "/" + subFolder);
        return baseFolder + "/" + subFolder;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setBaseFolder(String baseFolder) {
        this.baseFolder = baseFolder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setSubFolder(String subFolder) {
        Log.d(TAG, "setSubFolder: " + subFolder);
        this.subFolder = subFolder;
    }

    /**
     * The support token of the upload names its folder: it becomes the subfolder.
     */
    public void setToken(String token) {
        setSubFolder(token);
    }

    public void setFile(File file) {
        Log.d(TAG, "setUploadFile: " + file);
        this.file = file;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
