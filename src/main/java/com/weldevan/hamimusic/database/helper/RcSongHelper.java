/*
 * A single shared database helper for RcSongDBean records, created lazily and given schema version
 * 2.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.RcSongDBean;

public class RcSongHelper extends Helper {
	private static RcSongHelper mHelper = null;
	private static final int DB_VERSION = 2;

	private RcSongHelper(Context context) {
		super(context, RcSongDBean.class, DB_VERSION);
	}

	public static RcSongHelper getInstance(Context context) {
		// Built on the first call only; later callers get the same instance whatever context they
		// pass.
		if (mHelper == null) {
			mHelper = new RcSongHelper(context);
		}
		return mHelper;
	}
}
