/*
 * Drives the feed overlay dialog on the game screen against a stub platform server. setUp gives
 * the server five feeds, runs the example launcher until two bundled feeds are cached and config
 * version 1 is stored, and then opens the game activity. showOverlay asks the game for the overlay
 * and picks it up as the latest dialog. The tests read the overlay's list and rotator, click items
 * and buttons, and check the intents the game was asked to start through its shadow. tearDown
 * stops the server so each test starts with a fresh one.
 */
package com.telsatia.lib.app;

import static com.telsatia.lib.TestEnvironment.await;
import static com.telsatia.lib.TestEnvironment.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.telsatia.example.ExampleActivity;
import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.R;
import com.telsatia.lib.TestEnvironment;
import com.telsatia.lib.TestEnvironment.Page;
import com.telsatia.lib.model.Feed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.PlatformServer;

/** The feed overlay over the game screen, after the game's launcher has cached its bundled feeds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class FeedOverlayTest {
	/** A game that is paid for. */
	public static class PaidApplication extends ExampleApplication {
		/**
		 * Only this override differs from the example application, so the paid layout is the only
		 * thing that changes for the test that uses it.
		 */
		@Override
		public boolean isPaid() {
			return true;
		}
	}

	private PlatformServer mServer;
	private YGApplication mApp;
	private YGGameActivity mGame;

	@Before
	public void setUp() throws Exception {
		mServer = TestEnvironment.startPlatform();
		// Feed 9 has no message and is expected to be dropped, which leaves 7, 8, 10 and 11 in
		// that order. Feeds 7 and 10 (action 1) carry a leaderboard id, and feeds 8 and 11 (action
		// 3) carry only an app id. The tests treat 1001 as this game and 1002 as another one.
		mServer.setFeeds(new JSONArray("[{id:7, feed_action:1, action_params:{pic:{lbid:2, appid:1001}}, message:'Arcade record'},"
				+ "{id:8, feed_action:3, action_params:{pic:{appid:1002}}, message:'Try Puzzle'}, {id:9, feed_action:1},"
				+ "{id:10, feed_action:1, action_params:{pic:{lbid:1, appid:1002}}, message:'Puzzle record'},"
				+ "{id:11, feed_action:3, action_params:{pic:{appid:1001}}, message:'This game'}]"));
		mApp = (YGApplication) RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(ExampleActivity.class).setup();
		// Waits for the launcher's background work. Without this wait the overlay could open
		// before the bundled feeds are cached, and the first message checked would be missing.
		await("the bundled feeds and config", () -> DatabaseUtils.queryNumEntries(mApp.getReadableDatabase(), "feeds") == 2
				&& mApp.getPreferences().getAppConfigVersion() == 1);
		// Built only after the wait, so the game screen starts with the cache and config already
		// in place.
		mGame = Robolectric.buildActivity(YGGameActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private FeedOverlay showOverlay() {
		mGame.showFeedOverlay();
		// showFeedOverlay shows a Dialog, and ShadowDialog keeps track of the latest one shown.
		// This lookup must come straight after the call.
		return (FeedOverlay) ShadowDialog.getLatestDialog();
	}

	private static String message(ListView list, int position) {
		return ((Feed) list.getItemAtPosition(position)).getMessage();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call reports the next started
	 * screen, or null if there is none.
	 */
	private String started() {
		return shadowOf(mGame).getNextStartedActivity().getComponent().getClassName();
	}

	private static int visibility(FeedOverlay overlay, int id) {
		return overlay.findViewById(id).getVisibility();
	}

	/** Cached feeds at once, then the server's through the cache; expand and hide; items open a leaderboard or an app profile. */
	@Test
	public void cachedThenServerFeeds() throws Exception {
		FeedOverlay overlay = showOverlay();
		ListView list = overlay.findViewById(R.id.lv_feeds);
		ViewFlipper rotator = overlay.findViewById(R.id.flipper_feeds);
		// The first item comes from the bundled cache as soon as the overlay opens, before the
		// server has answered.
		assertEquals("Beat Ann's 900 in Classic!", message(list, 0));
		// The rotator has one child per feed: 2 from the bundled cache at this point.
		assertEquals(2, rotator.getChildCount());
		assertTrue(rotator.isFlipping());
		// the bundled feeds open their leaderboard and app profile too
		list.performItemClick(null, 0, 0);
		// The first bundled feed opens leaderboard type 1, the same way the server's feeds do
		// further on.
		assertEquals(1, shadowOf(mGame).getNextStartedActivity().getIntExtra(LeaderboardActivity.LEADERBOARD_TYPE, 0));
		list.performItemClick(null, 1, 1);
		Intent profile = shadowOf(mGame).getNextStartedActivity();
		assertEquals(1002, profile.getIntExtra(AppProfileActivity.APP_ID, 0));
		// the example's profile page shows that app, and its button closes the screen
		AppProfileActivity profileScreen = Robolectric.buildActivity(AppProfileActivity.class, profile).setup().get();
		WebView web = profileScreen.findViewById(R.id.wv_contents);
		// The profile screen loads the bundled asset page and passes the app id from the intent as
		// the appid query parameter.
		assertEquals("file:///android_asset/profile/index.html?appid=1002", shadowOf(web).getLastLoadedUrl());
		// Runs the loaded page against the same YGJsLib object that the activity registered, so
		// the Close click goes through the real interface.
		Page page = new Page(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getJavascriptInterface("YGJsLib"));
		assertEquals("App 1002", page.text("app"));
		page.click("Close");
		// Lets the main-thread work posted by the page call run before isFinishing is checked.
		idle();
		assertTrue(profileScreen.isFinishing());

		// The server's answer replaces the contents of the same ListView, so this await polls the
		// list that was fetched before.
		await("the server's feeds", () -> "Arcade record".equals(message(list, 0)));
		// Five server feeds minus the one without a message leaves 4.
		assertEquals(4, list.getCount()); // the feed without a message is dropped
		assertEquals(4, rotator.getChildCount());

		// Expanding shows the full feed list and hides the main menu, and hiding reverses both, so
		// exactly one of the two groups is visible at a time.
		overlay.findViewById(R.id.btn_expand_feeds).performClick();
		assertEquals(View.VISIBLE, visibility(overlay, R.id.grp_feed_list));
		assertEquals(View.GONE, visibility(overlay, R.id.grp_main_menu));
		overlay.findViewById(R.id.btn_hide_feeds).performClick();
		assertEquals(View.GONE, visibility(overlay, R.id.grp_feed_list));
		assertEquals(View.VISIBLE, visibility(overlay, R.id.grp_main_menu));

		list.performItemClick(null, 0, 0);
		Intent leaderboard = shadowOf(mGame).getNextStartedActivity();
		assertEquals(LeaderboardActivity.class.getName(), leaderboard.getComponent().getClassName());
		// Feed 7 carries lbid 2, which arrives as the LEADERBOARD_TYPE extra.
		assertEquals(2, leaderboard.getIntExtra(LeaderboardActivity.LEADERBOARD_TYPE, 0));
		list.performItemClick(null, 1, 1);
		assertEquals(1002, shadowOf(mGame).getNextStartedActivity().getIntExtra(AppProfileActivity.APP_ID, 0));
		// another app's leaderboard, or this app's own profile, opens nothing
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 3, 3);
		// A single null covers both clicks, because neither of them queued an intent.
		assertNull(shadowOf(mGame).getNextStartedActivity());
	}

	/** Feeds given to the open overlay go to its list; the server's then replace them in the list and the rotator alike. */
	@Test
	public void givenFeedsAndARefreshKeepTheListAndRotatorTogether() throws Exception {
		FeedOverlay overlay = showOverlay();
		ListView list = overlay.findViewById(R.id.lv_feeds);
		ViewFlipper rotator = overlay.findViewById(R.id.flipper_feeds);
		Feed given = new Feed();
		given.setMessage("Given");
		// setFeeds changes the list at once. The rotator is only checked after the refresh, when
		// both views must agree at 4 items.
		overlay.setFeeds(new ArrayList<>(List.of(given)));
		assertEquals(1, list.getCount());
		assertEquals("Given", message(list, 0));
		// Waits on the rotator and then checks the list, so a refresh that updated only one of the
		// two views would fail here.
		await("the server's feeds", () -> rotator.getChildCount() == 4);
		assertEquals(4, list.getCount());
		assertEquals("Arcade record", message(list, 0));
	}

	/** Back closes the open list; with the list closed it reaches the screen, which ends an AIR game. */
	@Test
	public void backClosesTheListOrReachesTheScreen() throws Exception {
		// Uses the AIR game activity, whose back handling ends the screen. It is destroyed in
		// finally so that it does not outlive the test.
		ActivityController<YGAIRGameActivity> air = Robolectric.buildActivity(YGAIRGameActivity.class).setup();
		try {
			air.get().showFeedOverlay();
			FeedOverlay overlay = (FeedOverlay) ShadowDialog.getLatestDialog();
			overlay.findViewById(R.id.btn_expand_feeds).performClick();
			// The first back press only closes the expanded list, and the activity keeps running.
			pressBack(overlay);
			assertEquals(View.GONE, visibility(overlay, R.id.grp_feed_list));
			assertFalse(air.get().isFinishing());
			// With the list closed, the second back press reaches the activity, which finishes.
			pressBack(overlay);
			assertTrue(air.get().isFinishing());
		} finally {
			air.destroy();
		}
	}

	private static void pressBack(FeedOverlay overlay) {
		// Both halves of the key press are sent, since a Dialog tracks back on key down and acts
		// on key up; idle then runs anything the press posted.
		overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Unregistered: ads, whose close button opens the user flow. Registered: the rotator, and the menu opens feedback. */
	@Test
	public void adsAndMainMenuByRegistration() throws Exception {
		FeedOverlay overlay = showOverlay();
		assertEquals(View.VISIBLE, visibility(overlay, R.id.grp_ads_rotator));
		assertEquals(View.GONE, visibility(overlay, R.id.grp_feed_rotator));
		// Lets the ad load finish; the close button is only shown once an ad has arrived.
		idle();
		assertEquals(View.VISIBLE, visibility(overlay, R.id.btn_close_ads)); // once an ad is received
		overlay.findViewById(R.id.btn_close_ads).performClick();
		Intent flow = shadowOf(mGame).getNextStartedActivity();
		assertEquals(YGUserFlowActivity.class.getName(), flow.getComponent().getClassName());

		// A stored token makes the player count as registered once the user flow reports back.
		mApp.getPreferences().setYoinkToken("1|abc");
		// Delivering the flow's OK result updates the same overlay in place: ads give way to the
		// feed rotator, and the logo then opens feedback.
		shadowOf(mGame).receiveResult(flow, Activity.RESULT_OK, null);
		assertEquals(View.GONE, visibility(overlay, R.id.grp_ads_rotator));
		assertEquals(View.VISIBLE, visibility(overlay, R.id.grp_feed_rotator));
		overlay.findViewById(R.id.iv_main_menu_logo).performClick();
		assertEquals(YGFeedbackScreenActivity.class.getName(), started());
	}

	/** A paid game shows its image in place of the ad banner; the image opens the main menu. */
	@Test
	@Config(application = PaidApplication.class)
	public void paidGameShowsItsImage() throws Exception {
		FeedOverlay overlay = showOverlay();
		assertEquals(View.VISIBLE, visibility(overlay, R.id.iv_paid_ads));
		// In paid mode the first child of the ad banner container is hidden, and the paid image
		// takes its place.
		assertEquals(View.GONE, ((ViewGroup) overlay.findViewById(R.id.admob_ads)).getChildAt(0).getVisibility());
		overlay.findViewById(R.id.iv_paid_ads).performClick();
		assertEquals(YGUserFlowActivity.class.getName(), started());
	}
}
