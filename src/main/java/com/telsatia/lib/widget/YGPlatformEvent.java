/*
 * Event object carrying a platform notification: its source, one of the PF_EVENT_ codes for
 * opening or closing feeds, the leaderboard or the user flow, and an untyped payload.
 */
package com.telsatia.lib.widget;

import java.util.EventObject;

public class YGPlatformEvent extends EventObject
{
	public static final int PF_EVENT_OPEN_FEEDS = 1;	
	public static final int PF_EVENT_CLOSE_FEEDS = 2;
	public static final int PF_EVENT_OPEN_LEADERBOARD = 3;
	public static final int PF_EVENT_CLOSE_LEADERBOARD = 4;
	public static final int PF_EVENT_OPEN_USER_FLOW = 5;
	public static final int PF_EVENT_CLOSE_USER_FLOW = 6;
	
	public YGPlatformEvent(Object source, int eventType, Object data)
	{
		// EventObject rejects a null source with IllegalArgumentException, and the next line sets
		// its protected source field again.
		super(source);
		
		this.source = source;
		this.mData = data;
		this.mType = eventType;
	}
	
	public Object getData()
	{
		return this.mData;
	}
	
	public int getType()
	{
		return this.mType;
	}
	
	private Object mData;
	private int mType;
}
