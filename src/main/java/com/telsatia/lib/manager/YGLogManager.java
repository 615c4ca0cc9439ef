package com.telsatia.lib.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.database.AppLogCachedMetaData.AppLogCachedTableMetaData;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log manager
 * 
 */
public class YGLogManager implements WSRequest.IWSRequestCallback {
	/**
	 * Check for cached logs
	 */
	private static final int STAY_CHECK_INTERVAL = 30;

	/**
	 * Where clause for ID column
	 */
	private static final String WHERE_COLUMN = "_id=";

	/**
	 * Log manager singleton
	 */
	private static YGLogManager mInstance = null;

	/**
	 * The application
	 */
	private YGApplication mApplication;

	/**
	 * Database
	 */
	private SQLiteDatabase mDatabase = null;

	/**
	 * The lock object
	 */
	private Object mLock = new Object();

	/**
	 * Request queue offline; its requests answer on the threads that posted them
	 */
	private ConcurrentHashMap<WSRequest, Long> mRequestQueue = new ConcurrentHashMap<WSRequest, Long>();

	/**
	 * The requests that the current thread posted and that have not answered yet
	 */
	private ThreadLocal<Integer> mOpenRequests = new ThreadLocal<Integer>();

	/**
	 * 
	 * AddLogTask
	 * 
	 */
	private class AddLogTask extends Thread {
		/**
		 * The message
		 */
		private String mMessage;

		/**
		 * The log creation time
		 */
		private long mTime;

		/**
		 * The tag
		 */
		private String mTag;

		/**
		 * Constructor
		 * 
		 * @param tag
		 *            The tag
		 * @param message
		 *            The message
		 * @param time
		 *            The log creation time
		 */
		public AddLogTask(String tag, String message, long time) {
			this.mTag = tag;
			this.mMessage = message;
			this.mTime = time;

		}

		@Override
		public void run() {
			// Runs on its own thread, so addLog returns before the insert. The stored time is the
			// one given to addLog, not when this thread gets to run.
			saveLog(this.mTag, this.mMessage, this.mTime);
		}

	}

	/**
	 * 
	 * PostCachedLogsTask
	 * 
	 */
	private class PostCachedLogsTask extends Thread {
		@Override
		public void run() {
			// prepare() must run before anything on this thread creates a Handler. loop() then
			// keeps the thread serving its message queue after the submit pass, until the last
			// of its requests has answered.
			Looper.prepare();
			submitCachedLogs();
			countOpenRequests(0);
			Looper.loop();
		}
	}

	/**
	 * 
	 * PostLogsTask
	 * 
	 */
	private class PostLogsTask extends Thread {
		@Override
		public void run() {
			// Same looper setup as PostCachedLogsTask.
			Looper.prepare();
			submitLogs();
			countOpenRequests(0);
			Looper.loop();
		}
	}

	/**
	 * Constructor
	 * 
	 * @param application
	 *            The application
	 */
	public YGLogManager(YGApplication application) {
		super();

		if (application == null) {
			throw new IllegalArgumentException(
					"The argument 'context' cannot be null");
		}

		this.mApplication = application;

		this.mDatabase = this.mApplication.getWritableDatabase();

		// Rows left at status 1 (processing) are set back to 0 first. submitCachedLogs skips
		// status 1, so without this, rows that were in flight when the last process ended would
		// never be sent again.
		resetStatusInCaches();

		(new PostCachedLogsTask()).start();

	}

	/**
	 * Create the singleton instance
	 * 
	 * @param application
	 *            The application
	 */
	static public void createInstance(YGApplication application) {
		// Replaces any earlier instance. getInstance returns null until this has run.
		mInstance = new YGLogManager(application);
	}

	/**
	 * Get the singleton instance
	 * 
	 * @return The singleton instance
	 */
	static public YGLogManager getInstance() {
		return mInstance;
	}

	/**
	 * Post logs error callback
	 * 
	 * @param id
	 *            The internal log ID
	 */
	private void onErrorSubmitLogs(long id) {
		synchronized (this.mLock) {
			String where = WHERE_COLUMN + id;

			// Update log status to error
			ContentValues values = new ContentValues();
			// Status -1 marks a failed post. submitCachedLogs picks the row up again, since it
			// only skips status 1.
			values.put("status", AppLogCachedTableMetaData.STATUS_FAILED);
			this.mDatabase.update("app_log_cached", values,
					where, null);
		}
	}

	/**
	 * Post logs success callback
	 * 
	 * @param id
	 *            The internal log ID
	 */
	private void onSuccessSubmitLogs(long id) {
		// A successful post removes the cached row for good.
		synchronized (this.mLock) {
			String where = WHERE_COLUMN + id;

			// Just remove this log
			this.mDatabase.delete("app_log_cached", where,
					null);
		}
	}

	/**
	 * Reset status of logs left in processing back to waiting
	 */
	private void resetStatusInCaches() {
		synchronized (this.mLock) {
			String where = "status=1";

			ContentValues values = new ContentValues();
			values.put("status", AppLogCachedTableMetaData.STATUS_NONE);

			this.mDatabase.update("app_log_cached", values,
					where, null);
		}
	}

	/**
	 * Save new log
	 * 
	 * @param tag
	 *            The tag
	 * @param message
	 *            The message
	 * @return Internal log ID
	 */
	private long saveLog(String tag, String message) {
		return saveLog(tag, message, System.currentTimeMillis());
	}

	/**
	 * Save new log
	 * 
	 * @param tag
	 *            The tag
	 * @param message
	 *            The message
	 * @param time
	 *            The log creation time
	 * @return Internal log ID
	 */
	private long saveLog(String tag, String message, long time) {
		// Only the insert needs the lock. insert returns -1 if the row could not be written.
		ContentValues values = new ContentValues();
		values.put("tag", tag);
		values.put("value", message);
		values.put("created_time", time);

		synchronized (this.mLock) {
			// Insert to database
			return this.mDatabase.insert("app_log", null,
					values);
		}
	}

	/**
	 * Submit all cached logs
	 */
	private void submitCachedLogs() {
		long id;
		String where;

		// Each cached row holds one JSON batch and becomes its own request, oldest first. Rows at
		// 0 and -1 are sent; rows at 1 are already in flight.
		synchronized (this.mLock) {
			// Get logs which are not being posted
			Cursor cursor = this.mDatabase.query(
					"app_log_cached", null, "status!=1", null, null,
					null, "created_time");

			if (cursor == null) {
				return;
			}

			if (cursor.moveToFirst()) {
				WSRequestFactory factory = this.mApplication
						.getRequestFactory();

				// Get application ID
				int appId = this.mApplication.getAppId();

				// 0 is sent when there is no player.
				int yoinkerId = 0;
				// Get yoinker ID
				Player player = this.mApplication.getPlayer();
				if (player != null) {
					yoinkerId = player.getYoinkId();
				}

				do {
					// Get internal log ID
					id = cursor.getLong(cursor
							.getColumnIndex("_id"));

					// Create WS request
					WSRequest request = factory.createPostLogsRequest(this,
							appId, yoinkerId,
							cursor.getString(cursor
									.getColumnIndex("json")));

					if (request != null) {
						// Update status to processing
						where = WHERE_COLUMN + id;
						// The row is marked 1 before submit, so another pass does not post it
						// again while this request is open.
						ContentValues values = new ContentValues();
						values.put("status", AppLogCachedTableMetaData.STATUS_SUBMITTED);

						this.mDatabase.update(
								"app_log_cached", values,
								where, null);

						// Add to request queue
						this.mRequestQueue.put(request, id);

						// Submit
						request.submit();
						countOpenRequests(1);
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		}
	}

	/**
	 * Submit all logs
	 */
	private void submitLogs() {
		// Collects every row of app_log into one JSON array, stores it in app_log_cached as a
		// single row, deletes the originals, then posts it.
		synchronized (this.mLock) {
			// Grows as "_id=3 OR _id=7". It is non-null exactly when jsonArray has entries, which
			// the delete below relies on.
			StringBuilder where = null;
			long createdTime, id;
			String message, tag;
			// Get all saved logs
			Cursor cursor = this.mDatabase.query("app_log",
					null, null, null, null, null, "created_time");

			if (cursor == null) {
				return;
			}

			// Prefix for all tags
			String prefix = "nom." + this.mApplication.getAppTag() + ".platform.";

			JSONArray jsonArray = new JSONArray();
			JSONObject json;
			HashMap<Long, Long> map = new HashMap<Long, Long>();
			if (cursor.moveToFirst()) {
				do {
					// Get internal log ID
					id = cursor.getLong(cursor
							.getColumnIndex("_id"));

					// Get tag
					tag = cursor.getString(cursor
							.getColumnIndex("tag"));

					// Get message
					message = cursor.getString(cursor
							.getColumnIndex("value"));

					// Get created time
					createdTime = cursor.getLong(cursor
							.getColumnIndex("created_time"));

					// Create JSON object
					json = new JSONObject();
					try {
						// Create JSON
						json.put("tag", prefix + tag);
						json.put("value", message);
						// Milliseconds to whole seconds, e.g. 1500000000999 becomes 1500000000.
						// The int cast holds values up to 2147483647.
						json.put("created_time", (int) (createdTime / 1000));

						// Add to JSON array
						jsonArray.put(json);
					} catch (JSONException e) {
						// A row that fails to serialize is skipped and left out of the delete
						// clause, so it stays in app_log. continue still reaches moveToNext.
						continue;
					}

					// Remove logs which submited
					if (where == null) {
						where = new StringBuilder(WHERE_COLUMN + id);
					} else {
						where.append(" OR " + WHERE_COLUMN + id);
					}

				} while (cursor.moveToNext());
			}

			cursor.close();

			// Create WS request
			WSRequest request = null;
			WSRequestFactory factory = this.mApplication.getRequestFactory();

			int appId = this.mApplication.getAppId();
			int yoinkerId = 0;
			Player player = this.mApplication.getPlayer();
			if (player != null) {
				yoinkerId = player.getYoinkId();
			}

			// Nothing is written or deleted when no row serialized or no request could be made.
			// The logs then stay in app_log for the next call.
			if (jsonArray.length() > 0) {
				request = factory.createPostLogsRequest(this, appId, yoinkerId,
						jsonArray.toString());

				if (request != null) {

					// Add to cached logs
					ContentValues values = new ContentValues();
					long created = System.currentTimeMillis();
					values.put("json", jsonArray.toString());
					// Status 1 keeps the cached pass started by postLogs from posting this batch a
					// second time.
					values.put("status", AppLogCachedTableMetaData.STATUS_SUBMITTED);
					values.put("created_time", created);
					id = this.mDatabase.insert(
							"app_log_cached", null, values);

					// Delete from logs
					this.mDatabase.delete("app_log",
							where.toString(), null);

					// Add to request queue
					this.mRequestQueue.put(request, id);

					// Submit
					request.submit();
					countOpenRequests(1);
				}
			}

		}
	}

	/**
	 * Changes the count of the current thread's open requests, and quits the thread's Looper
	 * once none is left.
	 */
	private void countOpenRequests(int change) {
		Integer open = this.mOpenRequests.get();
		int count = ((open != null) ? open.intValue() : 0) + change;
		this.mOpenRequests.set(count);
		if (count <= 0) {
			Looper.myLooper().quit();
		}
	}

	/**
	 * Add new log (Asynchronous)
	 * 
	 * @param tag
	 *            The tag
	 * @param message
	 *            The message
	 * @param time
	 *            The log creation time
	 */
	public void addLog(String tag, String message, long time) {
		(new AddLogTask(tag, message, time)).start();
	}

	/**
	 * Cancel current requests
	 */
	public void cleanup() {
		// Cancels every request still queued. Entries leave the map only through the callbacks
		// below.
		if (this.mRequestQueue != null) {
			for (WSRequest request : this.mRequestQueue.keySet()) {
				if (request != null) {
					request.cancel();
				}
			}
		}

	}

	/**
	 * Post all saved logs to server (Asynchronous)
	 */
	public void postLogs() {
		(new PostLogsTask()).start();
		(new PostCachedLogsTask()).start();
	}

	@Override
	public void receivedError(WSRequest request) {
		// Get log ID
		Long queuedId = this.mRequestQueue.get(request);

		if (queuedId != null) {
			long id = queuedId.longValue();

			// Only positive row ids are acted on, and insert returns -1 when it fails.
			if (id > 0) {
				// Call error callback
				onErrorSubmitLogs(id);

				// Remove these logs from in memory request queue
				this.mRequestQueue.remove(request);
			}
		}

		countOpenRequests(-1);
	}

	@Override
	public void receivedResponse(WSRequest request) {
		// Get log ID
		Long queuedId = this.mRequestQueue.get(request);

		if (queuedId != null) {
			long id = queuedId.longValue();

			// Same id rule as receivedError.
			if (id > 0) {
				// Call success callback
				onSuccessSubmitLogs(id);

				// Remove these logs from in memory request queue
				this.mRequestQueue.remove(request);
			}
		}

		countOpenRequests(-1);
	}

}
