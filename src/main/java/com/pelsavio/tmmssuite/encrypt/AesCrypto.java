/*
 * Encrypts and decrypts strings with AES-256 in CBC mode with PKCS5 padding, and passes ciphertext
 * around as uppercase hex. Keys come from the caller's password through PBKDF2-HMAC-SHA1 with 100
 * iterations. The salt is a hex string read from an app asset and decoded by the native TmEncrypt
 * routine. Derived keys are cached per password. Most failures are printed and become null or
 * empty results, but a padding failure while decrypting is passed on to the caller.
 */
package com.pelsavio.tmmssuite.encrypt;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

	/**
	 * Maps each password to its 32-byte derived key; entries are never removed. Access is guarded
	 * by synchronizing on the map itself.
	 */
	private static Map<String, byte[]> keyCache = new HashMap<String, byte[]>();

	/**
	 * Hex salt, loaded lazily on the first key derivation that misses the cache.
	 */
	private static String secureKey = null;

	/**
	 * The same IV is used for every encryption and decryption, so ciphertext can only be decrypted
	 * with this exact value.
	 */
	private static final IvParameterSpec iv = new IvParameterSpec(new byte[] {
			0x63, 0x53, 0x34, 0x4f, (byte) 0xe6, (byte) 0xe6, 0x24, 0x02, 0x5e, (byte) 0xf5, 0x16,
			(byte) 0xb6, 0x25, 0x61, 0x3d, 0x11 });

	private static final String HEXES = "0123456789ABCDEF";

	private static void appendHexByte(final StringBuffer sb, final byte b) {
		// The shift sign-extends negative bytes, so the mask is needed: for (byte) 0xA5, (b >> 4)
		// & 0x0f is 0xA and b & 0x0f is 5, giving "A5".
		sb.append(HEXES.charAt((b >> 4) & 0x0f)).append(HEXES.charAt(b & 0x0f));
	}

	/**
	 * Hex-decodes the ciphertext, then decrypts it with the password's key; any failure other than
	 * bad padding yields null. The bytes are decoded with the platform default charset, the same
	 * charset encrypt uses.
	 */
	public static String decrypt(final String password, final String cipherText)
			throws BadPaddingException {
		byte[] clear = null;
		try {
			clear = aesDecrypt(deriveKey(password), hexToBytes(cipherText));
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			// Rethrown so callers can tell a wrong key or corrupt data apart from other errors,
			// which only produce null.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (clear != null) {
			return new String(clear);
		}
		return null;
	}

	private static byte[] aesDecrypt(final byte[] secret, final byte[] ciphertext)
			throws BadPaddingException {
		try {
			final SecretKeySpec sks = new SecretKeySpec(secret, "AES");
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, sks, iv);
			return cipher.doFinal(ciphertext);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns "" on any failure, including a null text, because bytesToHex maps a null result to
	 * the empty string.
	 */
	public static String encrypt(final String password, final String text) {
		byte[] b = null;
		try {
			b = aesEncrypt(deriveKey(password), text.getBytes());
			if (b == null || b.length == 0) {
				Log.error("encrypt completed, null");
			}
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytesToHex(b);
	}

	private static byte[] aesEncrypt(final byte[] secret, final byte[] text) {
		byte[] ret = null;
		try {
			final SecretKeySpec sks = new SecretKeySpec(secret, "AES");
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, sks, iv);
			ret = cipher.doFinal(text);
			if (ret == null || ret.length == 0) {
				Log.error("do encrypt result is null");
			}
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Joins the asset's lines with no separators, decodes the result natively, and returns "" if
	 * anything throws.
	 */
	private static String loadSecureKey() {
		BufferedReader bufReader = null;
		BufferedInputStream buffStream = null;
		InputStream inputStream = null;
		try {
			inputStream =
					BaseApplication.getInstance().getAssets().open("PelsaVio/securekey");
			buffStream = new BufferedInputStream(inputStream);
			bufReader = new BufferedReader(new InputStreamReader(buffStream));
			String line;
			final StringBuilder stringBuilder = new StringBuilder();
			while ((line = bufReader.readLine()) != null) {
				stringBuilder.append(line);
			}

			// The finally block still closes the streams after this return.
			return TmEncrypt.decryptStr(stringBuilder.toString());
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			if (buffStream != null) {
				try {
					buffStream.close();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * The cache check and the insert are separate locked sections, so two threads can derive the
	 * same key at once; both store equal bytes.
	 */
	private static byte[] deriveKey(final String password) throws Exception {
		byte[] result;
		synchronized (keyCache) {
			if (keyCache.containsKey(password)) {
				return keyCache.get(password);
			}
		}
		// The salt must be loaded before the spec is built. A non-null result, including "" from a
		// failed load, is kept and never reloaded.
		initSecureKey();
		final int pswdIterations = 100;
		// 256 bits gives a 32-byte key, which selects AES-256 in SecretKeySpec.
		final int keySize = 256;
		final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		final KeySpec spec =
				new PBEKeySpec(password.toCharArray(), hexToBytes(secureKey),
						pswdIterations, keySize);
		final SecretKey secret = factory.generateSecret(spec);
		final SecretKey secKey = new SecretKeySpec(secret.getEncoded(), "AES");
		result = secKey.getEncoded();
		synchronized (keyCache) {
			keyCache.put(password, result);
		}
		return result;
	}

	private static void initSecureKey() {
		if (secureKey != null) {
			// already initialized
			return;
		}
		secureKey = loadSecureKey();
	}

	/**
	 * Each pair of hex digits becomes one byte, so "0AFF" gives {0x0A, -1}. A trailing odd
	 * character is ignored, and non-hex input throws NumberFormatException, which the callers
	 * catch.
	 */
	private static byte[] hexToBytes(final String str) {
		final int len = str.length() / 2;
		final byte[] buffer = new byte[len];
		for (int i = 0; i < len; i++) {
			buffer[i] =
					Integer.valueOf(str.substring(i * 2, i * 2 + 2), 16).byteValue();
		}
		return buffer;
	}

	/**
	 * Null input gives "", and each byte becomes exactly two uppercase hex digits.
	 */
	private static String bytesToHex(final byte[] buf) {
		if (buf == null) {
			return "";
		}
		final StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHexByte(result, buf[i]);
		}
		return result.toString();
	}
}
