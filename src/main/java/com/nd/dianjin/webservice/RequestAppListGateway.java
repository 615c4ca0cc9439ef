/*
 * Fetches one page of offers. A worker thread posts the app id, key, start and count to /offers
 * through RequestHelper.post and turns each returned object into an AppInfo. A Handler on the main
 * looper then merges the page into the shared list and calls the listener, so only the main thread
 * ever writes that list.
 */
package com.nd.dianjin.webservice;

import android.content.Context;
import android.os.Handler;

import com.nd.dianjin.utility.AppInfo;
import com.nd.dianjin.utility.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Fetches pages of offers from the offer server. */
public class RequestAppListGateway {

	/**
	 * Asks /offers for count offers from start on a worker thread. On the main thread the page is
	 * put into DataModel.allAppInfoList at start (so a page fetched twice is not added twice) and
	 * the listener is told 0 with the server's total, or -1 with null on failure.
	 */
	public static void getAppList(Context context, final int start, final int count,
			final WebServiceListener<Integer> listener) {
		final Handler handler = new Handler(context.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				List<AppInfo> page = null;
				int total = 0;
				try {
					JSONObject body = new JSONObject();
					body.put("app_id", ServiceRequest.getAppId());
					body.put("app_key", ServiceRequest.getAppKey());
					body.put("start", start);
					body.put("count", count);
					JSONObject reply = RequestHelper.post("/offers", body);
					// A reply code other than 0 leaves page null, which is reported as -1 just
					// like a network or JSON error.
					if (reply.getInt("code") == 0) {
						total = reply.getInt("total");
						JSONArray offers = reply.getJSONArray("offers");
						page = new ArrayList<AppInfo>();
						for (int i = 0; i < offers.length(); i++) {
							page.add(toAppInfo(offers.getJSONObject(i)));
						}
					}
				} catch (Exception e) {
					LogUtil.e("RequestAppListGateway", "offers from " + start + " failed: " + e);
				}
				final List<AppInfo> result = page;
				final int resultTotal = total;
				handler.post(new Runnable() {
					public void run() {
						if (result == null) {
							listener.onResponse(-1, null);
							return;
						}
						List<AppInfo> all = DataModel.allAppInfoList;
						for (int i = 0; i < result.size(); i++) {
							// Example: with 20 offers held, a page of 20 entries at start 10
							// replaces entries 10 to 19 and appends the other ten.
							if (start + i < all.size()) {
								all.set(start + i, result.get(i));
							} else {
								all.add(result.get(i));
							}
						}
						// resultTotal is the server's total, not the page size, so the caller can
						// tell whether more pages remain.
						listener.onResponse(0, resultTotal);
					}
				});
			}
		}.start();
	}

	private static AppInfo toAppInfo(JSONObject json) {
		AppInfo info = new AppInfo();
		info.setId(json.optInt("id"));
		// optString with a null fallback gives null for missing keys; missing numbers give 0.
		info.setName(json.optString("name", null));
		info.setDesc(json.optString("desc", null));
		info.setPackageName(json.optString("package_name", null));
		info.setDownloadUrl(json.optString("download_url", null));
		info.setIconUrl(json.optString("icon_url", null));
		info.setSize(json.optLong("size"));
		info.setVersion(json.optString("version", null));
		info.setMoney((float) json.optDouble("money", 0));
		info.setMoneyUnit(json.optString("money_unit", null));
		info.setMoneyName(json.optString("money_name", null));
		return info;
	}
}
