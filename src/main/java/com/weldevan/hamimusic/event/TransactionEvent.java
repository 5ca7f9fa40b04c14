/*
 * Plain event, not a connection event, that marks the start or end of a transaction of a given
 * kind. The kind is folded into the signature, while the mode is stored for getMode.
 */
package com.weldevan.hamimusic.event;

import com.weldevan.hamimusic.event.base.Event;

public class TransactionEvent extends Event {
	public enum TYPE {
		LIBRARY_SONG_FROMDB,
		LIBRARY_ALBUM_FROMDB,
		LIBRARY_BOOKLET_FROMDB,
		LIBRARY_SINGER_FROMDB,
		LIBRARY_TYPE_FROMDB,
		LIBRARY_SDCARD_FROMDB,
		LIBRARY_SONG,
		LIBRARY_ALBUM,
		LIBRARY_BOOKLET,
		LIBRARY_SINGER,
		LIBRARY_TYPE,
		LIBRARY_SDCARD,
		
		COMMUNITY_USERSHARE,
		COMMUNITY_SINGERSTATUS,
		COMMUNITY_USERSTATUS,
		
		COMMUNITY_USERSHARE_FROMDB,
		COMMUNITY_SINGERSTATUS_FROMDB,
		COMMUNITY_USERSTATUS_FROMDB,
		
		RBT_QUERYRBT,
	};
	
	public enum MODE {NOTIFY_START,NOTIFY_END};
	

	private MODE mode;

	private TransactionEvent() {
	}

	public MODE getMode() {
		return mode;
	}

	public static TransactionEvent getInstance(TYPE type,MODE mode) {

		TransactionEvent event = new TransactionEvent();
		event.mode = mode;
		// String concatenation uses the enum constant's name, so LIBRARY_SONG yields the base
		// signature followed by "LIBRARY_SONG". The type itself is not stored anywhere else.
		event.setSignature(event.getSignature() + type);
		return event;
	}
}
