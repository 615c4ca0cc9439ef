/*
 * Stores byte arrays by string key in one SQLite table per cache, evicting the least recently used
 * unpinned entries when the total size passes a limit. The constructor only records settings;
 * open() must run before any other method, because it creates the helper and the database handle
 * they all use, and close() releases them. addItem replaces any entry for its key and then evicts;
 * getItemForKey refreshes the entry's last use time, so reads keep entries from being evicted
 * early.
 */
package com.telsatia.lib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

public class ImageCache {
	
	private static final String DATABASE_NAME = "image_cache";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * The maximum multiplier to evict to when the cache is oversized.
	 */
	private static final double EVICTION_MULTIPLIER = 0.75;
	
	/**
	 * The name of the column that is the key in the database for the cached item
	 */
	private static final String KEY_COLUMN = "key";
	
	/**
	 * The name of the column that holds whether or not the cached iten has been "pinned" or will excluded from eviction.
	 */
	private static final String PINNED_COLUMN = "pinned";
	
	/**
	 * The name of the column that holds the time the item was last requested.  The eviction algorithm will evict the oldest first.
	 */
	private static final String LAST_USE_TIME_COLUMN = "last_use_time";

	/**
	 * The name of the column that holds the size of the item for cache eviction.
	 */
	private static final String SIZE_COLUMN = "size";
	
	/**
	 * The name of the column that holds the data.
	 */
	private static final String DATA_COLUMN = "data";
	
	private Context mContext;

	private String mTableName;
	private SQLiteDatabase mDatabase;
	private DatabaseHelper mDatabaseHelper;

	/**
	 * Size budget in the units of value.length, bytes; a total above it triggers eviction.
	 */
	private int mMaxSizeOnDisk;
	
	public ImageCache(Context context, String cacheName, int maxSize) throws IllegalArgumentException {
		if (cacheName == null || "".equals(cacheName)) {
			throw new IllegalArgumentException("The argument 'cacheName' cannot be null");
		}
		
		mContext = context;
		mTableName = cacheName;
		mMaxSizeOnDisk = maxSize;
	}
	
    /**
     * Walks unpinned rows oldest first, subtracting each size from the total until it reaches the
     * target, then deletes every unpinned row last used at or before the last row walked. Pinned
     * rows count toward the total but are never removed.
     */
    private void evictToSize() {
		Cursor cursor = mDatabase.query(
				false,
			mTableName,
			new String[]{
					ImageCache.SIZE_COLUMN, 
					ImageCache.LAST_USE_TIME_COLUMN
			},
			this.getWhereClause(
					ImageCache.PINNED_COLUMN,
					"0"
			),
			null,
			null,
			null,
			ImageCache.LAST_USE_TIME_COLUMN + " ASC",
			null
		);
		
		if (cursor != null && cursor.getCount() > 0) {
			int size = getCurrentSize();
			
			if (size > mMaxSizeOnDisk) {
				// Example: max 1000 gives a target of 750; with a total of 1100 and oldest sizes
				// 200 and 300, 1100-200=900 stays above 750, 900-300=600 stops, and both rows go.
				int evictToMax = (int)(mMaxSizeOnDisk * EVICTION_MULTIPLIER);
				long time = 0;
				
				cursor.moveToFirst();
				// The cursor is never null here, so the loop ends only through a break: target
				// reached or rows exhausted.
				while (null != cursor) {
					size -= cursor.getInt(0);
					time = cursor.getLong(1);
					
					if (size > evictToMax) {
						if (cursor.moveToNext() == false) {
							break;
						}
					} else {
						break;
					}
				}
				
				// Deleting by time also removes any other unpinned row sharing the stopping row's
				// timestamp.
				mDatabase.delete(
					mTableName,
					ImageCache.LAST_USE_TIME_COLUMN + " <= " + time + 
					" AND " + getWhereClause(
							ImageCache.PINNED_COLUMN,
							"0"
						),
					null
				);
			}
		}
		
		if (cursor != null)
			cursor.close();
    }
    
    /**
     * Sums the sizes of all rows, pinned or not; an empty table gives 0.
     */
    private int getCurrentSize() {
    	int result = 0;
    	
    	Cursor cursor = mDatabase.query(
    			false, 
    			mTableName, 
    			new String[]{ImageCache.SIZE_COLUMN}, 
    			null, 
    			null, 
    			null, 
    			null, 
    			null, 
    			null
    			);
    	
    	if (cursor != null && cursor.getCount() > 0) {
    		cursor.moveToFirst();

    		while (true) {
    			result += cursor.getInt(0);
    			
    			if (cursor.moveToNext() == false)
    				break;
    		}
    	}
    	
    	if (cursor != null)
    		cursor.close();
    	
    	return result;
    }
    
    private String getWhereClause(String columnName, String value) {
    	// Single quotes are doubled so a value like it's becomes 'it''s' and stays one SQL
    	// literal.
    	return columnName + "=" + "'" + value.replace("'", "''") + "'";
    }
    
    /**
     * A null key or value stores nothing. An item above 75% of the maximum is skipped: with max
     * 1000, an 800-byte item alone exceeds the 750 eviction target.
     */
    public void addItem(byte[] value, String key, boolean pinned) {
    	if (key == null || value == null)
    		return;
    	
    	// If the cache is way too small there is no point in caching anything, return without error
    	if (value.length > mMaxSizeOnDisk * EVICTION_MULTIPLIER)
    		return;
    	
    	// Remove any existing entry before inserting the new one.
    	this.removeItemForKey(key);
    	
    	Date now = new Date();
    	
    	ContentValues contentValues = new ContentValues();
    	contentValues.put(ImageCache.KEY_COLUMN, key);
    	// The boolean is stored as 1 or 0, which the eviction filter pinned='0' compares against
    	// numerically.
    	contentValues.put(ImageCache.PINNED_COLUMN, pinned);
    	contentValues.put(ImageCache.LAST_USE_TIME_COLUMN, now.getTime());
    	contentValues.put(ImageCache.SIZE_COLUMN, value.length);
    	contentValues.put(ImageCache.DATA_COLUMN, value);
    	
    	mDatabase.insert(
    			this.mTableName,
    			null,
    			contentValues
    		);
    	
    	// Runs after the insert, so the new item counts toward the total but, being newest, is
    	// evicted last.
    	evictToSize();
    }
        
    public void close() {
    	// open() must have run first, or the helper is null.
    	mDatabaseHelper.close();
    }
    
    public void drop() {
    	mDatabase.execSQL(
    			"DROP TABLE IF EXISTS " + mTableName
    		);
    }

    /**
     * Returns the stored bytes for key, or null when absent; a hit also writes the current time
     * into last_use_time.
     */
    public byte[] getItemForKey(String key) {
    	if (key == null)
    		return null;
    	
    	byte[] result = null;

    	Cursor cursor = mDatabase.query(
    			false,
    			this.mTableName,
    			new String[]{ImageCache.DATA_COLUMN},
    			this.getWhereClause(
    					ImageCache.KEY_COLUMN,
    					key
    				),
    			null,
    			null,
    			null,
    			null,
    			null
    		);
    	
    	if (cursor != null && cursor.getCount() > 0) {
    		cursor.moveToFirst();
    		result = cursor.getBlob(0);
    		   		
    		// Update the cache use time;
        	Date now = new Date();
        	ContentValues contentValues = new ContentValues();
        	contentValues.put(ImageCache.LAST_USE_TIME_COLUMN, now.getTime());
        	
        	mDatabase.update(
        		this.mTableName,
        		contentValues,
        		this.getWhereClause(
        			ImageCache.KEY_COLUMN, 
        			key
        		),
        		null
        	);
    	}
    	
    	if (cursor != null)
    		cursor.close();
    	
    	return result;
    }
    
    public int getNumItems() {
    	Cursor cursor = mDatabase.query(
    			false,
    			this.mTableName,
    			new String[]{ImageCache.KEY_COLUMN},
    			null,
    			null,
    			null,
    			null,
    			null,
    			null
    		);
    	
    	if (cursor == null)
    		return 0;
    	
    	int result = cursor.getCount();
    	
    	cursor.close();
    	
    	return result;
    }
    
    /**
     * Same lookup as getItemForKey but leaves last_use_time alone, so checking does not change
     * eviction order.
     */
    public boolean hasKey(String key) {
    	if (key == null)
    		return false;

    	boolean result = false;

    	Cursor cursor = mDatabase.query(
    			false,
    			this.mTableName,
    			new String[]{ImageCache.DATA_COLUMN},
    			this.getWhereClause(
    					ImageCache.KEY_COLUMN,
    					key
    				),
    			null,
    			null,
    			null,
    			null,
    			null
    		);
    	
    	if (cursor != null) {
    		if (cursor.getCount() > 0) {
    			result = true;
    		} else {
    			result = false;
    		}
    		
        	cursor.close();
    	}

    	return result;
    }
    
    /**
     * Returns this so construction and opening can be chained.
     */
    public ImageCache open() throws SQLException {
    	mDatabaseHelper = new DatabaseHelper(mContext, mTableName);
    	mDatabase = mDatabaseHelper.getWritableDatabase();
    			
    	return this;
    }
    
    public void removeAll() {
    	mDatabase.delete(
    			mTableName,
    			null,
    			null
    		);
    }
    
    public void removeItemForKey(String key) {
    	if (key == null)
    		return;
    	
    	mDatabase.delete(
    			this.mTableName,
    			getWhereClause(
    					ImageCache.KEY_COLUMN, 
    					key),
    			null
    					);
    }

	/**
	 * Every cache shares the image_cache database file; the helper holds one cache's table name so
	 * each cache gets its own table.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		private String mTableName;

		DatabaseHelper(Context context, String tableName) {
			super(context, ImageCache.DATABASE_NAME, null, ImageCache.DATABASE_VERSION);
			mTableName = tableName;
		}
		
		private void createTable(SQLiteDatabase db) {
            // IF NOT EXISTS lets this run on every open without failing on an existing table.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + mTableName + " ("
            		+ ImageCache.KEY_COLUMN + " TEXT PRIMARY KEY, "
            		+ ImageCache.PINNED_COLUMN + " INTEGER NOT NULL, "
            		+ ImageCache.LAST_USE_TIME_COLUMN + " INTEGER NOT NULL, "
            		+ ImageCache.SIZE_COLUMN + " INTEGER NOT NULL, "
            		+ ImageCache.DATA_COLUMN + " BLOB NOT NULL)"
           		);
		}
		
		private void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + mTableName);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}
		
		/**
		 * onCreate fires only when the file is first created, so a new cache table in an existing
		 * file is made here; a read-only handle cannot create tables.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
	        if (db.isReadOnly())
	        	return;
	        
			createTable(db);
	    }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops and rebuilds only this cache's table, empty; other caches' tables stay.
			Log.d(ImageCache.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			
			this.dropTable(db);
			
			onCreate(db);
		}
	}
}
