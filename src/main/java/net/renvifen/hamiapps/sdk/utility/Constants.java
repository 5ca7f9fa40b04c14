package net.renvifen.hamiapps.sdk.utility;

/**
 * Constants used by net.renvifen.hamiapps.sdk.utility.
 * 
 */
public class Constants {
	/**
	 * Version of AM service.
	 * 
	 */
	public final static int VERSION = 1;
	
	/**
	 * These copy the logging flags of net.renvifen.hamiapps.sdk.Constants; this package's VERSION is
	 * separate from that class's.
	 */
	public final static boolean LOG_VERBOSE = net.renvifen.hamiapps.sdk.Constants.LOG_VERBOSE;
	public final static boolean LOG_DEBUG   = net.renvifen.hamiapps.sdk.Constants.LOG_DEBUG;
	public final static boolean LOG_INFO    = net.renvifen.hamiapps.sdk.Constants.LOG_INFO;
	public final static boolean LOG_WARN    = net.renvifen.hamiapps.sdk.Constants.LOG_WARN;
	public final static boolean LOG_ERROR   = net.renvifen.hamiapps.sdk.Constants.LOG_ERROR;
}
