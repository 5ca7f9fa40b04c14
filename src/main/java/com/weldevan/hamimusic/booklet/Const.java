/*
 * Shared booklet constants: view tags, an exit action name, layout sizes, data folder and XML file
 * names, and touch thresholds.
 */
package com.weldevan.hamimusic.booklet;

import android.widget.FrameLayout;

public class Const {

	public static final int ROOT_ID = 70476915;

	public static final String TAG_LAYER = "layer";

	/** FrameView tags */
	public static final String TAG_PAGE = "page";

	/** FrameLayout tags */
	public static final String TAG_VIEW = "view";

	public static final String ACTION_EXIT = "BOOKLET_EXIT";

	/**
	 * Same values as the platform's MATCH_PARENT and WRAP_CONTENT.
	 */
	public static final int FILL_PARENT = -1;
	public static final int WRAP_CONTENT = -2;

	/**
	 * Single shared instances; changing one changes it for every view that uses it.
	 */
	public static final FrameLayout.LayoutParams PARAMS_FILL_PARENT = new FrameLayout.LayoutParams(FILL_PARENT, FILL_PARENT);
	public static final FrameLayout.LayoutParams PARAMS_WRAP_CONTENT = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

	/** 存放訂印手冊資料 */
	public static String PATH = "/HamiMusicBooklet/";
	public static String RAW = "raw";
	public static String XML = "xml";
	public static String INDEX_FILENAME = "index.xml";
	public static String EVENT_FILENAME = "event_list.xml";
	public static String ANIM_EFFECT_FILENAME = "anim_effect_list.xml";
	public static String ANIM_FRAME_FILENAME = "anim_frame_list.xml";
	public static String MEDIA_FRAME_FILENAME = "media_list.xml";

	/** Touch's params */
	public static int MIN_DX = 80;
	/**
	 * Minimum drag distance needed on each axis.
	 */
	public static int MIN_DY = 80;

	/** Minimum fling velocity to change page */
	public static int MIN_VX = 600;
	/**
	 * Minimum fling velocity needed to change page.
	 */
	public static int MIN_VY = 600;

}
