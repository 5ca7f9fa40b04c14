/*
 * A single shared database helper for StyleDBean records, created lazily and given schema version
 * 1.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.StyleDBean;

public class StyleHelper extends Helper {
	private static StyleHelper mHelper = null;
	private static final int DB_VERSION = 1;

	private StyleHelper(Context context) {
		super(context, StyleDBean.class, DB_VERSION);
	}

	public static StyleHelper getInstance(Context context) {
		// Created once on the first call; later calls ignore their context.
		if (mHelper == null) {
			mHelper = new StyleHelper(context);
		}
		return mHelper;
	}
}
