/*
 * Describes a two-state switch with separate enabled, disabled and pressed images, layout values
 * and an action for each state.
 */
package com.weldevan.hamimusic.booklet.vo;

public class SwitchVo {

	public String id;
	public String enableSrc;
	public String disableSrc;
	public String onPressSrc;
	public String width;
	public String height;
	public String gravity;
	public String margin_left;
	public String margin_top;
	public String margin_right;
	public String margin_bottom;
	public String onEnable;
	public String onDisable;
	public String visibility;
}
