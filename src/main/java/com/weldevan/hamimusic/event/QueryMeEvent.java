/*
 * Builds a parameterless QueryMe request with no data source.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

public class QueryMeEvent extends ConnectionEvent {

	private QueryMeEvent(){
		
	}
	
	public static QueryMeEvent getInstance(){
		QueryMeEvent event=new QueryMeEvent();
		event.setUrl(genURL("http://songs.example/", Parameter.QueryMe.class, null));
		return event;
	}
}
