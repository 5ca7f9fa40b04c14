/*
 * Asks the NotifyView instance for the activity to update its visibility each time the activity is
 * created and each time it resumes.
 */
package com.weldevan.hamimusic.activity.template;

import android.app.Activity;
import android.os.Bundle;

import com.weldevan.hamimusic.view.NotifyView;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotifyView.getInstance(this).updateVisibility();
	}

	@Override
	protected void onResume() {
		super.onResume();
		NotifyView.getInstance(this).updateVisibility();
	}
}
