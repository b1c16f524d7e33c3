/*
 * Static entry points that native code calls for achievements, leaderboards, the dashboard and
 * setup events, each forwarding to the single GluOpenFeint instance. Every entry first runs
 * initIfNeeded, so the first call of any kind builds that instance. The destroy event only clears
 * the reference; the next call creates a fresh instance whose credential fields start as null
 * again.
 */
package com.nordanix.android.tools.community;

import android.app.Activity;

public class Community_noobf extends Activity {
    public static final int COMMUNITY_EVENT_SHOW_DASH = 1;
    public static final int COMMUNITY_EVENT_DISPLAY_ACHIEVEMENTS = 2;
    public static final int COMMUNITY_EVENT_DISPLAY_LEADERBOARDS = 3;
    public static final int COMMUNITY_EVENT_IS_SUPPORTED = 4;
    public static final int COMMUNITY_EVENT_GET_ACHIEVEMENT_USERNAME = 5;
    public static final int COMMUNITY_EVENT_GET_LEADERBOARD_USERNAME = 6;
    public static final int COMMUNITY_EVENT_INITIALIZE = 7;
    public static final int COMMUNITY_EVENT_DESTROY = 8;
    public static final int COMMUNITY_EVENT_IS_INIT = 9;
    public static final int COMMUNITY_EVENT_QUEUE_GAME_NAME = 10;
    public static final int COMMUNITY_EVENT_QUEUE_KEY = 11;
    public static final int COMMUNITY_EVENT_QUEUE_SECRET = 12;
    public static final int COMMUNITY_EVENT_QUEUE_ID = 13;
    public static final int COMMUNITY_EVENT_IS_USER_LOGGED_IN = 14;
    public static final int COMMUNITY_EVENT_SHOW_LEADERBOARDS = 15;

    /**
     * Returned for the destroy event; it is never written here, so its single char stays 0.
     */
    public static char[] DUMMY_CA_RETURN = new char[1];
    
    /**********************************************************************************
     * achievementEvent
     **********************************************************************************/
    public static int achievementEvent(int achievementID, int isUnlocked, int currentValue, int maxValue) {
    	initIfNeeded();
    	// achievementID indexes GluOpenFeint.OF_ACHIEVEMENT_IDS, so it must lie in 0 to 57.
    	return GluOpenFeint.instance.achievementEvent(achievementID, isUnlocked, currentValue, maxValue);
    }
    
    /**********************************************************************************
     * communityEvent
     **********************************************************************************/
    public static char[] communityEvent(int event, int flags, String param) {
    	initIfNeeded();

		// Destroy still runs initIfNeeded first, so with no instance one is built and then dropped
		// at once.
		if (event == COMMUNITY_EVENT_DESTROY) {
			GluOpenFeint.instance = null;
			return DUMMY_CA_RETURN;
    	}
    	
        // Returns either a one-char result array or a zero-terminated username, depending on the
        // event.
        return GluOpenFeint.instance.communityEvent(event, param);
    }

    private static void initIfNeeded() {
    	// The GluOpenFeint constructor assigns GluOpenFeint.instance itself, so the new object
    	// needs no store here.
    	if (GluOpenFeint.instance == null) {
    		new GluOpenFeint();
    	}
    }
    
    /**********************************************************************************
     * leaderboardEvent
     **********************************************************************************/
    public static int leaderboardEvent(int leaderboardID, long longValue, float floatValue) {
    	initIfNeeded();
    	// leaderboardID must lie in 0 to 5, the indexes of GluOpenFeint.OF_LEADERBOARD_IDS.
    	return GluOpenFeint.instance.leaderboardEvent(leaderboardID, longValue, floatValue);
    }
    
    private static void onNativeShutdown() {
		GluOpenFeint.instance = null;
    }
}
