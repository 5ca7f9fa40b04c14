/*
 * Drives the debug Login form and the radio debug screen under Robolectric. submit fills the form
 * by child position, clicks its third child and polls for a started activity. The login tests
 * compare that activity against MainTab, null or Setting. The radio test reads the shared
 * RadioPlayingView's channel list by reflection. It also checks that a newly built screen takes
 * that same view away from the old one.
 */
package com.weldevan.hamimusic.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.weldevan.component.widget.wheel.WheelView;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.login.Login;
import com.weldevan.hamimusic.activity.radio.RadioScreens;
import com.weldevan.hamimusic.activity.setting.Setting;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.stub.StubCatalogue;
import com.weldevan.hamimusic.view.RadioPlayingView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class DebugScreensTest extends RadioScreens {

	/** The form's fields and buttons in the order Login adds them. */
	private static ViewGroup form(Login login) {
		// Relies on the form being the first child of the content frame. Reordering Login's views
		// breaks every child index used below.
		return (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static Intent submit(String account, String password) throws InterruptedException {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) form(login).getChildAt(0)).setText(account);
		((EditText) form(login).getChildAt(1)).setText(password);
		form(login).getChildAt(2).performClick();
		// Polls at most 30 times with 100 ms settles, about three seconds, and stops early once an
		// activity start is queued. peek leaves that start queued for the get below.
		for (int i = 0; i < 30 && shadowOf(login).peekNextStartedActivity() == null; i++) {
			settle(100);
		}
		// Returns null when no activity was started within the wait, as after a refused login.
		return shadowOf(login).getNextStartedActivity();
	}

	/** The debug login form logs in against the server and opens MainTab. */
	@Test
	public void loginFormOpensMainTab() throws Exception {
		Intent next = submit(StubCatalogue.TEST_ACCOUNT, StubCatalogue.TEST_PASSWORD);
		assertEquals(MainTab.class.getName(), next.getComponent().getClassName());
	}

	/** A refused login leaves the form showing; its Setting button opens Setting. */
	@Test
	public void loginFormStaysOnRefusalAndOpensSetting() throws Exception {
		assertNull(submit(StubCatalogue.TEST_ACCOUNT, "wrong"));
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Child 6 of the form is clicked as the Setting button, on a fresh Login rather than the
		// refused one.
		form(login).getChildAt(6).performClick();
		assertEquals(Setting.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** The radio debug screen shows the shared radio player; its wheel lists the channels and a spin plays one. */
	@Test
	public void radioScreenShowsThePlayer() throws Exception {
		main screen = Robolectric.buildActivity(main.class).setup().get();
		settle(2000);
		RadioPlayingView view = RadioPlayingView.getInstance(screen);
		assertSame(view, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
		// Reads the channel list from the field named mRcList by reflection, so renaming that
		// field breaks this test only at run time.
		List<?> channels = ReflectionHelpers.getField(view, "mRcList");
		assertEquals(5, channels.size());
		turnWheel((WheelView) screen.findViewById(R.id.radio_wheel));
		// Waits up to 100 × 100 ms, about ten seconds, for the rcsong player to start after the
		// wheel spin.
		for (int i = 0; i < 100 && !MediaController.getInstance().isPlaying("rcsong"); i++) {
			settle(100);
		}
		assertTrue(MediaController.getInstance().isPlaying("rcsong"));

		// A view has only one parent, so when the second screen takes the shared instance, the
		// first screen's content is left empty.
		main again = Robolectric.buildActivity(main.class).setup().get();
		assertSame(view, ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(0, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
	}
}
