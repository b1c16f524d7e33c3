/*
 * Downloads the game's main resource file and a set of extra "special" files on background
 * threads, keeps a small status file of download state, and checks the special files by size and
 * checksum. Each download goes through downloadFile, which checks free space, connects, resumes
 * where it can, writes the data and reports progress through the shared ResFileDownloadView,
 * returning an error message or null. The special set is fetched either as one stream split across
 * files by their fixed sizes, or, once performSpecialChecksumAsync has listed the failing files,
 * file by file through downloadSpecialResFile. The checksum thread, the download threads and
 * callers all share the flags and the failing-file list held here.
 */
package com.nordanix.platform.android.resdl;

import android.os.Environment;
import android.os.StatFs;

import com.nordanix.android.zombsniper_noblood.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.Vector;

public final class GluDownloadResMgr
{
	//=========================================================================================
	// Static Data Members
	//=========================================================================================
	public static GluDownloadResMgr instance = null;
	
	// download types
	private static final byte ORIGINAL_RESOURCE = 0;
	/**
	 * SPECIAL_RESOURCE fetches the whole special set as one stream split across its files;
	 * SPECIAL_RESOURCE_PART fetches a single file again, given by its offset and length within
	 * that stream.
	 */
	private static final byte SPECIAL_RESOURCE = 1;
	private static final byte SPECIAL_RESOURCE_PART = 2;
	private static final byte DLC_RESOURCE = 3;
	
	//=========================================================================================
	// Static Inner Classes
	//=========================================================================================
	public static final class SplitDownloadSpec
	{
		//=====================================================================================
		// Data Members
		//=====================================================================================
		public String						fullFilename 	= null;
		/**
		 * downloadOffset is the file's start within the joined special set, which is the sum of
		 * the sizes of the files before it; downloadLength is the file's expected size.
		 */
		public long							checksum 		= 0L;
		public int							downloadOffset	= 0;
		public int							downloadLength  = 0;
		/**
		 * These cache the result of the last check so that checksumPassed does not read the file
		 * again.
		 */
		private boolean						m_checksumDetermined = false;
		private boolean						m_checksumResult = false;

		//=====================================================================================
		// Constructor
		//=====================================================================================
		public SplitDownloadSpec(String p_fullFilename, long p_checksum, int p_downloadOffset, int p_downloadLength)
		{
			fullFilename = p_fullFilename;
			checksum = p_checksum;
			downloadOffset = p_downloadOffset;
			downloadLength = p_downloadLength;
		}

		//=====================================================================================
		// Methods
		//=====================================================================================
		public final boolean checksumPassed()
		{
			// The check runs once; after that the cached result is returned, even if the file has
			// changed on disk, until redoChecksum is called directly.
			return (m_checksumDetermined ? m_checksumResult : redoChecksum());
		}
		public final boolean redoChecksum()
		{			
			File f = new File(fullFilename);
			if (f.exists())
			{
				// A null from performChecksum counts as a match. The size must also equal
				// downloadLength exactly, so a short or oversized file fails.
				m_checksumResult = (GluUtil.performChecksum(f, checksum, downloadLength) == null && f.length() == downloadLength);
			}
			else
			{
				m_checksumResult = false;
			}
			m_checksumDetermined = true;
			return m_checksumResult;
		}
	}

	//=========================================================================================
	// Data Members
	//=========================================================================================
	public    boolean						m_mainResFileInterrupted = false;
	/**
	 * Saved as the second byte of the status file and set through setSecondaryFilesPassed.
	 */
	public    boolean						m_secondaryFilesPassedOnce = false;
	/**
	 * Holds the version whose special files last passed; performSpecialChecksumAsync skips
	 * checksumming when it equals the running version.
	 */
	public    byte[]						m_prevVerifiedVersion = new byte[4]; // v.v.v.v version
	public    byte[]						m_reserved = new byte[251];

	/**
	 * Each download method sets this, and the download thread clears it itself near its end.
	 */
	public Thread							m_downloadThread = null;

	public String							m_specialCurrentFilename = null;
		
	/**
	 * Holds one spec per special file that is still failing its checksum. The checksum thread
	 * fills it and downloadSpecialResFile drains it as parts pass, so an empty list after a check
	 * means every file passed.
	 */
	private Vector<SplitDownloadSpec>		m_splitSpecialDownloads = new Vector<SplitDownloadSpec>();
	private boolean 						m_specialFilesChecksummed = false;
	private boolean 						m_specialFilesBeingChecksummed = false;
	/**
	 * Bytes of parts already fetched again and verified; for progress it is added to the view's
	 * live count.
	 */
	private int								m_specialFilePartCompletedSoFar = 0;
	/**
	 * Sum of the lengths of the failing parts, found by the checksum thread; only
	 * clearSpecialChecksumState resets it.
	 */
	private int								m_specialFilePartTotal = 0;
	private Thread							m_specialChecksumThread = null;
		
	//=====================================================================================
	// Constructor
	//=====================================================================================	
	public GluDownloadResMgr()
	{				
		// Set before anything else so that static helpers such as deleteSpecialFiles can reach
		// this object.
		instance = this;
							
		File f = getDataFile();
		
		if (f.exists())
		{
			try
			{							
				// The old layout is a single byte. The current one is 257 bytes: two flag bytes,
				// four version bytes and 251 reserved bytes.
				boolean oldTemplate = (f.exists() && f.length() == 1);
				
				// Zeroes the version and reserved arrays without writing, so any bytes the file
				// lacks stay zero after the reads below.
				initialize(false);				
				
				FileInputStream inFile = new FileInputStream(getDataFile());
				
				m_mainResFileInterrupted = (inFile.read() == 1);
				// On a one-byte file this read hits the end of the stream and returns -1, so the
				// flag comes out false.
				m_secondaryFilesPassedOnce = (inFile.read() == 1);
				
				if (!oldTemplate)
				{
						inFile.read(m_prevVerifiedVersion);
						inFile.read(m_reserved);
				}
				
				inFile.close();

				Debug.log("Read resource download data file.");
				
				if (oldTemplate)
				{
					Debug.log("Updating old template dlstatus.dat");
					// Rewrites the file at once in the full 257-byte layout.
					saveFile();
				}
			}
			catch (Exception e)
			{
				Debug.log("Error reading resource download data file. Will initialize.", e);

				// Any read failure resets the arrays and overwrites the file with the defaults.
				initialize();
			}
		}
		else
		{
			initialize();
		}
	}
	
	//=====================================================================================
	// Static Methods
	//=====================================================================================
	public static boolean areThereSpecialFiles()
	{
		// Sizes and checksums come from parallel arrays that use the same index as this filename
		// array.
		return (GameLet.SPECIAL_RES_FILENAME_ARRAY != null);
	}
	/**
	 * Returns false when there are no special files, when there is no main resource file, or when
	 * a file is present after one that is missing or the wrong size; otherwise it returns true.
	 * Example with sizes {100,50,80}: file 0 at 100 bytes, file 1 at 20 and file 2 absent gives
	 * true, while file 0 absent and file 1 present gives false.
	 */
	public static boolean areSpecialFilesSequential()
	{
		if (GameLet.SPECIAL_RES_FILENAME_ARRAY == null)
		{
			return false;
		}
		
		File mainResFile = GluUtil.findResourceFile();
		
        if (mainResFile == null)
        {
        	return false;
        }
    	
		boolean sequential = true;

		// The special files sit in the same directory as the main resource file.
		String dirAndSlash = GluUtil.getFileDirectoryWithEnder(mainResFile.getAbsolutePath());
		
        for (int loop = 0; loop < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; loop++)
		{
			File f = new File(dirAndSlash + GameLet.SPECIAL_RES_FILENAME_ARRAY[loop]);

			
			if (f.exists())
			{
				if (sequential)
				{
					if (f.length() != GameLet.SPECIAL_RES_FILESIZE_ARRAY[loop])
					{
						sequential = false;
					}
				}
				else
				{
					return false;
				}
			}
			else 
			{
				sequential = false;
			}
		}
        
        return true;
	}	
	/**
	 * Total expected bytes of the whole special set, or 0 when there is none.
	 */
	public static int getSpecialFileSize()
	{
		return (areThereSpecialFiles() == false ? 0 : GluUtil.sumIntArray(GameLet.SPECIAL_RES_FILESIZE_ARRAY));
	}
	public static void getSpecialStartPosition(int[] stats)
	{		
		// returns in stats array:
		// stats[0]: SPECIAL_STAT_BYTE_START  			byte start position of partially downloaded files
		// stats[1]: SPECIAL_STAT_NTH_FILE_START    	nth file we are partially downloading
		// stats[2]: SPECIAL_STAT_SINGLE_FILE_BYTE_START    byte start position of file within that nth file we are partially downloading
		
		File mainResFile = GluUtil.findResourceFile();
		
        int currentPosition = 0;
        int currentFile = 0;
        int incompleteFilePosition = 0;
        
        if (mainResFile != null)
        {
    		String dirAndSlash = GluUtil.getFileDirectoryWithEnder(mainResFile.getAbsolutePath());

            // Walks the files in order and stops at the first missing one or the first one of the
            // wrong size; that file's length becomes the offset inside it. Example with sizes
            // {100,50,80}, file 0 complete and file 1 at 30 bytes: stats become {130,1,30}. When
            // the main resource file exists, the filename array must not be null.
            for (int loop = 0; loop < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; loop++)
    		{
    			File f = new File(dirAndSlash + GameLet.SPECIAL_RES_FILENAME_ARRAY[loop]);

    			if (!f.exists())
    			{
    				break;
    			}

    			currentFile++;

                int currentFilesize = (int) f.length();
                if (currentFilesize != GameLet.SPECIAL_RES_FILESIZE_ARRAY[loop])
                {
                    // An incomplete file is not counted as done, so stats[1] stays at its index.
                    currentFile--;
                    incompleteFilePosition = currentFilesize;
                }

                currentPosition += currentFilesize;

                if (incompleteFilePosition != 0)
                {
                    break;
                }
    		}

        }

        stats[0] = currentPosition;
        stats[1] = currentFile;
        stats[2] = incompleteFilePosition;

        Debug.log("stats[SPECIAL_STAT_BYTE_START] = " + stats[0]);
        Debug.log("stats[SPECIAL_STAT_NTH_FILE_START] = " + stats[1]);
        Debug.log("stats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = " + stats[2]);
	}	
	/**
	 * Builds a path beside the main resource file. Returns null when there is no main file or when
	 * its path has no slash.
	 */
	private static File getSecondaryFile(String filename)
	{
		File mainResFile = GluUtil.findResourceFile();
		
        if (mainResFile == null)
        {
        	return null;
        }

        String resName = mainResFile.getAbsolutePath();
        
        int n = resName.lastIndexOf("/");
        
        if (n == -1)
        {
        	return null;
        }
        
        String newName = resName.substring(0, n + 1) + filename;
        return new File(newName);
	}
	private static File getDataFile()
	{
		return new File(GluUtil.getLocalSaveDirectory() + "dlstatus.dat");
	}
	/**
	 * Needs instance to be set, because it clears the checksum state through it. Only files that
	 * exist are deleted, and a failed delete is not reported.
	 */
	public static void deleteSpecialFiles()
	{
        if (GameLet.SPECIAL_RES_FILENAME_ARRAY == null)
        {
        	return;
        }
        
        // the parts found bad at the last check are gone with the files: the next download is whole
        instance.clearSpecialChecksumState();
        	
		File f = GluUtil.findResourceFile();

        if (f == null)
        {
            return;
        }
        
        // logs with a stack trace to show who deletes the files
        try
        {
        	throw new Exception();
        }
        catch (Exception e)
        {
        	Debug.log("Deleting special resource files.", e);
        }
        
        String dirAndSlash = GluUtil.getFileDirectoryWithEnder(f.getAbsolutePath());
		
    	for (int loop = 0; loop < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; loop++)
		{
			f = new File(dirAndSlash + GameLet.SPECIAL_RES_FILENAME_ARRAY[loop]);

			if (f.exists())
			{
				f.delete();
			}
		}
	}
	/**
	 * Overwrites resFilename with a single zero byte; a failure is only logged.
	 */
	public static void createDummyPrimaryResource(String resFilename)
	{
		try
		{
			File dummyFile = new File(resFilename);
			
			FileOutputStream outFile = new FileOutputStream(dummyFile, false);
			outFile.write(0);
			outFile.close();
		}
		catch (Exception e)
		{
			Debug.log("Cannot create a 1 byte file. That's not good. Filename=" + resFilename, e);
		}
	}
	// null for success
	private String downloadFile(byte type, String filename_part, int offset_part, int partSize_part)
	{
		// Returns null on success and otherwise a localized message; it returns "app done" when no
		// view exists. The view's m_bytesDownloaded carries progress and also sets the resume
		// offset, so the view's filenames and byte count must be ready before the call. The part
		// arguments matter only for SPECIAL_RESOURCE_PART; the callers pass -1 for the other
		// types.
		boolean			secondaryFile = (type == SPECIAL_RESOURCE);
		boolean 		mainResFile = (type == ORIGINAL_RESOURCE);
		ResFileDownloadView view = ResFileDownloadView.instance;
		
		if (view == null)
		{
			return "app done";
		}
		
		int[] stats = null; // bytes so far, index of file currently being downloaded, offset within that file
		
		if (type == SPECIAL_RESOURCE)
		{			
			stats = new int[3];
			// For the whole special set the start point comes from the files on disk, not from the
			// view, so a resumed run continues at the first incomplete file.
			getSpecialStartPosition(stats);
			view.m_bytesDownloaded = stats[0];
		}
		
		// The same size is used for the chunks of the free-space probe below.
		byte[] buffer = new byte[4092];

		InputStream in = null;
		FileOutputStream out = null;
		String resURL = null; 
		HttpURLConnection conn = null;
		int responseCode = -1;
		String errMsg = null;

		String filename = null;
		File f = null;
		File f_resume = null;
		
		if (type == SPECIAL_RESOURCE_PART)
		{			
			resURL = (String) GameLet.instance.m_nativeProperties.get(GameLet.KEY_SPECIAL_FILE_URL);			
			m_specialCurrentFilename = GluUtil.getRelativeFilename(filename_part);
			f = new File(filename_part);
			// A part is always fetched from scratch, so its progress starts again at zero.
			ResFileDownloadView.instance.m_bytesDownloaded = 0;
		}
		else if (type == SPECIAL_RESOURCE)
		{			
			filename = GameLet.SPECIAL_RES_FILENAME_ARRAY[GameLet.SPECIAL_RES_FILENAME_ARRAY.length - 1];
			
			int currentPosition = 0;

			// Picks the first file whose running end lies beyond the bytes already held. Example
			// with sizes {100,50} and 130 bytes held: 100 is not past 130 but 150 is, so file 1 is
			// chosen. With all 150 bytes held, the last file stays chosen.
			for (int loop = 0; loop < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; loop++)
			{
                currentPosition += GameLet.SPECIAL_RES_FILESIZE_ARRAY[loop];
                
                if (currentPosition > view.m_bytesDownloaded)
                {
    				filename = GameLet.SPECIAL_RES_FILENAME_ARRAY[loop];
                	break;
                }
			}		
			
			resURL = (String) GameLet.instance.m_nativeProperties.get(GameLet.KEY_SPECIAL_FILE_URL);			
			m_specialCurrentFilename = GluUtil.getRelativeFilename(filename);
			f = getSecondaryFile(filename);
		}
		else
		{
			resURL = (String) GameLet.instance.m_nativeProperties.get(GameLet.RES_FILE_URL_KEY_TO_USE);			
			f = new File(view.m_downloadFilename);
		}
						
		// This temp file is used only by the free-space probe below.
		f_resume = new File(view.m_tempFilename);
		
		String downloadName = "error";
		if (type == ORIGINAL_RESOURCE)
		{
			downloadName = "main";
		}
		else if (type == SPECIAL_RESOURCE)
		{
			downloadName = "special";
		}
		else if (type == SPECIAL_RESOURCE_PART)
		{
			downloadName = "special_part";
		}
		else if (type == DLC_RESOURCE)
		{
			downloadName = "DLC";
		}
		else
		{
			downloadName = "unknown";
		}
		Debug.log("Downloading " + downloadName + " file from URL: " +  resURL);		
		
		// A main download resumes when the view already counts bytes, and that count is also the
		// offset asked of the server.
		boolean appendToFile = (view.m_bytesDownloaded != 0);
		int     contentLengthIfResuming = view.m_bytesDownloaded;
		
		if (type == SPECIAL_RESOURCE)
		{
		    // The special set appends only when the chosen file already has content, since its
		    // position on disk came from the files themselves.
		    appendToFile = (f.exists() && f.length() > 0);
		}
		else if (type == SPECIAL_RESOURCE_PART)
		{
			// A part overwrites its file, which matches the fresh byte count set above.
			appendToFile = false;
		}

		try
		{		
			Debug.log(f.getAbsolutePath());

			// Free space is checked on the sdcard mount when the target path contains /sdcard/,
			// and on the data directory otherwise.
			int statFsIndex = f.getAbsolutePath().indexOf("/sdcard/");
			StatFs statFs = new StatFs(statFsIndex == -1 ? Environment.getDataDirectory().getAbsolutePath() : "/sdcard/");

			Debug.printStatFs("root FS", new StatFs(Environment.getDataDirectory().getAbsolutePath()));
			Debug.printStatFs("sdcard FS", new StatFs("/sdcard/"));				
			Debug.printStatFs("target FS", statFs);	
			
			// A block count of 0 marks the space as unknown (-1), which switches to the probe. The
			// long cast keeps the product from overflowing an int.
			long availableBytes = (statFs.getBlockCount() == 0 ? -1L : (long) statFs.getBlockSize() * statFs.getAvailableBlocks());
			
			// Only the bytes still to come must fit. Example: a main size of 1000 with 400 already
			// held needs 600.
			long targetSize = GameLet.RES_FILE_SIZE_TO_USE - contentLengthIfResuming;
			
			if (type == SPECIAL_RESOURCE)
			{
				targetSize = getSpecialFileSize() - contentLengthIfResuming;
			}
			else if (type == SPECIAL_RESOURCE_PART)
			{
				targetSize = partSize_part;
			}
			
			if (availableBytes == -1L)
			{
				Debug.log("Could not determine space available. Doing it the old fashioned way.");
				
				// fill a temp file up to the target size to find out whether there is room
				out = new FileOutputStream(f_resume, false);
				f_resume.delete();
				f_resume.createNewFile();
				
				boolean outOfSpace = false;
				// Writes 4092-byte chunks until at least targetSize bytes are written or the user
				// cancels; the first failed write counts as out of space. The temp file is removed
				// afterwards in either case.
				for (int loop = 0; loop < targetSize && !view.m_downloadCancelled; loop += buffer.length)
				{
					try
					{
						out.write(buffer, 0, buffer.length);
					}
					catch (IOException ioe)
					{
						Debug.log("Could not create temp file. Insufficient storage. bailing...");
						errMsg = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE),
							GluUtil.getBytesStringNice(targetSize));
						outOfSpace = true;
						break;
					}
				}
				
				try
				{
					out.close();
					out = null;
				}
				catch (Exception e) 
				{
					//do nothing
				}
				
				try
				{
					if (f_resume.exists())
					{
						f_resume.delete();
					}
				}
				catch (Exception e) 
				{
					//do nothing
				}
				
				if (outOfSpace)
				{
					// A plain Exception lands in the generic catch, which keeps the message
					// already set.
					throw new Exception();
				}
			}
			else
			{					
				Debug.log("Space available: " + availableBytes);

				if (targetSize > availableBytes)
				{
					Debug.log("Insufficient storage. bailing...");
					errMsg = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE_DETAILED),
						GluUtil.getBytesStringNice(targetSize),
						GluUtil.getBytesStringNice(availableBytes));
					throw new Exception();
				}
			}
			
			try
			{
				// A part passes its own offset and length; every other type passes the byte count
				// already held as the resume point.
				if (offset_part >= 0 && partSize_part > 0)
				{			
					conn = GluUtil.createURLConnection(resURL, offset_part, partSize_part);
				}
				else
				{			
					conn = GluUtil.createURLConnection(resURL, contentLengthIfResuming);
				}
				
				responseCode = conn.getResponseCode();
				
		        String resHeader = conn.getResponseMessage();
		        Debug.log("Response message: " + resHeader);
				
				String httpMethod = conn.getRequestMethod();
		        Debug.log("Response method: " + httpMethod);
			
				int length = GluUtil.getContentLength(conn);
				// A content length of 0 turns off the size check below.
				if (length == 0)
				{
					Debug.log("Will not do file size check.");
				}
				else
				{
					Debug.log("Will do file size check, content-length=" + length);
				}
				
				boolean passedCheck = false;
				
				if (type == SPECIAL_RESOURCE)
				{
					// With a 206 the body holds only the rest of the file, so the bytes already
					// held are added back. Example: a total of 1000 with 400 held and a 206 of
					// length 600 gives 1000 and passes; a 200 of length 1000 also passes.
					passedCheck = (length + (responseCode == 206 ? contentLengthIfResuming : 0) == getSpecialFileSize());
				}
				else if (type == ORIGINAL_RESOURCE)
				{
					passedCheck = (length + (responseCode == 206 ? contentLengthIfResuming : 0) == GameLet.RES_FILE_SIZE_TO_USE);					
				}			
				else if (type == SPECIAL_RESOURCE_PART)
				{				
					passedCheck = true;				
				}
				else
				{
		            passedCheck = true;
				}
				
				// A mismatch stops the download with a bad-size message that names the app and its
				// full version.
				if (!passedCheck && length != 0)
				{
					errMsg = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_BAD_SIZE),
							GluUtil.getString(R.string.app_name),
							GameLet.instance.m_fullVersion);
					throw new Exception();
				}
		
				if (responseCode == 206)
				{
					Debug.log("Resume successful.");
				}
				else if (responseCode == 200)
				{
					if (contentLengthIfResuming != 0)
					{
						Debug.log("Resume not supported.");

						// The server ignored the range and will send from byte 0, so what it
						// sends is written again from the start: the special set from its first
						// file on.
						ResFileDownloadView.instance.m_bytesDownloaded = 0;
						appendToFile = false;
						if (secondaryFile)
						{
							stats[0] = stats[1] = stats[2] = 0;
							f = getSecondaryFile(GameLet.SPECIAL_RES_FILENAME_ARRAY[0]);
						}
					}
				}
				else if (responseCode == 416) // HTTP_REQUESTED_RANGE_NOT_SATISFIABLE
				{
					// The 416 becomes a ProtocolException, so it ends with the connection-failed
					// message like the other failures here.
					Debug.log("416: Requested range not satisfiable. The optional resource file is probably fine.");

	            	throw new ProtocolException("Everything's fine.");					
				}
				else
				{
					// Any other status becomes an IOException, which is rethrown below as a
					// ProtocolException.
					throw new IOException("Response code: " + responseCode);
				}
				
				in = conn.getInputStream();
			}
			catch (UnknownHostException uhe)
			{
				// All errors while connecting are wrapped as ProtocolException so the outer
				// handler reports a failed connection. IOExceptions raised later while reading
				// reach the connection-dropped handler instead.
				Debug.log(uhe.getMessage(), uhe);
				throw new ProtocolException(uhe.getMessage());
			}
			catch (IOException ioe)
			{					
				Debug.log(ioe.getMessage(), ioe);
				throw new ProtocolException(ioe.getMessage());
			}
				
			// The file is opened only after the server has answered, so a failed request leaves
			// the existing file as it was.
			out = new FileOutputStream(f, appendToFile);
			
			Debug.log("Download: Starting to grab from buffer. bufferSize=" + buffer.length + " File=" + f.getAbsolutePath());
			
			int count = 0;
            
			// Cancellation is checked after each read, so a buffer read after cancelling is
			// dropped without being written.
			while ((count = in.read(buffer)) != -1 && !ResFileDownloadView.instance.m_downloadCancelled)
			{			
				try
				{
					if (type == SPECIAL_RESOURCE)
					{
						int startOffset = 0;
												
						// Splits each buffer across file boundaries: stats[1] is the current file,
						// stats[2] the bytes in it and stats[0] the running total. Example with
						// sizes {100,50}, stats {90,0,90} and 30 bytes read: 10 bytes finish file
						// 0 (stats {100,1,0}), the output moves to the next file, and 20 bytes go
						// to file 1 (stats {120,1,20}).
						while (count > 0)
						{
							// When the server sends more than the declared sizes, stats[1] runs
							// past the array and the ArrayIndexOutOfBoundsException handler below
							// takes over.
							int sizeOfFile = GameLet.SPECIAL_RES_FILESIZE_ARRAY[stats[1]];
							int writeSize = sizeOfFile - stats[2];
							
							if (writeSize == count)
							{
								out.write(buffer, startOffset, count);
								
								stats[1]++; // advance to next file
								stats[2] = 0; // offset also reset since we just finished a file
								stats[0] = count + stats[0];
								
								count = 0; // we are done with this buffer, the file we were writing to is finished
							}
							else if (writeSize > count)
							{
								out.write(buffer, startOffset, count);
								
								stats[2] += count;
								stats[0] = count + stats[0];
								
								count = 0; // we are done with this buffer, the file we were writing to is not finished
							}
							else // we have even more after having finished this file! 
							{
								out.write(buffer, startOffset, writeSize);
								
								stats[1]++; // advance to next file
								stats[2] = 0; // offset also reset since we just finished a file
								stats[0] += writeSize;
								
								count -= writeSize;
								startOffset += writeSize;
							}							
							
							// After the last file stats[1] equals the array length, so no further
							// file is opened and out stays on the last one.
							if (stats[2] == 0 && stats[1] < GameLet.SPECIAL_RES_FILESIZE_ARRAY.length) // current file is done, time for next one
							{
								out.close();
								
								filename = GameLet.SPECIAL_RES_FILENAME_ARRAY[stats[1]];
								
								m_specialCurrentFilename = GluUtil.getRelativeFilename(filename);
								f = getSecondaryFile(filename);
								out = new FileOutputStream(f, false);
							}							
						}						

						view.m_bytesDownloaded = stats[0];
						// Skips the shared write below, because these bytes were already written
						// above.
						continue;
					}

					out.write(buffer, 0, count);							

					// Only main and part downloads count here; the special set updates its count
					// from stats above.
					if (mainResFile || type == SPECIAL_RESOURCE_PART)
					{							
						ResFileDownloadView.instance.m_bytesDownloaded += count;
					}
				}
				catch (IOException ioe)
				{
					// A failed write is reported as insufficient storage, sized by the main
					// resource size for every type.
					Debug.log("Download failed.", ioe);
					errMsg = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE), GluUtil.getBytesStringNice(GameLet.RES_FILE_SIZE_TO_USE));
					
					try
					{
						out.close();
						
						try
						{
							if (f.exists())
							{
								if (mainResFile)
								{
									// For the main file, the count is reset to what actually
									// reached disk, so a resume starts from there.
									ResFileDownloadView.instance.m_bytesDownloaded = ((int) f.length());
								}
							}
						}
						catch (Exception e)
						{
							//.... don't care
						}
						
						out = null;
					}
					catch (Exception e)
					{
						//.... don't care
					}
					
					// A generic Exception keeps the storage message in the catch below.
					throw new Exception();
				}
			}//end while					
			
			Debug.log("Download: Finished grabbing from server.   count=" + count);

			out.close();
			
			// A cancelled transfer still closes normally but returns the cancel message.
			if (ResFileDownloadView.instance.m_downloadCancelled)
			{
				errMsg = GluUtil.getString(R.string.IDS_DOWNLOAD_CANCELLED_BY_USER);
			}
			else
			{
				errMsg = null;
			}
		}
		catch (ProtocolException e)
		{
			Debug.log("Connection failed, error: " + responseCode + "  " + e, e);
			errMsg = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED);
		}
		catch (IOException e)
		{
			errMsg = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED);

			Debug.log("Filename: " + f.getAbsolutePath(), e);
		}
		catch (ArrayIndexOutOfBoundsException aioobe)
		{
			Debug.log("Logic error: " + aioobe, aioobe);
			
			// For the special types this becomes a RuntimeException that leaves the method. For
			// the other types errMsg stays null here, and the file checks after the finally decide
			// the result.
			if (type == SPECIAL_RESOURCE || 
				type == SPECIAL_RESOURCE_PART)
			{
				throw new RuntimeException("Your special *.gpk resource pack is the wrong URL. (filesize larger than expected) Fix it in the properties file.");
			}
		}
		catch (Exception e)
		{
			if (errMsg == null)
			{						
				Debug.log("Unknown download error.", e);						
				errMsg = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_UNKNOWN_REASON) + " (" + e.toString() + ")";
			}
		}
		finally
		{
			// Closes the stream, connection and file; any of them may already be null or closed,
			// and errors are ignored.
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					//do nothing
				}
			}
			
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					//do nothing
				}
			}
			
			if (conn != null)
			{
				try
				{
					conn.disconnect();
				}						
				catch (Exception e)
				{
					//do nothing
				}
			}			
		}
		
		boolean finishedAndDownloaded = false;
		
        // An empty file is removed. A non-empty file counts as having received data, even when
        // there was an error.
        if (f.exists())
        {
        	if (f.length() == 0)
        	{
	    	    f.delete();
        	}
        	else
        	{
                finishedAndDownloaded = true;
        	}
        }
        else
        {
            finishedAndDownloaded = false;
        }

        // When no bytes were counted, these types have nothing usable, so the file is removed as
        // well.
        if (view.m_bytesDownloaded == 0 && 
 		   (mainResFile || secondaryFile || type == SPECIAL_RESOURCE_PART))
        {
		    	finishedAndDownloaded = false;
		    	if (f.exists())
		    	{
		    		f.delete();
		    	}
        }
        
        // Without a file the download cannot have succeeded, even when no error message was set.
        if (!f.exists() && errMsg == null)
        {
        	Debug.log("unknown download error... file doesn't exist");
        	errMsg = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
        }
		// Only the main download updates and saves the status file; the other types return from
		// here.
		if (errMsg == null)
		{
			if (type == ORIGINAL_RESOURCE)
			{
				m_mainResFileInterrupted = false;				
			}
			else if (type == DLC_RESOURCE)
			{
				throw new RuntimeException("implement me!!!");
			}
			else
			{
				return errMsg;
			}
		}
		else
		{
			if (!mainResFile)
			{
				return errMsg;
			}
			// An interrupted main download is recorded once any data has reached the file, and it
			// stays set until a successful main download clears it.
			m_mainResFileInterrupted = m_mainResFileInterrupted || finishedAndDownloaded;				
		}
		saveFile();

		return errMsg;
	}
	
	/**
	 * Zeroes the version and reserved arrays and leaves both flags as they are.
	 */
	private void initialize(boolean writeOut)
	{		
		GluUtil.zero(m_prevVerifiedVersion);
		GluUtil.zero(m_reserved);
		
		if (writeOut)
		{
			saveFile();
		}
	}	
	public final void initialize()
	{
		initialize(true);
	}
	public final void saveFile()
	{
		try
		{
			// Writes the 257-byte layout that the constructor reads, in the same field order;
			// errors are only logged.
			FileOutputStream outFile = new FileOutputStream(getDataFile(), false);
			
			try
			{
				outFile.write(m_mainResFileInterrupted ? 1 : 0);
				outFile.write(m_secondaryFilesPassedOnce ? 1 : 0);
				outFile.write(m_prevVerifiedVersion);
				outFile.write(m_reserved);
			}
			finally
			{
				outFile.close();
			}

			Debug.log("Wrote resource download data file.");
		}
		catch (Exception e)
		{
			Debug.log ("Error writing resource download data file.", e);
		}
	}	
	
	//=========================================================================================
	// Methods
	//=========================================================================================	
	public final void setSecondaryFilesPassed(boolean resultOfOperation)
	{
		// Marking a pass records the running version so that performSpecialChecksumAsync can skip
		// checksumming it; marking a fail keeps the old version bytes. Each part is cast to a
		// byte, and the comparison uses the same cast, so parts above 127 still match.
		m_secondaryFilesPassedOnce = resultOfOperation;

		
		if (resultOfOperation)
		{
			m_prevVerifiedVersion[0] = (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionMajor);
			m_prevVerifiedVersion[1] = (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionMinor);
			m_prevVerifiedVersion[2] = (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionMicro);
			m_prevVerifiedVersion[3] = (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionNano);
		}
		
		saveFile();
	}	
	/**
	 * Progress across part downloads: the parts already done plus the live count for the current
	 * part.
	 */
	public final int getSpecialFilePartDownloaded() { return (m_specialFilePartCompletedSoFar + ResFileDownloadView.instance.m_bytesDownloaded); }
	public final int getSpecialFilePartTotal()
	{
		return m_specialFilePartTotal;
	}	
	//returns true if checksumming is done
	//returns false if checksumming is in progress
	public final boolean performSpecialChecksumAsync()
	{		
		// Returns true when no work starts: the version is already verified, there are no special
		// files, the files are already checksummed, or there is no main resource file. Returns
		// false once the thread has started; poll specialFilesChecksumInProgress or
		// wereSpecialFilesChecksummed to see when it ends.
		boolean versionAlreadyVerified =
				m_prevVerifiedVersion[0] == (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionMajor) &&
				m_prevVerifiedVersion[1] == (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionMinor) &&
				m_prevVerifiedVersion[2] == (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionMicro) &&
				m_prevVerifiedVersion[3] == (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionNano);
		
		if (versionAlreadyVerified)
		{
			Debug.log("Verified version is current, so no checksumming special resources.");
		}
		else if (GameLet.SPECIAL_RES_FILENAME_ARRAY == null)
		{
			Debug.log("No special resources to checksum.");
		}
		else
		{
			if (m_specialFilesChecksummed)
			{
				Debug.log("Special files already checksummed, but not fully downloaded. Not checksumming again.");
			}
			else
			{
				File f = GluUtil.findResourceFile();
				if (f != null)
				{
					// The list must start empty; any leftovers are reported and dropped.
					if (m_splitSpecialDownloads.size() > 0)					
					{
						Debug.devDie("Reset m_splitSpecialDownloads before refilling it.");
						m_splitSpecialDownloads.removeAllElements();
					}
					
					// Set before the thread starts, so a caller polling right after sees the check
					// as running.
					m_specialFilesBeingChecksummed = true;
					
					m_specialChecksumThread = new Thread()
					{
						public void run()
						{							
							File mainResFile = GluUtil.findResourceFile();
							
					        if (mainResFile != null)
					        {
					    		String dirAndSlash = GluUtil.getFileDirectoryWithEnder(mainResFile.getAbsolutePath());
					    		int totalFilesize = 0;
					            // Offsets are running sums of the sizes before each file. Example
					            // with sizes {100,50,80}: offsets 0, 100 and 150.
					            for (int loop = 0; loop < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; loop++)
								{
									String fullname = dirAndSlash + GameLet.SPECIAL_RES_FILENAME_ARRAY[loop];
									
									SplitDownloadSpec filePart = new SplitDownloadSpec(fullname, GameLet.SPECIAL_RES_CHECKSUM_ARRAY[loop],
											totalFilesize, GameLet.SPECIAL_RES_FILESIZE_ARRAY[loop]);
																		
									m_splitSpecialDownloads.addElement(filePart);
																		
									totalFilesize += GameLet.SPECIAL_RES_FILESIZE_ARRAY[loop];
								}
								
					            // Walks backward so that removing a passing entry does not shift
					            // entries not yet visited. Failing files are deleted and their
					            // sizes added to the part total, so the list ends up holding only
					            // the files to fetch again.
					            for (int loop = m_splitSpecialDownloads.size() - 1; loop >= 0; loop--)
								{
					            	if (!m_splitSpecialDownloads.elementAt(loop).checksumPassed())
					            	{
										File f = new File(m_splitSpecialDownloads.elementAt(loop).fullFilename);
										
										if (f.exists())
										{
											f.delete();
										}
										m_specialFilePartTotal += m_splitSpecialDownloads.elementAt(loop).downloadLength;
					            	}
					            	else
					            	{
					            		m_splitSpecialDownloads.removeElementAt(loop);
					            	}
								}								
					        }
					        else
					        {
					        	Debug.devDie("Res file can't be null at this point. Fix it.");
					        }
							
							// The flags change only after the list is final, so a reader waiting
							// for the in-progress flag to clear sees a complete list.
							m_specialFilesChecksummed = true;	
							m_specialFilesBeingChecksummed = false;
							m_specialChecksumThread = null;
						}//end inner run
					};
					m_specialChecksumThread.start();							
					
					return false;
				}//end if file not null
			}
		}
		
		return true;
	}	
			
	/**
	 * Drops the failing-part list and the progress so the next check starts over; it runs after a
	 * successful special download and when the files are deleted.
	 */
	private void clearSpecialChecksumState()
	{
		m_splitSpecialDownloads.removeAllElements();
		m_specialFilesChecksummed = false;
		m_specialFilesBeingChecksummed = false;
		m_specialFilePartTotal = 0;
		m_specialFilePartCompletedSoFar = 0;
	}
	public final boolean wereSpecialFilesChecksummed()
	{
		return m_specialFilesChecksummed;
	}	
	public final boolean specialChecksumPassed()
	{ 
		// Meaningful only after the checksum thread has finished, when the list holds the failing
		// files alone.
		return m_splitSpecialDownloads.size() == 0;
	}
	/**
	 * With a finished checksum the verdict comes from it; otherwise only sizes are compared. A
	 * missing file ends the scan with false. An oversized file is deleted so it will be fetched
	 * again, while a short one is kept for resuming. Example with size 100: 120 bytes on disk is
	 * deleted and 60 is kept, and both give false.
	 */
	public final boolean verifySpecialFileIntegrity()
	{			
		if (GameLet.SPECIAL_RES_FILENAME_ARRAY == null)
		{
			return true;
		}
		else if (m_specialFilesChecksummed)
		{
			return specialChecksumPassed();
		}
		else
		{ 
			File mainResFile = GluUtil.findResourceFile();
			
	        if (mainResFile == null)
	        {
	        	Debug.log("Special files integrity assumed failed. Not even the resource is file downloaded yet.");
	            return false;
	        }
	    	
			String dirAndSlash = GluUtil.getFileDirectoryWithEnder(mainResFile.getAbsolutePath());
			
			boolean passed = true;
			
	        for (int loop = 0; loop < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; loop++)
			{
				File f = new File(dirAndSlash + GameLet.SPECIAL_RES_FILENAME_ARRAY[loop]);

				if (!f.exists() || (f.length() != GameLet.SPECIAL_RES_FILESIZE_ARRAY[loop]))
				{					
					Debug.log("File " + GameLet.SPECIAL_RES_FILENAME_ARRAY[loop] + " failed. f.exists()=" + f.exists());

					if (!f.exists())
					{					
						return false;
					}
					else
					{
						Debug.log("length="+f.length()+"  expected="+GameLet.SPECIAL_RES_FILESIZE_ARRAY[loop]);
						
						if (f.length() > GameLet.SPECIAL_RES_FILESIZE_ARRAY[loop])
						{
							f.delete();
						}
					}
					
					passed = false;
				}
			}
	        
	        return passed;	
		}					
	}
	
	/**
	 * Checks the special-file sizes before fetching the main file, then uses that result to pick
	 * the next view state.
	 */
	public final void downloadResFile()
	{						
		m_downloadThread = new Thread()
		{
			public void run()
			{
				boolean passedCheck_checksum = true;
				if (areThereSpecialFiles())
				{
					passedCheck_checksum = verifySpecialFileIntegrity();
				}
				
				ResFileDownloadView view = ResFileDownloadView.instance;
				if (view != null)
				{							
					try
					{	
						// Runtime exceptions from downloadFile, such as the one for a bad special
						// URL, are caught below and shown as a generic failure.
						view.m_downloadError = downloadFile(ORIGINAL_RESOURCE, null, -1, -1);												
					}
					catch (Exception e)
					{
						view.m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC);
					}
					
					view.m_downloadFailed = (view.m_downloadError != null);
					view.m_downloadDone = true;
					
					// Notifies only while the app is paused, and on success only when the
					// special-file size check passed.
					if (GluUtil.isAppPaused() && (passedCheck_checksum || view.m_downloadFailed))
					{						
						if (!view.m_downloadFailed)
						{
							Debug.log("***************************************************************\n" +
									  "********************** DOWNLOAD IS DONE ***********************\n" +
									  "***************************************************************");	
							
							GluUtil.sendNotification(GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT),
									GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER));																	
						}
						else
						{
							Debug.log("===============================================================\n" +
									  "= !!!!!!!!!!!!!!!!!!!!! DOWNLOAD FAILED !!!!!!!!!!!!!!!!!!!!! =\n" +
									  "===============================================================");	
							
							GluUtil.sendNotification(GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_SHORT),
									GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_TICKER));
						}									
					}
					
					m_downloadThread = null;							
					
					if (!view.m_downloadFailed)
					{							
						// If the sizes failed, the special set is fetched; if they were fine, it
						// goes on to be checksummed.
						if (!passedCheck_checksum)
						{						
							view.newState(ResFileDownloadView.STATE_DOWNLOADING_SPECIAL);	
						}
						else if (GluDownloadResMgr.areThereSpecialFiles())
						{	
							view.newState(ResFileDownloadView.STATE_DETERMINE_CHECKSUM);
						}
					}
				}
			}//end run()
		};
		
		m_downloadThread.start();
	}
	public final void downloadSpecialResFile()
	{
		// Fetches again the failing parts found by the checksum pass, or downloads the whole
		// special set when there is no such list.
		m_downloadThread = new Thread()
		{
			public void run()
			{						
				ResFileDownloadView view = ResFileDownloadView.instance;
				if (view != null)
				{							
					try
					{									
						if (m_specialFilesChecksummed &&
							m_splitSpecialDownloads.size() > 0)
						{							
							// Parts are taken from the end, so removing a finished one leaves
							// lower indices in place. The first failing part stops the loop, and
							// the rest stay listed for a retry.
							for (int loop = m_splitSpecialDownloads.size() - 1; loop >= 0; loop--)
							{
								SplitDownloadSpec filePart = m_splitSpecialDownloads.elementAt(loop);
								
								Debug.log("Downloading a file in part, offset=" + filePart.downloadOffset + "   length=" + filePart.downloadLength);
								
								view.m_downloadError = downloadFile(SPECIAL_RESOURCE_PART, filePart.fullFilename, filePart.downloadOffset, filePart.downloadLength);

								if (view.m_downloadError != null)
								{							
									break;
								}
								
								// Counted before the new check so that progress includes it; a
								// failed check takes it back out.
								m_specialFilePartCompletedSoFar += filePart.downloadLength;
								ResFileDownloadView.instance.m_bytesDownloaded = 0;

								// A fresh check is needed, since checksumPassed would return the
								// cached failure.
								if (!filePart.redoChecksum())
								{
									m_specialFilePartCompletedSoFar -= filePart.downloadLength; // counted again on the retry
									view.m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC);
									break;
								}
								
								m_splitSpecialDownloads.removeElementAt(loop);
							}
						}
						else
						{
							view.m_downloadError = downloadFile(SPECIAL_RESOURCE, null, -1, -1);
						}
					}
					catch (Exception e)
					{
						view.m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC);
					}
					
					view.m_downloadFailed = (view.m_downloadError != null);

					if (!view.m_downloadFailed) // reset for the next round
					{						
						clearSpecialChecksumState();
					}
					
					view.m_downloadDone = true;
					
					if (GluUtil.isAppPaused())
					{
						if (!view.m_downloadFailed)
						{
							Debug.log("***************************************************************\n" +
									  "********************** DOWNLOAD IS DONE ***********************\n" +
									  "***************************************************************");
							
							GluUtil.sendNotification(GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT),
									GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER));
						}
						else
						{
							Debug.log("===============================================================\n" +
									  "= !!!!!!!!!!!!!!!!!!!!! DOWNLOAD FAILED !!!!!!!!!!!!!!!!!!!!! =\n" +
									  "===============================================================");

							GluUtil.sendNotification(GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_SHORT),
									GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_TICKER));									
						}
					}					
					
					m_downloadThread = null;
				}//end if
								
			}//end inner run()
		};
		
		m_downloadThread.start();
	}
	/**
	 * True from just before performSpecialChecksumAsync starts its thread until that thread
	 * finishes or the state is cleared.
	 */
	public final boolean specialFilesChecksumInProgress() { return m_specialFilesBeingChecksummed; }
}
