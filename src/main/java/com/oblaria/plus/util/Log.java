/*
 * Mirrors the Android log levels but forwards a message only when DEBUG_FLAG is true, so with it
 * false every call does nothing.
 */
package com.oblaria.plus.util;

/**
 * Wrapper for Logs
 *
 */
public class Log {
	
	/**
	 * A compile-time constant, so changing it takes a rebuild.
	 */
	public static final boolean	DEBUG_FLAG	= false;
	
	public static void i(String tag, String string) { 
		if (DEBUG_FLAG)  android.util.Log.i(tag, string);
	}; 
	public static void e(String tag, String string) { 
		if (DEBUG_FLAG)  android.util.Log.e(tag, string);
	}; 
	public static void e(String tag, String string, Exception e) { 
		if (DEBUG_FLAG)  android.util.Log.e(tag, string, e);
	}; 
	public static void d(String tag, String string) { 
		if (DEBUG_FLAG)  android.util.Log.d(tag, string);
	}; 
	public static void v(String tag, String string) { 
		if (DEBUG_FLAG)  android.util.Log.v(tag, string);
	}; 
	public static void w(String tag, String string) { 
		if (DEBUG_FLAG)  android.util.Log.w(tag, string);
	}; 
}
