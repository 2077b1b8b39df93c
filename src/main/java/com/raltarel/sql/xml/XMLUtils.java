/*
 * Static helpers that turn a hex string into bytes and decrypt those bytes with an AES key given
 * as a string.
 */
package com.raltarel.sql.xml;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class XMLUtils {

	public static byte[] hexStringToByteArray(String s) {
		// Two hex digits make one byte, so "0aff" gives {10, -1}. With an odd length the last
		// digit is dropped, because length / 2 rounds down.
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	public static byte[] decrypt(String key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES");
			// The key bytes use the platform default charset, and AES accepts only 16, 24 or 32 of
			// them.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// Checked failures such as a bad key or padding become an unchecked
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

}
