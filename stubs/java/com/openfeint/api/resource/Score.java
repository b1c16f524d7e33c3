// Stand-in for OpenFeint's score resource (the OpenFeint community SDK cannot be had): a score with an
// optional display text, submitted to a leaderboard; the service records it (OpenFeintInternal.record).
package com.openfeint.api.resource;

import com.openfeint.internal.OpenFeintInternal;

public class Score
{
	public final long score;
	public final String displayText;

	public Score(long score)
	{
		this(score, null);
	}

	public Score(long score, String displayText)
	{
		this.score = score;
		this.displayText = displayText;
	}

	public void submitTo(Leaderboard leaderboard)
	{
		OpenFeintInternal.record.add("submit " + leaderboard.resourceID + " " + score + " " + displayText);
	}
}
