/*
 * Adds helpers that read status fields from JSON responses, plus constructors that default the
 * name and priority.
 */
package com.ss.android.common;

import org.json.JSONObject;

public abstract class JsonApiThread extends ApiThread
{
	public static boolean isSuccess(JSONObject obj)
	{
		return obj != null && "success".equals(obj.optString("message"));
	}

	public static boolean optFlag(JSONObject obj, String key, boolean defaultValue)
	{
		if(obj == null || obj.isNull(key))
		{
			return defaultValue;
		}
		
		// A number of 1 or more means true and 0 means false. Other values, such as the string
		// "true" that optInt reads as -1, fall through to optBoolean.
		int v = obj.optInt(key, -1);
		if(v >= 1)
		{
			return true;
		}
		else if(v == 0)
		{
			return false;
		}
		
		return obj.optBoolean(key, defaultValue);
	}
	
	public static boolean optHasMore(JSONObject obj, boolean defaultValue)
	{
		return optFlag(obj, "has_more", defaultValue);
	}
	
	protected JsonApiThread(String name, Priority priority)
	{
		super(name, priority);
	}
	
	protected JsonApiThread(String name)
	{
		this(name, Priority.NORMAL);
	}
	
	protected JsonApiThread()
	{
		this(null, Priority.NORMAL);
	}

	protected JsonApiThread(Priority priority)
	{
		this(null, priority);
	}
	
	protected JsonApiThread(boolean gps_priority)
	{
		// A request with gps_priority set is queued as LOW instead of NORMAL.
		this(null, gps_priority ? Priority.LOW : Priority.NORMAL);
	}
}
