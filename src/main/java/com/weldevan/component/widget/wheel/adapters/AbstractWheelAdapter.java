package com.weldevan.component.widget.wheel.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the rows of a WheelView. The wheel does not watch the data, so a changed list reaches
 * the screen by giving the wheel a new adapter.
 */
public abstract class AbstractWheelAdapter {

	/**
	 * Returns the row for index, reusing convertView when it is not null.
	 */
	public abstract View getItem(int index, View convertView, ViewGroup parent);

	public abstract int getItemsCount();
}
