/*
 * Describes one HTTP request to the music API: a url, a parameter string, extra headers and a data
 * source map, on top of the base event's callbacks and sub-events. Passing a url to setUrl also
 * computes a time-based checkCode header from the url's path and query, so that header matches the
 * last url given to setUrl. The static genURL and genParam helpers read an endpoint description
 * class from Parameter by reflection. They use its FIELD_ORDER list to pick the path and the query
 * keys, then join the matching entries of a caller's map into a url or a query string.
 */
package com.weldevan.hamimusic.event.base;

import com.weldevan.component.util.md5.MD5;
import com.weldevan.hamimusic.manager.EventManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class ConnectionEvent extends Event {
	/**
	 * Ends with a slash because genURL appends endpoint paths such as feed/querySong directly
	 * after the host.
	 */
	public static final String API_HOST = "http://api.example/";

	String mUrl = "";
	String mParam = "";
	/**
	 * Holds the checkCode entry written by setUrl plus any header added with setExtraHeaders;
	 * getExtraHeaders hands out this same map.
	 */
	Map<String, String> mExtraHeaders = new HashMap<String, String>();
	Map<String, Object> mDataSource = new HashMap<String, Object>();

	protected ConnectionEvent() {
	}

	/**
	 * Recomputes the checkCode for the stored url with the current time, so a url set earlier gets
	 * a header for the present minute.
	 */
	public void refreshCheckCode() {
		setUrl(mUrl);
	}

	public void setUrl(String url) {
		mUrl = url;
		// Stays the full url if the stripping below throws, e.g. when the url is shorter than
		// seven characters.
		String stripedUrl = mUrl;
		try {
			// skip the 7-character scheme prefix, then cut off the host part
			int indexOfHostEnd = mUrl.substring(7)
					.indexOf("/") + 7;
			stripedUrl = url.substring(indexOfHostEnd);
		} catch (Exception e) {
			// fall back to the full url
		}

		// Overwrites any earlier checkCode, so only the latest url's code is held.
		mExtraHeaders.put("checkCode", genCheckCode(stripedUrl));
	}

	/**
	 * Changes the url without touching headers, so a checkCode from an earlier setUrl call stays
	 * in mExtraHeaders.
	 */
	public void setUrlWithoutCheckCode(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setParam(String param) {
		mParam = param;
	}

	public String getParam() {
		return mParam;
	}

	public Map<String, String> getExtraHeaders() {
		return mExtraHeaders;
	}

	/**
	 * Adds or replaces one header; a checkCode key set here is overwritten by the next setUrl.
	 */
	public void setExtraHeaders(String key, String value) {
		mExtraHeaders.put(key, value);
	}

	public void setDataSource(Map<String, Object> dataSource) {
		// Stores the caller's map reference rather than copying its entries, so later changes to
		// that map show through here.
		mDataSource = dataSource;
	}

	public Map<String, Object> getDataSource() {
		return mDataSource;
	}

	public final static String genParam(Class<?> inputClass,
			Map<String, Object> inputParam) {
		StringBuilder param = new StringBuilder();
		try {
			// FIELD_ORDER names static fields of inputClass, comma-separated; entry 0 is the path
			// field, which genParam skips, and each later entry names a field whose value is a
			// query key.
			String[] fieldNames = ((String) inputClass.getField("FIELD_ORDER")
					.get(null)).split(",");
			for (int i = 1; i < fieldNames.length; i++) {
				String fieldvalue = (String) inputClass
						.getField(fieldNames[i]).get(null);
				// Keys missing from inputParam, or with null or empty values, are left out; values
				// must be Strings for the cast.
				if (inputParam.containsKey(fieldvalue)) {
					String value = (String) inputParam.get(fieldvalue);
					if (fieldvalue != null && !fieldvalue.equals("")
							&& value != null && !value.equals("")) {

						if (i != 1) {
							param.append("&");
						}
						param.append(fieldvalue);
						param.append("=");
						// With AddMyFavorite and a map of songId 5 and radioId 7 this yields
						// songId=5&radioId=7; URLEncoder turns a space into a plus sign.
						param.append(URLEncoder.encode(value));
					}
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		// A reflection failure is only printed, and whatever was built before it is returned,
		// possibly an empty string.
		return param.toString();
	}

	public final static String genURL(String host, Class<?> inputClass,
			Map<String, Object> inputParam) {
		StringBuilder url = new StringBuilder();
		url.append(host);
		try {
			String[] fieldNames = ((String) inputClass.getField("FIELD_ORDER")
					.get(null)).split(",");
			url.append(inputClass.getField(fieldNames[0]).get(null));

			// A null map, or a FIELD_ORDER holding only the path entry, yields host plus path with
			// no question mark.
			if (inputParam != null && fieldNames.length > 1) {
				// This inner catch covers the query loop, including a failed String cast, so the
				// path already appended is still returned.
				try {
					url.append("?");
					for (int i = 1; i < fieldNames.length; i++) {
						String fieldvalue = (String) inputClass.getField(
								fieldNames[i]).get(null);
						if (inputParam.containsKey(fieldvalue)) {
							String value = (String) inputParam.get(fieldvalue);
							if (fieldvalue != null && !fieldvalue.equals("")
									&& value != null && !value.equals("")) {

								if (i != 1) {
									url.append("&");
								}
								url.append(fieldvalue);
								url.append("=");
								url.append(URLEncoder.encode(value));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		// If FIELD_ORDER or its first named field is missing, the result is just the host.
		return url.toString();
	}

	private static String genCheckCode(String url) {
		StringBuilder checkCode = new StringBuilder();
		// Minute-precision stamp in GMT, so the code for a given url changes once a minute.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		MD5 md5 = new MD5();
		try {
			format.setTimeZone(TimeZone.getTimeZone("GMT"));

			// Shifts the device clock by EventManager's server time offset before formatting.
			Date date = new Date(new Date().getTime()
					+ EventManager.getInstance().getServerTimeOffset());
			// The hashed text is the stripped url directly followed by the twelve-digit stamp,
			// with no separator.
			String fullUrl = url + format.format(date);
			md5.Update(fullUrl, null);

			// The picks below read positions up to 21 of the hex text.
			byte[] hash = md5.asHex().getBytes();

			// Ten characters taken at fixed positions of the hex digest, in this order, form the
			// code.
			checkCode.append((char) hash[0x04]);
			checkCode.append((char) hash[0x0B]);
			checkCode.append((char) hash[0x02]);
			checkCode.append((char) hash[0x06]);
			checkCode.append((char) hash[0x08]);
			checkCode.append((char) hash[0x13]);
			checkCode.append((char) hash[0x0C]);
			checkCode.append((char) hash[0x0E]);
			checkCode.append((char) hash[0x06]);

			checkCode.append((char) hash[0x15]);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// If the hashing throws, nothing has been appended yet and an empty code is returned.
		return checkCode.toString();
	}

	/**
	 * Each nested class describes one endpoint for genURL and genParam: static String fields hold
	 * the path and the query keys, and FIELD_ORDER lists those fields' names, path first, which
	 * also sets the query order; a field not named in FIELD_ORDER is never sent.
	 */
	public static class Parameter {
		public static class AddMyFavorite {
			public static String FILENAME = "radio/addFavorite";
			public static String SONGID = "songId";
			public static String RADIOID = "radioId";

			public static String FIELD_ORDER = "FILENAME,SONGID,RADIOID";
		}

		public static class AddRBT {
			public static String FILENAME = "rbt/addRbt";
			public static String RBTID = "rbtId";
			public static String FIELD_ORDER = "FILENAME,RBTID";
		}

		public static class AlbumInfo {
			public static String FILENAME = "feed/queryAlbum";
			public static String ID = "albumId";
			public static String FIELD_ORDER = "FILENAME,ID";
		}

		public static class Auth {
			public static String FILENAME = "login";
			public static String USERNAME = "username";
			public static String PASSWORD = "password";
			public static String FIELD_ORDER = "FILENAME,USERNAME,PASSWORD";
		}

		public static class AuthByIp {
			public static String FILENAME = "login/loginByIp";
			public static String FIELD_ORDER = "FILENAME";
		}

		public static class BuySong {
			public static String FILENAME = "feed/buy";
			public static String SONGID = "songId";
			public static String RADIOID = "radioId";
			public static String FIELD_ORDER = "FILENAME,SONGID,RADIOID";
		}

		public static class Follow {
			public static String FILENAME = "sns/follow";
			public static String SINGERID = "singerId";

			public static String FIELD_ORDER = "FILENAME,SINGERID";
		}

		public static class GetCurrentCase {
			public static String FILENAME = "haokang/getCurrentEvent";
			public static String FIELD_ORDER = "FILENAME";
		}

		public static class GetMP3 {
			public static String DRM = "drm";
			public static String IMEI = "imei";
			/**
			 * With no FILENAME, the first FIELD_ORDER entry DRM makes drm the path, followed by
			 * the imei query.
			 */
			public static String FIELD_ORDER = "DRM,IMEI";
		}

		public static class GetServerTime {
			public static String FILENAME = "serverTime";
			public static String FIELD_ORDER = "FILENAME";
		}

		public static class GetSong {
			public static String FILENAME = "haokang/getSong";
			public static String SONGID = "songId";

			public static String FIELD_ORDER = "FILENAME,SONGID";
		}

		public static class IsFollow {
			public static String FILENAME = "sns/isfollow";
			public static String SINGERID = "singerId";

			public static String FIELD_ORDER = "FILENAME,SINGERID";
		}

		public static class LangList {
			public static String FILENAME = "feed/langList";
			public static String FIELD_ORDER = "FILENAME";
		}

		public static class MyAlbum {
			public static String FILENAME = "feed/queryMyAlbum";
			public static String LASTMODIFY = "lastmodify";
			public static String FIELD_ORDER = "FILENAME,LASTMODIFY";
		}

		public static class MySong {
			public static String FILENAME = "feed/queryMySong";
			public static String LASTMODIFY = "lastmodify";
			public static String FIELD_ORDER = "FILENAME,LASTMODIFY";
		}

		public static class QueryChannel {
			public static String FILENAME = "radio/queryChannel";
			public static String RCID = "rcId";
			public static String FIELD_ORDER = "FILENAME,RCID";
		}

		public static class QueryChannelList {
			public static String FILENAME = "radio/channelList";
			public static String LASTMODIFY = "lastmodify";
			public static String FIELD_ORDER = "FILENAME,LASTMODIFY";
		}

		public static class QueryCounts {
			public static String FILENAME = "haokang/queryCounts";
			public static String FIELD_ORDER = "FILENAME";
		}

		public static class QueryHistory {
			public static String FILENAME = "sns/queryHistory";
			public static String SHARETARGET = "shareTarget";
			public static String SHAREID = "shareId";
			public static String USERNAME = "username";
			public static String PUBLIC = "include_non_public";
			public static String LASTMODIFY = "lastmodify";

			public static String FIELD_ORDER = "FILENAME,SHARETARGET,SHAREID,USERNAME,PUBLIC,LASTMODIFY";
		}

		public static class QueryMe {
			public static String FILENAME = "user/queryMe";
			public static String FIELD_ORDER = "FILENAME";
		}

		public static class QueryMyFavorite {
			public static String FILENAME = "radio/queryMyFavorite";
			public static String FIELD_ORDER = "FILENAME";
		}

		public static class QueryRBT {
			public static String FILENAME = "rbt/queryRbt";
			public static String FIELD_ORDER = "FILENAME";
		}

		public static class RBTApply {
			public static String FILENAME = "rbt/rbtApply";
			public static String RBTID = "rbtId";
			public static String FIELD_ORDER = "FILENAME";
		}

		public static class RadioDlLog {
			public static String FILENAME = "radio/addLog";
			public static String SONGID = "songId";
			public static String RADIOID = "radioId";
			public static String TIME = "time";
			public static String FIELD_ORDER = "FILENAME,SONGID,RADIOID,TIME";
		}

		public static class RemoveMyFavorite {
			public static String FILENAME = "radio/removeFavorite";
			public static String SONGID = "songId";
			public static String FIELD_ORDER = "FILENAME,SONGID";
		}

		public static class RemoveRBT {
			public static String FILENAME = "rbt/removeRbt";
			public static String RBTID = "rbtId";
			public static String FIELD_ORDER = "FILENAME,RBTID";
		}

		public static class RemoveUnusedRBT {
			public static String FILENAME = "rbt/removeUnUsedRbt";
			public static String RBTID = "rbtId";
			public static String FIELD_ORDER = "FILENAME,RBTID";
		}

		public static class SendLog {
			public static String FILENAME = "MobileLog";
			public static String TYPE = "type";
			public static String USERNAME = "username";
			public static String CHANNEL_ID = "channelId";
			public static String ALBUM_ID = "albumId";
			public static String SONG_ID = "songId";
			public static String TIMESTAMP = "time";
			public static String VERSION = "version";

			public static String FIELD_ORDER = "FILENAME,TYPE,USERNAME,CHANNEL_ID,SONG_ID,ALBUM_ID,TIMESTAMP,VERSION";
		}

		public static class Share {
			public static String FILENAME = "sns/share";
			public static String SHARESNS = "shareSNS";
			public static String SHARETARGET = "shareTarget";
			public static String SHAREID = "shareId";
			public static String PUBLIC = "public";
			public static String MESSAGE = "message";
			public static String FIELD_ORDER = "FILENAME,SHARESNS,SHARETARGET,SHAREID,PUBLIC,MESSAGE";
		}

		public static class Singer {
			public static String FILENAME = "sns/singer";
			public static String SINGERID = "singerId";
			public static String LASTMODIFY = "lastmodify";
			public static String FIELD_ORDER = "FILENAME,SINGERID,LASTMODIFY";
		}

		public static class SingerInfo {
			public static String FILENAME = "feed/querySinger";
			public static String ID = "singerId";
			public static String FIELD_ORDER = "FILENAME,ID";
		}

		public static class SongInfo {
			public static String FILENAME = "feed/querySong";
			public static String ID = "songId";
			public static String FIELD_ORDER = "FILENAME,ID";
		}

		public static class StyleList {
			public static String FILENAME = "feed/styleList";
			public static String FIELD_ORDER = "FILENAME";
		}

		public static class TypeList {
			public static String FILENAME = "feed/typeList";
			public static String FIELD_ORDER = "FILENAME";
		}

		public static class UnFollow {

			public static String FILENAME = "sns/unfollow";
			public static String SINGERID = "singerId";

			public static String FIELD_ORDER = "FILENAME,SINGERID";
		}

		public static class UploadMe {
			public static String FILENAME = "user/uploadMe";

			public static String ISPUBLICPHOTO = "is_public_pic";
			public static String NICKNAME = "nickname";
			public static String PHOTO = "photo";

			public static String FIELD_ORDER = "FILENAME,ISPUBLICPHOTO,NICKNAME,PHOTO";
		}
	}
}
