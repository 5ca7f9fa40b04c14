/*
 * Describes a text label: content, color, size, style, single-line and ellipsize settings,
 * gravity, margins, click action and visibility.
 */
package com.weldevan.hamimusic.booklet.vo;

public class TextVo {

	public String id;
	public String text;
	public String color;
	public String size;
	public String style;
	public String singleLine;
	public String ellipsize;
	public String gravity;
	public String margin_left;
	public String margin_top;
	public String margin_right;
	public String margin_bottom;
	public String onClick;
	public String visibility;
}
