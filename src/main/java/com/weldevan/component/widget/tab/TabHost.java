/*
 * Wraps a single TabView built from the activity group and config, and forwards tab registration,
 * rendering, index and listener calls to it. Tabs should be added before getView, because
 * rendering lays out only the tabs present at that moment.
 */
package com.weldevan.component.widget.tab;

import android.app.ActivityGroup;
import android.view.View;

import com.weldevan.component.widget.tab.iface.OnTabChangedListener;

public class TabHost {


	public static enum Orientation {
		TOP, BOTTOM, LEFT, RIGHT
	}

	private TabView tabView;

	public TabHost(ActivityGroup context, TabViewConfig config) {
		tabView = new TabView(context, config);
	}

	public void addTab(Tab tab) {
		tabView.addTab(tab);
	}

	public void getTab(String tag) {
		tabView.getTab(tag);
	}

	public View getView() {
		return tabView.render();
	}

	/**
	 * Before getView this only records the starting tab; after it, the content switches at once.
	 */
	public void setTabIndex(int tabIndex) {
		tabView.setTabIndex(tabIndex);
	}

	public int getTabIndex() {
		return tabView.getTabIndex();
	}

	public void onTabChanged(int tabIndex) {
		
	}

	public void setOnTabChangedListener(OnTabChangedListener listener) {
		tabView.setOnTabChangedListener(listener);
	}

}
