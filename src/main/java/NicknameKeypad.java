/*
 * Lets the player spell a nickname of up to 10 letters and digits by moving a cursor over an
 * on-screen grid, with a backspace bar and a done bar below it. Each fire press edits the name,
 * then showNickname pads it with dots for display in a text item across the header and stores it
 * back in the profile setting. show loads the key size and the saved nickname before the first
 * draw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.common.PharoApp;
import app.xml.XmlNode;

public final class NicknameKeypad extends CareerMenu {
  /**
   * Six rows of six keys; cursor rows 6 and 7 lie past the end of this array and are the backspace
   * and done bars.
   */
  private String[][] keys = {{"A", "B", "C", "D", "E", "F"}, {"G", "H", "I", "J", "K", "L"}, {"M", "N", "O", "P", "Q", "R"}, {"S", "T", "U", "V", "W", "X"}, {"Y", "Z", "0", "1", "2", "3"}, {"4", "5", "6", "7", "8", "9"}};
  /**
   * Static, so sizes read in show are shared by every keypad.
   */
  private static int keyWidth = 18;
  private static int keyHeight = 9;
  /**
   * cursorCol wraps within 0 to 5 and cursorRow within 0 to 7; the column is kept while on the
   * bars, so returning to the grid restores it.
   */
  private int cursorCol;
  private int cursorRow;
  private String nickname;
  private String paddedNickname;

  @Override
  public final void keyPressed(int keyCode, int gameAction) {
    if (gameAction == Canvas.LEFT) {
      this.cursorCol--;
      if (this.cursorCol < 0) {
        this.cursorCol = 5;
      }
    } else if (gameAction == Canvas.RIGHT) {
      this.cursorCol++;
      if (this.cursorCol >= 6) {
        this.cursorCol = 0;
      }
    } else if (gameAction == Canvas.UP) {
      this.cursorRow--;
      if (this.cursorRow < 0) {
        this.cursorRow = 7;
      }
    } else if (gameAction == Canvas.DOWN) {
      this.cursorRow++;
      if (this.cursorRow >= 8) {
        this.cursorRow = 0;
      }
    } else if (keyCode == PharoApp.leftSoftKey || gameAction == Canvas.FIRE) {
      // row 6 is backspace, row 7 is done, the rest are character keys
      if (this.cursorRow == 6) {
        if (this.nickname.length() > 0) {
          this.nickname = this.nickname.substring(0, this.nickname.length() - 1);
        }
      } else if (this.cursorRow == 7) {
        // Starts transition 14 and still falls through to refresh and save the name.
        PharoApp.startTransition(14);
      } else if (this.nickname.length() < 10) {
        // The name stops growing at 10 characters; further character presses are ignored.
        this.nickname = "" + this.nickname + this.keys[this.cursorRow][this.cursorCol];
      }

      this.showNickname();
    }

    // Every key, including those handled above, is passed on to the parent menu.
    super.keyPressed(keyCode, gameAction);
  }

  @Override
  public final void render(Graphics g) {
    super.render(g);
    // eventBox is the nickname item built in showNickname; drawing it narrows the clip, which the
    // next line widens again.
    if (this.eventBox != null) {
      this.eventBox.render(g);
    }

    g.setClip(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
    // Each key takes its size plus a 2-pixel gap, so with the default 18 by 9 keys the grid is 120
    // wide and 88 tall; on a 176-pixel screen startX is 28. The vertical centring is shifted down
    // by half the header height.
    int startX = (PharoApp.screenWidth - 6 * (keyWidth + 2)) / 2;
    int startY = this.header.getHeight() / 2 + (PharoApp.viewHeight - 8 * (keyHeight + 2)) / 2;
    g.setColor(255, 255, 255);

    int cursorX;
    int cursorY;
    for(int row = 0; row < 8; ++row) {
      for(int col = 0; col < 6; ++col) {
        cursorX = startX + col * (keyWidth + 2);
        cursorY = startY + row * (keyHeight + 2);
        // Each bar is drawn once, at column 0, as one box the full grid width (118 with defaults)
        // with its label centred on the screen.
        if (row == 6) {
          if (col == 0) {
            g.drawRect(cursorX, cursorY, 6 * (keyWidth + 2) - 2, keyHeight);
            drawLabel(g, PharoApp.getSetting("str.backspace"), PharoApp.screenWidth >> 1, cursorY + (keyHeight >> 1));
          }
        } else if (row == 7) {
          if (col == 0) {
            g.drawRect(cursorX, cursorY, 6 * (keyWidth + 2) - 2, keyHeight);
            drawLabel(g, PharoApp.getSetting("str.done"), PharoApp.screenWidth >> 1, cursorY + (keyHeight >> 1));
          }
        } else {
          g.drawRect(cursorX, cursorY, keyWidth, keyHeight);
          drawLabel(g, this.keys[row][col], cursorX + (keyWidth >> 1), cursorY + (keyHeight >> 1));
        }
      }
    }

    // Highlight: a black shadow offset 2 pixels, a red box whose shade alternates with the blink
    // state, a white outline (-1 sets every colour bit) and the label redrawn on top.
    cursorX = startX + this.cursorCol * (keyWidth + 2);
    cursorY = startY + this.cursorRow * (keyHeight + 2);
    if (this.cursorRow != 7 && this.cursorRow != 6) {
      g.setColor(0, 0, 0);
      g.fillRect(cursorX + 2, cursorY + 2, keyWidth + 2, keyHeight + 2);
      if (PharoApp.isBlinkOn()) {
        g.setColor(96, 0, 0);
        g.fillRect(cursorX - 1, cursorY - 1, keyWidth + 2, keyHeight + 2);
      } else {
        g.setColor(196, 0, 0);
        g.fillRect(cursorX - 1, cursorY - 1, keyWidth + 2, keyHeight + 2);
      }

      g.setColor(-1);
      g.drawRect(cursorX - 1, cursorY - 1, keyWidth + 2, keyHeight + 2);
      drawLabel(g, this.keys[this.cursorRow][this.cursorCol], cursorX + (keyWidth >> 1), cursorY + (keyHeight >> 1));
    } else {
      // On the bars the highlight starts at the grid's left edge and spans the whole grid width.
      cursorX = startX;
      g.setColor(0, 0, 0);
      g.fillRect(cursorX + 2, cursorY + 2, 6 * (keyWidth + 2) - 2 + 2, keyHeight + 2);
      if (PharoApp.isBlinkOn()) {
        g.setColor(96, 0, 0);
        g.fillRect(cursorX - 1, cursorY - 1, 6 * (keyWidth + 2) - 2 + 2, keyHeight + 2);
      } else {
        g.setColor(196, 0, 0);
        g.fillRect(cursorX - 1, cursorY - 1, 6 * (keyWidth + 2) - 2 + 2, keyHeight + 2);
      }

      g.setColor(-1);
      g.drawRect(cursorX - 1, cursorY - 1, 6 * (keyWidth + 2) - 2 + 2, keyHeight + 2);
      if (this.cursorRow == 6) {
        drawLabel(g, PharoApp.getSetting("str.backspace"), PharoApp.screenWidth >> 1, cursorY + (keyHeight >> 1));
      } else {
        drawLabel(g, PharoApp.getSetting("str.done"), PharoApp.screenWidth >> 1, cursorY + (keyHeight >> 1));
      }

    }
  }

  /**
   * Centres text on (x, y) using its measured width and the font height.
   */
  private static void drawLabel(Graphics g, String text, int x, int y) {
    CareerMenu.drawText(g, text, x - CareerMenu.getTextWidth(text) / 2, y - CareerMenu.getFontHeight() / 2, false);
  }

  @Override
  public final void show(int currentView, int previousView, XmlNode node, boolean topLevel) {
    super.show(currentView, previousView, node, topLevel);
    // Read after super.show each time the screen is shown, falling back to 18 by 9.
    keyWidth = PharoApp.getIntSetting("nick.w", 18);
    keyHeight = PharoApp.getIntSetting("nick.h", 9);
    this.nickname = PharoApp.getSetting("profile.nickname");
    this.showNickname();
  }

  /**
   * Rebuilds the display item and saves the unpadded name on every call, so each edit is stored at
   * once.
   */
  private void showNickname() {
    if (this.nickname == null) {
      this.nickname = "";
    }

    // pad the shown nickname with dots up to 10 characters
    this.paddedNickname = this.nickname;
    int dots;
    // E.g. "BOB" gets 7 dots and shows as "BOB......."; a 10-character name gets none.
    if ((dots = 10 - this.nickname.length()) > 0) {
      for(int i = 0; i < dots; ++i) {
        this.paddedNickname = "" + this.paddedNickname + ".";
      }
    }

    // A fresh item each time; reset puts it in plain-text mode (index -1), spanning the header
    // area.
    ScrollingMenuItem item = new ScrollingMenuItem();
    item.text = this.paddedNickname;
    item.setViewport(0, 0, PharoApp.screenWidth, this.header.getHeight());
    item.reset();
    this.eventBox = item;
    PharoApp.putSetting("profile.nickname", this.nickname, true);
  }
}
