/*
 * Builds a GetSong request for one song id.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class GetSongEvent extends ConnectionEvent {
	private GetSongEvent(){
		
	}
	
	public static GetSongEvent getInstance(String songId){
		GetSongEvent event=new GetSongEvent();
		Map<String,Object> dataSource=new HashMap<String, Object>();
		// The song id is both the URL parameter and the sole data source entry.
		dataSource.put(Parameter.GetSong.SONGID,songId);
		event.setUrl(genURL("http://songs.example/", Parameter.GetSong.class, dataSource));
		event.setDataSource(dataSource);
		return event;
	}

}
