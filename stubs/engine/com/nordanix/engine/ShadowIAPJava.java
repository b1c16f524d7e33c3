// Stand-in for the native game engine's purchase callback (IAPJava.iapCallbackEvent, implemented in the C++ game).
// It accepts every callback (returns 1) and logs it with its item text, e.g. "iapCallbackEvent [2, 0, GOLD_PACK]".
package com.nordanix.engine;

import com.nordanix.android.iap.IAPJava;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IAPJava.class)
public class ShadowIAPJava
{
	@Implementation
	protected static int iapCallbackEvent(int transaction, int type, byte[] result)
	{
		// the Java side ends the text with a zero byte
		String text = (result == null) ? null : new String(result, 0, Math.max(result.length - 1, 0));
		Engine.record("iapCallbackEvent", transaction, type, text);
		return 1;
	}
}
