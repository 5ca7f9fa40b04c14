/*
 * A single shared database helper for RcDBean records, created lazily and given schema version 2.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.RcDBean;

public class RcHelper extends Helper {
	private static RcHelper mHelper = null;
	private static final int DB_VERSION = 2;

	private RcHelper(Context context) {
		super(context, RcDBean.class, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Table creation is left entirely to Helper's own implementation.
		super.onCreate(database);
	}

	public static RcHelper getInstance(Context context) {
		// Created once on the first call; later calls ignore their context.
		if (mHelper == null) {
			mHelper = new RcHelper(context);
		}
		return mHelper;
	}

}
