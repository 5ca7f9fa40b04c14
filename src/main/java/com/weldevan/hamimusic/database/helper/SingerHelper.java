/*
 * A single shared database helper for SingerDBean records, created lazily and given schema version
 * 1.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.SingerDBean;

public class SingerHelper extends Helper {
	private static SingerHelper mHelper = null;
	private static final int DB_VERSION = 1;

	private SingerHelper(Context context) {
		super(context, SingerDBean.class, DB_VERSION);
	}

	public static SingerHelper getInstance(Context context) {
		// Built on the first call only; later calls return it and ignore the context they pass.
		if (mHelper == null) {
			mHelper = new SingerHelper(context);
		}
		return mHelper;
	}
}
