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
import com.telsatia.lib.database.LeaderboardScoreMetaData.LeaderboardScoreTableMetaData;

/**
 * Content provider over the leaderboard_scores table. It uses the database opened by
 * YGApplication, so getContext() must return that application or the casts throw
 * ClassCastException.
 */
public class LeaderboardScoreDataProvider extends ContentProvider {
	private static final UriMatcher sUriMatcher;

	/*
	 * Constants used by the Uri matcher to choose an action based on the
	 * pattern of the incoming URI
	 */
	// The incoming URI matches the leaderboard score collection pattern
	private static final int INCOMING_LEADERBOARD_SCORE_COLLECTION_URI_INDICATOR = 1;

	// The incoming URI matches the single leaderboard score pattern
	private static final int INCOMING_SINGLE_LEADERBOARD_SCORE_URI_INDICATOR = 2;

	/**
	 * A block that instantiates and sets static objects
	 */
	static {

		/*
		 * Creates and initializes the URI matcher
		 */
		// Create a new instance
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		sUriMatcher.addURI(
				LeaderboardScoreMetaData.AUTHORITY,
				"leaderboard_scores",
				INCOMING_LEADERBOARD_SCORE_COLLECTION_URI_INDICATOR);

		sUriMatcher.addURI(
				LeaderboardScoreMetaData.AUTHORITY,
				"leaderboard_scores/#",
				INCOMING_SINGLE_LEADERBOARD_SCORE_URI_INDICATOR);
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Opens the database object in "write" mode.
		YGApplication application = (YGApplication)getContext();
		// Each call fetches the database from the application; the provider holds no helper of its
		// own.
		SQLiteDatabase db = application.getWritableDatabase();
		String finalWhere;

		int count;

		// Does the delete based on the incoming URI pattern.
		switch (sUriMatcher.match(uri)) {

		// If the incoming pattern matches the collection pattern, does a delete
		// based on the incoming "where" columns and arguments.
		case INCOMING_LEADERBOARD_SCORE_COLLECTION_URI_INDICATOR:
			count = db.delete(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME, where, whereArgs);
			break;

		case INCOMING_SINGLE_LEADERBOARD_SCORE_URI_INDICATOR:
			// Segment 0 is "leaderboard_scores" and segment 1 is the numeric row id.
			String rowId = uri.getPathSegments().get(1);

			// The URI id and any caller clause are joined by AND, e.g. "_id=5 AND (score < 100)".
			// whereArgs still bind to placeholders in the caller's clause.
			finalWhere = LeaderboardScoreMetaData.LeaderboardScoreTableMetaData._ID + "=" + rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

			count = db.delete(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME, finalWhere, whereArgs);
			break;

		default:
			// If the URI pattern doesn't match any permitted patterns, throws an exception.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		/*
		 * Gets a handle to the content resolver object for the current context, and notifies it
		 * that the incoming URI changed. The object passes this along to the resolver framework,
		 * and observers that have registered themselves for the provider are notified.
		 */
		getContext().getContentResolver().notifyChange(uri, null);

		// Returns the number of rows deleted.
		return count;
	}

	@Override
	public String getType(Uri uri) {
		/**
		 * Chooses the MIME type based on the incoming URI pattern
		 */
		switch (sUriMatcher.match(uri)) {
		// If the pattern is for the collection, returns the general content type.
		case INCOMING_LEADERBOARD_SCORE_COLLECTION_URI_INDICATOR:
			return LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.CONTENT_TYPE;

			// If the pattern is for a single score, returns the item content type.
		case INCOMING_SINGLE_LEADERBOARD_SCORE_URI_INDICATOR:
			return LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.CONTENT_ITEM_TYPE;

		default:
			// If the URI pattern doesn't match any permitted patterns, throws an exception.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Validates the incoming URI. Only the full provider URI is allowed for inserts.
		if (sUriMatcher.match(uri) != INCOMING_LEADERBOARD_SCORE_COLLECTION_URI_INDICATOR) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no timestamp value, then sets the timestamp.
		if (values.containsKey(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.CREATED_TIME) == false) {
			Long now = Long.valueOf(System.currentTimeMillis());

			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.CREATED_TIME, now);
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.MODIFIED_TIME, now);
		} else {
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.MODIFIED_TIME, values.getAsLong(LeaderboardScoreTableMetaData.CREATED_TIME));
		}

		// Opens the database object in "write" mode.
		YGApplication application = (YGApplication)getContext();
		SQLiteDatabase db = application.getWritableDatabase();

		// Performs the insert and returns the ID of the new row.
		long rowId = db.insert(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME, null, values);

		// If the insert succeeded, the row ID exists.
		if (rowId > 0) {
			
			// Creates a URI with the new row ID appended to it.
			Uri insertedScoreUri = ContentUris.withAppendedId(LeaderboardScoreTableMetaData.CONTENT_URI, rowId);

			// Notifies observers registered against this provider that the data changed.
			getContext().getContentResolver().notifyChange(insertedScoreUri, null);
			return insertedScoreUri;
		}

		// If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		// No setup is needed because the database is obtained through the application on every
		// call.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case INCOMING_LEADERBOARD_SCORE_COLLECTION_URI_INDICATOR:

			qb.setTables(LeaderboardScoreTableMetaData.TABLE_NAME);

			// A null projection map passes the caller's column names through unchanged.
			qb.setProjectionMap(null);
			break;

		case INCOMING_SINGLE_LEADERBOARD_SCORE_URI_INDICATOR:
			qb.setTables(LeaderboardScoreTableMetaData.TABLE_NAME);

			qb.setProjectionMap(null);

			// The numeric id is added as an extra WHERE term and ANDed with any selection.
			qb.appendWhere(LeaderboardScoreTableMetaData._ID + "=" + uri.getPathSegments().get(1));
			break;

		default:
			// If the URI doesn't match any of the known patterns, throw an exception.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified, uses the default
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			// The default order is by score, highest first.
			orderBy = LeaderboardScoreTableMetaData.DEFAULT_SORT_ORDER;
		} else {
			// otherwise, uses the incoming sort order
			orderBy = sortOrder;
		}

		YGApplication application = (YGApplication)getContext();
		SQLiteDatabase db = application.getReadableDatabase();

		Cursor c = qb.query(db, // The database to query
				projection, // The columns to return from the query
				selection, // The columns for the where clause
				selectionArgs, // The values for the where clause
				null, // don't group the rows
				null, // don't filter by row groups
				orderBy // The sort order
				);
		// Tells the Cursor what URI to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		// Opens the database object in "write" mode.
		YGApplication application = (YGApplication)getContext();
		SQLiteDatabase db = application.getWritableDatabase();

		String rowId;
		int count;

		// Does the update based on the incoming URI pattern
		switch (sUriMatcher.match(uri)) {

		// If the incoming URI matches the collection pattern, does the update based on
		// the incoming criteria.
		case INCOMING_LEADERBOARD_SCORE_COLLECTION_URI_INDICATOR:

			// Does the update and returns the number of rows updated.
			count = db.update(
					LeaderboardScoreTableMetaData.TABLE_NAME, // The database table name.
					values, // A map of column names and new values to use.
					where, // The where clause column names.
					whereArgs // The where clause column values to select on.
					);
			break;

			// If the incoming URI matches a single score ID, does the update based on the
			// incoming data, but modifies the where clause to restrict it to the particular ID.
		case INCOMING_SINGLE_LEADERBOARD_SCORE_URI_INDICATOR:
			// From the incoming URI, get the row ID
			rowId = uri.getPathSegments().get(1);

			/*
			 * Starts creating the final WHERE clause by restricting it to the incoming
			 * row ID.
			 */
			final String finalWhere = LeaderboardScoreTableMetaData._ID + "=" + rowId
			// If there were additional selection criteria, append them to the final
			// WHERE clause
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

			// Does the update and returns the number of rows updated.
			count = db.update(
					LeaderboardScoreTableMetaData.TABLE_NAME, // The database table name.
					values, // A map of column names, and the values to use.
					finalWhere, // The final WHERE clause to use
									// placeholders for whereArgs
					whereArgs // The where clause column values to select on, or
								// null if the values are in the where argument.
					);
			break;

		default:
			// If the incoming pattern is invalid, throws an exception.
			throw new IllegalArgumentException("Unknown URI " + uri);

		}

		/*
		 * Gets a handle to the content resolver object for the current context,
		 * and notifies it that the incoming URI changed. The object passes this
		 * along to the resolver framework, and observers that have registered
		 * themselves for the provider are notified.
		 */
		getContext().getContentResolver().notifyChange(uri, null);

		// Returns the number of rows updated.
		return count;
	}
}
