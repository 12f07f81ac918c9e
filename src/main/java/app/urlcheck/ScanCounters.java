/*
 * Plain holder of public counters, a size limit, an error code and a timestamp.
 */
package app.urlcheck;

public class ScanCounters {

    public int hits = 0;
    public int maxSize = 100;
    public int misses = 0;
    public int errorCode = -1;
    public long timestamp = 0;
    
    public ScanCounters() {
    }
}
