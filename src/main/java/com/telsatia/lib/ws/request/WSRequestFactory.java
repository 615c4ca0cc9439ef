package com.telsatia.lib.ws.request;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback;
import com.telsatia.lib.ws.response.WSResponseStringParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the requests of the platform's services. Every service call carries "app_id" (the
 * application's id, or the one a method is given when that is above 0) and "yoink_token" (the
 * player's token from the preferences, left out when the player has none).
 * <p>
 * Services (service/action: parameters besides those two, and the reply):
 * <ul>
 * <li>app/playStart: device_id, time (seconds); {"play_starts":n}</li>
 * <li>app/getConfig: yoink_id; the app config object</li>
 * <li>app/getFeeds: count; array of feed objects</li>
 * <li>app/getNotifications: since (ms, the latest notification time seen); array of
 * notifications created after it</li>
 * <li>leaderboard/submitScores: scores [{"score_type","score"}], time_earned (seconds); array of
 * score objects with the player's global_rank and friend_rank per type</li>
 * <li>leaderboard/getLeaderboard: score_type, yoink_id, page (from 1), count; array of score
 * objects</li>
 * <li>leaderboard/getGlobalRankTops: none; array of the rank-one score object per type</li>
 * <li>log/postLogs: yoink_id, logs [{"tag","value","created_time"}]; {"received":n}</li>
 * <li>user/register and user/authenticate: email, password, device_id; {"yuser":{...}}</li>
 * <li>user/facebookConnect: access_token, device_id; {"yuser":{...}}</li>
 * <li>user/getProfile: yoink_id (0: the token's player); {"yuser":{...}}</li>
 * <li>user/setProfile: yoink_id (0: the token's player), profile (object); {"yuser":{...}}</li>
 * <li>facebook/postMessage: message; {"post_id":n}</li>
 * </ul>
 * See {@link WSRequest} for the wire format.
 */
public class WSRequestFactory {
	private final YGApplication mApplication;
	private Preferences mPrefs;

	public WSRequestFactory(YGApplication application) {
		mApplication = application;
	}

	/**
	 * Takes the application's preferences, which give every request the server address and the
	 * player's token.
	 */
	public void init() {
		mPrefs = mApplication.getPreferences();
	}

	/**
	 * A service call with the parameters every call carries; the caller names the service and the
	 * action.
	 */
	public WSRequest createRequest(IWSRequestCallback callback, WSResponseStringParser parser) {
		WSRequest request = new WSRequest(callback, mPrefs, parser);
		request.addParam("app_id", mApplication.getAppId());
		request.addParam("yoink_token", mPrefs.getYoinkToken());
		return request;
	}

	private WSRequest createRequest(IWSRequestCallback callback, String service, String action, int appId) {
		WSRequest request = createRequest(callback, new WSResponseStringParser());
		request.setService(service);
		request.setAction(action);
		if (appId > 0) {
			request.addParam("app_id", appId);
		}
		return request;
	}

	public WSRequest createRequestSubmitPlayStart(IWSRequestCallback callback) {
		WSRequest request = createRequest(callback, "app", "playStart", 0);
		request.addParam("device_id", mApplication.getUniqueDeviceId());
		request.addParam("time", System.currentTimeMillis() / 1000);
		return request;
	}

	public WSRequest createRequestGetAppConfig(IWSRequestCallback callback, int appId, int yoinkId) {
		WSRequest request = createRequest(callback, "app", "getConfig", appId);
		request.addParam("yoink_id", yoinkId);
		return request;
	}

	public WSRequest createRequestGetFeeds(IWSRequestCallback callback, int appId, int count) {
		WSRequest request = createRequest(callback, "app", "getFeeds", appId);
		request.addParam("count", count);
		return request;
	}

	/**
	 * Asks for the notifications created after the latest one already seen.
	 */
	public WSRequest createRequestGetNotifications(IWSRequestCallback callback) {
		WSRequest request = createRequest(callback, "app", "getNotifications", 0);
		request.addParam("since", mPrefs.getLatestNotificationTime());
		return request;
	}

	/**
	 * @param scores Score by score type
	 * @param time The time the scores were earned, in seconds
	 */
	public WSRequest createRequestSubmitScores(IWSRequestCallback callback, int appId,
			HashMap<Integer, Long> scores, int time) {
		WSRequest request = createRequest(callback, "leaderboard", "submitScores", appId);
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<Integer, Long> entry : scores.entrySet()) {
				JSONObject score = new JSONObject();
				score.put("score_type", entry.getKey().intValue());
				score.put("score", entry.getValue().longValue());
				array.put(score);
			}
		} catch (JSONException e) {
			return null;
		}
		request.addParam("scores", array);
		request.addParam("time_earned", time);
		return request;
	}

	/**
	 * @param page The page, from 1
	 * @param count The number of scores in a page
	 */
	public WSRequest createRequestGetLeaderboard(IWSRequestCallback callback, int type, int appId,
			int yoinkId, int page, int count) {
		WSRequest request = createRequest(callback, "leaderboard", "getLeaderboard", appId);
		request.addParam("score_type", type);
		request.addParam("yoink_id", yoinkId);
		request.addParam("page", page);
		request.addParam("count", count);
		return request;
	}

	public WSRequest createRequestGetGlobalRankTops(IWSRequestCallback callback, int appId) {
		return createRequest(callback, "leaderboard", "getGlobalRankTops", appId);
	}

	/**
	 * @param json The logs, a JSON array; null is returned when it does not parse
	 */
	public WSRequest createPostLogsRequest(IWSRequestCallback callback, int appId, int yoinkId, String json) {
		WSRequest request = createRequest(callback, "log", "postLogs", appId);
		try {
			request.addParam("logs", new JSONArray(json));
		} catch (JSONException e) {
			return null;
		}
		request.addParam("yoink_id", yoinkId);
		return request;
	}

	/**
	 * @param register true to register a new player, false to sign in
	 */
	public WSRequest createRequestAuthByEmail(IWSRequestCallback callback, String email, String password,
			boolean register) {
		WSRequest request = createRequest(callback, "user", register ? "register" : "authenticate", 0);
		request.addParam("email", email);
		request.addParam("password", password);
		request.addParam("device_id", mApplication.getUniqueDeviceId());
		return request;
	}

	/**
	 * @param accessToken The Facebook session's access token
	 */
	public WSRequest createRequestAuthByFB(IWSRequestCallback callback, String accessToken) {
		WSRequest request = createRequest(callback, "user", "facebookConnect", 0);
		request.addParam("access_token", accessToken);
		request.addParam("device_id", mApplication.getUniqueDeviceId());
		return request;
	}

	/**
	 * @param uid The player's yoink id; 0 for the player holding the token
	 */
	public WSRequest createRequestGetUserProfile(IWSRequestCallback callback, int uid) {
		WSRequest request = createRequest(callback, "user", "getProfile", 0);
		request.addParam("yoink_id", uid);
		return request;
	}

	/**
	 * @param uid The player's yoink id; 0 for the player holding the token
	 * @param profile The profile fields, a JSON object; null is returned when it does not parse
	 */
	public WSRequest createRequestSetUserProfile(IWSRequestCallback callback, int uid, String profile) {
		WSRequest request = createRequest(callback, "user", "setProfile", 0);
		try {
			request.addParam("profile", new JSONObject(profile));
		} catch (JSONException e) {
			return null;
		}
		request.addParam("yoink_id", uid);
		return request;
	}

	public WSRequest createRequestPostMessageOnFacebook(IWSRequestCallback callback, int appId, String message) {
		WSRequest request = createRequest(callback, "facebook", "postMessage", appId);
		request.addParam("message", message);
		return request;
	}

	/**
	 * A plain GET of an absolute URL, answered with the bytes (images and content packages).
	 */
	public WSRequest createRequestGetImage(IWSRequestCallback callback, String url) {
		return new WSRequest(callback, url);
	}
}
