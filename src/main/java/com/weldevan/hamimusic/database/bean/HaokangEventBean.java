package com.weldevan.hamimusic.database.bean;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A 好康 (promotion) event from GetCurrentCaseEvent, shown in MainTab's dialog. It is not stored
 * in the database.
 */
public class HaokangEventBean {
	/** Plain text. */
	public String title = "";
	/** HTML. */
	public String content = "";

	public void setEvent(JSONObject jsonObject) {
		// Copies every public field from the JSON value of the same name. Missing keys leave a
		// field unchanged. A field that cannot take a String is skipped silently.
		Field[] fields = HaokangEventBean.class.getFields();
		for(Field f : fields) {
			try {
				f.set(this, jsonObject.getString(f.getName()));
			} catch (IllegalArgumentException | IllegalAccessException | JSONException e) { }
		}
	}
}
