/*
 * A single shared database helper for PlayLogDBean records, created lazily and given schema
 * version 2.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.PlayLogDBean;

public class PlayLogHelper extends Helper {

	private static PlayLogHelper mHelper = null;
	private static final int DB_VERSION = 2;

	private PlayLogHelper(Context context) {
		super(context, PlayLogDBean.class, DB_VERSION);
	}

	public static PlayLogHelper getInstance(Context context) {
		// Created once on the first call; later calls reuse it and ignore the context they supply.
		if (mHelper == null) {
			mHelper = new PlayLogHelper(context);
		}
		return mHelper;
	}
}
