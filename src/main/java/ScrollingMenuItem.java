/*
 * Draws one menu line either as plain text that scrolls sideways when too wide, or as an
 * image-backed menu entry that can cycle through a comma-separated list of choices. show picks the
 * mode from the node: without an index attribute it stays in text mode, with one it loads the
 * images and option lists and binds the choice to a global setting. update animates the sliding
 * hover bars and the text scroll, and every change of choice in keyPressed is written to the
 * setting at once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.common.PharoApp;
import app.common.Renderable;
import app.xml.XmlNode;

public final class ScrollingMenuItem implements Renderable {
  public String text;
  /**
   * -1 marks plain-text mode; otherwise the menu position compared with the hover setting.
   */
  private int index;
  private Image itemImage;
  private Image leftBarImage;
  private Image rightBarImage;
  private String[] listItems;
  private String[] values;
  private String globalKey;
  private int selectedIndex;
  private int x;
  private int y;
  private int width;
  private int height;
  private int barShift;
  private boolean growing;
  /**
   * Static, so each show that loads images resets it for all items.
   */
  private static int maxBarShift = 10;
  /**
   * Text scroll state advanced by updateScroll; stateTime is when the current wait began.
   */
  private int scrollState = 0;
  private int scrollStep = 2;
  private long stateTime = 0L;
  /**
   * Cached text width, -1 until first drawn; not recomputed if text later changes.
   */
  private int textWidth = -1;
  private int scrollX = 0;

  public final void show(int currentView, int previousView, XmlNode node, boolean topLevel) {
    this.listItems = null;
    this.values = null;
    this.globalKey = null;
    this.selectedIndex = 0;
    this.barShift = 0;
    this.growing = true;
    this.text = PharoApp.getAttr(node, "text");
    String value;
    // If the attribute does not parse, index keeps its previous value.
    if ((value = PharoApp.getAttr(node, "index")) != null) {
      try {
        this.index = Integer.parseInt(value);
      } catch (Exception ignored) {
      }
    } else {
      // Text-mode path: no images or lists are loaded, and reset sets index to -1.
      if (this.text == null) {
        try {
          this.text = PharoApp.getText(node);
        } catch (Exception e) {
          this.text = "";
        }
      }

      this.reset();
      return;
    }

    if (this.text == null) {
      this.text = "";
    }

    String imageName = "/menu_item.png";
    this.itemImage = PharoApp.getImage(imageName, false);
    imageName = "/menu_bar_left.png";
    this.leftBarImage = PharoApp.getImage(imageName, false);
    imageName = "/menu_bar_right.png";
    this.rightBarImage = PharoApp.getImage(imageName, false);
    // Bars slide up to half their width less 6 pixels; a 32-pixel bar gives 10.
    maxBarShift = this.leftBarImage.getWidth() / 2 - 6;
    String list;
    if ((list = PharoApp.getAttr(node, "list")) != null && list.length() > 0) {
      // listItems holds the labels shown, values the strings stored; both are read with the same
      // selectedIndex.
      this.listItems = PharoApp.splitString(list, ',');
    }

    String valueStr;
    if ((valueStr = PharoApp.getAttr(node, "values")) != null && valueStr.length() > 0) {
      this.values = PharoApp.splitString(valueStr, ',');
    }

    int i;
    // Starts on the first entry whose value equals the stored setting; with no match or no
    // setting, entry 0 stays selected.
    if ((this.globalKey = PharoApp.getAttr(node, "global")) != null && this.values != null && (valueStr = PharoApp.getSetting(this.globalKey)) != null) {
      for(i = 0; i < this.values.length; ++i) {
        if (this.values[i].compareTo(valueStr) == 0) {
          this.selectedIndex = i;
          break;
        }
      }
    }

    // Writes the chosen value back, so a missing setting is filled with the first value.
    this.applyGlobalValue();
  }

  /**
   * Returns to text mode and restarts the scroll wait; scrollX is left as is.
   */
  public final void reset() {
    this.index = -1;
    this.scrollState = 0;
    this.stateTime = System.currentTimeMillis();
  }

  public final void setViewport(int x, int y, int w, int h) {
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
  }

  public final void render(Graphics g) {
    if (this.index == -1) {
      // Text mode narrows the clip and leaves it so; NicknameKeypad.render widens it again
      // afterwards.
      g.setClip(this.x, this.y, this.width, this.height);
      this.drawText(g);
    } else {
      int oldX = g.getClipX();
      int oldY = g.getClipY();
      int oldH = g.getClipHeight();
      int oldW = g.getClipWidth();
      // Menu mode draws on the whole screen and restores the caller's clip at the end.
      g.setClip(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
      int arrowY;
      if (this.isHovered()) {
        // Anchor 20 is TOP|LEFT and 24 TOP|RIGHT, so the bars start centred on the item's edges
        // and move inward as barShift grows.
        g.drawImage(this.itemImage, this.x, this.y, 20);
        g.drawImage(this.leftBarImage, this.x - this.leftBarImage.getWidth() / 2 + this.barShift, this.y, 20);
        g.drawImage(this.rightBarImage, this.x + this.width + this.rightBarImage.getWidth() / 2 - this.barShift, this.y, 24);
        // On view 14 the first item also shows blinking arrows at the screen edges.
        if (PharoApp.getCurrentView() == 14 && this.index == 0 && PharoApp.isBlinkOn()) {
          arrowY = this.y + (this.itemImage.getHeight() >> 1);
          PharoApp.drawArrowLeft(g, 0, arrowY, 6);
          PharoApp.drawArrowRight(g, PharoApp.screenWidth, arrowY, 10);
        }
      } else {
        g.drawImage(this.itemImage, this.x, this.y, 20);
      }

      if (this.listItems != null) {
        String label = this.listItems[this.selectedIndex];
        CareerMenu.drawText(g, label, this.x + this.width / 2, this.y + this.itemImage.getHeight() / 2 - CareerMenu.getFontHeight() / 2, true);
        // Side arrows blink only on the hovered item that has values to cycle.
        if (this.values != null && this.isHovered() && PharoApp.isBlinkOn()) {
          PharoApp.drawArrowLeft(g, this.x + 1, this.y + this.itemImage.getHeight() / 2, 6);
          PharoApp.drawArrowRight(g, this.x + this.width, this.y + this.itemImage.getHeight() / 2, 10);
        }
      } else {
        this.drawText(g);
      }

      g.setClip(oldX, oldY, oldW, oldH);
    }
  }

  /**
   * Hovered when index equals the sys.menu.hover setting, which defaults to 0.
   */
  private boolean isHovered() {
    if (this.index == PharoApp.getIntSetting("sys.menu.hover", 0)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Only items with values react: left steps back and right, fire or the left soft key step
   * forward, each wrapping round and saved at once.
   */
  public final void keyPressed(int keyCode, int gameAction) {
    if (this.values != null) {
      if (gameAction == Canvas.LEFT) {
        --this.selectedIndex;
        if (this.selectedIndex < 0) {
          this.selectedIndex = this.values.length - 1;
        }

        this.applyGlobalValue();
      } else if (gameAction == Canvas.RIGHT || keyCode == PharoApp.leftSoftKey || gameAction == Canvas.FIRE) {
        ++this.selectedIndex;
        if (this.selectedIndex >= this.values.length) {
          this.selectedIndex = 0;
        }

        this.applyGlobalValue();
      }

    }
  }

  private void applyGlobalValue() {
    if (this.globalKey != null && this.values != null) {
      PharoApp.putSetting(this.globalKey, this.values[this.selectedIndex], true);
    }
  }

  @Override
  public final void keyReleased(int keyCode, int gameAction) {
  }

  @Override
  public final void setPaused(boolean isPaused) {
  }

  @Override
  public final void update() {
    // Bounces barShift by 6 per call; with maxBarShift 10 it runs 0, 6, 12, 6, 0, 6, since the
    // turn comes only after the limit is passed.
    if (this.growing) {
      this.barShift += 6;
      if (this.barShift > maxBarShift) {
        this.growing = false;
      }
    } else {
      this.barShift -= 6;
      if (this.barShift <= 0) {
        this.growing = true;
      }
    }

    // Text-mode items scroll only through this call; menu-mode items also advance in drawText.
    this.updateScroll();
  }

  private void drawText(Graphics g) {
    if (this.index != -1) {
      this.updateScroll();
    }

    if (this.textWidth == -1) {
      this.textWidth = CareerMenu.getTextWidth(this.text);
    }

    // Shifts left by scrollX and, for text narrower than the item, right by half the spare width:
    // 100-pixel text in a 176-pixel item moves 38 right.
    int textX = this.x - this.scrollX + CareerMenu.getTextWidth(this.text) / 2;
    int textY = this.y + (this.height - CareerMenu.getFontHeight()) / 2;
    if (this.textWidth < this.width) {
      textX += (this.width - this.textWidth) / 2;
    }

    CareerMenu.drawText(g, this.text, textX, textY, true);
  }

  // states: 0 wait before scrolling, 1 scroll forward, 2 wait at the end, 3 scroll back
  private void updateScroll() {
    if (this.scrollState == 0) {
      if (this.stateTime + 1500L < System.currentTimeMillis()) {
        this.scrollState = 1;
      }
    } else if (this.scrollState == 1) {
      int textWidth;
      // Text that fits never scrolls, so the state stays 1 with scrollX at 0.
      if ((textWidth = CareerMenu.getTextWidth(this.text)) > this.width) {
        this.scrollX += this.scrollStep;
        // Forward scroll moves 2 pixels per call until the text's right end has passed the item's
        // right edge.
        if (this.scrollX > textWidth - this.width) {
          this.scrollState = 2;
          this.stateTime = System.currentTimeMillis();
        }
      }
    } else if (this.scrollState == 2) {
      if (this.stateTime + 1500L < System.currentTimeMillis()) {
        this.scrollState = 3;
      }
    } else if (this.scrollState == 3 && this.scrollX > 0) {
      // Scrolls back by 10 per whole multiple of the item width: 400-pixel text in a 176-pixel
      // item returns 20 per call; a result of 0 becomes 5.
      int scrollAmount = CareerMenu.getTextWidth(this.text) / this.width * 10;
      if (scrollAmount <= 0) {
        scrollAmount = 5;
      }

      this.scrollX -= scrollAmount;
      // Snaps to 0 and restarts the 1.5-second wait, so the cycle repeats.
      if (this.scrollX <= 0) {
        this.scrollX = 0;
        this.scrollState = 0;
        this.stateTime = System.currentTimeMillis();
      }
    }

  }
}
