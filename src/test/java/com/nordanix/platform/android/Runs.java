package com.nordanix.platform.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.nordanix.engine.Engine;
import com.nordanix.platform.android.resdl.GameLet;
import com.nordanix.platform.android.resdl.GenSettings;
import com.nordanix.platform.android.resdl.ResDL;
import com.nordanix.platform.android.resdl.ResFileDownloadView;
import com.nordanix.platform.android.resdl.ResFileDownloadView.GluWidget;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** What a run does in place of the window system: launch, draw a frame, tap, give focus. */
public final class Runs
{
	/** The files of the small pack the runs use in place of the game's, in table order. */
	public static final String[] NAMES = { "zombsniper_noblood.big", "wvga.big" };
	/**
	 * 5000 + 3000 bytes make an 8000-byte pack, shown as 7.8 KB or 8 KB.
	 */
	public static final byte[][] FILES = { bytes(5000, 3), bytes(3000, 11) };

	public static byte[] bytes(int length, int seed)
	{
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
		{
			// The bytes repeat for a given seed, and the cast keeps the low 8 bits. For seed 3 and
			// i 7: 21 + 1 = 22.
			data[i] = (byte) (i * seed + i / 7);
		}
		return data;
	}

	/** The pack as the server sends it: the files one after the other. */
	public static byte[] pack()
	{
		byte[] pack = new byte[FILES[0].length + FILES[1].length];
		System.arraycopy(FILES[0], 0, pack, 0, FILES[0].length);
		// File 1 starts at offset 5000, so its range in the pack is bytes 5000 to 7999.
		System.arraycopy(FILES[1], 0, pack, FILES[0].length, FILES[1].length);
		return pack;
	}

	/** Each byte weighted by its place in its 64-byte block, 1 to 64. */
	public static long checksum(byte[] data)
	{
		long sum = 0;
		for (int i = 0; i < data.length; i++)
		{
			// & 0xFF reads the byte as 0 to 255. Index 64 starts a new block, at weight 1 again.
			sum += (data[i] & 0xFF) * ((i & 63) + 1);
		}
		return sum;
	}

	/** Puts the small pack into every variant's row of GenSettings. */
	public static void useSmallPack()
	{
		// All 16 rows are replaced, so every variant gets the small pack. clone gives each row its
		// own array.
		for (int variant = 0; variant < 16; variant++)
		{
			GenSettings.SPECIAL_RES_FILENAME_ARRAY[variant] = NAMES.clone();
			GenSettings.SPECIAL_RES_FILESIZE_ARRAY[variant] = new int[]{ FILES[0].length, FILES[1].length };
			// Sizes and sums are taken from FILES, so the check passes for the bytes written.
			GenSettings.SPECIAL_RES_CHECKSUM_ARRAY[variant] = new long[]{ checksum(FILES[0]), checksum(FILES[1]) };
		}
	}

	/** Writes a file into the app's phone memory. */
	public static File write(String name, byte[] data) throws IOException
	{
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write(data);
		}
		return f;
	}

	/** The small pack as an earlier run left it in phone memory, checked for this version. */
	public static void installPack() throws IOException
	{
		write(NAMES[0], FILES[0]);
		write(NAMES[1], FILES[1]);
		write(GameLet.RESOURCE_FILENAME, new byte[1]);
		// These are the same 257 bytes a finished download leaves, with bytes 1 and 2 set to 1.
		byte[] status = new byte[257];
		status[1] = 1;
		status[2] = 1;
		write("dlstatus.dat", status);
	}

	/** Launches with the pack installed, presses Play and gives focus: the game is started. */
	public static GluPlatformActivity startGame() throws IOException
	{
		useSmallPack();
		installPack();
		GluPlatformActivity activity = launch().get();
		// State 10 offers Play or Delete; state 14 is the play state.
		framesUntil(activity, () -> state() == 10);
		tap(activity, 2);
		framesUntil(activity, () -> state() == 14);
		// The game starts only once the window has focus.
		focus(activity);
		framesUntil(activity, ResDL::isResDLDone);
		return activity;
	}

	public static int state()
	{
		// Returns -1 while no download view exists.
		return ResFileDownloadView.instance == null ? -1 : ResFileDownloadView.instance.m_state;
	}

	public static ActivityController<GluPlatformActivity> controller;

	/** Launches the activity; whatever an earlier run left in ResDL is cleared first. */
	public static ActivityController<GluPlatformActivity> launch()
	{
		// ResDL keeps static state across runs in one process, so it is torn down before the new
		// launch.
		if (GameLet.instance != null)
		{
			ResDL.onActivityDestroy();
		}
		// A test sees only the engine calls made since its last launch.
		Engine.calls.clear();
		return controller = Robolectric.buildActivity(GluPlatformActivity.class).setup();
	}

	/** Draws the content view once into a bitmap, then runs what the frame posted. */
	public static Bitmap frame(GluPlatformActivity activity)
	{
		shadowOf(Looper.getMainLooper()).idle();
		View content = activity.getWindow().getDecorView();
		// A view that is not yet laid out has size 0, and createBitmap rejects a width or height
		// of 0.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, content.getWidth()), Math.max(1, content.getHeight()), Bitmap.Config.ARGB_8888);
		content.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idle();
		return bitmap;
	}

	/** Draws frames until the condition holds (10 s at most). */
	public static void framesUntil(GluPlatformActivity activity, BooleanSupplier condition)
	{
		// This is a wall-clock limit. The sleep below lets the download thread get on between
		// frames.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out in state " + state());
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
		for (GluWidget widget : ResFileDownloadView.instance.m_widgets)
		{
			if (widget.m_widgetID == id)
			{
				return widget;
			}
		}
		throw new AssertionError("no widget " + id + " in state " + ResFileDownloadView.instance.m_state);
	}

	/** Presses and releases at the middle of the widget, then draws the frame that sees it. */
	public static void tap(GluPlatformActivity activity, int id)
	{
		GluWidget widget = widget(id);
		// Half of m_x + m_dx: m_x 40 and m_dx 120 give 80.
		float x = (widget.m_x + widget.m_dx) / 2f;
		float y = (widget.m_y + widget.m_dy) / 2f;
		long now = SystemClock.uptimeMillis();
		View view = ResFileDownloadView.instance;
		// Sent straight to the download view, with the same time for down and up.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		frame(activity);
	}

	/** Runs the main looper's due work. */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The full-screen layout an ad banner is placed in: the last content view. */
	public static ViewGroup bannerLayout(Activity activity)
	{
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
	}

	/** The window gains focus, as the window system tells it. */
	public static void focus(GluPlatformActivity activity)
	{
		// Goes through the view root, so the activity learns of it as it would from a real window.
		activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
