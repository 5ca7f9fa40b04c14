package com.weldevan.hamimusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.weldevan.hamimusic.PlayerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ExternalReturnTest extends PlayerTest {

	/**
	 * External play: another app asks ExternalReturn with a song, album and singer; it
	 * starts MainTab with them, which skips the splash, shows the playing notification and opens
	 * the mini player on the queue the running process still plays.
	 */
	@Test
	public void requestStartsMainTabWithNotificationAndOpenPlayer() throws Exception {
		MainTab first = startApp();
		downloadAndPlay(openBySong(first), SONG);
		first.finish();
		// The user has swiped the playing notification away.
		((NotificationManager) first.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		settle(500);
		Intent request = new Intent();
		request.putExtra(ExternalReturn.SONG_NAME, "晴天");
		request.putExtra(ExternalReturn.SONG_ALBUM, "晴天日記");
		request.putExtra(ExternalReturn.SONG_SINGER, "林小晴");
		ExternalReturn external = Robolectric.buildActivity(ExternalReturn.class, request).setup().get();
		Intent start = shadowOf(external).getNextStartedActivity();
		assertEquals(MainTab.class.getName(), start.getComponent().getClassName());
		assertTrue(external.isFinishing());

		MainTab mainTab = Robolectric.buildActivity(MainTab.class, start).setup().get();
		settle(1500);
		assertNull(ReflectionHelpers.getField(mainTab, "mSplashLayout"));
		NotificationManager manager = (NotificationManager) mainTab.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("晴天", shadowOf(notification).getContentTitle().toString());
		assertEquals("林小晴 - 晴天日記", shadowOf(notification).getContentText().toString());
		assertTrue(miniPlayer(mainTab).isOpen());
	}

	/**
	 * The request may also come as a hamimusic:// URI; a missing album or singer is empty text. An
	 * audio file is not offered to the app: it plays nothing handed in.
	 */
	@Test
	public void uriRequestFillsMissingPartsWithEmptyText() throws Exception {
		Intent request = new Intent(Intent.ACTION_VIEW, Uri.parse("hamimusic://play?song_name=%E6%99%B4%E5%A4%A9"));
		ExternalReturn external = Robolectric.buildActivity(ExternalReturn.class, request).setup().get();
		Intent start = shadowOf(external).getNextStartedActivity();
		assertEquals("晴天", start.getStringExtra(ExternalReturn.SONG_NAME));
		assertEquals("", start.getStringExtra(ExternalReturn.SONG_ALBUM));
		assertEquals("", start.getStringExtra(ExternalReturn.SONG_SINGER));
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		PackageManager packages = external.getPackageManager();
		assertEquals(1, packages.queryIntentActivities(request, 0).size());
		Intent audioFile = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.mp3"), "audio/mpeg");
		assertTrue(packages.queryIntentActivities(audioFile, 0).isEmpty());
	}
}
