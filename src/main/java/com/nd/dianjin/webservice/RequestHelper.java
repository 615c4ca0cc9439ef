/*
 * Carries JSON over HTTP POST to the offer server. post does one blocking round trip to a path
 * under ServiceRequest's shared server URL. conditionalMonitor runs an act request through it on a
 * new thread and hands the outcome back on the main thread.
 */
package com.nd.dianjin.webservice;

import android.content.Context;
import android.os.Handler;

import com.nd.dianjin.utility.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Sends requests to the offer server. */
public class RequestHelper {

	/**
	 * Posts the request to /act on a worker thread and tells the listener, on the main thread, the
	 * server's code with its whole reply (for act 4 it holds "money"). When the server cannot be
	 * reached the code is act * 1000 + 1 (3001, 4001) and the reply null.
	 */
	public void conditionalMonitor(Context context, final ServiceRequest request,
			final WebServiceListener<JSONObject> listener) {
		final Handler handler = new Handler(context.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				int code;
				JSONObject reply;
				try {
					reply = post("/act", request.toJson());
					// A reply without a code key throws here and so takes the failure path like a
					// network error.
					code = reply.getInt("code");
				} catch (Exception e) {
					LogUtil.e("RequestHelper", "act " + request.getAct() + " failed: " + e);
					reply = null;
					code = request.getAct() * 1000 + 1;
				}
				final int state = code;
				final JSONObject result = reply;
				handler.post(new Runnable() {
					public void run() {
						listener.onResponse(state, result);
					}
				});
			}
		}.start();
	}

	/** Posts body as JSON to the offer server's path and returns the JSON reply. */
	static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
		// The URL is read at each call, so a setServerUrl made before a request takes effect for
		// it.
		HttpURLConnection connection = (HttpURLConnection) new URL(ServiceRequest.getServerUrl() + path)
				.openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Connect and read each give up after 15 seconds with an IOException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// A non-success HTTP status makes getInputStream throw, so callers see it as an
			// IOException.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			in.close();
			return new JSONObject(bytes.toString("UTF-8"));
		} finally {
			// disconnect runs on every path, including when writing or parsing fails.
			connection.disconnect();
		}
	}
}
