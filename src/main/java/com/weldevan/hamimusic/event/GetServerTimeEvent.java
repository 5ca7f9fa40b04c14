/*
 * Builds a parameterless GetServerTime request.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

public class GetServerTimeEvent extends ConnectionEvent {
	private GetServerTimeEvent(){
		
	}
	
	public static GetServerTimeEvent getInstance(){
		GetServerTimeEvent event=new GetServerTimeEvent();
		// A null map is passed and no data source is set.
		event.setUrl(genURL("http://songs.example/",Parameter.GetServerTime.class,null));
		return event;
	}
}
