package net.renvifen.hamiapps.sdk.utility;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.security.PublicKey;
import java.security.Signature;

import net.renvifen.hamiapps.sdk.exception.AMNeedUpdateException;
import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;

/**
 * Miscellaneous utility.
 * 
 */
public class MiscUtility {
	/**
	 * Log tag.
	 * 
	 */
	private final static String TAG = "MiscUtility";
	/**
	 * The current system version of Android.
	 * 
	 */
	private final static String sSDKVersion = Build.VERSION.SDK;
	/**
	 * The device model of built.
	 * 
	 */
	private final static String sDeviceModel = android.os.Build.MODEL;
	
	/**
	 * Converts hex string to byte array.
	 * 
	 * @param str The hex string.
	 * @return The byte array.
	 */
	public static byte[] hexStringToByteArray(String str) {
		if (Constants.LOG_DEBUG)
			SDKLog.d(TAG, "hexStringToByteArray()");
		// Two hex digits make one byte, so an odd trailing digit is dropped. Non-hex characters
		// make parseInt throw NumberFormatException.
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// The cast wraps values above 127: "0aff" gives {10, -1}.
			bytes[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
	/**
	 * Verify DSA signature.
	 * 
	 * @param publicKey The DSA public key.
	 * @param signature The signature.
	 * @param data      The signed data.
	 * @return True if signature is matched with linked with data, otherwise return false.
	 */
	public synchronized static boolean verifyDSASignature(PublicKey publicKey, byte[] signature, byte[] data) {
		if (Constants.LOG_DEBUG)
			SDKLog.d(TAG, "verifyDSASignature()");
		// A null argument or any exception from the algorithm, key or signature format yields
		// false instead of throwing, so callers see every error as a failed check. The class-level
		// lock serializes all verifications.
		boolean result = false;
		if (signature != null && data != null && publicKey != null) {
			try {
				Signature signatureAlgorithm = Signature.getInstance("DSA");
				signatureAlgorithm.initVerify(publicKey);
				signatureAlgorithm.update(data);
				result = signatureAlgorithm.verify(signature);
			} catch (Exception e) {
				if (Constants.LOG_ERROR)
					SDKLog.e(TAG, e.toString());
			}
		}
		return result;
	}
	/**
	 * Get the android launch mode of the calling Activity.
	 * 
	 * @param activity The calling Activity.
	 * @return The launch mode of the calling activity.
	 * @throws PackageManager.NameNotFoundException The calling Activity was not found.
	 */
	public static int getLaunchMode(Activity activity) throws PackageManager.NameNotFoundException {
		if (Constants.LOG_DEBUG)
			SDKLog.d(TAG, "getLaunchMode()");
		// Flags 0 fetch no extra metadata; launchMode is filled regardless.
		ActivityInfo info =
			activity.getPackageManager().getActivityInfo(
				activity.getComponentName(),
				0
			);
		return info.launchMode;
	}
	/**
	 * Get the android launch mode of the given Activity.
	 * 
	 * @param context  The calling Activity.
	 * @param activity The given Activity.
	 * @return The launch mode of the given Activity.
	 * @throws PackageManager.NameNotFoundException The given Activity was not found.
	 */
	public static int getLaunchMode(Context context, Class activity) throws PackageManager.NameNotFoundException {
		if (Constants.LOG_DEBUG)
			SDKLog.d(TAG, "getLaunchMode()");
		// The component is built from the context's own package, so the class must be declared in
		// that package's manifest or NameNotFoundException is thrown.
		ComponentName component=new ComponentName(context, activity);
		ActivityInfo info =
				context.getPackageManager().getActivityInfo(
						component,
						0
				);
		return info.launchMode;
	}
	/**
	 * Check if AM is valid
	 * 
	 * @param context The context of Application.
	 * @param version The minimum AM version.
	 * @throws AMNotFoundException The AM package is not found.
	 * @throws AMNeedUpdateException The AM version is too old.
	 */
	public static void checkValidAM(Context context, int version) throws AMNotFoundException, AMNeedUpdateException {
		if (Constants.LOG_DEBUG)
			SDKLog.d(TAG, "checkValidAM()");
		// Check HamiApps Market is valid.
		PackageManager packageManager = context.getPackageManager();
		PackageInfo info = null;
		try {
			// GET_SIGNATURES is required so info.signatures is populated for the check below.
			info = packageManager.getPackageInfo(
				net.renvifen.hamiapps.sdk.Constants.AM_PACKAGE_NAME,
				PackageManager.GET_SIGNATURES
			);
		} catch (PackageManager.NameNotFoundException e) {
			if (Constants.LOG_ERROR)
				SDKLog.e(TAG, e.toString());
			throw new AMNotFoundException();
		}
		// Check if signature is matched.
		boolean isSignatureValid = false;
		// One matching signature is enough; a package with the right name but no match is reported
		// as not found, the same as a missing package.
		for (int i = 0; i < info.signatures.length; i++) {
			if (info.signatures[i].toCharsString().compareTo(net.renvifen.hamiapps.sdk.Constants.SIGNATURE) == 0) {
				isSignatureValid = true;
				break;
			}
		}
		if (isSignatureValid == false) {
			throw new AMNotFoundException();
		}
		// Check if AM version is too old.
		if (version >= 0) {
			if (info.versionCode < version) {
				throw new AMNeedUpdateException();
			}
		}
	}
	/**
	 * Get the display height, the longer side of the display.
	 * 
	 * @param context The context class.
	 * @return The display height.
	 */
	public static int getDisplayHeight(Context context) {
		if (Constants.LOG_DEBUG)
			SDKLog.d(TAG, "getDisplayHeight()");
		WindowManager wm      = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display       display = wm.getDefaultDisplay();
		int width  = display.getWidth();
		int height = display.getHeight();
		// Orientation does not matter: 480x800 and 800x480 both return 800.
		if (height < width) height = width;
		return height;
	}
	/**
	 * Get the display width, the shorter side of the display.
	 * 
	 * @param context The context class.
	 * @return The display width.
	 */
	public static int getDisplayWidth(Context context) {
		if (Constants.LOG_DEBUG)
			SDKLog.d(TAG, "getDisplayWidth()");
		WindowManager wm      = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display       display = wm.getDefaultDisplay();
		int width  = display.getWidth();
		int height = display.getHeight();
		// Orientation does not matter: 480x800 and 800x480 both return 480.
		if (height < width) width = height;
		return width;
	}
	/**
	 * Get the device model of built.
	 * 
	 * @return The device model of built.
	 */
	public static String getDeviceModel() {
		if (Constants.LOG_DEBUG)
			SDKLog.d(TAG, "getDeviceModel()");
		// Read once when the class loads, so the value stays fixed for the process.
		return sDeviceModel;
	}
	/**
	 * Get the current system version of Android.
	 * 
	 * @return The current system version of Android.
	 */
	public static String getSDKVersion() {
		if (Constants.LOG_DEBUG)
			SDKLog.d(TAG, "getSDKVersion()");
		return sSDKVersion;
	}
}
