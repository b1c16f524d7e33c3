/*
 * Bridges in-app purchase calls between native code and the Java IAP layer. Native code enters
 * through iapEvent with a numeric transaction code, an integer argument and an optional byte
 * string. Each code is dispatched to a static IAP method or to IAP.instance, and an int result
 * goes back, usually 1 or 0 for a boolean. In the other direction, iapCallbackEventS packs a
 * String into a zero-terminated byte array and passes it to the native iapCallbackEvent. Most
 * codes need IAP.instance; only codes 1 and 4 do anything without it.
 */
package com.nordanix.android.iap;

import android.app.Activity;

import com.nordanix.googleiap.Security;

public class IAPJava {
	/**
	 * Only read in iapEvent's log line, so it must be non-null whenever a logged transaction
	 * arrives, or toString throws.
	 */
	public static Activity m_activity;

	public static final int	ANDROID_OS_1_0 = 1;
	public static final int	ANDROID_OS_1_1 = 2;
	public static final int	ANDROID_OS_1_5 = 3;
	public static final int	ANDROID_OS_1_6 = 4;
	public static final int	ANDROID_OS_2_0 = 5;
	public static final int	ANDROID_OS_2_0_1 = 6;
	public static final int	ANDROID_OS_2_1 = 7;
	public static final int	ANDROID_OS_2_2 = 8;
	public static final int	ANDROID_OS_2_3 = 9;
	public static final int	ANDROID_OS_2_3_3 = 10;
	public static final int	ANDROID_OS_3_0 = 11;
	public static final int ANDROID_OS_3_1 = 12;
	
	/**
	 * Implemented in native code; it receives a byte array ending in a 0 byte, or null.
	 */
	public static native int iapCallbackEvent(int transaction, int type, byte[] result);
	
	public static int iapCallbackEventS(int transaction, int type, String result) {
		Debug.log("iapCallbackEvent - " + transaction + ", param - " + result);

		if(null != result) {
    		// Convert the incoming String to Android's native HDR preferred byte arrray
    		byte[] byteParameter = null;
    		// Each char is narrowed to its low 8 bits, so "ok" becomes {111, 107} plus the
    		// terminator added below; chars above 255 lose their high bits.
    		char[] charArray = result.toCharArray();
    		byteParameter = new byte[charArray.length + 1];
    		for(int i = 0; i < charArray.length; i++) {
    			byteParameter[i] = (byte) charArray[i];
    		}
    		
    		// Add a NULL value to designate the end of the string
    		byteParameter[byteParameter.length - 1] = 0;
    		
    		// Call to C++
    		return iapCallbackEvent(transaction, type, byteParameter);
		} else {
			// A null result is forwarded as null rather than as an empty terminated array.
			return iapCallbackEvent(transaction, type, null);
		}
	}

	public static void iapDestroy() {
		IAP.destroyIAPInstance();
	}

	/**********************************************************************************
	 * IAPEvent
	 **********************************************************************************/
	public static int iapEvent(int transaction, int type, byte[] result) {
		// Convert the incoming Android HDR native byte arrray to a String
		String receivedString = null;
		if(null != result) {
			// trim also strips the 0 terminator that native code appends, because String.trim
			// removes every leading and trailing char at or below U+0020; the bytes decode with
			// the platform default charset.
			receivedString = new String(result).trim();
		}
		
		// do NOT log the supported check, ticks or forced purchase awards
		if(transaction != 6 && transaction != 17 && transaction != 1) {
			Debug.log("Entering IAPJava.iapEvent(" + IAP.eventToString(transaction) + ", " + type + ", " + receivedString + ") m_activity - " + m_activity.toString());
		}

		int returnResult = 0;
		if(transaction == 1) {
			// Code 1 calls only a static check, so it is answered even before any IAP instance
			// exists.
			returnResult = IAP.isIAPSupported() ? 1 : 0;
		} else {
			// Without an instance only the init event is handled
			if(IAP.instance == null) {
				if(transaction == 4) {
					IAP.createIAPInstance();
					IAP.instance.init();
				}
				
				return 0;
			}
	
			if(transaction == 2) {
				IAP.instance.buyProduct(receivedString);
			} else if(transaction == 3) {
				IAP.instance.restoreUnclaimedItems();
			} else if(transaction == 4) {
				// When an instance already exists, code 4 creates a new one and initializes it
				// again.
				IAP.createIAPInstance();
				IAP.instance.init();
			} else if(transaction == 5) {
				returnResult = IAP.getTransactionState();
			} else if(transaction == 6) {
				
				// The integer argument carries the tick value here and the button values for codes
				// 10 and 11.
				IAP.instance.tick(type);
			} else if (transaction == 7) {
				returnResult = IAP.instance.getProductType(receivedString);
			} else if (transaction == 8) {
				returnResult = IAP.instance.isProductValid(receivedString) ? 1 : 0;
			} else if(transaction == 9) {
				returnResult = IAP.doesIAPHaveButton() ? 1 : 0;
			} else if(transaction == 10) {
				IAP.instance.setButtonCenterXY(type);
			} else if(transaction == 11) {
				IAP.instance.setButtonVisible(type);
			} else if(transaction == 12) {
				returnResult = IAP.instance.isIAPConnected() ? 1 : 0;
			} else if(transaction == 13) {
				IAP.instance.querySingleProduct(receivedString);
			} else if (transaction == 14) {
				returnResult = IAP.nativeIsItemSupported(receivedString) ? 1 : 0;
			} else if (transaction == 15) {
				returnResult = IAP.hasInventoryLoaded() ? 1 : 0;				
			} else if (transaction == 16) {
				returnResult = IAP.isGoogleServiceConnected() ? 1 : 0;				
			} else if (transaction == 17) {
				IAP.instance.forceAsynchronousPurchaseAward();
			} else if (transaction == 19) {
				// Code 19 stores the received string as the key Security reads; like the other
				// codes it is ignored until an instance exists.
				Security.BASE64_ENCODED_PUBLIC_KEY = receivedString;
			}
		}
		
		// Action-only codes and unrecognized codes return 0.
		return returnResult;
	}
}
