/*
 * Checks the text Feed.getAgo gives for a feed time set a number of seconds before now, from "just
 * now" through minutes, hours and "Yesterday" to days, both with and without resources, and for an
 * unknown time of -1.
 */
package com.telsatia.lib.model;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	/**
	 * The feed time is now minus the seconds in milliseconds, so 90 gives a time 90000 ms back.
	 */
	private static String ago(long secondsAgo, Resources res) {
		Feed feed = new Feed();
		feed.setFeededTime(System.currentTimeMillis() - secondsAgo * 1000);
		return feed.getAgo(res);
	}

	/** Feed.getAgo's steps: just now, minutes, one hour, hours, yesterday, days; no time. */
	@Test
	public void agoSteps() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals("just now", ago(30, res));
		// 90 seconds still reads "just now", so minutes show only after that.
		assertEquals("just now", ago(90, res));
		assertEquals("5 mins ago", ago(5 * 60 + 30, res));
		// One hour and 70 seconds leaves 1 minute, which is not shown; the text keeps a trailing
		// space and has no "ago".
		assertEquals("1 hr ", ago(3600 + 70, res));
		assertEquals("1 hr 5 mins ago", ago(3600 + 5 * 60 + 30, res));
		assertEquals("2 hrs 5 mins ago", ago(2 * 3600 + 5 * 60 + 30, res));
		// 30 hours back reads "Yesterday", not a count of hours.
		assertEquals("Yesterday", ago(30 * 3600, res));
		assertEquals("3 days ago", ago(3 * 24 * 3600 + 60, res));
		// without resources the same texts are built in
		assertEquals("2 hrs 5 mins ago", ago(2 * 3600 + 5 * 60 + 30, null));
		Feed unknown = new Feed();
		// A time of -1 gives an empty text.
		unknown.setFeededTime(-1);
		assertEquals("", unknown.getAgo(res));
	}
}
