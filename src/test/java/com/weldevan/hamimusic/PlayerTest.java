package com.weldevan.hamimusic;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.weldevan.component.widget.tab.TabView;
import com.weldevan.hamimusic.activity.Library;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.view.MiniPlayerView;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Steps shared by the download and play tests: the user's way to the song list (Library › 歌曲),
 * a tap on a song's row, and waiting for what the app does in the background.
 */
public abstract class PlayerTest extends HostTest {

	/** A song of the test account's album 201 (晴天日記), not downloaded at start. */
	protected static final String SONG = "3001";

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Lets the app run until the condition holds, at most the given time; says whether it held. */
	public static boolean waitFor(long millis, Condition condition) throws Exception {
		for (long t = 0; t < millis; t += 100) {
			if (condition.holds()) {
				return true;
			}
			settle(100);
		}
		return condition.holds();
	}

	/**
	 * Library › 歌曲: taps the second tab of the library and returns BySong's list. First the
	 * start is let finish: after the first login the kept queue of the former account ("trial")
	 * is dropped, which empties the list then being played.
	 */
	protected static ListView openBySong(final MainTab mainTab) throws Exception {
		waitFor(5000, new Condition() {
			public boolean holds() {
				return mainTab.getSharedPreferences(InstanceParameters.PREF, 0).contains(InstanceParameters.PREF_JSON);
			}
		});
		settle(2000);
		Library library = (Library) mainTab.getLocalActivityManager().getActivity("library");
		((ViewGroup) library.getWindow().getDecorView().findViewById(TabView.TABS_VIEW_ID)).getChildAt(1).performClick();
		settle(300);
		Activity bySong = library.getLocalActivityManager().getActivity("歌曲");
		return (ListView) bySong.getWindow().getDecorView().findViewById(R.id.by_song_list);
	}

	/** The row showing the song, -1 when the list has none. */
	protected static int rowOf(ListView list, String songId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SongDBean && ((SongDBean) item).SONG_ID.equals(songId)) {
				return i;
			}
		}
		return -1;
	}

	protected static SongDBean songAt(ListView list, int row) {
		return (SongDBean) list.getAdapter().getItem(row);
	}

	protected static void tap(ListView list, int row) throws InterruptedException {
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
		settle(100);
	}

	/** Taps the song to download it, waits for the file, taps it again and waits until it is the one playing. */
	protected static SongDBean downloadAndPlay(ListView list, String songId) throws Exception {
		final int row = rowOf(list, songId);
		final SongDBean song = songAt(list, row);
		tap(list, row);
		assertTrue("downloads " + songId, waitFor(10000, new Condition() {
			public boolean holds() {
				return song.isSongExists();
			}
		}));
		// The list is shown again as downloads land (the login's gift too), so the row may have moved.
		tap(list, rowOf(list, songId));
		boolean plays = waitFor(3000, new Condition() {
			public boolean holds() {
				InstanceParameters queue = MediaController.getInstance().getInstanceParameters(MediaController.GENERAL);
				return MediaController.getInstance().isPlaying(MediaController.GENERAL) && queue.mCurrIndex >= 0
						&& songId.equals(((SongDBean) queue.mMediaList.get(queue.mCurrIndex)).SONG_ID);
			}
		});
		assertTrue("plays " + songId, plays);
		return song;
	}

	protected static MiniPlayerView miniPlayer(MainTab mainTab) {
		return ReflectionHelpers.getField(mainTab, "mMiniPlayer");
	}

	/** The app's process ends and starts again: the application object is created anew. */
	protected void restartProcess() throws Exception {
		tearDownHost();
		RuntimeEnvironment.getApplication().onCreate();
	}
}
