package com.weldevan.hamimusic.event;

import android.content.Context;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.database.bean.PlayLogDBean;
import com.weldevan.hamimusic.event.base.Event;

import java.util.List;

/**
 * Carries the stored play logs as SendLog sub-events. It is no request itself (there is no batch
 * URL), so EventManager finishes it at once and sends the sub-events one by one.
 */
public class BatchLogEvent extends Event {
	private BatchLogEvent(Context context){
		List<PlayLogDBean> list = PlayLogDBean.dumpFromDb(context,HamiMusic.getAccount(context));
		if(list.size()>0){
			for(int i=0;i<list.size();i++){
				this.mSubEvents.add(SendLogEvent.getInstance(list.get(i).TYPE,list.get(i).ACCOUNT,list.get(i).CHANNEL_ID,
						list.get(i).ALBUM_ID,list.get(i).SONG_ID,list.get(i).TIMESTAMP,list.get(i).VERSION));
			}
		}
	}
	
	public static BatchLogEvent getInstance(Context context){
		return new BatchLogEvent(context);
	}
	
}
