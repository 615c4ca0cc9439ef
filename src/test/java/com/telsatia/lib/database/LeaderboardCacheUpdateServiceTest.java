/*
 * Tests the leaderboard and feed cache update services against the local server. The static
 * helpers addPlayer and update are shared with LeaderboardActivityTest: addPlayer registers a user
 * over HTTP and submits one score, and update runs the service thread, records the message code it
 * posts to a main-looper handler, and waits for the thread to end. The tests check that the local
 * player's score is merged into the fetched page, that the player is reordered or appended, that
 * the cache is kept when a fetch fails, and that a feed update with a failing insert leaves the
 * old feed cache in place.
 */
package com.telsatia.lib.database;

import static com.telsatia.lib.TestEnvironment.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.TestEnvironment;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Feed;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class LeaderboardCacheUpdateServiceTest {
	private PlatformServer mServer;
	private YGApplication mApp;

	@Before
	public void setUp() throws Exception {
		mServer = TestEnvironment.startPlatform();
		mApp = (YGApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Registers a player on the server and submits its score of the type; returns its yoink id. Also used by LeaderboardActivityTest. */
	public static int addPlayer(PlatformServer server, String email, int type, long score) throws Exception {
		// The register reply holds a "yuser" object with the token and id; the token then
		// authorises the score submission.
		JSONObject user = new JSONObject(post(server, "user/register", new JSONObject().put("email", email))).getJSONObject("yuser");
		JSONArray scores = new JSONArray().put(new JSONObject().put("score_type", type).put("score", score));
		post(server, "leaderboard/submitScores", new JSONObject().put("yoink_token", user.getString("yoink_token"))
				.put("scores", scores).put("time_earned", 1));
		return user.getInt("yoink_id");
	}

	private static String post(PlatformServer server, String call, JSONObject body) throws Exception {
		// setDoOutput(true) makes HttpURLConnection send a POST, and the body is the JSON text in
		// UTF-8.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + call).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response completes the request; HttpURLConnection throws an IOException here
		// for an error status, which fails the calling test.
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The local player with a score of type 1 and the given yoink id. */
	private Player localPlayer(int yoinkId, long score) {
		// Changes the application's own player object, so the service under test sees these
		// values.
		Player me = mApp.getPlayer();
		me.setYoinkId(yoinkId);
		Score s = new Score();
		s.setScoreType(1);
		s.setScore(score);
		me.setScore(s);
		return me;
	}

	/** The cached rows of a type as "nickname score", in the order they were stored. */
	private List<String> cached(int type) {
		List<String> rows = new ArrayList<>();
		try (Cursor c = mApp.getReadableDatabase().query("leaderboard_scores", new String[] { "nick_name", "score" },
				"leaderboard_type=?", new String[] { String.valueOf(type) }, null, null, "_id")) {
			while (c.moveToNext()) {
				rows.add(c.getString(0) + " " + c.getLong(1));
			}
		}
		return rows;
	}

	/** Runs the service for a type; returns the outcome it reports. Also used by LeaderboardActivityTest. */
	public static int update(YGApplication app, int type) throws Exception {
		List<Integer> outcome = new ArrayList<>();
		// The handler runs on the main looper and records msg.what; await keeps the looper running
		// so that the message gets delivered.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> outcome.add(msg.what));
		LeaderboardCacheUpdateService service = new LeaderboardCacheUpdateService(app, type, handler);
		service.start();
		await("the cache update", () -> !outcome.isEmpty());
		// its thread ends with the outcome
		service.join(5000);
		assertFalse(service.isAlive());
		return outcome.get(0);
	}

	/** Fetches the page, keeps the player's higher local score, moves the player up, replaces only type 1's rows. */
	@Test
	public void updateMergesAndReordersThePlayer() throws Exception {
		addPlayer(mServer, "ann@x", 1, 900);
		addPlayer(mServer, "bob@x", 1, 500);
		addPlayer(mServer, "cid@x", 1, 300);
		// Dee has 200 on the server but 700 locally; the higher local score wins and places her
		// between ann (900) and bob (500).
		Player me = localPlayer(addPlayer(mServer, "dee@x", 1, 200), 700);
		me.setNickname("You");
		// A stale type-1 row with no nickname should be replaced; the type-2 row has no score set
		// and reads back as 0, and it must survive the type-1 update.
		ContentValues stale = new ContentValues();
		stale.put("leaderboard_type", 1);
		mApp.getWritableDatabase().insert("leaderboard_scores", null, stale);
		stale.put("leaderboard_type", 2);
		stale.put("nick_name", "other type");
		mApp.getWritableDatabase().insert("leaderboard_scores", null, stale);

		assertEquals(LeaderboardCacheUpdateService.CACHE_UPDATE_SUCCESS, update(mApp, 1));
		assertEquals(List.of("ann 900", "dee 700", "bob 500", "cid 300"), cached(1));
		assertEquals(List.of("other type 0"), cached(2));
		// the server's ranks and nickname go to the local player, the ranks saved
		assertEquals(4, me.getScore(1).getGlobalRank());
		assertEquals("dee", me.getNickname());
		assertEquals(4, mApp.getPreferences().loadPlayer().getScore(1).getFriendRank());

		// a local score above the top one moves the player to the top
		me.getScore(1).setScore(1000);
		assertEquals(LeaderboardCacheUpdateService.CACHE_UPDATE_SUCCESS, update(mApp, 1));
		assertEquals(List.of("dee 1000", "ann 900", "bob 500", "cid 300"), cached(1));
	}

	/** A player missing from the page is added with their own score of the page's type. */
	@Test
	public void playerMissingFromThePageIsAdded() throws Exception {
		addPlayer(mServer, "ann@x", 1, 900);
		addPlayer(mServer, "bob@x", 1, 500);
		// Yoink id 0 was never registered, so the page lacks the player; the player is appended
		// last with the local nickname and the score of 50.
		localPlayer(0, 50).setNickname("You");
		assertEquals(LeaderboardCacheUpdateService.CACHE_UPDATE_SUCCESS, update(mApp, 1));
		assertEquals(List.of("ann 900", "bob 500", "You 50"), cached(1));
	}

	/** A lower local score keeps the server's; a failed fetch reports failure and keeps the cache. */
	@Test
	public void lowerLocalScoreAndFailedFetch() throws Exception {
		addPlayer(mServer, "ann@x", 1, 900);
		// Bob's local score of 100 is below the server's 500, so the server's value is kept.
		localPlayer(addPlayer(mServer, "bob@x", 1, 500), 100);
		assertEquals(LeaderboardCacheUpdateService.CACHE_UPDATE_SUCCESS, update(mApp, 1));
		assertEquals(List.of("ann 900", "bob 500"), cached(1));

		// With the server stopped the fetch fails: the service reports CACHE_UPDATE_FAIL and the
		// two rows stay unchanged.
		mServer.stop();
		assertEquals(LeaderboardCacheUpdateService.CACHE_UPDATE_FAIL, update(mApp, 1));
		assertEquals(List.of("ann 900", "bob 500"), cached(1));
	}

	/** A feed that can't be stored fails the whole update of the feed cache: the old cache stays. */
	@Test
	public void aFailedFeedInsertKeepsTheOldCache() throws Exception {
		SQLiteDatabase db = mApp.getWritableDatabase();
		db.execSQL("INSERT INTO feeds (message) VALUES ('cached')");
		// the storage refuses one of the rows, as a full disk would
		db.execSQL("CREATE TRIGGER refuse_feed BEFORE INSERT ON feeds WHEN NEW.message='refused' BEGIN SELECT RAISE(ABORT, 'full'); END");
		ArrayList<Feed> feeds = new ArrayList<>();
		for (String message : new String[] { "new", "refused" }) {
			Feed feed = new Feed();
			feed.setMessage(message);
			feeds.add(feed);
		}
		List<Integer> outcome = new ArrayList<>();
		new FeedCacheUpdateService(mApp, new Handler(Looper.getMainLooper(), msg -> outcome.add(msg.what)), feeds).start();
		await("the feed cache update", () -> !outcome.isEmpty());
		assertEquals(List.of(FeedCacheUpdateService.CACHE_UPDATE_FAIL), outcome);
		// group_concat joins every message, so exactly "cached" means the old row is the only one
		// left.
		assertEquals("cached", DatabaseUtils.stringForQuery(db, "SELECT group_concat(message) FROM feeds", null));
	}
}
