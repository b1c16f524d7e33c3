/*
 * Shows one AdMarvel banner over the activity's content and keeps it refreshed through a small
 * state machine. The constructor stores the banner ids and posts createAdMarvelView to the
 * activity's handler. That method builds the ad view inside a full-screen LinearLayout added on
 * top of the window. showAd and hideAd set whether the banner is wanted, the SDK listener
 * callbacks report loaded or failed, and tick counts down a timer. Each of these ends in
 * updateBannerState, which decides when to request the next ad and posts the show or hide work to
 * the handler. All state is in static fields, so every instance shares one banner.
 */
package com.nordanix.android.admarvel;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.Utils;
import com.nordanix.platform.android.GluPlatformActivity;

import java.util.HashMap;

public class GluAdMarvel implements AdMarvelView.AdMarvelViewListener
{
	private static final String		TAG									= "GluAdMarvel";
	/**
	 * Sent as the partner id with every ad request made by prefetchBanner.
	 */
	private static final String		ADMARVEL_PARTNER_ID					= "YOUR_ADMARVEL_PARTNER_ID";

	private static AdMarvelView		m_view								= null;
	private static LinearLayout		m_linearLayout						= null;
	private static GluPlatformActivity m_activity							= null;
	private static String			m_smallBannerID						= null;
	private static String			m_largeBannerID						= null;
	/**
	 * Set by createAdMarvelView when the shorter screen side is at least 600; it picks the large
	 * banner id for requests and a 100 pixel banner height instead of 75.
	 */
	private static boolean			m_isTabletSize						= false;

	/**
	 * Preset placements used by displayBanner only when showAd gets x and y both -1; FULLSCREEN
	 * has no case of its own there.
	 */
	private static final int		ADMARVEL_POSITION_TOP				= 0;
	private static final int		ADMARVEL_POSITION_BOTTOM			= 1;
	private static final int		ADMARVEL_POSITION_BOTTOMRIGHT		= 2;
	private static final int		ADMARVEL_POSITION_TOPRIGHT			= 3;
	private static final int		ADMARVEL_POSITION_FULLSCREEN		= 4;
	
	/**
	 * UNKNOWN means a request is out and no answer has come, LOADED and FAILED are set by the
	 * listener callbacks, and WAIT_REFRESH means tick is counting m_refreshTimer down.
	 */
	private static final int		ADMARVEL_STATE_UNKNOWN				= 0;
	private static final int		ADMARVEL_STATE_LOADED				= 1;
	private static final int		ADMARVEL_STATE_FAILED				= 2;
	private static final int		ADMARVEL_STATE_WAIT_REFRESH			= 3;	

	private static final int		ADMARVEL_TEXT_FONT_COLOR			= 0x00000000;
	private static final int		ADMARVEL_TEXT_BACKGROUND_COLOR		= 0x00726D6D;
	private static final int		ADMARVEL_TEXT_BORDER_COLOR			= 0x00000000;
	private static final int		ADMARVEL_BACKGROUND_COLOR			= 0x00000000;
	/**
	 * Delays in the unit of the timeDelta passed to tick: the longer one after a shown ad has
	 * loaded, the shorter one after a failed request.
	 */
	private static final int		ADMARVEL_REFRESH_TIMER				= 30000;
	private static final int		ADMARVEL_RETRY_TIMER				= 15000;

	private static boolean			m_showBanner						= false;
	private static int				m_bannerState						= ADMARVEL_STATE_WAIT_REFRESH;
	private static int				m_refreshTimer						= ADMARVEL_REFRESH_TIMER;
	private static int				m_bannerX							= 0;
	private static int				m_bannerY							= 0;
	private static int				m_bannerPos							= ADMARVEL_POSITION_TOP;
	
	public static final int 		MINIMUM_REASONABLE_WVGA_DIMENSION 	= 480;
	public static final int 		MINIMUM_REASONABLE_QXGA_DIMENSION 	= 1280;
	/**
	 * A screen counts as tablet size when its shorter side reaches this value, so 800x1280 is a
	 * tablet and 480x800 is not.
	 */
	public static final int 		MINIMUM_REASONABLE_DVGA_DIMENSION 	= 600;

	/**
	 * Targeting values sent with every request; it gets an IMEI_ID entry only when the telephony
	 * service returns a device id.
	 */
	private static HashMap<String, String> m_targetParams 				= null;
	
	public GluAdMarvel(GluPlatformActivity activity, int smallBannerID, int largeBannerID)
	{
		m_activity = activity;
		// The numeric ids become decimal strings, so 1234 is sent as "1234".
		m_smallBannerID = Integer.toString(smallBannerID);
		m_largeBannerID = Integer.toString(largeBannerID);
		m_showBanner = false;
		m_bannerState = ADMARVEL_STATE_WAIT_REFRESH;
		// A negative timer makes the first tick() call updateBannerState at once, which sends the
		// first ad request as soon as the view exists.
		m_refreshTimer = -100;
		
		m_targetParams = new HashMap<String, String>(); 
        TelephonyManager telephonyManager = (TelephonyManager)m_activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            String imeiid = telephonyManager.getDeviceId();
        	if (imeiid != null)
        	{
        		m_targetParams.put("IMEI_ID", imeiid.toLowerCase());
        	}
        	else
        	{
        		// look up Build.SERIAL reflectively; the value is not used
        		try
        		{
        			Class.forName("android.os.Build").getField("SERIAL").get(null);
        		}
        		catch(Throwable e)
        		{
        		}
        	}
        }
		
		m_bannerX = 0;
		m_bannerY = 0;
		m_bannerPos = ADMARVEL_POSITION_TOP;

		// The view is built later on the handler's thread, so m_view stays null until this
		// runnable runs; updateBannerState checks for that before requesting.
		Runnable createView = new Runnable()
		{
			public final void run()
			{
				GluAdMarvel.this.createAdMarvelView();
			}
		};
		m_activity.getHandler().post(createView);
	}

	private void displayBanner()
	{
		if (m_showBanner)
		{
			Runnable updateBanner = new Runnable()
			{
				public final  void run()
				{
					WindowManager wm = (WindowManager)m_activity.getSystemService(Context.WINDOW_SERVICE);
					int screenWidth = wm.getDefaultDisplay().getWidth();
					int screenHeight = wm.getDefaultDisplay().getHeight();
					
					// Before the view has been laid out its size is 0 and stays 0 below; once laid
					// out it is replaced by the full screen width and a fixed height.
					int bannerWidth = m_view.getWidth();
					int bannerHeight = m_view.getHeight();
					if(bannerWidth > 0 && bannerHeight > 0)
					{
						if(m_isTabletSize)
						{
							// tablet
							bannerHeight = 100;
							bannerWidth = screenWidth;
						}
						else
						{
							// standard
							bannerHeight = 75;
							bannerWidth = screenWidth;
						}
					}
					
					int posX = m_bannerX;
					int posY = m_bannerY;
					// Both -1 is the marker that picks a preset position; any other pair is used
					// as pixel offsets as given.
					if (m_bannerX == -1 && m_bannerY == -1)
					{
						switch ( m_bannerPos )
						{
							case ADMARVEL_POSITION_TOP:
								posX = (screenWidth - bannerWidth) / 2;
								posY = 0;
								break;

							case ADMARVEL_POSITION_BOTTOM:
								posX = (screenWidth - bannerWidth) / 2;
								// On a 480x800 phone with a laid-out view this gives posY = 800 -
								// 75 = 725.
								posY = screenHeight - bannerHeight;
								break;

							case ADMARVEL_POSITION_BOTTOMRIGHT:
								posX = screenWidth - bannerWidth;
								posY = screenHeight - bannerHeight;
								break;

							case ADMARVEL_POSITION_TOPRIGHT:
								posX = screenWidth - bannerWidth;
								posY = 0;
								break;

							// FULLSCREEN and unknown codes land here and leave posX and posY at
							// -1.
							default:
								break;
						}
					}
					
					// The layout fills the screen with LEFT|TOP gravity, so its left and top
					// padding place the banner's top-left corner at posX,posY.
					m_linearLayout.setPadding(posX, posY, 0, 0);
					m_view.setVisibility(View.VISIBLE);
					m_linearLayout.setVisibility(View.VISIBLE);
				}
			};
			m_activity.getHandler().post(updateBanner);
		}
	}

	private void hideBanner()
	{
		Runnable updateBanner = new Runnable()
		{
			public final  void run()
			{
				m_view.setVisibility(View.INVISIBLE);
				m_linearLayout.setVisibility(View.INVISIBLE);
			}
		};
		m_activity.getHandler().post(updateBanner);
	}

	private void prefetchBanner()
	{
		// The answer arrives through onReceiveAd or onFailedToReceiveAd, which set the state and
		// run updateBannerState again.
		m_view.requestNewAd(m_targetParams, ADMARVEL_PARTNER_ID, (m_isTabletSize) ? m_largeBannerID : m_smallBannerID);
	}
	
	/**
	 * The order of these checks matters. A loaded or failed state is first turned into
	 * WAIT_REFRESH with a timer. A fresh request only happens once that timer has gone negative
	 * and the handler has built the view.
	 * The banner is then shown or hidden whichever branch ran.
	 */
	private void updateBannerState()
	{
		// An ad that loads while hidden stays LOADED, and tick does nothing outside WAIT_REFRESH,
		// so the refresh countdown only starts once showAd runs.
		if (m_bannerState == ADMARVEL_STATE_LOADED && m_showBanner)
		{
			m_bannerState = ADMARVEL_STATE_WAIT_REFRESH;
			m_refreshTimer = ADMARVEL_REFRESH_TIMER;
		}
		if (m_bannerState == ADMARVEL_STATE_FAILED)
		{
			m_bannerState = ADMARVEL_STATE_WAIT_REFRESH;
			m_refreshTimer = ADMARVEL_RETRY_TIMER;
		}
		if (m_bannerState == ADMARVEL_STATE_WAIT_REFRESH && m_refreshTimer < 0 && m_view != null)
		{
			prefetchBanner();
			// UNKNOWN keeps tick and later calls from sending another request until a callback
			// answers this one.
			m_bannerState = ADMARVEL_STATE_UNKNOWN;
		}
		if (!m_showBanner)
		{
			hideBanner();
		}
		else
		{
			displayBanner();
		}
	}

	/**
	 * Any exception is caught and ignored, so a failure part way can leave m_view set while
	 * m_linearLayout is still null, or both null.
	 */
	public void createAdMarvelView()
	{
		try
		{
			WindowManager wm = (WindowManager)m_activity.getSystemService(Context.WINDOW_SERVICE);
			int screenWidth = wm.getDefaultDisplay().getWidth();
			int screenHeight = wm.getDefaultDisplay().getHeight();
			m_isTabletSize = (Math.min(screenWidth, screenHeight) >= MINIMUM_REASONABLE_DVGA_DIMENSION);

			m_view = new AdMarvelView(m_activity);

			// configure admarvel view
			m_view.setAdMarvelBackgroundColor(ADMARVEL_BACKGROUND_COLOR);
			m_view.setTextBackgroundColor(ADMARVEL_TEXT_BACKGROUND_COLOR);
			m_view.setTextBorderColor(ADMARVEL_TEXT_BORDER_COLOR);
			m_view.setTextFontColor(ADMARVEL_TEXT_FONT_COLOR);

			// hook up as a listener
			m_view.setListener(this);

			m_view.setVisibility(View.INVISIBLE);

			// now create our layout insert this thing into it
			m_linearLayout = new LinearLayout(m_activity);
			// The wrapper is as large as the screen so its padding alone can move the banner
			// anywhere.
			m_linearLayout.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
			m_linearLayout.setVisibility(View.INVISIBLE);
			m_linearLayout.setGravity(Gravity.LEFT | Gravity.TOP);
			m_linearLayout.setPadding(m_bannerX, m_bannerY, 0, 0);
			m_linearLayout.addView(m_view);

			m_activity.getWindow().addContentView(m_linearLayout, new ViewGroup.LayoutParams(screenWidth, screenHeight));
		}
		catch(Exception e)
		{
		}
	}

	public void hideAd()
	{
		m_showBanner = false;
		updateBannerState();
	}

	/**
	 * m_view must already exist; isShown is true only when the view and all its ancestors are
	 * visible and attached to a window.
	 */
	public boolean isVisible()
	{
		return m_view.isShown();
	}

	public void onClickAd(AdMarvelView adView, String clickUrl)
	{
	}

	public void onClose()
	{
	}

	public void onExpand()
	{
	}

	/**
	 * FAILED becomes WAIT_REFRESH with the retry delay inside updateBannerState.
	 */
	public void onFailedToReceiveAd(AdMarvelView adView, int errorCode, Utils.ErrorReason errorReason)
	{
		m_bannerState = ADMARVEL_STATE_FAILED;
		updateBannerState();
	}

	public void onReceiveAd(AdMarvelView adView)
	{
		m_bannerState = ADMARVEL_STATE_LOADED;
		updateBannerState();
	}

	public void onRequestAd(AdMarvelView adView)
	{
	}

	/**
	 * Pass x = y = -1 with one of the position codes for a preset placement; other values are
	 * pixel offsets and position is then not used.
	 */
	public void showAd(int position, int x, int y)
	{
		m_bannerX = x;
		m_bannerY = y;
		m_bannerPos = position;

		m_showBanner = true;
		updateBannerState();
	}

	/**
	 * Only WAIT_REFRESH counts down, and only while the timer is not yet negative. With a timer of
	 * 30000 and steps of 16, the 1875th call leaves 0 and the 1876th leaves -16, which triggers
	 * the request. A negative start such as the constructor's -100 skips the subtraction and calls
	 * updateBannerState on every tick until a request goes out.
	 */
	public void tick(int timeDelta)
	{
		if (m_bannerState == ADMARVEL_STATE_WAIT_REFRESH)
		{
			if (m_refreshTimer >= 0)
			{
				m_refreshTimer -= timeDelta;
			}
			if (m_refreshTimer < 0)
			{
				updateBannerState();
			}
		}
	}
}
