// Stand-in for Tapjoy's connection object (the Tapjoy offer-wall SDK cannot be had). It keeps the
// user's point balance on the wall's side (a run awards points with awardTapPoints, as the wall does
// when an offer is completed) and answers each request later on the main thread, as an answer from the
// network would come: the balance, a spend (refused when it is more than the balance), a plain
// display-ad view with layout params, a featured app. What it shows full-screen is kept in shown.
// No network is used.
package com.tapjoy;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * No request here ever fails, so no ...Failed callback is called, unlike the real SDK, which
 * reports errors through them.
 */
public class TapjoyConnect
{
	private static final String CURRENCY_NAME = "points";
	private static final int DISPLAY_AD_WIDTH = 320;
	private static final int DISPLAY_AD_HEIGHT = 50;

	private static TapjoyConnect s_instance = null;

	/** What was shown full-screen ("featured app", "offers"), oldest first. */
	public final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

	private final Context m_context;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private int m_points = 0;

	private TapjoyConnect(Context context)
	{
		m_context = context;
	}

	/**
	 * appId and secretKey are ignored here, unlike in the real SDK.
	 */
	public static void requestTapjoyConnect(Context context, String appId, String secretKey)
	{
		s_instance = new TapjoyConnect(context);
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return s_instance;
	}

	/** Gives the user points, as the wall does for a completed offer. */
	public synchronized void awardTapPoints(int points)
	{
		m_points += points;
	}

	public void getTapPoints(final TapjoyNotifier notifier)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				notifier.getUpdatePoints(CURRENCY_NAME, balance());
			}
		});
	}

	public void spendTapPoints(final int points, final TapjoySpendPointsNotifier notifier)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				int left;
				synchronized (TapjoyConnect.this)
				{
					left = m_points - points;
					if (left >= 0)
					{
						m_points = left;
					}
				}
				if (left >= 0)
				{
					notifier.getSpendPointsResponse(CURRENCY_NAME, left);
				}
				else
				{
					notifier.getSpendPointsResponseFailed("Balance too low: " + (left + points) + " " + CURRENCY_NAME);
				}
			}
		});
	}

	public void getDisplayAd(final TapjoyDisplayAdNotifier notifier)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				View ad = new View(m_context);
				ad.setBackgroundColor(Color.GRAY);
				ad.setLayoutParams(new ViewGroup.LayoutParams(DISPLAY_AD_WIDTH, DISPLAY_AD_HEIGHT));
				notifier.getDisplayAdResponse(ad);
			}
		});
	}

	public void getFeaturedApp(final TapjoyFeaturedAppNotifier notifier)
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				notifier.getFeaturedAppResponse(new TapjoyFeaturedAppObject());
			}
		});
	}

	public void showFeaturedAppFullScreenAd()
	{
		shown.add("featured app");
	}

	public void showOffers()
	{
		shown.add("offers");
	}

	private synchronized int balance()
	{
		return m_points;
	}
}
