/*
 * Checks how a playing song stays reachable once the user leaves MainTab: the ongoing notification
 * and where its tap leads, and the back key on MainTab. Each test starts the app against the stub
 * server, downloads and plays SONG from the song list, and then inspects posted notifications,
 * started intents or dialogs. The waiting relies on PlayerTest's waitFor and HostTest's settle,
 * which let the app's threads and main looper run.
 */
package com.weldevan.hamimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.playlist.SonglistDetail;
import com.weldevan.hamimusic.media.MediaController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationReturnTest extends PlayerTest {

	/**
	 * While a song plays an ongoing notification names it; tapping it opens
	 * NotificationReturn, which brings back the screen last opened (here the now-playing list),
	 * or MainTab once none is recorded; stopping clears the notification.
	 */
	@Test
	public void playingNotificationReturnsToLastScreen() throws Exception {
		MainTab mainTab = startApp();
		downloadAndPlay(openBySong(mainTab), SONG);
		final ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) mainTab.getSystemService(Context.NOTIFICATION_SERVICE));
		// Polls for up to 3000 ms instead of checking once, since the notification need not exist
		// the moment playback is asked for.
		assertTrue(waitFor(3000, new Condition() {
			public boolean holds() {
				return notifications.size() == 1;
			}
		}));
		Notification notification = notifications.getAllNotifications().get(0);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("晴天", shadowOf(notification).getContentTitle().toString());
		assertEquals("林小晴 - 晴天日記", shadowOf(notification).getContentText().toString());
		// The saved intent is what a tap on the notification would start; both checks below replay
		// it.
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(NotificationReturn.class.getName(), tapped.getComponent().getClassName());

		// Opening the now-playing list from MainTab's menu and building the SonglistDetail it
		// starts makes that list the last screen opened.
		mainTab.onOptionsItemSelected(new RoboMenuItem(R.id.now_playing));
		Intent list = shadowOf(mainTab).getNextStartedActivity();
		Robolectric.buildActivity(SonglistDetail.class, list).setup();
		NotificationReturn back = Robolectric.buildActivity(NotificationReturn.class, tapped).setup().get();
		Intent shown = shadowOf(back).getNextStartedActivity();
		assertEquals(SonglistDetail.class.getName(), shown.getComponent().getClassName());
		// REORDER_TO_FRONT raises the existing SonglistDetail instead of creating a new one.
		assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(back.isFinishing());

		// Clearing LAST_ACTIVITY removes that record, so the same tap must fall back to MainTab.
		mainTab.getSharedPreferences("LAST_ACTIVITY", Context.MODE_PRIVATE).edit().clear().commit();
		back = Robolectric.buildActivity(NotificationReturn.class, tapped).setup().get();
		assertEquals(MainTab.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());

		// Pausing alone should clear the notification; it is polled for up to 2000 ms.
		MediaController.getInstance().pause();
		assertTrue(waitFor(2000, new Condition() {
			public boolean holds() {
				return notifications.size() == 0;
			}
		}));
	}

	/** Back on MainTab asks before hiding the app; yes goes home and the song plays on. */
	@Test
	public void backOnMainTabAsksThenGoesHomeAndKeepsPlaying() throws Exception {
		MainTab mainTab = startApp();
		downloadAndPlay(openBySong(mainTab), SONG);
		// Both the down and the up event are sent, as a real key press delivers them.
		mainTab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mainTab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否隱藏HamiMusic，並在背景播放歌曲?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(200);
		// Hiding shows up as a started HOME intent; MainTab is not finished, so the player still
		// reports playing.
		Intent home = shadowOf(mainTab).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(MediaController.getInstance().isPlaying(MediaController.GENERAL));
	}
}
