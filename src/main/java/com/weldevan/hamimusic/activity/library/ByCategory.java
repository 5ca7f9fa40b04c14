/*
 * Shows the category library screen: onCreate builds a ByCategoryView, hands it to the template
 * through setView before super.onCreate, then sets it as content.
 */
package com.weldevan.hamimusic.activity.library;

import android.os.Bundle;

import com.weldevan.hamimusic.activity.template.ChangeViewTemplateActivity;
import com.weldevan.hamimusic.view.ByCategoryView;

public class ByCategory extends ChangeViewTemplateActivity{
	
	private ByCategoryView mByCategoryView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mByCategoryView = new ByCategoryView(this);
		setView(mByCategoryView);
		
		super.onCreate(savedInstanceState);
		setContentView(mByCategoryView);
		
	}
	
}
