/*
 * Builds an AlbumInfo request for one album bean. The album's id becomes the only parameter and
 * also marks the event's signature.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.database.bean.AlbumDBean;
import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class AlbumInfoEvent extends ConnectionEvent {
	private AlbumInfoEvent(){
		
	}
	
	public static AlbumInfoEvent getInstance(AlbumDBean album){
		AlbumInfoEvent event=new AlbumInfoEvent();
		Map<String,Object> dataSource=new HashMap<String, Object>();
		
		dataSource.put(Parameter.AlbumInfo.ID, album.ALBUM_ID);
		event.setUrl(genURL("http://songs.example/", Parameter.AlbumInfo.class,dataSource));
		event.setDataSource(dataSource);
		// Appending the album id gives requests for different albums different signatures; for
		// example, album 42 yields the base signature followed by 42.
		event.setSignature(event.getSignature()+album.ALBUM_ID);
		return event;
	}

}
