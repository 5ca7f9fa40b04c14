package net.renvifen.hamiapps.sdk.license;

import android.net.Uri;

/**
 * Constants used by net.renvifen.hamiapps.sdk.license.
 * 
 */
public class Constants {
	/**
	 * Content URI of device data.
	 * 
	 */
	public final static Uri DEVICE_DATA_NETWORK_CONTENT_URI = Uri.parse("content://net.renvifen.hamiapps.am.provider.device/" + net.renvifen.hamiapps.sdk.Constants.VERSION + "/data_network");
	/**
	 * IMEI field contained in device data.
	 * 
	 */
	public final static String DEVICE_IMEI = "IMEI";
	/**
	 * Data network of device.
	 * 
	 */
	public final static String DEVICE_DATA_NETWORK = "dataNetwork";
	/**
	 * Content URI of license.
	 * 
	 */
	public final static Uri LICENSE_CONTENT_URI = Uri.parse("content://net.renvifen.hamiapps.am.provider.license/" + net.renvifen.hamiapps.sdk.Constants.VERSION);
	/**
	 * Data field contained in license.
	 * 
	 */
	public final static String LICENSE_DATA = "data";
	/**
	 * Signature field contained in license.
	 * 
	 */
	public final static String LICENSE_SIGNATURE = "signature";
	/**
	 * Log tag.
	 * 
	 */
	public final static String TAG = "Constants";
	
	/**
	 * These flags copy the ones in net.renvifen.hamiapps.sdk.Constants, so logging for this package
	 * is switched there and never set here on its own. The provider URIs above also embed that
	 * class's VERSION, so changing it changes which provider paths are queried.
	 */
	public final static boolean LOG_VERBOSE = net.renvifen.hamiapps.sdk.Constants.LOG_VERBOSE;
	public final static boolean LOG_DEBUG   = net.renvifen.hamiapps.sdk.Constants.LOG_DEBUG;
	public final static boolean LOG_INFO    = net.renvifen.hamiapps.sdk.Constants.LOG_INFO;
	public final static boolean LOG_WARN    = net.renvifen.hamiapps.sdk.Constants.LOG_WARN;
	public final static boolean LOG_ERROR   = net.renvifen.hamiapps.sdk.Constants.LOG_ERROR;
}
