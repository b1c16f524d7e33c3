/*
 * Answers native queries by event type: resdlEvent handles type 2, a resource-file test, and
 * resdlStringEvent handles type 1, the resource path.
 */
package com.nordanix.platform.android.resdl;

import android.app.Activity;

public class ResDLNativeCallback extends Activity
{
	public static int resdlEvent( final int eventType, final int intArg0, final byte[] byteArg0 )
	{
		boolean res = false;
		// event 2: is the given file a resource file
		if( eventType == 2 )
		{
			res = GluUtil.isResourceFile( new String ( byteArg0 ) );
			Debug.log( "Is resource? " + ( res ? 1 : 0 ) + " for file: " + new String( byteArg0 ) );
		}
		// Any other event type returns 0.
		return res ? 1 : 0;
	}

	public static byte[] resdlStringEvent( final int eventType, final int intArg0, final byte[] byteArg0 )
	{
		String res = null;
		// event 1: resource file path request
		if( eventType == 1 )
		{
			// This throws a RuntimeException unless ResDL has reached its done state.
			res = ResDL.getResourceFilePath();
			Debug.log( "Game requested ResDL path, which is: " +res );
		}
		// Any other event type returns null.
		return res == null ? null : GluUtil.stringToNativeByteArray( res );
	}
}
