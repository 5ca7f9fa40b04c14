/*
 * A single shared database helper for AlbumDBean records, created lazily and given schema version
 * 1.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.AlbumDBean;

public class AlbumHelper extends Helper {
	private static AlbumHelper mHelper = null;
	private static final int DB_VERSION = 1;

	private AlbumHelper(Context context) {
		super(context, AlbumDBean.class, DB_VERSION);
	}

	public static AlbumHelper getInstance(Context context) {
		// Built on the first call only; later calls return the same instance and ignore the
		// context they pass.
		if (mHelper == null) {
			mHelper = new AlbumHelper(context);
		}
		return mHelper;
	}

}
