import java.awt.*;
import java.awt.image.*;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Generates the binary resources in src/main/resources: the bitmap font (font.png + board_font.txt,
 * rendered from DejaVu Sans Mono Bold of Debian's fonts-dejavu-core), the dart board, the flat colour
 * placeholder images and the silent MIDI files. Run from the repository root:
 *   java -Djava.awt.headless=true tools/MakeResources.java [font|images|midi]   (no argument: all)
 */
public class MakeResources {
  static final File OUT = new File("src/main/resources");
  static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";
  static final int CW = 7, CH = 11, BASE = 9, COLS = 16, LAST = 255;

  public static void main(String[] args) throws Exception {
    String what = args.length > 0 ? args[0] : "all";
    if (what.equals("all") || what.equals("font")) font();
    if (what.equals("all") || what.equals("images")) images();
    if (what.equals("all") || what.equals("midi")) midi();
  }

  // ---- bitmap font: glyph i is character 33+i; cell 0 is blank (used for 127..160 and soft hyphen)
  static void font() throws Exception {
    Font f = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSansMono-Bold.ttf")).deriveFont(11f);
    java.util.List<Integer> chars = new ArrayList<>();
    for (int ch = 33; ch <= LAST; ch++) if ((ch < 127 || ch > 160) && ch != 173 && f.canDisplay(ch)) chars.add(ch);
    int rows = (chars.size() + 1 + COLS - 1) / COLS;
    BufferedImage sheet = new BufferedImage(COLS * CW, rows * CH, BufferedImage.TYPE_INT_ARGB);
    StringBuilder txt = new StringBuilder("{0}{" + CW + "}\n{1}{" + CH + "}\n{2}{" + COLS + "}\n{3}{/font.png}\n{4}{}\n{5}{" + (LAST - 32) + "}\n");
    int[] cellOf = new int[LAST + 1];
    for (int i = 0; i < chars.size(); i++) {
      int ch = chars.get(i), cell = i + 1;
      cellOf[ch] = cell;
      boolean[][] g = glyph(f, ch);
      for (int y = 0; y < CH; y++) for (int x = 0; x < CW; x++)
        if (g[y][x]) sheet.setRGB((cell % COLS) * CW + x, (cell / COLS) * CH + y, 0xffffffff);
    }
    for (int ch = 33; ch <= LAST; ch++) txt.append("{").append(ch - 27).append("}{").append(cellOf[ch]).append("}").append((ch - 32) % 8 == 0 ? "\n" : "");
    writePng(sheet, "font.png");
    try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(OUT, "board_font.txt")), "UTF-8")) { w.write(txt.append("\n").toString()); }
  }

  /** Renders one character without anti-aliasing and fits its ink into the 7x11 cell (baseline at row 9). */
  static boolean[][] glyph(Font f, int ch) {
    int pad = 4;
    BufferedImage img = new BufferedImage(CW + 2 * pad, CH + 2 * pad, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    g.setFont(f); g.setColor(Color.WHITE);
    g.drawString(String.valueOf((char) ch), pad, pad + BASE);
    g.dispose();
    java.util.List<boolean[]> rows = new ArrayList<>();
    int top = -1, bottom = -1, left = 99, right = -1;
    for (int y = 0; y < img.getHeight(); y++) {
      boolean[] r = new boolean[img.getWidth()];
      for (int x = 0; x < r.length; x++) if ((img.getRGB(x, y) >>> 24) != 0) {
        r[x] = true; left = Math.min(left, x); right = Math.max(right, x);
        if (top < 0) top = y; bottom = y;
      }
      rows.add(r);
    }
    boolean[][] cell = new boolean[CH][CW];
    if (top < 0) return cell;
    // ink above the cell (accents on capitals): make the letter one row shorter by dropping one of
    // two equal rows below the accent's gap, then clip what is still above the cell
    int gap = top;
    while (gap < pad + BASE && !blank(rows.get(gap))) gap++;
    for (int y = gap + 1; top < pad && y + 1 < pad + BASE; y++)
      if (!blank(rows.get(y)) && Arrays.equals(rows.get(y), rows.get(y + 1))) { rows.remove(y); rows.add(0, new boolean[rows.get(0).length]); top++; break; }
    int dy = 0, dx = 0;
    if (bottom - pad >= CH) dy = Math.max(-(top - pad), CH - 1 - (bottom - pad)); // e.g. '_': move up
    if (right - pad >= CW) dx = Math.max(-(left - pad), CW - 1 - (right - pad));    // e.g. 'R': move left
    if (left < pad) dx = pad - left;                                                   // e.g. 'æ': move right
    for (int y = 0; y < CH; y++) for (int x = 0; x < CW; x++) {
      int sy = y + pad - dy, sx = x + pad - dx;
      if (sy >= 0 && sy < rows.size() && sx >= 0 && sx < img.getWidth()) cell[y][x] = rows.get(sy)[sx];
    }
    return cell;
  }

  static boolean blank(boolean[] r) { for (boolean b : r) if (b) return false; return true; }

  // ---- images
  static void images() throws Exception {
    flat("header.png", 176, 20, 0x1c2a4a);
    flat("menu_item.png", 140, 18, 0x2a4a7a);
    flat("menu_bar_left.png", 8, 18, 0x4a7ab8);
    flat("menu_bar_right.png", 8, 18, 0x3a6496);
    flat("split_container.png", 51, 51, 0x26323e);   // portrait drawn at 7,7 (37x37) + 7 px frame
    flat("scoreboard.png", 176, 64, 0x123420);
    flat("divider.png", 2, 40, 0x8aa090);
    flat("cricket_scr.png", 58, 94, 0x1a3a2a);        // marks at x+2 / x+38, rows y+19 + 11*n
    flat("cricket_x.png", 7, 7, 0xe8e8e8);
    flat("crowd1.png", 176, 60, 0x2c2c38);
    flat("crowd2.png", 176, 60, 0x34343e);
    flat("dark.png", 176, 208, 0x080810);
    flat("menu.png", 176, 208, 0x14283c);             // menu background: CareerMenu draws header and head on it
    flat("loc.png", 100, 60, 0x2e4a5e);
    flat("event_map.png", 176, 208, 0x14283c);        // event view background: CareerMenu draws the panels on it
    flat("tount_bar.png", 176, 37, 0x1c2a4a);         // result view: the taunt's band beside the opponent (37x37); the summary follows below
    for (int v = 1; v <= 3; v++)                       // split view: the thrower's venue, drawn twice side by side
      flat("split_bkg" + v + ".png", 96, 144, 0x182030 + v * 0x080404);
    for (int s = 1; s <= 2; s++) {
      BufferedImage im = new BufferedImage(333, 37, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = im.createGraphics();
      for (int i = 0; i < 9; i++) {
        g.setColor(Color.getHSBColor((i * 40 + (s - 1) * 20) / 360f, 0.45f, s == 1 ? 0.55f : 0.42f));
        g.fillRect(i * 37, 0, 37, 37);
      }
      g.dispose();
      writePng(im, "Strip" + s + ".png");
    }
    Font bold = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSans-Bold.ttf"));
    BufferedImage im = new BufferedImage(99, 44, BufferedImage.TYPE_INT_ARGB);   // three 33x44 digit slots
    Graphics2D g = prep(im, 0xc01818);
    g.setFont(bold.deriveFont(36f)); g.setColor(Color.WHITE);
    for (int i = 0; i < 3; i++) centre(g, "180".substring(i, i + 1), i * 33 + 16, 22);
    writePng(im, "180.png");
    im = new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB);
    g = prep(im, 0x7a1a1a);
    g.setFont(bold.deriveFont(13f)); g.setColor(Color.WHITE);
    centre(g, "VS", 15, 10);
    writePng(im, "vs.png");
    im = new BufferedImage(9, 9, BufferedImage.TYPE_INT_ARGB);
    g = prep(im, -1);
    Polygon star = new Polygon();
    for (int i = 0; i < 10; i++) {
      double a = Math.PI / 2 + i * Math.PI / 5, r = i % 2 == 0 ? 4.6 : 1.9;
      star.addPoint((int) Math.round(4.5 + r * Math.cos(a) - 0.5), (int) Math.round(4.8 - r * Math.sin(a) - 0.5));
    }
    g.setColor(new Color(0xffd200)); g.fillPolygon(star); g.drawPolygon(star);
    writePng(im, "star.png");
    board(bold);
    for (int p = 1; p <= 2; p++) {   // dart1/2: 12 frames of 29x50, tip at 15,9; 0..7 flying in, 8 stuck, 9..11 bouncing out
      im = new BufferedImage(12 * 29, 50, BufferedImage.TYPE_INT_ARGB);
      g = prep(im, -1);
      for (int f = 0; f < 12; f++) {
        int len = f < 8 ? 40 - f * 2 : f == 8 ? 24 : 24 - (f - 8) * 4, x = f * 29 + 15, lean = f > 8 ? (f - 8) * 3 : 0;
        g.setColor(new Color(0xd0d0d0)); g.drawLine(x, 9, x + lean, 9 + len);
        g.setColor(new Color(p == 1 ? 0xe02020 : 0x3060e0));
        g.fillPolygon(new int[] {x + lean, x + lean - 5, x + lean + 5}, new int[] {len - 1, 9 + len, 9 + len}, 3);
      }
      writePng(im, "dart" + p + ".png");
    }
  }

  /**
   * 196x196 board, centre 98,98; slot k (number SCORES[k]) centred k*18 degrees counter-clockwise from the
   * right. Pixel (98+dx, 98-dy) is coloured as DartsGame.throwDart scores a dart at offset (dx, dy), with the
   * ring radii of BoardTables.zoneRadii (read from the source; regulation values if not found).
   */
  static void board(Font bold) throws Exception {
    int[] scores = {6, 13, 4, 18, 1, 20, 5, 12, 9, 14, 11, 8, 16, 7, 19, 3, 17, 2, 15, 10};
    int[] rad = {3, 7, 47, 50, 76, 80};
    File tables = new File("src/main/java/BoardTables.java");
    if (tables.exists()) {
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("zoneRadii\\s*=\\s*\\{([\\d,\\s]+)\\}")
          .matcher(new String(java.nio.file.Files.readAllBytes(tables.toPath()), "UTF-8"));
      if (m.find()) { String[] v = m.group(1).trim().split("\\s*,\\s*"); for (int i = 0; i < 6; i++) rad[i] = Integer.parseInt(v[i]); }
    }
    int black = 0xff000000, dark = 0xff202020, cream = 0xfff0e4c4, red = 0xffd01c1c, green = 0xff1c8c3c;
    BufferedImage im = new BufferedImage(196, 196, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < 196; y++) for (int x = 0; x < 196; x++) {
      int dx = x - 98, dy = 98 - y, d2 = dx * dx + dy * dy;
      double deg = (Math.toDegrees(Math.atan2(dy, dx)) + 360 + 9) % 360;
      boolean even = ((int) (deg / 18)) % 2 == 0;
      int c;
      if (d2 <= rad[0] * rad[0]) c = red;
      else if (d2 <= rad[1] * rad[1]) c = green;
      else if (d2 >= rad[2] * rad[2] && d2 <= rad[3] * rad[3] || d2 >= rad[4] * rad[4] && d2 <= rad[5] * rad[5]) c = even ? green : red;
      else if (d2 < rad[4] * rad[4]) c = even ? cream : dark;
      else if (d2 <= 97 * 97) c = black;
      else continue;
      im.setRGB(x, y, c);
    }
    Graphics2D g = im.createGraphics();
    g.setFont(bold.deriveFont(9f)); g.setColor(Color.WHITE);
    for (int k = 0; k < 20; k++) {
      double a = Math.toRadians(k * 18);
      centre(g, "" + scores[k], 98 + 88.5 * Math.cos(a), 98 - 88.5 * Math.sin(a));
    }
    g.dispose();
    writePng(im, "dart_board.png");
  }

  static Graphics2D prep(BufferedImage im, int rgb) {
    Graphics2D g = im.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    if (rgb >= 0) { g.setColor(new Color(rgb)); g.fillRect(0, 0, im.getWidth(), im.getHeight()); }
    return g;
  }

  static void centre(Graphics2D g, String s, double cx, double cy) {
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    Rectangle b = g.getFont().createGlyphVector(g.getFontRenderContext(), s).getPixelBounds(g.getFontRenderContext(), 0, 0);
    g.drawString(s, (int) Math.round(cx - b.x - b.width / 2.0), (int) Math.round(cy - b.y - b.height / 2.0));
  }

  static void flat(String name, int w, int h, int rgb) throws Exception {
    BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    prep(im, rgb).dispose();
    writePng(im, name);
  }

  /** Writes the image as a palette PNG (transparency via tRNS); all images here have few colours. */
  static void writePng(BufferedImage src, String name) throws Exception {
    LinkedHashMap<Integer, Integer> pal = new LinkedHashMap<>();
    int w = src.getWidth(), h = src.getHeight();
    int[] px = src.getRGB(0, 0, w, h, null, 0, w);
    for (int i = 0; i < px.length; i++) {
      if ((px[i] >>> 24) == 0) px[i] = 0;
      pal.putIfAbsent(px[i], pal.size());
    }
    if (pal.size() > 256) throw new IllegalStateException(name + ": too many colours");
    int bits = pal.size() <= 2 ? 1 : pal.size() <= 4 ? 2 : pal.size() <= 16 ? 4 : 8, n = Math.max(2, pal.size());
    byte[] r = new byte[n], gr = new byte[n], b = new byte[n], a = new byte[n];
    for (Map.Entry<Integer, Integer> e : pal.entrySet()) {
      int c = e.getKey(), i = e.getValue();
      a[i] = (byte) (c >>> 24); r[i] = (byte) (c >> 16); gr[i] = (byte) (c >> 8); b[i] = (byte) c;
    }
    IndexColorModel cm = new IndexColorModel(bits, n, r, gr, b, a);
    BufferedImage out = bits == 8 ? new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm)
                                  : new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
    WritableRaster ras = out.getRaster();
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) ras.setSample(x, y, 0, pal.get(px[y * w + x]));
    ImageIO.write(out, "png", new File(OUT, name));
  }

  // ---- silent MIDI: format 0, one track: note 60 at velocity 0 (= note off), end of track after 96 ticks
  static void midi() throws Exception {
    byte[] smf = {
      'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
      'M', 'T', 'r', 'k', 0, 0, 0, 8, 0, (byte) 0x90, 60, 0, 96, (byte) 0xff, 0x2f, 0 };
    for (String n : new String[] {"menu", "dart", "perfect", "180"})
      try (FileOutputStream o = new FileOutputStream(new File(OUT, n + ".mid"))) { o.write(smf); }
  }
}
