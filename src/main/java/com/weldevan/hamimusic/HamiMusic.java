package com.weldevan.hamimusic;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.weldevan.hamimusic.event.AuthEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.iface.IInitialCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.manager.ResourceManager;
import com.weldevan.hamimusic.media.MediaController;

import java.io.File;

/**
 * The application object (the manifest names it). It sets up the managers once per process and
 * keeps the shared state that the screens, beans and events read through static members: the
 * display metrics, the account and password, the version code and the storage folders.
 */
public class HamiMusic extends Application {

	/** Screen metrics, filled at start and refreshed by every template activity. */
	public static final DisplayMetrics DISPLAY_METRICS = new DisplayMetrics();
	/** Web store opened in the browser (store tab, "hami_store" menu item). */
	public static final String STORE_URL = "https://store.example/";

	/** Account and password live in the file that Setting.logout clears. */
	private static final String PREF_AUTH = AuthEvent.class.getSimpleName();
	private static final String PREF_AUTH_ACCOUNT = "account";
	private static final String PREF_AUTH_PASSWORD = "password";
	/** Account used while nobody is logged in. */
	private static final String TRIAL = "trial";
	/** Smallest screen width, in dp, from which the pad layouts are used. */
	private static final int PAD_MIN_WIDTH_DP = 600;

	private static String mVersionCode = "0";

	/** Hands SD card mount and unmount on to the screens as GlobalEvents. */
	private BroadcastReceiver mSdcardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
				EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.SDCARD_MOUNT));
			} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
				EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.SDCARD_UNMOUNT));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Beans read the density before any activity has measured the screen.
		DISPLAY_METRICS.setTo(getResources().getDisplayMetrics());
		try {
			mVersionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// EventManager first: its Handler binds to the thread that first asks for it (the main
		// thread here), and the other managers' work reads preferences through it.
		EventManager.getInstance().init(this);
		// Before any download-backed image load.
		ResourceManager.getInstance().init(this);
		// Before anything reads its context; it also starts loading the radio channels.
		DataManager.getInstance().init(this);
		// Keeps the application context for its receiver and players.
		MediaController.getInstance().init(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addDataScheme("file");
		// From Android 13 a receiver states whether others may reach it; these broadcasts come
		// from the system.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mSdcardReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(mSdcardReceiver, filter);
		}
	}

	/**
	 * Never null: "trial" when nobody is logged in.
	 */
	public static String getAccount(Context context) {
		String account = context.getSharedPreferences(PREF_AUTH, Context.MODE_PRIVATE).getString(PREF_AUTH_ACCOUNT, null);
		if (account == null || account.length() == 0) {
			return TRIAL;
		}
		return account;
	}

	/**
	 * Stores the account (null or empty goes back to "trial") and hands it to DataManager, which
	 * reloads the account's data and reports through callback.
	 */
	public static void setAccount(Context context, String account, boolean restore, IInitialCallback callback) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_AUTH, Context.MODE_PRIVATE).edit();
		if (account == null || account.length() == 0) {
			editor.remove(PREF_AUTH_ACCOUNT);
		} else {
			editor.putString(PREF_AUTH_ACCOUNT, account);
		}
		editor.commit();
		DataManager.getInstance().setAccount(getAccount(context), restore, callback);
	}

	/**
	 * Null when no password was stored (login by IP).
	 */
	public static String getPassword(Context context) {
		return context.getSharedPreferences(PREF_AUTH, Context.MODE_PRIVATE).getString(PREF_AUTH_PASSWORD, null);
	}

	public static void setPassword(Context context, String password) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_AUTH, Context.MODE_PRIVATE).edit();
		if (password == null) {
			editor.remove(PREF_AUTH_PASSWORD);
		} else {
			editor.putString(PREF_AUTH_PASSWORD, password);
		}
		editor.commit();
	}

	/**
	 * True when the smaller screen side is at least 600 dp.
	 */
	public static boolean isPad() {
		if (DISPLAY_METRICS.density <= 0) {
			return false;
		}
		int smallest = Math.min(DISPLAY_METRICS.widthPixels, DISPLAY_METRICS.heightPixels);
		return smallest / DISPLAY_METRICS.density >= PAD_MIN_WIDTH_DP;
	}

	/**
	 * The app's versionCode as text, read at start.
	 */
	public static String getVersionCode() {
		return mVersionCode;
	}

	/*
	 * Storage: every folder sits under <external storage>/.hamimusic/ and is created when asked
	 * for, because downloads are renamed into them from the tmp folder without mkdirs. The paths
	 * have no trailing slash.
	 */

	public static String getRootPath() {
		return getDir(null);
	}

	/** Downloads in progress; on the same storage as the targets so renameTo works. */
	public static String getTmpPath() {
		return getDir("tmp");
	}

	/** User icons, <account>.png. */
	public static String getIconPath() {
		return getDir("icon");
	}

	/** Singer icons of the status lists, <singerId>.png. */
	public static String getSingerIconPath() {
		return getDir("singericon");
	}

	/** Album covers, cover1_<albumId> and cover2_<albumId>. */
	public static String getCoverPath() {
		return getDir("cover");
	}

	/** Lyrics, <filename>.lrc. */
	public static String getLyricsPath() {
		return getDir("lyrics");
	}

	/** One folder per album, <albumId>, holding the unzipped booklet. */
	public static String getBookletPath() {
		return getDir("booklet");
	}

	public static String getFreeSongPath() {
		return getDir("song");
	}

	public static String getDrmSongPath() {
		return getDir("drm");
	}

	public static String getPartSongPath() {
		return getDir("part");
	}

	/** Radio songs only: the streaming player keeps at most 15 files here. */
	public static String getRcSongPath() {
		return getDir("rc");
	}

	public static String getRcPartSongPath() {
		return getDir("rcpart");
	}

	public static String getRBTSongPath() {
		return getDir("rbt");
	}

	public static String getRBTPartSongPath() {
		return getDir("rbtpart");
	}

	private static String getDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), ".hamimusic");
		if (name != null) {
			dir = new File(dir, name);
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
