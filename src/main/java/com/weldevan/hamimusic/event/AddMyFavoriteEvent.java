/*
 * Builds the request for the AddMyFavorite parameter set. The song and radio ids go into one map,
 * which feeds both the generated URL and the event's data source.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class AddMyFavoriteEvent extends ConnectionEvent {
	private AddMyFavoriteEvent(){
	}
	
	public static AddMyFavoriteEvent getInstance(String songId,String radioId){
		
		// Both ids are put even when null, since a HashMap accepts null values.
		Map<String,Object> dataSource=new HashMap<String, Object>();
		dataSource.put(Parameter.AddMyFavorite.SONGID, songId);
		dataSource.put(Parameter.AddMyFavorite.RADIOID, radioId);
		
		AddMyFavoriteEvent event=new AddMyFavoriteEvent();
		event.setUrl(genURL("http://songs.example/", Parameter.AddMyFavorite.class,dataSource));
		event.setDataSource(dataSource);
		return event;
	}

}
