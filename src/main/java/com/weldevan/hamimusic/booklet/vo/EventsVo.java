/*
 * Groups an ordered list of event entries under one id.
 */
package com.weldevan.hamimusic.booklet.vo;

import java.util.List;

public class EventsVo {

	public String id;
	public List<EventVo> event_list;
}
