/*
 * Records per-song usage events (most played, last played, last downloaded, last bought) for
 * accounts. add looks up the current account's rows of the same type, raises COUNT and copies
 * TIMESTAMP on a song match, or writes the new row otherwise. query picks the sort order by type,
 * and queryEvent keeps at most maxCount rows; for the time-ordered types it deletes the overflow
 * rows from the database. Identity is EVENT joined with SONG, and ACCOUNT plays no part in it.
 */
package com.weldevan.hamimusic.database.bean;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldevan.component.database.DatabaseBean;
import com.weldevan.component.database.Helper;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.component.database.iface.IDatabaseCallback;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.database.helper.SonglistEventHelper;

import java.util.ArrayList;
import java.util.List;

public class SonglistEventDBean extends DatabaseBean {

	/**
	 * These texts are stored as they are in the EVENT column, and query recognises only these four
	 * values.
	 */
	public static class EVENTS {
		public static final String OFTEN_PLAY_EVENT = "最常播放";
		public static final String LAST_PLAY_EVENT = "最近播放";
		public static final String LAST_DL_EVENT = "最近下載";
		public static final String LAST_BUY_EVENT = "最近購買";
	}

	public String EVENT = "";
	public String SONG = "";
	/**
	 * A new row starts at "1"; add raises the stored value by one for each repeat.
	 */
	public String COUNT = "1";
	public String ACCOUNT = "trial";

	/**
	 * 紀錄最近一次時間。
	 */
	public String TIMESTAMP = "0";

	/**
	 * 紀錄 SmartEvent 事件之檔案類別。
	 */
	public String TYPECLASS = "";

	public SonglistEventDBean(Context context) throws UnsupportedTypeException, DatabaseUnavailableException {
		super(context, SonglistEventDBean.class, SonglistEventHelper.getInstance(context));
	}

	public String getKey() {
		// Example: EVENT "X" and SONG "42" give the key "X_42".
		return EVENT + "_" + SONG;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof SonglistEventDBean) {
			SonglistEventDBean songlist = (SonglistEventDBean) object;
			return getKey().equals(songlist.getKey());
		}

		return false;
	}

	private static Cursor dumpFromDb(Context context, String selection, String[] selectionArgs, String orderBy) {
		Cursor c = null;
		try {
			Helper helper = SonglistEventHelper.getInstance(context);
			synchronized (helper) {
				SQLiteDatabase sqlDb = helper.getReadableDatabase();
				c = sqlDb.query(SonglistEventDBean.class.getSimpleName(), null, selection, selectionArgs, null, null, orderBy);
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
	 * 查詢相關事件。
	 * 
	 * @param eventType
	 *            各項事件的查詢方式：<br>
	 *            最常播放事件：依 COUNT 欄位由大到小排序。<br>
	 *            最近播放、最近下載、最近購買事件：依 TIMESTAMP 欄位由新到舊排序。<br>
	 * @param maxCount
	 *            最大回傳數量。
	 * @return 不支援的事件類型回傳 null。
	 */
	public static List<SonglistEventDBean> query(Context context, String eventType, int maxCount) {
		// A null or unknown type returns null, which add treats as a reason to write nothing.
		if (eventType != null) {
			if (eventType.equals(EVENTS.OFTEN_PLAY_EVENT)) {
				return queryOftenPlay(context, maxCount);
			} else if (eventType.equals(EVENTS.LAST_PLAY_EVENT)) {
				return queryLastPlay(context, maxCount);
			} else if (eventType.equals(EVENTS.LAST_DL_EVENT)) {
				return queryLastDl(context, maxCount);
			} else if (eventType.equals(EVENTS.LAST_BUY_EVENT)) {
				return queryLastBuy(context, maxCount);
			}
		}
		return null;
	}

	/**
	 * 查詢最常播放事件。
	 */
	private static List<SonglistEventDBean> queryOftenPlay(Context context, int maxCount) {
		// The account always comes from HamiMusic.getAccount, never from the caller.
		return queryEvent(context, HamiMusic.getAccount(context), EVENTS.OFTEN_PLAY_EVENT, "COUNT DESC", maxCount);
	}

	/**
	 * 查詢最近播放事件。
	 */
	private static List<SonglistEventDBean> queryLastPlay(Context context, int maxCount) {
		return queryEvent(context, HamiMusic.getAccount(context), EVENTS.LAST_PLAY_EVENT, "TIMESTAMP DESC", maxCount);
	}

	/**
	 * 查詢最近下載事件。
	 */
	private static List<SonglistEventDBean> queryLastDl(Context context, int maxCount) {
		return queryEvent(context, HamiMusic.getAccount(context), EVENTS.LAST_DL_EVENT, "TIMESTAMP DESC", maxCount);
	}

	/**
	 * 查詢最近購買事件。
	 */
	private static List<SonglistEventDBean> queryLastBuy(Context context, int maxCount) {
		return queryEvent(context, HamiMusic.getAccount(context), EVENTS.LAST_BUY_EVENT, "TIMESTAMP DESC", maxCount);
	}

	/**
	 * 查詢指定事件。
	 * 
	 * @param maxCount
	 *            若值大於 0，超出數量的事件會被刪除（最常播放事件則不刪除）；否則不限制數量。
	 */
	private static List<SonglistEventDBean> queryEvent(Context context, String account, String event, String OrderBy, int maxCount) {
		List<SonglistEventDBean> list = new ArrayList<SonglistEventDBean>();
		Cursor c = null;
		try {
			c = dumpFromDb(context, "ACCOUNT = ? and EVENT = ?", new String[] { account, event }, OrderBy);
			if (c != null) {
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); c.moveToNext(), i++) {
					SonglistEventDBean songlistEvent = new SonglistEventDBean(context);
					songlistEvent.syncRead(c, false);

					// Example: five last-play rows with maxCount 3 return the three newest rows
					// and delete the other two. For most-played rows, the loop stops after three
					// and deletes nothing. A maxCount of 0 or less returns every row.
					if (maxCount > 0) {
						if (i < maxCount) {
							list.add(songlistEvent);
						} else {
							// 最常播放事件，無需刪除。
							if (event.equals(EVENTS.OFTEN_PLAY_EVENT)) {
								break;
							}

							songlistEvent.delete(null);
						}
					} else {
						list.add(songlistEvent);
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
	 * 新增事件。同一首歌相同類型的事件會累加 COUNT 欄位。
	 */
	public static void add(Context context, SonglistEventDBean songlistEvent, IDatabaseCallback callback) {
		// Passing -1 fetches every row of this type for the current account without deleting any.
		// Matching uses that account, not songlistEvent.ACCOUNT.
		List<SonglistEventDBean> list = query(context, songlistEvent.EVENT, -1);
		if (list == null) {
			return;
		}

		for (SonglistEventDBean event : list) {
			if (event.SONG.equals(songlistEvent.SONG)) {
				int count;
				try {
					// An unreadable COUNT restarts at 0, so it is stored as "1".
					count = Integer.parseInt(event.COUNT);
				} catch (NumberFormatException e) {
					count = 0;
				}
				event.COUNT = String.valueOf(count + 1);
				// Only COUNT and TIMESTAMP change; the existing row keeps its own ACCOUNT and
				// TYPECLASS.
				event.TIMESTAMP = songlistEvent.TIMESTAMP;
				event.write(callback);
				return;
			}
		}

		// No row for this song exists yet, so the new event is saved with its own COUNT, which
		// defaults to "1".
		songlistEvent.write(callback);
	}

}
