/*
 * Stand-in for the platform server, the game's server behind com.telsatia.lib, which is not rebuilt
 * here. A plain HTTP server on 127.0.0.1 that keeps in memory the players, scores, logs, play
 * starts and posts it is sent, answers from them and from the app config, feeds and notifications
 * it is given, and serves files. Point the library at it with the preferences:
 * setServiceHostname("127.0.0.1"), setServicePort(server.getPort()), enableSSL(false); any prefix.
 *
 * POST /<prefix>/<service>/<action> with a JSON object body. The reply is HTTP 200 with JSON, or on
 * a service error HTTP 400 with {"error": {"code": N, "message": "..."}}. Every call may carry
 * "app_id" and "yoink_token"; the token names the player.
 *   user/register {email, password}: a new player, token "<yoinkId>|<random>"; error 1 when the
 *     email is registered already. Reply {"yuser": {yoink_id, yoink_token, email, nick_name}}.
 *   user/authenticate {email, password}: {"yuser"}; error 2 unknown email, 3 wrong password.
 *   user/facebookConnect {access_token}: the player of that access token, made on first use with
 *     the token "<yoinkId>|fb|<random>"; {"yuser"}.
 *   user/getProfile {yoink_id (0: the token's player)}: {"yuser"} without the token.
 *   user/setProfile {yoink_id (0: the token's player), profile}: the profile's members are stored
 *     (not yoink_id, yoink_token, email); {"yuser"} without the token.
 *     Both: error 4 when yoink_id is 0 and the token names no player, 5 no such player.
 *   leaderboard/submitScores {scores: [{score_type, score}], time_earned}: the token's player keeps
 *     the best score per type; the reply has per submitted type {score_type, score (the best kept,
 *     or the one sent when no player is signed in), time_earned, global_rank, friend_rank,
 *     yoink_id}. A rank is 1 + the number of players with a higher best score; the stand-in keeps no
 *     friend lists, so every player counts as a friend and friend_rank equals global_rank.
 *   leaderboard/getLeaderboard {score_type, page (from 1), count}: that page of the best scores,
 *     highest first, each with the player's yoink_id, nick_name, first_name, last_name,
 *     photo_url1, photo_url2, gender.
 *   leaderboard/getGlobalRankTops: the first of each score type's leaderboard.
 *   app/getConfig: the app config given. app/getFeeds {count}: the first count feeds given.
 *   app/getNotifications {since}: the notifications given whose time_created is after since,
 *     oldest first.
 *   app/playStart {device_id, time}: kept; {"play_starts": n}.
 *   log/postLogs {yoink_id, logs: [{tag, value, created_time}]}: kept and printed; {"received": n}.
 *   facebook/postMessage {message}: kept; {"post_id": n}.
 *   Anything else: error 9. A body that is not a JSON object: error 8.
 * GET /files/<name>: the file filesRoot/<name> (images, content-package zips), or 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PlatformServer {

	private final File mFilesRoot;
	private HttpServer mServer;
	private final SecureRandom mRandom = new SecureRandom();

	private JSONObject mAppConfig = new JSONObject();
	private JSONArray mFeeds = new JSONArray();
	private JSONArray mNotifications = new JSONArray();

	/** Players by yoink id, as the "yuser" object. */
	private final Map<Integer, JSONObject> mUsers = new HashMap<Integer, JSONObject>();
	private final Map<Integer, String> mPasswords = new HashMap<Integer, String>();
	private final Map<String, Integer> mEmails = new HashMap<String, Integer>();
	private final Map<String, Integer> mFacebookTokens = new HashMap<String, Integer>();
	private final Map<String, Integer> mTokens = new HashMap<String, Integer>();
	/** Score type -> yoink id -> best {score, time_earned}. */
	private final Map<Integer, Map<Integer, JSONObject>> mScores = new TreeMap<Integer, Map<Integer, JSONObject>>();
	private final JSONArray mLogs = new JSONArray();
	private final JSONArray mPlayStarts = new JSONArray();
	private final JSONArray mPosts = new JSONArray();

	/** @param filesRoot The folder that GET /files/ serves */
	public PlatformServer(File filesRoot) {
		mFilesRoot = filesRoot;
	}

	public synchronized void setAppConfig(JSONObject appConfig) {
		mAppConfig = appConfig;
	}

	public synchronized void setFeeds(JSONArray feeds) {
		mFeeds = feeds;
	}

	public synchronized void setNotifications(JSONArray notifications) {
		mNotifications = notifications;
	}

	/** Starts on 127.0.0.1 at port (0 = any free port). */
	public void start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mServer.createContext("/", this::answer);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The logs received, each with app_id and yoink_id added. */
	public synchronized JSONArray getLogs() throws JSONException {
		return new JSONArray(mLogs.toString());
	}

	/** Every best score kept, as leaderboard entries. */
	public synchronized JSONArray getScores() throws JSONException {
		JSONArray all = new JSONArray();
		for (int type : mScores.keySet()) {
			for (JSONObject entry : leaderboard(type)) {
				all.put(entry);
			}
		}
		return all;
	}

	/** The play starts received: {app_id, device_id, yoink_id, time}. */
	public synchronized JSONArray getPlayStarts() throws JSONException {
		return new JSONArray(mPlayStarts.toString());
	}

	/** The Facebook posts received: {post_id, app_id, yoink_id, message}. */
	public synchronized JSONArray getPosts() throws JSONException {
		return new JSONArray(mPosts.toString());
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/files/")) {
			File file = new File(mFilesRoot, path.substring("/files/".length()));
			if (file.isFile()) {
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
			return;
		}

		String[] segments = path.replaceAll("^/+|/+$", "").split("/+");
		String call = (segments.length >= 2)
				? segments[segments.length - 2] + "/" + segments[segments.length - 1] : path;
		int status = 200;
		Object reply;
		try (InputStream in = exchange.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			JSONObject request;
			try {
				request = new JSONObject(body.isEmpty() ? "{}" : body);
			} catch (JSONException e) {
				throw new ServiceError(8, "The body is not a JSON object");
			}
			synchronized (this) {
				reply = serve(call, request);
			}
		} catch (ServiceError e) {
			status = 400;
			reply = e.toJSON();
		} catch (JSONException e) {
			status = 400;
			reply = new ServiceError(8, String.valueOf(e.getMessage())).toJSON();
		}
		send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Object serve(String call, JSONObject request) throws JSONException, ServiceError {
		int appId = request.optInt("app_id");
		Integer player = mTokens.get(request.optString("yoink_token"));
		int yoinkId = (player != null) ? player : 0;

		switch (call) {
		case "user/register": {
			String email = request.optString("email");
			if (mEmails.containsKey(email)) {
				throw new ServiceError(1, "This email is registered already");
			}
			int id = newUser(String.valueOf(mRandom.nextLong() & Long.MAX_VALUE), false);
			JSONObject user = mUsers.get(id);
			user.put("email", email);
			user.put("nick_name", email.contains("@") ? email.substring(0, email.indexOf('@')) : email);
			mEmails.put(email, id);
			mPasswords.put(id, request.optString("password"));
			return new JSONObject().put("yuser", new JSONObject(user.toString()));
		}
		case "user/authenticate": {
			Integer id = mEmails.get(request.optString("email"));
			if (id == null) {
				throw new ServiceError(2, "No player has this email");
			}
			if (!mPasswords.get(id).equals(request.optString("password"))) {
				throw new ServiceError(3, "Wrong password");
			}
			return new JSONObject().put("yuser", new JSONObject(mUsers.get(id).toString()));
		}
		case "user/facebookConnect": {
			String accessToken = request.optString("access_token");
			Integer id = mFacebookTokens.get(accessToken);
			if (id == null) {
				id = newUser(String.valueOf(mRandom.nextLong() & Long.MAX_VALUE), true);
				mFacebookTokens.put(accessToken, id);
			}
			return new JSONObject().put("yuser", new JSONObject(mUsers.get(id).toString()));
		}
		case "user/getProfile":
			return new JSONObject().put("yuser", publicUser(profileOwner(request, yoinkId)));
		case "user/setProfile": {
			int id = profileOwner(request, yoinkId);
			JSONObject user = mUsers.get(id);
			JSONObject profile = request.optJSONObject("profile");
			if (profile != null) {
				JSONArray names = profile.names();
				for (int i = 0; names != null && i < names.length(); i++) {
					String name = names.getString(i);
					if (!name.equals("yoink_id") && !name.equals("yoink_token") && !name.equals("email")) {
						user.put(name, profile.get(name));
					}
				}
			}
			return new JSONObject().put("yuser", publicUser(id));
		}
		case "leaderboard/submitScores": {
			long time = request.optLong("time_earned");
			JSONArray scores = request.optJSONArray("scores");
			JSONArray reply = new JSONArray();
			for (int i = 0; scores != null && i < scores.length(); i++) {
				JSONObject sent = scores.getJSONObject(i);
				int type = sent.getInt("score_type");
				long score = sent.getLong("score");
				long earned = time;
				if (yoinkId > 0) {
					Map<Integer, JSONObject> best = scoresOf(type);
					JSONObject kept = best.get(yoinkId);
					if (kept == null || score > kept.getLong("score")) {
						best.put(yoinkId, new JSONObject().put("score", score).put("time_earned", time));
					} else {
						score = kept.getLong("score");
						earned = kept.getLong("time_earned");
					}
				}
				reply.put(entry(type, yoinkId, score, earned));
			}
			return reply;
		}
		case "leaderboard/getLeaderboard": {
			int page = Math.max(request.optInt("page", 1), 1);
			int count = request.optInt("count", 20);
			List<JSONObject> board = leaderboard(request.optInt("score_type"));
			JSONArray reply = new JSONArray();
			for (int i = (page - 1) * count; i < board.size() && i < page * count; i++) {
				reply.put(board.get(i));
			}
			return reply;
		}
		case "leaderboard/getGlobalRankTops": {
			JSONArray reply = new JSONArray();
			for (int type : mScores.keySet()) {
				List<JSONObject> board = leaderboard(type);
				if (!board.isEmpty()) {
					reply.put(board.get(0));
				}
			}
			return reply;
		}
		case "app/getConfig":
			return mAppConfig;
		case "app/getFeeds": {
			int count = request.optInt("count", mFeeds.length());
			JSONArray reply = new JSONArray();
			for (int i = 0; i < mFeeds.length() && i < count; i++) {
				reply.put(mFeeds.get(i));
			}
			return reply;
		}
		case "app/getNotifications": {
			long since = request.optLong("since");
			List<JSONObject> reply = new ArrayList<>();
			for (int i = 0; i < mNotifications.length(); i++) {
				JSONObject notification = mNotifications.getJSONObject(i);
				if (notification.optLong("time_created") > since) {
					reply.add(notification);
				}
			}
			// oldest first: the client keeps the time of the last one it shows as the newest
			reply.sort(Comparator.comparingLong(notification -> notification.optLong("time_created")));
			return new JSONArray(reply);
		}
		case "app/playStart":
			mPlayStarts.put(new JSONObject().put("app_id", appId).put("device_id", request.optString("device_id"))
					.put("yoink_id", yoinkId).put("time", request.optLong("time")));
			return new JSONObject().put("play_starts", mPlayStarts.length());
		case "log/postLogs": {
			JSONArray logs = request.optJSONArray("logs");
			int received = (logs != null) ? logs.length() : 0;
			for (int i = 0; i < received; i++) {
				JSONObject log = new JSONObject(logs.getJSONObject(i).toString());
				log.put("app_id", appId).put("yoink_id", request.optInt("yoink_id"));
				mLogs.put(log);
				System.out.println("[platform log] " + log);
			}
			return new JSONObject().put("received", received);
		}
		case "facebook/postMessage": {
			int postId = mPosts.length() + 1;
			mPosts.put(new JSONObject().put("post_id", postId).put("app_id", appId).put("yoink_id", yoinkId)
					.put("message", request.optString("message")));
			return new JSONObject().put("post_id", postId);
		}
		default:
			throw new ServiceError(9, "Unknown service " + call);
		}
	}

	/** Makes a player with a new yoink id and its token; returns the id. */
	private int newUser(String random, boolean facebook) throws JSONException {
		int id = mUsers.size() + 1;
		String token = id + (facebook ? "|fb|" : "|") + random;
		mUsers.put(id, new JSONObject().put("yoink_id", id).put("yoink_token", token));
		mTokens.put(token, id);
		return id;
	}

	private int profileOwner(JSONObject request, int signedIn) throws ServiceError {
		int id = request.optInt("yoink_id");
		if (id == 0) {
			if (signedIn == 0) {
				throw new ServiceError(4, "Not signed in");
			}
			id = signedIn;
		}
		if (!mUsers.containsKey(id)) {
			throw new ServiceError(5, "No such player");
		}
		return id;
	}

	private JSONObject publicUser(int id) throws JSONException {
		JSONObject user = new JSONObject(mUsers.get(id).toString());
		user.remove("yoink_token");
		return user;
	}

	private Map<Integer, JSONObject> scoresOf(int type) {
		Map<Integer, JSONObject> best = mScores.get(type);
		if (best == null) {
			best = new HashMap<Integer, JSONObject>();
			mScores.put(type, best);
		}
		return best;
	}

	/** A score with its ranks and, for a known player, the player's public fields. */
	private JSONObject entry(int type, int yoinkId, long score, long timeEarned) throws JSONException {
		long rank = 1;
		for (JSONObject other : scoresOf(type).values()) {
			if (other.getLong("score") > score) {
				rank++;
			}
		}
		JSONObject entry = mUsers.containsKey(yoinkId) ? publicUser(yoinkId) : new JSONObject().put("yoink_id", yoinkId);
		entry.remove("email");
		return entry.put("score_type", type).put("score", score).put("time_earned", timeEarned)
				.put("global_rank", rank).put("friend_rank", rank);
	}

	/** The best scores of a type, highest first, earlier first on a tie. */
	private List<JSONObject> leaderboard(int type) throws JSONException {
		List<JSONObject> board = new ArrayList<JSONObject>();
		for (Map.Entry<Integer, JSONObject> kept : scoresOf(type).entrySet()) {
			board.add(entry(type, kept.getKey(), kept.getValue().getLong("score"), kept.getValue().getLong("time_earned")));
		}
		board.sort((a, b) -> a.optLong("score") != b.optLong("score")
				? Long.compare(b.optLong("score"), a.optLong("score"))
				: Long.compare(a.optLong("time_earned"), b.optLong("time_earned")));
		return board;
	}

	/** A service error reply. */
	private static class ServiceError extends Exception {
		private final int mCode;

		ServiceError(int code, String message) {
			super(message);
			mCode = code;
		}

		JSONObject toJSON() {
			try {
				return new JSONObject().put("error", new JSONObject().put("code", mCode).put("message", getMessage()));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
