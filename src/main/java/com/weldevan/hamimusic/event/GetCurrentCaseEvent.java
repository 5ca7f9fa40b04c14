/*
 * Builds a GetCurrentCase request with no parameters.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class GetCurrentCaseEvent extends ConnectionEvent {
	private GetCurrentCaseEvent(){
		
	}
	
	public static GetCurrentCaseEvent getInstance(){
		// An empty map is passed rather than null, so this event still has a non-null, empty data
		// source.
		Map<String,Object> dataSource=new HashMap<String, Object>();
		
		GetCurrentCaseEvent event=new GetCurrentCaseEvent();
		event.setUrl(genURL("http://songs.example/", Parameter.GetCurrentCase.class,dataSource));
		event.setDataSource(dataSource);
		return event;
	}
	
}
