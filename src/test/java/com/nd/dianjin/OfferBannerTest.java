/*
 * Runs the offer banner in a Robolectric activity against a local OfferServer on loopback. The
 * tests check that the banner rotates only offers not yet installed, pauses while the screen is
 * off, and that its overlay button either downloads the shown offer or opens the market link. Each
 * test points ServiceRequest at the server in setUp and restores the earlier URL in tearDown. The
 * static state that reset() clears lives across tests, so it is cleared both before and after each
 * one. Time moves only on the main looper's clock, one REFRESH interval per flip.
 */
package com.nd.dianjin;

import static com.nd.dianjin.activity.OfferAppActivityTest.offers;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewAnimator;

import com.nd.dianjin.activity.BannerView;
import com.nd.dianjin.activity.OfferAppAdapter;
import com.nd.dianjin.utility.AppDownloader;
import com.nd.dianjin.utility.AppInfo;
import com.nd.dianjin.utility.AppManager;
import com.nd.dianjin.utility.BannerColorConfig;
import com.nd.dianjin.webservice.DataModel;
import com.nd.dianjin.webservice.ServiceRequest;
import com.telsatia.lib.TestEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.OfferServer;

/** The rotating offer banner against the offer server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfferBannerTest {

	/**
	 * Flip interval in milliseconds given to the banner; flip() and the idle periods below advance
	 * the clock in multiples of it, so all timing follows this one value.
	 */
	private static final int REFRESH = 1000;

	private OfferServer mServer;
	/**
	 * The server URL in force before the test, put back in tearDown so later tests see it again.
	 */
	private String mServerUrl;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mServer = new OfferServer();
		// Port 0 lets the server pick a free port, which getPort reads back on the next lines.
		mServer.start(0);
		mServerUrl = ServiceRequest.getServerUrl();
		ServiceRequest.setServerUrl("http://127.0.0.1:" + mServer.getPort());
		mApp = RuntimeEnvironment.getApplication();
		// Cleared before the test as well, since the static fields may still hold what an earlier
		// test in the same JVM left there.
		reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		mServer.stop();
		ServiceRequest.setServerUrl(mServerUrl);
		reset();
	}

	/**
	 * Clears the static state kept by the data model, the app manager, the downloader and the
	 * adapter: the cached offer list, the package list, the progress dialog, and the installing
	 * offer id, which goes back to -1.
	 */
	private static void reset() {
		DataModel.allAppInfoList.clear();
		AppManager.packageList = null;
		AppDownloader.progressDialog = null;
		OfferAppAdapter.installed_App_Id = -1;
	}

	@Test
	public void rotatesUninstalledOffersAndDownloadsTheShownOne() throws Exception {
		// The offers' download URL is the file: URI of this temporary APK, so the test can compare
		// the installed file's bytes with these bytes.
		byte[] apk = "offer apk".getBytes(StandardCharsets.UTF_8);
		File file = File.createTempFile("offer", ".apk");
		Files.write(file.toPath(), apk);
		mServer.setOffers(offers(3, file.toURI().toString()));
		// Offer 1 is installed before the banner starts, so the rotation has to pass over it.
		install("com.example.offer1");
		OfferBanner banner = startBanner().get().findViewById(7);

		// The list holds all three offers, the installed one included, so the skipping happens
		// when the banner picks what to show.
		TestEnvironment.await("the offers", () -> DataModel.allAppInfoList.size() == 3);
		// The first interval shows Offer 2, because Offer 1 is installed.
		flip();
		assertEquals("Offer 2", shown(banner).nameTextView.getText().toString());
		// The reward line joins the money, 5 shown as 5.0, with the unit and money name taken from
		// the offer JSON.
		assertEquals("激活获得5.0元金币", shown(banner).rewardTextView.getText().toString());
		flip();
		assertEquals("Offer 3", shown(banner).nameTextView.getText().toString());
		// past the last one it starts again, skipping the installed one
		flip();
		flip();
		assertEquals("Offer 2", shown(banner).nameTextView.getText().toString());

		// no flips while the screen is off; they go on once the player is back
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The broadcast is delivered through the main looper, so idle runs the banner's receiver
		// before any time is advanced.
		TestEnvironment.idle();
		// Five whole intervals pass with no change, which shows the timer stopped and was not
		// merely delayed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(REFRESH * 5));
		assertEquals("Offer 2", shown(banner).nameTextView.getText().toString());
		mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		TestEnvironment.idle();
		// Flipping resumes at once: a single idle, with no time advanced, already moves the banner
		// from Offer 2 to Offer 3.
		assertEquals("Offer 3", shown(banner).nameTextView.getText().toString());

		// a touch shows the overlay; its button downloads the shown offer
		touch(banner);
		Button button = overlayButton(banner);
		// The button's parent is the overlay, the banner's second child, which the touch made
		// visible.
		assertEquals(View.VISIBLE, ((View) button.getParent()).getVisibility());
		assertEquals("立刻赚取", button.getText().toString());
		touch(button);
		// The shown offer's id, 3, is already recorded when the click returns, before the
		// installer is awaited.
		assertEquals(3, OfferAppAdapter.installed_App_Id);
		Intent[] installer = new Intent[1];
		// The installer is started later from another thread, so the next started activity is
		// polled until it appears; the one-element array lets the lambda hand the intent out.
		TestEnvironment.await("the installer", () -> (installer[0] = shadowOf(mApp).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		// The installer's data URI points at the saved copy, whose bytes must match the temporary
		// APK.
		assertArrayEquals(apk, Files.readAllBytes(new File(installer[0].getData().getPath()).toPath()));
	}

	@Test
	public void anOfferInstalledWhileHiddenGivesWayAndTheButtonOpensTheMarket() throws Exception {
		// With a null URL, org.json's put leaves download_url out of each offer; this test never
		// downloads.
		mServer.setOffers(offers(2, null));
		ActivityController<Activity> controller = startBanner();
		OfferBanner banner = controller.get().findViewById(7);
		TestEnvironment.await("the offers", () -> DataModel.allAppInfoList.size() == 2);
		flip();
		assertEquals("Offer 1", shown(banner).nameTextView.getText().toString());

		// Both offers become installed while the window is hidden.
		windowShown(controller, false);
		install("com.example.offer1");
		install("com.example.offer2");
		windowShown(controller, true);
		// Three intervals after the window reappears, with no uninstalled offer left, the banner
		// shows its platform entry in place of an offer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(REFRESH * 3));
		assertEquals("示例广告平台", shown(banner).nameTextView.getText().toString());

		touch(banner);
		Button button = overlayButton(banner);
		// With no offer shown, the button carries the market label and starts an ACTION_VIEW of
		// the market address instead of a download.
		assertEquals("更多应用", button.getText().toString());
		touch(button);
		Intent market = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("http://market.example/", market.getDataString());
	}

	/** Before any offer has shown, the overlay's button opens the market link. */
	@Test
	public void theButtonBeforeAnyOfferOpensTheMarket() {
		OfferBanner banner = startBanner().get().findViewById(7);
		touch(banner);
		Button button = overlayButton(banner);
		assertEquals("更多应用", button.getText().toString());
		touch(button);
		assertEquals("http://market.example/", shadowOf(mApp).getNextStartedActivity().getDataString());
	}

	@Test
	public void rewardTextNamesTheMoneyUnlessItHasNoUnitOrName() {
		BannerView view = new BannerView(mApp);
		BannerColorConfig colors = new BannerColorConfig();
		// The name is cut to ten characters: "A long offer name" becomes "A long off", while
		// "Puzzle" below stays whole.
		view.setAppInfo(info("A long offer name", "元", "金币"), colors);
		assertEquals("激活获得5.0元金币", view.rewardTextView.getText().toString());
		assertEquals("A long off", view.nameTextView.getText().toString());
		view.setAppInfo(info("Puzzle", null, "金币"), colors);
		String reward = view.rewardTextView.getText().toString();
		// Without a unit, only the start and end of the line are checked; the middle is not fixed
		// by this test.
		assertTrue(reward, reward.startsWith("激活获得5.0") && reward.endsWith("金币"));
		view.setAppInfo(info("Puzzle", null, null), colors);
		// With neither unit nor money name, the reward line is left empty.
		assertEquals("", view.rewardTextView.getText().toString());
		assertEquals("Puzzle", view.nameTextView.getText().toString());
	}

	/** An activity showing, from its onCreate, a banner with id 7 that flips every REFRESH ms. */
	private static ActivityController<Activity> startBanner() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		OfferBanner banner = new OfferBanner(controller.get(), REFRESH, OfferBanner.AnimationType.ANIMATION_FADE,
				new BannerColorConfig());
		banner.setId(7);
		controller.get().setContentView(banner);
		// The content is set after create(), then the activity is started, resumed and made
		// visible, and finally its window is marked shown.
		controller.start().resume().visible();
		windowShown(controller, true);
		return controller;
	}

	/** What the window manager tells the window when the app is shown or hidden (Robolectric doesn't). */
	private static void windowShown(ActivityController<Activity> controller, boolean shown) {
		controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(shown);
		// Advancing 20 ms of looper time runs the visibility change and anything it posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/**
	 * Registers a package with the shadow package manager the way an install would; the offers are
	 * compared against these package names.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(mApp.getPackageManager()).installPackage(info);
	}

	private static void flip() {
		// Advances the looper clock by exactly one interval, which runs the banner's timed flip.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(REFRESH));
	}

	private static BannerView shown(OfferBanner banner) {
		// The banner's first child wraps a ViewAnimator, and its current view is the BannerView on
		// show; these casts assume that layout.
		ViewGroup inner = (ViewGroup) banner.getChildAt(0);
		return (BannerView) ((ViewAnimator) inner.getChildAt(0)).getCurrentView();
	}

	private static Button overlayButton(OfferBanner banner) {
		// The overlay is the banner's second child, and the button is the overlay's first child.
		return (Button) ((ViewGroup) banner.getChildAt(1)).getChildAt(0);
	}

	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (5, 5) with equal down and event times; the event is recycled
		// once it has been dispatched.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
		view.dispatchTouchEvent(down);
		down.recycle();
	}

	private static AppInfo info(String name, String unit, String moneyName) {
		AppInfo info = new AppInfo();
		info.setName(name);
		// Money is always 5, which the reward text shows as 5.0.
		info.setMoney(5);
		info.setMoneyUnit(unit);
		info.setMoneyName(moneyName);
		return info;
	}
}
