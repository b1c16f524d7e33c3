package com.nordanix.platform.android.resdl;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Method;

/**
 * Main class for the ResDL library. This class manages the ResDL library's complete lifecycle, from
 * initialization to termination. Proper use of ResDL goes like this:
 *
 * <ul>
 *   <li>In the activity's onCreate, call {@link #init(Activity, Class)}</li>
 *   <li>In the same onCreate, call {@link #loadResDownloadView(Method)} to build the dummy view and
 *   prepare to load the ResDownloadView.</li>
 *   <li>Make sure the dummy view gets displayed as the content view. If multiple Views are presented
 *   during the whole onCreate call, only the last one is rendered, so you must not call setContentView
 *   after calling init.</li>
 *   <li>In your onDestroy callback, call {@link #onActivityDestroy()} to clean up</li>
 *   <li>In your onPause callback, call {@link #onActivityPause()}</li>
 *   <li>In your onResume callback, call {@link #onActivityResume()}</li>
 * </ul>
 *
 * Your onCreate should now look something like this:
 *
 * One of these methods will be called back upon completion:
 * <pre>
 * private void beginGame()
 * {
 *   ... do your thing here ...
 * }
 *
 * onCreate()
 * {
 *   ResDL.init( this, ParentActivity.class );
 *   ResDL.loadResDownloadView( MyGameActivity.class.getDeclaredMethod( "beginGame" ) );
 *   // note this is called right before beginGame()
 *   if( ResDL.isResDLDone() )
 *   {
 *     // do some extra stuff here if this callback differs from beginGame()
 *   }
 * }
 * </pre>
 */
public final class ResDL
{

	/**
	 * Holds the activity until onActivityDestroy clears it.
	 */
	private static Activity   sm_context           = null;
	private static Class      sm_contextClass      = null;

	public  static int        sm_actualWidth       = 1;
	public  static int        sm_actualHeight      = 1;
	private static Method      sm_onCompletionCallback = null;
	/**
	 * Moves NONE -> INITTED -> BUILDING_RESDL -> DONE. Only onActivityDestroy returns it to NONE.
	 */
	private static int        sm_resDLState        = ResDL.STATE_NONE;

	public  static DummyGLView    sm_dummyView      = null;
	public  static ResDownloadViewGroup sm_resDLView      = null;

	/**
	 * Each message it receives asks sm_dummyView for a frame. A message handled after sm_dummyView
	 * has been cleared would dereference null.
	 */
	public  static Handler    m_viewManipulationHandler = null;


	/**
	 *
	 * @return The parent activity context
	 */
	static Activity getContext()
	{
		return sm_context;
	}

	/**
	 *
	 * @return The parent activity class, if specified
	 */
	static Class getContextClass()
	{
		return sm_contextClass;
	}

	/**
	 * Throws unless ResDL has reached STATE_DONE. The result is the directory holding the resource
	 * file, including its trailing separator.
	 */
	public static String getResourceFilePath()
	{
		if( sm_resDLState != STATE_DONE )
		{
			onAssertionFailed( "Must get res path only after ResDL done." );
		}
		final String retval = GluUtil.findResourceFile().getAbsolutePath();
		// Removes the file name after the last '/', so "/a/b/x.big" becomes "/a/b" before the
		// separator is appended again.
		return GluUtil.filePathWithEnder( retval.substring( 0, retval.lastIndexOf( '/' ) ) );
	}

	/**
	 * Initializes the ResDL framework. Call this only once from the activity this library is used
	 * from. This does not initialize the ResDownloadView, which may take more time to construct.
	 *
	 * @param context     The context from which this library is called. This must be an activity.
	 * @param contextClass This class, if specified, will replace the context class.
	 */
	public static void init( final Activity context, final Class contextClass )
	{
		Debug.log( "ResDL.init()" );
		// A second init needs onActivityDestroy in between, because any state other than NONE
		// throws.
		if( sm_resDLState != STATE_NONE )
		{
			onAssertionFailed( "Called init while not in STATE_NONE. Did you remember to call onActivityDestroy()?" );
		}
		sm_context  = context;
		sm_contextClass = contextClass;

		// This turns on debug logging unconditionally on every init.
		Debug.DEBUG = true;
		sm_resDLState = STATE_INITTED;

		// The Handler is created on the calling thread, so init must run on a thread with a
		// Looper, normally the UI thread.
		m_viewManipulationHandler = new Handler() { public void handleMessage( final Message dummy ) { sm_dummyView.onRequestRenderFrame( ); } };

		// Load everything
		GameLet.populate();
	}

	/**
	 * @return true iff resDL completed normally and the completion callback has been reached.
	 */
	public static boolean isResDLDone()
	{
		return sm_resDLState == STATE_DONE;
	}

	/**
	 * Loads the ResDownloadView. This will download new resources if they exist on the server,
	 * download them, and update the main view to the optimal ResFileView or a given default
	 * when done. Note that this will only work after you have used GameLet to construct the
	 * set of native filenames to dl to the device. <b>If execution returns from this method
	 * normally then it is ok to launch the native code behind the dummy view!</b>
	 *
	 * @param onCompletion The method that should be called once ResDL completes.
	 */
	public static void loadResDownloadView( final Method onCompletion )
	{
		Debug.log( "ResDL.loadResDownloadView()" );
		// This must follow init exactly once. Calling it again, or in any other state, throws.
		if( sm_resDLState != STATE_INITTED )
		{
			onAssertionFailed( "Cannot load res download view without initting first." );
		}
		sm_onCompletionCallback = onCompletion;
		sm_resDLState = STATE_BUILDING_RESDL;

		// The dummy view becomes the content view here. Any setContentView call made later in
		// onCreate would replace it.
		sm_context.setContentView( sm_dummyView = new DummyGLView() );
	}

	/**
	 * Teardown for resDL goes here. Call this to reset all process data.
	 */
	public static void onActivityDestroy()
	{
		Debug.log( "ResDL.onActivityDestroy()" );
		// GameLet.instance must exist when this runs, and the same holds for pause and resume.
		GameLet.instance.m_appPaused = true;
		sm_dummyView = null;
		sm_resDLView = null;
		sm_context  = null;
		ResFileDownloadView.instance = null;
		ResDownloadViewGroup.instance = null;
		sm_onCompletionCallback = null;
		sm_resDLState = STATE_NONE;
	}

	public static void onActivityPause()
	{
		Debug.log( "ResDL.onActivityPause()" );
		GameLet.instance.m_appPaused = true;
	}

	public static void onActivityResume()
	{
		Debug.log( "ResDL.onActivityResume()" );
		GameLet.instance.m_appPaused = false;
	}


	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	/////////////////////// PACKAGE METHODS BELOW ////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////


	private static void onAssertionFailed( final String here )
	{
		throw new RuntimeException( here );
	}


	/**
	 * The state moves to DONE before the callback runs, so isResDLDone() is already true inside
	 * it.
	 */
	static void onReadyToLaunchGame()
	{
		Debug.log( "ready to launch game..." );
		sm_resDLView = null;
		sm_resDLState = STATE_DONE;
		try
		{
			// The receiver is null, so the callback must be a static method with no parameters.
			sm_onCompletionCallback.invoke( null );
		}
		catch( Throwable t )
		{
			Debug.log( "Dead.", t );
			// Any failure is rethrown without its original cause; that cause only appears in the
			// log line above.
			throw new RuntimeException( "Bad callback. (did you exclude it from obfuscation?)" );
		}
	}


	/**
	 * The dummy view is dropped before the download view replaces it as the content view.
	 */
	static void onReadyToSwitchToResView()
	{
		sm_dummyView = null;
		// The build variant has to be set before GluDownloadResMgr is built.
		GameLet.instance.setBuildVariant();

		// Set up manager to aid in resource file retrieval/validation/location
		new GluDownloadResMgr();
		sm_resDLView = new ResDownloadViewGroup( sm_context );
		sm_resDLView.init();

		sm_context.setContentView( sm_resDLView );
		sm_resDLView.requestFocus();

	}



	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	//////// AND STATIC FINAL MEMBERS BELOW  /////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////


	private static final int STATE_NONE             = 0;
	private static final int STATE_INITTED          = 1;
	private static final int STATE_BUILDING_RESDL   = 2;
	private static final int STATE_DONE             = 3;

}
