package com.weldevan.hamimusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.CardTest;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.playlist.Sdcard;
import com.weldevan.hamimusic.bean.NodeBean;
import com.weldevan.hamimusic.database.bean.SdcardSongDBean;
import com.weldevan.hamimusic.database.bean.SonglistDBean;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlaylistTest extends CardTest {

	/** The playlist tab lists the smart lists, the card and my lists; a new list is made once. */
	@Test
	public void playlistTabMakesNewListsOnce() throws Exception {
		Playlist playlist = openPlaylist(startApp());
		ExpandableListAdapter lists = lists(playlist).getExpandableListAdapter();
		assertEquals(3, lists.getGroupCount());
		String[] smart = { "最近購買", "最近下載", "最近播放", "最常播放" };
		for (int i = 0; i < smart.length; i++) {
			assertEquals(smart[i], ((SonglistDBean) lists.getChild(0, i)).NAME);
		}

		newList(playlist, "通勤");
		assertEquals("已新增清單通勤", ShadowToast.getTextOfLatestToast());
		assertEquals("通勤", ((SonglistDBean) lists.getChild(2, 0)).NAME);
		newList(playlist, "通勤");
		assertEquals("清單重複", ShadowToast.getTextOfLatestToast());
		assertEquals(1, lists.getChildrenCount(2));
	}

	/** From the playlist tab: the card group's search row scans the card into the group; a folder opens Sdcard. */
	@Test
	public void cardGroupSearchRowScans() throws Exception {
		putSong("Music", "a.mp3", "Sunny", "Lin", "Diary");
		Playlist playlist = openPlaylist(startApp());
		ExpandableListView list = lists(playlist);

		scanCard(list);

		ExpandableListAdapter lists = list.getExpandableListAdapter();
		assertEquals(2, lists.getChildrenCount(1));
		NodeBean music = (NodeBean) lists.getChild(1, 1);
		assertEquals("Music", ((File) music.parent).getName());
		assertEquals(1, music.getCount());
		clickChild(list, 1, 1);
		Intent folder = shadowOf(playlist).getNextStartedActivity();
		assertEquals(Sdcard.class.getName(), folder.getComponent().getClassName());
		assertEquals(((File) music.parent).getAbsolutePath(), folder.getStringExtra("root"));
	}

	/**
	 * The context menu: a card folder is added to now playing, played in order and at random; my list gets
	 * a fifth row, delete, which removes it; a smart list has no delete.
	 */
	@Test
	public void contextMenuPlaysAddsAndDeletesMyListsOnly() throws Exception {
		File a = putSong("Music", "a.mp3", "Sunny", "Lin", "Diary");
		Playlist playlist = openPlaylist(startApp());
		ExpandableListView list = lists(playlist);
		newList(playlist, "通勤");
		scanCard(list);
		InstanceParameters queue = MediaController.getInstance().getInstanceParameters("song");

		longPress(playlist, list, 1, 1);
		pick(1);
		assertEquals(a.getAbsolutePath(), ((SdcardSongDBean) queue.mMediaList.get(0)).FULLPATH);
		longPress(playlist, list, 1, 1);
		pick(2);
		assertEquals(1, queue.mMediaList.size());
		assertEquals(a.getAbsolutePath(), ((SdcardSongDBean) queue.mCurrMedium).FULLPATH);
		longPress(playlist, list, 1, 1);
		pick(3);
		assertTrue(queue.mRandom);

		longPress(playlist, list, 0, 2);
		assertEquals(4, lastDialogRows());
		longPress(playlist, list, 2, 0);
		assertEquals(5, lastDialogRows());
		pick(4);
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(2));
	}

	/**
	 * After a song was downloaded and played, 最近購買's 循序播放 and 隨機播放 play the list and now playing
	 * counts it (the list was handed over under the song locks, which deadlocked with that count).
	 */
	@Test
	public void contextMenuPlaysBoughtListAfterAPlay() throws Exception {
		MainTab mainTab = startApp();
		downloadAndPlay(openBySong(mainTab), SONG);
		Playlist playlist = openPlaylist(mainTab);
		ExpandableListView list = lists(playlist);
		final String bought = ((SonglistDBean) list.getExpandableListAdapter().getChild(0, 0)).LIST;
		final TextView total = (TextView) playlist.findViewById(R.id.playlist_current_total);
		for (final int which : new int[] { 2, 3 }) {
			longPress(playlist, list, 0, 0);
			pick(which);
			assertTrue("plays the list, row " + which, waitFor(5000, new Condition() {
				public boolean holds() {
					InstanceParameters queue = MediaController.getInstance().getInstanceParameters("song");
					return Util.genSongListByMediaBaseDBean(queue.mMediaList).equals(bought) && queue.mRandom == (which == 3)
							&& MediaController.getInstance().isPlaying("song")
							&& total.getText().toString().equals(String.valueOf(bought.split("\\|").length));
				}
			}));
		}
	}

	public static Playlist openPlaylist(MainTab mainTab) throws InterruptedException {
		clickTab(mainTab, 3);
		return (Playlist) mainTab.getLocalActivityManager().getActivity("playlist");
	}

	public static ExpandableListView lists(Playlist playlist) {
		return (ExpandableListView) playlist.findViewById(R.id.playlist_list);
	}

	public static void newList(Playlist playlist, String name) throws InterruptedException {
		((EditText) playlist.findViewById(R.id.playlist_new_edittext)).setText(name);
		playlist.findViewById(R.id.playlist_new_add).performClick();
		settle(1000);
	}

	/** Taps the search image on the card group's first row and waits for the scan to end. */
	public static void scanCard(ExpandableListView list) throws InterruptedException {
		list.expandGroup(1);
		View row = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
		row.findViewById(R.id.playlist_sdcard_list_body_child_1_search).performClick();
		settle(5000);
	}

	/** Taps a child row; its group must be expanded. */
	public static void clickChild(ExpandableListView list, int group, int child) {
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, 0);
	}

	/** A long press on a child row: the list's context menu, as the framework builds it. */
	public static void longPress(Playlist playlist, ExpandableListView list, int group, int child)
			throws InterruptedException {
		playlist.onCreateContextMenu(null, list, new ExpandableListView.ExpandableListContextMenuInfo(null,
				ExpandableListView.getPackedPositionForChild(group, child), 0));
		settle(300);
	}
}
