/*
 * Tests FBSession login and FBConnectDialogListener failure reporting. A Told listener records
 * each callback as one line, so the tests can assert the count and order of what was reported. The
 * first test logs in from a bare activity and waits for a single token line. The second stores a
 * token holding "|fb|", which makes the session count as connected, and checks that login then
 * reports nothing. It then drives the dialog listener's cancel, error and Facebook error
 * callbacks, then a completion with an empty bundle, and finally removes the listener and checks
 * that nothing more arrives.
 */
package com.telsatia.lib.facebook;

import static com.telsatia.lib.TestEnvironment.await;
import static com.telsatia.lib.TestEnvironment.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.js.YGAuthenticationListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class FBSessionTest {

	/** Keeps what a login told it, one line each. */
	private static class Told implements YGAuthenticationListener {
		final List<String> mLines = new ArrayList<>();

		@Override
		public void loginFailed(int status, String message) {
			// The status and message are joined with a space, giving for example "1002 no
			// network".
			mLines.add(status + " " + message);
		}

		@Override
		public void loginSucceeded(String token) {
			mLines.add("token " + token);
		}
	}

	/** A login runs through the sign-in stand-in and "/me" and gives the session's token on the main thread. */
	@Test
	public void loginGivesTheSessionToken() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FBSession session = ((YGApplication) RuntimeEnvironment.getApplication()).getFBSession();
		Told told = new Told();
		session.addAuthListener(told);
		session.login(activity);
		await("the login", () -> !told.mLines.isEmpty());
		assertEquals(1, told.mLines.size());
		// The token must be the app id followed by a dot and 32 lowercase hex digits; the line
		// itself is the failure message so a mismatch shows what arrived.
		assertTrue(told.mLines.get(0), told.mLines.get(0).matches("token YOUR_FACEBOOK_APP_ID\\.[0-9a-f]{32}"));
	}

	/** A player registered through Facebook is connected and not logged in again; failures reach the listeners until removed. */
	@Test
	public void connectedPlayerAndFailures() throws Exception {
		YGApplication app = (YGApplication) RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FBSession session = app.getFBSession();
		Told told = new Told();
		session.addAuthListener(told);

		app.getPreferences().setYoinkToken("5|fb|abc");
		assertTrue(session.isConnected());
		session.login(activity);
		// The sleep gives any background login work time to post its result before the looper is
		// idled; the empty list then shows that a connected login reports nothing.
		Thread.sleep(100);
		idle();
		assertEquals(List.of(), told.mLines);

		// This listener is built apart from the session, yet its failures reach the session's
		// listeners, as the lines in told show.
		FBConnectDialogListener listener = new FBConnectDialogListener(activity, new Facebook("app"));
		listener.onCancel();
		listener.onError(new DialogError("no network"));
		listener.onFacebookError(new FacebookError("denied", 190));
		idle();
		// Every failure uses status 1002; cancel uses fixed text, while the other two pass on
		// their own message.
		assertEquals(List.of("1002 Facebook login was cancelled.", "1002 no network", "1002 denied"), told.mLines);
		// a login whose profile request the service refuses fails too
		new FBConnectDialogListener(activity, new Facebook("app")).onComplete(new Bundle());
		await("the refused profile", () -> told.mLines.size() == 4);
		assertEquals("1002 No valid session", told.mLines.get(3));

		session.removeAuthListener(told);
		// After removal another cancel adds nothing, so the count stays at 4.
		listener.onCancel();
		idle();
		assertEquals(4, told.mLines.size());
	}
}
