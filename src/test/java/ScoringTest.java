import app.common.PharoApp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The scoring rules, in a running match: the board's rings and sectors, the checkout advice, 501, clock, cricket. */
public class ScoringTest extends MatchHarness {
    /** The board's numbers counter-clockwise from the right, as on a regulation board. */
    static final int[] BOARD = {6, 13, 4, 18, 1, 20, 5, 12, 9, 14, 11, 8, 16, 7, 19, 3, 17, 2, 15, 10};
    /** Starts a quick game and plays the throw for the bull, which the player wins with a dart in the bull's eye. */
    static void startAndWinBull(int type) throws Exception {
        startQuickGame(type);
        fireAtAim(0);
        waitAim(0);
        assertEquals("game", type, st(25));
    }

    /** Score and ring (0 single, 1 double, 2 treble) of a dart at board point x, y, by DartsGame.throwDart. */
    static int[] hit(int x, int y) throws Exception {
        DartsGame g = game();
        GameViewport a = aimer();
        // throwCount is set to 0 before and after each probe, so probes never add up to a turn.
        a.aimX = 0;
        a.aimY = 0;
        java.lang.reflect.Field count = DartsGame.class.getDeclaredField("throwCount");
        count.setAccessible(true);
        count.setInt(g, 0);
        call(g, "throwDart", new Class<?>[] {int.class, int.class}, x, y);
        count.setInt(g, 0);
        return new int[] {a.hitValue, a.hitRing};
    }

    @Test
    public void boardPointsScoreByRingAndSector() throws Exception {
        startAndWinBull(0);
        // a regulation board, its double's wire (170 mm) at 80 px: bull 6.35, outer bull 15.9, treble 99-107, double 162-170 mm
        long[] wire = new long[6];
        double[] mm = {6.35, 15.9, 99, 107, 162, 170};
        // Squared pixel radii, so distances are compared without a square root. Examples: 170 mm
        // -> 80 px -> 6400; 99 mm -> 46.6 -> 47 -> 2209; 6.35 mm -> 3 -> 9.
        for (int i = 0; i < 6; i++) wire[i] = Math.round(mm[i] * 80 / 170) * Math.round(mm[i] * 80 / 170);
        // The whole sweep runs under the lock, so the game thread neither plays nor moves the aim
        // in between. The aim is saved here and restored at the end.
        synchronized (lock()) {
            GameViewport a = aimer();
            int vx = a.aimX, vy = a.aimY;
            for (int slot = 0; slot < 20; slot++) {
                // The centre and 6 degrees to each side, all inside the sector's ±9 degrees.
                for (int turn = -6; turn <= 6; turn += 6) {
                    double angle = Math.toRadians(slot * 18 + turn);
                    // Up to 85 px, past the double's wire at 80, so misses are checked to score 0.
                    for (int r = 0; r <= 85; r++) {
                        int x = (int) Math.round(r * Math.cos(angle)), y = (int) Math.round(r * Math.sin(angle)), d = x * x + y * y;
                        if (d == wire[2] || d == wire[3] || d == wire[4] || d == wire[5]) continue; // on a wire: may bounce out
                        // atan2 gives -180..180. Adding 360 makes it positive, and adding 9 moves
                        // 0 to the 6's lower wire. Example: 90 -> 99, 99 / 18 = 5 -> BOARD[5] =
                        // 20.
                        double at = (Math.toDegrees(Math.atan2(y, x)) + 369) % 360; // 0 at the 6's lower wire
                        // Points within half a degree of a sector wire are skipped, except in the
                        // bull.
                        if (d > wire[1] && Math.abs(at % 18 - 9) > 8.5) continue; // on a sector's wire
                        int score = d <= wire[1] ? 25 : d <= wire[5] ? BOARD[(int) (at / 18)] : 0;
                        // The inner bull counts as a double (ring 1), so it scores 25 x 2 = 50.
                        int ring = d <= wire[0] || d >= wire[4] && d <= wire[5] ? 1 : d >= wire[2] && d <= wire[3] ? 2 : 0;
                        int[] got = hit(x, y);
                        assertEquals("score at " + x + "," + y, score, got[0]);
                        assertEquals("ring at " + x + "," + y, ring, got[1]);
                    }
                }
            }
            // the aim arrows place each slot and zone in the middle of its field
            for (int slot = 0; slot <= 20; slot++) {
                for (int zone = 2; zone <= 5; zone++) {
                    a.setSlot(slot, zone);
                    double angle = Math.toDegrees(Math.atan2(a.aimY, a.aimX)), off = (angle - slot * 18 + 720 + 180) % 360 - 180;
                    assertTrue("slot " + slot + " lies at " + angle + " degrees", Math.abs(off) < 2);
                    int[] got = hit(a.aimX, a.aimY);
                    assertEquals("slot " + slot + " zone " + zone, BOARD[slot % 20], got[0]);
                    assertEquals("slot " + slot + " zone " + zone, zone == 5 ? 1 : zone == 3 ? 2 : 0, got[1]);
                }
            }
            a.setSlot(0, 0);
            assertEquals("the bull's aim", 50, hit(a.aimX, a.aimY)[0] * (a.hitRing + 1));
            a.aimX = vx;
            a.aimY = vy;
        }
    }

    @Test
    public void checkoutAdviceLeavesAFinish() throws Exception {
        startAndWinBull(0);
        synchronized (lock()) {
            DartsGame g = game();
            GameViewport a = aimer();
            int own = st(57);
            // At 1 left, the advice is the single 1, since a leg ends on exactly zero with no
            // double needed. Even scores up to 40, and 50, are advised as a double. Other scores
            // must leave such a finish, e.g. 57 with S17 leaves 40.
            for (int left = 1; left <= 120; left++) {
                state()[57] = left;
                // After the score is written, this call is what moves the aim to the new advice.
                call(g, "setSubPhase", new Class<?>[] {int.class}, 0);
                int dart = a.getAimedValue() * (a.getAimedRing() == 2 ? 3 : a.getAimedRing() == 1 ? 2 : 1);
                int rest = left - dart;
                String what = left + " advised " + a.getAimedValue() + "x" + (a.getAimedRing() + 1) + " of slot " + a.slot;
                if (left > 97) assertEquals(what, 60, dart);
                else if (left == 1) assertEquals(what, 0, rest);
                else if (left == 50 || left <= 40 && left % 2 == 0) assertTrue(what, rest == 0 && (a.getAimedRing() == 1));
                else assertTrue(what, rest > 1 && (rest <= 40 && rest % 2 == 0 || rest == 50));
                // The advised aim must also hit its own number and ring.
                int[] there = hit(a.aimX, a.aimY);
                assertEquals(what + ": the aim's number", a.getAimedValue(), there[0]);
                assertEquals(what + ": the aim's ring", a.getAimedRing(), there[1]);
            }
            // The real score is restored and the advice recomputed, so play goes on from the
            // match's own state.
            state()[57] = own;
            call(g, "setSubPhase", new Class<?>[] {int.class}, 0);
        }
    }

    @Test
    public void x01SubtractsTrebleDoubleSingleBustsBelowZeroAndEndsOnZero() throws Exception {
        startAndWinBull(0);
        set(57, 70);
        // Slot 5 zone 3: 70 - 60 = 10.
        throwAtSlot(5, 3); // T20
        assertEquals("70 - T20", "10", text(0));
        throwAtSlot(5, 5); // D20: 40 > 10 left, a bust
        waitAim(0);
        // The bust puts back the score from the start of the turn.
        assertEquals("a bust leaves the score", 70, st(57));
        set(57, 70);
        throwAtSlot(5, 5); // D20
        assertEquals("70 - D20", "30", text(0));
        // BOARD[19] is the 10.
        throwAtSlot(19, 4); // S10
        assertEquals("30 - S10", "20", text(0));
        throwAtSlot(5, 2); // S20: exactly zero, no double needed
        waitFor(new Condition() { public boolean holds() throws Exception { return st(47) == 7; } });
        assertEquals("legs won", 1, st(19));
        assertEquals("score", 0, st(57));
        press(FIRE);
        waitView(RESULT, 5000);
        assertEquals("1", setting("match.result"));
    }

    @Test
    public void clockGoesOneToTwentyThenBullTreblesAndDoublesSkip() throws Exception {
        startAndWinBull(2);
        // State 57 counts targets done: 0 -> the 1, 19 -> the 20, 20 -> the bull.
        synchronized (lock()) { // the aim goes round the clock: 1 .. 20, then the bull
            for (int done = 20; done >= 0; done--) {
                state()[57] = done;
                call(game(), "setSubPhase", new Class<?>[] {int.class}, 0);
                assertEquals("aim after " + done, done == 20 ? 25 : done + 1, aimer().getAimedValue());
            }
        }
        assertEquals("first target", 0, st(57));
        assertEquals("the aim shows the 1", 1, aimer().getAimedValue());
        // BOARD[4] is the 1. Its treble moves on three, 0 -> 3, so the target is the 4.
        throwAtSlot(4, 3); // T1: three on
        assertEquals("after T1 the 4 is next", 3, st(57));
        assertEquals("the aim shows the 4", 4, aimer().getAimedValue());
        throwAtSlot(5, 3); // T20 is not the target
        assertEquals(3, st(57));
        // BOARD[2] is the 4. Its double moves on two, 3 -> 5, so the target is the 6.
        throwAtSlot(2, 5); // D4: two on
        waitAim(0);
        assertEquals("after D4 the 6 is next", 5, st(57));
        assertEquals("the aim shows the 6", 6, aimer().getAimedValue());
        set(57, 18);
        // BOARD[14] is the 19. Three on from 18 would reach 21, but the count stops at 20.
        throwAtSlot(14, 3); // T19 at target 19: up to the 20, not past it
        assertEquals(20, st(57));
        throwAtSlot(5, 3); // the 20 is done: the bull is the target now
        assertEquals(20, st(57));
        throwAtSlot(0, 0); // bull
        waitFor(new Condition() { public boolean holds() throws Exception { return st(47) == 7; } });
        assertEquals("1", setting("match.result"));
    }

    @Test
    public void cricketMarksCloseThenScoreAndClosingAllLevelWins() throws Exception {
        startAndWinBull(3);
        int[] numbers = {20, 19, 18, 17, 16, 15, 25};
        // Marks start at -3 x the number. Each mark adds the number, and values above 0 are
        // points. Player: 26..32, computer: 33..39.
        synchronized (lock()) { // three marks to close each number; the aim goes to the first one open, the bull before the 15
            int[] s = state(), start = s.clone();
            for (int i = 0; i < 7; i++) {
                assertEquals("marks to close " + numbers[i], -3 * numbers[i], s[26 + i]);
                // At i = 5 the bull is closed as well; otherwise the aim would go to the bull
                // before the 15.
                for (int j = 0; j < 7; j++) s[26 + j] = s[33 + j] = j < i || i == 5 && j == 6 ? 0 : -3 * numbers[j];
                call(game(), "setSubPhase", new Class<?>[] {int.class}, 0);
                assertEquals("aim with " + i + " closed", numbers[i], aimer().getAimedValue());
                System.arraycopy(start, 0, s, 0, s.length);
            }
            call(game(), "setSubPhase", new Class<?>[] {int.class}, 0);
        }
        assertEquals("aim at the 20", 20, aimer().getAimedValue());
        throwAtSlot(5, 2); // S20: one mark
        // -60 + 20 = -40.
        assertEquals(-40, st(26));
        throwAtSlot(5, 3); // T20: closed, one treble mark over scores 20 while the computer has the 20 open
        // -40 + 60 = 20, one mark over.
        assertEquals(20, st(26));
        assertEquals("20", text(0));
        throwAtSlot(3, 5); // D18: two marks
        waitAim(0);
        // BOARD[3] is the 18: -54 + 36 = -18.
        assertEquals(-18, st(28));
        // the computer has closed all, the player all but the 19, no points: the aim goes to the 19, marks over do not score
        set(26, 0, 27, -19, 28, 0, 29, 0, 30, 0, 31, 0, 32, 0, 33, 0, 34, 0, 35, 0, 36, 0, 37, 0, 38, 0, 39, 0);
        synchronized (lock()) { call(game(), "setSubPhase", new Class<?>[] {int.class}, 0); }
        assertEquals("aim at the 19", 19, aimer().getAimedValue());
        throwAtSlot(14, 3); // T19: closes the 19, no points since the computer has it closed
        waitFor(new Condition() { public boolean holds() throws Exception { return st(47) == 7; } });
        assertEquals("closing all level on points wins (else nobody could ever score again)", 0, st(21));
        // The T19 lands on -19, yet the value stops at 0 because the computer has the 19 closed.
        assertEquals(0, st(27));
        assertEquals("1", setting("match.result"));
    }
}
