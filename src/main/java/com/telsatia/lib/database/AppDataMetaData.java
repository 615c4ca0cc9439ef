/*
 * Holds the constants that describe the app_data table: its content URI, MIME types for a row set
 * and for a single row, default ordering, column names, and the SQL to create and drop it. All
 * members are static, and both classes have private constructors so they are never instantiated.
 */
package com.telsatia.lib.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class AppDataMetaData {

	public static final String AUTHORITY = "com.telsatia.provider.AppDataProvider";

	private AppDataMetaData() {

	}

	public static final class AppDataTableMetaData implements BaseColumns {

		private AppDataTableMetaData() {

		}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/app_data");

		public static final String CONTENT_TYPE = "vnd.yoinkgames.cursor.dir/vnd.yoinkgames.yg-app-data";
		public static final String CONTENT_ITEM_TYPE = "vnd.yoinkgames.cursor.item/vnd.yoinkgames.yg-app-data";
		/**
		 * Sorts by last modification, newest first; the string must match MODIFIED_TIME's column
		 * name exactly.
		 */
		public static final String DEFAULT_SORT_ORDER = "modifieded_time DESC";

		public static final String TABLE_NAME = "app_data";

		public static final String CREATED_TIME = "created_time";
		public static final String MODIFIED_TIME = "modifieded_time";
		public static final String TAG = "tag";
		public static final String VALUE = "value";
		public static final String TYPE = "type";

		/**
		 * _ID comes from BaseColumns, so the primary key column is named _id, which Android cursor
		 * adapters expect.
		 */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE "
				+ TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY,"
				+ CREATED_TIME + " LONG," + MODIFIED_TIME + " LONG," + TAG
				+ " TEXT," + VALUE + " TEXT," + TYPE + " TEXT);";

		public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;
	}
}
