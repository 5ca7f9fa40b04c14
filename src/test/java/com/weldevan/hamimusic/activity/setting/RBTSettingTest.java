package com.weldevan.hamimusic.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weldevan.hamimusic.HostTest;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.community.CommunityTest;
import com.weldevan.hamimusic.activity.login.LoginPage;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.stub.MusicServiceStub;
import com.weldevan.hamimusic.stub.StubCatalogue;
import com.weldevan.hamimusic.view.ByEditRBTView;
import com.weldevan.hamimusic.view.ByMyRBTView;
import com.weldevan.hamimusic.view.ByNewRBTView;
import com.weldevan.hamimusic.view.ByNoNewRBTView;
import com.weldevan.hamimusic.view.ByRBTInfoView;
import com.weldevan.hamimusic.view.ByRentRBTView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The ringback tone screen and its pages, against the stub server. */
public class RBTSettingTest extends HostTest {

	/** Opens Setting from the options menu, as a user does, and lets it load. */
	static Setting openSetting(MainTab mainTab) throws InterruptedException {
		mainTab.onOptionsItemSelected(new RoboMenuItem(R.id.setting));
		Intent intent = shadowOf(mainTab).getNextStartedActivity();
		Setting setting = Robolectric.buildActivity(Setting.class, intent).setup().get();
		settle(1000);
		return setting;
	}

	/** Taps Setting's RBT row and starts what it asks for. */
	static RBTSetting openRBT(Setting setting) throws InterruptedException {
		setting.findViewById(R.id.setting_rbt_layout).performClick();
		Intent intent = shadowOf(setting).getNextStartedActivity();
		assertEquals(RBTSetting.class.getName(), intent.getComponent().getClassName());
		RBTSetting rbt = Robolectric.buildActivity(RBTSetting.class, intent).setup().get();
		settle(1000);
		return rbt;
	}

	/** The page the flipper shows. */
	static View page(RBTSetting rbt) {
		ViewGroup layout = (ViewGroup) rbt.findViewById(R.id.rbt_setting_layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof ViewFlipper) {
				return ((ViewFlipper) layout.getChildAt(i)).getCurrentView();
			}
		}
		return null;
	}

	/** The shown row of a tone list or edit list whose name holds the given text. */
	static View row(ViewGroup list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.new_rbt_list_name);
			if (text != null && text.getText().toString().contains(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	static void tick(ViewGroup list, String name) {
		((CheckBox) row(list, name).findViewById(R.id.new_rbt_list_select)).performClick();
	}

	/** The button showing the given text under a view. */
	static Button button(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button button = button(((ViewGroup) view).getChildAt(i), text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	/** Forgets the activities started so far, so the next one found is the one a tap starts. */
	static void drain(MainTab mainTab) {
		while (shadowOf(mainTab).getNextStartedActivity() != null) {
		}
	}

	static void confirm() throws InterruptedException {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(1500);
	}

	static MusicServiceStub.Account account() {
		return sServer.getAccount(StubCatalogue.TEST_ACCOUNT);
	}

	/** Setting › RBT, tick a new tone, set it; it moves to my tones, here and on the server. */
	@Test
	public void setsANewToneFromSettings() throws Exception {
		account().mRented = true;
		Setting setting = openSetting(startApp());
		TextView freeTones = (TextView) setting.findViewById(R.id.setting_rbt_text);
		assertEquals("馬上設定2首免費來電答鈴", freeTones.getText().toString());
		RBTSetting rbt = openRBT(setting);
		assertTrue(page(rbt) instanceof ByNewRBTView);
		ListView list = (ListView) rbt.findViewById(R.id.new_rbt_List);
		tick(list, "日記本");
		rbt.findViewById(R.id.add_rbt).performClick();
		settle(2000);

		assertEquals(Arrays.asList("601", "602"), account().mRbts);
		assertTrue(page(rbt) instanceof ByMyRBTView);
		assertEquals(2, ((ListView) rbt.findViewById(R.id.my_rbt_List)).getAdapter().getCount() - 1);
		assertEquals(1, ((ListView) rbt.findViewById(R.id.new_rbt_List)).getAdapter().getCount() - 1);
		assertEquals(2, rbt.getSharedPreferences("QueryRBTEvent", 0).getInt("myrbt", 0));
		assertEquals("馬上設定1首免費來電答鈴", freeTones.getText().toString());
	}

	/** Only a logged-in carrier account reaches RBTSetting: logged out goes to LoginPage, a web account nowhere. */
	@Test
	public void rbtRowNeedsACarrierLogin() throws Exception {
		sServer.setIpAccount(null);
		MainTab mainTab = startApp();
		Setting setting = openSetting(mainTab);
		drain(mainTab);
		setting.findViewById(R.id.setting_rbt_layout).performClick();
		assertEquals(LoginPage.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		setting.finish();

		sServer.setIpAccount(StubCatalogue.WEB_ACCOUNT);
		setting.findViewById(R.id.setting_login_logout).performClick();
		settle(3000);
		drain(mainTab);
		setting = openSetting(mainTab);
		assertEquals("來電答鈴限中華電信客戶使用", ((TextView) setting.findViewById(R.id.setting_rbt_text)).getText().toString());
		setting.findViewById(R.id.setting_rbt_layout).performClick();
		assertEquals(null, shadowOf(setting).getNextStartedActivity());
	}

	/**
	 * A tap previews a new tone or one of mine through the rbt player, or lists a box's tones;
	 * another tab or leaving stops it; the info tab shows its text.
	 */
	@Test
	public void previewPlaysUntilTheUserMovesOn() throws Exception {
		RBTSetting rbt = openRBT(openSetting(startApp()));
		ListView list = (ListView) rbt.findViewById(R.id.new_rbt_List);
		View tone = row(list, "答鈴盒");
		list.performItemClick(tone, list.indexOfChild(tone), 0);
		AlertDialog box = null;
		for (int i = 0; i < 50 && (box == null || !CommunityTest.text(box.getWindow().getDecorView()).contains("1. 海風（答鈴）")); i++) {
			settle(100);
			box = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertTrue(CommunityTest.text(box.getWindow().getDecorView()).contains("1. 海風（答鈴）"));
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		tone = row(list, "日記本");
		list.performItemClick(tone, list.indexOfChild(tone), 0);
		settle(3000);
		assertTrue(MediaController.getInstance().isPlaying("rbt"));

		((RadioButton) rbt.findViewById(R.id.info_rbt_button)).performClick();
		settle(300);
		assertFalse(MediaController.getInstance().isPlaying("rbt"));
		assertTrue(page(rbt) instanceof ByRBTInfoView);
		assertEquals("來電答鈴服務說明", ((TextView) ((ViewGroup) ((ViewGroup) page(rbt)).getChildAt(0)).getChildAt(0)).getText().toString());

		((RadioButton) rbt.findViewById(R.id.my_rbt_button)).performClick();
		settle(300);
		ListView mine = (ListView) rbt.findViewById(R.id.my_rbt_List);
		tone = row(mine, "晴天");
		mine.performItemClick(tone, mine.indexOfChild(tone), 0);
		settle(3000);
		assertTrue(MediaController.getInstance().isPlaying("rbt"));
		rbt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		rbt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle(300);
		assertFalse(MediaController.getInstance().isPlaying("rbt"));
		assertTrue(rbt.isFinishing());
	}

	/** Not rented: the add button offers the service; renting goes through rbt/rbtApply and shows after a refresh. */
	@Test
	public void rentSubscribesThroughTheService() throws Exception {
		MainTab mainTab = startApp();
		Setting setting = openSetting(mainTab);
		RBTSetting rbt = openRBT(setting);
		Button add = (Button) rbt.findViewById(R.id.add_rbt);
		assertEquals("開始使用來電答鈴", add.getText().toString());
		add.performClick();
		settle(300);
		assertTrue(page(rbt) instanceof ByRentRBTView);
		button(page(rbt), "申請服務").performClick();
		settle(2000);
		assertEquals("申租成功，服務將在1分鐘後啟用。", ShadowToast.getTextOfLatestToast());
		assertTrue(account().mRented);
		assertTrue(page(rbt) instanceof ByNewRBTView);
		rbt.finish();

		mainTab.onOptionsItemSelected(new RoboMenuItem(R.id.download_list));
		settle(2000);
		assertEquals("1", setting.getSharedPreferences("QueryRBTEvent", 0).getString("isrent", ""));
		rbt = openRBT(setting);
		assertEquals("設定答鈴", ((Button) rbt.findViewById(R.id.add_rbt)).getText().toString());
	}

	/** More than five in all opens the edit page, which keeps five, refuses a sixth, and removes and adds to match. */
	@Test
	public void aSixthToneOpensTheEditPage() throws Exception {
		account().mRented = true;
		account().mRbts.addAll(Arrays.asList("603", "604", "605"));
		account().mUnusedRbts.clear();
		account().mUnusedRbts.addAll(Arrays.asList("602", "606", "607"));
		RBTSetting rbt = openRBT(openSetting(startApp()));
		ListView list = (ListView) rbt.findViewById(R.id.new_rbt_List);
		tick(list, "日記本");
		tick(list, "午後雷陣雨");
		rbt.findViewById(R.id.add_rbt).performClick();
		settle(1000);
		assertTrue(page(rbt) instanceof ByEditRBTView);
		TextView count = (TextView) rbt.findViewById(R.id.edit_rbt_text);
		assertEquals("您目前已選擇5首，尚餘0首", count.getText().toString());

		ViewGroup mine = (ViewGroup) rbt.findViewById(R.id.my_layout);
		View dropped = null;
		for (int i = 0; i < mine.getChildCount(); i++) {
			CheckBox box = (CheckBox) mine.getChildAt(i).findViewById(R.id.new_rbt_list_select);
			if (box != null && !box.isChecked()) {
				dropped = mine.getChildAt(i);
			}
		}
		CheckBox sixth = (CheckBox) dropped.findViewById(R.id.new_rbt_list_select);
		sixth.performClick();
		assertEquals("您已選取5首來電答鈴", ShadowToast.getTextOfLatestToast());
		assertFalse(sixth.isChecked());
		assertEquals("您目前已選擇5首，尚餘0首", count.getText().toString());

		rbt.findViewById(R.id.set_my_rbt).performClick();
		settle(3000);
		assertEquals(5, account().mRbts.size());
		assertTrue(account().mRbts.containsAll(Arrays.asList("602", "606")));
		assertEquals(2, account().mUnusedRbts.size());
		assertTrue(account().mUnusedRbts.contains("607"));
	}

	/** Delete takes a new tone away through rbt/removeUnUsedRbt and a tone in use through rbt/removeRbt. */
	@Test
	public void deletesNewAndUsedTones() throws Exception {
		RBTSetting rbt = openRBT(openSetting(startApp()));
		tick((ListView) rbt.findViewById(R.id.new_rbt_List), "日記本");
		rbt.findViewById(R.id.del_rbt).performClick();
		confirm();
		assertEquals(Arrays.asList("610"), account().mUnusedRbts);
		assertEquals(1, ((ListView) rbt.findViewById(R.id.new_rbt_List)).getAdapter().getCount() - 1);

		((RadioButton) rbt.findViewById(R.id.my_rbt_button)).performClick();
		settle(500);
		tick((ListView) rbt.findViewById(R.id.my_rbt_List), "晴天");
		rbt.findViewById(R.id.my_del_rbt).performClick();
		confirm();
		assertTrue(account().mRbts.isEmpty());
		assertTrue(page(rbt) instanceof ByNoNewRBTView);
	}

	/** A delete the service refuses (the tone is already gone there) says so and keeps the row. */
	@Test
	public void refusedDeleteSaysSo() throws Exception {
		RBTSetting rbt = openRBT(openSetting(startApp()));
		account().mRbts.clear();
		((RadioButton) rbt.findViewById(R.id.my_rbt_button)).performClick();
		settle(500);
		tick((ListView) rbt.findViewById(R.id.my_rbt_List), "晴天");
		rbt.findViewById(R.id.my_del_rbt).performClick();
		confirm();
		assertEquals("設定失敗，請重新設定", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((ListView) rbt.findViewById(R.id.my_rbt_List)).getAdapter().getCount() - 1);
	}

	/** An add the service refuses (the tone is already gone there) closes the wait and says so. */
	@Test
	public void refusedAddSaysSo() throws Exception {
		account().mRented = true;
		RBTSetting rbt = openRBT(openSetting(startApp()));
		account().mUnusedRbts.clear();
		tick((ListView) rbt.findViewById(R.id.new_rbt_List), "日記本");
		rbt.findViewById(R.id.add_rbt).performClick();
		settle(2000);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("設定失敗，請重新設定", ShadowToast.getTextOfLatestToast());
	}

	/** The edit page, with four tones of mine and two new ones ticked: setting it removes one and adds two. */
	RBTSetting editPage() throws InterruptedException {
		account().mRented = true;
		account().mRbts.addAll(Arrays.asList("603", "604", "605"));
		account().mUnusedRbts.clear();
		account().mUnusedRbts.addAll(Arrays.asList("602", "606", "607"));
		RBTSetting rbt = openRBT(openSetting(startApp()));
		tick((ListView) rbt.findViewById(R.id.new_rbt_List), "日記本");
		tick((ListView) rbt.findViewById(R.id.new_rbt_List), "午後雷陣雨");
		rbt.findViewById(R.id.add_rbt).performClick();
		settle(1000);
		assertTrue(page(rbt) instanceof ByEditRBTView);
		return rbt;
	}

	/** On the edit page an add the service refuses (the tones are already gone there) closes the wait and says so. */
	@Test
	public void refusedEditAddSaysSo() throws Exception {
		RBTSetting rbt = editPage();
		account().mUnusedRbts.clear();
		rbt.findViewById(R.id.set_my_rbt).performClick();
		settle(3000);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("設定失敗，請重新設定", ShadowToast.getTextOfLatestToast());
	}

	/** On the edit page a removal the service refuses (the tone is already gone there) closes the wait and says so. */
	@Test
	public void refusedEditRemovalSaysSo() throws Exception {
		RBTSetting rbt = editPage();
		account().mRbts.clear();
		rbt.findViewById(R.id.set_my_rbt).performClick();
		settle(3000);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("設定失敗，請重新設定", ShadowToast.getTextOfLatestToast());
		assertTrue(account().mRbts.isEmpty());
	}

	/** With no new tone the page offers the store in the browser and, when not rented, renting. */
	@Test
	public void noNewTonesOffersTheStoreOrRenting() throws Exception {
		account().mUnusedRbts.clear();
		RBTSetting rbt = openRBT(openSetting(startApp()));
		assertTrue(page(rbt) instanceof ByNoNewRBTView);
		button(page(rbt), "買全曲送答鈴專區").performClick();
		Intent browser = shadowOf(rbt).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://store.example/featureds/view/2", browser.getDataString());
		button(page(rbt), "開始使用來電答鈴").performClick();
		settle(300);
		assertTrue(page(rbt) instanceof ByRentRBTView);
	}
}
