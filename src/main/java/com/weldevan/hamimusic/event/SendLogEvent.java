/*
 * Builds a connection event that reports a log entry. All seven caller values go into one map used
 * for both the URL and the data source, and the caller's timestamp is appended to the inherited
 * signature.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class SendLogEvent extends ConnectionEvent {

	private SendLogEvent() {
	}

	public static SendLogEvent getInstance(String type, String username, String channelID,
			String albumID, String songID, String timestamp, String versioncode) {
		SendLogEvent event = new SendLogEvent();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(Parameter.SendLog.TYPE, type);
		paramMap.put(Parameter.SendLog.USERNAME, username);
		paramMap.put(Parameter.SendLog.CHANNEL_ID, channelID);
		paramMap.put(Parameter.SendLog.SONG_ID, songID);
		paramMap.put(Parameter.SendLog.ALBUM_ID, albumID);
		paramMap.put(Parameter.SendLog.TIMESTAMP, timestamp);
		paramMap.put(Parameter.SendLog.VERSION,versioncode);
		event.setUrl(genURL("http://service.example/", Parameter.SendLog.class, paramMap));
		event.setDataSource(paramMap);
		// Because the suffix is the timestamp rather than an id, two logs for the same song with
		// different timestamps get different signatures.
		event.setSignature(event.getSignature() + timestamp);
		return event;
	}
}
