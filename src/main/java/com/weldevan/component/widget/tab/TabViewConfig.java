/*
 * Mutable settings that TabView reads at construction and at render: header and background
 * resource ids, header color, orientation, host size, and the scroll and fit flags. They are set
 * through chained setters or the public fields. Sizes use the sentinel values -1 and -2, which are
 * passed directly into layout params.
 */
package com.weldevan.component.widget.tab;

import com.weldevan.component.widget.tab.TabHost.Orientation;

public class TabViewConfig {

	/**
	 * These equal Android's MATCH_PARENT (-1) and WRAP_CONTENT (-2), so they pass straight into
	 * LayoutParams.
	 */
	public static final int FILL_PARENT = -1;
	public static final int WRAP_CONTENT = -2;
	public int headerResourceId = -1;
	public int bgResourceId = -1;
	public int headerBackground = 0;
	private Orientation orientation = Orientation.TOP;
	public int tabHostWidth = FILL_PARENT;
	public int tabHostHeight = WRAP_CONTENT;
	public boolean isScroll = true;
	public boolean isScrollBarEnable = false;
	public boolean isFitTabHost = false;

	public Orientation getOrientation() {
		return orientation;
	}

	public TabViewConfig setHeaderResourceId(int headerResourceId) {
		this.headerResourceId = headerResourceId;
		return this;
	}

	public TabViewConfig setBackgroundResourceId(int bgResourceId) {
		this.bgResourceId = bgResourceId;
		return this;
	}

	public TabViewConfig setOrientation(Orientation orientation) {
		this.orientation = orientation;

		// This overwrites any size set earlier, so call setWidth or setHeight after setOrientation
		// to keep an explicit size.
		if (orientation == Orientation.LEFT
				|| orientation == Orientation.RIGHT) {
			tabHostWidth = WRAP_CONTENT;
			tabHostHeight = FILL_PARENT;
		}
		return this;
	}

	public TabViewConfig setWidth(int width) {
		tabHostWidth = width;
		return this;
	}

	public TabViewConfig setHeight(int height) {
		tabHostHeight = height;
		return this;
	}

	public TabViewConfig setScroll(boolean isScroll) {
		this.isScroll = isScroll;
		return this;
	}

	public TabViewConfig setScrollBarEnable(boolean isScrollBarEnable) {
		this.isScrollBarEnable = isScrollBarEnable;
		return this;
	}

	/**
	 * Fit mode shares the host extent equally among the tabs and makes render skip the scroller.
	 */
	public TabViewConfig setFitTabHost(boolean isFitTabHost) {
		this.isFitTabHost = isFitTabHost;
		return this;
	}
}
