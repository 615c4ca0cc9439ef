package com.telsatia.lib.ws.model;

import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player as stored in the preferences: {"yoink_id", "nick_name", "first_name", "last_name",
 * "photo_url1", "photo_url2", "scores" (array of {@link LeaderboardScoreObject}, time_earned
 * holding the score's created time)}.
 */
public class PlayerObject {
	private final JSONObject mJson;

	public PlayerObject(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	public PlayerObject(Player player) throws JSONException {
		mJson = new JSONObject();
		mJson.put("yoink_id", player.getYoinkId());
		mJson.put("nick_name", player.getNickname());
		mJson.put("first_name", player.getFirstName());
		mJson.put("last_name", player.getLastName());
		mJson.put("photo_url1", player.getPhotoUrl1());
		mJson.put("photo_url2", player.getPhotoUrl2());

		JSONArray scores = new JSONArray();
		for (Score score : player.getScores().values()) {
			JSONObject json = new JSONObject();
			json.put("yoink_id", score.getYoinkId());
			json.put("score_type", score.getScoreType());
			json.put("score", score.getScore());
			json.put("global_rank", score.getGlobalRank());
			json.put("friend_rank", score.getFriendRank());
			json.put("time_earned", score.getCreatedTime());
			scores.put(json);
		}
		mJson.put("scores", scores);
	}

	public int getYoinkId() {
		return mJson.optInt("yoink_id");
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

	/**
	 * @return The player's scores, or null when there are none
	 */
	public LeaderboardScoreArray getScores() {
		JSONArray scores = mJson.optJSONArray("scores");
		return (scores != null) ? new LeaderboardScoreArray(scores) : null;
	}

	/**
	 * @return The JSON text that {@link #PlayerObject(String)} reads back
	 */
	@Override
	public String toString() {
		return mJson.toString();
	}
}
