/*
 * Builds a connection event that asks the service for a followed singer's status. The singer id
 * and last-modify value go into one map, which feeds both the generated URL and the event's data
 * source.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class QuerySingerStatusEvent extends ConnectionEvent {

	private QuerySingerStatusEvent() {
	}

	public static QuerySingerStatusEvent getInstance(String followID, String LastModify) {
		QuerySingerStatusEvent event = new QuerySingerStatusEvent();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(Parameter.Singer.SINGERID, followID);
		paramMap.put(Parameter.Singer.LASTMODIFY, LastModify);
		event.setUrl(genURL("http://service.example/", Parameter.Singer.class, paramMap));
		event.setDataSource(paramMap);
		return event;
	}
}
