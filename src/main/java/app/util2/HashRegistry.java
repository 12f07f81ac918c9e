package app.util2;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Expected hashes per package, kept in memory only. Storing again for a package replaces the
 * earlier hash.
 */
public class HashRegistry {
    private Map<String, String> hashes = new HashMap<>();

    /**
     * @return
     *   true if the hash passed format validation
     *   false if input is null or the format of the input is wrong
     */
    public boolean storeHash(String packageName, String hash) {
        if (packageName == null) {
            return false;
        }

        if (hash == null) {
            return false;
        }

        // Strip spaces in user input for convenience :-)
        String convHash = hash.replaceAll(" ", "");

        // SHA-256 is always 256-bit, i.e. 64 hex digits
        if (convHash.length() != 256 / 4) {
            return false;
        }

        // Standardize hexadecimal values as uppercase
        String convHashUpper = convHash.toUpperCase(Locale.US);

        // Check if input hash is hexadecimal
        String preHash = convHashUpper.replaceAll("[0-9A-F]+", "");
        if (preHash.length() != 0) {
            return false;
        }

        // Store the validated hash
        hashes.put(packageName, convHashUpper);

        return true;
    }

    /**
     * False when nothing is stored for the package, because matchesSignature rejects null.
     */
    public boolean verifyStoredHash(Context context, String packageName) {
        return SignatureVerifier.matchesSignature(context, packageName, hashes.get(packageName));
    }
}
