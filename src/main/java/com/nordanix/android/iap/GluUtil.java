/*
 * Writes a data file with a CRC32 header and checks such files, and holds matching byte formats
 * for longs and strings. Data is first written to a file named tmp in the app's private etc
 * directory. saveSecureFile then copies it to the target behind an 8-byte big-endian CRC32 of the
 * content and deletes tmp. verifySecureFile recomputes the CRC over everything after those 8 bytes
 * and compares it with the header.
 */
package com.nordanix.android.iap;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;

public final class GluUtil
{
	/**
	 * Reads from startOfs to the end with one read call into an array sized to the remaining
	 * length; a remainder over 8192 bytes only logs a warning.
	 */
	private static byte[] getFileContentsAsByteArray(File file, int startOfs) throws Exception
	{
		if(file.length() - startOfs > 8192L)
		{
			Debug.log("Warning: Trying to get BA file contents of excessively large file may fail.");
		}
		FileInputStream fin = new FileInputStream(file);
		byte[] ret = new byte[(int)file.length() - startOfs];
		
		if(startOfs != 0)
		{
			fin.skip(startOfs);
		}
		
		fin.read(ret);
		fin.close();
		return ret;
	}
	
	/**
	 * Needs IAPJava.m_activity set. Any trailing slash is stripped and exactly one is appended, so
	 * both a/b and a/b/ give a/b/.
	 */
	public static String getSecureSaveDirectory()
	{
		String ret = IAPJava.m_activity.getDir("etc", Context.MODE_PRIVATE).getAbsolutePath();
		if(ret == null || ret.equals(""))
		{
			ret = ".";
		}
		if(ret.endsWith("/"))
		{
			ret = ret.substring(0, ret.length() - 1);
		}
		if(ret == null || ret.equals(""))
		{
			ret = ".";
		}
		StringBuilder r = new StringBuilder();
		r.append(ret);
		r.append("/");
		return r.toString();
	}
	
	public static File getTmpSecureFile()
	{
		return new File(getSecureSaveDirectory() + "tmp");
	}
	
	/**
	 * Big-endian, the inverse of writeLong.
	 */
	public static long readLong(FileInputStream fin) throws Exception
	{
		long res = (long)fin.read() << 56;
		res |= (long)fin.read() << 48;
		res |= (long)fin.read() << 40;
		res |= (long)fin.read() << 32;
		res |= (long)fin.read() << 24;
		res |= (long)fin.read() << 16;
		res |= (long)fin.read() << 8;
		res |= (long)fin.read();
		return res;
	}
	
	/**
	 * Reads two bytes per char, low byte first, until a zero char or end of stream, collecting in
	 * 100-char chunks. An empty result returns null, so writeString with null or with an empty
	 * string both read back as null.
	 */
	public static String readString(FileInputStream fin) throws Exception
	{
		char[] cBuffer = new char[100];
		String ret = "";
		int index = 0;
		
		while(true)
		{
			int lowByte = fin.read();
			if(lowByte == -1)
			{
				break;
			}
			int highByte = fin.read();
			if(highByte == -1)
			{
				break;
			}
			cBuffer[index] = (char)(lowByte | (highByte << 8));
			if(cBuffer[index] == 0)
			{
				break;
			}
			if(++index == cBuffer.length)
			{
				index = 0;
				ret += new String(cBuffer);
			}
		}
		if(index != 0)
		{
			ret += new String(cBuffer, 0, index);
		}
		
		return ret.equals("") ? null : ret;
	}
	
	/**
	 * Returns false if tmp is missing or anything throws; tmp is deleted only after the target has
	 * been fully written and closed.
	 */
	public static boolean saveSecureFile(File file)
	{
		File tmpFile = getTmpSecureFile();
		if(!tmpFile.exists())
		{
			Debug.log("No file to copy...");
			return false;
		}
		try
		{
			byte[] fileData = getFileContentsAsByteArray(tmpFile, 0);
			CRC32 crc = new CRC32();
			crc.update(fileData);
			long checksum = crc.getValue();
			FileOutputStream fout = new FileOutputStream(file, false);
			try
			{
				writeLong(fout, checksum);
				fout.write(fileData);
			}
			finally
			{
				fout.close();
			}
			tmpFile.delete();
			return true;
		}
		catch(Exception e)
		{
			Debug.log("Error saving file... ", e);
		}
		return false;
	}
	
	public static boolean verifySecureFile(File file)
	{
		if(!file.exists())
		{
			Debug.log("No file to check...");
			return false;
		}
		try
		{
			// Offset 8 skips the stored checksum, so a 20-byte file has its CRC taken over its
			// last 12 bytes.
			byte[] fileData = getFileContentsAsByteArray(file, 8);
			CRC32 crc = new CRC32();
			crc.update(fileData);
			long checksum = crc.getValue();
			FileInputStream fin = new FileInputStream(file);
			long savedChecksum = readLong(fin);
			fin.close();
			return (checksum == savedChecksum);
		}
		catch(Exception e)
		{
			Debug.log("Error with something...", e);
		}
		return false;

	}
	
	/**
	 * Most significant byte first; a CRC32 value fits in 32 bits, so its first four bytes are
	 * always zero.
	 */
	public static void writeLong(FileOutputStream fout, long data) throws Exception
	{
		fout.write((int)((data >> 56) & 0xFF));
		fout.write((int)((data >> 48) & 0xFF));
		fout.write((int)((data >> 40) & 0xFF));
		fout.write((int)((data >> 32) & 0xFF));
		fout.write((int)((data >> 24) & 0xFF));
		fout.write((int)((data >> 16) & 0xFF));
		fout.write((int)((data >> 8) & 0xFF));
		fout.write((int)(data & 0xFF));
	}
	
	/**
	 * Each char is written low byte then high byte, then two zero bytes end the string, so 'A'
	 * becomes 41 00 00 00. A char of value 0 inside data would end reading early.
	 */
	public static void writeString(FileOutputStream fout, String data) throws Exception
	{
		if(data != null)
		{
			char[] chars = data.toCharArray();
			byte[] bytes = new byte[chars.length << 1];
			for(int c = 0; c < chars.length; c++)
			{
				bytes[c << 1] = (byte)(chars[c] & 0xFF);
				bytes[(c << 1) | 1] = (byte)(chars[c] >> 8);
			}
			fout.write(bytes);
		}
		fout.write(0);
		fout.write(0);
	}
}
