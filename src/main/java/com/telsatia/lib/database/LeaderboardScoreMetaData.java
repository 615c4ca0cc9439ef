package com.telsatia.lib.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract constants shared by the provider, the cache updater and the database helper.
 */
public class LeaderboardScoreMetaData {
	/**
	 * This must equal the authority the provider is registered under, or resolver calls will not
	 * reach it.
	 */
	public static final String AUTHORITY = "com.telsatia.provider.LeaderboardScoreDataProvider";

	// This class cannot be instantiated
	private LeaderboardScoreMetaData() {
	}

	/**
	 * Leaderboard score table
	 */
	public static final class LeaderboardScoreTableMetaData implements
			BaseColumns {
		// This class cannot be instantiated
		private LeaderboardScoreTableMetaData() {
		}

		/**
		 * These strings are stored column and table names. Changing any of them changes the
		 * schema.
		 */
		public final static String TABLE_NAME = "leaderboard_scores";

		/*
		 * URI definition
		 */

		/**
		 * The scheme part for this provider's URI
		 */
		private static final String SCHEME = "content://";

		/**
		 * Path part for the leaderboard score URI
		 */
		private static final String PATH_LEADERBOARD_SCORE = "/leaderboard_scores";

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
				+ PATH_LEADERBOARD_SCORE);

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of scores.
		 */
		public static final String CONTENT_TYPE = "vnd.yoinkgames.cursor.dir/vnd.yoinkgames.yg-leaderboard-score";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
		 * score.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.yoinkgames.cursor.item/vnd.yoinkgames.yg-leaderboard-score";

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "score DESC";

		/*
		 * Column definitions
		 */

		/**
		 * Column name for the created time
		 * <P>
		 * Type: LONG (from System.currentTimeMillis())
		 * </P>
		 */
		public static final String CREATED_TIME = "created_time";
		/**
		 * This exact spelling is also used by the feeds and app_data tables in YGDatabaseHelper.
		 */
		public static final String MODIFIED_TIME = "modifieded_time";
		public static final String SERVER_TIME = "server_time";

		public static final String YOINK_ID = "yoink_id";
		public static final String PLAY_ID = "play_id";
		public static final String NICK_NAME = "nick_name";
		public static final String LAST_NAME = "last_name";
		public static final String FIRST_NAME = "first_name";
		public static final String PHOTO_1 = "photo_1";
		public static final String PHOTO_2 = "photo_2";

		public static final String SCORE = "score";

		public static final String APP_ID = "app_id";
		public static final String LEADERBOARD_TYPE = "leaderboard_type";
		public static final String GLOBAL_RANK = "global_rank";
		public static final String FRIEND_RANK = "friend_rank";

		/**
		 * Declared types such as LONG give these columns SQLite numeric affinity. Any change here
		 * takes effect only after DATABASE_VERSION is raised, and the upgrade drops all data.
		 */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE "
				+ TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY,"
				+ CREATED_TIME + " LONG," + MODIFIED_TIME + " LONG,"
				+ SERVER_TIME + " LONG," + YOINK_ID + " INTEGER," + PLAY_ID
				+ " TEXT," + NICK_NAME + " TEXT," + LAST_NAME + " TEXT,"
				+ FIRST_NAME + " TEXT," + SCORE + " LONG," + APP_ID
				+ " INTEGER," + LEADERBOARD_TYPE + " INTEGER," + GLOBAL_RANK
				+ " LONG," + FRIEND_RANK + " LONG," + PHOTO_1 + " TEXT,"
				+ PHOTO_2 + " TEXT" + ");";

		public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;
	}
}
