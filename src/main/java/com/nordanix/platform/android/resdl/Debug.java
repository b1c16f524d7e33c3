package com.nordanix.platform.android.resdl;

import android.os.StatFs;
import android.util.Log;

/**
 * Logging for ResDL. Nothing is logged while DEBUG is false.
 */
public final class Debug
{
	/**
	 * Public and non-final so it can be switched at run time. While it is false, callers still
	 * build their message strings.
	 */
	public static boolean DEBUG = false;

	private static final String TAG = "ResDL";

	public static void log(final String message)
	{
		if (DEBUG)
		{
			Log.d(TAG, message);
		}
	}

	public static void log(final String message, final Throwable t)
	{
		if (DEBUG)
		{
			Log.d(TAG, message, t);
		}
	}

	public static void printStatFs(final String name, final StatFs statFs)
	{
		log(name + ": blocks=" + statFs.getBlockCount() + " blockSize=" + statFs.getBlockSize() + " available=" + statFs.getAvailableBlocks());
	}

	/**
	 * Reports a state that must not happen during development. It only reports, and the caller
	 * goes on.
	 */
	public static void devDie(final String message)
	{
		// Logged at error level whatever DEBUG says, with a new exception that supplies the stack
		// trace.
		Log.e(TAG, message, new IllegalStateException(message));
	}
}
