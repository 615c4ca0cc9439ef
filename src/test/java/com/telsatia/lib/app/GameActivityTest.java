/*
 * Exercises the web game screen by calling the YGJSLibrary object that the activity registers on
 * its WebView as "YGJsLib", the same way the page script would. setUp starts the stub platform,
 * marks the app as launched, runs the example launcher until config version 1 is stored, and
 * builds the game activity from the intent the launcher started. The tests then check loaded URLs,
 * dialogs, started intents and stored scores. Helper methods post raw HTTP to the stub server to
 * register other players and submit their scores.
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
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.telsatia.example.ExampleActivity;
import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.R;
import com.telsatia.lib.TestEnvironment;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.model.Score;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.PlatformServer;

/** Job 3: the web game screen, driven the way its page drives it through YGJsLib. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class GameActivityTest {

	private PlatformServer mServer;
	private YGApplication mApp;
	private YGGameActivity mGame;
	private WebView mWeb;
	private YGJSLibrary mPage;

	@Before
	public void setUp() throws Exception {
		mServer = TestEnvironment.startPlatform();
		mApp = (YGApplication) RuntimeEnvironment.getApplication();
		// Marks the app as launched, so the launcher skips the logo and starts the game on its
		// own.
		mApp.markLaunched();
		ExampleActivity launcher = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		await("the bundled config", () -> mApp.getPreferences().getAppConfigVersion() == 1);
		// Builds the game from the launcher's own intent, so it gets the same extras that a real
		// launch passes.
		mGame = Robolectric.buildActivity(YGGameActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		mWeb = mGame.findViewById(R.id.wv_contents);
		mPage = (YGJSLibrary) shadowOf(mWeb).getJavascriptInterface("YGJsLib");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void gameLoadsItsContentAndBackAsksBeforeExit() throws Exception {
		// Only the path is compared, so the scheme and host of the loaded page are not fixed by
		// this test.
		assertEquals("/game/index.html", new URL(shadowOf(mWeb).getLastLoadedUrl()).getPath());
		mPage.contentsLoaded();
		mPage.setInputEventListener("page.onKey");
		idle();
		// Runs 40 seconds past contentsLoaded, longer than the 30-second load timeout, which must
		// not close a screen whose content has loaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertFalse(mGame.isFinishing());

		pressBack();
		// Before asking for confirmation, the back press is passed to the page's registered
		// listener as a javascript: URL.
		assertEquals("javascript:page.onKey('262144,0,0')", shadowOf(mWeb).getLastLoadedUrl());
		// Cancelling the confirmation keeps the game open; only the positive button finishes it.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(mGame.isFinishing());
		pressBack();
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(mGame.isFinishing());
	}

	@Test
	public void gameThatNeverLoadsIsClosedAfterTheTimeout() {
		// a screen that the user left before it loaded shows no timeout later
		Robolectric.buildActivity(YGGameActivity.class).setup().pause().stop().destroy();
		// At 29 seconds there is no progress dialog yet; at 30 it appears, and 1.5 seconds later
		// the game finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(mGame.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(mGame.isFinishing());
		// Exactly one progress dialog has been shown, the live game's, which proves the destroyed
		// screen posted none.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
	}

	@Test
	public void gameOverKeepsBestScoresSubmitsThemTakesRanksAndPromptsForAReview() throws Exception {
		// The rival's 5000 goes to the board that the later assertions read as LB_CLASSIC.
		call("leaderboard/submitScores", "{\"yoink_token\":\"" + register("rival") + "\",\"scores\":[{\"score_type\":1,\"score\":5000}]}");
		mApp.getPreferences().setYoinkToken(register("me"));

		// gameOvered takes a JSON object of board name to score. Classic 1200 is below the rival's
		// 5000, so it ranks 2; arcade 30 is the only score on its board, so it ranks 1.
		mPage.gameOvered("{\"classic\":1200,\"arcade\":30}");
		await("the ranks of the first game", () -> rank(ExampleApplication.LB_CLASSIC) == 2);
		assertEquals(1200, score(ExampleApplication.LB_CLASSIC).getScore());
		// The score is stored in the saved player as well as in the in-memory one.
		assertEquals(1200, mApp.getPreferences().loadPlayer().getScore(ExampleApplication.LB_CLASSIC).getScore());
		assertEquals(1, rank(ExampleApplication.LB_ARCADE));
		// Index 1 is the second score the server received: the rival's came first, and this
		// player's follows.
		JSONObject kept = mServer.getScores().getJSONObject(1);
		assertEquals("me", kept.getString("nick_name"));
		assertEquals(1200, kept.getLong("score"));

		// Classic 6000 beats 5000 and takes rank 1. Arcade 10 is below the kept 30, so the best
		// score of 30 stays.
		mPage.gameOvered("{\"classic\":6000,\"arcade\":10}");
		await("the ranks of the second game", () -> rank(ExampleApplication.LB_CLASSIC) == 1);
		assertEquals(6000, score(ExampleApplication.LB_CLASSIC).getScore());
		assertEquals(30, score(ExampleApplication.LB_ARCADE).getScore());
		assertNull(ShadowDialog.getLatestDialog());

		// every fourth game over asks for a review
		mPage.gameOvered("");
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		mPage.gameOvered("");
		idle();
		Dialog review = ShadowDialog.getLatestDialog();
		assertTrue(review.isShowing() && review.findViewById(R.id.btn_later) != null);

		// A result that does not parse ends the game screen.
		mPage.gameOvered("{not json");
		idle();
		assertTrue(mGame.isFinishing());
	}

	@Test
	public void pageOpensThePlatformScreens() throws Exception {
		mPage.setYGPlatformEventListener("page.onPlatform");
		mPage.showFeeds();
		idle();
		Dialog overlay = ShadowDialog.getLatestDialog();
		assertTrue(overlay instanceof FeedOverlay && overlay.isShowing());
		// Showing the feeds tells the platform listener through a javascript: URL call.
		assertEquals("javascript:page.onPlatform('1')", shadowOf(mWeb).getLastLoadedUrl());
		mPage.hideFeeds();
		idle();
		assertFalse(overlay.isShowing());

		Intent leaderboard = screenFrom(() -> mPage.showLeaderboard());
		assertEquals(LeaderboardActivity.class.getName(), leaderboard.getComponent().getClassName());
		assertEquals(R.layout.leaderboard_screen, leaderboard.getIntExtra("LayoutId", 0));
		// With no board name given, no type extra is set, so the leaderboard screen picks its own
		// default.
		assertFalse(leaderboard.hasExtra("LeaderboardType"));
		// Each opened screen gets a result before the next page call, as a real return to the game
		// would give it.
		shadowOf(mGame).receiveResult(leaderboard, Activity.RESULT_OK, null);
		leaderboard = screenFrom(() -> mPage.showLeaderboard("ARCADE"));
		assertEquals(ExampleApplication.LB_ARCADE, leaderboard.getIntExtra("LeaderboardType", 0));
		shadowOf(mGame).receiveResult(leaderboard, Activity.RESULT_OK, null);
		// An unknown board name opens nothing.
		assertNull(screenFrom(() -> mPage.showLeaderboard("nonesuch")));

		Intent flow = screenFrom(() -> mPage.showNewUserFlow("nuf_registered"));
		assertEquals(YGUserFlowActivity.class.getName(), flow.getComponent().getClassName());
		assertEquals("nuf_registered", flow.getStringExtra("UserflowName"));
		// Which flow opens depends on the stored token: with no token, with a token of two parts,
		// and with one of three parts, where nothing opens.
		assertEquals("nuf_prompt", screenFrom(() -> mPage.showNewUserFlow()).getStringExtra("UserflowName"));
		mApp.getPreferences().setYoinkToken("7|secret");
		assertEquals("nuf_fb", screenFrom(() -> mPage.showNewUserFlow()).getStringExtra("UserflowName"));
		mApp.getPreferences().setYoinkToken("7|fb|secret");
		assertNull(screenFrom(() -> mPage.showNewUserFlow()));

		assertEquals(YGFeedbackScreenActivity.class.getName(),
				screenFrom(() -> mPage.showFeedback()).getComponent().getClassName());
	}

	private void pressBack() {
		mGame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Only key down is sent here; the activity reacts to it, unlike the overlay, which needed
		// the full press.
		idle();
	}

	private static void click(int button) {
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		// Fails first if no confirmation is showing, then clicks and runs the work the click
		// posts.
		confirm.getButton(button).performClick();
		idle();
	}

	/** The screen that the page's call opens, or null. */
	private Intent screenFrom(Runnable pageCall) {
		// Runs the call, lets posted work finish, and returns the next started intent, or null
		// when the call opened nothing.
		pageCall.run();
		idle();
		return shadowOf(mGame).getNextStartedActivity();
	}

	private Score score(int type) {
		return mApp.getPlayer().getScore(type);
	}

	private int rank(int type) {
		Score score = score(type);
		// Gives 0 while no score or rank has come back, so the awaits keep polling until the
		// server's ranks arrive.
		return (score != null) ? (int) score.getGlobalRank() : 0;
	}

	/** Registers a player on the platform server, as that player's game would; gives the token. */
	private String register(String name) throws Exception {
		// The token is read from yuser.yoink_token in the server's reply.
		return new JSONObject(call("user/register", "{\"email\":\"" + name + "\"}")).getJSONObject("yuser").getString("yoink_token");
	}

	private String call(String service, String body) throws Exception {
		// Goes straight to the stub server on loopback under /p/, outside the app's own client.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + mServer.getPort() + "/p/" + service).openConnection();
		// Enabling output makes HttpURLConnection send a POST carrying the JSON body.
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
