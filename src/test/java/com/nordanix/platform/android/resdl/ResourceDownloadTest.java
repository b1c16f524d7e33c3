/*
 * Tests of the resource download screen, run against a local PackServer that serves the small pack
 * from Runs. Each test launches GluPlatformActivity and drives the ResFileDownloadView state
 * machine by tapping widget ids and drawing frames. It then checks the state number, the prompt
 * text, the files written to phone memory, dlstatus.dat, and the Range headers the server recorded
 * for each request. The server's cutAfter, holdAfter, plain and setPack settings produce the
 * dropped, stalled, rangeless and corrupt downloads.
 */
package com.nordanix.platform.android.resdl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.nordanix.android.zombsniper_noblood.R;
import com.nordanix.engine.Engine;
import com.nordanix.platform.android.GluPlatformActivity;
import com.nordanix.platform.android.Runs;
import com.nordanix.server.PackServer;
import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The resource download, its checks and the way into the game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceDownloadTest
{
	/**
	 * The values of ResFileDownloadView.m_state at each screen, as these tests observe them.
	 */
	private static final int DOWNLOAD_OPTIONS = 3, DOWNLOADING_SPECIAL = 5, FAILED = 7, RESUME_OPTIONS = 8,
		RESTART_OPTIONS = 9, PLAY_OR_DELETE = 10, DELETE_CONFIRM = 11, DELETED = 12, PLAY = 14, SD_ERROR = 100;

	private PackServer server;
	private GluPlatformActivity activity;

	@Before
	public void setUp() throws Exception
	{
		Runs.useSmallPack();
		server = new PackServer(Runs.pack());
	}

	@After
	public void tearDown() throws Exception
	{
		server.close();
	}

	/** Launches and waits for the download prompt, the special pack URL pointed at the run's server. */
	private void launchToDownloadOptions()
	{
		activity = Runs.launch().get();
		Runs.framesUntil(activity, () -> Runs.state() == DOWNLOAD_OPTIONS);
		// The URL is set only after the prompt shows and before any tap, so the download goes to
		// this run's server.
		GameLet.instance.m_nativeProperties.put(GameLet.KEY_SPECIAL_FILE_URL, server.url("pack.gpk"));
	}

	private File file(int index)
	{
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), Runs.NAMES[index]);
	}

	private String prompt()
	{
		// The prompt is the text area at index 1 of the widget list.
		return ((ResFileDownloadView.GluTextArea) ResFileDownloadView.instance.m_widgets.elementAt(1)).m_text;
	}

	@Test
	public void downloadToPhoneMemoryStartsTheGame() throws Exception
	{
		launchToDownloadOptions();
		Runs.tap(activity, 0);
		assertEquals(DOWNLOADING_SPECIAL, Runs.state());
		// The pack is 5000 + 3000 = 8000 bytes, which is 7.8 KB at 1024 bytes to the KB.
		assertTrue(prompt(), prompt().startsWith("Downloading: 0 B of 7.8 KB"));

		Runs.framesUntil(activity, () -> Runs.state() == PLAY);
		assertFalse(ResDL.isResDLDone()); // the game starts only with window focus
		Runs.focus(activity);
		Runs.framesUntil(activity, ResDL::isResDLDone);

		assertArrayEquals(Runs.FILES[0], Files.readAllBytes(file(0).toPath()));
		assertArrayEquals(Runs.FILES[1], Files.readAllBytes(file(1).toPath()));
		byte[] status = Files.readAllBytes(new File(file(0).getParentFile(), "dlstatus.dat").toPath());
		assertEquals(257, status.length);
		// A finished download leaves the same first six bytes that Runs.installPack writes.
		assertArrayEquals(new byte[]{ 0, 1, 1, 0, 0, 0 }, java.util.Arrays.copyOf(status, 6));

		String initialise = Engine.calls("initialise").get(0);
		assertTrue(initialise, initialise.contains(file(0).getParent() + "/, "));
		assertTrue(initialise, initialise.contains("320, 470, " + PushManager.shared().getPreferences().getPushId()));
		assertEquals(file(0).getParent() + "/", ResDL.getResourceFilePath());
		for (String call : new String[]{ "setWindow", "onCreate", "onStart", "onResume" })
		{
			// Each lifecycle call reaches the engine exactly once.
			assertEquals(call, 1, Engine.calls(call).size());
		}
	}

	@Test
	public void cutDownloadIsResumedWithARangeRequest() throws Exception
	{
		launchToDownloadOptions();
		// 6000 bytes is the whole first file (5000 bytes) plus 1000 bytes of the second.
		server.cutAfter(6000);
		Runs.tap(activity, 0);
		Runs.framesUntil(activity, () -> Runs.state() == FAILED);
		assertEquals(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED), prompt());

		Runs.tap(activity, 6); // Retry
		assertEquals(RESUME_OPTIONS, Runs.state());
		// The bytes already on disk across both files; resume must ask for the pack from this
		// offset.
		long have = file(0).length() + (file(1).exists() ? file(1).length() : 0);
		assertTrue(have > 0 && have < 8000);
		Runs.tap(activity, 10); // Resume
		Runs.framesUntil(activity, () -> Runs.state() == PLAY);
		// The second request asks for everything from the bytes already held, for example
		// "bytes=6000-" when 6000 bytes were kept.
		assertEquals("bytes=" + have + "-", server.ranges.get(1));
		assertArrayEquals(Runs.FILES[1], Files.readAllBytes(file(1).toPath()));
	}

	@Test
	public void aPlainServerWithNoLengthAndNoRangeGivesTheWholePackAgain() throws Exception
	{
		launchToDownloadOptions();
		// The server sends neither a length nor a Range answer; the resumed request gets the whole
		// pack from its start, and the files still come out right.
		server.plain = true;
		server.cutAfter(6000);
		Runs.tap(activity, 0);
		Runs.framesUntil(activity, () -> Runs.state() == FAILED);
		assertEquals(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED), prompt());
		Runs.tap(activity, 6); // Retry
		Runs.tap(activity, 10); // Resume: answered with the whole pack from its start
		Runs.framesUntil(activity, () -> Runs.state() == PLAY);
		assertArrayEquals(Runs.FILES[0], Files.readAllBytes(file(0).toPath()));
		assertArrayEquals(Runs.FILES[1], Files.readAllBytes(file(1).toPath()));
	}

	@Test
	public void restartConfirmsDeletesWhatWasThereAndDownloadsTheWholePack() throws Exception
	{
		launchToDownloadOptions();
		server.cutAfter(6000);
		Runs.tap(activity, 0);
		Runs.framesUntil(activity, () -> Runs.state() == FAILED);
		// A new launch finds the partial files and offers to resume.
		activity = Runs.launch().get(); // the next launch
		Runs.framesUntil(activity, () -> Runs.state() == RESUME_OPTIONS);
		Runs.tap(activity, 11); // Restart
		assertEquals(RESTART_OPTIONS, Runs.state());
		Runs.tap(activity, 9); // No
		assertEquals(RESUME_OPTIONS, Runs.state());
		Runs.tap(activity, 11);
		Runs.tap(activity, 8); // Yes
		assertEquals(DOWNLOAD_OPTIONS, Runs.state());
		assertFalse(file(0).exists());
		assertTrue(prompt(), prompt().contains(" 8 KB "));

		GameLet.instance.m_nativeProperties.put(GameLet.KEY_SPECIAL_FILE_URL, server.url("pack.gpk"));
		Runs.tap(activity, 0);
		Runs.framesUntil(activity, () -> Runs.state() == PLAY);
		// Two requests with no Range header: the one that was cut, and the full download after the
		// restart.
		assertEquals(java.util.Arrays.asList("", ""), server.ranges); // one whole request, no Range
		assertArrayEquals(Runs.FILES[0], Files.readAllBytes(file(0).toPath()));
		assertArrayEquals(Runs.FILES[1], Files.readAllBytes(file(1).toPath()));
		Runs.focus(activity);
		Runs.framesUntil(activity, ResDL::isResDLDone);
	}

	@Test
	public void backWhileDownloadingCancels() throws Exception
	{
		launchToDownloadOptions();
		// The server stalls after 100 bytes, so the download is still running when Back (key code
		// 4) is pressed.
		server.holdAfter(100);
		Runs.tap(activity, 0);
		ResFileDownloadView.instance.onKeyUp(4, null);
		Runs.frame(activity);
		Runs.frame(activity);
		// The cancel waits on the stalled download, so the prompt stays on "Please wait…" until
		// the server is released.
		assertEquals("Please wait…", prompt());
		server.release();
		Runs.framesUntil(activity, () -> Runs.state() == FAILED);
		assertEquals("The download was cancelled.", prompt());
		assertTrue(file(0).length() < 5000);
	}

	@Test
	public void aPackThatFailsTheCheckIsOfferedAgainThenItsPartsFail() throws Exception
	{
		// All zero bytes of the right length: the size check passes and the checksum check fails.
		server.setPack(new byte[Runs.pack().length]); // the right size, the wrong bytes
		launchToDownloadOptions();
		Runs.tap(activity, 0);
		Runs.framesUntil(activity, () -> Runs.state() == DOWNLOAD_OPTIONS);
		assertFalse(file(0).exists());
		assertTrue(prompt(), prompt().contains(" 8 KB "));
		Runs.tap(activity, 0); // the parts that failed, fetched and checked again
		Runs.framesUntil(activity, () -> Runs.state() == FAILED);
		assertEquals(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC), prompt());
		// The second request covers bytes 5000 to 7999, where the second file lies in the pack.
		assertEquals("bytes=5000-7999", server.ranges.get(1));
	}

	@Test
	public void failuresShowTheFailurePromptAndRetryOffersTheDownloadAgain() throws Exception
	{
		// a pack of the wrong size
		server.setPack(new byte[100]);
		launchToDownloadOptions();
		Runs.tap(activity, 0);
		Runs.framesUntil(activity, () -> Runs.state() == FAILED);
		// A pack of the wrong size is reported as not matching the app's version, and nothing is
		// kept in phone memory.
		assertTrue(prompt(), prompt().contains("do not match " + GluUtil.getString(R.string.app_name) + " version 1.0.0.0"));
		assertFalse(file(0).exists());

		// a refused connection
		server.close();
		Runs.tap(activity, 6); // Retry
		assertEquals(RESUME_OPTIONS, Runs.state());
		Runs.tap(activity, 10);
		Runs.framesUntil(activity, () -> Runs.state() == FAILED);
		assertEquals("The download failed: could not connect to the server.", prompt());
		Runs.tap(activity, 7); // Exit
		assertTrue(activity.isFinishing());

		// no SD card
		launchToDownloadOptions();
		// With no SD card, choosing the SD card fails at once, without a frame being drawn.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Runs.tap(activity, 1);
		assertEquals(FAILED, Runs.state());
		assertEquals("No SD card was found.", prompt());
		Runs.tap(activity, 6);
		assertEquals(DOWNLOAD_OPTIONS, Runs.state());
	}

	@Test
	public void downloadEndingWhilePausedPostsANotification() throws Exception
	{
		launchToDownloadOptions();
		// The pause comes before the tap, so the download finishes while ResDL thinks the activity
		// is behind, and a notification is posted.
		ResDL.onActivityPause();
		Runs.tap(activity, 0);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Runs.framesUntil(activity, () -> shadowOf(notifications).size() > 0);
		assertEquals("Download complete", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
	}

	@Test
	public void installedResourcesOfferPlayOrDelete() throws Exception
	{
		Runs.installPack();
		activity = Runs.launch().get();
		Runs.framesUntil(activity, () -> Runs.state() == PLAY_OR_DELETE);
		Runs.tap(activity, 3); // Delete
		assertEquals(DELETE_CONFIRM, Runs.state());
		assertTrue(prompt(), prompt().startsWith("Delete the game files (8 KB)?"));
		Runs.tap(activity, 4); // Yes
		assertEquals(DELETED, Runs.state());
		assertFalse(file(0).exists());
		assertFalse(file(1).exists());
		// Delete also removes the file at GluUtil.getDiskFilename.
		assertFalse(new File(GluUtil.getDiskFilename()).exists());
	}

	@Test
	public void sdCardStatesShowTheirPrompt() throws Exception
	{
		// Each row holds the storage state, a fragment of its prompt, and the widget id that
		// screen must show.
		String[][] cases = {
			{ Environment.MEDIA_SHARED, "in use by a computer", "18" },
			{ Environment.MEDIA_CHECKING, "being checked", "18" },
			{ Environment.MEDIA_REMOVED, "was removed", "17" },
			{ Environment.MEDIA_UNMOUNTED, "is not mounted", "17" } };
		for (String[] sd : cases)
		{
			// The same status file is written before every launch, so only the storage state
			// changes between cases.
			Runs.write("dlstatus.dat", new byte[]{ 0, 1, 0, 0, 0, 0 });
			ShadowEnvironment.setExternalStorageState(sd[0]);
			activity = Runs.launch().get();
			Runs.framesUntil(activity, () -> Runs.state() == SD_ERROR);
			assertTrue(prompt(), prompt().contains(sd[1]));
			assertEquals(Integer.parseInt(sd[2]), Runs.widget(Integer.parseInt(sd[2])).m_widgetID);
			Runs.widget(19);
		}
		// Taps the button of the last case, the unmounted card, which starts over at the download
		// prompt.
		Runs.tap(activity, 17); // Override: start over
		Runs.framesUntil(activity, () -> Runs.state() == DOWNLOAD_OPTIONS);
		assertFalse(GluDownloadResMgr.instance.m_secondaryFilesPassedOnce);

		Runs.write("dlstatus.dat", new byte[]{ 0, 1, 0, 0, 0, 0 });
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		activity = Runs.launch().get();
		Runs.framesUntil(activity, () -> Runs.state() == SD_ERROR);
		Runs.tap(activity, 18); // Retry: checks again
		Runs.frame(activity);
		assertEquals(SD_ERROR, Runs.state());
		Runs.tap(activity, 19); // Quit
		Runs.frame(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void engineAsksWhichFilesAreResourcesAndWhereTheyLie() throws Exception
	{
		activity = Runs.launch().get();
		Runs.framesUntil(activity, () -> Runs.state() == DOWNLOAD_OPTIONS);
		// Event 2 answers 1 for a pack file name, even with a folder in front of it, and 0 for
		// other names; event 1 answers 0 here.
		assertEquals(1, ResDLNativeCallback.resdlEvent(2, 0, "/x/wvga.big".getBytes()));
		assertEquals(0, ResDLNativeCallback.resdlEvent(2, 0, "other.big".getBytes()));
		assertEquals(0, ResDLNativeCallback.resdlEvent(1, 0, "wvga.big".getBytes()));
		try
		{
			// Before ResDL is done, the string event for the path throws.
			ResDLNativeCallback.resdlStringEvent(1, 0, null);
			throw new AssertionError("answered before ResDL was done");
		}
		catch (RuntimeException expected)
		{
		}

		Runs.startGame();
		byte[] path = ResDLNativeCallback.resdlStringEvent(1, 0, null);
		// The path ends with a slash and a NUL byte.
		assertEquals(file(0).getParent() + "/\0", new String(path));
		assertNull(ResDLNativeCallback.resdlStringEvent(2, 0, null));
	}

	@Test
	public void oldOneByteStatusFileIsReadAndRewritten() throws Exception
	{
		// A one-byte status file is read, then rewritten at the full 257 bytes with its first byte
		// kept.
		Runs.write("dlstatus.dat", new byte[]{ 1 });
		activity = Runs.launch().get();
		Runs.framesUntil(activity, () -> Runs.state() == DOWNLOAD_OPTIONS);
		byte[] status = Files.readAllBytes(new File(file(0).getParentFile(), "dlstatus.dat").toPath());
		assertEquals(257, status.length);
		assertEquals(1, status[0]);
	}

	@Test
	public void integrityCheckDeletesOversizeFilesAndKeepsShortOnes() throws Exception
	{
		// One byte over the 5000 the first file should have, so the check deletes it; the 10-byte
		// second file is short of its 3000, so it is kept and resume is offered.
		Runs.write(Runs.NAMES[0], new byte[5001]);
		Runs.write(Runs.NAMES[1], new byte[10]);
		Runs.write(GameLet.RESOURCE_FILENAME, new byte[1]);
		Runs.write("dlstatus.dat", new byte[]{ 0, 0, 1, 0, 0, 0 });
		activity = Runs.launch().get();
		Runs.framesUntil(activity, () -> Runs.state() == RESUME_OPTIONS);
		assertFalse(file(0).exists());
		assertEquals(10, file(1).length());
	}
}
