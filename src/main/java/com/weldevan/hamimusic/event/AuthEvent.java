/*
 * Builds an authentication request, either by IP with no parameters or by account and password.
 * Each instance also carries four follow-up sub-events, in a fixed order.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class AuthEvent extends ConnectionEvent {
	/**
	 * Every AuthEvent, whichever factory builds it, gets these album, song, RBT and favorite
	 * queries in this order, created at construction time.
	 */
	private AuthEvent(){
		
		mSubEvents.add(MyAlbumEvent.getInstance());
		mSubEvents.add(MySongEvent.getInstance());
		mSubEvents.add(QueryRBTEvent.getInstance());
		mSubEvents.add(MyFavoriteEvent.getInstance());
	}
	
	public static AuthEvent getInstance(){
		AuthEvent event=new AuthEvent();
		event.setUrl(genURL("http://songs.example/", Parameter.AuthByIp.class,null));
		return event;
	}
	
	/**
	 * The account and password are sent both through genURL and as the data source map.
	 */
	public static AuthEvent getInstance(String account,String password){
		Map<String,Object> postParam=new HashMap<String, Object>();
		postParam.put(Parameter.Auth.USERNAME, account);
		postParam.put(Parameter.Auth.PASSWORD, password);
		
		AuthEvent event=new AuthEvent();
		event.setUrl(genURL("http://songs.example/", Parameter.Auth.class,postParam));
		event.setDataSource(postParam);
		return event;
	}
}
