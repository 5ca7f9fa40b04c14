/*
 * Builds a connection event for RBTApply with no parameters: genURL receives a null map and no
 * data source is set.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

public class RentRBTEvent extends ConnectionEvent {

	private RentRBTEvent() {
	}

	public static RentRBTEvent getInstance() {
		RentRBTEvent event = new RentRBTEvent();
		event.setUrl(genURL("http://service.example/", Parameter.RBTApply.class, null));
		return event;
	}
}
