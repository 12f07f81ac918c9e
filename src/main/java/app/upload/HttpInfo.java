package app.upload;

/**
 * http配置: how an upload task reaches its server.
 */
public class HttpInfo {

    /**
     * HTTP method of the upload, such as "post".
     */
    private String httpMethod;

    /**
     * Scheme of the upload URL, such as "https".
     */
    private String protocol;

    private String targetUrl;

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
