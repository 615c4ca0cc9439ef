/*
 * Drives the JavaScript interface that the user-flow activity registers on its web view under
 * "YGJsLib", calling its methods the way the page would. Each answer is read back from the
 * javascript: URL that the bridge loads into the same web view. setUp works in a fixed order: it
 * starts the stub platform server, marks the application launched and runs the example activity
 * until the bundled config is loaded. Only then does it open the user-flow activity and take the
 * bridge from its web view. Every reply goes through the reply helper, and tearDown stops the
 * server after each test.
 */
package com.telsatia.lib.js;

import static com.telsatia.lib.TestEnvironment.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import com.telsatia.example.ExampleActivity;
import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.R;
import com.telsatia.lib.TestEnvironment;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.app.YGUserFlowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.PlatformServer;

/** Job 9: the JavaScript bridge, called the way the user-flow page calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class YGJSLibraryTest {

	/**
	 * A fresh stub platform server for each test; the bridge's service calls go to it, and its
	 * recorded feeds and posts are read back.
	 */
	private PlatformServer mServer;
	private YGApplication mApp;
	private WebView mWeb;
	/**
	 * The object the page itself calls, so every call here goes through the same registered
	 * instance.
	 */
	private YGJSLibrary mPage;

	@Before
	public void setUp() throws Exception {
		mServer = TestEnvironment.startPlatform();
		mApp = (YGApplication) RuntimeEnvironment.getApplication();
		mApp.markLaunched();
		Robolectric.buildActivity(ExampleActivity.class).setup();
		// The example activity's start loads the config off the test thread, so this polls until
		// the preferences report config version 1 before the user-flow activity is built.
		await("the bundled config", () -> mApp.getPreferences().getAppConfigVersion() == 1);
		mWeb = Robolectric.buildActivity(YGUserFlowActivity.class).setup().get().findViewById(R.id.wv_contents);
		// getJavascriptInterface returns Object, hence the cast; a name the web view never
		// registered would leave this null and fail the first call.
		mPage = (YGJSLibrary) shadowOf(mWeb).getJavascriptInterface("YGJsLib");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void registersAndAuthenticatesByEmail() throws Exception {
		// The bridge answers later by loading a script that calls "page.onRegistered"; reply waits
		// for that load.
		mPage.registerUser("ann@example.com", "secret", "page.onRegistered");
		JSONObject player = reply("page.onRegistered");
		assertEquals(200, player.getInt("statusCode"));
		assertEquals("ann@example.com", player.getString("email"));
		// The token begins with the player's id and a bar, so an id of 12 gives a token starting
		// "12|".
		assertTrue(player.getString("yoink_token").startsWith(player.getInt("yoink_id") + "|"));

		mPage.authenticateUser("ann@example.com", "wrong", "page.onWrong");
		JSONObject error = reply("page.onWrong");
		// A wrong password is answered with status 10003 and a readable message instead of a
		// player.
		assertEquals(10003, error.getInt("statusCode"));
		assertEquals("Wrong password", error.getString("message"));
	}

	@Test
	public void facebookConnectSignsInThroughTheUserFlow() throws Exception {
		// Empty email and password take the other sign-in route, whose token carries "|fb|" in the
		// middle.
		mPage.registerUser("", "", "page.onFacebook");
		assertTrue(reply("page.onFacebook").getString("yoink_token").contains("|fb|"));
	}

	@Test
	public void callsServicesForThePage() throws Exception {
		mPage.registerUser("ann@example.com", "secret", "page.onRegistered");
		JSONObject player = reply("page.onRegistered");
		// Storing the token makes the later service calls run as this player.
		mApp.getPreferences().setYoinkToken(player.getString("yoink_token"));

		mPage.setUserProfile("{\"nick_name\":\"Annie\"}", "page.onSet");
		assertEquals("Annie", reply("page.onSet").getString("nick_name"));
		mPage.getUserProfile(0, "page.onGet");
		assertEquals("Annie", reply("page.onGet").getString("nick_name"));
		// callWebService takes a service name, a method and its JSON parameters; an object reply
		// has its fields at the top level, next to statusCode.
		mPage.callWebService("user", "setProfile", "{\"profile\":{\"first_name\":\"Ann\"}}", "page.onCall");
		assertEquals("Ann", reply("page.onCall").getString("first_name"));
		// a reply that is no object comes as "result"
		mServer.setFeeds(new JSONArray("[{id:7, message:'Hi'}]"));
		mPage.callWebService("app", "getFeeds", "{\"count\":1}", "page.onFeeds");
		JSONObject feeds = reply("page.onFeeds");
		assertEquals(200, feeds.getInt("statusCode"));
		assertEquals("Hi", feeds.getJSONArray("result").getJSONObject(0).getString("message"));
		// An unknown method with null parameters still answers through the callback, with status
		// 10009.
		mPage.callWebService("user", "nonesuch", null, "page.onUnknown");
		assertEquals(10009, reply("page.onUnknown").getInt("statusCode"));

		mPage.postMessageOnFacebook("I scored 1200", "page.onPosted");
		// The stub server has no posts yet, so the first one gets post_id 1.
		assertEquals(1, reply("page.onPosted").getInt("post_id"));
		// The server records the post with the yoink id taken from the stored token.
		JSONObject post = mServer.getPosts().getJSONObject(0);
		assertEquals("I scored 1200", post.getString("message"));
		assertEquals(player.getInt("yoink_id"), post.getInt("yoink_id"));
	}

	@Test
	public void keepsAppDataAndLogsForThePage() throws Exception {
		mPage.setAppData("level", "7");
		// App data is stored and read back at once, as strings.
		assertEquals("7", mPage.getAppData("level"));

		mPage.addLog("level.done", "8");
		// The log row is written off the test thread, hence the await; the stored tag can carry
		// text before "level.done", so only its end is matched.
		await("the log", () -> DatabaseUtils.queryNumEntries(mApp.getReadableDatabase(), "app_log",
				"tag like ? and value=?", new String[] { "%level.done", "8" }) == 1);
	}

	@Test
	public void playsWavSoundsOnly() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects the shadow of every MediaPlayer created from here on, so a test can count the
		// players and inspect them.
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
		String sound = "http://127.0.0.1:8080/game/hit.wav";
		// The shadow player needs media info for its data source; this one is a 200 ms sound that
		// is prepared at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(200, 0));

		mPage.playSound("http://127.0.0.1:8080/game/hit.mp3");
		// An .mp3 address creates no player at all.
		assertEquals(0, players.size());
		mPage.playSound(sound);
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(sound), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// let go once played
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	/** The reply the page's callback gets: the page's web view loads javascript:(...)(callback, reply). */
	private JSONObject reply(String callback) throws Exception {
		// The callback is matched as a quoted JSON string followed by a comma, for example
		// "page.onGet", so an earlier load for another callback is not taken.
		String args = JSONObject.quote(callback) + ",";
		// String.valueOf turns a null URL, before any load, into "null" instead of failing the
		// check.
		await(callback, () -> String.valueOf(shadowOf(mWeb).getLastLoadedUrl()).contains(args));
		String url = shadowOf(mWeb).getLastLoadedUrl();
		// The arguments sit between "})(" and the closing bracket; wrapping them in [ ] parses
		// them as an array of callback name and reply.
		JSONArray call = new JSONArray("[" + url.substring(url.indexOf("})(") + 3, url.length() - 1) + "]");
		// The reply is read as text and parsed again, so it comes out as an object.
		return new JSONObject(call.getString(1));
	}
}
