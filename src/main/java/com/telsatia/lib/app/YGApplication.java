package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import com.telsatia.lib.R;
import com.telsatia.lib.database.ImageCache;
import com.telsatia.lib.database.YGDatabaseHelper;
import com.telsatia.lib.facebook.FBSession;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.HashMap;
import java.util.UUID;

/**
 * The <code>YGApplication</code> class is the application class of the project.
 * <p>
 * It provides lots of common function/services related to the application.
 */
public abstract class YGApplication extends Application {
	private static final String NO_DEVICE_ID = "n/a";

	public static final int LB_TYPE = 0;
	public static final int LB_TYPE_STRING = 1;
	public static final int LB_BUTTON = 2;
	public static final int LB_FEED_MY_RANK = 3;
	public static final int LB_FEED_G1 = 4;
	public static final int LB_BUTTON_IMG_DEFAULT = 5;
	public static final int LB_BUTTON_IMG_SELECTED = 6;
	public static final int LB_NAME = 7;

	public static final int REG_NONE = 0;
	public static final int REG_EMAIL = 1;
	public static final int REG_FB = 2;

	private static final String TOKEN_FB_REGISTERED = "|fb|";

	public static final String INFO_DEVICE_ID = "DeviceId";

	public static final String INFO_YOINK_ID = "YoinkId";
	public static final String INFO_YOINK_TOKEN = "YoinkToken";

	public static final String INFO_NICKNAME = "Nickname";

	public static final String ACTION_UPDATE_PLAYER_INFO = "com.telsatia.lib.intent.action.UPDATE_PLAYER_INFO";
	public static final String ACTION_REQUEST_PLAYER_INFO = "com.telsatia.lib.intent.action.REQUEST_PLAYER_INFO";
	/** Only the apps holding it, signed as this one, receive the player info */
	public static final String PERMISSION_PLAYER_INFO = "com.telsatia.lib.permission.PLAYER_INFO";

	String mAppVersion;
	protected Player mPlayer = null;
	protected HashMap<Integer, Player> mG1Players = new HashMap<Integer, Player>();
	protected Preferences mPrefs;

	private WSRequestFactory mRequestFactory;
	private String mDeviceId;
	private YGPlatformEventManager mmgrPFEvents = null;
	private YGBaseActivity mBaseActivity = null;
	private YGDatabaseHelper mDatabaseHelper = null;
	private SQLiteDatabase mdbWritable = null;
	private SQLiteDatabase mdbReadable = null;
	private ImageCache mImageCache;
	private int mImageCacheMaxSize = 2000000; // 2MB as default

	private boolean mLaunched = false;

	private static final int DEFAULT_REVIEW_PROMPT_INTERVAL = 4;

	private int mAppReviewPromptInterval = DEFAULT_REVIEW_PROMPT_INTERVAL;

	/**
	 * Gets the leader-board meta data table.
	 * <p>
	 * For every element in the array, the first number is the leader board type.
	 */
	abstract public int[][] getLeaderboardTypeMetaData();
	/**
	 * Must not exceed the number of rows returned by getLeaderboardTypeMetaData, or initPlayers
	 * indexes past the array.
	 */
	abstract public int getNumLeaderboardType();
	abstract public int getDefaultLeaderboardType();
	abstract public String getAppTag();
	abstract public String getAppName();
	abstract public Class<?> getLauncherActitityClass();
	abstract public int getAppId();
	abstract public String getAdMobId();
	abstract public int getDefaultAppConfigResId();
	abstract public int getDefaultLeaderboardResId();
	abstract public int getDefaultFeedsResId();

	public String getAppState(String key) {
		SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
		String value = null;

		// The key is escaped as an SQL literal. A null key becomes the tag "null" through
		// String.valueOf.
		String whereClause = "tag=" + DatabaseUtils.sqlEscapeString(String.valueOf(key));
		// Several rows can share a tag, so the newest modified row is the one read.
		Cursor c = db.query("app_data", null, whereClause, null, null, null, "modifieded_time DESC");
		if ( c != null) {
	    if (c.moveToFirst()) {
	    	value = c.getString(c.getColumnIndex("value"));
	    }
	    c.close();
		}

		return value;
	}

	public boolean isPaid()
	{
	    return false;
	}

	public void neverPromptAppReview() {
		mPrefs.setReviewPromptStatus(-1);
	}

	public void resetPromptAppReview() {
		mPrefs.setReviewPromptStatus(0);
	}

	public boolean shouldPromptAppReview() {
		int status = mPrefs.getReviewPromptStatus();

		if (status < 0)
			return false;
		else {
			// The counter advances and is saved on every call and wraps at the interval, so with
			// the default of 4 it runs 1, 2, 3, 0 and only every fourth call returns true. A
			// negative status, set by neverPromptAppReview, stops this for good.
			status = (status + 1) % mAppReviewPromptInterval;
			mPrefs.setReviewPromptStatus(status);
		}
		return status == 0 ? true : false;
	}

	public void setAppState(String key, String value) {
		setAppState(key, value, "text");
	}

	public void setAppState(String key, String value, String type) {
		SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

		String whereClause = "tag=" + DatabaseUtils.sqlEscapeString(String.valueOf(key));
		Cursor c = db.query("app_data", null, whereClause, null, null, null, "modifieded_time DESC");
		String oldValue = null;
		if ( c != null) {
	    if (c.moveToFirst()) {
	    	oldValue = c.getString(c.getColumnIndex("value"));
	    }
	    c.close();
		}

		long now = System.currentTimeMillis();
		ContentValues cvs = new ContentValues();
		// A new row is inserted only when no matching row gave a non-null value. Otherwise only
		// value and modified time change, on every row with this tag.
		if (oldValue == null) {
			cvs.put("tag",key);
			cvs.put("value", value);
			cvs.put("type", type);
			cvs.put("created_time", now);
			cvs.put("modifieded_time",now);

			db.insert("app_data", null, cvs);
		}
		else {
			cvs.put("value", value);
			cvs.put("modifieded_time",now);
			db.update("app_data", cvs, whereClause, null);
		}
	}

	/**
	 * Loads player stuff and initialize global rank 1 player objects
	 */
	private void initPlayers() {

		mPlayer = this.getPlayer();

		// With no stored token the player is unregistered, so listeners are asked to supply player
		// info.
		if (mPrefs.getYoinkToken() == null) {
			// Send message that notifies this player object is empty
			Intent requestPlayerInfoBroadcast = new Intent(ACTION_REQUEST_PLAYER_INFO);
			sendBroadcast(requestPlayerInfoBroadcast);
		}

		int leaderboardTypeCount = getNumLeaderboardType();
		int[][] lbTypes = getLeaderboardTypeMetaData();

		for (int i = 0; i < leaderboardTypeCount; i++) {
			Player tempPlayer = new Player();
			tempPlayer.setYoinkId(0);
			tempPlayer.setNickname("Nobody");
			tempPlayer.setFirstName("Unknown");
			tempPlayer.setLastName("Name");
			Score tempScore = new Score();
			tempScore.setYoinkId(0);
			tempScore.setScoreType(1);
			tempScore.setScore(0L);

			tempPlayer.setScore(tempScore);

			// Placeholder rank-1 players are keyed by the leaderboard type in column 0 of each
			// metadata row, not by the loop index.
			mG1Players.put(lbTypes[i][LB_TYPE], tempPlayer);
		}

	}

	public final String getAppVersion() {
	    if( mAppVersion == null ) {
	        String version = null;
	        PackageManager pm = this.getPackageManager();
            try {
                version = pm.getPackageInfo(this.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            if( version != null ) {
                int firstDot = version.indexOf(".");
                if( firstDot > 0 ) {
                    int secondDot = version.indexOf(".", firstDot+1);
                    if( secondDot > 0 ) {
                        int thirdDot = version.indexOf(".", secondDot + 1);
                        if( thirdDot > 0 ) {
                            mAppVersion = version.substring(0, thirdDot);
                        }
                    }
                }
                if( mAppVersion == null ) {
                    // at this point make sure we have something for version
                    mAppVersion = version;
                }
            }
	    }
	    return mAppVersion;
	}

	/**
	 * Gets a copy of the currently running base activity
	 *
	 * @return The currently running base activity
	 */
	public final YGBaseActivity getBaseActivity() {
		return mBaseActivity;
	}

	protected final YGDatabaseHelper getDatabaseHelper() {
		if (mDatabaseHelper == null) {
			mDatabaseHelper = new YGDatabaseHelper(this.getApplicationContext());
		}
		return mDatabaseHelper;
	}

	/**
	 * Gets the device Id of this Android-based device.
	 *
	 * @return The device Id
	 */
	public final String getUniqueDeviceId() {
		// Preferences are read on every call, so the first id stored, including a random UUID
		// fallback, is returned from then on. mPrefs must already be set.
		mDeviceId = mPrefs.getDeviceId();
		if (mDeviceId == null) {
			// Not stored yet, so obtain the device Id and persist it.
			TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			if (tMgr ==null) {
				// Thrown only when the telephony service itself is missing. A missing id from a
				// present service falls back to a UUID instead.
				throw new IllegalArgumentException("The given context cannot find the Telephony Manager");
			}
			mDeviceId = tMgr.getDeviceId();
			if (mDeviceId == null) {
				// for devices without telephony module e.g. android tablets
				mDeviceId = UUID.randomUUID().toString();
			}
			mPrefs.setDeviceId(mDeviceId);
		}
		return mDeviceId;
	}

	public FBSession getFBSession() {
		return FBSession.getInstance();
	}

	/**
	 * Gets Global Rank 1's player information.
	 *
	 * @return The player object or <code>null</code> if none has been set.
	 */
	public Player getGlobalRank1Player(int leaderboardType) {
		return mG1Players.get(leaderboardType);
	}

	/**
	 * Gets the platform event manager that onCreate creates
	 *
	 * @return The platform event manager
	 */
	public final YGPlatformEventManager getPFEventManager() {
		return mmgrPFEvents;
	}

	/**
	 * Gets the image cache of this application
	 *
	 * @return The image cache of this application
	 */
	public final ImageCache getImageCache() {
		return mImageCache;
	}

	public int getLastPlayedLeaderboardType() {
		if (mPrefs == null) {
			// getPreferences sets mPrefs as a side effect, so the read below uses it.
			if (this.getPreferences() == null) {
				return this.getDefaultLeaderboardType();
			}
		}

		int type = mPrefs.getGameTypePlayedLast();
		// Zero or a negative stored type counts as not played yet.
		if (type > 0) {
			return type;
		} else {
			return this.getDefaultLeaderboardType();
		}
	}

	/**
	 * Gets the phone number of this device.
	 *
	 * @return The phone number
	 */
	public final String getPhoneNumber() {
		TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tMgr ==null) {
			throw new IllegalArgumentException("The given context cannot find the Telephony Manager");
		}
		return tMgr.getLine1Number();
	}

	/**
	 * Gets the player object
	 *
	 * @return The player object
	 */
	public Player getPlayer() {
		// Loaded once and cached. When preferences hold no player, a placeholder named from the
		// general_you string is used.
		if (mPlayer == null) {
			mPlayer = mPrefs.loadPlayer();

			// If there is no player loaded from pref then create a dummy unregistered player.
			if (mPlayer == null) {
				mPlayer = new Player();
				mPlayer.setNickname(this.getString(R.string.general_you));
			}
		}
		return this.mPlayer;
	}

	/**
	 * Gets the Global Preference object for this application
	 *
	 * @return The Global Preference object for this application
	 */
	public final Preferences getPreferences() {
		if (mPrefs == null) {
			mPrefs = new Preferences(this);
		}
		return mPrefs;
	}

	public final SQLiteDatabase getReadableDatabase() {
		if (mDatabaseHelper == null) {
			mDatabaseHelper = new YGDatabaseHelper(this.getApplicationContext());
		}
		// The database handle is opened once and reused. getAppState and setAppState bypass these
		// cached handles and ask the helper, made on first use, directly.
		if (mdbReadable == null) {
			mdbReadable = mDatabaseHelper.getReadableDatabase();
		}
		return mdbReadable;
	}

	public WSRequestFactory getRequestFactory() {
		return this.mRequestFactory;
	}

	/**
	 * Gets the FB registration status
	 *
	 * @return - The registration status
	 */
	public int isRegisteredPlayer() {
		String token = mPrefs.getYoinkToken();

		if (token == null) {
			return REG_NONE;
		} else {
			// A token containing "|fb|" marks a Facebook registration. Any other non-null token
			// counts as email.
			if (token.contains(TOKEN_FB_REGISTERED)) {
				return REG_FB;
			} else {
				return REG_EMAIL;
			}
		}

	}

	public final SQLiteDatabase getWritableDatabase() {
		if (mDatabaseHelper == null) {
			mDatabaseHelper = new YGDatabaseHelper(this.getApplicationContext());
		}
		if (mdbWritable == null) {
			mdbWritable = mDatabaseHelper.getWritableDatabase();
		}
		return mdbWritable;
	}

	/**
	 * To check this application has been launched beyond the launcher activity.
	 *
	 * @return whether the application has been marked as launched
	 */
	public boolean isLaunched() {
		return mLaunched;
	}

	public void markLaunched() {
		mLaunched = true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.mRequestFactory = new WSRequestFactory(this);
		mRequestFactory.init();

		mImageCache = new ImageCache(this, "external_images", mImageCacheMaxSize);
		mImageCache.open();

		FBSession.createInstance(this);

		YGLogManager.createInstance(this);

		// create the platform event manager but do not set any default handlers here.
		mmgrPFEvents = new YGPlatformEventManager();

		// Runs last and reads mPrefs directly, so mPrefs must be set by this point.
		initPlayers();

	}

	@Override
	public void onLowMemory() {
	  super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (mDatabaseHelper !=null) {
			mDatabaseHelper.close();
		}

		if (mmgrPFEvents != null) {
			mmgrPFEvents = null;
		}
	}

	/**
	 * Shows the about dialog
	 *
	 * @param context - The context
	 */
	public void showAbout(Context context) {
		PackageManager pm = this.getPackageManager();
		String appVer ="";
		try {
			// Shows the full versionName, not the shortened getAppVersion form. It stays empty if
			// the package lookup fails.
			appVer = pm.getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			//Unknown error. Do nothing. Next
		}

		String appName = this.getAppName() +" Ver." + appVer;

		String aboutMsg = getResources().getString(R.string.app_copyright);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(appName);
		builder.setMessage(aboutMsg);
		builder.create();
		builder.show();
	}

	/**
	 * Sets the current base activity
	 *
	 * @param activity The base activity
	 */
	public void setBaseActivity(YGBaseActivity activity) {
		// Null is rejected, so this method can replace the current activity but never clear it.
		if (activity == null) {
			throw new IllegalArgumentException("The argument 'activity' cannot be null");
		}
		mBaseActivity = activity;
	}

}
