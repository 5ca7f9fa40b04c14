/*
 * Describes an image button: normal and pressed images, size, gravity, four margins, click action
 * and visibility, all as text.
 */
package com.weldevan.hamimusic.booklet.vo;

public class ImageButtonVo {

	public String id;
	public String src;
	public String onPressSrc;
	public String width;
	public String height;
	public String gravity;
	public String margin_left;
	public String margin_top;
	public String margin_right;
	public String margin_bottom;
	public String onClick;
	public String visibility;
}
