/*
 * Builds one clickable image for a booklet page from an ImageButtonVo: an ImageView inside its own
 * FrameLayout, whose padding carries the button's margins, added to the caller's layer. Visibility
 * is set in three passes, and each pass can override the one before it: the value object's own
 * setting, then the shared list from BookletMain, then the current playing song. A touch listener
 * swaps in the pressed image and forwards touches to BookletMain. A click listener runs the
 * onClick events through EventsGenerator. Both listeners read this object's fields when they fire,
 * so each generator should build a single button.
 */
package com.weldevan.hamimusic.booklet.generator;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weldevan.hamimusic.booklet.BookletMain;
import com.weldevan.hamimusic.booklet.Utility;
import com.weldevan.hamimusic.booklet.vo.EventVo;
import com.weldevan.hamimusic.booklet.vo.ImageButtonVo;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 负责ImageButton的产生
 * 
 */
public class ImageButtonGenerator {

	/**
	 * Replaced on every genImageButton call and read by the click listener at click time, so a
	 * second call on the same generator would redirect the first button's click.
	 */
	private ImageButtonVo mImageButtonVo;
	private ImageView mImageView;
	private BookletMain mContext;
	/**
	 * Pressed and normal backgrounds are kept as fields so the touch listener can swap between
	 * them. mSrc stays null when no src is given, so releasing the button then clears the
	 * background.
	 */
	private Drawable mPressSrc;
	private Drawable mSrc;

	public ImageButtonGenerator(BookletMain contexts) {
		this.mContext = contexts;
	}

	/**
	 * 
	 * @param mImageButtonVo
	 * @param mViewGroup
	 *            ImageButton 显示的容器
	 */
	public void genImageButton(ImageButtonVo mImageButtonVo,
			FrameLayout mViewGroup) {

		if (null != mImageButtonVo && null != mViewGroup) {
			this.mImageButtonVo = mImageButtonVo;
			mImageView = new ImageView(mContext);

			FrameLayout.LayoutParams pt = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);//ImageView外层Layout的参数
			if (!Utility.isEmpty(mImageButtonVo.id)) {
				mImageView.setTag(mImageButtonVo.id);
			}

			if (!Utility.isEmpty(mImageButtonVo.src)) {
				mSrc = Utility.getDrawable(mContext, mContext
						.getBooklet().getBookletId(), mImageButtonVo.src);
				mImageView.setBackgroundDrawable(mSrc);
			}

			if (!Utility.isEmpty(mImageButtonVo.visibility)) {
				mImageView.setVisibility(Utility
						.getVisibility(mImageButtonVo.visibility));
			}// 如果可见性有设置，则根据可见性设置

			Map<String, String> visibilityList = BookletMain
					.getVisibilityListInstance();
			// This pass runs after the value object's own visibility, so a matching entry here
			// overrides it. Ids are compared ignoring case.
			if (visibilityList != null) {//如果visibilityList包含该View，则按其中第一个匹配的记录设置可见性
				Set<String> viewIds = visibilityList.keySet();
				Iterator<String> idIterator = viewIds.iterator();
				while (idIterator.hasNext()) {
					String id = idIterator.next();
					String visibility = visibilityList.get(id);
					if (id.equalsIgnoreCase(mImageButtonVo.id)) {
						mImageView.setVisibility(Utility.getVisibility(visibility));
						break;
					}
				}
			}
			
			// 当前正在播放该歌曲时，隐藏其播放按钮、显示其暂停按钮
			String currPlayingSongId = Utility.getCurrPlayingSongId();
			EventVo eventVo = Utility.getMediaEventByEventsId(mContext, mImageButtonVo.onClick);
			// Visibility changes only when the click event targets the playing song, for example
			// mediaSrc "player@42" while song 42 plays. In that case a play button is hidden and a
			// pause button is forced visible, overriding both earlier passes.
			if (null != currPlayingSongId && null != eventVo) {
				String mediaSrc = eventVo.mediaSrc;				
				if (mediaSrc.equalsIgnoreCase("player@" + currPlayingSongId)) {
					if (eventVo.tagName.equalsIgnoreCase("playMedia")) {
						mImageView.setVisibility(View.GONE);
					} else if(eventVo.tagName.equalsIgnoreCase("pauseMedia")){
						mImageView.setVisibility(View.VISIBLE);							
					}
				} 
			}
			
			pt.gravity = Utility.getGravity(mImageButtonVo.gravity);

			FrameLayout flayout = new FrameLayout(mContext);
			// Margins become padding on the wrapper. Horizontal margins are scaled by the width
			// density and vertical ones by the height density, with 0 as the fallback.
			flayout.setPadding(Utility.getMetricsInt(
					mImageButtonVo.margin_left, mContext.getWidthDensity(), 0),
					Utility.getMetricsInt(mImageButtonVo.margin_top, mContext
							.getHeightDensity(), 0), Utility
							.getMetricsInt(mImageButtonVo.margin_right, mContext
									.getWidthDensity(), 0), Utility
							.getMetricsInt(mImageButtonVo.margin_bottom, mContext
									.getHeightDensity(), 0));

			// WRAP_CONTENT is passed to getMetricsInt as the fallback for width and height.
			FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(Utility
					.getMetricsInt(mImageButtonVo.width, mContext
							.getWidthDensity(), FrameLayout.LayoutParams.WRAP_CONTENT), Utility
					.getMetricsInt(mImageButtonVo.height, mContext
							.getHeightDensity(), FrameLayout.LayoutParams.WRAP_CONTENT));

			mPressSrc = Utility.getDrawable(mContext,
					mContext.getBookletId(),
					mImageButtonVo.onPressSrc);

			// Returning false lets the View's own handling run, and that handling fires the click
			// listener on release. Only when BookletMain consumes ACTION_UP does this return true,
			// and then no click happens.
			mImageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (null != mPressSrc) {
							mImageView.setBackgroundDrawable(mPressSrc);
						}
						mContext.onTouchEvent(event);
						break;
					case MotionEvent.ACTION_MOVE:
						mContext.onTouchEvent(event);
						break;
					// Cancel and up both put back the normal image; without this the pressed image
					// would stay after the finger leaves.
					case MotionEvent.ACTION_CANCEL:
						if (null != mPressSrc) {
							mImageView.setBackgroundDrawable(mSrc);
						}
						mContext.onTouchEvent(event);
						break;
					case MotionEvent.ACTION_UP:
						if (null != mPressSrc) {
							mImageView.setBackgroundDrawable(mSrc);
						}
						if (mContext.onTouchEvent(event)) {
							return true;
						}
					}
					return false;
				}
			});
			mImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!Utility.isEmpty(ImageButtonGenerator.this.mImageButtonVo.onClick)) { 
						EventsGenerator mEventsGen = new EventsGenerator(
								mContext);
						mEventsGen.genEvents(ImageButtonGenerator.this.mImageButtonVo.onClick);
					}
				}
			});
			flayout.addView(mImageView, pp);
			mViewGroup.addView(flayout, pt);
		}
	}
}
