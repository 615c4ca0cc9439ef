/*
 * Runs the Facebook login dialog's outcome through to FBSession's login listeners. On success,
 * onComplete asks the Graph API for "/me" through AsyncFacebookRunner and packs the user id and
 * access token into a success Runnable. Cancel, dialog errors, request errors and Facebook errors
 * all become a failure Runnable carrying a message. Every result is posted through one Handler, so
 * FBSession.loginSuccess or loginFailed runs on the thread that built this listener and not on the
 * runner's thread.
 */
package com.telsatia.lib.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.telsatia.lib.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FBConnectDialogListener implements Facebook.DialogListener {

        /**
         * Every failure path reports this same status to FBSession.loginFailed, whatever the
         * cause; only the message differs.
         */
        private static int FBCONNECT_FAILURE_STATUS = 1002;

	private Activity mParentActivity;
	private Facebook mFacebook;
	private Handler mMainThreadHandler;
	
	public FBConnectDialogListener(Activity parent, Facebook fb) {
		mParentActivity = parent;
		mFacebook = fb;
		// A Handler built with no arguments binds to the Looper of the constructing thread, so
		// this listener must be created on a thread that has one (Android throws otherwise); all
		// results are later run on that thread.
		mMainThreadHandler = new Handler();
	}
	
	public void onCancel() {
		// A cancelled dialog carries no error text, so the message comes from the app's string
		// resources.
		final String message = mParentActivity.getString(R.string.fb_connect_failed);
		mMainThreadHandler.post(new MainThreadFailureCallback(this, message));
	}

	public void onComplete(Bundle values) {
		
		// The dialog's own result bundle is not read; the user id comes from a separate "/me"
		// request, while the token is taken from mFacebook, which authorize has already filled in.
		AsyncFacebookRunner runner = new AsyncFacebookRunner(mFacebook);
		
		runner.request("/me", new AsyncRequestListener() {

			@Override
			public void onComplete(JSONObject response) {
				
				String uid = response.optString("id");
				String token = mFacebook.getAccessToken();
				
				// The secret slot is always null here, and onFBConnectSuccess passes only the
				// token on to FBSession.
				mMainThreadHandler.post(new MainThreadSuccessCallback(FBConnectDialogListener.this, uid, token, null));
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException ex, Object state) {
				mMainThreadHandler.post(new MainThreadFailureCallback(FBConnectDialogListener.this, ex.getMessage()));
			}

			@Override
			public void onIOException(IOException ex, Object state) {
				mMainThreadHandler.post(new MainThreadFailureCallback(FBConnectDialogListener.this, ex.getMessage()));
			}

			@Override
			public void onMalformedURLException(MalformedURLException ex, Object state) {
				mMainThreadHandler.post(new MainThreadFailureCallback(FBConnectDialogListener.this, ex.getMessage()));
			}

			@Override
			public void onFacebookError(FacebookError ex, Object state) {
                // Routes request-level Facebook errors to the same failure path as dialog-level
                // ones.
                FBConnectDialogListener.this.onFacebookError(ex);
			}
		});
	}
	
	public void onError(DialogError e) {
		mMainThreadHandler.post(new MainThreadFailureCallback(this, e.getMessage()));
	}

	public void onFacebookError(FacebookError e) {
		mMainThreadHandler.post(new MainThreadFailureCallback(this, e.getMessage()));
	}

	public void onFBConnectFailure(String message) {
        FBSession.getInstance().loginFailed(FBCONNECT_FAILURE_STATUS, message);
	}

	public void onFBConnectSuccess(String userId, String sessionKey, String sessionSecret) {
        FBSession.getInstance().loginSuccess(sessionKey);
	}

	/**
	 * Turns the runner's raw string reply into JSON before subclasses see it; a reply that
	 * Util.parseJson reports as a Facebook error is sent to the two-argument onFacebookError
	 * instead of onComplete.
	 */
	private abstract class AsyncRequestListener implements AsyncFacebookRunner.RequestListener {

		abstract public void onComplete(JSONObject json);
		
		public void onComplete(String response, Object state) {
			try {
			    JSONObject json = Util.parseJson(response);
			    onComplete(json);
			} catch (JSONException e) {
			    mMainThreadHandler.post(new MainThreadFailureCallback(FBConnectDialogListener.this, e.getMessage()));
			} catch (FacebookError e) {
			    onFacebookError(e, state);
			}
		}
	}

	private class MainThreadSuccessCallback implements Runnable {
		private FBConnectDialogListener mDialogListener;
		private String mSessionKey, mSessionSecret, mUserId;
		
		public MainThreadSuccessCallback(FBConnectDialogListener listener, String uid, String key, String secret) {
			mDialogListener = listener;
			mUserId = uid;
			mSessionKey = key;
			mSessionSecret = secret;
		}
		
		public void run() {
			mDialogListener.onFBConnectSuccess(mUserId, mSessionKey, mSessionSecret);
		}
	}
	
	private class MainThreadFailureCallback implements Runnable {
		private FBConnectDialogListener mDialogListener;
		private String mMessage;
		
		public MainThreadFailureCallback(FBConnectDialogListener listener, String message) {
			mDialogListener = listener;
			mMessage = message;
		}
		
		public void run() {
			mDialogListener.onFBConnectFailure(mMessage);
		}
	}


}
