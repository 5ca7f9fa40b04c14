package com.weldevan.hamimusic.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevan.component.widget.tab.TabView;
import com.weldevan.hamimusic.HostTest;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.setting.Setting;
import com.weldevan.hamimusic.database.bean.SongDBean;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The steps a user takes in the account and setting tests: menu items, tabs, lists. */
public final class AccountSteps {

	private AccountSteps() {
	}

	/** Picks a menu item of the options menu. */
	public static void menu(Activity activity, int itemId) {
		activity.onOptionsItemSelected(new RoboMenuItem(itemId));
	}

	/** The next intent the app started for the given class, passing over the others; null when none. */
	public static Intent started(Class<?> cls) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** Starts the activity of the given class that the app asked for, as the system would. */
	public static <T extends Activity> T follow(Class<T> cls) throws InterruptedException {
		Intent intent = started(cls);
		if (intent == null) {
			throw new AssertionError(cls.getSimpleName() + " was not started");
		}
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		HostTest.settle(1000);
		return activity;
	}

	/** The menu item "setting" on the given screen, then the screen it opens. */
	public static Setting openSetting(Activity from) throws InterruptedException {
		menu(from, R.id.setting);
		return follow(Setting.class);
	}

	/** Clicks the library's sub-tab at the given place and returns the screen it shows. */
	public static Activity libraryScreen(MainTab mainTab, int index, String id) throws InterruptedException {
		Library library = (Library) mainTab.getLocalActivityManager().getActivity("library");
		ViewGroup tabBar = (ViewGroup) library.getWindow().getDecorView().findViewById(TabView.TABS_VIEW_ID);
		tabBar.getChildAt(index).performClick();
		HostTest.settle(300);
		return library.getLocalActivityManager().getActivity(id);
	}

	/** The song names the songs screen lists, in its order. */
	public static List<String> songNames(MainTab mainTab) throws InterruptedException {
		Activity bySong = libraryScreen(mainTab, 1, "歌曲");
		ListView list = (ListView) bySong.getWindow().getDecorView().findViewById(R.id.by_song_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SongDBean) {
				names.add(((SongDBean) item).SONG_NAME);
			}
		}
		return names;
	}

	/** Whether a visible text view under root shows the text. */
	public static boolean showsText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return true;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (showsText(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
