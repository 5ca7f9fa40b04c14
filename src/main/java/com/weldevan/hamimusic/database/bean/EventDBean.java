/*
 * Records per-account events about media items in an SQLite table named after this class,
 * persisted through DatabaseBean with EventHelper. Each row holds an event type, a song key built
 * from the medium, an account and a millisecond timestamp, and COUNT serves as the tally on
 * OFTEN_PLAY rows. Writing a LAST_PLAY event whose _id is -1 queues two tasks on the class thread
 * pool. One bumps or creates the OFTEN_PLAY row for that song and account, and the other saves the
 * event and trims that account's play history. Direct database steps lock on the shared
 * EventHelper instance.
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
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.database.helper.EventHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventDBean extends DatabaseBean {
	private final static int MAX_LASTDL = 50;
	private final static int MAX_LASTBUY = 50;
	private final static int MAX_LASTPLAY = 50;
	public static class TYPE {
		public final static String LAST_DL = "LAST_DL";
		public final static String LAST_BUY = "LAST_BU";
		public final static String LAST_PLAY = "LAST_PLAY";
		public final static String OFTEN_PLAY = "OFTEN_PLAY";
	}
	public String EVENT = "";
	public String SONG = "";
	/**
	 * Starts at 1 so a freshly inserted OFTEN_PLAY row already counts its first play.
	 */
	public int COUNT = 1;
	public String ACCOUNT = "trial";
	public long TIMESTAMP = 0;
	/**
	 * Used when rebuilding beans from stored rows; fields keep their defaults until syncRead or
	 * the caller fills them.
	 */
	private EventDBean(Context context) throws UnsupportedTypeException, DatabaseUnavailableException {
		super(context, EventDBean.class, EventHelper.getInstance(context));
	}
	public EventDBean(Context context, String event, MediaBaseDBean medium) throws UnsupportedTypeException, DatabaseUnavailableException {
		super(context, EventDBean.class, EventHelper.getInstance(context));
		this.EVENT = event;
		// The key is the medium's simple class name, then "@", then its key. An RBTDBean with ID
		// "77" gives "RBTDBean@77", so media of different classes that share a key stay apart.
		this.SONG = medium.getClass().getSimpleName() + "@" + medium.getKey();
		this.ACCOUNT = HamiMusic.getAccount(context);
		this.TIMESTAMP = new Date().getTime();
	}
	@Override
	public void write(final IDatabaseCallback callback) {
		// Any other event, or a LAST_PLAY bean whose _id is not -1, goes straight to
		// DatabaseBean.write with the callback; the callback is used only on that path.
		if(this.EVENT.equals(EventDBean.TYPE.LAST_PLAY) && this._id == -1) {
			getThreadPool(getClass()).execute(new Runnable() {
				@Override
				public void run() {
					add2OftenPlay(EventDBean.this);
				}
			});
			getThreadPool(getClass()).execute(new Runnable() {
				@Override
				public void run() {
					EventDBean.this.writeSync();
					Helper helper = EventHelper.getInstance(EventDBean.this.getContext());
					synchronized(helper) {
						SQLiteDatabase sqlDb = helper.getWritableDatabase();
						// keep only the newest MAX_LASTPLAY play events of this account
						Cursor c = sqlDb.query(EventDBean.class.getSimpleName(), null, "EVENT = ? AND ACCOUNT = ?", new String[] {EventDBean.TYPE.LAST_PLAY, EventDBean.this.ACCOUNT}, null, null, "TIMESTAMP DESC");
						if(c != null) {
							c.moveToFirst();
							if(c.getCount() > EventDBean.MAX_LASTPLAY) {
								// With 53 matching rows, position 49 is the fiftieth newest, and
								// its TIMESTAMP T becomes the cut-off. Rows strictly older than T
								// are deleted, which leaves 50 rows, or more if several rows share
								// T.
								c.moveToPosition(EventDBean.MAX_LASTPLAY - 1);
								long timestamp = c.getLong(c.getColumnIndex("TIMESTAMP"));
								sqlDb.delete(EventDBean.class.getSimpleName(), "TIMESTAMP < " + timestamp + " AND EVENT = ? AND ACCOUNT = ?", new String[] {EventDBean.TYPE.LAST_PLAY, EventDBean.this.ACCOUNT});
							}
							try {
								if(!c.isClosed()) {
									c.close();
								}
							} catch(Exception e) { }
						}
					}
				}
			});
		} else {
			super.write(callback);
		}
	}
	/**
	 * The table name is the class's simple name. Returns null when the query throws; otherwise the
	 * caller owns the cursor and must close it.
	 */
	private static Cursor dumpFromDb(Context context, String selection, String[] selectionArgs, String orderBy) {
		Cursor c = null;
		try {
			Helper helper = EventHelper.getInstance(context);
			synchronized(helper) {
				SQLiteDatabase sqlDb = helper.getReadableDatabase();
				c = sqlDb.query(EventDBean.class.getSimpleName(), null, selection, selectionArgs, null, null, orderBy);
			}
		} catch(Exception e) {
			e.printStackTrace();
			if(c != null) {
				try {
					if(!c.isClosed()) {
						c.close();
					}
				} catch(Exception e2) { }
				c = null;
			}
		}
		
		return c;
	}
	/**
	 * Bumps COUNT on the song's OFTEN_PLAY row, or inserts one with the default COUNT of 1. The
	 * lookup matches on song and account.
	 */
	private static void add2OftenPlay(EventDBean event) {
		Cursor c = null;
		try {
			Helper helper = EventHelper.getInstance(event.getContext());
			synchronized(helper) {
				SQLiteDatabase sqlDb = helper.getWritableDatabase();
				c = sqlDb.query(EventDBean.class.getSimpleName(), null, "SONG = ? and EVENT = ? and ACCOUNT = ?", new String[] {event.SONG, EventDBean.TYPE.OFTEN_PLAY, event.ACCOUNT}, null, null, null);
				if(c != null && c.getCount() > 0) {
					c.moveToFirst();
					// The matching row is loaded into a fresh bean and only COUNT changes before
					// it is written back, so TIMESTAMP keeps its first-insert value on this path.
					EventDBean oftenPlayEvent = new EventDBean(event.getContext());
					oftenPlayEvent.syncRead(c);
					oftenPlayEvent.COUNT ++;
					oftenPlayEvent.writeSync();
				} else {
					EventDBean oftenPlayEvent = new EventDBean(event.getContext());
					oftenPlayEvent.ACCOUNT = event.ACCOUNT;
					oftenPlayEvent.EVENT = EventDBean.TYPE.OFTEN_PLAY;
					oftenPlayEvent.SONG = event.SONG;
					oftenPlayEvent.TIMESTAMP = new Date().getTime();
					oftenPlayEvent.writeSync();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(c != null && !c.isClosed()) {
				c.close();
			}
		}
	}
	/**
	 * Returns an empty list for a null or empty account without touching the database. With an
	 * event type the rows come newest first; without one, no order is requested. A failure partway
	 * keeps the rows read so far.
	 */
	public static List<EventDBean> dumpFromDb(Context context, String account, String event) {
		List<EventDBean> list = new ArrayList<EventDBean>();
		if(account == null || account.length() == 0) {
			return list;
		}
		Cursor c = null;
		try {
			if(event != null && event.length() > 0) {
				c = dumpFromDb(context, "ACCOUNT = ? and EVENT = ?", new String[] {account, event}, "TIMESTAMP DESC");
			} else {
				c = dumpFromDb(context, "ACCOUNT = ?", new String[] {account}, null);
			}
			if(c != null) {
				c.moveToFirst();
				for(int i = 0; i < c.getCount(); i ++) {
					EventDBean item = new EventDBean(context);
					item.syncRead(c, false);
					list.add(item);
					c.moveToNext();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(c != null && !c.isClosed()) {
					c.close();
				}
			} catch(Exception e) { }
		}
		
		return list;
	}
}
