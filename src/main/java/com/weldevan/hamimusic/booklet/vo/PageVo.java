/*
 * Describes a page: label, title bar, orientation, four slide settings, back-key, load and other
 * events, visibility, and its layers.
 */
package com.weldevan.hamimusic.booklet.vo;

import java.util.List;

public class PageVo {

	public String id;
	public String label;
	public String titleBar;
	public String orientation;
	public String slideLeft;
	public String slideRight;
	public String slideUp;
	public String slideDown;
	public String backKeyEvent;
	public String onLoadEvent;
	public String event;
	public String visibility;
	public List<LayerVo> layer_list;
}
