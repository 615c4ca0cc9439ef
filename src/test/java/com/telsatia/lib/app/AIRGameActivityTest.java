/*
 * Drives YGAIRGameActivity the way the AIR game does. setUp starts the platform server, sets up
 * the screen and reads the bridge port it wrote to the yg_app file. The tests then open plain
 * sockets to that port and write packets made of a four-byte header, the app id and a JSON method
 * call. Replies come back as the header, the app id and a length-prefixed UTF string whose
 * return_data reply() extracts. Effects on app state, the database and started activities are
 * awaited through the main looper, because the bridge handles packets off the test thread.
 */
package com.telsatia.lib.app;

import static com.telsatia.lib.TestEnvironment.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.R;
import com.telsatia.lib.TestEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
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

import stubs.PlatformServer;

/** The AIR game screen, driven over its loopback bridge socket the way the AIR game drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class AIRGameActivityTest {
	private static final int APP_ID = ExampleApplication.APP_ID;

	private PlatformServer mServer;
	private ActivityController<YGAIRGameActivity> mController;
	private YGApplication mApp;
	/**
	 * The bridge's port as read from yg_app; the app state air.bridge.port must hold the same
	 * number.
	 */
	private int mPort;

	@Before
	public void setUp() throws Exception {
		mServer = TestEnvironment.startPlatform();
		mApp = (YGApplication) RuntimeEnvironment.getApplication();
		mController = Robolectric.buildActivity(YGAIRGameActivity.class).setup();
		// the AIR game finds the port in the file the screen writes
		try (InputStream in = mApp.openFileInput("yg_app")) {
			// The file holds the port as decimal text.
			mPort = Integer.parseInt(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@After
	public void tearDown() {
		// The screen's teardown runs before the server stops.
		mController.destroy();
		mServer.stop();
	}

	@Test
	public void answersTheGameOverItsSocket() throws Exception {
		assertEquals(String.valueOf(mPort), mApp.getAppState("air.bridge.port"));
		// Two connections: events only registers the event listener, while socket carries the
		// calls whose replies are read through in.
		try (Socket events = new Socket("127.0.0.1", mPort); Socket socket = new Socket("127.0.0.1", mPort)) {
			// Reads give up after 10 seconds, so a missing reply fails the test instead of hanging
			// it.
			events.setSoTimeout(10000);
			socket.setSoTimeout(10000);
			// the platform's events go to the connection that asks for them; each call below waits for its
			// effect, as the bridge reads one packet per read
			send(events, "ygpf", APP_ID, "setYGPlatformEventListener", "callbackName", "onEvent");
			DataInputStream in = new DataInputStream(socket.getInputStream());

			send(socket, "ygpf", APP_ID, "setAppData", "key", "level", "value", "7");
			await("the app data", () -> "7".equals(mApp.getAppState("level")));
			// getAppData answers on the same connection, with the value set just before.
			send(socket, "ygpf", APP_ID, "getAppData", "key", "level");
			assertEquals("7", reply(in));
			send(socket, "ygpf", APP_ID, "isRegisteredPlayer");
			assertEquals("false", reply(in));
			send(socket, "ygpf", APP_ID, "addLog", "tag", "air.level", "value", "7");
			await("the log", () -> logs("air.level") == 1);
			send(socket, "ygpf", APP_ID, "contentsLoaded");
			// contentsLoaded writes one log tagged game.appload whose value is "game".
			await("the load log", () -> logs("game.appload") == 1);
			assertEquals("game", DatabaseUtils.stringForQuery(mApp.getReadableDatabase(),
					"SELECT value FROM app_log WHERE tag='game.appload'", null));
			// back asks before the game exits
			send(socket, "ygpf", APP_ID, "clickBack");
			await("the exit question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(mApp.getString(R.string.game_exit_confirm_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

			// game over: the local cache ranks the score among the cached ones, the server's reply gives the ranks
			mApp.getWritableDatabase().execSQL("INSERT INTO leaderboard_scores (leaderboard_type, yoink_id, score) VALUES (1, 9, 5000)");
			// scores is a JSON string mapping board name to score; classic is stored as
			// leaderboard type 1.
			send(socket, "ygpf", APP_ID, "gameOvered", "scores", "{\"classic\":1200}");
			await("the ranks", () -> mApp.getPlayer().getScore(1) != null && mApp.getPlayer().getScore(1).getGlobalRank() == 1);
			// The local player's row has yoink_id 0 and shows score 1200 with friend rank 2.
			assertEquals("1200 2", DatabaseUtils.stringForQuery(mApp.getReadableDatabase(),
					"SELECT score || ' ' || friend_rank FROM leaderboard_scores WHERE yoink_id=0 AND leaderboard_type=1", null));

			send(socket, "ygpf", APP_ID, "postOnFacebook", "message", "I scored 1200");
			// The return_data is itself JSON and carries a statusCode of 200.
			JSONObject posted = new JSONObject(reply(in));
			assertEquals(200, posted.getInt("statusCode"));
			// The server records each post, so the message is checked on its side.
			assertEquals("I scored 1200", mServer.getPosts().getJSONObject(0).getString("message"));

			send(socket, "ygpf", APP_ID, "showLeaderboard", "type", "arcade");
			// peek waits without taking the intent, so getNextStartedActivity below still returns
			// it.
			await("the leaderboard", () -> shadowOf(mController.get()).peekNextStartedActivity() != null);
			Intent started = shadowOf(mController.get()).getNextStartedActivity();
			assertEquals(LeaderboardActivity.class.getName(), started.getComponent().getClassName());
			// The type "arcade" arrives as the LB_ARCADE constant in the LeaderboardType extra.
			assertEquals(ExampleApplication.LB_ARCADE, started.getIntExtra("LeaderboardType", 0));

			// the feed overlay opens, and the platform tells the game on the listener's socket
			send(socket, "ygpf", APP_ID, "showFeeds");
			// The event reply "1" is read from the events connection, the one that registered the
			// listener, and not from socket.
			assertEquals("1", reply(new DataInputStream(events.getInputStream())));
		}
	}

	@Test
	public void dropsPacketsWithAWrongHeaderAppIdOrMethodAndAnswersTheNext() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", mPort)) {
			socket.setSoTimeout(10000);
			// one packet per read: each is given time to be read before the next
			send(socket, "ygpX", APP_ID, "setAppData", "key", "wrong.header", "value", "set");
			// 300 ms between writes keeps each packet in a read of its own.
			Thread.sleep(300);
			// The right header, but an app id one higher than the screen's.
			send(socket, "ygpf", APP_ID + 1, "setAppData", "key", "wrong.app", "value", "set");
			Thread.sleep(300);
			send(socket, "ygpf", APP_ID, "noSuchMethod");
			Thread.sleep(300);
			// a packet that fills the buffer without ever being whole JSON is dropped too
			byte[] full = packet("ygpf", APP_ID, "setAppData", "key", "too.long", "value", "x".repeat(2048));
			// Only the first 2048 bytes are written, so the JSON never closes; the 2048-character
			// value makes sure the packet is longer than that.
			socket.getOutputStream().write(full, 0, 2048);
			Thread.sleep(300);
			// a packet that arrives in pieces, shorter than its header at first, is read whole
			byte[] split = packet("ygpf", APP_ID, "setAppData", "key", "split", "value", "set");
			// 3 bytes is less than the 8 bytes of header and app id; the rest follows 300 ms
			// later.
			socket.getOutputStream().write(split, 0, 3);
			Thread.sleep(300);
			socket.getOutputStream().write(split, 3, split.length - 3);
			await("the split packet", () -> mApp.getAppState("split") != null);
			// A last good packet shows the bridge still answers after all the dropped ones.
			send(socket, "ygpf", APP_ID, "setAppData", "key", "right", "value", "set");
			await("the right packet", () -> mApp.getAppState("right") != null);
			// the bridge closes its end once it has read the end of the stream
			socket.shutdownOutput();
			// Once the bridge sees the end of the stream it closes its side, and read returns -1.
			assertEquals(-1, socket.getInputStream().read());
		}
		// Checked after the socket closes: none of the dropped packets set their keys.
		assertNull(mApp.getAppState("wrong.header"));
		assertNull(mApp.getAppState("wrong.app"));
		assertNull(mApp.getAppState("too.long"));
	}

	/** Sends one packet as the AIR game writes it. */
	private static void send(Socket socket, String header, int appId, String method, String... params) throws Exception {
		socket.getOutputStream().write(packet(header, appId, method, params));
		// Flushing puts each packet on the wire at once, which the tests' timing relies on.
		socket.getOutputStream().flush();
	}

	/** One packet: header, app id, the JSON call. */
	private static byte[] packet(String header, int appId, String method, String... params) throws Exception {
		JSONArray array = new JSONArray();
		// params come in name and value pairs; an odd count throws at params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			array.put(new JSONObject().put("name", params[i]).put("value", params[i + 1]));
		}
		byte[] json = new JSONObject().put("method", method).put("params", array).toString().getBytes(StandardCharsets.UTF_8);
		// The 8 bytes assume a header that is four bytes in UTF-8, followed by the app id as a
		// big-endian int, ByteBuffer's default order.
		return ByteBuffer.allocate(8 + json.length).put(header.getBytes(StandardCharsets.UTF_8)).putInt(appId).put(json).array();
	}

	/** The return_data of the next packet the screen writes back. */
	private static String reply(DataInputStream in) throws Exception {
		// Waits until bytes are available, then reads the header, the app id and the UTF string in
		// that order.
		await("a reply", () -> {
			try {
				// available() does not block; an IOException becomes a test failure.
				return in.available() > 0;
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		byte[] header = new byte[4];
		in.readFully(header);
		assertEquals("ygpf", new String(header, StandardCharsets.UTF_8));
		assertEquals(APP_ID, in.readInt());
		// readUTF takes a two-byte length, then that many bytes of modified UTF-8.
		return new JSONObject(in.readUTF()).getString("return_data");
	}

	private long logs(String tag) {
		// Counts the app_log rows with this tag, binding it as a query argument.
		return DatabaseUtils.queryNumEntries(mApp.getReadableDatabase(), "app_log", "tag=?", new String[] { tag });
	}
}
