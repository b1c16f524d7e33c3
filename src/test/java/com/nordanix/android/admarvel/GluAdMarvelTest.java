package com.nordanix.android.admarvel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.nordanix.platform.android.Runs.idle;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.Utils;
import com.nordanix.platform.android.GluPlatformActivity;
import com.nordanix.platform.android.Runs;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The engine's banner calls on GluAdMarvel, with the activity's handler building and placing the view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class GluAdMarvelTest
{
	private GluPlatformActivity m_activity;

	@Before
	public void setUp()
	{
		m_activity = Runs.launch().get();
		AdMarvelView.requests.clear();
		AdMarvelView.failWith = null;
		ReflectionHelpers.setStaticField(GluAdMarvel.class, "m_view", null); // a new process: no view built yet
	}

	/** What the engine does: make the banner (small id 11, large id 22); the handler then builds its view. */
	private GluAdMarvel create()
	{
		GluAdMarvel ad = new GluAdMarvel(m_activity, 11, 22);
		// Lets the handler build the view, so showAd finds it in place.
		idle();
		return ad;
	}

	@Test
	public void engineShowsAndHidesTheBanner()
	{
		GluAdMarvel ad = create();
		assertFalse(ad.isVisible());
		ad.showAd(0, -1, -1);
		idle();
		assertEquals(Arrays.asList("11"), AdMarvelView.requests);
		assertTrue(ad.isVisible());
		assertEquals(1, ((ViewGroup) Runs.bannerLayout(m_activity).getChildAt(0)).getChildCount());
		ad.hideAd();
		idle();
		assertFalse(ad.isVisible());

		RuntimeEnvironment.setQualifiers("w1280dp-h800dp"); // a tablet asks for the large banner
		create().showAd(0, -1, -1);
		idle();
		// Requests add up across both banners because only setUp clears the list.
		assertEquals(Arrays.asList("11", "22"), AdMarvelView.requests);
	}

	@Test
	public void refreshesAfter30sRetriesAFailureAfter15sAndWaitsForAnswers()
	{
		GluAdMarvel ad = new GluAdMarvel(m_activity, 11, 22);
		ad.tick(16); // the engine ticks before the handler has built the view: nothing to ask with yet
		assertEquals(0, AdMarvelView.requests.size());
		idle();
		ad.showAd(0, -1, -1);
		idle();
		// This is the first tick that reaches the 30 s refresh, so it asks once.
		ad.tick(30000);
		assertEquals(1, AdMarvelView.requests.size());
		AdMarvelView.failWith = Utils.ErrorReason.NO_AD_AVAILABLE;
		// The failure set above answers this request.
		ad.tick(1);
		assertEquals(2, AdMarvelView.requests.size());
		idle();
		// The failure's answer was delivered by idle; 15000 ms alone is not yet past the 15 s
		// retry.
		ad.tick(15000);
		assertEquals(2, AdMarvelView.requests.size());
		ad.tick(1);
		// The third request has had no idle to answer it, so even 60 s of ticks asks nothing more.
		ad.tick(60000);
		assertEquals(3, AdMarvelView.requests.size());
		// an ad loaded while hidden is kept, not refreshed
		AdMarvelView.failWith = null;
		ad.hideAd();
		idle();
		ad.tick(60000);
		assertEquals(3, AdMarvelView.requests.size());
	}

	@Test
	public void placesTheBannerByPositionOrOffset()
	{
		GluAdMarvel ad = create();
		// position, x, y, then where the banner is drawn on screen: a 480x800 screen, a 480x75 banner
		int[][] cases = { { 0, -1, -1, 0, 0 }, { 1, -1, -1, 0, 725 }, { 2, -1, -1, 0, 725 }, { 3, -1, -1, 0, 0 },
				{ 4, -1, -1, -1, -1 }, { 1, 30, 40, 30, 40 } };
		int[] onScreen = new int[2];
		for (int[] c : cases)
		{
			ad.showAd(c[0], c[1], c[2]);
			// Gives the handler time to place and lay out the banner before its position is read.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Runs.bannerLayout(m_activity).getChildAt(0).getLocationOnScreen(onScreen);
			assertEquals("x for " + c[0], c[3], onScreen[0]);
			assertEquals("y for " + c[0], c[4], onScreen[1]);
		}
	}
}
