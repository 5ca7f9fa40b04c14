/*
 * A single shared database helper for SdcardSongDBean records, created lazily and given schema
 * version 1.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.SdcardSongDBean;

public class SdcardSongHelper extends Helper {
	private static SdcardSongHelper mHelper = null;
	private static final int DB_VERSION = 1;

	private SdcardSongHelper(Context context) {
		super(context, SdcardSongDBean.class, DB_VERSION);
	}

	public static SdcardSongHelper getInstance(Context context) {
		// Created once on the first call; after that, every call returns it and the context
		// argument has no effect.
		if (mHelper == null) {
			mHelper = new SdcardSongHelper(context);
		}
		return mHelper;
	}

}
