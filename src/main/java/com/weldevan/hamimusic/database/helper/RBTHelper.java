/*
 * A single shared database helper for RBTDBean records, created lazily and given schema version 1.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.RBTDBean;

public class RBTHelper extends Helper {
	private static RBTHelper mHelper = null;
	private static final int DB_VERSION = 1;

	private RBTHelper(Context context) {
		super(context, RBTDBean.class, DB_VERSION);
	}

	public static RBTHelper getInstance(Context context) {
		// Built on the first call only; the context of later calls is ignored.
		if (mHelper == null) {
			mHelper = new RBTHelper(context);
		}
		return mHelper;
	}
}
