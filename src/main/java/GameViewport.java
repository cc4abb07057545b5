/*
 * Keeps the aim point on a dartboard and the scrolled window through which the board is drawn. The
 * aim is held as a slot around the board and a row outward from the centre; setSlot turns them
 * into a pixel offset aimX/aimY from the board centre, then setOffset scrolls so that point sits
 * in the middle of the view, clamped to the world. move changes slot and row from a direction code
 * and ends by refreshing drawX/drawY, the aim's screen position. render draws background, board
 * and darts through the same scroll, so game must be set before it is called.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import app.common.PharoApp;
import app.lookup.LookupTables;

public final class GameViewport implements LookupTables, BoardTables {
  /**
   * Together with hitRing and onWire, written by save and read back by load but not otherwise used
   * in this class.
   */
  public int hitValue = 0;
  public int hitRing;
  public boolean onWire;
  /**
   * Aim offset from the board centre in pixels; y grows upward, so setOffset and updatePosition
   * subtract it from screen y.
   */
  public int aimX;
  public int aimY;
  /**
   * Sector index; setSlot accepts 0 to 20 but move wraps it to 0 to 19.
   */
  public int slot;
  /**
   * Rows 0 and 1 both mean the centre (scored 25); rows 2 to 5 step outward through zoneRadii.
   */
  private int row;
  public int viewX;
  public int viewY;
  public int viewWidth;
  public int viewHeight;
  /**
   * Top-left of the view in world pixels, clamped by setOffset to 0..maxScrollX and 0..maxScrollY.
   */
  private int scrollX;
  private int scrollY;
  private int maxScrollX;
  private int maxScrollY;
  private int offsetX;
  private int offsetY;
  /**
   * Board centre in world pixels; aim offsets and darts are placed relative to it, while
   * offsetX/offsetY place the board image's top-left corner.
   */
  private int baseX;
  private int baseY;
  private int tileStep;
  public int drawX;
  public int drawY;
  DartsGame game = null;

  /**
   * Ignores its arguments and sets a fixed board layout; tileStep is the horizontal spacing of
   * background tiles.
   */
  public final void init(int displayWidth, int displayHeight, int boardWidth, int boardHeight, int worldWidth, int worldHeight) {
    this.offsetX = 20;
    this.offsetY = 25;
    this.baseX = 118;
    this.baseY = 123;
    this.tileStep = 40;
  }

  /**
   * Writes the fields in a fixed order that load reads back exactly, so changing one method
   * without the other shifts every later value. Write errors are swallowed and can leave a partial
   * record. The layout fields set by init are not written.
   */
  public final void save(DataOutputStream out) {
    try {
      out.writeBoolean(this.onWire);
      out.writeInt(this.hitRing);
      out.writeInt(this.hitValue);
      out.writeInt(this.row);
      out.writeInt(this.slot);
      out.writeInt(this.aimX);
      out.writeInt(this.aimY);
      out.writeInt(this.drawX);
      out.writeInt(this.drawY);
      out.writeInt(this.maxScrollX);
      out.writeInt(this.maxScrollY);
      out.writeInt(this.scrollX);
      out.writeInt(this.scrollY);
      out.writeInt(this.viewHeight);
      out.writeInt(this.viewWidth);
      out.writeInt(this.viewX);
      out.writeInt(this.viewY);
    } catch (Exception ignored) {
    }
  }

  /**
   * A short or failed read stops midway, leaving earlier fields loaded and later ones unchanged.
   */
  public final void load(DataInputStream in) {
    try {
      this.onWire = in.readBoolean();
      this.hitRing = in.readInt();
      this.hitValue = in.readInt();
      this.row = in.readInt();
      this.slot = in.readInt();
      this.aimX = in.readInt();
      this.aimY = in.readInt();
      this.drawX = in.readInt();
      this.drawY = in.readInt();
      this.maxScrollX = in.readInt();
      this.maxScrollY = in.readInt();
      this.scrollX = in.readInt();
      this.scrollY = in.readInt();
      this.viewHeight = in.readInt();
      this.viewWidth = in.readInt();
      this.viewX = in.readInt();
      this.viewY = in.readInt();
    } catch (Exception ignored) {
    }
  }

  /**
   * Out-of-range input is ignored with no change to any field.
   */
  public final void setSlot(int position, int zone) {
    if (position >= 0 && position <= 20 && zone >= 0 && zone <= 5) {
      this.slot = position;
      this.row = zone;
      int distance;
      int relativePosition;
      if (zone != 0 && zone != 1) {
        // midpoint between this ring and the inner one, then split into x/y by the slot's angle
        distance = zoneRadii[zone] + zoneRadii[zone - 1] >> 1;
        // Addition binds before the shift, so the line above averages the two radii; this adds one
        // pixel outward.
        distance++;
        // Position within its group of five slots; each branch picks the signs for one group, and
        // sectorSines[5 - r] supplies the other axis's component, both scaled by 1000. E.g. slot
        // 7, zone 3: r = 2, aimX = -(sectorSines[2] * d) / 1000, aimY = sectorSines[3] * d / 1000.
        relativePosition = position % 5;
        if (this.slot >= 5 && this.slot <= 9) {
          this.aimX = -(sectorSines[relativePosition] * distance) / 1000;
          this.aimY = sectorSines[5 - relativePosition] * distance / 1000;
        } else if (this.slot >= 10 && this.slot <= 14) {
          this.aimX = -(sectorSines[5 - relativePosition] * distance) / 1000;
          this.aimY = -(sectorSines[relativePosition] * distance) / 1000;
        } else if (this.slot >= 15 && this.slot <= 19) {
          this.aimX = sectorSines[relativePosition] * distance / 1000;
          this.aimY = -(sectorSines[5 - relativePosition] * distance) / 1000;
        } else {
          this.aimX = sectorSines[5 - relativePosition] * distance / 1000;
          this.aimY = sectorSines[relativePosition] * distance / 1000;
        }
      } else {
        // Rows 0 and 1 aim at the exact board centre.
        this.aimX = 0;
        this.aimY = 0;
      }

      // Recentres the view on the new aim; drawX/drawY are not refreshed here, so callers follow
      // with updatePosition as move does.
      this.setOffset(this.aimX, this.aimY);
    }
  }

  /**
   * In slots 2 to 8, codes 0/1 change the row and 2/3 the slot; slots 12 to 18 do the same with
   * signs reversed; slots 9 to 11 and 19 to 1 swap the roles. From the centre rows any code jumps
   * to row 2 at slot 5, 15, 10 or 0. Other codes skip the switch but still clamp and refresh.
   */
  public final void move(int direction) {
    switch (direction) {
      case 0:
        if (this.row != 1 && this.row != 0) {
          if (this.slot > 1 && this.slot < 9) {
            ++this.row;
          } else if (this.slot > 11 && this.slot < 19) {
            --this.row;
          } else if (this.slot > 8 && this.slot < 12) {
            --this.slot;
          } else if (this.slot > 18 || this.slot < 2) {
            ++this.slot;
          }
        } else {
          this.row = 2;
          this.slot = 5;
        }
        break;
      case 1:
        if (this.row != 1 && this.row != 0) {
          if (this.slot > 1 && this.slot < 9) {
            --this.row;
          } else if (this.slot > 11 && this.slot < 19) {
            ++this.row;
          } else if (this.slot > 8 && this.slot < 12) {
            ++this.slot;
          } else if (this.slot > 18 || this.slot < 2) {
            --this.slot;
          }
        } else {
          this.row = 2;
          this.slot = 15;
        }
        break;
      case 2:
        if (this.row != 1 && this.row != 0) {
          if (this.slot > 1 && this.slot < 9) {
            ++this.slot;
          } else if (this.slot > 11 && this.slot < 19) {
            --this.slot;
          } else if (this.slot > 8 && this.slot < 12) {
            ++this.row;
          } else if (this.slot > 18 || this.slot < 2) {
            --this.row;
          }
        } else {
          this.row = 2;
          this.slot = 10;
        }
        break;
      case 3:
        if (this.row != 1 && this.row != 0) {
          if (this.slot > 1 && this.slot < 9) {
            --this.slot;
          } else if (this.slot > 11 && this.slot < 19) {
            ++this.slot;
          } else if (this.slot > 8 && this.slot < 12) {
            --this.row;
          } else if (this.slot > 18 || this.slot < 2) {
            ++this.row;
          }
        } else {
          this.row = 2;
          this.slot = 0;
        }
    }

    // Wraps slot around the 20 sectors and clamps row; stepping inward from row 2 reaches row 1,
    // the centre.
    if (this.slot > 19) {
      this.slot = 0;
    }

    if (this.slot < 0) {
      this.slot = 19;
    }

    if (this.row > 5) {
      this.row = 5;
    }

    if (this.row < 0) {
      this.row = 0;
    }

    this.setSlot(this.slot, this.row);
    this.updatePosition();
  }

  public final int getAimedValue() {
    return this.row != 1 && this.row != 0 ? segmentScores[this.slot] : 25;
  }

  public final int getAimedRing() {
    switch (this.row) {
      case 0:
      case 1:
      case 5:
        return 1;
      case 2:
      case 4:
        return 0;
      case 3:
        return 2;
      default:
        return 0;
    }
  }

  /**
   * Ignores its arguments: fixes a 176 by 144 view at the origin over a 240 by 250 world, giving
   * maxScrollX 64 and maxScrollY 106, and scrolls to the top-left.
   */
  public final void reset(int playerCount, int stageCount, int width, int height, int verticalStageCount, int minDistance) {
    this.viewX = 0;
    this.viewY = 0;
    this.viewWidth = 176;
    this.viewHeight = 144;
    this.maxScrollX = 240 - this.viewWidth;
    this.maxScrollY = 250 - this.viewHeight;
    if (this.maxScrollX < 0) {
      this.maxScrollX = 0;
    }

    if (this.maxScrollY < 0) {
      this.maxScrollY = 0;
    }

    this.scrollX = 0;
    this.scrollY = 0;
  }

  /**
   * Changes only the width and horizontal limit; the vertical scroll is left as is.
   */
  public final void setViewSize(int w, int worldWidth) {
    this.viewWidth = w;
    this.maxScrollX = worldWidth - this.viewWidth;
    if (this.scrollX < 0) {
      this.scrollX = 0;
    } else if (this.scrollX > this.maxScrollX) {
      this.scrollX = this.maxScrollX;
    }

  }

  /**
   * Scrolls so the board point (baseX + x, baseY - y) sits at the view centre. E.g. aim (0, 0) in
   * the 176 by 144 view from reset: scrollX = 118 - 88 = 30, scrollY = 123 - 72 = 51, both within
   * range.
   */
  public final void setOffset(int x, int y) {
    this.scrollX = this.baseX + x - (this.viewWidth >> 1);
    this.scrollY = this.baseY - y - (this.viewHeight >> 1);
    if (this.scrollX < 0) {
      this.scrollX = 0;
    } else if (this.scrollX > this.maxScrollX) {
      this.scrollX = this.maxScrollX;
    }

    if (this.scrollY < 0) {
      this.scrollY = 0;
    } else if (this.scrollY > this.maxScrollY) {
      this.scrollY = this.maxScrollY;
    }

  }

  /**
   * Narrows the clip to the view, draws into it and restores the caller's clip at the end.
   */
  public final void render(Graphics g, int minColumn) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    try {
      g.clipRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
    } catch (Exception ignored) {
    }

    if (DartsGame.images[16] != null) {
      // Tiles the background in one horizontal strip from the scrolled origin; with scrollX 30 and
      // viewX 0 the tiles land at -30, 10, 50, 90 and 130.
      for(int i = this.viewX - this.scrollX; i < this.viewX + this.viewWidth; i += this.tileStep) {
        g.drawImage(DartsGame.images[16], i, this.viewY - this.scrollY, 0);
      }
    } else {
      // Without the tile image the whole screen is filled black, though only the clipped view area
      // changes.
      g.setColor(0);
      g.fillRect(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
    }

    if (DartsGame.images[7] != null) {
      g.drawImage(DartsGame.images[7], this.offsetX + (this.viewX - this.scrollX), this.offsetY + (this.viewY - this.scrollY), 0);
    }

    // Draws darts 0 through dartIndex inclusive, passing the board centre's screen position.
    for(int n = 0; n <= this.game.dartIndex; ++n) {
      this.game.drawDart(g, n, this.viewX - this.scrollX + this.baseX, this.viewY - this.scrollY + this.baseY);
    }

    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Screen position of the aim point; depends on the current scroll, so call it after setSlot.
   * With scroll (30, 51) and aim (0, 0) it gives (88, 72), the centre of the 176 by 144 view.
   */
  public final void updatePosition() {
    this.drawX = this.viewX - this.scrollX + this.baseX + this.aimX;
    this.drawY = this.viewY - this.scrollY + this.baseY - this.aimY;
  }
}
