/*
 * Builds a QueryHistory request from a share target, a share id, a user name, a privacy value and
 * a last-modify value.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;
import com.weldevan.hamimusic.manager.DataManager;

import java.util.HashMap;
import java.util.Map;

public class QueryHistoryEvent extends ConnectionEvent {

	private QueryHistoryEvent(){
		
	}
	
	public static QueryHistoryEvent getInstance(String shareTarget,String shareId,String username,
			String privacy,String lastModify){
		QueryHistoryEvent event=new QueryHistoryEvent();
		// Each of the five arguments goes under its own key, and the map serves both URL
		// generation and the data source.
		Map<String,Object> dataSource=new HashMap<String, Object>();
		dataSource.put(Parameter.QueryHistory.SHARETARGET, shareTarget);
		dataSource.put(Parameter.QueryHistory.SHAREID, shareId);
		dataSource.put(Parameter.QueryHistory.USERNAME, username);
		dataSource.put(Parameter.QueryHistory.PUBLIC, privacy);
		dataSource.put(Parameter.QueryHistory.LASTMODIFY, lastModify);
		event.setUrl(genURL("http://songs.example/", Parameter.QueryHistory.class,dataSource));
		event.setDataSource(dataSource);
		return event;
	}
}
