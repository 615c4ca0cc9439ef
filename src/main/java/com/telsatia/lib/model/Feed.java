package com.telsatia.lib.model;

import android.content.res.Resources;

import com.telsatia.lib.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Feed
 * 
 */
public class Feed {
	private int mId;
	private int mFeedAction;
	private long mFeededTime;
	private String mMessage, mPhotoUrl;
	private long mCreated, mModified;
	private String mFeedActionParams;
	private JSONObject mjsonActionParams;

	/**
	 * contructor
	 */
	public Feed() {
		this.mId = 0;
		this.mFeedAction = 0;
		this.mMessage = null;
		this.mPhotoUrl = null;
		this.mCreated = 0;
		this.mjsonActionParams = null;
	}

	/**
	 * Get time ago string
	 *
	 * @param res
	 *            The resources
	 * @return String The time ago string
	 */
	public String getAgo(Resources res) {
		// These defaults are used when res is null or a string resource is missing.
		String justNow = "just now", daysAgo = "days ago", yesterday = "Yesterday", hoursAgo = "hrs", hourAgo = "hr", minAgo = "mins ago";
		try {
			if (res != null) {
				justNow = res.getString(R.string.feed_time_just_now);
				daysAgo = res.getString(R.string.feed_time_days_ago);
				yesterday = res.getString(R.string.feed_time_yesterday);
				hoursAgo = res.getString(R.string.feed_time_hours);
				hourAgo = res.getString(R.string.feed_time_hour);
				minAgo = res.getString(R.string.feed_time_mins_ago);
			}
		} catch (Resources.NotFoundException e) {
			// Fall back to the default texts
			justNow = "just now";
			daysAgo = "days ago";
			yesterday = "Yesterday";
			hoursAgo = "hrs";
			hourAgo = "hr";
			minAgo = "mins ago";
		}
		// mFeededTime is in milliseconds. A negative value gives an empty string, and a time in
		// the future gives a negative diff and reads as just now.
		long feededTime = this.mFeededTime;
		long now = System.currentTimeMillis();
		long diff = (now - feededTime) / 1000;

		String s = "";
		if (feededTime < 0) {
			return s; // no feeded time
		} else if (diff < 60) {
			return justNow; // just now
		} else {
			// Example: 7,500 seconds ago gives 125 minutes, so min 5, hour 2, day 0, and the text
			// "2 hrs 5 mins ago". 24 to 47 hours read as yesterday.
			diff = (diff / 60);
			long min = diff % 60;
			diff = diff / 60;
			long hour = diff % 24;
			long day = diff / 24;
			if (day > 1) {
				return day + " " + daysAgo; // x days ago
			} else if (day == 1) {
				return yesterday; // yesterday
			} else {
				// A minute count of 1 is never shown: 1 hr 1 min reads as "1 hr " with a trailing
				// space, and under 2 minutes reads as just now.
				if (hour > 1) {
					s = hour + " " + hoursAgo + " ";
					if (min > 1) {
						s += min + " " + minAgo; // x hrs x mins ago
					}
				} else if (hour > 0) {
					s = hour + " " + hourAgo + " ";
					if (min > 1) {
						s += min + " " + minAgo; // 1 hr x mins ago
					}
				} else {
					if (min > 1) {
						s += min + " " + minAgo; // x mins ago
					} else {
						return justNow;
					}
				}
			}
		}
		return s;
	}

	/**
	 * Get create time
	 *
	 * @return long The create time
	 */
	public long getCreatedTime() {
		return this.mCreated;
	}

	/**
	 * Get feed action
	 *
	 * @return int The feed action
	 */
	public int getFeedAction() {
		return this.mFeedAction;
	}

	public String getFeedActionParams() {
		return this.mFeedActionParams;
	}

	/**
	 * Get feed action param object
	 *
	 * @return JSONObject The feed action param object
	 */
	public JSONObject getFeedActionParamsInJSON() {
		return this.mjsonActionParams;
	}

	/**
	 * Get feeded time
	 *
	 * @return long The feeded time
	 */
	public long getFeededTime() {
		return this.mFeededTime;
	}

	/**
	 * Get feed ID
	 *
	 * @return int The ID
	 */
	public int getId() {
		return this.mId;
	}

	/**
	 * Get feed message
	 *
	 * @return String
	 */
	public String getMessage() {
		return this.mMessage;
	}

	/**
	 * Get modified time
	 *
	 * @return long The modified time
	 */
	public long getModifiedTime() {
		return this.mModified;
	}

	/**
	 * Get feed photo URL
	 *
	 * @return String The photo URL
	 */
	public String getPhotoUrl() {
		return this.mPhotoUrl;
	}

	/**
	 * Set create time
	 *
	 * @param createTime
	 *            The create time
	 */
	public void setCreatedTime(long createTime) {
		this.mCreated = createTime;
	}

	/**
	 * Set feed action
	 *
	 * @param action
	 *            The feed action
	 */
	public void setFeedAction(int action) {
		this.mFeedAction = action;
	}

	/**
	 * Set action params
	 *
	 * @param params
	 *            The action params
	 */
	public void setFeedActionParams(String params) {
		this.mFeedActionParams = params;
		// The raw string is kept even when it is not valid JSON. The parsed object is then null.
		if (this.mFeedActionParams != null) {
			try {
				this.mjsonActionParams = new JSONObject(this.mFeedActionParams);
			} catch (JSONException e) {
				this.mjsonActionParams = null;
			}
		} else {
			this.mjsonActionParams = null;
		}
	}

	/**
	 * Set feeded time
	 *
	 * @param tick
	 *            The feeded time
	 */
	public void setFeededTime(long tick) {
		this.mFeededTime = tick;
	}

	/**
	 * Set feed ID
	 *
	 * @param fid
	 *            The feed ID
	 */
	public void setId(int fid) {
		this.mId = fid;
	}

	/**
	 * Set message
	 *
	 * @param message
	 *            The message
	 */
	public void setMessage(String message) {
		this.mMessage = message;
	}

	/**
	 * Set modified time
	 *
	 * @param modifiedTime
	 *            The modified time
	 */
	public void setModifiedTime(long modifiedTime) {
		this.mModified = modifiedTime;
	}

	/**
	 * Set photo URL
	 *
	 * @param url
	 *            The photo URL
	 */
	public void setPhotoUrl(String url) {
		this.mPhotoUrl = url;
	}
}
