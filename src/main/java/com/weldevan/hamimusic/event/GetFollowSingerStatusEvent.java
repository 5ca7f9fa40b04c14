/*
 * Builds an IsFollow request that asks about one singer, identified by its id.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class GetFollowSingerStatusEvent extends ConnectionEvent {
	private GetFollowSingerStatusEvent(){
		
	}
	
	public static GetFollowSingerStatusEvent getInstance(String singerID){
		GetFollowSingerStatusEvent event=new GetFollowSingerStatusEvent();
		Map<String,Object> dataSource=new HashMap<String, Object>();
		// The singer id is the only entry, and it goes into the URL and the data source alike.
		dataSource.put(Parameter.IsFollow.SINGERID, singerID);
		
		event.setUrl(genURL("http://songs.example/", Parameter.IsFollow.class,dataSource));
		event.setDataSource(dataSource);
		return event;
		
	}
}
