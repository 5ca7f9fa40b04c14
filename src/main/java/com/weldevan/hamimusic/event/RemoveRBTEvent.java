/*
 * Builds a connection event that removes the RBT with the given id, passing that single id into
 * the generated URL and keeping the same map as the data source.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class RemoveRBTEvent extends ConnectionEvent {

	private RemoveRBTEvent() {
	}

	public static RemoveRBTEvent getInstance(String RBTID) {
		RemoveRBTEvent event = new RemoveRBTEvent();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(Parameter.RemoveRBT.RBTID, RBTID);
		event.setUrl(genURL("http://service.example/", Parameter.RemoveRBT.class, paramMap));
		event.setDataSource(paramMap);
		return event;
	}
}
