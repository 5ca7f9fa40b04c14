package com.weldevan.hamimusic.activity.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevan.component.widget.tab.TabView;
import com.weldevan.component.widget.wheel.WheelView;
import com.weldevan.hamimusic.HostTest;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.database.bean.RcSongDBean;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reaching the radio as a user does, and reading what it shows. */
public abstract class RadioScreens extends HostTest {

	interface Check {
		boolean ok();
	}

	/** The process ends: play stops and the radio's streams finish before the next test starts. */
	@After
	public void stopRadio() throws InterruptedException {
		MediaController.getInstance().pause();
		final Map<?, ?> running = ReflectionHelpers.getField(EventManager.getInstance(), "mExecutingMap");
		waitFor(new Check() {
			public boolean ok() {
				synchronized (running) {
					return running.isEmpty();
				}
			}
		});
	}

	/** Skips on in the channel until the given song plays. */
	static void playSong(Radio radio, String songId) throws InterruptedException {
		for (int i = 0; i < 5 && !songId.equals(currentSongId()); i++) {
			find(radio, R.id.radio_next).performClick();
			settle(500);
		}
		waitForSong(songId);
		assertEquals(songId, currentSongId());
	}

	/** Taps the radio tab and opens the Radio screen that RadioTmp starts, until its channel plays. */
	static Radio openRadio(MainTab mainTab) throws InterruptedException {
		ViewGroup bar = (ViewGroup) mainTab.findViewById(TabView.TABS_VIEW_ID);
		bar.getChildAt(1).performClick();
		settle(300);
		Intent intent = shadowOf(mainTab).getNextStartedActivity();
		assertEquals(Radio.class.getName(), intent.getComponent().getClassName());
		Radio radio = Robolectric.buildActivity(Radio.class, intent).setup().get();
		waitFor(new Check() {
			public boolean ok() {
				return MediaController.getInstance().isPlaying("rcsong");
			}
		});
		// the channel list comes in again and may restart the channel
		settle(1500);
		waitFor(new Check() {
			public boolean ok() {
				return MediaController.getInstance().isPlaying("rcsong");
			}
		});
		return radio;
	}

	static void waitFor(Check check) throws InterruptedException {
		for (int i = 0; i < 300 && !check.ok(); i++) {
			settle(100);
		}
		settle(300);
	}

	static void waitForSong(final String songId) throws InterruptedException {
		waitFor(new Check() {
			public boolean ok() {
				return MediaController.getInstance().isPlaying("rcsong") && songId.equals(currentSongId());
			}
		});
	}

	static InstanceParameters params(String which) {
		return MediaController.getInstance().getInstanceParameters(which);
	}

	static String currentSongId() {
		InstanceParameters rcsong = params("rcsong");
		return rcsong.mCurrIndex < 0 ? null : ((RcSongDBean) rcsong.mMediaList.get(rcsong.mCurrIndex)).SONG_ID;
	}

	static View find(Activity activity, int id) {
		return activity.getWindow().getDecorView().findViewById(id);
	}

	static String text(Activity activity, int id) {
		return ((TextView) find(activity, id)).getText().toString();
	}

	/** The row of the list that shows the song. */
	static int rowOf(ListView list, String songId) {
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			Object item = list.getAdapter().getItem(row);
			if (item instanceof RcSongDBean && songId.equals(((RcSongDBean) item).SONG_ID)) {
				return row;
			}
		}
		throw new AssertionError(songId + " not listed");
	}

	/** Waits until the latest dialog shows the text, and returns what it shows. */
	static List<String> dialogShowing(final String text) throws InterruptedException {
		waitFor(new Check() {
			public boolean ok() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && texts(dialog.getWindow().getDecorView()).contains(text);
			}
		});
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** Every text shown under the view, in order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** Drags the wheel up by about one row and lets it snap. */
	public static void turnWheel(WheelView wheel) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * wheel.getHeight() / 40f, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y - wheel.getHeight() / 4f, 0));
		settle(1500);
	}
}
