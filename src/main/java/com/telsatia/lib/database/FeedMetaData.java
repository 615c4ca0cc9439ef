package com.telsatia.lib.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Feed database meta data.
 */
public class FeedMetaData {

	/**
	 * FeedDataProvider matches incoming URIs against this authority. FeedDataProvider and
	 * FeedCacheUpdateService build their SQL from the table and column names in this class, so
	 * renaming one changes their statements and the created schema together.
	 */
	public static final String AUTHORITY = "com.telsatia.provider.FeedDataProvider";

	/**
	 * Not instantiable.
	 */
	private FeedMetaData() {

	}

	/**
	 * The feed table.
	 */
	public static final class FeedTableMetaData implements BaseColumns {

		/**
		 * Not instantiable.
		 */
		private FeedTableMetaData() {
			
		}

		/**
		 * The content URI for feed.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feeds");

		/**
		 * Content type for multiple data.
		 */
		public static final String CONTENT_TYPE = "vnd.yoinkgames.cursor.dir/vnd.yoinkgames.yg-feed";

		/**
		 * Content type for single data.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.yoinkgames.cursor.item/vnd.yoinkgames.yg-feed";

		/**
		 * The default sort order, by "server_time" in descending order.
		 */
		public static final String DEFAULT_SORT_ORDER = "server_time DESC";

		/**
		 * The name for feed table.
		 */
		public static final String TABLE_NAME = "feeds";

		/**
		 * The feed id, TEXT.
		 */
		public static final String FEED_ID = "feed_id";

		/**
		 * The time feed created, at client side, LONG.
		 */
		public static final String CREATED_TIME = "created_time";

		/**
		 * The time local record has been modified, LONG.
		 */
		public static final String MODIFIED_TIME = "modifieded_time";

		/**
		 * The time feed created at server side, LONG.
		 */
		public static final String SERVER_TIME = "server_time";

		/**
		 * The type of feed action, TEXT.
		 */
		public static final String TYPE = "type";

		/**
		 * The URL of the photo or icon URL, TEXT.
		 */
		public static final String PHOTO_URL = "photo_url";

		/**
		 * The message text, TEXT.
		 */
		public static final String MESSAGE = "message";

		/**
		 * The parameters for extend function, TEXT.
		 */
		public static final String PARAMS = "params";

		/**
		 * The sql for creating table "feeds".
		 */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + _ID
				+ " INTEGER PRIMARY KEY," + CREATED_TIME + " LONG," + MODIFIED_TIME + " LONG," + SERVER_TIME
				+ " LONG," + FEED_ID + " TEXT," + TYPE + " TEXT," + PHOTO_URL + " TEXT," + MESSAGE + " TEXT,"
				+ PARAMS + " TEXT);";

		/**
		 * The sql for deleting table "feeds".
		 */
		public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}
}
