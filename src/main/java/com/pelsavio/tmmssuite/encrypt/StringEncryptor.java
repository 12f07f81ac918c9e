/*
 * Sends string encryption and decryption to the native TmEncrypt routines, except under
 * Robolectric, detected by build fingerprint, where the input is returned unchanged.
 */
package com.pelsavio.tmmssuite.encrypt;

import android.os.Build;

public class StringEncryptor {

	public static String decrypt(final String encrypt) {
		if (!"robolectric".equals(Build.FINGERPRINT)) {
			return TmEncrypt.decryptStr(encrypt);
		}
		return encrypt;

	}

	public static String encrypt(final String source, final int i) {
		if (!"robolectric".equals(Build.FINGERPRINT)) {
			return TmEncrypt.encryptStr(source, i);
		}
		return source;
	}
}
