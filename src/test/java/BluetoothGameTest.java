import app.common.PharoApp;

import java.io.*;
import java.util.Arrays;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Two phones over BlueCove's emulated Bluetooth (issue 7): this JVM runs the emulator server and the
 * phone "me", a child JVM ({@link #main}) the phone "peer"; both are driven by the commands of
 * {@link #exec}. DartsGame state: 47 screen (1 throw, 6 who throws first, 7 leg result, 8 bull message,
 * 11 intro, 12 waiting, 13 searching, 14 connection failed, 15 other phone's turn, 17 link lost, 18 quit?),
 * 46 throw phase (0 aiming), 18 thrower (0 this phone), 23 legs, 24 game (1 = 301), 4/5 bull distances,
 * 19/20 legs won, 21 winner, 57/58 scores; index 0 is always the phone's own side.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothGameTest extends GameHarness {
    /**
     * AIMING waits up to 20 s for view 3 with the throw screen (47 = 1), the aiming phase (46 = 0)
     * and this phone throwing (18 = 0).
     */
    static final String AIMING = "wait 20000 3 47 1 46 0 18 0", OTHERS_TURN = "wait 20000 3 47 15",
            JOIN = "press DOWN DOWN FIRE;wait 3000 28;press LEFT_SOFT;wait 3000 29;press DOWN DOWN FIRE;wait 5000 3";
    static int port;
    static Process child;
    static PrintStream toChild;
    static final BlockingQueue<String> fromChild = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void startBluetoothEmulator() throws Exception {
        // The emulator server runs in this JVM, and the child finds it through this port.
        LinkSessionTest.startEmulator();
        port = LinkSessionTest.port;
    }

    @AfterClass
    public static void stopChild() { if (child != null) child.destroy(); }

    @Before
    public void mainMenu() throws Exception {
        run(false, "menu");
        // The peer is reset only while its JVM is alive, because a test may have destroyed it.
        if (child != null && child.isAlive()) run(true, "menu");
    }

    @Test
    public void a_hostAndJoinPlayAMatchToItsEndDartForDart() throws Exception {
        startChild();
        host("RIGHT DOWN RIGHT"); // 301, best of 3 legs
        assertEquals("Waiting for an opponent...", me("text"));
        run(true, JOIN, "wait 5000 3 47 13");
        assertEquals("Searching for a game...", peer("text"));
        // Discovery can be slow, so the host gets up to 60 s to reach the intro.
        run(false, "wait 60000 3 47 11"); // both show the intro
        run(true, "wait 10000 3 47 11");
        assertEquals("joiner plays the host's game, 301", "1", peer("st 24"));
        assertEquals("and the host's legs", "3", peer("st 23"));
        both("press FIRE", "wait 5000 3 47 8", "press FIRE"); // intro, "throw for the bull!"
        run(false, AIMING, "aim 0 0", "press FIRE"); // host: bull centre
        run(true, AIMING, "aim 30 0", "press FIRE"); // joiner: 30 pixels right of it
        both("wait 15000 3 47 6");
        // The bull distances are squared pixel distances. A dart 30 px right of the centre gives
        // 900.
        assertEquals("host's dart on both phones", "0 900", me("st 4") + " " + me("st 5"));
        assertEquals("joiner's dart on both phones", "900 0", peer("st 4") + " " + peer("st 5"));
        // Index 0 is each phone's own side, so the host sees itself as winner 0 and the joiner
        // sees it as 1.
        assertEquals("host throws first", "0 1", me("st 21") + " " + peer("st 21"));

        both("press FIRE"); // leg 1: a full turn each, darts where the aim circle takes them
        // The first three darts are the host's and the next three the joiner's, one full turn
        // each.
        for (int i = 0; i < 6; i++) run(i >= 3, AIMING, "press FIRE");
        run(false, AIMING);
        run(true, OTHERS_TURN);
        // Because sides are mirrored, the host's 57 58 must equal the joiner's 58 57.
        assertEquals("scores on both phones", me("st 57") + " " + me("st 58"), peer("st 58") + " " + peer("st 57"));
        // "301301" would mean both sides still stand at their starting score.
        assertTrue("darts scored", !(me("st 57") + me("st 58")).equals("301301"));
        finishLeg(false, "1 0"); // the host checks out
        run(true, AIMING); // leg 2: the joiner begins and wins
        run(false, OTHERS_TURN);
        finishLeg(true, "1 1");
        run(false, AIMING);
        run(true, OTHERS_TURN);
        finishLeg(false, "2 1"); // 2 of 3 legs: the host wins the match, both return to the main menu
        both("wait 10000 2");
    }

    @Test
    public void b_joinWithNobodyHostingFailsAndFireReturnsToTheMenu() throws Exception {
        run(false, JOIN, "wait 5000 3 47 13"); // this phone joins; the other one shows its main menu
        linkFailedThenMenu("wait 60000 3 47 14");
    }

    @Test
    public void c_whenOnePhoneQuitsTheOtherShowsTheLinkLost() throws Exception {
        connectToTheBull();
        run(true, "press RIGHT_SOFT", "wait 3000 3 47 18");
        assertEquals("Quit the match?", peer("text"));
        run(true, "press FIRE", "wait 5000 2"); // yes
        linkFailedThenMenu("wait 10000 3 47 17");
    }

    @Test
    public void d_whenOnePhoneIsSwitchedOffTheOtherShowsTheLinkLost() throws Exception {
        connectToTheBull();
        child.destroy(); // the joiner's JVM ends, as when its emulator window is closed
        assertTrue(child.waitFor(10, TimeUnit.SECONDS));
        linkFailedThenMenu("wait 10000 3 47 17");
    }

    /** Host and joiner connect, pass the intro and the bull message; the host aims, the joiner waits. */
    static void connectToTheBull() throws Exception {
        startChild();
        host("DOWN");
        run(true, JOIN);
        run(false, "wait 60000 3 47 11");
        run(true, "wait 10000 3 47 11");
        both("press FIRE", "wait 5000 3 47 8", "press FIRE");
        run(false, AIMING);
        run(true, OTHERS_TURN);
    }

    /** Main menu -> Multiplayer -> Next -> Host a game -> game and legs (the keys given) -> Start. */
    static void host(String gameKeys) throws Exception {
        run(false, "press DOWN DOWN FIRE", "wait 3000 28", "press LEFT_SOFT", "wait 3000 29", "press DOWN FIRE",
                "wait 3000 37", "press " + gameKeys + " DOWN FIRE", "wait 5000 3 47 12");
    }

    /** This phone: the message of a failed or lost link; fire returns to the main menu. */
    static void linkFailedThenMenu(String wait) throws Exception {
        run(false, wait);
        assertEquals("Connection failed.", me("text"));
        run(false, "press FIRE", "wait 5000 2");
    }

    /** Both sides 50 to go: the thrower hits the bull centre, wins the leg, alike on both phones; fire. */
    static void finishLeg(boolean joiner, String legsHostJoiner) throws Exception {
        // A score of 50 on both sides means one dart in the bull centre, worth 50, ends the leg.
        both("set 57 50 58 50");
        run(joiner, AIMING, "aim 0 0", "press FIRE");
        both("wait 15000 3 47 7");
        for (String name : new String[] {"throwPixelX", "throwPixelY", "throwValue", "throwMultiplier"}) {
            assertEquals(name + " replayed", me("ints " + name), peer("ints " + name));
        }
        assertEquals("leg winner", joiner ? "1 0" : "0 1", me("st 21") + " " + peer("st 21"));
        assertEquals("legs on the host", legsHostJoiner, me("st 19") + " " + me("st 20"));
        assertEquals("legs on the joiner", legsHostJoiner, peer("st 20") + " " + peer("st 19"));
        both("press FIRE");
    }

    /** Runs commands on the child (joiner) or this phone; each must answer ok. */
    static void run(boolean onChild, String... cmds) throws Exception {
        // Any reply other than "ok" fails the test, with the command as the message.
        for (String cmd : cmds) assertEquals(cmd, "ok", onChild ? peer(cmd) : me(cmd));
    }

    static void both(String... cmds) throws Exception {
        run(false, cmds);
        run(true, cmds);
    }

    static String me(String cmd) throws Exception { return exec(cmd); }

    static String peer(String cmd) throws Exception {
        toChild.println(cmd);
        // A timeout returns null and fails the test, as does an error line from the peer.
        String reply = fromChild.poll(90, TimeUnit.SECONDS);
        if (reply == null || reply.startsWith("error")) fail("peer: " + cmd + ": " + reply);
        return reply;
    }

    static Object game(String field) throws Exception {
        Object v = activeView();
        return v instanceof DartsGame ? field(v, field) : null;
    }

    static int st(int i) throws Exception {
        int[] s = (int[]) game("state");
        return s == null ? -1 : s[i];
    }

    /** menu | press KEY.. (names of GameHarness) | st I | ints FIELD | text (message shown) | set I V [I V..] | aim X Y (aim point, aim circle 0:
     *  the dart lands there) | wait MS VIEW [I V..] (waits for the view and state[I] == V). */
    static String exec(String line) throws Exception {
        final String[] a = line.trim().split(" ");
        // This leaves a match a failed test may have left open, answering the quit prompt or
        // passing a message.
        if (a[0].equals("menu")) { // to the main menu, from a match a failed test left: quit? yes, or past a message
            if (PharoApp.getCurrentView() == 3) press(RIGHT_SOFT);
            if (PharoApp.getCurrentView() == 3) press(FIRE);
            startToMainMenu();
        } else if (line.contains(";")) for (String cmd : line.split(";")) assertEquals(cmd, "ok", exec(cmd));
        else if (a[0].equals("press")) for (int i = 1; i < a.length; i++) press(GameHarness.class.getField(a[i]).getInt(null));
        else if (a[0].equals("st")) return "" + st(Integer.parseInt(a[1]));
        else if (a[0].equals("ints")) return Arrays.toString((int[]) game(a[1]));
        else if (a[0].equals("text")) return String.join(" ", (String[]) game("wrappedText"));
        else if (a[0].equals("set") || a[0].equals("aim")) {
            // Holding the app lock keeps the game update from seeing state that is only half
            // written.
            synchronized (field(PharoApp.instance, "lock")) {
                int[] s = (int[]) game("state");
                for (int i = 1; a[0].equals("set") && i < a.length; i += 2) s[Integer.parseInt(a[i])] = Integer.parseInt(a[i + 1]);
                if (a[0].equals("aim")) {
                    ((GameViewport) game("aimer")).aimX = Integer.parseInt(a[1]);
                    ((GameViewport) game("aimer")).aimY = Integer.parseInt(a[2]);
                    // Setting the aim circle to 0 makes the dart land exactly on the aim point.
                    s[65] = s[66] = s[67] = 0;
                }
            }
        } else if (a[0].equals("wait")) {
            waitFor(() -> {
                synchronized (field(PharoApp.instance, "lock")) { // between two updates: states are consistent
                    // The wait holds only in the expected view, while not busy, and with every
                    // listed state pair matching.
                    boolean at = PharoApp.getCurrentView() == Integer.parseInt(a[2]) && !busy();
                    for (int i = 3; at && i < a.length; i += 2) at = st(Integer.parseInt(a[i])) == Integer.parseInt(a[i + 1]);
                    return at;
                }
            }, Long.parseLong(a[1]));
        } else throw new IllegalArgumentException(line);
        return "ok";
    }

    /** The peer phone: starts the game to its main menu, then runs the commands read from stdin. */
    public static void main(String[] args) throws Exception {
        startToMainMenu();
        System.out.println("PEER ok");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                // Replies carry the "PEER " prefix so the pump can tell them apart from other
                // output of the child.
                System.out.println("PEER " + exec(line));
            } catch (Throwable e) {
                // Failures are sent back as an error line instead of ending the loop, so the
                // parent's peer() fails with the view and state.
                System.out.println("PEER error " + e + " (view " + PharoApp.getCurrentView() + ", state " + st(47) + ")");
            }
        }
        // The child exits when its stdin closes.
        System.exit(0);
    }

    static void startChild() throws Exception {
        // A running child is reused across tests.
        if (child != null && child.isAlive()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child uses the emulated stack and the registry port of this JVM's emulator.
        child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dbluecove.stack=emulator",
                "-Dbluecove.emu.rmiRegistryPort=" + port, "BluetoothGameTest").redirectErrorStream(true).start();
        toChild = new PrintStream(child.getOutputStream(), true);
        final BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    // Output without the prefix is printed only when bt.peer.log is set.
                    if (line.startsWith("PEER ")) fromChild.add(line.substring(5));
                    else if (System.getProperty("bt.peer.log") != null) System.out.println("[peer] " + line);
                }
            } catch (IOException e) {
            }
        });
        // As a daemon thread, the pump does not keep the test JVM alive.
        pump.setDaemon(true);
        pump.start();
        // Waits for the "PEER ok" that main prints once the peer reaches its main menu.
        assertEquals("peer started", "ok", fromChild.poll(60, TimeUnit.SECONDS));
    }
}
