/*
 * Drives GluGoogleIAP as the engine and Android would under Robolectric: each test binds a billing
 * binder, sends numbered engine events through IAPJava.iapEvent, lets main-looper work and started
 * service commands run through deliver, and advances time with tick. Results are read from the
 * engine's recorded iapCallbackEvent calls, the request names the market has seen, and the signed
 * log files in the secure save directory. Every test calls start first, so the bind and the public
 * key are in place before any purchase.
 */
package com.nordanix.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingService;
import com.nordanix.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Collections;

/** The engine's purchase events through GluGoogleIAP and the market billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GluGoogleIAPTest
{
	private MarketBillingService m_market;
	private KeyPair m_keys;
	/**
	 * Rises by one per service command in deliver, so every startCommand gets its own start id.
	 */
	private int m_startId;

	@Before
	public void setUp() throws Exception
	{
		// Static state that would outlive a test is reset here: recorded engine calls, the
		// activity IAPJava reads, and IAP.instance.
		Engine.calls.clear();
		IAPJava.m_activity = Robolectric.buildActivity(Activity.class).setup().get();
		IAP.instance = null;
		m_market = Robolectric.buildService(MarketBillingService.class).create().get();
		m_keys = newKeys();
	}

	@Test
	public void buyOpensTheBuyPageAndTheUsersCancelGivesCallback1() throws Exception
	{
		start(m_market.onBind(null));
		assertEquals(1, event(1, 0, null));
		assertEquals(1, event(16, 0, null));
		assertEquals(1, event(14, 0, "GOLD_PACK"));
		assertEquals(0, event(14, 0, "NO_SUCH_ITEM"));
		// With answers of 0 or 1, the bitwise AND is 1 only when both events answer 1.
		assertEquals(1, event(7, 0, "GOLD_PACK") & event(8, 0, "GOLD_PACK"));
		buy("GOLD_PACK");
		assertNotNull(shadowOf(IAPJava.m_activity).getLastIntentSenderRequest());
		// The cancel only comes once MarketBillingService.USER_CANCEL_DELAY has passed on the main
		// looper, so a tick before that yields no callback.
		tick(16);
		assertEquals(Collections.emptyList(), Engine.calls("iapCallbackEvent"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MarketBillingService.USER_CANCEL_DELAY));
		deliver();
		tick(16);
		assertEquals("[iapCallbackEvent [1, 0, GOLD_PACK]]", Engine.calls("iapCallbackEvent").toString());
	}

	@Test
	public void anErrorAnswerGivesCallback4() throws Exception
	{
		start(new IMarketBillingService.Stub()
		{
			@Override public Bundle sendBillingRequest(Bundle request)
			{
				// a market whose server fails: RESULT_ERROR to all but the support check
				Bundle answer = new Bundle();
				// Code 0 only for CHECK_BILLING_SUPPORTED lets init succeed; every later request,
				// the purchase included, gets 6.
				answer.putInt("RESPONSE_CODE", "CHECK_BILLING_SUPPORTED".equals(request.getString("BILLING_REQUEST")) ? 0 : 6);
				return answer;
			}
		});
		buy("GOLD_PACK");
		// No tick is needed: the callback is already recorded once buy has delivered the failed
		// answer.
		assertEquals("[iapCallbackEvent [4, 0, GOLD_PACK]]", Engine.calls("iapCallbackEvent").toString());
	}

	@Test
	public void noAnswerWithinAMinuteOfTicksGivesCallback8() throws Exception
	{
		start(m_market.onBind(null));
		buy("GOLD_PACK");
		// 59 ticks of 1000 ms reach 59000 ms, one short of the minute, so nothing is reported; the
		// 60th tick reaches 60000 and gives callback 8.
		for (int i = 0; i < 59; ++i)
		{
			tick(1000);
		}
		assertEquals(Collections.emptyList(), Engine.calls("iapCallbackEvent"));
		tick(1000);
		assertEquals("[iapCallbackEvent [8, 0, GOLD_PACK]]", Engine.calls("iapCallbackEvent").toString());
	}

	@Test
	public void aVerifiedPurchaseIsLoggedConfirmedAndGivenOnce() throws Exception
	{
		start(m_market.onBind(null));
		buy("GOLD_PACK");
		// Signed with the private half of m_keys, whose public half start passed in with event 19,
		// so the signature checks out.
		m_market.deliverPurchase("gold_pack", 0, 1234L, m_keys.getPrivate());
		deliver();
		File log = new File(GluUtil.getSecureSaveDirectory() + "giapa.dat");
		assertTrue(GluUtil.verifySecureFile(log));
		assertTrue(m_market.requests.contains("CONFIRM_NOTIFICATIONS"));

		tick(16);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MarketBillingService.USER_CANCEL_DELAY));
		deliver();
		// The cancel delay and a full minute of ticks pass afterwards, yet the list still holds
		// only callback 2, so no cancel or timeout follows a granted purchase.
		tick(60000);
		assertEquals("[iapCallbackEvent [2, 0, GOLD_PACK]]", Engine.calls("iapCallbackEvent").toString());
	}

	@Test
	public void theSamePurchaseNotifiedTwiceIsGivenOnce() throws Exception
	{
		start(m_market.onBind(null));
		m_market.deliverPurchase("gold_pack", 0, 1234L, m_keys.getPrivate());
		// Both notices carry the same item, state and time 1234; the expected list holds one 5 for
		// GOLD_PACK and a 9 without text, so a second grant would show as an extra entry.
		m_market.deliverPurchase("gold_pack", 0, 1234L, m_keys.getPrivate());
		deliver();
		tick(60000);
		assertEquals("[iapCallbackEvent [5, 0, GOLD_PACK], iapCallbackEvent [9, 0, null]]", Engine.calls("iapCallbackEvent").toString());
	}

	@Test
	public void anItemLoggedBeforeANewProcessIsGivenUnderTheGamesItemId() throws Exception
	{
		start(m_market.onBind(null));
		m_market.deliverPurchase("gold_pack", 0, 1234L, m_keys.getPrivate());
		deliver();
		IAP.m_realToNativeProductIdHash.clear(); // a new process knows no item yet
		restart();
		tick(60000);
		// The market delivered gold_pack in lower case, yet after the restart the callback still
		// names GOLD_PACK.
		assertEquals("[iapCallbackEvent [5, 0, GOLD_PACK], iapCallbackEvent [9, 0, null]]", Engine.calls("iapCallbackEvent").toString());
	}

	@Test
	public void aNoticeWithABadSignatureOrAnUnknownNonceGivesNothing() throws Exception
	{
		start(m_market.onBind(null));
		// Signed with a fresh key pair, not the one registered with event 19, so the signature
		// fails.
		m_market.deliverPurchase("gold_pack", 0, 1234L, newKeys().getPrivate());
		// Built by hand with nonce 42 and signed with the right key, so only the nonce check can
		// turn it away.
		String data = "{\"nonce\":42,\"orders\":[{\"notificationId\":\"n\",\"productId\":\"gold_pack\",\"purchaseState\":0,\"purchaseTime\":1}]}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(m_keys.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", data).putExtra("inapp_signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP)));
		deliver();
		tick(60000);
		assertFalse(new File(GluUtil.getSecureSaveDirectory() + "giapa.dat").exists());
		assertFalse(m_market.requests.contains("CONFIRM_NOTIFICATIONS"));
		assertEquals(Collections.emptyList(), Engine.calls("iapCallbackEvent"));
	}

	@Test
	public void aPurchaseLogWithABrokenCrcIsDropped() throws Exception
	{
		start(m_market.onBind(null));
		m_market.deliverPurchase("gold_pack", 0, 1234L, m_keys.getPrivate());
		deliver();
		File log = new File(GluUtil.getSecureSaveDirectory() + "giapa.dat");
		RandomAccessFile file = new RandomAccessFile(log, "rw");
		// Overwrites the byte at offset 8 with 'h', so the file's CRC no longer matches when the
		// restart reads it.
		file.seek(8);
		file.write('h');
		file.close();

		restart();
		tick(60000);
		assertFalse(log.exists());
		assertEquals(Collections.emptyList(), Engine.calls("iapCallbackEvent"));
	}

	@Test
	public void aRefundIsLoggedAndRemovedOnTheNextStart() throws Exception
	{
		start(m_market.onBind(null));
		// Purchase state 2 instead of 0 is written to giapr.dat rather than giapa.dat and, after a
		// restart, gives callback 6.
		m_market.deliverPurchase("gold_pack", 2, 1234L, m_keys.getPrivate());
		deliver();
		assertTrue(GluUtil.verifySecureFile(new File(GluUtil.getSecureSaveDirectory() + "giapr.dat")));

		IAP.m_realToNativeProductIdHash.clear(); // a new process knows no item yet
		restart();
		tick(60000);
		assertEquals("[iapCallbackEvent [6, 0, GOLD_PACK]]", Engine.calls("iapCallbackEvent").toString());
	}

	@Test
	public void restoreIsSentOnce() throws Exception
	{
		start(m_market.onBind(null));
		tick(16);
		restart();
		tick(16);
		// Start and restart each run init and ticks, yet RESTORE_TRANSACTIONS must appear just
		// once among the market's requests.
		assertEquals(1, Collections.frequency(m_market.requests, "RESTORE_TRANSACTIONS"));
	}

	/** The engine's start: init (binds the market and checks support), its key, then the ticks that restore. */
	private void start(IBinder market) throws Exception
	{
		// Makes bindService for the billing BIND action in package com.android.vending resolve to
		// the given binder, so a test can put in its own IMarketBillingService.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService"), market);
		event(4, 0, null);
		event(19, 0, Base64.encodeToString(m_keys.getPublic().getEncoded(), Base64.NO_WRAP));
		// The first deliver lets the bind connection arrive before the two ticks; the second runs
		// any service commands those ticks started.
		deliver();
		tick(16);
		tick(16);
		deliver();
	}

	private void restart()
	{
		// The binder registered by start stays registered, so a restart only repeats init, the
		// ticks and delivery.
		event(4, 0, null);
		deliver();
		tick(16);
		tick(16);
		deliver();
	}

	private void buy(String productId) throws Exception
	{
		event(2, 0, productId);
		// Waits up to 5 seconds for each live thread whose class is nested in GluGoogleIAP, so its
		// request has finished before deliver runs what it posted.
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t.getClass().getEnclosingClass() == GluGoogleIAP.class)
			{
				t.join(5000);
			}
		}
		deliver();
	}

	/** What the system does: due main-looper work (bind answers, broadcasts) and the started service commands. */
	private void deliver()
	{
		// Looper work runs first, because bind answers and broadcasts may start service commands.
		shadowOf(Looper.getMainLooper()).idle();
		// Drains started-service intents one by one; only those addressed to GluGoogleIAP are run,
		// the rest are dropped, and the looper is idled after each because a command may post more
		// work.
		for (Intent command; (command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
		{
			if (command.getComponent() != null && GluGoogleIAP.class.getName().equals(command.getComponent().getClassName()))
			{
				Robolectric.buildService(GluGoogleIAP.class, command).create().startCommand(0, ++m_startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void tick(int elapsedMs)
	{
		// The elapsed time goes in the type slot of transaction 6, with no text.
		IAPJava.iapEvent(6, elapsedMs, null);
	}

	/** As the engine calls: the text zero-terminated. */
	private static int event(int transaction, int type, String text)
	{
		// getBytes uses the default charset; a null text is passed as null, not as a lone
		// terminator.
		return IAPJava.iapEvent(transaction, type, (text == null) ? null : (text + "\0").getBytes());
	}

	private static KeyPair newKeys() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A new 1024-bit RSA pair per call; the bad-signature test relies on this to get a key
		// that does not match.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}
}
