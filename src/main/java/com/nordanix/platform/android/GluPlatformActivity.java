/*
 * Connects an Android activity to a native engine reached through m_jni, with every native call
 * after start-up carrying the handle that m_jni.onCreate returned. Start-up is split in two.
 * onCreate only prepares fields and hands control to ResDL, and ResDL later calls the static
 * onResDLDone, which builds the view, initialises the native side, creates the native instance and
 * replays start and resume. Until ResDL.isResDLDone() is true, the lifecycle, key, touch and
 * sensor handlers skip native calls and mostly just consume events. The native side calls back
 * through the GluCallback methods for asset listing, PCM audio streaming, vibration,
 * auto-rotation, blocking message boxes and notification requests to GluNotificationService.
 */
package com.nordanix.platform.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.nordanix.android.tools.community.GluOpenFeint;
import com.nordanix.platform.android.resdl.GluUtil;
import com.nordanix.platform.android.resdl.ResDL;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * One instance serves as accelerometer listener, AudioTrack position listener, surface-holder
 * callback and GluCallback, so sensor, audio, surface and native requests all land on this object
 * and share its fields.
 */
public class GluPlatformActivity extends Activity implements SensorEventListener,
	AudioTrack.OnPlaybackPositionUpdateListener, SurfaceHolder.Callback, GluCallback
{
	/**
	 * Bridge to the native engine; apart from the initialise and setWindow set-up calls, each call
	 * passes m_NativeHandle.
	 */
	private GluPlatformActivityJNI m_jni;
	private GluMainView m_MainView;
	private Handler m_Handler = new Handler();
	/**
	 * Returned by GetTickRate; stays -1 until native code calls SetTickRate.
	 */
	private int m_TickRateMS = -1;
	private boolean m_ListeningToAccelerometer;
	/**
	 * Last Configuration.orientation seen; starts at 0, so the first configuration change that
	 * reports a non-zero orientation notifies native code.
	 */
	private int m_Orientation = 0;
	private Vibrator m_Vibrator;
	/**
	 * Bit masks for the 0, 90, 180 and 270 degree orientations, set by SetAutoRotationValues and
	 * tested against the allowed mask in StartAutoRotation.
	 */
	private long m_Orientation0;
	private long m_Orientation90;
	private long m_Orientation180;
	private long m_Orientation270;
	private OrientationEventListener m_oel;
	protected static int m_OSVersion;
	/**
	 * Native instance handle returned by m_jni.onCreate in iOnResDLDone; passed to every later
	 * native call.
	 */
	private int m_NativeHandle;
	/**
	 * Kept from onCreate because the native instance, which restores from it, is created only
	 * later in iOnResDLDone.
	 */
	private Bundle savedInstanceState = null;
	private boolean m_SupportsTouch;
	private boolean m_SupportsMultiTouch;
	/**
	 * Chooses the multi-pointer or single-pointer branch in onTouchEvent; false until native code
	 * calls EnableMultipleTouch.
	 */
	private boolean m_bMultiTouchEnabled;
	private String m_ExternalPath;
	private String m_InternalPath;
	private String m_InternalAPKPath;
	/**
	 * Enumeration cursor shared by EnumInit and EnumNext: whether directories or files are wanted,
	 * and the next entry to examine.
	 */
	private boolean m_EnumDirs;
	private int m_EnumIndex;
	/**
	 * PCM streaming state: the buffer native code fills, its size in bytes and frames, how many
	 * bytes the AudioTrack has accepted so far, and the track itself.
	 */
	private boolean m_UsePCMMixing;
	private byte[] m_PCMBuffer;
	private int m_PCMBufferSizeInBytes;
	private int m_PCMBufferOffset;
	private int m_PCMBufferSizeInFrames;
	private AudioTrack m_PCMMediaPlayer;
	/**
	 * Entry names and slash-terminated folder prefix from the last EnumInit.
	 */
	private String [] m_Enum;
	private String m_EnumFolder;
	private PowerManager.WakeLock m_WakeLock;
	/**
	 * Orientation last requested by the auto-rotation listener; -1 until StartAutoRotation seeds
	 * it.
	 */
	private int m_CurrentOrientation;
	/**
	 * Indices 0 to 3 stand for 0, 90, 180 and 270 degrees; recomputed on each StartAutoRotation
	 * call.
	 */
	private boolean [] m_ValidOrientations;
	private Intent m_NotificationIntent;
	/**
	 * Tracks whether m_NotificationReceiver is registered, so onPause unregisters it only once and
	 * onWindowFocusChanged runs the resume step only when it is not.
	 */
	private boolean m_bNotificationReceiverRegistered;

	/**
	 * ResDL is given the static onResDLDone by class and method name, with no object to call it
	 * on, so that method reaches the activity through this field.
	 */
	public static GluPlatformActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The PCM, enumeration, wake lock and orientation fields are reset here because the native
		// side may call into them only after resources are ready.
		m_jni = new GluPlatformActivityJNI();

		m_UsePCMMixing = false;
		m_PCMBuffer = null;
		m_PCMBufferSizeInBytes = 0;
		m_PCMBufferOffset = 0;
		m_PCMBufferSizeInFrames = 0;
		m_PCMMediaPlayer = null;

		m_Enum = null;
        m_EnumIndex = 0;

		m_WakeLock = null;

		m_CurrentOrientation = -1;

		m_ValidOrientations = new boolean[4];

		m_bNotificationReceiverRegistered = false;

		// Must be set before ResDL is started so that onResDLDone can find this activity.
		instance = this;
		com.nordanix.android.iap.IAPJava.m_activity = this;
		this.savedInstanceState = savedInstanceState;

		ResDL.init(this, GluPlatformActivity.class);

		// the resource downloader calls onResDLDone() once the resources are available
		ResDL.loadResDownloadView(GluUtil.getMethod("com.nordanix.platform.android.GluPlatformActivity", "onResDLDone", new Class[0]));
	}

	/**
	 * True only when the asset path lists at least one entry; a path with no listed entries, or an
	 * IOException, gives false.
	 */
	@Override
	public boolean APKExistsDir(String name)
	{
		final AssetManager am = getResources().getAssets();
		try
		{
			return (am.list(name).length > 0);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Entry point that ResDL calls once downloading is done; it forwards to the instance method.
	 */
	public static void onResDLDone()
	{
		instance.iOnResDLDone();
	}
	/**
	 * Completes the start that onCreate deferred: builds the view, gathers device facts,
	 * initialises native code, creates the native instance and then runs the deferred lifecycle
	 * steps, in that order.
	 */
	public void iOnResDLDone()
	{
	    m_OSVersion = android.os.Build.VERSION.SDK_INT;
		FrameLayout mainLayout = new FrameLayout(this);
		m_MainView = new GluMainView(getApplication(), this);
		mainLayout.addView(m_MainView);
		m_MainView.getHolder().setType(android.view.SurfaceHolder.SURFACE_TYPE_GPU);
		// Registering this activity routes surfaceCreated, surfaceChanged and surfaceDestroyed to
		// native code.
		m_MainView.getHolder().addCallback(this);
		setContentView(mainLayout);

		PackageManager pm = getPackageManager();
		m_bMultiTouchEnabled = false;
		// Feature flags are read once here; m_SupportsTouch gates the single-pointer touch path,
		// and the others are passed to native code.
		m_SupportsTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
		m_SupportsMultiTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
		boolean supportsAccelerometer = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		boolean supportsGyro = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);

		Locale locale = Locale.getDefault();

		// External path is the storage root plus Android/data/<package>/files/, ending with a
		// slash like the two internal paths.
		m_ExternalPath = Environment.getExternalStorageDirectory() + "/Android/data/" + this.getPackageName() + "/files/";
		m_InternalPath = getFilesDir().getAbsolutePath() + File.separator;
		// getDir creates the private "save" directory if it does not exist yet.
		m_InternalAPKPath = getDir("save", Activity.MODE_PRIVATE) + File.separator;
		// Stays empty when the package lookup throws, so native code still receives a non-null
		// version string.
		String versionName = "";
		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(this.getComponentName().getPackageName() ,PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		Display display = getWindowManager().getDefaultDisplay();

		int width = display.getWidth();
		int height = display.getHeight();

		final int TOUCH_MOVE_THRESHOLD_PER_320PX_WIDTH_SCREEN_IDENCITY = 10;
		// Scales a 10-pixel threshold for a 320-pixel short side, for example 480x800 gives
		// 480*10/320 = 15 and 240x320 gives 7 (7.5 truncated); the max keeps it at least 1 on tiny
		// screens.
		TOUCH_MOVE_THRESHOLD = Math.max(1, Math.min(width, height) * TOUCH_MOVE_THRESHOLD_PER_320PX_WIDTH_SCREEN_IDENCITY / 320);
		
		// Must run before setWindow and m_jni.onCreate, which rely on the paths, locale and device
		// facts passed here.
		m_jni.initialise(
		    this,
		    m_Handler,
		    m_InternalPath,
		    m_ExternalPath,
		    m_InternalAPKPath,
		    File.separator,
		    locale.getLanguage(),
		    locale.getCountry(),
		    locale.getDisplayLanguage(),
		    m_SupportsMultiTouch,
		    supportsAccelerometer,
		    supportsGyro,
		    versionName,
		    Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
		    android.os.Build.VERSION.RELEASE,
		    String.valueOf(android.os.Build.VERSION.SDK_INT),
		    android.os.Build.VERSION.SDK_INT,
		    getRequestedOrientation(),
		    width,
		    height,
		    PushManager.shared().getPreferences().getPushId());
		m_jni.setWindow(m_MainView.getHolder());

		// A fresh start has no bundle, so native onCreate receives null; otherwise it receives the
		// bytes stored under "GluSavedInstanceState".
		byte [] state = null;
		if (null != savedInstanceState)
		{
			state = savedInstanceState.getByteArray("GluSavedInstanceState");
		}
		m_NativeHandle = m_jni.onCreate(state, this);
		
		m_NotificationIntent = new Intent(this, GluNotificationService.class);
		
		// the lifecycle calls that happened before the resources were ready are replayed here
		com.nordanix.platform.android.resdl.Debug.log("doing onStart()");
		onStart();

		com.nordanix.platform.android.resdl.Debug.log("doing onResume()");
		onResume();
		
		// Called directly because the window may already have focus, and without this step
		// onWindowFocusChanged would never resume native code; it also registers the receiver, so
		// a later focus gain does not repeat it.
		resumeAfterGainedWindowFocus();
			
		com.nordanix.platform.android.resdl.Debug.log("done modified code...");
	}
			
	@Override
	protected void onDestroy()
	{
		// Read before ResDL.onActivityDestroy; when resources never finished there is no native
		// instance, so only the framework teardown runs.
		boolean resourceDownloaderUsed = ResDL.isResDLDone();
		ResDL.onActivityDestroy();

		if (!resourceDownloaderUsed)
		{
			super.onDestroy();
		}
		else
		{
			// Teardown goes from the native instance to the view, then the native tidy and
			// uninitialise calls, and the surface callback is removed last.
			m_jni.onDestroy(m_NativeHandle);
	
			m_MainView.onDestroy();
	
			m_jni.tidy(m_NativeHandle);
	
			m_jni.uninitialise();
	
			if (m_MainView != null)
			{
				m_MainView.getHolder().removeCallback(this);
				m_MainView = null;
			}
	
			super.onDestroy();
	
			// Ends the whole process after the activity is destroyed, so any later launch starts
			// in a new process.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Before resources are ready there is no native handle, so only the framework call runs;
		// iOnResDLDone replays this method later.
		if (ResDL.isResDLDone())
		{
			m_jni.onStart(m_NativeHandle);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (ResDL.isResDLDone())
		{
			m_jni.onRestart(m_NativeHandle);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// ResDL is told of every resume, even while downloading.
		ResDL.onActivityResume();
		
		if (ResDL.isResDLDone())
		{
			// The pool of 10 trackers is rebuilt on each resume with each slot's index equal to
			// its position and no pointer, so touches still held at pause time are forgotten.
			m_cTouches = 0;
			m_aTouches = new TouchTracker[10];
			for (int touchIdx = 0; touchIdx < 10; ++touchIdx)
			{
				m_aTouches[touchIdx] = new TouchTracker();
				m_aTouches[touchIdx].m_PointerId = -1;
				m_aTouches[touchIdx].m_Mode = 0;
				m_aTouches[touchIdx].m_Index = touchIdx;
			}

			if (m_MainView != null)
			{
				m_MainView.onResume();
			}

			// Acquire a wake lock
			assert (m_WakeLock == null);
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			if (null != pm)
			{
				m_WakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
					"AndroidPlatform");
				if (null != m_WakeLock)
				{
					m_WakeLock.acquire();
				}
			}

			// The listening flag is set only when registration succeeds, so onPause unregisters
			// only in that case.
			SensorManager sm =(SensorManager)getSystemService(Context.SENSOR_SERVICE);
			if (sm != null)
			{
				Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				if (sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME))
				{
					m_ListeningToAccelerometer = true;
				}
			}
		}
	}
	
	/**
	 * Native resume is deferred to here from onResume and runs only once the window has focus, or
	 * directly from iOnResDLDone; it then reports state 1 to the notification service and asks it
	 * to handle push notifications.
	 */
	final void resumeAfterGainedWindowFocus()
	{
		m_jni.onResume(m_NativeHandle);
		registerReceiver(m_NotificationReceiver, new IntentFilter("com.nordanix.platform.android.NOTIFICATION_FIRED"));
		m_bNotificationReceiverRegistered = true;
		
		setState(1);

		HandlePushNotifications();
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// The flag check makes this run at most once per pause, since onPause clears the flag.
		if (hasFocus && ResDL.isResDLDone() && !m_bNotificationReceiverRegistered)
		{
			resumeAfterGainedWindowFocus();
		}
	}

	/**
	 * While registered, which is between a resume step and the next pause, each fired local
	 * notification's title and message are handed to native code.
	 */
	private BroadcastReceiver m_NotificationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String title = intent.getStringExtra("com.nordanix.platform.android.NOTIFICATION_TITLE");
			String message = intent.getStringExtra("com.nordanix.platform.android.NOTIFICATION_MESSAGE");
			
			m_jni.LocalEvent(m_NativeHandle, title, message);
			
		}
	};
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		ResDL.onActivityPause();

		if (ResDL.isResDLDone())
		{
			// State 2 is reported first; the receiver is then dropped so notifications arriving
			// while paused are not delivered to native code.
			setState(2);
			if (m_bNotificationReceiverRegistered)
			{
				unregisterReceiver(m_NotificationReceiver);
				m_bNotificationReceiverRegistered = false;
			}
		
			m_jni.onPause(m_NativeHandle);
	
			m_MainView.onPause();
	
			if (m_ListeningToAccelerometer)
			{
				SensorManager sm =(SensorManager)getSystemService(Context.SENSOR_SERVICE);
				if (sm != null)
				{
					sm.unregisterListener(this);
				}
				m_ListeningToAccelerometer = false;
			}
	
			if (null != m_WakeLock)
			{
				m_WakeLock.release();
				m_WakeLock = null;
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		if (ResDL.isResDLDone())
		{
			m_jni.onStop(m_NativeHandle);
			m_MainView.onStop();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if (ResDL.isResDLDone())
		{
			// Native code is told only when the orientation value actually differs from the last
			// one seen.
			if (m_Orientation != newConfig.orientation)
			{
				m_jni.onOrientationChanged(m_NativeHandle);
				m_Orientation = newConfig.orientation;
			}
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if (ResDL.isResDLDone())
		{
			m_jni.onLowMemory(m_NativeHandle);
		}
	}

	/**
	 * Resets the cursor, then lists the directory; on IOException it returns false with m_Enum
	 * null, so EnumNext returns null.
	 */
	@Override
	public boolean EnumInit(String dir, boolean dirs)
	{
		boolean success = false;
		final AssetManager am = getResources().getAssets();
		m_Enum = null;
        m_EnumIndex = 0;
        m_EnumDirs = dirs;
		try
		{
			m_Enum = am.list(dir);
			// The folder gets a trailing slash, so "sounds" becomes "sounds/", while "" stays ""
			// so root entries are not prefixed with "/".
			m_EnumFolder = (dir.length() == 0 || dir.endsWith("/")) ? dir : dir + "/";
			success = true;

			// Each entry is opened and closed once; failures are ignored and do not affect the
			// result.
			for (String name : m_Enum)
			{
				try
				{
					am.open(m_EnumFolder + name).close();
				}
				catch (IOException e)
				{
				}
			}
		}
		catch (IOException e)
		{
		}
		return success;
	}
	
	/**
	 * Walks from m_EnumIndex and returns the next entry of the requested kind, advancing past it
	 * so the next call resumes there; returns null when the list is exhausted or was never built.
	 */
	@Override
	public EnumResult EnumNext()
	{
		EnumResult next = null;
		if (m_Enum != null)
		{
			for (; m_EnumIndex < m_Enum.length; ++m_EnumIndex)
			{
				final AssetManager am = getResources().getAssets();
				String name = m_Enum[m_EnumIndex];
                boolean isDir = false;
                long fileLength = 0;
				try
				{
					// An entry that openFd can open counts as a file with its length; any
					// IOException makes it count as a directory with length 0.
					AssetFileDescriptor afd = am.openFd(m_EnumFolder + name);
                    fileLength = afd.getLength();
                    afd.close();
                    isDir = false;
				}
				catch (IOException e)
				{
                    isDir = true;
				}
                // When files are wanted, directories are skipped; when directories are wanted,
                // files match neither branch and the loop moves on.
                if (isDir && !m_EnumDirs)
                {
                    continue;
                }
                else if (isDir == m_EnumDirs)
                {
                    next = new EnumResult();
                    next.m_Filename = name;
                    next.m_Length = fileLength;
                    m_EnumIndex++;
                    break;
                }
			}
		}
		return (next);
	}
		
	@Override
	public AssetFileDescriptor OpenAPKFile(String name)
	{
		AssetFileDescriptor afd = null;
		final AssetManager am = getResources().getAssets();
		try
		{
			afd = am.openFd(name);
		}
		catch (IOException e)
		{
		}
		// Null when the asset cannot be opened with openFd.
		return (afd);
	}
	
	@Override
	public EGL10 CreateEGL()
	{
		return ((EGL10)EGLContext.getEGL());
	}
	
	@Override
	public int GetDeviceOrientation()
	{
		return (getRequestedOrientation());
	}

	@Override
	public boolean SetDeviceOrientation(int orientation)
	{
		setRequestedOrientation(orientation);
		// Always reports success.
		return (true);
	}
	
	@Override
	public long GetDeviceAvailableMemory()
	{
		// Reports free native heap in bytes, not overall device memory.
		return Debug.getNativeHeapFreeSize();
	}

	private static boolean isVolumeKey(int keyCode)
	{
		return (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode ||
				KeyEvent.KEYCODE_VOLUME_UP == keyCode);
	}
	
	
	/**
	 * Volume keys step the music stream up or down by one within 0 and its maximum, show the
	 * system volume UI, and are not passed to native code; other keys go to native code as
	 * translated codes. Every key is consumed, before resources are ready as well.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (ResDL.isResDLDone())
		{
			if (isVolumeKey(keyCode))
			{
				AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
				int volume = current;
				switch (keyCode)
				{
				case KeyEvent.KEYCODE_VOLUME_UP:
					{
						if (current < audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
						{
							volume = current + 1;
						}
					}
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					{
						if (current > 0)
						{
							volume = current - 1;
						}
					}
					break;
				}
				if (volume != current)
				{
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
				}
			}
			else
			{
				m_jni.onKeyDown(m_NativeHandle, translateKeyCode(keyCode, event));
			}
		}
		return (true);
	}
	
	/**
	 * Volume key releases are swallowed to match onKeyDown, which never reports their presses.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (ResDL.isResDLDone())
		{
			if (!isVolumeKey(keyCode))
			{
				m_jni.onKeyUp(m_NativeHandle, translateKeyCode(keyCode, event));
			}
		}
		return (true);
	}
	
	/**
	 * Each repeat becomes a down and up pair, for example repeatCount 3 gives three pairs;
	 * KEYCODE_UNKNOWN returns false so the framework handles that event.
	 */
	@Override
	public boolean onKeyMultiple (int keyCode, int repeatCount, KeyEvent event)
	{
		if (!ResDL.isResDLDone())
		{
			return true;
		}
		else if (keyCode != KeyEvent.KEYCODE_UNKNOWN)
		{
			keyCode = translateKeyCode(keyCode, event);
			for (int count = 0; count < repeatCount; ++count)
			{
				m_jni.onKeyDown(m_NativeHandle, keyCode);
				m_jni.onKeyUp(m_NativeHandle, keyCode);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Digits and punctuation map to their ASCII characters, letters follow the shift state
	 * (KEYCODE_A gives 'A' with shift, 'a' without), and the remaining mapped keys get small
	 * numeric codes for native code.
	 */
	private static int translateKeyCode(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_0:
			{
				return ('0');
			}
		case KeyEvent.KEYCODE_1:
			{
				return ('1');
			}
		case KeyEvent.KEYCODE_2:
			{
				return ('2');
			}
		case KeyEvent.KEYCODE_3:
			{
				return ('3');
			}
		case KeyEvent.KEYCODE_4:
			{
				return ('4');
			}
		case KeyEvent.KEYCODE_5:
			{
				return ('5');
			}
		case KeyEvent.KEYCODE_6:
			{
				return ('6');
			}
		case KeyEvent.KEYCODE_7:
			{
				return ('7');
			}
		case KeyEvent.KEYCODE_8:
			{
				return ('8');
			}
		case KeyEvent.KEYCODE_9:
			{
				return ('9');
			}
		case KeyEvent.KEYCODE_A:
			{
				return (event.isShiftPressed() ? 'A' : 'a');
			}
		case KeyEvent.KEYCODE_B:
			{
				return (event.isShiftPressed() ? 'B' : 'b');
			}
		case KeyEvent.KEYCODE_C:
			{
				return (event.isShiftPressed() ? 'C' : 'c');
			}
		case KeyEvent.KEYCODE_D:
			{
				return (event.isShiftPressed() ? 'D' : 'd');
			}
		case KeyEvent.KEYCODE_E:
			{
				return (event.isShiftPressed() ? 'E' : 'e');
			}
		case KeyEvent.KEYCODE_F:
			{
				return (event.isShiftPressed() ? 'F' : 'f');
			}
		case KeyEvent.KEYCODE_G:
			{
				return (event.isShiftPressed() ? 'G' : 'g');
			}
		case KeyEvent.KEYCODE_H:
			{
				return (event.isShiftPressed() ? 'H' : 'h');
			}
		case KeyEvent.KEYCODE_I:
			{
				return (event.isShiftPressed() ? 'I' : 'i');
			}
		case KeyEvent.KEYCODE_J:
			{
				return (event.isShiftPressed() ? 'J' : 'j');
			}
		case KeyEvent.KEYCODE_K:
			{
				return (event.isShiftPressed() ? 'K' : 'k');
			}
		case KeyEvent.KEYCODE_L:
			{
				return (event.isShiftPressed() ? 'L' : 'l');
			}
		case KeyEvent.KEYCODE_M:
			{
				return (event.isShiftPressed() ? 'M' : 'm');
			}
		case KeyEvent.KEYCODE_N:
			{
				return (event.isShiftPressed() ? 'N' : 'n');
			}
		case KeyEvent.KEYCODE_O:
			{
				return (event.isShiftPressed() ? 'O' : 'o');
			}
		case KeyEvent.KEYCODE_P:
			{
				return (event.isShiftPressed() ? 'P' : 'p');
			}
		case KeyEvent.KEYCODE_Q:
			{
				return (event.isShiftPressed() ? 'Q' : 'q');
			}
		case KeyEvent.KEYCODE_R:
			{
				return (event.isShiftPressed() ? 'R' : 'r');
			}
		case KeyEvent.KEYCODE_S:
			{
				return (event.isShiftPressed() ? 'S' : 's');
			}
		case KeyEvent.KEYCODE_T:
			{
				return (event.isShiftPressed() ? 'T' : 't');
			}
		case KeyEvent.KEYCODE_U:
			{
				return (event.isShiftPressed() ? 'U' : 'u');
			}
		case KeyEvent.KEYCODE_V:
			{
				return (event.isShiftPressed() ? 'V' : 'v');
			}
		case KeyEvent.KEYCODE_W:
			{
				return (event.isShiftPressed() ? 'W' : 'w');
			}
		case KeyEvent.KEYCODE_X:
			{
				return (event.isShiftPressed() ? 'X' : 'x');
			}
		case KeyEvent.KEYCODE_Y:
			{
				return (event.isShiftPressed() ? 'Y' : 'y');
			}
		case KeyEvent.KEYCODE_Z:
			{
				return (event.isShiftPressed() ? 'Z' : 'z');
			}
		case KeyEvent.KEYCODE_APOSTROPHE:
			{
				return ('\'');
			}
		case KeyEvent.KEYCODE_BACKSLASH:
			{
				return ('\\');
			}
		case KeyEvent.KEYCODE_COMMA:
			{
				return (',');
			}
		case KeyEvent.KEYCODE_EQUALS:
			{
				return ('=');
			}
		case KeyEvent.KEYCODE_GRAVE:
			{
				return ('`');
			}
		case KeyEvent.KEYCODE_LEFT_BRACKET:
			{
				return ('[');
			}
		case KeyEvent.KEYCODE_MINUS:
			{
				return ('-');
			}
		case KeyEvent.KEYCODE_PERIOD:
			{
				return ('.');
			}
		case KeyEvent.KEYCODE_RIGHT_BRACKET:
			{
				return (']');
			}
		case KeyEvent.KEYCODE_SEMICOLON:
			{
				return (';');
			}
		case KeyEvent.KEYCODE_SLASH:
			{
				return ('/');
			}
		case KeyEvent.KEYCODE_SPACE:
			{
				return (' ');
			}
		// Both keys map to '*'.
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_STAR:
			{
				return ('*');
			}
		case KeyEvent.KEYCODE_PLUS:
			{
				return ('+');
			}
		case KeyEvent.KEYCODE_AT:
			{
				return ('@');
			}
		case KeyEvent.KEYCODE_POUND:
			{
				return ('#');
			}
		case KeyEvent.KEYCODE_TAB:
			{
				return (9);
			}
		case KeyEvent.KEYCODE_MENU:
			{
				return (140);
			}
		case KeyEvent.KEYCODE_BACK:
			{
				return (12);
			}
		case KeyEvent.KEYCODE_DEL:
			{
				return (8);
			}
		case KeyEvent.KEYCODE_DPAD_CENTER:
			{
				return (11);
			}
		case KeyEvent.KEYCODE_ENTER:
			{
				return (19);
			}
		case KeyEvent.KEYCODE_CALL:
			{
				return (2);
			}
		case KeyEvent.KEYCODE_POWER:
			{
				return (1);
			}
		case KeyEvent.KEYCODE_VOLUME_UP:
			{
				return (17);
			}
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			{
				return (18);
			}
		case KeyEvent.KEYCODE_DPAD_DOWN:
			{
				return (5);
			}
		case KeyEvent.KEYCODE_DPAD_LEFT:
			{
				return (6);
			}
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			{
				return (7);
			}
		case KeyEvent.KEYCODE_DPAD_UP:
			{
				return (4);
			}
		}
		// Unmapped keys give 0, which onKeyDown and onKeyUp still forward.
		return (0);
	}
	
    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
		// Trackball events are consumed while downloading; afterwards false leaves them to the
		// framework.
		if (!ResDL.isResDLDone())
		{
			return true;
		}
        return false;
    }

	/**
	 * Claims or finds the pointer's tracker and reports a begin only if that pointer is not
	 * already down, so a repeated down for a live pointer is ignored; a null tracker (pool full)
	 * drops the touch.
	 */
	private void touchBegan(int x, int y, int pointerId)
	{
		TouchTracker tt = getTouchTracker(pointerId);
		if (tt != null &&
			tt.m_Mode != 1 && tt.m_Mode != 2)
		{
			tt.m_X = x;
			tt.m_Y = y;
			tt.m_Mode = 1;
			tt.m_MoveThreshold = TOUCH_MOVE_THRESHOLD;
			m_jni.TouchBegan(m_NativeHandle, x, y, pointerId, 1);
		}
	}
	
	/**
	 * Only a pointer that is down can end; its tracker is marked ended, reported and returned to
	 * the pool.
	 */
	private void touchEnded(int x, int y, int pointerId)
	{
		TouchTracker tt = getTouchTracker(pointerId);
		if (tt != null &&
			(tt.m_Mode == 1 || tt.m_Mode == 2))
		{
			tt.m_X = x;
			tt.m_Y = y;
			tt.m_Mode = 3;
			m_jni.TouchEnded(m_NativeHandle, x, y, pointerId, 0);
			removeTouchTracker(tt);
		}
	}
	
	/**
	 * Same as touchEnded but marks the tracker cancelled and reports a cancel.
	 */
	private void touchCancelled(int x, int y, int pointerId)
	{
		TouchTracker tt = getTouchTracker(pointerId);
		if (tt != null &&
			(tt.m_Mode == 1 || tt.m_Mode == 2))
		{
			tt.m_X = x;
			tt.m_Y = y;
			tt.m_Mode = 4;
			m_jni.TouchCancelled(m_NativeHandle, x, y, pointerId, 0);
			removeTouchTracker(tt);
		}
	}
	
	/**
	 * A move is reported only when x or y has changed by at least the tracker's threshold since
	 * the last report; after the first report the threshold drops to 1. Example with threshold 15
	 * from (100,200): (110,212) is ignored, (100,215) is reported and becomes the new anchor.
	 */
	private void touchMoved(int x, int y, int pointerId)
	{
		TouchTracker tt = getTouchTracker(pointerId);
		if (tt != null &&
			(tt.m_Mode == 1 || tt.m_Mode == 2))
		{
			int xDiff = tt.m_X - x;
			int yDiff = tt.m_Y - y;
			
			if (yDiff < 0)
				yDiff = -yDiff;

			if (xDiff < 0)
				xDiff = -xDiff;
			
			if (xDiff >= tt.m_MoveThreshold ||
				yDiff >= tt.m_MoveThreshold)
			{
				tt.m_X = x;
				tt.m_Y = y;
				tt.m_Mode = 2;
				tt.m_MoveThreshold = 1;
				m_jni.TouchMoved(m_NativeHandle, x, y, pointerId, 1);
			}
		}
	}
	
	/**
	 * Mode 0 is free, 1 began, 2 moved, 3 ended, 4 cancelled; m_Index is the tracker's current
	 * slot in m_aTouches, kept up to date by removeTouchTracker.
	 */
	private final class TouchTracker
	{
		public int m_PointerId;
		public int m_X;
		public int m_Y;
		public int m_Mode;
		public int m_MoveThreshold;
		public int m_Index;
		
		@Override
		public String toString()
		{
			String strMode;
			switch (m_Mode)
			{
			case 1:
				strMode = "BEGAN";
				break;
			case 2:
				strMode = "MOVED";
				break;
			case 3:
				strMode = "ENDED";
				break;
			case 4:
				strMode = "CANCELLED";
				break;
			default:
				strMode = "UNKNOWN";
				break;
			}
			return "pid=" + m_PointerId + " x=" + m_X + " y=" + m_Y + " m=" + strMode + " t=" + m_MoveThreshold;
		}
	};
	
	/**
	 * Active trackers occupy slots 0 to m_cTouches-1; the threshold is computed from the display
	 * size in iOnResDLDone.
	 */
	private TouchTracker []m_aTouches;
	private int m_cTouches;
	private int TOUCH_MOVE_THRESHOLD;
	
	
	/**
	 * Linear search of the active slots by pointer id; an unknown pointer claims slot m_cTouches
	 * in mode 0, and null is returned when all 10 slots are in use.
	 */
	private TouchTracker getTouchTracker(int pointerId)
	{
		TouchTracker tt = null;
		
		// existing touch
		for (int touchIdx = 0; touchIdx < m_cTouches; ++touchIdx)
		{
			if (m_aTouches[touchIdx].m_PointerId == pointerId)
			{
				return m_aTouches[touchIdx];
			}
		}
		
		// new touch
		if (m_cTouches < 10)
		{
			tt = m_aTouches[m_cTouches];
			m_cTouches++;
			tt.m_PointerId = pointerId;
			tt.m_Mode = 0;
		}
		
		
		return tt;
	}
	
	/**
	 * Swap-remove keeps active trackers packed at the front: with active slots 0, 1 and 2,
	 * removing slot 0 drops the count to 2, moves the tracker from slot 2 into slot 0 and parks
	 * the freed one in slot 2.
	 */
	private void removeTouchTracker(TouchTracker tt)
	{
		tt.m_PointerId = -1;
		tt.m_Mode = 0;
		
		m_cTouches--;
		if (tt.m_Index < m_cTouches)
		{
			TouchTracker last = m_aTouches[m_cTouches];

            m_aTouches[tt.m_Index] = last;
            last.m_Index = tt.m_Index;

            m_aTouches[m_cTouches] = tt;
            tt.m_Index = m_cTouches;
		}
	}

	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		if (!ResDL.isResDLDone())
		{
			return true;
		}
		
		// Masking with ACTION_MASK strips the pointer index bits, for example 0x0105 gives type 5
		// (ACTION_POINTER_DOWN) with pointer index 1.
		int action = event.getAction();
		int actionType = action & MotionEvent.ACTION_MASK ;
		if (m_bMultiTouchEnabled)
		{
			switch (actionType)
			{
			case MotionEvent.ACTION_DOWN:
				{
					// The pointer bits shifted down give the pointer index, which getPointerId
					// turns into the stable id used by the trackers.
					int actionIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >>  MotionEvent.ACTION_POINTER_ID_SHIFT;
					int pointerId = event.getPointerId(actionIndex);
					int x = (int)event.getX(actionIndex);
					int y = (int)event.getY(actionIndex);
					
					touchBegan(x, y, pointerId);
					
					return (true);
				}
			case MotionEvent.ACTION_UP:
				{
					int actionIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >>  MotionEvent.ACTION_POINTER_ID_SHIFT;
					int pointerId = event.getPointerId(actionIndex);
					int x = (int)event.getX(actionIndex);
					int y = (int)event.getY(actionIndex);
					
					touchEnded(x, y, pointerId);
					
					return (true);
				}
			case MotionEvent.ACTION_POINTER_DOWN:
				{
					int actionIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >>  MotionEvent.ACTION_POINTER_ID_SHIFT;
					int pointerId = event.getPointerId(actionIndex);
					int x = (int)event.getX(actionIndex);
					int y = (int)event.getY(actionIndex);
					
					touchBegan(x, y, pointerId);
					
					return (true);
				}
			case MotionEvent.ACTION_POINTER_UP:
				{
					int actionIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >>  MotionEvent.ACTION_POINTER_ID_SHIFT;
					int pointerId = event.getPointerId(actionIndex);
					int x = (int)event.getX(actionIndex);
					int y = (int)event.getY(actionIndex);
					
					touchEnded(x, y, pointerId);
					
					return (true);
				}
			case MotionEvent.ACTION_MOVE:
				{
					// Batched historical samples are replayed oldest first for every pointer
					// before the current positions, so the move threshold sees each intermediate
					// point.
					int historySize = event.getHistorySize();
					int pointerCount = event.getPointerCount();
					
					for (int histIdx = 0; histIdx < historySize; ++histIdx)
					{
						for (int pointerIdx = 0; pointerIdx < pointerCount; ++pointerIdx)
						{
							int pointerId = event.getPointerId(pointerIdx);
							int x = (int)event.getHistoricalX(pointerIdx, histIdx);
							int y = (int)event.getHistoricalY(pointerIdx, histIdx);
							touchMoved(x, y, pointerId);
						}
					}
					for (int pointerIdx = 0; pointerIdx < pointerCount; ++pointerIdx)
					{
						int pointerId = event.getPointerId(pointerIdx);
						int x = (int)event.getX(pointerIdx);
						int y = (int)event.getY(pointerIdx);
						touchMoved(x, y, pointerId);
					}
					return (true);
				}
			case MotionEvent.ACTION_CANCEL:
				{
					int actionIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >>  MotionEvent.ACTION_POINTER_ID_SHIFT;
					int pointerId = event.getPointerId(actionIndex);
					int x = (int)event.getX(actionIndex);
					int y = (int)event.getY(actionIndex);
					
					touchCancelled(x, y, pointerId);
					
					return (true);
				}
			}
		}
		else
		{
			if (m_SupportsTouch)
			{
				// Without multi-touch, coordinates come from the primary pointer; pointer down and
				// up fall through to return false.
				int actionIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >>  MotionEvent.ACTION_POINTER_ID_SHIFT;
				int pointerId = event.getPointerId(actionIndex);
				int x = (int)event.getX();
				int y = (int)event.getY();
				switch (actionType)
				{
				case MotionEvent.ACTION_DOWN:
					touchBegan(x, y, pointerId);
					return (true);
				case MotionEvent.ACTION_UP:
					touchEnded(x, y, pointerId);
					return (true);
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_UP:
					assert (false);
					break;
				case MotionEvent.ACTION_MOVE:
					touchMoved(x, y, pointerId);
					return (true);
				case MotionEvent.ACTION_CANCEL:
					touchCancelled(x, y, pointerId);
					return (true);
				}
			}			
		}
		return (false);
	}
	
	public void onSurfaceCreated()
	{
		m_jni.onSurfaceCreated(m_NativeHandle);
	}
	
	public void onSurfaceChanged(int width, int height)
	{
		m_jni.onSurfaceChanged(m_NativeHandle, width, height);
	}

	/**
	 * Time is narrowed to int before it goes to native code.
	 */
	public void onDrawFrame(long time, boolean repeat)
	{
		m_jni.onDrawFrame(m_NativeHandle, (int)time, repeat);
	}

	/**
	 * These SurfaceHolder callbacks come from the registration made in iOnResDLDone.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		m_jni.surfaceChanged(m_NativeHandle, format, width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		m_jni.surfaceCreated(m_NativeHandle);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		m_jni.surfaceDestroyed(m_NativeHandle);
	}

	/**
	 * With PCM mixing off, nothing is created and success is reported. Otherwise a streaming
	 * AudioTrack is set up to notify every bufferSizeInFrames frames and is primed with one buffer
	 * of zeros, since a new Java byte array starts zero-filled.
	 */
	@Override
	public boolean InitialiseSoundEngine(boolean usePCMMixing, int sampleRate, int channels, int bits, int bufferSizeInBytes, int bufferSizeInFrames)
	{
		boolean success = true;
		m_UsePCMMixing = usePCMMixing;
		if (m_UsePCMMixing)
		{
			assert (m_PCMMediaPlayer == null);
			int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
			// Unrecognised channel or bit counts keep the mono and 16-bit defaults when assertions
			// are off.
			switch (channels)
			{
			case 1:
				channelConfig = AudioFormat.CHANNEL_OUT_MONO;
				break;
			case 2:
				channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
				break;
			default:
				assert (false);
				break;
			}
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			switch (bits)
			{
			case 8:
				audioFormat = AudioFormat.ENCODING_PCM_8BIT;
				break;
			case 16:
				audioFormat = AudioFormat.ENCODING_PCM_16BIT;
				break;
			default:
				assert (false);
				break;
			}
			assert (sampleRate > 0);
			assert (channels == 1 || channels == 2);
			assert (bits == 8 || bits == 16);
			assert (bufferSizeInBytes > 0);
			assert (bufferSizeInFrames > 0);
			m_PCMMediaPlayer = new AudioTrack(AudioManager.STREAM_MUSIC,
					sampleRate, channelConfig, audioFormat, bufferSizeInBytes,
					AudioTrack.MODE_STREAM);
			if (m_PCMMediaPlayer != null)
			{
				m_PCMMediaPlayer.setPlaybackPositionUpdateListener(this);
				m_PCMMediaPlayer.setPositionNotificationPeriod(bufferSizeInFrames);
				m_PCMBuffer = new byte[bufferSizeInBytes];
				m_PCMBufferSizeInBytes = bufferSizeInBytes;
				m_PCMBufferSizeInFrames = bufferSizeInFrames;
				m_PCMBufferOffset = 0;
				m_PCMMediaPlayer.write(m_PCMBuffer, 0, m_PCMBufferSizeInBytes);
			}
			else
			{
				success = false;
			}
		}
		return (success);
	}
	
	@Override
	public void DestroySoundEngine()
	{
		// Clears the listener before stopping, so no position callback touches the fields while
		// they are released.
		if (m_UsePCMMixing)
		{
			if (null != m_PCMMediaPlayer)
			{
				m_PCMMediaPlayer.setPlaybackPositionUpdateListener(null);
				m_PCMMediaPlayer.stop();
				m_PCMMediaPlayer.release();
				m_PCMMediaPlayer = null;
				m_PCMBuffer = null;
				m_PCMBufferSizeInBytes = 0;
				m_PCMBufferOffset = 0;
			}
			assert (m_PCMMediaPlayer == null);
			assert (m_PCMBuffer == null);
		}
	}

	/**
	 * Tracks partial writes: if the AudioTrack accepted fewer bytes than the buffer holds, the
	 * rest is written first, and only a full buffer is refilled from native code and written
	 * again. The marker is then set to three quarters of the buffer's frame count, for example
	 * 1024 frames gives 768.
	 */
	@Override
	public void onMarkerReached(AudioTrack track)
	{
		if (m_PCMBufferOffset < m_PCMBufferSizeInBytes)
		{
			m_PCMBufferOffset += m_PCMMediaPlayer.write(m_PCMBuffer, m_PCMBufferOffset, m_PCMBufferSizeInBytes - m_PCMBufferOffset);
			if (m_PCMBufferOffset >= m_PCMBufferSizeInBytes)
			{
				m_jni.feedPCMMediaPlayer(m_NativeHandle, m_PCMBuffer, m_PCMBufferSizeInBytes);
				m_PCMBufferOffset = m_PCMMediaPlayer.write(m_PCMBuffer, 0, m_PCMBufferSizeInBytes);
			}
		}
		else
		{
			m_jni.feedPCMMediaPlayer(m_NativeHandle, m_PCMBuffer, m_PCMBufferSizeInBytes);
			m_PCMBufferOffset = m_PCMMediaPlayer.write(m_PCMBuffer, 0, m_PCMBufferSizeInBytes);
		}
		m_PCMMediaPlayer.setNotificationMarkerPosition(m_PCMBufferSizeInFrames * 3 / 4);
	}
	
	/**
	 * Each period native code fills the whole buffer, which is written from its start; the write
	 * count is not tracked here.
	 */
	@Override
	public void onPeriodicNotification(AudioTrack track)
	{
		m_jni.feedPCMMediaPlayer(m_NativeHandle, m_PCMBuffer, m_PCMBufferSizeInBytes);
		m_PCMMediaPlayer.write(m_PCMBuffer, 0, m_PCMBufferSizeInBytes);
	}
	
	/**
	 * False when PCM mixing is off or no track exists.
	 */
	@Override
	public boolean StartAudioStream()
	{
		boolean started = false;
		if (m_UsePCMMixing && m_PCMMediaPlayer != null)
		{
			m_PCMMediaPlayer.play();
			started = true;
		}
		return (started);
	}
	
	@Override
	public void StopAudioStream()
	{
		if (m_UsePCMMixing && m_PCMMediaPlayer != null)
		{
			// Pause rather than stop, so StartAudioStream can resume the same track with play.
			m_PCMMediaPlayer.pause();
		}
	}

	@Override
	public void EnableMultipleTouch(boolean enable)
	{
		m_bMultiTouchEnabled = enable;
	}
		
	@Override
    public void onAccuracyChanged(Sensor sensor,
                                  int accuracy)
    {
	}

	@Override
    public void onSensorChanged(SensorEvent event)
    {
		if (ResDL.isResDLDone())
		{
			switch (event.sensor.getType())
			{
			case Sensor.TYPE_ACCELEROMETER:
				{
					// Values are normalised by the sensor's range, with standard gravity as the
					// divisor when the range is not positive; x and z are negated. Example: range
					// 19.6 and values (9.8, 0, -9.8) give (-0.5, 0, 0.5).
					float maxRange = event.sensor.getMaximumRange();
					final float SENSORMANAGER_STANDARD_GRAVITY = 9.80665f;
					if (maxRange <= 0)
					{
						maxRange = SENSORMANAGER_STANDARD_GRAVITY;
					}
					float x = -event.values[0] / maxRange;
					float y = event.values[1] / maxRange;
					float z = -event.values[2] / maxRange;
					m_jni.pushAccelerometerValues(m_NativeHandle, x, y, z);
				}
				break;
			}
		}
    }

	/**
	 * Passes the event token, file name and all storage paths to the movie activity; the temp and
	 * cache paths are hidden names appended to the internal path, which already ends with a
	 * separator. Always reports success.
	 */
	@Override
	public boolean StartMovieActivity(String filename, long event)
	{
		Intent movieActivityIntent = new Intent(this, GluMovieActivity.class);
		movieActivityIntent.putExtra("com.nordanix.platform.android.Event", event);
		movieActivityIntent.putExtra("com.nordanix.platform.android.Filename", filename);
		movieActivityIntent.putExtra("com.nordanix.platform.android.InternalPath", m_InternalPath);
		movieActivityIntent.putExtra("com.nordanix.platform.android.ExternalPath", m_ExternalPath);
		movieActivityIntent.putExtra("com.nordanix.platform.android.InternalAPKPath", m_InternalAPKPath);
		movieActivityIntent.putExtra("com.nordanix.platform.android.TempPath", m_InternalPath + ".temp");
		movieActivityIntent.putExtra("com.nordanix.platform.android.CachePath", m_InternalPath + ".cache");
		startActivity(movieActivityIntent);
		return (true);
	}
	
	/**
	 * Builds a prepared MediaPlayer from a file path, whose completion reports the data token back
	 * to native code. The stream is closed right after setDataSource. Checked failures and the
	 * listed runtime exceptions release the player and return null, while other runtime exceptions
	 * and errors release it and are rethrown.
	 */
	@Override
	public MediaPlayer InitialiseSoundEvent(String filename, long data)
	{
		MediaPlayer mp = null;
		try
		{
			FileInputStream fis = new FileInputStream(filename);
			try
			{
				mp = new MediaPlayer();
				mp.setDataSource(fis.getFD());
			}
			finally
			{
				fis.close();
			}
			final long dataFinal = data;
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						m_jni.SoundEventCompleted(m_NativeHandle, dataFinal);
					}
				});
			mp.prepare();
		}
	    catch (IllegalStateException e)
	    {
			if (mp != null)
			{
				mp.release();
			}
			return (null);
	    }
	    catch (IOException e)
	    {
			if (mp != null)
			{
				mp.release();
			}
			return (null);
	    }
	    catch (IllegalArgumentException e)
	    {
			if (mp != null)
			{
				mp.release();
			}
			return (null);
		}
	    catch (RuntimeException e)
	    {
			if (mp != null)
			{
				mp.release();
			}
			throw e;
	    }
	    catch (Error e)
	    {
			if (mp != null)
			{
				mp.release();
			}
			throw e;
	    }

		return (mp);
	}

	@Override
	public void SetVolume(byte volume)
	{
		// Maps the 0 to 10 scale onto the stream's range with integer division, for example
		// maximum 15 and volume 7 give 105/10 = 10; the system volume UI is shown only when the
		// level changes.
		assert (volume >= 0 && volume <= 10);
		AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		if (null != audio)
		{
			int max_volume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int new_volume = max_volume * volume / 10;
			int old_volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (new_volume != old_volume)
			{
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, new_volume, AudioManager.FLAG_SHOW_UI);
			}
		}
	}

	@Override
	public int GetAndroidMinBufferSize(int sampleRate, int channels, int bits)
	{
		// Defaults are stereo and 16-bit for unexpected values; an ERROR result from
		// getMinBufferSize is reported as 0.
		int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		switch (channels)
		{
		case 1:
			channelConfig = AudioFormat.CHANNEL_OUT_MONO;
			break;
		case 2:
			channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
			break;
		default:
			assert (false);
			break;
		}
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		switch (bits)
		{
		case 8:
			audioFormat = AudioFormat.ENCODING_PCM_8BIT;
			break;
		case 16:
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			break;
		default:
			assert (false);
			break;
		}
		int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
				channelConfig, audioFormat);
		if (AudioTrack.ERROR == minBufferSize)
		{
			minBufferSize = 0;
		}
		return (minBufferSize);
	}
	
	@Override
	public boolean InitialiseVibrationEngine()
	{
		// Must be called before PlayVibration and StopVibration do anything; both return true even
		// when no vibrator was obtained.
		assert (m_Vibrator == null);
		m_Vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		return (m_Vibrator != null);
	}
	
	@Override
	public void DestroyVibrationEngine()
	{
		if (m_Vibrator != null)
		{
			m_Vibrator.cancel();
			m_Vibrator = null;
		}
	}
	
	@Override
	public boolean PlayVibration(long duration)
	{
		if (m_Vibrator != null)
		{
			m_Vibrator.vibrate(duration);
		}
		return (true);
	}
	
	@Override
	public boolean StopVibration()
	{
		if (m_Vibrator != null)
		{
			m_Vibrator.cancel();
		}
		return (true);
	}
	
	/**
	 * Must come before StartAutoRotation, which turns these masks into the valid-orientation
	 * flags.
	 */
	@Override
	public void SetAutoRotationValues(long orientation0, long orientation90, long orientation180, long orientation270)
	{
		m_Orientation0 = orientation0;
		m_Orientation90 = orientation90;
		m_Orientation180 = orientation180;
		m_Orientation270 = orientation270;
	}

	/**
	 * Creates the orientation listener once and fails, leaving none, if the device cannot detect
	 * orientation; the valid flags are recomputed on every call, so calling again changes the
	 * allowed set of a running listener.
	 */
	@Override
	public boolean StartAutoRotation(long allowedOrientations)
	{
		boolean success = true;
		if (m_oel == null)
		{
			m_oel = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
				{
					@Override
					public void onOrientationChanged(int orientation)
					{
						// Angles within 10 degrees of 0, 90, 180 or 270 select portrait, reverse
						// landscape, reverse portrait or landscape when that slot is valid; angles
						// in between keep the current orientation. Example: 85 degrees with slot 1
						// valid requests reverse landscape once.
						if (-1 != orientation)
						{
							int newOrientation = m_CurrentOrientation;
							if (m_ValidOrientations[0] && (orientation >= 350 || orientation < 10))
							{
								newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
							}
							if (m_ValidOrientations[1] && orientation >= 80 && orientation < 100)
							{
								newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
							}
							if (m_ValidOrientations[2] && orientation >= 170 && orientation < 190)
							{
								newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
							}
							if (m_ValidOrientations[3] && orientation >= 260 && orientation < 280)
							{
								newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
							}
							if (newOrientation != m_CurrentOrientation)
							{
								m_CurrentOrientation = newOrientation;
								setRequestedOrientation(newOrientation);
							}
						}
					}
				};
			if (m_oel.canDetectOrientation())
			{
				// Seeded with the current request so the listener does not request the same
				// orientation again.
				m_CurrentOrientation = getRequestedOrientation();
				m_oel.enable();
		    }
			else
			{
				m_oel = null;
				success = false;
			}
		}
		
		// An orientation is valid when all of its mask bits are in the allowed mask, for example
		// allowed 5 accepts mask 1 (1&5 = 1) but rejects mask 2 (2&5 = 0).
		m_ValidOrientations[0] = (m_Orientation0 == (m_Orientation0 & allowedOrientations));
		m_ValidOrientations[1] = (m_Orientation90 == (m_Orientation90 & allowedOrientations));
		m_ValidOrientations[2] = (m_Orientation180 == (m_Orientation180 & allowedOrientations));
		m_ValidOrientations[3] = (m_Orientation270 == (m_Orientation270 & allowedOrientations));
		
		return (success);
	}

	@Override
	public void StopAutoRotation()
	{
		if (m_oel != null)
		{
			m_oel.disable();
			m_oel = null;
		}
	}

	@Override
	public void SetTickRate(int tickRateMS)
	{
		m_TickRateMS = tickRateMS;
		// The view is notified only once it exists, which is after iOnResDLDone.
		if (m_MainView != null)
		{
			m_MainView.TickRateChanged();
		}
	}

	public int GetTickRate()
	{
		return (m_TickRateMS);
	}

	public Handler getHandler()
	{
		return (m_Handler);
	}

	@Override
	public void FinishApp()
	{
		// Posts to m_Terminator so finish runs on the thread whose looper the handler was bound to
		// when the activity was constructed.
		m_Terminator.sendEmptyMessage(1);
	}
	
	/**
	 * Message 1 finishes the activity and message 2 initializes GluOpenFeint.instance; any other
	 * value trips the assertion.
	 */
	public Handler m_Terminator = new Handler() {
		@Override
		public final void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				finish();
				break;
				
			case 2:
				GluOpenFeint.instance.initialize();
				break;
				
			default:
				assert (false);
			}
		}
	};
	
	@Override
	public boolean LaunchURL(String url)
	{
		// FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task; always reports success.
		Uri uri = Uri.parse(url);
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
		viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(viewIntent);
		return (true);
	}

	/**
	 * Blocks the caller until the user presses OK: a helper thread posts the dialog request to
	 * m_SMBHandler and waits on its runner, and the caller joins that thread. Interruptions end
	 * the wait early without a report.
	 */
	@Override
	public void SystemMessageBox(String title, String text)
	{
		SystemMessageBoxRunner runner = new SystemMessageBoxRunner(title, text);
		Thread thread = new Thread(runner, "SystemMessageBoxThread");
		thread.start();
        try
		{
            thread.join();
		} catch (InterruptedException e) { }
	}//SystemMessageBox

	/**
	 * Carries the dialog's title, text, context and the runner to release, from the helper thread
	 * to m_SMBHandler.
	 */
	final private class SystemMessageBoxMessage {
		final String m_Title;
		final String m_Text;
		final Context m_Context;
		final SystemMessageBoxRunner m_Runner;

		SystemMessageBoxMessage(
				String title,
				String text,
				Context context,
				SystemMessageBoxRunner runner) {
			m_Title = title;
			m_Text = text;
			m_Context = context;
			m_Runner = runner;
		}
	}

	final class SystemMessageBoxRunner extends Runner implements Runnable
	{
        // Initialise. The title and text will be displayed and
        // when markAsDone() is invoked (from the click handler of
        // the message box button), the thread that called run()
        // will be allowed to continue again.
        SystemMessageBoxRunner(String title, String text)
		{
            m_Title = title;
            m_Text = text;
        }

        // This will block until the message box is done dealing
        // with the display of the message box. The title and text
        // are passed from the constructor.
		@Override
        public final void run()
		{
    		displaySystemMessageBox(m_Title, m_Text, this);
            // block, waiting for the message box... this method blocks
            // until after the user has clicked close on the message box.
            waitTillDone();
        }

        String m_Title;
        String m_Text;
	}

	/**
	 * Monitor shared between the waiting helper thread and the dialog's click handler;
	 * waitTillDone and markAsDone synchronize on the same runner object.
	 */
	class Runner
	{
	    synchronized final void markAsDone()
	    {
	        notify();
	    }//markAsDone

	    synchronized final void waitTillDone()
	    {
	        try
	        {
	            wait();
	        } catch (InterruptedException e) { }
	    }
	}
	
    // Used to display a system message box.
    final void displaySystemMessageBox(String title, String text, final SystemMessageBoxRunner runner)
    {
    	// What value 0 selects the dialog case in m_SMBHandler.
    	SystemMessageBoxMessage smbMessage = new SystemMessageBoxMessage(title, text, this, runner);
		Message smbmsg = m_SMBHandler.obtainMessage(0, smbMessage);
		m_SMBHandler.sendMessage(smbmsg);
    }

	/**
	 * The dialog cannot be cancelled, so its only exit is the OK button, which calls markAsDone
	 * and releases the waiting helper thread.
	 */
	public Handler m_SMBHandler = new Handler()
	{
		@Override
		public final void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				{
					final SystemMessageBoxMessage smbMessage = (SystemMessageBoxMessage)msg.obj;
					AlertDialog.Builder builder = new AlertDialog.Builder(smbMessage.m_Context);
					builder.setTitle(smbMessage.m_Title);
					builder.setMessage(smbMessage.m_Text);
					builder.setCancelable(false);
					builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									smbMessage.m_Runner.markAsDone();
								}
							});
					builder.show();
				}
				break;
			}
		}
	};

	/**
	 * Tells the notification service the app state; the resume step sends 1 and onPause sends 2.
	 */
	private void setState(int state)
	{
		Intent stateIntent = new Intent(this, GluNotificationService.class);
		stateIntent.setAction("com.nordanix.platform.android.APP_STATE");
		stateIntent.putExtra("com.nordanix.platform.andoird.APP_STATE_STATE", state);
		startService(stateIntent);
	}
	
	@Override
	public void AddLocalNotification(long when, long badge, String title, String message)
	{
		Intent notificationIntent = new Intent(this, GluNotificationService.class);
		notificationIntent.setAction("com.nordanix.platform.android.ADD_NOTIFICATION");
		// The time and badge are narrowed from long to int before being sent to the service.
		notificationIntent.putExtra("com.nordanix.platform.android.NOTIFICATION_WHEN", (int)when);
		notificationIntent.putExtra("com.nordanix.platform.android.NOTIFICATION_TITLE", title);
		notificationIntent.putExtra("com.nordanix.platform.android.NOTIFICATION_MESSAGE", message);
		notificationIntent.putExtra("com.nordanix.platform.android.NOTIFICATION_BADGE", (int)badge);
		startService(notificationIntent);
	}
	
	@Override
	public void StartLocalNotificationService()
	{
		// Sent as a broadcast to GluBroadcastHandler rather than as a service request.
		Intent alarmReceiverIntent = new Intent(this, GluBroadcastHandler.class);
		alarmReceiverIntent.setAction("com.nordanix.platform.android.ENABLE_NOTIFICATIONS");
		alarmReceiverIntent.putExtra("com.nordanix.platform.android.ENABLE_NOTIFICATIONS_ENABLE", true);
		sendBroadcast(alarmReceiverIntent);
	}
	
	@Override
	public void CancelAllLocalNotifications()
	{
		Intent notificationIntent = new Intent(this, GluNotificationService.class);
		notificationIntent.setAction("com.nordanix.platform.android.REMOVE_ALL_NOTIFICATIONS");
		startService(notificationIntent);
	}
	
	@Override
	public void EnablePushNotifications(boolean enable)
	{
		Intent notificationIntent = new Intent(this, GluNotificationService.class);
		notificationIntent.setAction("com.nordanix.platform.android.ENABLE_PUSH_NOTIFICATIONS");
		notificationIntent.putExtra("com.nordanix.platform.android.ENABLE_NOTIFICATIONS_ENABLE", enable);
		startService(notificationIntent);
	}
	
	/**
	 * Called from the resume step each time native code resumes, asking the service to process
	 * pending push notifications.
	 */
	public void HandlePushNotifications()
	{
		Intent notificationIntent = new Intent(this, GluNotificationService.class);
		notificationIntent.setAction("com.nordanix.platform.android.HANDLE_PUSH_NOTIFICATIONS");
		startService(notificationIntent);
	}
}
