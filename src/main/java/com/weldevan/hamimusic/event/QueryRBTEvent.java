/*
 * Builds a parameterless QueryRBT request, also used as an AuthEvent sub-event.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

public class QueryRBTEvent extends ConnectionEvent {
	private QueryRBTEvent(){
		
	}
	
	public static QueryRBTEvent getInstance(){
		QueryRBTEvent event=new QueryRBTEvent();
		event.setUrl(genURL("http://songs.example/", Parameter.QueryRBT.class,null));
		return event;
	}

}
