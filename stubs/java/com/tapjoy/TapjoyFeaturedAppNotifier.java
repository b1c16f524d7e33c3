// Stand-in for Tapjoy's featured-app notifier (the Tapjoy offer-wall SDK cannot be had): the answers to getFeaturedApp.
package com.tapjoy;

public interface TapjoyFeaturedAppNotifier
{
	void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredApp);

	void getFeaturedAppResponseFailed(String error);
}
