/*
 * A single shared database helper for LangDBean records, created lazily and given schema version
 * 1.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.LangDBean;

public class LangHelper extends Helper {
	private static LangHelper mHelper = null;
	private static final int DB_VERSION = 1;

	private LangHelper(Context context) {
		super(context, LangDBean.class, DB_VERSION);
	}

	public static LangHelper getInstance(Context context) {
		// Built on the first call only; later callers get the same instance whatever context they
		// pass.
		if (mHelper == null) {
			mHelper = new LangHelper(context);
		}
		return mHelper;
	}
}
