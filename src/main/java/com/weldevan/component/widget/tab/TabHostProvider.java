/*
 * Abstract source of TabHost instances looked up by tag, holding the activity group that
 * subclasses use.
 */
package com.weldevan.component.widget.tab;

import android.app.ActivityGroup;

public abstract class TabHostProvider {
	public ActivityGroup context;

	public TabHostProvider(ActivityGroup context) {
		this.context = context;
	}

	public abstract TabHost getTabHost(String tag);

}
