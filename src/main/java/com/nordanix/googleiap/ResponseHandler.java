package com.nordanix.googleiap;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.nordanix.android.iap.Debug;
import com.nordanix.android.iap.GluGoogleIAP;

/**
 * Passes each billing answer on to the one registered observer. Answers that arrive while no
 * observer is registered are dropped.
 */
public final class ResponseHandler
{
	/**
	 * Holds one observer at a time; register replaces the previous one.
	 */
	private static PurchaseObserver sm_purchaseObserver = null;

	public static synchronized void register(PurchaseObserver observer)
	{
		sm_purchaseObserver = observer;
	}

	/**
	 * Clears whichever observer is registered, not only the one passed in.
	 */
	public static synchronized void unregister(PurchaseObserver observer)
	{
		sm_purchaseObserver = null;
	}

	public static synchronized void checkBillingSupportedResponse(boolean supported)
	{
		if (sm_purchaseObserver != null)
		{
			sm_purchaseObserver.onBillingSupported(supported);
		}
	}

	/**
	 * Opens the market's buy page from the observer's activity; the fill-in intent is merged into
	 * the page's intent.
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent)
	{
		// This method is not synchronized, so the observer is read once into a local and the null
		// check and the use see the same object.
		PurchaseObserver observer = sm_purchaseObserver;
		if (observer == null)
		{
			Debug.log("buy page not opened: no observer registered");
			return;
		}
		try
		{
			// No flags are changed; the fill-in intent only supplies what the pending intent
			// leaves open.
			observer.m_activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			Debug.log("error starting the buy page", e);
		}
	}

	/**
	 * The purchase time identifies the purchase: it is passed on as the observer's native id.
	 */
	public static void purchaseResponse(final Consts.PurchaseState purchaseState, final String productId, final long purchaseTime)
	{
		final PurchaseObserver observer = sm_purchaseObserver;
		if (observer == null)
		{
			Debug.log("purchase state of " + productId + " dropped: no observer registered");
			return;
		}
		Runnable change = new Runnable()
		{
			@Override public void run()
			{
				observer.onPurchaseStateChange(purchaseState, productId, purchaseTime);
			}
		};
		// With a handler, the change runs later on the handler's thread, after this method has
		// returned; without one, it runs now on the calling thread.
		if (observer.m_handler != null)
		{
			observer.m_handler.post(change);
		}
		else
		{
			change.run();
		}
	}

	/**
	 * The answer code of a RequestPurchase request.
	 */
	public static synchronized void responseCodeReceived(GluGoogleIAP.RequestPurchase request, Consts.ResponseCode responseCode)
	{
		if (sm_purchaseObserver != null)
		{
			sm_purchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	/**
	 * The answer code of a RestoreTransactions request.
	 */
	public static synchronized void responseCodeReceived(Consts.ResponseCode responseCode)
	{
		if (sm_purchaseObserver != null)
		{
			sm_purchaseObserver.onRestoreTransactionsResponse(responseCode);
		}
	}
}
