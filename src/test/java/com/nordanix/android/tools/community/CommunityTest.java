/*
 * Sends the engine's community events through Community_noobf and checks its answers and the calls
 * it makes, read from OpenFeintInternal's static record list, with the user set through
 * signedInAccount. Because initialisation runs once per process, setUp clears the flag by
 * reflection and sends a destroy, so every test starts uninitialised.
 */
package com.nordanix.android.tools.community;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordanix.platform.android.Runs;
import com.openfeint.internal.OpenFeintInternal;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's community calls through Community_noobf, GluOpenFeint and the activity's handler. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest
{
	@Before
	public void setUp() throws Exception
	{
		Runs.launch();
		// initialisation happens once per process: undo it for each test
		Field initialized = GluOpenFeint.class.getDeclaredField("m_initialized");
		initialized.setAccessible(true);
		initialized.set(null, false);
		Community_noobf.communityEvent(Community_noobf.COMMUNITY_EVENT_DESTROY, 0, null);
		OpenFeintInternal.signedInAccount = "Ann";
		OpenFeintInternal.record.clear();
	}

	private static int event(int event, String param)
	{
		// Only the first element of the answer is returned; events 5 and 6 answer with
		// zero-terminated text, which the tests read whole.
		return Community_noobf.communityEvent(event, 0, param)[0];
	}

	/** What the engine does at start: queue the game's details, then initialise (event 7). */
	private static void start()
	{
		event(10, "Test Game");
		event(11, "key");
		event(12, "secret");
		event(13, "42");
		event(7, null);
		// The activity's handler finishes initialising, so the main looper must idle before the
		// answers change.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void engineStartsCommunityLogsInAndUsesIt()
	{
		assertEquals(0, event(9, null));
		start();
		assertEquals(1, event(9, null));
		assertEquals(1, event(14, null));
		assertEquals("Ann\0", new String(Community_noobf.communityEvent(5, 0, null)));
		event(1, null);
		event(2, null);
		event(3, "966906");
		event(15, null);
		assertEquals(1, Community_noobf.achievementEvent(0, 1, 0, 0));
		assertEquals(1, Community_noobf.leaderboardEvent(0, 120, 0f));
		assertEquals(Arrays.asList("initialize Test Game 42", "open dashboard", "open achievements",
				"open leaderboard 966906", "open leaderboards", "unlock 1327072", "submit 966906 120 null"),
				OpenFeintInternal.record);
	}

	@Test
	public void nothingIsSentBeforeInitialisingOrWithoutAUser()
	{
		event(1, null);
		assertEquals(0, Community_noobf.achievementEvent(0, 1, 0, 0));
		OpenFeintInternal.signedInAccount = null;
		start();
		assertEquals(0, event(14, null));
		// With no signed-in user, event 6 answers the name Player, zero-terminated.
		assertEquals("Player\0", new String(Community_noobf.communityEvent(6, 0, null)));
		assertEquals(0, Community_noobf.achievementEvent(0, 1, 0, 0));
		assertEquals(0, Community_noobf.leaderboardEvent(0, 120, 0f));
		assertEquals(Arrays.asList("initialize Test Game 42"), OpenFeintInternal.record);
	}

	@Test
	public void achievementProgressIsAPercentAndUnlocksAt100()
	{
		start();
		OpenFeintInternal.record.clear();
		// 3 of 4 gives 75 percent; 4 of 4 reaches 100 and unlocks; 5 of 4 records nothing; a total
		// of 0 takes 50 as the percent itself; a second argument of 1 unlocks with no progress
		// entry.
		Community_noobf.achievementEvent(1, 0, 3, 4);
		Community_noobf.achievementEvent(2, 0, 4, 4);
		Community_noobf.achievementEvent(3, 0, 5, 4);
		Community_noobf.achievementEvent(4, 0, 50, 0);
		Community_noobf.achievementEvent(5, 1, 0, 4);
		assertEquals(Arrays.asList("progress 1327152 75.0", "progress 1327192 100.0", "unlock 1327192",
				"progress 1327252 50.0", "unlock 1327272"), OpenFeintInternal.record);
	}

	@Test
	public void floatScoreComesFirstAndTheLastBoardIsAPercentage()
	{
		start();
		OpenFeintInternal.record.clear();
		// Board 5 sends 87 with the text 87%; a nonzero float wins over the int and is cut to a
		// whole number, 12.9 to 12; a zero float falls back to 300; 0.5 records nothing.
		Community_noobf.leaderboardEvent(5, 0, 87f);
		Community_noobf.leaderboardEvent(1, 500, 12.9f);
		Community_noobf.leaderboardEvent(2, 300, 0f);
		Community_noobf.leaderboardEvent(3, 300, 0.5f);
		assertEquals(Arrays.asList("submit 966966 87 87%", "submit 966916 12 null", "submit 966926 300 null"),
				OpenFeintInternal.record);
	}
}
