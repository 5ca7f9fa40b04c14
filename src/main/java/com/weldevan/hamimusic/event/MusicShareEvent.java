/*
 * Builds a Share request from five string fields.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class MusicShareEvent extends ConnectionEvent {

	private MusicShareEvent(){
		
	}
	
	public static MusicShareEvent getInstance(String syncSNS,String shareTarget,
			String shareID,String privacy,String shareContent){
		MusicShareEvent event=new MusicShareEvent();
		// Each argument maps to one Share key: syncSNS to SHARESNS, privacy to PUBLIC, and
		// shareContent to MESSAGE; shareTarget and shareID go to their own keys.
		Map<String,Object> dataSource=new HashMap<String, Object>();
		dataSource.put(Parameter.Share.SHARESNS, syncSNS);
		dataSource.put(Parameter.Share.SHARETARGET, shareTarget);
		dataSource.put(Parameter.Share.SHAREID, shareID);
		dataSource.put(Parameter.Share.PUBLIC, privacy);
		dataSource.put(Parameter.Share.MESSAGE, shareContent);
		event.setUrl(genURL("http://songs.example/", Parameter.Share.class,dataSource));
		event.setDataSource(dataSource);
		return event;
	}
}
