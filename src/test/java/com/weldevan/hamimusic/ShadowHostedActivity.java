package com.weldevan.hamimusic;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: an activity hosted by an ActivityGroup gets its real parent, as on a device.
 */
@Implements(Activity.class)
public class ShadowHostedActivity extends ShadowActivity {

	@Implementation
	protected Activity getParent() {
		Activity parent = super.getParent();
		if (parent != null) {
			return parent;
		}
		return ReflectionHelpers.getField(realActivity, "mParent");
	}
}
