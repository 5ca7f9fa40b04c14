/*
 * Builds a connection event that removes one song from the favorites. The song id is the only
 * parameter and is used both to generate the URL and as the data source.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class RemoveMyFavoriteEvent extends ConnectionEvent {

	private RemoveMyFavoriteEvent() {
	}

	public static RemoveMyFavoriteEvent getInstance(String songId) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(Parameter.RemoveMyFavorite.SONGID, songId);
		RemoveMyFavoriteEvent event = new RemoveMyFavoriteEvent();
		event.setUrl(genURL("http://service.example/", Parameter.RemoveMyFavorite.class, paramMap));
		event.setDataSource(paramMap);
		return event;
	}
}
