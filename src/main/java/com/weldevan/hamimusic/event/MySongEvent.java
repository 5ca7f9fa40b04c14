/*
 * Builds a MySong query stamped with the song last-modify value. AuthEvent uses it as a sub-event.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;
import com.weldevan.hamimusic.manager.DataManager;

import java.util.HashMap;
import java.util.Map;

public class MySongEvent extends ConnectionEvent {
	private MySongEvent(){
		
	}
	
	public static MySongEvent getInstance(){
		MySongEvent event=new MySongEvent();
		Map<String,Object> dataSource=new HashMap<String, Object>();
		// The value is captured from DataManager at construction, so an event built early carries
		// the older value.
		dataSource.put(Parameter.MySong.LASTMODIFY,DataManager.getInstance().getSongLastModifySync());
		event.setUrl(genURL("http://songs.example/", Parameter.MySong.class, dataSource));
		return event;
	}

}
