/*
 * Builds a connection event that removes an unused RBT by id. Its parameter names come from the
 * RemoveUnusedRBT group, and the one-entry map serves as both URL input and data source.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class RemoveUnuseRBTEvent extends ConnectionEvent {

	private RemoveUnuseRBTEvent() {
	}

	public static RemoveUnuseRBTEvent getInstance(String RBTID) {
		RemoveUnuseRBTEvent event = new RemoveUnuseRBTEvent();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(Parameter.RemoveUnusedRBT.RBTID, RBTID);
		event.setUrl(genURL("http://service.example/", Parameter.RemoveUnusedRBT.class, paramMap));
		event.setDataSource(paramMap);
		return event;
	}
}
