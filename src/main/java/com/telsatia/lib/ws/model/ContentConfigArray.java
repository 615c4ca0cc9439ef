package com.telsatia.lib.ws.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An array of {@link ContentConfigObject}.
 */
public class ContentConfigArray {
	private final JSONArray mArray;

	public ContentConfigArray(JSONArray array) {
		mArray = array;
	}

	public int length() {
		return mArray.length();
	}

	/**
	 * @return The entry at index, or null when that entry is not an object
	 */
	public ContentConfigObject get(int index) {
		JSONObject item = mArray.optJSONObject(index);
		return (item != null) ? new ContentConfigObject(item) : null;
	}
}
