package com.weldevan.hamimusic.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weldevan.hamimusic.PlayerTest;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SongPlayingViewTest extends PlayerTest {

	/**
	 * A tap on a downloaded song plays it. The mini player shows its title, singer and
	 * album and cover, its control pauses and resumes, and a tap on it opens the now-playing view
	 * with the song, its length and, the first time, the player guide.
	 */
	@Test
	public void tapPlaysSongInMiniPlayerAndNowPlayingView() throws Exception {
		MainTab mainTab = startApp();
		downloadAndPlay(openBySong(mainTab), SONG);
		final MiniPlayerView mini = miniPlayer(mainTab);
		assertTrue(waitFor(8000, new Condition() {
			public boolean holds() {
				return ((ImageView) mini.findViewById(R.id.miniplayer_player_icon)).getDrawable() instanceof BitmapDrawable;
			}
		}));
		assertEquals(View.VISIBLE, mini.getVisibility());
		assertEquals("晴天", text(mini, R.id.miniplayer_player_text_song));
		assertEquals("林小晴 - 晴天日記", text(mini, R.id.miniplayer_player_text_album));

		mini.findViewById(R.id.miniplayer_player_control_layout).performClick();
		assertFalse(playing());
		mini.findViewById(R.id.miniplayer_player_control_layout).performClick();
		assertTrue(playing());

		mini.findViewById(R.id.miniplayer_player).performClick();
		settle(1000);
		assertTrue(mini.isOpen());
		SongPlayingView view = SongPlayingView.getInstance(mainTab);
		assertTrue(view.getParent() == mini.findViewById(R.id.miniplayer_drawer_content));
		assertEquals("晴天", text(view, R.id.now_playing_info_song));
		assertEquals("03:00", text(view, R.id.now_playing_control_total));
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide.isShowing() && guide.findViewById(R.id.playerguide_close) != null);
		guide.findViewById(R.id.playerguide_close).performClick();
		assertFalse(guide.isShowing());
	}

	/**
	 * Next and previous walk the downloaded songs of the queue in list order. Repeat goes all,
	 * one, none on each tap: "one" stays on the song, "none" stops at the last song, "all" wraps
	 * to the first. Random picks among the downloaded songs.
	 */
	@Test
	public void nextAndPreviousFollowRepeatAndRandom() throws Exception {
		MainTab mainTab = startApp();
		ListView list = openBySong(mainTab);
		downloadAndPlay(list, "3002");
		downloadAndPlay(list, SONG);
		List<String> downloaded = downloadedWithGift(list);
		SongPlayingView view = openNowPlaying(mainTab);
		int at = downloaded.indexOf(SONG);

		click(view, R.id.now_playing_control_fwd);
		assertEquals(downloaded.get((at + 1) % 3), current());
		click(view, R.id.now_playing_control_prv);
		assertEquals(SONG, current());

		click(view, R.id.now_playing_control_repeat_flipper);
		assertTrue(ShadowToast.showedToast("全部重覆播放"));
		click(view, R.id.now_playing_control_repeat_flipper);
		assertTrue(ShadowToast.showedToast("單曲重覆播放"));
		click(view, R.id.now_playing_control_fwd);
		assertEquals(SONG, current());
		click(view, R.id.now_playing_control_repeat_flipper);
		assertTrue(ShadowToast.showedToast("不重覆播放"));
		for (int i = at; i < 2; i++) {
			click(view, R.id.now_playing_control_fwd);
		}
		assertEquals(downloaded.get(2), current());
		click(view, R.id.now_playing_control_fwd);
		assertEquals(downloaded.get(2), current());
		click(view, R.id.now_playing_control_repeat_flipper);
		click(view, R.id.now_playing_control_fwd);
		assertEquals(downloaded.get(0), current());

		click(view, R.id.now_playing_control_random_flipper);
		assertTrue(ShadowToast.showedToast("隨機播放"));
		for (int i = 0; i < 5; i++) {
			click(view, R.id.now_playing_control_fwd);
			assertTrue(downloaded.contains(current()));
			assertTrue(playing());
		}
	}

	/** Repeat one on a song whose file is gone: next finds nothing to play, and the app goes on. */
	@Test
	public void repeatOneOnAMissingFileStops() throws Exception {
		MainTab mainTab = startApp();
		SongDBean song = downloadAndPlay(openBySong(mainTab), SONG);
		SongPlayingView view = repeatOne(mainTab);
		assertTrue(song.getSongFile().delete());
		click(view, R.id.now_playing_control_fwd);
		assertFalse(playing());
	}

	/** Repeat one on a song whose file is no song, so it can't be prepared: likewise it stops. */
	@Test
	public void repeatOneOnAFileThatIsNoSongStops() throws Exception {
		MainTab mainTab = startApp();
		SongDBean song = downloadAndPlay(openBySong(mainTab), SONG);
		SongPlayingView view = repeatOne(mainTab);
		FileOutputStream out = new FileOutputStream(song.getSongFile());
		out.write("no song".getBytes("UTF-8"));
		out.close();
		click(view, R.id.now_playing_control_fwd);
		assertFalse(playing());
	}

	/** The seek bar moves the song; at its end the next downloaded song plays. */
	@Test
	public void seekToEndMovesOnToNextSong() throws Exception {
		MainTab mainTab = startApp();
		ListView list = openBySong(mainTab);
		downloadAndPlay(list, "3002");
		downloadAndPlay(list, SONG);
		List<String> downloaded = downloadedWithGift(list);
		SongPlayingView view = openNowPlaying(mainTab);
		final String next = downloaded.get((downloaded.indexOf(SONG) + 1) % downloaded.size());
		SeekBar seek = (SeekBar) view.findViewById(R.id.now_playing_control_progress);
		seek.setProgress(95);
		view.onStopTrackingTouch(seek);
		final TextView time = (TextView) view.findViewById(R.id.now_playing_control_curr);
		assertTrue(waitFor(3000, new Condition() {
			public boolean holds() {
				return time.getText().toString().startsWith("02:5");
			}
		}));
		assertTrue(waitFor(15000, new Condition() {
			public boolean holds() {
				return next.equals(current()) && playing();
			}
		}));
	}

	/**
	 * A fling to the left plays the next song and to the right the previous one; a long press
	 * shows the volume bar and a drag upwards turns the music volume up.
	 */
	@Test
	public void flingChangesSongAndLongPressDragChangesVolume() throws Exception {
		MainTab mainTab = startApp();
		ListView list = openBySong(mainTab);
		downloadAndPlay(list, "3002");
		downloadAndPlay(list, SONG);
		List<String> downloaded = downloadedWithGift(list);
		SongPlayingView view = openNowPlaying(mainTab);
		View gestures = ((ViewGroup) view.findViewById(R.id.now_playing_layout)).getChildAt(0);

		fling(gestures, 300, 10);
		assertEquals(downloaded.get((downloaded.indexOf(SONG) + 1) % downloaded.size()), current());
		fling(gestures, 10, 300);
		assertEquals(SONG, current());

		AudioManager audio = (AudioManager) mainTab.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		long down = SystemClock.uptimeMillis();
		gestures.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 300, 0));
		settle(800);
		assertEquals(View.VISIBLE, view.findViewById(R.id.now_playing_volumn_layout).getVisibility());
		gestures.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 160, 300 - gestures.getHeight() / 5, 0));
		gestures.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 160, 300 - gestures.getHeight() / 5, 0));
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 5);
		assertEquals(SONG, current());
		settle(1000);
		assertEquals(View.GONE, view.findViewById(R.id.now_playing_volumn_layout).getVisibility());
	}

	/** The queue and its song are kept when the app is started again, paused, in the mini player. */
	@Test
	public void queueIsKeptAcrossRestart() throws Exception {
		MainTab mainTab = startApp();
		ListView list = openBySong(mainTab);
		downloadAndPlay(list, SONG);
		int queue = MediaController.getInstance().getInstanceParameters(MediaController.GENERAL).mMediaList.size();
		assertTrue(queue > 1);
		settle(500);

		restartProcess();
		MainTab restarted = startApp();
		InstanceParameters song = MediaController.getInstance().getInstanceParameters(MediaController.GENERAL);
		assertEquals(queue, song.mMediaList.size());
		assertEquals(SONG, current());
		assertFalse(playing());
		MiniPlayerView mini = miniPlayer(restarted);
		assertEquals(View.VISIBLE, mini.getVisibility());
		assertEquals("晴天", text(mini, R.id.miniplayer_player_text_song));
	}

	/**
	 * 加入現正播放 on another row of 歌曲 puts that song in front of the queue: the playing song
	 * stays the current one, next goes on to the song after it, and the screen's rows stay as
	 * they were.
	 */
	@Test
	public void addToNowPlayingKeepsCurrentSongAndRows() throws Exception {
		MainTab mainTab = startApp();
		ListView list = openBySong(mainTab);
		downloadAndPlay(list, "3002");
		downloadAndPlay(list, SONG);
		List<String> downloaded = downloadedWithGift(list);
		// Played again from the rows as shown now: the downloads showed the list anew.
		tap(list, rowOf(list, SONG));
		List<String> rows = songsInListOrder(list, false);
		int row = rowOf(list, "3003");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
		settle(300);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		settle(300);
		assertEquals(SONG, current());
		assertEquals(rows, songsInListOrder(list, false));
		click(openNowPlaying(mainTab), R.id.now_playing_control_fwd);
		assertEquals(downloaded.get((downloaded.indexOf(SONG) + 1) % 3), current());
		assertTrue(playing());
	}

	/** The songs of the list's rows (or only the downloaded ones), in order. */
	private static List<String> songsInListOrder(ListView list, boolean downloadedOnly) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SongDBean && (!downloadedOnly || ((SongDBean) item).isSongExists())) {
				ids.add(((SongDBean) item).SONG_ID);
			}
		}
		return ids;
	}

	/** The downloaded songs in list order, once the free gift 3008 (downloaded at login) is in too. */
	private static List<String> downloadedWithGift(final ListView list) throws Exception {
		assertTrue(waitFor(20000, new Condition() {
			public boolean holds() {
				return songsInListOrder(list, true).size() == 3;
			}
		}));
		return songsInListOrder(list, true);
	}


	private static SongPlayingView openNowPlaying(MainTab mainTab) throws InterruptedException {
		miniPlayer(mainTab).findViewById(R.id.miniplayer_player).performClick();
		settle(1000);
		Dialog guide = ShadowDialog.getLatestDialog();
		if (guide != null && guide.findViewById(R.id.playerguide_close) != null) {
			guide.findViewById(R.id.playerguide_close).performClick();
		}
		return SongPlayingView.getInstance(mainTab);
	}

	/** Opens the now-playing view and turns its repeat to one song. */
	private static SongPlayingView repeatOne(MainTab mainTab) throws InterruptedException {
		SongPlayingView view = openNowPlaying(mainTab);
		click(view, R.id.now_playing_control_repeat_flipper);
		click(view, R.id.now_playing_control_repeat_flipper);
		assertTrue(ShadowToast.showedToast("單曲重覆播放"));
		return view;
	}

	private static void click(View view, int id) throws InterruptedException {
		view.findViewById(id).performClick();
		settle(200);
	}

	private static void fling(View view, float fromX, float toX) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, toX, 200, 0));
		settle(300);
	}

	static String current() {
		InstanceParameters song = MediaController.getInstance().getInstanceParameters(MediaController.GENERAL);
		return song.mCurrIndex < 0 ? null : ((SongDBean) song.mMediaList.get(song.mCurrIndex)).SONG_ID;
	}

	static boolean playing() {
		return MediaController.getInstance().isPlaying(MediaController.GENERAL);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
