package com.weldevan.hamimusic.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.PlayerTest;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.database.bean.SongDBean;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class BySongViewTest extends PlayerTest {

	/**
	 * A tap on a song not yet on the card downloads it. The row shows the progress while
	 * the file comes (the server is held back meanwhile), the file goes through the tmp folder
	 * into the song folder under its singer-album-song name, and the row turns playable.
	 */
	@Test
	public void tapDownloadsSongWithProgressIntoItsPath() throws Exception {
		MainTab mainTab = startApp();
		final ListView list = openBySong(mainTab);
		final int row = rowOf(list, SONG);
		final SongDBean song = songAt(list, row);
		assertFalse(song.isSongExists());

		final View rowView = list.getChildAt(row - list.getFirstVisiblePosition());
		final ViewFlipper status = (ViewFlipper) rowView.findViewById(R.id.by_song_list_status_flipper);
		synchronized (sServer) {
			tap(list, row);
			assertTrue(waitFor(3000, new Condition() {
				public boolean holds() {
					return status.getVisibility() == View.VISIBLE && status.getDisplayedChild() == 0;
				}
			}));
			assertEquals("0%", ((TextView) rowView.findViewById(R.id.by_song_list_progress_text)).getText().toString());
		}
		assertTrue(waitFor(10000, new Condition() {
			public boolean holds() {
				return status.getVisibility() == View.GONE;
			}
		}));
		assertEquals(new File(HamiMusic.getFreeSongPath(), "林小晴-晴天日記-晴天.mp3"), song.getSongFile());
		assertTrue(song.getSongFile().length() > 0);
		assertEquals(0, new File(HamiMusic.getTmpPath()).list().length);
		assertTrue(sServer.getRequests().contains("songs.example/file/song/3001.mp3"));
	}

	/** A card without room: the code's message, and nothing lands in the song folder. */
	@Test
	public void fullCardShowsMessageAndKeepsNoFile() throws Exception {
		MainTab mainTab = startApp();
		ListView list = openBySong(mainTab);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
		int row = rowOf(list, SONG);
		tap(list, row);
		assertTrue(waitFor(5000, new Condition() {
			public boolean holds() {
				return ShadowToast.showedToast("記憶卡已滿或無記憶卡");
			}
		}));
		assertFalse(songAt(list, row).isSongExists());
	}

	/** Without a card, or for the "trial" account, a tap asks the server for nothing. */
	@Test
	public void noCardOrTrialDownloadsNothing() throws Exception {
		MainTab mainTab = startApp();
		ListView list = openBySong(mainTab);
		SongDBean song = songAt(list, rowOf(list, SONG));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(list, rowOf(list, SONG));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		song.ACCOUNT = "trial";
		song.download();
		settle(1500);
		assertFalse(sServer.getRequests().contains("songs.example/file/song/3001.mp3"));
		assertFalse(song.isSongExists());
	}
}
