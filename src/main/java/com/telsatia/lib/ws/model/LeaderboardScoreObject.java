package com.telsatia.lib.ws.model;

import org.json.JSONObject;

/**
 * One score of a leaderboard with its player: {"yoink_id", "play_id", "nick_name",
 * "first_name", "last_name", "photo_url1", "photo_url2", "gender", "score_type", "score",
 * "global_rank", "friend_rank", "time_earned" (seconds)}.
 */
public class LeaderboardScoreObject {
	private final JSONObject mJson;

	public LeaderboardScoreObject(JSONObject json) {
		mJson = json;
	}

	public int getYoinkId() {
		return mJson.optInt("yoink_id");
	}

	public String getPlayId() {
		return mJson.optString("play_id", null);
	}

	public String getNickName() {
		return mJson.optString("nick_name", null);
	}

	public String getFirstName() {
		return mJson.optString("first_name", null);
	}

	public String getLastName() {
		return mJson.optString("last_name", null);
	}

	public String getPhotoUrl1() {
		return mJson.optString("photo_url1", null);
	}

	public String getPhotoUrl2() {
		return mJson.optString("photo_url2", null);
	}

	public int getGender() {
		return mJson.optInt("gender");
	}

	public int getScoreType() {
		return mJson.optInt("score_type");
	}

	public long getScore() {
		return mJson.optLong("score");
	}

	public long getGlobalRank() {
		return mJson.optLong("global_rank");
	}

	public long getFriendRank() {
		return mJson.optLong("friend_rank");
	}

	public long getTimeEarned() {
		return mJson.optLong("time_earned");
	}
}
