/*
 * Exercises the feed and leaderboard score providers only through the ContentResolver, using the
 * authorities in the URIs, and checks the results directly against the app database. The first
 * test runs insert, type lookup, update and delete for one feed and one score row. The second
 * checks the default ordering, checks that a row URI limits update and delete to its own row even
 * when the selection would match more, and checks that unknown paths and inserts on row URIs throw
 * IllegalArgumentException.
 */
package com.telsatia.lib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.app.YGApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The feed and leaderboard providers, reached through the ContentResolver by the manifest's authorities. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class DataProvidersTest {
	/**
	 * Collection URIs; insert returns a row URI, which these tests then use to address that single
	 * row.
	 */
	private static final Uri FEEDS = Uri.parse("content://com.telsatia.provider.FeedDataProvider/feeds");
	private static final Uri SCORES = Uri.parse("content://com.telsatia.provider.LeaderboardScoreDataProvider/leaderboard_scores");

	private YGApplication mApp;
	private ContentResolver mResolver;

	@Before
	public void setUp() {
		mApp = (YGApplication) RuntimeEnvironment.getApplication();
		mResolver = mApp.getContentResolver();
	}

	@Test
	public void feedsAndScoresGoThroughTheResolverIntoTheAppDatabase() {
		ContentValues feed = new ContentValues();
		feed.put("message", "A new high score!");
		feed.put("server_time", 5);
		Uri feedUri = mResolver.insert(FEEDS, feed);
		// Reads the app database directly, proving the provider wrote into the same table the app
		// uses.
		assertEquals("A new high score!", DatabaseUtils.stringForQuery(mApp.getReadableDatabase(), "SELECT message FROM feeds", null));
		// A row URI resolves to the item MIME type, while the collection URI resolves to the list
		// type checked further down.
		assertEquals(FeedMetaData.FeedTableMetaData.CONTENT_ITEM_TYPE, mResolver.getType(feedUri));
		ContentValues changed = new ContentValues();
		changed.put("message", "Changed");
		assertEquals(1, mResolver.update(feedUri, changed, null, null));
		assertEquals("Changed", single(feedUri, "message"));
		assertEquals(1, mResolver.delete(feedUri, null, null));
		assertEquals(0, DatabaseUtils.queryNumEntries(mApp.getReadableDatabase(), "feeds"));

		ContentValues score = new ContentValues();
		score.put("leaderboard_type", 1);
		score.put("score", 1200);
		score.put("created_time", 77);
		Uri scoreUri = mResolver.insert(SCORES, score);
		assertEquals("1200", single(scoreUri, "score"));
		// The insert set only created_time, yet modifieded_time reads 77, so the provider fills
		// that column from created_time on insert.
		assertEquals("77", single(scoreUri, "modifieded_time"));
		assertEquals(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.CONTENT_TYPE, mResolver.getType(SCORES));
		assertEquals(1, mResolver.update(scoreUri, changed(), null, null));
		assertEquals("1300", single(scoreUri, "score"));
		assertEquals(1, mResolver.delete(scoreUri, null, null));
		assertEquals(0, DatabaseUtils.queryNumEntries(mApp.getReadableDatabase(), "leaderboard_scores"));
	}

	@Test
	public void rowUrisKeepToTheirRowAndUnknownUrisAreRefused() {
		ContentValues feed = new ContentValues();
		feed.put("server_time", 1);
		Uri first = mResolver.insert(FEEDS, feed);
		feed.put("server_time", 2);
		mResolver.insert(FEEDS, feed);
		// newest first by default; a cursor starts before its first row
		try (Cursor cursor = mResolver.query(FEEDS, new String[] { "server_time" }, null, null, null)) {
			assertTrue(cursor.moveToNext());
			assertEquals(2, cursor.getLong(0));
		}
		ContentValues changed = new ContentValues();
		changed.put("message", "Changed");
		// The selection alone matches both rows; the count of 1 here, and the single row left
		// after the delete, show the row id in the URI still limits the change.
		assertEquals(1, mResolver.update(first, changed, "server_time=? OR 1=1", new String[] { "1" }));
		assertEquals(1, mResolver.delete(first, "server_time=? OR 1=1", new String[] { "1" }));
		assertEquals(1, DatabaseUtils.queryNumEntries(mApp.getReadableDatabase(), "feeds"));

		Uri unknown = Uri.parse("content://com.telsatia.provider.LeaderboardScoreDataProvider/players");
		assertThrows(IllegalArgumentException.class, () -> mResolver.query(unknown, null, null, null, null));
		// Inserting on a row URI is refused just as an unknown path is.
		assertThrows(IllegalArgumentException.class, () -> mResolver.insert(Uri.withAppendedPath(SCORES, "3"), new ContentValues()));
	}

	private static ContentValues changed() {
		ContentValues values = new ContentValues();
		values.put("score", 1300);
		return values;
	}

	/** A column of the one row a URI addresses, through the resolver. */
	private String single(Uri uri, String column) {
		// The count check makes sure the URI addresses exactly one row; moveToNext is needed
		// because a fresh cursor sits before its first row.
		try (Cursor cursor = mResolver.query(uri, new String[] { column }, null, null, null)) {
			assertEquals(1, cursor.getCount());
			assertTrue(cursor.moveToNext());
			return cursor.getString(0);
		}
	}
}
