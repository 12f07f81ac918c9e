/*
 * Ties one upload together: the path, the UploadItem being sent, its HttpInfo settings, and the
 * UploadResponse once one is stored. All four start null and are set and read only through plain
 * accessors.
 */
package app.upload;

/**
 * 上传任务
 */
public class UploadTask {

    private String path;

    private UploadItem item;

    /**
     * http配置
     */
    private HttpInfo config;

    /**
     * 上传结果
     */
    private UploadResponse result;


    public String getPath() {
        return path;
    }

    public UploadItem getItem() {
        return item;
    }

    public HttpInfo getConfig() {
        return config;
    }

    public UploadResponse getResult() {
        return result;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setItem(UploadItem item) {
        this.item = item;
    }

    public void setConfig(HttpInfo config) {
        this.config = config;
    }

    public void setResult(UploadResponse result) {
        this.result = result;
    }


}
