package com.telsatia.lib.ws.model;

import org.json.JSONObject;

/**
 * One feed: {"id", "feed_action" (1: open a leaderboard, 3: open an app profile),
 * "action_params" (object, e.g. {"pic":{"appid":..,"lbid":..}}), "message", "photo_url",
 * "time_created" (ms)}.
 */
public class FeedObject {
	private final JSONObject mJson;

	public FeedObject(JSONObject json) {
		mJson = json;
	}

	public int getId() {
		return mJson.optInt("id");
	}

	public int getFeedAction() {
		return mJson.optInt("feed_action");
	}

	public JSONObject getActionParams() {
		return mJson.optJSONObject("action_params");
	}

	public String getMessage() {
		return mJson.optString("message", null);
	}

	public String getPhotoUrl() {
		return mJson.optString("photo_url", null);
	}

	public long getTimeCreated() {
		return mJson.optLong("time_created");
	}
}
