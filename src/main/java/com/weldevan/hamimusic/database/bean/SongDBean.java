/*
 * Holds one song row and maps it to local files and to image-loader sizes. Its public string
 * fields form the column set: initByJsonObject fills them by reflection from JSON keys of the same
 * names, and syncRead loads them from a cursor row. Singer, album and song names build one
 * filename, which getSongFile, getPartSongFile and getLyricsFile each place in their own
 * directory, so changing any of those fields moves every derived file. write queues a last-buy
 * smart event before saving a new non-gift song. The static dumpFromDb variants open a read cursor
 * under the helper's lock, turn each row into a bean and close the cursor.
 */
package com.weldevan.hamimusic.database.bean;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.weldevan.component.database.Helper;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.component.database.iface.IDatabaseCallback;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.database.helper.SongHelper;
import com.weldevan.hamimusic.event.DownloadLyricsEvent;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SongDBean extends MediaBaseDBean implements IResourceBean {

	public String SONG_ID = "";
	public String SONG_NAME = "";
	public String SINGER_ID = "";
	public String SINGER_NAME = "";
	public String SUPPLIER_ID = "";
	public String ALBUM_ID = "";
	public String ALBUM_NAME = "";
	public String ALBUM_COVER = "";
	public String ALBUM_COVER2 = "";
	public String TRACK_NO = "";
	public String LANG_ID = "";
	public String STYLE_ID = "";
	public String TYPE_ID = "";
	public String MP3_URL = "";
	public String MP3_TRIAL_URL = "";
	public String LYRICS_URL = "";
	/**
	 * "0" means a plain file; any other value makes isDrm true, switching the extension to .drm
	 * and the directory to the DRM song path.
	 */
	public String DRM = "0";
	public String KEY = "";

	/**
	 * 歌曲最後修改時序。
	 */
	public String SONG_LASTMODIFY = "0";
	public String LASTMODIFY = "0";
	public String LENGTH = "0";
	public String SIZE = "0";
	/**
	 * Only the exact value "1" counts as a gift, and only then does write skip the last-buy event.
	 */
	public String FREE_GIFT = "0";
	public String PRICE = "0";
	public String RBT_ID = "";
	public String HAOKANG = "0";

	/**
	 * 紀錄歸屬帳號。
	 */
	public String ACCOUNT = "trial";

	/**
	 * 是否為我的歌曲。
	 */
	private boolean MY_OWNER = false;

	/**
	 * Chooses between MP3_TRIAL_URL and MP3_URL in getUri; it starts false and is not stored in
	 * the database.
	 */
	private boolean IS_PLAYING_TRIAL = false;

	public SongDBean(Context context) throws UnsupportedTypeException, DatabaseUnavailableException {
		super(context, SongDBean.class, SongHelper.getInstance(context));
		setPlayingType(TYPE.TYPE_GENERAL);
	}

	private String getFilename() {
		// Example: singer A, album B, song C with DRM "0" gives "A-B-C.mp3" before stripInvalid;
		// the lyrics file then becomes "A-B-C.mp3.lrc".
		return stripInvalid(SINGER_NAME + "-" + ALBUM_NAME + "-" + SONG_NAME + (isDrm() ? ".drm" : ".mp3"));
	}

	/**
	 * 下載歌詞。
	 */
	public void downloadLyrics(IEventCallback callback) {
		// When external storage is not mounted, nothing happens and the callback is never
		// registered, so the caller gets no notice.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// An existing lyrics file also skips the event, and the callback is not called.
			if (!getLyricsFile().exists()) {
				DownloadLyricsEvent event = DownloadLyricsEvent.getInstance(this);
				if (callback != null) {
					event.addCallback(callback);
				}

				EventManager.getInstance().execute(event);
			}
		}
	}

	@Override
	public void download(IEventCallback callback) {
		// Trial-account songs never download, and the callback is not called for them.
		if (!ACCOUNT.equals("trial")) {
			super.download(callback);
		}
	}

	public void download() {
		download(null);
	}

	/**
	 * 取得歌詞檔案。
	 */
	public File getLyricsFile() {
		return new File(HamiMusic.getLyricsPath(), getFilename() + ".lrc");
	}

	public boolean isLyricsExists() {
		return getLyricsFile().exists();
	}

	public boolean isMyOwner() {
		return MY_OWNER;
	}

	public void setMyOwner(boolean myOwner) {
		MY_OWNER = myOwner;
	}

	public void initByJsonObject(JSONObject jsonObject) {
		// A key absent from the JSON throws JSONException, which is swallowed, so that field keeps
		// its earlier value; a field that cannot take a String is skipped the same way.
		for (Field field : SongDBean.class.getFields()) {
			try {
				field.set(this, jsonObject.getString(field.getName()));
			} catch (IllegalArgumentException e1) {
			} catch (IllegalAccessException e1) {
			} catch (JSONException e1) {
			}
		}
	}

	public void setIsPlayingTrial(boolean isPlayingTrial) {
		IS_PLAYING_TRIAL = isPlayingTrial;
	}

	@Override
	public String getSongName() {
		return SONG_NAME;
	}

	@Override
	public String getAlbumName() {
		return ALBUM_NAME;
	}

	@Override
	public String getSingerName() {
		return SINGER_NAME;
	}

	@Override
	public Uri getUri() {
		// An empty URL field still parses, giving an empty Uri instead of null.
		return IS_PLAYING_TRIAL ? Uri.parse(MP3_TRIAL_URL) : Uri.parse(MP3_URL);
	}

	@Override
	public String getKey() {
		return SONG_ID;
	}

	@Override
	public boolean isDrm() {
		return !DRM.equals("0");
	}

	@Override
	public boolean isSongExists() {
		return getSongFile().exists();
	}

	@Override
	public File getSongFile() {
		// Uses the same "0" test as isDrm, so the directory and the extension from getFilename
		// always agree.
		return DRM.equals("0") ? new File(HamiMusic.getFreeSongPath(), getFilename()) : new File(HamiMusic.getDrmSongPath(), getFilename());
	}

	@Override
	public File getPartSongFile() {
		return new File(HamiMusic.getPartSongPath(), getFilename() + ".part");
	}

	@Override
	public boolean isPartSongExists() {
		return getPartSongFile().exists();
	}

	@Override
	public void write(IDatabaseCallback callback) {
		// 非贈送的新歌曲則送出最近購買事件。
		if (!FREE_GIFT.equals("1") && _id == -1) {
			// A failure while building or queuing the event is only printed, and the song is still
			// written below.
			try {
				SonglistEventDBean songlistEvent = new SonglistEventDBean(getContext());
				songlistEvent.SONG = SONG_ID;
				songlistEvent.ACCOUNT = HamiMusic.getAccount(getContext());
				songlistEvent.EVENT = SonglistEventDBean.EVENTS.LAST_BUY_EVENT;
				songlistEvent.TIMESTAMP = String.valueOf(System.currentTimeMillis());
				songlistEvent.TYPECLASS = SongDBean.class.getSimpleName();
				DataManager.getInstance().addSmartEvent(songlistEvent, false, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The save runs in every case, after any event has been queued.
		super.write(callback);
	}

	/**
	 * Queries the table named after this class. It returns null on any failure, and on success the
	 * caller owns the cursor and must close it.
	 */
	private static Cursor dumpFromDb(Context context, String selection, String[] selectionArgs, String orderBy) {
		Cursor c = null;
		try {
			Helper helper = SongHelper.getInstance(context);
			synchronized (helper) {
				SQLiteDatabase sqlDb = helper.getReadableDatabase();
				c = sqlDb.query(SongDBean.class.getSimpleName(), null, selection, selectionArgs, null, null, orderBy);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (c != null && !c.isClosed()) {
					c.close();
				}
				c = null;
			} catch (Exception ex) {
			}
		}

		return c;
	}

	/**
	 * 取得所有資料。
	 */
	public static List<SongDBean> dumpFromDb(Context context) {
		List<SongDBean> list = new ArrayList<SongDBean>();
		Cursor c = null;
		try {
			c = dumpFromDb(context, null, null, null);
			if (c != null) {
				c.moveToFirst();
				// The loop is bounded by getCount, so an empty table leaves the list empty even
				// though moveToFirst fails.
				for (int i = 0; i < c.getCount(); c.moveToNext(), i++) {
					SongDBean song = new SongDBean(context);
					song.syncRead(c, false);
					list.add(song);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			} catch (Exception ex) {
			}
		}

		return list;
	}

	/**
	 * 取得存於資料庫裡所有屬於指定帳號的歌。
	 */
	public static List<SongDBean> dumpFromDbByAccount(Context context, String account) {
		List<SongDBean> list = new ArrayList<SongDBean>();
		Cursor c = null;
		try {
			c = dumpFromDb(context, "ACCOUNT = ?", new String[] { account }, null);
			if (c != null) {
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); c.moveToNext(), i++) {
					SongDBean song = new SongDBean(context);
					song.syncRead(c, false);
					// For "trial", rows are still read but none are added. For other accounts,
					// each song is marked owned and its ACCOUNT is set to the argument.
					if (!account.equals("trial")) {
						song.setMyOwner(true);
						song.ACCOUNT = account;
						list.add(song);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			} catch (Exception ex) {
			}
		}

		return list;
	}

	/**
	 * 取得存於資料庫裡所有屬於指定帳號以外的歌。
	 */
	public static List<SongDBean> dumpFromDbByExceptAccount(Context context, String except_account) {
		List<SongDBean> list = new ArrayList<SongDBean>();
		Cursor c = null;
		try {
			c = dumpFromDb(context, "ACCOUNT <> ?", new String[] { except_account }, null);
			if (c != null) {
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); c.moveToNext(), i++) {
					SongDBean song = new SongDBean(context);
					song.syncRead(c, false);
					// Keeps only non-DRM songs whose file is already on disk, and marks them as
					// not owned.
					if (song.DRM.equals("0") && song.isSongExists()) {
						song.setMyOwner(false);
						list.add(song);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			} catch (Exception ex) {
			}
		}

		return list;
	}

	@Override
	public String getSignature() {
		return getKey();
	}

	@Override
	public String getPath() {
		// Stays empty when the album bean cannot be created, so callers get "" rather than null.
		String path = "";

		try {
			AlbumDBean album = new AlbumDBean(getContext());
			// Only ALBUM_ID is set, which is all this method uses to derive the cover file path.
			album.ALBUM_ID = ALBUM_ID;
			path = album.getCover1File().getAbsolutePath();
		} catch (UnsupportedTypeException e) {
			e.printStackTrace();
		} catch (DatabaseUnavailableException e) {
			e.printStackTrace();
		}

		return path;
	}

	@Override
	public String getUrl() {
		// Uses ALBUM_COVER; ALBUM_COVER2 is not read here.
		return ALBUM_COVER;
	}

	@Override
	public int getInSampleSize() {
		return 0;
	}

	@Override
	public int getScaleWidth() {
		return 0;
	}

	@Override
	public int getScaleHeight() {
		return 0;
	}

	@Override
	public int getSmallInSampleSize() {
		return 6;
	}

	@Override
	public int getSmallScaleWidth() {
		// 65 dp in pixels, truncated; for example, a density of 2.0 gives 130 and a density of 1.5
		// gives 97.
		return (int) (65 * HamiMusic.DISPLAY_METRICS.density);
	}

	@Override
	public int getSmallScaleHeight() {
		return (int) (65 * HamiMusic.DISPLAY_METRICS.density);
	}

	@Override
	public int getPadInSampleSize() {
		return 3;
	}

	@Override
	public int getPadScaleWidth() {
		// 160 dp in pixels; for example, a density of 1.5 gives 240.
		return (int) (160 * HamiMusic.DISPLAY_METRICS.density);
	}

	@Override
	public int getPadScaleHeight() {
		return (int) (160 * HamiMusic.DISPLAY_METRICS.density);
	}

	/**
	 * 取得含有指定專輯 ID 之 Song 物件。
	 */
	public void initByAlbumId(String album_id, IDatabaseCallback callback) {
		// Matches rows by ALBUM_ID through the base class init; results arrive through the
		// callback.
		init("ALBUM_ID = ?", new String[] { album_id }, callback);
	}

}
