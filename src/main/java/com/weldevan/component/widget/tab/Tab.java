/*
 * Describes one tab button (tag, icon, size, background and the intent it opens) and builds its
 * ImageView on demand. TabView passes in the activity group and click callback through the
 * protected setters before it calls getView. Clicks on an unselected tab are forwarded to that
 * callback. Selection state is kept only in the built view, so setSelected and isSelected need
 * getView to have run first.
 */
package com.weldevan.component.widget.tab;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

public class Tab {

	/**
	 * -1 marks "no icon"; createView loads an icon only when the id is positive.
	 */
	private int resourceIcon = -1;
	private Intent intent;
	private String tag;
	private ImageView tabView;
	private ActivityGroup context;
	private TabView.IListener callback;
	/**
	 * WRAP_CONTENT (-2) marks an unspecified size, which createView replaces with the icon's
	 * intrinsic size once an icon is set.
	 */
	private int width = TabViewConfig.WRAP_CONTENT;
	private int height = TabViewConfig.WRAP_CONTENT;
	private int background = 0;

	public Tab(String tag) {
		this.tag = tag;
	}

	public Tab(String tag, int width, int height) {
		this.tag = tag;
		this.width = width;
		this.height = height;
	}
	
	public Tab setWidth(int width) {
		this.width = width;
		return this;
	}
	
	public Tab setHeight(int height) {
		this.height = height;
		return this;
	}

	protected void setContext(ActivityGroup context) {
		this.context = context;
	}

	public Tab setIcon(int resourceIcon) {
		this.resourceIcon = resourceIcon;
		return this;
	}
	
	public Tab setSelected(boolean isSelected) {
		tabView.setSelected(isSelected);
		return this;
	}
	
	public boolean isSelected() {
		return tabView.isSelected();
	}

	public Tab setIntent(Intent intent) {
		this.intent = intent;
		return this;
	}

	protected void setCallback(TabView.IListener callback) {
		this.callback = callback;
	}

	public Intent getIntent() {
		return intent;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Each call builds a new ImageView with its own click listener, and this can change the values
	 * later returned by getWidth and getHeight.
	 */
	public ImageView getView() {
		createView();
		return tabView;
	}

	private void createView() {
		tabView = new ImageView(context);
		tabView.setMaxWidth(width);
		tabView.setMaxHeight(height);
		tabView.setBackgroundColor(background);

		if (resourceIcon > 0) {
			tabView.setImageResource(resourceIcon);
			
			// Unspecified sizes fall back to the icon's own dimensions
			if (width == TabViewConfig.WRAP_CONTENT) {
				width = tabView.getDrawable().getIntrinsicWidth();
			}
			if (height == TabViewConfig.WRAP_CONTENT) {
				height = tabView.getDrawable().getIntrinsicHeight();
			}
		}
		setListeners();
	}

	private void setListeners() {
		tabView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on the tab that is already selected does nothing, and so does any click
				// made before TabView.addTab supplies the callback.
				if (!isSelected() && callback != null) {
					callback.onTabClick(Tab.this);
				}
			}
		});
	}

	public int getResourceIcon() {
		return resourceIcon;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
