// Stand-in for the native game engine behind GluPlatformActivityJNI (see Engine): each native method
// logs its call; onCreate returns the handle the other calls take.
package com.nordanix.engine;

import android.os.Handler;
import android.view.SurfaceHolder;

import com.nordanix.platform.android.GluCallback;
import com.nordanix.platform.android.GluPlatformActivityJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GluPlatformActivityJNI.class)
public class ShadowGluPlatformActivityJNI
{
	public static final int HANDLE = 1;

	@Implementation
	protected void initialise(GluCallback callback, Handler handler, String internalPath, String externalPath,
		String internalAPKPath, String separator, String language, String country, String displayLanguage,
		boolean multiTouch, boolean accelerometer, boolean gyro, String versionName, String androidId,
		String release, String sdk, int sdkInt, int requestedOrientation, int width, int height, String pushId)
	{
		Engine.record("initialise", internalPath, externalPath, internalAPKPath, separator, language, country, displayLanguage,
			multiTouch, accelerometer, gyro, versionName, androidId, release, sdk, sdkInt, requestedOrientation, width, height, pushId);
	}

	@Implementation protected void uninitialise() { Engine.record("uninitialise"); }
	@Implementation protected void setWindow(SurfaceHolder holder) { Engine.record("setWindow", holder != null); }

	@Implementation
	protected int onCreate(byte[] savedState, GluCallback callback)
	{
		Engine.record("onCreate", savedState);
		return HANDLE;
	}

	@Implementation protected void onStart(int handle) { Engine.record("onStart", handle); }
	@Implementation protected void onRestart(int handle) { Engine.record("onRestart", handle); }
	@Implementation protected void onResume(int handle) { Engine.record("onResume", handle); }
	@Implementation protected void onPause(int handle) { Engine.record("onPause", handle); }
	@Implementation protected void onStop(int handle) { Engine.record("onStop", handle); }
	@Implementation protected void onDestroy(int handle) { Engine.record("onDestroy", handle); }
	@Implementation protected void tidy(int handle) { Engine.record("tidy", handle); }
	@Implementation protected void onOrientationChanged(int handle) { Engine.record("onOrientationChanged", handle); }
	@Implementation protected void onLowMemory(int handle) { Engine.record("onLowMemory", handle); }

	@Implementation protected void onKeyDown(int handle, int key) { Engine.record("onKeyDown", handle, key); }
	@Implementation protected void onKeyUp(int handle, int key) { Engine.record("onKeyUp", handle, key); }
	@Implementation protected void TouchBegan(int handle, int x, int y, int pointerId, int flag) { Engine.record("TouchBegan", handle, x, y, pointerId, flag); }
	@Implementation protected void TouchEnded(int handle, int x, int y, int pointerId, int flag) { Engine.record("TouchEnded", handle, x, y, pointerId, flag); }
	@Implementation protected void TouchCancelled(int handle, int x, int y, int pointerId, int flag) { Engine.record("TouchCancelled", handle, x, y, pointerId, flag); }
	@Implementation protected void TouchMoved(int handle, int x, int y, int pointerId, int flag) { Engine.record("TouchMoved", handle, x, y, pointerId, flag); }
	@Implementation protected void pushAccelerometerValues(int handle, float x, float y, float z) { Engine.record("pushAccelerometerValues", handle, x, y, z); }

	@Implementation protected void onSurfaceCreated(int handle) { Engine.record("onSurfaceCreated", handle); }
	@Implementation protected void onSurfaceChanged(int handle, int width, int height) { Engine.record("onSurfaceChanged", handle, width, height); }
	@Implementation protected void onDrawFrame(int handle, int time, boolean repeat) { Engine.record("onDrawFrame", handle, time, repeat); }
	@Implementation protected void surfaceChanged(int handle, int format, int width, int height) { Engine.record("surfaceChanged", handle, format, width, height); }
	@Implementation protected void surfaceCreated(int handle) { Engine.record("surfaceCreated", handle); }
	@Implementation protected void surfaceDestroyed(int handle) { Engine.record("surfaceDestroyed", handle); }

	@Implementation protected void feedPCMMediaPlayer(int handle, byte[] buffer, int sizeInBytes) { Engine.record("feedPCMMediaPlayer", handle, sizeInBytes); }
	@Implementation protected void SoundEventCompleted(int handle, long data) { Engine.record("SoundEventCompleted", handle, data); }
	@Implementation protected void LocalEvent(int handle, String title, String message) { Engine.record("LocalEvent", handle, title, message); }
}
