package com.telsatia.lib.model;

/**
 * Score
 */
public class Score {
	/**
	 * Yoinker ID
	 */
	private int mYoinkId;

	/**
	 * Score global rank
	 */
	private long mGlobalRank;

	/**
	 * Score friend rank
	 */
	private long mFriendRank;

	/**
	 * Score
	 */
	private long mScore;

	/**
	 * The score type
	 */
	private int mScoreType;

	/**
	 * Created time
	 */
	private long mCreatedTime;

	/**
	 * Get created time
	 * 
	 * @return long The created time
	 */
	public long getCreatedTime() {
		return this.mCreatedTime;
	}

	/**
	 * Get score friend rank
	 * 
	 * @return long The ranking
	 */
	public long getFriendRank() {
		return this.mFriendRank;
	}

	/**
	 * Get score global rank
	 * 
	 * @return long The ranking
	 */
	public long getGlobalRank() {
		return this.mGlobalRank;
	}

	/**
	 * Get score
	 * 
	 * @return long The score
	 */
	public long getScore() {
		return this.mScore;
	}

	/**
	 * Get score type
	 * 
	 * @return int The score type
	 */
	public int getScoreType() {
		// Player keys its score map by this value.
		return this.mScoreType;
	}

	/**
	 * Get yoinker ID
	 * 
	 * @return int The yoinker ID
	 */
	public int getYoinkId() {
		return this.mYoinkId;
	}

	/**
	 * Set created time
	 * 
	 * @param createdTime
	 *            The created time
	 */
	public void setCreatedTime(long createdTime) {
		// Player fills this from the time the score was earned.
		this.mCreatedTime = createdTime;
	}

	/**
	 * Set score frien rank
	 * 
	 * @param friendRank
	 *            The ranking
	 */
	public void setFriendRank(long friendRank) {
		this.mFriendRank = friendRank;
	}

	/**
	 * Set score global rank
	 * 
	 * @param globalRank
	 *            The ranking
	 */
	public void setGlobalRank(long globalRank) {
		this.mGlobalRank = globalRank;
	}

	/**
	 * Set score
	 * 
	 * @param score
	 *            The score
	 */
	public void setScore(long score) {
		this.mScore = score;
	}

	/**
	 * Set score type
	 * 
	 * @param scoreType
	 *            The score type
	 */
	public void setScoreType(int scoreType) {
		// Set this before passing the score to Player.setScore. A later change does not move it to
		// a new key in the map.
		this.mScoreType = scoreType;
	}

	/**
	 * Set yoinker ID
	 * 
	 * @param yoinkId
	 *            The Yoinker ID
	 */
	public void setYoinkId(int yoinkId) {
		this.mYoinkId = yoinkId;
	}
}
