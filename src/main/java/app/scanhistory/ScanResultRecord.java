/*
 * Holds one scan log entry parsed by ScanLogResolver.getRange. Equality and hashing use only the
 * row id, so two records with the same id are equal even when their other fields differ.
 */
package app.scanhistory;

public class ScanResultRecord {
    private int id;
    private String packageName;
    private int installType;
    private long dateCreated;
    private int type;
    private String result;
    private String fileLocate;

    /**
     * fileLocate comes before result in the arguments, matching getRange passing the first and
     * last Result fields in that order.
     */
    public ScanResultRecord(int id, String packageName, int installType,
                            long dateCreated, int type, String fileLocate, String result) {
        this.id = id;
        this.packageName = packageName;
        this.installType = installType;
        this.dateCreated = dateCreated;
        this.fileLocate  = fileLocate;
        this.type = type;
        this.result = result;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getId() {
        return id;
    }

    public String getResult() {
        return result;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object target) {
        boolean isSame = false;

        if (this == target) {
            return true;
        }

        if (target instanceof ScanResultRecord) {
            ScanResultRecord other = (ScanResultRecord) target;
            if (this.id == (other.getId())) {
                isSame = true;
            }
        }

        return isSame;
    }

    /**
     * Returning id keeps hashCode in line with equals, which compares nothing else.
     */
    @Override
    public int hashCode() {
        return id;
    }

    public String getFileLocate() {
        return fileLocate;
    }
}
