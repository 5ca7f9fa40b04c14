/*
 * Plays one video full screen, in a layout built in code. The orientation comes from the intent
 * extra "orientation", defaulting to landscape, and the video URI comes from the extra "uri".
 * Playback starts immediately, with standard media controls attached.
 */
package com.weldevan.hamimusic.booklet;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.MediaController;

public class VideoActivity extends Activity{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		FrameLayout f = new FrameLayout(this);
		FrameLayout.LayoutParams layoutParams = 
			new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		final CustomVideoView videoHolder = new CustomVideoView(this);
		MediaController mController = new MediaController(this);
		videoHolder.setMediaController(mController);
		// The intent must carry a "uri" extra; its `toString()` is parsed as the video URI.
		videoHolder.setVideoURI(Uri.parse((getIntent().getExtras().get("uri").toString())));
		videoHolder.setFocusable(true);
		videoHolder.setFocusableInTouchMode(true);
		// Focus lets the attached `MediaController` receive touch and key input.
		videoHolder.requestFocus();
		videoHolder.setLayoutParams(layoutParams);
		videoHolder.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// On completion playback is stopped, but the activity stays open until the user
				// leaves.
				videoHolder.stopPlayback();
			}
		});
		videoHolder.start();
		f.addView(videoHolder, layoutParams);
		videoHolder.bringToFront();
		setContentView(f);
	}
}
