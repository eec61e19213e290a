package com.zenvono.pay.crypto;

import android.util.Base64;

import java.security.MessageDigest;

/**
 * Request signatures, and the helper app's shared data.
 */
public final class SignUtil2 {

	/**
	 * MD5, in lower-case hex, of the sorted "key=value&..." text followed by the app key.
	 */
	public static String sign(String text, String appKey) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((text + appKey).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The helper app stores its text Base64 encoded.
	 */
	public static String decode(String text) throws Exception {
		return new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
	}
}
