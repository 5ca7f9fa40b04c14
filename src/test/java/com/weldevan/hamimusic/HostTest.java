package com.weldevan.hamimusic;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.manager.ResourceManager;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.view.RadioPlayingView;
import com.weldevan.hamimusic.stub.MusicServiceStub;
import com.weldevan.hamimusic.view.SongPlayingView;

import android.app.Dialog;
import android.os.Environment;

import com.weldevan.hamimusic.activity.MainTab;

import org.junit.After;
import org.junit.Before;
import java.util.concurrent.TimeUnit;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for every test and the start command: Robolectric stands in for the device.
 * LocalActivityManager may start child activities (SDK 35 flag), a hosted child gets its real
 * parent, MediaPlayer knows every source, and the outside music service is the stub server,
 * reached through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowHostedActivity.class, ShadowHostMediaPlayer.class, ShadowHostWallpaperManager.class })
public abstract class HostTest {

	protected static MusicServiceStub sServer;

	@Before
	public void setUpHost() throws Exception {
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// The device's SD card is in and has room (Robolectric starts with it removed and empty of space).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(180000, 0);
			}
		});
		if (sServer == null) {
			sServer = new MusicServiceStub();
			sServer.start();
		} else {
			sServer.reset();
		}
		// A test class with another configuration runs in a sandbox of its own, with a server
		// of its own: the proxy setting, which the whole JVM shares, follows the running test.
		sServer.setAsHttpProxy();
	}

	/**
	 * Starts the app as a user does: MainTab, the splash, the first-run guide closed, then the
	 * login by IP against the stub server, until the account is set and its data is in.
	 */
	protected MainTab startApp() throws InterruptedException {
		MainTab mainTab = Robolectric.buildActivity(MainTab.class).setup().get();
		settle(3500);
		Dialog guide = ShadowDialog.getLatestDialog();
		if (guide != null && guide.isShowing() && guide.findViewById(R.id.guide_close) != null) {
			guide.findViewById(R.id.guide_close).performClick();
		}
		for (int i = 0; i < 50 && HamiMusic.getAccount(mainTab).equals("trial"); i++) {
			settle(100);
		}
		settle(1500);
		return mainTab;
	}

	/** Lets the app's threads and the main looper run for the given time. */
	public static void settle(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Each test is a new process on the device: the process's players stop with it (their threads
	 * would go on reporting progress into the next test's app), its other work is let finish, and
	 * the app's singletons start again.
	 */
	@After
	public void tearDownHost() throws Exception {
		if (ReflectionHelpers.getStaticField(MediaController.class, "mMediaController") != null) {
			MediaController.getInstance().pause();
			settle(1000);
		}
		ReflectionHelpers.setStaticField(EventManager.class, "mAPIManager", null);
		ReflectionHelpers.setStaticField(DataManager.class, "mDataManager", null);
		ReflectionHelpers.setStaticField(ResourceManager.class, "mManager", null);
		ReflectionHelpers.setStaticField(MediaController.class, "mMediaController", null);
		ReflectionHelpers.setStaticField(MediaController.class, "mCurrInstanceParameters", null);
		ReflectionHelpers.setStaticField(MediaController.class, "mPrevInstanceParameters", null);
		ReflectionHelpers.setStaticField(RadioPlayingView.class, "mRadioPlayingView", null);
		ReflectionHelpers.setStaticField(SongPlayingView.class, "mSongPlayingView", null);
		// The database helpers too: the next test's device has a new data folder.
		for (String table : new String[] { "Album", "Event", "Lang", "PlayLog", "RBT", "Rc", "RcSong", "SdcardSong",
				"Singer", "SingerStatus", "Song", "SonglistEvent", "Songlist", "Style", "Type", "User", "UserStatus" }) {
			ReflectionHelpers.setStaticField(Class.forName("com.weldevan.hamimusic.database.helper." + table + "Helper"),
					"mHelper", null);
		}
	}
}
