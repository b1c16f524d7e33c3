// Stand-in for OpenFeint's delegate class (the OpenFeint community SDK cannot be had): the callbacks
// the service makes to the game, which overrides them.
package com.openfeint.api;

public class OpenFeintDelegate
{
	public void userLoggedIn()
	{
	}

	public void userLoggedOut()
	{
	}

	public void onDashboardDisappear()
	{
	}
}
