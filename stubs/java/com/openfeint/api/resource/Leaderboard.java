// Stand-in for OpenFeint's leaderboard resource (the OpenFeint community SDK cannot be had): a board
// named by its id, that scores are submitted to.
package com.openfeint.api.resource;

public class Leaderboard
{
	public final String resourceID;

	public Leaderboard(String resourceID)
	{
		this.resourceID = resourceID;
	}
}
