// Stand-in for the Android Market app's billing service (in-app billing version 1), which a device offers behind the
// intent com.android.vending.billing.MarketBillingService.BIND. It answers unpaid: billing is supported, a purchase
// request gets a buy page on which the user cancels, and nothing is bought unless a test calls deliverPurchase, whose
// order goes out signed with the test's own private key. Answers reach the app as the market's broadcasts.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class MarketBillingService extends Service
{
	/** How long the user looks at a buy page before backing out, in ms. */
	public static final long USER_CANCEL_DELAY = 3000;

	/** The BILLING_REQUEST names received, oldest first. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final LinkedHashMap<String, JSONObject> m_orders = new LinkedHashMap<String, JSONObject>();
	private PrivateKey m_key;
	private String m_package;
	private long m_nextId = 1;
	private long m_buyPageRequestId;
	private Runnable m_userCancel;

	private final IMarketBillingService.Stub m_binder = new IMarketBillingService.Stub()
	{
		@Override
		public Bundle sendBillingRequest(Bundle request)
		{
			return answer(request);
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return m_binder;
	}

	/**
	 * The user pays (or the market reports a later state change): an open buy page answers RESULT_OK and the app is
	 * notified of the order; its purchase information is signed with key when the app asks for it.
	 */
	public synchronized void deliverPurchase(String productId, int purchaseState, long purchaseTime, PrivateKey key) throws Exception
	{
		m_key = key;
		if (m_userCancel != null)
		{
			m_handler.removeCallbacks(m_userCancel);
			m_userCancel = null;
			respond(m_buyPageRequestId, 0);
		}
		String notifyId = "notify-" + m_nextId++;
		m_orders.put(notifyId, new JSONObject().put("notificationId", notifyId).put("productId", productId)
				.put("purchaseState", purchaseState).put("purchaseTime", purchaseTime));
		broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notifyId));
	}

	private synchronized Bundle answer(Bundle request)
	{
		String type = request.getString("BILLING_REQUEST");
		requests.add(type);
		m_package = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		if ("CHECK_BILLING_SUPPORTED".equals(type))
		{
			return response;
		}
		final long requestId = m_nextId++;
		response.putLong("REQUEST_ID", requestId);
		if ("REQUEST_PURCHASE".equals(type))
		{
			Intent buyPage = new Intent("com.android.vending.billing.BUY_PAGE").putExtra("ITEM_ID", request.getString("ITEM_ID"));
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(this, (int) requestId, buyPage, PendingIntent.FLAG_IMMUTABLE));
			m_buyPageRequestId = requestId;
			m_userCancel = new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (MarketBillingService.this)
					{
						m_userCancel = null;
						respond(requestId, 1);
					}
				}
			};
			m_handler.postDelayed(m_userCancel, USER_CANCEL_DELAY);
			return response;
		}
		// GET_PURCHASE_INFORMATION, RESTORE_TRANSACTIONS, CONFIRM_NOTIFICATIONS: accepted
		respond(requestId, 0);
		ArrayList<JSONObject> orders = new ArrayList<JSONObject>();
		if ("GET_PURCHASE_INFORMATION".equals(type))
		{
			for (String notifyId : request.getStringArray("NOTIFY_IDS"))
			{
				if (m_orders.containsKey(notifyId))
				{
					orders.add(m_orders.get(notifyId));
				}
			}
		}
		else if ("RESTORE_TRANSACTIONS".equals(type))
		{
			orders.addAll(m_orders.values());
		}
		if (orders.isEmpty() == false)
		{
			sendPurchaseStateChanged(request.getLong("NONCE"), orders);
		}
		return response;
	}

	private void sendPurchaseStateChanged(long nonce, List<JSONObject> orders)
	{
		try
		{
			String signedData = new JSONObject().put("nonce", nonce).put("orders", new JSONArray(orders)).toString();
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(m_key);
			signature.update(signedData.getBytes("UTF-8"));
			broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", signedData)
					.putExtra("inapp_signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP)));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("cannot sign the orders", e);
		}
	}

	private void respond(long requestId, int responseCode)
	{
		broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId).putExtra("response_code", responseCode));
	}

	private void broadcast(Intent intent)
	{
		sendBroadcast(intent.setPackage(m_package));
	}
}
