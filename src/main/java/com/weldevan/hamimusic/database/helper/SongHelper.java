/*
 * A single shared database helper for SongDBean records, created lazily and given schema version
 * 2.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.SongDBean;

public class SongHelper extends Helper {
	private static SongHelper mHelper = null;
	private static final int DB_VERSION = 2;

	private SongHelper(Context context) {
		super(context, SongDBean.class, DB_VERSION);
	}

	public static SongHelper getInstance(Context context) {
		// Built on the first call only; later callers get the same instance whatever context they
		// pass.
		if (mHelper == null) {
			mHelper = new SongHelper(context);
		}
		return mHelper;
	}

}
