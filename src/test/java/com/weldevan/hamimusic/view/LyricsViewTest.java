package com.weldevan.hamimusic.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.PlayerTest;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.manager.EventManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LyricsViewTest extends PlayerTest {

	/**
	 * Playing a song fetches its missing lyrics; the lyrics button shows them, the line
	 * of the current time is marked as the song goes on, and a tap on a line shows the lyrics
	 * full screen (the controls slide away) and back.
	 */
	@Test
	public void lyricsFollowProgressAndTapTogglesFullScreen() throws Exception {
		MainTab mainTab = startApp();
		final SongDBean song = downloadAndPlay(openBySong(mainTab), SONG);
		assertEquals(new File(HamiMusic.getLyricsPath(), "林小晴-晴天日記-晴天.mp3.lrc"), song.getLyricsFile());
		assertTrue(waitFor(5000, new Condition() {
			public boolean holds() {
				return song.getLyricsFile().exists();
			}
		}));
		miniPlayer(mainTab).open();
		settle(1000);
		SongPlayingView view = SongPlayingView.getInstance(mainTab);
		view.findViewById(R.id.now_playing_tool_lyrics).performClick();
		settle(1000);
		assertEquals(View.VISIBLE, view.findViewById(R.id.now_playing_lyrics_layout).getVisibility());
		final LyricsView lyrics = (LyricsView) view.findViewById(R.id.now_playing_lyrics);
		assertTrue(waitFor(3000, new Condition() {
			public boolean holds() {
				return lines(lyrics).contains("這是《晴天》的歌詞");
			}
		}));

		SeekBar seek = (SeekBar) view.findViewById(R.id.now_playing_control_progress);
		seek.setProgress(17);
		view.onStopTrackingTouch(seek);
		assertTrue(waitFor(3000, new Condition() {
			public boolean holds() {
				return "收錄於《晴天日記》".equals(marked(lyrics));
			}
		}));

		View controls = view.findViewById(R.id.now_playing_control_layout);
		lyrics.getListView().performItemClick(null, 3, 3);
		settle(1000);
		assertEquals(View.GONE, controls.getVisibility());
		lyrics.getListView().performItemClick(null, 3, 3);
		settle(1000);
		assertEquals(View.VISIBLE, controls.getVisibility());
	}

	/**
	 * The LRC rules: a tag shows its value, [offset:] shifts the stamps after it, a line with
	 * two stamps is one row marked at both times, a stamp not of the form [mm:ss.xx] stays text,
	 * and before the first stamp no line is marked.
	 */
	@Test
	public void lrcTagsOffsetAndStamps() throws Exception {
		final LyricsView lyrics = (LyricsView) SongPlayingView.getInstance(RuntimeEnvironment.getApplication())
				.findViewById(R.id.now_playing_lyrics);
		String lrc = "[ti:晴天]\n[offset:1000]\n[00:01.00][00:05.00]兩次\n[00:03.00]中間\n[0:02]原樣\n";
		lyrics.setLyrics(new ByteArrayInputStream(lrc.getBytes(StandardCharsets.UTF_8)));
		settle(200);
		List<String> lines = lines(lyrics);
		assertEquals(Arrays.asList("", "晴天", "兩次", "中間", "[0:02]原樣", ""), lines);

		assertEquals(null, markedAt(lyrics, 1500));
		assertEquals("兩次", markedAt(lyrics, 2500));
		assertEquals("中間", markedAt(lyrics, 4500));
		assertEquals("兩次", markedAt(lyrics, 6500));
	}

	/** An [offset:] belongs to its own file: lyrics loaded after it without one keep their times. */
	@Test
	public void offsetDoesNotCarryToTheNextLyrics() throws Exception {
		final LyricsView lyrics = (LyricsView) SongPlayingView.getInstance(RuntimeEnvironment.getApplication())
				.findViewById(R.id.now_playing_lyrics);
		lyrics.setLyrics(new ByteArrayInputStream("[offset:1000]\n[00:01.00]前一首\n".getBytes(StandardCharsets.UTF_8)));
		lyrics.setLyrics(new ByteArrayInputStream("[00:01.00]一\n[00:03.00]二\n".getBytes(StandardCharsets.UTF_8)));
		settle(200);
		assertEquals("一", markedAt(lyrics, 1500));
	}

	private static String markedAt(LyricsView lyrics, int millis) throws InterruptedException {
		GlobalEvent progress = GlobalEvent.getInstance(GlobalEvent.TYPE.GENERAL_PROGRESS);
		progress.setObj(millis);
		EventManager.getInstance().execute(progress);
		settle(300);
		return marked(lyrics);
	}

	static List<String> lines(LyricsView lyrics) {
		List<String> lines = new ArrayList<String>();
		ListAdapter adapter = lyrics.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			lines.add(((LyricsView.LyricsRow) adapter.getItem(i)).getLyricsText());
		}
		return lines;
	}

	static String marked(LyricsView lyrics) {
		ListAdapter adapter = lyrics.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((LyricsView.LyricsRow) adapter.getItem(i)).isFlag()) {
				return ((LyricsView.LyricsRow) adapter.getItem(i)).getLyricsText();
			}
		}
		return null;
	}
}
