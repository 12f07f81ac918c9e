/*
 * Native string encrypt and decrypt entry points; the static block loads the tmEncrypt library
 * once, when the class is first used.
 */
package com.pelsavio.tmmssuite.encrypt;

import com.pelsavio.tmmssuite.core.sys.Log;

class TmEncrypt {

	static {
		try {
			System.loadLibrary("tmEncrypt");
			Log.error("load tmEncrypt library success");
		} catch (final UnsatisfiedLinkError e) {
			// Failure is only logged, so later native calls will throw UnsatisfiedLinkError.
			Log.error("load tmEncrypt library failed");
		}
	}

	public static native String encryptStr(String input, int mtype);

	public static native String decryptStr(String encrypt);
}
