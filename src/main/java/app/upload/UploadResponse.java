/*
 * Carries what the server returned for an upload: a numeric code, the file URL, a message and a
 * token. code reads 0 until set, and the strings read null.
 */
package app.upload;

/**
 * 上传响应
 */
public class UploadResponse {

    private int code;

    private String fileUrl;

    private String message;

    private String token;

    public String getFileUrl() {
        return fileUrl;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
