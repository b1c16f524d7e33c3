package com.nordanix.platform.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nordanix.engine.Engine;
import com.nordanix.platform.android.resdl.ResFileDownloadView;
import com.nordanix.platform.android.resdl.ResFileDownloadView.GluWidget;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** What a run does in place of the window system: launch, draw a frame, tap, give focus. */
public final class Runs
{
	public static ActivityController<GluPlatformActivity> launch()
	{
		Engine.calls.clear();
		return Robolectric.buildActivity(GluPlatformActivity.class).setup();
	}

	/** Draws the content view once into a bitmap, then runs what the frame posted. */
	public static Bitmap frame(GluPlatformActivity activity)
	{
		shadowOf(Looper.getMainLooper()).idle();
		View content = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, content.getWidth()), Math.max(1, content.getHeight()), Bitmap.Config.ARGB_8888);
		content.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idle();
		return bitmap;
	}

	/** Draws frames until the condition holds (10 s at most). */
	public static void framesUntil(GluPlatformActivity activity, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out; state " + ResFileDownloadView.instance_2.m_state);
			}
			frame(activity);
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	public static GluWidget widget(int id)
	{
		for (GluWidget widget : ResFileDownloadView.instance_2.m_widgets)
		{
			if (widget.m_widgetID == id)
			{
				return widget;
			}
		}
		throw new AssertionError("no widget " + id + " in state " + ResFileDownloadView.instance_2.m_state);
	}

	/** Presses and releases at the middle of the widget, then draws the frame that sees it. */
	public static void tap(GluPlatformActivity activity, int id)
	{
		GluWidget widget = widget(id);
		float x = (widget.m_x + widget.m_dx) / 2f;
		float y = (widget.m_y + widget.m_dy) / 2f;
		long now = SystemClock.uptimeMillis();
		View view = ResFileDownloadView.instance_2;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		frame(activity);
	}

	/** The window gains focus, as the window system tells it. */
	public static void focus(GluPlatformActivity activity)
	{
		activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
