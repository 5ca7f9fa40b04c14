/*
 * A single shared database helper for SonglistDBean records, created lazily and given schema
 * version 1.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.SonglistDBean;

public class SonglistHelper extends Helper {
	private static SonglistHelper mHelper = null;
	private static final int DB_VERSION = 1;

	private SonglistHelper(Context context) {
		super(context, SonglistDBean.class, DB_VERSION);
	}

	public static SonglistHelper getInstance(Context context) {
		// Built on the first call only; later calls reuse it and ignore the context they supply.
		if (mHelper == null) {
			mHelper = new SonglistHelper(context);
		}
		return mHelper;
	}

}
