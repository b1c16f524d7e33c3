package com.nordanix.googleiap;

/**
 * Constants of the market billing service (version 1). The enums' ordinals are the values the
 * service sends, so valueOf(int) maps a received number back to its constant.
 */
public final class Consts
{
	// the request id of a request the service did not answer with one
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	/**
	 * Each constant's position is the number the service sends, so reordering or inserting
	 * constants changes what every received code means.
	 */
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * A number outside the known codes is read as RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index)
		{
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length)
			{
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * Security indexes values() with the received number, so this order must stay PURCHASED 0,
	 * CANCELED 1, REFUNDED 2.
	 */
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED
	}
}
