package com.nordanix.tools.tapjoy;

/**
 * A plain object whose monitor guards a shared flag, as TapjoyInterface's transaction flag: callers
 * synchronize on it and read or change the flag inside.
 */
public class SynchronizedObject
{
	/**
	 * It holds no state; only its monitor is used.
	 */
	public SynchronizedObject()
	{
	}
}
