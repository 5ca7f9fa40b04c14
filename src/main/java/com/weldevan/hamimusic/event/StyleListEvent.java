/*
 * Builds a connection event that requests the style list with no parameters; genURL receives a
 * null map and no data source is set.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

public class StyleListEvent extends ConnectionEvent {

	private StyleListEvent() {
	}

	public static StyleListEvent getInstance() {
		StyleListEvent event = new StyleListEvent();
		event.setUrl(genURL("http://service.example/", Parameter.StyleList.class, null));
		event.setSignature(event.getSignature());
		return event;
	}
}
