// Stand-in for AdMarvel's Utils (the AdMarvel ad SDK cannot be had): only the reasons a banner request
// can fail with.
package com.admarvel.android.ads;

public class Utils
{
	public enum ErrorReason
	{
		NO_AD_AVAILABLE
	}
}
