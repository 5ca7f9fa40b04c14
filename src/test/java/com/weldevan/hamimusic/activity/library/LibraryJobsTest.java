package com.weldevan.hamimusic.activity.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weldevan.component.widget.tab.TabView;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.Community;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.community.MusicShare;
import com.weldevan.hamimusic.activity.player.Add2List;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.UserDBean;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.MediaController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The library's albums, songs, singers and categories, and following a singer. */
public class LibraryJobsTest extends LibraryScreens {

	/** An owned album lists with its counts; its detail shows its language and songs, and a song downloads, then plays. */
	@Test
	public void myAlbumOpensWithItsSongsThatDownloadThenPlay() throws Exception {
		MainTab mainTab = startApp();
		Activity byAlbum = library(mainTab, 0, "專輯");
		ListView albums = (ListView) byAlbum.findViewById(R.id.by_album_list);
		assertTrue(texts(row(albums, "晴天日記")).contains("林小晴 | 未下載 | 3 | 共 | 3"));

		tap(albums, "晴天日記");
		Activity detail = opened(byAlbum);
		assertEquals("華語", ((TextView) detail.findViewById(R.id.album_detail_info_desc_type)).getText().toString());
		ListView songs = (ListView) detail.findViewById(R.id.album_detail_list);
		tap(songs, "晴天");
		assertTrue(appears(song("3001").getSongFile()));
		tap(songs, "晴天");
		assertTrue(playing());
	}

	/** A song not on the card shows the download mark and downloads on a tap; the next tap plays it. */
	@Test
	public void mySongDownloadsOnTapThenPlays() throws Exception {
		MainTab mainTab = startApp();
		Activity bySong = library(mainTab, 1, "歌曲");
		ListView songs = (ListView) bySong.findViewById(R.id.by_song_list);
		assertEquals(View.VISIBLE, row(songs, "日記本").findViewById(R.id.by_song_list_status_flipper).getVisibility());

		tap(songs, "日記本");
		assertTrue(appears(song("3002").getSongFile()));
		tap(songs, "日記本");
		assertTrue(playing());
	}

	/** A link that drops during a song's download does not claim the card is full. */
	@Test
	public void droppedDownloadShowsNoCardFullToast() throws Exception {
		MainTab mainTab = startApp();
		ListView songs = (ListView) library(mainTab, 1, "歌曲").findViewById(R.id.by_song_list);
		final ServerSocket drop = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket socket = drop.accept();
						socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\n"
								+ "privateKey: AAAAAAAAAAAAAAAAAAAAAA==\r\nContent-Length: 100000\r\n\r\n").getBytes());
						socket.getOutputStream().write(new byte[1000]);
						Thread.sleep(300);
						socket.setSoLinger(true, 0);
						socket.close();
					}
				} catch (Exception e) {
				}
			}
		}.start();
		System.setProperty("http.proxyPort", String.valueOf(drop.getLocalPort()));
		try {
			tap(songs, "日記本");
			settle(3000);
		} finally {
			drop.close();
			sServer.setAsHttpProxy();
		}
		assertFalse(ShadowToast.showedToast("記憶卡已滿或無記憶卡"));
	}

	/** A singer's detail has the photo, the server's info on the singer, and only the owned songs by that singer. */
	@Test
	public void singerDetailShowsPhotoInfoAndOwnedSongs() throws Exception {
		MainTab mainTab = startApp();
		Activity bySinger = library(mainTab, 2, "歌手");
		tap((ListView) bySinger.findViewById(R.id.by_singer_list), "林小晴");
		Activity detail = opened(bySinger);

		assertEquals("林小晴", ((TextView) detail.findViewById(R.id.singer_detail_info_desc)).getText().toString());
		assertTrue(sServer.getRequests().contains("service.example/feed/querySinger?singerId=11"));
		assertEquals("http://www.facebook.example/linxiaoqing", DataManager.getInstance().getSingerSync("11").FACEBOOK);
		ImageView photo = (ImageView) detail.findViewById(R.id.singer_detail_info_photo);
		assertNotEquals(R.drawable.singer_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
		String list = texts(detail.findViewById(R.id.singer_detail_list));
		assertTrue(list, list.contains("晴天 | ") && list.contains("日記本 | ") && list.contains("午後雷陣雨 | "));
		assertFalse(list, list.contains("港灣"));
	}

	/** Languages, types and styles count the owned songs; a type opens its songs. */
	@Test
	public void categoryCountsOwnedSongsAndOpensThem() throws Exception {
		MainTab mainTab = startApp();
		Activity byCategory = library(mainTab, 3, "分類");
		ExpandableListView categories = (ExpandableListView) byCategory.findViewById(R.id.by_category_list);
		layout(categories);
		for (int group = categories.getExpandableListAdapter().getGroupCount() - 1; group >= 0; group--) {
			categories.performItemClick(null, group, group);
		}
		assertTrue(texts(row(categories, "華語")).endsWith("共 | 4 | "));
		assertTrue(texts(row(categories, "搖滾")).endsWith("共 | 1 | "));

		tap(categories, "女歌手");
		Activity detail = opened(byCategory);
		String list = texts(detail.getWindow().getDecorView());
		assertTrue(list, list.contains("晴天 | ") && list.contains("3 首歌曲"));
		assertFalse(list, list.contains("浪花 | 海風樂團-"));
	}

	/** A closed category detail leaves none of its listeners, nor its mini player's, with the managers. */
	@Test
	public void closedCategoryDetailLeavesNoListeners() throws Exception {
		MainTab mainTab = startApp();
		Activity byCategory = library(mainTab, 3, "分類");
		ExpandableListView categories = (ExpandableListView) byCategory.findViewById(R.id.by_category_list);
		layout(categories);
		categories.performItemClick(null, 0, 0);
		int before = listeners();
		tap(categories, "女歌手");
		ActivityController<CategoryDetail> detail = Robolectric.buildActivity(CategoryDetail.class,
				shadowOf(byCategory).getNextStartedActivity()).setup();
		settle(2000);
		detail.pause().stop().destroy();
		settle(500);
		assertEquals(before, listeners());
	}

	/** Following the album's singer tells the server, turns the icon, and brings the singer's news to Community. */
	@Test
	public void followSingerFromAlbumBringsTheirNews() throws Exception {
		MainTab mainTab = startApp();
		Activity byAlbum = library(mainTab, 0, "專輯");
		tap((ListView) byAlbum.findViewById(R.id.by_album_list), "海上的風");
		Activity detail = opened(byAlbum);
		ViewFlipper fans = (ViewFlipper) detail.findViewById(R.id.album_detail_option_fans_flipper);
		assertEquals(0, fans.getDisplayedChild());

		detail.findViewById(R.id.album_detail_option_fans_join).performClick();
		settle(2000);
		assertEquals(1, fans.getDisplayedChild());
		assertTrue(sServer.getAccount(sServer.TEST_ACCOUNT).mFollows.contains("13"));
		assertTrue(followed(mainTab).contains("13"));
		assertTrue(singerNews(mainTab).contains("海風樂團首張專輯上架了。"));
	}

	/** Unfollowing in SingerDetail tells the server, turns the icon back and drops the singer's news. */
	@Test
	public void unfollowSingerDropsTheirNews() throws Exception {
		MainTab mainTab = startApp();
		assertTrue(singerNews(mainTab).contains("週末在台北簽唱會見！"));
		Activity bySinger = library(mainTab, 2, "歌手");
		tap((ListView) bySinger.findViewById(R.id.by_singer_list), "林小晴");
		Activity detail = opened(bySinger);
		ViewFlipper fans = (ViewFlipper) detail.findViewById(R.id.singer_detail_option_fans_flipper);
		assertEquals(1, fans.getDisplayedChild());

		detail.findViewById(R.id.singer_detail_option_fans_quit).performClick();
		settle(2000);
		assertEquals(0, fans.getDisplayedChild());
		assertFalse(sServer.getAccount(sServer.TEST_ACCOUNT).mFollows.contains("11"));
		assertFalse(followed(mainTab).contains("11"));
		assertFalse(singerNews(mainTab).contains("週末在台北簽唱會見！"));
	}

	/** Follow state goes by whole ids: with 11 and 131 followed, 13 is not, and following then unfollowing it keeps them, on both screens. */
	@Test
	public void followStateGoesByWholeIds() throws Exception {
		sServer.getAccount(sServer.TEST_ACCOUNT).mFollows.add("131");
		MainTab mainTab = startApp();
		Activity byAlbum = library(mainTab, 0, "專輯");
		tap((ListView) byAlbum.findViewById(R.id.by_album_list), "海上的風");
		Activity album = opened(byAlbum);
		assertEquals(0, ((ViewFlipper) album.findViewById(R.id.album_detail_option_fans_flipper)).getDisplayedChild());
		album.findViewById(R.id.album_detail_option_fans_join).performClick();
		settle(2000);
		album.findViewById(R.id.album_detail_option_fans_quit).performClick();
		settle(2000);
		assertEquals("11,131", followed(mainTab));

		album.findViewById(R.id.album_detail_info_desc_singer).performClick();
		Activity singer = opened(album);
		assertEquals(0, ((ViewFlipper) singer.findViewById(R.id.singer_detail_option_fans_flipper)).getDisplayedChild());
		singer.findViewById(R.id.singer_detail_option_fans_join).performClick();
		settle(2000);
		singer.findViewById(R.id.singer_detail_option_fans_quit).performClick();
		settle(2000);
		assertEquals("11,131", followed(mainTab));
		assertTrue(singerNews(mainTab).contains("週末在台北簽唱會見！"));
	}

	/**
	 * An album known only by one owned song lists with its singer; its detail is completed from
	 * the server, and its song not owned goes to the purchase.
	 */
	@Test
	public void albumOfOneOwnedSongIsCompletedFromServerAndSellsTheRest() throws Exception {
		MainTab mainTab = startApp();
		Activity byAlbum = library(mainTab, 0, "專輯");
		ListView albums = (ListView) byAlbum.findViewById(R.id.by_album_list);
		assertTrue(texts(row(albums, "海上的風")).startsWith("海上的風 | 海風樂團 | "));

		tap(albums, "海上的風");
		Activity detail = opened(byAlbum);
		assertTrue(sServer.getRequests().contains("songs.example/feed/queryAlbum?albumId=203"));
		assertEquals("華語", ((TextView) detail.findViewById(R.id.album_detail_info_desc_type)).getText().toString());
		ListView songs = (ListView) detail.findViewById(R.id.album_detail_list);
		assertEquals(2, ((ViewFlipper) row(songs, "海風").findViewById(R.id.by_album_detail_list_status_flipper)).getDisplayedChild());
		tap(songs, "海風");
		settle(1000);
		assertTrue(sServer.getRequests().contains("service.example/feed/querySong?songId=3007"));
	}

	/** The album toolbar: random asks for a download first; select-all downloads every song, then random plays. */
	@Test
	public void albumToolbarDownloadsAllThenPlaysRandom() throws Exception {
		MainTab mainTab = startApp();
		Activity byAlbum = library(mainTab, 0, "專輯");
		tap((ListView) byAlbum.findViewById(R.id.by_album_list), "晴天日記");
		Activity detail = opened(byAlbum);
		detail.findViewById(R.id.album_detail_tool_random).performClick();
		assertEquals("您尚未下載歌曲，請選擇全部立即下載", ShadowToast.getTextOfLatestToast());
		assertFalse(MediaController.getInstance().isPlaying("song"));

		detail.findViewById(R.id.album_detail_tool_selectall).performClick();
		choose("立即下載");
		for (String id : new String[] { "3001", "3002", "3003" }) {
			assertTrue(id, appears(song(id).getSongFile()));
		}
		detail.findViewById(R.id.album_detail_tool_random).performClick();
		assertTrue(playing());
	}

	/** The album's long-press menu: add to list hands on the album's songs; share opens the share screen on the album. */
	@Test
	public void albumLongPressAddsToListAndShares() throws Exception {
		MainTab mainTab = startApp();
		Activity byAlbum = library(mainTab, 0, "專輯");
		ListView albums = (ListView) byAlbum.findViewById(R.id.by_album_list);
		longPress(albums, "晴天日記");
		choose("加入清單");
		Intent add = shadowOf(byAlbum).getNextStartedActivity();
		assertEquals(Add2List.class.getName(), add.getComponent().getClassName());
		assertEquals(3, add.getStringExtra("song").split("\\|").length);

		longPress(albums, "晴天日記");
		choose("分享");
		Intent share = shadowOf(byAlbum).getNextStartedActivity();
		assertEquals(MusicShare.class.getName(), share.getComponent().getClassName());
		assertEquals("201", share.getStringExtra("share_id"));
	}

	/** A long press on the row that counts the singers, below the last singer, is let go. */
	@Test
	public void singerCountRowTakesNoLongPress() throws Exception {
		Activity bySinger = library(startApp(), 2, "歌手");
		longPress((ListView) bySinger.findViewById(R.id.by_singer_list), "位歌手");
		settle(300);
		assertEquals(null, shadowOf(bySinger).getNextStartedActivity());
	}

	/** A long press on the song count under an album's songs is left alone, as a tap is. */
	@Test
	public void albumSongCountLongPressIsIgnored() throws Exception {
		MainTab mainTab = startApp();
		Activity byAlbum = library(mainTab, 0, "專輯");
		tap((ListView) byAlbum.findViewById(R.id.by_album_list), "晴天日記");
		ListView songs = (ListView) opened(byAlbum).findViewById(R.id.album_detail_list);
		View footer = row(songs, "3 首歌曲");
		int position = songs.getPositionForView(footer);
		assertFalse(songs.getOnItemLongClickListener().onItemLongClick(songs, footer, position, position));
	}

	/** A reply of over 100 songs shows the loading dialog, which closes even when one song in it cannot be read. */
	@Test
	public void loadingDialogClosesWhenASongCannotBeRead() throws Exception {
		startApp();
		JSONArray songs = new JSONArray();
		for (int i = 0; i < 101; i++) {
			songs.put(i == 60 ? "?" : new JSONObject().put("SONG_ID", String.valueOf(9000 + i)).put("SINGER_ID", "11").put("ALBUM_ID", "201"));
		}
		DataManager.getInstance().addSongs(new JSONObject().put("SONGS", songs), null);
		settle(2000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertFalse(dialog.isShowing());
	}

	/** How many listeners the managers hold: each event's, and the song list's. */
	static int listeners() {
		int count = ReflectionHelpers.<List<?>>getField(DataManager.getInstance(), "mSongCallbacks").size();
		for (List<?> callbacks : EventManager.getInstance().getListenerMap().values()) {
			count += callbacks.size();
		}
		return count;
	}

	/** The singers the account follows, as the app keeps them. */
	static String followed(Activity activity) throws InterruptedException {
		final UserDBean[] user = new UserDBean[1];
		DataManager.getInstance().getUser(HamiMusic.getAccount(activity), new IDataGetCallback() {
			@Override
			public void getData(Object data) {
				user[0] = (UserDBean) data;
			}
		});
		settle(200);
		return user[0].followSingerID;
	}

	/** Whether the song queue plays, within a few seconds. */
	static boolean playing() throws InterruptedException {
		for (int i = 0; i < 30 && !MediaController.getInstance().isPlaying("song"); i++) {
			settle(100);
		}
		return MediaController.getInstance().isPlaying("song");
	}

	static SongDBean song(String id) {
		return DataManager.getInstance().getSongSync(id);
	}

	/** The texts of Community's singer news (歌手動態). */
	static String singerNews(MainTab mainTab) throws InterruptedException {
		((ViewGroup) mainTab.findViewById(TabView.TABS_VIEW_ID)).getChildAt(4).performClick();
		settle(500);
		Community community = (Community) mainTab.getLocalActivityManager().getActivity("sns");
		((ViewGroup) community.findViewById(TabView.TABS_VIEW_ID)).getChildAt(1).performClick();
		settle(1500);
		View news = community.getLocalActivityManager().getActivity("歌手動態").getWindow().getDecorView();
		layout(news);
		return texts(news);
	}
}
