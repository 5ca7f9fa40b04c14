package com.weldevan.component.widget.wheel;

/**
 * Told when the user starts moving the wheel and when it has settled on an item again.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
