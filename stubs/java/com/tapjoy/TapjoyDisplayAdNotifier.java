// Stand-in for Tapjoy's display-ad notifier (the Tapjoy offer-wall SDK cannot be had): the answers to getDisplayAd.
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier
{
	void getDisplayAdResponse(View adView);

	void getDisplayAdResponseFailed(String error);
}
