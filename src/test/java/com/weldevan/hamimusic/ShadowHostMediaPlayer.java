package com.weldevan.hamimusic;

import android.media.MediaPlayer;
import android.os.Handler;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: as on a device, the prepared event of a synchronous prepare() still reaches the
 * OnPreparedListener when start() and seekTo() follow at once. Robolectric queues it with its
 * playback events, which seekTo() clears, so here it goes through a message of its own. And as on a
 * device, a file that is no MP3 (it begins with neither an ID3 tag nor a frame) is taken as a source
 * but fails to prepare.
 */
@Implements(MediaPlayer.class)
public class ShadowHostMediaPlayer extends ShadowMediaPlayer {

	/** ShadowMediaPlayer's "what" for its queued events. */
	private static final int MEDIA_EVENT = 1;

	private boolean mIsMp3 = true;

	@Implementation
	@Override
	protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		super.setDataSource(fd, offset, length);
		ByteBuffer head = ByteBuffer.allocate(3);
		// a read at a position of its own: the source's file offset stays where it was
		new FileInputStream(fd).getChannel().read(head, offset);
		byte[] b = head.array();
		mIsMp3 = (b[0] == 'I' && b[1] == 'D' && b[2] == '3') || ((b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0);
	}

	@Implementation
	@Override
	protected void prepare() {
		if (!mIsMp3) {
			setState(State.ERROR);
			ShadowHostMediaPlayer.<RuntimeException>raise(new IOException("Prepare failed.: status=0x1"));
		}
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

	/** Throws the device's checked IOException from prepare(), whose shadow declares none. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void raise(Throwable e) throws T {
		throw (T) e;
	}
}
