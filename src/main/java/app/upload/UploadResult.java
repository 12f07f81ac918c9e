/*
 * Plain holder for an upload's outcome as three strings (status, message and URL), each null until
 * its setter runs.
 */
package app.upload;

/**
 * 上传结果
 */
public class UploadResult {

    private String status;

    private String message;

    private String url;

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
