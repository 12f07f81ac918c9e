package app.util2;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.encrypt.StringEncryptor;

import java.util.StringTokenizer;
import java.util.UUID;

/**
 * Guid manager, generates and stores the GUID.
 * Please call {@link #init(Context)} first.
 * 
 */
public class GuidManager {
    
	private static final String TAG = "l";

	private static GuidPrefs guidPrefs;

	/**
	 * Get GUID; generate and store a new one if needed
	 * 
	 * @return Unique ID string (GUID)
	 */
	public static String getGuid() {
        if (guidPrefs == null) {
            throw new IllegalStateException("Not Initialized");
        }

        // A stored value that fails to decrypt is replaced by a newly generated GUID, so the ID
        // changes.
        if (guidPrefs.hasStoredGuid()) {
            String result = StringEncryptor.decrypt(guidPrefs.getStoredGuid());
            if (result != null) {
                return result;
            } else {
                Log.e(TAG, "Failed to decrypt stored GUID, generate again");
            }
        }

        // If there is no GUID, generate it using UUID APIs.
        String reallyUniqueID = UUID.randomUUID().toString();

        // Strips hyphens, so a 36-character UUID becomes 32 hex characters.
        StringTokenizer st = new StringTokenizer(reallyUniqueID, "-");
        StringBuilder sbGuid = new StringBuilder();
        while (st.hasMoreTokens()) {
            sbGuid.append(st.nextToken());
        }

        Log.d(TAG, "guidGenerate() - Use UUID class to generate GUID");
        String result = sbGuid.toString();
        // The second argument is twice the GUID length, i.e. 64 for a 32-character GUID.
        guidPrefs.storeGuid(StringEncryptor.encrypt(result, result.length() * 2));
		return result;
	}
	
	public static void init(Context context) {
		guidPrefs = new GuidPrefs(context);
		// In legacy mode the stored value is reset to the "DEFAULT" sentinel, so the next getGuid
		// generates a new GUID. The flag is then cleared so this runs once.
		if (guidPrefs.isLegacyEncryption()) {
			guidPrefs.storeGuid("DEFAULT");
			guidPrefs.setLegacyEncryption(false);
		}
	}
}
