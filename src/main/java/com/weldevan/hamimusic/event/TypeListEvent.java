/*
 * Builds a connection event that requests the type list with no parameters: genURL receives a null
 * map and no data source is set.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

public class TypeListEvent extends ConnectionEvent {

	private TypeListEvent() {
	}

	public static TypeListEvent getInstance() {
		TypeListEvent event = new TypeListEvent();
		event.setUrl(genURL("http://service.example/", Parameter.TypeList.class, null));
		event.setSignature(event.getSignature());
		return event;
	}
}
