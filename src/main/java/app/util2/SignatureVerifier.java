/*
 * Computes the SHA-256 of an installed package's signing certificate as uppercase hex and compares
 * it with an expected hex string. Both public methods return null or false instead of throwing
 * when the package is missing, has other than one signature, or hashing fails.
 */
package app.util2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureVerifier {
    private static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        for (byte b : data) {
            // Each byte becomes two uppercase hex digits, so a 32-byte digest gives 64 characters;
            // a negative byte is printed as its unsigned value, so -1 gives FF.
            sb.append(String.format("%02X", b));
        }

        return sb.toString();
    }

    private static byte[] sha256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String getSignatureHash(Context context, String packageName) {
        if (packageName == null) {
            return null;
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Multiple signatures give null, and a missing package throws into the catch below; in
            // both cases matchesSignature answers false.
            if (packageInfo.signatures.length != 1) {
                return null;
            }

            byte[] sig = packageInfo.signatures[0].toByteArray();
            byte[] fingerprint = sha256(sig);

            return toHex(fingerprint);
        } catch (Exception e) {
            return null;
        }

    }

    public static boolean matchesSignature(Context context, String packageName, String sigHash) {
        if (sigHash == null) {
            return false;
        }
        // Ignore spaces in input string
        String input = sigHash.replaceAll(" ", "");

        // Calculate SHA-256 of the package signature SIG_A
        String hash_SIG_A = getSignatureHash(context, packageName);

        // Spaces are removed but case is kept, so the expected string must be uppercase to equal
        // toHex output.
        return input.equals(hash_SIG_A);
    }
}
