/*
 * Wraps the OpenFeint SDK for native code. It keeps the game credentials, starts OpenFeint, and
 * turns native achievement, leaderboard and dashboard requests into SDK calls. Setup has a fixed
 * order: the four queue events in communityEvent store name, key, secret and id, and the
 * initialize event posts message 2 to the platform activity's handler. initialize() throws unless
 * all four are set, then builds OpenFeintSettings, starts OpenFeint without logging in, requests a
 * login and sets the static m_initialized flag. Until that flag is set and a user is logged in,
 * the achievement and leaderboard methods submit nothing and return 0.
 */
package com.nordanix.android.tools.community;

import com.nordanix.platform.android.GluPlatformActivity;
import com.nordanix.platform.android.resdl.Debug;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;
import com.openfeint.internal.OpenFeintInternal;

public final class GluOpenFeint extends OpenFeintDelegate
{
    // OpenFeint achievement ids, indexed by the id the native code passes in
    public static final String[] OF_ACHIEVEMENT_IDS = new String[] {
    		"1327072",
    		"1327152",
    		"1327192",
    		"1327222",
    		"1327252",
    		"1327272",
    		"1327292",
    		"1327302",
    		"1327312",
    		"1327322",
    		"1327332",
    		"1327342",
    		"1327352",
    		"1327362",
    		"1327372",
    		"1327382",
    		"1327392",
    		"1327402",
    		"1327412",
    		"1327422",
    		"1327432",
    		"1327442",
    		"1327452",
    		"1327462",
    		"1327472",
    		"1327482",
    		"1327492",
    		"1327502",
    		"1327512",
    		"1327522",
    		"1327532",
    		"1327542",
    		"1327552",
    		"1327562",
    		"1327572",
    		"1327582",
    		"1327592",
    		"1327602",
    		"1327612",
    		"1327622",
    		"1327632",
    		"1327642",
    		"1327652",
    		"1327662",
    		"1327672",
    		"1327682",
    		"1327692",
    		"1327702",
    		"1332802",
    		"1332812",
    		"1332822",
    		"1332832",
    		"1332842",
    		"1332852",
    		"1332862",
    		"1332872",
    		"1332882",
    		"1332892"
    };
    
    // OpenFeint leaderboard ids, indexed by the id the native code passes in
    public static final String[] OF_LEADERBOARD_IDS = new String[] 
    {
    	"966906",
    	"966916",
    	"966926",
    	"966946",
    	"966956",
    	"966966"
    };

	// Members        
    public String  OF_GAME_NAME = null;
    /**
     * These fields and OF_GAME_NAME are filled by the queue events in communityEvent; initialize()
     * throws if any is still null.
     */
    public String  OF_KEY       = null;
    public String  OF_SECRET    = null;
    public String  OF_ID        = null;

    /**
     * Static, so it outlives instance replacement: an instance created after destroy still sees
     * OpenFeint as started, and its initialize() does nothing.
     */
    private static boolean m_initialized = false;
    public static GluOpenFeint instance = null;

    /**
     * Shared result buffer for communityEvent: each call overwrites its one char, so a caller must
     * read it before the next call.
     */
    public char[] DUMMY_CA_RETURN = new char[1];

    /**********************************************************************************
     * initialize
     **********************************************************************************/
	public final void initialize() {
		// The flag turns repeated calls into no-ops, so OpenFeint is set up only once.
		if (!m_initialized) {
			if (OF_GAME_NAME == null || OF_KEY == null || OF_SECRET == null || OF_ID == null) {
				throw new RuntimeException("Insufficient info to initialize openfeint.");
			}
			
			OpenFeintSettings settings =
		          new OpenFeintSettings(OF_GAME_NAME, OF_KEY, OF_SECRET, OF_ID);
		    // GluPlatformActivity.instance must already exist; this object is registered as the
		    // delegate that receives the login and dashboard callbacks.
		    OpenFeintInternal.initializeWithoutLoggingIn(GluPlatformActivity.instance, settings, this);
		    
		    OpenFeintInternal instance = OpenFeintInternal.getInstance();
		    if (instance != null)
			{
		    	instance.login(false);
			}
	 	    
	 	    // The flag is set even when getInstance returned null and no login was requested.
	 	    m_initialized = true;
		}
	}
	
	public GluOpenFeint()
	{
		// Each construction replaces the static instance, so the newest object receives all
		// forwarded calls.
		instance = this;
	}
    
    /**
     * The delegate callbacks only log; login state is read from OpenFeintInternal instead.
     */
    @Override
    public final void userLoggedIn()
    {
	    Debug.log("OF: User logged in...");
    }
    
    @Override
    public final void userLoggedOut()
    {
	    Debug.log("OF: User logged out...");
    }
    
    @Override
    public final void onDashboardDisappear()
    {
    	Debug.log("dashboard dismissed");
    }
    
    /**********************************************************************************
     * stringToNativeCharArray
     **********************************************************************************/
    private static char[] stringToNativeCharArray(String inString) {
		// inString must be non-null; "Bob" becomes {'B','o','b',0}, one char longer than the
		// string, so native code can read it as zero-terminated.
		char[] charArray = inString.toCharArray();
		char[] outCharArray = new char[charArray.length + 1];
		for(int i = 0; i < charArray.length; i++) {
			outCharArray[i] = charArray[i];
		}
		
		//Make it null terminated
		outCharArray[charArray.length] = 0;
		return outCharArray;
	}
    
    /**********************************************************************************
     * achievementEvent
     **********************************************************************************/
    public static int achievementEvent(int ofID, int isCompleted, int currentValue, int maxValue) {
    	int toReturn = 0;
    	// ofID indexes the 58 entries of OF_ACHIEVEMENT_IDS; a value outside 0 to 57 throws
    	// ArrayIndexOutOfBoundsException before the login check.
    	String id = GluOpenFeint.OF_ACHIEVEMENT_IDS[ofID];
    	
    	if (m_initialized && OpenFeintInternal.getInstance().isUserLoggedIn())
		{
		    Debug.log("Achievement event: " + id + " unlocked=" + isCompleted + " currentValue=" + currentValue + " goalValue=" + maxValue);
		    
    		Achievement achievement = new Achievement(id);
    		float percentageComplete = 0f;
    		if(currentValue != 0) {
    			if(maxValue == 0) {
    				// With no goal value, currentValue is used directly as the percentage, so 40
    				// means 40 percent.
    				percentageComplete = currentValue;
    			} else {
    				// Float division keeps the fraction: 3 of 4 gives 75 and 1 of 3 gives about
    				// 33.33.
    				percentageComplete = ((float)currentValue / maxValue) * 100f;
    			}
    			
	    		// If we get a value greater than 100 just ignore it
	    		if(!(percentageComplete > 100f) && percentageComplete > 0f) {
	    			// Reached only for results above 0 and at most 100, so 125 from 5 of 4 is
	    			// dropped, and so is a negative result from negative input.
	    			achievement.updateProgression(percentageComplete);
	    		
	    			// Exactly 100, as from 4 of 4, unlocks the achievement even when the caller
	    			// passed isCompleted as 0.
	    			if(percentageComplete == 100f) {
	    				isCompleted = 1;
	    			}
	    		}
    		}
    		
    		if(isCompleted != 0) {
    			// An achievement can also be unlocked with no progression update, for example
    			// currentValue 0 with isCompleted 1.
    			achievement.unlock();
    		}

    		// A 1 only means the request reached OpenFeint, not that progress changed.
    		toReturn = 1;
		}
    	
        return toReturn;
    }
    
    /**********************************************************************************
     * communityEvent
     **********************************************************************************/
    public final char[] communityEvent(int event, String param) {
		int retVal = 0;
    	
		// The initialize event posts message 2 to the activity's handler instead of calling
		// initialize directly.
		if (event == Community_noobf.COMMUNITY_EVENT_INITIALIZE) {
			// m_initialized is not set here, so events issued right after still see OpenFeint as
			// uninitialized until initialize() has run.
			GluPlatformActivity.instance.m_Terminator.sendEmptyMessage(2);
		} else if (event == Community_noobf.COMMUNITY_EVENT_QUEUE_GAME_NAME) {
			// Queue events are accepted before initialization, so the credentials can be set
			// first; each returns the buffer holding 0.
			OF_GAME_NAME = new String(param);
		} else if (event == Community_noobf.COMMUNITY_EVENT_QUEUE_KEY) {
			OF_KEY = new String(param);
		} else if (event == Community_noobf.COMMUNITY_EVENT_QUEUE_SECRET) {
			OF_SECRET = new String(param);
		} else if (event == Community_noobf.COMMUNITY_EVENT_QUEUE_ID) {
			OF_ID = new String(param);
    	} else if (!m_initialized) {
    		// Error, trying to execute code before initializing.
    		System.out.println("WARNING: Making a community call without initializing OF.");
    	} else {
			// Reached only when m_initialized is true; events without a case leave retVal at 0.
			switch (event) {
				case Community_noobf.COMMUNITY_EVENT_SHOW_DASH:
					Dashboard.open();
			        retVal = 0;
					break;
				case Community_noobf.COMMUNITY_EVENT_DISPLAY_ACHIEVEMENTS:
					Dashboard.openAchievements();
					retVal = 0;
					break;
				case Community_noobf.COMMUNITY_EVENT_DISPLAY_LEADERBOARDS:
		            Dashboard.openLeaderboard(new String(param));
					retVal = 0;
					break;
				case Community_noobf.COMMUNITY_EVENT_IS_SUPPORTED:
					// Because this needs initialization, native code gets 0 for the support query
					// until OpenFeint has started.
					retVal = 1;
					break;
				case Community_noobf.COMMUNITY_EVENT_GET_LEADERBOARD_USERNAME:
				case Community_noobf.COMMUNITY_EVENT_GET_ACHIEVEMENT_USERNAME:
					// Both username events return a freshly built array instead of the shared
					// buffer, falling back to "Player" when no user is logged in.
					if (OpenFeintInternal.getInstance().isUserLoggedIn()) {
				    	return stringToNativeCharArray(OpenFeintInternal.getInstance().getCurrentUser().name);
				    } else {
				    	Debug.log("WARNING: Requested username when they're not logged in. Using default.");
				    	
				    	return stringToNativeCharArray("Player");
				    }
				case Community_noobf.COMMUNITY_EVENT_IS_INIT:
					// This is always 1 here, since this branch runs only when m_initialized is
					// true.
					retVal = m_initialized ? 1 : 0;
					break;
				case Community_noobf.COMMUNITY_EVENT_IS_USER_LOGGED_IN:
					retVal = (m_initialized && OpenFeintInternal.getInstance().isUserLoggedIn()) ? 1 : 0;
					break;
				case Community_noobf.COMMUNITY_EVENT_SHOW_LEADERBOARDS:
					Dashboard.openLeaderboards();
			        retVal = 0;
					break;
			}
    	}
		
		// The numeric result travels as the code of a single char, so 1 becomes char code 1.
		DUMMY_CA_RETURN[0] = (char)retVal;
		
		return DUMMY_CA_RETURN;
    }
    
    /**********************************************************************************
     * leaderboardEvent
     **********************************************************************************/
    public static int leaderboardEvent(int ofID, long lScore, float fScore) {
    	int toReturn = 0;
    	// ofID must lie in 0 to 5, the indexes of the six leaderboard ids; other values throw
    	// before the login check.
    	String id = GluOpenFeint.OF_LEADERBOARD_IDS[ofID];
    	
    	if (m_initialized && OpenFeintInternal.getInstance().isUserLoggedIn())
		{
    		// Returns 1 whenever OpenFeint is started and a user is logged in, even if the score
    		// turns out to be 0 and nothing is submitted.
    		toReturn = 1;
    		
			Debug.log("Leaderboard event: " + id + " lScore=" + lScore + " fScore=" + fScore);

    		// A non-zero float score takes precedence over the long score
    		long scoreToUse = 0;
    		if (fScore != 0) {
    			// The cast truncates toward zero, so 12.7 becomes 12, while 0.5 becomes 0 and
    			// submits nothing, and lScore is then ignored.
    			scoreToUse = (long) fScore;
    		} else {
    			scoreToUse = lScore;
    		}
    		
    		if (scoreToUse != 0) {
    			// The last leaderboard shows its score as a percentage
    			if(id == OF_LEADERBOARD_IDS[5]) {
    				// A score of 87 is submitted with the display text "87%".
    				Score score = new Score(scoreToUse, scoreToUse + "%");
    	            score.submitTo(new Leaderboard(id));
    			} else {
	    			// Other leaderboards get the raw value with no display text.
	    			Score score = new Score(scoreToUse);
		            score.submitTo(new Leaderboard(id));
    			}
    		}
		}
    	
        return toReturn;
    }
}
