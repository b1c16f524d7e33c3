/*
 * Runs in-app purchases through the Market billing service (request API version 1 over
 * IMarketBillingService) and reports granted, failed, cancelled, timed-out and refunded items to
 * native code through IAPJava callback events. Each billing call is a BillingRequest subclass:
 * runRequest sends it at once if the service is bound, otherwise it binds and queues the request
 * in m_pendingRequests, which tick drains. Billing broadcasts arrive through onStart and
 * handleCommand, are checked by Security, and reach GluPurchaseObserver through ResponseHandler;
 * the observer records purchases and refunds in two GIAPSaveFile logs and sets m_purchasingState.
 * tick, under ITEM_MANAGEMENT_LOCK, turns that state and three countdown timers into callbacks.
 * Shared state is static and is reset by the constructor taking an IAP, which must run before
 * init.
 */
package com.nordanix.android.iap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.nordanix.googleiap.Consts;
import com.nordanix.googleiap.PurchaseObserver;
import com.nordanix.googleiap.ResponseHandler;
import com.nordanix.googleiap.Security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Extends Service so the platform can deliver billing intents to onStart, and implements
 * ServiceConnection so it can bind itself to the billing service. The instance built with the IAP
 * argument becomes the static instance that the nested classes call back into.
 */
public class GluGoogleIAP extends Service implements ServiceConnection, IAP.IAPObject
{
	// preference flag set once a RestoreTransactions request has completed
	private static final String DB_INITIALIZED = "db_initialized";

	private static final String DEFAULT_LANGUAGE = "en";
	private static final String GOOGLE_IAP_FAILED_STRING = "~";

	/**
	 * Receives the billing outcomes that ResponseHandler dispatches and writes them into the outer
	 * class's static purchase state through instance, so instance must be set before any callback
	 * arrives.
	 */
	private static final class GluPurchaseObserver extends PurchaseObserver
	{
		public GluPurchaseObserver (Handler handler)
		{
			super (IAPJava.m_activity, handler);
		}

		@Override public final void onBillingSupported (boolean supported)
		{
			Debug.log ("supported: " + supported);
			// The verified flag, together with supported, is what lets tick start the one-time
			// restore of transactions.
			instance.m_billingSupported = supported;
			instance.m_billingVerified = true;
		}

		@Override public final void onPurchaseStateChange (Consts.PurchaseState purchaseState, String itemId, long nativeId)
		{

			// Shares the lock with tick so a state change and its item log entry are never seen
			// half-done by tick consuming them.
			synchronized (ITEM_MANAGEMENT_LOCK)
			{
				// State 1 is set before storeItemToAdd, but both happen inside the same lock, so
				// tick's giveUserCurrentItem always finds the item already in the purchase log.
				if (purchaseState == Consts.PurchaseState.PURCHASED)
				{
					// With no purchase being timed, the purchase came in on its own; only a
					// message is shown here, and the stored item is handed out later by tick's
					// periodic give.
					if (instance.transactionInProgress() == false)
					{
						IAP.displayAsyncSuccessMessage();
					}
					else
					{
						// A purchase of a different product while one is being timed is handled
						// the same way as an unrelated asynchronous purchase.
						if (itemId.equals (m_savedProductId) == false)
						{
							IAP.displayAsyncSuccessMessage();
						}
						else
						{
							// item successfully accepted by server; begin to give it
							m_purchasingState = 1;
						}
					}

					// save this in giapa.dat
					instance.storeItemToAdd (itemId, nativeId);
				}
				else if (purchaseState == Consts.PurchaseState.REFUNDED)
				{
					// Refunds are only recorded here; tick's removal pass passes them to native
					// code while m_asynchronousItemRemoveTimer is running.
					instance.storeItemToRemove (itemId, nativeId);
				}
				else if (purchaseState == Consts.PurchaseState.CANCELED)
				{
					Debug.log ("Purchase failed to be processed.");

					if (instance.transactionInProgress() == false)
					{
						IAP.displayAsyncFailureMessage();
					}
					else
					{
						// During a timed purchase the cancellation becomes state 2, so tick
						// reports it through currentItemFailed.
						m_purchasingState = 2;
					}
				}
			}
		}

		/**
		 * RESULT_OK only means the request reached the server; the real outcome comes later
		 * through onPurchaseStateChange. Other codes map to the same states that checkResponseCode
		 * sets: 3 for a user cancel, 2 for anything else.
		 */
		@Override public final void onRequestPurchaseResponse (RequestPurchase request, Consts.ResponseCode responseCode)
		{
			Debug.log (request.m_productId + ": " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
				Debug.log ("Purchase successfully sent to server.");
			}
			else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
			{
				Debug.log ("User cancelled.");
				m_purchasingState = 3;
			}
			else
			{
				Debug.log ("Purchase failed.");
				m_purchasingState = 2;
			}
		}

		/**
		 * On success the DB_INITIALIZED preference is written, so later calls to
		 * managedCallRestoreTransactions skip sending another restore request.
		 */
		@Override public final void onRestoreTransactionsResponse (Consts.ResponseCode responseCode)
		{
			Debug.log ("completed RestoreTransactions request = " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
				SharedPreferences preferences = IAPJava.m_activity.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean (DB_INITIALIZED, true);
				editor.commit();
			}
		}
	}

	private static Handler m_handler = null;
	private static GluPurchaseObserver m_purchaseObserver;

	/**
	 * Set in onServiceConnected and cleared on disconnect or on a RemoteException; runIfConnected
	 * sends only while it is non-null.
	 */
	private static IMarketBillingService m_billingService;

	// requests waiting for the billing service to be bound
	private static LinkedList<BillingRequest> m_pendingRequests;

	/**
	 * The list of requests that we have sent to Google Play but for which we have not yet received a response code
	 * from Google Play.
	 */
	private static HashMap<Long, BillingRequest> m_sentRequests;

	/**
	 * Starts true so purchases are not refused before the check has run; init clears it when the
	 * check cannot be sent, and onBillingSupported stores the answer.
	 */
	private static boolean m_billingSupported;

	public static GluGoogleIAP instance = null;

	private static boolean m_billingVerified;

	/**
	 * Timers count down by tick's elapsedTime; 16435934 marks a timer as stopped and 60000 arms
	 * it. For example, a purchase armed at 60000 and ticked by 16 each time reaches 0 after 3750
	 * ticks, and then currentItemTimeout runs unless a state arrived first.
	 */
	private static int m_purchaseTimeoutTimer;
	private static int m_initRetryTimer;
	/**
	 * Armed at 60000 from the start, so items left in the purchase log get retried even before any
	 * purchase is made.
	 */
	private static int m_asynchronousItemGiveTimer;
	private static int m_asynchronousItemRemoveTimer;
	/**
	 * Written by the observer callbacks, checkResponseCode and doBuyProduct; tick acts on it only
	 * while the purchase timer runs, and each ending method resets it to 0.
	 */
	private static int m_purchasingState;	// 0 is irrelevant, 1 is item should be given currently (response from purchase was received)
							// 2 is error (synchronous purchase failed), 3 is cancelled by the user

	private static String m_savedProductId;

	private static boolean m_initialized;	// observer registration and item log checks only happen once
	/**
	 * Set once a restore request was sent or the preference shows it already done; the in-progress
	 * flag keeps a second request from being started while the first is pending.
	 */
	private static boolean m_restoredTransactions;
	private static boolean m_restoreTransactionsInProgress;

	/**
	 * Purchases are logged in giapa.dat and refunds in giapr.dat, each as a GIAPSaveFile that
	 * loads lazily on first use.
	 */
	private static GIAPSaveFile m_purchasedItemLog;
	private static GIAPSaveFile m_refundedItemLog;

	/**
	 * Used when the platform itself creates the service; it leaves the statics untouched, so an
	 * active purchase is not wiped, and onStart ignores commands unless the intentional instance
	 * exists.
	 */
	public GluGoogleIAP()
	{
		Debug.log ("ggiap instantiated by system. (don't initialize anything)");
	}

	/**
	 * Resets every static, publishes itself as both IAP.instance and instance, and attaches the
	 * activity as base context so bindService and unbindService work without a normal service
	 * start. The parameter is not used.
	 */
	public GluGoogleIAP (IAP staticCallIgnoredParam)
	{
		initStatics();

		Debug.log ("ggiap instantiated intentionally");
		IAP.instance = this;
		instance = this;
		attachBaseContext (IAPJava.m_activity);
	}

	/**
	 * Guards m_purchasingState, the timers and the item logs between the billing callback thread
	 * and tick.
	 */
	private static final Object ITEM_MANAGEMENT_LOCK = new Object();

	/**
	 * Maps the lowercased product id back to the native id and fires event 5 with the on-demand
	 * flag as 1 or 0. A return of 0 from native code means the item was refused, so it stays
	 * unconsumed in the log and is retried later.
	 */
	private boolean asynchronousGiveUserItem (String productId, boolean isAwardedOnDemand)
	{
		String itemId = IAP.m_realToNativeProductIdHash.get (productId);
		if (IAPJava.iapCallbackEventS (5, (isAwardedOnDemand == true? 1:0), itemId) == 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Same contract as the give path, using event 6 for a refunded item.
	 */
	private boolean asynchronousRemoveUserItem (String productId)
	{
		String itemId = IAP.m_realToNativeProductIdHash.get (productId);
		if (IAPJava.iapCallbackEventS (6, 0, itemId) == 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns true when binding has only begun; m_billingService is filled in later by
	 * onServiceConnected, which is why runRequest queues the request after a successful bind.
	 * Returns false when there is no activity yet, when the bind is refused, or on a
	 * SecurityException.
	 */
	private boolean bindToMarketBillingService()
	{
		boolean bound;

		if (IAPJava.m_activity == null)
		{
			Debug.log ("bindToMarketBillingService() before activity instantiated.");
			return false;
		}

		try
		{
			Debug.log ("binding to Market billing service");
			// setPackage makes the intent explicit, so only the Market app's billing service can
			// answer it.
			bound = bindService (new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage ("com.android.vending"), this, Context.BIND_AUTO_CREATE);
			if (bound == false)
			{
				Debug.log ("Could not bind to service.");
				return false;
			}

		}
		catch (SecurityException e)
		{
			Debug.log ("Security exception: " + e);
			return false;
		}
		return true;
	}

	/**
	 * Fires event 1 for the saved product and ends the purchase; each of the four ending methods
	 * clears the saved id, stops the timer and resets the state in the same way.
	 */
	private void cancelCurrentItem()
	{
		IAPJava.iapCallbackEventS (1, 0, IAP.m_realToNativeProductIdHash.get (m_savedProductId));
		m_savedProductId = null;
		// Stopping the timer makes transactionInProgress false, so later callbacks for this
		// product take the asynchronous path.
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}

	/**
	 * True means the check was sent or queued; the actual answer reaches onBillingSupported
	 * through ResponseHandler.
	 */
	private boolean checkBillingSupported()
	{
		Debug.log ("Checkkkkk billing supported");
		CheckBillingSupported cbs = new CheckBillingSupported();
		return cbs.runRequest();
	}

	/**
	 * Matches a RESPONSE_CODE broadcast to the request sent with that id; unknown ids, including
	 * the default -1, are ignored. For purchases, a non-OK code is turned into state 3 or 2 under
	 * the lock before the request's own handler runs, and the entry is then removed so each id is
	 * handled once.
	 */
	private void checkResponseCode (long requestId, Consts.ResponseCode responseCode)
	{
		Debug.log ("received response for request " + requestId + ": " + responseCode);
		BillingRequest request = m_sentRequests.get (requestId);
		if (request != null)
		{
			synchronized (ITEM_MANAGEMENT_LOCK)
			{
				if (request instanceof RequestPurchase)
				{
					if (responseCode != Consts.ResponseCode.RESULT_OK)
					{
						if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
						{
							m_purchasingState = 3;
						}
						else
						{
							m_purchasingState = 2;
						}
					}
				}
			}
			request.responseCodeReceived (responseCode);
			m_sentRequests.remove (requestId);
		}
	}

	private boolean confirmNotifications (int startId, String[] notifyIds)
	{
		ConfirmNotifications c = new ConfirmNotifications (startId, notifyIds);
		return c.runRequest();
	}

	/**
	 * Fires event 4 for the saved product and ends the purchase the same way as a cancel.
	 */
	private void currentItemFailed()
	{
		IAPJava.iapCallbackEventS (4, 0, IAP.m_realToNativeProductIdHash.get (m_savedProductId));
		m_savedProductId = null;
		// make this not receive any further messages
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}

	/**
	 * Fires event 8 when the timer runs out with no outcome.
	 */
	private void currentItemTimeout()
	{
		IAPJava.iapCallbackEventS (8, 0, IAP.m_realToNativeProductIdHash.get (m_savedProductId));
		m_savedProductId = null;
		// make this not receive any further messages
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}

	/**
	 * Runs on the buy thread; if the request can be neither sent nor queued, state 2 makes the
	 * next tick report the failure.
	 */
	private void doBuyProduct (String productId)
	{
		Debug.log ("Requesting purchase for " + productId);
		if (requestPurchase (productId) == false)
		{
			Debug.log ("Request purchase failed for some reason. (probably bad connection)");
			m_purchasingState = 2;
		}
	}

	private boolean getPurchaseInformation (int startId, String notifyId)
	{
		String[] notifyIds = new String[] { notifyId };
		return (new GetPurchaseInformation(startId, notifyIds)).runRequest();
	}

	/**
	 * Gives the logged item matching the saved product through immediatelyGiveSpecificItem, which
	 * fires event 2 and marks it consumed, then ends the purchase.
	 */
	private void giveUserCurrentItem()
	{
		m_purchasedItemLog.immediatelyGiveSpecificItem (m_savedProductId);
		m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}

	/**
	 * Dispatches the four intent actions by their action string; a null intent does nothing.
	 * Unknown actions are ignored.
	 */
	private void handleCommand (Intent intent, int startId)
	{
		if (intent == null)
		{
			if (IAPJava.m_activity != null)
			{
				Debug.log ("Why the hell are we getting null intents here? GAH...");
			}
			return;
		}

		String action = intent.getAction();

		Debug.log ("handleCommand() action: " + action);

		if ("com.nordanix.googleiap.CONFIRM_NOTIFICATION".equals (action))
		{
			String notificationIds[] = intent.getStringArrayExtra ("notification_id");

			confirmNotifications (startId, notificationIds);
		}
		else if ("com.nordanix.googleiap.GET_PURCHASE_INFORMATION".equals(action))
		{
			String notificationId = intent.getStringExtra ("notification_id");

			getPurchaseInformation (startId, notificationId);
		}
		else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals (action))
		{
			String signedData = intent.getStringExtra ("inapp_signed_data");
			String signature = intent.getStringExtra ("inapp_signature");
	
			purchaseStateChanged (startId, signedData, signature);
		}
		else if ("com.android.vending.billing.RESPONSE_CODE".equals (action))
		{
			long requestId = intent.getLongExtra ("request_id", -1);
			// A missing response_code falls back to the RESULT_ERROR ordinal, so it decodes as an
			// error rather than failing.
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf (intent.getIntExtra ("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal()));

			checkResponseCode (requestId, responseCode);
		}
	}

	/**
	 * The fresh GIAPSaveFile objects start unloaded and read their files on first access.
	 */
	private void initStatics()
	{
		Debug.log ("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\ninitializing statics\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		m_handler = null;

		m_billingService = null;

		m_pendingRequests = new LinkedList<BillingRequest>();
		m_sentRequests = new HashMap<Long, BillingRequest>();

		m_billingSupported = true;
		m_billingVerified = false;

		m_purchaseTimeoutTimer = 16435934;
		m_initRetryTimer = 16435934;
		m_asynchronousItemGiveTimer = 60000;
		m_asynchronousItemRemoveTimer = 16435934;
		m_purchasingState = 0;
		m_restoredTransactions = false;
		m_restoreTransactionsInProgress = false;
		m_savedProductId = null;
		m_initialized = false;
		m_buyProductThread = null;
		m_purchasedItemLog = new GIAPSaveFile ("giapa.dat");
		m_refundedItemLog = new GIAPSaveFile ("giapr.dat");
	}

	/**
	 * Restores only once per install: with the preference unset it sends RESTORE_TRANSACTIONS and
	 * keeps whether the send succeeded; with it set it marks the restore done without any request.
	 * The in-progress flag is cleared only in that second branch.
	 */
	private void managedCallRestoreTransactions()
	{
		if (m_restoreTransactionsInProgress == false)
		{
			Debug.log ("managedCallRestoreTransactions() [FIXME: this is not complete]");
			m_restoreTransactionsInProgress = true;

			SharedPreferences preferences = IAPJava.m_activity.getPreferences (Context.MODE_PRIVATE);
			if (preferences.getBoolean (DB_INITIALIZED, false) == false)
			{
				m_restoredTransactions = restoreTransactions();
			}
			else
			{
				m_restoredTransactions = true;
				m_restoreTransactionsInProgress = false;
			}
		}
	}

	/**
	 * Signed data that Security does not verify is dropped without confirmation. Each verified
	 * purchase goes through ResponseHandler.purchaseResponse to the observer, which stores it;
	 * notification ids are confirmed only if the purchase log's last save succeeded, so unsaved
	 * purchases are delivered again.
	 */
	private void purchaseStateChanged (int startId, String signedData, String signature)
	{
		Debug.log ("purchaseStateChanged(" + startId + ", " + signedData + ", " + signature + ")");
		ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase (signedData, signature);
		if (purchases == null)
		{
			return;
		}

		Debug.log ("purchaseStateChanged.purchases___");
		ArrayList<String> notifyList = new ArrayList<String>();
		for (Security.VerifiedPurchase vp : purchases)
		{
			Debug.log ("purchaseStateChanged.purchases " + vp.productId);
			if (vp.notificationId != null)
			{

				notifyList.add (vp.notificationId);
			}
			ResponseHandler.purchaseResponse (vp.purchaseState, vp.productId, vp.purchaseTime);
		}
		if (notifyList.isEmpty() == false)
		{
			String[] notifyIds = notifyList.toArray (new String[notifyList.size()]);

			Debug.log ("notifying purchases, count=" + notifyIds.length);
			for (int i = 0; i < notifyIds.length; ++i)
			{
				Debug.log (i + "=" + notifyIds[i]);
			}
			// only confirm once the purchases were stored; unconfirmed notifications are sent again
			if (m_purchasedItemLog.isValid())
			{
				confirmNotifications (startId, notifyIds);
			}
		}
	}

	private boolean requestPurchase (String productId) {
		RequestPurchase rp = new RequestPurchase (productId);
		return rp.runRequest();
	}

	private boolean requestPurchase (String productId, String developerPayload) {
		RequestPurchase rp = new RequestPurchase (productId, developerPayload);
		return rp.runRequest();
	}

	private boolean restoreTransactions()
	{
		RestoreTransactions rt = new RestoreTransactions();
		return rt.runRequest();
	}

	/**
	 * Sends queued requests in order and removes each one sent. At the first request that cannot
	 * run, it rebinds and returns, leaving that request and the rest queued for a later tick.
	 * After a full drain it stops the service at the highest start id sent; for example, a
	 * confirmation with start id 3 and a purchase with -1 give stopSelf(3), while requests that
	 * all carry -1 stop nothing.
	 */
	private void runPendingRequests() {
		Debug.log ("runPendingRequests()");
		int maxStartId = -1;
		for (;;) {
			BillingRequest nextRequest = m_pendingRequests.peek();
			// if there's nothing left in the queue, we're done running requests
			if (nextRequest == null) {
				break;
			}

			if (nextRequest.runIfConnected()) {
				// remove the request that we just sent
				m_pendingRequests.remove();

				if (maxStartId < nextRequest.getStartId()) {
					maxStartId = nextRequest.getStartId();
				}
			} else {
				// service not connected: bind again and retry on a later tick
				Debug.log ("short circuited out");
				bindToMarketBillingService();
				return;
			}
		}

		if (maxStartId >= 0)
		{
			Debug.log ("stopping service, startId: " + maxStartId);
			stopSelf (maxStartId);
		}
		Debug.log ("end runPendingRequests()");
	}

	private void storeItemToAdd (String productId, long nativeId)
	{
		m_purchasedItemLog.addItem (productId, nativeId);
	}

	private void storeItemToRemove (String productId, long nativeId)
	{
		m_refundedItemLog.addItem (productId, nativeId);
	}

	/**
	 * The purchase timer is stopped exactly when no purchase is being timed.
	 */
	private boolean transactionInProgress()
	{
		return m_purchaseTimeoutTimer != 16435934;
	}

// ---------------------------------------------------------------------------------------------------------------------------------
// ---------------------------------------------------------------------------------------------------------------------------------
// ---------------------------------------------------------------------------------------------------------------------------------

	static private Thread m_buyProductThread;

	/**
	 * Ignored while a buy thread is alive; reports event 4 at once if billing is unsupported. If
	 * the purchase log still holds unhandled items, those are handed out instead and no new
	 * purchase starts. Otherwise it saves the lowercased id, arms the 60000 timeout and sends the
	 * request from a thread after a short sleep.
	 */
	@Override public void buyProduct (String productId)
	{
		String realProductId = getRealProductId (productId);
		IAP.initSingleProduct (productId);
		if (m_buyProductThread != null)
		{
			Debug.log ("Attempted to buy product while purchase in progress.");
		}
		else if (m_billingSupported == false)
		{
			IAPJava.iapCallbackEventS (4, 0, productId);
		}
		else if (forceAsynchronousPurchaseAward() == false)
		{
			// The observer compares incoming item ids with this lowercased value; a mismatch
			// routes the purchase to the asynchronous path.
			m_savedProductId = realProductId;
			m_purchaseTimeoutTimer = 60000;
			m_purchasingState = 0;
			m_buyProductThread = new Thread()
			{
				@Override public final void run()
				{
					// short delay before sending the purchase request
					try
					{
						Thread.sleep (1000);
					}
					catch (Exception e)
					{
						Debug.log ("Sleep for 1000 ms interrupted...somehow.", e);
					}
					// Reads m_savedProductId when the thread runs, not when it was created;
					// clearing the thread field afterwards allows the next purchase.
					doBuyProduct (m_savedProductId);
					m_buyProductThread = null;
				}
			};
			m_buyProductThread.start();
		}
	}

	/**
	 * Gives every unhandled logged purchase with the on-demand flag and throws if native code
	 * refuses one. If any were given it fires event 9 and returns true, which makes buyProduct
	 * skip the new purchase.
	 */
	public final boolean forceAsynchronousPurchaseAward()
	{
		boolean gave = false;
		while (m_purchasedItemLog.hasUnhandledItems())
		{
			gave = true;
			if (m_purchasedItemLog.tryGivingOneItem (true) == false) { throw new RuntimeException ("this MUST succeed. fix your native code."); }
		}
		if (gave == true)
		{
			IAPJava.iapCallbackEvent (9, 0, null);
			return true;
		}
		return false;
	}

	public String getAttribute (int id, String name)
	{
		return "~";
	}

	public String getCurrencySymbol()
	{
		return IAP.getCurrencySymbol();
	}

	public final int getIAPId()
	{
		return 1;
	}

	@Override public int getProductType (String productId)
	{
		getRealProductId (productId);
		Debug.log ("this getting called? hope not...");
		return 1;
	}

	@Override public String getRealProductId (String productId)
	{
		return productId.toLowerCase();
	}

	@Override public final boolean hasInventoryLoaded()
	{
		return true;
	}

	/**
	 * The first call registers the observer and arms the give and remove timers for items left in
	 * the logs. Every call runs the billing check; if it cannot be sent, billing is marked
	 * unsupported. The constructor taking an IAP must have run first, because init uses the logs
	 * it creates.
	 */
	@Override
	public void init() {
		Debug.log ("init (google)");
		if (m_initialized == false)
		{
			m_purchaseObserver = new GluPurchaseObserver(m_handler);
			ResponseHandler.register (m_purchaseObserver);

			if (m_purchasedItemLog.hasUnhandledItems() == true)
			{
				m_asynchronousItemGiveTimer = 60000;
			}
			if (m_refundedItemLog.hasUnhandledItems() == true)
			{
				m_asynchronousItemRemoveTimer = 60000;
			}
		}
		if (checkBillingSupported() == false) {
			m_billingSupported = false;
			m_initRetryTimer = 10000;
		}
		m_initialized = true;
	}

	@Override
	public boolean isGoogleServiceConnected() {
		return m_billingSupported;
	}

	@Override
	public boolean isIAPConnected() {
		return true;
	}

	@Override
	public boolean isIAPSupported() {
		// Platform versions below SDK 4 always report unsupported, whatever the billing check
		// said.
		return Build.VERSION.SDK_INT < 4 ? false : m_billingSupported;
	}

	@Override public final boolean isItemAvailable (String productId)
	{
		return true;
	}

	@Override
	public boolean isProductValid (String productId)
	{
		getRealProductId (productId);
		Debug.log ("or is this getting called? still hope not...");
		return true;
	}

	/**
	 * Registers or unregisters the observer only after init has created it.
	 */
	public void onAppStart() {
		if (m_initialized == true) {
			ResponseHandler.register (m_purchaseObserver);
		}
	}

	public void onAppStop() {
		if (m_initialized == true) {
			ResponseHandler.unregister (m_purchaseObserver);
		}
	}

	/**
	 * Returns null, so the service cannot be bound; it only works through started intents.
	 */
	@Override
	public IBinder onBind (Intent intent)
	{
		Debug.log ("on service bind");
		return null;
	}

	@Override
	public void onIAPDestroy() {
		ResponseHandler.unregister (null);
		unbind();
	}

	public final void onInventoryFailure()    {	}

	public final void onInventoryReceived (Hashtable<String, IAP.Inventory> inventories)  {	}

	/**
	 * Pending requests are not sent here; the next tick's runPendingRequests sends them now that
	 * m_billingService is set.
	 */
	@Override public void onServiceConnected (ComponentName name, IBinder service)
	{
		Debug.log ("GluGoogleIAP - on service connected");
		m_billingService = IMarketBillingService.Stub.asInterface (service);
	}

	@Override public void onServiceDisconnected (ComponentName name)
	{
		Debug.log ("on service disconnected");
		m_billingService = null;
	}

    /**
     * Handles commands only when the intentional instance and the activity both exist.
     */
    @Override
	public void onStart (Intent intent, int startId)
	{
		Debug.log ("ggi ~~ onstart");
		if (instance != null && IAPJava.m_activity != null)
		{
			handleCommand (intent, startId);
		}
		else if (IAPJava.m_activity != null)
		{
			Debug.log ("Unauthorized GluGoogleIAP service creation blocked.");
		}
	}

	/**
	 * A query starts a full purchase of the product.
	 */
	@Override public void querySingleProduct (String productId)
	{
		getRealProductId (productId);
		buyProduct (productId);
	}

	public void restoreUnclaimedItems()	{ }

	@Override public void setButtonCenterXY (int centerXY) { }

	@Override public void setButtonVisible (int visibility) { }

	/**
	 * Each tick either drains the request queue or, when it is empty, checks whether to start the
	 * restore. It then, under the lock, advances the purchase state machine, the periodic give and
	 * the refund removal.
	 */
	@Override
	public void tick (int elapsedTime) {
		if (m_pendingRequests.peek() != null) {
			runPendingRequests();
		} else {
			if (m_restoredTransactions == false && m_billingSupported == true && m_billingVerified == true)
			{
				managedCallRestoreTransactions();
			}
		}
		synchronized (ITEM_MANAGEMENT_LOCK)
		{
			// only check the current purchase while one is in progress
			if (m_purchaseTimeoutTimer != 16435934)
			{

				// The state is checked before the timeout, so an outcome that arrives in the tick
				// that expires still wins: with the timer at 10, an elapsed time of 16 and state
				// 1, the item is given and no timeout is reported.
				m_purchaseTimeoutTimer -= elapsedTime;
				if (m_purchasingState == 1)
				{
					giveUserCurrentItem();
				}
				else if (m_purchasingState == 2)
				{
					currentItemFailed();
				}
				else if (m_purchasingState == 3)
				{
					cancelCurrentItem();
				}
				else if (m_purchaseTimeoutTimer <= 0)
				{
					currentItemTimeout();
				}
			}

			// periodically give items that are still stored as unhandled
			if (m_asynchronousItemGiveTimer != 16435934)
			{
				// Gives items until native code refuses one, then re-arms to 60000 in every case,
				// so the give pass repeats for as long as the service ticks.
				m_asynchronousItemGiveTimer -= elapsedTime;
				if (m_asynchronousItemGiveTimer <= 0)
				{
					boolean gave = false;
					while (m_purchasedItemLog.hasUnhandledItems() == true)
					{
						if (m_purchasedItemLog.tryGivingOneItem (false) == false)
						{
							break;
						}
						gave = true;
					}
					m_asynchronousItemGiveTimer = 60000;
					if (gave == true)
					{
						IAPJava.iapCallbackEvent (9, 0, null);
					}
				}
			}
			if (m_asynchronousItemRemoveTimer != 16435934)
			{
				// A refused refund re-arms the timer to 60000; if all refunds went through, the
				// timer is still at or below 0 and is stopped. For example, a timer at 30 with an
				// elapsed time of 40 reaches -10, and when all refunds succeed it is set to
				// stopped.
				m_asynchronousItemRemoveTimer -= elapsedTime;
				if (m_asynchronousItemRemoveTimer <= 0)
				{
					while (m_refundedItemLog.hasUnhandledItems() == true)
					{
						if (m_refundedItemLog.tryRefundingOneItem() == false)
						{
							// retry later
							m_asynchronousItemRemoveTimer = 60000;
							break;
						}
					}
				}
				// everything removed: stop the timer
				if (m_asynchronousItemRemoveTimer <= 0)
				{
					m_asynchronousItemRemoveTimer = 16435934;
				}
			}

		}
	}

	/**
	 * unbindService throws IllegalArgumentException when not bound; swallowing it means calling
	 * this while unbound has no effect.
	 */
	public void unbind()
	{
		try
		{
			unbindService (this);
		}
		catch (IllegalArgumentException e)
		{
			;	// do nothing.
		}
	}

	/**
	 * A persistent list of items keyed by a long id with a consumed flag. Consumed entries stay in
	 * the list and file, and every change rewrites the whole file.
	 */
	private static final class GIAPSaveFile
	{
		private String m_filename = null;
		private Vector<GIAPSingleItem> m_items = new Vector<GIAPSingleItem>();
		private boolean m_loaded = false;
		private boolean m_exceptionOnSave = false;

		/**
		 * One record: product id, long id, consumed flag and 32 reserved bytes, zeroed, written
		 * with each record.
		 */
		private final class GIAPSingleItem
		{
			public GIAPSingleItem()
			{
				for (int i = 0; i < reserved.length; ++i)
				{
					reserved[i] = 0;
				}
			}

			private String productId = null;
			private boolean consumed = false;
			private long longId = 0;
			private byte[] reserved = new byte[32];
		}

		public GIAPSaveFile (String filename)
		{
			m_filename = filename;
		}

		/**
		 * Returns the oldest unconsumed item, giving first-in-first-out order; callers check
		 * hasUnhandledItems before using it because this returns null when there is none.
		 */
		private GIAPSingleItem getTopItem()
		{
			for (int i = 0; i < m_items.size(); ++i)
			{
				if (m_items.elementAt(i).consumed == false)
				{
					return m_items.elementAt(i);
				}
			}
			Debug.log ("No top item. Crashing now.");
			return null;
		}

		/**
		 * Loads at most once: m_loaded is set before reading, so a failed load is not retried. It
		 * skips the first 8 bytes and reads records until the stream is empty. If the file holds
		 * any records and fails verifySecureFile, the file is deleted and the list emptied.
		 */
		private void loadFile()
		{
			if (m_loaded == false)
			{
				m_loaded = true;
			}
			else
			{
				return;
			}

			Debug.log ("Loading " + m_filename);
		
			try
			{
				File file = new File (GluUtil.getSecureSaveDirectory() + m_filename);
				if (file.exists())
				{
					FileInputStream in = new FileInputStream (file);
					in.skip (8);
					boolean checkFileIntegrity = false;
					while (in.available() > 0)
					{
						GIAPSingleItem item = new GIAPSingleItem();
						item.productId = GluUtil.readString (in);
						item.longId = GluUtil.readLong (in);
						item.consumed = in.read() == 1 ? true : false;
						in.read (item.reserved);
						m_items.add (item);
						Debug.log ("Loading " + item.productId + " " + item.longId + " " + item.consumed);
						checkFileIntegrity = true;
					}
					in.close();
					if (checkFileIntegrity == true && GluUtil.verifySecureFile (file) == false)
					{
						Debug.log ("File " + m_filename + " integrity failed.");
						file.delete();
						m_items.removeAllElements();
					}
				}
			}
			catch (Exception e)
			{
				Debug.log ("Exception loading file " + m_filename + ". Come on, you can be cleaner than that.", e);
			}
		}

		private void removeTopItem()
		{
			getTopItem().consumed = true;
			saveFile();
		}

		/**
		 * Writes all records to a temporary file and then hands the target file to
		 * GluUtil.saveSecureFile. m_exceptionOnSave keeps the result of the last save for isValid.
		 */
		private void saveFile()
		{
			Debug.log ("Saving " + m_filename);

			try
			{
				File file = new File (GluUtil.getSecureSaveDirectory() + m_filename);
				File tempFile = GluUtil.getTmpSecureFile();

				FileOutputStream out = new FileOutputStream (tempFile, false);

				for (int i = 0; i < m_items.size(); ++i)
				{
					GluUtil.writeString (out, m_items.elementAt(i).productId);
					GluUtil.writeLong (out, m_items.elementAt(i).longId);
					out.write (m_items.elementAt(i).consumed == true ? 1 : 0);
					out.write (m_items.elementAt(i).reserved);
					Debug.log ("Saving " + m_items.elementAt(i).productId + " " + m_items.elementAt(i).longId + " " + m_items.elementAt(i).consumed);
				}
				out.close();
				GluUtil.saveSecureFile (file);
				m_exceptionOnSave = false;
			}
			catch (Exception e)
			{
				Debug.log ("Exception saving file " + m_filename + ". Come on, you can be cleaner than that.", e);
				m_exceptionOnSave = true;
			}
		}

		/**
		 * Deduplicates by long id rather than product id, so a purchase delivered twice is stored
		 * once, while two purchases of the same product with different ids are both kept. Only an
		 * actual addition triggers a save.
		 */
		public final void addItem (String productId, long longId)
		{
			loadFile();

			boolean giveNewItem = true;
			for (int i = 0; i < m_items.size(); ++i)
			{
				if (m_items.elementAt(i).longId == longId)
				{
					giveNewItem = false;
					break;
				}
			}

			if (giveNewItem == true)
			{
				GIAPSingleItem item = new GIAPSingleItem();
				item.productId = productId;
				item.longId = longId;
				item.consumed = false;
				m_items.add (item);

				saveFile();
			}
		}

		public final boolean hasUnhandledItems()
		{
			loadFile();

			for (int i = 0; i < m_items.size(); ++i)
			{
				if (m_items.elementAt(i).consumed == false)
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * Finds the first unconsumed entry for this product, fires event 2 with its native id,
		 * marks it consumed and saves. Returns false without doing anything if nothing is
		 * unhandled.
		 */
		public final boolean immediatelyGiveSpecificItem (String productId)
		{
			if (hasUnhandledItems() == false)
			{
				Debug.log ("No items unhandled...bad call...");
				return false;
			}

			GIAPSingleItem item = null;
			for (int i = 0; i < m_items.size(); ++i)
			{
				if (m_items.elementAt(i).productId.equals (productId) == true && m_items.elementAt(i).consumed == false)
				{
					item = m_items.elementAt(i);
					break;
				}
			}

			if (item == null)
			{
				Debug.log ("No remaining of specific requested item. Crashing now.");
			}

			Debug.log ("immediatelyGiveSpecificItem " + productId);
			IAPJava.iapCallbackEventS (2, 0, IAP.m_realToNativeProductIdHash.get (item.productId));
			// immediately mark the item as given
			item.consumed = true;
			saveFile();

			return true;
		}

		public final boolean isValid()
		{
			return m_exceptionOnSave == false;
		}

		/**
		 * The oldest unconsumed item is marked consumed and saved only after native code accepts
		 * it; a refused item stays at the front, so the next attempt retries the same item first.
		 */
		public final boolean tryGivingOneItem (boolean isAwardedOnDemand)
		{
			if (hasUnhandledItems() == false)
			{
				Debug.log ("No items to give...yeah wtf? o.o");
				return false;
			}

			if (instance.asynchronousGiveUserItem (getTopItem().productId, isAwardedOnDemand) == false)
			{
				return false;
			}

			removeTopItem();
			return true;
		}

		/**
		 * Same as the give path, but passes the oldest refund to asynchronousRemoveUserItem.
		 */
		public final boolean tryRefundingOneItem()
		{
			if (hasUnhandledItems() == false)
			{
				Debug.log ("No items to remove...fix your code.");
				return false;
			}

			if (instance.asynchronousRemoveUserItem (getTopItem().productId) == false)
			{
				return false;
			}

			removeTopItem();
			return true;
		}
	}

// ---------------------------------------------------------------------------------------------------------------------------------
// ---------------------------------------------------------------------------------------------------------------------------------
// ---------------------------------------------------------------------------------------------------------------------------------

	public static final class RestoreTransactions extends BillingRequest {
		/**
		 * The nonce is sent with the request, is created fresh on each run, and is removed from
		 * Security again if the remote call fails.
		 */
		long m_cryptographicNonce;

		/**
		 * Start id -1 means sending this request never stops the service.
		 */
		public RestoreTransactions() {
			super(-1);
		}

		@Override
		protected final long run() throws RemoteException {
			m_cryptographicNonce = Security.generateNonce();

			Bundle request = makeRequestBundle ("RESTORE_TRANSACTIONS");
			request.putLong ("NONCE", m_cryptographicNonce);
			Bundle response = m_billingService.sendBillingRequest (request);
			logResponseCode ("restoreTransactions", response);
			return response.getLong ("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected final void onRemoteException (RemoteException e) {
			super.onRemoteException (e);
			Security.removeNonce (m_cryptographicNonce);
		}

		@Override
		protected final void responseCodeReceived (Consts.ResponseCode responseCode)
		{
			ResponseHandler.responseCodeReceived (responseCode);
		}
	}

	/**
	 * Sent for a GET_PURCHASE_INFORMATION command with its notification ids; the purchase details
	 * come back later as a PURCHASE_STATE_CHANGED broadcast.
	 */
	public static final class GetPurchaseInformation extends BillingRequest {
		long m_cryptographicNonce;
		final String[] m_notifyIds;

		public GetPurchaseInformation (int startId, String[] notifyIds) {
			super(startId);
			m_notifyIds = notifyIds;
		}

		@Override
		protected final long run() throws RemoteException {
			m_cryptographicNonce = Security.generateNonce();

			Bundle request = makeRequestBundle ("GET_PURCHASE_INFORMATION");
			request.putLong ("NONCE", m_cryptographicNonce);
			request.putStringArray ("NOTIFY_IDS", m_notifyIds);
			Bundle response = m_billingService.sendBillingRequest (request);
			logResponseCode ("getPurchaseInformation", response);
			return response.getLong ("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected final void onRemoteException (RemoteException e) {
			super.onRemoteException (e);
			Security.removeNonce (m_cryptographicNonce);
		}
	}

	public static final class ConfirmNotifications extends BillingRequest {
		final String[] m_notifyIds;

		/**
		 * Carries the start id of the command it serves, so runPendingRequests can stop the
		 * service once it has been sent.
		 */
		public ConfirmNotifications (int startId, String[] notifyIds) {
			super(startId);
			m_notifyIds = notifyIds;
		}

		@Override
		protected final long run() throws RemoteException {
			Bundle request = makeRequestBundle ("CONFIRM_NOTIFICATIONS");
			request.putStringArray ("NOTIFY_IDS", m_notifyIds);
			Bundle response = m_billingService.sendBillingRequest (request);
			logResponseCode ("confirmNotifications", response);
			return response.getLong ("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	public static final class RequestPurchase extends BillingRequest {
		public final String m_productId;
		public final String m_developerPayload;

		public RequestPurchase (String productId)
		{
			this (productId, null);
		}

		public RequestPurchase (String productId, String developerPayload)
		{
			super(-1);
			m_productId = productId;
			m_developerPayload = developerPayload;
		}

		/**
		 * Without a PURCHASE_INTENT in the reply, the purchase fails at once through
		 * currentItemFailed, and the invalid id keeps the request out of m_sentRequests. Otherwise
		 * it launches the buy page through ResponseHandler.
		 */
		@Override
		protected final long run() throws RemoteException
		{
			Bundle request = makeRequestBundle ("REQUEST_PURCHASE");
			request.putString ("ITEM_ID", m_productId);
			Debug.log ("run.m_productId - " + m_productId);
			if (m_developerPayload != null)
			{
				request.putString ("DEVELOPER_PAYLOAD", m_developerPayload);
				Debug.log ("run.m_developerPayload - ", m_developerPayload);
			}

			Bundle response = m_billingService.sendBillingRequest (request);
			PendingIntent pendingIntent = response.getParcelable ("PURCHASE_INTENT");
			if (pendingIntent == null)
			{
				Debug.log ("Error with requestPurchase");
				instance.currentItemFailed();
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}

			Intent intent = new Intent();

			Debug.log ("Starting RequestPurchase");
			ResponseHandler.buyPageIntentResponse (pendingIntent, intent);

			long requestId = response.getLong ("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			Debug.log ("Done with RequestPurchase, requestId(this still valid?) = " + requestId);
			return requestId;
		}

		@Override
		protected final void responseCodeReceived (Consts.ResponseCode responseCode)
		{
			ResponseHandler.responseCodeReceived (this, responseCode);
		}
	}

	/**
	 * The answer comes back directly in the reply bundle and is handed to ResponseHandler; the
	 * invalid id means no later broadcast is awaited.
	 */
	public static final class CheckBillingSupported extends BillingRequest {
		public CheckBillingSupported() {
			super(-1);
			Debug.log ("~~ CheckBillingSupported");
		}

		@Override
		protected final long run() throws RemoteException {
			Bundle request = makeRequestBundle ("CHECK_BILLING_SUPPORTED");
			Bundle response = m_billingService.sendBillingRequest (request);
			int responseCode = response.getInt ("RESPONSE_CODE");
			Debug.log (	"CheckBillingSupported response code: " + Consts.ResponseCode.valueOf (responseCode) + "  packageID=" +
						IAPJava.m_activity.getPackageName());
			// The bundle holds the code as an int, so it is compared with the RESULT_OK ordinal.
			ResponseHandler.checkBillingSupportedResponse (responseCode == Consts.ResponseCode.RESULT_OK.ordinal());
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

// ---------------------------------------------------------------------------------------------------------------------------------
// ---------------------------------------------------------------------------------------------------------------------------------
// ---------------------------------------------------------------------------------------------------------------------------------

	public abstract static class BillingRequest {
		protected long m_requestId;
		private final int m_startId;

		/**
		 * The start id is that of the service command this request serves, or -1 when it did not
		 * come from one.
		 */
		public BillingRequest (int startId) {
			Debug.log ("BillingRequest ctor");
			m_startId = startId;
		}

		protected static void logResponseCode (String method, Bundle response) {
			String responseCodeString = Consts.ResponseCode.valueOf (response.getInt ("RESPONSE_CODE")).toString();
			Debug.log (method + " received " + responseCodeString);
		}

		/**
		 * Every request carries the method name, API_VERSION 1 and the app's package name.
		 */
		protected static Bundle makeRequestBundle (String method) {
			Bundle request = new Bundle();
			request.putString ("BILLING_REQUEST", method);
			Debug.log ("makeRequestBundle.method - " + method);
			request.putInt ("API_VERSION", 1);
			request.putString ("PACKAGE_NAME", IAPJava.m_activity.getPackageName());
			Debug.log ("makeRequestBundle.package - " + IAPJava.m_activity.getPackageName());
			return request;
		}

		public final int getStartId() {
			return m_startId;
		}

		/**
		 * Clearing the service makes the next runIfConnected fail, so runPendingRequests rebinds.
		 */
		protected void onRemoteException (RemoteException e) {
			Debug.log ("remote billing service crashed", e);
			m_billingService = null;
		}

		protected abstract long run() throws RemoteException;

		protected void responseCodeReceived (Consts.ResponseCode responseCode) {
		}

		/**
		 * Sends only while bound; non-negative request ids are kept in m_sentRequests for
		 * checkResponseCode. It returns true once sent, even if the id is invalid, and false when
		 * unbound or on a RemoteException.
		 */
		public final boolean runIfConnected() {
			Debug.log (this.getClass().getSimpleName());
			if (m_billingService != null) {
				try {
					m_requestId = run();
					Debug.log ("request id: " + m_requestId);
					if (m_requestId >= 0) {
						m_sentRequests.put (m_requestId, this);
					}
					return true;
				} catch (RemoteException e) {
					onRemoteException (e);
				}
			}

			return false;
		}

		/**
		 * True means sent now or queued after a successful bind; false only when binding fails.
		 * Queued requests are sent from tick.
		 */
		public final boolean runRequest() {
			if (runIfConnected()) {
				return true;
			}
			else if (instance.bindToMarketBillingService() == true)
			{
				Debug.log ("Adding pending request...");
				m_pendingRequests.add (this);
				return true;
			}

			return false;
		}

	}
};
