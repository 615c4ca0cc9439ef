package com.telsatia.lib.ws.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An array of {@link FeedObject}.
 */
public class FeedArray {
	private final JSONArray mArray;

	public FeedArray(JSONArray array) {
		mArray = array;
	}

	public FeedArray(String json) throws JSONException {
		mArray = new JSONArray(json);
	}

	public int length() {
		return mArray.length();
	}

	/**
	 * @return The entry at index, or null when that entry is not an object
	 */
	public FeedObject get(int index) {
		JSONObject item = mArray.optJSONObject(index);
		return (item != null) ? new FeedObject(item) : null;
	}
}
