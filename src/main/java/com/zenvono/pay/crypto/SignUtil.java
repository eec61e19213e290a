/*
 * Groups AES with Base64 output, an MD5 signature of request text and a plain Base64 decoder.
 * encrypt and decrypt build a fresh cipher on each call from the key's UTF-8 bytes. The key must
 * therefore be 16, 24 or 32 bytes long, or init throws. decrypt reverses encrypt only with the
 * same key.
 */
package com.zenvono.pay.crypto;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the saved accounts, request signatures, and the helper app's shared data. The same text
 * always gives the same cipher text, so the table can be searched by an encrypted name.
 */
public final class SignUtil {

	public static String encrypt(String text, String key) throws Exception {
		byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
		// NO_WRAP keeps the output on one line, which matches the flag decrypt uses.
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String text, String key) throws Exception {
		byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(out, "UTF-8");
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return cipher;
	}

	/**
	 * MD5, in lower-case hex, of the sorted "key=value&..." text followed by the app key.
	 */
	public static String sign(String text, String appKey) {
		try {
			// The app key is appended with no separator; for example, text "a=1&b=2" and key "k"
			// hash "a=1&b=2k".
			byte[] digest = MessageDigest.getInstance("MD5").digest((text + appKey).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff and using %02x gives two digits per byte, so the result is
				// always 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Wraps the checked exceptions so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The helper app stores its text Base64 encoded.
	 */
	public static String decode(String text) throws Exception {
		// Uses no key, only Base64, then reads the bytes as UTF-8.
		return new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
	}
}
