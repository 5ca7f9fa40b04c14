/*
 * Builds a download event for a media bean. URIs under the service base get DRM and device
 * parameters and go through setUrl. Other URIs are set via setUrlWithoutCheckCode. The target
 * directory and name come from the bean's song file.
 */
package com.weldevan.hamimusic.event;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.base.ConnectionEvent;
import com.weldevan.hamimusic.event.base.DownloadEvent;

import java.util.HashMap;
import java.util.Map;

public class DownloadMediaEvent extends DownloadEvent {
	private DownloadMediaEvent(){
		
	}
	
	public static DownloadMediaEvent getInstance(MediaBaseDBean medium){
		// The telephony service is fetched up front, but it is used only on the service-base
		// branch.
		TelephonyManager mTm = (TelephonyManager)medium.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		
		DownloadMediaEvent event=new DownloadMediaEvent();
		event.setObj(medium);//如果下载歌曲，则把SONG对象传递给该事件
		// Only URIs that start with the service base URL take this branch; all others skip the
		// extra parameters.
		if(medium.getUri().toString().startsWith("http://songs.example/")){
			Map<String,Object> dataSource=new HashMap<String, Object>();
			// The DRM flag is sent as the string "1" or "0".
			dataSource.put(ConnectionEvent.Parameter.GetMP3.DRM, (medium.isDrm()?"1":"0"));
			dataSource.put(ConnectionEvent.Parameter.GetMP3.IMEI, mTm.getDeviceId());
			event.setDataSource(dataSource);
			event.setUrl(medium.getUri().toString());
		} else {
			// Any URI outside the service base is set through setUrlWithoutCheckCode, with no data
			// source.
			event.setUrlWithoutCheckCode(medium.getUri().toString());
		}
		
		event.account=HamiMusic.getAccount(medium.getContext());
		
		// The signature combines the bean's class name and key, so beans of different classes with
		// the same key still differ.
		event.setSignature(event.getSignature()+medium.getClass().getName()+medium.getKey());
		event.mPath=medium.getSongFile().getParent();
		event.mFilename=medium.getSongFile().getName();
		return event;
	}

}
