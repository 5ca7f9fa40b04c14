package com.weldevan.component.widget.tab.iface;

/**
 * Told when the selected tab moves to another index. Selecting the tab that is already selected
 * is not reported.
 */
public interface OnTabChangedListener {
	void onTabChanged(int oldTabIndex, int newTabIndex);
}
