package com.weldevan.hamimusic.activity.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.common.Buy;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.view.RadioLongClickListView;
import com.weldevan.hamimusic.stub.MusicServiceStub;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class BuyTest extends RadioScreens {

	/** The latest alert, once it is up. */
	static AlertDialog alert(final String title) throws InterruptedException {
		waitFor(new Check() {
			public boolean ok() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
		return dialog;
	}

	/** The rows of a radio long-press menu. */
	static RadioLongClickListView menuRows(View view) {
		if (view instanceof RadioLongClickListView) {
			return (RadioLongClickListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			RadioLongClickListView rows = menuRows(((ViewGroup) view).getChildAt(i));
			if (rows != null) {
				return rows;
			}
		}
		return null;
	}

	/** Radio's buy button on the playing song 海風, a promotion song: the menu of exchange or buy. */
	static ListView buyMenu(Radio radio) throws InterruptedException {
		playSong(radio, "3007");
		find(radio, R.id.radio_buy).performClick();
		ListView menu = alert("提示").getListView();
		assertTrue(texts(menu).toString(), texts(menu).contains("免費兌換 (3)"));
		return menu;
	}

	/** Waits for the toast, and returns the latest one. */
	static String toast(final String text) throws InterruptedException {
		waitFor(new Check() {
			public boolean ok() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	static MusicServiceStub.Account account() {
		return sServer.getAccount(MusicServiceStub.TEST_ACCOUNT);
	}

	/** Buying on the phone bill; the stub's billing answers unpaid, so it fails and nothing is owned. */
	@Test
	public void unpaidPhoneBillPurchaseFails() throws Exception {
		Radio radio = openRadio(startApp());
		buyMenu(radio).performItemClick(null, 1, 0);
		AlertDialog confirm = alert("使用電信帳單購買全曲");
		List<String> lines = texts(confirm.getWindow().getDecorView());
		assertTrue(lines.toString(), lines.contains("商品名稱: 海風") && lines.contains("金額: 20") && lines.contains("＊贈送來電答鈴"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("購買失敗", toast("購買失敗"));
		assertFalse(account().mSongs.containsKey("3007"));
	}

	/** Once billing pays, the success dialog shows, the song is owned, and its buttons keep listening or go to the library. */
	@Test
	public void paidPurchaseShowsSuccess() throws Exception {
		sServer.setPaid(true);
		Radio radio = openRadio(startApp());
		buyMenu(radio).performItemClick(null, 1, 0);
		alert("使用電信帳單購買全曲").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog done = alert("成功購買全曲");
		assertTrue(account().mSongs.containsKey("3007"));
		settle(1500);
		assertEquals(1, ((android.widget.ViewFlipper) find(radio, R.id.radio_buy_flipper)).getDisplayedChild());
		done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle(300);
		assertFalse(done.isShowing());
		assertNull(shadowOf(radio).peekNextStartedActivity());
		assertTrue(MediaController.getInstance().isPlaying("rcsong"));
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(300);
		Intent intent = shadowOf(radio).getNextStartedActivity();
		assertEquals(MainTab.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		assertFalse(MediaController.getInstance().isPlaying("rcsong"));
	}

	/** A song with a price below 0 is not for sale; no confirmation, no purchase. */
	@Test
	public void negativePriceIsNotForSale() throws Exception {
		Radio radio = openRadio(startApp());
		Buy.issue(radio, "202", "3006", null, "2", true);
		settle(1500);
		assertEquals("此歌曲暫不提供購買", ShadowToast.getTextOfLatestToast());
		// only the lookup's progress dialog was shown, no purchase confirmation
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertFalse(sServer.getRequests().toString().contains("feed/buy"));
	}

	/** A web account ("@") buys in the web shop, in the browser, and no bill purchase starts. */
	@Test
	public void webAccountBuysInTheWebShop() throws Exception {
		sServer.setIpAccount(MusicServiceStub.WEB_ACCOUNT);
		Radio radio = openRadio(startApp());
		Buy.issue(radio, "202", "3005", null, "2", true);
		settle(1500);
		Intent intent = shadowOf(radio).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://shop.example/albums/view/202?sid=3005#3005", intent.getDataString());
		assertFalse(sServer.getRequests().toString().contains("feed/buy"));
	}

	/** A promotion song with free counts left is exchanged; the count drops and the song is owned. */
	@Test
	public void freeExchangeClaimsTheSong() throws Exception {
		Radio radio = openRadio(startApp());
		buyMenu(radio).performItemClick(null, 0, 0);
		AlertDialog confirm = alert("消費明細");
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("付款方式: 免費兌換(原價20元)"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		alert("兌換成功");
		assertEquals(2, account().mFreeCount);
		assertTrue(account().mSongs.containsKey("3007"));
	}

	/**
	 * The all-songs menu exchanges the promotion song as well. Its "兌換資訊" dialog is not
	 * checked: the answer can come before the progress dialog 2 is shown, and dismissDialog(2) then
	 * throws on the answer's thread.
	 */
	@Test
	public void allSongsMenuExchanges() throws Exception {
		Radio radio = openRadio(startApp());
		find(radio, R.id.radio_listallsongs).performClick();
		settle(500);
		ListView list = (ListView) find(radio, R.id.rc_detail_list);
		list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(list, "3007"), 0);
		dialogShowing("免費兌換(3)");
		Dialog menu = ShadowDialog.getLatestDialog();
		menuRows(menu.getWindow().getDecorView()).performItemClick(null, 1, 0);
		alert("消費明細").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Check() {
			public boolean ok() {
				return account().mFreeCount == 2;
			}
		});
		assertEquals(2, account().mFreeCount);
		assertTrue(account().mSongs.containsKey("3007"));
	}

	/** A refused exchange says so; with no count left the menu is skipped for the bill purchase. */
	@Test
	public void refusedOrUsedUpExchange() throws Exception {
		Radio radio = openRadio(startApp());
		ListView menu = buyMenu(radio);
		account().mSongs.put("3007", 1L);
		menu.performItemClick(null, 0, 0);
		alert("消費明細").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("兌換失敗", toast("兌換失敗"));
		assertEquals(3, account().mFreeCount);

		account().mSongs.remove("3007");
		account().mFreeCount = 0;
		find(radio, R.id.radio_buy).performClick();
		alert("使用電信帳單購買全曲");
	}
}
