/*
 * Builds a MyAlbum query stamped with the album last-modify value. AuthEvent uses it as a
 * sub-event.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;
import com.weldevan.hamimusic.manager.DataManager;

import java.util.HashMap;
import java.util.Map;

public class MyAlbumEvent extends ConnectionEvent{
	private MyAlbumEvent(){
		
	}
	
	public static MyAlbumEvent getInstance(){
		MyAlbumEvent event=new MyAlbumEvent();
		Map<String,Object> dataSource=new HashMap<String, Object>();
		// The value is read from DataManager when the event is built and is placed only into the
		// generated URL.
		dataSource.put(Parameter.MyAlbum.LASTMODIFY, DataManager.getInstance().getAlbumLastModifySync());
		event.setUrl(genURL("http://songs.example/", Parameter.MyAlbum.class, dataSource));
		return event;
	}
}
