/*
 * Builds a download event for an album's booklet. It takes the source URI and the local target
 * file from the album bean.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.database.bean.AlbumDBean;
import com.weldevan.hamimusic.event.base.DownloadEvent;

public class DownloadBookletEvent extends DownloadEvent{
	private DownloadBookletEvent(){
		
	}
	
	public static DownloadBookletEvent getInstance(AlbumDBean album){
		DownloadBookletEvent event=new DownloadBookletEvent();
		event.setObj(album);
		event.setUrl(album.getUri().toString());
		// The signature combines the bean's class name and key, so two booklet downloads for the
		// same album share a signature.
		event.setSignature(event.getSignature()+album.getClass().getName()+album.getKey());
		event.account=HamiMusic.getAccount(album.getContext());
		// The booklet file is split into a parent directory and a file name for the download
		// target.
		event.mPath=album.getBookletFile().getParent();
		event.mFilename=album.getBookletFile().getName();
		return event;
	}

}
