/*
 * Builds a two-state switch as a ViewFlipper holding a disabled image and an enabled image,
 * wrapped in a padded FrameLayout added to the layer. The shown state is first restored by id from
 * BookletMain.mSwitchStates and then overridden by the playing-song check. Each click flips to the
 * next image, runs the matching enable or disable events and saves the new index back into that
 * shared map.
 */
package com.weldevan.hamimusic.booklet.generator;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.weldevan.hamimusic.booklet.BookletMain;
import com.weldevan.hamimusic.booklet.Utility;
import com.weldevan.hamimusic.booklet.vo.EventVo;
import com.weldevan.hamimusic.booklet.vo.SwitchVo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 负责产生开关
 * 
 */
public class SwitchGenerator {
	
	private ViewFlipper mFlipper;// 开关的实质是一个反转的View
	private SwitchVo mSwitchVo;
	private BookletMain mContext;

	public SwitchGenerator(BookletMain mContext) {
		this.mContext = mContext;
	}

	public void genSwitch(SwitchVo mSwitchVo, FrameLayout mViewGroup) {
		// Stored before the null check because the click listener and changeStateEvent read the
		// field later.
		this.mSwitchVo = mSwitchVo;
		if (null != mSwitchVo && null != mViewGroup) {
			FrameLayout.LayoutParams pt = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

			mFlipper = new ViewFlipper(mContext);

			if (!Utility.isEmpty(mSwitchVo.id)) {
				mFlipper.setTag(mSwitchVo.id);
			}
			if (!Utility.isEmpty(mSwitchVo.visibility)) {
				mFlipper.setVisibility(Utility
						.getVisibility(mSwitchVo.visibility));
			}

			// The order of adding fixes the indices the rest of the class uses: with both sources
			// given, index 0 is the disabled image and index 1 the enabled one.
			if (!Utility.isEmpty(mSwitchVo.disableSrc)) {// 背景图
				ImageView switchNoRce = new ImageView(mContext);
				switchNoRce.setBackgroundDrawable((Utility.getDrawable(
								mContext,
								mContext.getBooklet().getBookletId(), mSwitchVo.disableSrc)));
				mFlipper.addView(switchNoRce);
			}

			if (!Utility.isEmpty(mSwitchVo.enableSrc)) {// 背景图
				ImageView switchYesRce = new ImageView(mContext);
				switchYesRce.setBackgroundDrawable((Utility.getDrawable(
						mContext, mContext.getBooklet().getBookletId(),
						mSwitchVo.enableSrc)));
				mFlipper.addView(switchYesRce);
			}

			FrameLayout flayout = new FrameLayout(mContext);
			// Margins become wrapper padding, horizontal ones scaled by width density and vertical
			// ones by height density.
			flayout.setPadding(Utility.getMetricsInt(
					mSwitchVo.margin_left, mContext.getWidthDensity(), 0),
					Utility.getMetricsInt(mSwitchVo.margin_top, mContext
							.getHeightDensity(), 0), Utility
							.getMetricsInt(mSwitchVo.margin_right, mContext
									.getWidthDensity(), 0), Utility
							.getMetricsInt(mSwitchVo.margin_bottom, mContext
									.getHeightDensity(), 0));
			pt.gravity = Utility.getGravity(mSwitchVo.gravity);

			FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(Utility
					.getMetricsInt(mSwitchVo.width, mContext
							.getWidthDensity(), FrameLayout.LayoutParams.WRAP_CONTENT), Utility
					.getMetricsInt(mSwitchVo.height, mContext
							.getHeightDensity(), FrameLayout.LayoutParams.WRAP_CONTENT));
			flayout.addView(mFlipper, pp);

			// Restoring before the playing-song check lets the current playback state win over a
			// saved index.
			checkState(mSwitchVo.id);

			mFlipper.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The flip comes first so changeStateEvent and saveState see the new index.
					// With two children, showNext wraps from 1 back to 0.
					mFlipper.showNext();
					changeStateEvent();
					saveState();
				}
			});
			
			// 当前正在播放该歌曲时，按播放状态显示开关
			String currPlayingSongId = Utility.getCurrPlayingSongId();
			EventVo eventVo = Utility.getMediaEventByEventsId(mContext, mSwitchVo.onEnable);
			// If the onEnable event plays the song now playing, the switch shows its enabled
			// image; if that event pauses it, the switch shows the disabled one.
			if (null != currPlayingSongId && null != eventVo) {
				String mediaSrc = eventVo.mediaSrc;				
				if (mediaSrc.equalsIgnoreCase("player@" + currPlayingSongId)) {
					if (eventVo.tagName.equalsIgnoreCase("playMedia")) {
						mFlipper.setDisplayedChild(1);
					} else if(eventVo.tagName.equalsIgnoreCase("pauseMedia")){
						mFlipper.setDisplayedChild(0);						
					}
				} 
			}
			
			mViewGroup.addView(flayout, pt);
		}
	}

	private void saveState() {
		// The tag holds the switch id, so switches without an id are never saved or restored.
		Object obj = mFlipper.getTag();
		if (null != obj) {
			int showChild = mFlipper.getDisplayedChild();
			// The shared map is created on the first save.
			if (null == mContext.mSwitchStates) {
				mContext.mSwitchStates = new HashMap<String, Integer>();
			}
			mContext.mSwitchStates.put(obj.toString(), showChild);
		}
	}

	private void changeStateEvent() {
		if (mFlipper.getDisplayedChild() == 1) {
			if (!Utility.isEmpty(mSwitchVo.onEnable)) {
				EventsGenerator mEventsGen = new EventsGenerator(mContext);
				mEventsGen.genEvents(mSwitchVo.onEnable);
			}
		} else {
			if (!Utility.isEmpty(mSwitchVo.onDisable)) {
				EventsGenerator mEventsGen = new EventsGenerator(mContext);
				mEventsGen.genEvents(mSwitchVo.onDisable);
			}
		}
	}

	private void checkState(String id) {
		Map.Entry<String, Integer> switchEntry = getSwitchStates(id);
		if (null != switchEntry) {
			int position = switchEntry.getValue();
			mFlipper.setDisplayedChild(position);
		}
	}

	/**
	 * Ids are matched ignoring case, which needs a full scan instead of a map lookup. Returns null
	 * for an empty id, a map not yet created, or no match.
	 */
	private Map.Entry<String, Integer> getSwitchStates(String id) {
		if (!Utility.isEmpty(id)) {
			if (null != mContext.mSwitchStates) {
				Set<Map.Entry<String, Integer>> switchStates = mContext.mSwitchStates
						.entrySet();
				Iterator<Map.Entry<String, Integer>> iterator = switchStates
						.iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Integer> entry = iterator
							.next();
					if (entry.getKey().equalsIgnoreCase(id)) {
						return entry;
					}
				}
			}
		}

		return null;
	}
}
