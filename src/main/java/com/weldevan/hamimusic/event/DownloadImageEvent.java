/*
 * Builds a download event for any resource bean, reading the URL and local path from the bean. The
 * account comes from the given context.
 */
package com.weldevan.hamimusic.event;

import android.content.Context;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.event.base.DownloadEvent;
import com.weldevan.hamimusic.iface.IResourceBean;

import java.io.File;

public class DownloadImageEvent extends DownloadEvent {

	private DownloadImageEvent(){
		
	}
	public static DownloadImageEvent getInstance(IResourceBean resource,Context context){
		DownloadImageEvent event = new DownloadImageEvent();
		event.setUrl(resource.getUrl());
		
		// The signature is keyed by the resource URL, so the same URL gives the same signature
		// whatever the local path.
		event.setSignature(event.getSignature()+resource.getUrl());
		
		// The resource path is treated as a full file path and split into directory and name.
		File cover=new File(resource.getPath());
		event.mPath=cover.getParent();
		event.mFilename=cover.getName();
		event.setUrl(resource.getUrl());
		event.account=HamiMusic.getAccount(context);
		return event;
	}
}
