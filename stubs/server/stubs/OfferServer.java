/*
 * Stand-in for the offer server, the ad service behind the offer wall (com.nd.dianjin), which is
 * not rebuilt here. A plain HTTP server on 127.0.0.1 that keeps in memory the offers it is given
 * and the rewards it has granted, and answers from them. Point the wall at it with
 * ServiceRequest.setServerUrl("http://127.0.0.1:" + server.getPort()).
 *
 * POST /offers {"start", "count", "app_id", "app_key"}
 *   -> {"code": 0, "total": <all offers>, "offers": [<offers start .. start+count-1>]}
 * POST /act {"act", "device_id", "package", "unique_package", "installed_app_id",
 *            "encryption_method", "app_id", "app_key"}
 *   act 3 (installation check, offer by installed_app_id): {"code": 0}, or 3000 when this device
 *     was already rewarded for that offer;
 *   act 4 (activation, offer by unique_package): {"code": 0, "money": <the offer's money>} and the
 *     reward is recorded, or 4000 when it was already done;
 *   no such offer: act * 1000 + 2; any other act: 1. The encryption method is not applied.
 * An offer is an object with id, name, desc, package_name, download_url, icon_url, size, version,
 * money, money_unit, money_name.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class OfferServer {

	private HttpServer mServer;
	private JSONArray mOffers = new JSONArray();
	/** "device id|offer id" of each reward granted. */
	private final Set<String> mRewarded = new HashSet<String>();

	/** The offers served, in order. */
	public synchronized void setOffers(JSONArray offers) {
		mOffers = offers;
	}

	/** Starts on 127.0.0.1 at port (0 = any free port). */
	public void start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mServer.createContext("/offers", exchange -> answer(exchange, true));
		mServer.createContext("/act", exchange -> answer(exchange, false));
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void answer(HttpExchange exchange, boolean offers) throws IOException {
		int status = 200;
		String reply;
		try (InputStream in = exchange.getRequestBody()) {
			JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			reply = (offers ? page(request) : act(request)).toString();
		} catch (JSONException e) {
			status = 400;
			reply = String.valueOf(e.getMessage());
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized JSONObject page(JSONObject request) throws JSONException {
		int start = request.getInt("start");
		int end = Math.min(start + request.getInt("count"), mOffers.length());
		JSONArray page = new JSONArray();
		for (int i = start; i < end; i++) {
			page.put(mOffers.get(i));
		}
		return new JSONObject().put("code", 0).put("total", mOffers.length()).put("offers", page);
	}

	private synchronized JSONObject act(JSONObject request) throws JSONException {
		int act = request.getInt("act");
		String device = request.optString("device_id");
		JSONObject reply = new JSONObject();
		if (act == 3) {
			JSONObject offer = find("id", request.optString("installed_app_id"));
			if (offer == null) {
				return reply.put("code", 3002);
			}
			return reply.put("code", mRewarded.contains(device + "|" + offer.getInt("id")) ? 3000 : 0);
		} else if (act == 4) {
			JSONObject offer = find("package_name", request.optString("unique_package"));
			if (offer == null) {
				return reply.put("code", 4002);
			}
			if (!mRewarded.add(device + "|" + offer.getInt("id"))) {
				return reply.put("code", 4000);
			}
			return reply.put("code", 0).put("money", offer.getDouble("money"));
		}
		return reply.put("code", 1);
	}

	/** The offer whose key holds value (compared as text), or null. */
	private JSONObject find(String key, String value) throws JSONException {
		for (int i = 0; i < mOffers.length(); i++) {
			JSONObject offer = mOffers.getJSONObject(i);
			if (offer.optString(key).equals(value)) {
				return offer;
			}
		}
		return null;
	}
}
