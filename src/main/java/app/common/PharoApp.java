/*
 * Runs a MIDP application as one loop thread plus a canvas: the thread shows a loading screen,
 * calls initialize to fill a static settings table and load views.xml, then repeats update, view
 * switch, repaint, queued music and sleep until the thread field changes. Views are numbered XML
 * elements; activateView turns one into a Renderable through createView and applies its soft-key
 * labels, soft-key targets, viewport, frame rate and music. Key events arrive through handleKey
 * and either pause the loop, start a transition to a soft-key target view or go to the active
 * view. Cross-thread requests are handed over through static fields such as pendingView,
 * transitioning, paused and pendingMusic, which the loop reads on its next pass. Settings support
 * @@key@@ substitution on read, and images go into two caches: one cleared on every view change
 * and one kept until clearImageCache.
 */
package app.common;

import app.feed.DataHandler;
import app.feed.DocCache;
import app.feed.FeedLoader;
import app.feed.LoadingView;
import app.feed.ViewNode;
import app.sound.SoundPlayer;
import app.xml.XmlNode;
import app.xml.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses can change behaviour by overriding the protected hooks such as createView,
 * createDataSource, createFont, loadImage, readResource, render, updateTransition, drawSoftKeys
 * and onSettingChanged. The defaults here only know the pharo.design and pharo.update view classes
 * and the pharo.data source.
 */
public class PharoApp extends MIDlet implements Runnable {
    /**
     * Becomes true only after initialize has finished in run. Until then handleKey ignores every
     * key except the pound key, and pauseGame does nothing.
     */
    protected static boolean initialized = false;
    /**
     * Set by pauseGame and cleared by handleKey when the left soft key or FIRE is pressed. While
     * it is true, run stays in its pause sub-loop and does not update the active view.
     */
    protected static boolean paused = false;

    /**
     * Assigned in startApp and again at the start of run. Static helpers such as loadFile,
     * getImage, putSetting with notify, and findView dereference it, so they only work once it is
     * set.
     */
    public static PharoApp instance = null;
    /**
     * Height of the soft-key bar at the bottom of the screen. It can be replaced by the sk-height
     * attribute of views.xml, and viewHeight is recomputed from it.
     */
    public static int barHeight;
    /**
     * Fixed logical screen size used for layout; the real canvas size is only published as
     * sys.screenwidth and sys.screenheight.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int mode;
    public static boolean debugFlag;
    /**
     * Area left for a non-fullscreen view: screenHeight - barHeight, for example 208 - 16 = 192
     * with the defaults.
     */
    public static int viewHeight;

    /**
     * Custom key codes checked before the canvas game-action mapping in handleKey. If two of them
     * hold the same code, the later check in handleKey wins.
     */
    public static int keyUp;
    public static int keyDown;
    public static int keyRight;
    public static int keyLeft;
    public static int keyFire;

    /**
     * Target frame periods in milliseconds. A view with fps="high" uses fastFrameMs; every other
     * view, the pause loop and transitions use slowFrameMs.
     */
    private static int fastFrameMs;
    private static int slowFrameMs;
    private static boolean loadedFlag;

    /**
     * When pendingView reaches this value, the loop stops all sounds and destroys the application
     * instead of switching views.
     */
    private static int exitView;
    /**
     * Sentinel meaning "no view" for pendingView, transitionView and the soft-key targets.
     */
    public static int noView;

    protected Object repaintLock;
    /**
     * Held by run while it updates or activates the active view, so that a view is never updated
     * in the middle of its replacement.
     */
    protected Object lock;

    /**
     * The Renderable currently updated and drawn. It stays the previous object when the new view
     * number or its class cannot be resolved.
     */
    private Renderable activeView;
    /**
     * View definitions indexed by their number attribute. Numbers that are absent leave null
     * slots, which activateView reports as missing views.
     */
    private XmlNode[] views;
    private String defaultClass;
    /**
     * Compared with each view's class in activateView; a new view object is created only when the
     * two differ.
     */
    private String currentClass;
    private int startView;

    /**
     * The loop in run keeps going only while this field is the running thread. destroyApp nulls it
     * and startThread replaces it, and either one ends the loop at its next check.
     */
    private Thread thread;

    private static Hashtable settings;
    protected static Random random;

    /**
     * Flipped at most once per blinkPeriodMs by both the normal loop and the pause loop, so
     * blinking keeps going while paused.
     */
    private static boolean blinkOn;
    private static long nextBlinkTime;
    private static int blinkPeriodMs = 500;

    /**
     * View number requested by switchView. The loop consumes it on its next pass and resets it to
     * noView.
     */
    protected static int pendingView;
    private static int currentView;
    /**
     * Set by startTransition. While it is true, drawView calls updateTransition after each render
     * until that returns true, and the loop paces frames at slowFrameMs.
     */
    private static boolean transitioning;
    /**
     * Target of the running transition. noView tells updateTransition that there is no target.
     */
    private static int transitionView;

    /**
     * Taken from the view's fullscreen attribute. It selects the view's viewport height and
     * whether drawSoftKeys paints the bar background.
     */
    protected static boolean fullscreen;

    protected static Image background;
    private static Image arrowLeft;
    private static Image arrowRight;
    private static Image arrowUp;
    private static Image arrowDown;
    /**
     * Only live during the startup loading screen; run nulls both right after the first repaint to
     * free memory before initialize.
     */
    protected static Image loadingBackground;
    protected static Image loadingImage;

    /**
     * Horizontal insets of the left and right soft-key labels, read from sk-leftmargin and
     * sk-rightmargin.
     */
    protected static int leftMargin;
    protected static int rightMargin;

    protected static String leftLabel;
    protected static String rightLabel;

    /**
     * Keep the view's labels while the pause loop shows only the continue label, and are written
     * back when the pause ends.
     */
    private static String savedLeftLabel;
    private static String savedRightLabel;

    /**
     * Native font built from views.xml. While it is null, drawSoftKeys draws no labels, and render
     * and drawPaused fall back to a small bold proportional font.
     */
    private static Font font;
    private static boolean fontShadow;
    private static int fontColor;
    protected static int backgroundColor;

    /**
     * View numbers reached through the soft keys. activateView resets them to noView, so a view
     * without sk1-view or sk2-view leaves that key to the active view.
     */
    private static int leftSoftView;
    private static int rightSoftView;

    protected static boolean needsRedraw;
    private static String currentMusic;

    /**
     * Sound queued for the loop thread, which plays it after the frame's repaint and then clears
     * it. A later request in the same frame replaces an earlier one.
     */
    private static String pendingMusic;
    /**
     * True for background music queued by resumeMusic, false for one-shot sounds queued by
     * playMusic.
     */
    private static boolean pendingMusicLoop;

    private DisplayCanvas canvas;
    public static BitmapFont fontLoader;
    /**
     * Target frame period chosen per view. run sleeps frameDelay - frameElapsed when a frame
     * finishes early.
     */
    private int frameDelay;
    private long frameElapsed;
    private long frameStart;
    /**
     * Per-view image cache, cleared by activateView and after the loading screen;
     * persistentImageCache survives view changes and is only emptied by clearImageCache.
     */
    private static Hashtable imageCache;
    private static Hashtable persistentImageCache;
    private static boolean pauseDisabled;

    /**
     * Default values before any view configuration is read. viewHeight is derived here from the
     * default screen and bar sizes.
     */
    static 
      {
        barHeight = 16;
        screenWidth = 176;
        screenHeight = 208;
        leftSoftKey = -6;
        rightSoftKey = -7;
        mode = 0;
        debugFlag = false;
        viewHeight = screenHeight - barHeight;
        keyUp = Canvas.KEY_NUM2;
        keyDown = Canvas.KEY_NUM8;
        keyRight = Canvas.KEY_NUM6;
        keyLeft = Canvas.KEY_NUM4;
        keyFire = Canvas.KEY_NUM5;
        fastFrameMs = 50;
        slowFrameMs = 100;
        loadedFlag = false;
        exitView = -1;
        noView = -1000;
        pauseDisabled = false;
        settings = new Hashtable();
        blinkOn = false;
        nextBlinkTime = 0;
        pendingView = noView;
        transitioning = false;
        transitionView = noView;
        fullscreen = false;
        background = null;
        arrowLeft = null;
        arrowRight = null;
        arrowUp = null;
        arrowDown = null;
        loadingBackground = null;
        loadingImage = null;
        leftMargin = 0;
        rightMargin = 0;
        leftLabel = "";
        rightLabel = "";
        savedLeftLabel = "";
        savedRightLabel = "";
        font = null;
        fontShadow = true;
        fontColor = 0xffffff;
        backgroundColor = 0;
        pendingMusic = null;
        imageCache = new Hashtable();
        persistentImageCache = new Hashtable();
        currentMusic = null;
      }

    /**
     * Builds the full-screen canvas and tries to load the bitmap font. When load returns false,
     * fontLoader becomes null, so users of fontLoader must check it.
     */
    public PharoApp ( ) 
      {
        this.lock = new Object();
        this.activeView = null;
        this.views = null;
        this.defaultClass = "";
        this.currentClass = "";
        this.startView = 0;
        this.frameDelay = PharoApp.slowFrameMs;
        this.frameElapsed = 0;
        this.frameStart = 0;
        this.canvas = new DisplayCanvas(this);
        this.canvas.setFullScreenMode(true);
        PharoApp.fontLoader = new BitmapFont();
        if (PharoApp.fontLoader.load("/board_font.txt") == false ) 
          {
            PharoApp.fontLoader = null;
          }
        return;
      }

    public static boolean isPaused ( ) 
      {
        return PharoApp.paused;
      }

    /**
     * Compares the sys.sound setting with "on". The setting must be present; initialize sets it to
     * "on" before anything reads it, and stored settings may replace it.
     */
    public static boolean isSoundOn ( ) 
      {
        String sound;
        boolean soundOn;
        
        soundOn = false;
        sound = PharoApp.getSetting("sys.sound");
        if (sound.compareTo("on") == 0) 
          {
            soundOn = true;
          }
        return soundOn;
      }

    /**
     * Only publishes the instance and shows the canvas; the loop thread is created separately by
     * startThread.
     */
    public final void startApp ( ) 
      {
        PharoApp.instance = this;
        Display.getDisplay(this).setCurrent(this.canvas);

        return;
      }

    /**
     * A platform pause goes through pauseGame, so it has no effect before initialization or while
     * pausing is disabled.
     */
    public final void pauseApp ( ) 
      {

        PharoApp.pauseGame();

        return;
      }

    /**
     * Nulling the thread makes the identity check in run fail on the next pass, which ends the
     * loop.
     */
    public final void destroyApp ( final boolean unconditional ) 
      {
        this.thread = null;
        this.notifyDestroyed();

        return;
      }

    public static String getLeftLabel ( ) 
      {
        String label;
        
        if (PharoApp.leftLabel != null) 
          {
            label = PharoApp.leftLabel;
          }
        else 
          {
            label = "";
          }
        return label;
      }

    public static String getRightLabel ( ) 
      {
        String label;
        
        if (PharoApp.rightLabel != null) 
          {
            label = PharoApp.rightLabel;
          }
        else 
          {
            label = "";
          }
        return label;
      }

    // Labels starting with '$' are replaced by the localized sys.str.* strings
    public static void setLeftLabel ( final String label ) 
      {
        String key;
        
        // The raw label is stored first, so any text that is not one of the tokens is shown as
        // given. Matching is exact and case sensitive. If the localized string is missing,
        // getSetting yields null and getLeftLabel then returns an empty string. label itself must
        // not be null.
        PharoApp.leftLabel = label;
        key = "$select";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.leftLabel = PharoApp.getSetting("sys.str.select");
          }
        key = "$menu";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.leftLabel = PharoApp.getSetting("sys.str.menu");
          }
        key = "$back";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.leftLabel = PharoApp.getSetting("sys.str.back");
          }
        key = "$continue";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.leftLabel = PharoApp.getSetting("sys.str.continue");
          }
        key = "$cancel";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.leftLabel = PharoApp.getSetting("sys.str.cancel");
          }
        key = "$next";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.leftLabel = PharoApp.getSetting("sys.str.next");
          }
        key = "$change";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.leftLabel = PharoApp.getSetting("sys.str.change");
          }
        key = "$exit";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.leftLabel = PharoApp.getSetting("sys.str.exit");
          }
        key = "$yes";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.leftLabel = PharoApp.getSetting("sys.str.yes");
          }
        key = "$no";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.leftLabel = PharoApp.getSetting("sys.str.no");
          }
        key = "$options";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.leftLabel = PharoApp.getSetting("sys.str.options");
          }
        return;
      }

    /**
     * Same token-to-setting mapping as setLeftLabel, applied to the right soft-key label.
     */
    public static void setRightLabel ( final String label ) 
      {
        String key;
        
        PharoApp.rightLabel = label;
        key = "$select";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.rightLabel = PharoApp.getSetting("sys.str.select");
          }
        key = "$menu";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.rightLabel = PharoApp.getSetting("sys.str.menu");
          }
        key = "$back";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.rightLabel = PharoApp.getSetting("sys.str.back");
          }
        key = "$continue";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.rightLabel = PharoApp.getSetting("sys.str.continue");
          }
        key = "$cancel";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.rightLabel = PharoApp.getSetting("sys.str.cancel");
          }
        key = "$next";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.rightLabel = PharoApp.getSetting("sys.str.next");
          }
        key = "$change";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.rightLabel = PharoApp.getSetting("sys.str.change");
          }
        key = "$exit";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.rightLabel = PharoApp.getSetting("sys.str.exit");
          }
        key = "$yes";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.rightLabel = PharoApp.getSetting("sys.str.yes");
          }
        key = "$no";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.rightLabel = PharoApp.getSetting("sys.str.no");
          }
        key = "$options";
        if (label.compareTo(key) == 0) 
          {
            PharoApp.rightLabel = PharoApp.getSetting("sys.str.options");
          }
        return;
      }

    /**
     * Stores the view number that a press of the left soft key transitions to; noView passes the
     * key on to the active view instead.
     */
    public static void setLeftSoftView ( final int view ) 
      {
        PharoApp.leftSoftView = view;
        return;
      }

    public static void setRightSoftView ( final int view ) 
      {
        PharoApp.rightSoftView = view;
        return;
      }

    /**
     * While true, pauseGame ignores platform pause events and the pound key.
     */
    public static void setPauseDisabled ( final boolean disabled ) 
      {

        PharoApp.pauseDisabled = disabled;

        return;
      }

    private static void pauseGame ( ) 
      {
        if (PharoApp.initialized && !PharoApp.pauseDisabled) 
          {
            PharoApp.paused = true;
          }
        return;
      }

    public final void run ( ) 
      {
        // Captured so that the loop can tell when destroyApp or startThread has replaced the
        // thread field.
        Thread current = Thread.currentThread();
        
        try 
          {
            PharoApp.instance = this;
            try 
              {
                // The loading background comes from the application jar; if it is missing, the
                // field stays null and the second image may take its place.
                loadingBackground = Image.createImage("/pharo_loading_bg.png");
              }
            catch (Exception ex) 
              {
                loadingBackground = null;
              }
            try 
              {
                byte[] data;
                Image image;

                // A copy of the loading image in the record store takes precedence over the jar
                // resource. It is decoded into the per-view cache, which is cleared a few lines
                // below.
                data = PharoApp.readRecord("pharo_loading_img", 1);
                if (data != null) 
                  {
                    image = PharoApp.decodeImage("pharo_loading_img", data, false);
                  }
                else 
                  {
                    image = Image.createImage("/pharo_loading_img.png");
                  }

                // With no background, the single image becomes the background; otherwise it is
                // drawn as the overlay image.
                if (loadingBackground == null) 
                  {
                    loadingBackground = image;
                  }
                else 
                  {
                    loadingImage = image;
                  }
              }
            catch (Exception ex) 
              {
                loadingImage = null;
              }

            // One paint shows the loading screen. The images are then released and memory is
            // collected before the heavy initialize step.
            this.canvas.repaintNow();
            loadingBackground = null;
            loadingImage = null;
            imageCache.clear();
            System.gc();
            Thread.yield();

            this.initialize();

            // Set only after initialize returns, so keys pressed during loading are ignored
            // (except pause) and never reach a half-built view.
            initialized = true;
            
            // initialize ends with switchView(startView), so the first view is normally activated
            // here, with noView as its previous index.
            if (pendingView != noView) 
              {
                currentView = pendingView;
                pendingView = noView;
                
                synchronized (lock)
                  {
                    this.activateView(currentView, noView);
                  }
              }
            needsRedraw = false;

            while (current == this.thread)
              {
                if (paused) 
                  {
                    // The view's labels are saved and cleared, and only the localized continue
                    // label is shown while paused; all sounds stop.
                    savedLeftLabel = leftLabel;
                    savedRightLabel = rightLabel;
                    leftLabel = "";
                    rightLabel = "";
                    PharoApp.setLeftLabel("$continue");
                    SoundPlayer.stopAll();
                    
                    // Repaints every slowFrameMs until handleKey clears paused on another thread;
                    // the blink flag keeps toggling meanwhile.
                    while (paused) 
                      {
                        this.canvas.repaintNow();
                        
                        try 
                          {
                            Thread.sleep(slowFrameMs);
                          }
                        catch (InterruptedException ex) 
                          {
                          }
                        
                        if (nextBlinkTime < System.currentTimeMillis()) 
                          {
                            nextBlinkTime = System.currentTimeMillis() + blinkPeriodMs;
                            blinkOn = !blinkOn;
                          }
                      }
                    
                    // Restores the labels and queues the current music again, because stopAll
                    // silenced it when the pause began.
                    leftLabel = savedLeftLabel;
                    rightLabel = savedRightLabel;
                    PharoApp.resumeMusic();
                    continue;
                  }

                this.frameStart = System.currentTimeMillis();
                
                // The update runs under lock so that activateView, which also takes the lock,
                // never swaps the view during an update.
                synchronized (lock)
                  {
                    if (this.activeView != null) 
                      {
                        this.activeView.update();
                      }
                  }

                // Toggles once per blinkPeriodMs, whatever the frame rate: at 100 ms frames the
                // flag flips about every fifth frame, and at 50 ms about every tenth.
                if (nextBlinkTime < System.currentTimeMillis()) 
                  {
                    nextBlinkTime = System.currentTimeMillis() + blinkPeriodMs;
                    blinkOn = !blinkOn;
                  }
                  
                // A switch requested by switchView, either directly or through updateTransition
                // during drawing, is applied between frames on this thread.
                if (pendingView != noView) 
                  {
                    if (pendingView == exitView) 
                      {
                        SoundPlayer.stopAll();
                        PharoApp.instance.destroyApp(false);
                        return;
                      }

                    int previousView = currentView;

                    // The old view is painted once more before currentView changes and the new
                    // view is activated.
                    this.canvas.repaintNow();
                    currentView = pendingView;
                    pendingView = noView;
                    
                    boolean noMusic;
                    synchronized (lock)
                      {
                        noMusic = this.activateView(currentView, previousView);
                      }

                    needsRedraw = false;
                    
                    // activateView returns true when the new view has no music attribute, so any
                    // playing music is stopped and forgotten.
                    if (noMusic) 
                      {
                        currentMusic = null;
                        SoundPlayer.stopAll();
                      }
                  }

                this.canvas.repaintNow();

                // Queued music starts only here, after the repaint, so sounds requested from key
                // handlers or views play on the loop thread.
                if (pendingMusic != null) 
                  {
                    SoundPlayer.playSound(pendingMusic, pendingMusicLoop);
                    pendingMusic = null;
                  }

                // Frame pacing: with frameDelay 100 and 30 ms spent in the frame, the thread
                // sleeps 70 ms; a frame longer than the delay is not followed by any sleep.
                this.frameElapsed = System.currentTimeMillis() - this.frameStart;

                // During a transition the loop always paces at slowFrameMs, even for views that
                // asked for the fast rate.
                if (transitioning) 
                  {
                    if (this.frameElapsed < slowFrameMs) 
                      {
                        try 
                          {
                            Thread.sleep(slowFrameMs - this.frameElapsed);
                          }
                        catch (InterruptedException ex) 
                          {
                          }
                      }
                    continue;
                  }

                if (this.frameElapsed < this.frameDelay) 
                  {
                    try 
                      {
                        Thread.sleep(this.frameDelay - this.frameElapsed);
                      }
                    catch (InterruptedException ex) 
                      {
                      }
                  }
              }

            // Reached when the thread field no longer points to this thread; sounds are stopped
            // and destroyApp runs.
            SoundPlayer.stopAll();
            PharoApp.instance.destroyApp(false);
            return;
          }
        catch (Exception ex) 
          {
            ex.printStackTrace();
            return;
          }
      }

    public static boolean isTransitioning ( ) 
      {
        return PharoApp.transitioning;
      }

    /**
     * nextInt() % bound lies strictly between -bound and bound, and a negative remainder is
     * negated, giving 0 to bound-1. For example, -12345 % 9999 = -2346 becomes 2346. A bound of
     * zero throws ArithmeticException.
     */
    public static int randomInt ( final int bound ) 
      {
        int value;
        
        value = PharoApp.random.nextInt() % bound;
        if (value < 0) 
          {
            value = -value;
          }
        return value;
      }

    public static void setNeedsRedraw ( final boolean redraw ) 
      {

        PharoApp.needsRedraw = redraw;

        return;
      }

    public static boolean needsRedrawFlag ( ) 
      {
        return PharoApp.needsRedraw;
      }

    public static boolean isBlinkOn ( ) 
      {
        return PharoApp.blinkOn;
      }

    public static int getCurrentView ( ) 
      {
        return PharoApp.currentView;
      }

    /**
     * Does not switch views by itself: drawView later calls updateTransition, whose default calls
     * switchView on the first paint after this.
     */
    public static void startTransition ( final int view ) 
      {

        PharoApp.transitioning = true;
        PharoApp.transitionView = view;

        return;
      }

    /**
     * Takes effect on the loop's next pass. transitionView is reset so a completed transition does
     * not keep its target.
     */
    protected static void switchView ( final int view ) 
      {

        PharoApp.needsRedraw = true;
        PharoApp.pendingView = view;
        PharoApp.transitionView = noView;

        return;
      }

    /**
     * Default loading overlay: a black box with a white frame around the localized loading text,
     * centred horizontally. For example, a text width of 60 gives a 70 px box starting at x = 88 -
     * 35 = 53 on a 176 px screen, and the top of the box is 3 px above the vertical centre.
     */
    protected void render ( final Graphics graphics ) 
      {
        String text;
        int boxWidth;
        int boxHeight;
        Font loadingFont;

        text = PharoApp.getSetting("sys.str.loading");
        loadingFont = PharoApp.font;
        if (loadingFont == null) 
          {
            loadingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
          }

        if (text != null && text.length() > 0) 
          {
            boxWidth = loadingFont.stringWidth(text) + 10;
            boxHeight = loadingFont.getHeight() + 6;
            graphics.setColor(0);
            graphics.fillRect((screenWidth >> 1) - (boxWidth >> 1), (screenHeight >> 1) - 3, boxWidth, boxHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawRect((screenWidth >> 1) - (boxWidth >> 1) + 1, (screenHeight >> 1) - 2, boxWidth - 3, boxHeight - 3);
            graphics.setFont(loadingFont);
            graphics.drawString(text, screenWidth >> 1, (screenHeight >> 1) + 1, Graphics.HCENTER | Graphics.TOP);
          }

        return;
      }

    /**
     * The active view paints first. A running transition is then advanced, and transitioning
     * clears once updateTransition reports that it is complete.
     */
    protected final void drawView ( final Graphics graphics ) 
      {
        if (this.activeView != null) 
          {
            this.activeView.render(graphics);

            if (transitioning) 
              {
                transitioning = !this.updateTransition(graphics, transitionView != noView, transitionView);
              }
          }

        return;
      }

    /**
     * Default transition with no animation: it requests the switch immediately and reports
     * completion, so transitioning clears on the first paint.
     */
    protected boolean updateTransition ( final Graphics graphics, final boolean hasTarget, final int view ) 
      {

        PharoApp.switchView(view);

        return true;
      }

    public static String getAttr ( final XmlNode node, final String name ) 
      {
        String value;
        
        value = (String) node.attributes.get(name);
        if (value != null) 
          {
            return PharoApp.substituteSettings(value);
          }
        return value;
      }

    /**
     * Uses the value of the node's first child, so the node must have at least one child; markers
     * are substituted the same way as in getAttr.
     */
    public static String getText ( final XmlNode node ) 
      {
        String value;
        
        value = ((XmlNode) node.children.getNode(0)).value;
        if (value != null) 
          {
            return PharoApp.substituteSettings(value);
          }
        return value;
      }

    /**
     * Delegates to the createFont hook; the default hook ignores the name and returns a small
     * plain proportional font.
     */
    public static Font getFont ( final String name ) 
      {
        return PharoApp.instance.createFont(name);
      }

    protected Font createFont ( final String name ) 
      {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      }

    /**
     * With an image, it is drawn with its left edge at x and centred on y. Otherwise five columns
     * of heights 1, 3, 5, 7 and 7 px form a triangle whose tip is at x and which is centred on y,
     * drawn in the graphics' current colour.
     */
    public static void drawArrowLeft ( Graphics graphics, int x, int y, int color ) 
      {
        if (PharoApp.arrowLeft != null) 
          {
            graphics.drawImage(PharoApp.arrowLeft, x, y, Graphics.LEFT | Graphics.VCENTER);
            return;
          }

        y -= 3;

        graphics.drawLine(x, y + 3, x, y + 3);
        graphics.drawLine(x + 1, y + 2, x + 1, y + 4);
        graphics.drawLine(x + 2, y + 1, x + 2, y + 5);
        graphics.drawLine(x + 3, y, x + 3, y + 6);
        graphics.drawLine(x + 4, y, x + 4, y + 6);

        return;
      }

    /**
     * The value 7 matches the height of the line-drawn fallback arrows.
     */
    public static int getArrowHeight ( ) 
      {
        int height;
        
        if (PharoApp.arrowLeft != null) 
          {
            height = PharoApp.arrowLeft.getHeight();
          }
        else 
          {
            height = 7;
          }
        return height;
      }

    /**
     * Mirror of drawArrowLeft: the image is right-anchored at x, and the fallback spans x-5 to x-1
     * with its tip at x-1, centred on y.
     */
    public static void drawArrowRight ( Graphics graphics, int x, int y, int color ) 
      {
        if (PharoApp.arrowRight != null) 
          {
            graphics.drawImage(PharoApp.arrowRight, x, y, Graphics.RIGHT | Graphics.VCENTER);
            return;
          }

        x -= 5;
        y -= 3;

        graphics.drawLine(x + 4, y + 3, x + 4, y + 3);
        graphics.drawLine(x + 3, y + 2, x + 3, y + 4);
        graphics.drawLine(x + 2, y + 1, x + 2, y + 5);
        graphics.drawLine(x + 1, y, x + 1, y + 6);
        graphics.drawLine(x, y, x, y + 6);

        return;
      }

    /**
     * The image or fallback hangs below y, centred on x; the fallback is 7 px wide and 5 px tall,
     * with its tip at y.
     */
    public static void drawArrowUp ( Graphics graphics, int x, int y, int color ) 
      {
        if (PharoApp.arrowUp != null) 
          {
            graphics.drawImage(PharoApp.arrowUp, x, y, Graphics.HCENTER | Graphics.TOP);
            return;
          }

        x -= 3;

        graphics.drawLine(x + 3, y, x + 3, y);
        graphics.drawLine(x + 2, y + 1, x + 4, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 5, y + 2);
        graphics.drawLine(x, y + 3, x + 6, y + 3);
        graphics.drawLine(x, y + 4, x + 6, y + 4);

        return;
      }

    /**
     * The arrow sits above y, centred on x; the fallback occupies y-5 to y-1, with its tip at y-1.
     */
    public static void drawArrowDown ( Graphics graphics, int x, int y, int color ) 
      {
        if (PharoApp.arrowDown != null) 
          {
            graphics.drawImage(PharoApp.arrowDown, x, y, Graphics.HCENTER | Graphics.BOTTOM);
            return;
          }

        x -= 3;
        y -= 5;

        graphics.drawLine(x, y, x + 6, y);
        graphics.drawLine(x, y + 1, x + 6, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 5, y + 2);
        graphics.drawLine(x + 2, y + 3, x + 4, y + 3);
        graphics.drawLine(x + 3, y + 4, x + 3, y + 4);

        return;
      }

    /**
     * Reads views.xml, which sets the bar font, colours, background image, margins and height, the
     * default view class and the start view, and fills the views table.
     */
    private void loadViews ( ) 
      {
        byte[] data;
        String text;
        XmlParser parser;
        XmlNode root;
        XmlNode config;
        String value;
        int[] path;

        data = PharoApp.loadFile("/views.xml");
        text = new String(data);

        parser = new XmlParser();
        try 
          {
            root = parser.parse(text);
          }
        catch (Exception ex) 
          {
            System.out.println("ERROR: failed to parse views.xml"); 
            System.out.println(ex.getMessage());
            return;
          }

        // path works as a cursor for findChild: path[1] is advanced after each view element is
        // found, and scanning ends when findChild returns null.
        path = new int[] {1, 1};

        config = root.findChild("config_views", path);

        value = PharoApp.getAttr(config, "sk-font");

        // A native font is only built when sk-font contains "native". Otherwise font stays null
        // and drawSoftKeys draws no labels. When both monospace and system appear, system wins.
        if (value != null && (value = value.toLowerCase()).indexOf("native") != -1) 
          {
            int face = Font.FACE_PROPORTIONAL;
            int size = Font.SIZE_SMALL;
            int style = Font.STYLE_BOLD;

            if (value.indexOf("monospace") != -1) 
              {
                face = Font.FACE_MONOSPACE;
              }

            if (value.indexOf("system") != -1) 
              {
                face = Font.FACE_SYSTEM;
              }

            value = PharoApp.getAttr(config, "sk-font-size");

            if (value != null) 
              {
                if (value.indexOf("medium") != -1) 
                  {
                    size = Font.SIZE_MEDIUM;
                  }

                if (value.indexOf("large") != -1) 
                  {
                    size = Font.SIZE_LARGE;
                  }
              }

            value = PharoApp.getAttr(config, "sk-font-style");

            // italic is checked after plain, so it wins when both appear. The shadow is turned off
            // only when a style attribute exists and lacks "shadow".
            if (value != null) 
              {
                if (value.indexOf("plain") != -1) 
                  {
                    style = Font.STYLE_PLAIN;
                  }

                if (value.indexOf("italic") != -1) 
                  {
                    style = Font.STYLE_ITALIC;
                  }

                if (value.indexOf("shadow") == -1) 
                  {
                    fontShadow = false;
                  }
              }

            value = PharoApp.getAttr(config, "sk-font-color");

            if (value != null) 
              {
                try 
                  {
                    // Parsed as a decimal integer, so white is written as 16777215. A value such
                    // as "0xffffff" fails to parse and resets the colour to white.
                    fontColor = Integer.parseInt(value);
                  }
                catch (Exception ex) 
                  {
                    fontColor = 0xffffff;
                  }
              }

            font = Font.getFont(face, style, size);
          }

        value = PharoApp.getAttr(config, "sk-bg-color");

        if (value != null) 
          {
            try 
              {
                backgroundColor = Integer.parseInt(value);
              }
            catch (Exception ex) 
              {
                backgroundColor = 0;
              }
          }

        value = PharoApp.getAttr(config, "sk-bg");

        if (value != null) 
          {
            try 
              {
                background = Image.createImage(value);
              }
            catch (Exception ex) 
              {
                background = null;
              }
          }

        value = PharoApp.getAttr(config, "sk-leftmargin");

        if (value != null) 
          {
            try 
              {
                leftMargin = Integer.parseInt(value);
              }
            catch (Exception ex) 
              {
                leftMargin = 0;
              }
          }

        value = PharoApp.getAttr(config, "sk-rightmargin");

        if (value != null) 
          {
            try 
              {
                rightMargin = Integer.parseInt(value);
              }
            catch (Exception ex) 
              {
                rightMargin = 0;
              }
          }

        value = PharoApp.getAttr(config, "sk-height");

        if (value != null) 
          {
            try 
              {
                // "$bg" takes the height from the sk-bg image. If that image did not load,
                // getHeight throws, the catch below swallows it and barHeight stays unchanged. A
                // numeric value such as 20 gives viewHeight = 208 - 20 = 188, which is republished
                // as sys.viewheight.
                if (value.indexOf("$bg") != -1) 
                  {
                    barHeight = background.getHeight();
                  }
                else 
                  {
                    barHeight = Integer.parseInt(value);
                  }

                viewHeight = screenHeight - barHeight;
                PharoApp.putSetting("sys.viewheight", "" + viewHeight, false);
              }
            catch (Exception ex) 
              {
              }
          }

        this.defaultClass = PharoApp.getAttr(config, "class");

        if (this.defaultClass == null) 
          {
            this.defaultClass = "pharo.design";
          }

        value = PharoApp.getAttr(config, "start");

        if (value != null && value.length() > 0) 
          {
            this.startView = Integer.parseInt(value);
          }

        // First pass finds the highest view number, second pass fills the table
        int maxNumber = 0;
        XmlNode view;

        // First pass only finds the highest view number, so the table can be sized before it is
        // filled.
        while ((view = root.findChild("config_views/view", path)) != null) 
          {
            int number = Integer.parseInt(PharoApp.getAttr(view, "number"));

            if (number > maxNumber) 
              {
                maxNumber = number;
              }

            path[1]++;
          }

        // Sized by the highest number: views numbered 0, 3 and 7 give length 8, with slots 1, 2,
        // 4, 5 and 6 left null. A second view with the same number overwrites the first in the
        // pass below.
        this.views = new XmlNode[maxNumber + 1];
        path[1] = 1;

        while ((view = root.findChild("config_views/view", path)) != null) 
          {
            int number = Integer.parseInt(PharoApp.getAttr(view, "number"));
            this.views[number] = view;
            path[1]++;
          }

        return;
      }

    /**
     * Order matters: built-in defaults first, then global.prop and sound.prop, which can override
     * them, then the stored uid, language and sound, and only then the strings file for the
     * language that results.
     */
    protected void initialize ( ) 
      {
        String soundKey;
        byte[] stored;

        FeedLoader.startSystem();

        putSetting("sys.lang", "en", false);
        putSetting("sys.sound", "on", false);
        putSetting("sys.uid", "", false);
        // The version comes from the MIDlet-Version application property; a null value is stored
        // as an empty string by putSetting.
        putSetting("sys.version", instance != null ? instance.getAppProperty("MIDlet-Version") : null, false);
        putSetting("sys.width", "" + screenWidth, false);
        putSetting("sys.height", "" + screenHeight, false);
        putSetting("sys.viewheight", "" + viewHeight, false);
        putSetting("sys.screenheight", "" + this.canvas.getHeight(), false);
        putSetting("sys.screenwidth", "" + this.canvas.getWidth(), false);

        PharoApp.loadProperties("/global.prop");

        // Only the first key found in sound.prop is passed to SoundPlayer.loadSound.
        soundKey = PharoApp.loadProperties("/sound.prop");

        if (soundKey != null && soundKey.length() > 0) 
          {
            SoundPlayer.loadSound(soundKey);
          }

        // Record 1 of sys_settings holds uid, language and sound as UTF strings. When it is
        // missing, a new uid is generated and the settings are written immediately.
        stored = PharoApp.readRecord("sys_settings", 1);

        if (stored == null) 
          {
            String uid;

            // The uid joins "LIx", the current time in milliseconds and two random numbers from 0
            // to 9998, separated by "x".
            uid = "LIx" + System.currentTimeMillis() + "x";
            uid = uid + PharoApp.randomInt(9999) + "x";
            uid = uid + PharoApp.randomInt(9999);

            System.out.println("UID generated: " + uid);

            putSetting("sys.uid", uid, false);
            PharoApp.saveSettings();
          }
        else 
          {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(stored);
            DataInputStream dataStream = new DataInputStream(byteStream);

            try 
              {
                // A short or damaged record stops reading at the failing field; earlier fields
                // keep their stored values and later ones keep their defaults.
                putSetting("sys.uid", dataStream.readUTF(), false);
                putSetting("sys.lang", dataStream.readUTF(), false);
                putSetting("sys.sound", dataStream.readUTF(), false);
              }
            catch (Exception ex) 
              {
              }
          }

        // For example, sys.lang "en" loads /strings_en.prop, which supplies the sys.str.* label
        // texts.
        PharoApp.loadProperties("/strings_" + PharoApp.getSetting("sys.lang") + ".prop");

        try 
          {
            // Any failure here clears all four arrows, so the draw methods fall back to line
            // drawing together. The up and down arrows first try an alternate image through
            // getImage and its persistent cache.
            arrowLeft = Image.createImage("/arrow_left.png");
            arrowRight = Image.createImage("/arrow_right.png");

            arrowUp = PharoApp.getImage("/arrow_up1.png", true);
            if (arrowUp == null) 
              {
                arrowUp = Image.createImage("/arrow_up.png");
              }

            arrowDown = PharoApp.getImage("/arrow_down1.png", true);
            if (arrowDown == null) 
              {
                arrowDown = Image.createImage("/arrow_down.png");
              }
          }
        catch (Exception ex) 
          {
            arrowLeft = null;
            arrowRight = null;
            arrowUp = null;
            arrowDown = null;
          }

        // The start view is only requested here; run activates it after initialized is set.
        this.loadViews();
        PharoApp.switchView(this.startView);

        return;
      }

    protected final void handleKey ( final boolean pressed, final int keyCode ) 
      {
        int action;

        // The pound key pauses before the initialized check, so it works even during loading.
        if (keyCode == Canvas.KEY_POUND) 
          {
            PharoApp.pauseGame();
          }

        if (!PharoApp.initialized) 
          {
            return;
          }

        action = 0;

        if (keyCode == keyUp) 
          {
            action = Canvas.UP;
          }

        if (keyCode == keyDown) 
          {
            action = Canvas.DOWN;
          }

        if (keyCode == keyLeft) 
          {
            action = Canvas.LEFT;
          }

        if (keyCode == keyRight) 
          {
            action = Canvas.RIGHT;
          }

        if (keyCode == keyFire) 
          {
            action = Canvas.FIRE;
          }

        // The custom codes take priority. Only when none matches is the canvas game-action mapping
        // consulted, and soft keys never go through it.
        if (action == 0 && keyCode != rightSoftKey && keyCode != leftSoftKey) 
          {
            try 
              {
                action = this.canvas.getGameAction(keyCode);
              }
            catch (Exception ex) 
              {
                action = 0;
              }
          }

        // While paused, only a press of the left soft key or FIRE resumes; every other key event
        // is swallowed.
        if (paused) 
          {
            if (pressed && (leftSoftKey == keyCode || action == Canvas.FIRE)) 
              {
                paused = false;
              }
            return;
          }

        // A soft key with a target view starts a transition and is not passed on. The right key is
        // checked before the left key.
        if (pressed && rightSoftKey == keyCode && rightSoftView != noView) 
          {
            PharoApp.startTransition(rightSoftView);
            return;
          }

        if (pressed && leftSoftKey == keyCode && leftSoftView != noView) 
          {
            PharoApp.startTransition(leftSoftView);
            return;
          }

        // All other keys reach the active view, presses and releases alike, along with the mapped
        // action or 0.
        if (this.activeView != null) 
          {
            if (pressed) 
              {
                this.activeView.keyPressed(keyCode, action);
                return;
              }

            this.activeView.keyReleased(keyCode, action);
          }

        return;
      }

    /**
     * Returns null until an instance exists; otherwise it uses the createView hook of the running
     * application.
     */
    public static Renderable findView ( final String className ) 
      {
        if (PharoApp.instance != null) 
          {
            return PharoApp.instance.createView(className);
          }
          
        return null;
      }

    public static DataHandler findDataSource ( final String className ) 
      {
        if (PharoApp.instance != null) 
          {
            return PharoApp.instance.createDataSource(className);
          }
          
        return null;
      }

    /**
     * Only "pharo.data" produces a source; any other class name yields null.
     */
    protected DataHandler createDataSource ( final String className ) 
      {
        DocCache source = null;

        if (className.compareTo("pharo.data") == 0) 
          {
            source = new DocCache();
          }
        return source;
      }

    /**
     * putSetting calls this before it stores the value, so getSetting still returns the old value
     * for comparison. A language change reloads the strings file, and choosing the same language
     * does nothing. Sound "on" is stored early so that isSoundOn inside resumeMusic sees it; any
     * other sound value stops all sounds.
     */
    protected void onSettingChanged ( final String key, final String value ) 
      {
        if ("sys.lang".compareTo(key) == 0) 
          {
            if (PharoApp.getSetting("sys.lang").compareTo(value) != 0) 
              {    
                PharoApp.loadProperties("/strings_" + value + ".prop");
                return;
              }
          }
        else if ("sys.sound".compareTo(key) == 0) 
          {
            if (value.compareTo("on") == 0) 
              {
                PharoApp.putSetting(key, value, false);
                PharoApp.resumeMusic();
                return;
              }

            SoundPlayer.stopAll();
          }
      }

    /**
     * Maps the class attribute of a view to a new object; an unknown name returns null, which
     * leaves activeView null.
     */
    protected Renderable createView ( final String className ) 
      {
        Renderable view = null;
        
        if (className.compareTo("pharo.design") == 0) 
          {
            view = new ViewNode();
          }
        else if (className.compareTo("pharo.update") == 0) 
          {
            view = new LoadingView();
          }
        return view;
      }

    // Activates the given view; returns true when the view defines no music
    private boolean activateView ( final int viewIndex, final int previousIndex ) 
      {
        boolean noMusic = false;
        String previousMusic;
        XmlNode node;

        // The outgoing view is paused before anything else changes, even if the new view turns out
        // to be missing.
        if (this.activeView != null) 
          {
            this.activeView.setPaused(true);
          }

        previousMusic = currentMusic;
        // Labels, soft-key targets and the per-view image cache are reset, so a view shows only
        // the labels and targets its own attributes set.
        leftLabel = "";
        rightLabel = "";
        leftSoftView = noView;
        rightSoftView = noView;
        imageCache.clear();
        System.gc();

        // Numbers outside the table, or null slots, print an error and leave the old, paused view
        // as activeView.
        node = viewIndex >= 0 && viewIndex < this.views.length ? this.views[viewIndex] : null;

        if (node != null) 
          {
            String music = PharoApp.getAttr(node, "music");
            String className = PharoApp.getAttr(node, "class");

            if (className == null) 
              {
                className = this.defaultClass;
              }

            // The view object is reused when the class matches currentClass. If creation throws,
            // activeView keeps its previous value.
            if (className.compareTo(this.currentClass) != 0) 
              {
                try 
                  {
                    this.activeView = PharoApp.findView(className);
                  }
                catch (Exception ex) 
                  {
                    System.out.println("ERROR creating view class!");
                  }
              }

            if (this.activeView != null) 
              {
                String value;

                this.frameDelay = slowFrameMs;

                value = PharoApp.getAttr(node, "fps");
                if (value != null && value.compareTo("high") == 0) 
                  {
                    this.frameDelay = fastFrameMs;
                  }

                // sk2 attributes belong to the right soft key and sk1 attributes to the left one.
                value = PharoApp.getAttr(node, "sk2-label");
                if (value != null) 
                  {
                    PharoApp.setRightLabel(value);
                  }

                value = PharoApp.getAttr(node, "sk1-label");
                if (value != null) 
                  {
                    PharoApp.setLeftLabel(value);
                  }

                // A non-numeric target is ignored, which leaves that key at noView.
                value = PharoApp.getAttr(node, "sk2-view");
                if (value != null) 
                  {
                    try 
                      {
                        rightSoftView = Integer.parseInt(value);
                      }
                    catch (Exception ex) 
                      {
                      }
                  }

                value = PharoApp.getAttr(node, "sk1-view");
                if (value != null) 
                  {
                    try 
                      {
                        leftSoftView = Integer.parseInt(value);
                      }
                    catch (Exception ex) 
                      {
                      }
                  }

                // A fullscreen view gets the whole screen; any other view gets the area above the
                // bar.
                value = PharoApp.getAttr(node, "fullscreen");
                if (value != null && value.compareTo("true") == 0) 
                  {
                    fullscreen = true;
                    this.activeView.setViewport(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
                  }
                else 
                  {
                    fullscreen = false;
                    this.activeView.setViewport(0, 0, PharoApp.screenWidth, PharoApp.viewHeight);
                  }

                // show receives the previous view number, which is noView for the first view.
                this.activeView.show(viewIndex, previousIndex, node, true);

                // Music restarts only when it differs from what was playing, so consecutive views
                // with the same music do not interrupt it. A view without music makes this method
                // return true, and run then stops the sound.
                if (music != null) 
                  {
                    if (previousMusic == null) 
                      {
                        currentMusic = music;
                        PharoApp.resumeMusic();
                      }
                    else if (previousMusic.compareTo(music) != 0) 
                      {
                        currentMusic = music;
                        PharoApp.resumeMusic();
                      }
                  }
                else 
                  {
                    noMusic = true;
                  }
              }
          }
        else 
          {
            System.out.println("ERROR trying to active non-existing view!");
          }

        return noMusic;
      }

    /**
     * Fills the screen black and draws the wrapped sys.str.paused text. The first line starts one
     * font height above the vertical centre, and lines are spaced height + 2 apart: with a 12 px
     * font on a 208 px screen, lines fall at y = 92, 106 and so on.
     */
    protected static void drawPaused ( final Graphics graphics ) 
      {
        Font pausedFont;
        String[] lines;
        
        graphics.setColor(0);
        graphics.setClip(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
        graphics.fillRect(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
        
        pausedFont = PharoApp.font;
        if (pausedFont == null) 
          {
            pausedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
          }

        if (PharoApp.getSetting("sys.str.paused") != null
                && (lines = TextWrapper.wrapByWidth(PharoApp.getSetting("sys.str.paused"), PharoApp.screenWidth, pausedFont)) != null) 
          {
            graphics.setColor(255, 255, 255);
            graphics.setFont(pausedFont);
            for (int line = 0; line < lines.length; line++) 
              {
                graphics.drawString(lines[line], PharoApp.screenWidth >> 1,
                        (PharoApp.screenHeight >> 1) - pausedFont.getHeight() + (pausedFont.getHeight() + 2) * line, Graphics.HCENTER | Graphics.TOP);
              } 
          } 
      }

    protected void drawSoftKeys ( final Graphics graphics ) 
      {
        if (PharoApp.font != null) 
          {
            graphics.setFont(PharoApp.font);
          }

        // The bar background is drawn for non-fullscreen views and always while paused, either as
        // the sk-bg image anchored to the bottom-left corner or as a filled rectangle in
        // backgroundColor.
        if (!PharoApp.fullscreen || PharoApp.paused) 
          {
            if (PharoApp.background != null) 
              {
                graphics.drawImage(PharoApp.background, 0, PharoApp.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
              }
            else 
              {
                graphics.setColor(PharoApp.backgroundColor);
                graphics.fillRect(0, PharoApp.viewHeight, PharoApp.screenWidth, PharoApp.barHeight);
              }
          }

        // The shadow is drawn at the nominal position and the label 1 px left of and above it, so
        // the shadow shows down and to the right. For example, with leftMargin 2 the shadow is at
        // x = 3 and the text at x = 2.
        if (PharoApp.fontShadow && PharoApp.font != null) 
          {
            graphics.setColor(0, 0, 0);
            graphics.drawString(leftLabel, leftMargin + 1, PharoApp.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString(rightLabel, PharoApp.screenWidth - rightMargin, PharoApp.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
          }

        if (PharoApp.font != null) 
          {
            graphics.setColor(PharoApp.fontColor);
            graphics.drawString(leftLabel, leftMargin, PharoApp.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString(rightLabel, PharoApp.screenWidth - rightMargin - 1, PharoApp.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
          }
      }

    /**
     * Markers are substituted on every read, so a value that refers to another setting follows
     * that setting's current value. A missing key returns null.
     */
    public static synchronized String getSetting ( final String key ) 
      {
        String value;
        
        value = (String) settings.get(key);
        if (value != null) 
          {
            return PharoApp.substituteSettings(value);
          }
        return null;
      }

    /**
     * A null key is ignored and a null value is stored as an empty string. With notify set,
     * onSettingChanged runs before the table is updated, and this needs instance to be non-null.
     */
    public static synchronized void putSetting ( final String key, final String value, final boolean notify ) 
      {
        String stored;
        
        if (key == null) 
          {
            return;
          }
        stored = value;
        if (value == null) 
          {
            stored = "";
          }
        if (notify) 
          {
            instance.onSettingChanged(key, stored);
          }
        settings.put(key, stored);
        return;
      }

    /**
     * Returns defaultValue when the setting is missing or not a decimal integer; for example,
     * "abc" gives the default.
     */
    public static synchronized int getIntSetting ( final String key, final int defaultValue ) 
      {
        int result;
        String value;
        
        value = PharoApp.getSetting(key);
        result = defaultValue;
        if (value != null) 
          {
            try 
              {
                result = Integer.parseInt(value);
              }
            catch (Exception ex) 
              {
                result = defaultValue;
              }
          } 
        return result;
      }

    /**
     * Writes uid, language and sound, then seven empty strings, and replaces the whole store so
     * that initialize finds the data as record 1. Write errors are swallowed.
     */
    private static void saveSettings ( ) 
      {
        ByteArrayOutputStream byteStream;
        DataOutputStream dataStream;
        
        byteStream = new ByteArrayOutputStream();
        dataStream = new DataOutputStream(byteStream);

        try 
          {
            dataStream.writeUTF(PharoApp.getSetting("sys.uid"));
            dataStream.writeUTF(PharoApp.getSetting("sys.lang"));
            dataStream.writeUTF(PharoApp.getSetting("sys.sound"));
            
            dataStream.writeUTF("");
            dataStream.writeUTF("");
            dataStream.writeUTF("");
            dataStream.writeUTF("");
            dataStream.writeUTF("");
            dataStream.writeUTF("");
            dataStream.writeUTF("");
            
            PharoApp.createRecordStore("sys_settings", byteStream.toByteArray());
          }
        catch (Exception ex) 
          {
          }
        return;
      }

    /**
     * The per-view cache is looked up before the persistent one, so a name present in both
     * resolves to the per-view image.
     */
    private static Image findCachedImage ( final String name ) 
      {
        Image image;
        
        image = (Image) PharoApp.imageCache.get(name);
        if (image == null) 
          {
            image = (Image) PharoApp.persistentImageCache.get(name);
          }
          
        return image;
      }

    /**
     * Hook for subclasses to supply images; the default returns null, so getImage falls back to
     * loading the file.
     */
    protected Image loadImage ( final String name ) 
      {

        return null;
      }

    /**
     * Lookup order is cached image, then the loadImage hook, then file bytes decoded through
     * decodeImage. A missing file or any exception gives null.
     */
    public static Image getImage ( final String name, final boolean persistent ) 
      {
        Image cached;
        Image loaded;
        byte[] data;
        
        try 
          {
            cached = PharoApp.findCachedImage(name);
            if (cached != null) 
              {
                return cached;
              }

            loaded = instance.loadImage(name);

            if (loaded != null) 
              {
                if (persistent) 
                  {
                    PharoApp.persistentImageCache.put(name, loaded);
                  }
                else 
                  {
                    PharoApp.imageCache.put(name, loaded);
                  }

                return loaded;
              }

            data = PharoApp.loadFile(name);
            if (data == null) 
              {  
                return cached;
              }

            return PharoApp.decodeImage(name, data, persistent);
          }
        catch (Exception ex) 
          {
            return null;
          }
      }

    // Returns the cached image or decodes the bytes and caches the result
    public static Image decodeImage ( final String name, final byte[] data, final boolean persistent ) 
      {
        Image image;
        
        try 
          {
            // An image already cached under the name is returned even when data differs, and
            // decoding failures return null without caching anything.
            image = PharoApp.findCachedImage(name);
            if (image == null) 
              {
                image = Image.createImage(data, 0, data.length);
                if (persistent) 
                  {
                    PharoApp.persistentImageCache.put(name, image);
                  }
                else 
                  {
                    PharoApp.imageCache.put(name, image);
                  }
              }
          }
        catch (Exception ex) 
          {
            image = null;
          }
        return image;
      }

    /**
     * Only empties the persistent cache; the per-view cache is emptied by activateView.
     */
    public static void clearImageCache ( ) 
      {

        PharoApp.persistentImageCache.clear();

        return;
      }

    // Reads "key: value" lines into the settings and returns the first key found
    public static String loadProperties ( final String path ) 
      {
        String firstKey;
        String text;
        String line;
        byte[] data;
        int lineEnd;
        
        firstKey = null;
        data = PharoApp.loadFile(path);
        if (data != null) 
          {
            text = new String(data);

            // The text is first decoded with the default charset and decoded again as UTF-8 when a
            // "format: utf-8" line appears. That line is then also stored as the setting "format".
            if (text.indexOf("format: utf-8") >= 0) 
              {
                try 
                  {
                    text = new String(data, "UTF-8");
                  }
                catch (UnsupportedEncodingException ex) 
                  {
                    text = new String(data);
                  }
              }

            lineEnd = text.indexOf("\n");
            if (lineEnd <= -1) 
              {
                lineEnd = text.length();
              }

            line = text.substring(0, lineEnd);

            while (line != null) 
              {
                // Lines without a colon, or with one in the first position, are skipped. The key
                // ends at the first colon, so "title: A: B" stores "A: B". trim also removes a
                // trailing carriage return.
                int colon = line.indexOf(":");
                if (colon >= 1) 
                  {
                    String key = line.substring(0, colon).trim();
                    PharoApp.putSetting(key, line.substring(colon + 1, line.length()).trim(), false);

                    if (firstKey == null) 
                      {
                        firstKey = key;
                      }
                  }

                // Trace for "a:1\nb:2" (length 7): lineEnd = 3, then nextEnd = 7 gives "b:2"; on
                // the next pass nextEnd is again 7, and 7 <= 7 ends the loop.
                int nextEnd = text.indexOf("\n", lineEnd + 1);
                if (nextEnd <= -1) 
                  {
                    nextEnd = text.length();
                  }

                if (nextEnd <= lineEnd) 
                  {
                    line = null;
                  }
                else 
                  {
                    line = text.substring(lineEnd + 1, nextEnd);
                  }
                lineEnd = nextEnd;
              }
          }
        return firstKey;
      }

    protected byte[] readResource ( final String path ) 
      {
        int read;
        InputStream input;
        byte[] data;
        ByteArrayOutputStream output;

        // Data from FeedLoader takes precedence over the jar resource with the same path. The jar
        // stream is read byte by byte and always closed; a read error returns null.
        data = FeedLoader.readData(path);

        if (data == null) 
          {
            input = PharoApp.instance.getClass().getResourceAsStream(path);
            if (input != null) 
              {
                output = new ByteArrayOutputStream();
                try 
                  {
                    while ((read = input.read()) != -1) 
                      {
                        output.write(read);
                      }
                    data = output.toByteArray();
                  }
                catch (Exception ex) 
                  {
                    System.out.println(ex.getMessage());
                    return null;
                  }
                finally 
                  {
                    try 
                      {
                        input.close();
                      }
                    catch (Exception ex) 
                      {
                      }
                  }
              }
          }
        return data;
      }

    /**
     * Goes through the readResource hook of the running instance and logs the path with its length
     * or "not found".
     */
    public static byte[] loadFile ( final String path ) 
      {
        byte[] data;
        
        data = PharoApp.instance.readResource(path);
        System.out.println("FILE LOAD (" + path + "): "
                + (data == null ? "not found" : "length=" + data.length));

        return data;
      }

    /**
     * Returns null both when the file is missing and when parsing fails.
     */
    public static XmlNode loadXml ( final String path ) 
      {
        String text;
        XmlParser parser;
        byte[] data;
        
        data = PharoApp.loadFile(path);
        if (data == null) 
          {
            return null;
          }
          
        text = new String(data);
        parser = new XmlParser();
        try 
          {
            return parser.parse(text);
          }
        catch (Exception ex) 
          {
            System.out.println(ex.getMessage());
            return null;
          }
      }

    // Replaces @@key@@ markers with the value of the setting named key
    private static String substituteSettings ( String text ) 
      {
        int start;
        int end;
        String result;
        String value;
        
        start = text.indexOf("@@");

        if (start >= 0) 
          {
            result = "";

            while (start >= 0) 
              {
                end = text.indexOf("@@", start + 1);

                if (end <= -1) 
                  {
                    System.out.println("WARNING: no end marker (@@) found in attribute");
                    return result + text;
                  }

                value = PharoApp.getSetting(text.substring(start + 2, end));
                if (value == null) 
                  {
                    value = "";
                  }
                result = result + text.substring(0, start) + value;
                text = text.substring(end + 2);
                start = text.indexOf("@@");
              } 

            return result + text;
          }

        return text;
      }

    /**
     * Opening errors are thrown to the caller; a failed add only logs and returns -1. The store is
     * closed in both cases.
     */
    public static int appendRecord ( final String name, final byte[] data, final boolean create ) throws Exception 
      {
        int recordId;
        RecordStore store;

        recordId = -1;

        store = RecordStore.openRecordStore(name, create);
        try 
          {
            recordId = store.addRecord(data, 0, data.length);
          }
        catch (Exception ex) 
          {
            System.out.println("DATA EXCEPTION OCCURED: " + ex.getMessage());
          }

        store.closeRecordStore();

        return recordId;
      }

    /**
     * Any existing store is deleted first, so the new store holds exactly this one record. Returns
     * its id, or -1 when creating or adding fails.
     */
    public static int createRecordStore ( final String name, final byte[] data ) throws Exception 
      {
        int recordId;
        RecordStore store;
        
        recordId = -1;

        PharoApp.deleteRecordStore(name);

        store = null;
        try 
          {
            store = RecordStore.openRecordStore(name, true);
            recordId = store.addRecord(data, 0, data.length);
          }
        catch (Exception ex) 
          {
            System.out.println("CREATE RMS EXCEPTION: " + ex.toString());
          }

        if (store != null) 
          {
            store.closeRecordStore();
          }

        return recordId;
      }

    /**
     * Overwrites an existing record and returns its id, or -1 when the write fails; a missing
     * store throws to the caller.
     */
    public static int updateRecord ( final String name, final byte[] data, final int recordId ) throws Exception 
      {
        int result;
        RecordStore store;
        
        result = -1;

        store = RecordStore.openRecordStore(name, false);
        try 
          {
            store.setRecord(recordId, data, 0, data.length);
            result = recordId;
          }
        catch (Exception ex) 
          {
            System.out.println(ex.getMessage());
          }

        store.closeRecordStore();

        return result;
      }

    /**
     * Every error, including a store that does not exist, is ignored.
     */
    public static void deleteRecordStore ( final String name ) 
      {

        try 
          {
            RecordStore.deleteRecordStore(name);
          }
        catch (Exception ex) 
          {
          }
        return;
      }

    /**
     * Opens without creating, so a missing store, a missing record or any error gives null and no
     * store is created.
     */
    public static byte[] readRecord ( final String name, final int recordId ) 
      {
        byte[] data;
        RecordStore store;
        
        data = null;
        
        try 
          {
            store = RecordStore.openRecordStore(name, false);
            if (store != null) 
              {
                try 
                  {
                    data = store.getRecord(recordId);
                  }
                catch (Exception ex) 
                  {
                    System.out.println(ex.getMessage());
                  }
                store.closeRecordStore();
              }
          }
        catch (Exception ex) 
          {
            data = null;
            System.out.println(ex.getMessage());
          }
        return data;
      }

    public static String[] splitString ( final String text, final char separator ) 
      {
        String[] parts;
        int start;
        int index;
        
        start = 0;
        // Without a separator, the result is one trimmed element. Otherwise the array holds one
        // slot per separator plus one, but empty pieces are skipped, so unused trailing slots stay
        // null: "a,,b" gives ["a", "b", null], and "a," gives ["a", null].
        index = text.indexOf(separator);

        if (index < 0) 
          {
            parts = new String[1];
            parts[0] = text.trim();
          }
        else 
          {
            int next = index;
            int count = 1;

            while ((next = text.indexOf(separator, next + 1)) >= 0) 
              {
                count++;
              }
            count++;

            parts = new String[count];

            int filled = 0;

            while (index >= 0) 
              {
                String part = text.substring(start, index);

                start = index + 1;
                index = text.indexOf(separator, start);

                if (part.length() > 0) 
                  {
                    parts[filled] = part.trim();
                    filled++;
                  }

                // The piece after the last separator is stored once no separator remains and text
                // is left; a piece of only spaces counts as non-empty and becomes "".
                if (index < 0 && start < text.length()) 
                  {
                    parts[filled] = text.substring(start, text.length()).trim();
                  }
              }
          }

        return parts;
      }

    /**
     * Requeues the current music as a loop unless the game is paused or sound is off; nothing
     * happens when no music is set.
     */
    private static void resumeMusic ( ) 
      {
        if (PharoApp.currentMusic != null) 
          {
            if (PharoApp.paused || !PharoApp.isSoundOn()) 
              {
                return;
              }

            PharoApp.pendingMusic = PharoApp.currentMusic;
            PharoApp.pendingMusicLoop = true;
          }
        return;
      }

    /**
     * Queues a one-shot sound for the loop thread; the request is dropped while paused or with
     * sound off.
     */
    public static void playMusic ( final String music ) 
      {
        if (!PharoApp.paused && PharoApp.isSoundOn()) 
          {
            PharoApp.pendingMusic = music;
            PharoApp.pendingMusicLoop = false;
          }

        return;
      }

    static Thread getThread ( final PharoApp app ) 
      {
        return app.thread;
      }

    /**
     * Creates and starts the loop thread. Calling it again replaces the field, and the earlier
     * loop ends at its next identity check.
     */
    static void startThread ( final PharoApp app ) 
      {
        app.thread = new Thread(app);
        app.thread.start();
        return;
      }

    /**
     * Pauses through pauseGame, with the same initialized and pauseDisabled conditions as a
     * platform pause.
     */
    static void pauseFromOther ( final PharoApp app ) 
      {

        PharoApp.pauseGame();

        return;
      }
}
