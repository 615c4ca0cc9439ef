package com.telsatia.lib.model;

import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.model.PlayerObject;

import java.util.Date;
import java.util.HashMap;

/**
 * 
 * Player
 * 
 */
public class Player {
	/**
	 * Yoinker Id
	 */
	private int mYoinkId;

	/**
	 * Id
	 */
	private long mId;

	/**
	 * The gender
	 */
	private int mGender;

	/**
	 * The birthday
	 */
	private Date mBirthday;

	/**
	 * The first name
	 */
	private String mFirstname;

	/**
	 * The last name
	 */
	private String mLastname;

	/**
	 * The nick name
	 */
	private String mNickname;

	/**
	 * The photo URL 1
	 */
	private String mPhotoUrl1;

	/**
	 * The photo URL 2
	 */
	private String mPhotoUrl2;

	/**
	 * The server time
	 */
	private long mServerTime;

	/**
	 * The created time
	 */
	private long mCreatedTime;

	/**
	 * The modified time
	 */
	private long mModifiedTime;

	/**
	 * The scores
	 */
	private HashMap<Integer, Score> mScores = new HashMap<Integer, Score>();

	/**
	 * Constructor
	 * 
	 * @param player
	 *            The player object
	 */
	public Player(PlayerObject player) {
		// player must be non-null. Only names, photo URLs, yoinker ID and scores are copied;
		// gender, birthday, internal ID and times keep their defaults.
		this.mFirstname = player.getFirstName();
		this.mLastname = player.getLastName();
		this.mNickname = player.getNickName();
		this.mPhotoUrl1 = player.getPhotoUrl1();
		this.mPhotoUrl2 = player.getPhotoUrl2();
		this.mYoinkId = player.getYoinkId();

		// Parse score
		LeaderboardScoreArray rawScores = player.getScores();

		// Scores are keyed by score type, so a later entry of the same type replaces an earlier
		// one. Null entries are skipped.
		if (rawScores != null) {
			int length = rawScores.length();

			for (int i = 0; i < length; i++) {

				LeaderboardScoreObject object = rawScores.get(i);
				if (object != null) {
					Score score = new Score();
					score.setFriendRank(object.getFriendRank());
					score.setGlobalRank(object.getGlobalRank());
					score.setScore(object.getScore());
					score.setScoreType(object.getScoreType());
					// The time the score was earned becomes its created time.
					score.setCreatedTime(object.getTimeEarned());

					this.mScores.put(score.getScoreType(), score);
				}
			}
		}

	}

	/**
	 * Constructor
	 */
	public Player() {
		super();
	}

	/**
	 * Get birthday
	 * 
	 * @return Date The birthday
	 */
	public Date getBirthday() {
		return this.mBirthday;
	}

	/**
	 * Get the created time
	 * 
	 * @return long The created time
	 */
	public long getCreatedTime() {
		return this.mCreatedTime;
	}

	/**
	 * Get first name
	 * 
	 * @return String The first name
	 */
	public String getFirstName() {
		return this.mFirstname;
	}

	/**
	 * Get gender
	 * 
	 * @return int The gender
	 */
	public int getGender() {
		return this.mGender;
	}

	/**
	 * Get internal Id
	 * 
	 * @return long The ID
	 */
	public long getId() {
		// Separate from the yoinker ID. The PlayerObject constructor leaves it at 0.
		return this.mId;
	}

	/**
	 * Get last name
	 * 
	 * @return String The last name
	 */
	public String getLastName() {
		return this.mLastname;
	}

	/**
	 * Get the modified time
	 * 
	 * @return long The modified time
	 */
	public long getModifiedTime() {
		return this.mModifiedTime;
	}

	/**
	 * Get nick name
	 * 
	 * @return String The nick name
	 */
	public String getNickname() {
		return this.mNickname;
	}

	/**
	 * Get photo URL 1
	 * 
	 * @return String The photo URL 1
	 */
	public String getPhotoUrl1() {
		return this.mPhotoUrl1;
	}

	/**
	 * Get photo URL 2
	 * 
	 * @return String The photo URL 2
	 */
	public String getPhotoUrl2() {
		return this.mPhotoUrl2;
	}

	/**
	 * Get score
	 * 
	 * @param scoreType
	 *            The score type
	 * @return Score The score
	 */
	public Score getScore(int scoreType) {
		// Null when no score of that type is held.
		return this.mScores.get(scoreType);
	}

	/**
	 * Get scores
	 * 
	 * @return HashMap A copy of the scores by score type
	 */
	public HashMap<Integer, Score> getScores() {
		// A shallow copy. Adding or removing entries does not touch this player, but the Score
		// objects are shared.
		return (HashMap<Integer, Score>) this.mScores.clone();
	}

	/**
	 * Get server time
	 * 
	 * @return long The server time
	 */
	public long getServerTime() {
		return this.mServerTime;
	}

	/**
	 * Get yoinker Id
	 * 
	 * @return int The yoinker Id
	 */
	public int getYoinkId() {
		return this.mYoinkId;
	}

	/**
	 * Set birthday
	 * 
	 * @param birthday
	 *            The birthday
	 */
	public void setBirthday(Date birthday) {
		this.mBirthday = birthday;
	}

	/**
	 * Set the created time
	 * 
	 * @param createdTime
	 *            The created time
	 */
	public void setCreatedTime(long createdTime) {
		this.mCreatedTime = createdTime;
	}

	/**
	 * Set first name
	 * 
	 * @param firstname
	 *            The first name
	 */
	public void setFirstName(String firstname) {
		this.mFirstname = firstname;
	}

	/**
	 * Set gender
	 * 
	 * @param gender
	 *            The gender
	 */
	public void setGender(int gender) {
		this.mGender = gender;
	}

	/**
	 * Set internal id
	 * 
	 * @param id
	 *            The ID
	 */
	public void setId(int id) {
		this.mId = id;
	}

	/**
	 * Set last name
	 * 
	 * @param lastname
	 *            The last name
	 */
	public void setLastName(String lastname) {
		this.mLastname = lastname;
	}

	/**
	 * Set modified time
	 * 
	 * @param modifiedTime
	 *            The modified time
	 */
	public void setModifiedTime(long modifiedTime) {
		this.mModifiedTime = modifiedTime;
	}

	/**
	 * Set nickname
	 * 
	 * @param nickname
	 *            The nickname
	 */
	public void setNickname(String nickname) {
		this.mNickname = nickname;
	}

	/**
	 * Set photo URL
	 * 
	 * @param url
	 *            The photo URL 1
	 */
	public void setPhotoUrl1(String url) {
		this.mPhotoUrl1 = url;
	}

	/**
	 * Set photo URL
	 * 
	 * @param url
	 *            The photo URL 2
	 */
	public void setPhotoUrl2(String url) {
		this.mPhotoUrl2 = url;
	}

	/**
	 * Set score
	 * 
	 * @param score
	 *            The score
	 */
	public void setScore(Score score) {
		// Keyed by the score's type at this moment, replacing any score of the same type. Changing
		// the type afterwards leaves the score under the old key.
		this.mScores.put(score.getScoreType(), score);
	}

	/**
	 * Set yoinkers id
	 * 
	 * @param yoinkId
	 *            The yoinker Id
	 */
	public void setYoinkId(int yoinkId) {
		this.mYoinkId = yoinkId;
	}
}
