// Stand-in for Tapjoy's log (the Tapjoy offer-wall SDK cannot be had): writes to the Android log.
package com.tapjoy;

import android.util.Log;

public class TapjoyLog
{
	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}
}
