/*
 * Builds a connection event that unfollows a singer, putting the singer id under the UnFollow
 * parameter key and reusing the same map as the event's data source.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class UnFollowSingerEvent extends ConnectionEvent {

	private UnFollowSingerEvent() {
	}

	public static UnFollowSingerEvent getInstance(String singerID) {
		UnFollowSingerEvent event = new UnFollowSingerEvent();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(Parameter.UnFollow.SINGERID, singerID);
		event.setUrl(genURL("http://service.example/", Parameter.UnFollow.class, paramMap));
		event.setDataSource(paramMap);
		return event;
	}
}
