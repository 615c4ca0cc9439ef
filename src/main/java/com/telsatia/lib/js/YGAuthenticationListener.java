package com.telsatia.lib.js;

/**
 * Receives the outcome of a login started through FBSession.
 */
public interface YGAuthenticationListener {
	/**
	 * Called when the login failed.
	 *
	 * @param status The failure status code
	 * @param message The failure message
	 */
	public void loginFailed(int status, String message);

	/**
	 * Called when the login succeeded.
	 *
	 * @param token The session token of the login
	 */
	public void loginSucceeded(String token);
}
