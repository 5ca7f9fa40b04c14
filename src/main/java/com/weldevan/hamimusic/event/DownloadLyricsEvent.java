/*
 * Builds a download event for a song's lyrics. It uses the lyrics URL and the song's lyrics file
 * as the target.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.event.base.DownloadEvent;

import java.io.File;

public class DownloadLyricsEvent extends DownloadEvent{
	private DownloadLyricsEvent(){
		
	}
	
	public static DownloadLyricsEvent getInstance(SongDBean song){
		DownloadLyricsEvent event=new DownloadLyricsEvent();
		
		event.setUrl(song.LYRICS_URL);
		// The signature is keyed by song id, not by the lyrics URL.
		event.setSignature(event.getSignature()+song.SONG_ID);
		
		// The lyrics file supplies both the target directory and the file name.
		File lyrics=song.getLyricsFile();
		event.mPath=lyrics.getParent();
		event.mFilename=lyrics.getName();
		event.account=HamiMusic.getAccount(song.getContext());
		return event;
	}
}
