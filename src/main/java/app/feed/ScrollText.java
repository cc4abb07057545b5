/*
 * Displays text in the rectangle given by setViewport, either word-wrapped into lines that scroll
 * vertically or as one line that scrolls horizontally. show reads layout and scroll settings from
 * the element's attributes. loadText then takes the text from a data binding, a file named by src,
 * or the element's own text, and measures its full extent; it wraps to areaWidth, so the viewport
 * must be set before show. Each frame, update moves scrollOffset and render draws with it. In
 * vertical mode, render also sets atStart and atEnd, which the next update reads. When the text is
 * bound, the object registers as a listener and reloads on matching messages.
 */
package app.feed;

import app.common.PharoApp;
import app.common.Renderable;
import app.common.TextWrapper;
import app.xml.XmlNode;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrolling text box.
 *
 * Supports:
 * - Vertical/horizontal scrolling
 * - Up/down scroll arrows at boundaries
 * - Auto/manual scroll modes
 * - Word-wrapped multi-line text
 */
final class ScrollText implements StatusListener, Renderable {
    /**
     * The node passed to show; show, loadText and onMessage all read their attributes from it.
     */
    private XmlNode element = null;
    private int areaX, areaY, areaWidth, areaHeight;
    /**
     * After loadText this holds at least one entry: one per wrapped line in vertical mode, and
     * exactly one in horizontal mode.
     */
    private String[] lines = null;
    private Font font = null;       // System font (unused with the engine font)
    /**
     * When true, text is measured and drawn with the fixed-size cells of PharoApp.fontLoader
     * instead of font.
     */
    private boolean engineFont = false;
    /**
     * Parsed with Integer.parseInt in base 10, so white must be given as 16777215; a hex string
     * fails to parse and the previous value stays.
     */
    private int color = 0xFFFFFF;
    private int scrollDirection = 1;  // 1=vertical, 2=horizontal
    private int scrollMode = 0;       // 0=none, 1=auto, 2=manual
    /**
     * In manual mode, false makes each key press move one step, because update clears the key flag
     * after using it.
     */
    private boolean scrollContinuous = true;
    private int lineSpacing = 0;
    private boolean arrowInside = true;  // Draw arrows inside box
    /**
     * Auto mode cycle: 0 initial pause, 1 scrolling forward, 2 pause at the end, 3 scrolling back
     * to the start.
     */
    private int scrollPhase = 0;      // Scrolling phase
    private int scrollSpeed = -1;     // Scroll speed
    private long phaseStart = 0;      // Phase start time
    private int valign, halign;       // Text alignment
    /**
     * For horizontal mode, the pixel width of the single line; for vertical mode, lines times
     * (line height plus spacing). It is used to align text smaller than the area.
     */
    private int textExtent;           // Full text size
    private boolean shadow;           // Text shadow
    /**
     * Pixels the text is shifted left (horizontal) or up (vertical); never below 0 after update.
     */
    private int scrollOffset = 0;     // Current scroll offset
    /**
     * Written only by the vertical branch of render: true when the last line was drawn in that
     * frame.
     */
    private boolean atEnd = false;    // At end of scroll
    private boolean atStart = true;   // At start of scroll
    /**
     * Set by keyPressed and read by update, only in manual vertical mode.
     */
    private boolean scrollingUp = false;
    private boolean scrollingDown = false;

    /**
     * Keeps nothing from its arguments; all state comes from setViewport and show.
     */
    ScrollText(ViewNode viewNode, ViewNodeAccess page) {
    }

    /**
     * Returns true whenever a data-binding attribute exists, even if the bound text was empty and
     * a fallback was used; show uses this to decide whether to listen for updates.
     */
    private boolean loadText() {
        String binding = PharoApp.getAttr(element, "data-binding");
        String text = "";
        if (binding != null) {
            text = ViewNode.findView(binding);
        }

        // An empty bound value falls back to the src file, decoded with the platform default
        // charset, or else to the element's inner text.
        if (text.length() == 0) {
            text = PharoApp.getAttr(element, "src");
            if (text != null && text.length() > 0) {
                byte[] data = PharoApp.loadFile(text);
                if (data != null) {
                    text = new String(data);
                }
            } else {
                text = PharoApp.getText(element);
            }
        }

        if (text != null && text.length() > 0) {
            // Horizontal scroll doesn't do multiple lines
            if (scrollDirection != 2) {
                if (engineFont) {
                    lines = TextWrapper.wrapByChars(text, areaWidth, PharoApp.fontLoader.cellWidth);
                } else {
                    lines = TextWrapper.wrapByWidth(text, areaWidth, font);
                }
            } else {
                lines = new String[1];
                lines[0] = text;
            }
        } else {
            // With no text, a single empty line keeps lines[0] valid for render and update.
            lines = new String[1];
            lines[0] = "";
        }

        // Calculate total text extent
        if (scrollDirection == 2) {
            // Example: three wrapped lines with a 12 px font and line-spacing 2 give a vertical
            // extent of 3 * 14 = 42.
            if (engineFont) {
                textExtent = lines[0].length() * PharoApp.fontLoader.cellWidth;
            } else {
                textExtent = font.stringWidth(lines[0]);
            }
        } else {
            textExtent = lines.length * ((engineFont ? PharoApp.fontLoader.cellHeight : font.getHeight()) + lineSpacing);
        }

        // Restarts the pause timer and returns to the top. scrollPhase is left as it is, so a
        // reload during phase 1 resumes forward scrolling without the initial pause.
        phaseStart = System.currentTimeMillis();
        scrollOffset = 0;

        return binding != null;
    }

    @Override
    public void show(int currentView, int previousView, XmlNode element, boolean topLevel) {
        // Most settings are reset to defaults here before the element's attributes override them.
        this.element = element;

        // Set defaults
        scrollDirection = 1;  // Vertical
        scrollMode = 0;       // None
        lineSpacing = 0;
        arrowInside = true;
        scrollPhase = 0;
        halign = Graphics.LEFT;
        valign = Graphics.TOP;

        // Font
        font = PharoApp.getFont("");
        String fontName = PharoApp.getAttr(element, "font");
        if (fontName != null) {
            if (fontName.compareTo("engine") == 0) {
                engineFont = true;
            } else {
                font = PharoApp.getFont(fontName);
                engineFont = false;
            }
        }

        // Scroll direction
        String scrollDir = PharoApp.getAttr(element, "scroll-direction");
        if (scrollDir != null) {
            if (scrollDir.compareTo("vertical") == 0) {
                scrollDirection = 1;
            } else if (scrollDir.compareTo("horizontal") == 0) {
                scrollDirection = 2;
            }
        }

        // Scroll mode
        String scrollModeAttr = PharoApp.getAttr(element, "scroll-mode");
        if (scrollModeAttr != null) {
            if (scrollModeAttr.compareTo("auto") == 0) {
                scrollMode = 1;
            } else if (scrollModeAttr.compareTo("manual") == 0) {
                scrollMode = 2;
            }
        }

        // Continuous scroll
        String scrollCont = PharoApp.getAttr(element, "scroll-cont");
        if (scrollCont != null) {
            // Only the exact value "true" enables continuous scrolling; any other value disables
            // it, and a missing attribute enables it.
            scrollContinuous = scrollCont.compareTo("true") == 0;
        } else {
            scrollContinuous = true;
        }

        // Horizontal alignment
        String hAlign = PharoApp.getAttr(element, "halign");
        if (hAlign != null) {
            if (hAlign.compareTo("right") == 0) {
                halign = Graphics.RIGHT;
            } else if (hAlign.compareTo("center") == 0) {
                halign = Graphics.HCENTER;
            }
        }

        // Vertical alignment
        String vAlign = PharoApp.getAttr(element, "valign");
        if (vAlign != null) {
            if (vAlign.compareTo("bottom") == 0) {
                valign = Graphics.BOTTOM;
            } else if (vAlign.compareTo("center") == 0) {
                valign = Graphics.VCENTER;
            }
        }

        // Line spacing
        String spacing = PharoApp.getAttr(element, "line-spacing");
        if (spacing != null) {
            // A value that does not parse leaves the 0 set above.
            try { lineSpacing = Integer.parseInt(spacing); } catch (Exception e) {}
        }

        // Arrow position
        String arrowPos = PharoApp.getAttr(element, "arrow-pos");
        if (arrowPos != null && arrowPos.compareTo("outside") == 0) {
            arrowInside = false;
        }

        // Speed
        String speed = PharoApp.getAttr(element, "scroll-speed");
        if (speed != null) {
            try { scrollSpeed = Integer.parseInt(speed); } catch (Exception e) {}
        }

        // Color
        String col = PharoApp.getAttr(element, "color");
        if (col != null) {
            try { color = Integer.parseInt(col); } catch (Exception e) {}
        }

        // Shadow
        String style = PharoApp.getAttr(element, "style");
        shadow = false;
        // Any style containing "shadow" turns it on; render draws the shadow only for the system
        // font in vertical mode.
        if (style != null && style.indexOf("shadow") > -1) {
            shadow = true;
        }

        // Default scroll speed, unless the element sets one
        if (speed != null) {
            // the element's own speed stays
        } else if (scrollMode == 2) {
            // Manual mode with the engine font moves one cell height per step, for example 8 px
            // for 8 px cells. The system font uses 10 px, and the other modes use 2 px per frame.
            // If fontLoader is null, the previous speed stays.
            if (engineFont) {
                if (PharoApp.fontLoader != null) {
                    scrollSpeed = PharoApp.fontLoader.cellHeight;
                }
            } else {
                scrollSpeed = 10;
            }
        } else {
            scrollSpeed = 2;
        }

        // Only bound text can change later, so only then is this registered for messages.
        if (loadText()) {
            ViewNode.addListener(this);
        }
    }

    @Override
    public void setViewport(int x, int y, int width, int height) {
        // loadText wraps to areaWidth, so this must run before show for the wrap to match the box.
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
    }

    @Override
    public void render(Graphics g) {
        // Drawing is confined to the box; the vertical branch narrows the clip again below.
        g.setClip(areaX, areaY, areaWidth, areaHeight);
        g.setColor(color);
        g.setFont(font);

        if (scrollDirection == 2) {  // Horizontal
            // Horizontal scrolling
            int drawX = areaX - scrollOffset;
            int drawY = areaY;

            // Apply alignment
            if (halign == Graphics.HCENTER) {
                if (textExtent < areaWidth) {
                    drawX += (areaWidth - textExtent) / 2;
                }
            } else if (halign == Graphics.RIGHT) {
                if (textExtent < areaWidth) {
                    drawX += areaWidth - textExtent;
                }
            }

            if (valign == Graphics.VCENTER) {
                // Example: area height 30 and font height 10 put the line's top 10 px down.
                drawY += areaHeight / 2 - (engineFont ? PharoApp.fontLoader.cellHeight : font.getHeight()) / 2;
            } else if (valign == Graphics.BOTTOM) {
                drawY += areaHeight - (engineFont ? PharoApp.fontLoader.cellHeight : font.getHeight());
            }

            if (!engineFont) {
                g.drawString(lines[0], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else {
                PharoApp.fontLoader.drawText(lines[0], g, drawX, drawY, false, false);
            }
        } else {
            // Vertical scrolling
            atEnd = false;
            atStart = (scrollOffset == 0);
            // atEnd starts false and is set again only if the loop reaches the last line.
            int drawY = areaY;
            int lineHeight = engineFont ? PharoApp.fontLoader.cellHeight : font.getHeight();
            int endY = drawY + areaHeight;

            int arrowHeight = PharoApp.getArrowHeight();
            // Manual mode with inside arrows reserves arrowHeight + 2 px at the top and bottom for
            // the arrows.
            if (arrowInside && scrollMode == 2) {
                drawY += arrowHeight + 2;
                endY -= arrowHeight + 2;
            }

            // Counts the lines that fit between drawY and endY. Example: a 50 px span, 10 px lines
            // and 2 px spacing give (50 - 10) / 12 + 1 = 4.
            int linesVisible = (endY - drawY - lineHeight) / (lineHeight + lineSpacing) + 1;

            // While more lines lie below the window, clipping to the reduced span keeps text off
            // the arrow strips.
            if (arrowInside && scrollMode == 2 && scrollOffset / (lineHeight + lineSpacing) + linesVisible < lines.length) {
                g.setClip(areaX, drawY, areaWidth, endY - drawY);
            } else {
                g.setClip(areaX, drawY, areaWidth, areaHeight);
            }

            // Find first visible line
            int startLine = 0;
            if (scrollMode == 2) {
                startLine = (scrollOffset / (lineHeight + lineSpacing)) - 1;
                if (startLine < 0) {
                    startLine = 0;
                }
            }

            // Skipped lines still take up their space
            drawY += startLine * (lineHeight + lineSpacing);

            // Draw lines
            for (int i = startLine; i < lines.length; i++) {
                int adjustedY = drawY - scrollOffset;
                // Stops at the first line whose bottom reaches endY, so a line cut off at the
                // bottom is not drawn. atEnd then stays false until the last line fits fully.
                if (adjustedY + lineHeight >= endY) {
                    break;
                }

                int textX = areaX;
                int textY = drawY - scrollOffset;
                int anchor = Graphics.TOP;

                // Apply alignment
                if (halign == Graphics.HCENTER) {
                    // Horizontal alignment is done with the anchor, so each line is measured by
                    // drawString rather than here.
                    textX += areaWidth / 2;
                    anchor |= Graphics.HCENTER;
                } else if (halign == Graphics.RIGHT) {
                    textX += areaWidth;
                    anchor |= Graphics.RIGHT;
                } else {
                    anchor |= Graphics.LEFT;
                }

                if (valign == Graphics.VCENTER) {
                    anchor |= Graphics.TOP;
                    // The whole block shifts only when its total height is smaller than the area;
                    // the anchor stays TOP in every branch.
                    if (textExtent < areaHeight) {
                        textY += (areaHeight - textExtent) / 2;
                    }
                } else if (valign == Graphics.BOTTOM) {
                    anchor |= Graphics.TOP;
                    if (textExtent < areaHeight) {
                        textY += areaHeight - textExtent;
                    }
                } else {
                    anchor |= Graphics.TOP;
                }

                if (shadow && !engineFont) {
                    // The shadow is drawn first, 1 px down and right in black, so the text covers
                    // it; then the text colour is restored.
                    int savedColor = g.getColor();
                    g.setColor(0x000000);
                    g.drawString(lines[i], textX + 1, textY + 1, anchor);
                    g.setColor(savedColor);
                }

                if (engineFont) {
                    PharoApp.fontLoader.drawText(lines[i], g, textX, textY, false, (anchor & Graphics.HCENTER) != 0);
                } else {
                    g.drawString(lines[i], textX, textY, anchor);
                }

                // Reaching the last line means the text is fully scrolled, which stops forward
                // scrolling in update.
                if (i == lines.length - 1) {
                    atEnd = true;
                }

                drawY += lineHeight + lineSpacing;
            }

            // Draw arrows
            if (scrollMode == 2) {
                // Arrows placed outside the box lie beyond the text clip, so the clip is widened
                // to the whole screen.
                g.setClip(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);

                int upArrowY = arrowInside ? areaY : areaY - arrowHeight - 1;
                // Arrows blink with the global blink state; up shows when not at the top, and down
                // when the last line is not yet shown.
                if (!atStart && PharoApp.isBlinkOn()) {
                    PharoApp.drawArrowUp(g, areaX + areaWidth / 2, upArrowY, Graphics.TOP | Graphics.HCENTER);
                }

                // Outside arrows sit arrowHeight + 1 px beyond the box edges, at the same gap as
                // the up arrow.
                int downArrowY = arrowInside ? (areaY + areaHeight) : (areaY + areaHeight + arrowHeight + 1);
                if (!atEnd && PharoApp.isBlinkOn()) {
                    PharoApp.drawArrowDown(g, areaX + areaWidth / 2, downArrowY, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    @Override
    public void keyPressed(int keyCode, int gameAction) {
        // At most one direction is active; any other key clears both.
        scrollingDown = (gameAction == Canvas.DOWN);
        scrollingUp = (gameAction == Canvas.UP);
    }

    @Override
    public void keyReleased(int keyCode, int gameAction) {
        scrollingDown = false;
        scrollingUp = false;
    }

    @Override
    public void setPaused(boolean paused) {
        // Pausing stops a held scroll; resuming does not restore it, so the key must be pressed
        // again.
        if (paused) {
            scrollingDown = false;
            scrollingUp = false;
        }
    }

    @Override
    public void update() {
        if (scrollDirection == 2) {
            // Horizontal scrolling
            if (scrollMode == 1) {  // Auto
                if (scrollPhase == 0) {
                    // Waits 1.5 s at the start before scrolling.
                    if (phaseStart + 1500L < System.currentTimeMillis()) {
                        scrollPhase = 1;
                    }
                } else if (scrollPhase == 1) {
                    // The width is recomputed each frame. A line that fits never leaves phase 1.
                    // Example: text 250 and area 100 end the phase once the offset passes 150.
                    int textWidth = engineFont ? (lines[0].length() * PharoApp.fontLoader.cellWidth) : font.stringWidth(lines[0]);
                    if (textWidth > areaWidth) {
                        scrollOffset += scrollSpeed;
                        if (scrollOffset > textWidth - areaWidth) {
                            scrollPhase = 2;
                            phaseStart = System.currentTimeMillis();
                        }
                    }
                } else if (scrollPhase == 2) {
                    if (phaseStart + 1500L < System.currentTimeMillis()) {
                        scrollPhase = 3;
                    }
                } else if (scrollPhase == 3) {
                    if (scrollOffset > 0) {
                        int textWidth = engineFont ? (lines[0].length() * PharoApp.fontLoader.cellWidth) : font.stringWidth(lines[0]);
                        // Integer division comes first: 250 / 100 = 2, times 10, gives 20 px per
                        // frame back. A ratio below 1 gives 0, which becomes 5.
                        int pixelsPerFrame = textWidth / areaWidth * 10;
                        if (pixelsPerFrame <= 0) {
                            pixelsPerFrame = 5;
                        }
                        scrollOffset -= pixelsPerFrame;
                        // Clamps to the start and restarts the cycle with a fresh pause.
                        if (scrollOffset <= 0) {
                            scrollOffset = 0;
                            scrollPhase = 0;
                            phaseStart = System.currentTimeMillis();
                        }
                    }
                }
            }
        } else {
            // Vertical scrolling
            if (scrollMode == 2) {  // Manual
                if (scrollingDown) {
                    // Without continuous scrolling, the flag is cleared so a press moves a single
                    // step.
                    if (!scrollContinuous) {
                        scrollingDown = false;
                    }
                    // atEnd comes from the previous render, so scrolling can pass the end by up to
                    // one step before stopping.
                    if (!atEnd) {
                        scrollOffset += scrollSpeed;
                    }
                }
                if (scrollingUp) {
                    if (!scrollContinuous) {
                        scrollingUp = false;
                    }
                    // The up step is clamped so the offset never goes negative.
                    if (!atStart) {
                        scrollOffset -= scrollSpeed;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                }
            } else if (scrollMode == 1) {  // Auto
                if (scrollPhase == 0) {
                    if (phaseStart + 1500L < System.currentTimeMillis()) {
                        scrollPhase = 1;
                    }
                } else if (scrollPhase == 1) {
                    // Scrolls forward until render reports that the last line was drawn, then
                    // pauses.
                    if (!atEnd) {
                        scrollOffset += scrollSpeed;
                    } else {
                        scrollPhase = 2;
                        phaseStart = System.currentTimeMillis();
                    }
                } else if (scrollPhase == 2) {
                    if (phaseStart + 1500L < System.currentTimeMillis()) {
                        scrollPhase = 3;
                    }
                } else if (scrollPhase == 3) {
                    if (scrollOffset > 0) {
                        int totalHeight = lines.length * ((engineFont ? PharoApp.fontLoader.cellHeight : font.getHeight()) + lineSpacing);
                        // Return speed is the same as for horizontal mode, using total text height
                        // against area height.
                        int pixelsPerFrame = totalHeight / areaHeight * 10;
                        if (pixelsPerFrame <= 0) {
                            pixelsPerFrame = 5;
                        }
                        scrollOffset -= pixelsPerFrame;
                        if (scrollOffset <= 0) {
                            scrollOffset = 0;
                            scrollPhase = 0;
                            phaseStart = System.currentTimeMillis();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onMessage(String message) {
        String binding = PharoApp.getAttr(element, "data-binding");
        if (binding != null) {
            // Only messages for this element's own binding trigger a reload, which also resets the
            // scroll offset to the top.
            if (ViewNode.isBoundTo(binding, message)) {
                loadText();
            }
        }
    }
}
