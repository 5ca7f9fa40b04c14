/*
 * Builds a connection event that uploads the user's profile: a public-photo flag, a nickname and a
 * photo.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.ConnectionEvent;

import java.util.HashMap;
import java.util.Map;

public class UploadMeEvent extends ConnectionEvent {

	public static UploadMeEvent getInstance(String photoPublic, String nickname, String photo) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put(Parameter.UploadMe.ISPUBLICPHOTO, photoPublic);
		paramMap.put(Parameter.UploadMe.NICKNAME, nickname);
		paramMap.put(Parameter.UploadMe.PHOTO, photo);

		UploadMeEvent event = new UploadMeEvent();
		// Here the URL is a fixed string, and the values go through genParam into a separate
		// parameter setting rather than into the URL.
		event.setUrl("http://service.example/user/uploadMe");
		event.setParam(genParam(Parameter.UploadMe.class, paramMap));
		event.setDataSource(paramMap);
		return event;
	}
}
