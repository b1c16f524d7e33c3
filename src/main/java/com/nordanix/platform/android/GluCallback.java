/*
 * Lists the Java services the native engine can call: reading packaged assets, creating the EGL
 * interface, screen orientation and auto-rotation, sound and movie playback, vibration, the frame
 * tick rate, quitting, opening URLs and message boxes, and local and push notifications. The
 * interface holds no state, so what each call does is up to the class that implements it.
 */
package com.nordanix.platform.android;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import javax.microedition.khronos.egl.EGL10;

/**
 * The services the native engine calls back into Java. GluPlatformActivity implements it and hands
 * itself to the engine in GluPlatformActivityJNI.initialise and onCreate.
 */
public interface GluCallback
{
	boolean APKExistsDir(String name);
	boolean EnumInit(String dir, boolean dirs);
	/**
	 * Returns the next entry of the listing that EnumInit began, as an EnumResult holding a file
	 * name and a length.
	 */
	EnumResult EnumNext();
	AssetFileDescriptor OpenAPKFile(String name);
	EGL10 CreateEGL();
	int GetDeviceOrientation();
	boolean SetDeviceOrientation(int orientation);
	long GetDeviceAvailableMemory();
	boolean InitialiseSoundEngine(boolean usePCMMixing, int sampleRate, int channels, int bits, int bufferSizeInBytes, int bufferSizeInFrames);
	void DestroySoundEngine();
	boolean StartAudioStream();
	void StopAudioStream();
	void EnableMultipleTouch(boolean enable);
	boolean StartMovieActivity(String filename, long event);
	MediaPlayer InitialiseSoundEvent(String filename, long data);
	void SetVolume(byte volume);
	int GetAndroidMinBufferSize(int sampleRate, int channels, int bits);
	boolean InitialiseVibrationEngine();
	void DestroyVibrationEngine();
	boolean PlayVibration(long duration);
	boolean StopVibration();
	void SetAutoRotationValues(long orientation0, long orientation90, long orientation180, long orientation270);
	boolean StartAutoRotation(long allowedOrientations);
	void StopAutoRotation();
	void SetTickRate(int tickRateMS);
	void FinishApp();
	boolean LaunchURL(String url);
	void SystemMessageBox(String title, String text);
	void AddLocalNotification(long when, long badge, String title, String message);
	void StartLocalNotificationService();
	void CancelAllLocalNotifications();
	void EnablePushNotifications(boolean enable);
}
