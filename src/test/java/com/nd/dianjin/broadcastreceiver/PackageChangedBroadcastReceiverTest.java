/*
 * Checks the reward flow after an offer from the wall is installed. The install broadcast reaches
 * PackageChangedBroadcastReceiver, which asks the local OfferServer about the reward and reports a
 * code and an amount to the static listener. It also shows a toast and, on success, launches the
 * app and deletes the saved APK. setUp plays the wall's part by putting offer 2 in DataModel's
 * list with its id marked as installing, and gives the package a launcher activity to start.
 * tearDown clears the listener and the shared static state.
 */
package com.nd.dianjin.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.nd.dianjin.activity.OfferAppActivityTest;
import com.nd.dianjin.activity.OfferAppAdapter;
import com.nd.dianjin.utility.AppInfo;
import com.nd.dianjin.utility.AppManager;
import com.nd.dianjin.webservice.DataModel;
import com.nd.dianjin.webservice.ServiceRequest;
import com.telsatia.lib.TestEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.OfferServer;

/** Rewarding an offer installed from the wall, against the offer server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PackageChangedBroadcastReceiverTest {

	private static final String PACKAGE = "com.example.offer2";

	private OfferServer mServer;
	private String mServerUrl;
	private Application mApp;
	/** "code money" of each response the game's listener got. */
	private final List<String> mResponses = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mServer = new OfferServer();
		// Offers 1 to 3, so offer 2 is one the server knows.
		mServer.setOffers(OfferAppActivityTest.offers(3, null));
		mServer.start(0);
		mServerUrl = ServiceRequest.getServerUrl();
		ServiceRequest.setServerUrl("http://127.0.0.1:" + mServer.getPort());
		mApp = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A reply of code 7 with money 5 is stored as "7 5.0".
		PackageChangedBroadcastReceiver.setListener((code, money) -> mResponses.add(code + " " + money));
		// the wall listed offer 2 and began its install
		AppInfo offer = new AppInfo();
		offer.setId(2);
		offer.setPackageName(PACKAGE);
		offer.setMoney(5);
		DataModel.allAppInfoList.add(offer);
		// The installing id matches the offer added above.
		OfferAppAdapter.installed_App_Id = 2;
		// the app just installed, with its launcher activity
		ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
		// The launch asserted in the first test targets this component, resolved through the
		// MAIN/LAUNCHER filter added next.
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	@After
	public void tearDown() {
		mServer.stop();
		ServiceRequest.setServerUrl(mServerUrl);
		PackageChangedBroadcastReceiver.setListener(null);
		DataModel.allAppInfoList.clear();
		AppManager.packageList = null;
		OfferAppAdapter.installed_App_Id = -1;
	}

	@Test
	public void rewardsTheInstalledOfferOnceAndLaunchesIt() throws Exception {
		// The APK as saved under the card's dianjin folder, named after the offer; the first
		// reward must delete it.
		File apk = new File(Environment.getExternalStorageDirectory(), "dianjin/Offer 2.apk");
		apk.getParentFile().mkdirs();
		apk.createNewFile();

		installed();
		TestEnvironment.await("the reward", () -> !mResponses.isEmpty());
		// Code 7 with 5.0, the offer's money, marks the granted reward.
		assertEquals("7 5.0", mResponses.get(0));
		assertEquals("获取奖励成功", ShadowToast.getTextOfLatestToast());
		Intent launch = shadowOf(mApp).getNextStartedActivity();
		assertEquals(new ComponentName(PACKAGE, PACKAGE + ".Main"), launch.getComponent());
		assertFalse(apk.exists());

		// installed again: the server has rewarded it already
		installed();
		// The second answer is code 8 with 0.0, and no app is launched this time.
		TestEnvironment.await("the refusal", () -> mResponses.size() == 2);
		assertEquals("8 0.0", mResponses.get(1));
		assertEquals("本手机已安装过该应用，不再奖励！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void aFailedCheckReachesTheGameAsCode8() throws Exception {
		// an offer the server doesn't know
		mServer.setOffers(OfferAppActivityTest.offers(1, null));
		installed();
		TestEnvironment.await("the unknown offer", () -> !mResponses.isEmpty());
		// The same 8 and 0.0 as a refusal; only the toast tells the cases apart.
		assertEquals("8 0.0", mResponses.get(0));
		assertEquals("未知错误,错误码为：3002", ShadowToast.getTextOfLatestToast());

		// no server
		mServer.stop();
		installed();
		TestEnvironment.await("the network failure", () -> mResponses.size() == 2);
		assertEquals("8 0.0", mResponses.get(1));
		assertEquals("由于网络原因，程序激活失败，请检查网络连接！", ShadowToast.getTextOfLatestToast());
		// Neither failure launches the app.
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	/**
	 * The system's broadcast that PACKAGE was installed, to the receiver the manifest names for it.
	 * Robolectric registers the manifest's receivers by action only, so a broadcast carrying data
	 * reaches none of them; it is handed over as the system would.
	 */
	private void installed() {
		// The package name travels in the data URI, "package:com.example.offer2", as it does in
		// the system's broadcast.
		Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE));
		int delivered = 0;
		// Only the PackageChangedBroadcastReceiver among the receivers matching the intent is
		// called, and there must be exactly one, so a manifest that drops it or lists it twice
		// fails here.
		for (BroadcastReceiver receiver : shadowOf(mApp).getReceiversForIntent(intent)) {
			if (receiver instanceof PackageChangedBroadcastReceiver) {
				receiver.onReceive(mApp, intent);
				delivered++;
			}
		}
		assertEquals(1, delivered);
		// Runs any main-looper work the receiver queued before the caller starts awaiting.
		TestEnvironment.idle();
	}
}
