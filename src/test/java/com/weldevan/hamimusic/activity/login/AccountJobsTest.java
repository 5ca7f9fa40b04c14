/*
 * Drives the app through account flows against the stub service in sServer, and checks the outcome
 * through the stored account, the session cookie, tallies of the requests sServer has recorded,
 * and what the screens show. Most tests begin with startApp, or with startLoggedOut when the IP
 * login must be refused, then act on screens and call settle so background work can finish before
 * asserting. count is read before and after an action, so a test can tell whether that action sent
 * a request. handBack pauses and stops MainTab, runs BrowserReturn from a browsable VIEW intent,
 * then restarts MainTab, as a trip out to a browser and back would.
 */
package com.weldevan.hamimusic.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.HostTest;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.AccountSteps;
import com.weldevan.hamimusic.activity.BrowserReturn;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.library.AlbumDetail;
import com.weldevan.hamimusic.activity.setting.Setting;
import com.weldevan.hamimusic.database.bean.RcSongDBean;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.stub.MusicServiceStub;
import com.weldevan.hamimusic.view.NotifyView;

import java.io.File;
import java.time.Instant;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The account: log in, re-login, log out and switch, browser hand-back, re-sync. */
public class AccountJobsTest extends HostTest {

	/**
	 * ME is the account a plain start ends up logged in as by IP, which lostSessionLogsInAgain
	 * asserts; OTHER is only reached through the password login.
	 */
	private static final String ME = MusicServiceStub.TEST_ACCOUNT;
	private static final String OTHER = MusicServiceStub.OTHER_ACCOUNT;

	/**
	 * Tallies recorded requests whose text starts with prefix. The prefix "songs.example/login?"
	 * matches password logins but not "songs.example/login/loginByIp", because the ? must follow
	 * login directly.
	 */
	private static int count(String prefix) {
		int count = 0;
		for (String request : sServer.getRequests()) {
			count += request.startsWith(prefix) ? 1 : 0;
		}
		return count;
	}

	/**
	 * A logged-out app reports "trial" here, which the logout and failed-login tests assert.
	 */
	private static String account() {
		return HamiMusic.getAccount(RuntimeEnvironment.getApplication());
	}

	/**
	 * Null means no session is held; the logout and failed-login tests check for that.
	 */
	private static String cookie() {
		return EventManager.getInstance().getCookie();
	}

	/** A start where the IP login is refused (1010): the app opens LoginPage. */
	private MainTab startLoggedOut() throws Exception {
		// Set before startApp, because the IP login runs during the start.
		sServer.setIpAccount(null);
		return startApp();
	}

	/** On the LoginPage the app opened, the user types account and password and logs in. */
	private static LoginPage logIn(String account, String password) throws Exception {
		LoginPage page = AccountSteps.follow(LoginPage.class);
		((EditText) page.findViewById(R.id.setting_login_account)).setText(account);
		((EditText) page.findViewById(R.id.setting_login_password)).setText(password);
		// The click sends the login; settle(2500) lets the reply arrive before callers check
		// whether the page finished.
		page.findViewById(R.id.setting_login_btn).performClick();
		settle(2500);
		return page;
	}

	/** Log in with account and password on LoginPage; the account's songs show. */
	@Test
	public void loginWithPassword() throws Exception {
		MainTab mainTab = startLoggedOut();
		LoginPage page = logIn(OTHER, MusicServiceStub.OTHER_PASSWORD);
		// The page finishing is the sign that the login was accepted.
		assertTrue(page.isFinishing());
		assertEquals(OTHER, account());
		// The password must be stored, because passwordReloginAndClockOff depends on logging in
		// again with it.
		assertEquals(MusicServiceStub.OTHER_PASSWORD, HamiMusic.getPassword(page));
		assertNotNull(cookie());
		assertTrue(AccountSteps.songNames(mainTab).containsAll(List.of("山城", "老街燈火")));
	}

	/** A wrong password closes the dialog and keeps the page; an empty field sends nothing. */
	@Test
	public void wrongPasswordAndEmptyField() throws Exception {
		startLoggedOut();
		LoginPage page = logIn(OTHER, "wrong");
		assertFalse(page.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A refused login leaves the trial account and no cookie.
		assertEquals("trial", account());
		assertNull(cookie());
		// The tally is taken after the refused attempt, so the click with an empty password can be
		// shown to add no login request.
		int logins = count("songs.example/login?");
		((EditText) page.findViewById(R.id.setting_login_password)).setText("");
		page.findViewById(R.id.setting_login_btn).performClick();
		settle(500);
		assertEquals(logins, count("songs.example/login?"));
	}

	/** The first start logs in by IP; a lost session logs in again and the request completes. */
	@Test
	public void lostSessionLogsInAgain() throws Exception {
		MainTab mainTab = startApp();
		assertEquals(1, count("songs.example/login/loginByIp"));
		assertEquals(ME, account());
		assertNotNull(cookie());
		// Sessions end on the server side, and a new song is added, so the next refresh must get
		// past the lost session to show it.
		sServer.expireSessions();
		sServer.getAccount(ME).mSongs.put("3009", Instant.now().toEpochMilli());
		AccountSteps.menu(mainTab, R.id.download_list);
		settle(3000);
		// More than the one IP login from the start proves the app logged in again.
		assertTrue(count("songs.example/login/loginByIp") > 1);
		// The new song showing means the request that met the lost session was completed after the
		// new login.
		assertTrue(AccountSteps.songNames(mainTab).contains("港灣"));
	}

	/** A stored password logs in again with it; a clock that is off is set by serverTime and the request resent. */
	@Test
	public void passwordReloginAndClockOff() throws Exception {
		MainTab mainTab = startLoggedOut();
		logIn(OTHER, MusicServiceStub.OTHER_PASSWORD);
		// A password account must log in again with its password, so the IP login tally has to
		// stay at this value.
		int byIp = count("songs.example/login/loginByIp");
		sServer.expireSessions();
		sServer.getAccount(OTHER).mSongs.put("3009", Instant.now().toEpochMilli());
		AccountSteps.menu(mainTab, R.id.download_list);
		settle(3000);
		// More than one: the first login from logIn, plus at least one login after the sessions
		// end.
		assertTrue(count("songs.example/login?username=" + OTHER + "&password=") > 1);
		assertEquals(byIp, count("songs.example/login/loginByIp"));
		assertTrue(AccountSteps.songNames(mainTab).contains("港灣"));

		// Pushes the clock off by 3 days, 3 × 24 × 3600 × 1000 = 259,200,000 ms.
		EventManager.getInstance().setServerTimeOffset(3L * 24 * 3600 * 1000);
		int songs = count("songs.example/feed/queryMySong");
		AccountSteps.menu(mainTab, R.id.download_list);
		settle(3000);
		assertTrue(count("songs.example/serverTime") >= 1);
		// Two song queries: the one answered with a time error, and the one resent after
		// serverTime.
		assertEquals(songs + 2, count("songs.example/feed/queryMySong"));
		// The offset must have been corrected back to under one day.
		assertTrue(Math.abs(EventManager.getInstance().getServerTimeOffset()) < 24 * 3600 * 1000L);
	}

	/**
	 * Taps logout, then the given button of the dialog that shows; the tests use negative for
	 * switching account and positive for a plain logout.
	 */
	private static void chooseInLogoutDialog(Setting setting, int button) throws InterruptedException {
		setting.findViewById(R.id.setting_login_logout).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		choose.getButton(button).performClick();
		settle(3000);
	}

	/** "switch account" clears the account's data, stops playback and opens LoginPage. */
	@Test
	public void switchAccount() throws Exception {
		MainTab mainTab = startApp();
		List<String> songs = AccountSteps.songNames(mainTab);
		// Tab 1 of the library is the by-song screen.
		Activity bySong = AccountSteps.libraryScreen(mainTab, 1, "歌曲");
		ListView list = (ListView) bySong.getWindow().getDecorView().findViewById(R.id.by_song_list);
		// the first tap downloads the song, the second plays it
		list.performItemClick(null, songs.indexOf("晴天"), 0);
		// Waits up to 100 rounds of settle(100), about 10 s, for song 3001 to be on disk before
		// the second tap, which plays instead of downloading.
		for (int i = 0; i < 100 && !DataManager.getInstance().getSongSync("3001").isSongExists(); i++) {
			settle(100);
		}
		list.performItemClick(null, songs.indexOf("晴天"), 0);
		settle(500);
		assertTrue(MediaController.getInstance().isPlaying("song"));
		Setting setting = AccountSteps.openSetting(mainTab);
		// The negative button is the switch-account choice.
		chooseInLogoutDialog(setting, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("trial", account());
		assertNull(cookie());
		// The nickname saved in the QueryMeEvent preferences must be cleared along with the
		// account.
		assertNull(setting.getSharedPreferences("QueryMeEvent", 0).getString("nickname", null));
		assertFalse(MediaController.getInstance().isPlaying("song"));
		// A song of the old account is no longer known to DataManager.
		assertNull(DataManager.getInstance().getSongSync("3002"));
		assertNotNull(AccountSteps.started(LoginPage.class));
	}

	/** A plain logout stays on Setting, which then offers login. */
	@Test
	public void plainLogoutStaysOnSetting() throws Exception {
		// BUTTON_POSITIVE is the plain logout, which keeps Setting open.
		Setting setting = AccountSteps.openSetting(startApp());
		chooseInLogoutDialog(setting, DialogInterface.BUTTON_POSITIVE);
		assertEquals("trial", account());
		// "未登入" is the logged-out label Setting shows.
		assertEquals("未登入", ((TextView) setting.findViewById(R.id.setting_userid)).getText().toString());
		assertNull(AccountSteps.started(LoginPage.class));
	}

	/** The browser opens the hand-back URI while MainTab is stopped; MainTab then comes back. */
	private static void handBack(MainTab mainTab, String uri) throws InterruptedException {
		// The BROWSABLE category matches what a browser sends for a link.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo resolved = mainTab.getPackageManager().resolveActivity(view, 0);
		// The manifest must route this URI to BrowserReturn.
		assertEquals(BrowserReturn.class.getName(), resolved.activityInfo.name);
		// The instrumentation is read from the activity's own field, so the lifecycle calls go
		// through the same object the activity uses.
		Instrumentation instrumentation = ReflectionHelpers.getField(mainTab, "mInstrumentation");
		// MainTab is paused and stopped first, so the hand-back arrives while it is in the
		// background.
		instrumentation.callActivityOnPause(mainTab);
		instrumentation.callActivityOnStop(mainTab);
		// BrowserReturn finishes itself at once after setup.
		assertTrue(Robolectric.buildActivity(BrowserReturn.class, view).setup().get().isFinishing());
		Intent front = AccountSteps.started(MainTab.class);
		// REORDER_TO_FRONT brings the running MainTab forward instead of creating another one.
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		// Restarted and resumed in the normal order, so MainTab can act on what the hand-back left
		// for it.
		instrumentation.callActivityOnRestart(mainTab);
		instrumentation.callActivityOnStart(mainTab);
		instrumentation.callActivityOnResume(mainTab);
		settle(3000);
	}

	/** The browser hands back after a purchase; MainTab downloads the songs named. */
	@Test
	public void browserHandBackDownloadsSongs() throws Exception {
		MainTab mainTab = startApp();
		handBack(mainTab, "hamimusic://return?account=" + ME + "&target=MainTab&param=song/3002");
		// Exactly one fetch of the song file: the hand-back must not download it twice.
		assertEquals(1, count("songs.example/file/song/3002.mp3"));
		assertTrue(DataManager.getInstance().getSongSync("3002").isSongExists());
		// The stored redirect target is cleared once it has been used.
		assertNull(BrowserReturn.getRedirectTarget(mainTab));
	}

	/** The other targets: an album opens AlbumDetail, which downloads the album's songs once; Setting opens Setting. */
	@Test
	public void browserHandBackOpensAlbumOrSetting() throws Exception {
		MainTab mainTab = startApp();
		handBack(mainTab, "hamimusic://return?account=" + ME + "&target=AlbumDetail&param=album/201");
		// album/201 in the URI reaches AlbumDetail as the album_id extra.
		assertEquals("201", AccountSteps.follow(AlbumDetail.class).getIntent().getStringExtra("album_id"));
		settle(3000);
		for (String id : new String[] { "3001", "3002", "3003" }) {
			// The id is the message, so a failure names which song was fetched the wrong number of
			// times.
			assertEquals(id, 1, count("songs.example/file/song/" + id + ".mp3"));
		}
		handBack(mainTab, "hamimusic://return?account=" + ME + "&target=Setting");
		assertNotNull(AccountSteps.started(Setting.class));
	}

	/** A later login after an album hand-back does not open the album again. */
	@Test
	public void laterLoginDoesNotReopenTheAlbum() throws Exception {
		MainTab mainTab = startApp();
		handBack(mainTab, "hamimusic://return?account=" + ME + "&target=AlbumDetail&param=album/201");
		AccountSteps.follow(AlbumDetail.class);
		// The second hand-back carries no target, so nothing should reopen the album.
		handBack(mainTab, "hamimusic://return?account=" + ME);
		assertNull(AccountSteps.started(AlbumDetail.class));
	}

	/** download_list refreshes library, tones and favourites, with the banner while it runs. */
	@Test
	public void resyncPurchases() throws Exception {
		MainTab mainTab = startApp();
		MusicServiceStub.Account me = sServer.getAccount(ME);
		me.mSongs.put("3009", Instant.now().toEpochMilli());
		me.mFavorites.add("3010");
		me.mUnusedRbts.add("603");
		// The banner is the single instance held in NotifyView's static field.
		NotifyView banner = ReflectionHelpers.getStaticField(NotifyView.class, "mNotifyView");
		// The check runs while holding sServer's lock, so any stub code that synchronizes on
		// sServer waits and the refresh is still running when the banner is checked.
		synchronized (sServer) {
			AccountSteps.menu(mainTab, R.id.download_list);
			settle(500);
			assertEquals(View.VISIBLE, banner.getVisibility());
			assertTrue(AccountSteps.showsText(banner, "資料更新中"));
		}
		// Runs after the lock is released, giving the refresh time to finish.
		settle(3000);
		assertTrue(AccountSteps.songNames(mainTab).contains("港灣"));
		boolean favourite = false;
		for (RcSongDBean song : DataManager.getInstance().getMyFavoriteRcSync().getRcSongs()) {
			// The loop must visit every favourite, because the position of 3010 in the list is not
			// known.
			favourite |= song.SONG_ID.equals("3010");
		}
		assertTrue(favourite);
		// The tone refresh keeps its count under newrbt in the QueryRBTEvent preferences.
		assertEquals(3, mainTab.getSharedPreferences("QueryRBTEvent", 0).getInt("newrbt", 0));
		// Once the refresh is done the banner text is gone.
		assertFalse(AccountSteps.showsText(banner, "資料更新中"));
	}
}
