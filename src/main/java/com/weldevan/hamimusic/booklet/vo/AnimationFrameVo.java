/*
 * Holds a frame animation's id, duration and source sets and one-shot flag as strings.
 */
package com.weldevan.hamimusic.booklet.vo;

public class AnimationFrameVo {

	public static final String TAG_FRAME = "anim-frame";

	public String tagName;
	public String id;
	public String durationSet;
	public String srcSet;
	public String oneshot;
}
