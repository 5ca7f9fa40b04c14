/*
 * Checks the exit menu item from a second screen. It plays a song until its notification appears,
 * then opens SonglistDetail from the intent that now_playing started. It then confirms that exit
 * stops playback, finishes both screens, empties the ResourceManager cache and removes the
 * notification.
 */
package com.weldevan.hamimusic.activity.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.weldevan.hamimusic.PlayerTest;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.playlist.SonglistDetail;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.manager.ResourceManager;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

public class ExitTest extends PlayerTest {

	/**
	 * 離開 (exit) in the menu of any screen stops the song, finishes every screen, and
	 * clears the image cache and the playing notification.
	 */
	@Test
	public void exitStopsPlayingFinishesScreensAndClears() throws Exception {
		MainTab mainTab = startApp();
		downloadAndPlay(openBySong(mainTab), SONG);
		final NotificationManager notifications = (NotificationManager) mainTab.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls for up to 3000 ms until exactly one notification is posted.
		assertTrue(waitFor(3000, new Condition() {
			public boolean holds() {
				return shadowOf(notifications).size() == 1;
			}
		}));
		mainTab.onOptionsItemSelected(new RoboMenuItem(R.id.now_playing));
		Intent listIntent = shadowOf(mainTab).getNextStartedActivity();
		// Robolectric does not launch started activities, so the list is built from the captured
		// intent.
		SonglistDetail list = Robolectric.buildActivity(SonglistDetail.class, listIntent).setup().get();
		settle(1000);
		// The same map instance is kept, so its emptiness after exit shows it was cleared in
		// place.
		Map<?, ?> cache = ReflectionHelpers.getField(ResourceManager.getInstance(), "mCache");
		assertFalse(cache.isEmpty());

		list.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
		settle(1000);
		assertFalse(MediaController.getInstance().isPlaying(MediaController.GENERAL));
		assertTrue(list.isFinishing());
		// The first screen must finish too, not just the one whose menu was used.
		assertTrue(mainTab.isFinishing());
		assertTrue(cache.isEmpty());
		assertEquals(0, shadowOf(notifications).size());
	}
}
