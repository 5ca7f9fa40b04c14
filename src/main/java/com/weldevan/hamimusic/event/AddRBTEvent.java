/*
 * Builds a connection event for the AddRBT parameter set from one ring-back-tone id.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class AddRBTEvent extends ConnectionEvent {
	private AddRBTEvent(){
	}
	
	public static AddRBTEvent getInstance(String RBTID){
		AddRBTEvent event=new AddRBTEvent();
		Map<String,Object> dataSource=new HashMap<String, Object>();
		// The same single-entry map is used for URL generation and is kept as the data source.
		dataSource.put(Parameter.AddRBT.RBTID, RBTID);
		
		event.setUrl(genURL("http://songs.example/", Parameter.AddRBT.class,dataSource));
		event.setDataSource(dataSource);
		return event;
	}

}
