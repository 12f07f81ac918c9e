/*
 * Holds one scanned item's key fields and verdict for the scan table.
 */
package scancache;

public class ScanRecord {
  public String packageName = null;
  public int versionCode = 0;
  public long fileSize = 0;
  public long lastModified = 0;
  public String malwareName = null;
  public String patternVersion = null;
}
