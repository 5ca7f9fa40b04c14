/*
 * Builds a download event for a user's photo, saved as the account name plus .png in the shared
 * icon directory.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.database.bean.UserDBean;
import com.weldevan.hamimusic.event.base.DownloadEvent;

public class DownloadIconEvent_old extends DownloadEvent {
	
	private DownloadIconEvent_old(){
		
	}

	public static DownloadIconEvent_old getInstance(UserDBean user){
		DownloadIconEvent_old event=new DownloadIconEvent_old();
		event.setUrl(user.photo);
		event.setSignature(event.getSignature()+user.ACCOUNT);
		event.mPath=HamiMusic.getIconPath();
		// For example, account abc is saved as abc.png.
		event.mFilename=user.ACCOUNT+".png";
		event.mUserId=user.ACCOUNT;
		event.account=HamiMusic.getAccount(user.getContext());
		return event;
	}
	/**
	 * The user account this icon belongs to, set by the factory.
	 */
	String mUserId;
}
