package protocols;

import app.checker.BaseChecker;

/**
 * Hands out the upload protocol a task names by its path.
 */
public class ProtocolFactory {

    /**
     * "SFTP" is the support file upload; any other name gives null.
     */
    public static BaseChecker createProtocol(String name) {
        if ("SFTP".equals(name)) {
            return new FileUploadProtocol();
        }
        return null;
    }
}
