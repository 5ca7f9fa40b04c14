/*
 * A single shared database helper for SingerStatusDBean records, created lazily and given schema
 * version 1.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.SingerStatusDBean;

public class SingerStatusHelper extends Helper {
	private static SingerStatusHelper mHelper = null;
	private static final int DB_VERSION = 1;

	private SingerStatusHelper(Context context) {
		super(context, SingerStatusDBean.class, DB_VERSION);
	}

	public static SingerStatusHelper getInstance(Context context) {
		// Created once on the first call; after that, every call returns the same instance and the
		// context it passes is unused.
		if (mHelper == null) {
			mHelper = new SingerStatusHelper(context);
		}
		return mHelper;
	}
}
