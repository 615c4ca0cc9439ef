package com.telsatia.lib.ws.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app config, bundled or from the server: {"version", "content_configs" (array of
 * {@link ContentConfigObject}), "file_configs" (the same, only name and package_url used)}.
 */
public class AppConfigObject {
	private final JSONObject mJson;

	public AppConfigObject(JSONObject json) {
		mJson = json;
	}

	public AppConfigObject(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	public long getVersion() {
		return mJson.optLong("version");
	}

	/**
	 * @return The content packages, or null when there are none
	 */
	public ContentConfigArray getContentConfigs() {
		JSONArray array = mJson.optJSONArray("content_configs");
		return (array != null) ? new ContentConfigArray(array) : null;
	}

	/**
	 * @return The files, or null when there are none
	 */
	public ContentConfigArray getFileConfigs() {
		JSONArray array = mJson.optJSONArray("file_configs");
		return (array != null) ? new ContentConfigArray(array) : null;
	}
}
