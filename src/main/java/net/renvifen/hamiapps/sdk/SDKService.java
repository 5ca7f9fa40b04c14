package net.renvifen.hamiapps.sdk;

import android.content.Context;
import android.content.Intent;

import java.net.URLEncoder;

import net.renvifen.hamiapps.sdk.utility.MiscUtility;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

public class SDKService {
	/**
	 * Log tag.
	 */
	private final static String TAG = "SDKService";
	
	/**
	 * Gets the Intent for sending user to download HamiAppsMarket.
	 * 
	 * @param context The context object.
	 * @return The update Intent of HamiAppsMarket.
	 */
	public static Intent getUpdateAMIntent(Context context) {
		if (Constants.LOG_DEBUG)
			SDKLog.d(TAG, "getUpdateAMIntent()");
		Intent updateAMIntent = new Intent();
		// Setting an explicit class name makes the Intent resolve only to the market's update
		// activity, never to another app handling the same action.
		updateAMIntent.setClassName(Constants.AM_PACKAGE_NAME, Constants.AM_UPDATE_AM_ACTIVITY);
		updateAMIntent.setAction(Constants.ACTION_UPDATE_AM);
		updateAMIntent.putExtra(Constants.INTENT_EXTRA_STRING_PACKAGE_NAME, context.getPackageName());
		updateAMIntent.putExtra(Constants.INTENT_EXTRA_INT_SDK_VERSION,  Constants.VERSION);
		// The license type extra is always 0 from this method.
		updateAMIntent.putExtra(Constants.INTENT_EXTRA_INT_LICENSE_TYPE, 0);
		return updateAMIntent;
	}
	/**
	 * Gets URL of HamiAppsMarket download.
	 * 
	 * @param context
	 * @return The download URL of HamiAppsMarket.
	 */
	public static String getAMDownloadURL(Context context) {
		if (Constants.LOG_DEBUG)
			SDKLog.d(TAG, "getAMDownloadURL()");
		// Query parameters are appended directly, so GET_AM_URL must already end in a separator.
		// Resolution puts the longer side first: a 480x800 display gives "800x480" in either
		// orientation. Only the model name is URL-encoded.
		return
			Constants.GET_AM_URL +
			"apiLevel=" + MiscUtility.getSDKVersion() +
			"&versionCode=0" +
			"&resolution=" +
			MiscUtility.getDisplayHeight(context) + "x" + MiscUtility.getDisplayWidth(context) +
			"&modelName=" + URLEncoder.encode(MiscUtility.getDeviceModel());
	}
}
