/*
 * Runs the game twice in two child JVMs that share one temporary home directory, so the second
 * start reads what the first one saved to MicroEmulator's file record store. The first run picks
 * German and starts a career. It sets head 12, puts a won Pub Cup score in place, starts a Club
 * Open match, marks it and saves and quits. The second run checks that the head, the score, the
 * event and the pending match come back, and that the resumed match is the marked one. Each child
 * reports through its exit code, and its merged output goes to a log that the test reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Job 6: the career survives a restart (played in German: the manager's intro follows the language chosen). Two MIDlet starts in two child JVMs share a file record store
 * (MicroEmulator keeps it under user.home/.microemulator/suite-...).
 */
public class CareerRestartTest extends GameHarness {

    @Test
    public void theCareerAndItsSavedMatchSurviveARestart() throws Exception {
        // The directory becomes user.home of both children, so both use the same record store
        // path.
        File home = Files.createTempDirectory("career-rms").toFile();
        try {
            startChild(home, "first");
            // Runs after the first child has ended, because startChild waits for it; the second
            // run relies on that order.
            startChild(home, "second");
        } finally {
            // Reverse order puts every file before its parent directory, so each directory is
            // empty when it is deleted.
            Files.walk(home.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    private static void startChild(File home, String run) throws Exception {
        File log = new File(home, run + ".log");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Takes Surefire's test classpath when it is set, otherwise this JVM's classpath.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(java, "-Duser.home=" + home, "-cp", cp, "CareerRestartTest", run)
                .redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        // A child still running after 120 seconds is killed, and ended stays false, so the run
        // fails.
        if (!ended) p.destroyForcibly();
        String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The && keeps exitValue from being called on a process that has not ended. Only the last
        // 3000 characters of the log go into the message.
        assertTrue(run + " start failed:\n" + out.substring(Math.max(0, out.length() - 3000)), ended && p.exitValue() == 0);
    }

    /** One MIDlet start on the file record store. */
    public static void main(String[] args) {
        int rc = 1;
        try {
            // Setting the harness's private started flag makes startGame skip its own Headless
            // launch with memory RMS, so the game started below with file RMS is used.
            java.lang.reflect.Field started = GameHarness.class.getDeclaredField("started");
            started.setAccessible(true);
            started.set(null, true);
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "MIDletEntry"});
            startGame();
            waitView(1);
            press(DOWN); // Deutsch
            press(FIRE);
            // As in startToMainMenu, DOWN then FIRE on view 40 answers the second start screen
            // (sound off).
            waitView(40, 5000);
            press(DOWN);
            press(FIRE);
            waitView(2);
            press(FIRE); // Career
            // With no argument, args[0] throws, the catch prints it, and the exit code stays 1.
            if (args[0].equals("first")) {
                waitView(CareerTest.MANAGER);
                assertEquals("the intro in the language chosen", setting("str.manager.intro"), setting("text.manager"));
                press(LEFT_SOFT);
                waitView(CareerTest.CAREER);
                press(DOWN);
                press(FIRE);
                waitView(CareerTest.PROFILE);
                press(RIGHT); // head 12
                // The fourth profile item leaves the profile for the career menu.
                press(DOWN, 3);
                press(FIRE);
                waitView(CareerTest.CAREER);
                // 1200 is at least REQUIRED[1] = 500 in CareerRulesTest, so Club Open opens
                // without playing the Pub Cup.
                CareerMenu.roundScores[0][0] = 1200; // as if Pub Cup was won
                press(UP, 3);
                press(FIRE);
                waitView(CareerTest.EVENTS);
                // The event view selects the highest open event first, which here is Club Open.
                press(FIRE); // Club Open
                waitView(CareerTest.SUMMARY);
                press(LEFT_SOFT);
                waitView(CareerTest.MATCH, 5000);
                // The marked remaining score of 333 lets the second run tell a resumed match from
                // a new one.
                CareerTest.markMatch();
                CareerTest.saveAndQuit();
            } else {
                waitView(CareerTest.CAREER);
                assertEquals("12", setting("profile.head"));
                assertEquals(1200, CareerTest.score());
                // Event 2 is Club Open, the event whose match was saved.
                assertEquals("2", setting("career.event"));
                assertEquals(setting("str.menu.resumematch"), setting("text.careerplay"));
                press(FIRE);
                waitView(CareerTest.NEXT_MATCH);
                press(LEFT_SOFT);
                waitView(CareerTest.MATCH, 5000);
                assertEquals("resumed", 333, CareerTest.matchState()[57]);
                // State slot 22 holds the opponent number minus one: Club Open's opponent 2 gives
                // 1.
                assertEquals("Rookie Rita", 1, CareerTest.matchState()[22]);
            }
            rc = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The exit code is what startChild checks.
        System.exit(rc);
    }
}
