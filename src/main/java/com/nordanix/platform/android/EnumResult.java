package com.nordanix.platform.android;

/**
 * One entry of an asset folder listing, as GluPlatformActivity.EnumNext hands it to the engine.
 */
public class EnumResult
{
	/**
	 * Filled in by EnumNext for each entry of the folder named in EnumInit.
	 */
	public String m_Filename;
	public long m_Length;
}
