/*
 * Shows the SD-card library screen: onCreate builds a BySDCardView, passes it to setView before
 * super.onCreate, then sets it as content.
 */
package com.weldevan.hamimusic.activity.library;

import android.os.Bundle;

import com.weldevan.hamimusic.activity.template.ChangeViewTemplateActivity;
import com.weldevan.hamimusic.view.BySDCardView;

public class BySdcard extends ChangeViewTemplateActivity {

	private BySDCardView mBySDCardView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mBySDCardView = new BySDCardView(this);
		setView(mBySDCardView);

		super.onCreate(savedInstanceState);
		setContentView(mBySDCardView);
	}
}
