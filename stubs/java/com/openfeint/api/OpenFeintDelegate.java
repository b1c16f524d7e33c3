// Stand-in for OpenFeint's delegate class (the OpenFeint community SDK cannot be had): the callbacks
// the service makes to the game. The game overrides them; the names are kept as the game calls them.
package com.openfeint.api;

public class OpenFeintDelegate
{
	public void userLoggedIn$4f52dc35()
	{
	}

	public void userLoggedOut$4ccdab6c()
	{
	}

	public void onDashboardDisappear()
	{
	}
}
