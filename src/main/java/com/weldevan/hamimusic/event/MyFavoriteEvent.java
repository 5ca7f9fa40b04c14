/*
 * Builds a parameterless QueryMyFavorite request, also used as an AuthEvent sub-event.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

public class MyFavoriteEvent extends ConnectionEvent {

	private MyFavoriteEvent(){
		
	}
	
	public static MyFavoriteEvent getInstance(){
		MyFavoriteEvent event=new MyFavoriteEvent();
		event.setUrl(genURL("http://songs.example/", Parameter.QueryMyFavorite.class,null));
		return event;
	}
	
}
