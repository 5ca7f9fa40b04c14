/*
 * Stores play-log rows, all as strings, in the table named PlayLogDBean through PlayLogHelper.
 * Rows can be tested for and deleted by their timestamp value. They are also listed per account,
 * with a filter that matches accounts differing by a leading "0". Each database step locks on the
 * shared helper instance.
 */
package com.weldevan.hamimusic.database.bean;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldevan.component.database.DatabaseBean;
import com.weldevan.component.database.Helper;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.hamimusic.database.helper.PlayLogHelper;

import java.util.ArrayList;
import java.util.List;

public class PlayLogDBean extends DatabaseBean{
	public String TYPE = "";
	public String CHANNEL_ID = "";
	public String SONG_ID = "";
	public String ALBUM_ID = "";
	public String TIMESTAMP = "";
	public String ACCOUNT = "";
	public String VERSION = "";
	public PlayLogDBean(Context context) throws UnsupportedTypeException,
			DatabaseUnavailableException {
		super(context, PlayLogDBean.class, PlayLogHelper.getInstance(context));
	}
	
	private static Cursor dumpFromDb(Context context, String selection, String[] selectionArgs, String orderBy) {
		Cursor c = null;
		try {
			Helper helper = PlayLogHelper.getInstance(context);
			synchronized(helper) {
				SQLiteDatabase sqlDb = helper.getReadableDatabase();
				c = sqlDb.query(PlayLogDBean.class.getSimpleName(), null, selection, selectionArgs, null, null, orderBy);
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
	 * Deletes every row whose timestamp equals the given value; SQLite column names ignore case,
	 * so "timestamp" matches TIMESTAMP. Errors are printed and swallowed.
	 */
	private static void deleteFromDb(Context context, String[] timestamp){
		try {
			Helper helper = PlayLogHelper.getInstance(context);
			synchronized(helper) {
				SQLiteDatabase sqlDb = helper.getReadableDatabase();
				sqlDb.delete(PlayLogDBean.class.getSimpleName(), "timestamp = ?",timestamp);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns false when the query fails or finds no row, and true when at least one row has that
	 * timestamp; the cursor is closed before returning.
	 */
	public static boolean queryFromDbByTimestamp(Context context, String t){
		Cursor c = dumpFromDb(context, "timestamp = ?", new String[] {t}, null);
		if(c == null){
			return false;
		}
		try {
			if(c.getCount() == 0){
				return false;
			}else{
				return true;
			}
		} finally {
			c.close();
		}
	}

	public static List<PlayLogDBean> dumpFromDb(Context context, String account) {
		List<PlayLogDBean> list = new ArrayList<PlayLogDBean>();
		Cursor c = null;
		try {
			c = dumpFromDb(context, "ACCOUNT = ?", new String[] {account}, null);
			if(c != null) {
				c.moveToFirst();
				for(int i = 0; i < c.getCount(); i ++) {
					PlayLogDBean item = new PlayLogDBean(context);
					item.syncRead(c, false);
					// A row is kept only for an account other than "trial", and only when its
					// stored ACCOUNT equals that account as is or with "0" prepended. For example,
					// stored "123" matches requested "0123". Kept rows get ACCOUNT rewritten to
					// the requested form, and a "trial" account always yields an empty list.
					if(!account.equals("trial") &&
							(item.ACCOUNT.equals(account) || ("0"+item.ACCOUNT).equals(account))){
						item.ACCOUNT = account;
						list.add(item);
					}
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
	public static void deleteFromDBByTimestamp(Context context, String timestamp){
		deleteFromDb(context, new String[] {timestamp});
	}
	
}
