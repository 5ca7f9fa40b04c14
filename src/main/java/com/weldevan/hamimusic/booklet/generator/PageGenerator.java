/*
 * Builds one booklet page into the activity. It loads the page data through BookletMain; on the
 * first page it also configures the window and installs a root FrameLayout. It then stacks a new
 * full-size container for the page on that root and fills it through LayerGenerator. Afterwards it
 * installs a fling detector for the page's slide events, registers the back-key event id and runs
 * the page's load events. Scale factors for later layout are computed here against a 480 by 320
 * design size.
 */
package com.weldevan.hamimusic.booklet.generator;

import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.weldevan.hamimusic.booklet.BookletMain;
import com.weldevan.hamimusic.booklet.Const;
import com.weldevan.hamimusic.booklet.Utility;
import com.weldevan.hamimusic.booklet.vo.PageVo;

/**
 * 负责page的逻辑
 * 
 * 
 */
public class PageGenerator {
	private BookletMain mContext;
	/**
	 * Set by genPage and read later by the fling listener, so calling genPage again on the same
	 * generator changes which page's slide events fire.
	 */
	private PageVo mPageVo;

	public PageGenerator(BookletMain mContext) {
		this.mContext = mContext;
	}

	/**
	 * 生成页面，包括，该页面上图片、按钮、文字的生成,前提是子页有数据，并且SDCard也存在
	 * @param pageFileName
	 * @param isFirst
	 */
	public void genPage(String pageFileName, boolean isFirst) {
		// Nothing is built and the gesture detector is left unchanged when there is no booklet or
		// the SD card check fails.
		if (null != mContext.getBooklet() && Utility.checkSDCard(mContext)) {
			mPageVo = mContext.addPage(pageFileName);
			if (null != mPageVo) {
				// Window features must be requested before setContentView, so titleBar runs first.
				// The root with Const.ROOT_ID is created only here; every later page is added on
				// top of it.
				if (isFirst) {
					titleBar();
					orientation();
					FrameLayout frameLayout = new FrameLayout(mContext);
					frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
					frameLayout.setId(Const.ROOT_ID);
					mContext.setContentView(frameLayout);
				}
				
				FrameLayout frameLayout = (FrameLayout) mContext.findViewById(Const.ROOT_ID);
				FrameLayout pFrameLayout = new FrameLayout(mContext);
				FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
				frameLayout.addView(pFrameLayout, fParams);

				if (!Utility.isEmpty(mPageVo.id)) {
					pFrameLayout.setTag(mPageVo.id);
				}

				if (!Utility.isEmpty(mPageVo.visibility)) {
					pFrameLayout.setVisibility(Utility
							.getVisibility(mPageVo.visibility));
				}
				
				LayerGenerator layGen = new LayerGenerator(mContext);
				layGen.genLayer(mPageVo, pFrameLayout);

				slide(pFrameLayout);
				mContext.setKeyBackEventId(mPageVo.backKeyEvent);
				onLoadEvent(pFrameLayout);
			} else {
				// A listener with no overrides makes flings do nothing when the page could not be
				// loaded.
				mContext.setGesture(new GestureDetector(mContext,
						new GestureDetector.SimpleOnGestureListener()));
			}
		}
	}
	
	/**
	 * page上的事件
	 * 
	 * @param obj
	 */
	private void onLoadEvent(Object obj) {
		if (!Utility.isEmpty(mPageVo.onLoadEvent)) {
			EventsGenerator ev = new EventsGenerator(mContext);
			ev.genEvents(mPageVo.onLoadEvent);
		} 
	}

	/**
	 * 设置标题栏与全屏
	 */
	private void titleBar() {
		// Both branches set fullscreen. Only the value "false" also removes the title bar;
		// otherwise the page label becomes the title.
		if (Utility.isEquals(mPageVo.titleBar, "false")) {
			mContext.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (null != mPageVo.label) {
				mContext.setTitle(mPageVo.label);
			}
		}
	}

	private void orientation() {
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		int width = mDisplayMetrics.widthPixels;
		int height = mDisplayMetrics.heightPixels;

		mContext.setDensity(mDisplayMetrics.density);
		// Densities scale design units to pixels: landscape expects 480 wide by 320 high, and
		// portrait 320 by 480. The longer screen side is matched to the longer design side even if
		// the display still reports the other orientation. Example: an 800x480 display in
		// landscape gives width density 800/480 ≈ 1.67 and height density 480/320 = 1.5; reported
		// as 480x800, it gives the same values.
		if (Utility.isEquals(mPageVo.orientation, "land")) {
			mContext
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			if (width > height) {
				mContext
						.setWidthDensity((float) width / 480.0F);
				mContext
						.setHeightDensity((float) height / 320.0F);
			} else {
				mContext
						.setWidthDensity((float) height / 480.0F);
				mContext
						.setHeightDensity((float) width / 320.0F);
			}
		} else {
			mContext
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (height > width) {
				mContext
						.setWidthDensity((float) width / 320.0F);
				mContext
						.setHeightDensity((float) height / 480.0F);
			} else {
				mContext
						.setWidthDensity((float) height / 320.0F);
				mContext
						.setHeightDensity((float) width / 480.0F);
			}
		}
	}

	/**
	 * 滑动处理
	 * 
	 * @param obj
	 */
	private void slide(Object obj) {
		GestureDetector.SimpleOnGestureListener simpler = new GestureDetector.SimpleOnGestureListener() {
			public boolean onFling(MotionEvent e1, MotionEvent e2,
								   float velocityX, float velocityY) {
				if (e1 == null || e2 == null) {
					return false;
				}

				// The axis with the larger travel decides the direction; equal travel falls
				// through to return false.
				int dx = ((int) Math.abs(e1.getX() - e2.getX()));
				int dy = ((int) Math.abs(e1.getY() - e2.getY()));
				if (dx > dy) {
					// on left or right gesture
					if (Math.abs(velocityX) > Const.MIN_VX) {
						// A fast enough fling is consumed even when its distance does not exceed
						// the minimum, and in that case no event runs.
						if (dx > Const.MIN_DX) {
							// Positive velocity means the finger moved right, which runs
							// slideRight.
							if (velocityX > 0.0) {
								EventsGenerator mEventsGen = new EventsGenerator(
										mContext);
								mEventsGen.genEvents(mPageVo.slideRight);
							} else {
								EventsGenerator mEventsGen = new EventsGenerator(
										mContext);
								mEventsGen.genEvents(mPageVo.slideLeft);
							}
						}
						return true;
					}
				} else {
					if (dx < dy) {
						// on up or down gesture
						if (Math.abs(velocityY) > Const.MIN_VY) {
							if (dy > Const.MIN_DY) {
								if (velocityY > 0.0) {
									EventsGenerator mEventsGen = new EventsGenerator(
											mContext);
									mEventsGen.genEvents(mPageVo.slideDown);
								} else {
									EventsGenerator mEventsGen = new EventsGenerator(
											mContext);
									mEventsGen.genEvents(mPageVo.slideUp);
								}
							}
							return true;
						}

					}
				}
				return false;
			}
		};

		// Replaces the activity's detector, so only the slides of the most recently built page are
		// active.
		mContext.setGesture(new GestureDetector(mContext, simpler));
	}
}
