/*
 * Full-screen canvas that forwards key events to the engine, starts the engine thread when first
 * shown, pauses it when hidden, and paints either a loading screen or the engine's view. It
 * centres the logical screen inside the device and blacks out the borders. Key handling and
 * repaint servicing synchronize on lock objects the constructor installs on the engine, so those
 * locks exist before any event arrives.
 */
package app.common;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class DisplayCanvas extends Canvas
{
  private final PharoApp engine;
  
  public DisplayCanvas(PharoApp eng) 
  {
    engine = eng;
    eng.repaintLock = new Object();
    eng.lock = new Object();
    // Shared static generator, seeded from the clock so each run differs.
    PharoApp.random = new Random();
    PharoApp.random.setSeed(System.currentTimeMillis());
  }
  
  /*
   * Called when the canvas is shown
   */
  
  public final void showNotify() {
    // Starts the thread only while none exists, so showing the canvas again does not start a
    // second one.
    if (PharoApp.getThread(engine) == null) {
      setFullScreenMode(true);
      PharoApp.startThread(engine);
      System.out.println("PHARO DISPLAY: " + PharoApp.screenWidth + "x"
                                     + PharoApp.screenHeight);
      System.out.println("  device size: " + getWidth() + "x"
                                     + getHeight());
    }
  }
  
  public final void keyPressed(int keyCode) {
    
    // Keys arriving while a view change is pending or a transition runs are dropped, not queued.
    if (PharoApp.pendingView != PharoApp.noView)
      return;
    
    if (PharoApp.isTransitioning())
      return;
    
    synchronized (engine.lock) {
      engine.handleKey(true, keyCode);
    }
  }
  
  public final void keyReleased(int keyCode) {
    
    if (PharoApp.pendingView != PharoApp.noView)
      return;
    
    if (PharoApp.isTransitioning())
      return;
    
    synchronized (engine.lock) {
     engine.handleKey(false, keyCode);
    }
  }
  
  public final void repaintNow() {
    repaint();
    // serviceRepaints blocks until the requested paint has run; repaintLock serializes this with
    // other holders of that lock.
    synchronized (engine.repaintLock) {
      serviceRepaints();
    }
  }
  
  public final void paint(Graphics g) {
    synchronized (g) {
      // Centre the logical screen: a 240-wide device with a 176-wide screen shifts drawing right
      // by 32.
      if (PharoApp.screenWidth < getWidth()) {
        g.translate((getWidth() - PharoApp.screenWidth) >> 1, 0);
      }
      if (PharoApp.screenHeight < getHeight()) {
        g.translate(0, (getHeight() - PharoApp.screenHeight) >> 1);
      }
      if (PharoApp.loadingBackground != null) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
        g.drawImage(PharoApp.loadingBackground,
                  PharoApp.screenWidth >> 1, PharoApp.screenHeight >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        if (PharoApp.loadingImage != null) {
          g.drawImage(PharoApp.loadingImage,
                    PharoApp.screenWidth >> 1, PharoApp.screenHeight >> 1,
                      Graphics.HCENTER | Graphics.VCENTER);
        }
      }
      else if (PharoApp.initialized) {
        engine.drawView(g);
        if (PharoApp.paused) {
          PharoApp.drawPaused(g);
        }
        // render runs after drawView and the pause overlay, so its output is drawn over both.
        if (PharoApp.needsRedraw) {
          engine.render(g);
        }
        engine.drawSoftKeys(g);
      }
      g.setColor(0, 0, 0);
      int edge;
      // Undo each centring shift and reset the clip to the whole device, then fill the margins
      // black; with the numbers above, the bars cover 0 to 32 and 208 to 240.
      if (PharoApp.screenWidth < getWidth()) {
        edge = (getWidth() - PharoApp.screenWidth) >> 1;
        g.translate(-edge, 0);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, edge, getHeight());
        g.fillRect(edge + PharoApp.screenWidth, 0, edge, getHeight());
      }
      if (PharoApp.screenHeight < getHeight()) {
        edge = (getHeight() - PharoApp.screenHeight) >> 1;
        g.translate(0, -edge);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), edge);
        g.fillRect(0, edge + PharoApp.screenHeight,
                   getWidth(), edge);
      }
    }
  }
  
  protected final void hideNotify() {
    PharoApp.pauseFromOther(engine);
    super.hideNotify();
  }
}
