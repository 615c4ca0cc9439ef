/*
 * Tests the web-view user flow and feedback screens. setUp starts the local server, launches the
 * example launcher and waits until its bundled config has set the "nuf_registered.root" app state,
 * which the screens use to find their local content. The helpers start a screen with an optional
 * flow name and wrap its web view in a Page that runs the loaded page's script against the YGJsLib
 * JavaScript interface. They also simulate a click by waiting for the library to load a fresh
 * javascript: URL as its reply, then running that reply through the page. The tests cover saving a
 * registration, Facebook login, the feedback screen's lifecycle events, and the alert shown for
 * missing content.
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
import android.content.DialogInterface;
import android.content.Intent;

import com.telsatia.example.ExampleActivity;
import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.R;
import com.telsatia.lib.TestEnvironment;
import com.telsatia.lib.TestEnvironment.Page;
import com.telsatia.lib.database.LeaderboardCacheUpdateServiceTest;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGPlatformEventListener;
import com.telsatia.lib.widget.YGWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.PlatformServer;

/** The user flow and the feedback screen, started after the game's launcher has loaded its bundled config. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class UserFlowActivityTest {
	/**
	 * The URL both screens are expected to load when their content is present.
	 */
	private static final String PAGE = "file:///android_asset/nuf/index.html";

	private PlatformServer mServer;
	private YGApplication mApp;

	@Before
	public void setUp() throws Exception {
		mServer = TestEnvironment.startPlatform();
		mApp = (YGApplication) RuntimeEnvironment.getApplication();
		// The config is loaded after the launcher starts, so the await keeps every test from
		// running before the content roots exist.
		Robolectric.buildActivity(ExampleActivity.class).setup();
		await("the bundled config", () -> mApp.getAppState("nuf_registered.root") != null);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * With no flow name the extra is left out, and the activity falls back to its default flow,
	 * which registrationIsSaved expects to load PAGE.
	 */
	private static Activity start(Class<? extends Activity> screen, String flowName) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		if (flowName != null) {
			intent.putExtra(YGUserFlowActivity.USERFLOW_NAME, flowName);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static YGWebView web(Activity screen) {
		return screen.findViewById(R.id.wv_contents);
	}

	/** The example's sign-up page in the screen's web view, its script run. */
	private static Page page(Activity screen) throws Exception {
		YGWebView web = web(screen);
		// The Page is built from the last loaded URL and the interface object the web view
		// registered, so it must be called after the screen has loaded its page.
		return new Page(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getJavascriptInterface("YGJsLib"));
	}

	/** Clicks a button of the sign-up page; the library's reply runs the page's callback, which shows it. Returns the reply. */
	private static String click(Activity flow, Page page, String button) throws Exception {
		YGWebView web = web(flow);
		// Registration is clicked twice in one test, so the URL from before the click is kept;
		// otherwise the earlier javascript: reply would satisfy the wait at once.
		String before = shadowOf(web).getLastLoadedUrl();
		page.click(button);
		await("the registration reply", () -> {
			String url = String.valueOf(shadowOf(web).getLastLoadedUrl());
			return url.startsWith("javascript:") && !url.equals(before);
		});
		// Running the reply calls the page's callback, which writes the reply into the "result"
		// element that is read below.
		page.run(shadowOf(web).getLastLoadedUrl());
		idle();
		return page.text("result");
	}

	private static void finishPage(Activity screen, String result) {
		((YGJSLibrary) shadowOf(web(screen)).getJavascriptInterface("YGJsLib")).contentsFinished(result);
		idle();
	}

	/** The default flow registers by email; the result saves the token, broadcasts it, submits the local high score, saves the profile. */
	@Test
	public void registrationIsSaved() throws Exception {
		// A local classic high score of 1200 that the flow is expected to submit once registration
		// succeeds.
		Score best = new Score();
		best.setScoreType(ExampleApplication.LB_CLASSIC);
		best.setScore(1200);
		mApp.getPlayer().setScore(best);

		Activity flow = start(YGUserFlowActivity.class, null);
		assertEquals(PAGE, shadowOf(web(flow)).getLastLoadedUrl());
		Page page = page(flow);
		// a refused registration stays on the page
		LeaderboardCacheUpdateServiceTest.addPlayer(mServer, "taken@example.com", 1, 1);
		page.run("email.value = 'taken@example.com'; password.value = 'secret';");
		assertEquals(10001, new JSONObject(click(flow, page, "Register")).getInt("statusCode"));
		assertFalse(flow.isFinishing());
		assertNull(mApp.getPreferences().getYoinkToken());

		// Only the email changes; the password 'secret' set by the earlier script is still in its
		// field.
		page.run("email.value = 'amy@example.com';");
		JSONObject yuser = new JSONObject(click(flow, page, "Register"));

		String token = yuser.getString("yoink_token");
		assertEquals(token, mApp.getPreferences().getYoinkToken());
		// The token must not appear in any captured log message.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));
		assertTrue(shadowOf(mApp).getBroadcastIntents().stream().anyMatch(i ->
				YGApplication.ACTION_UPDATE_PLAYER_INFO.equals(i.getAction()) && token.equals(i.getStringExtra("YoinkToken"))));
		Player saved = mApp.getPreferences().loadPlayer();
		assertEquals(yuser.getInt("yoink_id"), saved.getYoinkId());
		assertEquals("amy", saved.getNickname());
		// The score is submitted after the reply arrives, so the server's first score is polled;
		// an exception while the list is still empty counts as not yet done.
		await("the local high score on the server", () -> {
			try {
				JSONObject score = mServer.getScores().getJSONObject(0);
				return score.getInt("yoink_id") == yuser.getInt("yoink_id") && score.getLong("score") == 1200;
			} catch (Exception e) {
				return false;
			}
		});
		assertTrue(flow.isFinishing());
	}

	/** A named flow whose page asks for Facebook logs in through FBSession and registers with the session's token. */
	@Test
	public void facebookLoginWhenThePageAsks() throws Exception {
		YGUserFlowActivity flow = (YGUserFlowActivity) start(YGUserFlowActivity.class, YGUserFlowActivity.CONTENTS_NAME_FB);
		assertEquals(YGUserFlowActivity.CONTENTS_NAME_FB, flow.getContentsName());
		JSONObject yuser = new JSONObject(click(flow, page(flow), "Facebook"));
		// A Facebook registration gives a token holding "|fb|", the same marker FBSessionTest uses
		// to make a player count as connected.
		assertTrue(yuser.getString("yoink_token").contains("|fb|"));
		assertEquals(YGApplication.REG_FB, mApp.isRegisteredPlayer());
		assertTrue(flow.isFinishing());
	}

	/** The feedback screen shows its content and closes when the page finishes; its start and end are told once each, to every listener. */
	@Test
	public void feedbackScreen() throws Exception {
		List<Integer> events = new ArrayList<>();
		// a listener that stops listening once the screen closes, while the screen itself listens too
		mApp.getPFEventManager().registerListener(new YGPlatformEventListener() {
			@Override
			public void onReceivedEvent(YGPlatformEvent event) {
				events.add(event.getType());
				if (event.getType() == YGPlatformEvent.PF_EVENT_CLOSE_USER_FLOW) {
					mApp.getPFEventManager().unregisterListener(this);
				}
			}
		});
		ActivityController<YGFeedbackScreenActivity> controller = Robolectric.buildActivity(YGFeedbackScreenActivity.class).setup();
		YGFeedbackScreenActivity feedback = controller.get();
		assertEquals(PAGE, shadowOf(web(feedback)).getLastLoadedUrl());
		assertEquals(YGFeedbackScreenActivity.CONTENTS_NAME, feedback.getContentsName());
		// to the background and back
		controller.pause().stop().restart().start().resume();
		finishPage(feedback, "");
		assertTrue(feedback.isFinishing());
		// Pausing after the finish lets the lifecycle go on; the events must still be exactly one
		// open followed by one close.
		controller.pause();
		assertEquals(List.of(YGPlatformEvent.PF_EVENT_OPEN_USER_FLOW, YGPlatformEvent.PF_EVENT_CLOSE_USER_FLOW), events);
	}

	/** A flow or the feedback screen whose local content is missing shows the not-available alert, whose OK closes it. */
	@Test
	public void missingContentIsNotAvailable() throws Exception {
		// Pointing both content roots at "missing" makes the content lookup fail for the prompt
		// flow and for the feedback screen.
		mApp.setAppState(YGUserFlowActivity.CONTENTS_NAME_PROMPT + ".root", "missing");
		mApp.setAppState(YGFeedbackScreenActivity.CONTENTS_NAME + ".root", "missing");
		Activity flow = start(YGUserFlowActivity.class, YGUserFlowActivity.CONTENTS_NAME_PROMPT);
		assertAlertCloses(flow);
		assertAlertCloses(start(YGFeedbackScreenActivity.class, null));
	}

	private static void assertAlertCloses(Activity screen) {
		// No URL was ever loaded, so the alert replaces the page entirely.
		assertNull(shadowOf(web(screen)).getLastLoadedUrl());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not available", shadowOf(alert).getTitle().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
	}
}
