/*
 * A single shared database helper for TypeDBean records, created lazily and given schema version
 * 1.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.TypeDBean;

public class TypeHelper extends Helper {
	private static TypeHelper mHelper = null;
	private static final int DB_VERSION = 1;

	private TypeHelper(Context context) {
		super(context, TypeDBean.class, DB_VERSION);
	}

	public static TypeHelper getInstance(Context context) {
		// Built on the first call only; later callers get the same instance whatever context they
		// pass.
		if (mHelper == null) {
			mHelper = new TypeHelper(context);
		}
		return mHelper;
	}
}
