/*
 * Stand-in for the sign-in service's AsyncFacebookRunner (com.facebook.android.AsyncFacebookRunner):
 * runs a request of a Facebook session on a background thread and hands the reply to a listener.
 * The real artifact is an AAR that a plain Maven build can't bring in.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Runs requests of a session away from the calling thread.
 */
public class AsyncFacebookRunner {
	/**
	 * Told the reply of a request, or why it failed, on the request's thread.
	 */
	public interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/**
	 * Requests a path of the session on a new thread.
	 *
	 * @param graphPath The path, e.g. "/me"
	 * @param listener Told the reply
	 */
	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				// Only FileNotFoundException is reported here; the SDK's runner also passes
				// MalformedURLException and IOException to their callbacks.
				try {
					listener.onComplete(mFacebook.request(graphPath), null);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, null);
				}
			}
		}.start();
	}
}
