/*
 * Checks the app's tag-and-value state store, the service-port preference, the review-prompt
 * counter and the about dialog, all through the running test application. setUp takes the
 * application and its Preferences before each test, and the tests call them directly and read the
 * results back. One test swaps in an application that writes state both before and after its
 * super.onCreate, so the store has to work before the base class has set itself up.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.DatabaseUtils;

import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 16: app state and preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class AppStateTest {
	/** A game that keeps its own state before the platform's onCreate has run. */
	public static class EarlyStateApplication extends ExampleApplication {
		@Override
		public void onCreate() {
			// Written before super.onCreate runs, so the state store must already be usable at
			// this point; appStateWorksBeforeThePlatformIsCreated checks the result.
			setAppState("first.start", "yes");
			super.onCreate();
			// Reads back the value stored before creation and appends to it, so the tag ends up
			// holding "yes then created".
			setAppState("first.start", getAppState("first.start") + " then created");
		}
	}

	private YGApplication mApp;
	private Preferences mPrefs;

	@Before
	public void setUp() {
		// Robolectric creates the application named in @Config, which may be the subclass above;
		// the cast only holds because both are YGApplication types.
		mApp = (YGApplication) RuntimeEnvironment.getApplication();
		mPrefs = mApp.getPreferences();
	}

	@Test
	public void appStateKeepsOneRowPerTagWithTheLatestValue() {
		assertNull(mApp.getAppState("player's level"));
		mApp.setAppState("player's level", "1");
		mApp.setAppState("player's level", "2");
		assertEquals("2", mApp.getAppState("player's level"));
		// Counts the rows for this tag in app_data directly. The second set must overwrite the
		// first rather than add a row, so the count is exactly 1. The apostrophe in the tag goes
		// through the bound "tag=?" argument.
		assertEquals(1, DatabaseUtils.queryNumEntries(mApp.getReadableDatabase(), "app_data", "tag=?",
				new String[] { "player's level" }));
	}

	@Test
	@Config(application = EarlyStateApplication.class)
	public void appStateWorksBeforeThePlatformIsCreated() {
		assertEquals("yes then created", mApp.getAppState("first.start"));
	}

	@Test
	public void servicePortFallsBackToTheDefaultOfTheScheme() {
		// With SSL on and no port stored, the port is the scheme default of 443; with SSL off it
		// becomes 80; an explicit 8080 wins over both.
		assertEquals(443, mPrefs.getServicePort());
		mPrefs.enableSSL(false);
		assertEquals(80, mPrefs.getServicePort());
		mPrefs.setServicePort(8080);
		assertEquals(8080, mPrefs.getServicePort());
		// Bypasses setServicePort to store a string that cannot be parsed, which must fall back to
		// the scheme default (80 here) instead of failing.
		mPrefs.getSharedPreferences().edit().putString(Preferences.SERVICE_PORT_KEY, "abc").commit();
		assertEquals(80, mPrefs.getServicePort());
		mPrefs.enableSSL(true);
		assertEquals(443, mPrefs.getServicePort());
	}

	@Test
	public void reviewPromptComesEveryFourthTimeUntilNever() {
		// Counting starts fresh in each test, so the 4th and 8th calls answer true and the others
		// false.
		assertEquals("FFFTFFFT", prompts(8));
		mApp.neverPromptAppReview();
		assertEquals("FFFFFFFF", prompts(8));
		// Reset clears both the "never" flag and the count, so the fourth call after it is true
		// again.
		mApp.resetPromptAppReview();
		assertEquals("FFFT", prompts(4));
	}

	@Test
	public void aboutDialogShowsTheNameVersionAndCopyright() {
		mApp.showAbout(Robolectric.buildActivity(Activity.class).setup().get());
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Example Game Ver.1.0", shadowOf(about).getTitle().toString());
		assertEquals(mApp.getString(R.string.app_copyright), shadowOf(about).getMessage().toString());
	}

	/**
	 * Every call to shouldPromptAppReview advances the counter, so this helper changes state as
	 * well as reading it.
	 */
	private String prompts(int times) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < times; i++) {
			sb.append(mApp.shouldPromptAppReview() ? 'T' : 'F');
		}
		return sb.toString();
	}
}
