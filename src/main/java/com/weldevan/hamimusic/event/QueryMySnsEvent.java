/*
 * Builds a parameterless request from the QueryMe parameter set with no data source.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

public class QueryMySnsEvent extends ConnectionEvent {
	private QueryMySnsEvent(){
		
	}
	
	public static QueryMySnsEvent getInstance(){
		QueryMySnsEvent event=new QueryMySnsEvent();
		event.setUrl(genURL("http://songs.example/", Parameter.QueryMe.class,null));
		return event;
	}
}
