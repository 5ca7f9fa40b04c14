package com.weldevan.hamimusic;

import android.media.MediaPlayer;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: as on a device, the prepared event of a synchronous prepare() still reaches the
 * OnPreparedListener when start() and seekTo() follow at once. Robolectric queues it with its
 * playback events, which seekTo() clears, so here it goes through a message of its own.
 */
@Implements(MediaPlayer.class)
public class ShadowHostMediaPlayer extends ShadowMediaPlayer {

	/** ShadowMediaPlayer's "what" for its queued events. */
	private static final int MEDIA_EVENT = 1;

	@Implementation
	@Override
	protected void prepare() {
		super.prepare();
		getHandler().removeMessages(MEDIA_EVENT);
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				MediaPlayer.OnPreparedListener listener = ReflectionHelpers.getField(ShadowHostMediaPlayer.this, "preparedListener");
				if (listener != null) {
					listener.onPrepared((MediaPlayer) ReflectionHelpers.getField(ShadowHostMediaPlayer.this, "player"));
				}
			}
		});
	}
}
