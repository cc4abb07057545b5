/*
 * Plays whole matches by key presses and checks the DartsGame state between throws. The three
 * cases are a three-leg 501 quick game against the computer, a one-leg 301 game for two players
 * sharing one phone, and leaving and resuming a match through the in-game menu. Screens are
 * followed by polling state slot 47, and shown messages by reading wrappedText.
 */
import app.common.PharoApp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The match's jobs as a player runs them: a quick game against the computer, two players on one phone, the in-game menu. */
public class MatchTest extends MatchHarness {
    /**
     * Joins the wrapped message lines with spaces; with no lines it returns an empty string.
     */
    static String message() throws Exception {
        String[] lines = (String[]) field(game(), "wrappedText");
        StringBuilder b = new StringBuilder();
        for (int i = 0; lines != null && i < lines.length; i++) b.append(lines[i]).append(' ');
        return b.toString();
    }

    /**
     * Polls state slot 47 for the given screen and gives up after 10 s.
     */
    static void waitState(final int screen) throws Exception {
        waitFor(new Condition() { public boolean holds() throws Exception { return st(47) == screen; } }, 10000);
    }

    /** Fires a side's darts at the targets the game suggests until the leg is won (screen 7). */
    static void playLeg(int side) throws Exception {
        while (st(47) != 7) {
            // Fires only on this side's idle aim and clears message screens 6, 8 and 10 with fire;
            // any other screen is just waited out.
            if (st(47) == 1 && st(18) == side && st(46) == 0 && !busy()) fireAtAim(side);
            else if (st(47) == 6 || st(47) == 8 || st(47) == 10) press(FIRE);
            Thread.sleep(20);
        }
    }

    @Test
    public void quickGameAgainstTheComputer() throws Exception {
        startQuickGame(0, 3);
        // Screen 11 is the intro, and waitAim answers it with fire.
        waitState(11);
        assertTrue("intro names both", text(10).length() > 0 && text(11).length() > 0);
        waitAim(0);
        assertEquals("throw for the bull: the aim is on the bull", 25, aimer().getAimedValue());
        // This is the throw for the bull, so the score is still 501 afterwards.
        fireAtAim(0);
        waitAim(0);
        assertEquals(501, st(57));
        assertEquals("suggested: the treble 20", 20, aimer().getAimedValue());
        assertEquals(2, aimer().getAimedRing());
        // Each dart at the suggested treble 20 adds 60 to the turn's shown score: 60, then 120,
        // then 180.
        for (int dart = 0; dart < 3; dart++) {
            fireAtAim(0);
            assertEquals("the turn's score", "" + 60 * (dart + 1), text(3));
        }
        waitState(9); // the 180 banner
        // 501 - 180 = 321.
        assertEquals(321, st(57));
        // Waits for the computer's turn (side 1) to reach phase 5 before the player aims again.
        waitFor(new Condition() { public boolean holds() throws Exception { return st(18) == 1 && st(46) == 5; } }, 10000);
        waitAim(0);
        assertTrue("the computer scored", st(58) < 501);
        playLeg(0);
        assertEquals("legs", 1, st(19));
        assertEquals(0, st(57));
        press(FIRE);
        // The second leg opens with the computer throwing, and the player's score is back at 501.
        waitFor(new Condition() { public boolean holds() throws Exception { return st(47) == 1 && st(18) == 1; } });
        assertEquals("the computer starts the second leg", 501, st(57));
        playLeg(0);
        // Two legs out of three win the match, so the next fire leads to the result view.
        assertEquals("legs", 2, st(19));
        press(FIRE);
        waitView(RESULT, 5000);
        assertEquals("1", setting("match.result"));
        press(LEFT_SOFT);
        waitView(MAIN, 5000);
    }

    @Test
    public void twoPlayersOnOnePhone() throws Exception {
        press(DOWN, 2);
        press(FIRE);
        // With the bluetooth setting on, views 28 and 29 come first and are passed with the left
        // soft key and fire.
        if ("true".equals(setting("bluetooth"))) {
            waitView(28);
            press(LEFT_SOFT);
            waitView(29);
            press(FIRE);
        }
        waitView(37);
        assertEquals("1", setting("mp.mode"));
        choose("mp.type", GAMES, 1);
        press(DOWN);
        choose("mp.length", LEGS, 0);
        press(DOWN);
        press(FIRE);
        waitView(MATCH, 5000);
        fireAtAim(0); // the bull
        waitState(10);
        // After the player's turn the message ends with texts entry 7, and after the other
        // player's turn with entry 6.
        assertTrue("pass the phone: " + message(), message().trim().endsWith(text(7)));
        fireAtAim(1);
        for (int dart = 0; dart < 3; dart++) fireAtAim(0);
        waitState(10);
        assertTrue("pass the phone: " + message(), message().trim().endsWith(text(7)));
        // 301 - 180 = 121 after the three suggested darts.
        assertEquals(121, st(57));
        for (int dart = 0; dart < 3; dart++) fireAtAim(1);
        waitState(10);
        assertTrue("pass the phone back: " + message(), message().trim().endsWith(text(6)));
        assertEquals(121, st(58));
        playLeg(0); // T20, T15, D8
        assertEquals(0, st(57));
        press(FIRE);
        // This two-player match ends in the main menu, not in the result view.
        waitView(MAIN, 5000);
    }

    @Test
    public void inGameMenuContinuesTheMatchAsItWasOrQuits() throws Exception {
        startQuickGame(0);
        fireAtAim(0); // the bull
        fireAtAim(0);
        waitAim(0);
        // Snapshot after the bull throw and one scoring dart, to compare with the state after
        // Continue.
        int[] before = state().clone();
        String score = text(0);
        int slot = aimer().slot;
        press(RIGHT_SOFT);
        waitView(IN_GAME_MENU);
        // Opening the menu has stored the match in record store "resume_1".
        assertTrue(hasRecordStore("resume_1"));
        press(FIRE); // Continue
        waitView(MATCH, 5000);
        waitAim(0);
        assertEquals("score", before[57], st(57));
        assertEquals("shown score", score, text(0));
        assertEquals("opponent", before[58], st(58));
        // The dart thrown before the menu still counts for this turn.
        assertEquals("dart of the turn", 1, ((Integer) field(game(), "throwCount")).intValue());
        assertEquals("aim", slot, aimer().slot);
        fireAtAim(0);
        assertEquals("the match goes on", 2, ((Integer) field(game(), "throwCount")).intValue());
        quitMatch();
    }
}
