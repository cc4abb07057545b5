/*
 * Tests XML parsing and the building of ViewNode trees from designs, each run after the harness
 * has brought the game to its main menu. view wraps item markup in a design root and builds it on
 * a full 176x208 viewport, while holding the same lock object that PharoApp.instance holds. rect
 * gives a complete design document, so list items can nest their own designs.
 */
import app.common.PharoApp;
import app.feed.ViewNode;
import app.xml.XmlNode;
import app.xml.XmlParser;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The view engine: views.xml designs parsed and built into ViewNode trees, as PharoApp builds each view. */
public class ViewEngineTest extends GameHarness {

    @Before
    public void mainMenu() throws Exception {
        startToMainMenu();
    }

    /** Builds a design the way PharoApp builds a view, beside the running game. */
    static ViewNode view(String items) throws Exception {
        // While this thread holds the lock object taken from PharoApp.instance, no other code that
        // synchronizes on it can run, so the build cannot interleave with it.
        synchronized (field(PharoApp.instance, "lock")) {
            ViewNode vn = new ViewNode();
            vn.setViewport(0, 0, 176, 208);
            vn.show(176, 208, new XmlParser().parse("<design>" + items + "</design>"), false);
            return vn;
        }
    }

    static String rect(int color) {
        // A whole 50x20 design is returned, not a bare item, because list-item content is itself a
        // design.
        return "<design><item class=\"rect\" width=\"50\" height=\"20\" color=\"" + color + "\"/></design>";
    }

    @Test
    public void selfClosingElementsParseAndHaveNoChildren() throws Exception {
        XmlNode a = new XmlParser().parse("<a/>").findChild("a", new int[] {1});
        assertNotNull(a);
        assertNull(a.findChild("b", new int[] {1}));
    }

    @Test
    public void parsersOnTwoThreadsDoNotDisturbEachOther() throws Exception {
        // Each of two threads parses this document 2000 times; any Throwable is stored in the
        // shared slot and checked only after both joins.
        final String doc = "<design><item class=\"rect\" x=\"1\"/><item class=\"text\">t</item></design>";
        final Throwable[] failure = new Throwable[1];
        Thread[] threads = new Thread[2];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread() {
                public void run() {
                    try {
                        for (int n = 0; n < 2000; n++) {
                            new XmlParser().parse(doc);
                        }
                    } catch (Throwable t) {
                        failure[0] = t;
                    }
                }
            };
            threads[i].start();
        }
        for (int i = 0; i < threads.length; i++) threads[i].join();
        assertNull(failure[0]);
    }

    @Test
    public void anAnimationItemWithoutFramesLoads() throws Exception {
        ViewNode vn = view("<item class=\"anim\" width=\"176\" height=\"40\"/>");
        vn.update();
    }

    @Test
    public void aStaticMenuItemWithoutItsOwnViewAfterAHoverItemStays() throws Exception {
        ViewNode vn = view("<item class=\"list\" select-mode=\"manuel\" width=\"50\" height=\"40\" item-width=\"50\" item-height=\"20\">"
                + "<list-item display=\"hover\">" + rect(255) + "</list-item>"
                + "<list-item>" + rect(65280) + "</list-item></item>");
        // With select-mode manuel, FIRE is expected to store "1" in sys.menu.select without
        // starting a view transition.
        vn.keyPressed(FIRE, Canvas.FIRE);
        assertEquals("1", setting("sys.menu.select"));
        assertFalse("a transition began", PharoApp.isTransitioning());
    }

    @Test
    public void aHorizontalStaticMenuLaysItsItemsSideBySide() throws Exception {
        ViewNode vn = view("<item class=\"list\" orientation=\"horizontal\" width=\"100\" height=\"20\" item-width=\"50\" item-height=\"20\">"
                + "<list-item>" + rect(0xff0000) + "</list-item><list-item>" + rect(0x00ff00) + "</list-item></item>");
        Image image = Image.createImage(176, 208);
        vn.render(image.getGraphics());
        int[] pixel = new int[1];
        // Items are 50 wide side by side, so x=75 lies in the second item, the green rect; the
        // mask drops alpha.
        image.getRGB(pixel, 0, 1, 75, 10, 1, 1);
        assertEquals(0x00ff00, pixel[0] & 0xffffff);
        // The items are 20 high, so y=30 is below them and keeps the white of a new mutable image.
        image.getRGB(pixel, 0, 1, 25, 30, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
    }
}
