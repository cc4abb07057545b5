/*
 * Runs a career mode of nine events, each with its own round count and a career score needed to
 * unlock it. The career score is the sum of the best round scores per event. Career state lives in
 * static arrays shared by every instance: best scores per event and round, the running event's
 * match scores, and its opponent order. saveCareer and loadCareer write and read these, together
 * with a fixed list of settings, in one matching field order. show picks the menu's images from
 * the node's menu-type attribute and, for some views, turns a finished match into score, settings
 * and text updates. keyPressed starts events from the map, and render and update animate the
 * strip, the head picture and the splash screen. As a DataHandler it serves feed XML: a remote
 * DocCache when the "online" setting is "true" and a cache record exists, and otherwise a
 * highscore table built from the career score.
 */
import app.common.PharoApp;
import app.common.Renderable;
import app.feed.DataHandler;
import app.feed.DocCache;
import app.feed.FeedLoader;
import app.feed.KeyHandler;
import app.feed.ViewNode;
import app.xml.XmlNode;
import app.xml.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu view that also answers feed data requests. Per-instance fields hold images and panels for
 * the current menu, while the static arrays carry the career across views and across saveCareer
 * and loadCareer.
 */
public class CareerMenu extends ViewNode implements DataHandler
{
    /**
     * Saved and loaded with the career. When true on view 10 during a running event, the
     * career-play entry becomes "resume match" with cmd.game 4 instead of 3.
     */
    static boolean matchPending;
    /**
     * Best stored score per event (9) and round (8). The sum of all 72 cells is the career score
     * that unlocks events.
     */
    static int[][] roundScores;
    /**
     * Scores of the current event run, indexed by round. keepBestScores copies them into
     * roundScores when their total beats the stored best.
     */
    static int[] matchScores;
    /**
     * Opponent number for each round of the current event, filled by assignOpponents when an event
     * is started.
     */
    static int[] opponentIds;
    /**
     * Static and loaded on the first show, then kept for every later instance.
     */
    static Image messageBackground;
    /**
     * Map board centre positions for the nine events, read from settings map.1.x to map.9.x (and
     * .y) on the first show only.
     */
    private static int[] mapX;
    private static int[] mapY;
    /**
     * Career score needed to open event i; event 0 needs 0, so it is open even after a reset.
     */
    private static int[] requiredScores;
    /**
     * Rounds per event. A zero in slot 0 also marks that these tables and the map positions have
     * not yet been filled.
     */
    private static int[] roundCounts;
    /**
     * Index 0 to 8 of the event shown on the map; left and right keys keep it in that range.
     */
    private int selectedEvent;
    /**
     * Created lazily by checkOnline and kept once made.
     */
    private DocCache remoteFetcher;
    private boolean remoteEnabled;
    /**
     * Root handed out by getRoot; set by loadWithProgress either from the remote fetcher or from
     * the local highscore XML.
     */
    private XmlNode cachedXml;
    private Image background = null;
    Image header = null;
    /**
     * Serves two menus: the event information box on the event map, and the picture drawn over the
     * scrolling strip on the main menu.
     */
    private Image overlay;
    /**
     * Scrolling title of the selected event, or "locked" text, rebuilt on each change of event.
     */
    protected Renderable eventBox;
    /**
     * Text box with required score, round count and best score for the selected event.
     */
    private Renderable requirementPanel;
    /**
     * Single-line career score shown at the bottom of the event map.
     */
    private Renderable scorePanel;
    /**
     * Both board images are loaded only when the map box overlay exists; render treats a missing
     * hover image as "no map", tiling the background instead.
     */
    private Image mapBoard;
    private Image mapBoardHover;
    private Image strip;
    /**
     * Horizontal scroll of the strip in pixels, advanced one per frame and wrapped to 0 once past
     * the strip width.
     */
    private int stripOffset;
    private Image headImage;
    /**
     * Current x of the head picture; it starts off screen to the left and update slides it in.
     */
    private int headOffset;
    /**
     * Name of a setting, taken from the show-head attribute; that setting's value picks the head
     * picture file.
     */
    private String showHead;
    /**
     * Value of the head setting that headImage was loaded for, so the picture is reloaded only
     * when the value changes.
     */
    private String lastShowHead;
    /**
     * Set on view 14 and cleared on each show; while set, every setPaused call saves the career.
     */
    private boolean saveRequested;
    /**
     * 0 plain, 1 event map, 2 text, 3 main, 4 splash, 5 highscore, 6 language, chosen in show from
     * the menu-type attribute.
     */
    private int menuType;
    /**
     * Frames counted on the splash menu before its pause and transition.
     */
    private int splashTicks;
    private boolean splashDone;
    /**
     * Cursor position 0 to 3 on view 14; the left label shows "select" only while it is above 0.
     */
    private int selectCount;

    /**
     * Fetches remote data only when online; offline, nothing happens and the listener is not
     * called. The src attribute of the node is rewritten in place, so each call appends the uid
     * and career score parameters again to whatever it already holds.
     */
    public final void load(String name, final XmlNode n, final KeyHandler listener) {
    	System.out.println("FETCH REMOTE");
        if (this.checkOnline()) {
            final String src = (String)n.attributes.get("src");
            // A node without src is passed on unchanged.
            if (src != null) {
                n.attributes.put("src", src + "&uid=" + PharoApp.getSetting("sys.uid") + "&pony=" + careerScore());
            }
            this.remoteFetcher.load(name, n, listener);
        }
    }
    
    /**
     * Uses the remote fetcher only when online and a record "sys_cache_<name>" already exists. In
     * every other case the local highscore XML becomes the root, and progress is reported as 100
     * at once.
     */
    public final void loadWithProgress(final String name, final KeyHandler listener) {
    	System.out.println("FETCH LOCAL");
        boolean fetchLocal = true;
        if (this.checkOnline()) {
            // -1000 stays only when no cache record was found; any found record switches to the
            // remote path.
            int result = -1000;
            final byte[] cachedData = PharoApp.readRecord("sys_cache_" + name, 1);
            if (cachedData != null) {
                result = -1;
            }
            if (result == -1000) {
                fetchLocal = true;
            }
            else {
                this.remoteFetcher.loadWithProgress(name, listener);
                // Takes whatever root the fetcher holds directly after its load call returns.
                this.cachedXml = this.remoteFetcher.getRoot();
                fetchLocal = false;
            }
        }
        if (fetchLocal) {
            // No cached remote data: fall back to a locally built highscore table
            this.cachedXml = new XmlParser().parse(this.buildHighscoreXml());
            if (listener != null) {
                listener.onProgress(100);
            }
        }
    }
    
    public final byte[] readBytes(final String fileName) {
        return null;
    }
    
    public final void clear(final String name) {
    }
    
    /**
     * Falls back to the fetcher's root while nothing has been cached here, which can happen when
     * load is used without loadWithProgress.
     */
    public final XmlNode getRoot() {
    	System.out.println("GET XML reult: " +this.cachedXml);
        if (this.cachedXml == null && this.remoteFetcher != null) {
            return this.remoteFetcher.getRoot();
        }
        return this.cachedXml;
    }
    
    public final int getType(final String key) {
        return 0;
    }
    
    /**
     * Re-reads the setting on each call, so going offline is noticed at once. Only the exact
     * string "true" counts, and the fetcher made on a first online call is kept after that.
     */
    private boolean checkOnline() {
        this.remoteEnabled = false;
        final String params = PharoApp.getSetting("online");
        if (params != null && params.compareTo("true") == 0) {
            this.remoteEnabled = true;
            if (this.remoteFetcher == null) {
                this.remoteFetcher = new DocCache();
            }
        }
        return this.remoteEnabled;
    }
    
    // Builds the highscore table, inserting the player at the rank of the career score
    private String buildHighscoreXml() {
        // Entries are "rank. name|score" separated by "||", with names as @@...@@ placeholders.
        // The player goes in front of the first threshold strictly below the career score.
        // Example: a score of 21000 gives opponents 10, 9 and 8 ranks 1 to 3, the player rank 4,
        // then opponent 7 at 20000 with rank 5, nine entries in all.
        String s = "<HIGHSCORE>";
        final int[] thresholds = { 35000, 32000, 25000, 20000, 15000, 10000, 5000, 2000 };
        int opponentNumber = 10;
        boolean playerListed = false;
        int rank = 1;
        for (int i = 0; i < 8; ++i) {
            if (i > 0) {
                s = s + "||";
            }
            // A score equal to a threshold is not greater, so the player ranks below that
            // opponent.
            if (!playerListed && careerScore() > thresholds[i]) {
                final String rankPrefix = rank + ". ";
                s = s + rankPrefix;
                // The trailing "||" separates the player from the opponent entry added right after
                // in the same pass.
                s = s + "@@profile.nickname@@|" + careerScore() + "||";
                ++rank;
                playerListed = true;
            }
            final String opponentPrefix = rank + ". ";
            s = s + opponentPrefix;
            s = s + "@@str.opponent." + opponentNumber + "@@|" + thresholds[i];
            ++rank;
            --opponentNumber;
        }
        // Score at or below 2000: the player is appended last, with rank 9.
        if (!playerListed) {
            s = s + "||" + rank + ". ";
            s = s + "@@profile.nickname@@|" + careerScore();
        }
        return s + "</HIGHSCORE>";
    }
    
    public CareerMenu() {
        this.overlay = null;
        this.eventBox = null;
        this.requirementPanel = null;
        this.scorePanel = null;
        this.mapBoard = null;
        this.mapBoardHover = null;
        this.stripOffset = 0;
        this.showHead = null;
        this.lastShowHead = null;
        this.splashTicks = 0;
        this.splashDone = false;
        this.remoteFetcher = null;
        this.remoteEnabled = false;
        this.cachedXml = null;
        this.selectCount = 0;
    }
    
    // Resets the stored career and all career scores
    private static void resetCareer() {
        PharoApp.deleteRecordStore("pldCareerData");
        PharoApp.putSetting("career.active", "false", true);
        PharoApp.putSetting("view.career", "11", true);
        PharoApp.putSetting("view.careerplay", "12", true);
        PharoApp.putSetting("view.manager.next", "10", true);
        PharoApp.putSetting("view.manager.back", "2", true);
        PharoApp.putSetting("text.manager", PharoApp.getSetting("str.manager.intro"), true);
        PharoApp.putSetting("text.careerplay", PharoApp.getSetting("str.menu.playevent"), true);
        // Bounds 9 and 8 match the static allocation of roundScores.
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 8; ++j) {
                CareerMenu.roundScores[i][j] = 0;
            }
        }
        for (int k = 0; k < CareerMenu.matchScores.length; ++k) {
            CareerMenu.matchScores[k] = 0;
        }
        for (int l = 0; l < CareerMenu.opponentIds.length; ++l) {
            CareerMenu.opponentIds[l] = 0;
        }
        CareerMenu.matchPending = false;
    }
    
    // Writes the career settings and scores to the record store
    public static void saveCareer() {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Marks the career active before the strings are written, so the stored record holds
            // "true".
            PharoApp.putSetting("career.active", "true", true);
            PharoApp.putSetting("view.career", "10", true);
            dos.writeUTF(PharoApp.getSetting("career.active"));
            dos.writeUTF(PharoApp.getSetting("profile.nickname"));
            dos.writeUTF(PharoApp.getSetting("profile.head"));
            dos.writeUTF(PharoApp.getSetting("career.event"));
            dos.writeUTF(PharoApp.getSetting("career.opponent"));
            dos.writeUTF(PharoApp.getSetting("career.legs"));
            dos.writeUTF(PharoApp.getSetting("career.match"));
            dos.writeUTF(PharoApp.getSetting("text.event"));
            dos.writeUTF(PharoApp.getSetting("text.careerplay"));
            dos.writeUTF(PharoApp.getSetting("view.careerplay"));
            dos.writeUTF(PharoApp.getSetting("text.career"));
            for (int i = 0; i < 9; ++i) {
                for (int j = 0; j < 8; ++j) {
                    dos.writeInt(CareerMenu.roundScores[i][j]);
                }
            }
            for (int k = 0; k < CareerMenu.matchScores.length; ++k) {
                dos.writeInt(CareerMenu.matchScores[k]);
            }
            for (int l = 0; l < CareerMenu.opponentIds.length; ++l) {
                dos.writeInt(CareerMenu.opponentIds[l]);
            }
            dos.writeBoolean(CareerMenu.matchPending);
            PharoApp.createRecordStore("pldCareerData", baos.toByteArray());
        }
        catch (Exception e) {}
    }
    
    // Reads the career settings and scores back from the record store
    public static void loadCareer() {
        final byte[] data = PharoApp.readRecord("pldCareerData", 1);
        if (data == null) {
            PharoApp.putSetting("career.active", "", false);
            return;
        }
        final ByteArrayInputStream bais = new ByteArrayInputStream(data);
        final DataInputStream dis = new DataInputStream(bais);
        try {
            PharoApp.putSetting("career.active", dis.readUTF(), true);
            PharoApp.putSetting("profile.nickname", dis.readUTF(), true);
            PharoApp.putSetting("profile.head", dis.readUTF(), true);
            PharoApp.putSetting("career.event", dis.readUTF(), true);
            PharoApp.putSetting("career.opponent", dis.readUTF(), true);
            PharoApp.putSetting("career.legs", dis.readUTF(), true);
            PharoApp.putSetting("career.match", dis.readUTF(), true);
            PharoApp.putSetting("text.event", dis.readUTF(), true);
            PharoApp.putSetting("text.careerplay", dis.readUTF(), true);
            PharoApp.putSetting("view.careerplay", dis.readUTF(), true);
            PharoApp.putSetting("text.career", dis.readUTF(), true);
            for (int i = 0; i < 9; ++i) {
                for (int j = 0; j < 8; ++j) {
                    CareerMenu.roundScores[i][j] = dis.readInt();
                }
            }
            for (int k = 0; k < CareerMenu.matchScores.length; ++k) {
                CareerMenu.matchScores[k] = dis.readInt();
            }
            for (int l = 0; l < CareerMenu.opponentIds.length; ++l) {
                CareerMenu.opponentIds[l] = dis.readInt();
            }
            CareerMenu.matchPending = dis.readBoolean();
        }
        catch (Exception e) {}
    }
    
    /**
     * Resets per-show state, classifies the menu, loads its images, fills the static event tables
     * once and picks the highest open event. Then, depending on view, it processes a match result,
     * prepares career texts, requests a save or sets a soft key, before handing over to the base
     * view.
     */
    public void show(final int view, final int previousView, final XmlNode n, final boolean topLevel) {
        this.menuType = 0;
        this.background = null;
        this.header = null;
        this.strip = null;
        this.overlay = null;
        this.stripOffset = 0;
        this.saveRequested = false;
        final String type = PharoApp.getAttr(n, "menu-type");
        if (type != null && type.length() > 0) {
            // Substrings are tested in order, so a type containing both "main" and "event" counts
            // as main; "lang" alone needs an exact match.
            if (type.indexOf("main") != -1) {
                this.menuType = 3;
            }
            else if (type.indexOf("event") != -1) {
                this.menuType = 1;
            }
            else if (type.indexOf("text") != -1) {
                this.menuType = 2;
            }
            else if (type.indexOf("splash") != -1) {
                this.menuType = 4;
            }
            else if (type.indexOf("high") != -1) {
                this.menuType = 5;
            }
            else if (type.compareTo("lang") == 0) {
                this.menuType = 6;
            }
        }
        final String showHeadAttr = PharoApp.getAttr(n, "show-head");
        this.showHead = null;
        if (showHeadAttr != null && showHeadAttr.length() > 0) {
            this.showHead = showHeadAttr;
        }
        if (CareerMenu.messageBackground == null) {
            CareerMenu.messageBackground = PharoApp.getImage("/message_bkg.png", false);
        }
        if (this.menuType == 0) {
            this.background = PharoApp.getImage("/menu.png", false);
            this.header = PharoApp.getImage("/header.png", false);
        }
        if (this.menuType == 5) {
            this.background = PharoApp.getImage("/menu.png", false);
            this.header = PharoApp.getImage("/header_high.png", false);
        }
        else if (this.menuType == 3) {
            this.background = PharoApp.getImage("/menu.png", false);
            this.header = PharoApp.getImage("/header_main.png", false);
            this.strip = PharoApp.getImage("/Strip1.png", false);
            this.overlay = PharoApp.getImage("/header_overlay.png", false);
        }
        else if (this.menuType == 1) {
            // Falls back to the tiled text background when the map picture is missing; the board
            // images are tried only when the box overlay loaded.
            try {
                this.background = PharoApp.getImage("/event_map.png", false);
                if (this.background == null) {
                    this.background = PharoApp.getImage("/text_bg.png", false);
                }
            }
            catch (Exception e) {
                this.background = null;
            }
            this.header = PharoApp.getImage("/header.png", false);
            try {
                this.overlay = PharoApp.getImage("/event_map_box.png", false);
                if (this.overlay != null) {
                    this.mapBoardHover = PharoApp.getImage("/map_board_hover.png", false);
                    this.mapBoard = PharoApp.getImage("/map_board.png", false);
                }
            }
            catch (Exception e) {
                this.overlay = null;
                this.mapBoardHover = null;
                this.mapBoard = null;
            }
        }
        else if (this.menuType == 2) {
            this.background = PharoApp.getImage("/text_bg.png", false);
            this.header = PharoApp.getImage("/header.png", false);
        }
        else if (this.menuType == 6) {
            this.background = PharoApp.getImage("/menu.png", false);
            this.header = null;
        }
        this.selectedEvent = 0;
        // Runs once per program run, since slot 0 becomes 1 here and nothing shown sets it back to
        // 0.
        if (CareerMenu.roundCounts[0] == 0) {
            CareerMenu.roundCounts[0] = 1;
            CareerMenu.roundCounts[1] = 1;
            CareerMenu.roundCounts[2] = 2;
            CareerMenu.roundCounts[3] = 3;
            CareerMenu.roundCounts[4] = 4;
            CareerMenu.roundCounts[5] = 4;
            CareerMenu.roundCounts[6] = 4;
            CareerMenu.roundCounts[7] = 4;
            CareerMenu.roundCounts[8] = 8;
            CareerMenu.requiredScores[0] = 0;
            CareerMenu.requiredScores[1] = 500;
            CareerMenu.requiredScores[2] = 2000;
            CareerMenu.requiredScores[3] = 4000;
            CareerMenu.requiredScores[4] = 7500;
            CareerMenu.requiredScores[5] = 12000;
            CareerMenu.requiredScores[6] = 16000;
            CareerMenu.requiredScores[7] = 20000;
            CareerMenu.requiredScores[8] = 25000;
            for (int i = 0; i < CareerMenu.mapX.length; ++i) {
                CareerMenu.mapX[i] = PharoApp.getIntSetting("map." + (i + 1) + ".x", 0);
            }
            for (int i = 0; i < CareerMenu.mapY.length; ++i) {
                CareerMenu.mapY[i] = PharoApp.getIntSetting("map." + (i + 1) + ".y", 0);
            }
        }
        if (this.menuType == 1) {
            // Stops at the first event whose requirement exceeds the score, leaving the highest
            // open one. Example: score 4500 passes 0, 500, 2000 and 4000 and breaks at 7500, so
            // selectedEvent is 3.
            final int score = careerScore();
            for (int i = 0; i < 9; ++i) {
                if (score < CareerMenu.requiredScores[i]) {
                    break;
                }
                this.selectedEvent = i;
            }
            this.buildEventPanels();
        }
        // Post-match screen. It first lays out the opponent picture and taunt bar, then records
        // the result.
        if (view == 16) {
            int tountIndex = 0;
            if (PharoApp.getSetting("last.game.mode").compareTo("career") == 0) {
                tountIndex = PharoApp.getIntSetting("career.opponent", 0);
            }
            else {
                tountIndex = PharoApp.getIntSetting("qg.opponent", 0);
            }
            final Image tountImage = PharoApp.getImage("/tount_bar.png", false);
            final Image tountLogo = PharoApp.getImage("/" + PharoApp.getSetting("opp.pic." + tountIndex), false);
            int imgTountY = PharoApp.getIntSetting("sz-text-y", 0);
            int height = PharoApp.getIntSetting("sz-text-h", 0);
            int width = 500;
            int tountHeight = 25;
            int x = 0;
            int y = 0;
            // Without an opponent picture the taunt text gets the full screen width.
            if (tountLogo == null) {
                x = 500;
                y = 0;
                tountHeight = 25;
                width = PharoApp.screenWidth;
            }
            else {
                // Picture right-aligned one pixel from the edge, one pixel below the text area
                // top. Example: screen 240 and picture width 50 give x 189 and text width 188.
                x = PharoApp.screenWidth - tountLogo.getWidth() - 1;
                y = imgTountY + 1;
                width = x - 1;
            }
            if (tountImage == null) {
                tountHeight = 25;
            }
            else {
                // Moves the summary below the taunt bar. Example: sz-text-y 40, sz-text-h 200 and
                // bar height 30 give summary.y 71 and summary.h 169.
                imgTountY += tountImage.getHeight() + 1;
                height -= tountImage.getHeight() + 1;
                tountHeight = tountImage.getHeight();
            }
            PharoApp.putSetting("summary.y", String.valueOf(imgTountY), true);
            PharoApp.putSetting("summary.h", String.valueOf(height), true);
            PharoApp.putSetting("img.tount", "/" + PharoApp.getSetting("opp.pic." + tountIndex), true);
            PharoApp.putSetting("img.tount.x", String.valueOf(x), true);
            PharoApp.putSetting("img.tount.y", String.valueOf(y), true);
            PharoApp.putSetting("text.tount.w", String.valueOf(width), true);
            PharoApp.putSetting("text.tount.h", String.valueOf(tountHeight), true);
            if (PharoApp.getSetting("last.game.mode").compareTo("career") == 0) {
                // career.event and career.match are stored 1-based; the arrays need 0-based
                // indexes.
                final int eventIndex = PharoApp.getIntSetting("career.event", 0) - 1;
                final int opponentIndex = PharoApp.getIntSetting("career.opponent", 0);
                int matchIndex = PharoApp.getIntSetting("career.match", 0) - 1;
                final int matchResult = PharoApp.getIntSetting("match.result", 0);
                final int matchScore = PharoApp.getIntSetting("match.score", 0);
                final int roundNumber = matchIndex + 1;
                boolean won = false;
                boolean eventWon = false;
                // Result 1 is a win; a win stores its score in that round's slot. When it was the
                // last round the event is won; otherwise matchIndex moves on to the next round.
                // Example: event index 2 has 2 rounds, so a win in match 1 moves to match 2, and a
                // win there wins the event.
                if (matchResult == 1) {
                    won = true;
                    CareerMenu.matchScores[matchIndex] = matchScore;
                    if (matchIndex + 1 >= CareerMenu.roundCounts[eventIndex]) {
                        eventWon = true;
                    }
                    else {
                        ++matchIndex;
                    }
                }
                if (won && !eventWon) {
                    PharoApp.putSetting("career.match", "" + (matchIndex + 1), true);
                    // matchIndex already points at the next round here, so this picks that round's
                    // opponent.
                    PharoApp.putSetting("career.opponent", "" + CareerMenu.opponentIds[matchIndex], true);
                    PharoApp.putSetting("text.careerplay", PharoApp.getSetting("str.menu.nextmatch"), true);
                    PharoApp.putSetting("view.careerplay", "25", true);
                    CareerMenu.matchPending = false;
                    saveCareer();
                }
                else if (eventWon || !won) {
                    PharoApp.putSetting("career.event", "", true);
                    PharoApp.putSetting("career.opponent", "", true);
                    PharoApp.putSetting("text.careerplay", PharoApp.getSetting("str.menu.playevent"), true);
                    PharoApp.putSetting("view.careerplay", "12", true);
                    CareerMenu.matchPending = false;
                    this.keepBestScores(eventIndex);
                    saveCareer();
                }
                PharoApp.setLeftSoftView(10);
                PharoApp.putSetting("text.manager", "", true);
                PharoApp.putSetting("view.manager.next", "10", true);
                PharoApp.putSetting("view.manager.back", "10", true);
                // Computed after keepBestScores, so the career score already includes a new best.
                PharoApp.putSetting("career.score", "" + careerScore(), true);
                PharoApp.putSetting("event.score", "" + getScore(eventIndex, true), true);
                if (eventWon) {
                    PharoApp.putSetting("text.manager", PharoApp.getSetting("str.manager.winevent." + (eventIndex + 1)), true);
                    if (eventIndex > 1) {
                        PharoApp.setLeftSoftView(11);
                    }
                    else {
                        PharoApp.setLeftSoftView(11);
                    }
                }
                else if (!won) {
                    PharoApp.putSetting("text.manager", PharoApp.getSetting("str.manager.lost"), true);
                    PharoApp.setLeftSoftView(11);
                }
                else if (won && !eventWon && matchScore > 1350 && PharoApp.randomInt(2) == 1) {
                    PharoApp.putSetting("text.manager", PharoApp.getSetting("str.manager.bigwin"), true);
                    PharoApp.setLeftSoftView(11);
                }
                // Event score is the run's total and the high score the stored best. After an
                // improving run both show the same value.
                final String summary = "@@str.matchscore@@:|@@match.score@@||@@str.eventscore@@:|" + getScore(eventIndex, true) + "||@@str.eventscorehigh@@:|" + getScore(eventIndex, false) + "||@@str.careerscore@@:|" + careerScore();
                PharoApp.putSetting("text.summary", summary, true);
                if (won) {
                    // roundNumber was fixed before matchIndex advanced, so it names the round just
                    // played.
                    final String formatStr = "@@str.youwon@@ - @@str.round@@: " + roundNumber + "/" + CareerMenu.roundCounts[eventIndex] + " - @@text.event@@";
                    PharoApp.putSetting("text.tountheader", formatStr, true);
                    final String wonStr = randomWinTaunt();
                    PharoApp.putSetting("text.tount", wonStr, true);
                }
                else if (!won) {
                    final String formatStr = "@@str.youlost@@ - @@str.round@@: " + roundNumber + "/" + CareerMenu.roundCounts[eventIndex] + " - @@text.event@@";
                    PharoApp.putSetting("text.tountheader", formatStr, true);
                    final String lostStr = randomLoseTaunt();
                    PharoApp.putSetting("text.tount", lostStr, true);
                }
            }
            else {
                // Non-career game: only texts are set and no career state is touched; a loss shows
                // a match score of 0.
                final int result = PharoApp.getIntSetting("match.result", 0);
                if (result == 1) {
                    final String formatStr = "@@str.youwon@@";
                    PharoApp.putSetting("text.tountheader", formatStr, true);
                    final String wonStr = randomWinTaunt();
                    PharoApp.putSetting("text.tount", wonStr, true);
                    final String summary = "@@str.matchscore@@:|@@match.score@@";
                    PharoApp.putSetting("text.summary", summary, true);
                }
                else {
                    final String formatStr = "@@str.youlost@@";
                    PharoApp.putSetting("text.tountheader", formatStr, true);
                    final String lostStr = randomLoseTaunt();
                    PharoApp.putSetting("text.tount", lostStr, true);
                    final String summary = "@@str.matchscore@@:|0";
                    PharoApp.putSetting("text.summary", summary, true);
                }
                PharoApp.setLeftSoftView(2);
            }
        }
        else if (view == 10) {
            // With view.careerplay other than 12 an event run is in progress. The summary indexes
            // the arrays with career.event - 1 and career.match - 1, so both settings must hold
            // values of at least 1 here.
            FeedLoader.reset();
            final int careerPlayView = PharoApp.getIntSetting("view.careerplay", 12);
            if (careerPlayView != 12) {
                final String summary = "@@str.menu.career@@ - @@str.round@@ @@career.match@@/" + CareerMenu.roundCounts[PharoApp.getIntSetting("career.event", 0) - 1] + ": @@str.opponent." + CareerMenu.opponentIds[PharoApp.getIntSetting("career.match", 0) - 1] + "@@ - @@text.event@@";
                PharoApp.putSetting("text.career", summary, true);
                if (CareerMenu.matchPending) {
                    PharoApp.putSetting("text.careerplay", PharoApp.getSetting("str.menu.resumematch"), true);
                    PharoApp.putSetting("view.careerplay", "25", true);
                    PharoApp.putSetting("cmd.game", "4", true);
                }
                else {
                    PharoApp.putSetting("cmd.game", "3", true);
                }
            }
            else {
                final String defaultCareer = "@@str.menu.career@@";
                PharoApp.putSetting("text.career", defaultCareer, true);
            }
        }
        else if (view == 14) {
            // The save itself happens in setPaused, not here.
            this.saveRequested = true;
        }
        else if (view == 21) {
            this.buildCareerScoreText();
        }
        else if (view == 7) {
            PharoApp.setRightLabel(PharoApp.getSetting("sys.str.back"));
            final int afterSoundView = PharoApp.getIntSetting("view.after-sound", 0);
            PharoApp.setRightSoftView(afterSoundView);
        }
        super.show(view, previousView, n, topLevel);
    }
    
    // Builds the career score overview with per-event and per-round scores
    private void buildCareerScoreText() {
        // Career total first, then each event's best. Events with more than one round also list
        // each round's stored score. Pairs are joined with "|" and events with "||"; for example
        // the two-round event 3 adds "Round 1:|a|Round 2:|b".
        String str = PharoApp.getSetting("str.careerscore") + ":|" + careerScore();
        for (int i = 0; i < 9; ++i) {
            str = str + "||" + PharoApp.getSetting("str.event." + (i + 1)) + ":|" + getScore(i, false);
            if (CareerMenu.roundCounts[i] > 1) {
                for (int j = 0; j < CareerMenu.roundCounts[i]; ++j) {
                    str = str + "|" + PharoApp.getSetting("str.round") + " " + (j + 1) + ":|" + CareerMenu.roundScores[i][j];
                }
            }
        }
        PharoApp.putSetting("text.careerscore", str, true);
    }
    
    // Keeps the current match scores as the event's best if they beat it
    private boolean keepBestScores(final int eventIndex) {
        boolean improved = false;
        if (getScore(eventIndex, true) > getScore(eventIndex, false)) {
            improved = true;
            for (int i = 0; i < 8; ++i) {
                CareerMenu.roundScores[eventIndex][i] = CareerMenu.matchScores[i];
            }
        }
        return improved;
    }
    
    private static String randomWinTaunt() {
        // A result of 0 becomes 1 and anything above 20 becomes 20, so the key stays within
        // str.twin.1 to str.twin.20 for results from 0 upward.
        int tauntNumber = PharoApp.randomInt(21);
        if (tauntNumber == 0) {
            tauntNumber = 1;
        }
        if (tauntNumber > 20) {
            tauntNumber = 20;
        }
        return PharoApp.getSetting("str.twin." + tauntNumber);
    }
    
    private static String randomLoseTaunt() {
        // Same clamping as randomWinTaunt, over the str.tlose keys.
        int tauntNumber = PharoApp.randomInt(21);
        if (tauntNumber == 0) {
            tauntNumber = 1;
        }
        if (tauntNumber > 20) {
            tauntNumber = 20;
        }
        return PharoApp.getSetting("str.tlose." + tauntNumber);
    }
    
    /**
     * With currentEvent true the eventIndex is ignored and the running match scores are summed.
     * Otherwise the stored best rounds of that event are summed.
     */
    private static int getScore(final int eventIndex, final boolean currentEvent) {
        int score = 0;
        if (currentEvent) {
            for (int i = 0; i < 8; ++i) {
                score += CareerMenu.matchScores[i];
            }
        }
        else {
            for (int i = 0; i < 8; ++i) {
                score += CareerMenu.roundScores[eventIndex][i];
            }
        }
        return score;
    }
    
    /**
     * Recomputed on each call, so it reflects the latest keepBestScores, loadCareer or resetCareer
     * without any cached total.
     */
    private static int careerScore() {
        int score = 0;
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 8; ++j) {
                score += CareerMenu.roundScores[i][j];
            }
        }
        return score;
    }
    
    /**
     * Draws nothing when no font loader is set.
     */
    static void drawText(final Graphics g, final String str, final int x, final int y, final boolean centered) {
        if (PharoApp.fontLoader != null) {
            PharoApp.fontLoader.drawText(str, g, x, y, false, centered);
        }
    }
    
    static int getTextWidth(final String text) {
        // Assumes fixed-width cells: with cellWidth 6, "Score" measures 30. Without a font loader
        // it returns 0.
        return (PharoApp.fontLoader != null) ? (PharoApp.fontLoader.cellWidth * text.length()) : 0;
    }
    
    static int getFontHeight() {
        return (PharoApp.fontLoader != null) ? PharoApp.fontLoader.cellHeight : 0;
    }
    
    public void keyPressed(final int keyCode, final int gameAction) {
        switch (PharoApp.getCurrentView()) {
            // Keys 1 and 3 set a win with 850 plus randomInt(600) points or a loss with 0 points,
            // then go to view 16, whose show branch processes the result.
            case 25: {
                switch (keyCode) {
                    case Canvas.KEY_NUM1: {
                        PharoApp.putSetting("match.score", "" + (850 + PharoApp.randomInt(600)), true);
                        PharoApp.putSetting("match.result", "1", true);
                        PharoApp.startTransition(16);
                        break;
                    }
                    case Canvas.KEY_NUM3: {
                        PharoApp.putSetting("match.score", "0", true);
                        PharoApp.putSetting("match.result", "2", true);
                        PharoApp.startTransition(16);
                        break;
                    }
                }
                break;
            }
            case 41: {
                // Confirmation with left soft key or fire wipes the career and returns to view 10.
                if (keyCode == PharoApp.leftSoftKey || gameAction == Canvas.FIRE) {
                    resetCareer();
                    PharoApp.startTransition(10);
                    break;
                }
                break;
            }
            case 14: {
                // Moves the cursor within 0 to 3; reaching 0 blanks the left label, and any step
                // down shows "select".
                if (gameAction == Canvas.UP) {
                    if (this.selectCount <= 0) {
                        break;
                    }
                    --this.selectCount;
                    if (this.selectCount == 0) {
                        PharoApp.setLeftLabel(" ");
                        break;
                    }
                    break;
                }
                else if (gameAction == Canvas.DOWN) {
                    if (this.selectCount >= 3) {
                        break;
                    }
                    ++this.selectCount;
                    PharoApp.setLeftLabel(PharoApp.getSetting("sys.str.select"));
                    break;
                }
                break;
            }
        }
        // Runs after the view switch on any view while the menu is the event map.
        if (this.menuType == 1) {
            if (gameAction == Canvas.LEFT && this.selectedEvent > 0) {
                --this.selectedEvent;
                this.buildEventPanels();
            }
            if (gameAction == Canvas.RIGHT && this.selectedEvent < 8) {
                ++this.selectedEvent;
                this.buildEventPanels();
            }
            // Starting needs the selected event to be open. Opponents are assigned and match
            // scores cleared first, so opponentIds[0] and a zeroed run are in place before the
            // settings below use them.
            if ((keyCode == PharoApp.leftSoftKey || gameAction == Canvas.FIRE) && careerScore() >= CareerMenu.requiredScores[this.selectedEvent]) {
                this.assignOpponents(this.selectedEvent);
                clearMatchScores();
                PharoApp.putSetting("cmd.game", "3", true);
                PharoApp.putSetting("view.igm", "19", true);
                PharoApp.putSetting("career.event", "" + (this.selectedEvent + 1), true);
                PharoApp.putSetting("career.match", "1", true);
                PharoApp.putSetting("career.opponent", "" + CareerMenu.opponentIds[0], true);
                PharoApp.putSetting("text.event", "@@str.event." + (this.selectedEvent + 1) + "@@", true);
                final Image loc = PharoApp.getImage("/" + PharoApp.getSetting("im.loc." + (this.selectedEvent + 1)), false);
                int summaryY = PharoApp.getIntSetting("sz-text-y", 0);
                int summaryHeight = PharoApp.getIntSetting("sz-text-h", 0);
                // Location image, summary position and summary text are set only when the location
                // picture loads; otherwise the previous values of those settings stay.
                if (loc != null) {
                    summaryY += loc.getHeight() + 1;
                    summaryHeight -= loc.getHeight() + 1;
                    PharoApp.putSetting("img.event", PharoApp.getSetting("im.loc." + (this.selectedEvent + 1)), true);
                    PharoApp.putSetting("summary.y", String.valueOf(summaryY), true);
                    PharoApp.putSetting("summary.h", String.valueOf(summaryHeight), true);
                    final String summary = "@@str.location@@:|@@str.loc." + (this.selectedEvent + 1) + "@@||" + PharoApp.getSetting("str.rounds") + ":|" + CareerMenu.roundCounts[this.selectedEvent] + "||" + PharoApp.getSetting("str.yourbest") + ":|" + getScore(this.selectedEvent, false);
                    PharoApp.putSetting("text.summary", summary, true);
                }
                PharoApp.startTransition(13);
            }
        }
        // Key events go to both event panels as well as to the base view; the score panel gets
        // none.
        if (this.eventBox != null) {
            this.eventBox.keyPressed(keyCode, gameAction);
        }
        if (this.requirementPanel != null) {
            this.requirementPanel.keyPressed(keyCode, gameAction);
        }
        super.keyPressed(keyCode, gameAction);
    }
    
    // Rebuilds the title and info panels for the selected event
    private void buildEventPanels() {
        // Needs header to be set, as show does for the event map, because the title's height is
        // taken from it. An open event shows its name and enables "select"; a locked one shows the
        // locked text with a blank label.
        String text = PharoApp.getSetting("str.locked");
        if (careerScore() >= CareerMenu.requiredScores[this.selectedEvent]) {
            text = PharoApp.getSetting("str.event." + (this.selectedEvent + 1));
            PharoApp.setLeftLabel(PharoApp.getSetting("sys.str.select"));
        }
        else {
            PharoApp.setLeftLabel(" ");
        }
        final ScrollingMenuItem scrollingMenuItem = new ScrollingMenuItem();
        scrollingMenuItem.text = text;
        // The title sits between the two arrows, inset by the arrow height plus 2 pixels on each
        // side.
        scrollingMenuItem.setViewport(PharoApp.getArrowHeight() + 2, 0, PharoApp.screenWidth - (PharoApp.getArrowHeight() << 1) - 4, this.header.getHeight());
        scrollingMenuItem.reset();
        this.eventBox = scrollingMenuItem;
        final int boxBorder = PharoApp.getIntSetting("eventbox.border", 9);
        // The text box is inset by the border inside the overlay. Example with defaults and a
        // 200x120 overlay: position (109, 59), size 182x102.
        final int boxX = PharoApp.getIntSetting("eventbox.x", 100) + boxBorder;
        final int boxY = PharoApp.getIntSetting("eventbox.y", 50) + boxBorder;
        int w = 0;
        int h = 0;
        if (this.overlay != null) {
            w = this.overlay.getWidth() - (boxBorder << 1);
            h = this.overlay.getHeight() - (boxBorder << 1);
        }
        else {
            // Without an overlay the box spans the screen width and the screen height minus six
            // text lines; this needs a font loader.
            w = PharoApp.screenWidth;
            h = PharoApp.screenHeight - PharoApp.fontLoader.cellHeight * 6;
        }
        this.requirementPanel = ViewNode.createText(PharoApp.getSetting("str.requiredscore") + ":|" + CareerMenu.requiredScores[this.selectedEvent] + "||" + PharoApp.getSetting("str.rounds") + ":|" + CareerMenu.roundCounts[this.selectedEvent] + "||" + PharoApp.getSetting("str.yourbest") + ":|" + getScore(this.selectedEvent, false), boxX, boxY, w, h, true, true, "engine", 16777215, "center", "center");
        // Placed at eventbox.score.y, or by default two text lines above the screen bottom.
        this.scorePanel = ViewNode.createText(PharoApp.getSetting("str.careerscore") + ": " + careerScore(), 0, PharoApp.getIntSetting("eventbox.score.y", PharoApp.screenHeight - (PharoApp.fontLoader.cellHeight << 1)), PharoApp.screenWidth, PharoApp.fontLoader.cellHeight, true, false, "engine", 0, "center", "center");
    }
    
    private static void clearMatchScores() {
        // Run before an event starts, so rounds not reached count 0 in the run total.
        for (int i = 0; i < CareerMenu.matchScores.length; ++i) {
            CareerMenu.matchScores[i] = 0;
        }
    }
    
    // Sets the order of opponents for the chosen event
    private static void assignOpponents(final int eventIndex) {
        // Default order is opponents 3 to 10 by round; each event then overrides its leading
        // rounds. Example: event index 3 plays 5, 4 and 6 in its three rounds. Index 2 keeps 3 and
        // 4, and index 8, with eight rounds, keeps the full default.
        for (int i = 0; i < CareerMenu.opponentIds.length; ++i) {
            CareerMenu.opponentIds[i] = i + 3;
        }
        if (eventIndex == 0) {
            CareerMenu.opponentIds[0] = 1;
        }
        else if (eventIndex == 1) {
            CareerMenu.opponentIds[0] = 2;
        }
        else if (eventIndex == 2) {}
        else if (eventIndex == 3) {
            CareerMenu.opponentIds[0] = 5;
            CareerMenu.opponentIds[1] = 4;
            CareerMenu.opponentIds[2] = 6;
        }
        else if (eventIndex == 4) {
            CareerMenu.opponentIds[0] = 3;
            CareerMenu.opponentIds[1] = 6;
            CareerMenu.opponentIds[2] = 7;
            CareerMenu.opponentIds[3] = 8;
        }
        else if (eventIndex == 5) {
            CareerMenu.opponentIds[0] = 4;
            CareerMenu.opponentIds[1] = 5;
            CareerMenu.opponentIds[2] = 8;
            CareerMenu.opponentIds[3] = 9;
        }
        else if (eventIndex == 6) {
            CareerMenu.opponentIds[0] = 3;
            CareerMenu.opponentIds[1] = 6;
            CareerMenu.opponentIds[2] = 7;
            CareerMenu.opponentIds[3] = 10;
        }
        else if (eventIndex == 7) {
            CareerMenu.opponentIds[0] = 4;
            CareerMenu.opponentIds[1] = 5;
            CareerMenu.opponentIds[2] = 8;
            CareerMenu.opponentIds[3] = 9;
        }
    }
    
    public final void keyReleased(final int keyCode, final int gameAction) {
        if (this.eventBox != null) {
            this.eventBox.keyReleased(keyCode, gameAction);
        }
        if (this.requirementPanel != null) {
            this.requirementPanel.keyReleased(keyCode, gameAction);
        }
        super.keyReleased(keyCode, gameAction);
    }
    
    /**
     * Tiles the image from the top-left corner, with anchor 20 being TOP|LEFT. There is one extra
     * column so the right edge is covered: a 240-pixel screen and a 64-pixel tile give 4 columns.
     */
    public static void drawTiled(final Graphics g, final Image tile, final int y) {
        if (tile == null) {
            return;
        }
        final int w = tile.getWidth();
        final int h = tile.getHeight();
        for (int colCount = PharoApp.screenWidth / w + 1, rowCount = PharoApp.viewHeight - 0 / h + 1, i = 0; i < colCount; ++i) {
            for (int j = 0; j < rowCount; ++j) {
                g.drawImage(tile, i * w, j * h, 20);
            }
        }
    }
    
    public void render(final Graphics g) {
        // A language menu with at most one item is skipped by moving to view 0 without drawing.
        if (this.menuType == 6 && MIDletEntry.menuItemCount <= 1) {
            PharoApp.startTransition(0);
            return;
        }
        if (this.background != null) {
            // Text menus and event maps without board images tile the background; other menus draw
            // it once.
            if (this.menuType == 2 || (this.menuType == 1 && this.mapBoardHover == null)) {
                drawTiled(g, this.background, 0);
            }
            else {
                g.drawImage(this.background, 0, 0, 20);
            }
            // Without a header the head picture is centred in a 30-pixel band.
            int offsetY = 30;
            if (this.header != null) {
                try {
                    g.drawImage(this.header, 0, 0, 20);
                }
                catch (Exception ignored) {}
                offsetY = this.header.getHeight();
            }
            if (this.headImage != null) {
                try {
                    // The shift binds after the subtraction, so y is (band - picture height) / 2;
                    // for example a 40-pixel header and a 24-pixel head give y 8.
                    g.drawImage(this.headImage, this.headOffset, offsetY - this.headImage.getHeight() >> 1, 20);
                }
                catch (Exception ignored) {}
            }
        }
        if (this.menuType == 1) {
            final int boxX = PharoApp.getIntSetting("eventbox.x", 100);
            final int boxY = PharoApp.getIntSetting("eventbox.y", 50);
            if (this.overlay != null) {
                g.drawImage(this.overlay, boxX, boxY, 20);
            }
            // Arrows blink, and each is drawn only when there is another event in its direction.
            if (this.selectedEvent > 0 && PharoApp.isBlinkOn()) {
                PharoApp.drawArrowLeft(g, 0, this.header.getHeight() >> 1, 6);
            }
            if (this.selectedEvent < 8 && PharoApp.isBlinkOn()) {
                PharoApp.drawArrowRight(g, PharoApp.screenWidth, this.header.getHeight() >> 1, 10);
            }
            if (this.eventBox != null) {
                this.eventBox.render(g);
            }
            if (this.requirementPanel != null) {
                this.requirementPanel.render(g);
            }
            if (this.mapBoardHover != null && this.mapBoard != null) {
                for (int i = 0; i < CareerMenu.mapX.length; ++i) {
                    if (this.selectedEvent != i) {
                        // Anchor 3 is HCENTER|VCENTER, so each board is centred on its map point;
                        // the selected event uses the hover image.
                        g.drawImage(this.mapBoard, CareerMenu.mapX[i], CareerMenu.mapY[i], 3);
                    }
                    else {
                        g.drawImage(this.mapBoardHover, CareerMenu.mapX[i], CareerMenu.mapY[i], 3);
                    }
                }
            }
            g.setColor(0);
            if (this.scorePanel != null) {
                this.scorePanel.render(g);
            }
        }
        if (this.menuType == 3 && this.header != null && this.strip != null) {
            final int stripY = PharoApp.getIntSetting("menu.scroll.y", 0);
            // The clip keeps the strip to the right of the header. Two copies side by side,
            // shifted by the offset, give a seamless loop: with a 300-pixel strip the offset runs
            // 0 to 300 and wraps.
            g.setClip(this.header.getWidth(), 0, PharoApp.screenWidth, PharoApp.screenHeight);
            g.drawImage(this.strip, -this.stripOffset, stripY, 20);
            g.drawImage(this.strip, this.strip.getWidth() - this.stripOffset, stripY, 20);
            if (++this.stripOffset > this.strip.getWidth()) {
                this.stripOffset = 0;
            }
            if (this.overlay != null) {
                g.drawImage(this.overlay, this.header.getWidth(), 0, 20);
            }
            g.setClip(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
        }
        super.render(g);
        // After 5 frames without a transition, the splash blocks the calling thread for 2.4
        // seconds, then moves to view 40 once; splashDone stops any repeat.
        if (this.menuType == 4 && !PharoApp.isTransitioning() && !this.splashDone) {
            if (this.splashTicks < 5) {
                ++this.splashTicks;
            }
            else {
                try {
                    Thread.sleep(2400L);
                    this.splashDone = true;
                    PharoApp.startTransition(40);
                }
                catch (Exception ignored) {}
            }
        }
    }
    
    public final void update() {
        if (this.eventBox != null) {
            this.eventBox.update();
        }
        if (this.requirementPanel != null) {
            this.requirementPanel.update();
        }
        if (this.scorePanel != null) {
            this.scorePanel.update();
        }
        // Loads "/pi_<value>.png" whenever the head setting's value changes and starts it off
        // screen by its height. Each update then adds a quarter of its width, and an overshoot
        // past 0 is set to 1. Example: 30 wide and 32 high gives -32, -25, -18, -11, -4, then 3,
        // which becomes 1.
        if (this.showHead != null) {
            final String headKey = PharoApp.getSetting(this.showHead);
            if (this.lastShowHead == null || this.lastShowHead.compareTo(headKey) != 0) {
                this.headImage = PharoApp.getImage("/pi_" + headKey + ".png", false);
                if (this.headImage != null) {
                    this.headOffset = -this.headImage.getHeight();
                }
                this.lastShowHead = headKey;
            }
            // Slides the head image in from the left
            if (this.headOffset < 0 && this.headImage != null) {
                this.headOffset += this.headImage.getWidth() / 4;
                if (this.headOffset > 0) {
                    this.headOffset = 1;
                }
            }
        }
        super.update();
    }
    
    /**
     * Pauses both event panels and, after view 14 requested it, saves the career on each call
     * until the next show clears the request.
     */
    public final void setPaused(final boolean paused) {
        if (this.eventBox != null) {
            this.eventBox.setPaused(paused);
        }
        if (this.requirementPanel != null) {
            this.requirementPanel.setPaused(paused);
        }
        if (this.saveRequested) {
            saveCareer();
        }
        super.setPaused(paused);
    }
    
    static {
        // Array sizes fix the career at 9 events of up to 8 rounds. The zeros in roundCounts tell
        // show that the event tables still need filling.
        CareerMenu.messageBackground = null;
        CareerMenu.mapX = new int[9];
        CareerMenu.mapY = new int[9];
        CareerMenu.requiredScores = new int[9];
        CareerMenu.roundCounts = new int[9];
        CareerMenu.roundScores = new int[9][8];
        CareerMenu.matchScores = new int[8];
        CareerMenu.opponentIds = new int[8];
        CareerMenu.matchPending = false;
    }
}
