/*
 * Tests Add2List, the screen that puts a song into playlists, reached as a user reaches it: a list
 * made in the playlist tab, the card scanned, then the card song's long-press menu. openAdd2List
 * checks that the song extra has the form path*SdcardSongDBean and builds the screen from the
 * intent that was started. The tests then tick entries, type a new name and press OK, and check
 * the toasts, whether the screen finished, and the SonglistDBean rows stored for the account.
 */
package com.weldevan.hamimusic.activity.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.weldevan.hamimusic.CardTest;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.Playlist;
import com.weldevan.hamimusic.activity.PlaylistTest;
import com.weldevan.hamimusic.database.bean.SonglistDBean;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class Add2ListTest extends CardTest {

	/**
	 * Opens Add2List as a user does: a list "通勤" made in the playlist tab, the card scanned from
	 * its search row, then "加入清單" on the card song.
	 */
	private Add2List openAdd2List(File song) throws Exception {
		Playlist playlist = PlaylistTest.openPlaylist(startApp());
		PlaylistTest.newList(playlist, "通勤");
		ExpandableListView list = PlaylistTest.lists(playlist);
		PlaylistTest.scanCard(list);
		// Group 1, child 1 is the scanned card song; pick(0) takes the first menu entry, "加入清單".
		PlaylistTest.longPress(playlist, list, 1, 1);
		pick(0);
		Intent intent = shadowOf(playlist).getNextStartedActivity();
		// The song travels as its absolute path, then *, then the bean class name.
		assertEquals(song.getAbsolutePath() + "*SdcardSongDBean", intent.getStringExtra("song"));
		Add2List add2List = Robolectric.buildActivity(Add2List.class, intent).setup().get();
		settle(500);
		return add2List;
	}

	/** A ticked list and a newly named one both get the song, are stored, and a toast says so. */
	@Test
	public void tickedAndNewListsGetTheSong() throws Exception {
		File a = putSong("Music", "a.mp3", "Sunny", "Lin", "Diary");
		Add2List add2List = openAdd2List(a);
		LinearLayout entries = (LinearLayout) add2List.findViewById(R.id.add2list_container);
		// The only list offered is 通勤, made above.
		assertEquals(1, entries.getChildCount());
		((CheckBox) entries.getChildAt(0).findViewById(R.id.add2list_list_body_checkbox)).setChecked(true);
		((EditText) add2List.findViewById(R.id.add2list_new)).setText("散步");
		int toasts = ShadowToast.shownToastCount();

		add2List.findViewById(R.id.add2list_ok).performClick();
		settle(1000);

		assertEquals("已將歌曲加入清單散步", ShadowToast.getTextOfLatestToast());
		// One toast for each list that got the song; the last one names the new list, 散步.
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertTrue(add2List.isFinishing());
		List<SonglistDBean> stored = SonglistDBean.dumpFromDbByAccount(add2List, HamiMusic.getAccount(add2List));
		// Two rows: the ticked 通勤 and the new 散步, both now holding the song.
		assertEquals(2, stored.size());
		for (SonglistDBean songlist : stored) {
			assertEquals(a.getAbsolutePath() + "*SdcardSongDBean", songlist.LIST);
		}
	}

	/** With nothing ticked and no name, OK does nothing; a new name that exists is refused. */
	@Test
	public void emptyOrRepeatedNameAddsNothing() throws Exception {
		File a = putSong("Music", "a.mp3", "Sunny", "Lin", "Diary");
		Add2List add2List = openAdd2List(a);
		int toasts = ShadowToast.shownToastCount();

		add2List.findViewById(R.id.add2list_ok).performClick();
		settle(500);
		// No toast and no finish: OK with nothing to do is ignored.
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(add2List.isFinishing());

		((EditText) add2List.findViewById(R.id.add2list_new)).setText("通勤");
		add2List.findViewById(R.id.add2list_ok).performClick();
		settle(500);
		assertEquals("清單重複", ShadowToast.getTextOfLatestToast());
		assertFalse(add2List.isFinishing());
		List<SonglistDBean> stored = SonglistDBean.dumpFromDbByAccount(add2List, HamiMusic.getAccount(add2List));
		assertEquals(1, stored.size());
		// The repeated name made no second list, and 通勤 still holds nothing.
		assertEquals("", stored.get(0).LIST);
	}
}
