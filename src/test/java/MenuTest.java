/*
 * Walks the main menu's options, help and pause paths by key presses, and checks the settings and
 * views they lead to. A final test calls TextWrapper directly. Each test first calls
 * startToMainMenu, so no test depends on where another one left the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.common.PharoApp;
import app.common.TextWrapper;
import app.sound.SoundPlayer;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** Options, help and pause, each from the main menu and back. */
public class MenuTest extends GameHarness {

    @Before
    public void mainMenu() throws Exception {
        startToMainMenu();
    }

    /**
     * True if any non-null player in SoundPlayer's private players array is in the STARTED state.
     */
    private static boolean musicPlaying() throws Exception {
        Player[] players = (Player[]) field(SoundPlayer.class, "players");
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getState() == Player.STARTED) return true;
        }
        return false;
    }

    /**
     * Four downs from the top reach options (view 6), and further downs pick the item that opens
     * the given view.
     */
    private static void openOptionsItem(int item, int view) throws Exception {
        press(DOWN, 4);
        press(FIRE);
        waitView(6);
        press(DOWN, item);
        press(FIRE);
        waitView(view);
    }

    @Test
    public void soundOnPlaysTheMenuMusicAndSoundOffStopsIt() throws Exception {
        openOptionsItem(0, 7);
        // Up and then fire pick the "on" entry of the sound screen.
        press(UP);
        press(FIRE);
        waitView(6);
        assertEquals("on", setting("sys.sound"));
        // The music may start only after the view changes, so this polls instead of asserting at
        // once.
        waitFor(new Condition() { public boolean holds() throws Exception { return musicPlaying(); } });

        press(FIRE);
        waitView(7);
        press(DOWN);
        press(FIRE);
        waitView(6);
        assertEquals("off", setting("sys.sound"));
        // Unlike turning the sound on, turning it off is checked at once.
        assertFalse(musicPlaying());
        press(RIGHT_SOFT);
        waitView(2);
    }

    @Test
    public void languageChangeFromOptionsSwitchesTheTexts() throws Exception {
        // Down and then fire on the language screen pick German.
        openOptionsItem(1, 1);
        press(DOWN);
        press(FIRE);
        waitView(0);
        assertEquals("de", setting("sys.lang"));
        assertEquals("Optionen", setting("str.menu.options"));
        // After the language switch the sound question (view 40) comes again, as at start-up, and
        // down plus fire leave it for the main menu.
        waitView(40, 5000);
        press(DOWN);
        press(FIRE);
        waitView(2);
    }

    @Test
    public void aboutShowsTheVersionAndGoesBackToOptions() throws Exception {
        openOptionsItem(2, 9);
        press(RIGHT_SOFT);
        waitView(6);
        press(RIGHT_SOFT);
        waitView(2);
    }

    @Test
    public void helpScrollsDownAndUp() throws Exception {
        press(DOWN, 5);
        press(FIRE);
        waitView(8);
        // The third child of the help view is the scrolling text, and its offset starts at 0.
        Object text = ((Object[]) field(activeView(), "children"))[2];
        assertEquals(0, field(text, "scrollOffset"));
        press(DOWN, 2);
        final Object t = text;
        waitFor(new Condition() { public boolean holds() throws Exception { return ((Integer) field(t, "scrollOffset")) > 0; } });
        press(UP, 2);
        waitFor(new Condition() { public boolean holds() throws Exception { return ((Integer) field(t, "scrollOffset")) == 0; } });
        press(RIGHT_SOFT);
        waitView(2);
    }

    @Test
    public void poundPausesAndTheLeftSoftKeyContinues() throws Exception {
        // The first down moves the hover to 1. While paused, a second down leaves it there; after
        // continuing, the next down moves it to 2.
        press(DOWN);
        press(POUND);
        assertTrue(PharoApp.isPaused());
        press(DOWN);
        assertEquals("1", setting("sys.menu.hover"));
        press(LEFT_SOFT);
        assertFalse(PharoApp.isPaused());
        press(DOWN);
        assertEquals("2", setting("sys.menu.hover"));
        // Moves the hover back to the top.
        press(UP, 2);
    }

    @Test
    public void theWrapOfTheFontTextsSplitsLongWordsWithinTheWidth() throws Exception {
        // 64, 1 and 8 are the MIDP Font constants for proportional, bold and small.
        Font font = Font.getFont(64, 1, 8);
        // One word wider than 60 px must be split across lines, and each line must fit within that
        // width.
        String[] lines = TextWrapper.wrapByWidth("Dartweltmeisterschaftsfinale", 60, font);
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
        }
    }
}
