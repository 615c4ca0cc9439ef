/*
 * Stand-in for the sign-in service's FacebookError (com.facebook.android.FacebookError): an error
 * reply of the service, with its code. The real artifact is an AAR that a plain Maven build can't
 * bring in.
 */
package com.facebook.android;

/**
 * An error reply of the sign-in service.
 */
public class FacebookError extends Exception {
	private final int mErrorCode;

	/**
	 * The SDK's constructor takes the error type between message and code.
	 */
	public FacebookError(String message, int errorCode) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
