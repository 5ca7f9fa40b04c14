/*
 * Builds local, non-network events that differ only by signature. Each factory call appends one
 * TYPE constant to the base signature.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.Event;

public class GlobalEvent extends Event {

	/**
	 * The names of these constants end up inside signatures, so renaming one changes the signature
	 * of its events.
	 */
	public enum TYPE{
		SDCARD_MOUNT,
		SDCARD_UNMOUNT,
		GENERAL_PLAYING,
		GENERAL_PREPARED,
		GENERAL_STOPPED,
		GENERAL_PROGRESS,
		GENERAL_CANCEL,
		GENERAL_SINGLEPLAYING,
		MINIPLAYER_RADIO_OPEN, //MINIPLAYER 出现，准备播放。
		MINIPLAYER_RADIO_CLOSE, //MINIPLAYER 消失，停止播放。
		MINIPLAYER_GENERAL_OPEN,
		MINIPLAYER_GENERAL_CLOSE,
		RADIO_PLAYING,
		RADIO_STOPPED,
		RADIO_PROGRESS,
		RADIO_CANCEL,
		TRIAL_STOPPED,
		RADIOPAGE_CHANGE2RCLIST,
		RADIOPAGE_CHANGE2ALBUMLIST,
		RADIOPAGE_OPENPLAYER,
		RADIOPAGE_CLOSEPLAYER,
		BACK,
		STOP_RBT,
		RBT_PLAYING,
		SHOWDIALOG,
		DISMISSDIALOG,
		EXIT_RBTSETTING,
		EXIT_LOGIN,
		EXIT,
	}
	
	
	private GlobalEvent(){
		
	}
	
	public static GlobalEvent getInstance(TYPE type){
		GlobalEvent event=new GlobalEvent();
		// Enum concatenation appends the constant's name; for example, BACK yields the base
		// signature followed by BACK.
		event.setSignature(event.getSignature()+type);
		return event;
	}
}
