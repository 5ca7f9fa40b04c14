/*
 * Reads a whole file as UTF-8 text and returns it as a String. A null or empty name yields an
 * empty string, and a read failure is printed and yields whatever text was gathered before it.
 */
package com.weldevan.component.util;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class File2String {
	public static String convert(String filename) {
		StringBuilder sb = new StringBuilder();		
		if(filename != null && !filename.equals("")) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(filename);
				Reader in = new InputStreamReader(fis, "UTF-8");
				int c;
				while ((c = in.read()) > -1) {
					sb.append((char) c);
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return sb.toString();
	}
}
