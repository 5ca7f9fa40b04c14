/*
 * Drives MainTab through its tab bar by clicking bar children by position, then reads the local
 * activity manager's current id to see which screen is hosted. Store and radio clicks must leave
 * that id at "library" while they start other activities. A click on a real tab changes the id.
 */
package com.weldevan.hamimusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.weldevan.component.widget.tab.TabView;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.HostTest;
import com.weldevan.hamimusic.activity.library.ByAlbum;
import com.weldevan.hamimusic.activity.radio.Radio;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTabTest extends HostTest {

	/** The app starts on the library tab, which hosts its sub-screens. */
	@Test
	public void startShowsLibraryWithItsScreens() throws Exception {
		MainTab mainTab = startApp();
		Activity library = mainTab.getLocalActivityManager().getActivity("library");
		assertTrue(library instanceof Library);
		// Library is itself an activity group, so the album screen is looked up in its own manager
		// under the id "專輯".
		assertTrue(((Library) library).getLocalActivityManager().getActivity("專輯") instanceof ByAlbum);
	}

	/** The store and radio tabs act as buttons; the last real tab is where the next start opens. */
	@Test
	public void storeAndRadioActAsButtonsAndLastPageIsKept() throws Exception {
		MainTab mainTab = startApp();
		ViewGroup tabBar = (ViewGroup) mainTab.findViewById(TabView.TABS_VIEW_ID);

		// Child 0 is the store tab. Its click opens a browser view of HamiMusic.STORE_URL instead
		// of switching screens.
		tabBar.getChildAt(0).performClick();
		settle(300);
		Intent browser = shadowOf(mainTab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(HamiMusic.STORE_URL, browser.getDataString());
		assertEquals("library", mainTab.getLocalActivityManager().getCurrentId());

		tabBar.getChildAt(1).performClick();
		settle(300);
		assertEquals(Radio.class.getName(), shadowOf(mainTab).getNextStartedActivity().getComponent().getClassName());
		assertEquals("library", mainTab.getLocalActivityManager().getCurrentId());

		tabBar.getChildAt(3).performClick();
		settle(300);
		assertEquals("playlist", mainTab.getLocalActivityManager().getCurrentId());
		// A new MainTab built without an intent still opens on "playlist", so the last real tab
		// outlives the activity that chose it.
		MainTab again = Robolectric.buildActivity(MainTab.class).setup().get();
		assertEquals("playlist", again.getLocalActivityManager().getCurrentId());
	}
}
