/*
 * Base database bean for playable media. Subclasses override the name, URI, file, existence and
 * DRM accessors, which here return empty strings, null or false. download() uses isSdcardSong()
 * and isSongExists() to decide whether to run a DownloadMediaEvent through EventManager. That
 * event's progress callback writes into this bean's progress field, which getProgress() reads
 * back. Two beans are equal when their simple class names and getKey() values match.
 */
package com.weldevan.hamimusic.database.bean.base;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.weldevan.component.database.DatabaseBean;
import com.weldevan.component.database.Helper;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.SonglistEventDBean;
import com.weldevan.hamimusic.event.DownloadMediaEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;

import java.io.File;

public class MediaBaseDBean extends DatabaseBean {
	public static enum TYPE {
		TYPE_GENERAL, TYPE_STREAMING
	}

	/**
	 * Substrings that stripInvalid removes: path separators, control characters, wildcards, quotes
	 * and other characters that are not allowed in file names.
	 */
	private static final String[] ILLEGAL_CHARACTERS = { "/", "\n", "\r", "\t", "\0", "\f", "`", "?", "*", "\\", "<",
			">", "|", "\"", ":" };
	/**
	 * Starts as TYPE_GENERAL and changes only through setPlayingType.
	 */
	private TYPE mPlayingType = TYPE.TYPE_GENERAL;

	/**
	 * Stays -1 until a running download reports progress through the callback added in download().
	 */
	private int PROGRESS = -1;

	public final void setPlayingType(TYPE type) {
		mPlayingType = type;
	}

	public final TYPE getPlayingType() {
		return mPlayingType;
	}

	public final int getProgress() {
		return PROGRESS;
	}

	public final void setProgress(int progress) {
		this.PROGRESS = progress;
	}

	public MediaBaseDBean(Context context, Class<?> cls, Helper helper) throws UnsupportedTypeException,
			DatabaseUnavailableException {
		super(context, cls, helper);
	}

	@Override
	public boolean equals(Object obj) {
		boolean equals = false;
		if (obj instanceof MediaBaseDBean) {
			// The simple class name is prefixed to the key, so beans of different subclasses with
			// the same key are not equal; a SongDBean with key 5 gives "SongDBean5".
			String key1 = obj.getClass().getSimpleName() + ((MediaBaseDBean) obj).getKey();
			String key2 = this.getClass().getSimpleName() + getKey();
			equals = key1.equals(key2);
		}
		return equals;
	}

	public String getSongName() {
		return "";
	}

	public String getAlbumName() {
		return "";
	}

	public String getSingerName() {
		return "";
	}

	public void download(IEventCallback callback) {
		// The three checks run in order, and any one of them ends the call before an event or
		// callback is made: storage is not mounted, the song has no URI host, or the song already
		// exists.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return;
		}
		if (isSdcardSong()) {
			return;
		}
		if (isSongExists()) {
			return;
		}
		// The caller's callback is registered before the internal one that logs the download and
		// tracks progress.
		DownloadMediaEvent event = DownloadMediaEvent.getInstance(this);
		if (callback != null) {
			event.addCallback(callback);
		}
		event.addCallback(new IEventCallback() {

			@Override
			public void result(Event event, Object object) {
				try {
					// Only a SongDBean result is logged as a download event; other result objects
					// are ignored. Any exception while logging is printed and dropped.
					if (event.getObject() instanceof SongDBean) {
						SongDBean song = (SongDBean) event.getObject();
						// Record the downloaded song as a "recently downloaded" event
						SonglistEventDBean downloadEvent = new SonglistEventDBean(getContext());
						downloadEvent.SONG = song.SONG_ID;
						downloadEvent.ACCOUNT = HamiMusic.getAccount(getContext());
						downloadEvent.EVENT = "最近下載";
						downloadEvent.TIMESTAMP = String.valueOf(System.currentTimeMillis());
						downloadEvent.TYPECLASS = SongDBean.class.getSimpleName();
						DataManager.getInstance().addSmartEvent(downloadEvent, true, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void progress(Event event, int progress, String tmp) {
				// Keeps the latest reported value on this bean so that getProgress() reflects it.
				setProgress(progress);
			}
		});
		EventManager.getInstance().execute(event);
	}

	public String getKey() {
		// The decimal string of hashCode(), which equals() compares; subclasses may return their
		// own key instead.
		return "" + hashCode();
	}

	public Uri getUri() {
		return null;
	}

	public boolean isSdcardSong() {
		// True when the URI is null or its host is null or empty; a URI with a non-empty host
		// gives false. The base getUri returns null, so the base class always reports true here.
		boolean isSdcard = true;
		if (getUri() != null) {
			String host = getUri().getHost();
			if (host != null && host.length() > 0) {
				isSdcard = false;
			}
		}
		return isSdcard;
	}

	public boolean isSongExists() {
		return false;
	}

	public boolean isPartSongExists() {
		return false;
	}

	public boolean isDrm() {
		return false;
	}

	public byte[] getDrmKey() {
		return null;
	}

	public byte[] getDrmIv() {
		return null;
	}

	public File getSongFile() {
		return null;
	}

	public File getPartSongFile() {
		return null;
	}

	protected final String stripInvalid(String filename) {
		for (String ic : ILLEGAL_CHARACTERS) {
			// Removes every occurrence of each listed string, so "a/b?c" becomes "abc".
			filename = filename.replace(ic, "");
		}
		return filename;
	}
}
