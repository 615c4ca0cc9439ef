/*
 * Stand-in for the sign-in service's Facebook session (com.facebook.android.Facebook). The real
 * artifact is an AAR that a plain Maven build can't bring in. This plain stand-in completes a
 * login with a local session: authorize makes a new access token with an expiry and reports them
 * to the dialog listener, and the request "/me" answers a user id derived from that token.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session of the sign-in service for one app.
 */
public class Facebook {
	/**
	 * Told the outcome of authorize.
	 */
	public interface DialogListener {
		/** The login completed; values holds "access_token" and "expires_in" (seconds) */
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	/** How long a session lasts */
	private static final long SESSION_LIFETIME_MS = 24L * 60 * 60 * 1000;

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	/**
	 * @param appId The app's id with the service
	 */
	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * Logs in: starts a new session for the app and the permissions, and reports it to the
	 * listener.
	 *
	 * @param activity The activity that asks
	 * @param permissions The permissions asked for
	 * @param listener Told the outcome
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = mAppId + "." + UUID.randomUUID().toString().replace("-", "");
		mAccessExpires = System.currentTimeMillis() + SESSION_LIFETIME_MS;

		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(SESSION_LIFETIME_MS / 1000));
		listener.onComplete(values);
	}

	/**
	 * Takes the result of a sign-in activity. authorize here completes without starting one, so
	 * there is no result to take.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Answers a request of the session. "/me" gives {"id":..} with the user id derived from the
	 * access token, or an error reply when there is no valid session.
	 *
	 * @param graphPath The path
	 * @return The reply, a JSON object
	 * @throws FileNotFoundException for a path other than "/me"
	 */
	public String request(String graphPath) throws FileNotFoundException {
		// The SDK sends any path to the Graph API over HTTP; here only "me" and "/me" are
		// answered, and everything else throws.
		if (!"/me".equals(graphPath) && !"me".equals(graphPath)) {
			throw new FileNotFoundException(graphPath);
		}
		try {
			JSONObject reply = new JSONObject();
			if (mAccessToken != null && System.currentTimeMillis() < mAccessExpires) {
				reply.put("id", userIdOf(mAccessToken));
			} else {
				reply.put("error", new JSONObject().put("message", "No valid session").put("code", 401));
			}
			return reply.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The user id of a session: the first 8 bytes of the token's SHA-256, as a decimal number.
	 */
	private static String userIdOf(String accessToken) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(accessToken.getBytes(StandardCharsets.UTF_8));
			return new BigInteger(1, Arrays.copyOf(digest, 8)).toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
