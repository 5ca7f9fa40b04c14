/*
 * Builds a parameterless LangList request.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

public class LangListEvent extends ConnectionEvent {
	private LangListEvent(){
	
	}
	
	public static LangListEvent getInstance(){
		LangListEvent event=new LangListEvent();
		
		event.setUrl(genURL("http://songs.example/",Parameter.LangList.class,null));
		// This leaves the signature unchanged, so every LangListEvent carries the base signature.
		event.setSignature(event.getSignature());
		
		return event;
	}
	
}
