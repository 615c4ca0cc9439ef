/*
 * Stand-in for the sign-in service's DialogError (com.facebook.android.DialogError): an error of
 * the sign-in dialog, given to Facebook.DialogListener.onError. The real artifact is an AAR that a
 * plain Maven build can't bring in.
 */
package com.facebook.android;

/**
 * An error of the sign-in dialog.
 */
public class DialogError extends Throwable {
	/**
	 * The SDK's DialogError constructor also takes an error code and a failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
