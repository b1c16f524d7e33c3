// Stand-in for OpenFeint's dashboard (the OpenFeint community SDK cannot be had): opening a page of
// the service's dashboard is recorded (OpenFeintInternal.record) instead of drawn.
package com.openfeint.api.ui;

import com.openfeint.internal.OpenFeintInternal;

public class Dashboard
{
	public static void open()
	{
		OpenFeintInternal.record.add("open dashboard");
	}

	public static void openAchievements()
	{
		OpenFeintInternal.record.add("open achievements");
	}

	public static void openLeaderboard(String leaderboardId)
	{
		OpenFeintInternal.record.add("open leaderboard " + leaderboardId);
	}

	public static void openLeaderboards()
	{
		OpenFeintInternal.record.add("open leaderboards");
	}
}
