/*
 * Robolectric tests that drive the Setting screen after HostTest's startApp() and
 * AccountSteps.openSetting(). They check its views and dialogs, and the requests and account data
 * held by the stub server in sServer. settle() gives asynchronous work time to finish before each
 * assertion. The photo tests register MediaProvider under the MediaStore authority so that a
 * camera intent can resolve an output file. The provider records that file in the static sScanned,
 * and writePicture fills it with a PNG before the test delivers the camera result.
 */
package com.weldevan.hamimusic.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.HostTest;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.AccountSteps;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.login.LoginPage;
import com.weldevan.hamimusic.stub.MusicServiceStub;
import com.weldevan.hamimusic.view.ByNicknameDialogView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings and profile, and the store. */
public class SettingTest extends HostTest {

	/**
	 * The account the stub server serves. Tests compare it with the shown user id and use it to
	 * read the server-side account record.
	 */
	private static final String ME = MusicServiceStub.TEST_ACCOUNT;

	/**
	 * Throws ClassCastException if the id is not a TextView.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Counts only the nickname/photo upload requests the stub server recorded, so 0 proves no
	 * upload was attempted.
	 */
	private static int uploads() {
		int count = 0;
		for (String request : sServer.getRequests()) {
			// A prefix match, so the same endpoint counts whatever follows it in the request.
			count += request.startsWith("service.example/user/uploadMe") ? 1 : 0;
		}
		return count;
	}

	/** The menu item opens Setting with the account, its nickname and the logout button. */
	@Test
	public void settingShowsAccountAndNickname() throws Exception {
		Setting setting = AccountSteps.openSetting(startApp());
		// The nickname asserted next is the one the stub server holds for ME before any test
		// changes it.
		assertEquals(ME, text(setting, R.id.setting_userid));
		assertEquals("小明", text(setting, R.id.setting_username));
		// The background's resource id is the only difference between the logout and login
		// buttons.
		assertEquals(R.drawable.my_b_logout,
				shadowOf(setting.findViewById(R.id.setting_login_logout).getBackground()).getCreatedFromResId());
	}

	/** Logged out, Setting offers login, and the profile rows send the user to LoginPage. */
	@Test
	public void loggedOutSettingOffersLogin() throws Exception {
		// With no account for the device, Setting opens logged out, which every assertion below
		// depends on.
		sServer.setIpAccount(null);
		Setting setting = AccountSteps.openSetting(startApp());
		assertEquals("未登入", text(setting, R.id.setting_userid));
		assertEquals(R.drawable.my_b_login,
				shadowOf(setting.findViewById(R.id.setting_login_logout).getBackground()).getCreatedFromResId());
		AccountSteps.started(LoginPage.class);
		setting.findViewById(R.id.change_nickname_layout).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("請登入HamiMusic", shadowOf(ask).getMessage().toString());
		// Here the negative button is the one that leads to LoginPage.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle(100);
		assertNotNull(AccountSteps.started(LoginPage.class));
		// Tapping a profile row while logged out must not reach the server.
		assertEquals(0, uploads());
	}

	/** A new nickname goes up through user/uploadMe and shows. */
	@Test
	public void nicknameIsChanged() throws Exception {
		Setting setting = AccountSteps.openSetting(startApp());
		setting.findViewById(R.id.change_nickname_layout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((ByNicknameDialogView) shadowOf(dialog).getView()).setNickname("阿明");
		// The nickname is set directly on the dialog's custom view, so the positive button reads
		// it from there.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Leaves time for the upload round trip and the view refresh.
		settle(1500);
		assertEquals("阿明", text(setting, R.id.setting_username));
		// Checks the server record as well as the screen, so a change that is only shown locally
		// fails.
		assertEquals("阿明", sServer.getAccount(ME).mNickname);
	}

	/** An empty nickname is refused with a toast and nothing is uploaded. */
	@Test
	public void emptyNicknameIsRefused() throws Exception {
		Setting setting = AccountSteps.openSetting(startApp());
		setting.findViewById(R.id.change_nickname_layout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((ByNicknameDialogView) shadowOf(dialog).getView()).setNickname("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(500);
		assertEquals("請輸入暱稱", ShadowToast.getTextOfLatestToast());
		assertEquals(0, uploads());
		// The old nickname stays on screen after the refusal.
		assertEquals("小明", text(setting, R.id.setting_username));
	}

	/** Writes a picture as the camera or gallery app would. */
	private static void writePicture(File file, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 60, 30));
		// The camera output path's parent directory may not exist yet.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument has no effect on the result.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * The device's media provider, as far as a camera intent needs it: the system has it scan the
	 * output file of a camera intent and hands the camera app the content URI it answers.
	 */
	public static class MediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		/** The file last scanned: the camera app writes its picture there. */
		static File sScanned;

		/**
		 * Records arg as the scanned file path and answers a fixed content URI under EXTRA_STREAM.
		 * Each call overwrites sScanned, so read it right after the intent it belongs to.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			sScanned = new File(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		/**
		 * None of the tests here use queries or writes on this provider, so these return null or
		 * 0.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void chooseIconItem(Setting setting, int which) throws InterruptedException {
		// Registered before each click so that the camera item can resolve its output file.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		setting.findViewById(R.id.change_icon_layout).performClick();
		// Item 0 is the camera, 1 the gallery and 2 hides the photo, as the tests use them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		settle(100);
	}

	/** A camera picture is scaled to 60 px on its short side, uploaded and shown. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraPhotoIsUploadedAndShown() throws Exception {
		Setting setting = AccountSteps.openSetting(startApp());
		chooseIconItem(setting, 0);
		Intent camera = shadowOf(setting).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The picture must be in place before receiveResult, because Setting reads the file when
		// the result arrives.
		writePicture(MediaProvider.sScanned, 400, 300);
		shadowOf(setting).receiveResult(camera, Activity.RESULT_OK, null);
		settle(2000);
		byte[] photo = sServer.getAccount(ME).mPhoto;
		assertNotNull(photo);
		Bitmap sent = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		// The short side of 300 is scaled to 60, a factor of 0.2, so the width of 400 becomes 80.
		assertEquals(80, sent.getWidth());
		assertEquals(60, sent.getHeight());
		Bitmap shown = ((BitmapDrawable) ((ImageView) setting.findViewById(R.id.setting_user_icon)).getDrawable()).getBitmap();
		// The shown icon is the same scaled bitmap, not the 400 px original.
		assertEquals(80, shown.getWidth());
	}

	/**
	 * A gallery picture goes the same way but one too small to scale is sent at its own size;
	 * a cancelled camera sends nothing.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void galleryPictureAndCancelledCamera() throws Exception {
		Setting setting = AccountSteps.openSetting(startApp());
		chooseIconItem(setting, 0);
		Intent camera = shadowOf(setting).getNextStartedActivityForResult().intent;
		shadowOf(setting).receiveResult(camera, Activity.RESULT_CANCELED, null);
		settle(500);
		// A cancelled camera result must upload nothing.
		assertEquals(0, uploads());

		chooseIconItem(setting, 1);
		Intent gallery = shadowOf(setting).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picture = new File(setting.getCacheDir(), "gallery.png");
		writePicture(picture, 200, 200);
		// The gallery result carries the picture as a file URI in the intent data.
		shadowOf(setting).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		settle(2000);
		byte[] photo = sServer.getAccount(ME).mPhoto;
		assertEquals(50, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
		// A gallery upload leaves the photo public.
		assertTrue(sServer.getAccount(ME).mPublicPhoto);
	}

	/** "Hide" uploads the photo as not public; the default icon shows and the flag is kept. */
	@Test
	public void hidePhoto() throws Exception {
		Setting setting = AccountSteps.openSetting(startApp());
		chooseIconItem(setting, 2);
		settle(1500);
		assertFalse(sServer.getAccount(ME).mPublicPhoto);
		// Setting keeps the public flag as the string "0" under "public" in the QueryMeEvent
		// preferences.
		assertEquals("0", setting.getSharedPreferences("QueryMeEvent", 0).getString("public", null));
		ImageView icon = (ImageView) setting.findViewById(R.id.setting_user_icon);
		assertEquals(R.drawable.user_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Hiding leaves no cached icon file named after the account.
		assertFalse(new File(HamiMusic.getIconPath(), ME + ".png").exists());
	}

	/**
	 * The first settle lets the dialog show, and the second lets the dismissal go through before
	 * the check.
	 */
	private static void closesWith(int closeId) throws InterruptedException {
		settle(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(closeId).performClick();
		settle(100);
		assertFalse(dialog.isShowing());
	}

	/** The copyright and gesture guides, each closed by its close image; contact mails. */
	@Test
	public void guidesAndContact() throws Exception {
		Setting setting = AccountSteps.openSetting(startApp());
		setting.findViewById(R.id.copyright_layout).performClick();
		closesWith(R.id.by_setting_copyright_close);
		setting.findViewById(R.id.change_gesture_layout).performClick();
		closesWith(R.id.by_setting_gesture_close);
		setting.findViewById(R.id.setting_contact).performClick();
		Intent mail = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		// The contact row opens a mailto URI with ACTION_VIEW.
		assertEquals("mailto", mail.getData().getScheme());
	}

	/** The menu item hami_store opens the store in the browser (the store tab: MainTabTest). */
	@Test
	public void storeMenuItemOpensTheBrowser() throws Exception {
		MainTab mainTab = startApp();
		AccountSteps.menu(mainTab, R.id.hami_store);
		Intent web = shadowOf(mainTab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The store menu item hands HamiMusic.STORE_URL to an ACTION_VIEW intent.
		assertEquals(HamiMusic.STORE_URL, web.getDataString());
	}
}
