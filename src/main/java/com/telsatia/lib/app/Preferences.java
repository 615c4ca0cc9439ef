/*
 * Wraps the application's default SharedPreferences with typed getters and setters for the service
 * connection settings, app state flags, timestamps, device id, access token and the cached player.
 * Each getter returns a fixed default when its key is missing, and each setter writes one key and
 * commits it at once. The player is kept as a JSON string built by PlayerObject, and the service
 * port is kept as a string whose default depends on the SSL flag.
 */
package com.telsatia.lib.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.telsatia.lib.model.Player;
import com.telsatia.lib.ws.model.PlayerObject;

import org.json.JSONException;

public class Preferences 
{
	public static final String AIR_LAUNCH_INSTALLER = "prefs.air.launch_installer";
	public static final String AIR_LOCAL_CACHE = "prefs.air.local_cache";
	
	public static final String APP_CONF_VERSION = "prefs.app.conf_version";
	public static final String APP_INITIALIZED = "prefs.app.initialized";
	
	/**
	 * Used by getServiceHostname when no hostname has been stored.
	 */
	private static final String DEFAULT_SERVICE_HOSTNAME = "prod.service.example";
	private static final String DEFAULT_SERVICE_PREFIX = "platform";
	public static final int DEFAULT_SERVICE_PORT_HTTP = 80;
	public static final int DEFAULT_SERVICE_PORT_HTTPS = 443;
	public static final boolean DEFAULT_SERVICE_SSL_ENABLED = true;
			
	public static final String GAME_TYPE_LAST_PLAYED = "prefs.game.type_last_played";
	
	public static final String NOTIFICATION_LAST_TIMESTAMP = "prefs.notification.last_timestamp";
	
	public static final String REVIEW_PROMPTED = "prefs.review.prompted";
	
	public static final String SERVICE_HOSTNAME_KEY = "prefs.server.hostname";
	public static final String SERVICE_PORT_KEY = "prefs.server.port";
	//this is the path prefix of the service on the server
	public static final String SERVICE_PREFIX_KEY = "prefs.server.service_prefix";
	public static final String SERVICE_SSL_KEY = "prefs.server.ssl";
	public static final String SERVICE_STATUS_KEY = "prefs.server.status";
	
	public static final String USER_DEVICE_ID = "prefs.user.device_id";
	public static final String USER_PLAYER_SCORES = "prefs.user.scores";
	public static final String USER_YOINK_ACCESS_TOKEN = "prefs.user.yoink_token";
	
	private SharedPreferences mPrefs;
	
	public Preferences(Context context) {
		
		if (context == null) {
			throw new IllegalArgumentException("The argument 'context' cannot be null");
		}
		
		// The application context is used, so every instance reads and writes the same default
		// preferences whichever Context is passed in.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}
	
	// **********************************************************************************
	// Properties
	// **********************************************************************************
	
	public void enableSSL(boolean isEnabled) {
		// commit writes synchronously before returning, so a getter called right after, even on
		// another Preferences instance, sees the new value.
		Editor editor = mPrefs.edit();
		editor.putBoolean(SERVICE_SSL_KEY, isEnabled);
		editor.commit();
	}
	
	public String getAIRLocalCache()
	{
		return mPrefs.getString(Preferences.AIR_LOCAL_CACHE, null);
	}
	
	public long getAppConfigVersion() {
		// Returns -1 when no configuration version has been stored.
		return mPrefs.getLong(APP_CONF_VERSION, -1);
	}
	
	public String getDeviceId() {
		return mPrefs.getString(USER_DEVICE_ID, null);
	}
	
	public int getGameTypePlayedLast() {
		return mPrefs.getInt(GAME_TYPE_LAST_PLAYED, 0);
	}
	
	public long getLastAIRInstallerTime()
	{
		return mPrefs.getLong(Preferences.AIR_LAUNCH_INSTALLER, 0);
	}
	
	public long getLatestNotificationTime() {
		return mPrefs.getLong(Preferences.NOTIFICATION_LAST_TIMESTAMP, 0);
	}
	
	/**
	 * Get review prompt status
	 * 
	 * @return The stored review prompt status; 0 if none is stored.
	 */
	public int getReviewPromptStatus() {
		return mPrefs.getInt(REVIEW_PROMPTED, 0);
	}
	
	/**
	 * 
	 * 
	 * @return The preference for the Service hostname. This defaults to {@link #DEFAULT_SERVICE_HOSTNAME}. 
	 */
	public String getServiceHostname() {
		return mPrefs.getString(SERVICE_HOSTNAME_KEY, DEFAULT_SERVICE_HOSTNAME);
	}
	
	/**
	 * Gets the Service port.
	 * 
	 * @return The preference for the Service port. If none is stored or it isn't a number, 
	 * this defaults to 443 when SSL is enabled (the default) and to 80 otherwise.
	 */
	public int getServicePort() {
		// The default follows the stored SSL flag, which itself defaults to enabled. Example: SSL
		// on and no port stored gives 443; SSL off gives 80; a stored "8080" gives 8080 either
		// way.
		int defaultPort = mPrefs.getBoolean(Preferences.SERVICE_SSL_KEY, Preferences.DEFAULT_SERVICE_SSL_ENABLED) ? 
				Preferences.DEFAULT_SERVICE_PORT_HTTPS : Preferences.DEFAULT_SERVICE_PORT_HTTP;
		String strPort = mPrefs.getString(Preferences.SERVICE_PORT_KEY, "");
		int port = defaultPort;
		try {
			// A parse failure, including on the empty default string, falls back to the SSL-based
			// port.
			port = Integer.parseInt(strPort);
		} catch (Exception err) {
			port = defaultPort;
		}
		return port;
	}
	
	/**
	 * Gets the Service prefix.
	 * 
	 * @return The preference for the service prefix. This defaults to {@link #DEFAULT_SERVICE_PREFIX}.
	 */
	public String getServicePrefix() {
		return mPrefs.getString(SERVICE_PREFIX_KEY, DEFAULT_SERVICE_PREFIX);
	}
	
	/**
	 * Gets the {@link SharedPreferences} object. If you need to make more complicated 
	 * queries of the preferences, you should get the {@code SharedPreferences} then 
	 * use it directly.
	 * 
	 * @return The {@link SharedPreferences} object
	 */
	public final SharedPreferences getSharedPreferences() {
		return mPrefs;
	}
	
	public String getYoinkToken() {
		return mPrefs.getString(USER_YOINK_ACCESS_TOKEN, null);
	}
	
	public boolean isInitialized() {
		// Stays false until setAppInitialized(true) has been called.
		return mPrefs.getBoolean(APP_INITIALIZED, false);
	}
	
	public Boolean isSSL() {
		return mPrefs.getBoolean(SERVICE_SSL_KEY, DEFAULT_SERVICE_SSL_ENABLED);
	}
	
	/**
	 * Returns null both when no player is stored and when the stored JSON cannot be parsed, so a
	 * caller cannot tell the two cases apart.
	 */
	public Player loadPlayer() {
		Player p = null;
		
		String strPlayer = mPrefs.getString(USER_PLAYER_SCORES, null);
		if (strPlayer != null) {
			try {
				p = new Player(new PlayerObject(strPlayer));
			} catch (JSONException e) {
				p = null;
			}
		}
		
		return p;
	}
	
	public void savePlayer(Player player) {		
		// A null player, or one that PlayerObject cannot serialize, leaves the stored value
		// unchanged.
		if (player == null) { return; }
		
		PlayerObject p = null;
		
		try {
			p = new PlayerObject(player);
		} catch (JSONException e) {
			return;
		}
		
		Editor editor = mPrefs.edit();
		// loadPlayer reads this string back through PlayerObject.
		editor.putString(Preferences.USER_PLAYER_SCORES, p.toString());
		editor.commit();
	}
	
	public void setAIRLocalCache(String cache)
	{
		Editor editor = mPrefs.edit();
		editor.putString(Preferences.AIR_LOCAL_CACHE, cache);
		editor.commit();
	}
	
	public void setAppConfVersion(long version) {
		Editor editor = mPrefs.edit();
		editor.putLong(APP_CONF_VERSION, version);
		editor.commit();
	}
	
	public void setAppInitialized(boolean isInitialized) {
		Editor editor = mPrefs.edit();
		editor.putBoolean(APP_INITIALIZED, isInitialized);
		editor.commit();
	}
	
	public void setDeviceId(String deviceId) {
		Editor editor = mPrefs.edit();
		editor.putString(USER_DEVICE_ID, deviceId);
		editor.commit();
	}
	
	/**
	 * Read back by getGameTypePlayedLast, which returns 0 when nothing was stored.
	 */
	public void setGameTypePlayedLast(int gameType) {
		Editor editor = mPrefs.edit();
		editor.putInt(GAME_TYPE_LAST_PLAYED, gameType);
		editor.commit();
	}
	
	public void setLastAIRInstallerTime(long time)
	{
		Editor editor = mPrefs.edit();
		editor.putLong(Preferences.AIR_LAUNCH_INSTALLER, time);
		editor.commit();
	}
	
	public void setLatestNotificationTime(long timestamp) {
		Editor editor = mPrefs.edit();
		editor.putLong(Preferences.NOTIFICATION_LAST_TIMESTAMP, timestamp);
		editor.commit();
	}
	
	public void setReviewPromptStatus(int status) {
		Editor editor = mPrefs.edit();
		editor.putInt(REVIEW_PROMPTED, status);
		editor.commit();
	}
	
	public void setServiceHostname(String hostname) {
		Editor editor = mPrefs.edit();
		editor.putString(SERVICE_HOSTNAME_KEY, hostname);
		editor.commit();
	}
	
	public void setServicePort(int port) {
		Editor editor = mPrefs.edit();
		// stored as a string, since getServicePort reads it with getString
		editor.putString(SERVICE_PORT_KEY, String.valueOf(port));
		editor.commit();
	}
	
	public void setServicePrefix(String prefix) {
		Editor editor = mPrefs.edit();
		editor.putString(SERVICE_PREFIX_KEY, prefix);
		editor.commit();
	}
	
	public void setYoinkToken(String accessToken) {
		Editor editor = mPrefs.edit();
		editor.putString(USER_YOINK_ACCESS_TOKEN, accessToken);
		editor.commit();
	}
}
