package net.renvifen.hamiapps.sdk.utility;

import android.util.Log;

/**
 * Log output of the SDK. Callers check the Constants.LOG_* flags themselves, so every call here
 * is written out. It reads no field of Constants, because Constants logs from its own static
 * initializer.
 */
public class SDKLog {
	/**
	 * Writes a debug message.
	 * 
	 * @param tag The log tag.
	 * @param msg The message.
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
	/**
	 * Writes an error message.
	 * 
	 * @param tag The log tag.
	 * @param msg The message.
	 */
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
