/*
 * Builds a connection event that logs a download from a radio channel, carrying the song id, the
 * channel id and the creation time, and appends the song id to the inherited signature.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SendDlLogEvent extends ConnectionEvent {

	private SendDlLogEvent() {
	}

	public static SendDlLogEvent getInstance(String songId, String channelID) {
		SendDlLogEvent event = new SendDlLogEvent();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(Parameter.RadioDlLog.SONGID, songId);
		paramMap.put(Parameter.RadioDlLog.RADIOID, channelID);
		// Time is the current epoch milliseconds as a string, taken when getInstance runs.
		paramMap.put(Parameter.RadioDlLog.TIME, String.valueOf(new Date().getTime()));
		event.setUrl(genURL("http://service.example/", Parameter.RadioDlLog.class, paramMap));
		event.setDataSource(paramMap);
		event.setSignature(event.getSignature() + songId);
		return event;
	}
}
