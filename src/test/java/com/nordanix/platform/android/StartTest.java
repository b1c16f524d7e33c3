/*
 * Launches with no pack installed, draws frames until the download prompt (state 3) shows, then
 * draws one more frame. The text of each widget is printed and the drawn screen is saved as
 * target/start-screen.png. The test then checks the title, the size in the prompt and the two
 * storage buttons.
 */
package com.nordanix.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.nordanix.platform.android.resdl.ResFileDownloadView;
import com.nordanix.platform.android.resdl.ResFileDownloadView.GluButton;
import com.nordanix.platform.android.resdl.ResFileDownloadView.GluTextArea;
import com.nordanix.platform.android.resdl.ResFileDownloadView.GluTitlebar;
import com.nordanix.platform.android.resdl.ResFileDownloadView.GluWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The program's start: launch, draw the first screens, print them, save a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@Test
	public void launchShowsTheDownloadScreen() throws Exception
	{
		GluPlatformActivity activity = Runs.launch().get();
		Runs.framesUntil(activity, () -> Runs.state() == 3);
		Bitmap screen = Runs.frame(activity);

		StringBuilder shown = new StringBuilder();
		for (GluWidget widget : ResFileDownloadView.instance.m_widgets)
		{
			// Title bars and text areas print their text, buttons print their label in brackets,
			// and any other widget prints "(tooltip)".
			String text = widget instanceof GluTitlebar ? ((GluTitlebar) widget).m_label
				: widget instanceof GluTextArea ? ((GluTextArea) widget).m_text
				: widget instanceof GluButton ? "[" + ((GluButton) widget).m_label + "]" : "(tooltip)";
			shown.append(text).append('\n');
		}
		System.out.print(shown);
		// The folder is created first so the PNG can be written on a clean checkout.
		new File("target").mkdirs();
		try (FileOutputStream png = new FileOutputStream("target/start-screen.png"))
		{
			screen.compress(Bitmap.CompressFormat.PNG, 100, png);
		}

		assertEquals(activity.getString(com.nordanix.android.zombsniper_noblood.R.string.app_name), ((GluTitlebar) Runs.widget(-1)).m_label);
		// The size in the prompt is in KB, with thousands separators.
		assertTrue(shown.toString(), shown.indexOf("The game needs to download 276,977 KB of extra files.") >= 0);
		assertEquals("Phone memory", ((GluButton) Runs.widget(0)).m_label);
		assertEquals("SD card", ((GluButton) Runs.widget(1)).m_label);
		// widget throws when no widget has this id, so the call alone checks that widget 12 is on
		// screen.
		Runs.widget(12);
	}
}
