// Stand-in for the Android Market's in-app billing interface, version 1 (IMarketBillingService.aidl, which the AIDL
// compiler turns into Java), written from its callers: the interface and a Stub for binders in the same process.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
	/** Sends one billing request (BILLING_REQUEST, API_VERSION, PACKAGE_NAME, ...) and returns the service's answer. */
	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	/**
	 * Unlike AIDL-generated Stubs, no onTransact: calls from other processes never reach
	 * sendBillingRequest.
	 */
	abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/** The service behind the binder; only a binder of this process is served here, any other gives null. */
		public static IMarketBillingService asInterface(IBinder binder)
		{
			if (binder == null)
			{
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return (local instanceof IMarketBillingService) ? (IMarketBillingService) local : null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
