package app.util2;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher {

	private final static String TAG = LogTag.buildTag(Hasher.class);

	/**
	 * Hashes src with the digest algorithm named encName and returns the digest as lowercase hex.
	 * Logs and returns null on invalid input or an unknown algorithm.
	 */
	public static String digest(String src, String encName) {
		if (src == null) {
			Log.e(TAG , "src is null");
			return null;
		}
		// Encoded with the platform default charset, so digests of non-ASCII text depend on it.
		byte[] in = src.getBytes();

		if (encName == null || encName.equals("")) {
			Log.e(TAG , "encName is null");
			return null;
		}

		try {
			MessageDigest md = MessageDigest.getInstance(encName);
			md.update(in);
			byte[] out = md.digest();
			String result = toHex(out);

			// This only logs; the result is returned anyway.
			if (result == null || result.length() == 0)
				Log.e(TAG , "result is null");
			return result;
		} catch (NoSuchAlgorithmException ex) {
			Log.e(TAG , "" + ex);
		}
		return null;
	}

	/**
	 * Each byte becomes two lowercase hex digits, e.g. 0x0a gives "0a" and 0xff gives "ff". An
	 * empty array gives "".
	 */
	public static String toHex(byte[] buffer) {
		String s = "";
		String s4;
		for (int j = 0; j < buffer.length; j++) {

			s4 = Integer.toHexString(0xff & buffer[j]);
			if (s4.length() == 1) {
				s += "0";
			}
			s = s + s4;
		}

		return s;
	}
	
}
