package com.telsatia.lib.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.database.FeedMetaData.FeedTableMetaData;
import com.telsatia.lib.model.Feed;

import java.util.ArrayList;

/**
 * A service for update new cache. It deletes old cache and add new cache.
 * 
 * @see YGApplication
 * @see Feed
 */
public class FeedCacheUpdateService extends Thread {

	/**
	 * This indicates success for updating cache. To get it, set a handler to
	 * the constructor, whose the instance will be passed as the argument of
	 * handleMessage(Message message), and then check Message.what
	 */
	public static final int CACHE_UPDATE_SUCCESS = 0;

	/**
	 * This indicates failure for updating cache. To get it, set a handler to
	 * the constructor, whose the instance will be passed as the argument of
	 * handleMessage(Message message), and then check Message.what
	 * 
	 */
	public static final int CACHE_UPDATE_FAIL = -1;

	private ArrayList<Feed> mFeeds = null;
	private SQLiteDatabase mDatabase = null;
	/**
	 * This may be null. Then the result of run() is not reported anywhere.
	 */
	private Handler mHandlerOnListenerThread = null;

	/**
	 * Construct.
	 * 
	 * @param application
	 *            An application instance
	 * @param handler
	 *            A handler instance for execute message on the listener
	 *            thread, can be null
	 * @param feeds
	 *            New feeds
	 */
	public FeedCacheUpdateService(YGApplication application, Handler handler, ArrayList<Feed> feeds) {
		// Only application is checked. A null feeds list throws inside run(), where it is caught
		// and reported as CACHE_UPDATE_FAIL.
		if (application == null) {
			throw new IllegalArgumentException("'application' must not null.");
		}

		mFeeds = feeds;
		mDatabase = application.getWritableDatabase();
		mHandlerOnListenerThread = handler;
	}

	/**
	 * Inserts every feed and returns the number of rows inserted, or -1 at the first insert that
	 * fails. An empty list returns 0, which run() reports as success.
	 */
	private int addCache() {
		int count = 0;
		ContentValues contentValues = new ContentValues();

		for (Feed feed : mFeeds) {
			contentValues.clear();
			contentValues.put(FeedTableMetaData.FEED_ID, feed.getId());
			contentValues.put(FeedTableMetaData.TYPE, feed.getFeedAction());
			contentValues.put(FeedTableMetaData.MESSAGE, feed.getMessage());
			contentValues.put(FeedTableMetaData.PHOTO_URL, feed.getPhotoUrl());
			contentValues.put(FeedTableMetaData.CREATED_TIME, feed.getCreatedTime());
			contentValues.put(FeedTableMetaData.MODIFIED_TIME, feed.getModifiedTime());
			contentValues.put(FeedTableMetaData.SERVER_TIME, feed.getFeededTime());
			contentValues.put(FeedTableMetaData.PARAMS, feed.getFeedActionParams());

			long rowId = mDatabase.insert(FeedTableMetaData.TABLE_NAME, null, contentValues);

			// SQLiteDatabase.insert returns -1 on failure.
			if (rowId > 0) {
				count++;
			} else {
				return -1;
			}
		}

		return count;
	}

	private int deleteCache() {
		return mDatabase.delete(FeedTableMetaData.TABLE_NAME, null, null);
	}

	private void onErrorUpdateCache() {
		if (mHandlerOnListenerThread == null) {
			return;
		}

		try {
			// Only what carries the result, and obj is always null. Any exception from sending is
			// swallowed.
			Message message = new Message();
			message.what = CACHE_UPDATE_FAIL;
			message.obj = null;

			mHandlerOnListenerThread.sendMessage(message);
		} catch (Exception ex) {
		}
	}

	private void onSuccessUpdateCache() {
		if (mHandlerOnListenerThread == null) {
			return;
		}

		try {
			Message message = new Message();
			message.what = CACHE_UPDATE_SUCCESS;
			message.obj = null;

			mHandlerOnListenerThread.sendMessage(message);
		} catch (Exception ex) {
		}
	}

	@Override
	public void run() {
		// Delete and insert share one transaction, so an exception or a failed insert rolls back
		// the delete as well and the old cache stays.
		int result = -1;
		mDatabase.beginTransaction();

		try {
			deleteCache();
			result = addCache();
			if (result >= 0)
				mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			result = -1;
		} finally {
			mDatabase.endTransaction();
		}

		// The result is reported only after endTransaction, on the handler's thread.
		if (result < 0) {
			onErrorUpdateCache();
		} else {
			onSuccessUpdateCache();
		}
	}
}
