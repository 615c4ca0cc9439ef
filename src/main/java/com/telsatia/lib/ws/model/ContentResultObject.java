package com.telsatia.lib.ws.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result a content hands back when it finishes: a game's scores by score name, e.g.
 * {"classic":1200}, or a user flow's player, which is the "yuser" object of the user services:
 * {"yoink_token", "yoink_id", "nick_name", "first_name", "last_name", "gender",
 * "birthday" (yyyy-MM-dd)}.
 */
public class ContentResultObject {
	private final JSONObject mJson;

	public ContentResultObject(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	/**
	 * @param name The score's name
	 * @return The score, 0 when absent
	 */
	public long getGameScore(String name) {
		return mJson.optLong(name);
	}

	public String getYoinkToken() {
		return mJson.optString("yoink_token", null);
	}

	public String getNickname() {
		return mJson.optString("nick_name", null);
	}

	public String getFirstName() {
		return mJson.optString("first_name", null);
	}

	public String getLastName() {
		return mJson.optString("last_name", null);
	}

	public int getYoinkId() {
		return mJson.optInt("yoink_id");
	}

	public int getGender() {
		return mJson.optInt("gender");
	}

	/**
	 * @return The birthday, or null when absent or not yyyy-MM-dd
	 */
	public Date getBirthday() {
		String birthday = mJson.optString("birthday", null);
		if (birthday == null) {
			return null;
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday);
		} catch (ParseException e) {
			return null;
		}
	}
}
