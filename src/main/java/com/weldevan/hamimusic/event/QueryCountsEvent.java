/*
 * Builds a QueryCounts request without parameters.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class QueryCountsEvent extends ConnectionEvent {
	private QueryCountsEvent(){
		
	}
	
	public static QueryCountsEvent getInstance(){
		QueryCountsEvent event=new QueryCountsEvent();
		// An empty map still gives the event a non-null data source.
		Map<String,Object> dataSource=new HashMap<String, Object>();
		
		event.setUrl(genURL("http://songs.example/", Parameter.QueryCounts.class,dataSource));
		event.setDataSource(dataSource);
		return event;
	}

}
