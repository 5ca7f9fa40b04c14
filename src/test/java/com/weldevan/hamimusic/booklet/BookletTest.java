package com.weldevan.hamimusic.booklet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.ShadowHostWallpaperManager;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.library.AlbumDetail;
import com.weldevan.hamimusic.activity.library.LibraryScreens;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.media.MediaController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Digital albums, their booklet's download and the booklet viewer. */
public class BookletTest extends LibraryScreens {

	/** A digital album opens its booklet: a swipe turns the page, back returns, the cover plays its track with the player panel. */
	@Test
	public void digitalAlbumOpensBookletThatPlaysAndTurnsPages() throws Exception {
		MainTab mainTab = startApp();
		Activity byDigital = library(mainTab, 4, "數位專輯");
		ListView albums = (ListView) byDigital.findViewById(R.id.by_albumdigital_list);
		assertTrue(downloaded(albums, "晴天日記"));
		tap(albums, "晴天日記");
		BookletMain booklet = (BookletMain) opened(byDigital);
		assertEquals("晴天日記 | ", shown(booklet));

		swipeLeft(booklet);
		assertTrue(shown(booklet).startsWith("林小晴 | 林小晴第二張創作專輯"));
		back(booklet);
		assertTrue(shown(booklet).startsWith("晴天日記 | "));

		int views = ((ViewGroup) page(booklet)).getChildCount();
		page(booklet).findViewWithTag("play").performClick();
		settle(1000);
		assertTrue(BookletMediaPlayer.getInstance().isPlaying());
		assertEquals("the player panel over the page", views + 2, ((ViewGroup) page(booklet)).getChildCount());
		back(booklet);
		assertTrue(booklet.isFinishing());
	}

	/** A booklet not on the card: AlbumDetail's button downloads and unpacks it, then its open button opens it. */
	@Test
	public void missingBookletDownloadsFromAlbumThenOpens() throws Exception {
		MainTab mainTab = startApp();
		removeBooklet();
		Activity byAlbum = library(mainTab, 0, "專輯");
		tap((ListView) byAlbum.findViewById(R.id.by_album_list), "晴天日記");
		Activity detail = opened(byAlbum);
		detail.findViewById(R.id.album_detail_option_digital_dl).performClick();
		File booklet = DataManager.getInstance().getAlbumSync("201").getBookletFile();
		assertTrue(appears(new File(booklet, "xml/index.xml")));
		assertTrue(new File(booklet, "raw/track.mp3").isFile());
		assertEquals(1, ((ViewFlipper) detail.findViewById(R.id.album_detail_option_digital_flipper)).getDisplayedChild());

		detail.findViewById(R.id.album_detail_option_digital_enable).performClick();
		Intent open = shadowOf(detail).getNextStartedActivity();
		assertEquals(BookletMain.class.getName(), open.getComponent().getClassName());
		assertEquals("201", open.getStringExtra(BookletMain.INTENT_BOOKLET_ID));
		assertEquals(booklet.getParent() + "/", open.getStringExtra(BookletMain.INTENT_FILEROOT));
	}

	/** Opening a booklet pauses the app's own playback. */
	@Test
	public void openingBookletPausesPlayback() throws Exception {
		MainTab mainTab = startApp();
		Activity bySong = library(mainTab, 1, "歌曲");
		tap((ListView) bySong.findViewById(R.id.by_song_list), "浪花");
		settle(1000);
		assertTrue(MediaController.getInstance().isPlaying("song"));

		openBooklet(mainTab);
		assertFalse(MediaController.getInstance().isPlaying("song"));
	}

	/** Without a card the booklet says so and closes. */
	@Test
	public void bookletWithoutCardSaysSoAndCloses() throws Exception {
		MainTab mainTab = startApp();
		Activity detail = album(mainTab);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		detail.findViewById(R.id.album_detail_option_digital_enable).performClick();
		Activity booklet = opened(detail);
		assertEquals("請檢查SD卡是否存在", ShadowToast.getTextOfLatestToast());
		assertTrue(booklet.isFinishing());
	}

	/** A ringing phone pauses the booklet's sound; hanging up resumes it. */
	@Test
	public void phoneCallPausesBookletSound() throws Exception {
		BookletMain booklet = openBooklet(startApp());
		page(booklet).findViewWithTag("play").performClick();
		settle(1000);
		assertTrue(BookletMediaPlayer.getInstance().isPlaying());

		call(booklet, TelephonyManager.CALL_STATE_RINGING);
		assertFalse(BookletMediaPlayer.getInstance().isPlaying());
		assertTrue(BookletMediaPlayer.getInstance().isPause());
		call(booklet, TelephonyManager.CALL_STATE_IDLE);
		assertTrue(BookletMediaPlayer.getInstance().isPlaying());
	}

	/** The booklet's own events: setVisibility and alert; applyRingtone and applyDesktop hand its track and cover to the host. */
	@Test
	public void bookletEventsSetVisibilityAlertAndRingtone() throws Exception {
		BookletMain booklet = openBooklet(startApp());
		swipeLeft(booklet);
		page(booklet).findViewWithTag("thanks").performClick();
		settle(500);
		assertEquals(View.GONE, page(booklet).findViewWithTag("singer").getVisibility());
		assertEquals("謝謝收聽", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		page(booklet).findViewWithTag("keep").performClick();
		settle(500);
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(booklet, RingtoneManager.TYPE_RINGTONE).getPath()
				.endsWith("/201/raw/track.mp3"));
		assertEquals("已設為鈴聲", ShadowToast.getTextOfLatestToast());

		page(booklet).findViewWithTag("desk").performClick();
		settle(500);
		ShadowHostWallpaperManager wallpaper = Shadow.extract(WallpaperManager.getInstance(booklet));
		assertTrue(Arrays.equals(Files.readAllBytes(new File(DataManager.getInstance().getAlbumSync("201").getBookletFile(),
				"raw/cover.png").toPath()), wallpaper.getWallpaper()));
		assertEquals("已設為桌布", ShadowToast.getTextOfLatestToast());
	}

	/** A booklet file's sound: playMedia plays it, pauseMedia pauses it, stopMedia stops it. */
	@Test
	public void bookletSoundPlaysPausesAndStops() throws Exception {
		BookletMain booklet = openBooklet(startApp());
		swipeLeft(booklet);
		page(booklet).findViewWithTag("hum").performClick();
		settle(500);
		assertTrue(BookletMediaPlayer.getInstance().isPlaying());
		page(booklet).findViewWithTag("hush").performClick();
		settle(500);
		assertTrue(BookletMediaPlayer.getInstance().isPause());
		assertFalse(BookletMediaPlayer.getInstance().getMediaPlayer().isPlaying());
		page(booklet).findViewWithTag("hum").performClick();
		settle(500);
		assertTrue(BookletMediaPlayer.getInstance().getMediaPlayer().isPlaying());
		page(booklet).findViewWithTag("stop").performClick();
		settle(500);
		assertFalse(BookletMediaPlayer.getInstance().isPlaying());
	}

	/** An album song in the booklet: not on the card, it asks, then goes to AlbumDetail; on the card, it plays. */
	@Test
	public void bookletSongAsksToDownloadThenPlays() throws Exception {
		MainTab mainTab = startApp();
		BookletMain booklet = openBooklet(mainTab);
		swipeLeft(booklet);
		page(booklet).findViewWithTag("song").performClick();
		settle(500);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("歌曲尚未完成下載，是否立即下載？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(300);
		Intent album = shadowOf(booklet).getNextStartedActivity();
		assertEquals(AlbumDetail.class.getName(), album.getComponent().getClassName());
		assertEquals("201", album.getStringExtra("album_id"));
		assertTrue(booklet.isFinishing());

		DataManager.getInstance().getSongSync("3002").download();
		assertTrue(appears(DataManager.getInstance().getSongSync("3002").getSongFile()));
		booklet = openBooklet(mainTab);
		swipeLeft(booklet);
		page(booklet).findViewWithTag("song").performClick();
		settle(1000);
		assertTrue(MediaController.getInstance().isPlaying("booklet"));
	}

	/**
	 * saveTo copies the cover to the card and asks for a media scan; animFrame runs its frames on a
	 * view; changeMediaState mutes the sound and makes it loop.
	 */
	@Test
	public void bookletEventsSaveAnimateAndChangeSound() throws Exception {
		sServer.setCard(Environment.getExternalStorageDirectory().getPath());
		BookletMain booklet = openBooklet(startApp());
		swipeLeft(booklet);
		page(booklet).findViewWithTag("save").performClick();
		settle(500);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Pictures/HamiMusic/cover.png").length() > 0);
		Intent scan = null;
		for (Intent sent : shadowOf(booklet).getBroadcastIntents()) {
			scan = Intent.ACTION_MEDIA_MOUNTED.equals(sent.getAction()) ? sent : scan;
		}
		assertEquals("file://" + Environment.getExternalStorageDirectory(), scan.getDataString());
		assertEquals("已儲存封面", ShadowToast.getTextOfLatestToast());

		page(booklet).findViewWithTag("blink").performClick();
		settle(500);
		AnimationDrawable frames = (AnimationDrawable) page(booklet).findViewWithTag("singer").getBackground();
		assertEquals(2, frames.getNumberOfFrames());
		assertTrue(frames.isRunning());

		page(booklet).findViewWithTag("hum").performClick();
		settle(500);
		page(booklet).findViewWithTag("mute").performClick();
		settle(500);
		MediaPlayer sound = BookletMediaPlayer.getInstance().getMediaPlayer();
		assertTrue(BookletMediaPlayer.getInstance().isMute());
		assertEquals(0f, shadowOf(sound).getLeftVolume(), 0f);
		assertTrue(sound.isLooping());
	}

	/** A booklet video pauses the sound and opens VideoActivity, which plays it in a CustomVideoView; back, the sound goes on. */
	@Test
	public void bookletVideoOpensVideoActivity() throws Exception {
		BookletMain booklet = openBooklet(startApp());
		swipeLeft(booklet);
		page(booklet).findViewWithTag("hum").performClick();
		settle(500);
		page(booklet).findViewWithTag("video").performClick();
		settle(500);
		assertTrue(BookletMediaPlayer.getInstance().isPause());
		Intent open = shadowOf(booklet).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getStringExtra("uri").endsWith("/201/raw/track.mp3"));

		Activity video = Robolectric.buildActivity(VideoActivity.class, open).setup().get();
		View screen = ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
		CustomVideoView view = (CustomVideoView) ((ViewGroup) screen).getChildAt(0);
		assertEquals(open.getStringExtra("uri"), shadowOf(view).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
		shadowOf(booklet).receiveResult(open, Activity.RESULT_CANCELED, null);
		settle(500);
		assertTrue(BookletMediaPlayer.getInstance().isPlaying());
	}

	/** The player panel's pause, then play: the sound goes on from where it was paused. */
	@Test
	public void bookletPanelPlayResumesWherePaused() throws Exception {
		BookletMain booklet = openBooklet(startApp());
		page(booklet).findViewWithTag("play").performClick();
		settle(3000);
		ViewGroup page = (ViewGroup) page(booklet);
		ViewGroup panel = (ViewGroup) ((ViewGroup) page.getChildAt(page.getChildCount() - 1)).getChildAt(0);
		panel.getChildAt(3).performClick();
		int paused = BookletMediaPlayer.getInstance().getMediaPlayer().getCurrentPosition();
		assertTrue(paused >= 2000);
		panel.getChildAt(2).performClick();
		settle(500);
		assertTrue(BookletMediaPlayer.getInstance().getMediaPlayer().getCurrentPosition() >= paused);
	}

	/** A booklet whose files are not on the card shows nothing; a touch does not crash it. */
	@Test
	public void bookletWithoutFilesIgnoresTouch() throws Exception {
		MainTab mainTab = startApp();
		File files = DataManager.getInstance().getAlbumSync("201").getBookletFile();
		removeBooklet();
		Intent open = new Intent(mainTab, BookletMain.class).putExtra(BookletMain.INTENT_BOOKLET_ID, "201")
				.putExtra(BookletMain.INTENT_FILEROOT, files.getParent() + "/");
		BookletMain booklet = Robolectric.buildActivity(BookletMain.class, open).setup().get();
		swipeLeft(booklet);
		assertFalse(booklet.isFinishing());
	}

	/**
	 * Opens the booklet with AlbumDetail's button. (A digital album's row ignores taps while its
	 * download progress reads 0 to 99, and the progress calls of a download can arrive out of order,
	 * so a finished row may keep a stale figure: the first test here waits for the row instead.)
	 */
	static BookletMain openBooklet(MainTab mainTab) throws InterruptedException {
		Activity detail = album(mainTab);
		detail.findViewById(R.id.album_detail_option_digital_enable).performClick();
		return (BookletMain) opened(detail);
	}

	/** AlbumDetail of 晴天日記 once its booklet, downloaded at login, is on the card. */
	static Activity album(MainTab mainTab) throws InterruptedException {
		assertTrue(appears(new File(DataManager.getInstance().getAlbumSync("201").getBookletFile(), "xml/index.xml")));
		Activity byAlbum = library(mainTab, 0, "專輯");
		tap((ListView) byAlbum.findViewById(R.id.by_album_list), "晴天日記");
		return opened(byAlbum);
	}

	/** Whether the album's row no longer shows a download under way, within a few seconds. */
	static boolean downloaded(ListView albums, String name) throws InterruptedException {
		for (int i = 0; i < 50 && texts(row(albums, name)).contains("%"); i++) {
			settle(100);
		}
		return !texts(row(albums, name)).contains("%");
	}

	static void call(Activity booklet, int state) throws InterruptedException {
		shadowOf((TelephonyManager) booklet.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		booklet.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		settle(500);
	}

	/** Takes the booklet that came with the login off the card, as if it had never been downloaded. */
	static void removeBooklet() throws InterruptedException {
		assertTrue(appears(new File(DataManager.getInstance().getAlbumSync("201").getBookletFile(), "xml/index.xml")));
		delete(DataManager.getInstance().getAlbumSync("201").getBookletFile());
	}

	static void delete(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				delete(child);
			}
		}
		file.delete();
	}

	/** The booklet's page container. */
	static View page(BookletMain booklet) {
		View page = booklet.findViewById(Const.ROOT_ID);
		layout(page);
		return page;
	}

	static String shown(BookletMain booklet) {
		return texts(page(booklet));
	}

	static void swipeLeft(BookletMain booklet) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		booklet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		booklet.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 200, 0));
		booklet.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, 200, 0));
		settle(1500);
	}

	static void back(BookletMain booklet) throws InterruptedException {
		booklet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		booklet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle(1500);
	}
}
