package com.weldevan.component.util;

import android.util.Base64;

public class SimpleBase64Coder {
	/**
	 * Decodes standard Base64 text. Line breaks in the text are skipped. Null or text that is not
	 * Base64 gives null instead of an exception, because most downloads carry no key at all.
	 */
	public static byte[] decode(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Base64.decode(s, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
