package com.weldevan.hamimusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weldevan.hamimusic.activity.MainTab;

/**
 * Target of the "now playing" notification. It brings back the screen recorded in the
 * LAST_ACTIVITY preferences (written by the screens for restoring), or MainTab when none is
 * recorded, and closes itself.
 */
public class NotificationReturn extends Activity {

	private static final String PREF_LAST_ACTIVITY = "LAST_ACTIVITY";
	private static final String PREF_LAST_ACTIVITY_ACTIVITY = "activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Class<?> target = MainTab.class;
		String name = getSharedPreferences(PREF_LAST_ACTIVITY, MODE_PRIVATE).getString(PREF_LAST_ACTIVITY_ACTIVITY, null);
		if (name != null && name.length() > 0) {
			try {
				Class<?> recorded = Class.forName(name);
				if (Activity.class.isAssignableFrom(recorded)) {
					target = recorded;
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		Intent intent = new Intent(this, target);
		// REORDER_TO_FRONT brings the running instance forward instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
}
