/*
 * Shows one shared bottom banner with a spinner, a single line of message text and a close icon,
 * and tracks pending messages per screen. getInstance keeps one instance and records the latest
 * Context. The simple class name of that Context keys a static map from screen to its message
 * list. issue shows a message and adds it to the current screen's list. dismiss removes a message
 * and then either shows the newest remaining one or hides the banner. updateVisibility shows or
 * hides the banner depending on whether the current screen still has messages; every method reads
 * the static mContext, so getInstance must be called with the current screen's Context first for
 * these calls to act on that screen's list.
 */
package com.weldevan.hamimusic.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotifyView extends RelativeLayout {
	/**
	 * Sizes in dp are multiplied by HamiMusic.DISPLAY_METRICS.density and truncated to int pixels;
	 * at density 1.5 the 50 dp banner becomes 75 px and the 35 dp spinner 52 px (52.5 truncated).
	 */
	final static int LAYOUT_HEIGHT_DP     = 50;
	final static int PROGRESS_SIZE_DP     = 35;
	final static int PROGRESS_MARGINLEFT_DP = 10;
	final static int PROGRESS_MARGINBOTTOM_DP = 6;
	final static int TEXT_MARGIN_DP       = 10;
	final static int TEXT_SIZE_SP         = 16;
	final static int CLOSE_SIZE_DP        = 25;
	final static int CLOSE_MARGINRIGHT_DP = 10;
	final static int CLOSE_MARGINBOTTOM_DP = 12;
	
	static NotifyView mNotifyView = null;
	public static Context mContext = null;
	/**
	 * Maps a Context's simple class name to its messages in the order issued; a key exists only
	 * while its list is non-empty, because dismiss and the click handler remove it, so containsKey
	 * also serves as the has-messages test.
	 */
	private static Map<String, List<String>> mNotificationStringMap = new HashMap<String, List<String>>();
	public RelativeLayout mNotificationLayout     = null;
	public RelativeLayout mNotificationParentLayout     = null;
	public List<String> mTextList = new ArrayList<String>();
	
	public final static String INIT_MEDIA_FROMDB       = "initMediaFromDB";
	public final static String INIT_RBT_FROMDB         = "initRBTFromDB";
	public final static String INIT_USERDATA_FROMDB    = "initUserDataFromDB";
	public final static String INIT_USERSHARE_FROMDB   = "initUserShareFromDB";
	public final static String INIT_USERSTATUS_FROMDB  = "initUserstatusFromDB";
	public final static String INIT_SINGERSTATUS_FROMDB   = "initSingerStatusFromDB";

	/**
	 * Creates the instance on the first call and reuses it afterwards; mContext is overwritten on
	 * every call, so later calls switch which screen's list the other methods use, while the child
	 * views stay built from the first Context.
	 */
	public static NotifyView getInstance(Context context) {
		if(mNotifyView == null) {
			mNotifyView = new NotifyView(context);
		}
		mContext = context;
		return  mNotifyView;
	}
	
	public NotifyView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Detaches the banner from its current parent before showing it, since an Android View can
	 * have only one parent; when the screen has no messages it is only hidden and stays attached.
	 */
	public void updateVisibility() {
		if(mNotificationStringMap.containsKey(mContext.getClass().getSimpleName())) {
			mNotifyView.removeFromParent();
			mNotifyView.setVisibility(RelativeLayout.VISIBLE);
		} else {
			mNotifyView.setVisibility(RelativeLayout.GONE);
		}
	}
	
	public void hide() {
		mNotifyView.setVisibility(RelativeLayout.GONE);	
	}
	
	/**
	 * The text is replaced before the list is updated, so a message already in the list is shown
	 * again without being added twice; bringToFront raises the banner above its siblings in
	 * whatever parent holds it.
	 */
	public void issue(String textString) {
		TextView textView = (TextView)mNotificationLayout.findViewWithTag("textView");
		textView.setText(textString);
	
		if (!mNotificationStringMap.containsKey(mContext.getClass().getSimpleName())) {
			List<String> mTextList = new ArrayList<String>();
			mTextList.add(textString);
			mNotificationStringMap.put(mContext.getClass().getSimpleName(), mTextList);
		} else {
			List<String> mTextList = mNotificationStringMap.get(mContext.getClass().getSimpleName());
			if (!mTextList.contains(textString)) {
				mTextList.add(textString);
			}
			mNotificationStringMap.put(mContext.getClass().getSimpleName(), mTextList);
		}

		if (mNotificationStringMap.containsKey(mContext.getClass().getSimpleName())) {
			mNotifyView.setVisibility(RelativeLayout.VISIBLE);	
		} else {
			mNotifyView.setVisibility(RelativeLayout.GONE);	
		}
		bringToFront();
	}
	
	/**
	 * Does nothing if the screen has no list or the text is not in it; otherwise the newest
	 * remaining entry is shown, e.g. dismissing C from [A, B, C] shows B, while dismissing B shows
	 * C.
	 */
	public void dismiss(String textString) {
		if (mNotificationStringMap.containsKey(mContext.getClass().getSimpleName())) {
			List<String> mTextList = mNotificationStringMap.get(mContext.getClass().getSimpleName());
			if (mTextList.contains(textString)) {
				mTextList.remove(textString);
				// Dropping the key with the last message lets updateVisibility keep the banner hidden
				// on this screen.
				if(mTextList.size() == 0 ) {
					mNotifyView.setVisibility(RelativeLayout.GONE);	
					mNotificationStringMap.remove(mContext.getClass().getSimpleName());
				} else {
					TextView textView = (TextView)mNotificationLayout.findViewWithTag("textView");
					textView.setText(mTextList.get(mTextList.size() -1 ));
				}
			}
		}
	}

	private void init (Context context) {
		if(mNotificationParentLayout == null) {
			mNotificationParentLayout = new RelativeLayout(context);
		}
		
		if(mNotificationLayout == null) {
			mNotificationLayout = new RelativeLayout(context);
			mNotificationLayout.setBackgroundResource(R.drawable.alart_bg);
			
			TextView textView = new TextView(context);
			textView.setTextSize(TEXT_SIZE_SP);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(Color.WHITE);
			// issue and dismiss find this TextView through this tag rather than through a held
			// reference.
			textView.setTag("textView");
			textView.setSingleLine(true);
			// Long messages stay on one line and lose characters from the middle, keeping both the
			// start and the end visible.
			textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
	
			//Progress
			LayoutParams addMusicProgressLayoutParams = new LayoutParams((int) (PROGRESS_SIZE_DP  * HamiMusic.DISPLAY_METRICS.density), (int) (PROGRESS_SIZE_DP  * HamiMusic.DISPLAY_METRICS.density));
			ProgressBar addMusicProgress = new ProgressBar(context);
			// Explicit ids let the text view's LEFT_OF and RIGHT_OF rules refer to the spinner and
			// the close icon, so the text stretches between them with 10 dp margins on each side.
			addMusicProgress.setId(10000);
			addMusicProgressLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			addMusicProgressLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			addMusicProgressLayoutParams.bottomMargin = (int)(PROGRESS_MARGINBOTTOM_DP * HamiMusic.DISPLAY_METRICS.density);
			addMusicProgressLayoutParams.leftMargin = (int)(PROGRESS_MARGINLEFT_DP * HamiMusic.DISPLAY_METRICS.density);
			mNotificationLayout.addView(addMusicProgress, addMusicProgressLayoutParams);	
			
			//Close 
			LayoutParams closeLayoutParams = new LayoutParams((int) (CLOSE_SIZE_DP  * HamiMusic.DISPLAY_METRICS.density), (int) (CLOSE_SIZE_DP  * HamiMusic.DISPLAY_METRICS.density));
			ImageView closeImageView = new ImageView(context);
			closeImageView.setId(20000);
			closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			closeLayoutParams.bottomMargin = (int)(CLOSE_MARGINBOTTOM_DP * HamiMusic.DISPLAY_METRICS.density);
			closeLayoutParams.rightMargin = (int)(CLOSE_MARGINRIGHT_DP * HamiMusic.DISPLAY_METRICS.density);
			closeImageView.setImageResource(R.drawable.b02_close);
			mNotificationLayout.addView(closeImageView, closeLayoutParams);	
			
			//TextView
			LayoutParams textLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			textLayoutParams.addRule(RelativeLayout.LEFT_OF, closeImageView.getId());
			textLayoutParams.addRule(RelativeLayout.RIGHT_OF, addMusicProgress.getId());
			textLayoutParams.leftMargin = (int)(TEXT_MARGIN_DP * HamiMusic.DISPLAY_METRICS.density);
			textLayoutParams.rightMargin = (int)(TEXT_MARGIN_DP * HamiMusic.DISPLAY_METRICS.density);
			mNotificationLayout.addView(textView, textLayoutParams);	
			
			//NotificationLayout: fixed height, aligned to the parent bottom
			LayoutParams notificationLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			notificationLayoutParams.height = (int)(LAYOUT_HEIGHT_DP * HamiMusic.DISPLAY_METRICS.density);
			notificationLayoutParams.width = LayoutParams.FILL_PARENT;
			notificationLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mNotificationLayout.setLayoutParams(notificationLayoutParams);
			
			//NotificationParentLayout: fills its container
			LayoutParams parentParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			mNotificationParentLayout.setLayoutParams(parentParams);
			mNotificationParentLayout.addView(mNotificationLayout);
			
			addView(mNotificationParentLayout);

			// Tapping anywhere on the banner, not only the close icon, hides it and drops every
			// message queued for the current screen, unlike dismiss, which removes just one.
			mNotificationLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mNotifyView.setVisibility(RelativeLayout.GONE);
					mNotificationStringMap.remove(mContext.getClass().getSimpleName());
				}
			});
		}
		
	}

	/**
	 * Acts on the shared instance rather than on this; the two are the same object when the view
	 * was obtained through getInstance.
	 */
	public void removeFromParent() {
		ViewParent parent = mNotifyView.getParent();
		if(parent != null) {
			((ViewGroup)parent).removeView(mNotifyView);
		}
	}
}
