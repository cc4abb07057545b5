import app.common.PharoApp;
import app.feed.ViewNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Highscores: the local table (offline build), the table of the stand-in server stubs/HighscoreServer.java
 * (online build: view 34 loads alias pld-hs, caches it and shows it in view 17), and the error path.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighscoreTest extends GameHarness {
    static Process server;

    @AfterClass
    public static void stopServer() {
        if (server != null) server.destroy();
    }

    /** What the data binding of view 17 (dat:HIGHSCORE) shows. */
    static String table() {
        return ViewNode.findView("dat:HIGHSCORE");
    }

    /** From the main menu: Highscores is the fourth item. */
    static void chooseHighscores() throws Exception {
        press(DOWN, 3);
        press(FIRE);
    }

    @Test
    public void a_offlineShowsTheLocalTable() throws Exception {
        startToMainMenu();
        chooseHighscores();
        waitView(17);
        String t = table();
        for (int i = 3; i <= 10; i++) {
            // Each of opponents 3 to 10 has a row in the local table.
            assertTrue(t, t.indexOf(setting("str.opponent." + i) + "|") >= 0);
        }
        assertTrue(t, t.startsWith("1. " + setting("str.opponent.10") + "|35000"));
        assertTrue(t, t.endsWith("9. " + setting("profile.nickname") + "|0"));
    }

    @Test
    public void b_onlineLoadsCachesAndShowsTheServerTable() throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "stubs/HighscoreServer.java", "0");
        server = pb.redirectErrorStream(true).start();
        // Port 0 lets the system pick a free port; the server reports it on its first line.
        String first = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(first, first != null && first.startsWith("listening on port "));
        String url = "http://localhost:" + first.substring("listening on port ".length()).trim() + "/hs";

        waitView(17); // from a_: the main menu reads view.highscore when it opens, so set it before
        PharoApp.putSetting("online", "true", false);
        PharoApp.putSetting("hs.url", url, false);
        PharoApp.putSetting("view.highscore", "34", false); // MIDletEntry derives it from online at start
        // Going back to the main menu makes it read the new view.highscore.
        press(RIGHT_SOFT);
        waitView(2);
        chooseHighscores();
        waitView(17, 10000);
        assertTrue("cached", hasRecordStore("sys_cache_pld-hs"));
        // The server's table holds only the player's own entry.
        assertEquals("1. " + setting("profile.nickname") + "|0", table());
        press(RIGHT_SOFT);
        waitView(2);
    }

    @Test
    public void c_serverDownShowsTheErrorAndGoesBack() throws Exception {
        // Waiting for the process to end ensures the port is closed before the game requests it.
        server.destroy();
        server.waitFor();
        // Cleared so the wait below sees only the error from this request.
        PharoApp.putSetting("sys.error", "", false);
        chooseHighscores();
        waitFor(new Condition() {
            public boolean holds() { return setting("sys.error").length() > 0; }
        }, 10000);
        Thread.sleep(500);
        assertEquals("still on the loading view", 34, PharoApp.getCurrentView());
        String err = setting("sys.str.error");
        // When the game defines sys.str.error, the error shown is that string.
        if (err != null) assertEquals(err, setting("sys.error"));
        press(RIGHT_SOFT);
        waitView(2);
    }
}
