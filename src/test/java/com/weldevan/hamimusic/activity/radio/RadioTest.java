/*
 * Drives the radio screens through Robolectric against the stub server (sServer) and the shared
 * MediaController singleton. Each test starts the app, reaches Radio through the RadioScreens
 * helpers, acts through clicks, key events, looper time or reflection, and then checks the player,
 * the stub account, shown dialogs, toasts or started intents. Background work finishes at its own
 * pace, so a step that triggers it is followed by settle or waitFor before anything is checked.
 * The inherited @After pauses playback and waits until EventManager has no running events, so one
 * test's streams do not reach into the next.
 */
package com.weldevan.hamimusic.activity.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.weldevan.component.widget.tab.TabView;
import com.weldevan.component.widget.wheel.WheelView;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.login.LoginPage;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.database.bean.RcSongDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.DownloadMediaEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.media.player.HamiStreamingSongPlayer;
import com.weldevan.hamimusic.media.player.base.SongPlayer;
import com.weldevan.hamimusic.stub.MusicServiceStub;
import com.weldevan.hamimusic.view.MiniPlayerView;
import com.weldevan.hamimusic.view.RadioPlayingView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * All tests share one stub server and one MediaController, so state a test leaves behind can show
 * up in the next one unless the base class resets it.
 */
public class RadioTest extends RadioScreens {

	/**
	 * The radio tab opens Radio; the wheel holds the channels and the favourites channel;
	 * the channel streams; turning the wheel plays another and remembers it. At most 15 radio
	 * files stay cached.
	 */
	@Test
	public void radioTabStreamsTheWheelsChannel() throws Exception {
		// startApp comes first because it sets up the app, and the radio cache path is only read
		// after that.
		MainTab mainTab = startApp();
		File cache = new File(HamiMusic.getRcSongPath());
		cache.mkdirs();
		// Seeds the cache with 15 files whose ages rise with i: old0 is stamped 1000000 ms and
		// old14 15000000 ms, so old0 is the oldest.
		for (int i = 0; i < 15; i++) {
			File old = new File(cache, "old" + i);
			old.createNewFile();
			old.setLastModified(1000000L * (i + 1));
		}
		// Caching the playing song makes 16 files; the checks below expect 15, with old0 gone and
		// the song's own file kept, so the oldest file is the one dropped.
		Radio radio = openRadio(mainTab);
		// Reads the private mRcList by reflection, so this breaks if that field is renamed or
		// retyped.
		List<?> channels = ReflectionHelpers.getField(RadioPlayingView.getInstance(radio), "mRcList");
		assertEquals(5, channels.size());
		String first = text(radio, R.id.radio_rcname);
		assertTrue(new File(cache, currentSongId()).exists());
		assertEquals(15, cache.list().length);
		assertFalse(new File(cache, "old0").exists());
		// radioGuides counts every dialog shown so far, not only the showing ones, so 1 means the
		// guide appeared exactly once.
		assertEquals(1, radioGuides());

		// all songs closes the player; back opens it again, without the guide
		MiniPlayerView player = (MiniPlayerView) find(radio, R.id.miniplayer_layout).getParent();
		find(radio, R.id.radio_listallsongs).performClick();
		settle(500);
		assertFalse(player.isOpen());
		// A full press, down then up, is sent because the platform's default back handling acts on
		// the up only after it has seen the matching down.
		radio.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		radio.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle(500);
		assertTrue(player.isOpen());
		// Back is used up by reopening the player, so the activity stays alive.
		assertFalse(radio.isFinishing());
		assertEquals(1, radioGuides());

		turnWheel((WheelView) find(radio, R.id.radio_wheel));
		// The target channel is read right after the turn; the wait below polls until the view
		// reports that ID and the stream is playing again.
		String rcId = RadioPlayingView.getInstance(radio).getCurrRc().RC_ID;
		waitFor(new Check() {
			public boolean ok() {
				return rcId.equals(RadioPlayingView.getInstance(radio).getRCID()) && MediaController.getInstance().isPlaying("rcsong");
			}
		});
		assertNotEquals(first, text(radio, R.id.radio_rcname));
		assertTrue(MediaController.getInstance().isPlaying("rcsong"));
		// The chosen channel is kept in the private "radio" preferences under last_rc.
		assertEquals(rcId, radio.getSharedPreferences("radio", Context.MODE_PRIVATE).getString("last_rc", null));
	}

	/**
	 * Counts shown dialogs that hold the guide's close button.
	 */
	static int radioGuides() {
		int guides = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.findViewById(R.id.playerguide_close) != null) {
				guides++;
			}
		}
		return guides;
	}

	/** Without a network the tab offers the settings instead of the radio. */
	@Test
	public void withoutNetworkTheTabOffersSettings() throws Exception {
		MainTab mainTab = startApp();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks every network type the ConnectivityManager knows as disconnected before the radio
		// tab (index 1) is tapped.
		for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
			shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
		}
		((android.view.ViewGroup) mainTab.findViewById(TabView.TABS_VIEW_ID)).getChildAt(1).performClick();
		settle(300);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("無法連線上網，請確認網路設定", shadowOf(dialog).getMessage().toString());
		// peek leaves the queue as it is, so the settings intent checked below is still the next
		// one.
		assertEquals(null, shadowOf(mainTab).peekNextStartedActivity());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(300);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(mainTab).getNextStartedActivity().getAction());
	}

	/** Stop, play, next and previous drive the stream; a minute's second 15 sends the radio log. */
	@Test
	public void controlsDriveTheStreamAndPlayIsLogged() throws Exception {
		Radio radio = openRadio(startApp());
		String rcId = RadioPlayingView.getInstance(radio).getRCID();
		String first = currentSongId();
		// Stop takes effect at once, so no settle is needed before the check.
		find(radio, R.id.radio_stop).performClick();
		assertFalse(MediaController.getInstance().isPlaying("rcsong"));
		find(radio, R.id.radio_play).performClick();
		settle(300);
		assertTrue(MediaController.getInstance().isPlaying("rcsong"));
		find(radio, R.id.radio_next).performClick();
		settle(500);
		String second = currentSongId();
		assertNotEquals(first, second);
		waitForSong(second);
		// Going back to the previous song has to return to the first one, not pick a new one.
		find(radio, R.id.radio_prev).performClick();
		waitForSong(first);

		// the clock moves to second 15 of the song and holds there while the player polls
		SongPlayer player = ReflectionHelpers.getField(MediaController.getInstance(), "mStreamingSongPlayer");
		// Idles the main looper just past the 15 s mark of the song; for example, at position 3200
		// ms it idles 11850 ms and lands on 15050 ms.
		ShadowLooper.idleMainLooper(15050 - player.getCurrentPosition(), TimeUnit.MILLISECONDS);
		// A real sleep lets the log request, which runs off the main looper, reach the stub before
		// settle runs its callbacks.
		Thread.sleep(1000);
		settle(1500);
		// Only the first log entry is checked, so any later entries do not matter.
		List<Map<String, String>> logs = sServer.getPlayLogs();
		assertFalse(logs.isEmpty());
		assertEquals("radio", logs.get(0).get("type"));
		assertEquals(first, logs.get(0).get("songId"));
		assertEquals(rcId, logs.get(0).get("channelId"));
	}

	/**
	 * A song coming in slowly plays from its first part; play that reaches the part's end waits,
	 * and when the download ends it goes on from the whole song.
	 */
	@Test
	public void playWaitingAtThePartsEndGoesOnWhenTheDownloadEnds() throws Exception {
		Radio radio = openRadio(startApp());
		RcSongDBean song = (RcSongDBean) params("rcsong").mMediaList.get(params("rcsong").mCurrIndex);
		HamiStreamingSongPlayer player = ReflectionHelpers.getField(MediaController.getInstance(), "mStreamingSongPlayer");
		// the song's download is under way: the player waits for its first part
		File download = new File(radio.getCacheDir(), "download");
		assertTrue(song.getSongFile().renameTo(download));
		DownloadMediaEvent event = DownloadMediaEvent.getInstance(song);
		// Putting the event into the player's private running map makes setSong treat the song's
		// download as under way.
		Map<String, Event> running = ReflectionHelpers.getField(player, "mRunningEvents");
		running.put(event.getSignature(), event);
		player.setSong(song, true, 0);
		// DownloadCallback is a private inner class, so it is built by reflection, with the outer
		// player, the song and true as constructor arguments.
		Class<IEventCallback> type = (Class<IEventCallback>) Class.forName(HamiStreamingSongPlayer.class.getName() + "$DownloadCallback");
		IEventCallback callback = ReflectionHelpers.callConstructor(type, ClassParameter.from(HamiStreamingSongPlayer.class, player),
				ClassParameter.from(MediaBaseDBean.class, song), ClassParameter.from(boolean.class, true));
		// Reports progress 50 with the path of the partial file, which lets play start from the
		// first part.
		callback.progress(event, 50, download.getPath());
		settle(500);
		assertTrue(player.isPlaying());
		// Idles the looper for the full song duration, so play runs to the end of the part and
		// stops there.
		ShadowLooper.idleMainLooper(player.getDuration(), TimeUnit.MILLISECONDS);
		assertFalse(player.isPlaying());

		// The whole file is put back before result is delivered, because the callback is handed
		// its path.
		assertTrue(download.renameTo(song.getSongFile()));
		ConnectionBean done = new ConnectionBean();
		done.setPath(song.getSongFile().getPath());
		callback.result(event, done);
		settle(500);
		assertTrue(MediaController.getInstance().isPlaying("rcsong"));
		// Once the download is finished, the partial file no longer exists.
		assertFalse(song.getPartSongFile().exists());
	}

	/** The favourite toggle removes and adds the song on the server. */
	@Test
	public void favouriteToggleFollowsTheServer() throws Exception {
		Radio radio = openRadio(startApp());
		// The stub starts with 3007 among the favourites, so the loved (filled) button is showing
		// and removes it first.
		playSong(radio, "3007");
		MusicServiceStub.Account account = sServer.getAccount(MusicServiceStub.TEST_ACCOUNT);
		find(radio, R.id.radio_loved).performClick();
		settle(1500);
		assertFalse(account.mFavorites.contains("3007"));
		assertEquals("已從我的最愛移除", ShadowToast.getTextOfLatestToast());
		find(radio, R.id.radio_love).performClick();
		settle(1500);
		assertTrue(account.mFavorites.contains("3007"));
		assertEquals("已加入我的最愛", ShadowToast.getTextOfLatestToast());
	}

	/** Without an account the favourite opens the login page. */
	@Test
	public void trialFavouriteOpensLogin() throws Exception {
		// A null IP account means the app starts without an account.
		sServer.setIpAccount(null);
		MainTab mainTab = startApp();
		Radio radio = openRadio(mainTab);
		find(radio, R.id.radio_love).performClick();
		settle(500);
		Intent next = shadowOf(radio).getNextStartedActivity();
		// The login page may be started from the application context instead of the activity, so
		// both queues are checked.
		if (next == null) {
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(LoginPage.class.getName(), next.getComponent().getClassName());
	}

	/** All songs lists the channel; a tap plays the row, a long press offers the song's menu. */
	@Test
	public void allSongsPlaysAndOffersTheMenu() throws Exception {
		Radio radio = openRadio(startApp());
		find(radio, R.id.radio_listallsongs).performClick();
		settle(500);
		ListView list = (ListView) find(radio, R.id.rc_detail_list);
		// the two songs and the count row
		assertEquals(3, list.getAdapter().getCount());
		// rowOf skips items that are not RcSongDBean and throws if the song is missing.
		int row = rowOf(list, "3007");
		list.performItemClick(null, row, 0);
		waitForSong("3007");
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
		// Waits until the latest dialog contains the text, then returns every visible text in it.
		List<String> menu = dialogShowing("免費兌換(3)");
		assertTrue(menu.toString(), menu.contains("海風"));
		assertTrue(menu.toString(), menu.contains("免費兌換(3)"));
		assertTrue(menu.toString(), menu.contains("購買"));
		assertTrue(menu.toString(), menu.contains("移除最愛"));
	}

	/** The cover opens the album and its rows play through the trial player. */
	@Test
	public void coverOpensTheAlbumPreview() throws Exception {
		Radio radio = openRadio(startApp());
		find(radio, R.id.radio_cover).performClick();
		settle(1500);
		assertEquals("海上的風", text(radio, R.id.radio_album_detail_info_desc_album));
		ListView list = (ListView) find(radio, R.id.radio_album_detail_list);
		// the two songs and the count row
		assertEquals(3, list.getAdapter().getCount());
		int row = rowOf(list, "3008");
		list.performItemClick(null, row, 0);
		waitFor(new Check() {
			public boolean ok() {
				return MediaController.getInstance().isPlaying("trial");
			}
		});
		assertTrue(MediaController.getInstance().isPlaying("trial"));
		// The trial player's current index is expected to equal the tapped adapter row.
		assertEquals(row, params("trial").mCurrIndex);

		// the row's heart adds the song to the favourites on the server
		list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.radio_album_detail_list_favorite).performClick();
		settle(1500);
		assertTrue(sServer.getAccount(MusicServiceStub.TEST_ACCOUNT).mFavorites.contains("3008"));

		// a long press on the promotion song offers exchange and buy
		list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(list, "3007"), 0);
		List<String> menu = dialogShowing("免費兌換(3)");
		assertTrue(menu.toString(), menu.contains("免費兌換(3)") && menu.contains("購買"));
	}

	/** After login the promotion dialog lists the event; OK opens Radio with the tips. */
	@Test
	public void promotionDialogOpensRadioWithTips() throws Exception {
		MainTab mainTab = startApp();
		Dialog dialog = null;
		// Keeps the last showing dialog that has the OK button, since other dialogs may have been
		// shown at startup.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing() && shown.findViewById(R.id.haokang_ok) != null) {
				dialog = shown;
			}
		}
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("好康活動：免費兌換歌曲"));
		dialog.findViewById(R.id.haokang_ok).performClick();
		Intent intent = shadowOf(mainTab).getNextStartedActivity();
		assertEquals(MainTab.HAOKANG, intent.getAction());
		// Radio is built from the HAOKANG intent directly, as a tap on OK would start it.
		Radio radio = Robolectric.buildActivity(Radio.class, intent).setup().get();
		View tips = find(radio, R.id.haokang_tips_content);
		// The tips view's grandparent is the panel whose visibility the tap switches.
		assertEquals(View.VISIBLE, ((View) tips.getParent().getParent()).getVisibility());
		tips.performClick();
		assertEquals(View.GONE, ((View) tips.getParent().getParent()).getVisibility());
	}
}
