/*
 * Holds one album record keyed by ALBUM_ID and turns the JSON text in SONGS into song beans. The
 * static dump methods query the AlbumDBean table through the shared AlbumHelper instance, build a
 * bean per cursor row and close each cursor themselves. downloadBooklet and queryDetailFromFeed
 * hand events to EventManager, whose callbacks record download progress in PROGRESS or copy
 * fetched details into the fields and write the row back. Cover files, the booklet directory and
 * the image sizes offered through IResourceBean are derived from ALBUM_ID, the cover URL and the
 * screen density.
 */
package com.weldevan.hamimusic.database.bean;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.weldevan.component.database.DatabaseBean;
import com.weldevan.component.database.Helper;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.component.database.iface.IDatabaseCallback;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.database.helper.AlbumHelper;
import com.weldevan.hamimusic.event.AlbumInfoEvent;
import com.weldevan.hamimusic.event.DownloadBookletEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.manager.EventManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDBean extends DatabaseBean implements IResourceBean {

	public String ALBUM_ID = "";
	public String ALBUM_NAME = "";
	public String SINGER_ID = "";
	public String SINGER_NAME = "";
	public String LANG_ID = "";
	public String RELEASE_DATE = "";
	public String SUPPLIER_ID = "";
	public String FEATURE = "";
	public String ALBUM_INTRO = "";
	public String ALBUM_COVER = "";
	public String ALBUM_COVER2 = "";
	public String SONGS = "";
	public String DIGITAL_BOOKLET = "";
	public String LASTMODIFY = "";
	public String ALBUM_LASTMODIFY = "";
	/**
	 * Defaults to "trial"; dumpFromDbByAccount adds no rows when asked for that account.
	 */
	public String ACCOUNT = "trial";
	public String FREE_GIFT = "0";
	/**
	 * Private, unlike the other fields; it starts false, changes only through setMyOwner, and
	 * hasBooklet requires it.
	 */
	private boolean MY_OWNER = false;
	/**
	 * Stays -1 until a booklet download started by downloadBooklet reports progress.
	 */
	private int PROGRESS = -1;

	public AlbumDBean(Context context) throws UnsupportedTypeException, DatabaseUnavailableException {
		super(context, AlbumDBean.class, AlbumHelper.getInstance(context));
	}

	/**
	 * Two beans are equal when their ALBUM_ID strings match, whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object o) {

		boolean result = false;

		if (o instanceof AlbumDBean) {

			AlbumDBean bean = (AlbumDBean) o;

			result = getKey().equals(bean.getKey());
		}

		return result;
	}

	/**
	 * Matches equals by hashing the same key and returns 0 when it is null.
	 */
	@Override
	public int hashCode() {

		return (getKey() != null) ? getKey().hashCode() : 0;
	}

	/**
	 * Returns an empty list when SONGS is null or empty. Each array element becomes a SongDBean
	 * through set; an element whose bean cannot be built is skipped, while a JSON error ends
	 * parsing and returns the songs gathered so far. For example a two-object array gives two
	 * songs.
	 */
	public List<SongDBean> getSongs() {

		List<SongDBean> songs = new ArrayList<SongDBean>();

		if ((SONGS != null) && (SONGS.length() > 0)) {

			try {
				JSONArray array = new JSONArray(SONGS);

				for (int i = 0; i < array.length(); i++) {

					try {
						SongDBean song = new SongDBean(getContext());

						song.set(array.getJSONObject(i));

						songs.add(song);
					} catch (UnsupportedTypeException e) {
						e.printStackTrace();
					} catch (DatabaseUnavailableException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return songs;
	}

	/**
	 * Parsed like getSongs, but each song also takes this album's name, cover and singer, and its
	 * MP3_RC_URL is set to its own MP3_TRIAL_URL.
	 */
	public List<RcSongDBean> getRcSongs() {

		List<RcSongDBean> songs = new ArrayList<RcSongDBean>();

		if ((SONGS != null) && (SONGS.length() > 0)) {

			try {
				JSONArray array = new JSONArray(SONGS);

				for (int i = 0; i < array.length(); i++) {

					try {
						RcSongDBean song = new RcSongDBean(getContext());

						song.set(array.getJSONObject(i));
						song.ALBUM_NAME = ALBUM_NAME;
						song.ALBUM_COVER = ALBUM_COVER;
						song.SINGER_NAME = SINGER_NAME;
						song.MP3_RC_URL = song.MP3_TRIAL_URL;

						songs.add(song);
					} catch (UnsupportedTypeException e) {
						e.printStackTrace();
					} catch (DatabaseUnavailableException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return songs;
	}

	public String getKey() {

		return ALBUM_ID;
	}

	public boolean isCover1Exists() {

		return getCover1File().exists();
	}

	public boolean isCover2Exists() {

		return getCover2File().exists();
	}

	public String getUri() {

		return DIGITAL_BOOKLET;
	}

	/**
	 * Named exactly by ALBUM_ID under the booklet path; isBookletExists checks it as a directory.
	 */
	public File getBookletFile() {

		return new File(HamiMusic.getBookletPath(), ALBUM_ID);
	}

	/**
	 * Cover names add a prefix to the id, so ALBUM_ID "123" gives cover1_123 and cover2_123 under
	 * the cover path.
	 */
	public File getCover1File() {

		return new File(HamiMusic.getCoverPath(), "cover1_" + ALBUM_ID);
	}

	public File getCover2File() {

		return new File(HamiMusic.getCoverPath(), "cover2_" + ALBUM_ID);
	}

	public boolean isMyOwner() {

		return MY_OWNER;
	}

	public void setMyOwner(boolean b) {

		MY_OWNER = b;
	}

	/**
	 * False for any album not marked as owned, even when DIGITAL_BOOKLET holds a URI.
	 */
	public boolean hasBooklet() {

		return ((DIGITAL_BOOKLET != null) && (DIGITAL_BOOKLET.length() > 0) && MY_OWNER);
	}

	/**
	 * The directory counts as present only with at least two entries, so a directory holding one
	 * file is treated as missing and downloadBooklet will fetch it again.
	 */
	public boolean isBookletExists() {

		File file = getBookletFile();

		return (file.exists() && file.isDirectory() && (file.list().length >= 2));
	}

	public final int getProgress() {

		return PROGRESS;
	}

	public final void setProgress(int progress) {

		PROGRESS = progress;
	}

	/**
	 * Does nothing, and never calls the callback, unless external storage is mounted, the album
	 * has a booklet and the booklet directory is not yet complete.
	 */
	public void downloadBooklet(IEventCallback callback) {

		String status = Environment.getExternalStorageState();

		if (status.equals(Environment.MEDIA_MOUNTED)) {

			if (hasBooklet() && !isBookletExists()) {

				DownloadBookletEvent event = DownloadBookletEvent.getInstance(this);

				if (callback != null) {
					event.addCallback(callback);
				}

				// Mirrors each progress report into PROGRESS so getProgress shows the last
				// reported value; results are ignored here.
				event.addCallback(new IEventCallback() {

					@Override
					public void result(Event event, Object obj) {

					}

					@Override
					public void progress(Event event, int progress, String tmpPath) {

						setProgress(progress);
					}
				});

				EventManager.getInstance().execute(event);
			}
		}
	}

	@Override
	public String getSignature() {

		return getKey();
	}

	/**
	 * getPath gives the cover1 file while getUrl gives ALBUM_COVER, and getSignature uses the
	 * album key.
	 */
	@Override
	public String getPath() {

		return getCover1File().getAbsolutePath();
	}

	@Override
	public String getUrl() {

		return ALBUM_COVER;
	}

	/**
	 * The full-size values are all 0; the small and pad variants return fixed sample sizes 6 and 3
	 * with square sizes of 65 and 160 times the display density.
	 */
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

		// The cast truncates, so a density of 1.5 gives 97.5, stored as 97.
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

		return (int) (160 * HamiMusic.DISPLAY_METRICS.density);
	}

	@Override
	public int getPadScaleHeight() {

		return (int) (160 * HamiMusic.DISPLAY_METRICS.density);
	}

	/**
	 * The album id is bound as a selection argument rather than spliced into the SQL text.
	 */
	public void initByAlbumId(String albumId, IDatabaseCallback callback) {

		init("ALBUM_ID = ?", new String[] { albumId }, callback);
	}

	/**
	 * Queries every column of the table named by the class's simple name, holding the helper's
	 * lock while opening and querying. Returns the open cursor, which the caller must close, or
	 * null on any exception.
	 */
	private static Cursor dumpFromDb(Context context, String selection, String[] selectionArgs, String orderBy) {

		Cursor result = null;

		try {
			Helper helper = AlbumHelper.getInstance(context);

			synchronized (helper) {
				SQLiteDatabase db = helper.getReadableDatabase();

				result = db.query(AlbumDBean.class.getSimpleName(), null, selection, selectionArgs, null, null, orderBy);
			}
		} catch (Exception e) {
			e.printStackTrace();

			if (result != null) {
				try {
					if (!result.isClosed()) {
						result.close();
					}
				} catch (Exception ex) {
					return result;
				}
			}

			result = null;
		}

		return result;
	}

	/**
	 * Reads only the first matching row. Returns null when no row matches or anything fails; the
	 * cursor is closed in finally either way.
	 */
	public static AlbumDBean dumpFromDbById(Context context, String albumId) {

		AlbumDBean result = null;

		Cursor cursor = null;

		try {
			cursor = dumpFromDb(context, "ALBUM_ID = ?", new String[] { albumId }, null);

			if ((cursor != null) && (cursor.getCount() > 0)) {
				cursor.moveToFirst();

				result = new AlbumDBean(context);

				result.syncRead(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if ((cursor != null) && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception ex) {
			}
		}

		return result;
	}

	/**
	 * Every row read for a non-trial account is marked owned and stamped with that account. Any
	 * exception stops the scan and keeps the albums added so far.
	 */
	public static List<AlbumDBean> dumpFromDbByAccount(Context context, String account) {

		List<AlbumDBean> result = new ArrayList<AlbumDBean>();

		Cursor cursor = null;

		try {
			cursor = dumpFromDb(context, "ACCOUNT = ?", new String[] { account }, null);

			if (cursor != null) {
				cursor.moveToFirst();

				for (int i = 0; i < cursor.getCount(); i++) {
					AlbumDBean albumBean = new AlbumDBean(context);

					albumBean.syncRead(cursor, false);

					// For "trial" each row is read but dropped, so that call always yields an
					// empty list.
					if (!account.equals("trial")) {
						albumBean.setMyOwner(true);

						albumBean.ACCOUNT = account;

						result.add(albumBean);
					}

					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if ((cursor != null) && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception ex) {
			}
		}

		return result;
	}

	/**
	 * SQL "<>" never matches NULL, so rows with no account are left out. A row whose SONGS cannot
	 * be parsed is skipped; any other exception ends the scan and returns the albums gathered so far.
	 */
	public static List<AlbumDBean> dumpFromDbByExceptAccount(Context context, String exceptAccount) {

		List<AlbumDBean> result = new ArrayList<AlbumDBean>();

		Cursor cursor = null;

		try {
			cursor = dumpFromDb(context, "account <> ?", new String[] { exceptAccount }, null);

			if (cursor != null) {
				cursor.moveToFirst();

				for (int i = 0; i < cursor.getCount(); i++) {
					AlbumDBean albumBean = new AlbumDBean(context);

					albumBean.syncRead(cursor, false);

					boolean canDownload = false;

					// Empty or malformed SONGS text skips just this row.
					try {
						JSONArray array = new JSONArray(albumBean.SONGS);

						// keep the album only if one of its DRM-free songs is already stored locally
						for (int j = 0; j < array.length(); j++) {
							SongDBean song = new SongDBean(context);

							song.initByJsonObject(array.getJSONObject(j));
							song.ALBUM_NAME = albumBean.ALBUM_NAME;
							song.SINGER_NAME = albumBean.SINGER_NAME;

							if (song.DRM.equals("0") && song.isSongExists()) {
								canDownload = true;

								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Kept albums are marked not owned, so hasBooklet reports false for them.
					if (canDownload) {
						albumBean.setMyOwner(false);

						result.add(albumBean);
					}

					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if ((cursor != null) && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception ex) {
			}
		}

		return result;
	}

	/**
	 * Adds a listener that, on a ConnectionBean with result code 0, reads the body's ALBUMS array,
	 * copies its first element into this bean, stamps LASTMODIFY and writes the row with no
	 * callback. The caller's callback then runs for every result, failed or not, and receives the
	 * raw result object after any update. An empty ALBUMS array leaves the bean unchanged.
	 */
	public void queryDetailFromFeed(IEventCallback callback) {

		AlbumInfoEvent event = AlbumInfoEvent.getInstance(this);

		event.addCallback(new IEventCallback() {

			@Override
			public void result(Event event, Object obj) {

				if (obj instanceof ConnectionBean) {
					ConnectionBean connectionBean = (ConnectionBean) obj;

					if (connectionBean.getResultCode() == 0) {

						try {
							JSONObject jsonObject = new JSONObject(connectionBean.getBody());

							JSONArray array = jsonObject.getJSONArray("ALBUMS");

							if (array.length() > 0) {
								set(array.getJSONObject(0));

								// Stored as milliseconds since the epoch in decimal text.
								LASTMODIFY = String.valueOf(new Date().getTime());

								write(null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				if (callback != null) {
					callback.result(event, obj);
				}
			}

			@Override
			public void progress(Event event, int progress, String msg) {

			}
		});

		EventManager.getInstance().execute(event);
	}
}
