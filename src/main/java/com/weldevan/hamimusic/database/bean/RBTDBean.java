/*
 * Describes a streamed media item keyed by ID, stored in the table named RBTDBean through
 * RBTHelper and played from TRIAL_URL. It plugs into MediaBaseDBean by supplying the key, display
 * name, URI and the full and partial file locations, which derive from ID, NAME and TRIAL_URL.
 * Beans are filled from JSON by public field name, or loaded per account from the database.
 */
package com.weldevan.hamimusic.database.bean;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weldevan.component.database.Helper;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.database.helper.RBTHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RBTDBean  extends MediaBaseDBean{
	public String ID = "";
	public String TRIAL_URL = "";
	public String NAME = "";
	public String LASTMODIFY = "";
	public String IS_BOX="";
	public String Box_ID="";
	public String ACCOUNT = "";
	public String RBTTYPE = "";
	public String modifyTime = "";
	public RBTDBean(Context context) throws UnsupportedTypeException, DatabaseUnavailableException {
		super(context, RBTDBean.class, RBTHelper.getInstance(context));
		// Every bean is marked as streaming when it is built.
		setPlayingType(MediaBaseDBean.TYPE.TYPE_STREAMING);
	}
	/**
	 * Each public field, inherited ones included, takes the string under its own name. A missing
	 * key or a mismatched field type is swallowed and leaves that field as it was.
	 */
	public void setRBT(JSONObject jsonobject){
		Field[] fields = RBTDBean.class.getFields();
		for(Field f : fields) {
			try {
				f.set(this, jsonobject.getString(f.getName()));
			} catch (IllegalArgumentException | IllegalAccessException | JSONException e) { }
		}
	}
	private static Cursor dumpFromDb(Context context, String selection, String[] selectionArgs, String orderBy) {
		Cursor c = null;
		try {
			Helper helper = RBTHelper.getInstance(context);
			synchronized(helper) {
				SQLiteDatabase sqlDb = helper.getReadableDatabase();
				c = sqlDb.query(RBTDBean.class.getSimpleName(), null, selection, selectionArgs, null, null, orderBy);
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
	public static List<RBTDBean> dumpFromDbByAccount(Context context, String account) {
		List<RBTDBean> list = new ArrayList<RBTDBean>();
		Cursor c = null;
		try {
			c = dumpFromDb(context, "ACCOUNT = ?", new String[] {account}, null);
			if(c != null) {
				c.moveToFirst();
				for(int i = 0; i < c.getCount(); i ++) {
					RBTDBean item = new RBTDBean(context);
					item.syncRead(c, false);
					// For the "trial" account no rows are added, so the list is empty. For any
					// other account each row is kept, and ACCOUNT is set to the requested value,
					// which the query has already matched.
					if(!account.equals("trial")){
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
	/**
	 * The ID passed through stripInvalid names both files. If stripInvalid leaves an ID of "abc"
	 * unchanged, the full file is "abc" under getRBTSongPath and the partial one is "abc.part"
	 * under getRBTPartSongPath.
	 */
	private String getFilename() {
		return stripInvalid(this.ID);
	}
	@Override
	public String getSongName() {
		return this.NAME;
	}
	@Override
	public String getKey() {
		return ID;
	}
	@Override
	public Uri getUri() {
		return Uri.parse(this.TRIAL_URL);
	}
	@Override
	public boolean isDrm() {
		return false;
	}
	@Override
	public File getSongFile() {
		return new File(HamiMusic.getRBTSongPath(), getFilename());
	}
	@Override
	public File getPartSongFile() {
		return new File(HamiMusic.getRBTPartSongPath(), getFilename() + ".part");
	}
	@Override
	public boolean isPartSongExists() {
		return getPartSongFile().exists();
	}
	@Override
	public boolean isSongExists() {
		return getSongFile().exists();
	}
}
