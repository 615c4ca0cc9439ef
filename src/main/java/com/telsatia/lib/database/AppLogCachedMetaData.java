/*
 * Describes the app_log_cached table, which keeps log entries as JSON text with a creation time
 * and an integer status, along with its content URI, MIME types, default order and create/drop
 * SQL.
 */
package com.telsatia.lib.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class AppLogCachedMetaData {
	
	public static final String AUTHORITY = "com.telsatia.provider.AppLogCachedProvider";

	private AppLogCachedMetaData() {}

	public static final class AppLogCachedTableMetaData implements BaseColumns {

		private AppLogCachedTableMetaData() {}

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/app_log_cached");

		public static final String CONTENT_TYPE = "vnd.yoinkgames.cursor.dir/vnd.yoinkgames.yg-app-log-cached";
		public static final String CONTENT_ITEM_TYPE = "vnd.yoinkgames.cursor.item/vnd.yoinkgames.yg-app-log-cached";

		/**
		 * Oldest first, so rows come back in the order they were created.
		 */
		public static final String DEFAULT_SORT_ORDER = "created_time ASC";

		public static final String TABLE_NAME = "app_log_cached";
		
//		For status
		public static final int STATUS_NONE = 0;
		/**
		 * Values stored in the STATUS column, declared INTEGER in SQL_CREATE_TABLE: 0 means none,
		 * 1 submitted, -1 failed.
		 */
		public static final int STATUS_SUBMITTED = 1;
		public static final int STATUS_FAILED = -1;

		public static final String CREATED_TIME = "created_time";
		public static final String STATUS = "status";
		public static final String JSON = "json";

		public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
		+ _ID + " INTEGER PRIMARY KEY,"
		+ CREATED_TIME + " LONG,"
		+ STATUS + " INTEGER,"
		+ JSON + " TEXT);";

		/**
		 * IF EXISTS keeps the drop from failing when the table was never created.
		 */
		public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}
}
