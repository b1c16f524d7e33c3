// Stand-in for Tapjoy's spend notifier (the Tapjoy offer-wall SDK cannot be had): the answers to spendTapPoints.
package com.tapjoy;

public interface TapjoySpendPointsNotifier
{
	void getSpendPointsResponse(String currencyName, int pointTotal);

	void getSpendPointsResponseFailed(String error);
}
