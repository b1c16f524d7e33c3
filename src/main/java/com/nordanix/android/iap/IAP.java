/*
 * Static front for in-app purchases over one IAPObject provider. createIAPInstance installs the
 * Google provider and loads iap.properties from the app assets into IAP_PROVIDER_MASKS as item id
 * to provider bitmask. It then maps each item's real product id back to it through
 * initSingleProduct. The query methods forward to the provider and answer false while none is
 * installed, and nativeIsItemSupported checks an item's mask against the provider's id before
 * asking the provider. destroyIAPInstance notifies the provider and clears the shared fields, and
 * IAPView holds paints, subview bounds and a visibility mask.
 */
package com.nordanix.android.iap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public final class IAP
{
	/**
	 * Null before createIAPInstance and after destroyIAPInstance.
	 */
	public static IAPObject				instance					= null;
	/**
	 * Item id to provider bitmask; entries are added by createIAPInstance and never removed here,
	 * so a second call keeps earlier ones and overwrites duplicates.
	 */
	public static final Hashtable<String, Long> IAP_PROVIDER_MASKS = new SettingsHash<String, Long>();
	private static final String PRODUCT_TABLE_FILENAME = "iap.properties";

	// -1 means no transaction
	public static int			sm_transactionState						= -1;
	/**
	 * Real product id from the provider mapped to the item id from the product table.
	 */
	public static Hashtable<String, String>				m_realToNativeProductIdHash				= new Hashtable<String, String>();

	/**
	 * Hashtable subclass used for the provider settings.
	 */
	public static final class SettingsHash<K, V> extends Hashtable<K, V>
	{
	}

	/**
	 * A provider's product data; the Google provider receives none.
	 */
	public static final class Inventory
	{
	}

	private static Thread m_getDataFromServerThread = null;

	private static String JSON_PROPERTY_GAME	                    = "game";
	private static String JSON_PROPERTY_MARKET	                    = "market";
	private static String JSON_PROPERTY_PRODUCTS                   = "products";
	private static String JSON_PROPERTY_PRODUCTS_PRODUCT            = "product";
	private static String JSON_PROPERTY_PRODUCTS_PRICE              = "price_us";
	private static String JSON_PROPERTY_PRODUCTS_NAME               = "name";
	
	public static void createIAPInstance()
	{
		instance = null;
		sm_transactionState = -1;
		Debug.log("payment: Google");
		instance = new GluGoogleIAP(null);
		
		// the game's product table ships with the app: each item id with the mask of the providers that sell it
		try
		{
			final InputStream in = IAPJava.m_activity.getAssets().open(PRODUCT_TABLE_FILENAME);
			final Properties table = new Properties();
			// Each value must be a decimal long, such as 3; Long.valueOf throws
			// NumberFormatException otherwise, and only IOException is caught here.
			table.load(in);
			in.close();
			for (String itemId : table.stringPropertyNames())
			{
				IAP_PROVIDER_MASKS.put(itemId, Long.valueOf(table.getProperty(itemId)));
			}
		}
		catch (IOException ex)
		{
			Debug.log("Could not read the product table.", ex);
		}
		
		// map each real product id back to its native id
        Enumeration<String> e = IAP_PROVIDER_MASKS.keys();
        String productId;
        while (e.hasMoreElements())
        {
        	productId = e.nextElement();
            initSingleProduct(productId);
        }

	}
	
	public static void destroyIAPInstance()
	{
		// Reset before the provider is told, so getTransactionState reports no transaction from
		// here on.
		sm_transactionState = -1;
		if(instance != null)
		{
			instance.onIAPDestroy();
		}
		instance = null;
		// Clears the provider class's own static reference as well as this one.
		GluGoogleIAP.instance = null;
		m_getDataFromServerThread = null;
	}
	
	/**
	 * Codes missing from the table, such as 16, come back as UNKNOWN (16).
	 */
	public static String eventToString(int event)
	{
		String name;
		switch(event)
		{
			case 1:
				name = "IAP_EVENT_IS_IAP_SUPPORTED";
				break;
			case 2:
				name = "IAP_EVENT_BUY_PRODUCT";
				break;
			case 3:
				name = "IAP_EVENT_RESTORE_UNCLAIMED_ITEMS";
				break;
			case 4:
				name = "IAP_EVENT_INIT";
				break;
			case 5:
				name = "IAP_EVENT_GET_TRANSACTION_STATE";
				break;
			case 6:
				name = "IAP_EVENT_TICK";
				break;
			case 7:
				name = "IAP_EVENT_GET_PRODUCT_TYPE";
				break;
			case 8:
				name = "IAP_EVENT_IS_PRODUCT_VALID";
				break;
			case 9:
				name = "IAP_EVENT_DOES_IAP_HAVE_BUTTON";
				break;
			case 10:
				name = "IAP_EVENT_SET_BUTTON_CENTER_XY";
				break;
			case 11:
				name = "IAP_EVENT_SET_BUTTON_VISIBLE";
				break;
			case 12:
				name = "IAP_EVENT_IS_IAP_CONNECTED";
				break;
			case 13:
				name = "IAP_EVENT_QUERY_SINGLE_PRODUCT";
				break;
			case 14:
				name = "IAP_EVENT_IS_ITEM_SUPPORTED";
				break;
			case 18:
				name = "IAP_EVENT_REQUEST_PRODUCT_DATA";
				break;
			case 19:
				name = "IAP_EVENT_INIT_PUBLIC_KEY";
				break;
			case 101:
				name = "IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID";
				break;
			case 102:
				name = "IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME";
				break;
			case 103:
				name = "IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION";
				break;
			case 104:
				name = "IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE";
				break;
			case 105:
				name = "IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL";
				break;
			default:
				name = "UNKNOWN (" + event + ")";
				break;
		}
		return name;
	}
	
	/**
	 * Returns false for a null key, an item not in the table, or no provider. Otherwise the
	 * provider id must share a bit with the item's mask: id 1 with mask 3 gives 1 & 3 = 1 and goes
	 * on to isItemAvailable, while mask 2 gives 0 and false.
	 */
	public static boolean nativeIsItemSupported(String earlyInitKey)
	{
		if(earlyInitKey == null)
		{
			return false;
		}
		IAPObject iap = instance;
		
		Long iapProviderMask = IAP_PROVIDER_MASKS.get(earlyInitKey);
		if(iapProviderMask == null || iap == null)
		{
			return false;
		}
		
		boolean ret = ((iap.getIAPId() & iapProviderMask) != 0);
		
		if(ret)
		{
			ret = iap.isItemAvailable(earlyInitKey);
		}
		return ret;
	}
	
	public static boolean isIAPSupported()
	{
		return (instance == null) ? false : instance.isIAPSupported();
	}

	public static int getTransactionState()
	{
		return sm_transactionState;
	}
	
	public static boolean isGoogleServiceConnected()
	{
		return (instance != null) ? instance.isGoogleServiceConnected() : false;
	}
	
	public static boolean hasInventoryLoaded()
	{
		return (instance == null) ? false : instance.hasInventoryLoaded();
	}
	
	public static boolean doesIAPHaveButton()
	{
		return false;
	}
	
	public static void displayAsyncSuccessMessage()
	{
	}
	
	public static void displayAsyncFailureMessage()
	{
	}

	/**
	 * Needs instance set. If two items share a real id, the later one replaces the earlier in the
	 * map.
	 */
	public static void initSingleProduct(String name)
	{
		String realProductId = instance.getRealProductId(name);
		m_realToNativeProductIdHash.put(realProductId, name);
		
		Debug.log("added... " + realProductId + " / " + m_realToNativeProductIdHash.get(realProductId) + " ...to hash");
	}
	
	public static final String getCurrencySymbol()
	{
		return "$";
	}

    /**
     * Paints and subview bounds are set up here; the dialog and button fields keep their defaults.
     */
    public static class IAPView extends View
    {
    	private int FONT_SIZE 			 					= 18;	
    	private int ROUND_RECT_STROKE_WIDTH 				= 6;
    	private int DIALOG_WIDTH 		 					= 280;	
    	private int DIALOG_HEIGHT 		 	  				= 150;
    	@SuppressWarnings("unused")
    	private int BUTTON_WIDTH 		 	  				= 60;
    	@SuppressWarnings("unused")
    	private int BUTTON_HEIGHT 		 	  				= 40;
    	@SuppressWarnings("unused")
    	private int BUTTON_BOTTOM_MARGIN 	  				= 12;
    	@SuppressWarnings("unused")
    	private int BUTTON_CENTER_MARGIN 	  				= 24;

        private Paint	m_textPaint							= null;
        private Paint	m_roundRectOuterPaint				= null;
        private Paint	m_roundRectInnerPaint				= null;
    	@SuppressWarnings("unused")
    	private int 	m_dialogTimer						= 0;
    	@SuppressWarnings("unused")
    	private long 	m_lastTickTime						= 0;
    	@SuppressWarnings("unused")
    	private RectF	m_innerRectBounds					= new RectF();
    	private RectF	m_outerRectBounds					= new RectF();
    	private Rect	m_buttonPositiveRectBounds			= new Rect();
    	private Rect	m_buttonNegativeRectBounds			= new Rect();
    	private Rect	m_buttonNeutralRectBounds			= new Rect();
    	@SuppressWarnings("unused")
    	private int 	m_dialogType						= 0;
    	private int 	m_subviewMask						= 0;
    	/**
    	 * Room for ids 0 and 1 only; any other id throws ArrayIndexOutOfBoundsException in the
    	 * setters.
    	 */
    	private Rect 	m_subviewRects[] 					= new Rect[2];
    	
    	public IAPView(Context context)
        {
            super(context);
            
            for(int r = 0; r < m_subviewRects.length; r++)
            {
            	// -1 on every side marks a subview with no bounds, the same value
            	// setSubviewVisible writes on hide.
            	m_subviewRects[r] = new Rect(-1, -1, -1, -1);
            }
            
            m_textPaint = new Paint();
            
            m_textPaint.setAntiAlias(true);
            m_textPaint.setFilterBitmap(true);
            m_textPaint.setTextSize(FONT_SIZE);
            m_textPaint.setColor(0xC0FFFFFF);
            m_textPaint.setTextAlign(Paint.Align.CENTER);
            m_textPaint.setFakeBoldText(true);
            
            m_roundRectOuterPaint = new Paint();
            
            m_roundRectOuterPaint.setAntiAlias(true);
            m_roundRectOuterPaint.setStrokeWidth(ROUND_RECT_STROKE_WIDTH);
            m_roundRectOuterPaint.setColor(0xC01BA038);
            
            m_roundRectInnerPaint = new Paint();
            
            m_roundRectInnerPaint.setAntiAlias(true);
            m_roundRectInnerPaint.setStrokeWidth(ROUND_RECT_STROKE_WIDTH);
            m_roundRectInnerPaint.setColor(0xC02BFF59);
        }
    	
    	/**
    	 * right and bottom receive the width and height values exactly as passed.
    	 */
    	public void setSubviewBounds(int id, int x, int y, int width, int height)
    	{
    		m_subviewRects[id].left = x;
    		m_subviewRects[id].top = y;
    		m_subviewRects[id].right = width;
    		m_subviewRects[id].bottom = height;
    	}

    	/**
    	 * Bit id of m_subviewMask tracks visibility, so showing id 1 sets bit value 2; hiding
    	 * clears the bit and resets the bounds to -1.
    	 */
    	public void setSubviewVisible(int id, boolean visible)
    	{
    		if(visible)
    		{
    			m_subviewMask |= (1 << id);
    		}
    		else
    		{
    			m_subviewMask &= ~(1 << id);
    			setSubviewBounds(id, -1, -1, -1, -1);
    		}
    	}
    	
        @Override
        public void onDraw(Canvas canvas)
        {
        }
        
        /**
         * INVISIBLE zeroes the dialog timer and VISIBLE records the current time; GONE changes
         * neither.
         */
        @Override
        public void onWindowVisibilityChanged (int visibility)
        {
        	super.onWindowVisibilityChanged(visibility);
        	
        	if(visibility == View.INVISIBLE)
        	{
        		m_dialogTimer = 0;
        	}
        	else if(visibility == View.VISIBLE)
        	{
        		m_lastTickTime = System.currentTimeMillis();
        	}
        }
    }

    /**
     * Contract a payment provider implements; IAP calls getIAPId, isItemAvailable,
     * getRealProductId, onIAPDestroy and the status queries on it.
     */
    public interface IAPObject
    {
    	void buyProduct(String productId);

    	boolean forceAsynchronousPurchaseAward();

    	int getIAPId();

    	int getProductType(String productId);

    	String getRealProductId(String productId);

    	boolean hasInventoryLoaded();

    	void init();

    	boolean isGoogleServiceConnected();

    	boolean isIAPConnected();

    	boolean isIAPSupported();

    	boolean isItemAvailable(String productId);

    	boolean isProductValid(String productId);

    	void onIAPDestroy();

    	void querySingleProduct(String productId);

    	void restoreUnclaimedItems();

    	void setButtonCenterXY(int centerXY);

    	void setButtonVisible(int visibility);

    	void tick(int timeDelta);
    }
}
