/*
 * Runs a darts match screen as a state machine: update() advances the screen state kept in
 * state[47], and the current throw's sub-phase in state[46], once per frame. render() draws
 * whatever that state shows, and keyPressed() only raises flags in switches for update() to act on
 * and clear. A match opens with a one-dart throw for the start, then plays legs of 501, 301, clock
 * or cricket against the computer, a second local player or a linked device, whose darts arrive as
 * messages and replay through the same flight and scoring path. Nearly all match data sits in the
 * shared int, boolean, String and track arrays at fixed slot numbers, so setPaused() can write
 * them to a record store and the resume state can read them back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.common.PharoApp;
import app.common.BitmapFont;
import app.common.Renderable;
import app.util.AppUtil;
import app.util.LinkSession;
import app.xml.XmlNode;
import app.lookup.LookupTables;

/**
 * Darts match screen: aiming and throwing, scoring for 501, 301, clock and cricket,
 * link play between two devices and saving / resuming a match.
 */
public final class DartsGame
    implements Renderable, LookupTables, BoardTables
{
    // ====== GAME STATE ARRAYS ======

    /** Match state values, indexed by slot (scores, phases, positions, counters). */
    private int[] state;

    /** Boolean flags: key presses, view options and throw results. */
    private boolean[] switches;

    /** Display texts: scores, player names and saved soft key labels. */
    private String[] texts;

    /** Step values of the helper timers. */
    private int[] animStep;

    /** Timestamps of the helper timers. */
    private long[] animTime;

    /** Timestamps for the timed phases of the match. */
    private long[] timers;

    /** Animated value tracks; index 6 of each track holds its current value. */
    private int[][] tracks;

    // ====== UI ELEMENTS ======

    /** Word-wrapped text lines for message display. */
    private String[] wrappedText;

    /** The dartboard view. */
    private GameViewport aimer;

    /** Layout values for the player portraits and the split view. */
    private int[] layout;

    /** Localised label strings. */
    private String[] labels;

    private boolean loaded = false;

    /** Font for rendering text on screen. */
    private BitmapFont font;

    /** Multiplayer link session, null when not connected. */
    private LinkSession link = null;

    /** When set, the opponent is shown as a portrait instead of the split view. */
    private boolean compact;

    // ====== RESOURCES ======

    /** Loaded images; the whole set is cleared whenever a new set is loaded. */
    public static Image[] images;

    /** Random number generator for the computer's throws and edge hits. */
    public static Random random;

    // ====== LOAD STATUS ======

    /** Number of frames rendered. */
    private static int frameCount = 0;

    /** Status string built during loadImages() showing which images loaded (upper case = ok, lower case = failed). */
    private static String imageStatus = "?";

    /** Status string showing which split-screen images loaded. */
    private String splitStatus = "?";

    // ====== DART DRAW ======

    /** Horizontal and vertical offsets of the three dart sprites. */
    private int[] dartX, dartY;

    /** Timer timestamp of the dart flight animation. */
    private long[] dartTime = {0};

    /** Timer step of the dart flight animation. */
    private int[] dartFrame = {0};

    /** Slot of the dart currently in flight, -1 when none. */
    public int dartIndex = -1;

    /** Landing position of the dart in flight. */
    private int throwX, throwY;

    /**
     * Allocates the state arrays and seeds the random generator.
     */
    public DartsGame()
    {
        // The array sizes fix the slot ranges used everywhere else: state slots run up to 94,
        // images up to index 21, and each of the seven tracks holds seven ints with its current
        // value at index 6. loadResume replaces state, switches and texts with arrays of whatever
        // length was saved.
        state               = new int[95];
        layout          = new int[20];
        timers                = new long[5];
        switches               = new boolean[12];
        labels               = new String[20];
        texts               = new String[12];
        images              = new Image[22];
        animStep          = new int[4];
        animTime          = new long[4];
        tracks                = new int[7][];
        for (int i = 0; i < 7; i++) tracks[i] = new int[7];
        // texts and images start empty. Most drawing code checks images for null before use, and
        // the 501/301 scoreboard skips null score texts.
        for (int i = 0; i < 12; i++) texts[i] = null;
        for (int i = 0; i < 22; i++) images[i] = null;
        loaded = false;

        // Slot 8 asks for the compact layout, a portrait instead of the split view. State 4 clears
        // it again, and only cricket or a multiplayer mode sets it before loadImages copies it
        // into compact.
        switches[8] = true;

        // The generator is static, so every new instance replaces the one all instances share. It
        // is seeded from the clock so computer throws and wire bounces differ from run to run.
        random = new Random();
        DartsGame.random.setSeed(System.currentTimeMillis());
    }

    /** Darts per turn (1 when throwing for the start, 3 otherwise). */
    private int maxThrows;
    /** Darts thrown in the current turn. */
    private int throwCount;
    /** Segment value of each dart this turn, -1 when reset. */
    private int[] throwValue;
    /** Ring of each dart this turn: 0=single, 1=double, 2=treble. */
    private int[] throwMultiplier;
    /** Board coordinates of each dart this turn. */
    private int[] throwPixelX;
    /**
     * Y board coordinates, index-aligned with throwPixelX. Like the other per-dart arrays, it is
     * resized to maxThrows whenever state 0 starts a leg.
     */
    private int[] throwPixelY;
    /** Points scored in the current turn. */
    private int turnTotal;

    /**
     * Sets up the intro (mode 0) or result (mode 1) screen: the crowd and portrait tracks, plus
     * the top and bottom banner texts. A banner wider than the screen scrolls from the right edge
     * until it is fully off the left; a shorter one sits still at the centre. state[8] and
     * state[9] hold -1 for scrolling and 0 for centred, and render passes that to drawText as its
     * centring flag.
     */
    private void layoutScreen(int mode) {
        this.state[7] = mode;
        this.state[12] = PharoApp.screenWidth / 2;
        // The banner text y centres one font cell inside the images[6] bar, which is drawn at y 0
        // for the top banner and y 138 for the bottom one. The shift binds after the subtraction,
        // so this is (barHeight - cellHeight) / 2.
        this.state[10] = images[6].getHeight() - this.font.cellHeight >> 1;
        this.state[11] = 138 + (images[6].getHeight() - this.font.cellHeight >> 1);
        // Track 5 picks the crowd image, since render adds its value to 4, and track 0 holds the
        // crowd strip's x. Both share the step and time arrays, through timer slots 3 and 0.
        AppUtil.initAnimated(this.tracks[5], 3, this.animStep, this.animTime, 0, 1, 1000, 1, true, false);
        AppUtil.initAnimated(this.tracks[0], 0, this.animStep, this.animTime, -100, -50, 50, 1, true, true);
        switch(mode) {
        case 0: {
            this.texts[10] = this.texts[6];
            boolean scrollTop = this.texts[10].length() * this.font.cellWidth > PharoApp.screenWidth;
            // Example: a 30-character name with 6-pixel cells is 180 pixels wide. On a 176-pixel
            // screen it scrolls from x 176 to x -180, while a shorter name stays at x 88.
            AppUtil.initAnimated(this.tracks[3], 2, this.animStep, this.animTime, scrollTop ? PharoApp.screenWidth : PharoApp.screenWidth >> 1, scrollTop ? -this.texts[10].length() * this.font.cellWidth : PharoApp.screenWidth >> 1, 50, scrollTop ? 1 : 0, scrollTop, false);
            this.state[8] = scrollTop ? -1 : 0;
            this.texts[11] = this.texts[7];
            boolean scrollBottom = this.texts[11].length() * this.font.cellWidth > PharoApp.screenWidth;
            AppUtil.initRange(this.tracks[4], scrollBottom ? PharoApp.screenWidth : PharoApp.screenWidth >> 1, scrollBottom ? -this.texts[11].length() * this.font.cellWidth : PharoApp.screenWidth >> 1, scrollBottom ? 1 : 0, scrollBottom, false);
            this.state[9] = scrollBottom ? -1 : 0;
            // Portrait 1 slides from x 176 to x 10 on timer 1. Track 2 (portrait 2, -49 to 117)
            // has no timer of its own: tickTracks steps it each time track 1 ticks. render shows
            // the vs image only once track 1 is at 10 and track 2 at 117.
            AppUtil.initAnimated(this.tracks[1], 1, this.animStep, this.animTime, 176, 10, 50, 20, false, false);
            AppUtil.initRange(this.tracks[2], -49, 117, 20, false, false);
            break;
        }
        case 1:
            // Clock and cricket results put labels[13] after the winner's name, while 501 and 301
            // use labels[12]. state[21] holds the winner's index, so texts[6 + state[21]] is the
            // winner's full, uncut name.
            if(this.state[25] != 0 && this.state[25] != 1) {
                this.texts[11] = this.texts[6 + this.state[21]] + " " + this.labels[13];
            } else {
                this.texts[11] = this.texts[6 + this.state[21]] + " " + this.labels[12];
            }

            if(this.texts[11].length() * this.font.cellWidth > PharoApp.screenWidth) {
                AppUtil.initRange(this.tracks[4], PharoApp.screenWidth, -this.texts[11].length() * this.font.cellWidth, 1, true, false);
                this.state[9] = -1;
            } else {
                AppUtil.initRange(this.tracks[4], PharoApp.screenWidth >> 1, PharoApp.screenWidth >> 1, 0, false, false);
                this.state[9] = 0;
            }

            // The result screen shows only the winner's portrait, chosen by state[21], sliding
            // from x -49 to 64 on timer 1.
            AppUtil.initAnimated(this.tracks[1], 1, this.animStep, this.animTime, -49, 64, 50, 20, false, false);
            break;
        default:
            break;
        }

        // Both banner tracks are set to the screen centre after their ranges are initialised, so a
        // scrolling banner begins from the middle of the screen.
        this.tracks[3][6] = PharoApp.screenWidth >> 1;
        this.tracks[4][6] = PharoApp.screenWidth >> 1;
    }

    /**
     * Steps the intro and result animations each frame while states 7 and 11 wait for a key.
     * Tracks 2 and 4 advance only when their paired timer-driven tracks (1 and 3) report a tick.
     */
    private void tickTracks() {
        AppUtil.tickAnimation(this.tracks[5], 3, this.animStep, this.animTime);
        AppUtil.tickAnimation(this.tracks[0], 0, this.animStep, this.animTime);
        if(AppUtil.tickAnimation(this.tracks[1], 1, this.animStep, this.animTime)) {
            AppUtil.advance(this.tracks[2]);
        }

        if(AppUtil.tickAnimation(this.tracks[3], 2, this.animStep, this.animTime)) {
            AppUtil.advance(this.tracks[4]);
        }

    }

    /**
     * Maps a game type string onto state[24]: 0 for 501, 1 for 301, 2 for clock, 3 for cricket.
     * null returns at once and an unmatched string leaves the previous value. Cricket also sets
     * switches[8], so the next loadImages uses the compact portrait view.
     */
    private void applyGameType(String type) {
        if(type == null) {
            return;
        }

        if(type.compareTo("501") == 0) {
            this.state[24] = 0;
        } else if(type.compareTo("301") == 0) {
            this.state[24] = 1;
        } else if(type.compareTo("clock") == 0) {
            this.state[24] = 2;
        } else if(type.compareTo("cricket") == 0) {
            this.state[24] = 3;
            this.switches[8] = true;
        }

    }

    /**
     * Fallback match used for a career resume and for command 4: against the computer (state[16]
     * 0), 501, saved in slot 3. The slot is also written to the match.save.mode setting.
     */
    private void setDefaultMatch() {
        this.state[16] = 0;
        this.state[24] = 0;
        this.state[15] = 3;
        PharoApp.putSetting("match.save.mode", "" + this.state[15], true);
    }

    /**
     * Switches the screen state and sets the soft key labels it needs. The fire and right-soft
     * flags are cleared first so a press made in the old state cannot trigger the new one.
     * state[47] is written last because case 18 must first save the state it came from.
     */
    private void enterState(int newState) {
        this.switches[4] = false;
        this.switches[5] = false;
        switch(newState) {
        // States 0, 3, 4 and 5 fall through into one another; each blanks the left label, and the
        // break comes in case 5.
        case 0:
            PharoApp.setLeftLabel("");
            // falls through
        case 3:
            PharoApp.setLeftLabel("");
            // falls through
        case 4:
            PharoApp.setLeftLabel("");
            // falls through
        case 5:
            PharoApp.setLeftLabel("");
            break;
        case 1:
            PharoApp.setLeftLabel("");
            // Re-centres the board view on the current aim point and restarts the throw at
            // sub-phase 0.
            this.aimer.setOffset(this.aimer.aimX, this.aimer.aimY);
            this.setSubPhase(0);
            break;
        case 2:
            PharoApp.setLeftLabel("");
            // The finished turn's total becomes the popup text during state 2's one-second pause.
            this.texts[2] = "" + this.turnTotal;
            break;
        case 6:
        case 7:
        case 8:
        case 10:
        case 11:
            PharoApp.setLeftLabel(this.labels[1]);
            break;
        case 12:
        case 15:
            PharoApp.setLeftLabel("");
            this.wrapMessage(this.labels[10]);
            break;
        case 13:
            PharoApp.setLeftLabel("");
            this.wrapMessage(this.labels[8]);
            break;
        case 14:
        case 17:
            this.wrapMessage(this.labels[0]);
            PharoApp.setLeftLabel(this.labels[1]);
            PharoApp.setRightLabel("");
            break;
        // Quit confirmation: the current soft labels and state are kept in texts[8], texts[9] and
        // state[50]. Answering no with the right soft key in update state 18 restores them
        // exactly.
        case 18:
            this.texts[8] = PharoApp.getLeftLabel();
            this.texts[9] = PharoApp.getRightLabel();
            this.state[50] = this.state[47];
            this.wrapMessage(this.labels[3]);
            PharoApp.setLeftLabel(PharoApp.getSetting("sys.str.yes"));
            PharoApp.setRightLabel(PharoApp.getSetting("sys.str.no"));
            break;
        case 19:
            // State 19 sets up the board on its next update and then clears this redraw request
            // again.
            PharoApp.setNeedsRedraw(true);
            break;
        default:
            break;
        }

        this.state[47] = newState;
    }

    /**
     * Moves the current throw to a sub-phase in state[46]: 0 aim, 1 dart in flight, 2 release, 3
     * short wait with the perfect-hit rings, 4 score popup, 5 computer throwing, 6 replaying a
     * linked dart. Phase 0 also sets the board's aim point from the game type; the computer throws
     * at it, and human aiming starts from it.
     */
    private void setSubPhase(int phase) {
        switch(phase) {
        case 0: {
            // Arrow and fire flags are dropped so a key left over from the last dart cannot move
            // or throw the new one.
            this.switches[0] = false;
            this.switches[1] = false;
            this.switches[2] = false;
            this.switches[3] = false;
            this.switches[4] = false;
            if(this.state[16] == 0) {
                // Human player 0 against the computer gets view size 176 × 240. On the computer's
                // turn the view is either 0 × 0, showing only the thrower, or the 88-pixel-wide
                // split with the board beside the thrower.
                if(this.state[18] == 0) {
                    this.aimer.setViewSize(176, 240);
                    PharoApp.setLeftLabel(this.labels[9]);
                } else {
                    if(!this.switches[8]) {
                        // The zoom-out is chosen at random about half the time. It never happens
                        // in the throw for the start, on the turn's last dart, or in 501/301 while
                        // the computer's remaining score is 40 or less or exactly 50. In compact
                        // mode neither view is changed here.
                        if(Math.abs(random.nextInt() % 100) < 50 && this.state[25] != 4 && this.throwCount != this.maxThrows - 1 && (this.state[25] != 0
                                && this.state[25] != 1 || this.state[57 + this.state[18]] - this.turnTotal > 40 && this.state[57 + this.state[18]] - this.turnTotal != 50)) {
                            this.aimer.setViewSize(0, 0);
                            this.switches[9] = true;
                        } else {
                            this.aimer.setViewSize(88, 240);
                            this.switches[9] = false;
                        }
                    }
                    PharoApp.setLeftLabel("");
                }
            } else if(this.state[16] != 1 && (this.state[16] != 3 && this.state[16] != 2 || this.state[18] != 0)) {
                PharoApp.setLeftLabel("");
            } else {
                PharoApp.setLeftLabel(this.labels[9]);
            }

            // Defaults before the game-type switch. Only a game type not listed below keeps
            // clockTargets[20] with zone 3.
            int aimSlot = clockTargets[20];
            int aimZone = 3;
            switch(this.state[25]) {
            case 0:
            case 1: {
                // Checkout aim: the score left after this turn's darts indexes checkoutSlots and
                // checkoutZones for totals up to 97. Above that the aim is slot 5, zone 3. For
                // example, 160 remaining with 60 already scored this turn leaves 100, so the fixed
                // slot is used.
                int remaining = this.state[57 + this.state[18]] - this.turnTotal;
                if(remaining <= 97) {
                    aimSlot = checkoutSlots[remaining];
                    aimZone = checkoutZones[remaining];
                    break;
                }
                aimSlot = 5;
                aimZone = 3;
                break;
            }
            case 2: {
                // In clock the stored value is the last number reached, so the target is one more.
                // Past 20 the aim becomes slot 0 zone 0, the same point used for the throw for the
                // start.
                int target = this.state[57 + this.state[18]] + 1;
                if(target > 20) {
                    aimSlot = 0;
                    aimZone = 0;
                    break;
                }
                aimSlot = clockTargets[target];
                aimZone = 3;
                break;
            }
            case 3: {
                // Cricket aims at the first number still open (negative count) for either side.
                // Once that search has passed index 4, index 6 is preferred while either side has
                // it open. cricketSlots turns the index into a board slot, and -1 falls back to
                // slot 0 zone 0.
                int side = this.state[18];
                int target = 0;
                boolean found = false;
                int opponentBase = side == 0 ? 33 : 26;
                int ownBase = side == 0 ? 26 : 33;
                for(int i = 0; i < sectorValues.length && !found; ++i) {
                    if(this.state[ownBase + i] < 0 || this.state[opponentBase + i] < 0) {
                        found = true;
                        target = i;
                    }
                }

                if(target > 4 && (this.state[ownBase + 6] < 0 || this.state[opponentBase + 6] < 0)) {
                    target = 6;
                }

                aimSlot = cricketSlots[target];
                aimZone = 3;
                if(aimSlot == -1) {
                    aimSlot = 0;
                    aimZone = 0;
                }

                // An aim on a slot above 15 or below 5 sets switches[11] and switches[6]; these
                // move the cricket panel and the portrait to their x-0 positions.
                if(this.state[25] == 3) {
                    this.switches[11] = aimSlot > 15 || aimSlot < 5;
                    this.switches[6] = this.switches[11];
                }
                break;
            }
            case 4:
                aimSlot = 0;
                aimZone = 0;
                break;
            default:
                break;
            }

            // The chosen slot and zone go to the board view before its position is updated;
            // computer throws later read aimer.aimX and aimY.
            this.aimer.setSlot(aimSlot, aimZone);
            this.aimer.updatePosition();
            break;
        }
        case 1:
            // At the start of the flight the sprite is set to x 0, y -5000, which drawDart places
            // 5000 pixels below its point until the first animation tick moves it. The flight runs
            // frames 0 to 11 for a dart that will bounce off a wire and 0 to 8 otherwise.
            this.dartX[this.dartIndex] = 0;
            this.dartY[this.dartIndex] = -5000;
            AppUtil.initAnimated(this.tracks[6], 0, this.dartFrame, this.dartTime, 0, (this.aimer.onWire ? 12 : 9) - 1, 50, 1, false, false);
            // falls through
        case 4:
            PharoApp.setLeftLabel("");
            break;
        case 2:
            PharoApp.setLeftLabel(this.labels[9]);
            this.switches[4] = false;
            break;
        case 3:
            PharoApp.setLeftLabel("");
            // Sub-phase 3 lasts at least 500 ms before the flight starts, which gives the
            // perfect-hit rings time to show.
            this.timers[2] = System.currentTimeMillis() + 500L;
            break;
        case 5:
            PharoApp.setLeftLabel("");
            break;
        default:
            break;
        }

        this.state[46] = phase;
    }

    /**
     * Reads back a match saved by setPaused from record store resume_<slot>. It replaces the
     * state, flag, text, timer, track, dart and throw fields in exactly the order setPaused wrote
     * them. Returns true when the store opened and its first record, if any, was read. A missing
     * store returns false with nothing changed; a read error returns false after the fields read
     * so far were already replaced.
     */
    private boolean loadResume(int slot) {
        boolean loadedOk = false;
        RecordStore store;

        try {
            store = RecordStore.openRecordStore("resume_" + slot, false);
        } catch (Exception ex) {
            store = null;
        }

        if(store != null) {
            try {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                if(records.hasNextElement()) {
                    byte[] data = records.nextRecord();
                    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bytes);
                    // The array helpers return null for a saved length of 0, so an empty array
                    // comes back as null.
                    this.state = readInts(in);
                    this.switches = readBooleans(in);
                    this.texts = readStrings(in);

                    for(int i = 0; i < 5; ++i) {
                        this.timers[i] = in.readLong();
                    }

                    for(int i = 0; i < 4; ++i) {
                        this.animStep[i] = in.readInt();
                        this.animTime[i] = in.readLong();
                    }

                    for(int i = 0; i < 7; ++i) {
                        this.tracks[i] = readInts(in);
                    }

                    this.wrappedText = readStrings(in);
                    // The board view's own part of the stream sits between wrappedText and
                    // dartIndex, so GameViewport's load must read what its save wrote at the same
                    // point.
                    this.aimer.load(in);
                    this.dartIndex = in.readInt();
                    this.dartX = readInts(in);
                    this.dartY = readInts(in);
                    this.dartTime[0] = in.readLong();
                    this.dartFrame[0] = in.readInt();
                    this.throwX = in.readInt();
                    this.throwY = in.readInt();
                    this.throwCount = in.readInt();
                    this.maxThrows = in.readInt();
                    this.turnTotal = in.readInt();
                    this.throwMultiplier = readInts(in);
                    this.throwValue = readInts(in);
                    this.throwPixelX = readInts(in);
                    this.throwPixelY = readInts(in);
                    in.close();
                    bytes.close();
                }

                store.closeRecordStore();
                loadedOk = true;
            } catch (Exception ex) {
            }
        }

        return loadedOk;
    }

     // ======================================== //
     // Renderable interface implementation
     // ======================================== //

    @Override
    public final void show(int currentView, int previousView, XmlNode node, boolean topLevel) {
        // Entering the screen only frees cached images and queues state 25. update then runs the
        // garbage collector and moves to state 4, which loads everything.
        PharoApp.clearImageCache();
        this.state[47] = 25;
    }

    @Override
    public final void setViewport(int x, int y, int width, int height) {}

    /**
     * Draws the current screen state. Board states draw the board, logo, thrower view, scoreboard
     * and captions, drawing the logo a second time over a zoomed thrower so it stays on top. Any
     * exception while drawing ends the frame without drawing the rest.
     */
    @Override
    public final void render(Graphics g) {
        ++frameCount;

        try {
            g.setClip(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
            int player = this.state[18];
            switch(this.state[47]) {
            case 1:
                this.aimer.render(g, player);
                this.drawLogo(g);
                this.drawPlayerView(g, player, this.switches[9]);
                if(this.switches[9]) {
                    this.drawLogo(g);
                }

                if(this.texts[3] != null) {
                    // texts[3], the running turn total, is centred at half the screen width at y
                    // state[3].
                    this.font.drawText(this.texts[3], g, 500 * PharoApp.screenWidth / 1000, this.state[3], false, true);
                }

                // The aim marker shows in sub-phase 0 only when the player on turn aims with keys:
                // player 0, or either player when two share the device. Sub-phases 2 and 3 always
                // draw it, and the score popup shows in sub-phase 4.
                switch(this.state[46]) {
                case 0:
                    if(player != 0 && this.state[16] != 1) {
                        break;
                    }
                    this.drawAimMarker(g, this.aimer.drawX, this.aimer.drawY);
                    break;
                case 2:
                    this.drawAimMarker(g, this.aimer.drawX, this.aimer.drawY);
                    break;
                case 3:
                    this.drawAimMarker(g, this.aimer.drawX, this.aimer.drawY);
                    break;
                case 4:
                    switch(this.state[25]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        this.drawScorePopup(g);
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }

                this.drawScoreboard(g);
                this.drawTvCaptions(g);
                // Cricket screens draw the marks panel last and return.
                if(this.state[25] == 3) {
                    this.drawCricketMarks(g, this.state);
                    return;
                }
                break;
            case 2:
                g.setClip(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
                this.aimer.render(g, player);
                this.drawLogo(g);
                this.drawPlayerView(g, player, this.switches[9]);
                if(this.switches[9]) {
                    this.drawLogo(g);
                }

                this.drawScoreboard(g);
                this.drawScorePopup(g);
                this.drawTvCaptions(g);
                return;
            case 3:
                return;
            case 6:
                this.aimer.render(g, player);
                this.drawLogo(g);
                this.drawPlayerView(g, player, this.switches[9]);
                if(this.switches[9]) {
                    this.drawLogo(g);
                }

                this.drawScoreboard(g);
                MIDletEntry.drawCenteredLines(g, this.wrappedText, PharoApp.screenWidth >> 1, 104);
                this.drawTvCaptions(g);
                return;
            case 7:
            case 11: {
                // intro / result screen with the two portraits
                g.setClip(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
                int crowdX = this.tracks[0][6];
                if(images[4 + this.tracks[5][6]] != null) {
                    g.drawImage(images[4 + this.tracks[5][6]], crowdX, 150, 20);
                    g.drawImage(images[4 + this.tracks[5][6]], crowdX + images[4].getWidth(), 150, 20);
                }

                switch(this.state[7]) {
                case 0:
                    drawPortrait(g, this.tracks[1][6], 35, 0);
                    g.setClip(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
                    drawPortrait(g, this.tracks[2][6], 79, 1);
                    g.setClip(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
                    // The vs image appears only when both portraits have reached their final x.
                    // Anchor 17 (top and horizontal centre) centres it on state[12], which is half
                    // the screen width.
                    if(this.tracks[1][6] == 10 && this.tracks[2][6] == 117) {
                        g.drawImage(images[3], this.state[12], 71, 17);
                    }

                    g.drawImage(images[6], 0, 0, 20);
                    this.font.drawText(this.texts[10], g, this.tracks[3][6], this.state[10], false, this.state[8] == 0);
                    g.drawImage(images[6], 0, 138, 20);
                    this.font.drawText(this.texts[11], g, this.tracks[4][6], this.state[11], false, this.state[9] == 0);
                    return;
                case 1:
                    drawPortrait(g, this.tracks[1][6], 35, this.state[21]);
                    g.setClip(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
                    g.drawImage(images[6], 0, 138, 20);
                    this.font.drawText(this.texts[11], g, this.tracks[4][6], this.state[11], false, this.state[9] == 0);
                    return;
                default:
                    return;
                }
            }
            case 8:
                this.aimer.render(g, player);
                this.drawLogo(g);
                this.drawPlayerView(g, player, this.switches[9]);
                if(this.switches[9]) {
                    this.drawLogo(g);
                }

                this.drawScoreboard(g);
                MIDletEntry.drawCenteredLines(g, this.wrappedText, PharoApp.screenWidth >> 1, 104);
                this.drawTvCaptions(g);
                return;
            case 9: {
                g.setClip(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
                this.aimer.render(g, player);
                this.drawLogo(g);
                this.drawPlayerView(g, player, this.switches[9]);
                if(this.switches[9]) {
                    this.drawLogo(g);
                }

                this.drawScoreboard(g);
                this.drawScorePopup(g);
                this.drawTvCaptions(g);
                // "180" banner, one digit per slot
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                int digitOffset = 0;

                // Each clip is one 33 × 44 window showing a single digit of the 180 image. Slot 87
                // draws the image at its own x, 88 shifts it 33 left and 89 shifts it 66 left, so
                // each window frames a different digit at the x that update state 9 slides it to.
                // The caller's clip is restored after each digit.
                for(int slot = 87; slot <= 89; ++slot) {
                    g.clipRect(this.state[slot], 80, 33, 44);
                    g.drawImage(images[19], this.state[slot] - digitOffset, 80, 0);
                    digitOffset += 33;
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                break;
            }
            case 10:
                this.aimer.render(g, player);
                this.drawLogo(g);
                this.drawPlayerView(g, player, this.switches[9]);
                if(this.switches[9]) {
                    this.drawLogo(g);
                }

                this.drawScoreboard(g);
                this.drawTvCaptions(g);
                if(this.state[25] == 3) {
                    this.drawCricketMarks(g, this.state);
                }

                MIDletEntry.drawCenteredLines(g, this.wrappedText, PharoApp.screenWidth >> 1, 104);
                return;
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
                this.aimer.render(g, player);
                this.drawLogo(g);
                this.drawPlayerView(g, player, this.switches[9]);
                if(this.switches[9]) {
                    this.drawLogo(g);
                }

                this.drawScoreboard(g);
                this.drawTvCaptions(g);
                if(this.state[25] == 3) {
                    this.drawCricketMarks(g, this.state);
                }

                MIDletEntry.drawCenteredLines(g, this.wrappedText, PharoApp.screenWidth >> 1, 104);
                return;
            default:
                break;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Only records presses as flags; update clears each flag when it acts on it. The left soft key
     * counts as fire, and each direction accepts either the configured key code or the matching
     * game action.
     */
    @Override
    public final void keyPressed(int keyCode, int gameAction) {
        if(keyCode == PharoApp.keyUp || gameAction == Canvas.UP) {
            this.switches[0] = true;
        }

        if(keyCode == PharoApp.keyDown || gameAction == Canvas.DOWN) {
            this.switches[1] = true;
        }

        if(keyCode == PharoApp.keyLeft || gameAction == Canvas.LEFT) {
            this.switches[2] = true;
        }

        if(keyCode == PharoApp.keyRight || gameAction == Canvas.RIGHT) {
            this.switches[3] = true;
        }

        if(keyCode == PharoApp.keyFire || gameAction == Canvas.FIRE) {
            this.switches[4] = true;
        }

        if(keyCode == PharoApp.leftSoftKey) {
            this.switches[4] = true;
        }

        if(keyCode == PharoApp.rightSoftKey) {
            this.switches[5] = true;
        }

    }

    @Override
    public final void keyReleased(int keyCode, int gameAction) {}

    /**
     * Saves the match to record store resume_<state[15]>, then drops every image and closes the
     * link. The paused argument is not read, so every call saves. match.restore becomes 1 only
     * after a complete write. The write order here is the read order in loadResume, so a new field
     * must go in at the same place in both.
     */
    @Override
    public final void setPaused(boolean paused) {
        int slot = this.state[15];

        // Deleting first leaves a fresh store holding a single record. A failed delete, for
        // example when no store exists yet, is ignored.
        try {
            RecordStore.deleteRecordStore("resume_" + slot);
        } catch (Exception ex) {
        }

        RecordStore store;
        try {
            store = RecordStore.openRecordStore("resume_" + slot, true);
        } catch (Exception ex) {
            store = null;
        }

        if(store != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                writeInts(out, this.state);
                writeBooleans(out, this.switches);
                writeStrings(out, this.texts);

                for(int i = 0; i < 5; ++i) {
                    out.writeLong(this.timers[i]);
                }

                for(int i = 0; i < 4; ++i) {
                    out.writeInt(this.animStep[i]);
                    out.writeLong(this.animTime[i]);
                }

                for(int i = 0; i < 7; ++i) {
                    writeInts(out, this.tracks[i]);
                }

                writeStrings(out, this.wrappedText);
                this.aimer.save(out);
                out.writeInt(this.dartIndex);
                writeInts(out, this.dartX);
                writeInts(out, this.dartY);
                out.writeLong(this.dartTime[0]);
                out.writeInt(this.dartFrame[0]);
                out.writeInt(this.throwX);
                out.writeInt(this.throwY);
                out.writeInt(this.throwCount);
                out.writeInt(this.maxThrows);
                out.writeInt(this.turnTotal);
                writeInts(out, this.throwMultiplier);
                writeInts(out, this.throwValue);
                writeInts(out, this.throwPixelX);
                writeInts(out, this.throwPixelY);
                // This becomes the store's only record, which loadResume reads as the first
                // element of its enumeration.
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
                out.close();
                bytes.close();
                store.closeRecordStore();
                PharoApp.putSetting("match.restore", "1", true);
            } catch (Exception ex) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeEx) {
                }
            }
        }

        // Images are dropped whether or not the save worked; show() leads to state 4, which loads
        // them again.
        for(int i = 0; i < 22; ++i) {
            images[i] = null;
        }

        if(this.link != null) {
            this.link.close();
        }

    }

    @Override
    public final void update() {
        dispatch:
        switch(this.state[47]) {
        // New leg: legs won and the starting player come from the settings, and each side's score
        // is set for the game type in state[25] (501, 301, or 0 for clock and cricket). The
        // per-dart arrays are then sized to the darts per turn.
        case 0: {
            this.resetDartPositions();
            this.loadPlayerNames();
            this.state[19] = PharoApp.getIntSetting("match.legs.player1", 0);
            this.state[20] = PharoApp.getIntSetting("match.legs.player2", 0);
            this.state[18] = PharoApp.getIntSetting("match.player", 0);
            int throwsPerTurn;
            switch(this.state[25]) {
            case 0:
                this.state[57] = 501;
                this.state[58] = 501;
                throwsPerTurn = 3;
                break;
            case 1:
                this.state[57] = 301;
                this.state[58] = 301;
                throwsPerTurn = 3;
                break;
            case 2:
                this.state[57] = 0;
                this.state[58] = 0;
                throwsPerTurn = 3;
                break;
            case 3:
                this.state[57] = 0;
                this.state[58] = 0;
                this.resetScores();
                throwsPerTurn = 3;
                break;
            // The throw for the start gives each player one dart; state[6] counts how many players
            // have thrown.
            case 4:
                this.state[6] = 0;
                throwsPerTurn = 1;
                break;
            default:
                throwsPerTurn = 3;
                break;
            }

            this.maxThrows = throwsPerTurn;
            this.throwValue = new int[throwsPerTurn];
            this.throwMultiplier = new int[throwsPerTurn];
            this.throwPixelX = new int[throwsPerTurn];
            this.throwPixelY = new int[throwsPerTurn];
            // resetTurn then sets throwCount, turnTotal and dartIndex back for the first player of
            // the leg.
            this.resetTurn();
            switch(this.state[25]) {
            case 0:
            case 1:
            case 2:
                // Score texts 0 and 1 show each side's number. Cricket starts them empty, and the
                // throw for the start blanks them while its instruction message is shown.
                this.texts[0] = "" + this.state[57];
                this.texts[1] = "" + this.state[58];
                this.enterState(19);
                break dispatch;
            case 3:
                this.texts[0] = "";
                this.texts[1] = "";
                this.enterState(19);
                break dispatch;
            case 4:
                this.texts[0] = "";
                this.texts[1] = "";
                this.wrapMessage(this.labels[4]);
                this.enterState(19);
                break;
            default:
                break;
            }
            return;
        }
        case 1: {
            int turnResult = -1;
            phase:
            switch(this.state[46]) {
            // Sub-phase 0, aiming. The computer (player 1 in state[16] 0) starts its arm animation
            // unless compact and goes to sub-phase 5. On a linked device player 1 goes to 6 to
            // replay the received dart. Human players steer and throw.
            case 0:
                if(this.state[16] == 0 && this.state[18] == 1) {
                    if(!this.compact) {
                        this.state[49] = 0;
                        this.timers[3] = System.currentTimeMillis() + this.layout[13];
                    }

                    this.setSubPhase(5);
                    break;
                }

                if(this.state[16] != 3 && this.state[16] != 2 || this.state[18] != 1) {
                    if(this.state[18] != 0 && this.state[16] != 1) {
                        break;
                    }

                    // Each arrow press moves the aim one step, one direction per frame. In the
                    // throw for the start the aim cannot be moved.
                    if(this.state[25] != 4) {
                        if(this.switches[0]) {
                            this.switches[0] = false;
                            this.aimer.move(0);
                        } else if(this.switches[1]) {
                            this.switches[1] = false;
                            this.aimer.move(1);
                        } else if(this.switches[2]) {
                            this.switches[2] = false;
                            this.aimer.move(2);
                        } else if(this.switches[3]) {
                            this.switches[3] = false;
                            this.aimer.move(3);
                        }

                        // In cricket the panel and portrait move while the aim is on a slot above
                        // 15 or below 5, as in setSubPhase.
                        if(this.state[25] == 3) {
                            this.switches[11] = this.aimer.slot > 15 || this.aimer.slot < 5;
                            this.switches[6] = this.switches[11];
                        }
                    }

                    // Fire releases the throw, freezing the circle where it is in this frame.
                    if(this.switches[4]) {
                        this.switches[4] = false;
                        this.setSubPhase(2);
                        break;
                    }

                    // move the aim point around the board
                    if(System.currentTimeMillis() >= this.timers[1]) {
                        // Every state[76] ms (100) the aim point turns state[73] (21) degrees,
                        // wrapped into 0..359. Meanwhile the circle radius state[65] swings
                        // between state[66] (1) and state[67] (23) by state[69] per step,
                        // reversing at each end. Example: shrinking by 2 from 23 gives 23, 21, ...
                        // 3, 1, then it grows again.
                        this.state[72] += this.state[73];
                        if(this.state[72] >= 360) {
                            this.state[72] -= 360;
                        } else if(this.state[72] < 0) {
                            this.state[72] += 360;
                        }

                        // This block only keeps the step size within state[70]..state[71] (2..6);
                        // adjustPower is what changes it between darts.
                        if(this.state[84] == 1) {
                            if(this.state[69] > this.state[71]) {
                                this.state[69] = this.state[71];
                                this.state[84] = 0;
                            }
                        } else if(this.state[69] <= this.state[70]) {
                            this.state[69] = this.state[70];
                            this.state[84] = 1;
                        }

                        if(this.state[83] == 1) {
                            this.state[65] -= this.state[69];
                            if(this.state[65] <= this.state[66]) {
                                this.state[65] = this.state[66];
                                this.state[83] = 0;
                            }
                        } else {
                            this.state[65] += this.state[69];
                            if(this.state[65] >= this.state[67]) {
                                this.state[65] = this.state[67];
                                this.state[83] = 1;
                            }
                        }

                        // The next step is scheduled from the current time, so a late frame delays
                        // steps rather than catching up.
                        this.computeAimPoint();
                        this.timers[1] = System.currentTimeMillis() + this.state[76];
                    }
                    break;
                }

                this.setSubPhase(6);
                break;
            // Sub-phase 1, flight. flight stays 0 while the dart moves. It is -2 when a dart lands
            // at frame 8, and -1 when a wire dart reaches frame 8, which plays the sound but keeps
            // the flight going. It is -3 once a bounced dart is below y -10000 at frame 11. Only
            // -2 and -3 go on to scoring.
            case 1: {
                // dart in flight
                int flight;
                if(this.dartIndex < 0) {
                    flight = -4;
                } else {
                    if(AppUtil.tickAnimation(this.tracks[6], 0, this.dartFrame, this.dartTime)) {
                        // Each tick puts the sprite at the landing point, except that past frame 9
                        // a bounced dart drops another 2000 instead, so it falls off the board.
                        this.dartX[this.dartIndex] = this.throwX;
                        if(this.tracks[6][6] > 9 && this.aimer.onWire) {
                            this.dartY[this.dartIndex] -= 2000;
                        } else {
                            this.dartY[this.dartIndex] = this.throwY;
                        }

                        switch(this.tracks[6][6]) {
                        case 8:
                            flight = this.aimer.onWire ? -1 : -2;
                            break;
                        case 11:
                            if(this.dartY[this.dartIndex] < -10000) {
                                flight = -3;
                                break;
                            }
                            flight = 0;
                            break;
                        default:
                            flight = 0;
                            break;
                        }
                    } else {
                        flight = 0;
                    }
                }

                switch(flight) {
                case -3:
                    break;
                case -2:
                    PharoApp.playMusic("snd.dart");
                    break;
                case -1:
                    PharoApp.playMusic("snd.dart");
                    break phase;
                default:
                    break phase;
                }

                switch(this.state[25]) {
                case 0:
                case 1:
                    // 501/301: texts[2] shows this dart's points; treble 19 (ring index 2) is 3 ×
                    // 19 = 57. The player's score text shows what would remain, or the unchanged
                    // score when this turn's darts would take it below zero.
                    this.recalcTurnTotal();
                    this.texts[2] = "" + (this.throwMultiplier[this.throwCount - 1] + 1) * this.throwValue[this.throwCount - 1];
                    if(this.state[57 + this.state[18]] - this.turnTotal >= 0) {
                        this.texts[this.state[18]] = "" + (this.state[57 + this.state[18]] - this.turnTotal);
                    } else {
                        this.texts[this.state[18]] = "" + this.state[57 + this.state[18]];
                    }

                    this.startScorePopup(500);
                    break;
                case 2:
                case 3:
                    this.recalcTurnTotal();
                    // Clock and cricket update the count slots and side total through applyHit,
                    // with the ring as a factor of 1 to 3. The clock scoreboard draws state[57]
                    // and state[58], not these texts.
                    this.applyHit(this.state[18], this.throwValue[this.throwCount - 1], this.throwMultiplier[this.throwCount - 1] + 1);
                    this.state[this.state[18] + 40] = this.sideTotal(this.state[18]);
                    this.texts[this.state[18]] = "" + this.state[this.state[18] + 40];
                    this.texts[2] = "" + (this.throwMultiplier[this.throwCount - 1] + 1) * this.throwValue[this.throwCount - 1];
                    this.startScorePopup(500);
                    break;
                case 4:
                    // The throw for the start shows no popup; the dart stays in view for one
                    // second before sub-phase 4 ends the turn.
                    this.timers[2] = System.currentTimeMillis() + 1000L;
                    break;
                default:
                    break;
                }

                this.setSubPhase(4);
                break;
            }
            // Sub-phase 2, release: the current radius and angle are frozen in state[77] and
            // state[78]. A radius at or under state[68] (0) throws exactly at the aim point;
            // otherwise the offset is that point on the circle.
            case 2:
                this.switches[4] = false;
                this.state[77] = this.state[65];
                this.state[78] = this.state[72];
                this.state[81] = 2;
                if(this.state[81] >= 2) {
                    if(this.state[77] <= this.state[68]) {
                        this.state[79] = 0;
                        this.state[80] = 0;
                    } else {
                        // The angle is doubled to index TrigTable and the product divided by 1000.
                        // This is the same scaling computeAimPoint uses, but with the frozen
                        // radius rather than radius + 2.
                        this.state[79] = TrigTable.cos(this.state[78] << 1) * this.state[77] / 1000;
                        this.state[80] = TrigTable.sin(this.state[78] << 1) * this.state[77] / 1000;
                    }

                    this.throwDart(this.state[79], this.state[80]);
                    this.startDart(this.throwPixelX[this.throwCount - 1], this.throwPixelY[this.throwCount - 1]);
                    // A dart on exactly the aimed value and ring starts the expanding ring effect.
                    // Growth state[61] rises from 0 by state[63] (2) every 100 ms toward state[62]
                    // (10), drawn as state[64] (3) rings. The flag also makes the next dart's
                    // circle move faster through adjustPower.
                    if(this.aimer.hitValue == this.aimer.getAimedValue() && this.aimer.hitRing == this.aimer.getAimedRing()) {
                        // hit exactly what was aimed at
                        this.switches[10] = true;
                        this.state[82] = 1;
                        this.state[61] = 0;
                        this.state[62] = 10;
                        this.state[63] = 2;
                        this.timers[0] = System.currentTimeMillis() + 100L;
                        this.state[64] = 3;
                        PharoApp.playMusic("snd.perfect");
                    } else {
                        this.switches[10] = false;
                    }
                }

                this.setSubPhase(3);
                break;
            // Sub-phase 3. Ring trace: growth 2, 4, 6, then 8 drops to 2 rings because it has
            // reached 10 - 3; 10 leaves 1 ring; 12 is over 10, so the effect ends with 0 rings.
            // The flight starts once the effect is over and the 500 ms wait set by setSubPhase(3)
            // has passed.
            case 3: {
                boolean ringDone = false;
                if(this.state[82] == 1) {
                    if(System.currentTimeMillis() >= this.timers[0]) {
                        this.timers[0] = System.currentTimeMillis() + 100L;
                        this.state[61] += this.state[63];
                        if(this.state[61] > this.state[62]) {
                            this.state[82] = 0;
                            ringDone = true;
                        }

                        if(this.state[61] >= this.state[62] - this.state[64]) {
                            --this.state[64];
                            if(this.state[64] < 0) {
                                this.state[64] = 0;
                            }
                        }
                    }
                } else {
                    ringDone = true;
                }

                if(ringDone && System.currentTimeMillis() >= this.timers[2]) {
                    if(this.state[81] >= 2) {
                        this.setSubPhase(1);
                        break;
                    }

                    this.setSubPhase(2);
                }
                break;
            }
            // Sub-phase 4, popup. turnResult becomes 0 when a dart is fully scored and the turn
            // goes on, 1 when the turn is over, and stays -1 while the popup runs.
            case 4:
                switch(this.state[25]) {
                case 0:
                case 1:
                    switch(this.tickScorePopup()) {
                    // At the popup's midpoint its text changes from the dart's points to the turn
                    // total, or to 0 if the turn would go below zero.
                    case -2:
                        if(this.state[57 + this.state[18]] - this.turnTotal >= 0) {
                            this.texts[3] = "" + this.turnTotal;
                        } else {
                            this.texts[3] = "0";
                        }

                        this.texts[2] = this.texts[3];
                        break;
                    case 0:
                        turnResult = 0;
                        if(this.state[57 + this.state[18]] - this.turnTotal >= 0) {
                            this.texts[3] = "" + this.turnTotal;
                        } else {
                            this.texts[3] = "0";
                        }

                        // The turn ends after the last dart or once the score would reach zero or
                        // below. Otherwise the next dart starts, its circle sped up after a
                        // perfect hit and slowed after any other.
                        if(this.throwCount >= this.maxThrows) {
                            turnResult = 1;
                            break;
                        }

                        if(this.state[57 + this.state[18]] - this.turnTotal <= 0) {
                            turnResult = 1;
                            break;
                        }

                        this.adjustPower(this.switches[10]);
                        this.setSubPhase(0);
                        break;
                    default:
                        break;
                    }
                    break;
                case 2:
                    if(this.tickScorePopup() == 0) {
                        turnResult = 0;
                        // Clock: on 20, a bull (value 25) sets the position to 45, which state 16
                        // treats as the win. Otherwise hitting the next number advances 1, 2 or 3
                        // for single, double or treble, capped at 20. On 5, a treble 6 moves to 8,
                        // so 9 is next.
                        if(this.state[57 + this.state[18]] == 20 && this.throwValue[this.throwCount - 1] == 25) {
                            this.state[57 + this.state[18]] = 45;
                            turnResult = 1;
                        } else {
                            if(this.throwValue[this.throwCount - 1] == this.state[57 + this.state[18]] + 1) {
                                this.state[57 + this.state[18]] += this.throwMultiplier[this.throwCount - 1] + 1;
                                if(this.state[57 + this.state[18]] > 20) {
                                    this.state[57 + this.state[18]] = 20;
                                }
                            }

                            if(this.throwCount >= this.maxThrows) {
                                turnResult = 1;
                            } else {
                                this.adjustPower(this.switches[10]);
                                this.setSubPhase(0);
                            }
                        }
                    }
                    break;
                case 3:
                    // Cricket ends the turn early as soon as the thrower's side is closed and not
                    // behind on points.
                    if(this.tickScorePopup() == 0) {
                        turnResult = 0;
                        if(this.isSideClosed(this.state[18])) {
                            turnResult = 1;
                        } else if(this.throwCount >= this.maxThrows) {
                            turnResult = 1;
                        } else {
                            this.adjustPower(this.switches[10]);
                            this.setSubPhase(0);
                        }
                    }
                    break;
                case 4:
                    // The throw for the start ends its turn after the one-second wait set when the
                    // dart landed.
                    if(System.currentTimeMillis() > this.timers[2]) {
                        turnResult = 1;
                    }
                    break;
                default:
                    break;
                }
                break;
            // Sub-phase 5. Outside compact mode the thrower's arm steps through frames 0, 1 and 2,
            // one every layout[13] ms (100), before the dart leaves. Compact mode throws at once.
            case 5: {
                // computer opponent throws
                boolean ready = false;
                if(!this.compact) {
                    if(System.currentTimeMillis() >= this.timers[3]) {
                        if(this.state[49] < 2) {
                            ++this.state[49];
                            this.timers[3] = System.currentTimeMillis() + this.layout[13];
                        } else {
                            ready = true;
                        }
                    }
                } else {
                    ready = true;
                }

                if(ready) {
                    this.aimer.updatePosition();
                    int spreadX;
                    int spreadY;
                    // Spread by opponent skill state[17]: 8 at skill 0, dropping by one every two
                    // levels to 3 at 9 and above. Java's % keeps the sign, so each offset falls in
                    // -(spread-1)..spread-1; at skill 9 that is -2..2 pixels around the aim point.
                    switch(this.state[17]) {
                    case 0:
                        spreadX = 8;
                        spreadY = 8;
                        break;
                    case 1:
                        spreadX = 7;
                        spreadY = 7;
                        break;
                    case 2:
                        spreadX = 7;
                        spreadY = 7;
                        break;
                    case 3:
                        spreadX = 6;
                        spreadY = 6;
                        break;
                    case 4:
                        spreadX = 6;
                        spreadY = 6;
                        break;
                    case 5:
                        spreadX = 5;
                        spreadY = 5;
                        break;
                    case 6:
                        spreadX = 5;
                        spreadY = 5;
                        break;
                    case 7:
                        spreadX = 4;
                        spreadY = 4;
                        break;
                    case 8:
                        spreadX = 4;
                        spreadY = 4;
                        break;
                    case 9:
                        spreadX = 3;
                        spreadY = 3;
                        break;
                    default:
                        spreadX = 3;
                        spreadY = 3;
                        break;
                    }

                    this.state[59] = random.nextInt() % spreadX;
                    this.state[60] = random.nextInt() % spreadY;
                    this.throwDart(this.state[59], this.state[60]);
                    this.startDart(this.throwPixelX[this.throwCount - 1], this.throwPixelY[this.throwCount - 1]);
                    this.setSubPhase(1);
                }
                break;
            }
            // Sub-phase 6 records the dart received in update state 15 as if it were thrown here:
            // position from state[42] and [43], value [44], ring [45], wire flag switches[7]. It
            // then flies and scores through the same path.
            case 6:
                // dart received from the linked device
                this.throwPixelX[this.throwCount] = this.state[42];
                this.throwPixelY[this.throwCount] = this.state[43];
                this.throwValue[this.throwCount] = this.state[44];
                this.throwMultiplier[this.throwCount] = this.state[45];
                // The wire flag comes from the sender, so both devices use the same 12-frame
                // bounce flight and the same score.
                this.aimer.onWire = this.switches[7];
                ++this.throwCount;
                this.startDart(this.throwPixelX[this.throwCount - 1], this.throwPixelY[this.throwCount - 1]);
                this.setSubPhase(1);
                break;
            default:
                break;
            }

            // Without a link, only the end of a turn matters here. With a link, the right soft key
            // asks to quit and a dropped link shows state 17. Each dart by the local player,
            // always index 0 on its own device, is sent as type 1, or as 5 when it ended the turn,
            // before waiting in state 15 for the reply.
            if(this.state[16] != 2 && this.state[16] != 3) {
                if(turnResult == 1) {
                    this.enterState(16);
                }
            } else {
                if(this.switches[5]) {
                    this.enterState(18);
                    break;
                }

                if(!this.pollLink()) {
                    this.enterState(17);
                    break;
                }

                if(this.state[18] == 0 && (turnResult == 0 || turnResult == 1)) {
                    this.sendLinkMessage(turnResult == 0 ? 1 : 5);
                    this.enterState(15);
                    break;
                }

                // A replayed remote dart that did not end the turn waits in state 15 for the next
                // message.
                if(this.state[18] == 1 && turnResult == 0) {
                    this.enterState(15);
                    break;
                }

                if(turnResult == 1) {
                    this.enterState(16);
                    break;
                }
            }
            return;
        }
        // State 2 shows the turn total until timers[2] passes, then state 3 hands over to the
        // other player.
        case 2:
            if(System.currentTimeMillis() > this.timers[2]) {
                this.enterState(3);
                return;
            }
            break;
        // State 3 swaps the player and resets the turn. Against the computer play continues at
        // once. Two players on one device first get a next-player message in state 10. In a linked
        // game the remote player's turn waits for messages in state 15.
        case 3:
            if(this.state[18] == 0) {
                this.state[18] = 1;
            } else {
                this.state[18] = 0;
            }

            this.resetTurn();
            this.setSubPhase(0);
            switch(this.state[16]) {
            case 0:
                this.enterState(1);
                break dispatch;
            case 1:
                this.wrapMessage(this.labels[5] + this.texts[6 + this.state[18]]);
                this.enterState(10);
                break dispatch;
            case 2:
            case 3:
                if(this.state[18] == 0) {
                    this.enterState(1);
                    break dispatch;
                }

                this.enterState(15);
                break;
            default:
                break;
            }
            return;
        // State 4 loads the board images, the font, the board properties for the current language
        // and the labels, then reads cmd.game: 0 resume, 1 quick game, 2 multiplayer, 3 career, 4
        // default match. The setting is then reset to 0, so entering again without a new command
        // counts as a resume.
        case 4: {
            this.loadImages(1);
            boolean restore = false;
            this.font = PharoApp.fontLoader;
            PharoApp.loadProperties("/board_" + PharoApp.getSetting("sys.lang") + ".prop");
            this.switches[8] = false;
            this.aimer = new GameViewport();
            this.aimer.game = this;
            this.aimer.init(20, 25, 98, 98, 68, 40);
            this.aimer.reset(0, 0, 176, 144, 240, 250);
            this.loadLabels();
            this.labels[5] = PharoApp.getSetting("3004");
            this.labels[4] = PharoApp.getSetting("3005");
            this.labels[11] = PharoApp.getSetting("3006");
            this.labels[12] = PharoApp.getSetting("3007");
            this.labels[13] = PharoApp.getSetting("3008");
            this.labels[2] = PharoApp.getSetting("3011");
            this.labels[1] = PharoApp.getSetting("3012");
            this.labels[9] = PharoApp.getSetting("3013");
            this.labels[10] = PharoApp.getSetting("3014");
            this.labels[8] = PharoApp.getSetting("3015");
            this.labels[0] = PharoApp.getSetting("3016");
            this.labels[7] = PharoApp.getSetting("3017");
            this.labels[6] = PharoApp.getSetting("3018");
            this.labels[3] = PharoApp.getSetting("3019");
            int command = PharoApp.getIntSetting("cmd.game", -1);
            PharoApp.putSetting("cmd.game", "0", true);
            // Any fresh command clears the saved-match marker; only a resume keeps it.
            if(command != 0) {
                PharoApp.putSetting("match.restore", "0", true);
            }

            // Outside multiplayer the right soft key opens the in-game menu view; in multiplayer,
            // mp.mode decides its label below.
            if(command != 2) {
                PharoApp.setRightLabel(PharoApp.getSetting("sys.str.menu"));
                PharoApp.setRightSoftView(PharoApp.getIntSetting("view.igm", 0));
            }

            switch(command) {
            // Resume picks the save slot from the last mode: career 3, same-device multiplayer 2,
            // quick game 1. Any other mode cannot be resumed and leaves the screen through
            // transition 2 into the idle state 5.
            case 0: {
                restore = true;
                String lastMode = PharoApp.getSetting("last.game.mode");
                if(lastMode.compareTo("career") == 0) {
                    this.setDefaultMatch();
                    break;
                }

                if(lastMode.compareTo("mp") == 0) {
                    if(PharoApp.getIntSetting("mp.mode", 0) == 1) {
                        this.state[15] = 2;
                        PharoApp.putSetting("match.save.mode", "" + this.state[15], true);
                        break;
                    }
                }

                if(lastMode.compareTo("qg") == 0) {
                    this.state[15] = 1;
                    PharoApp.putSetting("match.save.mode", "" + this.state[15], true);
                    break;
                }

                restore = false;
                PharoApp.startTransition(2);
                this.enterState(5);
                break;
            }
            // Quick game: against the computer, with venue 1, crowd 0 and background 1, and the
            // type, number of legs and opponent taken from the qg settings. The opponent index
            // also sets the computer's skill.
            case 1:
                this.state[52] = 0;
                this.state[51] = 1;
                this.state[48] = 1;
                this.state[16] = 0;
                this.applyGameType(PharoApp.getSetting("qg.type"));
                this.state[23] = PharoApp.getIntSetting("qg.length", 1);
                this.state[15] = 1;
                PharoApp.putSetting("match.save.mode", "" + this.state[15], true);
                this.state[22] = PharoApp.getIntSetting("qg.opponent", 1) - 1;
                this.state[17] = this.state[22];
                break;
            case 2:
                this.state[52] = 0;
                this.state[51] = 1;
                this.state[48] = 1;
                // mp.mode 1 shares one device and keeps the menu key; 2 hosts and 3 joins a link,
                // where the right soft key leads to the quit question. All three use the compact
                // view.
                switch(PharoApp.getIntSetting("mp.mode", 0)) {
                case 1:
                    this.state[16] = 1;
                    this.switches[8] = true;
                    PharoApp.setRightLabel(PharoApp.getSetting("sys.str.menu"));
                    PharoApp.setRightSoftView(PharoApp.getIntSetting("view.igm", 0));
                    break;
                case 2:
                    this.state[16] = 2;
                    this.switches[8] = true;
                    PharoApp.setRightLabel(this.labels[2]);
                    break;
                case 3:
                    this.state[16] = 3;
                    this.switches[8] = true;
                    PharoApp.setRightLabel(this.labels[2]);
                    break;
                default:
                    break;
                }

                this.applyGameType(PharoApp.getSetting("mp.type"));
                this.state[23] = PharoApp.getIntSetting("mp.length", 1);
                this.state[15] = 2;
                PharoApp.putSetting("match.save.mode", "" + this.state[15], true);
                // The other face is 1 when the player's own head index is 0 and 0 otherwise, so
                // the two portraits never show the same head.
                if(PharoApp.getIntSetting("profile.head", 11) - 1 == 0) {
                    this.state[22] = 1;
                    break;
                }

                this.state[22] = 0;
                break;
            case 3:
                // Career event e sets crowd (e-1)/3, venue e%3+1 and background e%4+1; for e = 5
                // that gives crowd 1, venue 3, background 2. Career matches are 501 against the
                // computer.
                this.state[52] = (PharoApp.getIntSetting("career.event", 1) - 1) / 3;
                this.state[51] = PharoApp.getIntSetting("career.event", 1) % 3 + 1;
                this.state[48] = PharoApp.getIntSetting("career.event", 1) % 4 + 1;
                this.state[16] = 0;
                this.state[24] = 0;
                this.state[23] = PharoApp.getIntSetting("career.legs", 1);
                this.state[15] = 3;
                PharoApp.putSetting("match.save.mode", "" + this.state[15], true);
                this.state[22] = PharoApp.getIntSetting("career.opponent", 1) - 1;
                this.state[17] = this.state[22];
                break;
            case 4:
                this.setDefaultMatch();
                restore = true;
                break;
            default:
                break;
            }

            // A resume goes on to state 21. A new match resets the result and score, starts with
            // the throw for the start (state[25] 4) and shows the intro, or sets up the link
            // first.
            if(restore) {
                this.enterState(21);
                break;
            }

            this.loadPlayerNames();
            PharoApp.putSetting("match.result", "0", true);
            this.state[14] = 0;
            PharoApp.putSetting("match.score", "" + this.state[14], true);
            this.state[25] = 4;
            switch(this.state[16]) {
            case 0:
            case 1:
                switch(this.state[24]) {
                case 0:
                case 1:
                case 2:
                case 3:
                    PharoApp.putSetting("match.legs.player1", "0", true);
                    PharoApp.putSetting("match.legs.player2", "0", true);
                    PharoApp.putSetting("match.player", "0", true);
                    this.enterState(22);
                    break;
                default:
                    break;
                }
                break dispatch;
            case 2:
            case 3:
                this.enterState(24);
                break;
            default:
                break;
            }
            return;
        }
        case 5:
            return;
        case 6:
            // State 6, who throws first: fire starts the chosen game type with the winner of the
            // throw as the starting player and no legs won.
            if(this.switches[4]) {
                this.switches[4] = false;
                this.state[25] = this.state[24];
                PharoApp.putSetting("match.player", String.valueOf(this.state[21]), true);
                PharoApp.putSetting("match.legs.player1", "0", true);
                PharoApp.putSetting("match.legs.player2", "0", true);
                this.enterState(0);
                return;
            }
            break;
        // State 7, result screen. In 501/301 the match is won once the leg winner holds more than
        // half the legs: with 3 legs, 2 > 3 - 2 ends it and 1 > 2 does not. A win saves the
        // result, adds 1000 for player 0, and leaves by transition 16 against the computer or 2
        // otherwise. Otherwise the other player starts the next leg. Clock and cricket, settled in
        // state 16, leave at once.
        case 7:
            if(this.switches[4]) {
                this.switches[4] = false;
                if(this.state[25] != 3 && this.state[25] != 2) {
                    if(this.state[19 + this.state[21]] > this.state[23] - this.state[19 + this.state[21]]) {
                        if(this.state[21] == 0) {
                            PharoApp.putSetting("match.result", "1", true);
                            this.state[14] += 1000;
                            PharoApp.putSetting("match.score", "" + this.state[14], true);
                        } else {
                            PharoApp.putSetting("match.result", "2", true);
                            PharoApp.putSetting("match.score", "0", true);
                        }

                        if(this.state[16] != 1 && this.state[16] != 2 && this.state[16] != 3) {
                            PharoApp.startTransition(16);
                        } else {
                            PharoApp.startTransition(2);
                        }

                        this.enterState(5);
                        return;
                    }

                    if(PharoApp.getIntSetting("match.player", 0) == 0) {
                        PharoApp.putSetting("match.player", "1", true);
                    } else {
                        PharoApp.putSetting("match.player", "0", true);
                    }

                    this.enterState(0);
                    return;
                }

                if(this.state[16] != 1 && this.state[16] != 2 && this.state[16] != 3) {
                    PharoApp.startTransition(16);
                } else {
                    PharoApp.startTransition(2);
                }

                this.enterState(5);
                return;
            }

            this.tickTracks();
            return;
        case 8:
            // State 8, the message before the throw for the start. In a linked game the right soft
            // key asks to quit. Fire starts throwing, except on the joining device, which waits in
            // state 15 for the host's dart.
            if(this.state[16] != 3 && this.state[16] != 2 || !this.switches[5]) {
                if(this.switches[4]) {
                    switch(this.state[16]) {
                    case 3:
                        this.enterState(15);
                        return;
                    default:
                        this.enterState(1);
                        return;
                    }
                }
                break;
            }

            this.enterState(18);
            return;
        // State 9 slides the three 180 digits in one at a time, 72 pixels per 50 ms, to x 31, 64
        // and 97, and holds one second after the last. They then slide out past -33 the same way,
        // after which state 2 follows. On a 176-pixel screen a digit goes 176, 104, 32, then 31
        // after clamping.
        case 9: {
            // slides the "180" digits in and out
            boolean finished = false;
            if(System.currentTimeMillis() >= this.timers[4]) {
                int slot;
                int stopX;
                int delay;
                switch(this.state[86]) {
                case 0:
                    slot = 87;
                    stopX = 31;
                    delay = 50;
                    break;
                case 1:
                    slot = 88;
                    stopX = 64;
                    delay = 50;
                    break;
                default:
                    slot = 89;
                    stopX = 97;
                    delay = 1000;
                    break;
                }

                // state[85] phases: 0 slides a digit in, 1 moves on to the next digit in, 2 slides
                // a digit out, 3 moves on to the next digit out. state[86] is the digit being
                // moved.
                switch(this.state[85]) {
                case 0:
                    if(this.state[slot] > stopX) {
                        this.state[slot] -= 72;
                        if(this.state[slot] < stopX) {
                            this.state[slot] = stopX;
                        }
                    }

                    if(this.state[slot] == stopX) {
                        this.state[85] = 1;
                        this.timers[4] = System.currentTimeMillis() + delay;
                        break;
                    }

                    this.timers[4] = System.currentTimeMillis() + 50L;
                    break;
                case 1:
                    if(this.state[86] < 2) {
                        ++this.state[86];
                        this.timers[4] = System.currentTimeMillis() + 50L;
                        this.state[85] = 0;
                        break;
                    }

                    this.state[86] = 0;
                    this.state[85] = 2;
                    break;
                case 2:
                    if(this.state[slot] > -33) {
                        this.state[slot] -= 72;
                    }

                    if(this.state[slot] <= -33) {
                        this.state[85] = 3;
                        this.timers[4] = System.currentTimeMillis() + delay;
                        break;
                    }

                    this.timers[4] = System.currentTimeMillis() + 50L;
                    break;
                case 3:
                    if(this.state[86] < 2) {
                        ++this.state[86];
                        this.timers[4] = System.currentTimeMillis() + 50L;
                        this.state[85] = 2;
                        break;
                    }

                    finished = true;
                    break;
                default:
                    break;
                }
            }

            if(finished) {
                this.enterState(2);
                return;
            }
            break;
        }
        // State 10 waits for the next local player to press fire before aiming.
        case 10:
            if(this.switches[4]) {
                this.switches[4] = false;
                this.enterState(1);
            }
            break;
        // State 11, intro: fire starts the first leg; until then the portraits and banners keep
        // moving.
        case 11:
            if(this.switches[4]) {
                this.enterState(0);
                return;
            }

            this.tickTracks();
            return;
        // States 12 and 13 wait for the link. Statuses 0 and 4 are failures that close it and show
        // state 14. Status 3 means connected: the host then sends the game type and number of
        // legs, and both devices wait in state 15. The host starts with player 0 on turn and the
        // joiner with player 1.
        case 12:
        case 13:
            if(this.switches[5]) {
                this.enterState(18);
                return;
            }

            switch(this.link.getStatus()) {
            case 0:
            case 4:
                PharoApp.setPauseDisabled(false);
                this.link.close();
                this.link = null;
                this.enterState(14);
                break dispatch;
            case 3:
                PharoApp.setPauseDisabled(false);
                PharoApp.putSetting("match.legs.player1", "0", true);
                PharoApp.putSetting("match.legs.player2", "0", true);
                PharoApp.putSetting("match.player", this.state[16] == 2 ? "0" : "1", true);
                if(this.state[16] == 2) {
                    this.sendLinkMessage(3);
                }

                this.enterState(15);
                break;
            default:
                break;
            }
            return;
        case 14:
        case 17:
            if(this.switches[4]) {
                PharoApp.startTransition(2);
                this.enterState(5);
                return;
            }
            break;
        // State 15 waits for a link message. Types 1 and 5 carry a dart and are answered with 2 or
        // 6. A 2 lets the local player throw again and a 6 ends the local turn. A 3 carries the
        // game type and legs and is answered with 4, and a 3 or 4 takes the device to the intro. A
        // dropped link shows state 17.
        case 15:
            if(this.switches[5]) {
                this.enterState(18);
                return;
            }

            if(this.pollLink()) {
                int next = -1;
                if(this.link.hasMessage()) {
                    int type = this.link.readType();
                    switch(type) {
                    case 1:
                    case 5:
                        this.link.beginRead();
                        this.state[42] = this.link.readInt();
                        this.state[43] = this.link.readInt();
                        this.state[44] = this.link.readInt();
                        this.state[45] = this.link.readInt();
                        this.switches[7] = this.link.readInt() == 1;
                        this.link.endRead();
                        if(type == 1) {
                            this.sendLinkMessage(2);
                        } else {
                            this.sendLinkMessage(6);
                        }

                        next = 0;
                        break;
                    case 2:
                        this.link.beginRead();
                        this.link.endRead();
                        next = 0;
                        break;
                    case 3:
                        this.link.beginRead();
                        this.state[24] = this.link.readInt();
                        this.state[23] = this.link.readInt();
                        this.link.endRead();
                        this.sendLinkMessage(4);
                        next = 1;
                        break;
                    case 4:
                        this.link.beginRead();
                        this.link.endRead();
                        next = 1;
                        break;
                    case 6:
                        this.link.beginRead();
                        this.link.endRead();
                        next = 2;
                        break;
                    default:
                        break;
                    }
                }

                switch(next) {
                case 0:
                    this.enterState(1);
                    break dispatch;
                case 1:
                    this.enterState(22);
                    break dispatch;
                case 2:
                    this.enterState(16);
                    break;
                default:
                    break;
                }
                return;
            }

            this.enterState(17);
            return;
        // State 16, end of turn. 501/301: the turn is subtracted only when it does not go below
        // zero, and a 180 by player 0 adds 10 to the match score. Reaching zero wins the leg: a
        // win by player 0 adds the opponent's remaining score, while a win by player 1 subtracts
        // player 0's remaining.
        case 16:
            switch(this.state[25]) {
            case 0:
            case 1:
                if(this.state[57 + this.state[18]] - this.turnTotal >= 0) {
                    this.state[57 + this.state[18]] -= this.turnTotal;
                    if(this.state[18] == 0) {
                        if(this.turnTotal == 180) {
                            this.state[14] += 10;
                        }

                        PharoApp.putSetting("match.score", "" + this.state[14], true);
                    }
                }

                this.texts[this.state[18]] = "" + this.state[57 + this.state[18]];
                if(this.state[57 + this.state[18]] == 0) {
                    if(this.state[18] == 0) {
                        this.state[14] += this.state[58];
                    } else {
                        this.state[14] -= this.state[57];
                    }

                    PharoApp.putSetting("match.score", "" + this.state[14], true);
                    this.state[21] = this.state[18];
                    PharoApp.putSetting("match.winner", "" + this.state[21], true);
                    // The winner's legs are counted and saved so the next leg reads them back in
                    // state 0.
                    ++this.state[19 + this.state[21]];
                    if(this.state[21] == 0) {
                        PharoApp.putSetting("match.legs.player1", "" + this.state[19 + this.state[21]], true);
                    } else {
                        PharoApp.putSetting("match.legs.player2", "" + this.state[19 + this.state[21]], true);
                    }

                    this.wrapMessage(this.texts[6 + this.state[21]] + " " + this.labels[12]);
                    this.enterState(23);
                    return;
                }

                // A turn that does not win pauses one second in state 2. A 180 first plays the
                // banner, with all three digits starting at the right screen edge.
                this.timers[2] = System.currentTimeMillis() + 1000L;
                if(this.turnTotal == 180) {
                    this.state[87] = PharoApp.screenWidth;
                    this.state[88] = PharoApp.screenWidth;
                    this.state[89] = PharoApp.screenWidth;
                    this.state[86] = 0;
                    this.timers[4] = System.currentTimeMillis() + 50L;
                    this.state[85] = 0;
                    PharoApp.playMusic("snd.180");
                    this.enterState(9);
                    return;
                }

                this.enterState(2);
                return;
            case 2:
                // Clock: a position of 45, set by a bull on 20, wins the game at once.
                if(this.state[57 + this.state[18]] == 45) {
                    if(this.state[18] == 0) {
                        PharoApp.putSetting("match.result", "1", true);
                        this.state[14] += 1000;
                        PharoApp.putSetting("match.score", "" + this.state[14], true);
                    } else {
                        PharoApp.putSetting("match.result", "2", true);
                        PharoApp.putSetting("match.score", "0", true);
                    }

                    this.state[21] = this.state[18];
                    this.enterState(23);
                    return;
                }

                this.enterState(3);
                return;
            // Cricket checks player 0 first, so if both sides count as closed, player 0 wins.
            case 3:
                if(this.isSideClosed(0)) {
                    PharoApp.putSetting("match.result", "1", true);
                    this.state[21] = 0;
                    this.state[14] += 1000;
                    PharoApp.putSetting("match.score", "" + this.state[14], true);
                    this.enterState(23);
                    return;
                }

                if(this.isSideClosed(1)) {
                    PharoApp.putSetting("match.result", "2", true);
                    this.state[21] = 1;
                    PharoApp.putSetting("match.score", "0", true);
                    this.enterState(23);
                    return;
                }

                this.enterState(3);
                return;
            // Throw for the start: each player's squared distance from the centre is stored; after
            // both have thrown, the smaller wins. A tie goes to player 0, except on the joining
            // device, where it goes to player 1. Since each device's own darts are player 0, both
            // ends give a tie to the host.
            case 4:
                // throw for the start: the dart closest to the bull wins
                this.state[4 + this.state[18]] = this.throwPixelX[0] * this.throwPixelX[0] + this.throwPixelY[0] * this.throwPixelY[0];
                ++this.state[6];
                if(this.state[6] < 2) {
                    this.enterState(3);
                    return;
                }

                if(this.state[16] == 3) {
                    if(this.state[4] < this.state[5]) {
                        this.state[21] = 0;
                    } else {
                        this.state[21] = 1;
                    }
                } else if(this.state[4] <= this.state[5]) {
                    this.state[21] = 0;
                } else {
                    this.state[21] = 1;
                }

                PharoApp.putSetting("match.winner", "" + this.state[21], true);
                this.wrapMessage(this.texts[6 + this.state[21]] + " " + this.labels[11]);
                this.enterState(6);
                return;
            default:
                this.timers[2] = System.currentTimeMillis() + 1000L;
                this.enterState(2);
                return;
            }
        // State 18, quit confirmation: fire (yes) leaves the match; right soft (no) returns to the
        // saved state and restores its soft key labels.
        case 18:
            if(this.switches[4]) {
                this.switches[4] = false;
                PharoApp.startTransition(2);
                this.enterState(5);
                return;
            }

            if(this.switches[5]) {
                this.enterState(this.state[50]);
                PharoApp.setLeftLabel(this.texts[8]);
                PharoApp.setRightLabel(this.texts[9]);
                return;
            }
            break;
        // State 19 sets up the board: popup track 5 range 0..500, aiming constants (100 ms tick,
        // radius 1..23, step 2..6, 21-degree turn) and the HUD captions, then a fresh throw.
        case 19:
            this.loadImages(1);
            AppUtil.setTimer(3, this.animStep, this.animTime, 50);
            AppUtil.initRange(this.tracks[5], 0, 500, 100, false, false);
            this.state[76] = 100;
            this.state[66] = 1;
            this.state[67] = 23;
            this.state[68] = 0;
            this.state[69] = 2;
            this.state[70] = 2;
            this.state[71] = 6;
            this.state[73] = 21;
            this.resetThrow();
            this.loadHudText();
            // Cricket panel: by default right-aligned at the height of images[1]; the other
            // position is x 0 at the same height. state[94], one less than the mark image's width,
            // spaces the marks.
            if(this.state[25] == 3) {
                int boardHeight = images[1].getHeight();

                try {
                    this.state[94] = images[21].getWidth() - 1;
                    this.state[90] = PharoApp.screenWidth - images[20].getWidth();
                    this.state[91] = boardHeight;
                    this.state[93] = this.state[91];
                    this.state[92] = 0;
                    this.switches[11] = false;
                } catch (Exception ex) {
                }
            }

            this.resetThrow();
            this.state[3] = 10;
            // Then comes the start message for the throw for the start, aiming for a local player,
            // or the wait for a linked remote player.
            if(this.state[25] == 4) {
                this.enterState(8);
            } else if(this.state[16] != 2 && this.state[16] != 3 || this.state[18] != 1) {
                this.enterState(1);
            } else {
                this.enterState(15);
            }

            PharoApp.setNeedsRedraw(false);
            return;
        // State 21 resumes a saved match, and the loaded state[47] decides what to reload. Intro
        // and result screens (7 and 11) need image set 0, every other state the board set and HUD
        // texts, and each gets back the soft labels it had.
        case 21:
            this.resetDartPositions();
            this.loadPlayerNames();
            PharoApp.putSetting("match.restore", "0", true);
            this.loadResume(this.state[15]);
            if(this.state[47] != 11 && this.state[47] != 7) {
                this.loadImages(1);
                this.loadHudText();
                this.state[3] = 10;
            }

            switch(this.state[47]) {
            case 1:
                PharoApp.setLeftLabel("");
                switch(this.state[46]) {
                case 0:
                    if(this.state[16] == 0 && this.state[18] == 0) {
                        PharoApp.setLeftLabel(this.labels[9]);
                    }
                    return;
                case 2:
                    PharoApp.setLeftLabel(this.labels[9]);
                    break dispatch;
                default:
                    return;
                }
            case 7:
            case 11:
                // Intro and result screens need image set 0, then share the left label of states 6
                // and 8.
                this.loadImages(0);
                // falls through
            case 6:
            case 8:
                PharoApp.setLeftLabel(this.labels[1]);
                break dispatch;
            default:
                break;
            }
            return;
        // State 22 builds the intro screen, and 23 the result screen after a leg or game.
        case 22:
            this.loadImages(0);
            this.layoutScreen(0);
            this.enterState(11);
            return;
        case 23:
            this.loadImages(0);
            this.layoutScreen(1);
            this.enterState(7);
            return;
        // State 24 opens the link with a fixed service id. The host (state[16] 2) calls host() and
        // starts as player 0, and the joiner calls join(). Pausing stays disabled until state 12
        // or 13 sees the connection succeed or fail.
        case 24:
            this.loadImages(1);
            this.loadHudText();
            PharoApp.setPauseDisabled(true);
            this.link = new LinkSession("E62D5A60FFF311DC95FF0800200C9A66");
            switch(this.state[16]) {
            case 2:
                PharoApp.putSetting("match.player", "0", true);
                this.link.host();
                this.enterState(12);
                break dispatch;
            case 3:
                this.link.join();
                this.enterState(13);
                break;
            default:
                break;
            }
            return;
        // State 25, queued by show(), runs the garbage collector after the image cache was
        // cleared, then goes on to loading.
        case 25:
            System.gc();
            this.enterState(4);
            return;
        default:
            break;
        }

    }

    /**
     * Scoreboard header labels. A failure leaves the remaining ones unset.
     */
    private void loadLabels() {
        try {
            this.labels[14] = PharoApp.getSetting("3000");
            this.labels[15] = PharoApp.getSetting("3002");
            this.labels[16] = PharoApp.getSetting("3001");
            this.labels[17] = PharoApp.getSetting("3003");
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * texts[6] and texts[7] keep the full names for messages; texts[4] and texts[5] are cut to 8
     * characters for the scoreboard. If reading the nickname or the opponent's name throws,
     * labels[7] or labels[6] is used instead. Linked and same-device games always use labels[6]
     * for the second player.
     */
    private void loadPlayerNames() {
        try {
            this.texts[4] = PharoApp.getSetting("profile.nickname").toUpperCase();
        } catch (Exception ex) {
            this.texts[4] = this.labels[7];
        }

        this.texts[6] = this.texts[4];
        if(this.state[16] != 1 && this.state[16] != 2 && this.state[16] != 3) {
            try {
                this.texts[5] = PharoApp.getSetting("str.opponent." + (this.state[22] + 1)).toUpperCase();
            } catch (Exception ex) {
                this.texts[5] = this.labels[6];
            }
        } else {
            this.texts[5] = this.labels[6];
        }

        this.texts[7] = this.texts[5];

        // scoreboard names are cut to 8 characters
        for(int i = 0; i < 2; ++i) {
            if(this.texts[4 + i].length() > 8) {
                this.texts[4 + i] = this.texts[4 + i].substring(0, 8);
            }
        }

    }

    /**
     * Draws the score panel below the board at y 144: names in the left column, then divider
     * images and numbers per game type. Numbers are right-aligned so their last character ends at
     * 129 + 5 cells; with 6-pixel cells that is x 159, so "501" starts at x 141.
     */
    private void drawScoreboard(Graphics g) {
        g.drawImage(images[17], 0, 144, 0);
        this.font.drawText(this.labels[14], g, 0, 149, false, false);
        this.font.drawText(this.texts[4], g, 0, 167, false, false);
        this.font.drawText(this.texts[5], g, 0, 182, false, false);
        if(this.state[25] == 4) {
            g.drawImage(images[6], 80, 148, 0);
            g.drawImage(images[6], 80, 166, 0);
            g.drawImage(images[6], 80, 181, 0);
        } else if(this.state[25] == 3) {
            g.drawImage(images[6], 80, 148, 0);
            g.drawImage(images[6], 126, 148, 0);
            g.drawImage(images[6], 80, 166, 0);
            g.drawImage(images[6], 126, 166, 0);
            g.drawImage(images[6], 80, 181, 0);
            g.drawImage(images[6], 126, 181, 0);
            this.font.drawText(this.labels[16], g, 129, 149, false, false);
            int rightX = 129 + this.font.cellWidth * 5;
            this.font.drawText(this.texts[0], g, rightX - this.font.cellWidth * this.texts[0].length(), 167, false, false);
            this.font.drawText(this.texts[1], g, rightX - this.font.cellWidth * this.texts[1].length(), 182, false, false);
        } else if(this.state[25] == 2) {
            this.font.drawText(this.labels[17], g, 83, 149, false, false);
            g.drawImage(images[6], 80, 148, 0);
            g.drawImage(images[6], 80, 166, 0);
            g.drawImage(images[6], 80, 181, 0);
            int rightX = PharoApp.screenWidth;
            String first;
            // Clock shows the next number to hit, or B once the position has reached 20,
            // right-aligned to the screen edge.
            if(this.state[57] >= 20) {
                first = "B";
            } else {
                first = "" + (this.state[57] + 1);
            }

            this.font.drawText(first, g, rightX - this.font.cellWidth * first.length(), 167, false, false);
            String second;
            if(this.state[58] >= 20) {
                second = "B";
            } else {
                second = "" + (this.state[58] + 1);
            }

            this.font.drawText(second, g, rightX - this.font.cellWidth * second.length(), 182, false, false);
        } else {
            for(int column = 0; column < 2; ++column) {
                int columnX;
                if(column == 0) {
                    columnX = 80;
                } else {
                    columnX = 126;
                }

                this.font.drawText(this.labels[15 + column], g, columnX + 3, 149, false, false);
                g.drawImage(images[6], columnX, 148, 0);
                g.drawImage(images[6], columnX, 166, 0);
                g.drawImage(images[6], columnX, 181, 0);
            }

            // 501/301 show legs won at 83 + 3 cells and the remaining score in the second column;
            // a null score text is skipped.
            int legsX = 83 + this.font.cellWidth * 3;
            this.font.drawText("" + this.state[19], g, legsX, 167, false, false);
            this.font.drawText("" + this.state[20], g, legsX, 182, false, false);
            int rightX = 129 + this.font.cellWidth * 5;
            String first = this.texts[0];
            if(first != null) {
                this.font.drawText(first, g, rightX - this.font.cellWidth * first.length(), 167, false, false);
            }

            String second = this.texts[1];
            if(second != null) {
                this.font.drawText(second, g, rightX - this.font.cellWidth * second.length(), 182, false, false);
            }
        }

    }

    /** Starts the sliding score text after a dart has landed. */
    private void startScorePopup(int duration) {
        // Restarts timer 3 with a step of 50 and resets track 5, which drives the popup's x.
        // state[0] at 0 keeps drawScorePopup silent until the first tick.
        AppUtil.setTimer(3, this.animStep, this.animTime, 50);
        AppUtil.resetDirection(this.tracks[5]);
        this.state[1] = 0;
        this.state[0] = 0;
        this.state[2] = 500;
    }

    /**
     * Advances the sliding score text.
     * Returns -2 when it reaches the middle, 0 when it has finished and -1 otherwise.
     */
    private int tickScorePopup() {
        // Each tick maps track 5's value (range 0..500 from state 19) onto the screen: 500 gives x
        // = w/2, which is 88 on a 176-pixel screen. At that midpoint the timer step changes to 2,
        // and the next tick reports the end.
        int result = -1;
        if(AppUtil.isTimerElapsed(3, this.animStep, this.animTime)) {
            AppUtil.advance(this.tracks[5]);
            switch(this.state[1]) {
            case 0:
                if(this.tracks[5][6] == 500) {
                    AppUtil.setTimer(3, this.animStep, this.animTime, 2);
                    result = -2;
                    this.state[1] = 1;
                }
                break;
            case 1:
                result = 0;
                break;
            default:
                break;
            }

            this.state[0] = this.tracks[5][6] * PharoApp.screenWidth / 1000;
        }

        return result;
    }

    private void drawScorePopup(Graphics g) {
        try {
            // Nothing is drawn at x 0, which keeps the popup hidden between darts.
            if(this.texts[2] != null && this.state[0] != 0) {
                this.font.drawText(this.texts[2], g, this.state[0], this.state[3], false, true);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Splits a message into lines that fit the screen width, for drawCenteredLines to show.
     */
    private void wrapMessage(String message) {
        this.wrappedText = AppUtil.wrapText(message, PharoApp.screenWidth, this.font.cellWidth);
    }

    /**
     * Cricket start: both side totals go to 0 and each side's seven counts (slots 26-32 and 33-39)
     * to startCounts.
     */
    private void resetScores() {
        int base = 26;

        for(int side = 0; side < 2; ++side) {
            this.state[40 + side] = 0;

            for(int i = 0; i < 7; ++i) {
                this.state[base + i] = startCounts[i];
            }

            base = 33;
        }

    }

    /** Cricket: applies a hit to the side's marks, or scores it while the opponent has the number open. */
    private void applyHit(int side, int value, int multiplier) {
        // A negative count means the number is still open for that side, and a hit adds value ×
        // multiplier. If that closes it (count above 0) while the opponent has it closed too, the
        // surplus drops to 0. A hit on a number the side has already closed scores only while the
        // opponent's count is negative. For example, -40 hit with a treble 20 becomes 20 points if
        // the opponent is still open.
        int opponentBase = side == 0 ? 33 : 26;
        int ownBase = side == 0 ? 26 : 33;
        boolean found = false;

        for(int i = 0; i < sectorValues.length && !found; ++i) {
            if(value == sectorValues[i]) {
                found = true;
                if(this.state[ownBase + i] < 0) {
                    this.state[ownBase + i] += value * multiplier;
                    if(this.state[ownBase + i] > 0 && this.state[opponentBase + i] >= 0) {
                        this.state[ownBase + i] = 0;
                    }
                } else if(this.state[opponentBase + i] < 0) {
                    this.state[ownBase + i] += value * multiplier;
                }
            }
        }

    }

    /**
     * Only positive counts are points; open numbers (negative) and closed numbers without a
     * surplus (0) add nothing.
     */
    private int sideTotal(int side) {
        int total = 0;
        int base = side == 0 ? 26 : 33;

        for(int i = 0; i < 7; ++i) {
            if(this.state[base + i] > 0) {
                total += this.state[base + i];
            }
        }

        return total;
    }

    /** Cricket: true when the side has closed every number and is not behind on points (level: it closed first). */
    private boolean isSideClosed(int side) {
        int base = side == 0 ? 26 : 33;
        int other = side == 0 ? 1 : 0;
        boolean closed;
        // Comparing totals first means a closed side still behind on points has not won; it can
        // keep scoring on numbers the other side has open.
        if(this.sideTotal(side) >= this.sideTotal(other)) {
            closed = true;

            for(int i = 0; i < 7; ++i) {
                if(this.state[base + i] < 0) {
                    closed = false;
                }
            }
        } else {
            closed = false;
        }

        return closed;
    }

    /**
     * Caption widths in pixels are stored so drawTvCaptions can right-align them, and the logo
     * position is set to 0,0.
     */
    private void loadHudText() {
        try {
            this.state[55] = 0;
            this.state[56] = 0;
            this.labels[18] = PharoApp.getSetting("3009");
            this.labels[19] = PharoApp.getSetting("3010");
            this.state[53] = this.labels[18].length() * this.font.cellWidth;
            this.state[54] = this.labels[19].length() * this.font.cellWidth;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void drawLogo(Graphics g) {
        if(images[3] != null) {
            g.drawImage(images[3], this.state[55], this.state[56], 20);
        }

    }

    /**
     * Caption 18 sits in the board view's bottom-right corner. Caption 19 is added at the screen's
     * right edge only during the computer's turn.
     */
    private void drawTvCaptions(Graphics g) {
        this.font.drawText(this.labels[18], g, this.aimer.viewX + this.aimer.viewWidth - this.state[53], this.aimer.viewY + this.aimer.viewHeight - this.font.cellHeight, false, false);
        if(this.state[18] == 1 && this.state[16] == 0) {
            this.font.drawText(this.labels[19], g, PharoApp.screenWidth - this.state[54], this.aimer.viewY + this.aimer.viewHeight - this.font.cellHeight, false, false);
        }

    }

    /**
     * Message layouts: 1 and 5 carry the last dart's x, y, value, ring and a 1/0 wire flag,
     * matching the reads in update state 15; 2, 4 and 6 carry nothing; 3 carries the game type and
     * number of legs.
     */
    private void sendLinkMessage(int type) {
        switch(type) {
        case 1:
        case 5: {
            int last = this.throwCount - 1;
            this.link.writeType(type);
            this.link.writeInt(this.throwPixelX[last]);
            this.link.writeInt(this.throwPixelY[last]);
            this.link.writeInt(this.throwValue[last]);
            this.link.writeInt(this.throwMultiplier[last]);
            this.link.writeInt(this.aimer.onWire ? 1 : 0);
            this.link.send();
            return;
        }
        case 2:
        case 4:
        case 6:
            this.link.writeType(type);
            this.link.send();
            break;
        case 3:
            this.link.writeType(3);
            this.link.writeInt(this.state[24]);
            this.link.writeInt(this.state[23]);
            this.link.send();
            return;
        default:
            break;
        }

    }

    /** Returns true while the link is up; closes and drops it once it has failed. */
    private boolean pollLink() {
        boolean connected = false;

        try {
            if(this.link != null) {
                // Statuses 0 and 4 count as failed, as in states 12 and 13. An exception while
                // polling also returns false.
                switch(this.link.getStatus()) {
                case 0:
                case 4:
                    this.link.close();
                    this.link = null;
                    break;
                default:
                    connected = true;
                    break;
                }
            }
        } catch (Exception ex) {
        }

        return connected;
    }

    /**
     * Reads one entry in writeStrings' format: an int flag, 0 for null, otherwise followed by UTF
     * text. Any read error gives null.
     */
    private static String readString(DataInputStream in) {
        String value;
        try {
            if(in.readInt() == 0) {
                value = null;
            } else {
                value = in.readUTF();
            }
        } catch (Exception ex) {
            value = null;
        }

        return value;
    }

    /**
     * Writes the length, then each entry as a flag plus UTF text. A null array is written as
     * length 0, which readStrings turns back into null, just as it does an empty array.
     */
    private static void writeStrings(DataOutputStream out, String[] values) {
        try {
            if(values == null) {
                out.writeInt(0);
                return;
            }

            int length = values.length;
            out.writeInt(length);

            for(int i = 0; i < length; ++i) {
                String value = values[i];

                try {
                    if(value == null) {
                        out.writeInt(0);
                    } else {
                        out.writeInt(1);
                        out.writeUTF(value);
                    }
                } catch (Exception ex) {
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static String[] readStrings(DataInputStream in) {
        String[] values;
        try {
            int length = in.readInt();
            if(length == 0) {
                values = null;
            } else {
                values = new String[length];

                for(int i = 0; i < length; ++i) {
                    values[i] = readString(in);
                }
            }
        } catch (Exception ex) {
            values = null;
        }

        return values;
    }

    /**
     * Writes a length-prefixed int array, with a null array written as length 0.
     */
    private static void writeInts(DataOutputStream out, int[] values) {
        try {
            if(values == null) {
                out.writeInt(0);
                return;
            }

            int length = values.length;
            out.writeInt(length);

            for(int i = 0; i < length; ++i) {
                out.writeInt(values[i]);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Length 0 reads back as null, so empty and null arrays come back the same. An error part way
     * through also gives null, dropping the values already read.
     */
    private static int[] readInts(DataInputStream in) {
        int[] values;
        try {
            int length = in.readInt();
            if(length == 0) {
                values = null;
            } else {
                values = new int[length];

                for(int i = 0; i < length; ++i) {
                    values[i] = in.readInt();
                }
            }
        } catch (Exception ex) {
            values = null;
        }

        return values;
    }

    /**
     * Same layout as writeInts, one boolean per entry.
     */
    private static void writeBooleans(DataOutputStream out, boolean[] values) {
        try {
            if(values == null) {
                out.writeInt(0);
                return;
            }

            int length = values.length;
            out.writeInt(length);

            for(int i = 0; i < length; ++i) {
                out.writeBoolean(values[i]);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Same rules as readInts: length 0 or a read error gives null.
     */
    private static boolean[] readBooleans(DataInputStream in) {
        boolean[] values;
        try {
            int length = in.readInt();
            if(length == 0) {
                values = null;
            } else {
                values = new boolean[length];

                for(int i = 0; i < length; ++i) {
                    values[i] = in.readBoolean();
                }
            }
        } catch (Exception ex) {
            values = null;
        }

        return values;
    }

    /** Horizontal offset of a head inside the portrait strip image. */
    private int getIconOffset(int head) {
        int cell = this.layout[19];
        int offset;
        switch(head) {
        case 0:
            offset = cell;
            break;
        case 1:
            offset = 0;
            break;
        case 2:
            offset = cell << 1;
            break;
        case 3:
            offset = cell << 2;
            break;
        case 4:
            offset = 0;
            break;
        case 5:
            offset = cell;
            break;
        case 6:
            offset = 3 * cell;
            break;
        case 7:
            offset = 7 * cell;
            break;
        case 8:
            offset = 5 * cell;
            break;
        case 9:
            offset = 6 * cell;
            break;
        case 10:
            offset = cell << 1;
            break;
        case 11:
            offset = 3 * cell;
            break;
        case 12:
            offset = cell << 2;
            break;
        case 13:
            offset = 5 * cell;
            break;
        case 14:
            offset = 6 * cell;
            break;
        case 15:
            offset = 7 * cell;
            break;
        case 16:
            offset = cell << 3;
            break;
        default:
            offset = 0;
            break;
        }

        return offset;
    }

    /**
     * Portraits are images 1 (player 0) and 2 (player 1), both built in loadImages.
     */
    private static void drawPortrait(Graphics g, int x, int y, int player) {
        g.drawImage(images[1 + player], x, y, 0);
    }

    /** Draws the thrower in the split view, or the player's portrait when the split view is off. */
    private void drawPlayerView(Graphics g, int player, boolean zoomed) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if(!this.compact && player != 0) {
            int splitX = this.layout[18];
            if(!zoomed) {
                g.clipRect(splitX, 0, PharoApp.screenWidth - splitX, PharoApp.screenHeight);
            }

            int armFrame = this.state[49];
            int baseX = zoomed ? this.layout[3] : this.layout[2];

            try {
                g.drawImage(images[13], baseX - this.layout[3] + this.layout[6], 0, 0);
            } catch (Exception ex) {
            }

            try {
                g.drawImage(images[14], baseX - this.layout[3], 0, 0);
            } catch (Exception ex) {
            }

            try {
                g.drawImage(images[15], baseX - this.layout[3], this.layout[5], 0);
            } catch (Exception ex) {
            }

            try {
                g.drawImage(images[15], baseX - this.layout[3] + this.layout[6], this.layout[5], 0);
            } catch (Exception ex) {
            }

            try {
                g.drawImage(images[8 + armFrame], baseX + this.layout[7 + armFrame], this.layout[4] + this.layout[10 + armFrame], 0);
            } catch (Exception ex) {
            }

            try {
                g.drawImage(images[11], baseX + this.layout[14], this.layout[4] + this.layout[15], 0);
            } catch (Exception ex) {
            }

            try {
                g.drawImage(images[12], baseX + this.layout[16], this.layout[4] + this.layout[17], 0);
            } catch (Exception ex) {
            }

            if(!zoomed) {
                g.setColor(16777215);
                g.drawLine(splitX, this.aimer.viewY, splitX, this.aimer.viewY + this.aimer.viewHeight);
            }
        } else {
            drawPortrait(g, this.switches[6] ? 0 : PharoApp.screenWidth - this.layout[0], this.switches[6] ? this.layout[1] : 0, player);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Flips an image left to right one pixel column at a time. With the clip on column c, the
     * source is drawn at x 2c - (width - 1), so source column width - 1 - c lands in column c. For
     * width 10, column 0 shows source column 9.
     */
    private static Image mirrorImage(Image source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Image mirrored = Image.createImage(width, height);
        Graphics g = mirrored.getGraphics();

        for(int column = 0; column < width; ++column) {
            g.setClip(column, 0, 1, height);
            g.drawImage(source, -(width - 1 - column) + column, 0, 0);
        }

        return mirrored;
    }

    /** Loads the portraits, the split view images and the image set for the given screen (0 = intro, 1 = board). */
    private void loadImages(int set) {
        // All 22 slots are cleared first, so only the chosen set and the portraits exist
        // afterwards. Indices 3 to 6 hold different images in set 0 (vs, crowds, menu bar) and set
        // 1 (logo, circles, dart sprite, divider), so each screen state needs its own set loaded.
        for(int i = 0; i < 22; ++i) {
            images[i] = null;
        }

        int playerHead = PharoApp.getIntSetting("profile.head", 11) - 1;
        int opponent = this.state[22];
        int venue = this.state[51];
        int crowd = this.state[52];
        // compact is copied from switches[8] here, so a change to the flag applies from the next
        // load.
        this.layout[19] = 37;
        this.layout[1] = 0;
        this.switches[6] = false;
        this.compact = this.switches[8];

        // Each portrait is a copy of split_container with a 37-pixel head cell clipped in at 7,7.
        // Drawing the strip at 7 - offset puts the cell that starts at offset exactly there.
        try {
            Image container = Image.createImage("/split_container.png");
            this.layout[0] = container.getWidth();

            for(int i = 0; i < 2; ++i) {
                images[1 + i] = Image.createImage(container.getWidth(), container.getHeight());
                Graphics g = images[1 + i].getGraphics();
                g.drawImage(container, 0, 0, 0);
            }

            for(int i = 0; i < 2; ++i) {
                int strip;
                if(i == 0) {
                    strip = playerHead > 1 && playerHead < 10 ? 1 : 2;
                } else {
                    strip = opponent > 1 && opponent < 10 ? 1 : 2;
                }

                Image stripImage = Image.createImage("/Strip" + strip + ".png");
                int offset;
                if(i == 0) {
                    offset = this.getIconOffset(playerHead);
                } else {
                    offset = this.getIconOffset(opponent);
                }

                Graphics g = images[1 + i].getGraphics();
                g.setClip(7, 7, this.layout[19], this.layout[19]);
                g.drawImage(stripImage, 7 - offset, 7, 0);
            }
        } catch (Exception ex) {
        }

        // Split view images and offsets are looked up by opponent index in the board tables.
        // splitStatus records each step: upper case when loaded, lower case (or the crowd number)
        // when not.
        if(!this.compact) {
            this.layout[2] = figureX[opponent];
            this.layout[3] = figureZoomX[opponent];
            this.layout[4] = figureY[opponent];
            this.layout[5] = 112;
            this.layout[18] = 88;
            int arm = armImages[opponent];
            int head = headImages[opponent];
            int shirt = shirtImages[opponent];
            this.splitStatus = "A";

            try {
                images[13] = Image.createImage("/split_bkg" + venue + ".png");
                images[14] = mirrorImage(images[13]);
                this.layout[6] = images[13].getWidth();
                this.splitStatus = this.splitStatus + "B";
            } catch (Exception ex) {
                this.splitStatus = this.splitStatus + "b";
            }

            try {
                images[15] = Image.createImage("/split_crowd_" + crowd + ".png");
                this.splitStatus = this.splitStatus + "C";
            } catch (Exception ex) {
                this.splitStatus = this.splitStatus + crowd;
            }

            try {
                for(int frame = 0; frame < 3; ++frame) {
                    images[8 + frame] = Image.createImage("/split_arm_" + arm + "_" + frame + ".png");
                }

                this.layout[7] = armFrame0X[opponent];
                this.layout[10] = armFrame0Y[opponent];
                this.layout[8] = armFrame1X[opponent];
                this.layout[11] = armFrame1Y[opponent];
                this.layout[9] = armFrame2X[opponent];
                this.layout[12] = armFrame2Y[opponent];
                this.layout[13] = 100;
                this.splitStatus = this.splitStatus + "D";
            } catch (Exception ex) {
                this.splitStatus = this.splitStatus + "d";
            }

            try {
                images[11] = Image.createImage("/split_head_" + head + ".png");
                images[12] = Image.createImage("/split_shirt_" + shirt + ".png");
                this.splitStatus = this.splitStatus + "E";
            } catch (Exception ex) {
                this.splitStatus = this.splitStatus + "e";
            }

            this.layout[14] = headX[opponent];
            this.layout[15] = headY[opponent];
            this.layout[16] = shirtX[opponent];
            this.layout[17] = shirtY[opponent];
        }

        switch(set) {
        case 0:
            try {
                images[3] = Image.createImage("/vs.png");
                imageStatus = "J";
            } catch (Exception ex) {
                images[3] = null;
                imageStatus = "j";
            }

            try {
                images[4] = Image.createImage("/crowd1.png");
                imageStatus = imageStatus + "K";
            } catch (Exception ex) {
                images[4] = null;
                imageStatus = imageStatus + "k";
            }

            try {
                images[5] = Image.createImage("/crowd2.png");
                imageStatus = imageStatus + "L";
            } catch (Exception ex) {
                images[5] = null;
                imageStatus = imageStatus + "l";
            }

            try {
                images[6] = Image.createImage("/menu_item.png");
                imageStatus = imageStatus + "M";
            } catch (Exception ex) {
                images[6] = null;
                imageStatus = imageStatus + "m";
            }
            break;
        case 1:
            try {
                images[7] = Image.createImage("/dart_board.png");
                imageStatus = "A";
            } catch (Exception ex) {
                images[7] = null;
                imageStatus = "a";
            }

            try {
                // A background index of 0 or below loads no background image.
                if(this.state[48] < 1) {
                    images[16] = null;
                } else {
                    images[16] = Image.createImage("/background" + this.state[48] + ".png");
                }

                imageStatus = imageStatus + "B";
            } catch (Exception ex) {
                images[16] = null;
                imageStatus = imageStatus + "b";
            }

            try {
                // The dart sprite is dart1 or dart2, chosen by the player on turn (state[18]) when
                // the set is loaded.
                images[5] = Image.createImage("/dart" + (this.state[18] + 1) + ".png");
                imageStatus = imageStatus + "C";
            } catch (Exception ex) {
                images[5] = null;
                imageStatus = imageStatus + "c";
            }

            try {
                images[17] = Image.createImage("/scoreboard.png");
                imageStatus = imageStatus + "D";
            } catch (Exception ex) {
                images[17] = null;
                imageStatus = imageStatus + "d";
            }

            try {
                images[6] = Image.createImage("/divider.png");
                imageStatus = imageStatus + "E";
            } catch (Exception ex) {
                images[6] = null;
                imageStatus = imageStatus + "e";
            }

            try {
                images[18] = Image.createImage("/marker.png");
                imageStatus = imageStatus + "F";
            } catch (Exception ex) {
                images[18] = null;
                imageStatus = imageStatus + "f";
            }

            try {
                images[19] = Image.createImage("/180.png");
                imageStatus = imageStatus + "G";
            } catch (Exception ex) {
                images[19] = null;
                imageStatus = imageStatus + "g";
            }

            try {
                images[4] = Image.createImage("/circles.png");
                imageStatus = imageStatus + "H";
            } catch (Exception ex) {
                images[4] = null;
                imageStatus = imageStatus + "h";
            }

            try {
                images[3] = Image.createImage("/tv_logo.png");
                imageStatus = imageStatus + "I";
            } catch (Exception ex) {
                images[3] = null;
                imageStatus = imageStatus + "i";
            }

            try {
                images[20] = Image.createImage("/cricket_scr.png");
                images[21] = Image.createImage("/cricket_x.png");
                imageStatus = imageStatus + "J";
            } catch (Exception ex) {
                images[20] = null;
                images[21] = null;
                imageStatus = imageStatus + "j";
            }
            break;
        default:
            break;
        }

    }

    /**
     * New throw: the circle starts at full radius and shrinks, at a random angle in 0..359, with
     * the slowest step. Its first move comes after state[76] ms, and nothing is frozen and no ring
     * effect runs.
     */
    private void resetThrow() {
        this.state[65] = this.state[67];
        this.state[72] = Math.abs(random.nextInt() % 360);
        this.state[69] = this.state[70];
        this.state[83] = 1;
        this.state[84] = 1;
        this.timers[1] = System.currentTimeMillis() + this.state[76];
        this.computeAimPoint();
        this.state[77] = -1;
        this.state[78] = -1;
        this.state[81] = 0;
        this.state[82] = 0;
    }

    /**
     * Dot offset from the circle centre, 2 pixels outside the current radius. TrigTable is read at
     * twice the angle and the result scaled down by 1000.
     */
    private void computeAimPoint() {
        try {
            this.state[74] = TrigTable.cos(this.state[72] << 1) * (this.state[65] + 2) / 1000;
            this.state[75] = TrigTable.sin(this.state[72] << 1) * (this.state[65] + 2) / 1000;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Changes the radius step by a third of its range, which with the state 19 values is (6 - 2) /
     * 3 = 1, kept within 2..6. A perfect hit makes aiming faster and any other dart slower.
     */
    private void adjustPower(boolean faster) {
        if(faster) {
            this.state[69] += (this.state[71] - this.state[70]) / 3;
        } else {
            this.state[69] -= (this.state[71] - this.state[70]) / 3;
        }

        if(this.state[69] > this.state[71]) {
            this.state[69] = this.state[71];
        } else if(this.state[69] < this.state[70]) {
            this.state[69] = this.state[70];
        }

    }

    /**
     * The circle sprite holds 25 frames of 53 × 53 pixels in rows of eight. The radius, clamped to
     * 0..24, picks the frame, centred by a 26-pixel shift. Radius 19 is frame 3 of the third row,
     * drawn 106 pixels up and 159 left inside the clip. Without the sprite a plain circle is
     * drawn. The dot's y offset is subtracted because screen y grows downward.
     */
    private void drawAimMarker(Graphics g, int centerX, int centerY) {
        int diameter = this.state[65] << 1;
        int x = centerX;
        int y = centerY;
        if(images[4] != null) {
            int frame = diameter >> 1;
            if(frame < 0) {
                frame = 0;
            }

            if(frame > 24) {
                frame = 24;
            }

            x -= 26;
            y -= 26;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.clipRect(x, y, 53, 53);
            // the circle frames are laid out in rows of eight
            if(frame > 15) {
                frame -= 16;
                y -= 106;
            } else if(frame > 7) {
                frame -= 8;
                y -= 53;
            }

            g.drawImage(images[4], x - frame * 53, y, 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            g.setColor(65280);
            g.drawArc(x - (diameter >> 1) - 1, y - (diameter >> 1) - 1, diameter + 2, diameter + 2, 0, 360);
        }

        if(images[18] != null) {
            g.drawImage(images[18], centerX + this.state[74] - 2, centerY - this.state[75] - 2, 0);
        } else {
            g.setColor(16776960);
            g.fillArc(centerX + this.state[74] - 2, centerY - this.state[75] - 2, 4, 4, 0, 360);
        }

        // Perfect-hit rings: state[64] circles one pixel apart around the dot, enlarged by
        // state[61].
        if(this.state[82] == 1) {
            int hitX = centerX + this.state[74];
            int hitY = centerY - this.state[75];
            g.setColor(16776960);

            for(int ring = 0; ring < this.state[64]; ++ring) {
                g.drawArc(hitX - (diameter + this.state[61] >> 1) - ring, hitY - (diameter + this.state[61] >> 1) - ring, diameter + this.state[61] + (ring << 1), diameter + this.state[61] + (ring << 1), 0, 360);
            }
        }

    }

    /** Draws the cricket marks of both sides. */
    private void drawCricketMarks(Graphics g, int[] values) {
        int x;
        int y;
        if(this.switches[11]) {
            x = this.state[92];
            y = this.state[93];
        } else {
            x = this.state[90];
            y = this.state[91];
        }

        g.drawImage(images[20], x, y, 0);
        int base = 26;

        for(int side = 0; side <= 1; ++side) {
            int rowY = y + 19;

            for(int row = 0; row < 7; ++row) {
                int marks = 3 + values[base + row] / sectorValues[row];
                if(marks > 3) {
                    marks = 3;
                }

                int markX = x + (side == 0 ? 2 : 38);
                for(int i = 0; i < marks; ++i) {
                    g.drawImage(images[21], markX, rowY, 0);
                    markX += this.state[94];
                }

                rowY += 11;
            }

            base = 33;
        }

    }

    /**
     * Three dart sprites per turn; -1 means no dart is in flight.
     */
    private void resetDartPositions() {
        this.dartX = new int[3];
        this.dartY = new int[3];
        this.dartIndex = -1;
    }

    /**
     * Moves to the next of the three sprite slots, wrapping to 0, and remembers where the dart
     * will land. The sprite waits at x -544 until the flight animation places it.
     */
    private void startDart(int x, int y) {
        ++this.dartIndex;
        if(this.dartIndex >= 3) {
            this.dartIndex = 0;
        }

        this.throwX = x;
        this.throwY = y;
        this.dartX[this.dartIndex] = -544;
    }

    /**
     * The sprite sheet has 29-pixel-wide frames: the dart in flight shows its track 6 frame and
     * settled darts show frame 8. The sprite sits 15 left of and 9 above its point, and dartY is
     * subtracted, so the -5000 set at launch puts it far below the screen.
     */
    public final void drawDart(Graphics g, int slot, int x, int y) {
        if(images[5] == null) {
            return;
        }

        int frame;
        if(slot == this.dartIndex) {
            frame = this.tracks[6][6];
        } else {
            frame = 8;
        }

        int left = x + this.dartX[slot] - 15;
        int top = y - this.dartY[slot] - 9;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(left, top, 29, 50);
        g.drawImage(images[5], left - 29 * frame, top, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Only the darts actually thrown are set back to -1, a value recalcTurnTotal skips.
     */
    private void resetTurn() {
        this.texts[3] = null;

        for(int i = 0; i < this.throwCount; ++i) {
            this.throwValue[i] = -1;
        }

        this.throwCount = 0;
        this.turnTotal = 0;
        this.dartIndex = -1;
    }

    /** Works out the segment and ring hit at the given offset from the board centre and records the dart. */
    private void throwDart(int offsetX, int offsetY) {
        int x = this.aimer.aimX + offsetX;
        int y = this.aimer.aimY + offsetY;
        this.throwPixelX[this.throwCount] = x;
        this.throwPixelY[this.throwCount] = y;
        GameViewport board = this.aimer;
        board.onWire = false;
        // Inside the bull radius the value is 25, with ring 1 for the inner bull and 0 for the
        // outer.
        int distSq = x * x + y * y;
        if(distSq <= outerRadiusSq) {
            if(distSq <= bullRadiusSq) {
                board.hitValue = 25;
                if(distSq <= innerBullSq) {
                    board.hitRing = 1;
                } else {
                    board.hitRing = 0;
                }
            } else {
                // Points on the vertical axis skip the slope, which would divide by x = 0; points
                // on the horizontal axis take their half's first segment directly.
                if(x == 0) {
                    if(y < 0) {
                        board.hitValue = segmentScores[15];
                    } else {
                        board.hitValue = segmentScores[5];
                    }
                } else if(y != 0) {
                    // rotate into the first quadrant and find the sector by slope
                    int quadrant;
                    // Each quadrant is rotated into x > 0, y > 0, keeping its first segment index
                    // of 0, 5, 10 or 15. So (-3, 4) becomes (4, 3) with offset 5, and (3, -4)
                    // becomes (4, 3) with offset 15.
                    if(x < 0 && y < 0) {
                        quadrant = 10;
                        x = -x;
                        y = -y;
                    } else if(x < 0 && y > 0) {
                        quadrant = 5;
                        int swap = x;
                        x = y;
                        y = -swap;
                    } else if(x > 0 && y < 0) {
                        quadrant = 15;
                        int swap = x;
                        x = -y;
                        y = swap;
                    } else {
                        quadrant = 0;
                    }

                    // Slope in thousandths: (10, 5) gives 500. The first limit above it picks one
                    // of five segments, equality with a limit marks a wire, and slopes at or above
                    // the last limit take segmentScores[quadrant + 5].
                    int slope = y * 1000 / x;
                    for(int i = 0; i < 5; ++i) {
                        if(slope < slopeLimits[i]) {
                            board.hitValue = segmentScores[i + quadrant];
                            break;
                        }

                        if(slope == slopeLimits[i]) {
                            board.onWire = true;
                        }
                    }

                    if(slope >= slopeLimits[4]) {
                        board.hitValue = segmentScores[5 + quadrant];
                    }
                } else if(x < 0) {
                    board.hitValue = segmentScores[10];
                } else {
                    board.hitValue = segmentScores[0];
                }

                // Rings by squared radius: single inside the treble, then treble, single again,
                // and double out to the edge. Equality with an inner boundary marks a wire.
                if(distSq < trebleInnerSq) {
                    board.hitRing = 0;
                } else if(distSq <= trebleOuterSq) {
                    if(distSq == trebleInnerSq) {
                        board.onWire = true;
                    }

                    board.hitRing = 2;
                } else if(distSq < doubleInnerSq) {
                    if(distSq == trebleOuterSq) {
                        board.onWire = true;
                    }

                    board.hitRing = 0;
                } else if(distSq <= outerRadiusSq) {
                    if(distSq == doubleInnerSq) {
                        board.onWire = true;
                    }

                    board.hitRing = 1;
                } else {
                    if(distSq == outerRadiusSq) {
                        board.onWire = true;
                    }

                    board.hitValue = 0;
                    board.hitRing = 0;
                }
            }
        } else {
            board.hitValue = 0;
            board.hitRing = 0;
        }

        // a dart on a wire bounces out half of the time
        if(board.onWire && Math.abs(random.nextInt() % 100) < 50) {
            board.hitValue = 0;
            board.hitRing = 0;
        } else {
            board.onWire = false;
        }

        this.throwValue[this.throwCount] = this.aimer.hitValue;
        this.throwMultiplier[this.throwCount] = this.aimer.hitRing;
        ++this.throwCount;
    }

    /**
     * Sums the darts so far, with doubles shifted left once and trebles as 2p + p. Treble 20,
     * double 5 and a miss give 60 + 10 + 0 = 70. Entries of -1 left by resetTurn are skipped.
     */
    private void recalcTurnTotal() {
        this.turnTotal = 0;

        for(int i = 0; i < this.throwCount; ++i) {
            int points = this.throwValue[i];
            if(points >= 0) {
                switch(this.throwMultiplier[i]) {
                case 1:
                    points <<= 1;
                    break;
                case 2:
                    points = (points << 1) + points;
                    break;
                default:
                    break;
                }

                this.turnTotal += points;
            }
        }

    }
}
