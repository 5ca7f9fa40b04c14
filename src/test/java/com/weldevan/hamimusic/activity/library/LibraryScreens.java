package com.weldevan.hamimusic.activity.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weldevan.component.widget.tab.TabView;
import com.weldevan.hamimusic.HostTest;
import com.weldevan.hamimusic.activity.Library;
import com.weldevan.hamimusic.activity.MainTab;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the library tests share: the library's tabs, rows found by their text. */
public abstract class LibraryScreens extends HostTest {

	/** Taps the library's sub-tab at index and returns the screen it opened under id. */
	protected static Activity library(MainTab mainTab, int index, String id) throws InterruptedException {
		((ViewGroup) mainTab.findViewById(TabView.TABS_VIEW_ID)).getChildAt(2).performClick();
		Library library = (Library) mainTab.getLocalActivityManager().getActivity("library");
		((ViewGroup) library.findViewById(TabView.TABS_VIEW_ID)).getChildAt(index).performClick();
		settle(1000);
		return library.getLocalActivityManager().getActivity(id);
	}

	/** Lays the view out on a tall screen, so a list makes a row for each of its items. */
	protected static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 320, 2000);
	}

	/** The texts a user sees in the view, " | " after each; of a flipper only its shown child. */
	protected static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " | ";
		}
		if (view instanceof ViewFlipper) {
			return texts(((ViewFlipper) view).getCurrentView());
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	/** The row of the list that shows the text. */
	protected static View row(AdapterView<?> list, String text) {
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text + " | ")) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	protected static void tap(AdapterView<?> list, String text) {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	protected static void longPress(AdapterView<?> list, String text) {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
	}

	/** Taps the entry of the dialog now showing that has the text. */
	protected static void choose(String text) throws InterruptedException {
		settle(300);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		tap(dialog.getListView(), text);
		settle(300);
	}

	/** The activity the screen started, started as the system does. */
	protected static Activity opened(Activity from) throws InterruptedException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			settle(2000);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the file is there, at most a few seconds. */
	protected static boolean appears(java.io.File file) throws InterruptedException {
		for (int i = 0; i < 40 && !file.exists(); i++) {
			settle(100);
		}
		settle(300);
		return file.exists();
	}
}
