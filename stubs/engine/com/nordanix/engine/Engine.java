// Stand-in for the native game engine (the C++ library behind the project's JNI methods); it is not rebuilt here.
// The shadows in this folder play its part: each native call is logged with its arguments and kept in
// Engine.calls, so a run shows what the engine was told.
package com.nordanix.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Engine
{
	/** Every call the Java side made into the engine, as "name [arg, arg, ...]", oldest first. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	static void record(String name, Object... args)
	{
		String call = name + " " + Arrays.deepToString(args);
		Log.d("Engine", call);
		calls.add(call);
	}

	/** The calls whose name is the given one, in order. */
	public static List<String> calls(String name)
	{
		List<String> named = new ArrayList<String>();
		synchronized (calls)
		{
			for (String call : calls)
			{
				if (call.startsWith(name + " "))
				{
					named.add(call);
				}
			}
		}
		return named;
	}
}
