// Stand-in for Urban Airship's push preferences (see PushManager): the device's push id and whether
// push is on.
package com.urbanairship.push;

import java.util.UUID;

public class PushPreferences
{
	private final String m_pushId = UUID.randomUUID().toString();
	boolean m_pushEnabled = false;

	public String getPushId()
	{
		return m_pushId;
	}

	public boolean isPushEnabled()
	{
		return m_pushEnabled;
	}
}
