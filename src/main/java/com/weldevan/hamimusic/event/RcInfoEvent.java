/*
 * Builds a connection event that queries one channel by id; the id goes into the URL parameters
 * and the data source, and is also appended to the inherited signature.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class RcInfoEvent extends ConnectionEvent {

	private RcInfoEvent() {
	}

	public static RcInfoEvent getInstance(String rcId) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(Parameter.QueryChannel.RCID, rcId);

		RcInfoEvent event = new RcInfoEvent();
		event.setSignature(event.getSignature() + rcId);
		event.setUrl(genURL("http://service.example/", Parameter.QueryChannel.class, paramMap));
		event.setDataSource(paramMap);
		return event;
	}
}
