// Stand-in for OpenFeint's achievement resource (the OpenFeint community SDK cannot be had): progress
// and unlocks are sent to the service, which records them (OpenFeintInternal.record).
package com.openfeint.api.resource;

import com.openfeint.internal.OpenFeintInternal;

public class Achievement
{
	public final String resourceID;

	public Achievement(String resourceID)
	{
		this.resourceID = resourceID;
	}

	public void updateProgression(float percentComplete)
	{
		OpenFeintInternal.record.add("progress " + resourceID + " " + percentComplete);
	}

	public void unlock()
	{
		OpenFeintInternal.record.add("unlock " + resourceID);
	}
}
