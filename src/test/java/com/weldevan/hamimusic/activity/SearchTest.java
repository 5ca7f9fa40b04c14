package com.weldevan.hamimusic.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.weldevan.hamimusic.CardTest;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.media.MediaController;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends CardTest {

	/** The Search key on the main screen opens Search. */
	private Search openSearch() throws Exception {
		MainTab mainTab = startApp();
		mainTab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		Intent intent = shadowOf(mainTab).getNextStartedActivity();
		assertEquals(Search.class.getName(), intent.getComponent().getClassName());
		Search search = Robolectric.buildActivity(Search.class, intent).setup().get();
		settle(500);
		return search;
	}

	/** Types the text and gives the result rows (footer left out) up to 5 s to reach expected. */
	private static int type(Search search, String text, int expected) throws InterruptedException {
		((EditText) search.findViewById(R.id.search_bar_text)).setText(text);
		ListView list = (ListView) search.findViewById(R.id.search_list);
		for (int i = 0; i < 25 && list.getAdapter().getCount() - 1 != expected; i++) {
			settle(200);
		}
		return list.getAdapter().getCount() - 1;
	}

	/** Typing filters my songs; a tap makes the filtered list the queue and plays from it. */
	@Test
	public void searchFiltersAndPlaysTheResult() throws Exception {
		Search search = openSearch();
		assertEquals(1, type(search, "海", 1));
		ListView list = (ListView) search.findViewById(R.id.search_list);
		assertEquals("浪花", ((SongDBean) list.getItemAtPosition(0)).SONG_NAME);
		list.performItemClick(null, 0, 0);
		List<?> queue = MediaController.getInstance().getInstanceParameters("song").mMediaList;
		assertEquals(1, queue.size());
		assertEquals("3008", ((SongDBean) queue.get(0)).SONG_ID);
	}

	/** The filter matches song, singer or album; an empty text lists every owned song and hides the hint. */
	@Test
	public void filterMatchesSongSingerOrAlbum() throws Exception {
		Search search = openSearch();
		assertEquals(1, type(search, "日記本", 1));
		assertEquals(3, type(search, "林小晴", 3));
		assertEquals(3, type(search, "晴天日記", 3));
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_text).getVisibility());
		assertEquals(0, type(search, "沒有這首", 0));
		assertEquals(4, type(search, "", 4));
		assertEquals(View.GONE, search.findViewById(R.id.search_text).getVisibility());
	}
}
