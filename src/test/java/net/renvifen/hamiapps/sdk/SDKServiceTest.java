package net.renvifen.hamiapps.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Log;

import com.weldevan.hamimusic.HostTest;
import com.weldevan.hamimusic.activity.login.Login;
import com.weldevan.hamimusic.activity.login.LoginPage;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import net.renvifen.hamiapps.sdk.exception.AMNeedUpdateException;
import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;
import net.renvifen.hamiapps.sdk.utility.MiscUtility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class SDKServiceTest extends HostTest {

	/** The market app is another program: the host's package manager holds a stand-in for it. */
	private static void installMarket(Context context, String signature, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = Constants.AM_PACKAGE_NAME;
		info.versionCode = versionCode;
		info.signatures = new Signature[] { new Signature("0badc0de"), new Signature(signature) };
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	/** The README example: a caller that sends the user to the market when it is missing or old. */
	private static void openMarket(Activity activity) {
		try {
			MiscUtility.checkValidAM(activity, 100);
		} catch (AMNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SDKService.getAMDownloadURL(activity))));
		} catch (AMNeedUpdateException e) {
			activity.startActivity(SDKService.getUpdateAMIntent(activity));
		}
	}

	/** A missing market app leads to its download page, an old one to its update screen. */
	@Test
	public void callerIsSentToDownloadOrUpdate() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		openMarket(activity);
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://store.example/buy/GetHam?apiLevel=35&versionCode=0&resolution=470x320&modelName=robolectric",
				download.getDataString());

		installMarket(activity, Constants.SIGNATURE, 99);
		openMarket(activity);
		Intent update = shadowOf(activity).getNextStartedActivity();
		assertEquals(Constants.AM_PACKAGE_NAME, update.getComponent().getPackageName());
		assertEquals(Constants.AM_UPDATE_AM_ACTIVITY, update.getComponent().getClassName());
		assertEquals(Constants.ACTION_UPDATE_AM, update.getAction());
		assertEquals(activity.getPackageName(), update.getStringExtra(Constants.INTENT_EXTRA_STRING_PACKAGE_NAME));
		assertEquals(Constants.VERSION, update.getIntExtra(Constants.INTENT_EXTRA_INT_SDK_VERSION, -1));
		assertEquals(0, update.getIntExtra(Constants.INTENT_EXTRA_INT_LICENSE_TYPE, -1));

		installMarket(activity, Constants.SIGNATURE, 100);
		openMarket(activity);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	/** A market package under the right name but signed by someone else counts as missing. */
	@Test
	public void checkValidAMRefusesForeignSignatureAndSkipsVersionBelowZero() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		installMarket(context, "30820102", 1000);
		try {
			MiscUtility.checkValidAM(context, 1);
			fail("foreign signature accepted");
		} catch (AMNotFoundException expected) {
		}
		installMarket(context, Constants.SIGNATURE, 1);
		MiscUtility.checkValidAM(context, -1);
	}

	/** Errors are logged through SDKLog (LOG_ERROR on), debug lines are not (LOG_DEBUG off). */
	@Test
	public void sdkLogsErrorsOnlyUnderTheFlags() {
		ShadowLog.clear();
		try {
			MiscUtility.checkValidAM(RuntimeEnvironment.getApplication(), 1);
			fail("missing market accepted");
		} catch (AMNotFoundException expected) {
		} catch (AMNeedUpdateException e) {
			fail("missing market reported as old");
		}
		assertEquals(1, ShadowLog.getLogsForTag("MiscUtility").size());
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("MiscUtility").get(0).type);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.tag, item.type == Log.DEBUG && item.tag.equals("MiscUtility"));
		}
	}

	/** A signature made with the key verifies; a changed text, a wrong or missing one does not. */
	@Test
	public void verifyDSASignatureAcceptsOnlyAGoodSignature() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("DSA").generateKeyPair();
		byte[] data = "license data".getBytes("UTF-8");
		java.security.Signature signer = java.security.Signature.getInstance("DSA");
		signer.initSign(pair.getPrivate());
		signer.update(data);
		byte[] signature = signer.sign();

		assertTrue(MiscUtility.verifyDSASignature(pair.getPublic(), signature, data));
		assertFalse(MiscUtility.verifyDSASignature(pair.getPublic(), signature, "other data".getBytes("UTF-8")));
		assertFalse(MiscUtility.verifyDSASignature(pair.getPublic(), new byte[] { 1, 2, 3 }, data));
		assertFalse(MiscUtility.verifyDSASignature(pair.getPublic(), null, data));
		assertFalse(MiscUtility.verifyDSASignature(Constants.PUBLIC_KEY, signature, data));
	}

	/** The fixed market key is built from its hex text when the class loads. */
	@Test
	public void marketKeyIsBuiltFromItsHexText() {
		assertNotNull(Constants.PUBLIC_KEY);
		assertEquals("DSA", Constants.PUBLIC_KEY.getAlgorithm());
		assertEquals(10, MiscUtility.hexStringToByteArray("0aff")[0]);
		assertEquals(-1, MiscUtility.hexStringToByteArray("0aff")[1]);
	}

	/** Launch modes come from the manifest; an undeclared activity is not found. */
	@Test
	public void launchModeComesFromTheManifest() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, MiscUtility.getLaunchMode(context, LoginPage.class));
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals(ActivityInfo.LAUNCH_MULTIPLE, MiscUtility.getLaunchMode(login));
		try {
			MiscUtility.getLaunchMode(context, SDKServiceTest.class);
			fail("undeclared activity found");
		} catch (PackageManager.NameNotFoundException expected) {
		}
	}

	/** The display helpers give the longer side as height in either orientation. */
	@Test
	public void displaySidesDoNotDependOnOrientation() {
		RuntimeEnvironment.setQualifiers("w800dp-h480dp");
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(800, MiscUtility.getDisplayHeight(context));
		assertEquals(480, MiscUtility.getDisplayWidth(context));
	}
}
