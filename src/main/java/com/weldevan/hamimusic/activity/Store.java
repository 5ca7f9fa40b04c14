/*
 * Opens the store web address in whatever app handles a view intent for it. The intent is fired
 * from onStart, so it is fired again each time this activity becomes visible.
 */
package com.weldevan.hamimusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.weldevan.hamimusic.HamiMusic;

/**
 * @description
 *				固定呼叫遠端URL的Activity
 *
 * *************************************************************
 */
public class Store extends Activity {
	
	/**
	 * @involve
	 * 			設定呼叫遠端網頁的URL等參數並切換Activity
	 * @parameter
	 * 			null
	 * @return
	 * 			null
	 */
	@Override
	protected void onStart(){
		super.onStart();
		
		Intent intent_web = new Intent();
        intent_web.setData(Uri.parse(HamiMusic.STORE_URL));
        intent_web.setAction(Intent.ACTION_VIEW);
        startActivity(intent_web);
	}
}
