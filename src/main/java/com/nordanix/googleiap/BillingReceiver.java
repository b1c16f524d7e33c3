package com.nordanix.googleiap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.iap.Debug;
import com.nordanix.android.iap.GluGoogleIAP;

/**
 * Hands the market's broadcasts to the GluGoogleIAP service: a purchase notice becomes a request
 * for its purchase information; signed purchase states and response codes go on with their extras.
 */
public class BillingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Debug.log("BillingReceiver received " + action);

		Intent command = new Intent(context, GluGoogleIAP.class);
		// A notice carries only its id, so the service has to ask the market for the purchase
		// details behind it.
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
		{
			command.setAction("com.nordanix.googleiap.GET_PURCHASE_INFORMATION");
			command.putExtra("notification_id", intent.getStringExtra("notification_id"));
		}
		else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action) || "com.android.vending.billing.RESPONSE_CODE".equals(action))
		{
			// inapp_signed_data and inapp_signature, or request_id and response_code
			command.setAction(action);
			// All extras are copied unchanged, so the service reads the same keys the market sent.
			command.putExtras(intent);
		}
		else
		{
			// Any other action starts no service.
			return;
		}
		context.startService(command);
	}
}
