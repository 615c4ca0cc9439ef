/*
 * Tests YGNotificationService against the stub platform server. After the service starts, its
 * first poll comes 10 seconds later on the main looper. It shows each notification newer than the
 * saved latest time, using the notification's type as its id, and saves the newest time it saw.
 * Later polls run a day on, and a reply that arrives after the service is destroyed changes
 * nothing. Each test starts its own server, which tearDown stops.
 */
package com.telsatia.lib.service;

import static com.telsatia.lib.TestEnvironment.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.TestEnvironment;
import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.PlatformServer;

/** The notification service: it polls the platform server and shows the notifications not seen yet. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class YGNotificationServiceTest {
	private PlatformServer mServer;

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void showsNewNotificationsAndRemembersTheLatestTime() throws Exception {
		mServer = TestEnvironment.startPlatform();
		YGApplication app = (YGApplication) RuntimeEnvironment.getApplication();
		Preferences prefs = app.getPreferences();
		// The threshold is 1000, so the entry at 900 counts as already seen.
		prefs.setLatestNotificationTime(1000);
		// given newest first, as a server may keep them
		JSONArray notifications = new JSONArray().put(notification(3, 3000, "A new game"))
				.put(notification(2, 2000, "A new level")).put(notification(1, 900, "Seen already"));
		mServer.setNotifications(notifications);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager shown = shadowOf(manager);

		Robolectric.buildService(YGNotificationService.class, new Intent(YGNotificationService.ACTION_LAUNCH)).create()
				.startCommand(0, 1);
		// the first poll comes 10 seconds after the start
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The poll's reply is handled off the test thread, hence the await; 2 is the two entries
		// newer than 1000.
		await("the notifications", () -> shown.size() == 2);
		// Notifications are looked up by their type, which is their id here.
		assertEquals("A new level", shown.getNotification(2).tickerText.toString());
		assertEquals("A new game", shown.getNotification(3).tickerText.toString());
		// The saved time is the largest one seen, 3000, even though that entry came first in the
		// list.
		assertEquals(3000, prefs.getLatestNotificationTime());

		// a day later only what came since is shown
		manager.cancelAll();
		// The new entry goes at the end of the list; its 4000 is the only time above the saved
		// 3000.
		notifications.put(notification(4, 4000, "An update"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
		await("the next poll", () -> prefs.getLatestNotificationTime() == 4000);
		// Entries 2 and 3 are at or below 3000 and are not shown again.
		assertEquals(1, shown.size());
		assertEquals("An update", shown.getNotification(4).tickerText.toString());
	}

	@Test
	public void aReplyAfterTheServiceIsDestroyedIsDropped() throws Exception {
		mServer = TestEnvironment.startPlatform();
		YGApplication app = (YGApplication) RuntimeEnvironment.getApplication();
		app.getPreferences().setLatestNotificationTime(1000);
		mServer.setNotifications(new JSONArray().put(notification(5, 5000, "Too late")));
		// This start has no ACTION_LAUNCH intent, unlike the first test.
		ServiceController<YGNotificationService> service = Robolectric.buildService(YGNotificationService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The poll has fired but its reply has not yet been handled.
		service.destroy();
		// the reply of the poll in flight comes after the destroy
		Thread.sleep(500);
		TestEnvironment.idle();
		// The saved time stays at 1000, so the late reply was neither shown nor stored.
		assertEquals(1000, app.getPreferences().getLatestNotificationTime());
	}

	/**
	 * The given number is used as both the id and the type.
	 */
	private static JSONObject notification(int type, long time, String message) throws Exception {
		return new JSONObject().put("id", type).put("type", type).put("message", message).put("app_name", "Example Game")
				.put("app_package_name", "com.telsatia.example").put("app_activity_name", ".ExampleActivity")
				.put("time_created", time);
	}
}
