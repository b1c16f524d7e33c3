// Stand-in for OpenFeint's internal service object (the OpenFeint community SDK cannot be had). It is
// started once without a user, logs in the account signed in on this device when asked (a run sets
// that account's name in signedInAccount), tells the delegate, and keeps a record of what the game
// sent the service: dashboards opened, achievement progress and unlocks, scores submitted.
package com.openfeint.internal;

import android.content.Context;

import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenFeintInternal
{
	/** The name of the account signed in on this device; null when there is none. */
	public static String signedInAccount = null;

	/** What the game sent the service, oldest first ("unlock 1327072", "submit 966906 120 null", ...). */
	public static final List<String> record = Collections.synchronizedList(new ArrayList<String>());

	private static OpenFeintInternal s_instance = null;

	private final OpenFeintDelegate m_delegate;
	private User m_currentUser = null;

	private OpenFeintInternal(OpenFeintDelegate delegate)
	{
		m_delegate = delegate;
	}

	public static void initializeWithoutLoggingIn(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate)
	{
		s_instance = new OpenFeintInternal(delegate);
		record.add("initialize " + settings.name + " " + settings.id);
	}

	public static OpenFeintInternal getInstance()
	{
		return s_instance;
	}

	public void login(boolean flag)
	{
		if (signedInAccount != null)
		{
			m_currentUser = new User(signedInAccount);
			m_delegate.userLoggedIn();
		}
	}

	public boolean isUserLoggedIn()
	{
		return m_currentUser != null;
	}

	public User getCurrentUser()
	{
		return m_currentUser;
	}
}
