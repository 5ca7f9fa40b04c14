/*
 * Combines every field of AnimationFrameVo and AnimationEffectVo in one flat class, so a single
 * type can hold either kind of animation entry; its two tag constants carry the same text as
 * theirs.
 */
package com.weldevan.hamimusic.booklet.vo;

public class AnimationVo {

	public static final String TAG_EFFECT = "anim-effect";
	public static final String TAG_FRAME = "anim-frame";

	/**
	 * Nothing in this class checks tagName against the constants, and an instance may hold frame
	 * and effect fields at once.
	 */
	public String tagName;
	public String id;
	public String durationSet;
	public String srcSet;
	public String oneshot;
	public String interpolator;
	public String fromAlpha;
	public String toAlpha;
	public String alphaStartOffset;
	public String alphaDuration;
	public String fromDegrees;
	public String toDegrees;
	public String rotatePivotX;
	public String rotatePivotY;
	public String rotateStartOffset;
	public String rotateDuration;
	public String fromXScale;
	public String toXScale;
	public String fromYScale;
	public String toYScale;
	public String scalePivotX;
	public String scalePivotY;
	public String scaleStartOffset;
	public String scaleDuration;
	public String fromXDelta;
	public String toXDelta;
	public String fromYDelta;
	public String toYDelta;
	public String transStartOffset;
	public String transDuration;
	public String fillAfter;
	public String fillBefore;
	public String repeatCount;
	public String repeatMode;
}
