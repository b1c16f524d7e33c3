/*
 * Robolectric tests that start the game through Runs.startGame, then exercise local alarms, push
 * messages and the movie activity by doing the system's part by hand. Intents the activity started
 * are handed to GluNotificationService, scheduled alarms are fired from the shadow AlarmManager,
 * and the main looper is idled after each step so posted work runs. Engine.calls records what
 * reached the engine, and the tests compare its string form. Movie tests build GluMovieActivity
 * from the intent the platform activity started, with a ShadowMediaPlayer info provider that
 * records each data source the player is given.
 */
package com.nordanix.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.nordanix.engine.Engine;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Local and push notifications, and the movie player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsAndMovieTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created on the first delivery and kept for the rest of the test, so every later command
	 * reaches the same service instance.
	 */
	private GluNotificationService service;

	/** Runs the service commands the activity sent, as the system would. */
	private void deliverServiceCommands()
	{
		if (service == null)
		{
			service = Robolectric.setupService(GluNotificationService.class);
		}
		// Each getNextStartedService call takes one intent off the queue, so the loop drains every
		// command sent so far and stops at null.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
		{
			service.onStartCommand(intent, 0, 1);
		}
		// Runs what the commands posted to the main thread before the test looks at alarms or
		// notifications.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fireNextAlarm()
	{
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires the earliest scheduled alarm, so two calls fire the alarms in order of their due
		// times.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void localNotificationsGoToTheEngineInFrontAndToTheStatusBarBehind() throws Exception
	{
		GluPlatformActivity activity = Runs.startGame();
		activity.StartLocalNotificationService();
		activity.AddLocalNotification(60, 3, "Horde", "They are back");
		activity.AddLocalNotification(120, 0, "Second", "wave");
		deliverServiceCommands();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		// The first alarm was asked for 60 seconds ahead; the lower bound of 55000 ms leaves room
		// for the time spent between scheduling and this check.
		long due = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertTrue(String.valueOf(due), due > 55000 && due <= 60000);

		fireNextAlarm();
		// While the game is in front, the 60-second alarm goes to the engine as a LocalEvent; the
		// event carries 1 first, not the 3 given when it was added.
		assertEquals("[LocalEvent [1, Horde, They are back]]", Engine.calls("LocalEvent").toString());

		// The pause has to reach the service before the next alarm fires, so that the 120-second
		// alarm goes to the status bar and not to the engine.
		Runs.controller.pause();
		deliverServiceCommands();
		fireNextAlarm();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("wave", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the posted notification opens GluPlatformActivity.
		assertEquals(GluPlatformActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
		// The engine still holds only the first event, so the second alarm did not reach it.
		assertEquals(1, Engine.calls("LocalEvent").size());

		activity.AddLocalNotification(30, 0, "Later", "again");
		// Cancelling straight after adding also removes the new 30-second alarm and the
		// notification already posted, once the commands are delivered.
		activity.CancelAllLocalNotifications();
		deliverServiceCommands();
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void alarmsAreDroppedUntilNotificationsAreEnabled() throws Exception
	{
		GluPlatformActivity activity = Runs.startGame();
		// StartLocalNotificationService is never called here, so the alarm that fires reaches
		// neither the engine nor the status bar.
		activity.AddLocalNotification(1, 0, "Horde", "back");
		deliverServiceCommands();
		fireNextAlarm();
		assertEquals(0, Engine.calls("LocalEvent").size());
	}

	@Test
	public void pushIsTurnedOnAndOffAndAPushThatArrivedIsHandedOn() throws Exception
	{
		GluPlatformActivity activity = Runs.startGame();
		activity.EnablePushNotifications(true);
		deliverServiceCommands();
		// Received while push is on, so it is kept; the one received after turning push off is
		// dropped.
		PushManager.shared().receive("Double points today");
		activity.EnablePushNotifications(false);
		deliverServiceCommands();
		PushManager.shared().receive("dropped");
		// Hands the kept push to the engine with the app's name as its title, as the assertion
		// below builds it.
		activity.HandlePushNotifications();
		deliverServiceCommands();
		String label = activity.getString(com.nordanix.android.zombsniper_noblood.R.string.app_name);
		assertEquals("[LocalEvent [1, " + label + ", Double points today]]", Engine.calls("LocalEvent").toString());
	}

	@Test
	public void gameResumesWhenItsWindowGainsFocusAgain() throws Exception
	{
		GluPlatformActivity activity = Runs.startGame();
		activity.StartLocalNotificationService();
		activity.EnablePushNotifications(true);
		activity.AddLocalNotification(60, 0, "Horde", "back");
		// Focus is lost and the activity paused and stopped before the commands are delivered, so
		// the push that arrives next lands while the game is behind.
		Runs.controller.windowFocusChanged(false).pause().stop();
		deliverServiceCommands();
		PushManager.shared().receive("Double points today");
		Runs.controller.restart().resume();
		Runs.focus(activity);
		deliverServiceCommands();
		fireNextAlarm();
		// Counts the onResume from startGame as well as the one after restart, resume and focus.
		assertEquals(2, Engine.calls("onResume").size());
		String label = activity.getString(com.nordanix.android.zombsniper_noblood.R.string.app_name);
		// After the game comes back both the stored push and the alarm go to the engine, and
		// nothing is left in the status bar.
		assertEquals("[LocalEvent [1, " + label + ", Double points today], LocalEvent [1, Horde, back]]", Engine.calls("LocalEvent").toString());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
	}

	/**
	 * Replaced on each movie call, so index 0 is always the source of the latest movie.
	 */
	private List<DataSource> sources;

	/** Starts a movie as the engine asks for it, with its surface created. */
	private ActivityController<GluMovieActivity> movie(GluPlatformActivity activity, String name, long event)
	{
		sources = new ArrayList<DataSource>();
		// Every movie reports 1000 ms of playing time and a 10 ms preparation delay; the idle
		// times in the tests are chosen against these two numbers.
		ShadowMediaPlayer.setMediaInfoProvider(source -> { sources.add(source); return new ShadowMediaPlayer.MediaInfo(1000, 10); });
		// StartMovieActivity reports true when it started the movie activity.
		assertTrue(activity.StartMovieActivity(name, event));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ActivityController<GluMovieActivity> movie = Robolectric.buildActivity(GluMovieActivity.class, intent).setup();
		// The surface is the first child of the content view's first child.
		SurfaceView surface = (SurfaceView) ((ViewGroup) ((ViewGroup) movie.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// Each callback registered on the fake holder is told that the surface exists, as a real
		// window would tell it.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceCreated(surface.getHolder());
		}
		return movie;
	}

	/**
	 * Creates the parent folders and an empty file; for the apk: lookup only the file's existence
	 * matters.
	 */
	private static File file(String path) throws Exception
	{
		File f = new File(path);
		f.getParentFile().mkdirs();
		new FileOutputStream(f).close();
		return f;
	}

	@Test
	public void movieResolvesItsNamePlaysAndTellsTheEngineWhenItEnds() throws Exception
	{
		GluPlatformActivity activity = Runs.startGame();
		// The three roots a movie name can resolve to: the files directory, the app's folder on
		// external storage, and the private "save" folder.
		String internal = app.getFilesDir() + "/";
		String external = android.os.Environment.getExternalStorageDirectory() + "/Android/data/" + app.getPackageName() + "/files/";
		String apk = app.getDir("save", Context.MODE_PRIVATE) + "/";

		// plays when prepared and sized, and ends itself at completion
		ActivityController<GluMovieActivity> played = movie(activity, "data:intro.3gp", 7);
		// The data: prefix maps to the app's files directory.
		assertEquals(DataSource.toDataSource(internal + "intro.3gp"), sources.get(0));
		// 20 ms is past the 10 ms preparation delay, so the player is prepared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// A 0 by 0 size does not count as sized; only the 320 by 240 report lets playback start.
		played.get().onVideoSizeChanged(null, 0, 0);
		played.get().onVideoSizeChanged(null, 320, 240);
		// 1100 ms covers the 1000 ms of playing time, so completion finishes the activity and
		// reports event 7 to the engine.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(played.get().isFinishing());
		assertEquals("[OnMovieComplete [7]]", Engine.calls("OnMovieComplete").toString());

		// The temp: and cache: prefixes are joined with no slash, so temp:a.3gp becomes the files
		// directory plus ".tempa.3gp"; absolute paths stay as they are, and bare names go to the
		// external folder.
		String[][] names = {
			{ "temp:a.3gp", internal + ".temp" + "a.3gp" },
			{ "cache:a.3gp", internal + ".cache" + "a.3gp" },
			{ "/abs/a.3gp", "/abs/a.3gp" },
			{ "a.3gp", external + "a.3gp" } };
		for (String[] name : names)
		{
			movie(activity, name[0], 1);
			// The movie name is the message, so a failure shows which case broke.
			assertEquals(name[0], DataSource.toDataSource(name[1]), sources.get(0));
		}
		movie(activity, "apk:resdl.properties", 1); // neither file exists: the app's assets
		assertFalse(sources.get(0).equals(DataSource.toDataSource(external + "resdl.properties")));
		// Once the copy in the save folder exists, apk: resolves to it.
		file(apk + "resdl.properties");
		movie(activity, "apk:resdl.properties", 1);
		assertEquals(DataSource.toDataSource(apk + "resdl.properties"), sources.get(0));
		// With both files present, the external copy is chosen over the save folder.
		file(external + "resdl.properties");
		movie(activity, "apk:resdl.properties", 1);
		assertEquals(DataSource.toDataSource(external + "resdl.properties"), sources.get(0));
	}

	@Test
	public void touchBackAndPauseEndTheMovie() throws Exception
	{
		GluPlatformActivity activity = Runs.startGame();
		ActivityController<GluMovieActivity> touched = movie(activity, "data:a.3gp", 11);
		touched.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0)); // no down seen: ignored
		assertFalse(touched.get().isFinishing());
		touched.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		touched.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(touched.get().isFinishing());
		touched.pause(); // the pause that follows finishing tells the engine nothing more

		ActivityController<GluMovieActivity> backed = movie(activity, "data:a.3gp", 12);
		backed.get().onBackPressed();
		assertTrue(backed.get().isFinishing());
		backed.pause();

		// A pause alone finishes the movie.
		ActivityController<GluMovieActivity> paused = movie(activity, "data:a.3gp", 13);
		paused.pause();
		assertTrue(paused.get().isFinishing());

		// paused before its surface exists
		assertTrue(activity.StartMovieActivity("data:a.3gp", 14));
		// No surfaceCreated is sent here, so the pause comes before any surface exists.
		ActivityController<GluMovieActivity> early = Robolectric.buildActivity(GluMovieActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		early.pause();
		assertTrue(early.get().isFinishing());
		// Each movie reports its event exactly once, in order; the pauses after the touch and the
		// back press add nothing.
		assertEquals("[OnMovieComplete [11], OnMovieComplete [12], OnMovieComplete [13], OnMovieComplete [14]]",
			Engine.calls("OnMovieComplete").toString());
	}
}
