/*
 * Builds a connection event that fetches details for a singer taken from a database bean. The
 * bean's SINGER_ID is used as the URL parameter, as the data source and as the signature suffix.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.database.bean.SingerDBean;
import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class SingerInfoEvent extends ConnectionEvent {

	private SingerInfoEvent() {
	}

	/**
	 * singer must not be null, since reading SINGER_ID from a null reference throws
	 * NullPointerException.
	 */
	public static SingerInfoEvent getInstance(SingerDBean singer) {
		SingerInfoEvent event = new SingerInfoEvent();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(Parameter.SingerInfo.ID, singer.SINGER_ID);
		event.setUrl(genURL("http://service.example/", Parameter.SingerInfo.class, paramMap));
		event.setDataSource(paramMap);
		event.setSignature(event.getSignature() + singer.SINGER_ID);
		return event;
	}

}
