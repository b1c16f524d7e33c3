// Stand-in for Urban Airship's push library (com.urbanairship.push.PushManager), which can't be had
// here. It gives this device a push id, turns push on and off, and keeps the alerts that arrive while
// push is on until the app takes them. receive() is the push network's side: a run calls it.
package com.urbanairship.push;

import java.util.LinkedList;

public class PushManager
{
	private static final PushManager s_shared = new PushManager();

	private final PushPreferences m_preferences = new PushPreferences();
	private final LinkedList<String> m_alerts = new LinkedList<String>();

	public static PushManager shared()
	{
		return s_shared;
	}

	public PushPreferences getPreferences()
	{
		return m_preferences;
	}

	public static void enablePush()
	{
		s_shared.m_preferences.m_pushEnabled = true;
	}

	public static void disablePush()
	{
		s_shared.m_preferences.m_pushEnabled = false;
	}

	/** An alert pushed to this device; dropped while push is off. */
	public synchronized void receive(String alert)
	{
		if (m_preferences.isPushEnabled())
		{
			m_alerts.add(alert);
		}
	}

	/** The oldest alert not yet taken, or null. */
	public synchronized String takeReceivedAlert()
	{
		return m_alerts.poll();
	}
}
