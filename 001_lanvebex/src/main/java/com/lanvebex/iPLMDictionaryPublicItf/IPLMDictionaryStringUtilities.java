package com.lanvebex.iPLMDictionaryPublicItf;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** String helpers of the dictionary services. */
public class IPLMDictionaryStringUtilities {

	private static final char[] HEXA = "0123456789ABCDEF".toCharArray();

	private IPLMDictionaryStringUtilities() {
	}

	/**
	 * @return the stamp of the value: its SHA-256 digest (UTF-8) in upper-case hexadecimal, the same for the same value
	 */
	public static String hashToStampedKey(String value) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for (byte by : digest) {
			sb.append(HEXA[(by >> 4) & 0xf]).append(HEXA[by & 0xf]);
		}
		return sb.toString();
	}
}
