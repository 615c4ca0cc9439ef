/*
 * Describes the app_log table of tag/value pairs with a creation time: its content URI, MIME
 * types, sort order and create/drop SQL.
 */
package com.telsatia.lib.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class AppLogMetaData {
	
	public static final String AUTHORITY = "com.telsatia.provider.AppLogProvider";

	private AppLogMetaData() {}

	public static final class AppLogTableMetaData implements BaseColumns {

		private AppLogTableMetaData() {}

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/app_log");

		public static final String CONTENT_TYPE = "vnd.yoinkgames.cursor.dir/vnd.yoinkgames.yg-app-log";
		public static final String CONTENT_ITEM_TYPE = "vnd.yoinkgames.cursor.item/vnd.yoinkgames.yg-app-log";
		/**
		 * No direction is given, so SQLite sorts ascending, oldest entry first.
		 */
		public static final String DEFAULT_SORT_ORDER = "created_time";

		public static final String TABLE_NAME = "app_log";

		public static final String CREATED_TIME = "created_time";
		public static final String TAG = "tag";
		public static final String VALUE = "value";

		/**
		 * LONG has numeric affinity in SQLite, so stored millisecond times compare and sort as
		 * numbers.
		 */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
		+ _ID + " INTEGER PRIMARY KEY,"
		+ CREATED_TIME + " LONG,"
		+ TAG + " TEXT,"
		+ VALUE + " TEXT);";

		public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}
}
