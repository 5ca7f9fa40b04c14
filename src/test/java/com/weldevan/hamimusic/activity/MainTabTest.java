package com.weldevan.hamimusic.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.weldevan.hamimusic.HostTest;
import com.weldevan.hamimusic.activity.library.ByAlbum;

import org.junit.Test;

public class MainTabTest extends HostTest {

	/** Job 1: the app starts on the library tab, which hosts its sub-screens. */
	@Test
	public void startShowsLibraryWithItsScreens() throws Exception {
		MainTab mainTab = startApp();
		Activity library = mainTab.getLocalActivityManager().getActivity("library");
		assertTrue(library instanceof Library);
		assertTrue(((Library) library).getLocalActivityManager().getActivity("專輯") instanceof ByAlbum);
	}
}
