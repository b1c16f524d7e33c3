package com.nordanix.platform.android.resdl;

import android.opengl.GLES10;
import android.os.Build;

import com.nordanix.android.admarvel.GluAdMarvel;

import java.io.InputStream;
import java.util.Properties;

/**
 * The game's launcher object: holds the settings that ship with the app (the download URLs by key)
 * and the build variant chosen for this device.
 */
public final class GameLet
{
	/**
	 * Null until populate runs; isAppPaused reads it without a null check.
	 */
	public static GameLet instance = null;

	/** The settings file in the app's assets. */
	private static final String SETTINGS_FILENAME = "resdl.properties";

	/** Name of the main resource file, written as a one-byte placeholder beside the special files. */
	public static final String RESOURCE_FILENAME = "zombsniper_noblood.res";

	// The chosen variant's row of the GenSettings tables; set by setBuildVariant.
	public static String[] SPECIAL_RES_FILENAME_ARRAY = null;
	public static int[] SPECIAL_RES_FILESIZE_ARRAY = null;
	public static long[] SPECIAL_RES_CHECKSUM_ARRAY = null;
	public static String KEY_SPECIAL_FILE_URL = null;
	public static String RES_FILE_URL_KEY_TO_USE = null;
	/**
	 * Stays 1 until setBuildVariant runs, and also when GenSettings has no primary lengths, which
	 * matches the one-byte placeholder.
	 */
	public static int RES_FILE_SIZE_TO_USE = 1;

	public boolean m_appPaused = false;
	public Properties m_nativeProperties = new Properties();
	public String m_fullVersion = "";
	public String m_versionMajor = "0";
	public String m_versionMinor = "0";
	public String m_versionMicro = "0";
	public String m_versionNano = "0";
	/** The device's SDK level. */
	public int m_platformVersionI = Build.VERSION.SDK_INT;

	/**
	 * Creates the instance and loads the settings and the app's version.
	 */
	public static void populate()
	{
		instance = new GameLet();
		try
		{
			// Any failure keeps the defaults: no properties and an empty version name.
			final InputStream in = ResDL.getContext().getAssets().open(SETTINGS_FILENAME);
			instance.m_nativeProperties.load(in);
			in.close();

			instance.m_fullVersion = ResDL.getContext().getPackageManager().getPackageInfo(ResDL.getContext().getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			Debug.log("Could not load the settings.", e);
		}

		// The padded zeros guarantee at least four parts, so "1.2" gives 1, 2, 0, 0.
		final String[] parts = (instance.m_fullVersion + ".0.0.0.0").split("\\.");
		instance.m_versionMajor = parts[0];
		instance.m_versionMinor = parts[1];
		instance.m_versionMicro = parts[2];
		instance.m_versionNano = parts[3];
	}

	/**
	 * Picks the variant for this device's screen class (the shorter side of the real screen size)
	 * and texture compression group (from the GL extensions; none without a GL context), and
	 * copies that row of the GenSettings tables.
	 */
	public void setBuildVariant()
	{
		// Reads the size DummyGLView recorded, so this must run after layout; before layout both
		// values are 0 and the class is HVGA.
		final int shortSide = Math.min(ResDL.sm_actualWidth, ResDL.sm_actualHeight);
		int screenClass = 0; // HVGA
		if (shortSide >= GluAdMarvel.MINIMUM_REASONABLE_QXGA_DIMENSION)
		{
			screenClass = 3;
		}
		else if (shortSide >= GluAdMarvel.MINIMUM_REASONABLE_DVGA_DIMENSION)
		{
			screenClass = 2;
		}
		else if (shortSide >= GluAdMarvel.MINIMUM_REASONABLE_WVGA_DIMENSION)
		{
			screenClass = 1;
		}

		// Needs a GL context current on this thread. Without one the result is null and the
		// texture group stays 0.
		final String extensions = GLES10.glGetString(GLES10.GL_EXTENSIONS);
		int textureGroup = 0; // none
		if (extensions != null)
		{
			if (extensions.contains("GL_AMD_compressed_ATC_texture") || extensions.contains("GL_ATI_texture_compression_atitc"))
			{
				textureGroup = 1;
			}
			else if (extensions.contains("GL_EXT_texture_compression_s3tc") || extensions.contains("GL_EXT_texture_compression_dxt1"))
			{
				textureGroup = 2;
			}
			else if (extensions.contains("GL_IMG_texture_compression_pvrtc"))
			{
				textureGroup = 3;
			}
		}

		// Four screen classes per texture group. For example, PVRTC on a QXGA-class screen gives 3
		// * 4 + 3 = 15, so the GenSettings tables need 16 rows in this order.
		final int variant = textureGroup * 4 + screenClass;
		Debug.log("Build variant " + variant + " for " + ResDL.sm_actualWidth + "x" + ResDL.sm_actualHeight + ", extensions: " + extensions);

		SPECIAL_RES_FILENAME_ARRAY = GenSettings.SPECIAL_RES_FILENAME_ARRAY[variant];
		SPECIAL_RES_FILESIZE_ARRAY = GenSettings.SPECIAL_RES_FILESIZE_ARRAY[variant];
		SPECIAL_RES_CHECKSUM_ARRAY = GenSettings.SPECIAL_RES_CHECKSUM_ARRAY[variant];
		KEY_SPECIAL_FILE_URL = GenSettings.SPECIAL_FILE_URL_KEYS[variant];
		RES_FILE_URL_KEY_TO_USE = GenSettings.SPECIAL_PRIMARY_URL_KEYS[variant];
		RES_FILE_SIZE_TO_USE = GenSettings.SPECIAL_PRIMARY_LENGTHS == null ? 1 : (int) GenSettings.SPECIAL_PRIMARY_LENGTHS[variant];
	}

	public void finishApp()
	{
		ResDL.getContext().finish();
	}

	public void startGame()
	{
		ResDL.onReadyToLaunchGame();
	}
}
