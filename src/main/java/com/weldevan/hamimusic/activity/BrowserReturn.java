package com.weldevan.hamimusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.weldevan.hamimusic.activity.library.AlbumDetail;
import com.weldevan.hamimusic.activity.setting.Setting;

/**
 * Entry for the web pages (login, purchase) to hand the user back to the app. The browser opens
 * a VIEW intent with the URI
 * <pre>
 *     hamimusic://return?account=&lt;account&gt;&amp;target=&lt;screen&gt;&amp;param=&lt;kind/id,id,...&gt;
 * </pre>
 * Every query parameter is optional (values URL-encoded):
 * <ul>
 *     <li>account: the account the web login ended with; MainTab applies it once.</li>
 *     <li>target: the screen to resume, MainTab, AlbumDetail or Setting (a full class name also
 *     works).</li>
 *     <li>param: what to do there, e.g. "song/12,34" downloads songs 12 and 34 (target MainTab),
 *     "album/7" opens album 7 (target AlbumDetail).</li>
 * </ul>
 * The values are kept in the preferences file named after this class; MainTab is brought to the
 * front, and its onRestart (or the splash, on a fresh start) applies them.
 */
public class BrowserReturn extends Activity {

	private static final String PREF_BROWSER_RETURN = BrowserReturn.class.getSimpleName();
	// The query parameters and the preference keys share these names.
	private static final String PREF_ACCOUNT = "account";
	private static final String PREF_TARGET = "target";
	private static final String PREF_PARAM = "param";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		if (uri != null && uri.isHierarchical()) {
			String account = uri.getQueryParameter(PREF_ACCOUNT);
			String target = uri.getQueryParameter(PREF_TARGET);
			String param = uri.getQueryParameter(PREF_PARAM);
			SharedPreferences.Editor editor = getSharedPreferences(PREF_BROWSER_RETURN, MODE_PRIVATE).edit();
			if (account != null && account.length() > 0) {
				editor.putString(PREF_ACCOUNT, account);
			}
			if (target != null && target.length() > 0) {
				editor.putString(PREF_TARGET, toClassName(target));
				editor.putString(PREF_PARAM, param == null ? "" : param);
			}
			editor.commit();
		}
		// NEW_TASK leaves the browser's task; REORDER_TO_FRONT reuses the running MainTab.
		Intent intent = new Intent(this, MainTab.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	/**
	 * The short screen names map to the class names the screens compare with.
	 */
	private static String toClassName(String target) {
		if (target.equals(MainTab.class.getSimpleName())) {
			return MainTab.class.getName();
		} else if (target.equals(AlbumDetail.class.getSimpleName())) {
			return AlbumDetail.class.getName();
		} else if (target.equals(Setting.class.getSimpleName())) {
			return Setting.class.getName();
		}
		return target;
	}

	/**
	 * "" when no account was handed back.
	 */
	public static String getReturnAccount(Context context) {
		return context.getSharedPreferences(PREF_BROWSER_RETURN, Context.MODE_PRIVATE).getString(PREF_ACCOUNT, "");
	}

	public static void clearAccount(Context context) {
		context.getSharedPreferences(PREF_BROWSER_RETURN, Context.MODE_PRIVATE).edit().remove(PREF_ACCOUNT).commit();
	}

	/**
	 * Full class name of the screen to resume, or null.
	 */
	public static String getRedirectTarget(Context context) {
		return context.getSharedPreferences(PREF_BROWSER_RETURN, Context.MODE_PRIVATE).getString(PREF_TARGET, null);
	}

	/**
	 * "kind/id,id,..." for the target, or null.
	 */
	public static String getRedirectParam(Context context) {
		return context.getSharedPreferences(PREF_BROWSER_RETURN, Context.MODE_PRIVATE).getString(PREF_PARAM, null);
	}

	/**
	 * Clears the target and its param, so the redirect is acted on once.
	 */
	public static void clearRedirectTarget(Context context) {
		context.getSharedPreferences(PREF_BROWSER_RETURN, Context.MODE_PRIVATE).edit().remove(PREF_TARGET).remove(PREF_PARAM).commit();
	}
}
