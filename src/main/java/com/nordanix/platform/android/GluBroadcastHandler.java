package com.nordanix.platform.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns local notifications on and off (ENABLE_NOTIFICATIONS) and receives the alarms
 * GluNotificationService schedules; an alarm is handed on only while notifications are on.
 */
public class GluBroadcastHandler extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String prefix = GluNotificationService.PREFIX;
		final String action = intent.getAction();
		if ((prefix + "ENABLE_NOTIFICATIONS").equals(action))
		{
			// A missing extra turns notifications off. commit writes before returning, so an alarm
			// that follows sees the new setting.
			context.getSharedPreferences(GluNotificationService.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putBoolean("enabled", intent.getBooleanExtra(prefix + "ENABLE_NOTIFICATIONS_ENABLE", false)).commit();
		}
		else if (GluNotificationService.ACTION_ALARM.equals(action))
		{
			// Notifications stay off until an ENABLE_NOTIFICATIONS broadcast turns them on; an
			// alarm that arrives while they are off is dropped, not kept for later.
			if (context.getSharedPreferences(GluNotificationService.PREFERENCES, Context.MODE_PRIVATE).getBoolean("enabled", false))
			{
				GluNotificationService.fire(context,
					intent.getStringExtra(prefix + "NOTIFICATION_TITLE"),
					intent.getStringExtra(prefix + "NOTIFICATION_MESSAGE"),
					intent.getIntExtra(prefix + "NOTIFICATION_BADGE", 0));
			}
		}
	}
}
