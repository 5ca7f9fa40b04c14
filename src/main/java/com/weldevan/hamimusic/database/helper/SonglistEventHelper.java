/*
 * A single shared database helper for SonglistEventDBean records, created lazily and given schema
 * version 1.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.SonglistEventDBean;

public class SonglistEventHelper extends Helper {
	private static SonglistEventHelper mHelper = null;
	private static final int DB_VERSION = 1;

	private SonglistEventHelper(Context context) {
		super(context, SonglistEventDBean.class, DB_VERSION);
	}

	public static SonglistEventHelper getInstance(Context context) {
		// Created once on the first call; after that, every caller shares this instance and the
		// context it passes is ignored.
		if (mHelper == null) {
			mHelper = new SonglistEventHelper(context);
		}
		return mHelper;
	}
}
