/*
 * Event object carrying an integer type code, an optional message and an optional data payload
 * from a source, plus a static table that turns method name strings into those codes. Instances
 * can't be changed after construction: the four-argument constructor sets every field, and the
 * three-argument one passes null data.
 */
package com.telsatia.lib.widget;

import java.util.EventObject;
import java.util.HashMap;

public class ContentsStatusEvent extends EventObject {
	/**
	 * Values 1 to 9 and 17 to 18 are event types; the PF_ codes below reuse 1 to 4, so a bare int
	 * can't tell the two sets apart.
	 */
	public static final int CONTENTS_LOADED = 1;
	public static final int CONTENTS_FULLSCREEN_ON = 2;
	public static final int CONTENTS_FULLSCREEN_OFF = 3;
	public static final int ANDROID_BACK_BUTTON = 4;
	public static final int GAME_OVER = 5;
	public static final int CONTENTS_FINISHED = 6;

	public static final int FEEDS_SHOW = 7;
	public static final int FEEDS_HIDE = 8;
	public static final int LEADERBOARD_SHOW = 9;
	public static final int PF_FEEDS = 1;
	public static final int PF_LEADERBOARD = 2;
	public static final int PF_NEW_USER_FLOW = 3;
	public static final int PF_FEEDBACK = 4;
	public static final int NEW_USER_FLOW_SHOW = 17;
	public static final int FEEDBACK_SHOW = 18;

	/**
	 * Not in numeric order: these take 10 to 16, between LEADERBOARD_SHOW at 9 and
	 * NEW_USER_FLOW_SHOW at 17.
	 */
	public static final int ADD_LOG = 14;
	public static final int SET_INPUT_EVENT_LISTENER = 10;
	public static final int SET_YGPF_EVENT_LISTENER = 11;
	public static final int GET_APP_DATA = 12;
	public static final int SET_APP_DATA = 13;
	public static final int IS_REGISTERED = 16;
	public static final int POST_ON_FACEBOOK = 15;
	
	/**
	 * Kept apart from the 1 to 18 range, as are the response codes 100 and 101 below.
	 */
	public static final int FACEBOOK_CONNECT_REQUIRED = 200;
	
	public static final int WS_RESPONSE_SUCCESS = 100;
	public static final int WS_RESPONSE_ERROR = 101;
	
	/**
	 * Maps method name strings to type codes and is filled once in the static block below. Two
	 * names map to POST_ON_FACEBOOK. Fullscreen and WS_ codes have no name; the back button's
	 * name is for the AIR game, whose runtime takes the key.
	 */
	public static final HashMap<String, Integer> MethodMap = new HashMap<String, Integer>();
	
	private String mMsg = null;
	private int mType;
	private Object mData = null;

	static {
		MethodMap.put("contentsLoaded", CONTENTS_LOADED);
		MethodMap.put("contentsFinished", CONTENTS_FINISHED);
		MethodMap.put("clickBack", ANDROID_BACK_BUTTON);
		MethodMap.put("gameOvered", GAME_OVER);
		MethodMap.put("showFeeds", FEEDS_SHOW);
		MethodMap.put("hideFeeds", FEEDS_HIDE);
		MethodMap.put("showLeaderboard", LEADERBOARD_SHOW);
		MethodMap.put("showNewUserFlow", NEW_USER_FLOW_SHOW);
		MethodMap.put("showFeedback", FEEDBACK_SHOW);
		MethodMap.put("setInputEventListener", SET_INPUT_EVENT_LISTENER);
		MethodMap.put("setYGPlatformEventListener", SET_YGPF_EVENT_LISTENER);
		MethodMap.put("getAppData", GET_APP_DATA);
		MethodMap.put("setAppData", SET_APP_DATA);
		MethodMap.put("addLog", ADD_LOG);
		MethodMap.put("isRegisteredPlayer", IS_REGISTERED);
		MethodMap.put("postOnFacebook", POST_ON_FACEBOOK);
		MethodMap.put("postMessageOnFacebook", POST_ON_FACEBOOK);
	}
	
	public ContentsStatusEvent(Object source, int type, String msg) {
		this(source, type, msg, null);
	}
	/**
	 * EventObject throws IllegalArgumentException for a null source, so a source is required.
	 */
	public ContentsStatusEvent(Object source, int type, String msg, Object data) {
		super(source);
		mMsg = msg;
		mType = type;
		mData = data;
	}
	
	public String getMessage() {
		return mMsg;
	}
	
	public int getType() {
		return mType;
	}
	
	/**
	 * Returns the reference given to the constructor, or null when the three-argument constructor
	 * was used.
	 */
	public Object getData() {
		return mData;
	}
}
