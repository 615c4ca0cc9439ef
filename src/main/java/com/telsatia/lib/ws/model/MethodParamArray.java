package com.telsatia.lib.ws.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parameters of a call from a content: [{"name":..,"value":..}].
 */
public class MethodParamArray extends JSONArray {

	/**
	 * Copies the entries of the array, which must not be null.
	 */
	public MethodParamArray(JSONArray array) {
		super();
		for (int i = 0; i < array.length(); i++) {
			put(array.opt(i));
		}
	}

	/**
	 * @param name The parameter's name
	 * @return The value of the first parameter with that name as text, or null when there is none
	 */
	public String get(String name) {
		for (int i = 0; i < length(); i++) {
			JSONObject param = optJSONObject(i);
			if (param != null && name.equals(param.optString("name", null))) {
				return param.optString("value", null);
			}
		}
		return null;
	}
}
