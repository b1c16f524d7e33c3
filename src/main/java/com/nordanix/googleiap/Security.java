package com.nordanix.googleiap;

import android.util.Base64;

import com.nordanix.android.iap.Debug;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks the market's signed purchase notices. The signed data is a JSON object with the nonce of
 * the request it answers and its "orders"; the signature is SHA1withRSA over that text, made with
 * the key whose X.509 public half the game sets (Base64) through IAPJava event 19.
 */
public final class Security
{
	// set by IAPJava event 19; without it nothing verifies
	public static String BASE64_ENCODED_PUBLIC_KEY = null;

	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Nonces of requests still waiting for an answer. Every access is synchronized on the set
	 * itself.
	 */
	private static final HashSet<Long> sm_knownNonces = new HashSet<Long>();

	public static final class VerifiedPurchase
	{
		public Consts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public long purchaseTime;
	}

	/**
	 * A new nonce for a request; it is known until removed or used by a verified answer.
	 */
	public static long generateNonce()
	{
		long nonce = RANDOM.nextLong();
		synchronized (sm_knownNonces)
		{
			sm_knownNonces.add(nonce);
		}
		return nonce;
	}

	public static void removeNonce(long nonce)
	{
		synchronized (sm_knownNonces)
		{
			sm_knownNonces.remove(nonce);
		}
	}

	/**
	 * The purchases in signedData, or null when the signature does not verify with the key or the
	 * nonce is not one of ours. A verified answer uses its nonce up, so a replay is refused.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature)
	{
		if (signedData == null || signature == null || BASE64_ENCODED_PUBLIC_KEY == null)
		{
			Debug.log("purchase not verified: data, signature or key missing");
			return null;
		}
		try
		{
			// A malformed key or signature throws, and the catch below reports the purchase as not
			// verified.
			byte[] encodedKey = Base64.decode(BASE64_ENCODED_PUBLIC_KEY, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers these exact UTF-8 bytes, so signedData must be checked as
			// received and never re-serialized first.
			sig.update(signedData.getBytes("UTF-8"));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT)) == false)
			{
				Debug.log("purchase not verified: signature does not match");
				return null;
			}

			JSONObject data = new JSONObject(signedData);
			// A missing nonce reads as 0.
			long nonce = data.optLong("nonce");
			synchronized (sm_knownNonces)
			{
				// The remove both checks the nonce and uses it up in one locked step, so two
				// copies of the same answer cannot both pass.
				if (sm_knownNonces.remove(nonce) == false)
				{
					Debug.log("purchase not verified: unknown nonce " + nonce);
					return null;
				}
			}

			ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
			JSONArray orders = data.optJSONArray("orders");
			// When there is no orders array, the result is an empty list, not null.
			for (int i = 0; orders != null && i < orders.length(); ++i)
			{
				JSONObject order = orders.getJSONObject(i);
				VerifiedPurchase vp = new VerifiedPurchase();
				// A state outside 0 to 2 throws, and the catch then rejects the whole answer, not
				// just this order.
				vp.purchaseState = Consts.PurchaseState.values()[order.getInt("purchaseState")];
				// Only notificationId is optional; a missing productId, purchaseTime or
				// purchaseState rejects the whole answer.
				vp.notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
				vp.productId = order.getString("productId");
				vp.purchaseTime = order.getLong("purchaseTime");
				purchases.add(vp);
			}
			return purchases;
		}
		catch (Exception e)
		{
			Debug.log("purchase not verified", e);
			return null;
		}
	}
}
