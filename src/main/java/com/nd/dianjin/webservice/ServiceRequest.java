/*
 * Builds the JSON body of one act request from fields set per request plus the device id, while
 * the static app id, key and server URL are shared by every request and by the offer list fetch. A
 * request sent before setAppId and setAppKey carries 0 and no key.
 */
package com.nd.dianjin.webservice;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One act request to the offer server about an installed package (act 3 checks the installation,
 * act 4 activates it), sent by RequestHelper. The app id and key and the server's address are
 * shared by all requests.
 */
public class ServiceRequest {

	private static int appId;
	private static String appKey;
	private static String serverUrl = "http://offers.service.example";

	private final String deviceId;
	private final String packageName;
	private short act;
	private byte encryptionMethod;
	private String uniquePackage;
	private int installedAppId;

	public ServiceRequest(Context context, String packageName) {
		// The device id is read once, at construction, from the secure settings' ANDROID_ID.
		this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		this.packageName = packageName;
	}

	public static int getAppId() {
		return appId;
	}

	public static void setAppId(int id) {
		appId = id;
	}

	public static String getAppKey() {
		return appKey;
	}

	public static void setAppKey(String key) {
		appKey = key;
	}

	/** The offer server's address, such as http://127.0.0.1:8080, with no trailing slash. */
	public static String getServerUrl() {
		return serverUrl;
	}

	public static void setServerUrl(String url) {
		serverUrl = url;
	}

	/**
	 * Package-private: RequestHelper reads it to build the failure code.
	 */
	short getAct() {
		return act;
	}

	public void setAct(short act) {
		this.act = act;
	}

	/** Names how the server should treat the request; carried as given. */
	public void setEncryptionMethod(byte encryptionMethod) {
		this.encryptionMethod = encryptionMethod;
	}

	public void setUniquePackage(String uniquePackage) {
		this.uniquePackage = uniquePackage;
	}

	/** The id of the offer whose APK was downloaded. */
	public void setInstalledAppId(int installedAppId) {
		this.installedAppId = installedAppId;
	}

	/** The request body; unset strings are left out. */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// appId and appKey are read when the body is built, so later calls to their setters change
		// requests made earlier.
		json.put("app_id", appId);
		json.put("app_key", appKey);
		json.put("device_id", deviceId);
		json.put("package", packageName);
		// act is a short and widens to the int overload, so it goes out as a plain number;
		// encryptionMethod does the same.
		json.put("act", act);
		json.put("encryption_method", encryptionMethod);
		json.put("unique_package", uniquePackage);
		json.put("installed_app_id", installedAppId);
		return json;
	}
}
