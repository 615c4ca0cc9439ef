/*
 * Parses reply text with org.json's tokenizer, so one method returns whichever kind of JSON value
 * the text starts with.
 */
package com.telsatia.lib.ws.response;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Turns the text of a service reply into its JSON value.
 */
public class WSResponseStringParser {

	/**
	 * @param text The reply text
	 * @return A JSONObject, a JSONArray, or a plain value (String, Number, Boolean)
	 * @throws JSONException If the text is not JSON
	 */
	public Object parse(String text) throws JSONException {
		// nextValue reads only the first value in the text, so anything after that value is not
		// examined.
		return new JSONTokener(text).nextValue();
	}
}
