/*
 * Holds one effect animation's settings as raw strings: an interpolator, alpha, rotate, scale and
 * translate values, and fill and repeat options.
 */
package com.weldevan.hamimusic.booklet.vo;

public class AnimationEffectVo {

	/**
	 * Same text as AnimationVo.TAG_EFFECT.
	 */
	public static final String TAG_EFFECT = "anim-effect";

	public String tagName;
	public String id;

	// interpolator
	public String interpolator;
	// alpha
	public String fromAlpha;
	public String toAlpha;
	/**
	 * Each of the four effect groups keeps its own start offset and duration rather than sharing
	 * one timing pair.
	 */
	public String alphaStartOffset;
	public String alphaDuration;
	// rotate
	public String fromDegrees;
	public String toDegrees;
	public String rotatePivotX;
	public String rotatePivotY;
	public String rotateStartOffset;
	public String rotateDuration;
	// scale
	public String fromXScale;
	public String toXScale;
	public String fromYScale;
	public String toYScale;
	public String scalePivotX;
	public String scalePivotY;
	public String scaleStartOffset;
	public String scaleDuration;
	// translate
	public String fromXDelta;
	public String toXDelta;
	public String fromYDelta;
	public String toYDelta;
	public String transStartOffset;
	public String transDuration;
	// others
	public String fillAfter;
	public String fillBefore;
	public String repeatCount;
	public String repeatMode;
}
