/*
 * Builds a Follow request carrying one singer id as its only parameter.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class FollowSingerEvent extends ConnectionEvent {

	private FollowSingerEvent(){
		
	}
	
	public static FollowSingerEvent getInstance(String singerID){
		FollowSingerEvent event=new FollowSingerEvent();
		
		// The map is used both to generate the URL and as the data source.
		Map<String,Object> dataSource=new HashMap<String, Object>();
		dataSource.put(Parameter.Follow.SINGERID, singerID);
		
		event.setUrl(genURL("http://songs.example/", Parameter.Follow.class,dataSource));
		event.setDataSource(dataSource);
		return event;
	}

}
