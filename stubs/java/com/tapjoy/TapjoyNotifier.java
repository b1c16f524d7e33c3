// Stand-in for Tapjoy's points notifier (the Tapjoy offer-wall SDK cannot be had): the answers to getTapPoints.
package com.tapjoy;

public interface TapjoyNotifier
{
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
