/*
 * Draws single-line text from a glyph sheet image. load reads cell size, column count, image and
 * glyph table in order through ResourceReader, turning each glyph's cell index into pixel offsets.
 * drawText then clips to one cell per character and draws the whole sheet shifted so that the
 * glyph lands in that cell.
 */
package app.common;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  private int columns;
  public int cellWidth, cellHeight;
  
  private Image image = null;
  private Image overlayImage = null;
  
  /**
   * Two chars per glyph, x at the even index and y at the odd one, in sheet pixels; as chars each
   * must fit 0 to 65535.
   */
  private char[] offsets = null;
  private int glyphCount;
  
  public final boolean load(String path) {
    boolean ret = false;
    try {
      ResourceReader reader = new ResourceReader();
      reader.open(path, 0);
      cellWidth = Integer.valueOf(reader.readNext());
      cellHeight = Integer.valueOf(reader.readNext());
      columns = Integer.valueOf(reader.readNext());
      
      try {
        // A missing image does not fail load, but drawText then draws nothing.
        image = Image.createImage(reader.readNext());
      } catch (Exception e) { image = null; }
      
      try {
        overlayImage = Image.createImage(reader.readNext());
      } catch (Exception e) { overlayImage = null; }
      
      glyphCount = Integer.valueOf(reader.readNext());
      offsets = new char[glyphCount << 1];
      
      for (int i = 0; i < glyphCount; ++i) {
        int v = Integer.valueOf(reader.readNext());
        // Cell index to sheet position: with 16 columns and 8x10 cells, index 18 gives x 16 and y
        // 10.
        offsets[i << 1] = (char)((v % columns) * cellWidth);
        offsets[(i << 1) + 1] = (char)((v / columns) * cellHeight);
      }
      
      ret = true;
    }
    catch (Exception e) { ret = false; }
    return ret;
  }
  
  public final void drawText(String text, Graphics g, int x, int y,
                             boolean clipToShow, boolean centered) {
    
    if (text == null)
      return;
    
    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipW = g.getClipWidth();
    int oldClipH = g.getClipHeight();
    int xOffset = 0;
    Image img = image;
    if (img == null)
      return;
    
    if (centered)
      x -= (text.length() * cellWidth) >> 1;
    
    for (int i = 0; i < text.length(); ++i) {
      char ch = text.charAt(i);
      // Glyph 0 is '!' (code 33); space and codes past the table draw nothing but still advance
      // one cell.
      int glyph = (int)ch - 33;
      
      if ((glyph >= 0) && (glyph < glyphCount)) {
        char xPos = offsets[glyph << 1];
        char yPos = offsets[(glyph << 1) + 1];
        
        g.clipRect(x + xOffset, y, cellWidth, cellHeight);
        g.drawImage(img, x + xOffset - xPos, y - yPos, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
      }
      xOffset += cellWidth;
    }
  }
}
