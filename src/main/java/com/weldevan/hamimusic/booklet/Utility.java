/*
 * Static helpers for the booklet screens. They turn string attribute values from booklet XML into
 * ints, floats, booleans, gravity flags, colors, text styles, truncation, visibility and pixel
 * sizes, with a caller-supplied default when a value is blank or unparsable. They also load images
 * from external storage and copy files. Other helpers read the view tree under the root frame
 * `Const.ROOT_ID` as page, layer and view levels, and query the shared `MediaController` for the
 * booklet's playback. Several helpers take a `Context` and cast it to `Activity`, finishing it
 * when storage is unavailable or memory runs out.
 */
package com.weldevan.hamimusic.booklet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.weldevan.hamimusic.booklet.vo.EventVo;
import com.weldevan.hamimusic.booklet.vo.EventsVo;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utility {
	/* Begin 處理XML資訊 */
	public static String getStr(String strAttr,String strDefault){
		return isEmpty(strAttr)?strDefault:strAttr; 
	}
	/**
	 * Any parse failure, such as "12.5" or "abc", falls back to `iDefault` rather than throwing.
	 */
	public static int getInt(String strAttr,int iDefault){
		int iValue = iDefault;
		if(!isEmpty(strAttr)) {
			try {
				iValue=Integer.parseInt(strAttr);
			} catch (Exception e) {
				iValue=iDefault;
			}	
		}
		return iValue;	
	}	
	public static float getFloat(String strAttr,float fDefault){
		float fValue = fDefault;
		if(!isEmpty(strAttr)) {
			try {
				fValue=Float.parseFloat(strAttr);
			} catch (Exception e) {
				fValue=fDefault;
			}	
		}
		return fValue;
	}
	public static boolean getBoolean(String strAttr,boolean bDefault){
		boolean bValue = bDefault;
		if(!isEmpty(strAttr)) {
			try {
				// `parseBoolean` never throws and is case-insensitive, so any non-blank text other
				// than "true" gives false, not `bDefault`.
				bValue=Boolean.parseBoolean(strAttr);
			} catch (Exception e) {
				e.printStackTrace();
				bValue=bDefault;
			}	
		}
		return bValue;
	}
	/**
	 * `delim` is a regular expression, so callers must escape metacharacters such as "|". A null
	 * input gives null, not an empty array.
	 */
	public static String[] split(String args,String delim){
		String[] strReturn = null;
		try {
			if(args != null) strReturn = args.split(delim);
		} catch(Exception e) {
		}
		return strReturn;
	}
	public static boolean isEmpty(String args){
		return (args == null || args.trim().equals(""));
	}
	/**
	 * Null on either side counts as not equal, even when both are null.
	 */
	public static boolean isEquals(String args,String _args){
		return (args == null || _args == null)?false:args.equalsIgnoreCase(_args);
	}
	/**
	 * Null or non-integer text, such as "1.0", gives false because the parse exception is
	 * swallowed.
	 */
	public static boolean isNum(String args){
		boolean bReturn = false;
		try {
			Integer.parseInt(args);
			bReturn = true;
		} catch (Exception e) {
		}
		return bReturn;	
	}
	/**
	 * True only for "true" or "false" in any letter case; `isEquals` covers the "false" case that
	 * `parseBoolean` reports as false.
	 */
	public static boolean isBoolean(String args){
		boolean bReturn = false;
		try {
			bReturn = Boolean.parseBoolean(args) || isEquals(args,"false");
		} catch (Exception e) {
		}
		return bReturn;	
	}
	/**
	 * Splits on "|" and adds the `Gravity` constant of each recognised token; unrecognised tokens
	 * add 0. For example, "left|top" gives `Gravity.LEFT + Gravity.TOP`, and a blank string gives
	 * 0.
	 */
	public static int getGravity(String g){
		int iGravity = 0;
		if(!isEmpty(g)) {
			String[] gravities = split(g.trim(),"\\|");
			if(gravities != null) {
				int[] num = new int[gravities.length];
				for(int i=0;i<gravities.length;i++) {
					String str = gravities[i];
					if(isEquals(str,"LEFT")){
						num[i] = Gravity.LEFT;
					} else if(isEquals(str,"RIGHT")) {
						num[i] = Gravity.RIGHT;
					} else if(isEquals(str,"TOP")) {
						num[i] = Gravity.TOP;
					} else if(isEquals(str,"BOTTOM")) {
						num[i] = Gravity.BOTTOM;
					} else if(isEquals(str,"CENTER")) {
						num[i] = Gravity.CENTER;
					} else if(isEquals(str,"CENTER_HORIZONTAL")) {
						num[i] = Gravity.CENTER_HORIZONTAL;
					} else if(isEquals(str,"CENTER_VERTICAL")) {
						num[i] = Gravity.CENTER_VERTICAL;
					}
				}
				for(int num0 : num) {
					iGravity = iGravity + num0;
				}
			}
		}
		return iGravity;
	}
	/**
	 * Values with "dp" or "sp" are scaled by `density`; others are read as plain pixels after
	 * stripping "dx". For example, "10dp" at density 1.5 gives 15, and "12dx" gives 12. A blank
	 * value gives 0, not `iDefault`.
	 */
	public static int getMetricsInt(String strAttr,float density,int iDefault){
		int iValue = 0;
		if(!isEmpty(strAttr)) {
			if(strAttr.indexOf("dp") == -1 && strAttr.indexOf("sp") == -1 ) {
				iValue = getInt(strAttr.replace("dx", "").trim(), iDefault);
			} else {
				// An unparsable number here becomes 0 before scaling, and the cast truncates
				// toward zero.
				iValue = (int) (getInt(strAttr.replace("dp","").replace("sp","").trim(),0) * density);
			}
		}
		return iValue;
	}
	/**
	 * A "%" value is taken as a share of `dist`, computed as integer arithmetic: "50%" with dist
	 * 480 gives 50*480/100 = 240. Anything else is resolved by `getMetricsInt`.
	 */
	public static int getMetricsDist(String strAttr,float density,int dist,int iDefault){
		int iValue = 0;
		if(!isEmpty(strAttr)) {
			if(strAttr.indexOf("%") != -1) {
				iValue = getInt(strAttr.replace("%", "").trim(),0) * dist / 100;
			} else {
				iValue = getMetricsInt(strAttr,density,iDefault);
			}
		}
		return iValue;
	}
	/* End 處理XML資訊 */
	static Map<String,Bitmap> bitmapResource = new HashMap<String,Bitmap>();
	/**
	 * Reads the file from the booklet's raw folder on external storage. The result is null when
	 * storage is not mounted or loading fails. On `OutOfMemoryError` it shows a long toast and
	 * finishes the activity, so `context` must be an `Activity`.
	 */
	public static Drawable getDrawable(Context context, String bookletId,String filename) {
		Drawable drawable = null;
		if(checkSDCard(context)) {
			try {
				drawable = Drawable.createFromPath(Utility.getSDCardPath(bookletId, filename));
			} catch(OutOfMemoryError ex) {
				ex.printStackTrace();
				Toast.makeText(context, "暫存記憶體不足，建議更新手機作業系統至2.3版本", Toast.LENGTH_LONG).show();
				Activity activity = (Activity) context;
				activity.finish();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return drawable;
	}
	public static String getSDCardPath(String bookletId,String filename) {
		// Built as `Const.PATH` + bookletId + "/" + `Const.RAW` + "/" + filename; `Const.PATH` is
		// joined with no separator added.
		return new StringBuilder(Const.PATH).append(bookletId).append("/").append(Const.RAW).append("/").append(filename).toString();
	}
	/**
	 * Expects hex digits without a leading "#", because one is prefixed here. A blank or invalid
	 * string gives 0.
	 */
	public static int getColor(String colorString) {
		if(!isEmpty(colorString)) {
			try {
				return Color.parseColor("#"+colorString);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return 0;
	}
	public static int getTextStyle(String str) {
		if(!isEmpty(str)) {
			if(str.equalsIgnoreCase("bold_italic")) {
				return Typeface.BOLD_ITALIC;
			} else if(str.equalsIgnoreCase("bold")) {
				return Typeface.BOLD;
			} else if(str.equalsIgnoreCase("italic")) {
				return Typeface.ITALIC;
			}
		}
		return Typeface.NORMAL;
	}
	public static TruncateAt getTextTruncate(String str) {
		if(!isEmpty(str)) {
			if(str.equalsIgnoreCase("start")) {
				return TruncateAt.START;
			} else if(str.equalsIgnoreCase("middle")) {
				return TruncateAt.MIDDLE;
			}
		}
		return TruncateAt.END;
	}
	/**
	 * When `v` is not a plain `FrameLayout`, or is a flipper or animator, only its `FrameLayout`
	 * parent is returned, if it has one. Otherwise the search goes two levels down. A child
	 * `FrameLayout`'s own `FrameLayout` children are collected. For every other grandchild, that
	 * child frame is added, and for every other child, `v` itself is added, once per such child. A
	 * null `v` gives null.
	 */
	public static List<FrameLayout> getAllViewsFrameLayout(View v) {
		List<FrameLayout> list = null;
		if(v != null) {
			list = new ArrayList<FrameLayout>();
			if(!(v instanceof FrameLayout) || v instanceof ViewFlipper || v instanceof ViewAnimator) {
				if(v.getParent() instanceof FrameLayout) {
					list.add((FrameLayout) v.getParent()); 
				}
				return list;
			}
			ViewGroup group0 = (ViewGroup) v;
			for(int i=0;i<group0.getChildCount();i++) {
				View view = group0.getChildAt(i);
				if(view instanceof FrameLayout) {
					ViewGroup group1 = (ViewGroup) view;
					for(int j=0;j<group1.getChildCount();j++) {
						View view0 = group1.getChildAt(j);
						if(view0 instanceof FrameLayout) {
							list.add((FrameLayout) view0); 
						} else {
							list.add((FrameLayout) group1); 
						}
					}
				} else {
					list.add((FrameLayout) group0); 
				}
			}
		}
		return list;
	}
	public static int getAnimRepeatMode(String repeatMode) {
		if(repeatMode != null && repeatMode.equalsIgnoreCase("reverse")) {
			return Animation.REVERSE;
		}
		return Animation.RESTART;
	}
	public static int getVisibility(String visibleType) {
		if(visibleType != null) {
			if(visibleType.equalsIgnoreCase("gone")) {
				return View.GONE;
			} else if(visibleType.equalsIgnoreCase("invisible")) {
				return View.INVISIBLE;
			}
		}
		return View.VISIBLE;
	}
	/**
	 * Inverse of `getVisibility`; any other int gives null.
	 */
	public static String genVisibility(int visibility) {
		String visibleType = null;
		switch(visibility) {
			case View.VISIBLE:
				visibleType = "visible";
				break;
			case View.GONE:
				visibleType = "gone";
				break;
			case View.INVISIBLE:
				visibleType = "invisible";
				break;
		}
		return visibleType;
	}
	/**
	 * Copies `srcPath` into directory `toPath` under the source's file name, creating directories
	 * first. It returns true without copying when the source is missing or not a file, and when
	 * the target already exists or cannot be created. It returns false only for blank paths or an
	 * exception during the copy.
	 */
	public static boolean copyFile(String srcPath,String toPath) {
	    boolean bReturn = false;
		if(!isEmpty(srcPath) && !isEmpty(toPath)) {
			InputStream in = null;
			OutputStream out = null;
			try {
				File localF = new File(srcPath);
				if(!localF.exists() || !localF.isFile()) {
					bReturn = true;
					return bReturn;
				}
				File dir = new File(toPath);
				dir.mkdirs();
                // Adds a "/" only when `toPath` does not already end with one, so "a/b" and "a/b/"
                // give the same target.
                File newFile = new File(((toPath.lastIndexOf("/") == (toPath.length()-1))?
                		toPath:new StringBuilder(toPath).append("/").toString())+localF.getName());
                if(newFile.exists() || !newFile.createNewFile()) {
					bReturn = true;
					return bReturn;
				}
                in = new FileInputStream(localF);
		        out = new FileOutputStream(newFile);
		        byte[] buffer = new byte[1024];
		        int read;
		        // `read` returns -1 at end of stream; a zero-length read also ends the loop.
		        while ((read = in.read(buffer)) > 0) {
		        	out.write(buffer, 0, read);
		        }
		        bReturn = true;
			} catch(Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					if(in != null) in.close();
					if(out != null) out.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	    return bReturn;
	}
	/**
	 * Requires external storage in the mounted state. Otherwise it shows a long toast and finishes
	 * `context`, which must be an `Activity`.
	 */
	public static boolean checkSDCard(Context context) {
		boolean bReturn = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(!bReturn) {
			Toast.makeText(context, "請檢查SD卡是否存在", Toast.LENGTH_LONG).show();
			Activity activity = (Activity) context;
			activity.finish();
		}
		return bReturn;
	}
	public static void sendMediaBroadcast(Context context) {
		context.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_MOUNTED, 
				Uri.parse("file://" + Environment.getExternalStorageDirectory())));
	}
	/**
	 * Only "%" values move the position: "25%" with point 100 and dist 200 gives 100 + 25*200/100
	 * = 150. Any other string returns `point` unchanged.
	 */
	public static int getRelativePosition(String strAttr, int point, int dist) {
		int relPos = point;
		if(!isEmpty(strAttr) && strAttr.indexOf("%") != -1) {
			relPos = point + (getInt(strAttr.replace("%", "").trim(), 0) * dist / 100);
		}
		return relPos;
	}
	/**
	 * Classifies by depth under the root frame: a direct child is a page, a grandchild is a layer,
	 * and anything deeper is a view. `v` must have a parent.
	 */
	public static String getTagName(BookletMain context,View v) {
		FrameLayout parentFrame = (FrameLayout) context.findViewById(Const.ROOT_ID);
		if(v.getParent() == parentFrame) {
			return "page";
		} else if(v.getParent().getParent() == parentFrame) {
			return "layer";
		}
		return "view";
	}
	/**
	 * Splits at the first "@": "stream@abc" gives {"stream","abc"}. Without an "@", or for null,
	 * the result is {"file",""}.
	 */
	public static String[] getMediaSrc(String mediaSrc) {
		String[] mediaSrcArr = new String[] {"file",""};
		if(mediaSrc != null && mediaSrc.indexOf("@") != -1) {
			mediaSrcArr[0] = mediaSrc.substring(0,mediaSrc.indexOf("@"));
			mediaSrcArr[1] = mediaSrc.substring(mediaSrc.indexOf("@")+1,mediaSrc.length());
		}
		return mediaSrcArr;
	}
	public static View getViewByTag(BookletMain context,String tag) {
		FrameLayout parentFrame = (FrameLayout) context.findViewById(Const.ROOT_ID);
		return parentFrame.findViewWithTag(tag);
	}
	/**
	 * Returns the first play, pause or stop media event in the named event group, matched
	 * case-insensitively. It returns null when the group or its list is absent, or when no such
	 * event exists.
	 */
	public static EventVo getMediaEventByEventsId(BookletMain context,String eventsId) {
		EventsVo eventsVo = context.getBooklet().getEvents(eventsId);
		if(eventsVo != null) {
			List<EventVo> eventList = eventsVo.event_list;
			if(eventList != null) {
				for(EventVo eventVo : eventList) {
					if(eventVo.tagName.equalsIgnoreCase("playMedia") ||
							eventVo.tagName.equalsIgnoreCase("pauseMedia") ||
							eventVo.tagName.equalsIgnoreCase("stopMedia")) {
						return eventVo;
					}
				}
			}
		}
		return null;
	}
	/**
	 * The root frame's first child is taken as the current page, and its tag is used as the page
	 * id. This is null when the root is missing or empty.
	 */
	public static String getCurrPageID(BookletMain context) {
		FrameLayout parentFrame = (FrameLayout) context.findViewById(Const.ROOT_ID);
		String pageId = null;
		if(parentFrame != null && parentFrame.getChildCount() > 0) {
			FrameLayout currPage = (FrameLayout) parentFrame.getChildAt(0);
			pageId = currPage.getTag().toString();
		}
		return pageId;
	}
	/**
	 * Looks only at the "booklet" player instance. It returns the song id when that instance is
	 * playing and the item at the current index exists and is a `SongDBean`; otherwise it returns
	 * null.
	 */
	public static String getCurrPlayingSongId() {
		MediaController mc = MediaController.getInstance();
		if(mc.isPlaying("booklet")) {
			InstanceParameters itp = mc.getInstanceParameters("booklet");
			List<MediaBaseDBean> medias = itp.mMediaList;
			int index = itp.mCurrIndex;
			if(medias != null && medias.size() > index) {
				if(medias.get(index) instanceof SongDBean) {
					SongDBean song = (SongDBean) medias.get(index);
					return song.SONG_ID;
				}
			}
		}
		return null;
	}
}
