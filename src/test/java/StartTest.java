/*
 * Starts the app fresh and walks the start-up screens. It checks English by default on the
 * language screen, German texts once Deutsch is picked, sound on after the sound question, and
 * then the main menu. It also checks that reading a properties file goes on past a blank line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up: settings loaded, language screen, German texts after choosing Deutsch, sound question, main menu. */
public class StartTest extends GameHarness {

    @Test
    public void startsOnTheLanguageScreenAndReachesTheMainMenuInGerman() throws Exception {
        startGame();
        waitView(1);
        assertEquals("en", setting("sys.lang"));
        assertEquals("Select", app.common.PharoApp.getLeftLabel());

        press(DOWN);
        press(FIRE);
        waitView(0);
        assertEquals("de", setting("sys.lang"));
        assertEquals("Karriere", setting("str.menu.career"));

        waitView(40, 5000);
        press(FIRE);
        waitView(2);
        assertEquals("on", setting("sys.sound"));
        assertTrue(setting("sz-menumain-y") != null);
        assertEquals("Ende", app.common.PharoApp.getRightLabel());
    }

    @Test
    public void settingsAfterABlankLineAreRead() throws Exception {
        startGame();
        // Loads a resource whose key follows a blank line; reading the value 2 shows that line was
        // not skipped.
        app.common.PharoApp.loadProperties("/blank_line.prop");
        assertEquals("2", setting("test.after.blank"));
    }
}
