package com.weldevan.hamimusic.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weldevan.component.widget.tab.TabView;
import com.weldevan.hamimusic.HostTest;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.library.SingerDetail;
import com.weldevan.hamimusic.activity.login.LoginPage;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.stub.MusicServiceStub;
import com.weldevan.hamimusic.stub.StubCatalogue;
import com.weldevan.hamimusic.view.ByNoFollowsView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing music and the three community feeds, against the stub server. */
public class CommunityTest extends HostTest {

	/** Taps a tab of a tab bar (MainTab's, Library's or Community's) and returns the screen it hosts. */
	static Activity tab(ActivityGroup group, int index, String id) throws InterruptedException {
		((ViewGroup) group.findViewById(TabView.TABS_VIEW_ID)).getChildAt(index).performClick();
		settle(1500);
		return group.getLocalActivityManager().getActivity(id);
	}

	static ListView list(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = list(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	/** The texts shown in a row, one string. */
	public static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(text(((ViewGroup) view).getChildAt(i))).append(' ');
			}
		}
		return text.toString();
	}

	/** Taps a feed's row and returns the page the browser is asked to open. */
	static String tapRow(Activity feed, int position) {
		ListView list = list(feed.getWindow().getDecorView());
		list.performItemClick(list.getChildAt(position), position, 0);
		Intent browser = shadowOf(feed).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		return browser.getDataString();
	}

	/** Library › 歌曲, long-press the first song, "share": MusicShare for that song. */
	static ActivityController<MusicShare> shareFirstSong(MainTab mainTab) throws InterruptedException {
		Activity songs = tab((ActivityGroup) mainTab.getLocalActivityManager().getActivity("library"), 1, "歌曲");
		ListView list = list(songs.getWindow().getDecorView());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		settle(300);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ActivityController<MusicShare> share = Robolectric.buildActivity(MusicShare.class, shadowOf(songs).getNextStartedActivity()).setup();
		settle(1000);
		return share;
	}

	/** MusicShare as a share item starts it, for content given here. */
	static MusicShare share(int target, String id, String albumId, String title) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicShare.class);
		Bundle extras = new Bundle();
		extras.putInt("share_target", target);
		extras.putString("share_id", id);
		extras.putString("album_id", albumId);
		extras.putString("share_content", title);
		intent.putExtras(extras);
		MusicShare share = Robolectric.buildActivity(MusicShare.class, intent).setup().get();
		settle(1000);
		return share;
	}

	static Map<String, String> lastShare() {
		List<Map<String, String>> shares = sServer.getShares();
		return shares.get(shares.size() - 1);
	}

	static MusicServiceStub.Account account() {
		return sServer.getAccount(StubCatalogue.TEST_ACCOUNT);
	}

	/** Share a song from the library with a message and a preset phrase; it is posted and kept in my history. */
	@Test
	public void sharesASongFromTheLibrary() throws Exception {
		MainTab mainTab = startApp();
		MusicShare share = shareFirstSong(mainTab).get();
		assertEquals("歌曲分享", ((TextView) share.findViewById(R.id.share_title)).getText().toString());
		((EditText) share.findViewById(R.id.share_content)).setText("週末必聽");
		Spinner phrases = (Spinner) ((ViewGroup) share.findViewById(R.id.default_content)).getChildAt(0);
		// a pick in the drop-down list: the spinner reports it to its listener once
		phrases.getOnItemSelectedListener().onItemSelected(phrases, null, 1, 1);
		share.findViewById(R.id.share_ok).performClick();
		settle(2000);

		assertEquals("分享完成", ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
		assertEquals("週末必聽好聽喔", lastShare().get("message"));
		assertEquals("song", lastShare().get("shareTarget"));
		Activity mine = tab((ActivityGroup) tab(mainTab, 4, "sns"), 2, "我的動態");
		assertTrue(text(list(mine.getWindow().getDecorView()).getChildAt(0)).contains("週末必聽好聽喔"));
	}

	/** The sns tab's three feeds show everyone's shares, followed singers' news and my history; a row opens its page. */
	@Test
	public void communityShowsTheThreeFeeds() throws Exception {
		ActivityGroup community = (ActivityGroup) tab(startApp(), 4, "sns");
		Activity everyone = community.getLocalActivityManager().getActivity("大家分享");
		ListView shares = list(everyone.getWindow().getDecorView());
		assertTrue(text(shares.getChildAt(0)).contains("小明 分享 晴天"));
		assertTrue(text(shares.getChildAt(1)).contains("阿華 分享 山城故事"));
		assertEquals("http://shop.example/albums/view/201?sid=3001", tapRow(everyone, 0));

		Activity singers = tab(community, 1, "歌手動態");
		assertTrue(text(list(singers.getWindow().getDecorView()).getChildAt(0)).contains("週末在台北簽唱會見！"));
		assertEquals("http://musicstore.example/sns_singers/view/11", tapRow(singers, 0));

		Activity mine = tab(community, 2, "我的動態");
		assertEquals("小明", ((TextView) mine.findViewById(R.id.my_status_nickname)).getText().toString());
		assertTrue(text(list(mine.getWindow().getDecorView()).getChildAt(0)).contains("私心收藏"));
		assertEquals("http://musicstore.example/sns_singers/view/11", tapRow(mine, 0));
		assertEquals("http://musicstore.example/albums/view/201?sid=3001", tapRow(mine, 1));
	}

	/** The post syncs to the networks the user's settings name; the settings page opens in the browser and is read again on return. */
	@Test
	public void shareSyncsToTheUsersNetworks() throws Exception {
		account().mSyncFB = "1";
		account().mSyncTW = "1";
		ActivityController<MusicShare> controller = shareFirstSong(startApp());
		MusicShare share = controller.get();
		assertEquals(View.VISIBLE, share.findViewById(R.id.share_icon_fb).getVisibility());
		assertEquals(View.GONE, share.findViewById(R.id.share_icon_pu).getVisibility());

		share.findViewById(R.id.share_sns_setting).performClick();
		assertEquals("http://musicstore.example/mys/set_micro", shadowOf(share).getNextStartedActivity().getDataString());
		account().mSyncPK = "1";
		controller.pause().stop().restart().start().resume();
		settle(2000);
		assertEquals(View.VISIBLE, share.findViewById(R.id.share_icon_pu).getVisibility());

		((EditText) share.findViewById(R.id.share_content)).setText("推薦");
		share.findViewById(R.id.share_ok).performClick();
		settle(2000);
		assertEquals("facebook,plurk,twitter,", lastShare().get("shareSNS"));
	}

	/** An empty message is refused before sending; a post the service refuses (an album it does not have) says so and stays open. */
	@Test
	public void refusedPostsSaySo() throws Exception {
		startApp();
		int shares = sServer.getShares().size();
		MusicShare share = share(MusicShare.SHARE_TARGET_ALBUM, "299", "299", "林小晴-舊專輯");
		share.findViewById(R.id.share_ok).performClick();
		assertEquals("請輸入分享內容", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) share.findViewById(R.id.share_content)).setText("推薦");
		share.findViewById(R.id.share_ok).performClick();
		settle(2000);
		assertEquals("分享失敗，請於確認網路連線後重新分享", ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());
		assertEquals(shares, sServer.getShares().size());
	}

	/** With no user (login by IP refused), MusicShare first asks LoginPage for a result; result 1 closes it. */
	@Test
	public void shareWithoutAUserAsksForALogin() throws Exception {
		sServer.setIpAccount(null);
		startApp();
		MusicShare share = share(MusicShare.SHARE_TARGET_SONG, "3001", "201", "林小晴-晴天");
		Intent login = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(LoginPage.class.getName(), login.getComponent().getClassName());
		shadowOf(share).receiveResult(login, 1, null);
		assertTrue(share.isFinishing());
	}

	/** No followed singer: the singer feed shows ByNoFollowsView. */
	@Test
	public void noFollowedSingerShowsTheNoFollowsPage() throws Exception {
		account().mFollows.clear();
		ActivityGroup community = (ActivityGroup) tab(startApp(), 4, "sns");
		Activity singers = tab(community, 1, "歌手動態");
		ViewFlipper flipper = (ViewFlipper) ((ViewGroup) ((ViewGroup) singers.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertTrue(flipper.getCurrentView() instanceof ByNoFollowsView);
		assertEquals("您目前沒有追蹤任何歌手", text(flipper.getCurrentView()).trim());
	}

	/** A follow made in the app shows in my history and brings that singer's news; a share shows for everyone after a refresh. */
	@Test
	public void newFollowsAndSharesAppearAfterARefresh() throws Exception {
		MainTab mainTab = startApp();
		Activity singerList = tab((ActivityGroup) mainTab.getLocalActivityManager().getActivity("library"), 2, "歌手");
		ListView singers = list(singerList.getWindow().getDecorView());
		int row = text(singers.getChildAt(0)).contains("海風樂團") ? 0 : 1;
		singers.performItemClick(singers.getChildAt(row), row, 0);
		SingerDetail detail = Robolectric.buildActivity(SingerDetail.class, shadowOf(singerList).getNextStartedActivity()).setup().get();
		settle(1500);
		detail.findViewById(R.id.singer_detail_option_fans_join).performClick();
		settle(2000);
		detail.finish();
		MusicShare share = shareFirstSong(mainTab).get();
		((EditText) share.findViewById(R.id.share_content)).setText("大家聽");
		share.findViewById(R.id.share_ok).performClick();
		settle(2000);

		mainTab.onOptionsItemSelected(new RoboMenuItem(R.id.download_list));
		settle(2000);
		ActivityGroup community = (ActivityGroup) tab(mainTab, 4, "sns");
		Activity everyone = community.getLocalActivityManager().getActivity("大家分享");
		assertTrue(text(list(everyone.getWindow().getDecorView()).getChildAt(0)).contains("大家聽"));
		Activity news = tab(community, 1, "歌手動態");
		assertTrue(text(list(news.getWindow().getDecorView())).contains("海風樂團首張專輯上架了。"));
		Activity mine = tab(community, 2, "我的動態");
		assertTrue(text(list(mine.getWindow().getDecorView())).contains("追隨歌手"));
	}

	/** The song and album shares the app keeps, as a share listener first gets them. */
	static List<?> keptShares() throws InterruptedException {
		final List<?>[] shares = new List<?>[1];
		DataManager.getInstance().registerUserShareListener(new IDataCallback() {
			@Override
			public void onComplete(List<?> list) {
				shares[0] = list;
			}

			@Override
			public void onChanged(List<?> list) {
			}
		});
		settle(300);
		return shares[0];
	}

	/** Clearing my own statuses leaves everyone's song and album shares. */
	@Test
	public void clearingMyStatusesKeepsTheShares() throws Exception {
		tab(startApp(), 4, "sns");
		int shares = keptShares().size();
		assertTrue(shares > 0);
		DataManager.getInstance().clearMyStatus();
		assertEquals(shares, keptShares().size());
	}

	/** Once the cached data is dropped, as at logout, a share that arrives again is kept. */
	@Test
	public void aShareReceivedAgainAfterAResetIsKept() throws Exception {
		tab(startApp(), 4, "sns");
		JSONObject reply = new JSONObject().put("Sns", new JSONArray().put(new JSONObject().put("shareTime", "1700000000")
				.put("shareTarget", "song").put("shareTitle", "林小晴-晴天").put("username", "0911000111")));
		DataManager.getInstance().addStatuses(reply, DataManager.STATUS_USER_STATUS);
		DataManager.getInstance().reset();
		DataManager.getInstance().addStatuses(reply, DataManager.STATUS_USER_STATUS);
		assertEquals(1, keptShares().size());
	}
}
