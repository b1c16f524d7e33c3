package com.nordanix.android.iap;

import android.util.Log;

/**
 * Logging for the purchase code; every line goes to the system log under one tag.
 */
public final class Debug
{
	/**
	 * All overloads log at debug level under this one tag, so filtering on IAP shows every
	 * purchase line.
	 */
	private static final String TAG = "IAP";

	public static void log(String message)
	{
		Log.d(TAG, message);
	}

	public static void log(String message, Throwable t)
	{
		Log.d(TAG, message, t);
	}

	/**
	 * The value is appended to the message, so "id - " and "x" log "id - x".
	 */
	public static void log(String message, String value)
	{
		Log.d(TAG, message + value);
	}
}
