/*
 * Groups the request values for one upload: device, account and session identifiers, the target
 * host and folder, the file name, a mode and a version string, a checksum and an extra field. Each
 * field is a string with a matching getter and setter and no other logic.
 */
package app.upload;

public class UploadParams {

    /**
     * No constructor sets defaults, so every field reads null until assigned, and the setters
     * store their arguments without trimming or checks.
     */
    private String deviceId;

    private String accountId;

    private String sessionToken;

    private String host;

    private String folder;

    private String fileName;

    private String mode;

    private String version;

    /**
     * 文件校验和
     */
    private String checksum;

    /**
     * 额外参数
     */
    private String extra;


    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getFileName() {
        return fileName;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getMode() {
        return mode;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The file name is kept apart from folder, and nothing here joins the two into a path.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }


}
