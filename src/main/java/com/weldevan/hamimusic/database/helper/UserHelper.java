/*
 * A single shared database helper for UserDBean records, created lazily and given schema version
 * 1.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.UserDBean;

public class UserHelper extends Helper {
	private static UserHelper mHelper = null;
	private static final int DB_VERSION = 1;

	private UserHelper(Context context) {
		super(context, UserDBean.class, DB_VERSION);
	}

	public static UserHelper getInstance(Context context) {
		// Created once on the first call; later calls return it and ignore the context argument.
		if (mHelper == null) {
			mHelper = new UserHelper(context);
		}
		return mHelper;
	}
}
