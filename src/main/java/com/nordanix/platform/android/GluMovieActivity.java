/*
 * Plays one movie full-screen on a SurfaceView and tells native code when it ends. onCreate reads
 * the intent extras: an event value, the movie name and the path roots used to resolve it. Once
 * the surface exists, surfaceCreated builds a MediaPlayer, resolves the name through setDataSource
 * and prepares asynchronously. onPrepared and onVideoSizeChanged each set a flag and call
 * tryPlayback, which starts playback only when both flags are set. Touch, back, completion, pause
 * and an unreadable name all end in finishMovieActivity. The wake lock is held from resume to
 * pause, and the player is released at destroy.
 */
package com.nordanix.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

public class GluMovieActivity extends Activity implements SurfaceHolder.Callback,
                                                          MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
                                                          MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener
{
    /** Constructor */
    public GluMovieActivity()
    {
    }

    // Native stuff
    public native void OnMovieComplete(long a_Event);

    /**
     * Builds a label from the info code with extra appended; for example, bad interleaving with
     * extra 0 gives "Bad Interleaving: 0". It always returns false, which reports the event to
     * MediaPlayer as unhandled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        boolean success = false;
        String message;

        switch(what)
        {
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
            {
                message = "Unknown";
                break;
            }
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
            {
                message = "Bad Interleaving";
                break;
            }
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
            {
                message = "Metadata Update";
                break;
            }
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
            {
                message = "Not Seekable";
                break;
            }
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
            {
                message = "VideoTrack Lagging";
                break;
            }
            default:
            {
                message = "Other";
                break;
            }
        }

        message += ": " + extra;

        return success;
    }

    /**
     * Down and up events are always consumed. An up ends the movie only after a down has been seen
     * here, so an up arriving with no prior down is swallowed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean consumed = false;

        switch(ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                consumed = true;
                m_TouchDownReceived = true;
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                consumed = true;
                if(m_TouchDownReceived == true)
                {
                    m_TouchDownReceived = false;
                    finishMovieActivity();
                }
                break;
            }
        }

        return consumed;
    }

    /**
     * Routed through finishMovieActivity rather than the default finish, so native code still
     * receives the event.
     */
    @Override
    public void onBackPressed()
    {
        finishMovieActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN); // hide status bar
        FrameLayout layout = new FrameLayout(this);

        // Layout
        {
            m_Preview = new SurfaceView(this);
            layout.addView(m_Preview);
        }

        // The callback defers player creation to surfaceCreated, because the player needs a live
        // surface to draw into.
        m_Holder = m_Preview.getHolder();
        {
            m_Holder.addCallback(this);
            // Push buffers were required for video surfaces on old Android versions; newer
            // versions ignore this type.
            m_Holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        setContentView(layout);

        Intent intent = getIntent();

        // The event defaults to 0 when absent and is passed back unchanged to OnMovieComplete.
        m_ExtraMovieEvent = intent.getLongExtra("com.nordanix.platform.android.Event", 0);
        // The filename must be present, because setDataSource calls startsWith on it. Path roots
        // are joined by plain concatenation, so "/sdcard/game/" plus "intro.3gp" only works when
        // the root ends in a separator.
        m_ExtraMovieFilename = intent.getStringExtra("com.nordanix.platform.android.Filename");
        m_ExtraMovieInternalPath = intent.getStringExtra("com.nordanix.platform.android.InternalPath");
        m_ExtraMovieExternalPath = intent.getStringExtra("com.nordanix.platform.android.ExternalPath");
        m_ExtraMovieInternalAPKPath = intent.getStringExtra("com.nordanix.platform.android.InternalAPKPath");
        m_ExtraMovieTempPath = intent.getStringExtra("com.nordanix.platform.android.TempPath");
        m_ExtraMovieCachePath = intent.getStringExtra("com.nordanix.platform.android.CachePath");
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        finishMovieActivity();
    }

    /**
     * Releases the player after super, then clears the flags so a stale prepared state cannot
     * outlive it.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(m_Player != null)
        {
            m_Player.release();
            m_Player = null;
        }

        doCleanUp();
    }

    /**
     * Any pause ends the movie, so returning to the app never resumes a half-played clip.
     */
    @Override
    protected void onPause()
    {
        if(m_WakeLock != null)
        {
            m_WakeLock.release();
            m_WakeLock = null;
        }

        // If the activity is paused, then stop the player; one that is not prepared yet (or has no
        // surface) has nothing to stop, and is released at destroy
        if(m_IsPrepared)
        {
            m_Player.stop();
        }
        // When the activity is already finishing (for example, after completion), the guard in
        // finishMovieActivity makes this call a no-op.
        finishMovieActivity();

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // SCREEN_BRIGHT keeps the display on during playback. ON_AFTER_RELEASE resets the screen
        // timeout when the lock is released in onPause.
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if(pm != null)
        {
            m_WakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AndroidMovieActivity");
            if(m_WakeLock != null)
            {
                m_WakeLock.acquire();
            }
        }
    }

    public void onPrepared(MediaPlayer m)
    {
        m_IsPrepared = true;
        tryPlayback();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        // A zero width or height means the size is not yet known, so playback keeps waiting for a
        // nonzero report.
        if(width > 0 && height > 0)
        {
            m_IsVideoSizeKnown = true;
            m_Width = width;
            m_Height = height;
            tryPlayback();
        }
    }

    /**
     * Surface size changes need no action; the player keeps drawing to the same holder.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {

    }

    /**
     * Each new surface resets both flags and gets a fresh player, so events from an earlier one
     * cannot start playback.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        assert(m_Path != null);
        doCleanUp();
        m_Player = new MediaPlayer();
        if(setDataSource() == true)
        {
            m_Player.setDisplay(m_Holder);
            // Returns immediately; onPrepared arrives later through the listener set below.
            m_Player.prepareAsync();
            m_Player.setOnCompletionListener(this);
            m_Player.setOnPreparedListener(this);
            {
                m_Player.setOnVideoSizeChangedListener(this);
            }
            m_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        else
        {
            // A name that resolves nowhere ends the activity at once, so native code is still
            // told.
            finishMovieActivity();
        }
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder arg0)
    {
    }
    
    /**
     * Clears both readiness flags and the size, so tryPlayback waits for a new prepared event and
     * a new size event.
     */
    private void doCleanUp()
    {
        m_Width = 0;
        m_Height = 0;
        m_IsVideoSizeKnown = false;
        m_IsPrepared = false;
    }

    /**
     * Every way out of the movie (touch, back, completion, pause, a movie that can't be read) goes
     * through here, so native code is told once before the activity closes.
     */
    private void finishMovieActivity()
    {
        // Example: completion calls finish, then onPause runs while finishing and calls here
        // again. isFinishing is then true, so OnMovieComplete is not sent twice.
        if(isFinishing())
        {
            return;
        }
        OnMovieComplete(m_ExtraMovieEvent);
        finish();
    }
    
    /**
     * Resolves the movie name to a data source on m_Player and returns true only if one was set.
     * Names starting with "apk:" try three places in turn: the external path, then the internal
     * APK path, then the packaged assets. Any other name maps to exactly one path. A failure is
     * caught and reported as false, and the movie then ends at once.
     */
    private boolean setDataSource()
    {
        boolean success = false;
        
        // Example: "apk:movies/intro.3gp" becomes "movies/intro.3gp". It is tried under the
        // external root, then under the internal APK root, then as the asset "movies/intro.3gp".
        if(m_ExtraMovieFilename.startsWith("apk:"))
        {
            // First try an external path
            String filename = m_ExtraMovieFilename.substring("apk:".length());
            String filepath = m_ExtraMovieExternalPath + filename;
            File dataFile = new File(filepath);
            // The canRead check lets a missing file fall through to the next location without
            // raising an exception.
            if( dataFile.canRead() == true )
            {
                try
                {
                    m_Player.setDataSource(filepath);
                    success = true;
                }
                catch(IOException e)
                {
                }
            }
            
            // If that failed, then try the internal one
            if(success == false)
            {
                filepath = m_ExtraMovieInternalAPKPath + filename;
                dataFile = new File(filepath);
                if(dataFile.canRead() == true)
                {
                    try
                    {
                        m_Player.setDataSource(filepath);
                        success = true;
                    }
                    catch(IOException e)
                    {
                    }
                }
            }
            
            // If that failed, try the asset manager's path
            if(success == false)
            {
                // openFd throws an IOException for compressed assets, so such a movie leaves
                // success false here.
                AssetManager manager = getResources().getAssets();
                try
                {
                    AssetFileDescriptor afd = manager.openFd(filename);
                    // The descriptor covers the whole package file, so the offset and length pick
                    // out just this asset.
                    m_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    success = true;
                }
                catch(IOException e)
                {
                }
            }
        }
        else
        {
            String path = null;
            
            // Prefixes are checked in order; for example, "temp:clips/a.3gp" becomes the temp root
            // plus "clips/a.3gp". A name with no known prefix falls to the absolute or external
            // cases.
            if(m_ExtraMovieFilename.startsWith("data:"))
            {
                String relPath = m_ExtraMovieFilename.substring("data:".length());
                path = m_ExtraMovieInternalPath + relPath;
            }
            else if(m_ExtraMovieFilename.startsWith("temp:"))
            {
                String relPath = m_ExtraMovieFilename.substring("temp:".length());
                path = m_ExtraMovieTempPath + relPath;
            }
            else if(m_ExtraMovieFilename.startsWith("cache:"))
            {
                String relPath = m_ExtraMovieFilename.substring("cache:".length());
                path = m_ExtraMovieCachePath + relPath;
            }
            else if(m_ExtraMovieFilename.startsWith(File.separator))
            {
                // Absolute path, specified directly
                path = m_ExtraMovieFilename;
            }
            else
            {
                // Assume we have an external path
                path = m_ExtraMovieExternalPath + m_ExtraMovieFilename;
            }
            
            // There is no canRead check on this branch; an unreadable path only shows up as an
            // IOException, which returns false.
            try
            {
                m_Player.setDataSource(path);
                success = true;
            }
            catch(IOException e)
            {
            }
        }
        
        return success;
    }
    
    private void tryPlayback()
    {
        // The prepared and size events can arrive in either order; whichever comes second starts
        // playback.
        if(m_IsPrepared && m_IsVideoSizeKnown)
        {
            {
                // Sizes the surface buffer to the video's own resolution; for example, a 480x320
                // clip gets a 480x320 buffer.
                m_Holder.setFixedSize(m_Width, m_Height);
            }
            m_Player.start();
        }
    }
    
    // Members
    private SurfaceView m_Preview;
    /**
     * Non-null only between onResume and onPause.
     */
    private PowerManager.WakeLock m_WakeLock;

    // Native data
    private long m_ExtraMovieEvent;
    /**
     * Movie name, either with a prefix ("apk:", "data:", "temp:", "cache:"), as an absolute path,
     * or relative to the external root.
     */
    private String m_ExtraMovieFilename;
    private String m_ExtraMovieInternalPath;
    private String m_ExtraMovieExternalPath;
    private String m_ExtraMovieInternalAPKPath;
    private String m_ExtraMovieTempPath;
    private String m_ExtraMovieCachePath;
    
    // Members
    private boolean m_TouchDownReceived;

    private String m_Path = "Gman_intro.3gp";
    
    //
    // Movie player stuff
    //
    private MediaPlayer m_Player;
    /**
     * Kept so the player can be attached to it and the buffer can be sized once the video size is
     * known.
     */
    private SurfaceHolder m_Holder;
    private int m_Width;
    private int m_Height;
    
    /**
     * Both flags are cleared by doCleanUp and set only by the player's callbacks.
     */
    private boolean m_IsVideoSizeKnown;
    private boolean m_IsPrepared;
}
