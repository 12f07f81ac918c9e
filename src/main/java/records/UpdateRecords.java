package records;

import java.util.Date;

/**
 * The outcome of the last pattern update in this process, kept for the update result dialog.
 * updateType: 1 scheduled, 2 manual.
 */
public class UpdateRecords {
    public static String patternVersion = null;
    public static String lastResult = null;
    public static Date date = null;
    public static int updateType = 0;

    public static synchronized void setPatternVersion(String version) {
        patternVersion = version;
    }

    public static synchronized void setStatus(String resultText) {
        lastResult = resultText;
    }

    public static synchronized void setDate(Date updateDate) {
        date = updateDate;
    }

    public static synchronized void setUpdateType(int type) {
        updateType = type;
    }
}
