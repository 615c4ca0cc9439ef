/*
 * Exposes the feeds table through a ContentProvider. A static UriMatcher sorts incoming URIs into
 * the whole collection (feeds) or one row (feeds/<id>), and each method branches on that result,
 * throwing IllegalArgumentException for anything else. The database comes from casting
 * getContext() to YGApplication, so the application object must be of that type. Writes notify the
 * content resolver, and queries register their cursor for the requested URI, so observers reload
 * after changes.
 */
package com.telsatia.lib.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.database.FeedMetaData.FeedTableMetaData;

public class FeedDataProvider extends ContentProvider {

	private static final UriMatcher sUriMatcher;
	private static final int INCOMING_FEED_COLLECTION_URI_INDICATOR = 1;
	private static final int INCOMING_SINGLE_FEED_URI_INDICATOR = 2;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(FeedMetaData.AUTHORITY, "feeds", INCOMING_FEED_COLLECTION_URI_INDICATOR);
		// # matches only a numeric segment, so feeds/12 gives the single-row code and feeds/abc
		// falls to each switch's default branch.
		sUriMatcher.addURI(FeedMetaData.AUTHORITY, "feeds/#", INCOMING_SINGLE_FEED_URI_INDICATOR);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = ((YGApplication) getContext()).getWritableDatabase();

		int count;

		switch (sUriMatcher.match(uri)) {
		case INCOMING_FEED_COLLECTION_URI_INDICATOR:
			count = db.delete(FeedTableMetaData.TABLE_NAME, where, whereArgs);
			break;
		case INCOMING_SINGLE_FEED_URI_INDICATOR:
			String rowId = uri.getPathSegments().get(1);
			// The caller's clause is ANDed in parentheses, so an OR in it cannot reach other rows;
			// where "type=?" becomes "_id=12 AND (type=?)".
			count = db.delete(FeedTableMetaData.TABLE_NAME, FeedTableMetaData._ID + "=" + rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case INCOMING_FEED_COLLECTION_URI_INDICATOR:
			return FeedTableMetaData.CONTENT_TYPE;

		case INCOMING_SINGLE_FEED_URI_INDICATOR:
			return FeedTableMetaData.CONTENT_ITEM_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sUriMatcher.match(uri) != INCOMING_FEED_COLLECTION_URI_INDICATOR) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Without CREATED_TIME both timestamps get the current time; with it, MODIFIED_TIME is
		// overwritten to equal it. Either way the caller's ContentValues object is changed.
		if (values.containsKey(FeedTableMetaData.CREATED_TIME) == false) {
			Long now = Long.valueOf(System.currentTimeMillis());
			values.put(FeedTableMetaData.CREATED_TIME, now);
			values.put(FeedTableMetaData.MODIFIED_TIME, now);
		} else {
			values.put(FeedTableMetaData.MODIFIED_TIME, values.getAsLong(FeedTableMetaData.CREATED_TIME));
		}

		SQLiteDatabase db = ((YGApplication) getContext()).getWritableDatabase();

		long rowId = db.insert(FeedTableMetaData.TABLE_NAME, null, values);

		// insert returns -1 on failure; a positive id becomes the item URI feeds/<id>, and
		// observers of that URI are notified.
		if (rowId > 0) {
			Uri insertedFeedUri = ContentUris.withAppendedId(FeedTableMetaData.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(insertedFeedUri, null);

			return insertedFeedUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		String finalSortOrder;

		switch (sUriMatcher.match(uri)) {
		case INCOMING_FEED_COLLECTION_URI_INDICATOR:
			queryBuilder.setTables(FeedTableMetaData.TABLE_NAME);
			// A null projection map passes column names through unchanged.
			queryBuilder.setProjectionMap(null);
			break;
		case INCOMING_SINGLE_FEED_URI_INDICATOR:
			queryBuilder.setTables(FeedTableMetaData.TABLE_NAME);
			queryBuilder.setProjectionMap(null);
			// The builder ANDs this id condition with the caller's selection.
			queryBuilder.appendWhere(FeedTableMetaData._ID + "=" + uri.getPathSegments().get(1));
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A null or empty sort order falls back to newest server time first.
		if (TextUtils.isEmpty(sortOrder)) {
			finalSortOrder = FeedTableMetaData.DEFAULT_SORT_ORDER;
		} else {
			finalSortOrder = sortOrder;
		}

		SQLiteDatabase db = ((YGApplication) getContext()).getReadableDatabase();

		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, finalSortOrder);
		// Ties the cursor to uri so notifyChange from insert, update or delete lets holders
		// requery.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = ((YGApplication) getContext()).getWritableDatabase();

		int count;

		switch (sUriMatcher.match(uri)) {
		case INCOMING_FEED_COLLECTION_URI_INDICATOR:
			count = db.update(FeedTableMetaData.TABLE_NAME, values, where, whereArgs);
			break;

		case INCOMING_SINGLE_FEED_URI_INDICATOR:
			String rowId = uri.getPathSegments().get(1);

			// Same id-plus-where composition as delete.
			count = db.update(FeedTableMetaData.TABLE_NAME, values, FeedTableMetaData._ID + "=" + rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}
}
