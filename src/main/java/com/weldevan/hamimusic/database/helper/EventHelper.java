/*
 * A single shared database helper for EventDBean records, created lazily and given schema version
 * 1.
 */
package com.weldevan.hamimusic.database.helper;

import android.content.Context;

import com.weldevan.component.database.Helper;
import com.weldevan.hamimusic.database.bean.EventDBean;

public class EventHelper extends Helper {
	private static EventHelper mHelper = null;
	private static final int DB_VERSION = 1;

	private EventHelper(Context context) {
		super(context, EventDBean.class, DB_VERSION);
	}

	public static EventHelper getInstance(Context context) {
		// Created once on the first call; after that, the context argument has no effect.
		if (mHelper == null) {
			mHelper = new EventHelper(context);
		}
		return mHelper;
	}
}
