/*
 * Radio variant of TemplateActivity that builds a radio-type mini player in setup. On back, it
 * opens the mini player first and finishes only when the player is already open.
 */
package com.weldevan.hamimusic.activity.template;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.view.MiniPlayerView;
import com.weldevan.hamimusic.view.NotifyView;

public class RadioTemplateActivity extends TemplateActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setup() {
		// Replaces the base setup without calling it, so the mini player open and close listeners
		// registered there are not registered here.
		mMiniPlayer = new MiniPlayerView(this, MiniPlayerView.TYPE.RADIO);
		View decor = getWindow().getDecorView();
		((ViewGroup) decor).addView(mMiniPlayer);
		mNotifyView = NotifyView.getInstance(this);
		// A view can have only one parent, so the shared NotifyView is detached first; otherwise
		// addView would throw.
		mNotifyView.removeFromParent();
		((ViewGroup) decor).addView(mNotifyView);
		MediaController controller = MediaController.getInstance();
		InstanceParameters param =  controller.getCurrInstanceParameters();
		// Shows the player only for a song instance with an index of 0 or more.
		if (param != null && param.mWhich.equals("song") && param.mCurrIndex >= 0) {
			mMiniPlayer.setVisibility(View.VISIBLE);
			mMiniPlayer.refreshInfo();
		} else {
			mMiniPlayer.setVisibility(View.GONE);
		}
	
	
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		// Back on key up finishes when the player is open and otherwise opens it.
		if (((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP)) {
			if (mMiniPlayer.isOpen()) {
				
				finish();
			} else {
				mMiniPlayer.open();
			}
		}else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			// back key down is consumed; the action happens on key up
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		
		case R.id.main_tab:
			if(mMiniPlayer != null){
				mMiniPlayer.close();
			}
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

}
