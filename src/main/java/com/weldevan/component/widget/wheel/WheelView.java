package com.weldevan.component.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.weldevan.component.widget.wheel.adapters.AbstractWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of the adapter's rows. The current item sits in the middle; dragging or
 * flinging turns the wheel, and when it stops it snaps so that one item is centred again.
 */
public class WheelView extends View {
	/** Rows shown when the height is not fixed by the layout. */
	private static final int VISIBLE_ITEMS = 5;
	/** Time for the snap to the nearest item, in ms. */
	private static final int JUSTIFY_DURATION = 300;

	private AbstractWheelAdapter mAdapter;
	private int mCurrentItem = 0;
	private boolean mCyclic = false;
	private Drawable mCenterDrawable;
	private int mItemHeight = 0;
	/** How far the rows are moved from the rest position, in px; positive moves them down. */
	private int mScrollingOffset = 0;
	private float mPendingDrag = 0;

	private GestureDetector mGestureDetector;
	private Scroller mScroller;
	private int mLastScrollY;
	private boolean mJustifying = false;
	private boolean mIsScrollingPerformed = false;
	private List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	/** Rows drawn in the last frame, keyed by position (current item plus distance from centre). */
	private SparseArray<View> mItemViews = new SparseArray<View>();
	/** Handed to the adapter as the rows' parent; it is never shown. */
	private LinearLayout mItemParent;

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mItemParent = new LinearLayout(context);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops a running fling or snap; the snap is redone when the finger lifts.
				stopAnimation();
				mPendingDrag = 0;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// Keep the fractions, or slow drags would lose distance.
				mPendingDrag -= distanceY;
				int delta = (int) mPendingDrag;
				mPendingDrag -= delta;
				doScroll(delta);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				mLastScrollY = 0;
				mJustifying = false;
				mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				postOnAnimation(mAnimator);
				return true;
			}
		});
		// A slow drag must keep turning the wheel, so holding still is not a long press.
		mGestureDetector.setIsLongpressEnabled(false);
	}

	/** One frame of a fling or snap; it runs again each frame until the scroller is done. */
	private Runnable mAnimator = new Runnable() {
		@Override
		public void run() {
			mScroller.computeScrollOffset();
			int currY = mScroller.getCurrY();
			int delta = currY - mLastScrollY;
			mLastScrollY = currY;
			// A fling that hits the end of a non-cyclic wheel stops there.
			if (!doScroll(delta) && !mJustifying) {
				mScroller.forceFinished(true);
			}
			if (!mScroller.isFinished()) {
				postOnAnimation(this);
			} else if (mJustifying) {
				finishScrolling();
			} else {
				justify();
			}
		}
	};

	// Called again with a new adapter whenever the data changes. A current item that the new
	// data does not have goes back to 0.
	public void setAdapter(AbstractWheelAdapter adapter) {
		mAdapter = adapter;
		if (mCurrentItem >= getItemsCount()) {
			mCurrentItem = 0;
			mScrollingOffset = 0;
		}
		mItemHeight = 0;
		mItemViews.clear();
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	/** The drawable is drawn behind the centre row, where the current item stops. */
	public void setCenterDrawableResource(int resId) {
		mCenterDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	// Moves to index at once, without telling the scrolling listeners. A cyclic wheel wraps an
	// index out of range; otherwise it is ignored, as is any index while there are no rows.
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0 || (!mCyclic && (index < 0 || index >= count))) {
			return;
		}
		stopAnimation();
		mIsScrollingPerformed = false;
		mScrollingOffset = 0;
		mCurrentItem = wrap(index, count);
		invalidate();
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private static int wrap(int index, int count) {
		index %= count;
		return index < 0 ? index + count : index;
	}

	/** The row index shown at position, or -1 if nothing is shown there. */
	private int indexAt(int position, int count) {
		if (mCyclic) {
			return wrap(position, count);
		}
		return position >= 0 && position < count ? position : -1;
	}

	// The rows are never added to a parent, and a TextView without layout params fails when its
	// text changes after layout, so rows without params get some here.
	private View getItemView(int index, View convertView) {
		View view = mAdapter.getItem(index, convertView, mItemParent);
		if (view != null && view.getLayoutParams() == null) {
			view.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return view;
	}

	/** Height of a row: the first row measured at the given width; 0 until it can be measured. */
	private int getItemHeight(int width) {
		if (mItemHeight == 0 && width > 0 && getItemsCount() > 0) {
			View view = getItemView(0, null);
			if (view != null) {
				view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				mItemHeight = view.getMeasuredHeight();
			}
			if (mItemHeight == 0 && getHeight() > 0) {
				mItemHeight = getHeight() / VISIBLE_ITEMS;
			}
		}
		return mItemHeight;
	}

	private int getContentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int itemHeight = getItemHeight(width - getPaddingLeft() - getPaddingRight());
		int height = Math.max(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
				getSuggestedMinimumHeight());
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The rows were laid out for the old width.
		mItemHeight = 0;
		mItemViews.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getContentWidth();
		int itemHeight = getItemHeight(width);
		if (itemHeight <= 0) {
			return;
		}
		int centerTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2;
		if (mCenterDrawable != null) {
			mCenterDrawable.setBounds(0, centerTop, getWidth(), centerTop + itemHeight);
			mCenterDrawable.draw(canvas);
		}
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		// Rows from above the top edge to below the bottom edge, also while they move.
		int half = centerTop / itemHeight + 2;
		SparseArray<View> views = new SparseArray<View>();
		// First keep the rows that are still at the same position, then bind the new positions
		// into the rows left over.
		for (int i = -half; i <= half; i++) {
			int position = mCurrentItem + i;
			View view = mItemViews.get(position);
			if (view != null) {
				views.put(position, view);
				mItemViews.remove(position);
			}
		}
		for (int i = -half; i <= half; i++) {
			int position = mCurrentItem + i;
			int index = indexAt(position, count);
			if (index < 0 || views.get(position) != null) {
				continue;
			}
			View convertView = null;
			if (mItemViews.size() > 0) {
				convertView = mItemViews.valueAt(0);
				mItemViews.removeAt(0);
			}
			View view = getItemView(index, convertView);
			if (view != null) {
				view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
				view.layout(0, 0, width, itemHeight);
				views.put(position, view);
			}
		}
		mItemViews = views;
		for (int i = 0; i < views.size(); i++) {
			canvas.save();
			canvas.translate(getPaddingLeft(),
					centerTop + (views.keyAt(i) - mCurrentItem) * itemHeight + mScrollingOffset);
			views.valueAt(i).draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0 || getItemHeight(getContentWidth()) <= 0) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		mGestureDetector.onTouchEvent(event);
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
			// No fling was started, so snap from where the finger left the wheel.
			justify();
		}
		return true;
	}

	// Moves the rows by delta px and makes the item nearest the centre the current one. A
	// non-cyclic wheel stops at its first and last item; then it returns false.
	private boolean doScroll(int delta) {
		int count = getItemsCount();
		int itemHeight = getItemHeight(getContentWidth());
		if (count == 0 || itemHeight <= 0) {
			return false;
		}
		int offset = mScrollingOffset + delta;
		boolean moved = true;
		if (!mCyclic) {
			int max = mCurrentItem * itemHeight;
			int min = -(count - 1 - mCurrentItem) * itemHeight;
			if (offset > max || offset < min) {
				offset = Math.max(min, Math.min(max, offset));
				moved = false;
			}
		}
		int steps = Math.round((float) offset / itemHeight);
		if (steps != 0) {
			mCurrentItem = mCyclic ? wrap(mCurrentItem - steps, count) : mCurrentItem - steps;
			offset -= steps * itemHeight;
		}
		mScrollingOffset = offset;
		invalidate();
		return moved;
	}

	/** Scrolls the rest of the way so the current item is exactly centred. */
	private void justify() {
		if (mScrollingOffset == 0) {
			finishScrolling();
			return;
		}
		mLastScrollY = 0;
		mJustifying = true;
		mScroller.startScroll(0, 0, 0, -mScrollingOffset, JUSTIFY_DURATION);
		postOnAnimation(mAnimator);
	}

	private void stopAnimation() {
		removeCallbacks(mAnimator);
		mScroller.forceFinished(true);
		mJustifying = false;
	}

	private void startScrolling() {
		if (!mIsScrollingPerformed) {
			mIsScrollingPerformed = true;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		mJustifying = false;
		if (mIsScrollingPerformed) {
			mIsScrollingPerformed = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}
}
