package com.weldevan.component.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64Coder {
	/**
	 * Reads the whole file and returns it as standard Base64 on one line, with no line breaks.
	 * A missing or unreadable file throws IOException.
	 */
	public static String encodeFile2String(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
