/*
 * Holds one song-list record together with its songs in memory, and keeps the favorites list under
 * the reserved RC_ID "-1". Each change to the song list sets mRcSongsSignature to the current
 * time, so callers can compare getRcSongsSignature values to see that the list changed. The add
 * and remove methods then pass the bean to DataManager.updateRc. setRcSongs(String) parses a JSON
 * array, writes each song to the song table and, for favorites, orders the songs by FAVORIT_TIME.
 * Static helpers query or delete rows of the table named after this class while holding the
 * helper's lock.
 */
package com.weldevan.hamimusic.database.bean;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldevan.component.database.DatabaseBean;
import com.weldevan.component.database.Helper;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.hamimusic.database.helper.RcHelper;
import com.weldevan.hamimusic.event.RcInfoEvent;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RcDBean extends DatabaseBean {

	public String		RC_ID			= "";
	public String		RC_NAME			= "";
	public String		RC_INTRO		= "";
	/**
	 * "trial" is the same account value that RcSongDBean checks before it sends any favorite
	 * change to the server.
	 */
	public String		ACCOUNT			= "trial";
	public String		LASTMODIFY		= "0";
	public String		PRIORITY		= "0";

	/**
	 * This list is replaced with a new copy by addRcSong and by removeRcSong(bean), but changed in
	 * place by removeRcSong(int) and clearRcSongs.
	 */
	private List<RcSongDBean>	mRcSongs		= new ArrayList<RcSongDBean>();
	/**
	 * This is the time in milliseconds of the last change to the list, and it starts at
	 * construction time.
	 */
	private long				mRcSongsSignature	= System.currentTimeMillis();

	public RcDBean(Context context) throws UnsupportedTypeException, DatabaseUnavailableException {
		super(context, RcDBean.class, RcHelper.getInstance(context));
	}
	
	/**
	 * Equality depends only on RC_ID, so two beans with the same id are equal even when their
	 * names or songs differ.
	 */
	@Override
    public boolean equals(Object o) {
	    
	    boolean equals = false;
	    
	    if (o instanceof RcDBean) {
            RcDBean target = (RcDBean) o;
            equals = getKey().equals(target.getKey());
        }
	    
	    return equals;
    }

	/**
	 * This bean is only built in memory and is never written here. It returns null if the
	 * constructor throws.
	 */
	public static RcDBean obtainMyFavorite(Context context) {
		RcDBean bean = null;
		try {
			bean = new RcDBean(context);
			bean.PRIORITY = "-1";
			bean.RC_ID = "-1";
			bean.RC_NAME = "我的最愛";
			bean.RC_INTRO = "想要反覆聆聽的歌曲";
		} catch (UnsupportedTypeException e) {
			e.printStackTrace();
		} catch (DatabaseUnavailableException e) {
			e.printStackTrace();
		}
		return bean;
	}

	/**
	 * A clone of the given song is stamped with this list's RC_ID and placed at index 0, so the
	 * newest song comes first. The caller's object is never stored.
	 */
	public void addRcSong(RcSongDBean bean) {
		try {
			JSONObject json = new JSONObject();
			Field[] field = bean.getClass().getFields();
			for (int i = 0; i < field.length; i++) {
				try {
					json.put(field[i].getName(), field[i].get(bean));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}

			try {
				RcSongDBean newBean = new RcSongDBean(bean.getContext());
				bean.clone(newBean);
				newBean.RC_ID = RC_ID;

				// The list is copied before the change and then swapped in, so a list already
				// handed out by getRcSongs keeps its old contents.
				List<RcSongDBean> newList = new ArrayList<RcSongDBean>();
				newList.addAll(mRcSongs);
				newList.add(0, newBean);
				mRcSongs = newList;
				
				mRcSongsSignature = System.currentTimeMillis();
			} catch (UnsupportedTypeException e) {
				e.printStackTrace();
			} catch (DatabaseUnavailableException e) {
				e.printStackTrace();
			}

			// This runs even when cloning failed, in which case the unchanged list is sent.
			DataManager.getInstance().updateRc(this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This drops the first element that equals the bean under RcSongDBean's equals, and does
	 * nothing if there is no match.
	 */
	public void removeRcSong(RcSongDBean bean) {
		List<RcSongDBean> newList = new ArrayList<RcSongDBean>();
		newList.addAll(mRcSongs);
		newList.remove(bean);
		mRcSongs = newList;
		mRcSongsSignature = System.currentTimeMillis();
		DataManager.getInstance().updateRc(this);
	}

	/**
	 * This throws IndexOutOfBoundsException for an index outside 0..size-1 and changes the shared
	 * list in place.
	 */
	public void removeRcSong(int delete) {
		mRcSongs.remove(delete);
		mRcSongsSignature = System.currentTimeMillis();
		DataManager.getInstance().updateRc(this);
	}

	public String getKey() {
		return RC_ID;
	}

	/**
	 * A null string leaves the list unchanged. Otherwise the list is emptied before parsing, so
	 * malformed JSON leaves it empty.
	 */
	public void setRcSongs(String string) {
		if (string != null) {
			mRcSongs = new ArrayList<RcSongDBean>();
			mRcSongsSignature = System.currentTimeMillis();

			// For favorites, entry i gets FAVORIT_TIME base+i, so with a base of 1000 three
			// entries get 1000, 1001 and 1002.
			Long systemTime = System.currentTimeMillis();

			try {
				JSONArray array = new JSONArray(string);
				for (int i = 0; i < array.length(); i++) {
					try {
						RcSongDBean bean = new RcSongDBean(getContext());
						bean.initByJsonObject(array.getJSONObject(i));
						bean.RC_ID = RC_ID;
						if (RC_ID.equals("-1")) {
							try {
								bean.FAVORIT_TIME = Long.toString(systemTime + i);
							} catch (Exception e) {
							}
						}
						// Each parsed song is written to its own table before it is added to the
						// list.
						bean.write(null);
						mRcSongs.add(bean);
						// The signature changes again with each entry added.
						mRcSongsSignature = System.currentTimeMillis();
					} catch (UnsupportedTypeException e) {
						e.printStackTrace();
					} catch (DatabaseUnavailableException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {

			}

			if (RC_ID.equals("-1")) {
				try {
					// The favorites are sorted with FavoritComparator in its FAVORIT_TIME_DESC
					// order. With the times above, the last JSON entry has the largest time.
					Collections.sort(mRcSongs, new FavoritComparator(FavoritComparator.ORDER_FAVORIT_TIME_DESC));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The given list is kept by reference, so later changes made by the caller show through here.
	 */
	public void setRcSongs(List<RcSongDBean> datas) {
		mRcSongs = datas;
		mRcSongsSignature = System.currentTimeMillis();
	}

	public List<RcSongDBean> getRcSongs() {
		return mRcSongs;
	}
	
	public void clearRcSongs() {
		mRcSongs.clear();
		mRcSongsSignature = System.currentTimeMillis();
	}
	
	public long getRcSongsSignature() {
		return mRcSongsSignature;
	}
	
	@SuppressWarnings("unused")
	private static void clearDB(Context context) {
	    try {
            Helper dbHelper = RcHelper.getInstance(context);
            synchronized (dbHelper) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.delete(RcDBean.class.getSimpleName(), null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
    /**
     * This returns a cursor over every row, or null if anything throws. The caller must close the
     * cursor.
     */
    public static Cursor dumpFromDb(Context context) {
        
        Cursor c = null;
        
        try {
            Helper helper = RcHelper.getInstance(context);
            synchronized (helper) {
                SQLiteDatabase db = helper.getReadableDatabase();
                c = db.query(RcDBean.class.getSimpleName(), null, null, null, null, null, null);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return c;
    }
    
    /**
     * This returns the number of rows deleted, or 0 on failure.
     */
    public static int deleteFromDb(Context context, String rcId) {
    	int count = 0;

        try {
            Helper helper = RcHelper.getInstance(context);
            synchronized (helper) {
                SQLiteDatabase db = helper.getWritableDatabase();
                count = db.delete(RcDBean.class.getSimpleName(), "RC_ID = ?", new String[]{ rcId });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }        
        
        return count;
    }
	
	public void queryDetailFromFeed(IEventCallback callback) {

		// The favorites list (-1) is never sent as a detail request. The callback is attached
		// before the event runs.
		if (!RC_ID.equals("-1")) {

			RcInfoEvent event = RcInfoEvent.getInstance(RC_ID);

			if (callback != null) {
				event.addCallback(callback);
			}

			EventManager.getInstance().execute(event);
		}
	}
}
