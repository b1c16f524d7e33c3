/*
 * Runs as a started service that takes each command as an intent action. Its commands record
 * whether the game is in front, schedule or cancel local notifications through alarms, switch push
 * on or off through PushManager, and turn received push alerts into notifications. Alarms go to
 * GluBroadcastHandler, which calls fire only while notifications are enabled in the shared
 * preferences. Two counters in those preferences give the next alarm request code and the next
 * status-bar id.
 */
package com.nordanix.platform.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.urbanairship.push.PushManager;

/**
 * Keeps the game's local notifications and hands on push notifications. The activity tells it
 * whether the game is in front (APP_STATE); a notification that comes due while it is in front goes
 * to the engine, behind it goes to the status bar.
 */
public class GluNotificationService extends Service
{
	/**
	 * Every action and extra name is built from this prefix, and GluBroadcastHandler reads the
	 * same constants, so both sides must change together.
	 */
	static final String PREFIX = "com.nordanix.platform.android.";
	static final String ACTION_ALARM = PREFIX + "NOTIFICATION_ALARM";
	static final String PREFERENCES = "GluNotifications";

	/** 1 while the game is in front, 2 while it is behind. */
	static int m_AppState = 2;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent carries no action, so no branch runs and the service only returns.
		final String action = intent == null ? null : intent.getAction();
		if ((PREFIX + "APP_STATE").equals(action))
		{
			// Without the extra, the game counts as behind (2), so notifications that come due go
			// to the status bar.
			m_AppState = intent.getIntExtra("com.nordanix.platform.andoird.APP_STATE_STATE", 2);
		}
		else if ((PREFIX + "ADD_NOTIFICATION").equals(action))
		{
			addNotification(intent.getIntExtra(PREFIX + "NOTIFICATION_WHEN", 0),
				intent.getStringExtra(PREFIX + "NOTIFICATION_TITLE"),
				intent.getStringExtra(PREFIX + "NOTIFICATION_MESSAGE"),
				intent.getIntExtra(PREFIX + "NOTIFICATION_BADGE", 0));
		}
		else if ((PREFIX + "REMOVE_ALL_NOTIFICATIONS").equals(action))
		{
			removeAllNotifications();
		}
		else if ((PREFIX + "ENABLE_PUSH_NOTIFICATIONS").equals(action))
		{
			if (intent.getBooleanExtra(PREFIX + "ENABLE_NOTIFICATIONS_ENABLE", false))
			{
				PushManager.enablePush();
			}
			else
			{
				PushManager.disablePush();
			}
		}
		else if ((PREFIX + "HANDLE_PUSH_NOTIFICATIONS").equals(action))
		{
			String alert;
			// Takes alerts until PushManager returns null, posting each one with the app's label
			// as its title.
			while ((alert = PushManager.shared().takeReceivedAlert()) != null)
			{
				fire(this, getApplicationInfo().loadLabel(getPackageManager()).toString(), alert, 0);
			}
		}
		return START_NOT_STICKY;
	}

	/** Schedules a notification the given number of seconds from now. */
	private void addNotification(int when, String title, String message, int badge)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Request codes come from a persisted counter: after three adds, count is 3 and the alarms
		// use ids 0, 1 and 2, so no pending intent replaces another.
		final int id = prefs.getInt("count", 0);
		prefs.edit().putInt("count", id + 1).commit();

		final Intent alarm = new Intent(this, GluBroadcastHandler.class).setAction(ACTION_ALARM);
		alarm.putExtra(PREFIX + "NOTIFICATION_TITLE", title);
		alarm.putExtra(PREFIX + "NOTIFICATION_MESSAGE", message);
		alarm.putExtra(PREFIX + "NOTIFICATION_BADGE", badge);
		// The alarm fires when * 1000L ms from now; the long factor keeps a value such as
		// 3,000,000 s from overflowing int.
		final PendingIntent pending = PendingIntent.getBroadcast(this, id, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + when * 1000L, pending);
	}

	private void removeAllNotifications()
	{
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		final AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Rebuilds each alarm intent without extras, since extras take no part in matching;
		// FLAG_NO_CREATE returns null for an id that has no pending intent.
		for (int id = prefs.getInt("count", 0) - 1; id >= 0; id--)
		{
			final Intent alarm = new Intent(this, GluBroadcastHandler.class).setAction(ACTION_ALARM);
			final PendingIntent pending = PendingIntent.getBroadcast(this, id, alarm, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
			if (pending != null)
			{
				alarms.cancel(pending);
				pending.cancel();
			}
		}
		prefs.edit().putInt("count", 0).commit();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/**
	 * A notification that came due: to the engine while the game is in front, else to the status
	 * bar, opening the game.
	 */
	static void fire(Context context, String title, String message, int badge)
	{
		// m_AppState is a static field, so this sees only what onStartCommand set in the same
		// process.
		if (m_AppState == 1)
		{
			final Intent fired = new Intent(PREFIX + "NOTIFICATION_FIRED");
			fired.putExtra(PREFIX + "NOTIFICATION_TITLE", title);
			fired.putExtra(PREFIX + "NOTIFICATION_MESSAGE", message);
			context.sendBroadcast(fired);
			return;
		}
		final Intent open = new Intent(context, GluPlatformActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every status-bar notification share one
		// pending intent.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		final Notification notification = new Notification.Builder(context)
			.setSmallIcon(android.R.drawable.stat_notify_chat)
			.setTicker(message)
			.setContentTitle(title)
			.setContentText(message)
			.setNumber(badge)
			.setContentIntent(contentIntent)
			.setAutoCancel(true)
			.build();
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// A second counter gives each posted notification its own id, so new ones stack instead of
		// replacing earlier ones.
		final int id = prefs.getInt("posted", 0);
		prefs.edit().putInt("posted", id + 1).commit();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
}
