/*
 * Hashes text to a lower-case hex MD5 string, which DiskLruCache uses as file names.
 */
package me.clock.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DTMD5 {

	/**
	 * MD5 of the UTF-8 bytes of text, as 32 lower-case hex digits.
	 */
	public static String md5(String text) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			final StringBuilder hex = new StringBuilder(32);
			for (byte b : digest) {
				// Masking after the shift drops the sign extension of negative bytes. For example,
				// byte 0xA3 (-93) gives the digits 'a' and '3'.
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5 and UTF-8, so these checked failures are
			// rethrown unchecked.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
