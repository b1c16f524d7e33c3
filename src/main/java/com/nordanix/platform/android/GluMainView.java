package com.nordanix.platform.android;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The game's view. It tells the activity when its surface comes and changes, and while resumed
 * asks for one frame every GetTickRate() ms; no frames are asked for while paused or while the
 * rate is not set.
 */
public class GluMainView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	private final GluPlatformActivity m_Activity;
	/**
	 * A Handler made with no arguments uses the looper of the thread that builds the view, so
	 * every frame runs on that thread.
	 */
	private final Handler m_Handler = new Handler();
	private boolean m_Resumed = false;
	private long m_LastFrameTime = 0;
	/**
	 * False for the first frame after a resume or a rate change; that frame reports 0 ms elapsed.
	 */
	private boolean m_Repeat = false;

	public GluMainView(Context context, GluPlatformActivity activity)
	{
		super(context);
		m_Activity = activity;
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void onResume()
	{
		m_Resumed = true;
		TickRateChanged();
	}

	public void onPause()
	{
		m_Resumed = false;
		m_Handler.removeCallbacks(this);
	}

	public void onStop()
	{
		onPause();
	}

	public void onDestroy()
	{
		onPause();
	}

	/** Reschedules the frames at the activity's current tick rate. */
	public void TickRateChanged()
	{
		// Pending frames are removed first, so only one frame is ever queued and rescheduling
		// never doubles the rate.
		m_Handler.removeCallbacks(this);
		m_Repeat = false;
		if (m_Resumed && m_Activity.GetTickRate() > 0)
		{
			m_Handler.postDelayed(this, m_Activity.GetTickRate());
		}
	}

	/**
	 * One frame: the engine gets the ms since the previous frame, and whether this frame follows
	 * another one at the same rate (false for the first after a resume or a rate change).
	 */
	@Override
	public void run()
	{
		final long now = SystemClock.uptimeMillis();
		// For example, frames at uptimes 1000 and 1033 ms report 0 and then 33.
		final long elapsed = m_Repeat ? now - m_LastFrameTime : 0;
		m_LastFrameTime = now;
		m_Activity.onDrawFrame(elapsed, m_Repeat);
		m_Repeat = true;
		// The next frame is queued only after this one has run, so a slow frame pushes the next
		// one back instead of letting frames pile up.
		if (m_Resumed && m_Activity.GetTickRate() > 0)
		{
			m_Handler.postDelayed(this, m_Activity.GetTickRate());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		m_Activity.onSurfaceCreated();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		m_Activity.onSurfaceChanged(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
