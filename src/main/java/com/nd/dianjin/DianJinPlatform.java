/*
 * Holds only the callback type through which the game learns whether an installed offer paid a
 * reward.
 */
package com.nd.dianjin;

/** The offer wall's entry for the game: the reward callback type. */
public class DianJinPlatform {

	/**
	 * Told the outcome of an installed offer, through PackageChangedBroadcastReceiver.setListener:
	 * code 7 with the reward on success, code 8 with 0 on any failure.
	 */
	public interface AppActivatedListener {
		void onAppActivatedResponse(int responseCode, float money);
	}
}
