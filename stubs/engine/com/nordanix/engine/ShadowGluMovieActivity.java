// Stand-in for the native game engine's side of GluMovieActivity (see Engine): OnMovieComplete is logged.
package com.nordanix.engine;

import com.nordanix.platform.android.GluMovieActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GluMovieActivity.class)
public class ShadowGluMovieActivity extends ShadowActivity
{
	@Implementation
	protected void OnMovieComplete(long event)
	{
		Engine.record("OnMovieComplete", event);
	}
}
