/*
 * Creates and upgrades the app's single SQLite database through SQLiteOpenHelper. SQLiteOpenHelper
 * calls onCreate when the database is first created and onUpgrade when the stored version is below
 * DATABASE_VERSION. onCreate runs the CREATE TABLE statement of each metadata class, among them
 * the leaderboard_scores table the cache service fills. An upgrade drops all five tables and
 * rebuilds them, so every cached and logged row is lost.
 */
package com.telsatia.lib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telsatia.lib.database.AppDataMetaData.AppDataTableMetaData;
import com.telsatia.lib.database.AppLogCachedMetaData.AppLogCachedTableMetaData;
import com.telsatia.lib.database.AppLogMetaData.AppLogTableMetaData;
import com.telsatia.lib.database.FeedMetaData.FeedTableMetaData;
import com.telsatia.lib.database.LeaderboardScoreMetaData.LeaderboardScoreTableMetaData;

public class YGDatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "yg_app";
	/**
	 * Raising this number makes onUpgrade run on existing installs and wipe all five tables.
	 */
	public static final int DATABASE_VERSION = 1;
	
	protected Context mContext; 
	
	public YGDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		mContext = context;
	}
	
	// The given name, factory and version are ignored; the fixed database is always used.
	public YGDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(LeaderboardScoreTableMetaData.SQL_CREATE_TABLE);
		db.execSQL(FeedTableMetaData.SQL_CREATE_TABLE);
		db.execSQL(AppDataTableMetaData.SQL_CREATE_TABLE);
		db.execSQL(AppLogTableMetaData.SQL_CREATE_TABLE);
		db.execSQL(AppLogCachedTableMetaData.SQL_CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("DatabaseHelper",	"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");

		db.execSQL(LeaderboardScoreTableMetaData.SQL_DROP_TABLE);
		db.execSQL(FeedTableMetaData.SQL_DROP_TABLE);
		db.execSQL(AppDataTableMetaData.SQL_DROP_TABLE);
		db.execSQL(AppLogTableMetaData.SQL_DROP_TABLE);		
		db.execSQL(AppLogCachedTableMetaData.SQL_DROP_TABLE);		

		// A table added to onCreate must also be dropped above, or its CREATE TABLE would run
		// against a table that still exists.
		onCreate(db);
	}
}
