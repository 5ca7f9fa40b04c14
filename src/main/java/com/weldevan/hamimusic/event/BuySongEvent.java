/*
 * Builds a song purchase request from a song bean and an optional radio id. It keeps the bean on
 * the event as its payload.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class BuySongEvent extends ConnectionEvent {
	
	private BuySongEvent(){
		// This event uses timeout 60000 instead of the inherited value.
		timeout=60000;
	}
	
	public static BuySongEvent getInstance(SongDBean song,String radioId){
		
		Map<String,Object> postParam=new HashMap<String, Object>();
		postParam.put(Parameter.BuySong.SONGID, song.SONG_ID);
		// When radioId is null the RADIOID key is left out entirely, so genURL sees only the song
		// id.
		if(radioId!=null){
			postParam.put(Parameter.BuySong.RADIOID, radioId);
		}
		BuySongEvent event=new BuySongEvent();
		event.setUrl(genURL("http://songs.example/", Parameter.BuySong.class,postParam));
		event.setDataSource(postParam);
		// The song bean rides along so whoever handles the result can reach the purchased song.
		event.setObj(song);
		
		return event;
	}

}
