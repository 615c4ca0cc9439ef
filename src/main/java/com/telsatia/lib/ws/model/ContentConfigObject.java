package com.telsatia.lib.ws.model;

import org.json.JSONObject;

/**
 * One content package or file of the app config: {"name", "root" (folder under the app's data
 * folder), "start_page", "package_url"}.
 */
public class ContentConfigObject {
	private final JSONObject mJson;

	public ContentConfigObject(JSONObject json) {
		mJson = json;
	}

	public String getName() {
		return mJson.optString("name", null);
	}

	public String getRoot() {
		return mJson.optString("root", null);
	}

	public String getStartPage() {
		return mJson.optString("start_page", null);
	}

	public String getPackageUrl() {
		return mJson.optString("package_url", null);
	}
}
