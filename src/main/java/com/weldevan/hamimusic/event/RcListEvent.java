/*
 * Builds a connection event that requests the channel list and takes no input from the caller.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class RcListEvent extends ConnectionEvent {

	private RcListEvent() {
	}

	public static RcListEvent getInstance() {
		RcListEvent event = new RcListEvent();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Last-modify is fixed at "0", so every request sends the same value, and this map is
		// never set as the data source.
		paramMap.put(Parameter.QueryChannelList.LASTMODIFY, "0");
		event.setUrl(genURL("http://service.example/", Parameter.QueryChannelList.class, paramMap));
		return event;
	}

}
