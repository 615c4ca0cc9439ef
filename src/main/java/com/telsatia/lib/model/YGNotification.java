package com.telsatia.lib.model;

/**
 * 
 * YGNotification
 * 
 */
public class YGNotification {
	/**
	 * Plain holder. No setter checks its value, so null strings and any int pass straight through.
	 */
	private int mId, mType;
	private String mMessage;

	private String mAppName, mAppPackageName, mAppActivityName;
	private long mCreated;
	private String mIconUrl;

	/**
	 * contructor
	 */
	public YGNotification() {
		// mType is not set here and starts at 0. The other fields stay null or 0 until their
		// setters run.
		this.mId = 0;
		this.mMessage = null;
		this.mAppName = null;
		this.mAppPackageName = null;
		this.mAppActivityName = null;
		this.mCreated = 0;
		this.mIconUrl = null;
	}

	/**
	 * Get the application activity name (Activity class name)
	 * 
	 * @return String The application activity name
	 */
	public String getAppActivityName() {
		// Null until setAppActivityName is called.
		return this.mAppActivityName;
	}

	/**
	 * Get the application name
	 * 
	 * @return String The application name
	 */
	public String getAppName() {
		return this.mAppName;
	}

	/**
	 * Get the application package name
	 * 
	 * @return String The application package name
	 */
	public String getAppPackageName() {
		return this.mAppPackageName;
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
	 * Get the icon URL
	 * 
	 * @return String The icon URL
	 */
	public String getIconUrl() {
		return this.mIconUrl;
	}

	/**
	 * Get ID
	 *
	 * @return int The ID
	 */
	public int getId() {
		return this.mId;
	}

	/**
	 * Get message
	 *
	 * @return String
	 */
	public String getMessage() {
		return this.mMessage;
	}

	/**
	 * Get notification type
	 *
	 * @return int
	 */
	public int getType() {
		return this.mType;
	}

	/**
	 * Set application activity name (Activity class name)
	 * 
	 * @param activityName
	 *            The application activity name
	 */
	public void setAppActivityName(String activityName) {
		this.mAppActivityName = activityName;
	}

	/**
	 * Set application name
	 * 
	 * @param appName
	 *            The application name
	 */
	public void setAppName(String appName) {
		this.mAppName = appName;
	}

	/**
	 * Set application package name
	 * 
	 * @param packageName
	 *            The package name
	 */
	public void setAppPackageName(String packageName) {
		this.mAppPackageName = packageName;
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
	 * Set icon URL
	 * 
	 * @param iconUrl
	 *            The icon URL
	 */
	public void setIconUrl(String iconUrl) {
		this.mIconUrl = iconUrl;
	}

	/**
	 * Set ID
	 *
	 * @param id
	 *            The ID
	 */
	public void setId(int id) {
		this.mId = id;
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
	 * Set notification type
	 *
	 * @param type
	 *            The type
	 */
	public void setType(int type) {
		this.mType = type;
	}

}
