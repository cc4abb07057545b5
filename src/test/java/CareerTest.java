/*
 * Plays one career by key presses on a single running game. The tests run in name order t1 to t6,
 * and each one starts on the view and career state the previous one left. The helpers score,
 * matchState, markMatch, saveAndQuit and quickResult read and steer the running match, and
 * CareerRestartTest and CareerRulesTest reuse them. The path goes from a new career through the
 * manager, then profile editing and saving, locked events and the first match, and save-and-quit
 * with resume. It ends with results shortcut through view 25 and a reset by New career.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.common.PharoApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career as a player runs it, one job after another on the same running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest extends GameHarness {
    /**
     * View numbers as PharoApp.getCurrentView reports them; MATCH is the view during a match.
     */
    static final int CAREER = 10, MANAGER = 11, EVENTS = 12, SUMMARY = 13, PROFILE = 14, KEYPAD = 15, RESULT = 16,
            IN_GAME_MENU = 19, STATS = 21, NEXT_MATCH = 25, NEW_CAREER = 41, MATCH = 3;

    /**
     * Sums every stored round score; after the results in CareerRulesTest this matches
     * career.score.
     */
    static int score() {
        int s = 0;
        for (int[] event : CareerMenu.roundScores) for (int r : event) s += r;
        return s;
    }

    /**
     * The int state array of the active view, which only exists while the match view is shown.
     */
    static int[] matchState() throws Exception {
        return (int[]) field(activeView(), "state");
    }

    /** Once the match is under way, sets the player's remaining score to 333, which no new match has. */
    static void markMatch() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 seconds until state slot 47 reads 1. FIRE dismisses the
        // messages that hold the match back, so it can reach that state.
        for (int s; (s = matchState()[47]) != 1 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (s == 6 || s == 8 || s == 10 || s == 11) press(FIRE); // intro and bull messages
        }
        assertEquals("aiming", 1, matchState()[47]);
        // Synchronizes on the engine's lock object while the test thread writes into the live
        // state array.
        synchronized (field(PharoApp.instance, "lock")) {
            matchState()[57] = 333;
        }
    }

    /** From a career match: in-game menu (19), Save and quit, to the career menu. */
    static void saveAndQuit() throws Exception {
        // The right soft key opens the in-game menu; DOWN and FIRE pick its second item, Save and
        // quit.
        press(RIGHT_SOFT);
        waitView(IN_GAME_MENU);
        press(DOWN);
        press(FIRE);
        waitView(CAREER);
    }

    /** From a career match: save and quit, resume, then view 25's key 1 (won) or 3 (lost). */
    static void quickResult(int key) throws Exception {
        saveAndQuit();
        // The career menu's first item now reads Resume match.
        press(FIRE);
        waitView(NEXT_MATCH);
        // A char such as '1' is passed as its key code (49), which none of the harness constants
        // covers.
        press(key);
        waitView(RESULT);
    }

    @Test
    public void t1_job1_newCareerGoesThroughTheManagerToTheCareerMenu() throws Exception {
        // Only t1 starts the game; every later test depends on the view it leaves.
        startToMainMenu();
        press(FIRE);
        waitView(MANAGER);
        assertEquals("career", setting("last.game.mode"));
        assertEquals(setting("str.manager.intro"), setting("text.manager"));
        press(LEFT_SOFT);
        waitView(CAREER);
        assertEquals("Play event", setting("text.careerplay"));
    }

    @Test
    public void t2_job2_profileHeadNicknameStatsAndSave() throws Exception {
        press(DOWN);
        press(FIRE);
        waitView(PROFILE);
        press(RIGHT);
        assertEquals("12", setting("profile.head"));
        // Waits for the head image to load before checking lastShowHead.
        waitFor(new Condition() { public boolean holds() throws Exception { return field(activeView(), "headImage") != null; } });
        assertEquals("12", field(activeView(), "lastShowHead"));

        press(DOWN);
        press(FIRE);
        waitView(KEYPAD);
        press(UP, 2); // backspace
        // Six presses delete the six letters of PLAYER; the seventh, on the empty name, must leave
        // it empty.
        press(FIRE, 7); // PLAYER, and once more on the empty name
        assertEquals("", setting("profile.nickname"));
        press(DOWN, 6); // row 4: Y Z 0 1 2 3
        // From Y, two steps right land on 0.
        press(RIGHT, 2);
        // Eleven presses give only ten zeros, so the nickname stops growing at ten characters.
        press(FIRE, 11);
        assertEquals("0000000000", setting("profile.nickname"));
        press(UP, 5); // row 7: done
        press(FIRE);
        waitView(PROFILE);

        press(DOWN, 2);
        press(FIRE);
        waitView(STATS);
        assertTrue(setting("text.careerscore").startsWith("Career score:|0||Pub Cup:|0"));
        press(RIGHT_SOFT);
        waitView(PROFILE);
        press(DOWN, 3);
        press(FIRE);
        waitView(CAREER);
        // Record 1 of pldCareerData holds three UTF strings, read in the order they were written:
        // the flag, the nickname and the head.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(PharoApp.readRecord("pldCareerData", 1)));
        assertEquals("true", saved.readUTF());
        assertEquals("0000000000", saved.readUTF());
        assertEquals("12", saved.readUTF());
        assertEquals("10", setting("view.career"));
    }

    @Test
    public void t3_job3_eventsAreLockedByScoreAndFireStartsTheFirstMatch() throws Exception {
        // UP 3 goes from the fourth career item back to the first, Play event.
        press(UP, 3);
        press(FIRE);
        waitView(EVENTS);
        assertEquals(0, field(activeView(), "selectedEvent"));
        press(RIGHT);
        assertEquals(1, field(activeView(), "selectedEvent"));
        // The career score is still 0, below Club Open's 500, so FIRE must not leave the view.
        press(FIRE); // Club Open needs 500
        Thread.sleep(500);
        assertEquals(EVENTS, PharoApp.getCurrentView());
        press(LEFT);
        press(FIRE);
        waitView(SUMMARY);
        assertEquals("Pub Cup", setting("text.event"));
        assertTrue(setting("text.summary").startsWith("Location:|The Red Lion||Rounds:|1"));
        press(LEFT_SOFT);
        waitView(MATCH, 5000);
        assertEquals("1", setting("career.opponent"));
        int[] s = matchState();
        // Slot 15 is 3 in a career match, and slot 23 must equal the legs the career set.
        assertEquals("career match", 3, s[15]);
        assertEquals("opponent Barman Bob", 0, s[22]);
        assertEquals("legs", Integer.parseInt(setting("career.legs")), s[23]);
    }

    @Test
    public void t4_job5_saveAndQuitThenResumeBringsTheMatchBack() throws Exception {
        // Continues inside the match that t3 started.
        markMatch();
        saveAndQuit();
        assertTrue(CareerMenu.matchPending);
        assertEquals("Resume match", setting("text.careerplay"));
        assertEquals("4", setting("cmd.game"));
        press(FIRE);
        waitView(NEXT_MATCH);
        press(LEFT_SOFT);
        waitView(MATCH, 5000);
        assertEquals(333, matchState()[57]);
    }

    @Test
    public void t5_job4_resultsUpdateBestsAndGoThroughTheManager() throws Exception {
        // The first result of an empty career, so the match, event, best and career scores all
        // equal the won score.
        quickResult('1');
        int won = Integer.parseInt(setting("match.score"));
        assertTrue(setting("text.tountheader").startsWith("You won - Round: 1/1 - Pub Cup"));
        assertTrue(setting("text.tount").length() > 0);
        assertEquals("Match score:|" + won + "||Event score:|" + won + "||Event best:|" + won + "||Career score:|" + won,
                setting("text.summary"));
        press(LEFT_SOFT);
        waitView(MANAGER);
        assertEquals(setting("str.manager.winevent.1"), setting("text.manager"));
        press(LEFT_SOFT);
        waitView(CAREER);
        assertFalse(CareerMenu.matchPending);
        assertEquals(won, score());

        press(FIRE);
        waitView(EVENTS);
        // This holds only if the won score reached REQUIRED[1] = 500.
        assertEquals("Club Open unlocked", 1, field(activeView(), "selectedEvent"));
        press(FIRE);
        waitView(SUMMARY);
        press(LEFT_SOFT);
        waitView(MATCH, 5000);
        assertEquals("2", setting("career.opponent"));
        quickResult('3');
        assertTrue(setting("text.tountheader").startsWith("You lost - Round: 1/1 - Club Open"));
        press(LEFT_SOFT);
        waitView(MANAGER);
        assertEquals(setting("str.manager.lost"), setting("text.manager"));
        press(LEFT_SOFT);
        waitView(CAREER);
        // A lost Club Open stores no rounds, so the career score is still the Pub Cup win.
        assertEquals(won, score());
        assertEquals("Play event", setting("text.careerplay"));
    }

    @Test
    public void t6_job6_newCareerResetsTheCareer() throws Exception {
        // Depends on the score that t5 stored.
        assertTrue(score() > 0);
        press(DOWN, 2);
        press(FIRE);
        waitView(NEW_CAREER);
        press(LEFT_SOFT); // yes
        waitView(CAREER);
        assertEquals(0, score());
        // A new career deletes the whole record store, not just its record.
        assertFalse(hasRecordStore("pldCareerData"));
        press(RIGHT_SOFT);
        waitView(2);
        press(FIRE);
        waitView(MANAGER);
        // After the reset, choosing Career from the main menu goes through the manager's intro
        // again, as on a first start.
        assertEquals(setting("str.manager.intro"), setting("text.manager"));
    }
}
