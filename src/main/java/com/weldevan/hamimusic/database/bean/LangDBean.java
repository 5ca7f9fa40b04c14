/*
 * Holds language entries, each with an id, a name and a priority stored as strings, in the table
 * named LangDBean through LangHelper. Beans are filled from JSON by matching public field names to
 * keys, and dumpFromDb loads every stored row back into beans.
 */
package com.weldevan.hamimusic.database.bean;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldevan.component.database.DatabaseBean;
import com.weldevan.component.database.Helper;
import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.hamimusic.database.helper.LangHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LangDBean extends DatabaseBean{
	public String LANG_ID = "";
	public String LANG_NAME = "";
	public String PRIORITY = "";
	public LangDBean(Context context) throws UnsupportedTypeException, DatabaseUnavailableException {
		super(context, LangDBean.class, LangHelper.getInstance(context));
	}
	@Override
	public boolean equals(Object o){
		if(o instanceof LangDBean){
			LangDBean target=(LangDBean)o;
			if(this.getKey().equals(target.getKey()))
				return true;
		}
		return false;
	}
	public String getKey() {
		return LANG_ID;
	}
	public void setLang(JSONObject jsonObject) {
		// getFields returns every public field, inherited ones included, and each is set from the
		// JSON string under the same name. A missing key, or a field that cannot take a String,
		// throws; the exception is swallowed and that field stays unchanged.
		Field[] fields = LangDBean.class.getFields();
		for(Field f : fields) {
			try {
				f.set(this, jsonObject.getString(f.getName()));
			} catch (IllegalArgumentException | IllegalAccessException | JSONException e) { }
		}
	}
	/**
	 * A null selection and order query the whole table in database order. Returns null if the
	 * query throws; otherwise the caller must close the cursor.
	 */
	private static Cursor dumpFromDb(Context context, String selection, String[] selectionArgs, String orderBy) {
		Cursor c = null;
		try {
			Helper helper = LangHelper.getInstance(context);
			synchronized(helper) {
				SQLiteDatabase sqlDb = helper.getReadableDatabase();
				c = sqlDb.query(LangDBean.class.getSimpleName(), null, selection, selectionArgs, null, null, orderBy);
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
	public static List<LangDBean> dumpFromDb(Context context) {
		List<LangDBean> list = new ArrayList<LangDBean>();
		Cursor c = null;
		try {
			c = dumpFromDb(context, null, null, null);
			if(c != null) {
				c.moveToFirst();
				for(int i = 0; i < c.getCount(); i ++) {
					LangDBean item = new LangDBean(context);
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
