/*
 * A single shared database helper for UserStatusDBean records, created lazily and given schema
 * version 1.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.UserStatusDBean;

public class UserStatusHelper extends Helper {

	private static UserStatusHelper mHelper = null;
	private static final int DB_VERSION = 1;

	private UserStatusHelper(Context context) {
		super(context, UserStatusDBean.class, DB_VERSION);
	}

	public static UserStatusHelper getInstance(Context context) {
		// Built on the first call only; after that, every call returns the same instance and the
		// context passed in is unused.
		if (mHelper == null) {
			mHelper = new UserStatusHelper(context);
		}
		return mHelper;
	}
}
