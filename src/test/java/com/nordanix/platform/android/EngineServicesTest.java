/*
 * Starts the game with a touchscreen and checks what GluPlatformActivity sends to the engine, read
 * from the recorded Engine.calls entries, and what its engine-facing methods do to Android
 * services under Robolectric. Touch and key events go straight into the activity's handlers,
 * sensor readings into onSensorChanged or the sensor manager's listeners, and the main looper is
 * idled or run for a set time wherever work is posted. Each test begins with startWithTouchscreen,
 * which drops the calls made while starting.
 */
package com.nordanix.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.nordanix.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the engine gets from and asks of GluPlatformActivity once the game runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineServicesTest
{
	private static GluPlatformActivity startWithTouchscreen() throws Exception
	{
		// The feature is set before the game starts, so the activity sees it while starting.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		GluPlatformActivity activity = Runs.startGame();
		// Startup calls are dropped so each test counts only what it causes.
		Engine.calls.clear();
		return activity;
	}

	/** A touch event with the given pointers down, each at (100 + 50 * id + dx, 200). */
	private static MotionEvent touch(int action, int index, int dx, int... ids)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 100 + 50 * ids[i] + dx;
			coords[i].y = 200;
		}
		// The pointer index goes into the action's index bits, as in ACTION_POINTER_DOWN at index
		// 5; one pointer per id, with no meta or button state and a precision of 1.
		return MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static KeyEvent key(int keyCode, int meta)
	{
		// Always ACTION_DOWN, even when handed to onKeyUp; only key code and meta state vary.
		return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta);
	}

	@Test
	public void touchesKeysAndTheAccelerometerReachTheEngine() throws Exception
	{
		GluPlatformActivity activity = startWithTouchscreen();
		// Pointer 0 goes down at x 100; each engine call reads 1, x, y, pointer id, then 1 while
		// the touch lasts and 0 at its end.
		activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0, 0));
		activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 9, 0)); // under the 10-pixel threshold
		// At dx 10 the move reaches the threshold and is sent as x 110.
		activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 10, 0));
		activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 0)); // threshold is 1 once moving
		activity.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 11, 0));
		activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0, 0));
		activity.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 0, 0));
		assertEquals("[TouchBegan [1, 100, 200, 0, 1], TouchBegan [1, 100, 200, 0, 1]]", Engine.calls("TouchBegan").toString());
		assertEquals("[TouchMoved [1, 110, 200, 0, 1], TouchMoved [1, 111, 200, 0, 1]]", Engine.calls("TouchMoved").toString());
		assertEquals("[TouchEnded [1, 111, 200, 0, 0]]", Engine.calls("TouchEnded").toString());
		assertEquals("[TouchCancelled [1, 100, 200, 0, 0]]", Engine.calls("TouchCancelled").toString());

		// Shift+A down gives 65 and a plain A up gives 97, the upper and lower case character
		// codes; 7 gives 55; F1 arrives as 0.
		activity.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON));
		activity.onKeyUp(KeyEvent.KEYCODE_A, key(KeyEvent.KEYCODE_A, 0));
		activity.onKeyDown(KeyEvent.KEYCODE_7, key(KeyEvent.KEYCODE_7, 0));
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.KEYCODE_DPAD_UP, 0));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.KEYCODE_BACK, 0));
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, key(KeyEvent.KEYCODE_MENU, 0));
		activity.onKeyDown(KeyEvent.KEYCODE_F1, key(KeyEvent.KEYCODE_F1, 0));
		assertEquals("[onKeyDown [1, 65], onKeyDown [1, 55], onKeyDown [1, 4], onKeyDown [1, 12], onKeyDown [1, 140], onKeyDown [1, 0]]",
			Engine.calls("onKeyDown").toString());
		assertEquals("[onKeyUp [1, 97]]", Engine.calls("onKeyUp").toString());

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// Volume down lowers the music stream from 5 to 4, and volume up at the maximum leaves it
		// there; neither reaches the engine, as the onKeyDown count stays 6.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, key(KeyEvent.KEYCODE_VOLUME_DOWN, 0));
		activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, key(KeyEvent.KEYCODE_VOLUME_DOWN, 0));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.KEYCODE_VOLUME_UP, 0));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(6, Engine.calls("onKeyDown").size());

		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Before a range is set, one g maps to 1: x 9.80665 gives -1.0, y of half a g gives 0.5, z
		// -9.80665 gives 1.0, so x and z change sign.
		activity.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{ 9.80665f, 4.903325f, -9.80665f }).build());
		shadowOf(accelerometer).setMaximumRange(2 * 9.80665f); // a 2 g sensor: every axis by its range
		// With a 2 g range the same g gives a half: x -0.5, y 0.5, z 0.5.
		activity.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{ 9.80665f, 9.80665f, -9.80665f }).build());
		assertEquals("[pushAccelerometerValues [1, -1.0, 0.5, 1.0], pushAccelerometerValues [1, -0.5, 0.5, 0.5]]",
			Engine.calls("pushAccelerometerValues").toString());
	}

	@Test
	public void multiTouchKeepsTenPointersAndRefillsAFreedSlot() throws Exception
	{
		GluPlatformActivity activity = startWithTouchscreen();
		activity.EnableMultipleTouch(true);
		List<Integer> down = new ArrayList<Integer>();
		for (int id = 0; id <= 10; id++)
		{
			down.add(id);
			// Ids 0 to 10 go down one at a time, the first as ACTION_DOWN and the rest as
			// ACTION_POINTER_DOWN at an index equal to the id.
			activity.onTouchEvent(touch(id == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, id, 0, ids(down)));
		}
		assertEquals(10, Engine.calls("TouchBegan").size()); // the eleventh finds no slot

		down.remove(Integer.valueOf(10));
		// Index 5 in the list 0 to 9 is id 5, released at x 100 + 50 * 5 = 350.
		activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 5, 0, ids(down)));
		assertEquals("[TouchEnded [1, 350, 200, 5, 0]]", Engine.calls("TouchEnded").toString());
		down.remove(Integer.valueOf(5));
		down.add(10);
		// Id 10 sits at index 9 once id 5 has left; it takes the freed slot and is the eleventh
		// TouchBegan, at x 100 + 50 * 10 = 600.
		activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 9, 0, ids(down)));
		assertEquals("TouchBegan [1, 600, 200, 10, 1]", Engine.calls("TouchBegan").get(10));

		// All ten pointers move 20 pixels, past the first-move threshold, so each sends one
		// TouchMoved; id 9 lands at 100 + 450 + 20 = 570.
		activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 20, ids(down)));
		assertEquals(10, Engine.calls("TouchMoved").size());
		assertTrue(Engine.calls("TouchMoved").contains("TouchMoved [1, 570, 200, 9, 1]"));
	}

	private static int[] ids(List<Integer> list)
	{
		int[] ids = new int[list.size()];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = list.get(i);
		}
		return ids;
	}

	@Test
	public void assetsScreenAndSystemServices() throws Exception
	{
		GluPlatformActivity activity = startWithTouchscreen();
		// Each root entry is its file name and length, and that length must equal the one the
		// asset's own descriptor reports.
		assertTrue(activity.EnumInit("", false));
		List<String> files = new ArrayList<String>();
		for (EnumResult next = activity.EnumNext(); next != null; next = activity.EnumNext())
		{
			files.add(next.m_Filename + " " + next.m_Length);
		}
		assertTrue(files.toString(), files.contains("resdl.properties " + activity.getAssets().openFd("resdl.properties").getLength()));
		// The second mode over the same root gives no name and length pair that the first listing
		// gave.
		assertTrue(activity.EnumInit("", true));
		for (EnumResult next = activity.EnumNext(); next != null; next = activity.EnumNext())
		{
			assertFalse(next.m_Filename, files.contains(next.m_Filename + " " + next.m_Length));
		}
		assertNotNull(activity.OpenAPKFile("resdl.properties"));
		// A missing asset gives null rather than an exception.
		assertNull(activity.OpenAPKFile("missing.dat"));

		assertTrue(activity.SetDeviceOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.GetDeviceOrientation());
		assertTrue(activity.GetDeviceAvailableMemory() >= 0);

		assertTrue(activity.LaunchURL("http://127.0.0.1/news"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/news", view.getDataString());

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(landscape);
		// The same landscape configuration twice gives one onOrientationChanged, so an unchanged
		// orientation is not reported again.
		activity.onConfigurationChanged(landscape);
		activity.onLowMemory();
		assertEquals(1, Engine.calls("onOrientationChanged").size());
		assertEquals(1, Engine.calls("onLowMemory").size());

		// SystemMessageBox blocks its caller until the dialog is dismissed, so it runs on a thread
		// of its own while Runs.framesUntil drives frames until the dialog shows.
		Thread engine = new Thread(() -> activity.SystemMessageBox("Saved", "Your game was saved."));
		engine.start();
		Runs.framesUntil(activity, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		engine.join(300);
		assertTrue(engine.isAlive()); // waits for OK
		// After 300 ms the thread is still waiting; pressing the neutral button and idling the
		// looper lets it return within 5 seconds.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		engine.join(5000);
		assertFalse(engine.isAlive());

		activity.FinishApp();
		// Finishing is checked only after the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void assetFoldersBelowTheRootListTheirFilesAndOnlyPresentFoldersExist() throws Exception
	{
		GluPlatformActivity activity = startWithTouchscreen();
		assertTrue(activity.EnumInit("images", false)); // a folder the host's framework assets hold
		List<String> files = new ArrayList<String>();
		for (EnumResult next = activity.EnumNext(); next != null; next = activity.EnumNext())
		{
			files.add(next.m_Filename + " " + next.m_Length);
		}
		assertTrue(files.toString(), files.contains("clock_font.png " + activity.getAssets().openFd("images/clock_font.png").getLength()));
		// The listing holds exactly as many entries as AssetManager.list gives for the folder.
		assertEquals(activity.getAssets().list("images").length, files.size());
		// A trailing slash is accepted; this mode finds nothing there, so EnumNext gives null at
		// once.
		assertTrue(activity.EnumInit("images/", true));
		assertNull(activity.EnumNext());
		assertTrue(activity.APKExistsDir("images"));
		assertFalse(activity.APKExistsDir("no_such_folder"));
	}

	@Test
	public void mainViewReportsItsSurfaceAndDrawsAtTheTickRate() throws Exception
	{
		GluPlatformActivity activity = startWithTouchscreen();
		// The SurfaceView is the first child of the first child of the content view.
		SurfaceView view = (SurfaceView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		SurfaceHolder holder = view.getHolder();
		// Each callback registered on the view's shadow holder is fired with format 1 and a 320 by
		// 470 surface, as the system would.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 1, 320, 470);
		}
		assertEquals("[onSurfaceCreated [1]]", Engine.calls("onSurfaceCreated").toString());
		assertEquals("[onSurfaceChanged [1, 320, 470]]", Engine.calls("onSurfaceChanged").toString());
		assertEquals("[surfaceChanged [1, 1, 320, 470]]", Engine.calls("surfaceChanged").toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0, Engine.calls("onDrawFrame").size()); // no rate set yet
		activity.SetTickRate(50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// At 50 ms a tick, 200 ms gives four frames: the first reports 0 elapsed and false, the
		// next three 50 and true.
		assertEquals("[onDrawFrame [1, 0, false], onDrawFrame [1, 50, true], onDrawFrame [1, 50, true], onDrawFrame [1, 50, true]]",
			Engine.calls("onDrawFrame").toString());
		activity.SetTickRate(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// At 100 ms a tick the next 200 ms add two frames, 4 + 2 = 6.
		assertEquals(6, Engine.calls("onDrawFrame").size());

		Runs.controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Once paused, 500 ms adds no frame.
		assertEquals(6, Engine.calls("onDrawFrame").size());
	}

	@Test
	public void autoRotationFollowsTheAllowedAngles() throws Exception
	{
		GluPlatformActivity activity = startWithTouchscreen();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// Four angle values are registered, then auto rotation starts with the mask 1 | 2 | 8,
		// which leaves out 4.
		activity.SetAutoRotationValues(1, 2, 4, 8);
		assertTrue(activity.StartAutoRotation(1 | 2 | 8)); // not upside down
		float g = SensorManager.STANDARD_GRAVITY;
		float[][] tilts = { { -g, 0, 0 }, { 0, -g, 0 }, { g, 0, 0 }, { 0, g, 0 } }; // 90, 180, 270, 0 degrees
		int[] expected = { ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT };
		for (int i = 0; i < tilts.length; i++)
		{
			// Each tilt is sent five times before the requested orientation is read.
			for (int repeat = 0; repeat < 5; repeat++)
			{
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, tilts[i]).build(), accelerometer);
			}
			// The 180 degree tilt is outside the mask, so the orientation stays at the reverse
			// landscape the 90 degree tilt set.
			assertEquals("tilt " + i, expected[i], activity.getRequestedOrientation());
		}
		activity.StopAutoRotation();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, tilts[0]).build(), accelerometer);
		// After StopAutoRotation a 90 degree tilt changes nothing and the last requested
		// orientation, portrait, stays.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void soundAndVibration() throws Exception
	{
		GluPlatformActivity activity = startWithTouchscreen();
		assertTrue(activity.InitialiseSoundEngine(true, 22050, 2, 16, 4096, 1024));
		assertTrue(activity.StartAudioStream());
		activity.onPeriodicNotification(null);
		activity.onMarkerReached(null);
		activity.onMarkerReached(null);
		// One periodic notification and two marker callbacks give three feeds, the first asking
		// for 4096, the fifth argument to InitialiseSoundEngine.
		assertEquals(3, Engine.calls("feedPCMMediaPlayer").size());
		assertEquals("feedPCMMediaPlayer [1, 4096]", Engine.calls("feedPCMMediaPlayer").get(0));
		activity.StopAudioStream();
		activity.DestroySoundEngine();
		// Once the engine is destroyed, the stream cannot start again.
		assertFalse(activity.StartAudioStream());
		assertTrue(activity.GetAndroidMinBufferSize(22050, 2, 16) >= 0);

		File sound = Runs.write("shot.ogg", new byte[64]);
		// Every media source reports a 100 ms duration and no preparation delay, so 200 ms of
		// looper time runs past its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		MediaPlayer player = activity.InitialiseSoundEvent(sound.getPath(), 42);
		assertNull(activity.InitialiseSoundEvent(sound.getPath() + ".missing", 43));
		player.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The completion reaches the engine with the id given to InitialiseSoundEvent, 42.
		assertEquals("[SoundEventCompleted [1, 42]]", Engine.calls("SoundEventCompleted").toString());

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		activity.SetVolume((byte) 5);
		// Level 5 of 10 scales the stream's maximum by integer division: a maximum of 15 gives 75
		// / 10 = 7.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 5 / 10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		assertTrue(activity.InitialiseVibrationEngine());
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		activity.PlayVibration(250);
		assertTrue(shadowOf(vibrator).isVibrating());
		// The vibrator runs for the 250 ms asked.
		assertEquals(250, shadowOf(vibrator).getMilliseconds());
		activity.StopVibration();
		assertFalse(shadowOf(vibrator).isVibrating());
		activity.DestroyVibrationEngine();
	}
}
