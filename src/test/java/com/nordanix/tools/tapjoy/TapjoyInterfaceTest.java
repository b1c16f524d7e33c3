package com.nordanix.tools.tapjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.nordanix.platform.android.Runs.idle;

import android.view.View;

import com.nordanix.platform.android.GluPlatformActivity;
import com.nordanix.platform.android.Runs;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The engine's offer-wall calls on TapjoyInterface, the wall's answers coming on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class TapjoyInterfaceTest
{
	private GluPlatformActivity m_activity;
	private TapjoyConnect m_wall;

	@Before
	public void setUp() throws Exception
	{
		m_activity = Runs.launch().get();
		// TapjoyInterface keeps its state in statics for the whole process: start each test afresh
		Object[] fresh = { "remainingPointTotal", 0, "lastTapjoyPointTotal", 0, "isTransactionActive", false,
				"SKIP_UPDATE_POINTS_TIMES", 1, "nUpdatePointsSkipped", -1, "isBannerRequested", false,
				"isBannerBeingShown", false, "bannerLayout", null };
		// fresh holds name, value pairs, so its length must stay even; a name with no declared
		// field makes getDeclaredField throw and fails every test here.
		for (int i = 0; i < fresh.length; i += 2)
		{
			Field field = TapjoyInterface.class.getDeclaredField((String) fresh[i]);
			field.setAccessible(true);
			// A null target works only for static fields; an instance field would throw
			// NullPointerException.
			field.set(null, fresh[i + 1]);
		}
		TapjoyInterface.resetFeaturedApp();
		TapjoyInterface.initialize(m_activity, "app", "secret");
		m_wall = TapjoyConnect.getTapjoyConnectInstance();
	}

	/** The engine asks for the points, the wall answers, the engine asks again. */
	private static int updatedPoints()
	{
		// This call's result is dropped: the wall answers on the main thread, so only after idle()
		// does the second call see the new total.
		TapjoyInterface.getRemainingTapjoyPoints();
		idle();
		int points = TapjoyInterface.getRemainingTapjoyPoints();
		// The second call opens an update too; running it here keeps that update from being open
		// at the caller's next spend.
		idle();
		return points;
	}

	@Test
	public void engineUsesPointsAdsFeaturedAppAndOffers()
	{
		assertTrue(TapjoyInterface.canDisplayInterface());
		m_wall.awardTapPoints(30);
		assertEquals(30, updatedPoints());
		assertTrue(TapjoyInterface.consumeTapjoyPoints(20));
		idle();
		assertEquals(10, updatedPoints());
		assertEquals(10, TapjoyInterface.getLastTapjoyPointTotal());
		idle();
		// 30 awarded less 20 spent leaves 10, and 11 is one more than that, so the spend is
		// refused.
		assertFalse(TapjoyInterface.consumeTapjoyPoints(11));

		TapjoyInterface.showAd(0, 0, 0);
		idle();
		assertTrue(TapjoyInterface.isVisible());
		View banner = Runs.bannerLayout(m_activity).getChildAt(0);
		assertTrue(banner.isShown());
		TapjoyInterface.hideAd();
		idle();
		assertFalse(banner.isShown());

		TapjoyInterface.queryFeaturedApp();
		assertTrue(TapjoyInterface.getFeaturedAppQueryState());
		idle();
		assertFalse(TapjoyInterface.getFeaturedAppQueryState());
		assertNull(TapjoyInterface.getFeaturedApp());
		TapjoyInterface.getFeaturedApp();
		TapjoyInterface.openTapjoyInterface();
		assertEquals(Arrays.asList("featured app", "offers"), m_wall.shown);
	}

	@Test
	public void onlyIncreasesOfTheWallsTotalCount()
	{
		m_wall.awardTapPoints(10);
		assertEquals(10, updatedPoints());
		// points spent elsewhere lower the wall's total: not taken off here
		m_wall.spendTapPoints(4, new TapjoySpendPointsNotifier()
		{
			public void getSpendPointsResponse(String currencyName, int pointTotal)
			{
			}

			public void getSpendPointsResponseFailed(String error)
			{
			}
		});
		idle();
		assertEquals(10, updatedPoints());
		m_wall.awardTapPoints(7); // counted in full from the lower total
		// The wall's total fell by 4 and then rose by 7; only the rise is counted, so 10 + 7 = 17.
		assertEquals(17, updatedPoints());
	}

	@Test
	public void refusedSpendsKeepTheBalanceAndSkipUpdates()
	{
		// the wall refuses more than it holds: the points taken here come back
		TapjoyInterface.debugGivePoints(50);
		assertTrue(TapjoyInterface.consumeTapjoyPoints(40));
		idle();
		// The spend takes 50 down to 10, and the 40 come back once the wall refuses them.
		assertEquals(50, updatedPoints());
		// a spend while an update is open is refused, and the next update is skipped
		m_wall.awardTapPoints(5);
		TapjoyInterface.getRemainingTapjoyPoints();
		assertFalse(TapjoyInterface.consumeTapjoyPoints(5));
		idle();
		m_wall.awardTapPoints(5);
		TapjoyInterface.getRemainingTapjoyPoints();
		idle();
		// 55 = 50 + 5: one of the two awards of 5 is not counted yet.
		assertEquals(55, TapjoyInterface.getRemainingTapjoyPoints());
		// refused again once the skips ran out: twice as many are skipped
		assertFalse(TapjoyInterface.consumeTapjoyPoints(5));
		idle();
		m_wall.awardTapPoints(5);
		TapjoyInterface.getRemainingTapjoyPoints();
		idle();
		TapjoyInterface.getRemainingTapjoyPoints();
		idle();
		assertEquals(60, TapjoyInterface.getRemainingTapjoyPoints());
		idle();
		// 65 = 50 + three awards of 5: the skipped updates delayed those points without losing
		// them.
		assertEquals(65, TapjoyInterface.getRemainingTapjoyPoints());
		idle();
	}

	@Test
	public void placesTheDisplayAdByAlignmentBits()
	{
		// alignment, x, y, then the padding left and top: a 480x800 screen, a 320x50 ad
		int[][] cases = { { 0, 5, 5, 80, 375 }, { 1, 5, 5, 80, 0 }, { 3, 5, 5, 80, 750 }, { 8, 5, 5, 160, 375 },
				{ 12, 5, 5, 0, 375 }, { 11, 5, 5, 160, 750 }, { 16, 5, 5, 0, 0 }, { 32, 7, 9, 7, 9 } };
		// With dp equal to pixels, centred is (480 - 320) / 2 = 80 across and (800 - 50) / 2 = 375
		// down, and the far edges are 160 and 750. Among these cases only 32 puts the ad at the
		// given x and y (7, 9).
		for (int[] c : cases)
		{
			TapjoyInterface.showAd(c[0], c[1], c[2]);
			idle();
			assertEquals("left for " + c[0], c[3], Runs.bannerLayout(m_activity).getPaddingLeft());
			assertEquals("top for " + c[0], c[4], Runs.bannerLayout(m_activity).getPaddingTop());
		}
	}
}
