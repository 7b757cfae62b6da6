/*
 * Runs a life-simulation game as a MIDlet, with one thread stepping a numbered gameState machine
 * about every 35 ms. Each state either builds a screen, reacts to the key flags RenderCanvas
 * reports, or advances the simulated clock, needs, skills, money and friends. Tables loaded once
 * from a resource stream describe rooms, hotspots, items, jobs and friends. The mutable game lives
 * in fields that saveGame and loadGame write and read in one fixed order. Menus fill menuOptions
 * with string ids (negative means disabled) and call showDialog; handleMenuInput then moves the
 * highlight and reports a selection, which callers interpret by gameState, menuMode and subMode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that setPaused can start a fresh game thread on each resume. The MIDlet
 * callbacks only pause, resume or destroy; all game work happens in run.
 */
public class SimsApp extends MIDlet implements Runnable {

    /**
     * Indexed by item index and popup option. Entry 0 is a duration that startEffects copies into
     * costTimer. It is followed by (stat, delta) pairs that applyEffects applies once per game
     * minute; menuRanges says how many pairs each option has.
     */
    private short[][][] actionEffects;

    /**
     * Per room and placed item: [0] type, [1] x, [2] y, [3] variant. updateRoomSprites draws an
     * item when its type is negative or its type bit in achievements is clear.
     */
    private short[][][] itemRules;
    /**
     * Per room and hotspot: [0] target, [1] and [2] cursor arrow position, [3] and [4] where the
     * sim stands and where adjustStat anchors the skill meter. The target is 0 to 6 for another
     * room, negative for the hotspot popup, 38 to 53 for a friend spot, and otherwise an item
     * type.
     */
    private short[][][] navLinks;
    /**
     * Base sprite frame of each placed item, indexed like itemRules; updateRoomSprites adds the
     * offset in itemAnim to it.
     */
    private short[][] itemPositions;
    /**
     * String id of the soft-key hint for each hotspot. A negative id makes updateHint show the
     * name of the friend standing there instead.
     */
    private short[][] labelIds;
    /**
     * Per room: [0] hotspot count, [2] placed item count, [4] and [5] the sim's default position,
     * and [6] its default sprite variant, as resetSelection and the room loops read them.
     */
    private short[][] roomData;
    /**
     * Prices of catalog ids 7 and up, indexed by id minus 7, so catalog string 124 + k maps to
     * entry k.
     */
    private short[] secondaryCosts;
    /**
     * Prices of catalog ids below 7, indexed by the id itself.
     */
    private short[] primaryCosts;
    /**
     * Per friend, a bitmask of liked topics; rateTopic tests bit topic to choose the success or
     * failure row of tierValues.
     */
    private short[] unlockFlags;
    /**
     * Per item index: [0] first popup option string id, [1] option count, then from [2] one
     * effect-pair count for each option.
     */
    private byte[][] menuRanges;
    /**
     * Per job: [0] pay in tens of dollars, [1] start hour, [2] end hour, [3] close friends
     * required, [4] the friend who offers it, and [5] to [9] the minimum levels of skills 6 to 10.
     */
    private byte[][] recipeData;
    /**
     * Per friend, a start and an end hour. On weekdays between them handleCall gets a busy reply,
     * and checkEvents sends the partner home.
     */
    private byte[][] zoneRanges;
    /**
     * Per weekday: [0] the friend who may announce a visit and [1] the hour near which checkEvents
     * allows it.
     */
    private byte[][] eventTable;
    /**
     * Per interaction tier: [0] relationship points on success and [1] on failure. Callers shift
     * these left 8 into the fixed-point scale of needLevels.
     */
    private byte[][] tierValues;
    /**
     * Per friend: [0] the relationship percent needed for the first relationship option and [1]
     * the percent needed for the proposal option.
     */
    private byte[][] thresholds;

    /**
     * Loop state. -100 and 0 load; 1 to 3 and 19 are timed splash screens; 4 is the in-game menu;
     * 5 to 12 are title, help, intro and avatar screens; 13 starts play; 14 is the room; 15 a
     * popup over the room; 16 a friend conversation; 17 a full-screen event; 18 paused.
     */
    public int gameState;

    private Thread gameThread;
    /**
     * Ends the run loop. setPaused sets it on pause, and six consecutive failing frames set it
     * too.
     */
    private boolean stopRequested;

    /**
     * Consecutive frames that threw; any frame that completes resets it to 0.
     */
    private int errorCount;

    private RenderCanvas canvas;

    /**
     * Starts true so that the first startApp counts as a change and launches the game thread.
     */
    private boolean paused = true;
    /**
     * When true, the bottom bars show skills 6 to 10 instead of needs 0 to 5; key flag 15 toggles
     * it through handleCommand.
     */
    private boolean secondMode;

    /**
     * Transient bits. 0x1 away at the job; 0x2 action sound started; 0x4/0x8 force cursor/sim
     * sprite rebuild; 0x10 and 0x400000 a game minute passed; 0x20 an activity or popup choice is
     * running; 0x40 fast clock; 0x80 leave to title; 0x100 visitor or event announced; 0x200 money
     * event; 0x400 that event pays; 0x800 hotspot popup open; 0x1000 work due; 0x2000 list has no
     * enabled entry; 0x10000 phone icon blinks; 0x20000 plain highlight font; 0x80000 keep full
     * menu width; 0x200000 hours were skipped.
     */
    private int flags;
    /**
     * State before the last setState. State 3 reads it to pick the next splash, and menus test for
     * 14 to know they were opened over the room.
     */
    private int previousState;
    /**
     * State to resume after the pause screen; while paused, setState writes its target here
     * instead of into gameState.
     */
    private int returnState;
    private int savedBackground;
    private boolean savedTopVisible;
    private boolean savedBottomVisible;

    /**
     * Background last loaded by openMenu, saved by setPaused so the pause screen can be undone.
     */
    private int currentBackground;
    /**
     * Base frame of the sim sprite's animation. Values of 46 and above make updateSim remove the
     * sim sprite.
     */
    private int pendingAction;

    /**
     * Variant index passed with the sim sprite.
     */
    private int actionParam;
    /**
     * Hotspot under the cursor in the current room; it indexes navLinks and labelIds.
     */
    private int selectedIndex;
    /**
     * Hotspot target whose activity is running, or -1 when none is.
     */
    private int targetItem;
    /**
     * targetItem minus 7; the row used in menuRanges and actionEffects.
     */
    private int itemIndex;
    /**
     * Option chosen in the hotspot popup. It selects the effects row and, for some items, which
     * branch handleSelection runs.
     */
    private int subState;
    /**
     * Phase of the running action. 0 starts it, 2 waits or applies skills, 1 applies effects, and
     * any other value (4 after a cancel key) ends it in the run methods' default case.
     */
    private int subStep;
    /**
     * 12 means no crisis. 0 to 5 is a low-need warning for that stat, and 6 to 11 a crisis that
     * updateRecovery plays out.
     */
    private int stage;

    /**
     * 1 for a selectable list and 0 for a scrolling text box, as set by showDialog.
     */
    private int menuType;
    private int optionCount;
    private int selectedOption;
    private int previousOption;
    private int menuX;
    private int menuY;
    /**
     * Rows per column of a list, or the visible line count of a text box.
     */
    private int columns;
    private int itemWidth;
    private int menuFlags;
    private int scrollOffset;
    /**
     * Total wrapped line count of the open text box.
     */
    private int maxScroll;
    /**
     * Section of the in-game menu: 7 is the top list, 0 to 6 the section chosen from it.
     * handleAvatarSelect reuses it as the focused row.
     */
    private int menuMode;

    /**
     * Screen within the current state or menu section; setState resets it to 0 outside the pause.
     * handleAvatarSelect reuses it as the chosen gender.
     */
    private int subMode;

    /**
     * Catalog entry picked for purchase: an id below 7 for the first catalog, or id minus 7 for
     * the second.
     */
    private int pendingItem;
    /**
     * Font for disabled entries in large-text menus. The party list switches it to 11 and restores
     * 10 when the list closes.
     */
    private int disabledBigFont;
    /**
     * Result of the last interaction (0 success, 1 failure, 2 no effect); updateMessage picks its
     * icon from it.
     */
    private int lastChoice;
    /**
     * Friend the sim is interacting with. adjustStat also uses it to extend that friend's visit
     * when stat 4 rises.
     */
    private int currentItem;

    /**
     * Which friend menu is open in state 16: 0 the main friend menu, 1 to 5 the menus served by
     * handleTalk, handleGossip, handleCare, handleAffection and handleRelationship, -1 none.
     */
    private int actionType;
    /**
     * Top game menu entry to highlight when showGameMenu reopens it.
     */
    private int lastSelection;
    /**
     * Hour at which checkRandomEvent fires the day's event, or 0 for none; checkNewDay sets it
     * between 8 and 20.
     */
    private int pendingEvent;
    /**
     * Minute at which an unanswered event is dropped, 30 minutes after it started.
     */
    private int blinkEnd;

    /**
     * Friend announced by announceVisitor, or -1. updateGame places this friend at spot 38 once
     * the hotspot popup is answered.
     */
    private int pendingSlot;
    /**
     * Milliseconds left in the opening phase of runTimedAction and runStationAction.
     */
    private int waitTimer;
    /**
     * Time left for the running action's effects, reduced by 1000 per game minute in applyEffects.
     */
    private int costTimer;
    /**
     * Game minutes left until checkNeeds runs. It is reset to 15, so the check runs every 16
     * minutes.
     */
    private int tickCounter;
    /**
     * Milliseconds a crisis lasts before updateRecovery may end it; tickTimers lowers it by real
     * frame time.
     */
    private int cooldown;
    /**
     * Milliseconds left until updateClock advances the clock one game minute.
     */
    private int minuteTimer;

    /**
     * Drives the waits between tutorial steps in updateProgress. tickTimers lowers it by twice the
     * frame time, so 15000 lasts about 7.5 real seconds.
     */
    private int hintTimer;

    /**
     * Frames left in the money label's blink, set to 32 by adjustMoney.
     */
    private int flashCounter;

    /**
     * Game time in milliseconds, advanced only in states 14 and 16. Visit ends in lastUsed and the
     * result icon's deadline are measured on it.
     */
    private long nowMillis;
    /**
     * Real time of the last room frame, or the real time at which a splash screen ends.
     */
    private long lastTick;

    /**
     * Real milliseconds between the last two room frames; every countdown in the room uses it.
     */
    private long frameDelta;

    /**
     * nowMillis at which the result icon disappears, or 0 when no icon is pending.
     */
    private long deadline;

    /**
     * Lines of the open text box, kept so scrolling can redraw them.
     */
    private String[] menuItems;

    private Random random;

    /**
     * String ids of the open menu's entries; a negative id marks the entry as disabled. For
     * one-line dialogs, entry 0 carries the text id that showDialog reads when no lines are
     * passed.
     */
    private short[] menuOptions;

    /**
     * Nineteen text item slots. Several have fixed roles: 12 and 13 are the soft keys; in the room
     * 14 is money, 15 the time and 16 the day; 17 and 18 belong to the pause screen.
     */
    private DrawItem[] widgets;

    /**
     * Spot (38 to 53) where each friend stands, or 0 when the friend is away.
     */
    private short[] equipped;
    /**
     * Friends who accepted the current party invitation.
     */
    private boolean[] selectedFlags;

    private DrawItem simSprite;

    private byte simFrame;

    private long simFrameTime;

    private DrawItem phoneIcon;

    private byte phoneFrame;

    private long phoneFrameTime;

    private DrawItem cursorArrow;
    private DrawItem scrollUp;
    private DrawItem scrollDown;

    private DrawItem message;

    private DrawItem skillMeter;

    private DrawItem skillBadge;

    /**
     * Frame of the skill progress meter; adjustStat sets it from the fractional part of the skill.
     */
    private int meterStep;
    private DrawItem[] needBars;
    private DrawItem[] skillBars;
    /**
     * Bar frames last drawn for each need. They are compared with the new values so unchanged bars
     * are not rebuilt.
     */
    private int[] needValues;
    private int[] skillValues;
    private DrawItem[] itemIcons;
    /**
     * Frame offset chosen this frame for each placed item, compared with the next frame's to avoid
     * rebuilding.
     */
    private int[] itemAnim;

    /**
     * Bits kept in the save. 0x1 second avatar set; 0x2 set by item 18, cleared by item 17; 0x4
     * and 0x8 set by rollBreakdown on items 8 and 12 and cleared at item 9; 0x10 warning sound
     * looping; 0x20 sound on; 0x40 one workday missed; 0x100 one-time $200 grant used; 0x200 party
     * held today; 0x400 and 0x800 sound choice for items 23, 31 and 32; 0x4000 the current goal
     * was met.
     */
    private int saveFlags;
    /**
     * Bit n is set once friend n is known; only known friends can be called, visit or appear in
     * lists.
     */
    private int ownedItems;
    private int roomId;
    private int roomX;
    private int roomY;

    /**
     * Weekday 0 to 6. Days 5 and 6 skip work reminders and busy hours.
     */
    private int day;
    private int hour;
    private int minute;
    private int money;
    /**
     * Count of goal rewards granted through grantReward(true). handleJob and showGoals key their
     * steps off it.
     */
    private int jobLevel;
    private int activeJob;
    /**
     * Job offered but not yet taken, or the job lost after a second missed workday; -1 for none.
     */
    private int pendingJob;
    /**
     * Day on which the current shift or pre-work window began, used to notice that a day has
     * passed.
     */
    private int startDay;
    private int avatarIndex;
    /**
     * Friend set by the successful proposal option, or -1.
     */
    private int primarySlot;
    /**
     * Friend set by the first relationship option, or -1. checkNewDay does not send this friend
     * home.
     */
    private int secondarySlot;
    /**
     * Consecutive need checks with stat 0 empty; reaching ten ends the game, and any gain to stat
     * 0 resets it.
     */
    private int unhappyDays;
    /**
     * Need checks taken while the warning sound loops; more than two ends the game, and
     * updateWarnings resets it.
     */
    private int fatigueDays;
    /**
     * Current step of the script in updateProgress; steps end at 34.
     */
    private int progress;
    /**
     * Bit n set hides item or friend-spot type n. Buying an item, or placing a friend on a spot,
     * clears that bit.
     */
    private long achievements;

    /**
     * Per topic and friend, how often the topic was used today. rateTopic stops scoring at 3, and
     * checkNewDay clears it.
     */
    private byte[][] skillLevels;

    /**
     * Three optional goal string ids drawn by pickBonus; -1 marks a slot that fillBonusSlots will
     * refill.
     */
    private short[] bonusSlots;

    /**
     * Stats 0 to 5 are needs in 8.8 fixed point, up to 5120 (20 points). Stats 6 to 10 are skills
     * whose level is the value shifted right 12, up to 20480 (level 5).
     */
    private short[] stats;

    /**
     * Relationship per friend in 8.8 fixed point, 0 to 25600 (0 to 100 points). Displays shift it
     * right 8.
     */
    private short[] needLevels;

    /**
     * nowMillis at which each present friend leaves, or 0 when none is set.
     */
    private long[] lastUsed;

    /**
     * Catalog ids on sale, as Integer objects. Ids below 7 form the first catalog, 7 and up the
     * second.
     */
    private Vector unlockedIds;

    public static boolean jumpCheat = true;

    /**
     * When true, adjustStat skips the level-up dialog and the skill meter sprites.
     */
    public static boolean debugMode = false;

    /**
     * Creates the canvas and records its size in Metrics before any layout reads it. State -100
     * makes the first frame of run allocate the canvas buffers.
     */
    public SimsApp() {
        canvas = new RenderCanvas(this);
        Metrics.baseWidth = canvas.getWidth();
        Metrics.baseHeight = canvas.getHeight();

        gameState = -100;

        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Frame loop. Each pass runs the handler for gameState, repaints, waits out the rest of a 35
     * ms frame, and adds the elapsed time to nowMillis in states 14 and 16. Exceptions are caught
     * per frame, so one bad frame does not end the game.
     */
    public final void run() {
        errorCount = 0;

        // A thread that setPaused has replaced fails the identity test at its next pass, so only
        // the newest thread keeps running.
        while (!this.stopRequested && this.gameThread == Thread.currentThread()) {
            try {
                if (this.gameState > 1) {
                    canvas.shiftFlags();
                }

                long frameStart = System.currentTimeMillis();
                switch (this.gameState) {
                    case -100:
                        // Progress reports run from 10 here, through 30 to 100 in state 0,
                        // initGame and loadResources.
                        canvas.initBuffers();
                        canvas.setProgress(10);
                        this.gameState = 0;
                        break;

                    case 0:
                        loadData();
                        canvas.setProgress(30);
                        byte[] record;
                        // Only bytes 1 to 4, the saved flags word, are read here, and only when
                        // byte 0 is 1, the marker saveGame writes first.
                        if ((record = readRecord("Save Slot 1")) != null && record[0] == 1) {
                            try {
                                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record, 1, 4));
                                this.saveFlags = stream.readInt();
                                stream.close();
                            } catch (Exception e) {
                            }
                        }

                        canvas.setProgress(40);
                        this.initGame();
                        canvas.setProgress(70);
                        random = new Random();

                        loadResources();
                        canvas.setProgress(100);
                        // setState(1) records 0 as previousState; state 1 then starts the splash
                        // chain.
                        setState(1);
                        canvas.setBottomVisible(false);
                        break;

                    case 1:
                        lastTick = System.currentTimeMillis();
                        this.setState(3);
                        break;

                    case 2:
                        openMenu(7);
                        // Sets the end of the splash three seconds ahead; state 3 waits until real
                        // time passes it.
                        lastTick = System.currentTimeMillis() + 3000L;
                        this.widgets[0] = canvas.addTextItem(0, 0, Metrics.splashTextY, canvas.getString(46), 6, 0, 5);
                        this.setState(3);
                        break;

                    case 3:
                        // Splash chain. 1 goes to 2 at once; 2 waits three seconds, then goes to
                        // 19 when the app property reads "ON", otherwise to 5; 19 waits three
                        // seconds and reaches 5 through the final branch.
                        if (this.lastTick < System.currentTimeMillis()) {
                            if (this.previousState == 1) {
                                this.setState(2);
                            } else if (this.previousState == 2) {
                                if ("ON".equals(this.getAppProperty("ESRB_Logo"))) {
                                    this.setState(19);
                                } else {
                                    this.setState(5);
                                    canvas.setBottomVisible(true);
                                }
                            } else {
                                this.setState(5);
                                canvas.setBottomVisible(true);
                            }
                        }
                        break;

                    case 4:
                        handleInput();
                        break;

                    case 5:
                        // States 5 to 8 build their screen once and move to 9 to 12, which handle
                        // input for that screen every frame.
                        this.showScreen(gameState);
                        this.setState(9);
                        canvas.playing = true;
                        break;

                    case 6:
                        this.showScreen(gameState);
                        this.setState(10);
                        break;

                    case 7:
                        this.showScreen(gameState);
                        this.setState(11);
                        break;

                    case 8:
                        this.showScreen(gameState);
                        this.setState(12);
                        break;

                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        this.handleChoice(gameState);
                        break;

                    case 13:
                        setSecondMode(false);
                        // Sets bits 38 through 53, the range relocateOccupant cycles over, so
                        // every friend spot starts hidden until a friend is placed there.
                        achievements |= 0x3fffc000000000L;
                        openMenu(roomId);
                        canvas.setTopVisible(true);
                        setState(14);
                        updateHint();
                        resetSelection();
                        break;

                    case 14:
                        // frameDelta is measured before the timers run, so every countdown in this
                        // frame uses the same elapsed real time.
                        frameDelta = System.currentTimeMillis() - lastTick;
                        lastTick = System.currentTimeMillis();

                        tickTimers();
                        updateGame();

                        // updateGame can open a popup (15), a conversation (16) or an event (17);
                        // sprites are refreshed only while the room or its popup is showing.
                        if (gameState == 14 || gameState == 15) {
                            updateSprites();
                        }

                        handleCommand();
                        // The skipped-hours bit lives only until the end of the first room frame
                        // after it is set, long enough for checkJobTimer and checkNewDay to see
                        // it.
                        flags &= ~0x200000;
                        break;

                    case 15:
                        handleMenuInput();
                        updateSprites();
                        if (gameState != 15) {
                            // Stops the phone icon blinking once the popup has closed.
                            flags &= ~0x10000;
                        }
                        break;

                    case 16:
                        handleMenuInput();
                        handleSelect();
                        updateMessage(Metrics.messageIconX, Metrics.messageIconY);
                        break;

                    case 17:
                        handleLoadPrompt();
                        break;

                    case 18:
                        // The pause screen waits for key flag 13, then restores the saved soft-key
                        // bars and background and marks all three regions dirty so they are
                        // redrawn.
                        if (canvas.hasFlag(13)) {
                            clearWidget(17);
                            clearWidget(18);
                            canvas.setTopVisible(savedTopVisible);
                            canvas.setBottomVisible(savedBottomVisible);
                            canvas.markDirty(0, 0, 0, Metrics.baseWidth, RenderCanvas.screenHeight);
                            canvas.markDirty(1, 0, 0, Metrics.baseWidth, RenderCanvas.barHeight);
                            canvas.markDirty(2, 0, 0, Metrics.baseWidth, RenderCanvas.footerHeight);
                            canvas.loadBackground(savedBackground);
                            lastTick = System.currentTimeMillis();
                            // Assigns gameState directly instead of calling setState, so subMode
                            // and previousState keep the values they had before the pause.
                            this.gameState = returnState;
                        }
                        break;

                    case 19:
                        this.openMenu(16);
                        lastTick = System.currentTimeMillis() + 3000L;
                        this.setState(3);
                        break;

                    default:
                        break;
                }

                canvas.repaint();
                canvas.serviceRepaints();

                // Busy-yields until 35 ms have passed since the frame began, capping the loop at
                // about 28 frames a second.
                while (System.currentTimeMillis() - frameStart < 35L) {
                    Thread.yield();
                }

                // Only the room and the friend conversation advance game time, so visits and icons
                // freeze on every other screen.
                if (gameState == 14 || gameState == 16) {
                    nowMillis += System.currentTimeMillis() - frameStart;
                }

                errorCount = 0;
            } catch (Exception e) {
                e.printStackTrace();
                ++errorCount;
                // Six failing frames in a row end the loop; a single completed frame resets the
                // count.
                if (errorCount >= 6) {
                    stopRequested = true;
                }
            }
        }
        // Clears gameThread only if no newer thread has been started, so a resume that raced this
        // exit keeps its thread.
        if (gameThread == Thread.currentThread()) {
            stopRequested = false;
            gameThread = null;
        }
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Stops any playing sound before the MIDlet reports itself destroyed.
        canvas.stopPlayer();
        notifyDestroyed();
    }

    public final void pauseApp() {
    }

    /**
     * Starting (or resuming) unpauses, which starts the game thread; it also reads the cheat flag
     * from the application properties.
     */
    public final void startApp() {
        setPaused(false);
        String property;
        jumpCheat = (property = this.getAppProperty("JumpCheat")) != null && property.equals("true");
    }

    /**
     * Pausing swaps in the pause screen (state 18), stops sound and asks the thread to stop.
     * Resuming starts a new thread. A call with the current value does nothing, which keeps
     * repeated pause or resume callbacks harmless.
     */
    public final void setPaused(boolean value) {
        if (value != this.paused) {
            this.paused = value;
            if (value) {
                // If the game is already on the pause screen, the earlier saved state and
                // visibility are kept rather than overwritten with the pause screen's own.
                if (this.gameState != 18) {
                    this.returnState = this.gameState;
                    this.savedBackground = this.currentBackground;
                    this.savedTopVisible = canvas.topVisible;
                    this.savedBottomVisible = canvas.bottomVisible;
                    canvas.setTopVisible(false);
                    canvas.setBottomVisible(true);
                    this.gameState = 18;
                    this.widgets[17] = canvas.addTextItem(0, 0, Metrics.pauseTextY, canvas.getString(331), 9, 0, 1);
                    this.widgets[18] = canvas.addTextItem(1, Metrics.rightSoftKeyX, -1, canvas.getString(214), 5, 0, 6);
                    canvas.markDirty(0, 0, 0, Metrics.baseWidth, RenderCanvas.screenHeight);
                    canvas.markDirty(1, 0, 0, Metrics.baseWidth, RenderCanvas.barHeight);
                    canvas.markDirty(2, 0, 0, Metrics.baseWidth, RenderCanvas.footerHeight);
                    canvas.loadBackground(15);
                }

                // Clears the warning-sound bit because the player is stopped below; updateWarnings
                // sets it again and restarts the loop when needed.
                if ((this.saveFlags & 0x10) != 0) {
                    this.saveFlags &= ~0x10;
                }

                canvas.stopPlayer();
                this.stopRequested = true;
                return;
            }

            // Screens before the splash have no dirty rectangles to reset.
            if (this.gameState > 1) {
                canvas.resetDirtyRects();
            }

            this.stopRequested = false;
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    // Plays a sound only while sound is switched on.
    private void playSound(int sound, int repeat, boolean loop) {
        if ((this.saveFlags & 0x20) != 0) {
            canvas.playMidi(sound, repeat, loop);
        }
    }

    private void stopSound(int sound) {
        canvas.stopMusic(sound);
    }

    /**
     * Returns the first record of the named store, or null when the store is missing, empty or
     * unreadable. The store is opened without creating it, so a read never leaves an empty store
     * behind.
     */
    private static byte[] readRecord(String name) {
        try {
            RecordStore store;
            RecordEnumeration records;
            if ((records = (store = RecordStore.openRecordStore(name, false)).enumerateRecords(null, null, false)).hasNextElement()) {
                byte[] data = records.nextRecord();
                store.closeRecordStore();
                return data;
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Deletes the named store, then recreates it holding the given bytes as its only record; null
     * data just deletes it. Errors are swallowed, so a failed write leaves no store at all.
     */
    private static void writeRecord(String name, byte[] data) {
        deleteRecord(name);
        if (data != null) {
            try {
                RecordStore store;
                (store = RecordStore.openRecordStore(name, true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Errors such as a missing store are ignored.
     */
    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Fills the game fields from the save in the order saveGame wrote them, after the marker byte
     * 1. Returns false if the store is missing, the marker differs or the data ends early; fields
     * read before a failure keep their new values.
     */
    private boolean loadGame() {
        byte[] data;
        if ((data = readRecord("Save Slot 1")) != null && data[0] == 1) {
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1));
                this.saveFlags = stream.readInt();
                this.ownedItems = stream.readInt();
                this.roomId = stream.readInt();
                this.roomX = stream.readInt();
                this.roomY = stream.readInt();
                this.day = stream.readInt();
                this.hour = stream.readInt();
                this.minute = stream.readInt();
                this.money = stream.readInt();
                this.jobLevel = stream.readInt();
                this.activeJob = stream.readInt();
                this.pendingJob = stream.readInt();
                this.startDay = stream.readInt();
                this.avatarIndex = stream.readInt();
                this.primarySlot = stream.readInt();
                this.secondarySlot = stream.readInt();
                this.unhappyDays = stream.readInt();
                this.fatigueDays = stream.readInt();
                this.progress = stream.readInt();
                this.achievements = stream.readLong();

                // 84 bytes: fourteen topics times six friends, one signed byte each.
                for (int i = 0; i < 14; ++i) {
                    for (int j = 0; j < 6; ++j) {
                        this.skillLevels[i][j] = stream.readByte();
                    }
                }

                for (int i = 0; i < 3; ++i) {
                    this.bonusSlots[i] = stream.readShort();
                }

                for (int i = 0; i < 11; ++i) {
                    this.stats[i] = stream.readShort();
                }

                for (int i = 0; i < 6; ++i) {
                    this.needLevels[i] = stream.readShort();
                }

                for (int i = 0; i < 6; ++i) {
                    this.lastUsed[i] = stream.readLong();
                }

                // The count and each id take one unsigned byte, matching the single-byte writes in
                // saveGame.
                int count = stream.read();
                this.unlockedIds.removeAllElements();

                for (int i = 0; i < count; ++i) {
                    this.unlockedIds.addElement(new Integer(stream.read()));
                }

                // The avatar set bit picks between world data indexes 0 to 11 and 12 to 23, the
                // same mapping handleAvatarSelect uses.
                canvas.loadWorldData((this.saveFlags & 1) != 0 ? this.avatarIndex : this.avatarIndex + 12);

                // Sound follows the stored game options rather than the saved flags, so toggling
                // sound after saving still holds.
                if (Metrics.options[0] > 0) {
                    this.saveFlags |= 0x20;
                } else {
                    this.saveFlags &= ~0x20;
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    // The record layout must match loadGame.
    private void saveGame() {
        try {
            // Writes 258 bytes plus one per unlocked id: the marker, nineteen ints, a long, 84
            // topic bytes, twenty shorts, six longs, and the id count.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream;
            (stream = new DataOutputStream(bytes)).write(1);
            stream.writeInt(this.saveFlags);
            stream.writeInt(this.ownedItems);
            stream.writeInt(this.roomId);
            stream.writeInt(this.roomX);
            stream.writeInt(this.roomY);
            stream.writeInt(this.day);
            stream.writeInt(this.hour);
            stream.writeInt(this.minute);
            stream.writeInt(this.money);
            stream.writeInt(this.jobLevel);
            stream.writeInt(this.activeJob);
            stream.writeInt(this.pendingJob);
            stream.writeInt(this.startDay);
            stream.writeInt(this.avatarIndex);
            stream.writeInt(this.primarySlot);
            stream.writeInt(this.secondarySlot);
            stream.writeInt(this.unhappyDays);
            stream.writeInt(this.fatigueDays);
            stream.writeInt(this.progress);
            stream.writeLong(this.achievements);

            for (int i = 0; i < 14; ++i) {
                for (int j = 0; j < 6; ++j) {
                    stream.write(this.skillLevels[i][j]);
                }
            }

            for (int i = 0; i < 3; ++i) {
                stream.writeShort(this.bonusSlots[i]);
            }

            for (int i = 0; i < 11; ++i) {
                stream.writeShort(this.stats[i]);
            }

            for (int i = 0; i < 6; ++i) {
                stream.writeShort(this.needLevels[i]);
            }

            for (int i = 0; i < 6; ++i) {
                stream.writeLong(this.lastUsed[i]);
            }

            // One byte for the count and one per id, which loadGame reads back with read().
            stream.write(this.unlockedIds.size());
            Enumeration ids = this.unlockedIds.elements();

            while (ids.hasMoreElements()) {
                stream.write(((Integer) ids.nextElement()).intValue());
            }

            // writeRecord deletes the old store first, so the save always holds exactly one
            // record.
            writeRecord("Save Slot 1", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Reads fifteen tables from the resource in a fixed order, each length-prefixed as the read
     * helpers below expect. Any exception stops reading silently and leaves the remaining tables
     * null.
     */
    private void loadData() {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/t"));
            this.actionEffects = readShortCube(stream);
            this.itemRules = readShortCube(stream);
            this.navLinks = readShortCube(stream);
            this.itemPositions = readShortMatrix(stream);
            this.labelIds = readShortMatrix(stream);
            this.roomData = readShortMatrix(stream);
            this.secondaryCosts = readShortArray(stream);
            this.primaryCosts = readShortArray(stream);
            this.unlockFlags = readShortArray(stream);
            this.menuRanges = readByteMatrix(stream);
            this.recipeData = readByteMatrix(stream);
            this.zoneRanges = readByteMatrix(stream);
            this.eventTable = readByteMatrix(stream);
            this.tierValues = readByteMatrix(stream);
            this.thresholds = readByteMatrix(stream);
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * A signed short count followed by that many shorts; a count of 0 yields an empty array.
     */
    private static short[] readShortArray(DataInputStream stream) throws IOException {
        short[] values = new short[stream.readShort()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = stream.readShort();
        }

        return values;
    }

    /**
     * A short row count, then each row as readShortArray reads it, so rows may differ in length.
     */
    private static short[][] readShortMatrix(DataInputStream stream) throws IOException {
        short[][] values = new short[stream.readShort()][];
        for (int i = 0; i < values.length; ++i) {
            values[i] = readShortArray(stream);
        }

        return values;
    }

    /**
     * A short count of matrices, each read by readShortMatrix.
     */
    private static short[][][] readShortCube(DataInputStream stream) throws IOException {
        short[][][] values = new short[stream.readShort()][][];
        for (int i = 0; i < values.length; ++i) {
            values[i] = readShortMatrix(stream);
        }

        return values;
    }

    /**
     * The count is a signed byte, so a row holds at most 127 entries.
     */
    private static byte[] readByteArray(DataInputStream stream) throws IOException {
        byte[] values = new byte[stream.readByte()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = stream.readByte();
        }

        return values;
    }

    /**
     * A signed byte row count, then each row as readByteArray reads it.
     */
    private static byte[][] readByteMatrix(DataInputStream stream) throws IOException {
        byte[][] values = new byte[stream.readByte()][];
        for (int i = 0; i < values.length; ++i) {
            values[i] = readByteArray(stream);
        }

        return values;
    }

    /**
     * With restart true, drops every sprite and text item, resets the game to its start values and
     * shows the title menu. With false, it ends the MIDlet.
     */
    private void returnToMenu(boolean restart) {
        clearAllWidgets();
        clearWidgets();
        if (restart) {
            canvas.setTopVisible(false);
            this.initGame();
            this.setState(5);
            return;
        }
        try {
            this.destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }
    }

    /**
     * Resets every game field to the start of a new game and reloads the stored options. It also
     * allocates the arrays that loadGame later fills, so it must run before any load.
     */
    private void initGame() {
        byte[] options;
        if ((options = readRecord("GameOptions")) != null) {
            Metrics.options = options;
        } else {
            // Without stored options, only the sound entry of the existing options array is reset,
            // to off.
            Metrics.options[0] = 0;
        }

        this.previousState = -1;
        this.gameState = 0;
        this.actionType = -1;
        this.lastSelection = 0;
        // 12 sets bits 0x4 and 0x8, so the first room frame rebuilds the cursor and sim sprites.
        this.flags = 12;
        // 3072 is 0x400 | 0x800, the two bits items 23, 31 and 32 read to choose their sound.
        this.saveFlags = 3072;
        this.ownedItems = 0;
        if (Metrics.options[0] > 0) {
            this.saveFlags |= 0x20;
        } else {
            this.saveFlags &= ~0x20;
        }

        this.achievements = 48490612088L;
        canvas.setProgress(50);
        this.pendingAction = 0;
        this.roomId = 0;
        this.resetSelection();
        this.skillLevels = new byte[14][6];
        this.primarySlot = -1;
        this.secondarySlot = -1;
        this.pendingSlot = -1;

        this.needLevels = new short[6];
        this.equipped = new short[6];
        this.selectedFlags = new boolean[6];
        this.stats = new short[11];
        this.lastUsed = new long[6];
        // Needs start at 15 of 20 points for stat 0 (3840), 10 for stat 2 (2560) and full (5120)
        // for the others.
        this.stats[0] = 3840;
        this.stats[3] = 5120;
        this.stats[2] = 2560;
        this.stats[5] = 5120;
        this.stats[4] = 5120;
        this.stats[1] = 5120;
        // The first need check comes after 16 game minutes, as checkNeeds resets the counter to
        // 15.
        this.tickCounter = 15;
        this.cooldown = 0;
        this.unhappyDays = 0;
        this.fatigueDays = 0;
        this.targetItem = -1;
        this.subState = 0;
        this.subStep = 0;
        this.menuMode = 0;

        this.menuOptions = new short[12];
        this.widgets = new DrawItem[19];

        for (int i = 0; i < 19; ++i) {
            this.widgets[i] = null;
        }

        // Play starts on day 0 at 6:00 with 700 dollars.
        this.day = 0;
        this.hour = 6;
        this.minute = 0;
        this.money = 700;
        canvas.setProgress(60);
        this.jobLevel = 0;
        this.activeJob = -1;
        this.pendingJob = -1;
        // 12 is the no-crisis value of stage.
        this.stage = 12;

        this.unlockedIds = new Vector();
        this.progress = 0;
        this.disabledBigFont = 10;
        this.pendingEvent = 0;

        this.needBars = new DrawItem[6];
        this.skillBars = new DrawItem[5];
        this.itemIcons = new DrawItem[12];

        this.simFrame = 0;
        this.simFrameTime = 0L;
        this.phoneFrame = 0;
        this.phoneFrameTime = 0L;
        this.nowMillis = 0L;

        this.needValues = new int[6];
        this.skillValues = new int[5];

        for (int i = 0; i < 6; ++i) {
            this.needValues[i] = 0;
        }

        for (int i = 0; i < 5; ++i) {
            this.skillValues[i] = 0;
        }

        this.itemAnim = new int[12];

        for (int i = 0; i < 12; ++i) {
            this.itemAnim[i] = 0;
        }

        this.bonusSlots = new short[3];

        for (int i = 0; i < 3; ++i) {
            // -1 marks every bonus slot empty; handleAvatarSelect fills them when the avatar is
            // confirmed.
            this.bonusSlots[i] = -1;
        }

        this.clearWidgets();
    }

    /**
     * Loads sprites, frame blobs, overlays and strings in order, reporting progress between 75 and
     * 95.
     */
    private void loadResources() {
        canvas.setProgress(75);
        canvas.loadMainSprites();
        canvas.setProgress(80);
        canvas.loadFrameBlobs();
        canvas.setProgress(85);
        canvas.loadOverlays();
        canvas.setProgress(90);
        canvas.loadStrings();
        canvas.setProgress(95);
    }

    /**
     * Removes every sprite and text item before loading the new background, so each screen builder
     * starts from an empty canvas.
     */
    private void openMenu(int background) {
        clearWidgets();
        clearAllWidgets();
        canvas.loadBackground(background);
        this.currentBackground = background;
    }

    /**
     * Adds the offsets, then carries minutes into hours and hours into days and wraps days into 0
     * to 6. For example, day 6 at 23:59 plus one minute becomes day 0 at 0:00. It also normalises
     * hours that code such as handleAffection raised past 23.
     */
    private void advanceTime(int days, int hours, int minutes) {
        this.minute += minutes;
        this.hour += hours;
        this.day += days;
        while (this.minute - 60 >= 0) {
            this.minute -= 60;
            this.hour++;
        }

        while (this.hour - 24 >= 0) {
            this.hour -= 24;
            this.day++;
        }

        while (this.day - 7 >= 0) {
            this.day -= 7;
        }
    }

    /**
     * One simulation step in the room. In order, it handles a pending exit, resolves an answered
     * hotspot popup, advances the clock, updates money and warnings, drains needs, checks work and
     * events, and then runs the active activity or the idle cursor. Several branches return early
     * when they have just opened a dialog.
     */
    private void updateGame() {
        // Bit 0x80 is set by checkNeeds when the game is lost; returnToMenu resets the game and
        // shows the title.
        if ((this.flags & 0x80) != 0) {
            this.exitGame();
            return;
        }

        // The hotspot popup has closed. Bit 0x20 means an entry other than Back was chosen, with
        // its index in subState.
        if ((this.flags & 0x800) != 0) {
            this.flags &= ~0x800;
            if ((this.flags & 0x20) != 0) {
                // Index 0 is the work entry only when a shift is due (0x1000); otherwise the
                // visitor entry may sit at index 0, which the next branch handles.
                if (this.subState == 0 && (this.flags & 0x1000) != 0) {
                    if (this.checkStatsOk(false)) {
                        this.pendingAction = 46;
                        this.flags &= ~0x1000;
                        // 9 sets bit 0x1 (away at the job) and 0x8 (rebuild the sim).
                        // pendingAction 46 hides the sim until the shift ends.
                        this.flags |= 9;
                        this.saveFlags &= ~0x40;
                        this.startDay = this.day;
                    } else {
                        this.flags &= ~0x21;
                        // If the stats check failed and the clock is not running fast, the step
                        // ends here so the warning dialog can show.
                        if ((this.flags & 0x41) == 0) {
                            return;
                        }
                    }
                } else if ((this.flags & 0x100) != 0) {
                    if ((this.flags & 0x200) != 0) {
                        // Money event. With bit 0x400 the roll % 975 + 25 pays 25 to 999;
                        // otherwise roll % 95 + 5 costs 5 to 99. For example, a roll of 1000 pays
                        // 25 + 25 = 50.
                        int roll = Math.abs(this.random.nextInt());
                        String[] lines;

                        if ((this.flags & 0x400) != 0) {
                            int amount = roll % 975;
                            amount += 25;
                            adjustMoney(amount, true, false);
                            lines = new String[]{canvas.getString(21), "" + amount};
                        } else {
                            int amount = roll % 95;
                            amount += 5;
                            adjustMoney(-amount, true, false);
                            int variant = Math.abs(random.nextInt()) % 3;
                            lines = new String[]{canvas.getString(22 + variant), "" + amount};
                        }

                        showDialog(0, 0, 30, 0, false, 121, lines, 0);
                        this.flags &= ~0x300;
                        this.pendingEvent = 0;
                        if ((this.flags & 0x41) == 0) {
                            return;
                        }
                    }

                    // Answering the popup is itself the first goal step at jobLevel 1.
                    if (this.jobLevel == 1) {
                        this.saveFlags |= 0x4000;
                    }

                    // The friend announced earlier arrives at spot 38, or that spot's occupant is
                    // moved aside first.
                    if (this.pendingSlot != -1) {
                        inviteFriend(pendingSlot, 38, false);
                        this.pendingSlot = -1;
                    }
                }

                this.flags &= ~0x300;
                this.pendingEvent = 0;
                // Unless the clock runs fast or the sim is at work, the activity bit is cleared so
                // the cursor returns.
                if ((this.flags & 0x41) == 0) {
                    this.flags &= ~0x20;
                    return;
                }
            } else {
                // Back was chosen, so neither work nor an activity starts.
                this.flags &= ~1;
                this.flags &= ~0x20;
            }
        }

        // updateClock returns true when it opened a dialog; the step then stops unless the clock
        // is running fast, where dialogs are suppressed.
        if (updateClock() && (this.flags & 0x41) == 0) {
            return;
        }
        updateMoneyLabel();
        updateWarnings();
        if (tickStatus() && (this.flags & 0x41) == 0) {
            return;
        }
        // Work reminders and random events are skipped while the sim is away at the job.
        if ((this.flags & 1) == 0) {
            if (this.checkJobTimer()) {
                return;
            }

            if (this.checkRandomEvent()) {
                return;
            }
        }

        if ((this.flags & 0x20) != 0) {
            if ((this.flags & 1) != 0) {
                // A shift ends once the hour reaches the end hour. For a shift such as 22 to 6,
                // whose end is below its start, a later day is also required, so 6:00 on the
                // starting day does not count.
                if (this.hour >= recipeData[this.activeJob][2] && (recipeData[this.activeJob][2] > recipeData[this.activeJob][1] || this.day > this.startDay)) {
                    this.flags &= ~1;
                    // Pay is stored in tens, so a table value of 8 pays 80 dollars.
                    adjustMoney(recipeData[this.activeJob][0] * 10, true, false);
                    this.flags &= ~0x20;
                    this.targetItem = -1;
                    this.subState = 0;
                    this.subStep = 0;
                    this.pendingAction = 0;
                    this.resetSelection();
                    this.flags |= 0xc;
                    return;
                }

                this.pendingAction = 46;
                return;
            }

            // Normal activity. Select or key flag 14 sets subStep 4, which every run method treats
            // as finished, so the key cancels the action.
            if (this.stage >= 12) {
                if (canvas.hasFlag(Canvas.FIRE) || canvas.hasFlag(14)) {
                    this.subStep = 4;
                }

                handleSelection();
                return;
            }

            // Stages 6 to 11 are crises that updateRecovery resolves.
            if (this.stage >= 6) {
                updateRecovery();
                return;
            }

            // Stages 0 to 5 only wait for cooldown to expire; checkNeeds sets it to 0, so this
            // ends on the next frame.
            if (this.cooldown < 0) {
                this.flags &= ~0x20;
                this.pendingAction = 0;
                this.stage = 12;
                clearWidget(12);
                this.flags |= 0xc;
                return;
            }
        } else if (!updateProgress() && !this.fillBonusSlots()) {
            this.handleRoomMove();
        }
    }

    // Advances the tutorial and goal script one step when its condition is met.
    private boolean updateProgress() {
        boolean advanced = false;
        boolean rewarded = false;
        // Steps 0 to 33 are scripted. The default case grants a goal reward, which covers the
        // unlisted steps 4, 16, 20, 24, 27, 30 and 33.
        if (progress < 34) {
            int dialogText = -1;
            switch (progress) {
                case 0:
                    dialogText = 36;
                    break;
                case 1:
                    dialogText = 0;
                    // Starts the wait that step 2 tests before showing its reminder text.
                    this.hintTimer = 15000;
                    break;
                case 2:
                    if ((this.saveFlags & 0x4000) == 0) {
                        if (this.hintTimer < 0) {
                            dialogText = 1;
                        }
                        break;
                    }
                    // If the goal flag is already set at step 2, the script skips ahead: progress
                    // becomes 3, case 3 shows text 2, and the increment below leaves it at 4.
                    progress++;
                    // fall through
                case 3:
                    if ((this.saveFlags & 0x4000) != 0) {
                        dialogText = 2;
                        this.hintTimer = 15000;
                    }
                    break;
                case 5:
                    if (this.hintTimer < 0) {
                        dialogText = announceVisitor(0);
                        this.ownedItems |= 1;
                    }
                    break;
                case 6:
                    dialogText = 3;
                    break;
                case 7:
                    if ((this.saveFlags & 0x4000) != 0) {
                        dialogText = 4;
                    }
                    break;
                case 8:
                    if ((this.saveFlags & 0x4000) != 0) {
                        dialogText = 5;
                        this.unlockedIds.addElement(new Integer(8));
                        this.unlockedIds.addElement(new Integer(10));
                        this.unlockedIds.addElement(new Integer(18));
                        this.unlockedIds.addElement(new Integer(22));
                    }
                    break;
                case 9:
                    this.grantReward(true);
                    rewarded = true;
                    break;
                case 10:
                    dialogText = 25;
                    this.playSound(7, 1, false);
                    this.flags |= 0x10000;
                    break;
                case 11:
                    if ((this.saveFlags & 0x4000) != 0) {
                        this.grantReward(true);
                        rewarded = true;
                        this.announceVisitor(1);
                        this.ownedItems |= 2;
                    }
                    break;
                case 12:
                    dialogText = 20;
                    break;
                case 13:
                    if ((this.saveFlags & 0x4000) != 0) {
                        this.grantReward(true);
                        rewarded = true;
                        this.unlockedIds.addElement(new Integer(3));
                    }
                    break;
                case 14:
                    dialogText = 27;
                    this.playSound(7, 1, false);
                    this.flags |= 0x10000;
                    break;
                case 15:
                case 19:
                case 26:
                case 32:
                    if ((this.saveFlags & 0x4000) != 0) {
                        dialogText = 25;
                        this.playSound(7, 1, false);
                        this.flags |= 0x10000;
                    }
                    break;
                case 17:
                    if ((this.saveFlags & 0x4000) != 0) {
                        this.grantReward(true);
                        rewarded = true;
                        this.unlockedIds.addElement(new Integer(4));
                    }
                    break;
                case 18:
                    dialogText = this.announceVisitor(2);
                    this.ownedItems |= 4;
                    break;
                case 21:
                    dialogText = this.announceVisitor(3);
                    this.ownedItems |= 8;
                    break;
                case 22:
                    if ((this.saveFlags & 0x4000) != 0) {
                        this.grantReward(true);
                        rewarded = true;
                    }
                    break;
                case 23:
                    if (this.countCloseFriends() >= 4) {
                        dialogText = this.announceVisitor(4);
                        this.ownedItems |= 0x10;
                    }
                    break;
                case 25:
                    if ((this.saveFlags & 0x4000) != 0) {
                        this.grantReward(true);
                        rewarded = true;
                        this.unlockedIds.addElement(new Integer(5));
                    }
                    break;
                case 28:
                    // Bits 32 and 33 are the hidden bits of items 32 and 33, so this reward comes
                    // once both items are bought.
                    if ((this.achievements & 0x100000000L) == 0L && (this.achievements & 0x200000000L) == 0L) {
                        this.grantReward(true);
                        rewarded = true;
                    }
                    break;
                case 29:
                    if ((this.saveFlags & 0x4000) != 0) {
                        dialogText = this.announceVisitor(5);
                        this.ownedItems |= 0x20;
                    }
                    break;
                case 31:
                    if ((this.saveFlags & 0x4000) != 0) {
                        this.grantReward(true);
                        rewarded = true;
                        this.unlockedIds.addElement(new Integer(6));
                    }
                    break;
                default:
                    this.grantReward(true);
                    rewarded = true;
                    break;
            }

            // A step advances only when it showed a text or granted a reward. The goal flag is
            // then cleared so the next step waits for a fresh signal.
            if (dialogText >= 0 || rewarded) {
                if (dialogText >= 0) {
                    this.menuOptions[0] = (short) dialogText;
                    this.showDialog(0, 0, 30, 0, false, 121, null, 0);
                }

                this.saveFlags &= ~0x4000;
                advanced = true;
                progress++;
            }
        }

        return advanced;
    }

    /**
     * Counts the three timers down by the frame time. Each stops once negative, so a value below 0
     * stays until reassigned; hintTimer runs at twice real time.
     */
    private void tickTimers() {
        if (this.hintTimer >= 0) {
            this.hintTimer = (int) (this.hintTimer - 2L * this.frameDelta);
        }

        if (this.minuteTimer >= 0) {
            this.minuteTimer = (int) (this.minuteTimer - this.frameDelta);
        }

        if (this.cooldown >= 0) {
            this.cooldown = (int) (this.cooldown - this.frameDelta);
        }
    }

    /**
     * Marks a visit as announced and remembers the friend for updateGame to place later. Returns
     * 20, the text id callers show.
     */
    private int announceVisitor(int slot) {
        this.flags |= 0x100;
        this.flags &= ~0x200;
        this.pendingEvent = 0;
        this.pendingSlot = slot;
        this.playSound(2, 1, false);
        return 20;
    }

    /**
     * Refills every empty bonus slot and shows the reward dialog once if any slot was refilled.
     */
    private boolean fillBonusSlots() {
        boolean filled = false;

        for (int i = 0; i < 3; ++i) {
            if (this.bonusSlots[i] == -1) {
                filled = true;
                this.bonusSlots[i] = this.pickBonus();
            }
        }

        if (filled) {
            this.grantReward(false);
        }

        return filled;
    }

    /**
     * Builds a list of goal string ids and returns a random one not already in a slot. 296 to 300
     * are skills still below level 5. 301 to 310 depend on which items are still hidden or already
     * bought. 311 to 319 are always offered, except that 311 needs fewer than six close friends
     * and exactly one of 312 and 319 is chosen by primarySlot.
     */
    private short pickBonus() {
        Vector candidates = new Vector();

        for (int i = 0; i < 5; ++i) {
            if (this.stats[6 + i] < 20480) {
                candidates.addElement(new Integer(296 + i));
            }
        }

        // Each test reads a hidden bit of achievements. For example, bit 8 still set means item 8
        // is unbought, and buying item 8 releases goal 301.
        if ((this.achievements & 0x100L) != 0L) {
            candidates.addElement(new Integer(301));
        }

        if ((this.achievements & 0x400L) != 0L) {
            candidates.addElement(new Integer(302));
        }

        if ((this.achievements & 0x40000L) != 0L) {
            candidates.addElement(new Integer(303));
        }

        if ((this.achievements & 0x400000L) != 0L) {
            candidates.addElement(new Integer(304));
        }

        // Goals 305 to 310 need a first-catalog item bought (bit clear) and the second-catalog
        // item it unlocked still hidden; buying item 3, for example, puts item 25 on sale.
        if ((this.achievements & 8L) == 0L && (this.achievements & 0x2000000L) != 0L) {
            candidates.addElement(new Integer(305));
        }

        if ((this.achievements & 0x10L) == 0L) {
            if ((this.achievements & 0x8000000L) != 0L) {
                candidates.addElement(new Integer(306));
            }

            if ((this.achievements & 0x40000000L) != 0L) {
                candidates.addElement(new Integer(307));
            }
        }

        if ((this.achievements & 0x20L) == 0L) {
            if ((this.achievements & 0x100000000L) != 0L) {
                candidates.addElement(new Integer(308));
            }

            if ((this.achievements & 0x200000000L) != 0L) {
                candidates.addElement(new Integer(309));
            }
        }

        if ((this.achievements & 0x40L) == 0L && (this.achievements & 0x800000000L) != 0L) {
            candidates.addElement(new Integer(310));
        }

        int closeFriends = this.countCloseFriends();

        // This loop always adds at least seven ids (312 or 319, plus 313 to 318), so three slots
        // can never use them all and the retry loop below ends.
        for (int i = 0; i < 9; ++i) {
            if ((i != 0 || closeFriends < 6) && (i != 1 || this.primarySlot == -1) && (i != 8 || this.primarySlot != -1)) {
                candidates.addElement(new Integer(311 + i));
            }
        }

        boolean unique;
        short picked;
        // Redraws until the pick differs from all three slots; goal ids start at 296, so they
        // never match an empty slot's -1.
        do {
            unique = true;
            picked = (short) ((Integer) candidates.elementAt(Math.abs(this.random.nextInt()) % candidates.size())).intValue();

            for (int i = 0; i < 3; ++i) {
                if (picked == this.bonusSlots[i]) {
                    unique = false;
                    break;
                }
            }
        } while (!unique);

        return picked;
    }

    /**
     * Clears only the first slot holding the id, so fillBonusSlots draws a replacement on the next
     * idle step. An id not in any slot changes nothing.
     */
    private void releaseBonus(int bonus) {
        for (int i = 0; i < 3; ++i) {
            if (this.bonusSlots[i] == bonus) {
                this.bonusSlots[i] = -1;
                return;
            }
        }
    }

    /**
     * Fires the scheduled event when the clock is in the first half of the pendingEvent hour and
     * no visit or event is open. It then sets bits 0x100 and 0x200 and drops the event unanswered
     * 30 minutes later. It only fires while the room itself is showing.
     */
    private boolean checkRandomEvent() {
        boolean changed = false;
        if (this.pendingEvent != 0) {
            if (hour == pendingEvent && minute >= 0 && minute < 30 && (this.flags & 0x100) == 0 && (flags & 0x200) == 0) {
                if (this.gameState == 14) {
                    this.playSound(2, 1, false);
                    this.menuOptions[0] = 20;
                    changed = true;
                    this.showDialog(0, 0, 30, 0, false, 121, null, 0);
                    this.flags |= 0x300;
                    // The start minute is 0 to 29, so the drop minute is 30 to 59 and is always
                    // reached within the hour.
                    this.blinkEnd = this.minute + 30;
                }
            } else if ((this.flags & 0x200) != 0 && this.minute == this.blinkEnd) {
                this.flags &= ~0x300;
                this.pendingEvent = 0;
            }
        }

        return changed;
    }

    /**
     * Refreshes the room's sprites, the cursor arrow (hidden during an activity or popup), the
     * bottom bars and the phone icon.
     */
    private void updateSprites() {
        this.updateRoomSprites();
        this.updateSim();
        if ((flags & 0x20) == 0 && gameState != 15) {
            int previousFrame = 0;
            if ((flags & 4) != 0) {
                previousFrame = -1;
                flags &= ~4;
            }

            // Frame -1 forces the arrow to be rebuilt at the new hotspot position after bit 0x4
            // was set by a move.
            cursorArrow = updateWidget(cursorArrow, previousFrame, 0, 325, 0, navLinks[roomId][selectedIndex][1], navLinks[roomId][selectedIndex][2], 0, 14, 0);
        } else {
            canvas.removeDrawItem(cursorArrow);
            cursorArrow = null;
        }

        updateBars();
        byte previousFrame = phoneFrame;
        if ((flags & 0x10000) != 0) {
            // Cycles three frames at 30 ms intervals while bit 0x10000 is set, and otherwise holds
            // frame 0.
            long[] frame = cycleFrame(phoneFrame, 3, 30, phoneFrameTime);
            phoneFrameTime = frame[0];
            phoneFrame = (byte) frame[1];
        } else {
            phoneFrame = 0;
        }

        phoneIcon = updateWidget(phoneIcon, previousFrame, phoneFrame, 322, 1, Metrics.phoneIconX, 6, 0, 13, 0);
        RenderCanvas.blanked = false;
    }

    /**
     * Animates the sim sprite for pendingAction values with a frame cycle, and removes it when
     * pendingAction is 46 or more. Bit 0x8 forces a rebuild at frame 0 when the action changed.
     */
    private void updateSim() {
        if (pendingAction < 46) {
            byte previousFrame = simFrame;
            int frames = 0;
            int delay = 0;
            if (this.pendingAction == 2) {
                frames = 4;
                delay = 200;
            } else if (this.pendingAction == 6) {
                frames = 4;
                delay = 120;
            } else if (this.pendingAction == 11) {
                frames = 4;
                delay = 180;
            } else if (this.pendingAction == 20) {
                frames = 4;
                delay = 150;
            } else if (this.pendingAction == 24) {
                frames = 4;
                delay = 100;
            } else if (this.pendingAction == 28) {
                frames = 3;
                delay = 50;
            } else if (this.pendingAction == 31) {
                frames = 3;
                delay = 200;
            } else if (this.pendingAction == 34) {
                frames = 3;
                delay = 200;
            } else if (this.pendingAction == 37) {
                frames = 9;
                delay = 200;
                // Action 37 plays its nine frames once: after frame 8 the frame count drops to 0,
                // so the sprite stays on its last frame.
                if (previousFrame == 8) {
                    frames = 0;
                }
            }

            if (frames > 0) {
                long[] frame = cycleFrame(simFrame, frames, delay, this.simFrameTime);
                this.simFrameTime = frame[0];
                this.simFrame = (byte) frame[1];
            } else if ((this.flags & 8) != 0) {
                previousFrame = -1;
                this.flags &= ~8;
                this.simFrame = 0;
            }

            this.simSprite = updateWidget(this.simSprite, previousFrame, this.simFrame, this.pendingAction, 0, this.roomX, this.roomY, 1, 0, this.actionParam);
            return;
        }
        this.simSprite = removeWidget(this.simSprite);
    }

    /**
     * Draws or removes each placed item of the room. Visibility depends on its type bit in
     * achievements and on save flags. Animation frames come from the activity bits, and friend
     * spots are drawn with the frame set and offset of the friend standing there.
     */
    private void updateRoomSprites() {
        for (int i = 0; i < this.roomData[this.roomId][2]; ++i) {
            short type = this.itemRules[this.roomId][i][0];
            int previousFrame = this.itemAnim[i];
            int anchor = 2;
            int frameSet = 1;
            boolean visible = false;
            this.itemAnim[i] = 0;
            // A type of 0 or above is drawn only while its bit in achievements is clear; negative
            // types are always candidates.
            if (type < 0 || (this.achievements & 1L << type) == 0L) {
                visible = true;
                if ((this.flags & 0x4000) != 0 && type == 21) {
                    this.itemAnim[i] = 1;
                } else if ((this.flags & 0x100000) != 0 && type == 22) {
                    this.itemAnim[i] = 1;
                } else if (type == 12) {
                    if ((this.saveFlags & 8) == 0) {
                        visible = false;
                    }
                } else if ((this.saveFlags & 4) != 0 && type == 8) {
                    this.itemAnim[i] = 1;
                } else if ((this.flags & 0x8000) != 0 && type == 7) {
                    this.itemAnim[i] = 1;
                } else if (type >= 38 && type <= 53) {
                    int friend;
                    if ((friend = this.findFriendOn(type)) != -1) {
                        anchor = 0;
                        frameSet = 25 + friend;
                        this.itemAnim[i] = 2 * friend;
                    } else {
                        visible = false;
                    }
                }
            }

            if (visible) {
                this.itemIcons[i] = updateWidget(this.itemIcons[i], previousFrame, this.itemAnim[i], this.itemPositions[this.roomId][i], 0, this.itemRules[this.roomId][i][1], this.itemRules[this.roomId][i][2], anchor, frameSet, this.itemRules[this.roomId][i][3]);
            } else {
                this.itemIcons[i] = removeWidget(this.itemIcons[i]);
            }
        }
    }

    /**
     * Shows the result icon chosen by lastChoice until nowMillis passes deadline, then removes it
     * and sets deadline to 0. Callers set deadline to nowMillis - 1 to clear the icon on the next
     * call.
     */
    private void updateMessage(int x, int y) {
        if (this.deadline != 0L) {
            if (this.nowMillis > this.deadline) {
                this.deadline = 0L;
                this.message = removeWidget(this.message);
                return;
            }
            int frame = 329;
            int frameSet = 17;
            if (this.lastChoice == 1) {
                frame = 327;
                frameSet = 15;
            } else if (this.lastChoice == 0) {
                frame = 328;
                frameSet = 16;
            }

            this.message = updateWidget(this.message, 0, 0, frame, 0, x, y, 0, frameSet, 0);
        }
    }

    /**
     * Removes every named sprite and every bar and item icon, leaving the text widgets to
     * clearAllWidgets.
     */
    private void clearWidgets() {
        this.simSprite = removeWidget(this.simSprite);
        this.phoneIcon = removeWidget(this.phoneIcon);
        this.cursorArrow = removeWidget(this.cursorArrow);
        this.scrollUp = removeWidget(this.scrollUp);
        this.scrollDown = removeWidget(this.scrollDown);
        this.message = removeWidget(this.message);
        this.skillMeter = removeWidget(this.skillMeter);
        this.skillBadge = removeWidget(this.skillBadge);

        for (int i = 0; i < 6; ++i) {
            this.needBars[i] = removeWidget(this.needBars[i]);
        }

        for (int i = 0; i < 5; ++i) {
            this.skillBars[i] = removeWidget(this.skillBars[i]);
        }

        for (int i = 0; i < 12; ++i) {
            this.itemIcons[i] = removeWidget(this.itemIcons[i]);
        }
    }

    /**
     * Returns null so callers clear their field in the same statement.
     */
    private DrawItem removeWidget(DrawItem item) {
        canvas.removeDrawItem(item);
        return null;
    }

    // Recreates the sprite only when its frame changed.
    private DrawItem updateWidget(DrawItem item, int previousFrame, int frame, int baseFrame, int layer, int x, int y, int anchor, int frameSet, int variant) {
        DrawItem result = item;
        // A previousFrame of -1 never equals a frame index, which forces the rebuild; the new
        // sprite uses frame baseFrame + frame.
        if (item != null && previousFrame != frame) {
            canvas.removeDrawItem(item);
        }

        if (item == null || previousFrame != frame) {
            result = canvas.addDrawItem(layer, x, y, anchor, baseFrame + frame, frameSet, variant);
        }

        return result;
    }

    /**
     * Replaces the text item only when its first line changes, so a label redrawn each frame with
     * the same text keeps its handle.
     */
    private DrawItem updateTextWidget(DrawItem item, int layer, int x, int y, String text, int font, int width, int align) {
        DrawItem result = item;
        if (item != null && !text.equals(item.text[0])) {
            canvas.removeTextItem(item);
        }

        if (item == null || !text.equals(item.text[0])) {
            result = canvas.addTextItem(layer, x, y, text, font, width, align);
        }

        return result;
    }

    // Shows the money label, blinking it after a change.
    private void updateMoneyLabel() {
        boolean visible = true;
        // Uses the counter before decrementing it. From 32 the label shows at 32, hides at 31 to
        // 29, shows at 28, and so on, so it is visible one frame in four for 32 frames.
        if (this.flashCounter > 0 && this.flashCounter-- % 4 != 0) {
            visible = false;
        }

        if (!visible) {
            clearWidget(14);
            this.widgets[14] = null;
            return;
        }
        this.widgets[14] = this.updateTextWidget(this.widgets[14], 0, 0, Metrics.moneyY, "$" + this.money, 9, 0, 2);
    }

    /**
     * Removes the bars of the mode being left; updateBars finds their slots null and rebuilds the
     * new mode's bars on the next frame.
     */
    private void setSecondMode(boolean value) {
        if (this.secondMode) {
            for (int i = 0; i < 5; ++i) {
                canvas.removeDrawItem(this.skillBars[i]);
                this.skillBars[i] = null;
            }
        } else {
            for (int i = 0; i < 6; ++i) {
                canvas.removeDrawItem(this.needBars[i]);
                this.needBars[i] = null;
            }
        }
        this.secondMode = value;
        canvas.setOverlayState(value);
    }

    /**
     * Turns each stat into a bar frame and redraws it only when the frame changed. A bar at value
     * 0 is removed rather than drawn.
     */
    private void updateBars() {
        if (this.secondMode) {
            for (int i = 0; i < 5; ++i) {
                int previous = this.skillValues[i];
                // Skill level is the value shifted right 12, capped at 5, then reduced by one to a
                // frame. For example, 9000 becomes level 2 and frame 1.
                this.skillValues[i] = this.stats[i + 6] >> 12;
                if (this.skillValues[i] >= 5) {
                    this.skillValues[i] = 5;
                }

                if (this.skillValues[i] > 0) {
                    --this.skillValues[i];
                    this.skillBars[i] = updateWidget(this.skillBars[i], previous, this.skillValues[i], 350, 2, Metrics.skillBarX + i * Metrics.skillBarSpacing, Metrics.skillBarY, 0, 23, 0);
                } else {
                    canvas.removeDrawItem(this.skillBars[i]);
                    this.skillBars[i] = null;
                }
            }
            return;
        }
        for (int i = 0; i < 6; ++i) {
            int previous = this.needValues[i];
            // Scales a need to 0 to 16 steps. For example, 2560 gives 10 points, 50 percent, 17 *
            // 50 / 100 = 8, which becomes frame 7; a full 5120 gives 17, capped to 16, which
            // becomes frame 15.
            int percent = ((this.stats[i] >> 8) * 100) / 20;
            this.needValues[i] = 17 * percent / 100;
            if (this.needValues[i] > 16) {
                this.needValues[i] = 16;
            }

            if (this.needValues[i] > 0) {
                --this.needValues[i];
                this.needBars[i] = updateWidget(this.needBars[i], previous, this.needValues[i], 334, 2, Metrics.needBarX + i * Metrics.needBarSpacing / 2, Metrics.needBarY, 0, 22, 0);
            } else {
                canvas.removeDrawItem(this.needBars[i]);
                this.needBars[i] = null;
            }
        }
    }

    // Advances the game clock one minute and redraws the day and time labels.
    private boolean updateClock() {
        boolean shown = false;

        // A game minute passes when the timer expires or the clock label is missing. The timer is
        // set to 1000 ms normally, 15 with bit 0x40 and 3 at work; as a frame lasts at least 35
        // ms, the two short intervals advance one minute per frame.
        if (this.widgets[15] == null || this.minuteTimer < 0) {
            this.clearWidget(15);
            int interval = 1000;
            if ((flags & 0x40) != 0) {
                interval = 15;
            } else if ((flags & 1) != 0) {
                interval = 3;
            }

            this.minuteTimer = interval;
            this.advanceTime(0, 0, 1);
            // Bit 0x10 asks tickStatus to drain needs and bit 0x400000 asks applyEffects for a
            // minute's effects.
            this.flags |= 0x10;
            this.flags |= 0x400000;
            String dayName = canvas.getString(this.day + 155);
            if (this.widgets[16] == null || !dayName.equals(this.widgets[16].text[0])) {
                this.clearWidget(16);
                this.widgets[16] = canvas.addTextItem(0, 0, 0, dayName, 9, 0, 2);
            }

            String suffix = canvas.getString(162);
            int displayHour;
            // Converts to a 12-hour label: hour 13, minute 5 gives "1:05" with the afternoon
            // suffix (string 163), and hour 0 shows as 12.
            if ((displayHour = this.hour) - 12 >= 0) {
                suffix = canvas.getString(163);
                displayHour -= 12;
            }

            if (displayHour == 0) {
                displayHour = 12;
            }

            String padding = "";
            if (this.minute < 10) {
                padding = "0";
            }

            String time = displayHour + ":" + padding + minute + suffix;
            widgets[15] = canvas.addTextItem(0, 2, 0, time, 9, 0, 0);
            // At most one dialog per minute: the nightly reset takes precedence over visits and
            // events.
            if (!(shown = this.checkNewDay())) {
                shown = this.checkEvents();
            }
        }

        return shown;
    }

    /**
     * Returns the next frame time and frame. When nextTime has passed, it moves to frame + 1,
     * wrapping at frames, and schedules the next change delay ms from now. The clock is real time,
     * not nowMillis.
     */
    private long[] cycleFrame(int frame, int frames, int delay, long nextTime) {
        long[] result = new long[2];
        long now = System.currentTimeMillis();
        result[0] = nextTime;
        result[1] = frame;
        if (nextTime < now) {
            result[0] = now + delay;
            result[1] += 1L;
            if (result[1] >= frames) {
                result[1] = 0L;
            }
        }

        return result;
    }

    /**
     * Per-frame input for the title screens. State 9 is the title menu and its confirm or about
     * screens, 10 help, 11 the intro text and 12 avatar selection.
     */
    private void handleChoice(int state) {
        switch (this.gameState) {
            case 9: {
                boolean selected = this.handleMenuInput();
                if (this.subMode == 0) {
                    this.handleMainMenu();
                    return;
                }

                if (!selected && !canvas.hasFlag(13)) {
                    break;
                }
                // On the overwrite prompt (subMode 1), the entry at index 1 (string 217) starts a
                // new game through the intro.
                if (this.subMode == 1 && this.selectedOption == 1 && selected) {
                    this.setState(7);
                    return;
                }

                // On the exit prompt (subMode 6), index 1 ends the MIDlet.
                if (this.subMode == 6 && this.selectedOption == 1 && selected) {
                    this.returnToMenu(false);
                    return;
                }

                // On the about screen, only key flag 13 leaves; select and DOWN keep it, and UP
                // does nothing.
                if (this.subMode == 5) {
                    if (canvas.hasFlag(14) || canvas.hasFlag(Canvas.FIRE) || canvas.hasFlag(Canvas.DOWN)) {
                        break;
                    }

                    if (canvas.hasFlag(Canvas.UP)) {
                        return;
                    }
                }

                this.setState(5);
                return;
            }
            case 10:
                if (this.handleHelp(this.handleMenuInput())) {
                    this.setState(5);
                    return;
                }
                break;
            case 11:
                this.handleMenuInput();
                if (canvas.hasFlag(Canvas.FIRE) || canvas.hasFlag(14)) {
                    this.setState(8);
                }

                if (canvas.hasFlag(13)) {
                    this.setState(5);
                    return;
                }
                break;
            case 12:
                this.handleAvatarSelect();
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame input for the in-game menu (state 4), dispatched by menuMode. Any section that
     * reports done returns to the top game menu.
     */
    private void handleInput() {
        boolean selected = false;
        boolean done = false;
        int lineHeight = canvas.lineHeight(4);
        // Goals, job info and the options about screen have no list to move through, so menu input
        // is skipped for them.
        if (this.menuMode != 2 && this.menuMode != 1 && (this.menuMode != 5 || this.subMode != 4)) {
            selected = this.handleMenuInput();
        }

        switch (this.menuMode) {
            case 0:
                done = this.handleActivityMenu(selected);
                break;
            case 1:
            case 2:
                if (canvas.hasFlag(13)) {
                    done = true;
                }
                break;
            case 3:
                if (canvas.hasFlag(13)) {
                    done = true;
                    clearWidgets();
                    break;
                }
                // Relations and skills update a description line under the list when the highlight
                // moves, using string 39 + option or 184 + option.
                if (this.previousOption != this.selectedOption) {
                    this.clearWidget(15);
                    this.widgets[15] = canvas.addTextItem(0, 0, this.menuY + (columns + 1) * lineHeight, canvas.getString(39 + this.selectedOption), 5, 0, 5);
                }
                break;
            case 4:
                if (canvas.hasFlag(13)) {
                    done = true;
                    break;
                }
                if (this.previousOption != this.selectedOption) {
                    clearWidget(15);
                    this.widgets[15] = canvas.addTextItem(0, 0, this.menuY + (columns + 1) * lineHeight, canvas.getString(184 + this.selectedOption), 5, 0, 5);
                }
                break;
            case 5:
                done = this.handleOptions(selected);
                break;
            case 6:
                done = this.handleHelp(selected);
                break;
            case 7:
                this.handleGameMenu(selected);
                break;
            default:
                break;
        }

        if (done) {
            this.clearAllWidgets();
            this.showGameMenu();
            this.menuMode = 7;
        }
    }

    /**
     * Leaves the room for the top game menu on background 15.
     */
    private void cancelToMenu() {
        canvas.setTopVisible(false);
        this.menuMode = 7;
        this.openMenu(15);
        this.setState(4);
        this.showGameMenu();
    }

    /**
     * Full-screen event (state 17) with the two portraits and a looping sound. simSprite and
     * scrollUp are reused as the portraits, and deadline is expired so no result icon lingers.
     */
    private void showMessage(int friend, String[] lines, int background, int sound) {
        this.openMenu(background);
        this.actionType = -1;
        this.deadline = this.nowMillis - 1L;
        this.setState(17);
        this.showFriendInfo(friend);
        this.playSound(sound, 1, true);
        canvas.setTopVisible(false);
        this.simSprite = updateWidget(this.simSprite, 0, 0, 0, 0, Metrics.eventPortraitX, Metrics.portraitY, 1, 0, 0);
        this.scrollUp = updateWidget(this.scrollUp, 0, 0, 356 + 2 * friend, 0, Metrics.eventFriendIconX, Metrics.portraitY, 0, 25 + friend, 1);
        this.widgets[16] = canvas.addTextBlock(0, 0, 40, lines, 9, Metrics.baseWidth, 1);
        this.setSoftKeys(false, true);
    }

    /**
     * The background reflects standing: 11 for the primarySlot friend, 12 at 70 points or more
     * (17920), 13 at 45 or more (11520), otherwise 15.
     */
    private void showFriendScreen(int friend) {
        int background = 15;
        if (this.primarySlot == friend) {
            background = 11;
        } else if (this.needLevels[friend] >= 17920) {
            background = 12;
        } else if (this.needLevels[friend] >= 11520) {
            background = 13;
        }

        this.openMenu(background);
        canvas.setTopVisible(false);
        this.simSprite = updateWidget(this.simSprite, 0, 0, 0, 0, Metrics.portraitX, Metrics.portraitY, 1, 0, 0);
        this.scrollUp = updateWidget(this.scrollUp, 0, 0, 356 + 2 * friend, 0, Metrics.friendIconX, Metrics.portraitY, 0, 25 + friend, 1);
        this.showFriendInfo(friend);
        this.setSoftKeys(true, true);
    }

    /**
     * Draws the avatar name, the friend name, the relationship as "points/100" and the relation
     * icon. It uses widget slots 10, 14 and 15, so callers must not keep other text there.
     */
    private void showFriendInfo(int friend) {
        int avatar = (this.saveFlags & 1) != 0 ? this.avatarIndex : this.avatarIndex + 12;
        String[] avatarName = {canvas.getString(272 + avatar)};
        this.widgets[14] = canvas.addTextBlock(0, Metrics.nameX, Metrics.infoY, avatarName, 9, Metrics.centerX, 0);
        String[] friendName = {canvas.getString(242 + friend)};
        this.widgets[15] = canvas.addTextBlock(0, Metrics.centerX, Metrics.infoY, friendName, 9, Metrics.centerX + Metrics.nameWidth, 2);
        String[] level = {"" + String.valueOf(this.needLevels[friend] >> 8) + "/" + String.valueOf(100)};
        this.widgets[10] = canvas.addTextBlock(0, 0, Metrics.infoY, level, 5, Metrics.baseWidth, 5);
        this.setRelationIcon(friend, Metrics.baseWidth + Metrics.relationIconOffsetX, Metrics.relationIconY);
    }

    /**
     * Builds the screen for title states 5 to 8. The title menu disables Continue (-221) when no
     * save store exists and labels the sound entry by the current setting.
     */
    private void showScreen(int screen) {
        boolean showBack = true;
        switch (screen) {
            case 5:
                this.openMenu(8);
                this.menuOptions[0] = 220;
                if (containsString(RecordStore.listRecordStores(), "Save Slot 1")) {
                    this.menuOptions[1] = 221;
                } else {
                    this.menuOptions[1] = -221;
                }

                if ((this.saveFlags & 0x20) != 0) {
                    this.menuOptions[2] = 224;
                } else {
                    this.menuOptions[2] = 222;
                }

                this.menuOptions[3] = 170;
                this.menuOptions[4] = 193;
                this.menuOptions[5] = 223;
                this.optionCount = 6;
                showBack = false;
                this.showDialog(1, 0, Metrics.mainMenuY, 6, false, 5, null, 0);
                this.widgets[15] = canvas.addTextItem(0, 0, Metrics.mainMenuHintY, canvas.getString(47), 5, 0, 5);
                break;
            case 6:
                this.openMenu(15);
                this.showLabel(170);
                this.showHelpTopics();
                break;
            case 7:
                this.openMenu(15);
                this.menuOptions[0] = 35;
                this.showDialog(0, 0, 16, 1, false, 1, null, 0);
                break;
            // The avatar screen starts on avatar 0 with world data 12, the first avatar of the set
            // chosen by gender 0.
            case 8: {
                this.openMenu(15);
                this.avatarIndex = 0;
                int titleY = Metrics.avatarTitleY;
                this.widgets[0] = canvas.addTextItem(0, 0, titleY, canvas.getString(227), 9, 0, 1);
                String genderLine = canvas.getString(228) + " " + canvas.getString(226) + " " + canvas.getString(229);
                int y = Metrics.avatarOptionsY;
                this.widgets[1] = canvas.addTextItem(0, 0, y, genderLine, 12, 0, 1);
                int nameY = y + canvas.lineHeight(0);
                this.widgets[2] = canvas.addTextItem(0, 0, nameY, canvas.getString(284), 8, 0, 1);
                int descriptionY = nameY + canvas.lineHeight(0);
                this.widgets[3] = canvas.addTextItem(0, 0, descriptionY, canvas.getString(260 + this.avatarIndex), 5, 0, 5);
                canvas.loadWorldData(12);
                this.simSprite = updateWidget(this.simSprite, 0, 0, 0, 0, Metrics.avatarX, Metrics.avatarY, 1, 0, 0);
                break;
            }
            default:
                break;
        }

        this.setSoftKeys(true, showBack);
    }

    /**
     * Rebuilds the soft keys in widget slots 12 and 13, so any hint there is replaced.
     */
    private void setSoftKeys(boolean left, boolean right) {
        this.clearWidget(12);
        this.clearWidget(13);
        if (left) {
            this.widgets[12] = canvas.addTextItem(1, 2, -1, canvas.getString(213), 5, 0, 4);
        }

        if (right) {
            this.widgets[13] = canvas.addTextItem(1, Metrics.rightSoftKeyX, -1, canvas.getString(214), 5, 0, 6);
        }
    }

    /**
     * Top game menu entries are strings 164 to 170. Entry 3 is disabled while no friend is known
     * and entry 0 while an activity runs; the highlight returns to lastSelection.
     */
    private void showGameMenu() {
        this.showLabel(230);

        for (int i = 0; i < 7; ++i) {
            this.menuOptions[i] = (short) (164 + i);
            if (i == 3 && this.ownedItems == 0) {
                this.menuOptions[i] = (short) -this.menuOptions[i];
            } else if (i == 0 && (flags & 0x20) != 0) {
                this.menuOptions[i] = (short) -this.menuOptions[i];
            }
        }

        this.optionCount = 7;
        this.showDialog(1, 0, 30, this.optionCount, false, 1, null, this.lastSelection);
        this.setSoftKeys(true, true);
    }

    /**
     * Activity list, strings 171 to 175. With no friends known, the first three entries are
     * disabled. The party entry (2) is disabled while item 5 is still hidden or a party was held
     * today. The two catalog entries need ids on sale. If nothing is enabled, bit 0x2000 is set
     * and the left soft key is dropped.
     */
    private void showActivityMenu() {
        int enabled = 5;
        this.subMode = 5;
        for (int i = 0; i < 5; ++i) {
            this.menuOptions[i] = (short) (171 + i);
        }
        if (this.ownedItems == 0) {
            this.menuOptions[0] = (short) -this.menuOptions[0];
            this.menuOptions[1] = (short) -this.menuOptions[1];
            this.menuOptions[2] = (short) -this.menuOptions[2];
            enabled -= 3;
        } else if ((this.achievements & 0x20L) != 0L || (this.saveFlags & 0x200) != 0) {
            this.menuOptions[2] = (short) -this.menuOptions[2];
            enabled--;
        }

        boolean hasBasicItems = false;
        boolean hasExtraItems = false;
        Enumeration ids = this.unlockedIds.elements();
        while (ids.hasMoreElements()) {
            int id = ((Integer) ids.nextElement()).intValue();
            if (!hasBasicItems && id >= 3 && id < 7) {
                hasBasicItems = true;
            }
            if (!hasExtraItems && id >= 7) {
                hasExtraItems = true;
            }
            if (hasBasicItems && hasExtraItems) {
                break;
            }
        }
        if (!hasBasicItems) {
            this.menuOptions[3] = (short) -this.menuOptions[3];
            enabled--;
        }
        if (!hasExtraItems) {
            this.menuOptions[4] = (short) -this.menuOptions[4];
            enabled--;
        }
        this.optionCount = 5;
        this.showDialog(1, 0, 30, this.optionCount, false, 1, null, 0);
        if (enabled == 0) {
            this.flags |= 0x2000;
        }
        this.setSoftKeys(enabled > 0, true);
    }

    /**
     * Lists known friends (strings 242 to 247) for calling (mode 0), inviting (1) or a party (2).
     * Modes 0 and 1 disable friends already present. A party list gets a final entry, string 217,
     * that sends the invitations.
     */
    private void showContactList(int mode) {
        int enabled = 6;
        int count = 0;
        this.subMode = mode;
        for (int i = 0; i < 6; ++i) {
            if ((this.ownedItems & 1 << i) != 0) {
                this.menuOptions[count] = (short) (242 + i);
                if (mode != 2 && this.equipped[i] != 0) {
                    this.menuOptions[count] = (short) -this.menuOptions[count];
                    enabled--;
                }
                count++;
            } else {
                enabled--;
            }
        }
        if (enabled > 0) {
            if (mode == 2) {
                this.menuOptions[count++] = 217;
            }
            this.setSoftKeys(true, true);
        } else {
            this.flags |= 0x2000;
            this.setSoftKeys(false, true);
        }
        this.optionCount = count;
        this.showDialog(1, 0, 30, this.optionCount, false, 1, null, 0);
    }

    /**
     * Lists up to five catalog ids on sale and shows the price of the first; the first catalog
     * (subMode 3) takes ids below 7 and is not capped at five.
     */
    private void showCatalog() {
        int count = 0;
        int lineHeight = canvas.lineHeight(0);
        Enumeration ids = this.unlockedIds.elements();
        while (ids.hasMoreElements()) {
            int id = ((Integer) ids.nextElement()).intValue();
            if (this.subMode == 3) {
                if (id < 7) {
                    this.menuOptions[count++] = (short) (117 + id);
                }
                continue;
            }
            if (id >= 7) {
                this.menuOptions[count++] = (short) (117 + id);
            }
            if (count == 5) {
                break;
            }
        }
        this.optionCount = count;
        String[] lines = new String[2];
        lines[0] = canvas.getString(176);
        if (this.subMode == 3) {
            lines[1] = "" + this.primaryCosts[this.menuOptions[0] - 117];
        } else {
            lines[1] = "" + this.secondaryCosts[this.menuOptions[0] - 124];
        }
        this.widgets[15] = canvas.addTextBlock(0, 0, 30, lines, 9, 0, 1);
        this.showDialog(1, 0, canvas.countLines(lines, 0, 1) * lineHeight + lineHeight, this.optionCount, false, 1, null, 0);
    }

    /**
     * Skill levels as "level.hh/5" next to strings 179 to 183, with a description of the
     * highlighted skill below.
     */
    private void showSkills() {
        int x = Metrics.centerX;
        int lineHeight = canvas.lineHeight(0);
        for (int i = 0; i < 5; ++i) {
            this.menuOptions[i] = (short) (179 + i);
            String level = this.formatSkill(6 + i, 2);
            String text = level + "/5";
            this.widgets[6 + i] = canvas.addTextItem(0, x, 30 + i * lineHeight, text, 9, x - 4, 2);
        }
        this.optionCount = 5;
        this.showDialog(1, 0, 30, this.optionCount, false, 0, null, 0);
        this.widgets[15] = canvas.addTextItem(0, 0, this.menuY + (this.columns + 1) * canvas.lineHeight(4), canvas.getString(184 + this.selectedOption), 5, 0, 5);
        this.setSoftKeys(false, true);
    }

    /**
     * Relationship points of all six friends with their icons; unknown friends are disabled and
     * drawn in font 10.
     */
    private void showRelations() {
        boolean anyKnown = false;
        int x = Metrics.centerX;
        int lineHeight = canvas.lineHeight(0);
        for (int i = 0; i < 6; ++i) {
            int y = 30 + i * lineHeight;
            this.menuOptions[i] = (short) (242 + i);
            if ((this.ownedItems & 1L << i) == 0L) {
                this.menuOptions[i] = (short) -this.menuOptions[i];
            } else {
                anyKnown = true;
            }
            this.setRelationIcon(i, Metrics.centerX, y + 8);
            int font = 9;
            if (this.menuOptions[i] < 0) {
                font = 10;
            }
            String level = "" + String.valueOf(this.needLevels[i] >> 8) + "/" + String.valueOf(100);
            this.widgets[6 + i] = canvas.addTextItem(0, x, y, level, font, x - 4, 2);
        }
        this.optionCount = 6;
        this.showDialog(1, 0, 30, this.optionCount, false, 0, null, 0);
        if (anyKnown) {
            this.widgets[15] = canvas.addTextItem(0, 0, this.menuY + (this.columns + 1) * canvas.lineHeight(4), canvas.getString(39 + this.selectedOption), 5, 0, 5);
        }
        this.setSoftKeys(false, true);
    }

    /**
     * Sound toggle plus strings 190 to 193. Bit 0x80000 keeps the full menu width, so relabelling
     * the sound entry in place fits; entry 2 is disabled during an activity.
     */
    private void showOptions() {
        if ((this.saveFlags & 0x20) != 0) {
            this.menuOptions[0] = 224;
        } else {
            this.menuOptions[0] = 222;
        }
        for (int i = 1; i < 5; ++i) {
            this.menuOptions[i] = (short) (189 + i);
            if (i == 2 && (this.flags & 0x20) != 0) {
                this.menuOptions[i] = (short) -this.menuOptions[i];
            }
        }
        this.optionCount = 5;
        this.flags |= 0x80000;
        this.showDialog(1, 0, 30, this.optionCount, false, 1, null, 0);
        this.setSoftKeys(true, true);
    }

    /**
     * Shows the current goal (string 87 + jobLevel while below 15), then any bonus goals, stacking
     * each below the lines the previous one wrapped to; string 216 shows when there is none.
     */
    private void showGoals() {
        int count = 0;
        int lineHeight = canvas.lineHeight(0);
        int y = 30;
        if (this.jobLevel < 15) {
            String goal = canvas.getString(87 + this.jobLevel);
            this.widgets[0] = canvas.addTextItem(0, 0, 30, goal, 8, 0, 1);
            count++;
            y = 30 + lineHeight * this.widgets[0].lines;
        }
        for (int i = 0; i < 3; ++i) {
            if (this.bonusSlots[i] != -1) {
                String bonus = canvas.getString(this.bonusSlots[i]);
                this.widgets[count] = canvas.addTextItem(0, 0, y, bonus, 8, 0, 1);
                y += lineHeight * this.widgets[count++].lines;
            }
        }
        if (count == 0) {
            String none = canvas.getString(216);
            this.widgets[count] = canvas.addTextItem(0, 0, y, none, 8, 0, 1);
        }
        this.setSoftKeys(false, true);
    }

    /**
     * Current job, then the offered job with its skill and friend requirements laid out two per
     * line, alternating alignment 4 and 6.
     */
    private void showJobInfo() {
        int lineHeight = canvas.lineHeight(0);
        int smallLineHeight = canvas.lineHeight(4);
        this.widgets[15] = canvas.addTextItem(0, 0, 30, canvas.getString(200), 9, 0, 1);
        int y = 30 + lineHeight;
        if (this.activeJob != -1) {
            y = this.showJobDetails(y, this.activeJob, 1);
        } else {
            this.widgets[1] = canvas.addTextItem(0, 0, y, canvas.getString(216), 4, 0, 5);
            y = y + smallLineHeight * 3;
        }
        this.widgets[14] = canvas.addTextItem(0, 0, y, canvas.getString(201), 9, 0, 1);
        y += lineHeight;
        if (this.pendingJob != -1) {
            y = this.showJobDetails(y, this.pendingJob, 4);
            this.widgets[11] = canvas.addTextItem(0, 0, y, canvas.getString(202), 9, 0, 1);
            y += lineHeight;
            int shown = 0;
            for (int i = 0; i < 5; ++i) {
                if (this.recipeData[this.pendingJob][5 + i] > 0) {
                    String requirement = canvas.getString(179 + i) + " " + this.recipeData[this.pendingJob][5 + i];
                    this.widgets[7 + shown] = canvas.addTextItem(0, 0, shown < 2 ? y : y + smallLineHeight, requirement, 4, 0, shown % 2 == 0 ? 4 : 6);
                    shown++;
                }
            }
            if (this.recipeData[this.pendingJob][3] > 0) {
                String requirement = canvas.getString(167) + " " + this.recipeData[this.pendingJob][3];
                this.widgets[7 + shown] = canvas.addTextItem(0, 0, shown < 2 ? y : y + smallLineHeight, requirement, 4, 0, shown % 2 == 0 ? 4 : 6);
            }
        } else {
            this.widgets[4] = canvas.addTextItem(0, 0, y, canvas.getString(216), 4, 0, 5);
        }
        this.setSoftKeys(false, true);
    }

    /**
     * Writes title, hours and pay into three consecutive widget slots from firstWidget and returns
     * the y below them. Hours show in 12-hour form: 9 and 17 give "9" with suffix 162 and "5" with
     * suffix 163.
     */
    private int showJobDetails(int y, int job, int firstWidget) {
        String title = canvas.getString(203 + job);
        int slot = firstWidget;
        int lineHeight = canvas.lineHeight(4);
        this.widgets[slot++] = canvas.addTextItem(0, 0, y, title, 4, 0, 5);
        y += lineHeight;
        String hours;
        if (this.recipeData[job][1] - 12 >= 0) {
            hours = "" + (this.recipeData[job][1] - 12) + canvas.getString(163);
        } else {
            hours = "" + this.recipeData[job][1] + canvas.getString(162);
        }
        hours = hours + "-";
        if (this.recipeData[job][2] - 12 >= 0) {
            hours = hours + (this.recipeData[job][2] - 12) + canvas.getString(163);
        } else {
            hours = hours + this.recipeData[job][2] + canvas.getString(162);
        }
        this.widgets[slot++] = canvas.addTextItem(0, 0, y, hours, 4, 0, 5);
        y += lineHeight;
        String pay = "$" + this.recipeData[job][0] * 10;
        this.widgets[slot] = canvas.addTextItem(0, 0, y, pay, 4, 0, 5);
        return y + lineHeight;
    }

    private void showHelpTopics() {
        for (int i = 0; i < 5; ++i) {
            this.menuOptions[i] = (short) (208 + i);
        }
        this.optionCount = 5;
        this.showDialog(1, 0, 30, 5, false, 1, null, 0);
        this.setSoftKeys(true, true);
    }

    /**
     * Title, credits and a version line that appends the MIDlet-Version property.
     */
    private void showAbout() {
        int lineHeight = canvas.lineHeight(0);
        int smallLineHeight = canvas.lineHeight(4);
        this.clearAllWidgets();
        this.showLabel(193);
        String title = canvas.getString(332) + " " + canvas.getString(47) + " " + canvas.getString(333);
        this.widgets[0] = canvas.addTextItem(0, 0, 30, title, 8, 0, 1);
        int y = 30 + (this.widgets[0].lines + 1) * lineHeight;
        this.widgets[1] = canvas.addTextItem(0, 0, y, canvas.getString(335), 8, 0, 1);
        y = y + this.widgets[1].lines * lineHeight + smallLineHeight;
        String version = canvas.getString(334) + this.getAppProperty("MIDlet-Version");
        this.widgets[2] = canvas.addTextItem(0, 0, y, version, 8, 0, 1);
        this.setSoftKeys(false, true);
    }

    /**
     * Switches state with side effects. Entering 4 stops the warning sound; entering the room from
     * elsewhere pushes back visit ends; entering 14 or 15 shows the top bar and rebuilds sprites.
     * While paused, the target only replaces returnState.
     */
    private void setState(int state) {
        if (state == 4 && (this.saveFlags & 0x10) != 0) {
            this.stopSound(0);
            this.saveFlags &= ~0x10;
        }
        if (state == 14 && this.gameState != 14 && this.gameState != 15) {
            for (int i = 0; i < 6; ++i) {
                // Each present friend whose leave time is more than five game seconds past gets
                // five more seconds.
                if ((this.ownedItems & 1 << i) != 0 && this.equipped[i] != 0 && this.lastUsed[i] < this.nowMillis - 5000L) {
                    this.lastUsed[i] += 5000L;
                }
            }
        }
        if (state == 14 || state == 15) {
            canvas.setTopVisible(true);
            this.flags |= 0xc;
            // Resets lastTick so the time spent outside the room is not counted as one long frame.
            if (state == 14) {
                this.updateHint();
                this.lastTick = System.currentTimeMillis();
            }
        }
        if (this.gameState == 18) {
            this.previousState = this.returnState;
            this.returnState = state;
        } else {
            this.previousState = this.gameState;
            this.gameState = state;
            this.subMode = 0;
        }
        Thread.yield();
        canvas.shiftFlags();
    }

    /**
     * Icon by priority: primarySlot friend, secondarySlot friend, 70 points or more, 45 points or
     * more. It reuses the needBars slot of the friend's index, and below 45 points no icon is
     * drawn.
     */
    private void setRelationIcon(int friend, int x, int y) {
        int frame = -1;
        int frameSet = 18;
        if (this.primarySlot == friend) {
            frame = 331;
            frameSet = 19;
        } else if (this.secondarySlot == friend) {
            frame = 333;
            frameSet = 21;
        } else if (this.needLevels[friend] >= 17920) {
            frame = 332;
            frameSet = 20;
        } else if (this.needLevels[friend] >= 11520) {
            frame = 330;
        }

        if (frame > 0) {
            this.needBars[friend] = updateWidget(this.needBars[friend], 0, 0, frame, 0, x, y, 0, frameSet, 0);
            return;
        }
        this.needBars[friend] = null;
    }

    /**
     * Top game menu. Key flag 13 returns to the room; a selection clears the screen, sets menuMode
     * and builds that section.
     */
    private void handleGameMenu(boolean selected) {
        if (canvas.hasFlag(13)) {
            this.openMenu(this.roomId);
            this.setState(14);
            return;
        }
        if (selected) {
            this.clearAllWidgets();
            this.menuMode = this.selectedOption;
            this.subMode = 0;
            this.showLabel(164 + this.menuMode);
            switch (this.selectedOption) {
                case 0:
                    this.showActivityMenu();
                    return;
                case 1:
                    this.showGoals();
                    return;
                case 2:
                    this.showJobInfo();
                    return;
                case 3:
                    this.showRelations();
                    return;
                case 4:
                    this.showSkills();
                    return;
                case 5:
                    this.showOptions();
                    return;
                case 6:
                    this.showHelpTopics();
                    return;
                default:
                    return;
            }
        }
        if (this.lastSelection != this.selectedOption) {
            this.lastSelection = this.selectedOption;
        }
    }

    /**
     * Activity section, dispatched by subMode: 0 and 1 calls and invites, 2 the party list, 3 and
     * 4 the catalogs, 5 the activity list itself, 6 and 7 purchase prompts. A sub-screen that
     * reports back rebuilds the activity list; the return value closes the section.
     */
    private boolean handleActivityMenu(boolean selected) {
        boolean closed = false;
        boolean back = false;
        switch (this.subMode) {
            case 0:
            case 1:
                back = this.handleCall(selected);
                break;
            case 2:
                back = this.handlePartyInvite(selected);
                break;
            case 3:
            case 4:
                back = this.handlePurchaseList(selected);
                break;
            case 5:
                if (canvas.hasFlag(13)) {
                    closed = true;
                    this.flags &= ~0x2000;
                    break;
                }
                // With nothing enabled, the list ignores selection until key flag 13 closes it.
                if ((this.flags & 0x2000) != 0) {
                    if (!canvas.hasFlag(Canvas.FIRE) && canvas.hasFlag(14)) {
                    }
                    break;
                }
                if (selected) {
                    this.clearAllWidgets();
                    this.showLabel(171 + this.selectedOption);
                    this.subMode = this.selectedOption;
                    switch (this.selectedOption) {
                        case 0:
                            this.showContactList(this.selectedOption);
                            break;
                        case 1:
                            this.showContactList(this.selectedOption);
                            break;
                        case 2:
                            this.disabledBigFont = 11;
                            this.showContactList(this.selectedOption);
                            break;
                        case 3:
                        case 4:
                            this.showCatalog();
                            this.playSound(7, 1, false);
                            this.setSoftKeys(this.optionCount != 0, true);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:
            case 7: {
                String[] lines = new String[1];
                lines[0] = null;
                // Purchase prompt: index 1 buys. Second-catalog entries are stored minus 7, so 7
                // is added back before calling buyItem.
                if (selected && this.selectedOption == 1) {
                    boolean failed = false;
                    if (this.subMode == 6) {
                        if (this.buyItem(this.pendingItem)) {
                            lines[0] = canvas.getString(10);
                            this.playSound(6, 1, false);
                        } else {
                            failed = true;
                        }
                    } else if (this.buyItem(this.pendingItem + 7)) {
                        lines[0] = canvas.getString(9);
                        this.playSound(12, 1, false);
                    } else {
                        failed = true;
                    }
                    if (failed) {
                        lines[0] = canvas.getString(29);
                    }
                } else if (selected) {
                    if (this.subMode == 6) {
                        lines[0] = canvas.getString(28);
                    } else {
                        lines[0] = canvas.getString(26);
                    }
                } else if (canvas.hasFlag(13)) {
                    back = true;
                }
                // Any purchase outcome replaces the prompt with a message screen (subMode 8) that
                // the default case closes on the next selection or back key.
                if (lines[0] != null) {
                    this.clearAllWidgets();
                    if ((this.flags & 0x40000) != 0) {
                        this.showLabel(175);
                    } else {
                        this.showLabel(174);
                    }
                    this.showDialog(0, 0, 30, 0, false, 1, lines, 0);
                    this.subMode = 8;
                    this.setSoftKeys(false, true);
                    this.flags &= ~0x40000;
                }
                break;
            }
            default:
                if (!selected && !canvas.hasFlag(13)) {
                    break;
                }
                back = true;
                break;
        }
        if (back) {
            this.subMode = 5;
            this.clearAllWidgets();
            this.message = removeWidget(this.message);
            this.showLabel(164 + this.menuMode);
            this.showActivityMenu();
        }
        return closed;
    }

    /**
     * Options section. In the list (subMode 0) it runs the chosen entry; otherwise it handles the
     * sub-screen. Key flag 13 always closes.
     */
    private boolean handleOptions(boolean selected) {
        boolean closed = false;
        if (canvas.hasFlag(13)) {
            closed = true;
        }
        // The about screen (subMode 4) is handled every frame, with or without a selection.
        if (selected || this.subMode == 4) {
            int lineHeight = canvas.lineHeight(0);
            if (this.subMode == 0) {
                switch (this.selectedOption) {
                    case 0: {
                        if (this.toggleSound()) {
                            this.menuOptions[0] = 224;
                        } else {
                            this.menuOptions[0] = 222;
                        }
                        this.clearWidget(0);
                        String label = "-" + canvas.getString(this.menuOptions[0]) + "-";
                        this.widgets[0] = canvas.addTextItem(0, this.menuX, this.menuY + 0 * canvas.lineHeight(this.menuFlags & 4), label, 12, this.itemWidth, this.menuFlags);
                        break;
                    }
                    case 1:
                        this.clearAllWidgets();
                        this.showLabel(189 + this.selectedOption);
                        this.subMode = this.selectedOption;
                        this.menuOptions[0] = 330;
                        this.flags |= 0x20000;
                        this.showDialog(0, 0, 30, 0, false, 1, null, 0);
                        this.setSoftKeys(false, true);
                        break;
                    case 2:
                    case 3: {
                        String[] lines = new String[1];
                        this.clearAllWidgets();
                        this.showLabel(189 + this.selectedOption);
                        this.subMode = this.selectedOption;
                        if (this.selectedOption == 2) {
                            lines[0] = canvas.getString(194);
                        } else {
                            lines[0] = canvas.getString(198);
                        }
                        this.widgets[15] = canvas.addTextBlock(0, 0, 30, lines, 9, 0, 1);
                        this.showYesNo(0, 30 + (canvas.countLines(lines, 152, 1) + 1) * lineHeight);
                        this.setSoftKeys(true, true);
                        break;
                    }
                    case 4:
                        this.showAbout();
                        this.subMode = this.selectedOption;
                        break;
                    default:
                        break;
                }
            } else {
                switch (this.subMode) {
                    case 1:
                        closed = true;
                        break;
                    case 2:
                        closed = this.confirmSave(selected);
                        break;
                    case 3:
                        // On the quit prompt, index 1 stops sound and restarts at the title; the
                        // other answer closes the prompt.
                        if (this.selectedOption == 1) {
                            canvas.stopPlayer();
                            this.returnToMenu(true);
                            break;
                        }
                        closed = true;
                        break;
                    case 4:
                        if (!canvas.hasFlag(Canvas.FIRE) && canvas.hasFlag(14)) {
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return closed;
    }

    /**
     * Flips the sound bit, plays a confirming sound or stops playback, and stores the choice in
     * the first byte of the GameOptions record. Returns the new state.
     */
    private boolean toggleSound() {
        this.saveFlags ^= 0x20;
        if ((this.saveFlags & 0x20) != 0) {
            this.playSound(8, 1, false);
            Metrics.options[0] = 1;
            writeRecord("GameOptions", Metrics.options);
            return true;
        }
        canvas.stopPlayer();
        Metrics.options[0] = 0;
        writeRecord("GameOptions", Metrics.options);
        return false;
    }

    /**
     * Index 1 on the save prompt saves and leaves a confirmation screen with subMode 1, which the
     * next selection closes; any other answer closes at once.
     */
    private boolean confirmSave(boolean selected) {
        boolean closed = true;
        if (selected && this.selectedOption == 1) {
            this.clearAllWidgets();
            this.showLabel(189 + this.subMode);
            this.menuOptions[0] = 195;
            this.flags |= 0x20000;
            this.showDialog(0, 0, Metrics.pauseTextY - canvas.lineHeight(0), 0, false, 1, null, 0);
            this.setSoftKeys(false, true);
            this.saveGame();
            this.subMode = 1;
            closed = false;
        }
        return closed;
    }

    /**
     * Calls or invites the selected friend. On weekdays within the friend's busy hours the call is
     * refused. Otherwise a chance roll decides, and success gains one relationship point (256)
     * while failure loses one. An accepted invite places the friend at the spot for the current
     * room.
     */
    private boolean handleCall(boolean selected) {
        boolean closed = false;
        if (canvas.hasFlag(13)) {
            closed = true;
            if ((this.flags & 0x2000) != 0) {
                this.flags &= ~0x2000;
            }
        } else if ((this.flags & 0x2000) != 0) {
            if (canvas.hasFlag(Canvas.FIRE) || canvas.hasFlag(14)) {
                this.flags &= ~0x2000;
            }
        } else if (selected) {
            boolean accepted = false;
            boolean busy = false;
            int friend = this.menuOptions[this.selectedOption] - 242;
            this.playSound(7, 1, false);
            String[] lines;
            if (this.day != 5 && this.day != 6 && this.hour >= this.zoneRanges[friend][0] && this.hour < this.zoneRanges[friend][1]) {
                busy = true;
                lines = new String[]{canvas.getString(328), canvas.getString(242 + friend)};
            } else {
                boolean success = this.rollChance(friend, false);
                // Late calls, after 22:59 or before 6:00, need two successful rolls.
                if (this.hour > 22 || this.hour < 6) {
                    success = success && this.rollChance(friend, false);
                }
                if (this.subMode == 0) {
                    this.adjustStat(4, 1024);
                } else if (this.subMode == 1) {
                    // Invites always fail from 2:00 to 5:59 and always succeed for friend 0 or
                    // before progress step 14; the second rule is checked last and wins.
                    if (this.hour >= 2 && this.hour < 6) {
                        success = false;
                    }
                    if (friend == 0 || this.progress < 14) {
                        success = true;
                    }
                }
                accepted = success;
                if (success) {
                    this.adjustRelationship(friend, 256, false);
                    if (this.subMode == 1) {
                        this.inviteFriend(friend, 38, true);
                    }
                    lines = new String[]{canvas.getString(327), canvas.getString(242 + friend)};
                } else {
                    this.adjustRelationship(friend, -256, false);
                    lines = new String[]{canvas.getString(326), canvas.getString(242 + friend)};
                }
            }
            this.clearAllWidgets();
            this.showLabel(171 + this.subMode);
            this.flags |= 0x20000;
            this.showDialog(0, 0, Metrics.callIconY - canvas.lineHeight(0) * 2, 0, false, 1, lines, 0);
            if (!busy) {
                int frame;
                int frameSet;
                if (!accepted) {
                    frame = 327;
                    frameSet = 15;
                } else {
                    frame = 328;
                    frameSet = 16;
                }
                this.message = updateWidget(this.message, 0, 0, frame, 0, Metrics.callIconX, Metrics.callIconY, 0, frameSet, 0);
            }
            this.subMode = 8;
            this.setSoftKeys(false, true);
        }
        return closed;
    }

    /**
     * Party list. Each friend entry asks once, is then disabled, and records acceptance in
     * selectedFlags. The last entry charges 10 dollars per accepted guest and places the guests at
     * spots 46, 47 and so on. Key flag 13 cancels and forgets the answers.
     */
    private boolean handlePartyInvite(boolean selected) {
        boolean closed = false;
        int lineHeight = canvas.lineHeight(4);
        int y = this.menuY + (this.columns + 1) * lineHeight;
        if (canvas.hasFlag(13)) {
            for (int i = 0; i < 6; ++i) {
                this.selectedFlags[i] = false;
            }
            closed = true;
            this.disabledBigFont = 10;
        } else if ((this.flags & 0x2000) != 0) {
            if (canvas.hasFlag(Canvas.FIRE) || canvas.hasFlag(14)) {
                closed = true;
                this.flags &= ~0x2000;
            }
        } else if (selected) {
            if (this.selectedOption < this.optionCount - 1) {
                int friend = this.menuOptions[this.selectedOption] - 242;
                this.menuOptions[this.selectedOption] = (short) -this.menuOptions[this.selectedOption];
                boolean accepted = this.rollChance(friend, false);
                String[] lines;
                if (accepted) {
                    lines = new String[]{canvas.getString(327), canvas.getString(242 + friend)};
                } else {
                    lines = new String[]{canvas.getString(326), canvas.getString(242 + friend)};
                }
                if (accepted) {
                    this.selectedFlags[friend] = true;
                }
                this.clearWidget(14);
                this.widgets[14] = canvas.addTextBlock(0, 0, y, lines, 5, 0, 5);
            } else {
                int guests = 0;
                for (int i = 0; i < 6; ++i) {
                    if (this.selectedFlags[i]) {
                        guests++;
                    }
                }
                if (guests > 0) {
                    // Three guests cost 30 dollars; if the money is short, nobody arrives and
                    // string 19 shows.
                    if (this.adjustMoney(-10 * guests, true, false)) {
                        this.disabledBigFont = 10;
                        closed = true;
                        int arrived = 0;
                        for (int i = 0; i < this.optionCount - 1; ++i) {
                            int friend = Math.abs(this.menuOptions[i]) - 242;
                            if (this.selectedFlags[friend]) {
                                int spot = 46 + arrived;
                                if (this.equipped[friend] == 0) {
                                    this.inviteFriend(friend, spot, false);
                                } else {
                                    // A guest already present is moved, after first pushing aside
                                    // whoever stands on the party spot.
                                    this.relocateOccupant(spot);
                                    this.moveFriend(friend, spot);
                                }
                                arrived++;
                            }
                        }
                        for (int i = 0; i < 6; ++i) {
                            this.selectedFlags[i] = false;
                        }
                        this.playSound(7, 1, false);
                        // At jobLevel 12, five or more guests meet the goal; bit 0x200 disables
                        // parties until checkNewDay clears it.
                        if (this.jobLevel == 12 && arrived >= 5) {
                            this.saveFlags |= 0x4000;
                        }
                        this.saveFlags |= 0x200;
                    } else {
                        String[] lines = {canvas.getString(19)};
                        this.clearWidget(14);
                        this.widgets[14] = canvas.addTextBlock(0, 0, y, lines, 5, 0, 5);
                    }
                } else {
                    String[] lines = {canvas.getString(329)};
                    this.clearWidget(14);
                    this.widgets[14] = canvas.addTextBlock(0, 0, y, lines, 5, 0, 5);
                }
            }
        }
        return closed;
    }

    /**
     * Catalog list. A selection opens a buy prompt for the entry (pendingItem), and moving the
     * highlight updates the price line. An empty list closes on any confirm key.
     */
    private boolean handlePurchaseList(boolean selected) {
        boolean closed = false;
        if (this.optionCount == 0) {
            if (canvas.hasFlag(13) || canvas.hasFlag(14) || canvas.hasFlag(Canvas.FIRE)) {
                closed = true;
            }
        } else if (canvas.hasFlag(13)) {
            closed = true;
        } else if (selected) {
            this.clearAllWidgets();
            this.showLabel(171 + this.subMode);
            int base;
            if (this.subMode == 3) {
                base = 117;
                this.subMode = 6;
            } else {
                base = 124;
                this.subMode = 7;
                this.flags |= 0x40000;
            }
            this.pendingItem = this.menuOptions[this.selectedOption] - base;
            String[] lines = {canvas.getString(177)};
            int lineHeight = canvas.lineHeight(0);
            this.widgets[15] = canvas.addTextBlock(0, 0, 30, lines, 9, 0, 1);
            this.showYesNo(0, 30 + (canvas.countLines(lines, 152, 1) + 1) * lineHeight);
            this.setSoftKeys(true, true);
        } else if (this.previousOption != this.selectedOption) {
            String[] lines = new String[2];
            lines[0] = canvas.getString(176);
            if (this.subMode == 3) {
                lines[1] = "" + this.primaryCosts[this.menuOptions[this.selectedOption] - 117];
            } else {
                lines[1] = "" + this.secondaryCosts[this.menuOptions[this.selectedOption] - 124];
            }
            this.clearWidget(15);
            this.widgets[15] = canvas.addTextBlock(0, 0, 30, lines, 9, 0, 1);
        }
        return closed;
    }

    /**
     * Help list and help text. Choosing a topic shows text 30 + topic; key flag 13 on the text
     * returns to the list, and on the list closes help.
     */
    private boolean handleHelp(boolean selected) {
        boolean closed = false;
        if (this.subMode == 0) {
            if (canvas.hasFlag(13)) {
                closed = true;
            } else if (selected) {
                this.subMode = 1;
                this.clearAllWidgets();
                this.showLabel(208 + this.selectedOption);
                this.menuOptions[0] = (short) (30 + this.selectedOption);
                this.flags |= 0x20000;
                this.showDialog(0, 0, 30, 0, false, 1, null, 0);
                this.setSoftKeys(false, true);
            }
        } else if (canvas.hasFlag(13)) {
            this.subMode = 0;
            this.clearAllWidgets();
            this.showLabel(170);
            this.showHelpTopics();
        }
        return closed;
    }

    /**
     * In the room, key flag 15 switches the bars between needs and skills, and key flag 13 opens
     * the game menu.
     */
    private void handleCommand() {
        if (canvas.hasFlag(15)) {
            this.setSecondMode(!this.secondMode);
            return;
        }
        if (canvas.hasFlag(13)) {
            this.cancelToMenu();
        }
    }

    /**
     * Avatar screen. UP and DOWN move focus between the gender row (menuMode 0) and the avatar row
     * (1). LEFT and RIGHT toggle gender or cycle the avatar 0 to 11 with wrap. Select fills the
     * bonus slots, stores gender in saveFlags bit 0 and starts play through state 13.
     */
    private void handleAvatarSelect() {
        int previousAvatar = this.avatarIndex;
        int column = this.menuMode;
        int gender = this.subMode;
        int y = Metrics.avatarOptionsY;
        boolean changed = false;
        if (!canvas.hasFlag(Canvas.FIRE) && !canvas.hasFlag(14)) {
            if (canvas.hasFlag(13)) {
                this.setState(5);
            } else if (!canvas.hasFlag(Canvas.LEFT) && !canvas.hasFlag(Canvas.RIGHT)) {
                if (canvas.hasFlag(Canvas.UP) || canvas.hasFlag(Canvas.DOWN)) {
                    if (column == 0) {
                        column = 1;
                    } else {
                        column = 0;
                    }
                }
            } else if (column == 0) {
                if (gender == 0) {
                    gender = 1;
                } else {
                    gender = 0;
                }
            } else if (canvas.hasFlag(Canvas.LEFT)) {
                this.avatarIndex--;
                if (this.avatarIndex < 0) {
                    this.avatarIndex = 11;
                }
            } else {
                this.avatarIndex++;
                if (this.avatarIndex > 11) {
                    this.avatarIndex = 0;
                }
            }
            if (previousAvatar != this.avatarIndex) {
                canvas.removeTextItem(this.widgets[2]);
                canvas.removeTextItem(this.widgets[3]);
                String nameLine = canvas.getString(228) + " " + canvas.getString(272 + (gender != 0 ? this.avatarIndex : this.avatarIndex + 12)) + " " + canvas.getString(229);
                int nameY = y + canvas.lineHeight(0);
                this.widgets[2] = canvas.addTextItem(0, 0, nameY, nameLine, 12, 0, 1);
                y = nameY + canvas.lineHeight(0);
                this.widgets[3] = canvas.addTextItem(0, 0, y, canvas.getString(260 + this.avatarIndex), 5, 0, 5);
                changed = true;
            }
            if (column != this.menuMode || gender != this.subMode) {
                int genderFont = 12;
                int nameFont = 8;
                canvas.removeTextItem(this.widgets[1]);
                canvas.removeTextItem(this.widgets[2]);
                String genderLine = canvas.getString(226 - gender);
                String nameLine = canvas.getString(272 + (gender != 0 ? this.avatarIndex : this.avatarIndex + 12));
                if (column == 0) {
                    genderLine = canvas.getString(228) + " " + genderLine + " " + canvas.getString(229);
                } else {
                    nameLine = canvas.getString(228) + " " + nameLine + " " + canvas.getString(229);
                    genderFont = 8;
                    nameFont = 12;
                }
                this.widgets[1] = canvas.addTextItem(0, 0, y, genderLine, genderFont, 0, 1);
                int nameY = y + canvas.lineHeight(0);
                this.widgets[2] = canvas.addTextItem(0, 0, nameY, nameLine, nameFont, 0, 1);
                this.menuMode = column;
                if (gender != this.subMode) {
                    this.subMode = gender;
                    changed = true;
                }
            }
            if (changed) {
                canvas.removeDrawItem(this.simSprite);
                this.simSprite = null;
                // Gender 1 uses world data 0 to 11 and gender 0 uses 12 to 23, so the preview
                // matches what loadGame loads later.
                canvas.loadWorldData(gender != 0 ? this.avatarIndex : this.avatarIndex + 12);
                this.simSprite = updateWidget(this.simSprite, -1, 0, 0, 0, Metrics.avatarX, Metrics.avatarY, 1, 0, 0);
            }
            return;
        }
        for (int i = 0; i < 3; ++i) {
            if (this.bonusSlots[i] == -1) {
                this.bonusSlots[i] = this.pickBonus();
            }
        }
        if (gender != 0) {
            this.saveFlags |= 1;
        }
        this.setState(13);
    }

    /**
     * Returns false for a null array, which is what RecordStore.listRecordStores returns when the
     * MIDlet has no stores.
     */
    private boolean containsString(String[] values, String value) {
        if (values == null) {
            return false;
        }
        for (int i = 0; i < values.length; ++i) {
            if (values[i].equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Title menu actions on select or key flag 14. They are: new game (after an overwrite prompt
     * if a save exists), continue, sound toggle, help, about and exit prompt. Each prompt sets
     * subMode so handleChoice can read the answer.
     */
    private void handleMainMenu() {
        if (canvas.hasFlag(Canvas.FIRE) || canvas.hasFlag(14)) {
            int lineHeight = canvas.lineHeight(0);
            switch (this.selectedOption) {
                case 0:
                    if (this.containsString(RecordStore.listRecordStores(), "Save Slot 1")) {
                        String[] lines = {canvas.getString(196)};
                        this.openMenu(15);
                        this.widgets[15] = canvas.addTextBlock(0, 16, 32, lines, 9, 0, 1);
                        this.showYesNo(0, 32 + (canvas.countLines(lines, 152, 1) + 1) * lineHeight);
                        this.setSoftKeys(true, true);
                        this.subMode = 1;
                        return;
                    }
                    this.setState(7);
                    return;
                case 1:
                    // A save that fails to load is deleted and a notice (text 197) is shown, so
                    // the next attempt offers Continue disabled.
                    if (this.loadGame()) {
                        this.setState(13);
                        return;
                    }
                    this.openMenu(15);
                    deleteRecord("Save Slot 1");
                    this.menuOptions[0] = 197;
                    this.showDialog(0, 16, 32, 0, false, 1, null, 0);
                    this.setSoftKeys(false, true);
                    this.subMode = 2;
                    return;
                case 2: {
                    if (this.toggleSound()) {
                        this.menuOptions[2] = 224;
                    } else {
                        this.menuOptions[2] = 222;
                    }
                    this.clearWidget(2);
                    String label = "-" + canvas.getString(this.menuOptions[2]) + "-";
                    this.widgets[2] = canvas.addTextItem(0, this.menuX, this.menuY + 2 * canvas.lineHeight(this.menuFlags & 4), label, 12, this.itemWidth, this.menuFlags);
                    return;
                }
                case 3:
                    this.setState(6);
                    return;
                case 4:
                    this.openMenu(15);
                    this.showAbout();
                    this.subMode = 5;
                    return;
                case 5: {
                    String[] lines = {canvas.getString(198)};
                    this.openMenu(15);
                    this.widgets[15] = canvas.addTextItem(0, 16, 32, canvas.getString(198), 9, 0, 1);
                    this.showYesNo(0, 32 + (canvas.countLines(lines, 152, 1) + 1) * lineHeight);
                    this.setSoftKeys(true, true);
                    this.subMode = 6;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Any confirm or back key leaves the full-screen event for the room.
     */
    private void handleLoadPrompt() {
        if (canvas.hasFlag(Canvas.FIRE) || canvas.hasFlag(14) || canvas.hasFlag(13)) {
            this.openMenu(this.roomId);
            this.setState(14);
        }
    }

    /**
     * Room navigation. LEFT and RIGHT cycle the cursor through visible hotspots with wrap. Select
     * acts on the hotspot's target: change room, open the popup, talk to the friend on the spot,
     * or open the item's option popup. Returns whether a dialog was opened.
     */
    private boolean handleRoomMove() {
        int targetRoom = this.roomId;
        int cursor = this.selectedIndex;
        boolean opened = false;
        if (!canvas.hasFlag(Canvas.FIRE) && !canvas.hasFlag(14)) {
            if (canvas.hasFlag(Canvas.RIGHT)) {
                do {
                    cursor++;
                    if (cursor >= this.roomData[this.roomId][0]) {
                        cursor = 0;
                    }
                } while (this.isHidden(cursor));
            } else if (canvas.hasFlag(Canvas.LEFT)) {
                do {
                    if (--cursor < 0) {
                        cursor = this.roomData[this.roomId][0] - 1;
                    }
                } while (this.isHidden(cursor));
            }
        } else if (this.navLinks[targetRoom][cursor][0] >= 0 && this.navLinks[targetRoom][cursor][0] < 7) {
            // Moves the sim to the door hotspot of the current room before switching, and the new
            // room starts with its first hotspot selected.
            this.moveSimTo(targetRoom, cursor);
            targetRoom = this.navLinks[targetRoom][cursor][0];
            cursor = 0;
        } else if (this.navLinks[targetRoom][cursor][0] < 0) {
            this.flags |= 0x800;
            int count = 0;
            this.moveSimTo(this.roomId, this.selectedIndex);
            // The popup offers string 83 when a shift is due and string 84 when a visit or event
            // is pending. The event entry also needs more than 100 dollars when it is a money
            // event. showDialog adds the Back row.
            if (this.activeJob != -1 && (this.flags & 0x1000) != 0) {
                count++;
                this.menuOptions[0] = 83;
            }
            if ((this.flags & 0x100) != 0 && ((this.flags & 0x200) == 0 || this.money > 100)) {
                this.menuOptions[count++] = 84;
            }
            this.optionCount = count;
            this.showDialog(1, 0, 30, this.optionCount + 1, true, 25, null, 0);
            opened = true;
        } else if (this.navLinks[targetRoom][cursor][0] >= 38 && this.navLinks[targetRoom][cursor][0] <= 53) {
            this.targetItem = this.navLinks[this.roomId][this.selectedIndex][0];
            this.currentItem = this.findFriendOn(this.navLinks[targetRoom][cursor][0]);
            this.moveSimTo(this.roomId, this.selectedIndex);
            if (this.currentItem != -1) {
                opened = this.beginAction(true);
            }
        } else {
            // Items 15, 26, 27, 28 and 30 open only when every need is at least 1024.
            boolean allowed = true;
            opened = true;
            this.targetItem = this.navLinks[this.roomId][this.selectedIndex][0];
            if (this.targetItem == 15 || this.targetItem == 26 || this.targetItem == 27 || this.targetItem == 28 || this.targetItem == 30) {
                allowed = this.checkStatsOk(false);
            }
            if (allowed) {
                this.itemIndex = this.targetItem - 7;
                // The popup lists menuRanges[itemIndex][1] strings starting at
                // menuRanges[itemIndex][0]; for example [120, 3] lists 120, 121 and 122 plus Back.
                this.optionCount = this.menuRanges[this.itemIndex][1];
                for (int i = 0; i < this.optionCount; ++i) {
                    this.menuOptions[i] = (short) (this.menuRanges[this.itemIndex][0] + i);
                }
                this.showDialog(1, 0, 30, this.optionCount + 1, true, 25, null, 0);
                opened = true;
            }
        }
        if (this.roomId != targetRoom) {
            this.openMenu(targetRoom);
        }
        // Any cursor or room change rebuilds the cursor and sim sprites and refreshes the hint.
        if (this.selectedIndex != cursor || this.roomId != targetRoom) {
            this.roomId = targetRoom;
            this.selectedIndex = cursor;
            this.flags |= 0xc;
            this.updateHint();
        }
        return opened;
    }

    /**
     * Sets the left soft key to the hotspot's label, or to the name of the friend on it when the
     * label id is negative. With neither, the previous hint stays.
     */
    private void updateHint() {
        String hint = null;
        if (labelIds[roomId][selectedIndex] >= 0) {
            hint = canvas.getString(labelIds[roomId][selectedIndex]);
        } else {
            int friend;
            if ((friend = findFriendOn(navLinks[roomId][selectedIndex][0])) != -1) {
                hint = canvas.getString(242 + friend);
            }
        }

        if (hint != null) {
            clearWidget(12);
            widgets[12] = canvas.addTextItem(1, 2, -1, hint, 5, 0, 4);
        }
    }

    /**
     * Friend conversation input. Select is routed to the open menu's handler. Key flag 13 leaves
     * the conversation from the main friend menu, or returns to the main friend menu from a
     * submenu.
     */
    private void handleSelect() {
        if (canvas.hasFlag(Canvas.FIRE) || canvas.hasFlag(14)) {
            switch (this.actionType) {
                case 0:
                    this.handleFriendMenu();
                    break;
                case 1:
                    this.handleTalk();
                    break;
                case 2:
                    this.handleGossip();
                    break;
                case 3:
                    this.handleCare();
                    break;
                case 4:
                    this.handleAffection();
                    break;
                case 5:
                    this.handleRelationship();
                    break;
                default:
                    break;
            }
        }

        if (canvas.hasFlag(13)) {
            if (this.actionType == 0) {
                this.closeAction();
                return;
            }
            this.beginAction(false);
        }
    }

    /**
     * Title text always goes to widget slot 16.
     */
    private void showLabel(int text) {
        String label = canvas.getString(text);
        this.widgets[16] = canvas.addTextItem(0, 0, 0, label, 9, 0, 1);
    }

    /**
     * Ends the conversation, reloads the room and returns to the state that opened it. The expired
     * deadline clears the result icon.
     */
    private void closeAction() {
        this.actionType = -1;
        this.openMenu(roomId);
        setState(previousState);
        deadline = nowMillis - 1L;
    }

    /**
     * Main friend menu: entries 0 to 4 open the submenus, 5 ends the visit and sends the friend
     * home, and the added Back row closes.
     */
    private void handleFriendMenu() {
        switch (this.selectedOption) {
            case 0:
                this.showTalkMenu(1, true);
                return;
            case 1:
                this.showGossipMenu(1, true);
                return;
            case 2:
                this.showCareMenu(1, true);
                return;
            case 3:
                this.showAffectionMenu(1, true);
                return;
            case 4:
                this.showRelationshipMenu(1, true);
                return;
            case 5:
                this.closeAction();
                this.sendHome(this.currentItem);
                return;
            default:
                this.closeAction();
                return;
        }
    }

    /**
     * Talk topics 0 to 5 score with tier 0 and raise stat 4. The menu is then redrawn with the
     * same entry highlighted and the result icon shown for two game seconds, unless handleJob or
     * an event took over.
     */
    private void handleTalk() {
        int topic;
        if ((topic = this.selectedOption) > 5) {
            this.closeAction();
            return;
        }
        this.chooseOutcome(24, 32, 26, 34, this.rateTopic(topic, 0));
        this.adjustStat(4, 1024);
        if (this.gameState != 17 && !this.handleJob()) {
            this.showTalkMenu(1, false);
            this.deadline = this.nowMillis + 2000L;
        }
    }

    /**
     * Gossip topics are 8 to 13. If the friend drops below 15 points (3840), the friend menu
     * returns, since gossip is disabled below that level.
     */
    private void handleGossip() {
        int topic;
        if ((topic = 8 + this.selectedOption) > 13) {
            this.closeAction();
            return;
        }
        this.deadline = this.nowMillis + 2000L;
        this.chooseOutcome(25, 33, 27, 35, this.rateTopic(topic, 3));
        this.adjustStat(4, 1024);
        this.releaseBonus(315);
        if (this.gameState != 17 && !this.handleJob()) {
            if (this.needLevels[this.currentItem] < 3840) {
                this.beginAction(false);
                return;
            }
            this.showGossipMenu(1, false);
        }
    }

    /**
     * Care options 0 and 1 score from tiers 1 and 2 on a mood-weighted roll. Options 2 and 3 score
     * topic 6 or 7 with tier 4 through rateTopic. Below 45 points (11520) the friend menu returns
     * instead of the care menu.
     */
    private void handleCare() {
        boolean success = this.rollChance(this.currentItem, true);
        switch (this.selectedOption) {
            case 0: {
                this.releaseBonus(317);
                int outcome = success ? 0 : 1;
                this.adjustRelationship(this.currentItem, this.tierValues[1][outcome] << 8, true);
                this.lastChoice = outcome;
                break;
            }
            case 1: {
                this.releaseBonus(318);
                int outcome = success ? 0 : 1;
                this.adjustRelationship(this.currentItem, this.tierValues[2][outcome] << 8, true);
                this.lastChoice = outcome;
                break;
            }
            case 2: {
                this.releaseBonus(314);
                int topic = this.selectedOption == 2 ? 6 : 7;
                this.rateTopic(topic, 4);
                break;
            }
            case 3: {
                this.releaseBonus(313);
                int topic = this.selectedOption == 2 ? 6 : 7;
                this.rateTopic(topic, 4);
                break;
            }
            default:
                this.closeAction();
                return;
        }

        this.chooseOutcome(28, 36, 30, 38, success);
        this.adjustStat(4, 1024);
        if (this.gameState != 17 && !this.handleJob()) {
            if (this.needLevels[this.currentItem] < 11520) {
                this.beginAction(false);
            } else {
                this.showCareMenu(1, false);
            }
            this.deadline = this.nowMillis + 2000L;
        }
    }

    /**
     * Scores a topic the first three times it is used with a friend each day. Returns whether the
     * friend likes it, and sets lastChoice to 0 (liked), 1 (disliked) or 2 (no further effect).
     */
    private boolean rateTopic(int topic, int tier) {
        boolean liked = false;
        if (skillLevels[topic][this.currentItem] < 3) {
            skillLevels[topic][this.currentItem]++;
            int outcome = (liked = (this.unlockFlags[this.currentItem] & 1 << topic) != 0) ? 0 : 1;
            this.adjustRelationship(this.currentItem, this.tierValues[tier][outcome] << 8, true);
            this.lastChoice = outcome;
        } else {
            this.lastChoice = 2;
        }

        return liked;
    }

    /**
     * Affection options score from tiers 5, 6, 7 and 10 on a mood-weighted roll. Below 70 points
     * (17920) the friend menu returns.
     */
    private void handleAffection() {
        boolean success;
        int outcome = (success = this.rollChance(this.currentItem, true)) ? 0 : 1;
        switch (this.selectedOption) {
            case 0:
                this.releaseBonus(316);
                this.adjustRelationship(this.currentItem, this.tierValues[5][outcome] << 8, true);
                break;
            case 1:
                this.releaseBonus(317);
                this.adjustRelationship(this.currentItem, this.tierValues[6][outcome] << 8, true);
                break;
            case 2:
                this.releaseBonus(318);
                this.adjustRelationship(this.currentItem, this.tierValues[7][outcome] << 8, true);
                break;
            // A successful option 3 skips three hours, shifts several needs, marks the skip with
            // bit 0x200000 and shows a full-screen event, which ends this handler's menu redraw.
            case 3:
                this.adjustRelationship(this.currentItem, this.tierValues[10][outcome] << 8, true);
                if (success) {
                    this.hour += 3;
                    this.flags |= 0x200000;
                    this.adjustStat(0, -768);
                    this.adjustStat(1, -768);
                    this.adjustStat(2, -512);
                    this.adjustStat(3, -512);
                    this.adjustStat(4, 768);
                    this.adjustStat(5, 768);
                    this.showMessage(this.currentItem, new String[]{canvas.getString(324)}, 10, 41);
                }
                break;
            default:
                this.closeAction();
                return;
        }

        this.chooseOutcome(29, 37, 31, 39, success);
        this.adjustStat(4, 1024);
        if (this.gameState != 17 && !this.handleJob()) {
            if (this.needLevels[this.currentItem] < 17920) {
                this.beginAction(false);
            } else {
                this.showAffectionMenu(1, false);
            }
            this.lastChoice = outcome;
            this.deadline = this.nowMillis + 2000L;
        }
    }

    /**
     * Relationship options. 0 asks and on success makes the friend secondarySlot. 1 clears
     * secondarySlot with the tier 9 failure score. 2 proposes: on success the friend fills both
     * slots and 750 dollars arrive. 3 costs 800 dollars and clears both slots. The text lines show
     * under the menu.
     */
    private void handleRelationship() {
        String[] lines = null;
        boolean success = this.rollChance(this.currentItem, true);
        int outcome = -1;
        switch (this.selectedOption) {
            case 0:
                outcome = success ? 0 : 1;
                this.adjustRelationship(this.currentItem, this.tierValues[8][outcome] << 8, true);
                if (success) {
                    lines = new String[]{canvas.getString(327), canvas.getString(242 + this.currentItem)};
                    break;
                }
                lines = new String[]{canvas.getString(326), canvas.getString(242 + this.currentItem)};
                break;
            case 1:
                outcome = 1;
                this.adjustRelationship(this.currentItem, this.tierValues[9][1] << 8, true);
                this.secondarySlot = -1;
                success = false;
                break;
            case 2:
                outcome = success ? 0 : 1;
                this.adjustRelationship(this.currentItem, this.tierValues[11][outcome] << 8, true);
                if (success) {
                    this.primarySlot = this.currentItem;
                    this.secondarySlot = this.currentItem;
                    this.adjustMoney(750, true, false);
                    this.showMessage(this.currentItem, new String[]{canvas.getString(323)}, 11, 40);
                    this.releaseBonus(312);
                    break;
                }
                lines = new String[]{canvas.getString(326), canvas.getString(242 + this.currentItem)};
                break;
            case 3:
                if (this.adjustMoney(-800, true, false)) {
                    outcome = 1;
                    this.adjustRelationship(this.currentItem, this.tierValues[12][1] << 8, true);
                    this.primarySlot = -1;
                    this.secondarySlot = -1;
                    this.showMessage(this.currentItem, new String[]{canvas.getString(325)}, 14, 42);
                    this.releaseBonus(319);
                } else {
                    lines = new String[]{canvas.getString(19)};
                }
                success = false;
                break;
            default:
                this.closeAction();
                return;
        }
        this.adjustStat(4, 1024);
        if (this.gameState != 17 && !this.handleJob()) {
            if (success) {
                this.secondarySlot = this.currentItem;
                this.playSound(23, 1, false);
            } else {
                this.playSound(42, 1, false);
            }
            this.showRelationshipMenu(1, false);
            this.lastChoice = outcome;
            this.deadline = this.nowMillis + 2000L;
            if (lines != null) {
                int y = this.menuY + (this.columns + 1) * canvas.lineHeight(4);
                this.clearWidget(16);
                this.widgets[16] = canvas.addTextBlock(0, 0, y, lines, 5, 0, 5);
            }
        }
    }

    // Offers or grants a job once the matching friend is close enough.
    private boolean handleJob() {
        boolean advanced = false;
        int job = -1;
        // Steps 1 and 2 need friend 0 at 1 point and then at 15 points on step 11. Steps 3, 5, 7,
        // 9 and 13 correspond to jobs 0 to 4.
        switch (this.jobLevel) {
            case 1:
                if (this.currentItem == 0 && this.needLevels[0] >= 256) {
                    this.saveFlags |= 0x4000;
                    advanced = true;
                }
                break;
            case 2:
                if (this.currentItem == 0 && this.progress == 11 && this.needLevels[0] >= 3840) {
                    this.saveFlags |= 0x4000;
                    advanced = true;
                }
                break;
            case 3:
                job = 0;
                break;
            case 5:
                job = 1;
                break;
            case 7:
                job = 2;
                break;
            case 9:
                job = 3;
                break;
            case 13:
                job = 4;
                break;
            default:
                break;
        }
        // A previously offered job takes precedence over this step's job, and its title is used.
        if (job >= 0 || this.pendingJob != -1) {
            int title = 203 + job;
            int offer = job;
            if (job != this.pendingJob && this.pendingJob >= 0) {
                title = 203 + this.pendingJob;
                offer = this.pendingJob;
            }
            // Only the offering friend can offer or grant the job, and only at 15 points (3840) or
            // more.
            if (this.currentItem == this.recipeData[offer][4] && this.needLevels[this.recipeData[offer][4]] >= 3840) {
                if (this.pendingJob == -1) {
                    this.closeAction();
                    String heading = canvas.getString(37);
                    String jobName = canvas.getString(title);
                    this.showDialog(0, 0, 30, 0, false, 121, new String[]{heading, jobName}, 0);
                    this.pendingJob = offer;
                    return true;
                }
                boolean qualified = true;
                // Hiring needs each skill level (stat shifted right 12) to meet the job's minimum,
                // and enough friends at 45 points or more.
                for (int i = 0; i < 5; ++i) {
                    if (this.stats[i + 6] >> 12 < this.recipeData[offer][i + 5]) {
                        qualified = false;
                        break;
                    }
                }
                if (qualified && this.countCloseFriends() < this.recipeData[offer][3]) {
                    qualified = false;
                }
                if (qualified) {
                    this.closeAction();
                    // Only taking the job of the current step counts as meeting the goal.
                    if (job == this.pendingJob) {
                        this.saveFlags |= 0x4000;
                    }
                    this.activeJob = offer;
                    this.pendingJob = -1;
                    String heading = canvas.getString(38);
                    String jobName = canvas.getString(title);
                    this.showDialog(0, 0, 30, 0, false, 121, new String[]{heading, jobName}, 0);
                    this.saveFlags &= ~0x40;
                    return true;
                }
            }
        }
        if (advanced) {
            this.closeAction();
        }
        return advanced;
    }

    /**
     * Opens the main friend menu, unless the needs check fails; in that case a warning dialog is
     * shown and true is returned. Gossip, care and affection unlock at 15, 45 and 70 points; the
     * relationship entry depends on the slots and thresholds; sending home is barred for the
     * primarySlot friend.
     */
    private boolean beginAction(boolean enterScreen) {
        if (this.checkStatsOk(true)) {
            if (this.gameState != 14) {
                this.clearAllWidgets();
            }
            this.showFriendScreen(this.currentItem);
            if (enterScreen) {
                this.setState(16);
            }
            this.actionType = 0;
            this.optionCount = 6;
            this.menuOptions[0] = 231;
            this.menuOptions[1] = 232;
            this.menuOptions[2] = 233;
            this.menuOptions[3] = 234;
            short level;
            if ((level = this.needLevels[this.currentItem]) < 3840) {
                this.menuOptions[1] = (short) -this.menuOptions[1];
            }
            if (level < 11520) {
                this.menuOptions[2] = (short) -this.menuOptions[2];
            }
            if (level < 17920) {
                this.menuOptions[3] = (short) -this.menuOptions[3];
            }
            // Thresholds are in whole points, so level is shifted right 8 first; 12800 compares as
            // 50.
            int percent = level >> 8;
            boolean canRelate = false;
            if (this.secondarySlot == -1 && this.thresholds[this.currentItem][0] <= percent) {
                canRelate = true;
            }
            if (this.secondarySlot == this.currentItem && this.primarySlot != this.currentItem) {
                canRelate = true;
            }
            if (this.primarySlot == -1 && this.thresholds[this.currentItem][1] <= percent) {
                canRelate = true;
            }
            if (this.primarySlot == this.currentItem) {
                canRelate = true;
            }
            this.menuOptions[4] = 235;
            if (!canRelate) {
                this.menuOptions[4] = (short) -this.menuOptions[4];
            }
            this.menuOptions[5] = 86;
            if (this.primarySlot == this.currentItem) {
                this.menuOptions[5] = (short) -this.menuOptions[5];
            }
            this.showDialog(1, 0, 40, this.optionCount + 1, true, 1, null, 0);
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the friend screen and lists strings 236 to 241. After a choice (fromStart false)
     * the highlight stays on the entry just used.
     */
    private void showTalkMenu(int dialogFlags, boolean fromStart) {
        this.showFriendScreen(this.currentItem);
        this.actionType = 1;
        this.optionCount = 6;
        for (int i = 0; i < this.optionCount; ++i) {
            this.menuOptions[i] = (short) (236 + i);
        }
        int start = 0;
        if (!fromStart) {
            start = this.selectedOption;
        }
        this.showDialog(1, 0, 40, this.optionCount + 1, true, dialogFlags, null, start);
    }

    /**
     * Lists the friend names 242 to 247 as gossip subjects, keeping the highlight after a choice.
     */
    private void showGossipMenu(int dialogFlags, boolean fromStart) {
        this.showFriendScreen(this.currentItem);
        this.actionType = 2;
        this.optionCount = 6;
        for (int i = 0; i < this.optionCount; ++i) {
            this.menuOptions[i] = (short) (242 + i);
        }
        int start = 0;
        if (!fromStart) {
            start = this.selectedOption;
        }
        this.showDialog(1, 0, 40, this.optionCount + 1, true, dialogFlags, null, start);
    }

    /**
     * Lists strings 248 to 251, keeping the highlight after a choice.
     */
    private void showCareMenu(int dialogFlags, boolean fromStart) {
        this.showFriendScreen(this.currentItem);
        this.actionType = 3;
        this.optionCount = 4;
        for (int i = 0; i < this.optionCount; ++i) {
            this.menuOptions[i] = (short) (248 + i);
        }
        int start = 0;
        if (!fromStart) {
            start = this.selectedOption;
        }
        this.showDialog(1, 0, 40, this.optionCount + 1, true, dialogFlags, null, start);
    }

    /**
     * Lists strings 252 to 255, keeping the highlight after a choice.
     */
    private void showAffectionMenu(int dialogFlags, boolean fromStart) {
        this.showFriendScreen(this.currentItem);
        this.actionType = 4;
        this.optionCount = 4;
        for (int i = 0; i < this.optionCount; ++i) {
            this.menuOptions[i] = (short) (252 + i);
        }
        int start = 0;
        if (!fromStart) {
            start = this.selectedOption;
        }
        this.showDialog(1, 0, 40, this.optionCount + 1, true, dialogFlags, null, start);
    }

    /**
     * Lists strings 256 to 259, each disabled unless its slot and threshold rule holds: asking
     * needs no secondarySlot and thresholds[0]; ending needs this friend as secondary but not
     * primary; proposing needs no primarySlot and thresholds[1]; the last needs this friend as
     * primary.
     */
    private void showRelationshipMenu(int dialogFlags, boolean fromStart) {
        this.showFriendScreen(this.currentItem);
        this.actionType = 5;
        this.optionCount = 4;
        int percent = this.needLevels[this.currentItem] >> 8;
        for (int i = 0; i < this.optionCount; ++i) {
            this.menuOptions[i] = (short) (256 + i);
        }
        if (this.secondarySlot != -1 || this.thresholds[this.currentItem][0] > percent) {
            this.menuOptions[0] = (short) -this.menuOptions[0];
        }
        if (this.secondarySlot != this.currentItem || this.primarySlot == this.currentItem) {
            this.menuOptions[1] = (short) -this.menuOptions[1];
        }
        if (this.primarySlot != -1 || this.thresholds[this.currentItem][1] > percent) {
            this.menuOptions[2] = (short) -this.menuOptions[2];
        }
        if (this.primarySlot != this.currentItem) {
            this.menuOptions[3] = (short) -this.menuOptions[3];
        }
        int start = 0;
        if (!fromStart) {
            start = this.selectedOption;
        }
        this.showDialog(1, 0, 40, this.optionCount + 1, true, dialogFlags, null, start);
    }

    /**
     * Friends 0, 2 and 5 use the alternate sound of each pair.
     */
    private void chooseOutcome(int failSound, int failAltSound, int successSound, int successAltSound, boolean success) {
        boolean altVoice = this.currentItem == 0 || this.currentItem == 2 || this.currentItem == 5;
        int sound = failSound;
        if (success) {
            if (altVoice) {
                sound = successAltSound;
            } else {
                sound = successSound;
            }
        } else if (altVoice) {
            sound = failAltSound;
        }
        this.playSound(sound, 1, false);
    }

    /**
     * Applies one frame of keys to the open dialog and returns true when it was confirmed. Type 0
     * scrolls a text box and closes on any confirm or back key. Type 1 moves the highlight over
     * enabled entries and redraws only the two rows that changed.
     */
    private boolean handleMenuInput() {
        boolean selected = false;
        int highlightFont;
        int normalFont;
        int disabledFont;
        // Dialog flag bit 0x4 selects the small font family; the big family's disabled font comes
        // from disabledBigFont.
        if ((this.menuFlags & 4) != 0) {
            if (this.menuType == 1) {
                highlightFont = 7;
            } else if ((this.flags & 0x20000) != 0) {
                highlightFont = 4;
            } else {
                highlightFont = 5;
            }
            normalFont = 4;
            disabledFont = 6;
        } else {
            if (this.menuType == 1) {
                highlightFont = 12;
            } else if ((this.flags & 0x20000) != 0) {
                highlightFont = 8;
            } else {
                highlightFont = 9;
            }
            normalFont = 8;
            disabledFont = this.disabledBigFont;
        }
        switch (this.menuType) {
            case 0: {
                int previousScroll = this.scrollOffset;
                if (!canvas.hasFlag(Canvas.FIRE) && !canvas.hasFlag(14) && !canvas.hasFlag(13)) {
                    if (canvas.hasFlag(Canvas.DOWN)) {
                        this.scrollOffset++;
                        // Scrolling is clamped to 0 through maxScroll minus visible rows; with 14
                        // lines and 10 visible the offset stays between 0 and 4.
                        if (this.scrollOffset > this.maxScroll - this.columns) {
                            this.scrollOffset = this.maxScroll - this.columns;
                        }
                    } else if (canvas.hasFlag(Canvas.UP)) {
                        this.scrollOffset--;
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                        }
                    }
                } else {
                    this.scrollUp = removeWidget(this.scrollUp);
                    this.scrollDown = removeWidget(this.scrollDown);
                    // In help (10) and the game menu (4), text boxes are left open here; the
                    // caller closes them on key flag 13.
                    if (this.gameState == 10 || this.gameState == 4) {
                        break;
                    }
                    this.clearWidget(0);
                    this.menuItems = null;
                    // A text box opened over the room returns straight to the room when closed,
                    // unless a conversation is open.
                    if (this.previousState == 14 && this.actionType == -1 && this.gameState != 4) {
                        this.setState(14);
                    }
                    selected = true;
                    this.flags &= ~0x28000;
                }
                if (previousScroll != this.scrollOffset) {
                    this.clearWidget(0);
                    this.widgets[0] = canvas.addScrollText(0, this.menuX, this.menuY, this.menuItems, highlightFont, this.itemWidth, this.scrollOffset, this.columns, this.menuFlags);
                    if (this.maxScroll > this.columns) {
                        int x = Metrics.centerX;
                        // The arrow drawn below the text shows while more lines remain below, and
                        // the arrow above shows once the box has scrolled down.
                        if (this.scrollOffset < this.maxScroll - this.columns) {
                            int arrowY = this.menuY + this.columns * canvas.lineHeight(this.menuFlags & 4) + 13;
                            this.scrollUp = updateWidget(this.scrollUp, 0, 0, 325, 0, x, arrowY, 0, 14, 0);
                        } else {
                            this.scrollUp = removeWidget(this.scrollUp);
                        }
                        if (this.scrollOffset > 0) {
                            int arrowY = this.menuY - 2;
                            this.scrollDown = updateWidget(this.scrollDown, 0, 0, 326, 0, x, arrowY, 0, 14, 0);
                            break;
                        }
                        this.scrollDown = removeWidget(this.scrollDown);
                    }
                }
                break;
            }
            case 1:
                this.previousOption = this.selectedOption;
                if (!canvas.hasFlag(Canvas.FIRE) && !canvas.hasFlag(14)) {
                    if (canvas.hasFlag(Canvas.UP)) {
                        // The about screen on the title menu ignores UP and DOWN.
                        if (this.gameState == 9 && this.subMode == 5) {
                            return false;
                        }
                        // Steps with wrap until it finds an enabled entry. Stopping on reaching
                        // the start again keeps a list with one enabled entry from looping
                        // forever.
                        do {
                            this.selectedOption--;
                            if (this.selectedOption < 0) {
                                this.selectedOption = this.optionCount - 1;
                            }
                        } while (this.previousOption != this.selectedOption && this.menuOptions[this.selectedOption] < 0);
                    } else if (canvas.hasFlag(Canvas.DOWN)) {
                        if (this.gameState == 9 && this.subMode == 5) {
                            return false;
                        }
                        do {
                            this.selectedOption++;
                            if (this.selectedOption >= this.optionCount) {
                                this.selectedOption = 0;
                            }
                        } while (this.previousOption != this.selectedOption && this.menuOptions[this.selectedOption] < 0);
                    } else if (canvas.hasFlag(Canvas.LEFT)) {
                        // LEFT and RIGHT jump a whole column. A jump past either end falls back to
                        // the starting entry, and a jump onto a disabled entry jumps again.
                        do {
                            this.selectedOption -= this.columns;
                            if (this.selectedOption < 0) {
                                this.selectedOption = this.previousOption;
                            }
                        } while (this.previousOption != this.selectedOption && this.menuOptions[this.selectedOption] < 0);
                    } else if (!canvas.hasFlag(Canvas.RIGHT)) {
                        // With no direction key, a highlight resting on a disabled entry moves
                        // forward to the next enabled one.
                        do {
                            if (this.menuOptions[this.selectedOption] >= 0) {
                                break;
                            }
                            this.selectedOption++;
                            if (this.selectedOption >= this.optionCount) {
                                this.selectedOption = 0;
                            }
                        } while (this.previousOption != this.selectedOption);
                    } else {
                        do {
                            this.selectedOption += this.columns;
                            if (this.selectedOption >= this.optionCount) {
                                this.selectedOption = this.previousOption;
                            }
                        } while (this.previousOption != this.selectedOption && this.menuOptions[this.selectedOption] < 0);
                    }
                } else {
                    if (this.gameState != 9 && this.gameState != 4 && this.menuMode != 5) {
                        for (int i = 0; i < this.optionCount; ++i) {
                            this.clearWidget(i);
                        }
                    }
                    // Over the room, choosing any row but the last (Back) starts that option by
                    // setting bit 0x20 and subState before returning to the room.
                    if (this.previousState == 14 && this.actionType == -1 && this.gameState != 4) {
                        if (this.selectedOption < this.optionCount - 1) {
                            this.flags |= 0x20;
                            this.subState = this.selectedOption;
                        }
                        this.setState(14);
                    }
                    selected = true;
                    this.flags &= ~0x20000;
                }
                if (this.selectedOption != this.previousOption) {
                    this.clearWidget(this.selectedOption);
                    this.clearWidget(this.previousOption);
                    // Rows fill a column before the next: with 3 rows per column, entry 4 is row 1
                    // of column 1.
                    int row = this.selectedOption % this.columns;
                    int column = this.selectedOption / this.columns;
                    String label = this.markSelected(canvas.getString(Math.abs(this.menuOptions[this.selectedOption])), this.menuFlags & 3);
                    this.widgets[this.selectedOption] = canvas.addTextItem(0, this.menuX + column * this.itemWidth, this.menuY + row * canvas.lineHeight(this.menuFlags & 4), label, highlightFont, this.itemWidth, this.itemFlags(this.menuFlags, this.selectedOption));
                    int previousRow = this.previousOption % this.columns;
                    int previousColumn = this.previousOption / this.columns;
                    boolean disabled = this.menuOptions[this.previousOption] < 0;
                    String previousLabel = canvas.getString(Math.abs(this.menuOptions[this.previousOption]));
                    this.widgets[this.previousOption] = canvas.addTextItem(0, this.menuX + previousColumn * this.itemWidth, this.menuY + previousRow * canvas.lineHeight(this.menuFlags & 4), previousLabel, disabled ? disabledFont : normalFont, this.itemWidth, this.itemFlags(this.menuFlags, this.previousOption));
                }
                break;
            default:
                break;
        }
        return selected;
    }

    /**
     * Work schedule check, skipped with no job or while at work. On a weekday, in the hour before
     * the start, it sets the due bit and shows a reminder. Once the start has passed without
     * leaving, the day counts as missed: the first miss warns, and a second in a row moves the job
     * back to pendingJob.
     */
    private boolean checkJobTimer() {
        boolean shown = false;
        if (this.activeJob != -1 && (this.flags & 1) == 0) {
            if ((this.flags & 0x1000) == 0) {
                if (this.hour >= this.recipeData[this.activeJob][1] - 1 && this.hour < this.recipeData[this.activeJob][1] && this.day < 5) {
                    this.flags |= 0x1000;
                    this.actionType = -1;
                    this.playSound(1, 2, false);
                    shown = true;
                    this.menuOptions[0] = 14;
                    this.showDialog(0, 0, 30, 0, false, 121, null, 0);
                } else if (this.day < 5 && (this.flags & 0x200000) != 0 && this.hour >= this.recipeData[this.activeJob][1] - 1 && this.hour < this.recipeData[this.activeJob][1] - 1 + 3) {
                    this.flags |= 0x1000;
                }
                // While no shift is due, startDay follows the current day, so a later day means
                // the due shift was missed.
                this.startDay = this.day;
            } else if ((this.flags & 0x1000) != 0 && (this.day > this.startDay || this.hour >= this.recipeData[this.activeJob][1] && this.minute > 0)) {
                this.flags &= ~0x1000;
                if ((this.saveFlags & 0x40) != 0) {
                    this.flags &= ~1;
                    this.menuOptions[0] = 12;
                    this.pendingJob = this.activeJob;
                    this.activeJob = -1;
                    this.saveFlags &= ~0x40;
                } else {
                    this.saveFlags |= 0x40;
                    this.menuOptions[0] = 11;
                }
                this.showDialog(0, 0, 30, 0, false, 121, null, 0);
                this.flags |= 0x10000;
                shown = true;
            }
        }
        return shown;
    }

    /**
     * Shows the reward dialog (text 219), and with advance true also moves jobLevel to the next
     * step.
     */
    private void grantReward(boolean advance) {
        if (advance) {
            this.jobLevel++;
        }
        this.menuOptions[0] = 219;
        this.showDialog(0, 0, 30, 0, false, 121, null, 0);
    }

    // type 1 builds a selectable list from menuOptions, type 0 a scrolling text box.
    private void showDialog(int type, int x, int y, int rows, boolean withBack, int dialogFlags, String[] lines, int startIndex) {
        // Over the room, a dialog switches to the popup state (15). While at work it is not shown
        // at all, so events wait for the shift to end.
        if (this.gameState == 14) {
            if ((this.flags & 1) != 0) {
                return;
            }
            this.setState(15);
            this.setSoftKeys(true, false);
        }
        this.menuX = x;
        // x 0 means a 12-pixel margin on both sides, so itemWidth is the screen width minus 24.
        if (x == 0) {
            this.menuX += 12;
        }
        this.menuY = y;
        this.columns = rows;
        this.itemWidth = Metrics.baseWidth - 2 * this.menuX;
        this.menuFlags = dialogFlags;
        this.menuType = type;
        this.selectedOption = 0;
        int markStyle = this.menuFlags & 3;
        int count = this.optionCount;
        // The Back row sits at index count in menuOptions and widgets, so callers must leave that
        // slot free.
        if (withBack) {
            this.optionCount++;
        }
        int highlightFont;
        int normalFont;
        int disabledFont;
        if ((this.menuFlags & 4) != 0) {
            if (this.menuType == 1) {
                highlightFont = 7;
            } else if ((this.flags & 0x20000) != 0) {
                highlightFont = 4;
            } else {
                highlightFont = 5;
            }
            normalFont = 4;
            disabledFont = 6;
        } else {
            if (this.menuType == 1) {
                highlightFont = 12;
            } else if ((this.flags & 0x20000) != 0) {
                highlightFont = 8;
            } else {
                highlightFont = 9;
            }
            normalFont = 8;
            disabledFont = this.disabledBigFont;
        }
        if (this.menuType == 1) {
            int row = 0;
            // Shrinks itemWidth to the widest label, and when dialog flag bit 0x1 is set, centres
            // the list by moving menuX half of the saved width right.
            if ((this.flags & 0x80000) == 0) {
                int widest = 0;
                for (int i = 0; i < count; ++i) {
                    String label = this.markSelected(canvas.getString(Math.abs(this.menuOptions[i])), markStyle);
                    widest = Math.min(Math.max(canvas.measureText(label, dialogFlags & 4), widest), this.itemWidth);
                }
                if (withBack) {
                    String label = this.markSelected(canvas.getString(215), markStyle);
                    widest = Math.min(Math.max(canvas.measureText(label, dialogFlags & 4), widest), this.itemWidth);
                }
                if ((dialogFlags & 1) != 0) {
                    this.menuX += (this.itemWidth - widest) / 2;
                }
                this.itemWidth = widest;
            } else {
                this.flags &= ~0x80000;
            }
            boolean found = false;
            // The highlight goes to the first enabled entry at or after startIndex. If none is
            // found, the Back row is highlighted, so a list with every entry disabled still has a
            // valid selection.
            if (startIndex >= count) {
                startIndex = 0;
            }
            for (int i = 0; i < count; ++i) {
                row = i % this.columns;
                boolean disabled = this.menuOptions[i] < 0;
                boolean highlighted = !found && !disabled;
                if (i < startIndex) {
                    highlighted = false;
                }
                if (highlighted) {
                    found = true;
                }
                String label;
                if (highlighted) {
                    this.selectedOption = i;
                    label = this.markSelected(canvas.getString(Math.abs(this.menuOptions[i])), markStyle);
                } else {
                    label = canvas.getString(Math.abs(this.menuOptions[i]));
                }
                this.widgets[i] = canvas.addTextItem(0, this.menuX, this.menuY + row * canvas.lineHeight(this.menuFlags & 4), label, highlighted ? highlightFont : disabled ? disabledFont : normalFont, this.itemWidth, this.itemFlags(this.menuFlags, i));
            }
            if (withBack) {
                this.menuOptions[count] = 215;
                row++;
                this.widgets[count] = canvas.addTextItem(0, this.menuX, this.menuY + row * canvas.lineHeight(this.menuFlags & 4), canvas.getString(this.menuOptions[count]), found ? normalFont : highlightFont, this.itemWidth, this.itemFlags(this.menuFlags, count));
                if (!found) {
                    this.selectedOption = count;
                }
            }
            return;
        }
        if (this.menuType == 0) {
            String[] text = lines;
            this.scrollOffset = 0;
            if (text == null) {
                text = new String[]{canvas.getString(this.menuOptions[0])};
            }
            this.menuItems = text;
            this.maxScroll = canvas.countLines(text, this.itemWidth, this.menuFlags);
            // A text box shows at most 8 lines over the room and 10 elsewhere; for longer text,
            // only the arrow below is drawn until the box scrolls.
            int visibleRows = this.gameState == 15 ? 8 : 10;
            this.columns = Math.min(this.maxScroll, visibleRows);
            this.widgets[0] = canvas.addScrollText(0, this.menuX, this.menuY, this.menuItems, highlightFont, this.itemWidth, this.scrollOffset, this.columns, this.menuFlags);
            if (this.maxScroll > this.columns) {
                int arrowY = this.menuY + this.columns * canvas.lineHeight(this.menuFlags & 4) + 13;
                this.scrollUp = updateWidget(this.scrollUp, 0, 0, 325, 0, Metrics.centerX, arrowY, 0, 14, 0);
            }
        }
    }

    /**
     * Style 1 wraps the label in dashes, 0 adds a dash after it, and any other value a dash before
     * it.
     */
    private String markSelected(String text, int style) {
        String result;
        if (style == 1) {
            result = "-" + text + "-";
        } else if (style == 0) {
            result = text + "-";
        } else {
            result = "-" + text;
        }
        return result;
    }

    /**
     * When any of bits 0x8 to 0x40 is set in the dialog flags, the first row gets 0x38 and the
     * last row 0x58 in addition.
     */
    private int itemFlags(int baseFlags, int index) {
        int result = baseFlags;
        if ((baseFlags & 0x78) != 0) {
            if (index == 0) {
                result |= 0x38;
            }
            if (index == this.optionCount - 1) {
                result |= 0x58;
            }
        }
        return result;
    }

    /**
     * Index 0 is string 218 and index 1 string 217; every prompt that uses it acts on index 1.
     */
    private void showYesNo(int x, int y) {
        this.menuOptions[0] = 218;
        this.menuOptions[1] = 217;
        this.optionCount = 2;
        this.showDialog(1, x, y, this.optionCount, false, 1, null, 0);
    }

    /**
     * Removing a null slot is passed to the canvas unchanged; the slot is always left null.
     */
    private void clearWidget(int index) {
        canvas.removeTextItem(this.widgets[index]);
        this.widgets[index] = null;
    }

    /**
     * Clears all nineteen text slots, soft keys and labels included.
     */
    private void clearAllWidgets() {
        for (int i = 0; i < 19; ++i) {
            canvas.removeTextItem(this.widgets[i]);
            this.widgets[i] = null;
        }
    }

    // Drains the needs once per game tick; slower while sleeping or at work.
    private boolean tickStatus() {
        if ((this.flags & 0x10) != 0) {
            // While sleeping-fast (0x40) drains are halved and at work quartered, with integer
            // division toward zero. For example, -10 becomes -5 or -2, and -6 becomes -3 or -1.
            // Stat 1 is not drained while bit 0x40 is set.
            int divisor = 1;
            if ((this.flags & 0x40) != 0) {
                divisor = 2;
            } else if ((this.flags & 1) != 0) {
                divisor = 4;
            }
            this.adjustStat(0, -12 / divisor);
            this.adjustStat(3, -10 / divisor);
            this.adjustStat(2, -12 / divisor);
            this.adjustStat(5, -10 / divisor);
            this.adjustStat(4, -10 / divisor);
            if ((this.flags & 0x40) == 0) {
                this.adjustStat(1, -6 / divisor);
            }
            this.flags &= ~0x10;
            this.tickCounter--;
            // Needs are checked only when no crisis or activity is running, so a warning is never
            // stacked on another.
            if (this.stage == 12 && (this.flags & 0x20) == 0) {
                return this.checkNeeds();
            }
        }
        return false;
    }

    /**
     * Runs every 16 game minutes and returns true when it opened a dialog. In priority order it
     * checks: warning loop on (a third time ends the game); stat 0 empty (a tenth time ends it);
     * then stats 2, 3, 5 and 4 empty; a need below 1024 while stat 1 is above 0; or stat 1 empty,
     * which starts its recovery.
     */
    private boolean checkNeeds() {
        if (this.tickCounter < 0) {
            boolean warned = false;
            this.tickCounter = 15;
            if ((this.saveFlags & 0x10) != 0) {
                this.fatigueDays++;
                this.stage = 6;
                this.cooldown = 1000;
                if (this.fatigueDays > 2) {
                    this.menuOptions[0] = 116;
                    this.showDialog(0, 0, 30, 0, false, 121, null, 0);
                    this.pendingAction = 16;
                    this.flags |= 0x88;
                    this.playSound(42, 1, false);
                    return true;
                }
                this.pendingAction = 2;
                this.menuOptions[0] = 103;
                warned = true;
            } else if (this.stats[0] <= 0) {
                this.unhappyDays++;
                this.stage = 6;
                this.cooldown = 1000;
                if (this.unhappyDays >= 10) {
                    this.menuOptions[0] = 115;
                    this.showDialog(0, 0, 30, 0, false, 121, null, 0);
                    this.pendingAction = 16;
                    this.flags |= 0x88;
                    this.playSound(42, 1, false);
                    return true;
                }
                this.pendingAction = 2;
                this.menuOptions[0] = 102;
                warned = true;
            } else if (this.stats[2] <= 0) {
                this.stage = 8;
                this.pendingAction = 37;
                this.flags |= 8;
                this.menuOptions[0] = 105;
                warned = true;
            } else if (this.stats[3] <= 0) {
                this.stage = 9;
                this.cooldown = 0;
                this.pendingAction = 2;
                this.menuOptions[0] = 106;
                warned = true;
            } else if (this.stats[5] <= 0) {
                this.stage = 11;
                this.cooldown = 0;
                this.pendingAction = 2;
                this.menuOptions[0] = 108;
                warned = true;
            } else if (this.stats[4] <= 0) {
                this.stage = 10;
                this.cooldown = 0;
                this.pendingAction = 2;
                this.menuOptions[0] = 107;
                warned = true;
            } else if (this.stats[1] > 0) {
                for (int i = 0; i < 6; ++i) {
                    if (this.stats[i] < 1024) {
                        this.stage = i;
                        this.cooldown = 0;
                        this.pendingAction = 2;
                        this.menuOptions[0] = (short) (109 + i);
                        warned = true;
                        break;
                    }
                }
            } else {
                this.stage = 7;
                this.cooldown = 1000;
                this.pendingAction = 34;
                this.flags |= 0x48;
                this.menuOptions[0] = 104;
                warned = true;
            }
            // Any stage below 12 sets the activity bit, so updateGame routes the next frames to
            // recovery instead of the cursor.
            if (this.stage < 12) {
                this.playSound(11, 1, false);
                this.flags |= 0x20;
            }
            if (warned) {
                this.showDialog(0, 0, 30, 0, false, 121, null, 0);
                return true;
            }
        }
        return false;
    }

    private void exitGame() {
        this.returnToMenu(true);
    }

    /**
     * Stage 8 moves 128 per frame from stat 3 into stat 2 until stat 3 is empty and stat 2 is
     * full. Stage 7 adds 4 per frame to stat 1 until cooldown ends and stat 1 passes 2560 or a
     * confirm key is pressed. Other stages end with cooldown.
     */
    private void updateRecovery() {
        boolean recovered = false;
        if (this.stage == 8) {
            this.adjustStat(2, 128);
            this.adjustStat(3, -128);
            if (this.stats[3] <= 0 && this.stats[2] >= 5120) {
                recovered = true;
            }
        } else if (this.stage == 7) {
            this.adjustStat(1, 4);
            if (this.cooldown < 0 && (this.stats[1] > 2560 || canvas.hasFlag(Canvas.FIRE) || canvas.hasFlag(14))) {
                this.flags &= ~0x40;
                recovered = true;
            }
        } else if (this.cooldown < 0) {
            recovered = true;
        }
        if (recovered) {
            this.flags &= ~0x20;
            this.pendingAction = 0;
            this.stage = 12;
            this.flags |= 0xc;
        }
    }

    /**
     * Applies one game minute of the current option's effects each time the clock's minute bit is
     * seen. Returns true when the duration runs out or the first effect hits its cap. With
     * duration 3000, the timer reads 2000, 1000, 0 and then -1000, so effects apply for four
     * minutes and the fourth ends it.
     */
    private boolean applyEffects(boolean applySkills, boolean applyNeeds) {
        boolean finished = false;
        boolean apply = false;
        if ((this.flags & 0x400000) != 0) {
            this.costTimer -= 1000;
            this.flags &= ~0x400000;
            apply = true;
        }
        // A duration of 0 never times out, so such an action runs until its first effect caps or
        // it is cancelled.
        if (this.actionEffects[this.itemIndex][this.subState][0] != 0 && this.costTimer < 0) {
            finished = true;
            apply = true;
        }
        if (apply) {
            for (int i = 0; i < this.menuRanges[this.itemIndex][2 + this.subState]; ++i) {
                short stat;
                if ((stat = this.actionEffects[this.itemIndex][this.subState][1 + i * 2]) < 6 && applyNeeds || stat >= 6 && applySkills) {
                    boolean capped = this.adjustStat(stat, this.actionEffects[this.itemIndex][this.subState][2 + i * 2]);
                    if (i == 0 && capped) {
                        finished = true;
                        this.playSound(15 + i, 1, false);
                    }
                }
            }
        }
        return finished;
    }

    /**
     * Succeeds when the result would not go below zero and, if apply is set, changes money and
     * starts the label blink. With notify, a failed payment shows a dialog, and the first such
     * failure also grants 200 dollars once.
     */
    public final boolean adjustMoney(int amount, boolean apply, boolean notify) {
        boolean affordable;
        if ((affordable = this.money + amount >= 0) && apply) {
            this.money += amount;
            if (amount != 0) {
                this.flashCounter = 32;
            }
        }
        if (notify && !affordable) {
            if ((this.saveFlags & 0x100) == 0) {
                this.saveFlags |= 0x100;
                this.money += 200;
                this.menuOptions[0] = 18;
            } else {
                this.menuOptions[0] = 19;
            }
            this.showDialog(0, 0, 30, 0, false, 121, null, 0);
        }
        return affordable;
    }

    /**
     * Adds delta to a friend's level, clamped to 0 to 25600. Rising past 70 points shows an event
     * when announce is set. Rising past 45 points does the same and also frees bonus goal 311.
     */
    private void adjustRelationship(int friend, int delta, boolean announce) {
        short previous = this.needLevels[friend];
        this.needLevels[friend] += delta;
        this.needLevels[friend] = (short) Math.max(0, this.needLevels[friend]);
        this.needLevels[friend] = (short) Math.min(25600, this.needLevels[friend]);
        if (previous < 17920 && this.needLevels[friend] >= 17920) {
            if (announce) {
                this.showMessage(friend, new String[]{canvas.getString(322)}, 12, 21);
                return;
            }
        } else if (previous < 11520 && this.needLevels[friend] >= 11520) {
            if (announce) {
                this.showMessage(friend, new String[]{canvas.getString(320)}, 13, 22);
            }
            this.releaseBonus(311);
        }
    }

    // Stats 0-5 are needs; 6 and up are skills that level up every 4096 points.
    public final boolean adjustStat(int stat, int delta) {
        // Any gain in stat 4 keeps the current friend around for another 200 game seconds.
        if (stat == 4 && delta > 0) {
            this.lastUsed[this.currentItem] = this.nowMillis + 200000L;
        }
        boolean capped = false;
        if (stat < 6) {
            this.stats[stat] += delta;
            if (this.stats[stat] < 0) {
                this.stats[stat] = 0;
            }
            if (this.stats[stat] > 5120) {
                this.stats[stat] = 5120;
                capped = true;
            }
            // Raising stat 0 clears the unhappy count and meets the first goal while jobLevel is
            // 0.
            if (stat == 0 && delta > 0) {
                this.unhappyDays = 0;
                if (this.jobLevel == 0) {
                    this.saveFlags |= 0x4000;
                }
            }
        } else if (this.stats[stat] < 20480) {
            int previousStep = this.meterStep;
            // Gains shrink with level: at level 2, 1024 adds 256.
            this.stats[stat] += delta >> (this.stats[stat] >> 12);
            if (this.stats[stat] < 0) {
                this.stats[stat] = 0;
            }
            // A fraction above 320 rounds up to the next level. For example, 4096 + 300 gaining
            // 512 reaches 4908, fraction 812, and becomes 8192 (level 2); the skill's bonus goal
            // 296 + (stat - 6) is freed.
            if ((this.stats[stat] & 0xfff) > 320) {
                this.stats[stat] = (short) (((this.stats[stat] >> 12) + 1) << 12);
                this.meterStep = 16;
                capped = true;
                this.clearWidget(9);
                this.menuOptions[0] = 8;
                if (!debugMode) {
                    this.showDialog(0, 0, 30, 0, false, 121, null, 0);
                }
                if (this.stats[stat] == 20480) {
                    this.playSound(10, 1, false);
                } else {
                    this.playSound(9, 1, false);
                }
                this.releaseBonus(stat - 6 + 296);
            } else {
                // Meter frame from the fraction: 160 gives 17 * 160 / 320 = 8, drawn as frame 7
                // after the decrement below.
                this.meterStep = 17 * (this.stats[stat] & 0xfff) / 320;
                if (this.meterStep > 16) {
                    this.meterStep = 16;
                }
            }
            if (this.meterStep > 0) {
                this.meterStep--;
                int x = this.navLinks[this.roomId][this.selectedIndex][3] + Metrics.meterOffsetX;
                int y = this.navLinks[this.roomId][this.selectedIndex][4] + Metrics.meterOffsetY;
                DrawItem meter = null;
                if (!debugMode) {
                    meter = this.updateWidget(this.skillMeter, previousStep, this.meterStep, 334, 0, x, y, 0, 22, 0);
                }
                this.skillMeter = meter;
            } else {
                this.skillMeter = removeWidget(this.skillMeter);
            }
            int badgeX = this.navLinks[this.roomId][this.selectedIndex][3] + Metrics.badgeOffsetX + Metrics.meterOffsetX;
            int badgeY = this.navLinks[this.roomId][this.selectedIndex][4] + Metrics.badgeOffsetY + Metrics.meterOffsetY;
            DrawItem badge = null;
            if (!debugMode) {
                badge = this.updateWidget(this.skillBadge, -1, 0, 355, 0, badgeX, badgeY, 0, 24, 0);
            }
            this.skillBadge = badge;
            if (this.stats[stat] > 20480) {
                this.stats[stat] = 20480;
                capped = true;
            }
        }
        return capped;
    }

    /**
     * Returns false and shows warning text 17 unless every need is at least 1024 (stat 4 may be
     * lower when allowLowSocial) and the six average at least 1024. The average test can only fail
     * when a low stat 4 was allowed through.
     */
    private boolean checkStatsOk(boolean allowLowSocial) {
        boolean ok = true;
        int total = 0;
        for (int i = 0; i < 6; ++i) {
            if (this.stats[i] < 1024) {
                if (i != 4 || !allowLowSocial) {
                    ok = false;
                    break;
                }
                total += this.stats[i];
            } else {
                total += this.stats[i];
            }
        }
        if (ok && total / 6 < 1024) {
            ok = false;
        }
        if (!ok) {
            this.menuOptions[0] = 17;
            this.showDialog(0, 0, 30, 0, false, 121, null, 0);
        }
        return ok;
    }

    /**
     * Formats a skill as level and fraction, with 320 treated as a full level. For example, 2 *
     * 4096 + 160 gives "2.50" with two digits; a fraction of exactly 320 rolls over to the next
     * level.
     */
    private String formatSkill(int stat, int digits) {
        int level = this.stats[stat] >> 12;
        int fraction = this.stats[stat] & 0xfff;
        String text;
        if (digits == 1) {
            int tenths;
            if ((tenths = fraction * 10 / 320) >= 10) {
                level++;
                tenths -= 10;
            }
            text = "" + level + "." + tenths;
        } else {
            int hundredths;
            if ((hundredths = fraction * 100 / 320) >= 100) {
                level++;
                hundredths -= 100;
            }
            String prefix = "" + level + ".";
            if (hundredths < 10) {
                text = prefix + "0" + hundredths;
            } else {
                text = prefix + hundredths;
            }
        }
        return text;
    }

    /**
     * Counts friends at 45 points (11520) or more.
     */
    private int countCloseFriends() {
        int count = 0;
        for (int i = 0; i < 6; ++i) {
            if (this.needLevels[i] >= 11520) {
                count++;
            }
        }
        return count;
    }

    /**
     * Places an absent friend on a spot, pushing any occupant to the next free spot. It clears the
     * spot's hidden bit and sets the friend to leave 200 game seconds later. With byRoom, the spot
     * depends on the current room. Returns false if the friend is already present.
     */
    private boolean inviteFriend(int friend, int defaultSpot, boolean byRoom) {
        int spot = defaultSpot;
        if (byRoom) {
            switch (this.roomId) {
                case 0:
                    spot = 38;
                    break;
                case 1:
                    spot = 40;
                    break;
                case 2:
                    spot = 41;
                    break;
                case 3:
                    spot = 42;
                    break;
                case 4:
                    spot = 44;
                    break;
                case 5:
                    spot = 46;
                    break;
                case 6:
                    spot = 52;
                    break;
                default:
                    break;
            }
        }
        if (this.equipped[friend] == 0) {
            this.relocateOccupant(spot);
            this.equipped[friend] = (short) spot;
            this.achievements &= ~(1L << spot);
            this.lastUsed[friend] = this.nowMillis + 200000L;
            return true;
        }
        return false;
    }

    // Moves whoever stands on the spot to the next free one.
    private void relocateOccupant(int spot) {
        int occupant;
        if ((occupant = this.findOccupant(spot)) != -1) {
            // Searches from the next spot, wrapping from 53 to 38. Six friends cannot fill sixteen
            // spots, so a free one is always found.
            int next = spot + 1;
            while (true) {
                if (next > 53) {
                    next = 38;
                }
                if (this.moveFriend(occupant, next)) {
                    return;
                }
                next++;
            }
        }
    }

    /**
     * Succeeds with 20 + 10 * level percent, from 10 at level -1 to 100 at level 8.
     */
    private boolean rollChance(int friend, boolean useMood) {
        if (Math.abs(this.random.nextInt()) % 100 < 20 + 10 * this.chanceLevel(friend, useMood)) {
            return true;
        }
        return false;
    }

    /**
     * Maps relationship points, plus mood (stat 3 in points minus 20) when useMood is set, to
     * levels -1 to 8. For example, 50 points with stat 3 at 2560 gives 50 + 10 - 20 = 40, which is
     * level 3, a 50 percent chance.
     */
    private int chanceLevel(int friend, boolean useMood) {
        int score = this.needLevels[friend] >> 8;
        if (useMood) {
            int mood = this.stats[3] >> 8;
            mood -= 20;
            score += mood;
        }
        int level;
        if (score < -15) {
            level = -1;
        } else if (score < 0) {
            level = 0;
        } else if (score < 20) {
            level = 1;
        } else if (score < 40) {
            level = 2;
        } else if (score < 60) {
            level = 3;
        } else if (score < 70) {
            level = 4;
        } else if (score < 80) {
            level = 5;
        } else if (score < 90) {
            level = 6;
        } else if (score < 95) {
            level = 7;
        } else {
            level = 8;
        }
        return level;
    }

    /**
     * Returns the first friend standing on the spot, or -1.
     */
    private int findFriendOn(int spot) {
        for (int i = 0; i < this.equipped.length; ++i) {
            if (this.equipped[i] == spot) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the friend standing on the spot, or -1; relocateOccupant and moveFriend use it to
     * test a spot for a free place.
     */
    private int findOccupant(int spot) {
        for (int i = 0; i < this.equipped.length; ++i) {
            if (this.equipped[i] == spot) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves a present friend to a free spot, hiding the old spot and showing the new one. Returns
     * false if the friend is absent or the spot is taken.
     */
    private boolean moveFriend(int friend, int spot) {
        if (this.equipped[friend] != 0 && this.findOccupant(spot) == -1) {
            this.achievements |= 1L << this.equipped[friend];
            this.equipped[friend] = (short) spot;
            this.achievements &= ~(1L << spot);
            return true;
        }
        return false;
    }

    /**
     * Removes a present friend: the spot is hidden, the leave time cleared, and a cursor resting
     * on that spot steps left to the nearest visible hotspot. Returns false if the friend was
     * already away.
     */
    private boolean sendHome(int friend) {
        if (this.equipped[friend] != 0) {
            if (this.equipped[friend] == this.navLinks[this.roomId][this.selectedIndex][0]) {
                this.flags |= 4;
                do {
                    if (--this.selectedIndex < 0) {
                        this.selectedIndex = this.roomData[this.roomId][0] - 1;
                    }
                } while (this.isHidden(this.selectedIndex));
                this.updateHint();
            }
            this.achievements |= 1L << this.equipped[friend];
            this.equipped[friend] = 0;
            this.lastUsed[friend] = 0L;
            return true;
        }
        return false;
    }

    /**
     * Nightly reset at 2:00, or at any point between 2 and 5 right after a time skip. It clears
     * daily topic counts, takes one point from every friend and allows a new party. From step 15
     * on, it may schedule the next day's event. Everyone but secondarySlot is sent home.
     */
    private boolean checkNewDay() {
        boolean sentHome = false;
        if (this.minute == 0 && this.hour == 2 || (this.flags & 0x200000) != 0 && this.hour >= 2 && this.hour < 5) {
            for (int i = 0; i < this.skillLevels.length; ++i) {
                for (int j = 0; j < this.skillLevels[i].length; ++j) {
                    this.skillLevels[i][j] = 0;
                }
            }
            for (int i = 0; i < 6; ++i) {
                this.adjustRelationship(i, -256, false);
            }
            this.saveFlags &= ~0x200;
            if (this.progress > 14) {
                boolean scheduled = false;
                int roll;
                // A roll under 20 schedules a paying event; 20 to 34 schedules a costly one only
                // when money exceeds 100; the event hour is 8 to 20.
                if ((roll = Math.abs(this.random.nextInt()) % 100) < 20) {
                    this.flags |= 0x400;
                    scheduled = true;
                } else if (this.money > 100 && roll < 35) {
                    this.flags &= ~0x400;
                    scheduled = true;
                }
                if (scheduled) {
                    this.pendingEvent = 8 + Math.abs(this.random.nextInt()) % 13;
                }
            }
            boolean anyLeft = false;
            for (int i = 0; i < 6; ++i) {
                if (i != this.secondarySlot) {
                    anyLeft = this.sendHome(i) || anyLeft;
                }
            }
            if (anyLeft) {
                this.menuOptions[0] = 15;
                this.showDialog(0, 0, 30, 0, false, 121, null, 0);
            }
            sentHome = anyLeft;
        }
        return sentHome;
    }

    /**
     * Per minute, sends home the first friend whose visit time ran out. Otherwise it lets the
     * day's caller announce a visit near the table hour. It keeps secondarySlot home outside the
     * busy hours and on weekends, and sends that friend away at the busy start. Returns whether a
     * dialog was shown.
     */
    private boolean checkEvents() {
        String[] lines = null;
        boolean shown = false;
        for (int i = 0; i < 6; ++i) {
            if (this.lastUsed[i] != 0L && this.lastUsed[i] < this.nowMillis && i != this.secondarySlot && this.sendHome(i)) {
                lines = new String[]{canvas.getString(16), canvas.getString(242 + i)};
                shown = true;
                break;
            }
        }
        byte caller;
        if (!shown && this.eventTable[this.day][1] >= this.hour && this.eventTable[this.day][1] <= this.hour + 1 && (caller = this.eventTable[this.day][0]) >= 0 && caller <= 6
                && (this.ownedItems & 1 << caller) != 0 && this.equipped[caller] == 0 && this.pendingSlot == -1) {
            lines = new String[]{canvas.getString(this.announceVisitor(caller))};
            shown = true;
        }
        if (this.secondarySlot != -1) {
            if (this.hour >= this.zoneRanges[this.secondarySlot][1] || this.hour < this.zoneRanges[this.secondarySlot][0] || this.day >= 5) {
                this.inviteFriend(this.secondarySlot, 38, false);
            }
            if (this.hour == this.zoneRanges[this.secondarySlot][0] && this.minute == 0 && this.day < 5) {
                this.sendHome(this.secondarySlot);
            }
        }
        if (shown) {
            this.showDialog(0, 0, 30, 0, false, 121, lines, 0);
        }
        return shown;
    }

    /**
     * Buys a catalog id, first catalog below 7, second from 7. On success the item's hidden bit is
     * cleared and it leaves the catalog. A first-catalog purchase meets the current goal and puts
     * its follow-up items on sale; a second-catalog purchase frees the matching bonus goal.
     */
    private boolean buyItem(int item) {
        short price;
        if (item < 7) {
            price = this.primaryCosts[item];
        } else {
            price = this.secondaryCosts[item - 7];
        }
        boolean bought;
        if (bought = this.adjustMoney(-price, true, false)) {
            this.achievements &= ~(1L << item);
            this.unlockedIds.removeElement(new Integer(item));
            if (item < 7) {
                this.saveFlags |= 0x4000;
                switch (item) {
                    case 3:
                        this.unlockedIds.addElement(new Integer(25));
                        break;
                    case 4:
                        this.unlockedIds.addElement(new Integer(27));
                        this.unlockedIds.addElement(new Integer(30));
                        break;
                    case 5:
                        this.unlockedIds.addElement(new Integer(32));
                        this.unlockedIds.addElement(new Integer(33));
                        break;
                    case 6:
                        this.unlockedIds.addElement(new Integer(35));
                        break;
                    default:
                        break;
                }
            } else {
                switch (item) {
                    case 8:
                        this.releaseBonus(301);
                        break;
                    case 10:
                        this.releaseBonus(302);
                        break;
                    case 18:
                        this.releaseBonus(303);
                        break;
                    case 22:
                        this.releaseBonus(304);
                        break;
                    case 25:
                        this.releaseBonus(305);
                        break;
                    case 27:
                        this.releaseBonus(306);
                        break;
                    case 30:
                        this.releaseBonus(307);
                        break;
                    case 32:
                        this.releaseBonus(308);
                        break;
                    case 33:
                        this.releaseBonus(309);
                        break;
                    case 35:
                        this.releaseBonus(310);
                        break;
                    default:
                        break;
                }
            }
        }
        return bought;
    }

    /**
     * Chance grows with how far skill 6 is below the given level, about one tenth per missing
     * level. At level 4 with skill 0 it is 16384 * 409 >> 12 = 1636 out of 4096, near 40 percent;
     * at or above the level it is zero.
     */
    private boolean rollBreakdown(int level) {
        int missing = Math.max(0, (level << 12) - this.stats[6]);
        if (missing * 409 >> 12 > (this.random.nextInt() & 0xfff)) {
            return true;
        }
        return false;
    }

    // Runs the action chosen at the current hotspot until it reports completion.
    private void handleSelection() {
        boolean resetCursor = false;
        boolean done;
        // Each item type runs one of the run methods, which report completion. Cases that set
        // resetCursor send the cursor and sim back to the room's start when done. The shared block
        // below clears the activity and fast-clock bits.
        switch (this.targetItem) {
            case 7:
                if (done = this.runTimedAction(-5, 10, 1, 500, 6, 1, -1)) {
                    this.flags &= ~0x8000;
                    break;
                }
                if ((this.flags & 0x8000) == 0) {
                    this.flags |= 0x8000;
                }
                break;
            case 8:
                // After item 8 completes, a breakdown may set save bit 0x4, which hides item 8 and
                // makes item 9 visible for the repair.
                if ((done = this.runCostAction(-15, 10, 0, 500, 11, 1, 2)) && this.rollBreakdown(4)) {
                    this.saveFlags |= 4;
                }
                resetCursor = true;
                break;
            case 9: {
                int spot = 0;
                int endFrame = 0;
                // Repairs item 8 first if both are out of order, walking the sim to hotspot 1 for
                // item 8 or 10 for item 12.
                if ((this.saveFlags & 4) != 0) {
                    spot = 1;
                    endFrame = 0;
                } else if ((this.saveFlags & 8) != 0) {
                    spot = 10;
                    endFrame = 1;
                }
                if (done = this.runTimedAction(0, 10, 0, 500, 10, endFrame, spot)) {
                    if ((this.saveFlags & 4) != 0) {
                        this.saveFlags &= ~4;
                    } else if ((this.saveFlags & 8) != 0) {
                        this.saveFlags &= ~8;
                    }
                }
                resetCursor = true;
                break;
            }
            case 10:
                done = this.runTimedAction(-1, 10, 1, 500, 6, 1, -1);
                break;
            case 12:
                if ((done = this.runCostAction(-10, 10, 1, 500, 11, 1, 2)) && this.rollBreakdown(2)) {
                    this.saveFlags |= 8;
                }
                resetCursor = true;
                break;
            case 14:
            case 16:
            case 37:
                done = this.runSimpleAction(15, 1);
                resetCursor = true;
                break;
            case 15:
                if (this.checkStatsOk(true)) {
                    done = this.runSimpleAction(10, 1);
                    break;
                }
                done = true;
                break;
            case 17:
                // Item 17 runs with the fast clock. With save bit 0x2 set by item 18, it ends at
                // 10:00 without a job, or one hour before the job's start, and plays sound 0 five
                // times.
                this.flags |= 0x40;
                done = this.runSimpleAction(34, 0);
                if ((this.saveFlags & 2) != 0) {
                    if (this.activeJob == -1) {
                        if (this.hour == 10) {
                            done = true;
                            this.saveFlags &= ~2;
                            this.playSound(0, 5, false);
                        }
                    } else if (this.hour == this.recipeData[this.activeJob][1] - 1) {
                        done = true;
                        this.saveFlags &= ~2;
                        this.playSound(0, 5, false);
                    }
                }
                resetCursor = true;
                break;
            case 18:
                done = this.runSimpleAction(10, 0);
                resetCursor = true;
                if (done) {
                    this.playSound(8, 1, false);
                    this.saveFlags |= 2;
                }
                break;
            case 19:
                done = this.runSimpleAction(31, 1);
                resetCursor = true;
                break;
            case 20:
                done = this.runSimpleAction(10, 0);
                break;
            case 21:
                done = this.runStationAction();
                resetCursor = true;
                break;
            case 22:
                if (done = this.runSimpleAction(17, 0)) {
                    this.flags &= ~0x100000;
                } else if ((this.flags & 0x100000) == 0) {
                    this.flags |= 0x100000;
                }
                resetCursor = true;
                break;
            case 23:
                if (this.subState == 0) {
                    // Subtype 0 of items 23 and 32 flips the sound choice bit; the other subtype
                    // plays the sound that bit picks for as long as the action runs.
                    if (done = this.runSimpleAction(0, 1)) {
                        this.saveFlags ^= 0x400;
                    }
                    break;
                }
                done = this.runSimpleAction(20, 1);
                this.playActionSound(5, 4, (this.saveFlags & 0x400) != 0, done);
                break;
            case 24:
                if (this.subState == 0) {
                    done = this.runSimpleAction(15, 0);
                } else {
                    this.flags |= 0x40;
                    done = this.runSimpleAction(34, 0);
                }
                resetCursor = true;
                break;
            case 25:
                done = this.runSimpleAction(15, 0);
                resetCursor = true;
                break;
            case 26:
                if (this.subState == 0) {
                    if (this.checkStatsOk(true)) {
                        done = this.runSimpleAction(10, 0);
                        break;
                    }
                    done = true;
                    break;
                }
                done = this.runTimedAction(0, 10, 0, 500, 15, 0, 9);
                resetCursor = true;
                break;
            case 27:
                if (this.checkStatsOk(true)) {
                    done = this.runSimpleAction(24, 0);
                } else {
                    done = true;
                }
                // Bit 0x8000000 of achievements records that sound 3 was started for item 27; it
                // is cleared when the action ends.
                if ((this.achievements & 0x8000000L) == 0L) {
                    this.playSound(3, 0, false);
                    this.achievements |= 0x8000000L;
                } else if (done) {
                    this.stopSound(3);
                    this.achievements &= ~0x8000000L;
                }
                resetCursor = true;
                break;
            case 28:
                if (this.checkStatsOk(true)) {
                    done = this.runSimpleAction(28, 1);
                } else {
                    done = true;
                }
                resetCursor = true;
                break;
            case 29:
                done = this.runSimpleAction(10, 1);
                break;
            case 30:
                if (this.checkStatsOk(true)) {
                    done = this.runSimpleAction(15, 0);
                } else {
                    done = true;
                }
                resetCursor = true;
                break;
            case 31:
                done = this.runSimpleAction(20, 0);
                this.playActionSound(13, 14, (this.saveFlags & 0x800) != 0, done);
                break;
            case 32:
                if (this.subState == 0) {
                    done = this.runSimpleAction(20, 0);
                    this.playActionSound(13, 14, (this.saveFlags & 0x800) != 0, done);
                    break;
                }
                if (done = this.runSimpleAction(0, 0)) {
                    this.saveFlags ^= 0x800;
                }
                break;
            case 33:
                done = this.runTimedAction(-2, 10, 1, 500, 6, 1, -1);
                break;
            case 34:
                if (this.subState == 0) {
                    done = this.runSimpleAction(15, 1);
                } else {
                    this.flags |= 0x40;
                    done = this.runSimpleAction(34, 1);
                }
                resetCursor = true;
                break;
            case 35:
                done = this.runSimpleAction(17, 0);
                resetCursor = true;
                break;
            case 36:
                done = this.runCostAction(-10, 10, 1, 500, 11, 0, 3);
                resetCursor = true;
                break;
            default:
                done = true;
                break;
        }
        // On completion the meter, badge and slot 9 are removed, the action state is reset and the
        // sprites are rebuilt; the hint is refreshed either way.
        if (done) {
            this.skillMeter = removeWidget(this.skillMeter);
            this.skillBadge = removeWidget(this.skillBadge);
            this.clearWidget(9);
            this.targetItem = -1;
            this.subState = 0;
            this.subStep = 0;
            this.actionParam = 0;
            this.pendingAction = 0;
            this.flags &= ~0x60;
            this.flags |= 0xc;
            if (resetCursor) {
                this.resetSelection();
            }
            this.updateHint();
        }
    }

    /**
     * Puts the cursor on the first hotspot and the sim at the room's default position and variant.
     */
    private void resetSelection() {
        this.selectedIndex = 0;
        this.roomX = this.roomData[this.roomId][4];
        this.roomY = this.roomData[this.roomId][5];
        this.actionParam = this.roomData[this.roomId][6];
    }

    /**
     * Starts the chosen sound on the first call, with bit 0x2 marking it as started, and stops it
     * when the action reports finished.
     */
    private void playActionSound(int firstSound, int secondSound, boolean useFirst, boolean finished) {
        int sound = firstSound;
        if (!useFirst) {
            sound = secondSound;
        }
        if ((this.flags & 2) == 0) {
            this.playSound(sound, 0, false);
            this.flags |= 2;
            return;
        }
        if (finished) {
            this.stopSound(sound);
            this.flags &= ~2;
        }
    }

    /**
     * Hotspot targets of 1 and up are hidden while their bit in achievements is set. Of the
     * visible ones, item 9 shows only while the warning loop runs, and items 8 and 12 hide while
     * their save bits are set. Targets 0 and below are never hidden.
     */
    private boolean isHidden(int index) {
        boolean hidden = false;
        short type;
        if ((type = this.navLinks[this.roomId][index][0]) > 0 && !(hidden = (this.achievements & 1L << type) != 0L)) {
            if (type == 9) {
                hidden = (this.saveFlags & 0x10) == 0;
            } else if (type == 12) {
                hidden = (this.saveFlags & 8) != 0;
            } else if (type == 8) {
                hidden = (this.saveFlags & 4) != 0;
            }
        }
        return hidden;
    }

    /**
     * Charges cost through adjustMoney with notify (a cost of -5 charges 5 dollars) and plays the
     * start animation for duration real milliseconds. It then moves the sim to spot (if not -1),
     * switches to the end animation and applies effects until done. An unaffordable cost ends it
     * at once.
     */
    private boolean runTimedAction(int cost, int startAnim, int startFrame, int duration, int endAnim, int endFrame, int spot) {
        boolean done = false;
        switch (this.subStep) {
            case 0:
                if (this.adjustMoney(cost, true, true)) {
                    this.pendingAction = startAnim;
                    this.actionParam = startFrame;
                    this.flags |= 8;
                    this.startEffects();
                    this.waitTimer = duration;
                    this.subStep = 2;
                    break;
                }
                done = true;
                break;
            case 1:
                done = this.applyEffects(true, true);
                break;
            case 2:
                this.waitTimer = (int) (this.waitTimer - this.frameDelta);
                if (this.waitTimer < 0) {
                    if (spot != -1) {
                        this.moveSimTo(this.roomId, spot);
                    }
                    this.actionParam = endFrame;
                    this.pendingAction = endAnim;
                    this.flags |= 8;
                    this.subStep = 1;
                }
                break;
            default:
                done = true;
                break;
        }
        return done;
    }

    /**
     * Charges cost, then applies only skill effects until they finish. It then moves the sim,
     * restarts the duration and applies only need effects until they finish too.
     */
    private boolean runCostAction(int cost, int startAnim, int startFrame, int duration, int endAnim, int endFrame, int spot) {
        boolean done = false;
        switch (this.subStep) {
            case 0:
                if (this.adjustMoney(cost, true, true)) {
                    this.pendingAction = startAnim;
                    this.actionParam = startFrame;
                    this.flags |= 8;
                    this.startEffects();
                    this.subStep = 2;
                    break;
                }
                done = true;
                break;
            case 1:
                this.skillMeter = removeWidget(this.skillMeter);
                this.skillBadge = removeWidget(this.skillBadge);
                done = this.applyEffects(false, true);
                break;
            case 2:
                if (this.applyEffects(true, false)) {
                    if (spot != -1) {
                        this.moveSimTo(this.roomId, spot);
                    }
                    this.actionParam = endFrame;
                    this.pendingAction = endAnim;
                    this.flags |= 8;
                    this.subStep = 1;
                    // Restarting costTimer gives the need phase its own full duration.
                    this.costTimer = this.actionEffects[this.itemIndex][this.subState][0];
                }
                break;
            default:
                done = true;
                break;
        }
        return done;
    }

    /**
     * Shows the start animation for 500 ms, then hides the sim (pendingAction 46) while item 21
     * animates and effects apply.
     */
    private boolean runStationAction() {
        boolean done = false;
        switch (this.subStep) {
            case 0:
                this.pendingAction = 10;
                this.actionParam = 1;
                this.flags |= 8;
                this.startEffects();
                this.waitTimer = 500;
                this.subStep = 2;
                break;
            case 1:
                if (done = this.applyEffects(true, true)) {
                    this.flags &= ~0x4000;
                    break;
                }
                if ((this.flags & 0x4000) == 0) {
                    this.flags |= 0x4000;
                }
                break;
            case 2:
                this.waitTimer = (int) (this.waitTimer - this.frameDelta);
                if (this.waitTimer < 0) {
                    this.pendingAction = 46;
                    this.subStep = 1;
                    this.flags |= 8;
                }
                break;
            default:
                done = true;
                this.flags &= ~0x4000;
                break;
        }
        return done;
    }

    /**
     * Starts the animation and effects, then applies effects until applyEffects reports done.
     */
    private boolean runSimpleAction(int anim, int frame) {
        boolean done = false;
        switch (this.subStep) {
            case 0:
                this.actionParam = frame;
                this.startEffects();
                this.pendingAction = anim;
                this.subStep = 1;
                this.flags |= 8;
                break;
            case 1:
                done = this.applyEffects(true, true);
                break;
            default:
                done = true;
                break;
        }
        return done;
    }

    /**
     * Loads the option's duration and walks the sim to the selected hotspot.
     */
    private void startEffects() {
        this.costTimer = this.actionEffects[this.itemIndex][this.subState][0];
        this.moveSimTo(this.roomId, this.selectedIndex);
    }

    /**
     * Loops sound 0 while item 8 or 12 is out of order, using save bit 0x10 to start it once. When
     * both are repaired it stops the sound and resets the fatigue count.
     */
    private void updateWarnings() {
        if ((this.saveFlags & 0x10) == 0) {
            if ((this.saveFlags & 0xc) != 0) {
                this.playSound(0, 0, false);
                this.saveFlags |= 0x10;
                return;
            }
        } else if ((this.saveFlags & 0xc) == 0) {
            this.stopSound(0);
            this.saveFlags &= ~0x10;
            this.fatigueDays = 0;
        }
    }

    /**
     * Sets bit 0x8 so updateSim rebuilds the sprite at the new position.
     */
    private void moveSimTo(int room, int index) {
        this.roomX = this.navLinks[room][index][3];
        this.roomY = this.navLinks[room][index][4];
        this.flags |= 8;
    }
}
