/*
 * Holds a named song list whose members are packed into the single LIST string as "|"-separated
 * entries, each an id or path followed by "*" and a type suffix. remove and contains split that
 * string and compare only the part returned by Util.parseSonglistId, so the suffix never affects
 * matching. Equality and hashing use NAME alone. dumpFromDbByAccount reads all lists for one
 * account through a cursor opened under the helper lock.
 */
package com.weldevan.hamimusic.database.bean;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldevan.component.database.DatabaseBean;
import com.weldevan.component.database.Helper;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.database.helper.SonglistHelper;

import java.util.ArrayList;
import java.util.List;

public class SonglistDBean extends DatabaseBean {

	public String NAME = "";

	/**
	 * song_id1*s|songpath2*l|song_id3*l|songpath4*s 字串結構存放子歌曲。
	 */
	public String LIST = "";

	public String ACCOUNT = "";

	public SonglistDBean(Context context) throws UnsupportedTypeException, DatabaseUnavailableException {
		super(context, SonglistDBean.class, SonglistHelper.getInstance(context));
	}
	
	/**
	 * Rebuilds LIST from the entries whose id or path differs, so every duplicate of the target is
	 * dropped. Example: "a*s|b*l|a*l" with "a" becomes "b*l". A null or empty LIST is left as it
	 * is.
	 */
	public void remove(String songIdOrPath) {
		if (LIST == null || LIST.equals("")) {
			return;
		}
		
		String[] songlists = LIST.split("\\|");
		StringBuilder sb = new StringBuilder();
		
		for (String songlistId : songlists) {
			String _songIdOrPath = Util.parseSonglistId(songlistId);
			// The type is everything after the first "*", and it is written back unchanged.
			String type = songlistId.substring(songlistId.indexOf("*") + 1);
			
			if (!_songIdOrPath.equals(songIdOrPath)) {
				if (sb.length() > 0) {
					sb.append("|");
				}
				
				sb.append(_songIdOrPath).append("*").append(type);
			}
		}
		
		// Removing the last entry leaves LIST as "".
		LIST = sb.toString();
	}
	
	/**
	 * Returns true on the first entry whose parsed id or path matches exactly; a null or empty
	 * LIST gives false.
	 */
	public boolean contains(String songIdOrPath) {
		if (LIST == null || LIST.equals("")) {
			return false;
		}
		
		String[] songlists = LIST.split("\\|");
		
		for (String songlistId : songlists) {
			String _songIdOrPath = Util.parseSonglistId(songlistId);
			if (_songIdOrPath.equals(songIdOrPath)) {
				return true;
			}
		}
		
		return false;
	}

	public String getKey() {
		return NAME;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof SonglistDBean) {
			SonglistDBean songlist = (SonglistDBean) object;
			// Two lists with the same NAME are equal even when their ACCOUNT or LIST differs;
			// hashCode below matches this.
			return getKey().equals(songlist.getKey());
		}

		return false;
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	/**
	 * Reads the table named after this class and returns null on failure; the caller must close a
	 * non-null cursor.
	 */
	private static Cursor dumpFromDb(Context context, String selection, String[] selectionArgs, String orderBy) {
		Cursor c = null;
		try {
			Helper helper = SonglistHelper.getInstance(context);
			synchronized (helper) {
				SQLiteDatabase sqlDb = helper.getReadableDatabase();
				c = sqlDb.query(SonglistDBean.class.getSimpleName(), null, selection, selectionArgs, null, null, orderBy);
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
	
	public static List<SonglistDBean> dumpFromDbByAccount(Context context, String account) {
		List<SonglistDBean> list = new ArrayList<SonglistDBean>();
		Cursor c = null;
		try {
			c = dumpFromDb(context, "ACCOUNT = ?", new String[] { account }, null);
			if (c != null) {
				c.moveToFirst();
				// Every matching row becomes a bean in cursor order, since no orderBy is passed.
				for (int i = 0; i < c.getCount(); c.moveToNext(), i++) {
					SonglistDBean songlist = new SonglistDBean(context);
					songlist.syncRead(c, false);
					list.add(songlist);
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

}
