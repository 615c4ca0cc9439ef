package com.telsatia.lib.ws.model;

import org.json.JSONObject;

/**
 * One server notification: {"id", "type", "message", "app_name", "app_package_name",
 * "app_activity_name", "time_created" (ms), "icon_url"}.
 */
public class NotificationObject {
	private final JSONObject mJson;

	public NotificationObject(JSONObject json) {
		mJson = json;
	}

	public int getId() {
		return mJson.optInt("id");
	}

	public int getType() {
		return mJson.optInt("type");
	}

	public String getMessage() {
		return mJson.optString("message", null);
	}

	public String getAppName() {
		return mJson.optString("app_name", null);
	}

	public String getAppPackageName() {
		return mJson.optString("app_package_name", null);
	}

	public String getAppActivityName() {
		return mJson.optString("app_activity_name", null);
	}

	public long getTimeCreated() {
		return mJson.optLong("time_created");
	}

	public String getIconUrl() {
		return mJson.optString("icon_url", null);
	}
}
