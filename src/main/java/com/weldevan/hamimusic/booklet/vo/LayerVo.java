/*
 * Describes one layer with an order value, visibility, animation and its lists of image buttons,
 * switches and texts.
 */
package com.weldevan.hamimusic.booklet.vo;

import java.util.List;

public class LayerVo {

	public String id;
	public String order;
	public String visibility;
	public String animation;
	public List<ImageButtonVo> imageButton_list;
	public List<SwitchVo> switch_list;
	public List<TextVo> text_list;
}
