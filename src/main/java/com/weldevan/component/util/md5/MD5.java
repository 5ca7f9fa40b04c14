package com.weldevan.component.util.md5;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the text given so far. asHex() may be called more than once and more text may be added
 * after it.
 */
public class MD5 {
	private static final String DEFAULT_CHARSET = "ISO-8859-1";
	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

	private MessageDigest mDigest;

	public MD5() {
		try {
			mDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has to provide MD5.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Adds the bytes of s in the given charset. A null charset means ISO-8859-1.
	 */
	public void Update(String s, String charsetName) throws UnsupportedEncodingException {
		if (charsetName == null) {
			charsetName = DEFAULT_CHARSET;
		}
		mDigest.update(s.getBytes(charsetName));
	}

	/**
	 * The hash as 32 lowercase hex characters.
	 */
	public String asHex() {
		byte[] hash;
		try {
			// Hash a copy, so the text added so far stays for later calls.
			hash = ((MessageDigest) mDigest.clone()).digest();
		} catch (CloneNotSupportedException e) {
			hash = mDigest.digest();
		}
		char[] hex = new char[hash.length * 2];
		for (int i = 0; i < hash.length; i++) {
			hex[i * 2] = HEX_CHARS[(hash[i] >> 4) & 0x0f];
			hex[i * 2 + 1] = HEX_CHARS[hash[i] & 0x0f];
		}
		return new String(hex);
	}
}
