/*
 * Stand-in for the sign-in service's Util (com.facebook.android.Util): reading a reply of the
 * service. The real artifact is an AAR that a plain Maven build can't bring in.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for replies of the sign-in service.
 */
public final class Util {
	private Util() {
	}

	/**
	 * Parses a reply.
	 *
	 * @param response The reply text, a JSON object
	 * @return The reply
	 * @throws JSONException if the text is not a JSON object
	 * @throws FacebookError if the reply is an error reply, {"error":{"message":..,"code":..}}
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		// The SDK's parseJson also handles bare true/false and error_code replies; here only an
		// error object throws.
		JSONObject error = json.optJSONObject("error");
		if (error != null) {
			throw new FacebookError(error.optString("message"), error.optInt("code"));
		}
		return json;
	}
}
