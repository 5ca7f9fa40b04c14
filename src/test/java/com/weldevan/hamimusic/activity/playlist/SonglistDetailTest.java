/*
 * Tests SonglistDetail, the screen that lists a playlist's songs, for a user list, the now-playing
 * queue and the most-recent-plays smart list. openFromPlaylist expands a group of the playlist
 * tab, clicks a child and builds the screen from the intent that click started; songs returns its
 * list. Adapter counts are compared minus one throughout, because the adapter holds one row more
 * than there are songs. recordPlay writes LAST_PLAY_EVENT rows straight through
 * DataManager.addSmartEvent, so a test can add many plays without playing anything.
 */
package com.weldevan.hamimusic.activity.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.weldevan.hamimusic.CardTest;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.Playlist;
import com.weldevan.hamimusic.activity.PlaylistTest;
import com.weldevan.hamimusic.activity.community.MusicShare;
import com.weldevan.hamimusic.activity.player.Add2List;
import com.weldevan.hamimusic.database.bean.SdcardSongDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.SonglistDBean;
import com.weldevan.hamimusic.database.bean.SonglistEventDBean;
import com.weldevan.hamimusic.event.DownloadMediaEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.view.SongPlayingView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class SonglistDetailTest extends CardTest {

	/** Opens the detail screen a tap on the playlist tab's row starts. */
	private static SonglistDetail openFromPlaylist(Playlist playlist, int group, int child) throws Exception {
		ExpandableListView list = PlaylistTest.lists(playlist);
		list.expandGroup(group);
		PlaylistTest.clickChild(list, group, child);
		Intent intent = shadowOf(playlist).getNextStartedActivity();
		SonglistDetail detail = Robolectric.buildActivity(SonglistDetail.class, intent).setup().get();
		settle(1000);
		return detail;
	}

	private static ListView songs(SonglistDetail detail) {
		return (ListView) detail.findViewById(R.id.songlist_detail_list);
	}

	/**
	 * My list "通勤" (a card song and an owned song) opens from the playlist tab; a tap
	 * plays the card song, a tap on the owned song not yet here starts its download; long-press
	 * shares the owned song and "刪除" takes it out of the list, also after a restart.
	 */
	@Test
	public void myListPlaysDownloadsAndRemoves() throws Exception {
		File a = putSong("Music", "a.mp3", "Sunny", "Lin", "Diary");
		MainTab mainTab = startApp();
		SonglistDBean mine = new SonglistDBean(mainTab);
		mine.ACCOUNT = HamiMusic.getAccount(mainTab);
		mine.NAME = "通勤";
		// Entries are joined with |, each an absolute path or song id, then *, then the bean
		// class; here one card song and owned song 3001.
		mine.LIST = a.getAbsolutePath() + "*SdcardSongDBean|3001*SongDBean";
		DataManager.getInstance().addMySonglist(mine);
		settle(500);
		// Group 2 is where 通勤 appears, as its first child.
		SonglistDetail detail = openFromPlaylist(PlaylistTest.openPlaylist(mainTab), 2, 0);
		ListView songs = songs(detail);
		assertEquals(2, songs.getAdapter().getCount() - 1);

		// Position 0 is the card song; tapping it makes that song the queue's current medium.
		songs.performItemClick(null, 0, 0);
		InstanceParameters queue = MediaController.getInstance().getInstanceParameters("song");
		assertEquals(a.getAbsolutePath(), ((SdcardSongDBean) queue.mCurrMedium).FULLPATH);
		SongDBean owned = (SongDBean) songs.getItemAtPosition(1);
		final List<Integer> progress = new ArrayList<Integer>();
		// Listens on the download event of the owned song, recording each progress percent, so the
		// tap below can be shown to start a download.
		EventManager.getInstance().registerListener(DownloadMediaEvent.getInstance(owned).getSignature(),
				new IEventCallback() {
					@Override
					public void result(Event event, Object result) {
					}

					@Override
					public void progress(Event event, int percent, String info) {
						progress.add(percent);
					}
				});
		settle(200);
		songs.performItemClick(null, 1, 1);
		settle(1000);
		// A first progress report of 0 shows the download began.
		assertEquals(Integer.valueOf(0), progress.get(0));

		songs.getOnItemLongClickListener().onItemLongClick(songs, null, 1, 1);
		// The long-press menu has four entries; the fourth, pick(3), shares the song.
		assertEquals(4, lastDialogRows());
		pick(3);
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(MusicShare.class.getName(), share.getComponent().getClassName());
		// The share carries the owned song's id, 3001.
		assertEquals("3001", share.getStringExtra("share_id"));
		songs.getOnItemLongClickListener().onItemLongClick(songs, null, 1, 1);
		// The third entry, pick(2), is "刪除" and takes the song out of the list.
		pick(2);
		assertEquals(1, songs.getAdapter().getCount() - 1);

		// After a process restart the list is read back from storage, so the removal must have
		// been saved.
		restartProcess();
		Playlist restarted = PlaylistTest.openPlaylist(startApp());
		assertEquals(1, songs(openFromPlaylist(restarted, 2, 0)).getAdapter().getCount() - 1);
	}

	/**
	 * Now playing opens from the menu item now_playing and from the player's list button;
	 * long-press "刪除" takes the song out of the queue; random plays the list at random and
	 * select-all hands the list to Add2List.
	 */
	@Test
	public void nowPlayingFromMenuRemovesFromQueue() throws Exception {
		putSong("Music", "a.mp3", "Sunny", "Lin", "Diary");
		putSong("Music", "b.mp3", "Rain", "Lin", "Diary");
		MainTab mainTab = startApp();
		Playlist playlist = PlaylistTest.openPlaylist(mainTab);
		ExpandableListView list = PlaylistTest.lists(playlist);
		PlaylistTest.scanCard(list);
		PlaylistTest.longPress(playlist, list, 1, 1);
		// This entry of the card song's menu fills the queue with both card songs, as the size
		// check shows.
		pick(2);
		InstanceParameters queue = MediaController.getInstance().getInstanceParameters("song");
		assertEquals(2, queue.mMediaList.size());

		mainTab.onOptionsItemSelected(new RoboMenuItem(R.id.now_playing));
		Intent intent = shadowOf(mainTab).getNextStartedActivity();
		// listtype 0 marks the now-playing queue.
		assertEquals(0, intent.getIntExtra("listtype", -1));
		SonglistDetail detail = Robolectric.buildActivity(SonglistDetail.class, intent).setup().get();
		settle(1000);
		ListView songs = songs(detail);
		assertEquals(2, songs.getAdapter().getCount() - 1);
		// The path is kept before removing, so the survivor can be checked to be the other song.
		String removed = ((SdcardSongDBean) songs.getItemAtPosition(0)).FULLPATH;
		songs.getOnItemLongClickListener().onItemLongClick(songs, null, 0, 0);
		// In this menu "刪除" is the second entry, and it changes the live queue too.
		pick(1);

		assertEquals(1, queue.mMediaList.size());
		assertEquals(1, songs.getAdapter().getCount() - 1);
		assertTrue(!((SdcardSongDBean) queue.mMediaList.get(0)).FULLPATH.equals(removed));
		detail.findViewById(R.id.songlist_detail_tool_random).performClick();
		assertTrue(MediaController.getInstance().getInstanceParameters("song").mRandom);
		detail.findViewById(R.id.songlist_detail_tool_selectall).performClick();
		// Select-all offers a choice; the first entry hands the songs to Add2List.
		pick(0);
		Intent add = shadowOf(detail).getNextStartedActivity();
		assertEquals(Add2List.class.getName(), add.getComponent().getClassName());
		// Only the one song left in the queue is handed over.
		assertEquals(((SdcardSongDBean) queue.mMediaList.get(0)).FULLPATH + "*SdcardSongDBean", add.getStringExtra("song"));

		SongPlayingView.getInstance(mainTab).findViewById(R.id.now_playing_tool_list).performClick();
		// The player's list button opens the same queue, with listtype 0.
		assertEquals(0, shadowOf(mainTab).getNextStartedActivity().getIntExtra("listtype", -1));
	}

	/** A played card song lands in 最近播放, whose detail lists it; each smart list keeps at most 49. */
	@Test
	public void smartListsRecordPlaysUpTo49() throws Exception {
		File a = putSong("", "a.mp3", "Sunny", "Lin", "Diary");
		MainTab mainTab = startApp();
		Playlist playlist = PlaylistTest.openPlaylist(mainTab);
		ExpandableListView list = PlaylistTest.lists(playlist);
		PlaylistTest.scanCard(list);
		// Tapping the card song plays it, which records a play.
		PlaylistTest.clickChild(list, 1, 1);
		settle(2000);

		// Group 0, child 2 is 最近播放.
		SonglistDetail detail = openFromPlaylist(playlist, 0, 2);
		ListView songs = songs(detail);
		assertEquals(1, songs.getAdapter().getCount() - 1);
		assertEquals(a.getAbsolutePath(), ((SdcardSongDBean) songs.getItemAtPosition(0)).FULLPATH);

		// 60 plays, more than the cap, so the limit of 49 shows.
		for (int i = 0; i < 60; i++) {
			recordPlay(mainTab, i);
		}
		settle(3000);
		SonglistDBean lastPlayed = (SonglistDBean) list.getExpandableListAdapter().getChild(0, 2);
		// The | is escaped because split takes a regex, where a bare | splits between every
		// character.
		assertEquals(49, lastPlayed.LIST.split("\\|").length);
	}

	/** Plays recorded after the cached lists are dropped, as at logout, keep to one 最近播放 list. */
	@Test
	public void playsAfterAResetKeepOneLastPlayedList() throws Exception {
		MainTab mainTab = startApp();
		ExpandableListView list = PlaylistTest.lists(PlaylistTest.openPlaylist(mainTab));
		// Drops DataManager's cached lists, as logout does, before any play is recorded.
		DataManager.getInstance().reset();
		for (int i = 0; i < 3; i++) {
			recordPlay(mainTab, i);
			settle(500);
		}
		int lastPlayed = 0;
		// Counts the group 0 entries named as the last-play list; a reset must not lead to a
		// second one.
		for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(0); i++) {
			if (SonglistEventDBean.EVENTS.LAST_PLAY_EVENT.equals(((SonglistDBean) list.getExpandableListAdapter().getChild(0, i)).NAME)) {
				lastPlayed++;
			}
		}
		assertEquals(1, lastPlayed);
	}

	/** Records the i-th play of a song (id 5000 + i) for the 最近播放 smart list. */
	static void recordPlay(MainTab mainTab, int i) throws Exception {
		SonglistEventDBean played = new SonglistEventDBean(mainTab);
		played.ACCOUNT = HamiMusic.getAccount(mainTab);
		played.EVENT = SonglistEventDBean.EVENTS.LAST_PLAY_EVENT;
		// Ids 5000 + i and timestamps 1000 + i differ for each call, so every play is a distinct,
		// newer entry; for i = 2 that is song 5002 at 1002.
		played.SONG = String.valueOf(5000 + i);
		played.TYPECLASS = "SongDBean";
		played.TIMESTAMP = String.valueOf(1000 + i);
		DataManager.getInstance().addSmartEvent(played, true, null);
	}
}
