import app.common.PharoApp;

import java.lang.reflect.Method;

import org.junit.Before;

import static org.junit.Assert.assertEquals;

/**
 * Drives a match (view 3) as a player does and looks into the running DartsGame: its state array
 * (47 = screen state, 46 = aiming phase, 18 = thrower, 25 = game, 57/58 = the two sides' scores) and its aim.
 */
public abstract class MatchHarness extends GameHarness {
    static final int MAIN = 2, OPPONENTS = 4, QUICK_GAME = 5, MATCH = 3, IN_GAME_MENU = 20, RESULT = 16;
    /**
     * Static so it outlives the new instance JUnit makes for each test. Only the first test in
     * this JVM starts the game. Later tests reuse the running one.
     */
    private static boolean begun;

    /** Each test begins in the main menu: the first starts the game, the others leave what the last one left. */
    @Before
    public void toMainMenu() throws Exception {
        // A match or result view left by the previous test is closed first, so every test still
        // begins in the main menu.
        if (!begun) {
            begun = true;
            startToMainMenu();
        } else if (PharoApp.getCurrentView() == MATCH) {
            quitMatch();
        } else if (PharoApp.getCurrentView() == RESULT) {
            press(LEFT_SOFT);
        }
        waitView(MAIN, 5000);
    }

    static Object lock() throws Exception {
        return field(PharoApp.instance, "lock");
    }

    static DartsGame game() throws Exception {
        Object v = activeView();
        // Null outside a match, so st() can give -1 and pollers keep waiting instead of throwing.
        return v instanceof DartsGame ? (DartsGame) v : null;
    }

    /**
     * Writers hold lock(), as set() does, so the game thread never reads half of a set of changes.
     */
    static int[] state() throws Exception {
        return (int[]) field(game(), "state");
    }

    static int st(int i) throws Exception {
        DartsGame g = game();
        return g == null ? -1 : ((int[]) field(g, "state"))[i];
    }

    static GameViewport aimer() throws Exception {
        return (GameViewport) field(game(), "aimer");
    }

    static String text(int i) throws Exception {
        return ((String[]) field(game(), "texts"))[i];
    }

    static Object call(Object o, String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod finds only methods declared on the object's own class. The types must
        // match exactly, e.g. int.class for an int parameter.
        Method m = o.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(o, args);
    }

    static final java.util.List<String> GAMES = java.util.Arrays.asList("501", "301", "clock", "cricket"),
            LEGS = java.util.Arrays.asList("1", "3", "5");

    /** On a choice button: presses right until the setting shows the wanted value (the button goes round). */
    static void choose(String key, java.util.List<String> values, int wanted) throws Exception {
        // The current value must be in the list. Example with GAMES: from "301" (1) to "cricket"
        // (3) takes (3 - 1 + 4) % 4 = 2 presses. From "301" to "501" (0) takes 3, going round.
        press(RIGHT, (wanted - values.indexOf(setting(key)) + values.size()) % values.size());
        assertEquals(key, values.get(wanted), setting(key));
    }

    /** Main menu -> quick game -> first opponent -> game (0 501, 1 301, 2 clock, 3 cricket), legs (1, 3, 5) -> Start. */
    static void startQuickGame(int type, int legs) throws Exception {
        waitView(MAIN);
        press(DOWN);
        press(FIRE);
        waitView(OPPONENTS);
        press(FIRE);
        waitView(QUICK_GAME);
        choose("qg.type", GAMES, type);
        press(DOWN);
        // Only 1, 3 or 5 legs work. Any other number gives index -1, and the check's get throws.
        choose("qg.length", LEGS, LEGS.indexOf("" + legs));
        press(DOWN);
        press(FIRE);
        waitView(MATCH, 5000);
    }

    static void startQuickGame(int type) throws Exception {
        startQuickGame(type, 1);
    }

    /** Waits for a human side's aim (screen 1, phase 0), answering the message screens (intro, bull, pass the phone) with fire. */
    static void waitAim(int side) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // busy() must be false too, so the press reaches a game that is ready for it.
        while (!(st(47) == 1 && st(46) == 0 && st(18) == side && !busy())) {
            int s = st(47);
            // Only these message screens are answered. Any other screen just waits until the 30 s
            // deadline fails the test.
            if (s == 6 || s == 8 || s == 10 || s == 11) press(FIRE);
            if (System.currentTimeMillis() > end) org.junit.Assert.fail("no aim; state " + s + " view " + PharoApp.getCurrentView());
            Thread.sleep(20);
        }
    }

    /** Fires a side's next dart at its aim with an aim circle of radius 0, so it lands exactly there; returns once it has scored. */
    static void fireAtAim(int side) throws Exception {
        waitAim(side);
        set(65, 0, 66, 0, 67, 0);
        press(FIRE);
        // Two waits are needed: first until the throw has begun, then until it has ended. One wait
        // could pass on the phase 0 from before the press.
        waitFor(new Condition() { public boolean holds() throws Exception { return st(47) != 1 || st(46) == 1 || st(46) == 4; } });
        waitFor(new Condition() { public boolean holds() throws Exception { return st(47) != 1 && st(47) != 16 || st(46) == 0 || st(46) == 5; } });
    }

    /** Throws the player's next dart exactly at a board point (pixels from the centre, y up). */
    static void throwAt(int x, int y) throws Exception {
        waitAim(0);
        // Both coordinates change under the game's lock, so the game never reads a half-moved aim.
        synchronized (lock()) {
            aimer().aimX = x;
            aimer().aimY = y;
        }
        fireAtAim(0);
    }

    /** Throws at a slot and zone (0 bull, 2 inner single, 3 treble, 4 outer single, 5 double) as the aim arrows place it. */
    static void throwAtSlot(int slot, int zone) throws Exception {
        waitAim(0);
        synchronized (lock()) {
            aimer().setSlot(slot, zone);
        }
        fireAtAim(0);
    }

    /** Sets state values while the game is held. */
    static void set(int... indexValue) throws Exception {
        synchronized (lock()) {
            int[] s = state();
            // Arguments are index, value pairs. An odd count throws at the last index.
            for (int i = 0; i < indexValue.length; i += 2) s[indexValue[i]] = indexValue[i + 1];
        }
    }

    /** Leaves a match through the in-game menu: Quit -> main menu. */
    static void quitMatch() throws Exception {
        press(RIGHT_SOFT);
        waitView(IN_GAME_MENU);
        // Quit is the second item of the in-game menu.
        press(DOWN);
        press(FIRE);
        waitView(MAIN);
    }
}
