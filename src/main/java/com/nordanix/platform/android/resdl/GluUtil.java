package com.nordanix.platform.android.resdl;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.nordanix.android.zombsniper_noblood.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public final class GluUtil
{
	/** LightingColorFilter multiply and add values for a pressed and a plain button. */
	public static final int[] CF_BUTTON_SELECTED = new int[]{ 0xFF000000, 0xFFFFC040 };
	public static final int[] CF_BUTTON_DEFAULT  = new int[]{ 0xFFD0D0D0, 0xFF000000 };

	public static Method getMethod(final String className, final String methodName, final Class[] params)
	{
		try
		{
			// Finds public methods only, inherited ones included. Any failure, not only a missing
			// method, returns null.
			return Class.forName(className).getMethod(methodName, params);
		}
		catch (Exception e)
		{
			Debug.log("No method " + className + "." + methodName, e);
			return null;
		}
	}

	//=========================================================================================
	// Files and folders
	//=========================================================================================

	/** The main resource file where it lies now: phone memory first, then the SD card; else null. */
	public static File findResourceFile()
	{
		// When the file is in both places, phone memory wins.
		File f = new File(getDiskFilename());
		if (f.exists())
		{
			return f;
		}
		f = new File(getPrimaryResSDCardFilename());
		return f.exists() ? f : null;
	}

	public static String filePathWithEnder(final String path)
	{
		return path.endsWith("/") ? path : path + "/";
	}

	/** "/a/b/x.big" gives "/a/b/". */
	public static String getFileDirectoryWithEnder(final String path)
	{
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/** "/a/b/x.big" gives "x.big". */
	public static String getRelativeFilename(final String path)
	{
		// A path without '/' gives the whole path.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Only the name is compared, so a file of that name in any folder counts. Special names are
	 * known only after setBuildVariant.
	 */
	public static boolean isResourceFile(final String filename)
	{
		final String name = getRelativeFilename(filename);
		if (name.equals(GameLet.RESOURCE_FILENAME))
		{
			return true;
		}
		if (GameLet.SPECIAL_RES_FILENAME_ARRAY != null)
		{
			for (String special : GameLet.SPECIAL_RES_FILENAME_ARRAY)
			{
				if (name.equals(special))
				{
					return true;
				}
			}
		}
		return false;
	}

	public static String getLocalSaveDirectory()
	{
		return filePathWithEnder(ResDL.getContext().getFilesDir().getAbsolutePath());
	}

	public static String getDiskFilename()
	{
		return getLocalSaveDirectory() + GameLet.RESOURCE_FILENAME;
	}

	public static String getTempDiskFilename()
	{
		return getDiskFilename() + ".tmp";
	}

	private static String getSDCardDirectory()
	{
		return filePathWithEnder(Environment.getExternalStorageDirectory().getAbsolutePath()) + "Android/data/" + ResDL.getContext().getPackageName() + "/files/";
	}

	public static String getPrimaryResSDCardFilename()
	{
		return getSDCardDirectory() + GameLet.RESOURCE_FILENAME;
	}

	public static String getTempSDCardFilename()
	{
		return getPrimaryResSDCardFilename() + ".tmp";
	}

	/** The resource folder on the SD card, made if needed; null when no card is mounted. */
	public static File getResourceSDDir()
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			return null;
		}
		final File dir = new File(getSDCardDirectory());
		// mkdirs returns false both when the folder already exists and when it cannot be made, so
		// isDirectory decides the result.
		dir.mkdirs();
		return dir.isDirectory() ? dir : null;
	}

	/**
	 * Removes the folder older releases kept on the SD card (named after the package, at the
	 * card's root). Returns true when there was one.
	 */
	public static boolean cleanupOldSDDir()
	{
		final File oldDir = new File(Environment.getExternalStorageDirectory(), ResDL.getContext().getPackageName());
		if (!oldDir.isDirectory())
		{
			return false;
		}
		Debug.log("Removing old resource folder " + oldDir.getAbsolutePath());
		// Only the folder's direct entries are deleted, and File.delete removes a folder only when
		// it is empty. True means the folder existed, not that it is gone.
		final File[] files = oldDir.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				f.delete();
			}
		}
		oldDir.delete();
		return true;
	}

	//=========================================================================================
	// Checks
	//=========================================================================================

	/** The main resource file has no checksum in GenSettings, so only its length is checked. */
	public static String performChecksum(final File f)
	{
		// The length must match exactly; a file one byte longer or shorter fails.
		return f.length() == GameLet.RES_FILE_SIZE_TO_USE ? null : getString(R.string.IDS_SPECIAL_DOWNLOAD_FAILED_CHECK);
	}

	/**
	 * Checks that the file is length bytes long and that the sum of its bytes, each weighted by its
	 * position within its 64-byte block (1 to 64), is the checksum. Null when it passes, else the
	 * message to show.
	 */
	public static String performChecksum(final File f, final long checksum, final int length)
	{
		long sum = 0;
		long position = 0;
		try
		{
			final InputStream in = new FileInputStream(f);
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				for (int i = 0; i < count; i++)
				{
					// Weights run from 1 to 64 and start again at 1 every 64 bytes. Bytes 10 and
					// 20 at offsets 0 and 64 add 10*1 + 20*1 = 30; at offsets 0 and 1 they add
					// 10*1 + 20*2 = 50.
					sum += (buffer[i] & 0xFF) * ((position++ & 63) + 1);
				}
			}
			in.close();
		}
		catch (IOException e)
		{
			Debug.log("Checksum could not read " + f.getAbsolutePath(), e);
			return getString(R.string.IDS_SPECIAL_DOWNLOAD_FAILED_CHECK);
		}
		Debug.log("Checksum of " + f.getName() + ": " + sum + " (expected " + checksum + "), length " + position + " (expected " + length + ")");
		// position counts every byte read, so it equals the file's length.
		return (position == length && sum == checksum) ? null : getString(R.string.IDS_SPECIAL_DOWNLOAD_FAILED_CHECK);
	}

	public static int sumIntArray(final int[] values)
	{
		int sum = 0;
		for (int value : values)
		{
			// The sum is an int, so totals above 2^31 - 1 wrap around to negative values.
			sum += value;
		}
		return sum;
	}

	public static void zero(final byte[] bytes)
	{
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = 0;
		}
	}

	public static int safeStringToInt(final String s)
	{
		try
		{
			// Null, blank, non-numeric or out-of-range text all give 0, the same as "0".
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** The string's bytes followed by a terminating zero. */
	public static byte[] stringToNativeByteArray(final String s)
	{
		// Uses the platform default charset. The extra last byte is already 0 because new arrays
		// start zeroed.
		final byte[] bytes = s.getBytes();
		final byte[] result = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		return result;
	}

	//=========================================================================================
	// Resources, text and drawing
	//=========================================================================================

	public static Drawable getDrawable(final int id)
	{
		return ResDL.getContext().getResources().getDrawable(id);
	}

	public static String getString(final int id)
	{
		return ResDL.getContext().getString(id);
	}

	public static int getScreenWidth()
	{
		return ResDL.sm_actualWidth;
	}

	/** Scales a size made for the G1's 320-pixel short side to this screen. */
	public static int scaleRelativeToG1(final int size)
	{
		// Multiplies before dividing to keep precision. 8 on a 480x800 screen gives 8 * 480 / 320
		// = 12; the integer division rounds down.
		return size * Math.min(ResDL.sm_actualWidth, ResDL.sm_actualHeight) / 320;
	}

	/** Scales a size made for the Droid's 480-pixel short side to this screen. */
	public static int scaleRelativeToDroid(final int size)
	{
		return size * Math.min(ResDL.sm_actualWidth, ResDL.sm_actualHeight) / 480;
	}

	/** "1,234 KB", rounded up. */
	public static String getKilobyteString(final int bytes)
	{
		// Long arithmetic keeps values near the int limit from overflowing. 1 byte shows "1 KB"
		// and 1025 bytes show "2 KB"; the digit grouping follows the default locale.
		return String.format("%,d KB", (bytes + 1023L) / 1024);
	}

	public static String getBytesStringNice(final long bytes)
	{
		// 1536 gives "1.5 KB". The default locale chooses the decimal mark.
		if (bytes < 1024)
		{
			return bytes + " B";
		}
		if (bytes < 1024 * 1024)
		{
			return String.format("%.1f KB", bytes / 1024.0);
		}
		return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
	}

	/** Splits text into lines no wider than width, at spaces and at line breaks. */
	public static Vector<String> wrapText(final String text, final int width, final Paint paint)
	{
		final Vector<String> lines = new Vector<String>();
		// The -1 limit keeps trailing empty parts, so text ending in "\n" ends with an empty line.
		for (String paragraph : text.split("\n", -1))
		{
			String line = "";
			for (String word : paragraph.split(" "))
			{
				final String candidate = line.length() == 0 ? word : line + " " + word;
				// A word wider than width still takes a line of its own and is never split.
				if (line.length() > 0 && paint.measureText(candidate) > width)
				{
					lines.addElement(line);
					line = word;
				}
				else
				{
					line = candidate;
				}
			}
			lines.addElement(line);
		}
		return lines;
	}

	/** A rounded button tinted by the colour filter, with its lines centred in it. */
	public static void paintButton(final Canvas canvas, final Rect bounds, final int[] colorFilter, final Vector<String> lines, final Paint textPaint)
	{
		final Paint background = new Paint();
		background.setAntiAlias(true);
		background.setColor(Color.WHITE);
		background.setColorFilter(new LightingColorFilter(colorFilter[0], colorFilter[1]));
		final float radius = scaleRelativeToG1(8);
		canvas.drawRoundRect(new RectF(bounds), radius, radius, background);

		final float textHeight = textPaint.getTextSize();
		// Starts half the block's height above the centre, so the lines as a group sit centred.
		float y = bounds.centerY() - (lines.size() * textHeight) / 2 + textHeight * 0.8f;
		for (String line : lines)
		{
			canvas.drawText(line, bounds.centerX(), y, textPaint);
			y += textHeight;
		}
	}

	//=========================================================================================
	// System
	//=========================================================================================

	public static boolean isAppPaused()
	{
		// Throws if populate has not run.
		return GameLet.instance.m_appPaused;
	}

	public static boolean isUserOnWiFi()
	{
		final ConnectivityManager cm = (ConnectivityManager) ResDL.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
		// Only an active, connected Wi-Fi network counts; a missing connectivity service counts as
		// not on Wi-Fi.
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Shows a dialog with one button that closes it; may be called from any thread. */
	public static void openModalDialog(final String title, final String text, final String button)
	{
		final Context context = ResDL.getContext();
		// The builder needs the activity's UI thread, so showing is posted there, and this call
		// returns before the dialog appears.
		ResDL.getContext().runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(context).setTitle(title).setMessage(text).setPositiveButton(button, null).show();
			}
		});
	}

	/** A status-bar notification that opens the app. */
	public static void sendNotification(final String shortText, final String tickerText)
	{
		final Context context = ResDL.getContext();
		final Intent intent = new Intent(context, ResDL.getContextClass());
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every such
		// notification.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		final Notification notification = new Notification.Builder(context)
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setTicker(tickerText)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(shortText)
			.setContentIntent(contentIntent)
			.setAutoCancel(true)
			.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.app_name, notification);
	}

	//=========================================================================================
	// HTTP
	//=========================================================================================

	/** A connection asking for the file from resumeOffset on (the whole file at 0). */
	public static HttpURLConnection createURLConnection(final String url, final int resumeOffset) throws IOException
	{
		final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (resumeOffset > 0)
		{
			// With no Range header at offset 0, the whole file is asked for; a positive offset
			// asks for everything from that byte to the end.
			conn.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
		}
		return conn;
	}

	/** A connection asking for length bytes from offset on. */
	public static HttpURLConnection createURLConnection(final String url, final int offset, final int length) throws IOException
	{
		final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// HTTP ranges include both ends: offset 100 with length 50 asks for bytes 100 to 149.
		conn.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + length - 1));
		return conn;
	}

	/** The announced length, or 0 when the server gives none. */
	public static int getContentLength(final HttpURLConnection conn)
	{
		// getContentLength gives -1 when the length is unknown, and that becomes 0 here.
		return Math.max(0, conn.getContentLength());
	}
}
