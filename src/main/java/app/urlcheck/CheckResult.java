package app.urlcheck;

/**
 * One URL's verdict. It is filled in stages by the exception lists, the cache and the remote
 * query, then judged by FilterDecider.
 */
public class CheckResult extends ScanCounters {

	private static final CheckResult EMPTY = new CheckResult();
	public int resultType;                  		// indicate the match result
	public int score;                       		// indicate the rating score
	public int risk;                        		// indicate detailed risk category
	public boolean blockedFlag;             		// indicate the result is blocked or not
	public int blockedType;                 		// indicate the block type
	public boolean pcException;             		// indicate the result is in exception for PC
	public boolean wrsException;             		// indicate the result is in exception for WRS
	public boolean ratingException;				    // indicate a rating was obtained for the URL
	public boolean cacheHit;               		    // indicate the result was found in cache
	public boolean enabled = true;          		// deny lists are applied only when true
	public String message = "";
	public String sourceName = "unknown";
	public String featureName = "Accessibility";

    public CheckResult() {
        reset();
    }
    
    /**
     * Label for blockedType; 2 and -1 fall through to UNKNOWN.
     */
    public String getCache() {
        String cacheType = "UNKNOWN";
        switch(blockedType) {
            case 3:
                cacheType = "PC_BLACK";
                break;
            case 1:
                cacheType = "PC";
                break;
            case 0:
                cacheType = "WRS";
                break;
        }
        return cacheType;
    }
    
    /**
     * Needs both a block type and the flag. reset leaves blockedType at -1, so a fresh result is
     * never blocked.
     */
    public boolean isBlocked() {
    	return 	(blockedType >= 0) && blockedFlag;
    }
    
    /**
     * Restores the verdict fields only; message, sourceName, featureName and the ScanCounters
     * fields keep their values.
     */
    public void reset() {
    	resultType = 0; 
    	score      = 100;
    	risk       = 0;
    	blockedFlag = false;
    	blockedType = -1;
    	
    	pcException = false;
    	wrsException = false;
    	ratingException = false; 
    	cacheHit = false;
    	enabled = true;
    }
    
    @Override
    public String toString() {
    	String strbuf = "nResType: "+ resultType	+ ", "
    			       +"nResScore: "+ score     + ", "
    			       +"nResRisk: " + risk      + ", "
    			       +"bBlockedFlag: "+ blockedFlag+ ", "
    			       +"nBlockedType: " +blockedType+ ", "
    			       +"bPCException: " +pcException+ ", "
    			       +"bWRSException: " +wrsException+ ", "
    			       +"bRatingException: "+ratingException + ", "
    			       +"bCahceHit: " +cacheHit;
    	
    			return strbuf;
    }
}
