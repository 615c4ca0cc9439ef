/*
 * Sends broadcasts through the application and checks what the receivers declared in the manifest
 * do. Boot and package install start YGNotificationService. A player-info request is answered with
 * an update broadcast that only permitted receivers get. An update is stored into the preferences.
 * The AIR package's arrival either starts the game again or posts a notification. setUp lets the
 * start-up's own request settle and clears the recorded services and broadcasts, so each test sees
 * only its own.
 */
package com.telsatia.lib.service;

import static com.telsatia.lib.TestEnvironment.await;
import static com.telsatia.lib.TestEnvironment.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.telsatia.example.ExampleActivity;
import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** The library's receivers, reached by broadcasts through the manifest. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class BroadcastReceiversTest {
	private YGApplication mApp;
	private ShadowApplication mShadowApp;
	private Preferences mPrefs;

	@Before
	public void setUp() {
		mApp = (YGApplication) RuntimeEnvironment.getApplication();
		// The shadow records the services, broadcasts and activities the app starts, which is what
		// the tests inspect.
		mShadowApp = shadowOf(mApp);
		mPrefs = mApp.getPreferences();
		// the start asks the other games for the player (REQUEST_PLAYER_INFO); let that settle
		idle();
		mShadowApp.clearStartedServices();
		mShadowApp.clearBroadcastIntents();
	}

	@Test
	public void bootAndPackageInstallStartTheNotificationService() {
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_PACKAGE_INSTALL }) {
			mApp.sendBroadcast(new Intent(action));
			idle();
			// getNextStartedService removes the intent it returns; it is resolved through the
			// package manager to name the service class it reaches.
			Intent started = mShadowApp.getNextStartedService();
			assertNotNull(action, started);
			assertEquals(YGNotificationService.class.getName(),
					mApp.getPackageManager().resolveService(started, 0).serviceInfo.name);
		}
	}

	@Test
	public void answersARequestForThePlayerInfo() throws Exception {
		mPrefs.setYoinkToken("12|secret");
		mPrefs.setDeviceId("device-1");
		Player player = mApp.getPlayer();
		player.setYoinkId(12);
		player.setNickname("Ann");

		// another game of the same signer holds the permission; any other app does not, and gets nothing
		List<Intent> game = new ArrayList<>();
		List<Intent> other = new ArrayList<>();
		// This receiver lives in the app's own context and stands in for another game of the same
		// signer.
		mApp.registerReceiver(collect(game), new IntentFilter(YGApplication.ACTION_UPDATE_PLAYER_INFO));
		PackageInfo otherApp = new PackageInfo();
		otherApp.packageName = "com.example.other";
		shadowOf(mApp.getPackageManager()).installPackage(otherApp);
		// A receiver registered from the other package's context stands in for an app without the
		// permission.
		mApp.createPackageContext("com.example.other", 0).registerReceiver(collect(other),
				new IntentFilter(YGApplication.ACTION_UPDATE_PLAYER_INFO));

		mApp.sendBroadcast(new Intent(YGApplication.ACTION_REQUEST_PLAYER_INFO));
		idle();
		assertEquals(1, game.size());
		assertEquals(List.of(), other);
		List<Intent> sent = mShadowApp.getBroadcastIntents();
		// The update is the last broadcast recorded after the request.
		Intent update = sent.get(sent.size() - 1);
		assertEquals(YGApplication.ACTION_UPDATE_PLAYER_INFO, update.getAction());
		assertEquals("12|secret", update.getStringExtra("YoinkToken"));
		assertEquals(12, update.getIntExtra("YoinkId", 0));
		assertEquals("Ann", update.getStringExtra("Nickname"));
		assertEquals("device-1", update.getStringExtra("DeviceId"));
	}

	@Test
	public void takesThePlayerFromAnUpdateAndTheYoinkIdFromTheToken() {
		assertNull(mPrefs.getYoinkToken());
		// There is no YoinkId extra, so the id 42 is taken from the text before the first bar of
		// "42|fb|secret".
		Intent update = new Intent(YGApplication.ACTION_UPDATE_PLAYER_INFO).putExtra("YoinkToken", "42|fb|secret")
				.putExtra("Nickname", "Bo").putExtra("DeviceId", "device-2");
		mApp.sendBroadcast(update);
		idle();
		assertEquals("42|fb|secret", mPrefs.getYoinkToken());
		assertEquals(42, mPrefs.loadPlayer().getYoinkId());
		assertEquals("Bo", mPrefs.loadPlayer().getNickname());
		assertEquals("device-2", mPrefs.getDeviceId());

		// a YoinkId given wins over the token's
		mApp.sendBroadcast(new Intent(YGApplication.ACTION_UPDATE_PLAYER_INFO).putExtra("YoinkId", 43));
		idle();
		assertEquals(43, mPrefs.loadPlayer().getYoinkId());
	}

	@Test
	public void airInstalledLaunchesTheGameOrNotifies() throws Exception {
		// Robolectric registers the manifest's receivers without their data schemes, so a package
		// broadcast goes, as the system sends it, to the receivers the package manager finds for it
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.adobe.air"));
		// just after the AIR installer ran: the game starts again
		mPrefs.setLastAIRInstallerTime(System.currentTimeMillis());
		// An installer time of now counts as "just after", so the example activity is started.
		deliver(added);
		assertEquals(ExampleActivity.class.getName(), mShadowApp.getNextStartedActivity().getComponent().getClassName());

		// later: a notification instead
		mPrefs.setLastAIRInstallerTime(0);
		deliver(added);
		assertNull(mShadowApp.getNextStartedActivity());
		NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(manager).getNotification(YGNotificationService.NID_AIR_INSTALLED));
		// One "air.installed" log row is written per delivery, so two deliveries make 2 rows; they
		// are written off the test thread.
		await("the logs", () -> DatabaseUtils.queryNumEntries(mApp.getReadableDatabase(), "app_log", "tag='air.installed'") == 2);
	}

	/**
	 * A receiver that only keeps each intent it gets, for counting and checks.
	 */
	private static BroadcastReceiver collect(List<Intent> received) {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		};
	}

	private void deliver(Intent intent) throws Exception {
		// Each receiver the package manager finds is created through its no-argument constructor
		// and called directly with the application context; idle then runs the work it posted.
		for (ResolveInfo info : mApp.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(mApp, intent);
		}
		idle();
	}
}
