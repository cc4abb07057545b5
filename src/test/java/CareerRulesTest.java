/*
 * Checks the career's score and unlock rules without playing matches. Each test zeroes
 * CareerMenu.roundScores and fills in the scores it needs. It jumps to views with
 * PharoApp.startTransition and feeds match outcomes through the match.result and match.score
 * settings. The tests check three rules: the career score is the sum of each event's stored best
 * run, and a run replaces those rounds only when its total beats the old best; each event opens at
 * its REQUIRED score; and every won round brings the event's next opponent from OPPONENTS.
 */
import static org.junit.Assert.assertEquals;

import app.common.PharoApp;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The career's score and unlock rules, on the running game with prepared career scores. */
public class CareerRulesTest extends GameHarness {
    /**
     * The minimum career score for each of the nine events, indexed by event; event 0 is always
     * open.
     */
    static final int[] REQUIRED = {0, 500, 2000, 4000, 7500, 12000, 16000, 20000, 25000};
    /**
     * Opponent numbers for each round of each event, 1-based as career.opponent shows them; a
     * row's length is the event's round count.
     */
    static final int[][] OPPONENTS = {{1}, {2}, {3, 4}, {5, 4, 6}, {3, 6, 7, 8}, {4, 5, 8, 9}, {3, 6, 7, 10}, {4, 5, 8, 9},
            {3, 4, 5, 6, 7, 8, 9, 10}};

    /**
     * Shared by all tests in this JVM, so the game is brought to the main menu only once.
     */
    static boolean started;

    @Before
    public void careerMenu() throws Exception {
        if (!started) startToMainMenu();
        started = true;
        PharoApp.putSetting("last.game.mode", "career", true);
        // Zeroes every round of every event, so each test starts from an empty career whatever an
        // earlier test stored.
        for (int[] event : CareerMenu.roundScores) Arrays.fill(event, 0);
        show(CareerTest.CAREER);
    }

    /** Switches to a view (a new view object, also when it is the one shown) as a key leading there does. */
    static void show(int view) throws Exception {
        // The view number may already be the target, so waitView alone could return at once.
        // Waiting until the view object changes proves the transition ran.
        final Object before = activeView();
        PharoApp.startTransition(view);
        waitFor(new Condition() { public boolean holds() throws Exception { return activeView() != before; } });
        waitView(view);
    }

    /** The result screen after a match of the running event: won (1) or lost (2) with the given score. */
    static void result(int matchResult, int score) throws Exception {
        // 1 means a won match and 2 a lost one, as the result view reads them.
        PharoApp.putSetting("match.result", "" + matchResult, true);
        PharoApp.putSetting("match.score", "" + score, true);
        show(CareerTest.RESULT);
    }

    /** Fire on the given event in the event view. */
    static void startEvent(int event) throws Exception {
        show(CareerTest.EVENTS);
        // Moves from the preselected event to the wanted one. For example, at 3 and wanting 2, it
        // presses LEFT once.
        int at = (Integer) field(activeView(), "selectedEvent");
        press(at < event ? RIGHT : LEFT, Math.abs(event - at));
        press(FIRE);
        waitView(CareerTest.SUMMARY);
    }

    @Test
    public void careerScoreIsTheSumOfEventBestsAndABestIsKeptOnlyWhenBeaten() throws Exception {
        // County League starts with a best of 700 + 800 = 1500 and Pub Cup with 900, so the career
        // score is 2400.
        CareerMenu.roundScores[0][0] = 900;
        CareerMenu.roundScores[2][0] = 700;
        CareerMenu.roundScores[2][1] = 800;
        startEvent(2); // County League, best 1500
        result(1, 600);
        // 600 + 500 = 1100 is below 1500, so the stored rounds stay and the career score stays 900
        // + 1500 = 2400.
        result(1, 500); // event won with 1100
        assertEquals("[700, 800, 0, 0, 0, 0, 0, 0]", Arrays.toString(CareerMenu.roundScores[2]));
        assertEquals("2400", setting("career.score"));
        assertEquals("Match score:|500||Event score:|1100||Event best:|1500||Career score:|2400", setting("text.summary"));

        startEvent(2);
        result(1, 1000);
        // A lost round ends the event with 1000 in total, below 1500, so nothing is replaced.
        result(2, 0); // lost the final with 1000, less than the best
        assertEquals("[700, 800, 0, 0, 0, 0, 0, 0]", Arrays.toString(CareerMenu.roundScores[2]));

        startEvent(2);
        result(1, 900);
        // 900 + 700 = 1600 beats 1500 and replaces both rounds; the career score becomes 900 +
        // 1600 = 2500.
        result(1, 700); // event won with 1600
        assertEquals("[900, 700, 0, 0, 0, 0, 0, 0]", Arrays.toString(CareerMenu.roundScores[2]));
        assertEquals("2500", setting("career.score"));
        show(CareerTest.STATS);
        String stats = "Career score:|2500||Pub Cup:|900||Club Open:|0||County League:|1600|Round 1:|900|Round 2:|700||";
        // Only the prefix is compared, because the stats text goes on with the remaining events.
        assertEquals(stats, setting("text.careerscore").substring(0, stats.length()));
    }

    @Test
    public void eachEventUnlocksAtItsRequiredScore() throws Exception {
        for (int i = 1; i < 9; i++) {
            // One point short of event i's threshold, so the highest open event must be i - 1.
            CareerMenu.roundScores[0][0] = REQUIRED[i] - 1;
            show(CareerTest.EVENTS);
            assertEquals("highest open event at " + (REQUIRED[i] - 1), i - 1, field(activeView(), "selectedEvent"));
            press(RIGHT);
            assertEquals("locked", setting("str.locked"), field(field(activeView(), "eventBox"), "text"));
            press(FIRE);
            // Nothing should change here, so there is no condition to wait for; a fixed pause
            // gives a wrong start time to show up.
            Thread.sleep(300);
            assertEquals("a locked event does not start", CareerTest.EVENTS, PharoApp.getCurrentView());

            CareerMenu.roundScores[0][0] = REQUIRED[i];
            show(CareerTest.EVENTS);
            assertEquals("highest open event at " + REQUIRED[i], i, field(activeView(), "selectedEvent"));
            assertEquals(setting("str.event." + (i + 1)), field(field(activeView(), "eventBox"), "text"));
        }
    }

    @Test
    public void eachWonRoundBringsTheNextOpponentOfTheEvent() throws Exception {
        // 25000 is REQUIRED[8], which opens all nine events.
        CareerMenu.roundScores[0][0] = 25000;
        for (int e = 0; e < 9; e++) {
            startEvent(e);
            for (int round = 0; round < OPPONENTS[e].length; round++) {
                assertEquals("event " + (e + 1) + " round " + (round + 1), "" + OPPONENTS[e][round], setting("career.opponent"));
                assertEquals("" + (round + 1), setting("career.match"));
                result(1, 1000);
            }
            // Once the last round is won, no opponent is set.
            assertEquals("event " + (e + 1) + " over", "", setting("career.opponent"));
        }
        // Event index 3 has three rounds; winning round 1 leaves round 2 against opponent
        // OPPONENTS[3][1] = 4.
        startEvent(3);
        result(1, 1000);
        press(LEFT_SOFT);
        waitView(CareerTest.CAREER);
        assertEquals("Next match", setting("text.careerplay"));
        assertEquals("Career - Round 2/3: Lucky Lou - Regional Masters", setting("text.career"));
        press(FIRE);
        waitView(CareerTest.NEXT_MATCH);
        press(LEFT_SOFT);
        waitView(CareerTest.MATCH, 5000);
        // State slot 22 is the opponent number minus one: 4 - 1 = 3.
        assertEquals("Lucky Lou", 3, CareerTest.matchState()[22]);
    }
}
