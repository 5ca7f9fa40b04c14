/*
 * Plays a scripted mix of translate, rotate, scale and alpha effects on a page, a layer or a
 * single view, with each effect running in its own time window inside one Android Animation. The
 * constructor reads an AnimationEffectVo into per-effect fields through genAnimParams. It then
 * sets the total duration to the latest window end, and takes repeat and fill settings from the
 * same vo. On every frame, applyTransformation turns the interpolated time into elapsed
 * milliseconds and applies translate, rotate and scale to the frame matrix in that order, so the
 * rotate and scale pivots are shifted by the translate offset kept in mTransX and mTransY. Alpha
 * is not put in the matrix; it is written straight onto the backgrounds and text colours of the
 * first child of each collected FrameLayout.
 */
package com.weldevan.hamimusic.booklet;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weldevan.hamimusic.booklet.vo.AnimationEffectVo;

import java.util.Arrays;
import java.util.List;

/**
 * 自定义动画 <br>
 * 1. 支持 透明度alpha打渐 2. 支持平移translate 3. 支持缩放scale 4. 支持旋转 rotate
 * 
 */
public class CustomAnimation extends Animation {

	/**
	 * Guards the one-time measurement of mRect on the first frame. After that the bounds are
	 * reused, so layout changes made later are not picked up.
	 */
	private boolean isFirst = true;

	// alpha 从mFromAlpha到mToAlpha
	private int mAlphaDuration;
	/**
	 * Every effect's start offset and duration are milliseconds on the same timeline as mDuring.
	 * An effect is active only while mDuring lies between its offset and its offset plus duration,
	 * both ends included.
	 */
	private int mAlphaStartOffset;
	private float mFromAlpha;
	private float mToAlpha;
	private boolean isAlpha; // 是否有alpha effect

	// translate 从相对位置mFromXDelta,mFromYDelta到mToXDelta,mToYDelta
	private int mTransDuration;
	private int mTransStartOffset;
	/**
	 * Deltas are pixels, already multiplied by the width or height density in genAnimParams.
	 */
	private int mFromXDelta;
	private int mFromYDelta;
	private int mToXDelta;
	private int mToYDelta;
	private boolean isTranslate; // 是否有translate effect

	// scale 从mFromXScale,mFromYScale放大到mToXScale,mToYScale，限定XYpivot
	private int mScaleDuration;
	private int mScaleStartOffset;
	private float mFromXScale;
	private float mFromYScale;
	private float mToXScale;
	private float mToYScale;
	private boolean isScale; // 是否有scale effect

	// rotate，限定XYpivot
	private int mRotateDuration;
	private int mRotateStartOffset;
	private float mFromDegrees;
	private float mToDegrees;
	private boolean isRotate; // 是否有rotate effect

	private AnimationEffectVo mVo; // 动画数据实体
	private String mTagName; // 界层、对象名称标识
	/**
	 * Factors applied to the vo's delta values, the width one for X and the height one for Y.
	 */
	private float mWidthDensity;
	private float mHeightDensity;
	private float mDuring; // 动画已经持续的时长
	/**
	 * Used only to place pivots for the "layer" tag.
	 */
	private Rect mRect; // 层中所有View包含的矩形大小和位置

	private List<FrameLayout> mViewFrames; // 层中所有FrameLayout里的view结合
	/**
	 * Holds the last translate offset computed by applyTranslate, and keeps that value outside the
	 * translate window (it is 0 before any). It is added to every rotate and scale pivot so the
	 * pivot follows the moved content.
	 */
	private float mTransX;
	private float mTransY;

	private View mView; // view/layout/page

	/**
	 * genAnimParams must fill the durations and offsets before getMaxDurationMillis reads them.
	 * The repeat count falls back to 0 and fillAfter to false when the vo gives no value.
	 */
	public CustomAnimation(View view, AnimationEffectVo vo, String name, float widthDensity, float heightDensity) {
		mView = view;
		mViewFrames = Utility.getAllViewsFrameLayout(mView);
		mVo = vo;
		mTagName = name;
		mWidthDensity = widthDensity;
		mHeightDensity = heightDensity;

		genAnimParams();

		long duration = getMaxDurationMillis();
		setDuration(duration);
		setRepeatCount(Utility.getInt(vo.repeatCount, 0)); // 重复次数
		setRepeatMode(Utility.getAnimRepeatMode(vo.repeatMode)); // 重复模式：从头1，从尾2
		setFillAfter(Utility.getBoolean(vo.fillAfter, false)); // 动画结束要不要回到初始状态
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		Matrix matrix = t.getMatrix();

		if (isFirst) {
			// The rect is taken on the first frame rather than in the constructor, so it reads the
			// frame positions as they stand when the animation starts running.
			mRect = getViewRect(mViewFrames); // 层中所有对象组成的矩形
			isFirst = false; // 获得层的大小和左边信息
		}

		// Gives elapsed milliseconds on the effects' timeline: with a duration of 2000 and an
		// interpolated time of 0.5, mDuring is 1000.
		mDuring = getDuration() * interpolatedTime; // 确定现在播放到哪里

		// 执行所有的translate\scale\rotate\alpha
		applyTranslate(matrix);
		// Rotate and scale run after applyTranslate has refreshed mTransX and mTransY, because
		// both add those values to their pivots.
		applyRotate(matrix);
		applyScale(matrix);
		applyAlpha();
	}

	/**
	 * 旋转
	 * 
	 * @param matrix
	 */
	private void applyRotate(Matrix matrix) {
		// Degrees change linearly across the window. For 0 to 90 over 1000 ms starting at offset
		// 500, mDuring 800 gives 0 + (90/1000)*(800-500) = 27, truncated to int. The pivot's
		// origin and size depend on the tag: the whole view for "page", the layer rect shifted by
		// the view's position for "layer", and the FrameLayout's first child for "view". Any other
		// tag name applies no rotation.
		if (isRotate) { // 判断有没有rotate
			if (mDuring >= mRotateStartOffset && mDuring <= (mRotateDuration + mRotateStartOffset)) { // 确定是否在时间内
				if (mTagName.equals("page")) {
					int degrees = (int) (mFromDegrees + ((mToDegrees - mFromDegrees) / mRotateDuration)
						* (mDuring - mRotateStartOffset));
					float x = Utility.getRelativePosition(mVo.rotatePivotX, 0, mView.getWidth()) + mTransX;
					float y = Utility.getRelativePosition(mVo.rotatePivotY, 0, mView.getHeight()) + mTransY;
					matrix.postRotate(degrees, x, y);
				} else if (mTagName.equals("layer")) {
					int degrees = (int) (mFromDegrees + ((mToDegrees - mFromDegrees) / mRotateDuration)
						* (mDuring - mRotateStartOffset));
					float x = Utility.getRelativePosition(mVo.rotatePivotX, mView.getLeft() + mRect.left, mRect.width())
						+ mTransX;
					float y = Utility.getRelativePosition(mVo.rotatePivotY, mView.getTop() + mRect.top, mRect.height())
						+ mTransY;
					matrix.postRotate(degrees, x, y);
				} else if (mTagName.equals("view")) {
					int degrees = (int) (mFromDegrees + ((mToDegrees - mFromDegrees) / mRotateDuration)
						* (mDuring - mRotateStartOffset));
					// The "view" case requires mView to be a FrameLayout that has at least one
					// child; otherwise the cast or the getChildAt result fails.
					float x = Utility.getRelativePosition(mVo.rotatePivotX, ((FrameLayout) mView).getChildAt(0)
							.getLeft(), ((FrameLayout) mView).getChildAt(0).getWidth())
						+ mTransX;
					float y = Utility.getRelativePosition(mVo.rotatePivotY, ((FrameLayout) mView).getChildAt(0).getTop(),
						((FrameLayout) mView).getChildAt(0).getHeight())
						+ mTransY;
					matrix.postRotate(degrees, x, y);
				}
			}
		}
	}

	/**
	 * 放大缩小
	 * 
	 * @param matrix
	 */
	private void applyScale(Matrix matrix) {
		// Each axis is interpolated linearly: for 1 to 2 over 1000 ms at offset 500, mDuring 1000
		// gives 1 + (1/1000)*500 = 1.5. Pivots are chosen per tag in the same way as in
		// applyRotate, and any other tag applies no scaling.
		if (isScale) { // 判断有没有scale
			if (mDuring >= mScaleStartOffset && mDuring <= (mScaleDuration + mScaleStartOffset)) { // 确定是否在时间内
				if (mTagName.equals("page")) {
					float scalex = mFromXScale + ((mToXScale - mFromXScale) / mScaleDuration)
						* (mDuring - mScaleStartOffset);
					float scaley = mFromYScale + ((mToYScale - mFromYScale) / mScaleDuration)
						* (mDuring - mScaleStartOffset);
					float x = Utility.getRelativePosition(mVo.scalePivotX, 0, mView.getWidth()) + mTransX;
					float y = Utility.getRelativePosition(mVo.scalePivotY, 0, mView.getHeight()) + mTransY;
					matrix.postScale(scalex, scaley, x, y);
				} else if (mTagName.equals("layer")) {
					float scalex = mFromXScale + ((mToXScale - mFromXScale) / mScaleDuration)
						* (mDuring - mScaleStartOffset);
					float scaley = mFromYScale + ((mToYScale - mFromYScale) / mScaleDuration)
						* (mDuring - mScaleStartOffset);
					float x = Utility.getRelativePosition(mVo.scalePivotX, mView.getLeft() + mRect.left, mRect.width())
						+ mTransX;
					float y = Utility.getRelativePosition(mVo.scalePivotY, mView.getTop() + mRect.top, mRect.height())
						+ mTransY;
					matrix.postScale(scalex, scaley, x, y);
				} else if (mTagName.equals("view")) {
					float scalex = mFromXScale + ((mToXScale - mFromXScale) / mScaleDuration)
						* (mDuring - mScaleStartOffset);
					float scaley = mFromYScale + ((mToYScale - mFromYScale) / mScaleDuration)
						* (mDuring - mScaleStartOffset);
					float x = Utility.getRelativePosition(mVo.scalePivotX, ((FrameLayout) mView).getChildAt(0)
							.getLeft(), ((FrameLayout) mView).getChildAt(0).getWidth())
						+ mTransX;
					float y = Utility.getRelativePosition(mVo.scalePivotY, ((FrameLayout) mView).getChildAt(0).getTop(),
						((FrameLayout) mView).getChildAt(0).getHeight())
						+ mTransY;
					matrix.postScale(scalex, scaley, x, y);
				}
			}
		}
	}

	/**
	 * 位移
	 * 
	 * @param matrix
	 */
	private void applyTranslate(Matrix matrix) {
		if (isTranslate) { // 判断有没有平移
			if (mDuring >= mTransStartOffset && mDuring <= (mTransDuration + mTransStartOffset)) { // 确定是否在时间内
				// The cast to float comes before the division so the per-millisecond step is not
				// truncated. For 0 to 100 px over 1000 ms, integer division would give 0; with the
				// cast, mDuring 400 at offset 0 gives 40.
				mTransX = mFromXDelta + (((float) (mToXDelta - mFromXDelta)) / mTransDuration)
					* (mDuring - mTransStartOffset); // 左边变化量
				mTransY = mFromYDelta + (((float) (mToYDelta - mFromYDelta)) / mTransDuration)
					* (mDuring - mTransStartOffset); // 上边变化量
				matrix.postTranslate(mTransX, mTransY);
			}
		}
	}

	/**
	 * 渐变
	 */
	private void applyAlpha() {
		// Alpha runs from mFromAlpha toward mToAlpha and is truncated to int for Drawable.setAlpha
		// and Color.argb, which use 0 to 255. For 255 to 0 over 1000 ms, 250 ms in gives 255 -
		// 0.255*250 = 191.25, so 191.
		if (isAlpha) { // 判断有没有渐变
			if (mDuring >= mAlphaStartOffset && mDuring <= (mAlphaDuration + mAlphaStartOffset)) { // 确定是否在时间内
				if (mViewFrames == null) {
					return;
				}
				for (FrameLayout frame : mViewFrames) { // 遍历所有的FrameLayout里的view
					// Frames that are null or have no children are skipped, because only child 0
					// of each frame is faded.
					if (frame == null || frame.getChildCount() == 0) {
						continue;
					}

					View view = frame.getChildAt(0);

					int alpha = (int) (mFromAlpha - ((mFromAlpha - mToAlpha) / mAlphaDuration)
						* (mDuring - mAlphaStartOffset));
					Drawable d = null;
					// For a ViewFlipper, only the background of the child currently shown fades. A
					// TextView keeps the RGB of its paint colour and takes the new alpha, and its
					// background fades as well.
					if (view instanceof ViewFlipper) {
						ViewFlipper vf = (ViewFlipper) view;
						d = vf.getCurrentView().getBackground();
					} else if (view instanceof TextView) {
						TextView tv = (TextView) view;
						int color = tv.getPaint().getColor();
						tv.setTextColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
						d = view.getBackground();
					} else {
						d = view.getBackground();
					}
					// The redraw request is made only when a background drawable exists. A
					// TextView without a background still updates its colour through setTextColor.
					if (d != null) {
						d.setAlpha(alpha);
						view.postInvalidate();
					}
				}
			}
		}
	}

	/**
	 * 获取所有动画持续时间的最长时间
	 * 
	 * @return
	 */
	private long getMaxDurationMillis() {
		// Each entry is one effect's end time, its offset plus its duration; sorting ascending
		// puts the latest one last. With alpha ending at 1000 and translate at 500 + 1000, the
		// animation lasts 1500 ms.
		int[] lis = new int[] { mAlphaDuration + mAlphaStartOffset, mTransDuration + mTransStartOffset,
			mRotateDuration + mRotateStartOffset, mScaleDuration + mScaleStartOffset };
		Arrays.sort(lis);
		return lis[lis.length - 1];
	}

	/**
	 * Parses every vo field with a fallback: deltas, alpha, degrees, durations and offsets default
	 * to 0, and scales default to 1. Each isX flag turns on when any of that effect's from/to
	 * fields is non-empty according to Utility.isEmpty. A duration or offset on its own does not
	 * enable an effect.
	 */
	private void genAnimParams() {
		// 平移
		mFromXDelta = Utility.getMetricsInt(mVo.fromXDelta, mWidthDensity, 0);
		mFromYDelta = Utility.getMetricsInt(mVo.fromYDelta, mHeightDensity, 0);
		mToXDelta = Utility.getMetricsInt(mVo.toXDelta, mWidthDensity, 0);
		mToYDelta = Utility.getMetricsInt(mVo.toYDelta, mHeightDensity, 0);
		mTransDuration = Utility.getInt(mVo.transDuration, 0);
		mTransStartOffset = Utility.getInt(mVo.transStartOffset, 0);
		if (Utility.isEmpty(mVo.fromXDelta) && Utility.isEmpty(mVo.toXDelta) && Utility.isEmpty(mVo.fromYDelta)
			&& Utility.isEmpty(mVo.toYDelta)) { // 没有平移
			isTranslate = false;
		} else {
			isTranslate = true;
		}

		// 渐变
		mFromAlpha = Utility.getInt(mVo.fromAlpha, 0) / 1;
		mToAlpha = Utility.getInt(mVo.toAlpha, 0) / 1;
		mAlphaDuration = Utility.getInt(mVo.alphaDuration, 0);
		mAlphaStartOffset = Utility.getInt(mVo.alphaStartOffset, 0);
		if (Utility.isEmpty(mVo.fromAlpha) && Utility.isEmpty(mVo.toAlpha)) { // 没有渐变
			isAlpha = false;
		} else {
			isAlpha = true;
		}

		// 放大缩小
		mFromXScale = Utility.getFloat(mVo.fromXScale, 1);
		mFromYScale = Utility.getFloat(mVo.fromYScale, 1);
		mToXScale = Utility.getFloat(mVo.toXScale, 1);
		mToYScale = Utility.getFloat(mVo.toYScale, 1);
		mScaleDuration = Utility.getInt(mVo.scaleDuration, 0);
		mScaleStartOffset = Utility.getInt(mVo.scaleStartOffset, 0);
		if (Utility.isEmpty(mVo.fromXScale) && Utility.isEmpty(mVo.fromYScale) && Utility.isEmpty(mVo.toXScale)
			&& Utility.isEmpty(mVo.toYScale)) { // 没有放大缩小
			isScale = false;
		} else {
			isScale = true;
		}

		// 旋转
		mFromDegrees = Utility.getFloat(mVo.fromDegrees, 0);
		mToDegrees = Utility.getFloat(mVo.toDegrees, 0);
		mRotateDuration = Utility.getInt(mVo.rotateDuration, 0);
		mRotateStartOffset = Utility.getInt(mVo.rotateStartOffset, 0);
		if (Utility.isEmpty(mVo.fromDegrees) && Utility.isEmpty(mVo.toDegrees)) { // 没有旋转
			isRotate = false;
		} else {
			isRotate = true;
		}
	}

	/**
	 * 获取层中所有View组成的矩形大小和位置
	 * 
	 * @param views
	 * @return
	 */
	private Rect getViewRect(List<FrameLayout> views) {
		// Builds the union of the frames' bounds. The first non-null frame seeds left and top, so
		// a smallest value above 0 can still be found; right and bottom start at 0 and only grow.
		// Frames (10,20,110,80) and (50,5,200,60) give Rect(10,5,200,80), and a null or empty list
		// gives Rect(0,0,0,0).
		int left = 0, right = 0, top = 0, bottom = 0;
		boolean isFirst = true;
		if (views != null) {
			for (FrameLayout frame : views) {
				if (frame == null) {
					continue;
				}
				if (frame.getLeft() < left || isFirst) {
					left = frame.getLeft();
				}
				if (frame.getRight() > right) {
					right = frame.getRight();
				}
				if (frame.getTop() < top || isFirst) {
					top = frame.getTop();
				}
				if (frame.getBottom() > bottom) {
					bottom = frame.getBottom();
				}
				if (isFirst) {
					isFirst = false;
				}
			}
		}
		return new Rect(left, top, right, bottom);
	}
}
