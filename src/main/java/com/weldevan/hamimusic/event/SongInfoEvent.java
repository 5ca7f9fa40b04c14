/*
 * Builds a connection event that fetches details for one song; the song id is the sole URL
 * parameter, forms the data source map, and is appended to the inherited signature.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class SongInfoEvent extends ConnectionEvent {

	private SongInfoEvent() {
	}

	public static SongInfoEvent getInstance(String sonId) {
		SongInfoEvent event = new SongInfoEvent();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(Parameter.SongInfo.ID, sonId);
		event.setUrl(genURL("http://service.example/", Parameter.SongInfo.class, paramMap));
		event.setDataSource(paramMap);
		event.setSignature(event.getSignature() + sonId);
		return event;
	}
}
