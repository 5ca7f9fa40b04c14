/*
 * Builds and drives the tab widget. addTab collects tabs; render then assembles a RelativeLayout
 * that holds a header image, the tab bar (inside a scroll view when scrolling is on) and a content
 * frame, and it shows the tab at tabIndex. Selection goes through applyTabContent, whether it
 * comes from a click through the IListener callback or from setTabIndex. applyTabContent marks the
 * chosen tab, starts that tab's intent in the activity group's LocalActivityManager and puts the
 * resulting window's decor view into the content frame. Before render, tabIndex only records the
 * starting tab; after render, setTabIndex switches tabs immediately.
 */
package com.weldevan.component.widget.tab;

import android.app.ActivityGroup;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.weldevan.component.widget.tab.TabHost.Orientation;
import com.weldevan.component.widget.tab.iface.OnTabChangedListener;

import java.util.ArrayList;
import java.util.List;

public class TabView {

	/**
	 * Given to whichever view holds the tabs (a scroller or the bar itself), so the content frame
	 * can be placed BELOW, ABOVE, RIGHT_OF or LEFT_OF it.
	 */
	public static final int TABS_VIEW_ID = 10001;
	
	private ActivityGroup context;
	private TabViewConfig config;
	private RelativeLayout tabhost;
	private LinearLayout tabBar;
	private FrameLayout tabContent;
	private List<Tab> tabSet;
	private HorizontalScrollView tabHorizontalScroller;
	private ScrollView tabVerticalScroller;
	/**
	 * Notified from applyTabContent only when the selected index actually changes.
	 */
	OnTabChangedListener mOnTabChangedListener;
	/**
	 * Index into tabSet. It starts at 0, so render shows the first tab unless setTabIndex ran
	 * earlier.
	 */
	private int tabIndex;
	/**
	 * Given to every tab in addTab, so a click on an unselected tab selects it here.
	 */
	private IListener callback = new IListener() {

		@Override
		public void onTabClick(Tab tab) {
			applyTabContent(tab);
		}
	};
	/**
	 * Set at the end of render; setTabIndex uses it to choose between switching tabs now and only
	 * storing the index.
	 */
	private boolean isRendered = false;
	FrameLayout headerBackground;
	/**
	 * Screen size in pixels, read once at construction. It is used to share out space in fit mode
	 * and to cap the header size.
	 */
	private int screenWidth;
	private int screenHeight;

	public TabView(ActivityGroup context, TabViewConfig config) {
		this.context = context;
		this.config = config;
		tabSet = new ArrayList<Tab>();
		tabhost = new RelativeLayout(context);

		// bgResourceId defaults to -1, so a background is set only when a positive id has been
		// configured.
		if (config.bgResourceId > 0) {
			tabhost.setBackgroundResource(config.bgResourceId);
		}
		tabBar = new LinearLayout(context);
		tabContent = new FrameLayout(context);

		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	/**
	 * Null is ignored. Insertion order is tab order, and so it also defines the indices used by
	 * setTabIndex. The tab needs the context before getView and the callback before clicks can
	 * work.
	 */
	public void addTab(Tab tab) {
		if (tab != null) {
			tab.setContext(context);
			tab.setCallback(callback);
			tabSet.add(tab);
		}
	}

	/**
	 * Linear search that returns the first tab whose tag equals the given one, or null when the
	 * tag is null or not found.
	 */
	public Tab getTab(String tag) {
		if (tag != null) {
			for (int i = 0; i < tabSet.size(); i++) {
				Tab tab = tabSet.get(i);

				if (tag.equals(tab.getTag())) {
					return tab;
				}
			}
		}
		return null;
	}

	public View render() {
		Orientation orientation = config.getOrientation();
		// TOP and BOTTOM lay the tabs out in a horizontal row; LEFT and RIGHT lay them out in a
		// vertical column.
		boolean isLand = true;

		if (orientation == Orientation.LEFT
				|| orientation == Orientation.RIGHT) {
			isLand = false;
		}

		RelativeLayout.LayoutParams pTabHost = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		tabhost.setLayoutParams(pTabHost);
		headerBackground = new FrameLayout(context);
		ImageView header = new ImageView(context);

		if (config.headerResourceId > 0) {
			header.setImageResource(config.headerResourceId);
			header.setScaleType(ImageView.ScaleType.FIT_XY);
		}

		FrameLayout.LayoutParams pHeader = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The header backdrop takes the host size from the config; the image inside it is sized
		// after the tabs have been measured below.
		RelativeLayout.LayoutParams pHeaderBackground = new RelativeLayout.LayoutParams(config.tabHostWidth, config.tabHostHeight);

		switch (orientation) {
		case TOP:
			pHeaderBackground.addRule(RelativeLayout.ALIGN_TOP, -1);
		break;
		case BOTTOM:
			pHeaderBackground.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		break;
		case LEFT:
			pHeaderBackground.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		break;
		case RIGHT:
			pHeaderBackground.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		break;
		}

		headerBackground.addView(header, pHeader);
		tabhost.addView(headerBackground, pHeaderBackground);
		// Fit mode always takes the non-scrolling branch, even when isScroll is true, so the
		// weights share out a bar of fixed extent.
		if (config.isScroll && config.isFitTabHost == false) {
			RelativeLayout.LayoutParams pTabScroller = new RelativeLayout.LayoutParams(config.tabHostWidth, config.tabHostHeight);

			switch (orientation) {
			case TOP:
				pTabScroller.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			break;
			case BOTTOM:
				pTabScroller.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			break;
			case LEFT:
				pTabScroller.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			break;
			case RIGHT:
				pTabScroller.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			break;
			}

			if (isLand) {
				tabHorizontalScroller = new HorizontalScrollView(context);
				tabHorizontalScroller.setId(TABS_VIEW_ID);
				tabHorizontalScroller.setBackgroundColor(config.headerBackground);
				tabhost.addView(tabHorizontalScroller, pTabScroller);
				tabHorizontalScroller.setHorizontalScrollBarEnabled(config.isScrollBarEnable);
				tabHorizontalScroller.setVerticalScrollBarEnabled(config.isScrollBarEnable);

				RelativeLayout.LayoutParams pTabBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				tabBar.setOrientation(LinearLayout.HORIZONTAL);
				// The bar sits inside the scroller, and the scroller carries TABS_VIEW_ID, so the
				// content rules refer to the scroller.
				tabHorizontalScroller.addView(tabBar, pTabBar);
			} else {
				tabVerticalScroller = new ScrollView(context);
				tabVerticalScroller.setId(TABS_VIEW_ID);
				tabVerticalScroller.setBackgroundColor(config.headerBackground);
				tabhost.addView(tabVerticalScroller, pTabScroller);
				tabVerticalScroller.setHorizontalScrollBarEnabled(config.isScrollBarEnable);
				tabVerticalScroller.setVerticalScrollBarEnabled(config.isScrollBarEnable);

				RelativeLayout.LayoutParams pTabBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				tabBar.setOrientation(LinearLayout.VERTICAL);
				tabVerticalScroller.addView(tabBar, pTabBar);
			}
		} else {
			// With no scroller, the bar itself carries the id that the content frame positions
			// against.
			tabBar.setId(TABS_VIEW_ID);
			tabBar.setBackgroundColor(config.headerBackground);

			RelativeLayout.LayoutParams pTabBar;

			if (isLand) {
				pTabBar = new RelativeLayout.LayoutParams(config.tabHostWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
				tabBar.setOrientation(LinearLayout.HORIZONTAL);
			} else {
				pTabBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, config.tabHostHeight);
				tabBar.setOrientation(LinearLayout.VERTICAL);
			}

			switch (orientation) {
			case TOP:
				pTabBar.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			break;
			case BOTTOM:
				pTabBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			break;
			case LEFT:
				pTabBar.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			break;
			case RIGHT:
				pTabBar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			break;
			}

			tabhost.addView(tabBar, pTabBar);
		}

		if (config.isFitTabHost) {
			// A weight sum equal to the tab count, with each tab given weight 1, gives every tab
			// an equal share; with 4 tabs, each gets a quarter.
			tabBar.setWeightSum(tabSet.size());
		}

		RelativeLayout.LayoutParams pTabContent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		// Content sits next to the tab bar on the side opposite the tabs
		if (isLand) {
			pTabContent.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);

			if (orientation == Orientation.TOP) {
				pTabContent.addRule(RelativeLayout.BELOW, TABS_VIEW_ID);

			} 
			else if (orientation == Orientation.BOTTOM) {
				pTabContent.addRule(RelativeLayout.ABOVE, TABS_VIEW_ID);
			}

		} else {
			pTabContent.addRule(RelativeLayout.CENTER_VERTICAL, -1);

			if (orientation == Orientation.LEFT) {
				pTabContent.addRule(RelativeLayout.RIGHT_OF, TABS_VIEW_ID);
			} 
			else if (orientation == Orientation.RIGHT) {
				pTabContent.addRule(RelativeLayout.LEFT_OF, TABS_VIEW_ID);
			}
		}
		tabhost.addView(tabContent, pTabContent);

		// These start at the configured host size, which may be negative (-1 or -2), so any real
		// tab size raises them. The results size the header image.
		int maxTabWidth = config.tabHostWidth;
		int maxTabHeight = config.tabHostHeight;
		int totalTabWidth = 0;
		int totalTabHeight = 0;

		for (int i = 0; i < tabSet.size(); i++) {
			Tab tab = tabSet.get(i);

			// The sums use the sizes read before getView, so a tab still at WRAP_CONTENT
			// contributes -2 here and is laid out as wrap-content.
			totalTabWidth += tab.getWidth();
			totalTabHeight += tab.getHeight();

			LinearLayout.LayoutParams pTab = new LinearLayout.LayoutParams(tab.getWidth(), tab.getHeight());
			View view = tab.getView();

			if (config.isFitTabHost) {
				// Equal share of the host extent, falling back to the screen when the host size is
				// negative. The integer division happens first: 1080 / 4 gives 270.
				float tabWidth = config.tabHostWidth < 0 ? (screenWidth / tabSet.size())
						: (config.tabHostWidth / tabSet.size());
				float tabHeight = config.tabHostHeight < 0 ? (screenHeight / tabSet
						.size()) : (config.tabHostHeight / tabSet.size());

				pTab.weight = 1;

				// Keep the tab's aspect ratio while stretching it across the bar
				if (isLand) {
					// Scales the height to keep the icon's aspect ratio. For example, a 100x50 tab
					// with a 270 share becomes 50 * 270 / 100 = 135 tall.
					pTab.height = (int) (tab.getHeight() * tabWidth / tab .getWidth());
				} else {
					// Vertical counterpart: the width is scaled by the height share over the tab's
					// own height.
					pTab.width = (int) (tab.getWidth() * tabHeight / tab.getHeight());
				}

				if (maxTabHeight < pTab.height) {
					maxTabHeight = pTab.height;
				}

				if (maxTabWidth < pTab.width) {
					maxTabWidth = pTab.width;
				}
			} 
			else {
				if (maxTabHeight < tab.getHeight()) {
					maxTabHeight = tab.getHeight();
				}

				if (maxTabWidth < tab.getWidth()) {
					maxTabWidth = tab.getWidth();
				}
			}

			tabBar.addView(view, pTab);

		}

		// Caps the summed sizes at the screen so the header image never exceeds it.
		if (totalTabWidth > screenWidth) {
			totalTabWidth = screenWidth;
		}

		if (totalTabHeight > screenHeight) {
			totalTabHeight = screenHeight;
		}

		// A horizontal bar gives the header the screen width (fit mode) or the capped total tab
		// width, and the tallest tab's height. A vertical bar mirrors this with the widest tab's
		// width.
		if (isLand) {
			if (config.isFitTabHost) {
				pHeader.width = screenWidth;
				pHeader.height = maxTabHeight;
			} else {
				pHeader.width = totalTabWidth;
				pHeader.height = maxTabHeight;
			}

		} else {
			if (config.isFitTabHost) {
				pHeader.width = maxTabWidth;
				pHeader.height = screenHeight;
			} else {
				pHeader.width = maxTabWidth;
				pHeader.height = totalTabHeight;
			}
		}

		// With no tabs, no content is shown; otherwise the tab at tabIndex is displayed.
		if (!tabSet.isEmpty()) {
			applyTabContent(tabSet.get(tabIndex));
		}

		isRendered = true;
		return tabhost;
	}

	public void setOnTabChangedListener(OnTabChangedListener listener) {
		this.mOnTabChangedListener = listener;
	}

	/**
	 * Does nothing if the tab is already selected. Otherwise it selects the target, deselects
	 * every other tab and replaces the content with the target's activity window, or clears the
	 * content when the target has no intent.
	 */
	private void applyTabContent(Tab tab) {
		if (!tab.isSelected()) {
			// Kept from before the loop so the listener receives both the old and the new index.
			int oldIndex = tabIndex;
			
			for (int i = 0; i < tabSet.size(); i++) {
				Tab _tab = tabSet.get(i);

				if (tab == _tab) {
					_tab.setSelected(true);
					tabIndex = i;

					if (_tab.getIntent() != null) {
						// The tab's tag serves as the activity id within the LocalActivityManager.
						Window window = context.getLocalActivityManager().startActivity( _tab.getTag(), _tab.getIntent());
						tabContent.removeAllViews();
						tabContent.addView(window.getDecorView());
					} else {
						tabContent.removeAllViews();
					}
				} else {
					_tab.setSelected(false);
				}
			}

			// On first render with tabIndex 0, oldIndex and tabIndex are both 0, so no change is
			// reported.
			if (mOnTabChangedListener != null && oldIndex != tabIndex) {
				mOnTabChangedListener.onTabChanged(oldIndex, tabIndex);
			}
		}
	}

	/**
	 * Before render the index is only stored for render to use; after render the tab is applied at
	 * once, and nothing happens if it is already selected.
	 */
	public void setTabIndex(int tabIndex) {
		if (isRendered) {
			applyTabContent(tabSet.get(tabIndex));
		} else {
			this.tabIndex = tabIndex;
		}
	}

	public int getTabIndex() {
		return tabIndex;
	}

	public Tab getCurrentTab() {
		// Null when no tabs have been added.
		return tabSet.isEmpty() ? null : tabSet.get(tabIndex);
	}

	/**
	 * Implemented by the callback field above; Tab calls onTabClick when an unselected tab is
	 * clicked.
	 */
	public interface IListener {
		public void onTabClick(Tab tab);
	}	
}
