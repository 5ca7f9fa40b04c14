/*
 * Holds one event entry as plain strings; the tag constants name the event kinds, from alerts and
 * view changes to media control, saving and applying files, and one flat set of fields serves all
 * of them.
 */
package com.weldevan.hamimusic.booklet.vo;

public class EventVo {

	public static final String TAG_ALERT = "alert";
	public static final String TAG_CHANGE_MEDIA_STATE = "changeMediaState";
	public static final String TAG_CHANGE_VIEW = "changeView";
	public static final String TAG_SET_VISIBILITY = "setVisibility";
	public static final String TAG_FRAME_ANIMATION = "animFrame";
	public static final String TAG_EFFECT_ANIMATION = "animEffect";

	public static final String TAG_PLAY_MEDIA = "playMedia";
	public static final String TAG_PAUSE_MEDIA = "pauseMedia";
	public static final String TAG_STOP_MEDIA = "stopMedia";

	public static final String TAG_SAVE_TO = "saveTo";
	public static final String TAG_APPLY_RINGTONE = "applyRingtone";
	public static final String TAG_APPLY_DESKTOP = "applyDesktop";

	/**
	 * Kept as free text; nothing here restricts it to the tag constants above.
	 */
	public String tagName;
	public String cancelable;
	public String showPanel;
	public String panelX;
	public String panelY;
	public String title;
	public String message;
	public String btnText;
	public String action;
	public String iconSrc;
	public String onFinish;
	public String skipInvalidMedia;
	public String src;
	public String autoChangeView;
	public String targetViewId;
	public String visibility;
	public String animId;

	public String mediaSrc;
	public String mediaType;

	public String looping;
	public String isMute;

	public String fileSrc;
	public String toast;
	public String toastSuccess;
	public String toastFail;
	public String savePath;

	/**
	 * The three delays are plain text with no unit fixed in this class.
	 */
	public String addViewDelay;
	public String removeViewDelay;
	public String delay;
}
