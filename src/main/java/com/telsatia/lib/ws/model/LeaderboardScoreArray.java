package com.telsatia.lib.ws.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An array of {@link LeaderboardScoreObject}.
 */
public class LeaderboardScoreArray {
	private final JSONArray mArray;

	public LeaderboardScoreArray(JSONArray array) {
		mArray = array;
	}

	public LeaderboardScoreArray(String json) throws JSONException {
		mArray = new JSONArray(json);
	}

	public int length() {
		return mArray.length();
	}

	/**
	 * @return The score at index, or null when that entry is not an object
	 */
	public LeaderboardScoreObject get(int index) {
		JSONObject item = mArray.optJSONObject(index);
		return (item != null) ? new LeaderboardScoreObject(item) : null;
	}
}
