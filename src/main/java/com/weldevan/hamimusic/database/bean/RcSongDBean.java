/*
 * Represents one song that belongs to a song list: it is stored through RcSongHelper, plays as a
 * stream and serves as an image resource for its album cover. Adding or removing a favorite works
 * the same way in both directions. A trial account only opens the login page and reports null. Any
 * other account applies the change to the local favorites list first, then runs the server event
 * and reverses the local change unless the result is a ConnectionBean with result code 0. The
 * remaining methods give file locations and cover sizes worked out from the public fields.
 */
package com.weldevan.hamimusic.database.bean;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weldevan.component.database.Helper;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.activity.login.LoginPage;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.database.helper.RcSongHelper;
import com.weldevan.hamimusic.event.AddMyFavoriteEvent;
import com.weldevan.hamimusic.event.RemoveMyFavoriteEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class RcSongDBean extends MediaBaseDBean implements IResourceBean {

	/**
	 * initByJsonObject sets every public field from the JSON key with the same name, so renaming a
	 * field changes which key it reads.
	 */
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
	public String MP3_RC_URL = "";
	public String LYRICS_URL = "";
	public String DRM = "0";
	public String KEY = "";
	public String LASTMODIFY = "0";
	public String LENGTH = "0";
	public String SIZE = "0";
	/**
	 * This holds a decimal millisecond value that RcDBean uses to order the favorites.
	 */
	public String FAVORIT_TIME = "0";
	/**
	 * The owning RcDBean sets this field when it adds or parses the song.
	 */
	public String RC_ID = "";

	public RcSongDBean(Context context) throws UnsupportedTypeException, DatabaseUnavailableException {
		super(context, RcSongDBean.class, RcSongHelper.getInstance(context));
		this.setPlayingType(TYPE.TYPE_STREAMING);
	}

	private String getFilename() {
		return stripInvalid(SONG_ID);
	}

	/**
	 * The favorites list is fetched through a callback, and addRcSong stores a clone of this song.
	 * callback2 gets true only if the fetched object is an RcDBean.
	 */
	private void addToFavorite(final IEventCallback callback) {
		DataManager.getInstance().getMyFavoriteRc(new IDataGetCallback() {

			@Override
			public void getData(Object object) {
				if (object instanceof RcDBean) {
					RcDBean bean = (RcDBean) object;
					bean.addRcSong(RcSongDBean.this);

					if (callback != null) {
						callback.result(null, true);
					}
				}
			}
		});
	}

	/**
	 * rcId goes only to the server event, and the local change always goes to the favorites list.
	 * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
	 * Activity.
	 */
	public void addToFavorite(final IEventCallback callback, String rcId, final IEventCallback callback2) {
		AddMyFavoriteEvent event = AddMyFavoriteEvent.getInstance(SONG_ID, rcId);
		event.account = HamiMusic.getAccount(getContext());

		if (HamiMusic.getAccount(getContext()).equals("trial")) {

			Intent intent = new Intent(getContext(), LoginPage.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);

			if (callback != null) {
				callback.result(event, null);
			}
		} else {

			// add locally first, undo if the server call fails
			addToFavorite(callback2);

			event.addCallback(new IEventCallback() {
				@Override
				public void progress(Event event, int progress, String extraMessage) {
				}

				@Override
				public void result(Event event, Object extraMessage) {

					// A null message, a message of another type or a non-zero result code all
					// count as failure.
					boolean isSuccess = false;

					if (extraMessage != null && extraMessage instanceof ConnectionBean) {
						ConnectionBean bean = (ConnectionBean) extraMessage;
						if (bean.getResultCode() == 0) {
							isSuccess = true;
						}
					}

					// 如果呼叫失敗就把他拿掉
					if (isSuccess == false) {
						removeFromFavorite();
					}
					if (callback != null) {
						callback.result(event, isSuccess);
					}
				}
			});

			EventManager.getInstance().execute(event);
		}
	}

	/**
	 * This removes the song from the favorites list straight away, using the synchronous getter
	 * rather than a callback.
	 */
	private void removeFromFavorite() {
		DataManager.getInstance().getMyFavoriteRcSync().removeRcSong(this);
	}

	public void removeFromFavorite(final IEventCallback callback, final IEventCallback callback2) {
		RemoveMyFavoriteEvent event = RemoveMyFavoriteEvent.getInstance(SONG_ID);

		if (HamiMusic.getAccount(getContext()).equals("trial")) {

			Intent intent = new Intent(getContext(), LoginPage.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);

			if (callback != null) {
				callback.result(event, null);
			}
		} else {

			// remove locally first, undo if the server call fails
			removeFromFavorite();

			event.addCallback(new IEventCallback() {
				@Override
				public void progress(Event event, int progress, String extraMessage) {
				}

				@Override
				public void result(Event event, Object extraMessage) {

					boolean isSuccess = false;

					if (extraMessage != null && extraMessage instanceof ConnectionBean) {
						ConnectionBean bean = (ConnectionBean) extraMessage;
						if (bean.getResultCode() == 0) {
							isSuccess = true;
						}
					}

					// 如果呼叫失敗就把他加回去
					if (isSuccess == false) {
						// The undo goes through the callback-based add, so callback2 fires when
						// the song has been put back, separately from callback.
						addToFavorite(callback2);
					}
					if (callback != null) {
						callback.result(event, isSuccess);
					}
				}
			});

			EventManager.getInstance().execute(event);
		}
	}

	/**
	 * The cover is named after the album, so ALBUM_ID "42" gives cover1_42 in the cover directory,
	 * and every song of that album shares the file.
	 */
	public File getCover1File() {
		return new File(HamiMusic.getCoverPath(), "cover1_" + ALBUM_ID);
	}

	@Override
	public String getKey() {
		return SONG_ID;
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

	/**
	 * Playback uses MP3_RC_URL, not MP3_URL or MP3_TRIAL_URL.
	 */
	@Override
	public Uri getUri() {
		return Uri.parse(MP3_RC_URL);
	}

	@Override
	public boolean isDrm() {
		// TODO how to get
		return false;
	}

	@Override
	public File getSongFile() {
		return new File(HamiMusic.getRcSongPath(), getFilename());
	}

	/**
	 * This uses its own directory and adds ".part" to the name used by getSongFile.
	 */
	@Override
	public File getPartSongFile() {
		return new File(HamiMusic.getRcPartSongPath(), getFilename()+".part");
	}

	@Override
	public boolean isPartSongExists() {
		return getPartSongFile().exists() ;
	}

	@Override
	public boolean isSongExists() {
		return getSongFile().exists();
	}

	/**
	 * A missing key throws JSONException, which is ignored, so that field keeps its earlier value.
	 * Android's getString returns values that are not strings in their string form.
	 */
	public void initByJsonObject(JSONObject json) {
		Field[] field = RcSongDBean.class.getFields();
		for (int i = 0; i < field.length; i++) {
			try {
				field[i].set(this, json.getString(field[i].getName()));
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * This returns the song rows for one list id, or null if anything throws. The caller must
	 * close the cursor.
	 */
	public static Cursor dumpFromDb(Context context, String rcId) {

		Cursor c = null;

		try {
			Helper helper = RcSongHelper.getInstance(context);
			synchronized (helper) {
				SQLiteDatabase db = helper.getReadableDatabase();
				c = db.query(RcSongDBean.class.getSimpleName(), null, "RC_ID = ?", new String[] { rcId }, null, null,
						null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return c;
	}

	/**
	 * The image's identity follows ALBUM_COVER, so songs that share a cover URL share a signature.
	 */
	@Override
	public String getSignature() {
		return getUrl();
	}

	@Override
	public String getPath() {
		return getCover1File().getAbsolutePath();
	}

	@Override
	public String getUrl() {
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
		// This is 65 density-independent units in pixels, so a density of 2.0 gives 130.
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
		// This is 160 units in pixels, so a density of 1.5 gives 240.
		return (int) (160 * HamiMusic.DISPLAY_METRICS.density);
	}

	@Override
	public int getPadScaleHeight() {
		return (int) (160 * HamiMusic.DISPLAY_METRICS.density);
	}
}
