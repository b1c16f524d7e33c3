/*
 * Wraps the Tapjoy connect library: static calls request offers, a featured app, banner ads and
 * point balances, and the THIS instance receives the library's asynchronous replies as notifier.
 * initialize must run first, because banner calls post work through the stored activity's handler
 * and read its window. A point query or spend sets a transaction flag that only its reply callback
 * clears, so only one is outstanding at a time; while it is pending, spends are refused. Each
 * refused spend sets a doubling countdown that delays the next point query. A banner moves from
 * isBannerRequested to isBannerBeingShown, and its view changes are posted to the activity's
 * handler.
 */
package com.nordanix.tools.tapjoy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.nordanix.platform.android.GluPlatformActivity;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

public final class TapjoyInterface implements TapjoyDisplayAdNotifier, TapjoyFeaturedAppNotifier, TapjoyNotifier, TapjoySpendPointsNotifier
{
	private final static String TAPJOY_INTERFACE = "TapjoyInterface"; // log constant

	/**
	 * Instance handed to TapjoyConnect as the notifier. The reply methods below lock on
	 * TapjoyInterface.class, the same lock the static synchronized methods use.
	 */
	private static TapjoyInterface THIS = new TapjoyInterface();

	// used activity suports UI thread access
	private static GluPlatformActivity usedActivity = null;

	// FEATURED APP
	private static boolean featuredAppQueryInProgress = false;
	/**
	 * Set by getFeaturedAppResponse and cleared by resetFeaturedApp or by a failed reply.
	 */
	private static TapjoyFeaturedAppObject featuredAppInfo = null;

	/**
	 * Set on each successful featured-app reply and cleared when getFeaturedApp shows the
	 * full-screen ad, so one reply shows that ad at most once.
	 */
	private static boolean showFeaturedAppView = false;

	// POINTS
	private static int POINTS_EXCHANGE_RATE = 1;

	/**
	 * Locally tracked spendable points. Spending lowers it before the server confirms (a refused
	 * spend gives the points back), and otherwise it only grows by the positive change in the server
	 * total.
	 */
	private static int remainingPointTotal = 0;
	/**
	 * Server total from the last points reply or successful spend; getUpdatePoints measures
	 * increases against it.
	 */
	private static int lastTapjoyPointTotal = 0;
	/**
	 * Amount of the most recent spend only, not a running sum. A failed spend reply adds it back
	 * to remainingPointTotal.
	 */
	private static int previousConsumedThisSession = 0;

	/**
	 * True from a successful startTransaction until a points or spend reply calls stopTransaction.
	 * It is read and written under soTransactionActive as well as the class lock.
	 */
	private static boolean isTransactionActive = false;
	private static SynchronizedObject soTransactionActive = new SynchronizedObject();

	// trying to update points once each game frame doesn't make sense, thats why
	// we skip some times if we get negative reply & skip much more if points were
	// consumed
	private static int SKIP_UPDATE_POINTS_TIMES = 1;
	/**
	 * A positive value is the number of update calls still to skip. Both 0 (countdown run out) and
	 * -1 let tryToUpdatePoints send a query, but only 0 lets a refused spend double the countdown.
	 */
	private static int nUpdatePointsSkipped = -1; // -1 = last reply was positive..

	// BANNER
	private static boolean isBannerRequested = false;
	/**
	 * Set when an ad view arrives or a hidden layout is restored, and cleared by hideAd.
	 */
	private static boolean isBannerBeingShown = false;

	/**
	 * Retries left after a failed ad request. showAd resets it to 1, so one showAd sends at most
	 * two requests.
	 */
	private static int retrySeveralTimes = 0;

	/**
	 * Alignment bit mask read by TryToShowBanner. bannerX and bannerY are used as padding only
	 * when the mask selects none of the fixed positions, e.g. bannerPos 2 or 4 alone.
	 */
	private static int bannerPos = 0;
	private static int bannerX = 0;
	private static int bannerY = 0;

	private static View bannerView = null; // latest banner view
	/**
	 * hideAd makes this layout invisible but leaves it attached, so TryToRestoreShownBanner can
	 * show it again; TryToShowBanner replaces it with a new one.
	 */
	private static LinearLayout bannerLayout = null; // banner view is put into banner layout

	/**
	 * Posted from hideAd. It only hides the layout and does not detach it.
	 */
	private static synchronized void TryToHideBanner()
	{
		if (bannerLayout != null)
		{
			bannerLayout.setVisibility(LinearLayout.INVISIBLE);
			TapjoyLog.d(TAPJOY_INTERFACE, "Banner has been hidden");
		}
	}

	/**
	 * Posted from showAd to bring back a hidden layout while the new ad request is pending.
	 * Setting isBannerBeingShown here means a later hideAd will hide it again.
	 */
	private static synchronized void TryToRestoreShownBanner()
	{
		if (isBannerRequested &&
			(bannerLayout != null) && !isBannerBeingShown)
		{
			bannerLayout.setVisibility(LinearLayout.VISIBLE);
			isBannerBeingShown = true;
			TapjoyLog.d(TAPJOY_INTERFACE, "Banner has been shown (or rather, restored)");
		}
	}

	private static synchronized void TryToShowBanner()
	{
		if (isBannerBeingShown && bannerView != null)
		{
			TapjoyLog.d(TAPJOY_INTERFACE, "Display banner");

			// The ad view's own layout size is taken as its natural size.
			int bannerWidth = bannerView.getLayoutParams().width;
			int bannerHeight = bannerView.getLayoutParams().height;
			TapjoyLog.d(TAPJOY_INTERFACE, "Banner dimensions: " + bannerWidth + " x " + bannerHeight);

			WindowManager wm = (WindowManager) usedActivity.getSystemService(Context.WINDOW_SERVICE);
			int screenWidth = wm.getDefaultDisplay().getWidth();
			int screenHeight = wm.getDefaultDisplay().getHeight();
			TapjoyLog.d(TAPJOY_INTERFACE, "Screen dimensions: " + screenWidth + " x " + screenHeight);

			// if banner is bigger than screen, scale down with aspect ratio preserved
			if (bannerWidth > screenWidth)
			{
				// Example: a 480x75 banner on a 320x480 screen becomes 75*320/480 = 50 high and
				// 320 wide.
				bannerHeight = bannerHeight * screenWidth / bannerWidth;
				bannerWidth = screenWidth;
			}
			// This check uses the already narrowed height, so a banner that is both too wide and
			// too tall ends up fitting both. Integer division truncates.
			if (bannerHeight > screenHeight)
			{
				bannerWidth = bannerWidth * screenHeight / bannerHeight;
				bannerHeight = screenHeight;
			}

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(bannerWidth, bannerHeight);
			bannerView.setLayoutParams(params);


			// The old layout is detached only after the new one is built; without that removal,
			// each call would stack another full-screen layout over the window.
			LinearLayout history = bannerLayout; // important to save reference on previous layout

			// new layout is mapped to the entire screen
			bannerLayout = new LinearLayout(usedActivity);
			bannerLayout.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));

			TapjoyLog.d(TAPJOY_INTERFACE, "bannerPos: " + bannerPos);
			// get each bit
			boolean bit0 = (bannerPos == 0);
			// Bit 1 alone selects top, bits 1 and 2 select bottom, 8 alone selects right, 8 and 4
			// select left, and 16 with the low four bits clear selects top-left. bannerPos 0 means
			// centred.
			boolean bit1Only =  (bannerPos & 1) > 0 && (bannerPos & 2) == 0;
			boolean bit1and2 =  (bannerPos & 1) > 0 && (bannerPos & 2)  > 0;
			boolean bit3Only =  (bannerPos & 8) > 0 && (bannerPos & 4) == 0;
			boolean bit3and4 =  (bannerPos & 8) > 0 && (bannerPos & 4)  > 0;
			boolean bit5Only = (bannerPos & 16) > 0 && (bannerPos & 15) == 0;

			int padX = bannerX;
			int padY = bannerY;

			// correct for center
			if (bit0 || bit1Only || bit1and2 || bit3Only || bit3and4)
			{
				// Every named position starts centred, and the lines below move only the axis its
				// bits name. For example, bannerPos 9 (1|8) with a 300x50 banner on a 320x480
				// screen gives padX 320-300 = 20 and padY 0, which is top right.
				padX = (screenWidth - bannerWidth) / 2;
				padY = (screenHeight - bannerHeight) / 2;
			}

			// correct for top or bottom
			padY = ((bit1and2 && !bit1Only) ? (screenHeight - bannerHeight): ((bit1Only && !bit1and2) ? 0 : padY));

			// correct for left or right
			padX = ((bit3Only && !bit3and4) ? (screenWidth - bannerWidth) : padX);
			padX = ((bit3and4 && !bit3Only) ? 0 : padX);

			// override for top-left
			if (bit5Only)
			{
				// This case discards bannerX and bannerY as well as the computed padding.
				padX = padY = 0;
			}

			// Only left and top padding are set, so the banner sits at padX, padY inside the
			// full-screen layout.
			bannerLayout.setPadding(padX, padY, 0, 0);

			bannerLayout.addView(bannerView);

			// remove if exists
			if (history != null)
			{
				// The old layout is hidden and removed from its parent, so only the newest layout
				// stays in the window.
				history.setVisibility(View.GONE);
				if (history.getParent() instanceof ViewGroup)
				{
					((ViewGroup) history.getParent()).removeView(history);
				}
			}

			try
			{
				// A failure here is only logged. bannerLayout still points at the new layout,
				// which may not be attached.
				usedActivity.getWindow().addContentView(bannerLayout, new ViewGroup.LayoutParams(screenWidth, screenHeight));

			}
			catch (Exception e)
			{
				TapjoyLog.d(TAPJOY_INTERFACE, "Cannot display banner, error: " + e.getMessage());

			}

			bannerLayout.setVisibility(View.VISIBLE);
			TapjoyLog.d(TAPJOY_INTERFACE, "Banner has been shown");
		}
	}



	// public interface for TApjoy
	public static synchronized boolean canDisplayInterface()
	{
		// openTapjoyInterface, queryFeaturedApp, showAd and the point methods check this same
		// instance and do nothing when it is null.
		return TapjoyConnect.getTapjoyConnectInstance() != null;
	}

	public static synchronized void closeTapjoyInterface()
	{
	}

	public static synchronized boolean consumeTapjoyPoints(int pointsToConsume)
	{
		// Returns false when the connection instance is missing, the amount is not positive, the
		// local balance is too small, or another points transaction is pending.
		return tryToSpendPoints(pointsToConsume);
	}

	public static synchronized int convertPointsToGameCurrency(int pointsToConvert)
	{
		// With a rate of 1, the game currency equals the point count.
		return pointsToConvert * POINTS_EXCHANGE_RATE;
	}

	// FOR DEBUGGING ONLY
	public static synchronized void debugGivePoints(int pointsToGive)
	{
		// Changes only the local balance. A later points reply does not undo it, because
		// getUpdatePoints only adds increases in the server total.
		remainingPointTotal += pointsToGive;
	}

	public static synchronized void destroy()
	{
	}

	public static synchronized int getExchangeRate()
	{
		return POINTS_EXCHANGE_RATE;
	}

	public static synchronized TapjoyFeaturedAppObject getFeaturedApp()
	{
		// With a stored reply, the full-screen ad is shown only on the first call after that
		// reply, because showFeaturedAppView is cleared here.
		if (featuredAppInfo != null)
		{
			TapjoyConnect tjc = TapjoyConnect.getTapjoyConnectInstance();
			if (tjc != null)
			{
				if (showFeaturedAppView)
				{
					showFeaturedAppView = false;
					tjc.showFeaturedAppFullScreenAd();
				}
			}

			return null; // to prevent from multiply showing for second time
		}

		return featuredAppInfo;
	}

	public static synchronized boolean getFeaturedAppQueryState()
	{
		// Set when a query is sent, and cleared by either reply or by resetFeaturedApp.
		return featuredAppQueryInProgress;
	}

	public static synchronized int getLastTapjoyPointTotal()
	{
		// This sends at most a new query. The value returned is whatever the latest handled reply
		// stored.
		tryToUpdatePoints();
		return lastTapjoyPointTotal;
	}

	public static synchronized int getPreviousConsumedThisSession()
	{
		return previousConsumedThisSession;
	}

	public static synchronized int getRemainingTapjoyPoints()
	{
		// Balance as tracked locally, including deductions for spends the server has not yet
		// confirmed.
		tryToUpdatePoints();
		return remainingPointTotal;
	}

	public static synchronized void hideAd()
	{
		// Cleared first, so a late ad reply is ignored by getDisplayAdResponse and a failed one is
		// not retried.
		isBannerRequested = false;

		if (isBannerBeingShown)
		{
			isBannerBeingShown = false;
			bannerView = null;

			// The view change runs later on the activity's handler and takes the class lock again
			// there.
			usedActivity.getHandler().post(new Runnable() {

				public void run()
				{
					TryToHideBanner();
				}});
		}
	}

	public static synchronized void initialize(Context a_context, String appKey, String appSecurity)
	{
		// WARNING: This call must be to the activity derived from GluPlatformActivity
		usedActivity = (GluPlatformActivity) a_context;

		TapjoyConnect.requestTapjoyConnect(a_context, appKey, appSecurity);
	}
	public static synchronized boolean interfaceIsOpen() {
		return false;
	}

	// private functions
	private static synchronized boolean isTransaction()
	{
		// Nested lock on soTransactionActive, taken while already holding the class lock, the same
		// order startTransaction and stopTransaction use.
		synchronized (soTransactionActive)
		{
			return TapjoyInterface.isTransactionActive;
		}
	}

	public static synchronized boolean isVisible()
	{
		return isBannerBeingShown;
	}

	public static synchronized void onresume()
	{
		// Resuming counts as one update attempt: it either decrements the skip countdown or sends
		// a points query.
		tryToUpdatePoints();
	}

	public static synchronized void openTapjoyInterface()
	{
		TapjoyConnect tjc = TapjoyConnect.getTapjoyConnectInstance();
		if (tjc != null)
		{
			tjc.showOffers();
		}
	}
	public static synchronized void queryFeaturedApp()
	{
		TapjoyConnect tjc = TapjoyConnect.getTapjoyConnectInstance();
		if (tjc != null)
		{
			// The reply arrives in getFeaturedAppResponse or getFeaturedAppResponseFailed, and
			// both clear the in-progress flag set next.
			tjc.getFeaturedApp(THIS);
			featuredAppQueryInProgress = true;
		}
	}

	public static synchronized void resetFeaturedApp()
	{
		featuredAppInfo = null;
		featuredAppQueryInProgress = false;
	}

	public static synchronized void showAd(int alignment, int xShift, int yShift)
	{
		TapjoyConnect tjc = TapjoyConnect.getTapjoyConnectInstance();
		if (tjc != null)
		{
			// Alignment and offsets are stored even while a request is pending, so the pending
			// reply places the banner using the latest values.
			bannerPos = alignment;
			bannerX = xShift;
			bannerY = yShift;

			retrySeveralTimes = 1; // if requestion of display ad fails, retry maybe more times

			// A second showAd while a request is pending sends nothing new.
			if (!isBannerRequested)
			{
				isBannerRequested = true;
				tjc.getDisplayAd(THIS);
				TapjoyLog.d(TAPJOY_INTERFACE, "showAd requested to display ad");

				if (!isBannerBeingShown)
				{
					usedActivity.getHandler().post(new Runnable() {

						public void run()
						{
							TryToRestoreShownBanner();
						}});
				}
			}

		}
	}
	private static synchronized boolean startTransaction()
	{
		synchronized (soTransactionActive)
		{
			// Test-and-set under the lock, so only one caller holds the transaction and the others
			// get false.
			if (!isTransactionActive)
			{
				isTransactionActive = true;
				return true;
			}

			return false;
		}
	}

	private static synchronized void stopTransaction()
	{
		synchronized (soTransactionActive)
		{
			isTransactionActive = false;
		}
	}

	public static synchronized void tick(int milliseconds)
	{
	}

	// this in the core function of points mechanics
	private static synchronized boolean tryToSpendPoints(int pointsNum)
	{
		TapjoyConnect tjc = TapjoyConnect.getTapjoyConnectInstance();
		if (tjc != null && pointsNum > 0 && remainingPointTotal >= pointsNum)
		{
			if (startTransaction())
			{
				// The local balance is lowered before the server replies, and a failed spend adds
				// the points back.
				remainingPointTotal -= pointsNum;
				tjc.spendTapPoints(pointsNum, THIS);

				TapjoyInterface.previousConsumedThisSession = pointsNum;
				// Reset to -1, so the next update call tries to query instead of counting down.
				nUpdatePointsSkipped = -1; // reset

				return true;
			}

			// continuous updates after consuming is not recomended, so lets skip several times

			if (nUpdatePointsSkipped == 0 && SKIP_UPDATE_POINTS_TIMES < 16384) // ^14
				SKIP_UPDATE_POINTS_TIMES *= 2;

			// Refused spend. The countdown doubles only if the previous one ran down to 0, and
			// stops doubling at 16384. Starting from -1, a refusal sets 1; after one update brings
			// it to 0, the next refusal doubles it to 2 and sets 2.
			nUpdatePointsSkipped = SKIP_UPDATE_POINTS_TIMES;
		}

		return false;
	}
	private static synchronized void tryToUpdatePoints()
	{
		TapjoyConnect tjc = TapjoyConnect.getTapjoyConnectInstance();
		if (tjc != null)
		{
			if (nUpdatePointsSkipped > 0)
			{
				// Counts down only while no transaction is pending, so the skips are used up after
				// the busy period ends.
				if (!isTransaction())
					--nUpdatePointsSkipped;
			}
			else if (startTransaction())
			{
				// The reply comes to getUpdatePoints or getUpdatePointsFailed, which end the
				// transaction.
				tjc.getTapPoints(THIS);
			}
		}
	}

	public void getDisplayAdResponse(View aBannerView)
	{
		synchronized (TapjoyInterface.class)
		{
			TapjoyLog.d(TAPJOY_INTERFACE, "getDisplayAd succeeded");

			// Ignored unless a request is still outstanding, so a reply arriving after hideAd
			// leaves the banner hidden.
			if (isBannerRequested)
			{
				bannerView = aBannerView;
				isBannerBeingShown = true;
				isBannerRequested = false;

				usedActivity.getHandler().post(new Runnable() {

					public void run()
					{
						TryToShowBanner();
					}});

			}
		}
	}

	public void getDisplayAdResponseFailed(String error)
	{
		synchronized (TapjoyInterface.class)
		{
			TapjoyLog.d(TAPJOY_INTERFACE, "getDisplayAd failed, error: " + error);

			if (isBannerRequested)
			{
				if (retrySeveralTimes > 0)
				{
					TapjoyLog.d(TAPJOY_INTERFACE, "getDisplayAd will be retried up to " + retrySeveralTimes + " times.");

					--retrySeveralTimes;

					TapjoyConnect tjc = TapjoyConnect.getTapjoyConnectInstance();
					// Retries through the same notifier object.
					tjc.getDisplayAd(this);
				}
				else
					isBannerRequested = false;
			}
		}
	}

	public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredApp)
	{
		synchronized (TapjoyInterface.class)
		{
			TapjoyLog.d(TAPJOY_INTERFACE, "getFeaturedAppResponse succeeded");

			featuredAppInfo = featuredApp;
			featuredAppQueryInProgress = false;
			// Marks the full-screen ad for one showing by getFeaturedApp.
			showFeaturedAppView = true;
		}
	}

	public void getFeaturedAppResponseFailed(String error)
	{
		synchronized (TapjoyInterface.class)
		{
			TapjoyLog.d(TAPJOY_INTERFACE, "getFeaturedAppResponse failed, error " + error);

			featuredAppInfo = null;
			featuredAppQueryInProgress = false;
		}
	}

	public void getSpendPointsResponse(String currencyName, int pointTotal)
	{
		synchronized (TapjoyInterface.class)
		{
			TapjoyLog.d(TAPJOY_INTERFACE, "spendTapPoints succeeded, currencyName: " + currencyName + ", pointTotal: " + pointTotal);

			// Moving the base to the post-spend total keeps later increases counted. For example,
			// server 100 and a spend of 30 store 70 here, so a later reply of 80 adds 10; left at
			// 100, that reply of 80 would add nothing.
			TapjoyInterface.lastTapjoyPointTotal = pointTotal;
			stopTransaction();
		}
	}

	public void getSpendPointsResponseFailed(String error)
	{
		synchronized (TapjoyInterface.class)
		{
			TapjoyLog.d(TAPJOY_INTERFACE, "spendTapPoints failed, error: " + error);

			remainingPointTotal += previousConsumedThisSession; // the spend did not happen
			stopTransaction();
		}
	}
	public void getUpdatePoints(String currencyName, int pointTotal)
	{
		synchronized (TapjoyInterface.class)
		{
			TapjoyLog.d(TAPJOY_INTERFACE, "getTapPoints succeeded, currencyName: " + currencyName +  ", pointTotal: " + pointTotal);

			// Only increases are added, so a lower server total never reduces the local balance;
			// it is still the base that later increases count from.
			if (pointTotal > TapjoyInterface.lastTapjoyPointTotal)
			{
				// Example: with a base of 100, a reply of 130 adds 30. A reply of 90 adds nothing
				// but sets the base to 90, so a reply of 120 then adds 30.
				remainingPointTotal += (pointTotal - TapjoyInterface.lastTapjoyPointTotal);
			}
			TapjoyInterface.lastTapjoyPointTotal = pointTotal;

			stopTransaction();
		}
	}

	public void getUpdatePointsFailed(String error)
	{
		synchronized (TapjoyInterface.class)
		{
			TapjoyLog.d(TAPJOY_INTERFACE, "getTapPoints failed, error: " + error);

			// A failure only ends the transaction; the balances and the skip countdown stay as
			// they were.
			stopTransaction();
		}
	}
}
