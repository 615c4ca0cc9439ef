/*
 * Checks that YGLogManager's singleton keeps logs in the app_log table and posts them to the
 * platform server in batches. addLog writes a row off the test thread, so each step awaits it.
 * postLogs then empties app_log into app_log_cached and posts the batch. When the post succeeds
 * the batch is deleted; when it fails the batch is marked with status "-1" and the next postLogs
 * sends it again. The service port in the preferences decides where the posts go.
 */
package com.telsatia.lib.manager;

import static com.telsatia.lib.TestEnvironment.await;
import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.TestEnvironment;
import com.telsatia.lib.app.YGApplication;

import java.net.ServerSocket;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.PlatformServer;

/** The log manager: logs kept in the database, posted to the platform server in batches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class YGLogManagerTest {
	private PlatformServer mServer;
	private YGApplication mApp;
	private SQLiteDatabase mDb;

	@Before
	public void setUp() throws Exception {
		mServer = TestEnvironment.startPlatform();
		mApp = (YGApplication) RuntimeEnvironment.getApplication();
		mDb = mApp.getReadableDatabase();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void postsTheLogsAndDropsThemOnSuccess() throws Exception {
		// The time is given in milliseconds and posted in seconds: 1500000000999 becomes
		// 1500000000, so the 999 ms are dropped rather than rounded.
		YGLogManager.getInstance().addLog("level.end", "3", 1500000000999L);
		await("the log", () -> rows("app_log") == 1);
		// A snapshot of the live threads, so that threads started later by the posting can be told
		// apart from them.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		YGLogManager.getInstance().postLogs();
		await("the post", () -> posted() == 1);
		JSONObject log = mServer.getLogs().getJSONObject(0);
		// The posted tag has a fixed prefix in front of the tag that was given.
		assertEquals("nom.example.platform.level.end", log.getString("tag"));
		assertEquals("3", log.getString("value"));
		assertEquals(1500000000, log.getLong("created_time"));
		assertEquals(ExampleApplication.APP_ID, log.getInt("app_id"));
		// The cached batch is deleted only after the server answers, hence the await.
		await("the cached batch deleted", () -> rows("app_log_cached") == 0);
		assertEquals(0, rows("app_log"));
		// the posting threads end once their requests have answered
		await("the posting threads to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> !before.contains(thread) && thread.getClass().getEnclosingClass() == YGLogManager.class));
	}

	@Test
	public void marksAFailedBatchAndPostsItAgainLater() throws Exception {
		int closedPort;
		// Binding to port 0 takes a free port and closing it frees it again, so posts to it are
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		mApp.getPreferences().setServicePort(closedPort);
		YGLogManager.getInstance().addLog("level.end", "4", System.currentTimeMillis());
		await("the log", () -> rows("app_log") == 1);
		YGLogManager.getInstance().postLogs();
		// A failed post keeps its batch in app_log_cached with status "-1".
		await("the batch marked failed", () -> "-1".equals(status()));
		// Even on failure the rows have left app_log, so the cached batch is their only copy.
		assertEquals(0, rows("app_log"));

		// the server is back: the next post sends the cached batch and drops it
		mApp.getPreferences().setServicePort(mServer.getPort());
		YGLogManager.getInstance().postLogs();
		await("the cached batch deleted", () -> rows("app_log_cached") == 0);
		// The server's first log is this "4", which shows the failed attempt delivered nothing.
		assertEquals("4", mServer.getLogs().getJSONObject(0).getString("value"));
	}

	private long rows(String table) {
		return DatabaseUtils.queryNumEntries(mDb, table);
	}

	private int posted() {
		try {
			return mServer.getLogs().length();
		} catch (JSONException e) {
			// A broken log list fails the test, and posted() throws no checked exception, so it
			// can be used inside an await condition.
			throw new AssertionError(e);
		}
	}

	private String status() {
		// Gives null unless exactly one cached row exists, so a wait on the status waits for a
		// single batch.
		return (rows("app_log_cached") == 1) ? DatabaseUtils.stringForQuery(mDb, "SELECT status FROM app_log_cached", null) : null;
	}
}
