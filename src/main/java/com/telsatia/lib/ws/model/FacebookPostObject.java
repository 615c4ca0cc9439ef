package com.telsatia.lib.ws.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook post described by an event type and its parameters, as a game asks for it:
 * {"type", "params"}. The server writes the post's text from them.
 */
public class FacebookPostObject {
	private final JSONObject mJson = new JSONObject();

	public FacebookPostObject(String type, String params) {
		try {
			mJson.put("type", type);
			mJson.put("params", params);
		} catch (JSONException e) {
			// put fails only for a null name
		}
	}

	/**
	 * @return The message to post: this object's JSON text
	 */
	public String toMessageToSubmit() {
		return mJson.toString();
	}
}
