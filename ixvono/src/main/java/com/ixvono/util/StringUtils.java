/*
 * Computes an MD5 digest of a string and renders it as uppercase hexadecimal, two digits per byte.
 * The string's characters become bytes through ISO-8859-1, or the platform default charset if that
 * is unsupported; if MD5 is unavailable the result is an empty string.
 */
package com.ixvono.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class StringUtils {

	/**
	 * Returns a MD5 String.
	 * 
	 * @param text
	 *            the text String
	 * @return the MD5 String
	 */
	public static String encodeMD5(String text) {
		try {
			return byteArrayToHexString(encode(text, "MD5"));
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	private static String byteArrayToHexString(byte[] array) {
		StringBuilder buffer = new StringBuilder();
		for (byte b : array) {
			// Rebuilds the unsigned value 0 to 255 from the low seven bits plus 128 for a negative
			// byte, so byte -1 gives 127 + 128 = 255, written "FF".
			int a = b & 0x7f;
			a += (b < 0) ? 128 : 0;
			// Pads values below 16 so every byte takes two digits, e.g. 10 becomes "0A".
			String s = (a < 16) ? "0" : "";
			buffer.append(s + Integer.toHexString(a).toUpperCase());
		}
		return buffer.toString();
	}

	private static byte[] encode(String string, String encoding)
			throws NoSuchAlgorithmException {
		try {
			return encode(string.getBytes("ISO-8859-1"), encoding);
		} catch (UnsupportedEncodingException e) {
			// Uses the default charset only when ISO-8859-1 is reported unsupported.
			return encode(string.getBytes(), encoding);
		}
	}

	private static byte[] encode(byte[] bytes, String encoding)
			throws NoSuchAlgorithmException {
		byte[] encoded = MessageDigest.getInstance(encoding).digest(bytes);
		return encoded;
	}

}
