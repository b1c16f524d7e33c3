/*
 * Declares the native entry points of the engine library: setup and teardown, activity lifecycle
 * events, key and touch input, accelerometer values, surface and frame events, PCM audio feeding,
 * sound completion and local notification events. The static block loads that library when the
 * class is first initialised, so no native method runs before the library is loaded.
 */
package com.nordanix.platform.android;

import android.os.Handler;
import android.view.SurfaceHolder;

/**
 * The Java side of the native game engine. The handle returned by onCreate is passed to every
 * later call.
 */
public class GluPlatformActivityJNI
{
	static
	{
		// If the library cannot be found, loading throws and the class cannot be initialised, so
		// every later use of the class fails.
		System.loadLibrary("zombsniper_noblood");
	}

	/**
	 * Takes the callback and handler the engine uses to reach Java, the storage paths, the locale,
	 * sensor support, the version and device identity, and the requested orientation and screen
	 * size.
	 */
	public native void initialise(GluCallback callback, Handler handler, String internalPath, String externalPath,
		String internalAPKPath, String separator, String language, String country, String displayLanguage,
		boolean multiTouch, boolean accelerometer, boolean gyro, String versionName, String androidId,
		String release, String sdk, int sdkInt, int requestedOrientation, int width, int height, String pushId);
	public native void uninitialise();
	public native void setWindow(SurfaceHolder holder);

	public native int onCreate(byte[] savedState, GluCallback callback);
	public native void onStart(int handle);
	public native void onRestart(int handle);
	public native void onResume(int handle);
	public native void onPause(int handle);
	public native void onStop(int handle);
	public native void onDestroy(int handle);
	public native void tidy(int handle);
	public native void onOrientationChanged(int handle);
	public native void onLowMemory(int handle);

	public native void onKeyDown(int handle, int key);
	public native void onKeyUp(int handle, int key);
	public native void TouchBegan(int handle, int x, int y, int pointerId, int flag);
	public native void TouchEnded(int handle, int x, int y, int pointerId, int flag);
	public native void TouchCancelled(int handle, int x, int y, int pointerId, int flag);
	public native void TouchMoved(int handle, int x, int y, int pointerId, int flag);
	public native void pushAccelerometerValues(int handle, float x, float y, float z);

	public native void onSurfaceCreated(int handle);
	public native void onSurfaceChanged(int handle, int width, int height);
	public native void onDrawFrame(int handle, int time, boolean repeat);
	public native void surfaceChanged(int handle, int format, int width, int height);
	public native void surfaceCreated(int handle);
	public native void surfaceDestroyed(int handle);

	public native void feedPCMMediaPlayer(int handle, byte[] buffer, int sizeInBytes);
	public native void SoundEventCompleted(int handle, long data);
	public native void LocalEvent(int handle, String title, String message);
}
