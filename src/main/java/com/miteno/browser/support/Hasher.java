/*
 * Turns a string into the lowercase hex text of its SHA-512 digest, building the hex by hand one
 * byte at a time. A missing message or algorithm yields null instead of an exception.
 */
package com.miteno.browser.support;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes strings for device identifiers and the signed config check.
 */
public class Hasher {
	/**
	 * @param message
	 *            The text to hash
	 * @return The lowercase hex SHA-512 digest of the message, or null if there is no message or
	 *         SHA-512 is unavailable
	 */
	public static String hash(String message) {
		String result = null;
		if (message == null)
			return null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-512");
			// getBytes() uses the default charset, so non-ASCII payloads hash according to the
			// platform encoding.
			byte[] bytes = digest.digest(message.getBytes());
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				// Adding 0x100 forces three hex digits, and substring(1) keeps the low two with
				// their leading zero. For example, 0x0a becomes "10a" and then "0a". 64 bytes give
				// 128 characters.
				sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
			}
			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// The exception is only printed, and result is still null here, so callers must check
			// the return value.
			e.printStackTrace();
		}
		return result;
	}
}
