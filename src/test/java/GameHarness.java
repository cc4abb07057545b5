import app.common.PharoApp;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts MIDletEntry once per JVM in headless MicroEmulator (Surefire forks a JVM per test class)
 * and drives it with key presses, as a player does.
 */
public abstract class GameHarness {
    /**
     * The soft keys are negative codes; the other keys are keypad character codes.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53,
            POUND = 35;

    /**
     * This flag limits the emulator to one launch per JVM. CareerRestartTest sets it by reflection
     * when it launches the emulator itself.
     */
    private static boolean started;

    /** Starts the game and waits for its first screen. */
    protected static void startGame() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MIDletEntry"});
        }
        // The first screen counts as ready once sys.lang is set and no transition or redraw is
        // pending.
        waitFor(new Condition() { public boolean holds() { return PharoApp.getSetting("sys.lang") != null && !busy(); } });
    }

    /** Starts the game and answers the start screens: English, sound off: ends in the main menu. */
    protected static void startToMainMenu() throws Exception {
        // Lets a later test reuse the running game when it already shows the main menu.
        if (started && PharoApp.getCurrentView() == 2) return;
        startGame();
        waitView(1);
        press(FIRE);
        waitView(40, 5000);
        press(DOWN);
        press(FIRE);
        waitView(2);
    }

    static boolean busy() {
        return PharoApp.isTransitioning() || PharoApp.needsRedrawFlag();
    }

    /** Presses and releases a key once the game takes keys again. */
    protected static void press(final int code) throws Exception {
        // Waits until the game is idle, then sends press and release apart, with pauses, so the
        // game sees both events.
        waitFor(new Condition() { public boolean holds() { return !busy(); } });
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(120);
    }

    protected static void press(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) press(code);
    }

    protected static void waitView(int view) throws Exception {
        waitView(view, 3000);
    }

    protected static void waitView(final int view, long ms) throws Exception {
        // Waits for the view and an idle engine, lets it settle for 150 ms, then checks the view
        // again.
        waitFor(new Condition() { public boolean holds() { return PharoApp.getCurrentView() == view && !busy(); } }, ms);
        Thread.sleep(150);
        assertEquals("current view", view, PharoApp.getCurrentView());
    }

    /** Reads a field of the game's own objects, for what the screen alone shows. */
    protected static Object field(Object target, String name) throws Exception {
        // Accepts a Class to read a static field. getDeclaredField sees only a class's own fields,
        // so the search walks up the superclasses and rethrows past the top.
        Class c = target instanceof Class ? (Class) target : target.getClass();
        while (true) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) throw e;
            }
        }
    }

    /** The view object the engine shows now. */
    protected static Object activeView() throws Exception {
        return field(PharoApp.instance, "activeView");
    }

    protected static String setting(String key) {
        return PharoApp.getSetting(key);
    }

    protected static boolean hasRecordStore(String name) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when there are no stores.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) return true;
        }
        return false;
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static void waitFor(Condition c) throws Exception {
        waitFor(c, 5000);
    }

    protected static void waitFor(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            // The failure message names the view shown at the time.
            if (System.currentTimeMillis() > end) fail("timed out waiting; view " + PharoApp.getCurrentView());
            Thread.sleep(20);
        }
    }
}
