/*
 * Shows a full-screen Android view that checks the game's resource files and leads the user
 * through downloading, resuming, restarting or deleting them before the game starts. A state
 * machine runs inside onDraw: each frame it ticks the widgets, reads the button recorded by
 * onTouchEvent or the back flag set by onKeyUp, picks a next state, and hands it to newState.
 * newState rebuilds the widget list as a title bar, then a prompt or text area, then an optional
 * tooltip, and the same frame draws it. The nested widget classes read their paints and the
 * tooltip drawable through the static instance, so init must run before any widget is built.
 * onDraw keeps the loop alive by re-posting itself with postInvalidateDelayed.
 */
package com.nordanix.platform.android.resdl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nordanix.android.zombsniper_noblood.R;

import java.io.File;
import java.util.Vector;

/**
 * One view both draws the widgets and owns the state machine; the progress flags and counters here
 * are read once per frame by onDraw.
 */
public class ResFileDownloadView extends View {
    /**
     * Base for on-screen widgets. Bounds are kept as inclusive corner coordinates. m_widgetID
     * doubles as the button number that onDraw compares against, and pointerActive carries a touch
     * from ACTION_DOWN to ACTION_UP.
     */
    public abstract static class GluWidget {
        public GluWidget(final ResFileDownloadView parent, final int widgetID) {
            m_parent = parent;
            m_widgetID = widgetID;
        }
        public abstract void draw(Canvas canvas);
        public abstract void tick(final int elapsedTime);
        
        /**
         * Corners are stored inclusively, so x=10, w=100 gives m_dx=109. Subclasses override this
         * to force a fixed height or to re-wrap text.
         */
        public void setBounds(int x, int y, int w, int h) {
            m_x = x;
            m_y = y;
            m_dx = x + w - 1;
            m_dy = y + h - 1;
        }

        /**
         * With a factor of 1 this is a plain inclusive rectangle test. Otherwise each side grows
         * by half of the extra span, so the box stays centred on the widget.
         */
        public final boolean containsCoords(final int x, final int y) {
            boolean rval = false;
            if (m_boundsOverreachFactor == 1.0f) {
                rval = (x >= m_x) && (x <= m_dx) && (y >= m_y) && (y <= m_dy);
            }
            else {
                // Worked example: span 25, factor 2.0 gives (int)50>>1=25 minus 25>>1=12, so dx=13
                // and the hit area reaches 13 px past each horizontal edge.
                final int dx = ((int)((m_dx - m_x) * m_boundsOverreachFactor) >> 1) - ((m_dx - m_x) >> 1);
                final int dy = ((int)((m_dy - m_y) * m_boundsOverreachFactor) >> 1) - ((m_dy - m_y) >> 1);
                rval = (x >= m_x - dx) && (x <= m_dx + dx) && (y >= m_y - dy) && (y <= m_dy + dy);
            }
            return rval;
        }
        
        public ResFileDownloadView m_parent;
        public int m_widgetID;
        public int pointerX = 0;
        public int pointerY = 0;
        /**
         * Set by a touch down inside the widget and cleared on touch up; GluButton also uses it to
         * pick its pressed colour.
         */
        public boolean pointerActive = false;

        public int m_x = 0;
        public int m_y = 0;
        public int m_dx = 0;
        public int m_dy = 0;
        
        /**
         * Multiplies the widget's width and height for hit testing only; drawing ignores it.
         */
        public float m_boundsOverreachFactor = 1.0f;
    };
    
    
    /**
     * Title bar across the top of the screen. It tiles the titlebar drawable horizontally and
     * draws the app name left-aligned on top, at a fixed scaled height of 38.
     */
    public static final class GluTitlebar extends GluWidget {
        public GluTitlebar(final String label) {
            // Reads the paint from instance, so init must have run before any widget is built.
            super(instance, -1);
            m_label = label;
            m_paint = instance.m_titlebarPaint;
        }
        /**
         * Tiles start at m_x and step by the scaled tile width while x < m_dx, so the last tile
         * may run past the right edge. A 320-px bar with 32-px tiles takes ten tiles, the last
         * starting at x=288.
         */
        public final void draw(Canvas canvas) {
            final Drawable titlebarImg = GluUtil.getDrawable(R.drawable.titlebar);
            
            int nIntrinsicHeight = GluUtil.scaleRelativeToG1(38);
            int nIntrinsicWidth = GluUtil.scaleRelativeToG1(32);
            
            for (int x = m_x; x < m_dx; x += nIntrinsicWidth) {
                titlebarImg.setBounds(x, m_y, x + nIntrinsicWidth, m_y + nIntrinsicHeight);
                titlebarImg.draw(canvas);
            }
            // The baseline sits at the vertical middle plus half the text size, which roughly
            // centres the label. The 10-px left inset assumes the paint's LEFT alignment set in
            // init.
            canvas.drawText(m_label, m_x + 10, m_y + ((m_dy - m_y) / 2) + m_paint.getTextSize() / 2, m_paint);
        }
        
        /**
         * The requested height is ignored so the bar always matches the tile height used in draw.
         * getUsableY later reads this m_dy to place the content below the bar.
         */
        public final void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, GluUtil.scaleRelativeToG1(38));
        }
        
        public final void tick(final int elapsedTime) {
        }
        
        public String m_label;
        public Paint m_paint;
    };
    
    
    /**
     * Pulsing help icon with widget ID 12. onDraw opens a modal dialog holding m_popupTitle and
     * m_popupText when this icon is clicked, and the hit area is doubled through
     * TOOLTIP_OVERREACH.
     */
    public static final class GluTooltip extends GluWidget {
        public GluTooltip(final String popupText)
        {
            super(instance, 12);
            m_popupText = popupText;
            m_boundsOverreachFactor = TOOLTIP_OVERREACH;
        }
        
        public final void draw(Canvas canvas)
        {
            // The drawable and colour filter live on the view, so every tooltip shares one
            // Drawable object.
            Drawable gnsAboutImg = instance.m_tooltipImg;
            gnsAboutImg.setColorFilter(instance.m_tooltipColorFilter);

            // The icon is drawn at the scaled 26-px size from m_x,m_y, not at the widget bounds.
            // The offset spreads the pulse growth evenly around it: at size 26 and scale 1.25,
            // (int)32.5>>1=16 minus 13 gives 3 px on each side.
            final int scaledAboutButtonSizeG1 = GluUtil.scaleRelativeToG1(26);
            final int xOffset = (((int)(scaledAboutButtonSizeG1 * m_scaleFactor)) >> 1) - (scaledAboutButtonSizeG1 >> 1);
            final int yOffset = (((int)(scaledAboutButtonSizeG1 * m_scaleFactor)) >> 1) - (scaledAboutButtonSizeG1 >> 1);

            gnsAboutImg.setBounds(m_x - xOffset, m_y - yOffset, m_x + scaledAboutButtonSizeG1 - 1 + xOffset, m_y + scaledAboutButtonSizeG1 - 1 + yOffset);
            gnsAboutImg.draw(canvas);

            // The drawable is shared through instance, so the tint is removed again after
            // drawing.
            gnsAboutImg.setColorFilter(null);
        }

        /**
         * Drives m_scaleFactor through a 1000-ms cycle using the frame interval passed in by
         * onDraw.
         */
        public final void tick(final int elapsedTime)
        {
            final int loopPeriod = 1000;
            final int maxScaleFactor = 500;

            m_elapsedTime += elapsedTime;
            // The modulo keeps m_elapsedTime in 0..999, so a long frame gap just lands somewhere
            // else in the cycle.
            m_elapsedTime %= loopPeriod;

            // pulse: grow during the first half of the period, shrink during the second
            if (m_elapsedTime < loopPeriod >> 1) {
                int calcFactor = m_elapsedTime;
                if (m_elapsedTime > loopPeriod >> 2) {
                    calcFactor = (loopPeriod >> 1) - m_elapsedTime;
                }
                
                m_scaleFactor = (calcFactor / (float)(maxScaleFactor << 2)) + 1.0f;
            }
            else {
                int calcFactor = m_elapsedTime - (loopPeriod >> 1);
                if (m_elapsedTime - (loopPeriod >> 1) > loopPeriod >> 2) {
                    calcFactor = (loopPeriod >> 1) - (m_elapsedTime - (loopPeriod >> 1));
                }
                
                m_scaleFactor = 1.0f - (calcFactor / (float)(maxScaleFactor << 2));
            }
        }
        
        public int m_elapsedTime = 0;
        public float m_scaleFactor = 1.0f;
        
        public String m_popupText;
        /**
         * Resolved once when the tooltip is built; onDraw reads it when the icon is clicked.
         */
        public String m_popupTitle = GluUtil.getString(R.string.IDS_TOOLTIP_TITLE);
    };
    
    
    /**
     * Push button whose ID is returned to the state machine through m_activeWidget. Its height is
     * fixed at a scaled 61, and the label is wrapped to the button width whenever bounds are set.
     */
    public static final class GluButton extends GluWidget {
        public GluButton(final String label, final int buttonID) {
            super(instance, buttonID);
            m_label = label;
            m_paint = instance.m_buttonPaint;
        }
        
        public final void draw(Canvas canvas) {
            // The pressed filter shows only while a finger that went down on this button is still
            // held.
            final int[] colorFilter = pointerActive ? GluUtil.CF_BUTTON_SELECTED : GluUtil.CF_BUTTON_DEFAULT;
            GluUtil.paintButton(canvas, m_rectBounds, colorFilter, m_wrappedLabel, m_paint);
        }
        
        /**
         * The caller's h is ignored; createPromptLayout passes 0 for buttons and relies on this
         * fixed height.
         */
        public final void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, GluUtil.scaleRelativeToG1(61));

            // m_rectBounds mirrors the inclusive corners and is what paintButton receives.
            m_rectBounds.left = m_x;
            m_rectBounds.top = m_y;
            m_rectBounds.right = m_dx;
            m_rectBounds.bottom = m_dy;

            // The label and paint must already be set, which the constructor does before any
            // caller reaches setBounds.
            m_wrappedLabel = GluUtil.wrapText(m_label, w, m_paint);
        }
        
        public final void tick(final int elapsedTime) {
        }
        
        public java.util.Vector<String> m_wrappedLabel;
        public Rect m_rectBounds = new Rect();
        public String m_label;
        public Paint m_paint;
    };

    /**
     * Centred multi-line text. The wrapped lines are computed at setBounds, and during downloads
     * onDraw replaces m_text and m_wrappedText directly to show progress.
     */
    public static final class GluTextArea extends GluWidget {
        public GluTextArea(final String text) {
            super(instance, -1);
            m_text = text;
            m_paint = instance.m_textAreaPaint;
        }
        
        /**
         * m_wrappedText must be filled by setBounds before the first draw. Lines start at the
         * vertical middle and run downward. Example: y=38, m_dy=400, text size 24 gives yStart=219
         * and baselines at 231, 255, and so on.
         */
        public final void draw(Canvas canvas) {
            final float textHeight = m_paint.getTextSize();
            final int nLines = m_wrappedText.size();
            final float yStart = m_y + ((m_dy - m_y) / 2);
            for (int i = 0; i < nLines; i++) {
                // The x passed is the horizontal centre, which works because init gives this paint
                // CENTER alignment.
                canvas.drawText(m_wrappedText.elementAt(i), m_x + ((m_dx - m_x) / 2), yStart + (i * textHeight) + textHeight / 2, m_paint);
            }
        }
        
        public final void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, h);
            m_wrappedText = GluUtil.wrapText(m_text, w, m_paint);
        }
        
        public final void tick(final int elapsedTime) {
        }
        
        
        public java.util.Vector<String> m_wrappedText;
        public String m_text;
        public Paint m_paint;
    };
    

    
    /**
     * After newState, index 0 is always the title bar. getUsableY and the progress update in
     * onDraw depend on that order.
     */
    public java.util.Vector<GluWidget>  m_widgets = new java.util.Vector<GluWidget>();
    /**
     * Set by onTouchEvent on touch up, read once by onDraw as the button number, then cleared at
     * the end of that frame.
     */
    public GluWidget                    m_activeWidget = null;

    // state machine stuff/states  
    private final static int            STATE_UNINITIALIZED = -1;
    /**
     * newState builds each state's layout on entry, and onDraw's switch handles input and
     * automatic moves while a state is current. The button IDs used by each prompt are matched in
     * that switch.
     */
    private final static int            STATE_INIT = 0;
    final static int                    STATE_DETERMINE_CHECKSUM = 1;
    private final static int            STATE_INFO = 2;
    private final static int            STATE_SHOW_DOWNLOAD_OPTIONS = 3;
    private final static int            STATE_DOWNLOADING = 4;
    final static int                    STATE_DOWNLOADING_SPECIAL = 5;
    private final static int            STATE_PREPARING = 6;
    private final static int            STATE_FAILED = 7;
    private final static int            STATE_SHOW_DOWNLOAD_RESUME_OPTIONS = 8;
    private final static int            STATE_SHOW_DOWNLOAD_RESTART_OPTIONS = 9;
    private final static int            STATE_SHOW_GAME_RESTART_OPTIONS = 10;
    private final static int            STATE_SHOW_DELETE_CONFIRM_OPTIONS = 11;
    private final static int            STATE_DELETE_MAIN_RES_FILE = 12;
    private final static int            STATE_EXIT = 13;
    private final static int            STATE_PLAY = 14;
    private final static int            STATE_FINISHED = 15;
    private final static int            STATE_SD_ERROR_PROMPT = 100;
    /**
     * Starting at STATE_UNINITIALIZED makes the first onDraw run the startup checks. m_prevState
     * is written only by newState and steers the choices made in STATE_INFO, STATE_FAILED and the
     * download prompt.
     */
    public int                          m_state = STATE_UNINITIALIZED;
    public int                          m_prevState = STATE_UNINITIALIZED;

    /**
     * Both are one-frame latches: input handlers set them, and onDraw clears them after the state
     * logic has read them.
     */
    public boolean                      m_backPressed = false;
    public boolean                      m_pointerLatched = false;

    // download states
    public boolean                      m_downloadDone = false;
    public boolean                      m_downloadFailed = false;

    /**
     * True selects the phone-memory paths from GluUtil.getDiskFilename; false selects the SD-card
     * paths.
     */
    public boolean                      m_downloadToDisk = false;
    public boolean                      m_downloadCancelled = false;
    /**
     * Reset or seeded from an existing partial file when STATE_DOWNLOADING is entered. It counts
     * toward the progress text only once the special checksum has passed.
     */
    public int                          m_bytesDownloaded = 0;

    public String                       m_downloadFilename = null;
    public String                       m_tempFilename = null;

    // checksum
    public boolean                      m_checksumInProgress = false;
    /**
     * m_checksumDone gates STATE_INFO's decision branch, and m_checksumInProgress stops the inline
     * checksum from being started twice.
     */
    public boolean                      m_checksumPassed = false;
    public boolean                      m_specialCheckPassed = false;
    public boolean                      m_checksumDone = false;
    public boolean                      m_usesAltSDCardPath = false;
    
    // misc    
    public static int                   FONT_SIZE       = 24;
    public static int                   MARGIN          = 6;
    public static int                   TOOLTIP_PADDING = 20;
        
    public Drawable                     m_mutedLogoImg = null;
    public int                          m_screenWidth;
    public int                          m_screenHeight;
    
    public Paint                        m_titlebarPaint = null;
    public Paint                        m_buttonPaint = null;
    public Paint                        m_textAreaPaint = null;
    public Paint                        m_marqueePaint = null;


    // localized text
    public String                       m_checksumError = null;
    public String                       m_downloadError = null;
    public String                       m_deleteMessage = null;

    public Drawable                     m_tooltipImg = null;
    public LightingColorFilter          m_tooltipColorFilter = null;
    
    /**
     * Milliseconds left in STATE_PREPARING; onDraw subtracts each frame interval while the app is
     * not paused.
     */
    public int                          m_preparingTimer = 0;  // timer for state 6

    public boolean                      m_heightNeedsCorrection = true;
    public int                          m_annunciatorBarHeight = 0;

    /**
     * Doubles the tooltip's hit box in both directions; see GluWidget.containsCoords.
     */
    final static float                  TOOLTIP_OVERREACH = 2.0f;

    /**
     * Set at construction, so the first frame's interval covers the time from construction to the
     * first draw.
     */
    public long                         m_lastTickTime = System.currentTimeMillis();
                
    public ResFileDownloadView(Context context) {
        super(context);
        setId(0x42424F);
    }

    
    /**
     * Must run before the first draw: it sets instance, the static sizes and the paints that
     * every widget constructor and draw call reads.
     */
    public final void init(final int width, final int height) {
        Debug.log("~~ init(" + width + ", " + height + ")");
        
        // Sizes are scaled before any widget or paint is built, because both read them.
        FONT_SIZE = GluUtil.scaleRelativeToDroid(24);
        MARGIN = GluUtil.scaleRelativeToDroid(6);
        TOOLTIP_PADDING = GluUtil.scaleRelativeToDroid(39);
        
        // Widget constructors read instance, so it must be assigned before anything builds a
        // widget.
        instance = this;
        m_screenWidth = width;
        m_screenHeight = height;

	// A resource file already in phone memory makes phone memory the default target for a resumed
	// download.
	if (resourceIsOnDisk()) {
	    m_downloadToDisk = true;
	}
	else {
	    // With an SD copy present the target stays on the card. With neither copy present the
	    // interrupted flag is cleared, so STATE_INIT in onDraw will not offer a resume.
	    final File mainResFile = new File(GluUtil.getPrimaryResSDCardFilename());
	    if (mainResFile.exists() && mainResFile.isDirectory() == false) {
		m_downloadToDisk = false;
	    }
	    else {
		GluDownloadResMgr.instance.m_mainResFileInterrupted = false;
	    }
	}
	        
        m_mutedLogoImg = GluUtil.getDrawable(R.drawable.glu_logo_muted);
        m_tooltipImg = GluUtil.getDrawable(R.drawable.gns_about);
        // Used only while GluTooltip draws; the tooltip removes it again afterwards.
        m_tooltipColorFilter = new LightingColorFilter(0xFF000000, 0xFFFFF716);

        // Title bar text is left-aligned because GluTitlebar draws from a left inset. The text
        // area paint is centred because GluTextArea passes the horizontal centre.
        m_titlebarPaint = new Paint();
        m_titlebarPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        m_titlebarPaint.setColor(Color.WHITE);
        m_titlebarPaint.setTextSize(FONT_SIZE);
        m_titlebarPaint.setTextAlign(Paint.Align.LEFT);
        m_titlebarPaint.setFilterBitmap(true);
        m_titlebarPaint.setAntiAlias(true);

        m_buttonPaint = new Paint();
        m_buttonPaint.setColor(Color.BLACK);
        m_buttonPaint.setTextSize(FONT_SIZE);
        m_buttonPaint.setTextAlign(Paint.Align.CENTER);
        m_buttonPaint.setFilterBitmap(true);
        m_buttonPaint.setAntiAlias(true);
        
        m_textAreaPaint = new Paint();
        m_textAreaPaint.setColor(Color.WHITE);
        m_textAreaPaint.setTextSize(FONT_SIZE);
        m_textAreaPaint.setTextAlign(Paint.Align.CENTER);
        m_textAreaPaint.setFilterBitmap(true);
        m_textAreaPaint.setAntiAlias(true);

        m_marqueePaint = new Paint();
        m_marqueePaint.setColor(Color.WHITE);
        m_marqueePaint.setTextSize(FONT_SIZE);
        m_marqueePaint.setTextAlign(Paint.Align.LEFT);
        m_marqueePaint.setFilterBitmap(true);
        m_marqueePaint.setAntiAlias(true); 

        setFocusable(true); // enable key events
        setFocusableInTouchMode(true);
    }


    /**
     * Null until init runs. Widget constructors and GluTooltip.draw read the view through this
     * field.
     */
    public static ResFileDownloadView instance = null;


    /**
     * Lays out the prompt in the top two thirds of the space below the title bar, with two buttons
     * side by side beneath it. Example: a 480x800 screen with the bar ending at 37 gives a 508-px
     * text area and buttons at y=545, each 240-2*MARGIN wide, the second starting at 240+MARGIN.
     */
    private final void createPromptLayout(final String prompt,
                                          final int positiveButtonID, final String positiveButtonText,
                                          final int negativeButtonID, final String negativeButtonText) {
        // This needs the title bar already at index 0; with an empty list the layout would start
        // at 0.
        final int y = getUsableY();
        final int dy = ((m_screenHeight - y) * 2 / 3); // height for prompt area is 2/3 of usable screen
        
        final int promptY = y + dy;
        final int buttonAreaDx = m_screenWidth >> 1;
        
        GluTextArea promptText = new GluTextArea(prompt);
        promptText.setBounds(MARGIN, y, m_screenWidth - (MARGIN << 1), promptY - y);
        m_widgets.addElement(promptText);
        
        GluButton positiveButton = new GluButton(positiveButtonText, positiveButtonID);
        positiveButton.setBounds(MARGIN, promptY, buttonAreaDx - (MARGIN << 1), 0);
        m_widgets.addElement(positiveButton);
        
        GluButton negativeButton = new GluButton(negativeButtonText, negativeButtonID);
        negativeButton.setBounds(MARGIN + buttonAreaDx, promptY, buttonAreaDx - (MARGIN << 1), 0);
        m_widgets.addElement(negativeButton);
    }

    /**
     * Fills all the space below the title bar with one text area and no buttons; used for status
     * and progress screens.
     */
    private void createTextOnlyLayout(final String text) {
        final int y = getUsableY();
        GluTextArea textArea = new GluTextArea(text);
        int buttonX = MARGIN;
        
        textArea.setBounds(buttonX, y, m_screenWidth - (MARGIN << 1), m_screenHeight - y);
        m_widgets.addElement(textArea);
    }

    
    /**
     * Returns the inclusive bottom coordinate of the first widget, or 0 when the list is empty.
     */
    private final int getUsableY() {
        return m_widgets.size() == 0 ? 0 : m_widgets.elementAt(0).m_dy;
    }
    

    /**
     * True only for a regular file at the phone-memory path; a directory with that name does not
     * count.
     */
    private final static boolean resourceIsOnDisk() {
        final File resFilePath = new File(GluUtil.getDiskFilename());
        return resFilePath.exists() && !resFilePath.isDirectory();        
    }


    /**
     * Deletes at most one copy per call: the phone-memory file if it exists, otherwise the SD-card
     * file. The result of delete is not checked.
     */
    private final static void deleteResFile() {
        final File resourcePath = new File(GluUtil.getDiskFilename());
        
        if (resourcePath.exists()) {
            resourcePath.delete();
        }
        else {
            final File mainResourcePath = new File(GluUtil.getPrimaryResSDCardFilename());
            
            if (mainResourcePath.exists()) {
                mainResourcePath.delete();
            }            
        }
    }
    
    
    /**
     * Counts only special-file bytes. Before the special checksum passes it uses the partial total
     * reported by the manager. After that it uses the full special size, or 0 when there are no
     * special files.
     */
    private final static int getAllFilesBytesTotal() {
        int totalBytes = 0;
        
        if (GluDownloadResMgr.instance.specialChecksumPassed() == false) {
            // we have some bytes from partial download of some special file(s)
            totalBytes += GluDownloadResMgr.instance.getSpecialFilePartTotal();
        }
        else if (GluDownloadResMgr.areThereSpecialFiles()) {
            totalBytes += GluDownloadResMgr.getSpecialFileSize();
        }
        
        return totalBytes;
    }
            
            
    /**
     * Mirrors getAllFilesBytesTotal: once the special checksum has passed it reports
     * m_bytesDownloaded, otherwise the manager's partial special count.
     */
    private final int getAllFilesBytesDownloaded() {
        int totalBytes = 0;
        
        if (GluDownloadResMgr.instance.specialChecksumPassed()) {
            totalBytes += m_bytesDownloaded;
        }
        else {
            // we have some bytes downloaded for special file(s)
            totalBytes += GluDownloadResMgr.instance.getSpecialFilePartDownloaded();
        }

        return totalBytes;
    }

    
    /**
     * Replaces the layout for a new state and records the transition. Some cases call newState
     * again and return early, so only the innermost call updates m_prevState and m_state. For
     * example, DETERMINE_CHECKSUM with a finished async check goes straight to STATE_INFO, and the
     * checksum state itself is never stored.
     */
    public final void newState(final int newState) {
        
        // onDraw passes STATE_UNINITIALIZED when no transition is wanted, so that state can never
        // be entered through here.
        if (newState == STATE_UNINITIALIZED) {
            // no state change requested
            return;
        }
        
        Debug.log("newState=" + newState);
        
        // A list whose first widget is not a title bar is cleared completely, so a title bar can
        // be put back at index 0.
        if (m_widgets.size() > 0 && (m_widgets.elementAt(0) instanceof GluTitlebar) == false) {
            // some states directly jump to others, so make sure to clear the widget list
            m_widgets.removeAllElements();
        }
        
        // The bar is built once and kept across states; its height comes from
        // GluTitlebar.setBounds, so 0 is passed here.
        if (m_widgets.size() == 0) {
            final String titleBarText = GluUtil.getString(R.string.app_name);
            GluTitlebar titleBar = new GluTitlebar(titleBarText);
            titleBar.setBounds(0, 0, m_screenWidth, 0);
            m_widgets.addElement(titleBar);
        }
        else {
            // clear all but the title bar
            while (m_widgets.size() > 1) {
                m_widgets.removeElementAt(1);
            }
        }
        
        

        switch(newState) {
                
            // Shows m_downloadError with retry (6) and exit (7); onDraw's STATE_FAILED case
            // decides where a retry goes.
            case STATE_FAILED:
                {
                    final String prompt = m_downloadError;
                    final int yesButtonID = 6;
                    final String yesButtonText = GluUtil.getString(R.string.IDS_RETRY);
                    final int noButtonID = 7;
                    final String noButtonText = GluUtil.getString(R.string.IDS_EXIT);
		    
                    createPromptLayout(prompt, yesButtonID, yesButtonText, noButtonID, noButtonText);
                }
                break;
                    


            case STATE_DETERMINE_CHECKSUM:

                // A true result skips the waiting screen and moves straight to STATE_INFO.
                // Otherwise the checksum text is shown and onDraw polls
                // specialFilesChecksumInProgress each frame.
                if (GluDownloadResMgr.instance.performSpecialChecksumAsync()) {

                    // Async checksum is done, so go on with the checks
                    final int newStateOnAsyncDone = STATE_INFO;
                    newState(newStateOnAsyncDone);
                    return;
                }
                else {
                    createTextOnlyLayout(GluUtil.getString(R.string.IDS_CHECKSUM));
                }
                break;

		    

            case STATE_INFO:
                {
		    // The main checksum is marked done and passed on entry, so onDraw's STATE_INFO case
		    // takes its decision branch on the next frame.
		    m_checksumPassed = true;
		    m_checksumDone = true;
		    m_specialCheckPassed = false;
                  
		    if (false == m_specialCheckPassed) {
			int[] specialFileInfo = new int[3];
			GluDownloadResMgr.instance.getSpecialStartPosition(specialFileInfo);
	
			// A start position of 0 or less is treated as special files never begun, so the user
			// is sent straight to the download choice.
			if (specialFileInfo[0] <= 0) {
			    // special files were not started downloading yet
			    newState(STATE_SHOW_DOWNLOAD_OPTIONS);
			    return;
			}
			else {
			    // A passing result is stored with the manager. A failure after an earlier pass
			    // clears that stored pass and deletes the special files unless they were
			    // checksummed.
			    m_specialCheckPassed = GluDownloadResMgr.instance.verifySpecialFileIntegrity();
			
			    if (m_specialCheckPassed) {
				GluDownloadResMgr.instance.setSecondaryFilesPassed(m_specialCheckPassed);
			    }
			    else if (!m_specialCheckPassed) {
				// special files are not passing now, but they did in the past
				if (GluDownloadResMgr.instance.m_secondaryFilesPassedOnce) {
				    GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
				
				    if (GluDownloadResMgr.instance.wereSpecialFilesChecksummed() == false) {
					GluDownloadResMgr.deleteSpecialFiles();			    
				    }
				}
			    }
			}
		    }
		    else {
			int[] specialFileInfo = new int[3];
			GluDownloadResMgr.instance.getSpecialStartPosition(specialFileInfo);
			
			if (specialFileInfo[0] <= 0) {
			    m_specialCheckPassed = false;
			    
			    // special files were not started downloading yet			
			    if (GluDownloadResMgr.instance.m_secondaryFilesPassedOnce) {
				// need to assume that if the special file was checksummed that it didn't change
				if (GluDownloadResMgr.instance.wereSpecialFilesChecksummed() == false) {
				    GluDownloadResMgr.deleteSpecialFiles();
				}
			    }
			    GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
			}
		    }
		}
                
                break;
                
                
            case STATE_SHOW_DOWNLOAD_OPTIONS:
                {
                    // A checksum error is shown above the prompt only when coming from
                    // STATE_DETERMINE_CHECKSUM with an error text set. The prompt is formatted
                    // with the kilobyte size from getAllFilesBytesTotal.
                    final String checksumError = (m_prevState == STATE_DETERMINE_CHECKSUM && m_checksumError != null) ? (m_checksumError + "\n") : "";
                    // After a passed main checksum the special-file wording is always used;
                    // otherwise it depends on whether special files exist.
                    final String prompt = checksumError + String.format( 
			m_checksumPassed ? GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL) : GluUtil.getString( GluDownloadResMgr.areThereSpecialFiles() ? R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL : R.string.IDS_DOWNLOAD_PROMPT),
			GluUtil.getKilobyteString(getAllFilesBytesTotal()));
                    
                    // Buttons 0 (phone memory) and 1 (SD card) are matched in onDraw's
                    // STATE_SHOW_DOWNLOAD_OPTIONS case.
                    final int phoneMemoryButtonID = 0;
                    final String phoneMemoryButtonText = GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY);
                    final int cardMemoryButtonID = 1;
                    final String cardMemoryButtonText = GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD);
                    
                    createPromptLayout(prompt, phoneMemoryButtonID, phoneMemoryButtonText, cardMemoryButtonID, cardMemoryButtonText);
                }
                break;
    


            case STATE_SHOW_DOWNLOAD_RESUME_OPTIONS:
                {
		    // Names the storage already chosen through m_downloadToDisk, so the resume prompt says
		    // where the partial file lives.
		    final String whichSD = m_downloadToDisk ? 
			GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY) : 
			GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD);

                    final String prompt = String.format(GluUtil.getString(
							    GluDownloadResMgr.instance.wereSpecialFilesChecksummed() ?
							    R.string.IDS_DOWNLOAD_AFTER_UPDATE : 
							    R.string.IDS_DOWNLOAD_RESUME_PROMPT), whichSD);
                    // Resume (10) and restart (11); restart leads to a yes/no confirmation before
                    // anything is deleted.
                    final int resumeButtonID = 10;
                    final String resumeButtonText = GluUtil.getString(R.string.IDS_RESUME);
                    final int restartButtonID = 11;
                    final String restartButtonText = GluUtil.getString(R.string.IDS_RESTART);
                    
                    createPromptLayout(prompt, resumeButtonID, resumeButtonText, restartButtonID, restartButtonText);
                }
                break;

                            
            case STATE_SHOW_DOWNLOAD_RESTART_OPTIONS:
                
                {
                    final String prompt = GluUtil.getString(R.string.IDS_RESTART_CONFIRM);
                    // Yes (8) wipes all resource files in onDraw; no (9) returns to the resume
                    // prompt.
                    final int yesButtonID = 8;
                    final String yesButtonText = GluUtil.getString(R.string.IDS_YES);
                    final int noButtonID = 9;
                    final String noButtonText = GluUtil.getString(R.string.IDS_NO);
                    
                    createPromptLayout(prompt, yesButtonID, yesButtonText, noButtonID, noButtonText);
                }
                break;
    
    
                
            case STATE_SHOW_GAME_RESTART_OPTIONS:
                {
                    final String prompt = GluUtil.getString(R.string.IDS_PLAY_OR_DELETE_PROMPT);
    
                    // Play (2) goes to STATE_EXIT and delete (3) asks for confirmation first. This
                    // prompt appears only on a fresh launch with valid files in phone memory.
                    final int playButtonID = 2;
                    final String playButtonText = GluUtil.getString(R.string.IDS_PLAY);
                    final int deleteButtonID = 3;
                    final String deleteButtonText = GluUtil.getString(R.string.IDS_DELETE);
                    
                    createPromptLayout(prompt, playButtonID, playButtonText, deleteButtonID, deleteButtonText);
                }
                break;

    
            case STATE_SHOW_DELETE_CONFIRM_OPTIONS:
                {
		    // The size shown is the special-file total from getAllFilesBytesTotal.
		    final String sizePrompt = GluUtil.getKilobyteString(getAllFilesBytesTotal());
		    final String prompt = String.format(GluUtil.getString(R.string.IDS_DELETE_CONFIRM), sizePrompt);
		    final int yesButtonID = 4;
		    final String yesButtonText = GluUtil.getString(R.string.IDS_YES);
		    final int noButtonID = 5;
		    final String noButtonText = GluUtil.getString(R.string.IDS_NO);
		    
		    createPromptLayout(prompt, yesButtonID, yesButtonText, noButtonID, noButtonText);
                }
                break;


            case STATE_DELETE_MAIN_RES_FILE:
                {
                    // Deletion runs once, on entry. Unlike deleteResFile, only the phone-memory
                    // copy of the main file is removed here, and its success picks the message
                    // shown.
                    GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
                    GluDownloadResMgr.deleteSpecialFiles();

                    final File resourcePath = new File(GluUtil.getDiskFilename());
                    Debug.log("Deleting " + resourcePath.getAbsolutePath());

                    if (resourcePath.delete()) {
                        m_deleteMessage = GluUtil.getString(R.string.IDS_DELETE_SUCCESS);
                    }
                    else {
                        m_deleteMessage = GluUtil.getString(R.string.IDS_DELETE_FAILED);
                    }

                    // Any touch or back press on this screen then ends the app, via onDraw.
                    createTextOnlyLayout(m_deleteMessage);
                }
                break;

    
                
            case STATE_DOWNLOADING:
                {
                    // Warns once about downloading off WiFi before the transfer starts.
                    showWiFiPopup();

                    // On a resumed main download, the progress count starts at the size of the
                    // partial file, with the phone-memory copy checked first.
                    if (GluDownloadResMgr.instance.m_mainResFileInterrupted) {
                        // continue counting from the part of the main file that is already there
                        final File diskResFile = new File(GluUtil.getDiskFilename());
                        if (diskResFile.exists()) {
                            m_bytesDownloaded = (int)diskResFile.length();
                        }
                        else {
                            final File sdCardResFile = new File(GluUtil.getPrimaryResSDCardFilename());
                            m_bytesDownloaded = sdCardResFile.exists() ? (int)sdCardResFile.length() : 0;
                        }
                    }
                    else {
                        m_bytesDownloaded = 0;
                    }

                    String downloadText = GluUtil.getString(R.string.IDS_DOWNLOADING);
		    // The format receives the downloaded and total byte strings from the two helpers;
		    // special-file wording is appended when special files exist.
		    downloadText = String.format(downloadText, GluUtil.getBytesStringNice(getAllFilesBytesDownloaded()), GluUtil.getBytesStringNice(getAllFilesBytesTotal()));

                    if (GluDownloadResMgr.areThereSpecialFiles()) {
                        final String specialFileStr = GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_2);
                        downloadText += String.format(specialFileStr, getCurrentFilename(newState));
                    }
	    
                    createTextOnlyLayout(downloadText);
                    
                    // The final and temporary paths must be set before downloadResFile is called,
                    // because the download uses these fields.
                    if (m_downloadToDisk) {
			m_downloadFilename = GluUtil.getDiskFilename();
			m_tempFilename = GluUtil.getTempDiskFilename();
                    }
                    else {
                        m_downloadFilename = GluUtil.getPrimaryResSDCardFilename();
                        m_tempFilename = GluUtil.getTempSDCardFilename();
                    }
                    
                    // Stale done, failed or cancelled flags from an earlier attempt would
                    // otherwise make onDraw leave this state at once.
                    m_downloadError = null;
                    m_downloadDone = false;
                    m_downloadFailed = false;
                    m_downloadCancelled = false;
		    
                    GluDownloadResMgr.instance.downloadResFile();
                }
                break;


            case STATE_DOWNLOADING_SPECIAL:
                {
                    showWiFiPopup();
		    // A null current name makes getCurrentFilename show the filler text until the manager
		    // sets a real name.
		    GluDownloadResMgr.instance.m_specialCurrentFilename = null;

                    String downloadText = GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_1);
		    downloadText = String.format(downloadText, GluUtil.getBytesStringNice(getAllFilesBytesDownloaded()), GluUtil.getBytesStringNice(getAllFilesBytesTotal()));
		
		    final String specialFileStr = GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_2);
		    downloadText += String.format(specialFileStr, getCurrentFilename(m_state));
	    
                    createTextOnlyLayout(downloadText);
                    
                    // The main-file path at the storage location not chosen is collected so that
                    // copy can be removed.
                    final String otherResFilename;
                    if (m_downloadToDisk) {
			m_downloadFilename = GluUtil.getDiskFilename();
			m_tempFilename = GluUtil.getTempDiskFilename();
			otherResFilename = GluUtil.getPrimaryResSDCardFilename();
                    }
                    else {
                        m_downloadFilename = GluUtil.getPrimaryResSDCardFilename();
                        m_tempFilename = GluUtil.getTempSDCardFilename();
                        otherResFilename = GluUtil.getDiskFilename();
                    }

		    Debug.log("Download filename is: " + m_downloadFilename);

		    // remove a main resource file left at the other location
		    final File otherResourcePath = new File(otherResFilename);
		    if (otherResourcePath.exists()) {
			otherResourcePath.delete();
		    }
			
		    // Called with the chosen main path before the special download starts.
		    GluDownloadResMgr.createDummyPrimaryResource(m_downloadFilename);
                    
                    m_downloadError = null;
                    m_downloadDone = false;
                    m_downloadFailed = false;
                    m_downloadCancelled = false;

		    GluDownloadResMgr.instance.downloadSpecialResFile();
                }
                break;            
                    
    
                    
            // Exit is only a redirect; the inner call leaves m_state at STATE_PLAY, so onDraw
            // never stays in STATE_EXIT.
            case STATE_EXIT:
                newState(STATE_PLAY);
                return;
                
                
            case STATE_FINISHED:
                // Leaves only the title bar on screen while the app closes.
                GameLet.instance.finishApp();
                break;
    
                
            case STATE_PREPARING:
                
                // Starts a 10-second countdown, then falls through so PREPARING shares the layout
                // code with PLAY.
                m_preparingTimer = 10000;

                // no break - fall through to display preparing dialog
            case STATE_PLAY:
                
                // PLAY shows only the title bar; onDraw starts the game once the window has focus.
                if (newState == STATE_PREPARING) {
                    createTextOnlyLayout(GluUtil.getString(R.string.IDS_PREPARING));
                }
		else {						
		    Debug.log("new state play");
		}
                
                break;

            
            case STATE_SD_ERROR_PROMPT:
                {
                    // Text and button IDs were set by onDraw's startup checks just before this
                    // transition; getSDButtonText turns the IDs 17, 18 and 19 into labels.
                    final String prompt = m_sdErrorText;
                    final int yesButtonID = m_sdButtonPositive;
                    final String yesButtonText = getSDButtonText(m_sdButtonPositive);
                    final int noButtonID = m_sdButtonNegative;
                    final String noButtonText = getSDButtonText(m_sdButtonNegative);
		    
                    createPromptLayout(prompt, yesButtonID, yesButtonText, noButtonID, noButtonText);
                }
                break;
                
                
            default:
                Debug.log("newState() unhandled state: " + newState);
                break;
                
        }
        
        String tooltipText = null;

        // A help tooltip is added only on the download choice and the two downloading screens,
        // with shorter text when m_platformVersionI is below 5.
        if (newState == STATE_SHOW_DOWNLOAD_OPTIONS) {
	    if (GameLet.instance.m_platformVersionI < 5) {
		tooltipText =  GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16);
	    }
	    else {
		tooltipText =  GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP);
	    }
        }
        else if (newState == STATE_DOWNLOADING || newState == STATE_DOWNLOADING_SPECIAL) {
	    if (GameLet.instance.m_platformVersionI < 5) {
		tooltipText =  GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16);
	    }
	    else {
		tooltipText =  GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP) + " " + GluUtil.getString(R.string.IDS_DOWNLOADING_TOOLTIP_ADDENDUM);
	    }
        }

        if (tooltipText != null) {
            // add the help tooltip
            final int topAreaHeight = GluUtil.scaleRelativeToG1(38);
            final int yOffset = topAreaHeight == 0 ? TOOLTIP_PADDING >> 1 : TOOLTIP_PADDING;

	    final int originY = topAreaHeight + yOffset;
            final int paddingLeft = TOOLTIP_PADDING;
            final int x = GluUtil.getScreenWidth() - m_tooltipImg.getIntrinsicWidth() - paddingLeft;
            
            GluTooltip tooltip = new GluTooltip(tooltipText);
            tooltip.setBounds(x, originY, m_tooltipImg.getIntrinsicWidth(), m_tooltipImg.getIntrinsicHeight());
            m_widgets.addElement(tooltip);
        }
	
        // Reached only by the call that did not hand off to a recursive newState, so the recorded
        // previous state is the one shown before this call.
        m_prevState = m_state;
        m_state = newState;
    }

    @Override
    public void onDraw(Canvas canvas) {
        final long currentTime = System.currentTimeMillis();
        final int interval = (int)(currentTime - m_lastTickTime);

        // tick whatever widgets need updating
        final int button = m_activeWidget != null ? m_activeWidget.m_widgetID : -2;

        if (m_widgets != null) {
            for (int i = 0; i < m_widgets.size(); ++i) {
                final GluWidget widget = m_widgets.elementAt(i);
                if (widget != null) {
                    widget.tick(interval);
                }
            }
        }
        
        
        // State Machine

        int newState = STATE_UNINITIALIZED;

        
        switch(m_state) {
                        
            case STATE_UNINITIALIZED:
            case STATE_INIT:
                {
                    // SD-card checks run only when resources are expected on the card: the folders
                    // did not change, the special files passed before, and there is no
                    // phone-memory copy.
                    boolean resourceFoldersChanged = GluUtil.cleanupOldSDDir();
                    m_sdErrorText = null;

                    File localResFile = new File(GluUtil.getDiskFilename());

                    if (resourceFoldersChanged == false && GluDownloadResMgr.instance.m_secondaryFilesPassedOnce && localResFile.exists() == false) {
                        // should check SD status
                        String mountStatus = Environment.getExternalStorageState();

			Debug.log("SD storage state: " + mountStatus);

			// Shared or checking media can clear up by itself, so those prompts offer retry (18)
			// and quit (19).
			if (mountStatus.equals(
						android.os.Environment.MEDIA_SHARED)) {
			    m_sdErrorText = String.format( GluUtil.getString(R.string.IDS_SD_STARTUP_COMPUTER_ACCESSING), GluUtil.getString(R.string.app_name));
			    m_sdButtonPositive = 18;
			    m_sdButtonNegative = 19;
			}
			else if (mountStatus.equals(
						     android.os.Environment.MEDIA_CHECKING)) {
			    m_sdErrorText = String.format( GluUtil.getString(R.string.IDS_SD_STARTUP_CHECKING), GluUtil.getString(R.string.app_name));
			    m_sdButtonPositive = 18;
			    m_sdButtonNegative = 19;
			}
			else if (mountStatus.equals(
						    android.os.Environment.MEDIA_REMOVED) ||
				 mountStatus.equals(
						    android.os.Environment.MEDIA_BAD_REMOVAL)) {
			    
			    m_sdErrorText = String.format( GluUtil.getString(R.string.IDS_SD_STARTUP_NO_SD_CARD), GluUtil.getString(R.string.app_name));
			    m_sdButtonPositive = 17;
			    m_sdButtonNegative = 19;
			}
			else if (mountStatus.equals(
						    android.os.Environment.MEDIA_NOFS) ||
				 mountStatus.equals(
							android.os.Environment.MEDIA_UNMOUNTABLE) ||
				 mountStatus.equals(
							android.os.Environment.MEDIA_UNMOUNTED)) {
			    
			    m_sdErrorText = String.format( GluUtil.getString(R.string.IDS_SD_STARTUP_GENERIC_UNMOUNTED), GluUtil.getString(R.string.app_name));
			    m_sdButtonPositive = 17;
			    m_sdButtonNegative = 19;
			}
                        else {
                            final File primarySDDir = new File(GluUtil.getPrimaryResSDCardFilename());

                            if (primarySDDir.exists() == false) {
                                m_sdErrorText = String.format( GluUtil.getString(R.string.IDS_SD_STARTUP_WRONG_SD_CARD), GluUtil.getString(R.string.app_name));
                                m_sdButtonPositive = 17;
                                m_sdButtonNegative = 19;
                            }
			}
		    }
		    
		    if (m_sdErrorText != null) {
			newState = STATE_SD_ERROR_PROMPT;
		    }
		    else {
			// With no SD problem, an interrupted main download goes to the resume prompt;
			// otherwise the files are checksummed.
			newState = GluDownloadResMgr.instance.m_mainResFileInterrupted ?
			    STATE_SHOW_DOWNLOAD_RESUME_OPTIONS :  STATE_DETERMINE_CHECKSUM;
		    }
		}
		break;
		    
	    case STATE_SD_ERROR_PROMPT:
		{
		    // Override (17) deletes every resource file, clears the interrupted flag and saves
		    // that through saveFile before starting over. Retry (18) reruns these startup checks.
		    if (button == 17) {
			// override button: discard the resources and start over
			GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
			GluDownloadResMgr.deleteSpecialFiles();
			deleteResFile();
			
			GluDownloadResMgr.instance.m_mainResFileInterrupted = false;
			GluDownloadResMgr.instance.saveFile();
			newState = STATE_INIT;
		    }
		    else {
			if (button == 18) {
			    // retry button
			    newState = STATE_INIT;
			}
			else if (button == 19 || m_backPressed) {
			    // quit button
			    newState = STATE_FINISHED;
			}
		    }
		}
		break;
                                
            case STATE_DETERMINE_CHECKSUM:
                // do nothing while checking checksum
                if (GluDownloadResMgr.instance.specialFilesChecksumInProgress() == false) {
                    newState = STATE_INFO;
                }
                break;
                
                
            case STATE_INFO:
                // widget-less state that runs automatically to determine new state       
                if (m_checksumDone) {

                    // Both checks passed: a fresh launch with the file in phone memory offers play
                    // or delete, and every other case goes on to play.
                    if (m_checksumPassed && m_specialCheckPassed) {
                        newState = m_prevState == STATE_UNINITIALIZED ? (resourceIsOnDisk() ? STATE_SHOW_GAME_RESTART_OPTIONS : STATE_EXIT) : STATE_EXIT;
                    }
                    else {
                        // A good main file with special files still missing or failing goes to the
                        // resume prompt so only the specials are fetched.
                        if (m_checksumPassed && GluDownloadResMgr.areThereSpecialFiles()) {
                            newState = STATE_SHOW_DOWNLOAD_RESUME_OPTIONS;
                        }
                        else {

                            if (m_prevState == STATE_UNINITIALIZED) {
                                // game was just closed and entered to find specials missing
                                // so check if the download was in the middle of specials or the main file
                                
                                int[] specialFileInfo = new int[3];
                                
                                // On a fresh launch the special start position decides between
                                // resume and a new download, and initialize is called on the
                                // manager after that choice.
                                GluDownloadResMgr.instance.getSpecialStartPosition(specialFileInfo);
                                
                                newState = specialFileInfo[0] > 0 ? 
                                    STATE_SHOW_DOWNLOAD_RESUME_OPTIONS : STATE_SHOW_DOWNLOAD_OPTIONS;
                                GluDownloadResMgr.instance.initialize();
                            }
                            else if (m_prevState == STATE_DOWNLOADING || m_prevState == STATE_DOWNLOADING_SPECIAL || m_prevState == STATE_PREPARING) {
                                // After a download, a failed main checksum reports its own error
                                // or the generic could-not-save text; otherwise any existing
                                // download error is kept, with a special-download message used
                                // only as a fallback.
                                if (m_checksumPassed == false) {
                                    if (m_checksumError == null) {
                                        m_checksumError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
                                    }
                                    m_downloadError = m_checksumError;
                                }
                                else {
                                    if (m_downloadError == null) {
                                        m_downloadError = GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOAD_FAILED_CHECK);
                                    }
                                }
                                newState = STATE_FAILED;
                            }
                        }
                    }
                }
                else if (!m_checksumInProgress) {
                    m_checksumError = null;
                    m_checksumInProgress = true;
                    String localResFilename = GluUtil.getDiskFilename();
                    File localResFile = new File(localResFilename);

                    Debug.log("testing: " + localResFilename + "   exists=" + localResFile.exists());

                    if (localResFile.exists()) {
                        String result = GluUtil.performChecksum(localResFile);
                        
                        if (result == null) {
                            m_checksumPassed =  true;
                        }
                        else {
                            m_checksumPassed = false;
                            m_checksumError = result;
                        }
                    }
                    else {
                        String sdCardStoragePath = GluUtil.getPrimaryResSDCardFilename();

                        File sdCardStorageDir = new File(sdCardStoragePath);

                        Debug.log("testing: " + sdCardStoragePath + "   exists=" + sdCardStorageDir.exists());

                        if (sdCardStorageDir.exists()) {
                            m_checksumPassed = false;
                            String result = GluUtil.performChecksum(sdCardStorageDir);
                        
                            if (result == null) {
                                m_checksumPassed =  true;

                            }
                            else {
                                m_checksumError = result;
                                m_checksumPassed = false;
                            }
                            
                            // The alternate SD flag is set only when the SD copy passes.
                            if (m_checksumPassed) {
                                m_usesAltSDCardPath = true;
                            }
                        }
                        else {
                            m_checksumPassed = false;
                        }
                    }

                    // A failed check wipes the files unless the main download was interrupted, so
                    // a partial file can still be resumed. Special files are kept if they were
                    // checksummed.
                    if (m_checksumError != null && !GluDownloadResMgr.instance.m_mainResFileInterrupted) {
			// checksum failed: delete the resource files,
			// but leave the main file if its download was interrupted
			if (GluDownloadResMgr.instance.wereSpecialFilesChecksummed() == false) {
			    GluDownloadResMgr.deleteSpecialFiles();			    
			}
                        GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
                        deleteResFile();
                    }
                    
                    m_specialCheckPassed = GluDownloadResMgr.instance.verifySpecialFileIntegrity();

                    m_checksumDone = true;
                    m_checksumInProgress = false;
                }
                break;
                
                
            case STATE_SHOW_DOWNLOAD_OPTIONS:
                if (m_backPressed) {
                    newState = STATE_FINISHED;
                }
                else if (button == 0 || button == 1) {
                    if (button == 0) {
                        // phone memory button              
                        m_downloadToDisk = true;
                    }
                    else {
			if (GluUtil.getResourceSDDir() == null) { 
			    // SD card button, but there is no SD card to download to
			    m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
			    newState = STATE_FAILED;
			    
			    break;
			}

                        m_downloadToDisk = false;
                    }
                    
                    // With a good main file only the special files are fetched; otherwise the main
                    // file download starts.
                    newState = m_checksumPassed ? STATE_DOWNLOADING_SPECIAL : STATE_DOWNLOADING;
                }
                break;
                
                
            case STATE_SHOW_DELETE_CONFIRM_OPTIONS:
                if (m_backPressed) {
                    newState = STATE_SHOW_GAME_RESTART_OPTIONS;
                }
                else if (button == 4 || button == 5) {
                    if (button == 4) {
                        // yes delete button              
                        newState = STATE_DELETE_MAIN_RES_FILE;
                    }
                    else {
                        // no cancel button
                        newState = STATE_SHOW_GAME_RESTART_OPTIONS;
                    }
                }
                break;
    
            
            case STATE_DELETE_MAIN_RES_FILE:

                // After deleting, any touch down anywhere, not just on a widget, closes the app.
                if (m_backPressed || m_pointerLatched) {
                    newState = STATE_FINISHED;
                }

                break;
    
            case STATE_DOWNLOADING_SPECIAL:
            
            case STATE_DOWNLOADING:
                // update the M of N KB gui if necessary
                if (m_widgets.size() > 0) {
                    GluWidget textAreaWidget = m_widgets.elementAt(0);
                    
                    if (!(textAreaWidget instanceof GluTextArea) && m_widgets.size() > 1) {
                        textAreaWidget = m_widgets.elementAt(1); // the text area follows the title bar
                    }
                    
                    if (textAreaWidget instanceof GluTextArea) {
                        String downloadText = "";

			// After a back press the text switches to a please-wait message while the transfer
			// stops.
			if (m_downloadCancelled) {
			    downloadText = GluUtil.getString(R.string.IDS_PLEASE_WAIT);
			}
			else {
			    if (m_state == STATE_DOWNLOADING && !GluDownloadResMgr.areThereSpecialFiles()) {
				downloadText = GluUtil.getString(R.string.IDS_DOWNLOADING);
				downloadText = String.format(downloadText, GluUtil.getBytesStringNice(getAllFilesBytesDownloaded()), GluUtil.getBytesStringNice(getAllFilesBytesTotal()));
			    }
			    else if ((m_state == STATE_DOWNLOADING_SPECIAL) || (m_state == STATE_DOWNLOADING)) {
				downloadText = GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_1);
				downloadText = String.format(downloadText, GluUtil.getBytesStringNice(getAllFilesBytesDownloaded()), GluUtil.getBytesStringNice(getAllFilesBytesTotal()));
		    
				final String specialFileStr = GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_2);
				downloadText += String.format(specialFileStr, getCurrentFilename(m_state));
			    }
			}
                        
                        ((GluTextArea)textAreaWidget).m_text = downloadText;
                        ((GluTextArea)textAreaWidget).m_wrappedText = GluUtil.wrapText(((GluTextArea)textAreaWidget).m_text, textAreaWidget.m_dx - textAreaWidget.m_x, ((GluTextArea)textAreaWidget).m_paint);
                    }
                }
                
                // Failure wins over completion. Completion triggers verification only when no
                // special stage follows, and back only sets the cancel flag while the state stays.
                if (m_downloadFailed) {
                    newState = STATE_FAILED;
                }
                else if (m_downloadDone && ((m_state == STATE_DOWNLOADING_SPECIAL) || ((m_state == STATE_DOWNLOADING) && (false == GluDownloadResMgr.areThereSpecialFiles())))) {
		    // verify the downloaded files
		    newState = STATE_DETERMINE_CHECKSUM;
                }
                else if (m_backPressed) {
                    m_downloadCancelled = true;
                }
                                    
                break;
                
        
            
            case STATE_PREPARING:
                
                // The countdown pauses while the app is paused. Back during the countdown ends the
                // app directly instead of through STATE_FINISHED.
                if (m_preparingTimer <= 0) {
                    newState = STATE_DETERMINE_CHECKSUM;
                }
                else if (!GluUtil.isAppPaused()) {
                    m_preparingTimer -= interval;
                    
                    if (m_backPressed) {                    
                        GameLet.instance.finishApp();
                    }
                }
        
                break;

        
            case STATE_SHOW_DOWNLOAD_RESUME_OPTIONS:
                if (m_backPressed) {
                    newState = STATE_FINISHED;
                }
                else if (button == 10 || button == 11) {
                    // Resuming to the SD card needs the SD dir to exist; otherwise the user gets
                    // the no-card failure. A good main file resumes with only the special files.
                    if (button == 10) {
                        // resume button
                        
                        if (m_downloadToDisk == false && GluUtil.getResourceSDDir() == null) {
                            // uses sd card button
                            m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
                            newState = STATE_FAILED;
                            
                            break;
                        }
                                            
                        newState = m_checksumPassed ? STATE_DOWNLOADING_SPECIAL : STATE_DOWNLOADING;
                    }
                    else {
                        // restart button
                        newState = STATE_SHOW_DOWNLOAD_RESTART_OPTIONS;
                    }
                }
                break;
    
    
            case STATE_SHOW_DOWNLOAD_RESTART_OPTIONS:
                if (m_backPressed) {
                    newState = STATE_SHOW_DOWNLOAD_RESUME_OPTIONS;
                }
                else if (button == 8 || button == 9) {
                    // Yes (8) wipes all resource files, clears the interrupted flag, saves that,
                    // and returns to the fresh download choice.
                    if (button == 8) {
                        // yes button

                        GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
                        GluDownloadResMgr.deleteSpecialFiles();
                        deleteResFile();
                    
                        GluDownloadResMgr.instance.m_mainResFileInterrupted = false;
                        GluDownloadResMgr.instance.saveFile();
    
                        newState = STATE_SHOW_DOWNLOAD_OPTIONS;
                    }
                    else {
                        // no button
                        newState = STATE_SHOW_DOWNLOAD_RESUME_OPTIONS;
                    }
                }
                break;
    
    
    
            case STATE_SHOW_GAME_RESTART_OPTIONS:
                if (m_backPressed) {
                    newState = STATE_FINISHED;
                }
                else if (button == 2 || button == 3) {
                    if (button == 2) {
                        // play button
                        newState = STATE_EXIT;
                    }
                    else {
                        // delete button
                        newState = STATE_SHOW_DELETE_CONFIRM_OPTIONS;
                    }                    
                }
                break;
    
    
            case STATE_EXIT:
                break;
                
                
            case STATE_PLAY:
                
		// STATE_PLAY never moves on, so gameStarted keeps startGame from running more than once.
		// Waiting for window focus delays the start until the view is actually showing.
		if (!gameStarted) {
		    if (hasWindowFocus()) {
			gameStarted = true;
			GameLet.instance.startGame();
		    }
		}
                break;
    
            
            case STATE_FAILED:
                if (m_backPressed) {
                    newState = STATE_FINISHED;
                }
                else if (button == 6) {
                    // retry download
                    if (GluDownloadResMgr.instance.m_mainResFileInterrupted || (m_prevState == STATE_DOWNLOADING_SPECIAL && GluDownloadResMgr.areSpecialFilesSequential())) {
                        newState = STATE_SHOW_DOWNLOAD_RESUME_OPTIONS;
                    }
                    else if (m_prevState == STATE_DOWNLOADING_SPECIAL) {

			newState = STATE_DETERMINE_CHECKSUM;
                    }
                    else {
			newState = STATE_SHOW_DOWNLOAD_OPTIONS;
                    }
                }
                else if (button == 7) {
                    // exit game
                    newState = STATE_FINISHED;
                }
                break;
                
                
            default:
                Debug.log("onTick() unhandled state: " + m_state);
                break;                
        }
        

        // ID 12 belongs to GluTooltip, and m_activeWidget is set only for buttons and tooltips, so
        // the cast targets the tapped tooltip.
        if (button == 12) {
            GluUtil.openModalDialog(((GluTooltip)m_activeWidget).m_popupTitle,
                    ((GluTooltip)m_activeWidget).m_popupText,
                    GluUtil.getString(R.string.IDS_OK));
        }
        
        // Clearing these before newState means each tap or back press is acted on in exactly one
        // frame.
        m_pointerLatched = false;
        m_backPressed = false;
        m_activeWidget = null;

        if (ResDownloadViewGroup.instance != null) {
            ResDownloadViewGroup.tick();
        }
        
        // The new layout is built before drawing, so a transition appears in the same frame that
        // chose it.
        newState(newState); // actually move to the new state and redraw widgets

        m_lastTickTime = currentTime;

        // draw background/foreground image-------------------------------------------------------
        final int borderWidth = m_screenWidth;

        // Portrait stretches the logo to the full width while keeping its aspect ratio. Example:
        // 480x800 with a 320x200 logo gives height 300 at y=250. Landscape fits the height minus
        // 60 and centres the logo.
        if (m_screenHeight > m_screenWidth) {
            int logoHeight = borderWidth * m_mutedLogoImg.getIntrinsicHeight() / m_mutedLogoImg.getIntrinsicWidth();
            int logoY = (m_screenHeight - logoHeight) >> 1;
            m_mutedLogoImg.setBounds(0, logoY, borderWidth, logoY + logoHeight);
        }
        else {
            final int logoDy = (m_screenHeight - 60);
            final int logoDx = m_mutedLogoImg.getIntrinsicWidth() * logoDy / m_mutedLogoImg.getIntrinsicHeight();
            final int logoX = ((m_screenWidth - logoDx) >> 1);
            final int logoY = ((m_screenHeight - logoDy) >> 1);

            m_mutedLogoImg.setBounds(logoX, logoY, logoX + logoDx, logoY + logoDy);        
        }
        
        m_mutedLogoImg.draw(canvas);
        
        //draw text, buttons, and foreground image-----------------------------------------------
        for (int i = 0; i < m_widgets.size(); ++i) {
            final GluWidget widget = m_widgets.elementAt(i);
            widget.draw(canvas);
        }


	// Frames come every 100 ms while the manager has a download thread, and every 10 ms otherwise.
	if (GluDownloadResMgr.instance.m_downloadThread != null) {
	    postInvalidateDelayed(100);
	}
        else {
	    postInvalidateDelayed(10);
	}

    }
    
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent msg) { 
        Debug.log("ResFileDownloadView.onKeyDown(" + keyCode + ")");
        return true;
    }
    
    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent msg) { 
        Debug.log("ResFileDownloadView.onKeyUp(" + keyCode + ")");
        // Every key is consumed, so the system never handles back itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            m_backPressed = true;
        }
        return true; 
    }

    @Override 
    public boolean onTouchEvent(MotionEvent event) 
    {
       final int x = (int)event.getX();
       final int y = (int)event.getY();
       
       switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            // Latched on any touch down, inside a widget or not; STATE_DELETE_MAIN_RES_FILE uses
            // it to dismiss.
            m_pointerLatched = true;
            
            for (int i = 0; i < m_widgets.size(); ++i) {
                if (m_widgets.elementAt(i).containsCoords(x, y)) {
                    m_widgets.elementAt(i).pointerActive = true;
                }
            }
            break;
            
         case MotionEvent.ACTION_UP:
            for (int i = 0; i < m_widgets.size(); ++i) {
                if (m_widgets.elementAt(i).containsCoords(x, y)) {
                    GluWidget widget = m_widgets.elementAt(i);
                    
                    if (widget.pointerActive) {
                        final ResFileDownloadView parent = widget.m_parent;
                        
                        
                        // Only buttons and tooltips produce a click; the title bar and text areas
                        // just clear their pressed flag.
                        if (widget instanceof GluButton || widget instanceof GluTooltip) {
                            parent.m_activeWidget = widget;
                        }
                    }
                    widget.pointerActive = false;
                }
                else {
                    m_widgets.elementAt(i).pointerActive = false;
                }
            }

       }
       
       return true;
    }
    
    /**
     * Shows the main resource filename for STATE_DOWNLOADING. For any other state it shows the
     * manager's current special filename, or a filler text while that name is null.
     */
    private static String getCurrentFilename(int state) {
	String currentFilename = null;
		
	if (state == STATE_DOWNLOADING) {
	    currentFilename = GameLet.RESOURCE_FILENAME;
	}
	else {
	    currentFilename = GluDownloadResMgr.instance.m_specialCurrentFilename == null ?
		GluUtil.getString(R.string.IDS_SPECIAL_FILLER_FILENAME) : GluDownloadResMgr.instance.m_specialCurrentFilename;
	}

	return currentFilename;
    }

    /**
     * Shows the warning at most once per view, and only off WiFi. While on WiFi the flag stays
     * false, so later downloads check again.
     */
    private void showWiFiPopup() {

	if (m_showedWiFiPopup == false) {
	    if (!GluUtil.isUserOnWiFi()) {
		GluUtil.openModalDialog(GluUtil.getString(R.string.IDS_DOWNLOAD_WIFI_POPUP_TITLE),
			GluUtil.getString(R.string.IDS_DOWNLOAD_WIFI_WARNING), GluUtil.getString(R.string.IDS_OK));
		m_showedWiFiPopup = true;
	    }
	}
    }

    /**
     * IDs other than 17, 18 and 19 return the literal text "null".
     */
    private final static String getSDButtonText(int buttonID) {
	String text = "null";

	switch(buttonID) {

	case 17:
	    text = GluUtil.getString(R.string.IDS_SD_STARTUP_OVERRIDE);
	    break;

	case 18:
	    text = GluUtil.getString(R.string.IDS_SD_STARTUP_RETRY);
	    break;

	case 19:
	    text = GluUtil.getString(R.string.IDS_SD_STARTUP_QUIT);
	    break;
	}

	return text;
    }

    /**
     * Set once in STATE_PLAY so the game start is never repeated.
     */
    private boolean gameStarted = false;
    private String m_sdErrorText = null;
    /**
     * Filled in by the startup SD checks in onDraw before STATE_SD_ERROR_PROMPT is entered; -2
     * means not yet set.
     */
    private int m_sdButtonPositive = -2;
    private int m_sdButtonNegative = -2;

    private boolean m_showedWiFiPopup = false;
    

};
