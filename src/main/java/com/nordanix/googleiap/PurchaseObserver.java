package com.nordanix.googleiap;

import android.app.Activity;
import android.os.Handler;

import com.nordanix.android.iap.GluGoogleIAP;

/**
 * Receives the billing answers that ResponseHandler passes on. The activity opens the buy page;
 * when a handler is given, purchase state changes run on its thread.
 */
public abstract class PurchaseObserver
{
	/**
	 * Package-private so that ResponseHandler can open the buy page from this activity.
	 */
	final Activity m_activity;
	/**
	 * May be null; purchase state changes then run on whichever thread delivers them.
	 */
	final Handler m_handler;

	public PurchaseObserver(Activity activity, Handler handler)
	{
		m_activity = activity;
		m_handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, long nativeId);

	public abstract void onRequestPurchaseResponse(GluGoogleIAP.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(Consts.ResponseCode responseCode);
}
