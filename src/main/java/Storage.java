/*
 * Drives every menu screen around the races as one state machine: screenId picks which updateX and
 * drawX run each frame, and setState runs the matching enterX once when the state changes. Most
 * moves go through switchState, or through state 14, whose animated hand-over ends by entering
 * nextStateAfter. Yes/no questions go through state 11, which hands its answer back to the asking
 * state's enter method through confirmWaiting and confirmResult. Race results arrive through
 * reportScore, which updates bestScores, unlockBits and the car slots, and all progress is packed
 * into one 141-byte record in the Dderby record store. The same statics also hold language table
 * loading, the intro animation and the promotion screens configured from the GMG-* application
 * properties.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * All state is static, so every instance shares one menu position. The instance methods enter,
 * update, paint, onPause and onResume only route into static code; paint has to stay an instance
 * method because drawTransition calls it to paint the target state underneath the hand-over.
 */
public final class Storage extends BaseScreen {

    /**
     * Score needed to pass each level, indexed by currentLevel from 0 to slotCount - 1. Levels
     * come in groups of three, so entries 0, 1 and 2 form the first group. The group bonus in
     * recordLevel needs all three best scores of a group to reach these values, and drawRace shows
     * the entry under the cursor as the target.
     */
    private static final int levelTargets[] = new int[] {
        3000, 3000, 10000, 3000, 3000, 10000, 6000, 6000, 18000, 6000,
        6000, 18000, 10000, 10000, 24000, 10000, 10000, 24000
    };
    /**
     * Text indices of the help pages (Main.textStrings[helpTextIds[page]]). helpPageCount is its
     * length, 23 pages.
     */
    public static final int helpTextIds[] = new int[] {
        49, 50, 51, 52, 53, 54, 55, 56, 57, 58,
        59, 60, 61, 62, 63, 64, 65, 66, 67, 68,
        69, 70, 71
    };
    /**
     * Text index of each race group's name, indexed by raceGroup. advanceRace uses its length,
     * six, as the group bound, so it must stay as long as trackRows.
     */
    private static final int modeLabelIds[] = new int[] {
        112, 117, 118, 114, 116, 119
    };
    private static final int trackLabelIds2[] = new int[] {
        121, 122, 123, 124, 125, 126, 127, 128, 129
    };
    /**
     * Text indices of the three slot names inside a group. drawRace shows trackRows[raceGroup][i]
     * for list row i, and enterResults names the newly opened slot with it.
     */
    private static final int trackLabelIds[] = new int[] {
        130, 131, 132
    };
    /**
     * One row of slot labels per race group. Its length sets the number of groups and, times
     * three, slotCount; each row's length sets raceSlotCount. Adding a group here adds three
     * levels that levelTargets, bestScores and the save layout must also cover.
     */
    private static final int trackRows[][] = new int[][] {
        trackLabelIds, trackLabelIds, trackLabelIds, trackLabelIds, trackLabelIds, trackLabelIds
    };
    private static final int trackLabelIds3[] = new int[] {
        133, 134, 135
    };
    /**
     * The four text pieces that drawRace joins with two counts into the progress sentence shown
     * while justEntered is set.
     */
    private static final int statusLabelIds[] = new int[] {
        136, 137, 138, 139
    };
    /**
     * Soft-key label anchor near the right edge. On a 480-wide screen (480 >> 5) * 3 = 45, so
     * rightMargin is 435, and drawLabel pushes the caption right by another 45, to x 480.
     */
    public static final int rightMargin = ScreenMetrics.width() - (ScreenMetrics.width() >> 5) * 3;
    /**
     * Mirror of rightMargin: 45 on a 480-wide screen, which drawLabel shifts left by the same 45,
     * to x 0.
     */
    public static final int leftMargin = (ScreenMetrics.width() >> 5) * 3;
    private static final int titleX = ScreenMetrics.centerX();
    /**
     * Only its length, six, is read here, as the number of group nodes drawRace places on the
     * group map.
     */
    private static final short carIds[] = new short[] {
        353, 359, 360, 354, 361, 379
    };
    /**
     * Starting stat levels of each car, five stats per car on the eight-cell bar scale. enter
     * copies rows 0 to 4 into slotData, a new career from updateModes restores rows 0 and 1, and
     * drawTrackSelect shows these rows when no saved slot data applies.
     */
    private static final byte defaultCarStats[][] = new byte[][] {
        new byte[] {
            1, 2, 1, 2, 1
        }, new byte[] {
            2, 2, 1, 1, 1
        }, new byte[] {
            1, 1, 1, 2, 2
        }, new byte[] {
            2, 2, 1, 3, 2
        }, new byte[] {
            2, 3, 2, 3, 3
        }, new byte[] {
            4, 3, 3, 4, 3
        }
    };
    /**
     * Number of levels: 6 groups times 3 slots gives 18. It sizes bestScores and the save record.
     * Bit slotCount of unlockBits, one past the last level, is set once the final group is
     * completed.
     */
    public static final byte slotCount = (byte)(trackRows.length * 3);

    /**
     * Current state id, 0 to 20, read by update and paint. setState changes it; drawTransition and
     * drawConfirm also write it while painting.
     */
    public static byte screenId;
    /**
     * Re-entry guard for setState. While an enter method runs, nested setState calls return at
     * once unless that enter method clears the flag first, as enterMenu, enterModes and
     * enterSettings do before jumping on. The flag is cleared only when the enter method returns
     * normally.
     */
    private static boolean transitioning;
    /**
     * Input gate: a handler acts only once the clock has passed this value. Most handlers set it
     * to now plus 0, so the next update can take input again; updateFirstOptions waits 200 ms
     * instead.
     */
    public static long nextTickMillis;
    /**
     * Set by quitGame. drawMenu then draws nothing, and updateLoading quits instead of moving on
     * to the first options screen.
     */
    private static boolean quitRequested = false;
    /**
     * Chosen by the first two menu rows. True is the saved career. False is a session in which
     * saveGame, recordLevel and reportScore do nothing, and car, level and map locks are not
     * applied.
     */
    public static boolean PURCHASED = true;
    /**
     * Holds selectedSlot while a PURCHASED-false session runs, so menu row 0 can put the saved car
     * back afterwards; -1 means nothing is held.
     */
    private static byte pendingCode = -1;
    /**
     * enter does the one-time setup only while this is false.
     */
    private static boolean initialized = false;
    /**
     * True once a record has been loaded or written; checkSaveExists clears it when the store has
     * gone.
     */
    private static boolean hasSavedGame = false;
    /**
     * News flags set by recordLevel and unlockLevel after a passing race and cleared by
     * updateResults. Any one of the four makes updateNotice open the results state instead of
     * going straight back to the pickers.
     */
    private static boolean hasNextOffer = false;
    private static boolean hasBundleOffer = false;
    private static boolean hasUnlockOffer = false;
    private static boolean hasAwardOffer = false;
    /**
     * Sent to gameplay as one byte of racePayload.
     */
    private static byte lastMenuIndex = 0;
    public static boolean soundEnabled = false;
    /**
     * Sent to gameplay as the last byte of racePayload.
     */
    private static boolean extraFlag = false;
    /**
     * Set by requestMenuReturn and cleared by reportScore. When set, the next enter goes straight
     * to the main menu instead of the notice and results path.
     */
    public static boolean exitPending = false;
    /**
     * Read from the CHEAT application property. It bypasses car, level and map locks, and gives
     * the garage at least 20 funds to spend.
     */
    public static boolean cheatMode = false;
    /**
     * State left by the last setState, except that 14 and 15 are never recorded, so it never
     * points at a passing state. updateTrackSelect returns to it on back.
     */
    public static byte previousScreen = 0;

    /**
     * Milliseconds for intro phases 1 and 2. Phase 0 does not count down; it ends when the intro
     * sequence reaches step 7.
     */
    private static final int introDurations[] = new int[] {
        300, 300, 300
    };
    private static final int introColors[] = new int[] {
        0, 0, 16777215
    };
    /**
     * Per intro phase position; drawLoading reads entries 0 and 1 as the x and y of that phase's
     * image.
     */
    private static final int introPalettes[][] = new int[][] {
        ScreenMetrics.center(), ScreenMetrics.center(), ScreenMetrics.center()
    };
    /**
     * Image frame ids per intro phase. Entry 0 is also the splash picture whose height sets
     * bufferHeight.
     */
    private static final int introTextIds[] = new int[] {
        154, 155, 364
    };

    /**
     * Intro clock, advanced 50 ms per updateLoading call rather than read from real time. The
     * intro's timings therefore count updates: the 1000 ms fade of step 1 takes 20 updates.
     */
    public static long clockMillis = 0L;
    /**
     * Splash picture; it is dropped at intro step 6.
     */
    static Image splashImage;
    /**
     * Top-left corner of the splash, centred by stageIntro. The overlay, rings and glow are all
     * placed relative to this corner.
     */
    public static int splashX;
    public static int splashY;
    /**
     * Overlay rows, taken from the splash image height. With bufferWidth it sizes overlayPixels,
     * so stageIntro must set it before intro step 0 allocates the overlay.
     */
    public static int bufferHeight;
    public static int bufferWidth = 126;
    /**
     * Centre of the rings and glow, measured from the splash corner.
     */
    public static int ringOffsetX = 65;
    public static int ringOffsetY = 34;
    /**
     * RGB of the fade overlay; each fade step replaces its alpha byte with the current fade level.
     */
    public static int overlayColor = 0;
    /**
     * Current diameters of the outer ring of each of the two pulses; innerRingSizes holds the
     * inner rings, where 0 means that ring is not drawn yet.
     */
    private static int ringSizes[] = new int[2];
    private static int innerRingSizes[] = new int[2];
    /**
     * Two 70 by 70 ARGB pixel buffers, one per pulse, filled by buildGlow and drawn with drawRGB.
     */
    static int glowBuffers[][] = new int[2][];
    static int overlayPixels[];
    /**
     * Base ARGB colour that drawRings darkens as the rings grow; glowColor is brightened by
     * buildGlow instead.
     */
    public static int ringColor = -6951677;
    public static int glowColor = -16711936;
    /**
     * clockMillis when the current introStep began; every step's timing is measured from it.
     */
    public static long introStepStart;
    /**
     * Intro step run by updateIntro and drawIntro; reaching 7 ends phase 0.
     */
    public static int introStep = 0;
    /**
     * Cleared at the start of drawIntro and set at its end. updateIntro tests it, so no step
     * advances before a frame has been painted.
     */
    static boolean introPainted = false;
    /**
     * 0 runs the animated intro, 1 and 2 show timed images, and 3 leaves the loading state.
     */
    private static int introPhase;
    /**
     * Milliseconds left in phase 1 or 2; -1 ends phase 0.
     */
    private static int introTimer;
    static Anim splashAnim;

    /**
     * Main menu layout: icon row y, then below the caption y, icon spacing, first icon x and the
     * arrow centre x.
     */
    private static final int menuTop = ScreenMetrics.centerY() + (ScreenMetrics.centerY() >> 1);
    private static final int menuFooterY = ScreenMetrics.height() - 100;
    private static final int menuRowGap = ScreenMetrics.width() / 12;
    private static final int menuColumnX = menuRowGap * 3;
    private static final int menuCenterX = ScreenMetrics.width() / 2;
    private static boolean menuLoaded = false;

    /**
     * Main menu rows. With gmgMode 0 row 4 is hidden and only six positions can be reached.
     */
    public static int selectCount = 7;
    static int menuSelection = 0;
    /**
     * Text index of each menu row's caption, indexed by the row id after the row-4 skip.
     */
    public static final int menuModeIndices[] = new int[] {
        0, 1, 2, 3, 4, 5, 6
    };

    /**
     * Row height of the modes screen; menuStartY places its first row one row above the middle.
     */
    private static final byte rowHeight = (byte)((ScreenMetrics.width() >> 3) - (ScreenMetrics.width() >> 5));
    private static final int menuStartY = (ScreenMetrics.height() >> 1) - rowHeight;
    private static final int menuGap = (ScreenMetrics.width() >> 4) + (ScreenMetrics.width() >> 6);
    /**
     * Modes screen cursor: 0 starts or continues a career, 1 asks to delete the save.
     */
    private static byte modeIndex = 0;
    /**
     * True when checkSaveExists found the Dderby store. It can be true while hasSavedGame is still
     * false.
     */
    private static boolean hasSaveFile = false;
    /**
     * Share of levels reached, computed by enterStats.
     */
    private static byte percentDone = 0;
    /**
     * Next time updateModes polls for a save store while no game is loaded.
     */
    private static long hintUntilMillis = 0L;
    private static final int gridCenterX = ScreenMetrics.width() >> 1;
    /**
     * Spacing of the eight cells of a stat bar, about 7/8 of centerX / 8.
     */
    private static final byte cellWidth = (byte)((ScreenMetrics.centerX() >> 3) * 7 / 8);
    private static final int carX = ScreenMetrics.centerX();
    private static final int dialogY = (ScreenMetrics.height() >> 2) + (ScreenMetrics.height() >> 4) + 2;
    private static final int carY = (ScreenMetrics.height() >> 2) + (ScreenMetrics.height() >> 7);

    /**
     * Car picker slide: prevSlot is the car sliding out of view.
     */
    private static byte prevSlot = 0;
    private static byte selectedCar = 0;
    private static int slideOffset = 0;
    private static long slideNextMillis = 0L;
    private static boolean sliding = false;
    private static boolean slideLeft = false;
    /**
     * Set by recordLevel when a car slot is added. The car picker then starts on the newest car
     * and ignores left, right and back until it is confirmed.
     */
    private static boolean newCarUnlocked = false;

    /**
     * Race picker layout: header band y, footer y, list top, status row and a small row offset.
     */
    private static final int menuHeaderY = ScreenMetrics.height() >> 2;
    private static final int raceFooterY = (ScreenMetrics.height() - (ScreenMetrics.height() >> 1)) + 27;
    private static final int raceListY = (ScreenMetrics.height() >> 2) + (ScreenMetrics.height() >> 5) + (ScreenMetrics.height() >> 6);
    private static final int raceStatusY = raceFooterY + (ScreenMetrics.height() >> 4);
    private static final int rowOffset = ScreenMetrics.width() >> 5;
    private static long gridNextMillis = 0L;
    /**
     * Race picker cursor: group index into trackRows. The level number is raceGroup * 3 +
     * raceSlot.
     */
    private static byte raceGroup = 0;
    private static byte raceSlot = 0;
    private static byte raceSlotCount = 0;
    /**
     * Group change scroll position, advanced by updateRace.
     */
    private static int scrollX = 0;
    private static boolean scrolling = false;
    /**
     * True while the slot list of one group is open instead of the group map.
     */
    private static boolean inSlotSelect = false;
    private static long inputBlockUntil = 0L;
    /**
     * Set when a playable slot is chosen; the next updateRace starts the race.
     */
    private static boolean confirmPending = false;
    /**
     * Shows the progress page first in PURCHASED play; the first fire press only dismisses it.
     */
    private static boolean justEntered = false;
    /**
     * Set by enterNotice so the race picker reopened after a race skips the progress page.
     */
    private static boolean skipNext = false;
    /**
     * Level that drawRace highlights in the slot list while hasPendingGift is set.
     */
    private static byte lastSlot = 0;
    /**
     * Left edge of the scrolling slot description; reset to the screen width on every slot change.
     */
    private static int textX = ScreenMetrics.width();
    /**
     * x, y pairs of each group node on the group map, in units of a 176-wide layout scaled by
     * width / 176; group i uses entries 2i and 2i + 1.
     */
    public static final int labelOffsets[] = new int[] {
        98, 60, 151, 71, 68, 66, 100, 41, 54, 26,
        58, 58
    };

    /**
     * Row spacing of the stat bars in the car picker and garage.
     */
    private static final int rowStep = ScreenMetrics.height() >> 4;
    /**
     * Working copy of the car's stats while shopping. currentSlot keeps the committed values,
     * which left presses cannot go below.
     */
    private static byte garageSlots[] = new byte[defaultCarStats[0].length];
    private static byte garageCursor = 0;
    /**
     * Pixels per fund in the funds bar: the bar image width divided by 21, so the 20-fund maximum
     * nearly fills it.
     */
    private static byte garageBarUnit = 0;
    /**
     * Funds left during shopping; written back to funds only on confirm.
     */
    private static byte garageFunds = 0;
    /**
     * Set by soft-left; the next updateGarage commits and leaves.
     */
    private static boolean garageConfirm = false;

    /**
     * Options layout: text row step and the top of the option block.
     */
    private static final int textRowStep = ScreenMetrics.height() >> 4;
    private static final int settingsTop = ((ScreenMetrics.height() >> 2) + (ScreenMetrics.height() >> 3)) - (2 * textRowStep >> 1);
    /**
     * Options cursor: 0 is sound, 1 is language.
     */
    private static byte settingsCursor = 0;
    /**
     * Language files, indexed by langIndex. The order must match langCodes and text indices 100 to
     * 104, which the options screens show as language names.
     */
    public static String langFiles[] = new String[] {
        "langen.dat", "langfr.dat", "langit.dat", "langde.dat", "langes.dat"
    };
    private static final int rowStepSmall = (ScreenMetrics.width() >> 3) - (ScreenMetrics.width() >> 5);
    private static final int settingsRowY = (ScreenMetrics.height() >> 1) - (rowStepSmall << 1) - (rowStepSmall >> 1);

    /**
     * Edit buffer for the six-character name. On confirm, playerNameChars is pointed at this same
     * array, so both names share it afterwards.
     */
    private static char playerName[] = new char[] {
        'P', 'L', 'A', 'Y', 'E', 'R'
    };
    /**
     * Name editing: character under the cursor; editingName switches the settings screen into the
     * editor.
     */
    private static byte nameCursor = 0;
    private static boolean editingName = false;
    /**
     * Settings cursor, 0 to 4 in career play, 0 to 1 otherwise.
     */
    private static byte optionIndex = 0;

    // unlock bits, 4 bytes, name, best times, slot data, money, car, unlock flags, language
    private static final int saveSize = 24 + slotCount * 4 + 25 + 19 + 1;
    /**
     * Last store opened by saveRecord or loadRecord, kept after closing. deleteRecord only deletes
     * while it is non-null.
     */
    private static RecordStore recordStore = null;
    /**
     * Bytes of the last save, sized by saveSize.
     */
    private static byte saveBuffer[];
    /**
     * Upgrade money, 0 to 20: each completed group adds 10, capped at 20, and the garage spends
     * it.
     */
    private static byte funds = 0;
    /**
     * Car whose stats are in currentSlot; car c lives at slotData[c * 5].
     */
    private static byte selectedSlot = 0;
    /**
     * Stats of the car in play, copied from slotData when a car is chosen or a save is loaded.
     */
    public static byte currentSlot[] = new byte[defaultCarStats[0].length];
    /**
     * Stats of up to five cars, five bytes each; car c occupies bytes c * 5 to c * 5 + 4.
     */
    private static byte slotData[] = new byte[25];
    /**
     * Level last chosen in the race picker, 0 to 17; recordLevel scores it.
     */
    public static byte currentLevel = 0;
    /**
     * Score reported for the last race.
     */
    private static int lastScore = 0;
    /**
     * Saved name; null after resetGame until settings or a new career set it.
     */
    private static char playerNameChars[] = new char[6];
    /**
     * Bit n set means level n is open; a new career has level 0 only.
     */
    private static long unlockBits = 1L;
    /**
     * Cars the player can pick. It starts at 2 and reaches 5 after the three car unlocks, which
     * fills the 25 bytes of slotData.
     */
    private static byte unlockCount = 2;
    /**
     * Best passing score per level.
     */
    private static int bestScores[] = new int[slotCount];
    /**
     * Entries 0 to 2 are the slideshow links and entry 3 the single link; each gets a scheme
     * prefix when it lacks one.
     */
    private static String urlList[];
    /**
     * Read by readAppProperties: 0 Off, 1 On, 2 Slideshow.
     */
    private static int gmgMode;
    /**
     * 0 for WAP, 1 for Static.
     */
    private static int gmgType;
    /**
     * 1 for Open, 0 for Close; with 0, following a link quits the game.
     */
    private static int gmgAppState;
    /**
     * 0 Boot, 1 Menu, 2 Exit.
     */
    private static int gmgLocation;
    private static final String langCodes[] = new String[] {
        "en", "fr", "it", "de", "es"
    };
    private static String langStrings[] = new String[5];
    /**
     * Current slideshow page; awardMax is its highest index.
     */
    private static int awardIndex;
    private static int awardMax;
    /**
     * True when the jar holds a certain image resource; drawAward only then shows the static
     * image.
     */
    private static boolean awardAssetsLoaded = false;
    /**
     * Set once the promotion images are loaded; updateAward clears it when leaving for the menu.
     */
    private static boolean awardImagesLoaded = false;
    public static final byte helpPageCount = (byte)helpTextIds.length;
    /**
     * Line spacing of the help text.
     */
    public static final int helpLineSpacing = (ScreenMetrics.height() >> 4) - (ScreenMetrics.height() >> 6);
    public static byte helpPage = 0;
    private static final int titleRowY = (ScreenMetrics.height() >> 2) + (ScreenMetrics.height() >> 5);
    private static final int titleCenterX = ScreenMetrics.centerX();
    private static final int titleRowGap = ScreenMetrics.height() >> 4;
    /**
     * First options cursor: 0 language, 1 sound.
     */
    private static byte menuTab = 0;
    /**
     * -1 until stageIntro or loadGame sets it; stageIntro falls back to 0.
     */
    private static byte langIndex = -1;
    /**
     * Confirm row: 0 shows text 207, 1 text 206.
     */
    private static byte confirmIndex = 0;
    /**
     * Answer of the last question: true for row 1.
     */
    private static boolean confirmResult = false;
    /**
     * True while an answer waits to be read by the return state's enter method.
     */
    private static boolean confirmWaiting = false;
    /**
     * State entered with the answer.
     */
    private static byte confirmReturnState = -1;
    /**
     * Question text. It is compared by reference with Main.textStrings[74].
     */
    private static String confirmText = "";
    /**
     * Copies of the 9-pixel spark image needed to cover the width, plus one. The strip loops start
     * at -1 to cover the gap the sparkFrame shift leaves on the left.
     */
    private static final byte visibleSparks = (byte)((ScreenMetrics.width() / 9) + 1);
    private static final int rippleY = ScreenMetrics.centerY();
    /**
     * Total width of one spark strip, used to start the opening strips fully off screen.
     */
    private static final int rippleSpan = visibleSparks * 9;
    /**
     * True while state 14 runs. Draw methods skip their content and several update methods ignore
     * input.
     */
    private static boolean busy = false;
    /**
     * Hand-over phase: false while strips meet from the sides, true while the black band opens
     * from the middle.
     */
    private static boolean transitionClosing = false;
    private static long sparkNextMillis = 0L;
    private static byte sparkFrame = 0;
    private static int transitionOffset = 0;
    private static long transitionNextMillis = 0L;
    /**
     * Target of state 14. It must not be 14 itself, since drawTransition paints the target through
     * paint.
     */
    public static byte nextStateAfter = -1;

    /**
     * Set only while switchState runs setState.
     */
    private static boolean inputLocked = false;
    /**
     * Countdown state of state 15: whether it has run out, the value left and the state to enter
     * afterwards.
     */
    private static boolean timerDone = false;
    private static int timerValue = 0;
    private static byte timerReturnState = -1;
    /**
     * Text lines scrolled by drawNotice.
     */
    private static String creditLines[];
    private static int creditScroll = 0;
    /**
     * Lines drawResults shows, built by enterResults.
     */
    private static String dialogLines[] = null;
    /**
     * Scroll of the long text in state 12, in pixels; listMaxScroll is the value drawWrapped
     * returned on the last paint.
     */
    private static int listScroll = 0;
    private static long listNextMillis = 0L;
    private static int listMaxScroll = 0;
    private static final int pathPoints[][] = new int[][] {
        {0, 255}, {119, 255}, {143, 229}, {143, 160}, {92, 160}, {92, 92}, {119, 60}, {237, 60}
    };
    /**
     * Stats screen layout: first row y, row step, label right edge and value left edge.
     */
    private static final int detailLabelY = ScreenMetrics.height() >> 2;
    private static final int detailRowStep = (ScreenMetrics.height() - (ScreenMetrics.height() >> 2)) / 8;
    private static final int detailLabelX = ScreenMetrics.width() >> 1;
    private static final int detailValueX = (ScreenMetrics.width() >> 1) + (ScreenMetrics.width() >> 5);
    /**
     * Values computed by enterStats for the stats screen.
     */
    private static int detailCar = 0;
    private static int detailTotal = 0;
    /**
     * First carStats row of each map model: model m owns rows gearLimits[m] to gearLimits[m] +
     * trackSlotCounts[m].length - 1. Each entry is the sum of the row lengths before it (0, 3, 6,
     * 8, 10, 12, 13), and text 153 + gearLimits[m] + i names variant i.
     */
    public static final byte gearLimits[] = new byte[] {
        0, 3, 6, 8, 10, 12, 13
    };
    /**
     * Three bar values per map variant, one row per model and variant in gearLimits order, drawn
     * against the eight-cell scale.
     */
    public static final byte carStats[][] = new byte[][] {
        {
            1, 3, 1
        }, {
            2, 4, 1
        }, {
            3, 5, 1
        }, {
            2, 4, 4
        }, {
            4, 5, 3
        }, {
            8, 6, 6
        }, {
            2, 1, 2
        }, {
            4, 1, 2
        }, {
            3, 2, 3
        }, {
            6, 2, 4
        }, {
            5, 3, 5
        }, {
            7, 3, 4
        }, {
            7, 7, 7
        }, {
            8, 8, 8
        }
    };
    /**
     * One row per map model. Here only each row's length is read, as the number of variants, and
     * it must equal the matching trackPrices row.
     */
    public static final byte trackSlotCounts[][] = new byte[][] {
        {
            1, 1, 1
        }, {
            5, 4, 7
        }, {
            1, 1
        }, {
            3, 5
        }, {
            6, 5
        }, {
            8
        }, {
            15
        }
    };
    /**
     * Price of each variant, in the same shape as trackSlotCounts, paid from
     * GameplayScreen.bonusPoints.
     */
    public static final short trackPrices[][] = new short[][] {
        {
            3500, 4500, 5500
        }, {
            7000, 9500, 13000
        }, {
            2500, 5500
        }, {
            1000, 8500
        }, {
            3500, 6500
        }, {
            12500
        }, {
            15000
        }
    };

    /**
     * Equipped map item, stored in the record. It only changes in PURCHASED play without
     * cheatMode.
     */
    public static int trackRow = 0;
    public static int trackCol = 0;
    /**
     * Item marked as chosen during this map visit, starting from trackRow and trackCol.
     */
    public static int savedTrackRow = 0;
    public static int savedTrackCol = 0;
    /**
     * Bit v of entry m set means map variant v of model m has been bought; model 0 variant 0 is
     * always free.
     */
    public static byte unlockFlags[] = new byte[7];

    /**
     * Menu sprites loaded by loadMenuAssets.
     */
    static Anim menuIconsSprite;
    static Anim carSelectSprite;
    public static Anim arrowSprite;
    static Anim menuIconSprite;
    static Anim selectTrackSprite;
    static Anim menuLogoSprite;
    static Anim menuBannerSprite;
    static Anim envSprite;

    /**
     * Map carousel: highlight column -1, 0 or 1 around the centre.
     */
    static int selectedCol = 0;
    /**
     * Pixel offset still to slide; slideDirection is the model of the first carousel icon drawn.
     */
    static int mapScroll = 0;
    static int slideDirection = 0;
    /**
     * Map cursor: model 0 to 6, and trackIndex the variant within it.
     */
    static int carIndex;
    static int trackIndex;
    /**
     * Width of one carousel icon, from menuIconsSprite frame 1.
     */
    static int carSlotWidth;
    /**
     * Bottom message of the map and the time it disappears.
     */
    static long notifyUntil = 0L;
    static String notifyText = "";

    /**
     * Highlights set by recordLevel: pending level in the slot list, next group on the group map,
     * new car in the picker, garage row in settings.
     */
    private static boolean hasPendingGift = false;
    private static boolean hintShown = false;
    private static boolean highlightNewCar = false;
    private static boolean showBonus = false;
    /**
     * Alpha of the pulsing highlight; pulseFade swings it between 32 and 200.
     */
    private static int fadeAlpha = 128;
    private static boolean fadeRising = false;

    /**
     * Drops the menu sprite references. arrowSprite and splashAnim are kept, and loadMenuAssets
     * reloads the others only after menuLoaded is cleared.
     */
    static void releaseSprites() {
        menuLogoSprite = null;
        menuBannerSprite = null;
        envSprite = null;
        menuIconsSprite = null;
        menuIconSprite = null;
        carSelectSprite = null;
        selectTrackSprite = null;
    }

    /**
     * Called when this screen becomes current; resets GameEngine and all keys first. The first
     * call initialises and starts the intro. After requestMenuReturn the main menu opens.
     * Otherwise the notice state (13) runs after the hand-over; reportScore clears exitPending so
     * a scored race takes this path.
     */
    public final void enter() {
        GameEngine.reset();
        BaseScreen.clearKeys(KEY_ALL);
        BaseScreen.setKeyRepeat(100);
        menuLoaded = false;
        if (exitPending) {
            loadMenuAssets();
            switchState((byte) 1);
            SoundManager.getInstance().play(1);
            return;
        }
        // One-time setup: zero best scores, read properties, put placeholders in langStrings, and
        // give cars 0 to 4 their default stats.
        if (!initialized) {
            for (int i = 0; i < slotCount; i++)
                bestScores[i] = 0;
            String cheat = Main.instance.getAppProperty("CHEAT");
            // Case-insensitive match of the CHEAT property against ON.
            cheatMode = cheat != null && cheat.toUpperCase().compareTo("ON") == 0;
            readAppProperties();
            resetLangStrings();
            // Cars 0 to 4 start with their default stats, five bytes per car, 25 bytes in all. Row
            // 5 of defaultCarStats is not copied here.
            System.arraycopy(defaultCarStats[0], 0, slotData, 0, 5);
            System.arraycopy(defaultCarStats[1], 0, slotData, 5, 5);
            System.arraycopy(defaultCarStats[2], 0, slotData, 10, 5);
            System.arraycopy(defaultCarStats[3], 0, slotData, 15, 5);
            System.arraycopy(defaultCarStats[4], 0, slotData, 20, 5);
            setState((byte) 0);
            initialized = true;
            return;
        }
        // The notice state saves and decides between the results screen and the pickers.
        transitionTo((byte) 13);
    }

    /**
     * The state ids used here, in paint and in setState must stay aligned.
     */
    public final BaseScreen update() {
        // Stays on this screen unless the state's update returns another, such as gameScreen when
        // a race starts.
        BaseScreen next = this;
        switch (screenId) {
        case 0:
            next = updateLoading();
            break;
        case 1:
            next = updateMenu();
            break;
        case 2:
            next = updateModes();
            break;
        case 3:
            next = updateTrackSelect();
            break;
        case 4:
            next = updateRace();
            break;
        case 5:
            next = updateGarage();
            break;
        case 6:
            next = updateOptions();
            break;
        case 7:
            next = updateHelp();
            break;
        case 8:
            next = updateAward();
            break;
        case 9:
            next = updateLink();
            break;
        case 10:
            next = updateFirstOptions();
            break;
        case 11:
            next = updateConfirm();
            break;
        case 12:
            next = updateScroll();
            break;
        case 13:
            next = updateNotice();
            break;
        case 14:
            next = updateTransition();
            break;
        case 15:
            next = updateTimer();
            break;
        case 16:
            next = updateGameLoad();
            break;
        case 17:
            next = updateSettings();
            break;
        case 18:
            next = updateResults();
            break;
        case 19:
            next = updateStats();
            break;
        case 20:
            next = updateMap();
            break;
        default:
            break;
        }
        // Once per update, after the state handler: the highlight pulse steps and every key flag
        // is cleared, so a press is seen by one update only.
        pulseFade();
        resetInput();
        return next;
    }

    /**
     * Clears the key state kept in Effects and in BaseScreen.
     */
    public static void resetInput() {
        for (int i = 0; i < Effects.keysDown.length; i++)
            Effects.keysDown[i] = false;
        Effects.clearKeys();
        BaseScreen.clearKeys(KEY_ALL);
    }

    /**
     * Each state's draw method. State 16 draws nothing because its update hands over to gameplay
     * at once.
     */
    public final void paint(Graphics g) {
        switch (screenId) {
        case 0:
            drawLoading(g);
            return;
        case 1:
            drawMenu(g);
            return;
        case 2:
            drawModes(g);
            return;
        case 3:
            drawTrackSelect(g);
            return;
        case 4:
            drawRace(g);
            return;
        case 5:
            drawGarage(g);
            return;
        case 6:
            drawOptions(g);
            return;
        case 7:
            drawHelp(g);
            return;
        case 8:
            drawAward(g);
            return;
        case 9:
            drawLink(g);
            return;
        case 10:
            drawFirstOptions(g);
            return;
        case 11:
            drawConfirm(g);
            return;
        case 12:
            drawScroll(g);
            return;
        case 13:
            drawNotice(g);
            return;
        case 14:
            drawTransition(g);
            return;
        case 15:
            drawBlankScreen(g);
            return;
        case 16:
            return;
        case 17:
            drawSettings(g);
            return;
        case 18:
            drawResults(g);
            return;
        case 19:
            drawStats(g);
            return;
        case 20:
            drawMap(g);
            break;
        default:
            break;
        }
    }

    private static void setState(byte state) {
        // Menu music track 1 is started when sound is on and another track plays.
        if (soundEnabled && SoundManager.currentTrack != 1)
            SoundManager.getInstance().play(1);
        // Ignores nested calls while an enter method runs.
        if (transitioning)
            return;
        // Each enter method adds its own set, so the previous state's set is dropped first.
        Effects.clearSprites();
        transitioning = true;
        // Records where the player came from, leaving out the passing states 14 and 15.
        if (screenId != 15 && screenId != 14)
            previousScreen = screenId;
        screenId = state;
        try {
            switch (state) {
            case 0:
                stageIntro();
                break;
            case 1:
                enterMenu();
                break;
            case 2:
                enterModes();
                break;
            case 3:
                enterTrackSelect();
                break;
            case 4:
                enterRace();
                break;
            case 5:
                enterGarage();
                break;
            case 6:
                enterOptions();
                break;
            case 7:
                enterHelp();
                break;
            case 8:
                enterAward();
                break;
            case 9:
                enterLink();
                break;
            case 10:
                enterFirstOptions();
                break;
            case 11:
                enterConfirm();
                break;
            case 12:
                enterScroll();
                break;
            case 13:
                enterNotice();
                break;
            case 14:
                enterTransition();
                break;
            case 15:
                enterWaiting();
                break;
            case 16:
                enterGameLoad();
                break;
            case 17:
                enterSettings();
                break;
            case 18:
                enterResults();
                break;
            case 19:
                enterStats();
                break;
            case 20:
                enterMap();
                break;
            default:
                break;
            }
            // Reached only when the enter method returns normally; after an exception the guard
            // stays set.
            transitioning = false;
        } catch (Exception exception) {
        }
    }

    /**
     * Black screen with a row of dots that grows each call. loadingDots cycles 0 to 19, so the row
     * has 1 to 39 dots; a count of 3 gives 7 dots.
     */
    public static void drawLoadingScreen(Graphics g) {
        int w = ScreenMetrics.width();
        int h = ScreenMetrics.height();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(16777215);
        String dots = ".";
        for (int i = 0; i < Draw.loadingDots; i++)
            dots = dots + "..";
        g.drawString(dots, ScreenMetrics.centerX(), ScreenMetrics.height() - (ScreenMetrics.height() >> 2), 17);
        // Main.textStrings is null until a language file has loaded, and after a failed load.
        if (Main.textStrings != null) {
            try {
                Draw.drawString(g, 2, Main.textStrings[72], ScreenMetrics.centerX(), ScreenMetrics.height() - (ScreenMetrics.height() >> 2) - 3, 33);
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
        Draw.loadingDots++;
        Draw.loadingDots %= 20;
    }

    public final void onPause() {}

    /**
     * Restarts menu music unless images are still loading.
     */
    public final void onResume() {
        if (!Draw.isLoading())
            SoundManager.getInstance().play(1);
    }

    public static void requestMenuReturn() {
        exitPending = true;
    }

    /**
     * Entry point for a finished race. It is ignored outside PURCHASED play; otherwise it clears
     * exitPending, so enter takes the notice path, and scores currentLevel.
     */
    public static void reportScore(int score) {
        if (!PURCHASED)
            return;
        exitPending = false;
        lastScore = score;
        recordLevel();
    }

    /**
     * Packs the selected car's five stats, then six single bytes: currentLevel, funds,
     * selectedSlot, lastMenuIndex, the sound flag and extraFlag. With five stats the payload is 11
     * bytes, and selectedSlot sits at length - 4.
     */
    public static byte[] racePayload() {
        byte data[] = new byte[currentSlot.length + 6];
        System.arraycopy(currentSlot, 0, data, 0, currentSlot.length);
        data[data.length - 6] = currentLevel;
        data[data.length - 5] = funds;
        data[data.length - 4] = selectedSlot;
        data[data.length - 3] = lastMenuIndex;
        data[data.length - 2] = (byte)(soundEnabled ? 1 : 0);
        data[data.length - 1] = (byte)(extraFlag ? 1 : 0);
        return data;
    }

    /**
     * Target of the level being played.
     */
    public static int currentTarget() {
        return levelTargets[currentLevel];
    }

    /**
     * Marks the quit before asking Main to quit, so drawMenu stops drawing.
     */
    private static void quitGame() {
        quitRequested = true;
        Main.instance.quit();
    }

    /**
     * Draws one pulse's outer ring, and its inner ring once it has a size, centred at x, y. The
     * colour darkens with time: at 200 ms with shade 0 each channel loses 320 * 200 / 400 + 10 =
     * 170. The inner ring uses its own curve, starting 150 ms later.
     */
    private static void drawRings(Graphics g, int index, long now, int shade, long start, int x, int y) {
        int brightness = (int)(320L * (now - start) / 400L) + 10 + shade;
        g.setColor(shiftColor(ringColor, -brightness));
        for (int i = 0; i < 1; i++)
            g.drawArc(x - (ringSizes[index] >> 1) - (1 - i), y - (ringSizes[index] >> 1) - (1 - i),
                    ringSizes[index] + (1 - i << 1), ringSizes[index] + (1 - i << 1), 0, 360);
        if (innerRingSizes[index] > 0) {
            int innerBrightness = (int)(350L * (now - start - 150L) / 200L) + 50 + shade;
            g.setColor(shiftColor(ringColor, -innerBrightness));
            for (int i = 0; i < 1; i++)
                g.drawArc(x - (innerRingSizes[index] >> 1) - (1 - i), y - (innerRingSizes[index] >> 1) - (1 - i),
                        innerRingSizes[index] + (1 - i << 1), innerRingSizes[index] + (1 - i << 1), 0, 360);
        }
    }

    /**
     * Paints a growing disc into glowBuffers[index]. After t ms the radius is 35 * t / 150,
     * reaching the 35-pixel half-width at 150 ms, and the colour is glowColor brightened by t,
     * capped at 255.
     */
    private static void buildGlow(int index, long now) {
        int alpha = (int)(150L * (now - introStepStart) / 150L);
        int radius = (int)(35L * (now - introStepStart) / 150L);
        if (alpha > 255)
            alpha = 255;
        int color = shiftColor(glowColor, alpha);
        // Pixel alpha averages the centre-to-edge falloff with 200 - t, so the disc fades as it
        // grows. At t = 75 ms the radius is 17 and the centre pixel gets (255 + 125) / 2 = 190.
        int fade = 200 - alpha;
        for (int row = 0; row < 70; row++) {
            for (int col = 0; col < 70; col++) {
                int dist = (col - 35) * (col - 35) + (row - 35) * (row - 35);
                // Pixels outside the radius keep what an earlier call wrote.
                if (dist < radius * radius) {
                    int intensity = 255 - 255 * dist / (radius * radius);
                    int pixelAlpha = (intensity + fade) / 2;
                    if (pixelAlpha > 255)
                        pixelAlpha = 255;
                    glowBuffers[index][row * 70 + col] = pixelAlpha << 24 | color & 0xffffff;
                }
            }
        }
    }

    /**
     * 4900 = 70 * 70 pixels per buffer.
     */
    private static void allocGlow() {
        glowBuffers[0] = new int[4900];
        glowBuffers[1] = new int[4900];
    }

    /**
     * Needs bufferHeight from stageIntro; the overlay starts filled with overlayColor as given.
     */
    private static void allocOverlay() {
        overlayPixels = new int[bufferHeight * bufferWidth];
        fillOverlay(overlayColor);
    }

    /**
     * Fills row 0, then copies it into each later row with arraycopy instead of writing every
     * pixel.
     */
    private static void fillOverlay(int color) {
        for (int i = 0; i < bufferWidth; i++)
            overlayPixels[i] = color;
        for (int row = 1; row < bufferHeight; row++)
            System.arraycopy(overlayPixels, 0, overlayPixels, row * bufferWidth, bufferWidth);
    }

    // adds delta to each colour channel, clamped to 0..255
    private static int shiftColor(int color, int delta) {
        // Alpha is kept. Example: red 0x10, green 0x20, blue 0x30 with delta -0x18 give 0, 0x08
        // and 0x18.
        int blue = (0xff & color) + delta;
        int green = ((0xff00 & color) >> 8) + delta;
        int red = ((0xff0000 & color) >> 16) + delta;
        // The alpha byte is shifted with its sign and masked back to 0 to 255 when the result is
        // assembled.
        int alpha = (~0xffffff & color) >> 24;
        if (blue > 255)
            blue = 255;
        if (blue < 0)
            blue = 0;
        if (green > 255)
            green = 255;
        if (green < 0)
            green = 0;
        if (red > 255)
            red = 255;
        if (red < 0)
            red = 0;
        return (0xff & alpha) << 24 | (0xff & red) << 16 | (0xff & green) << 8 | 0xff & blue;
    }

    /**
     * Restarts the step clock so the next step times from now.
     */
    private static void advanceIntro(int steps) {
        introStepStart = clockMillis;
        introStep += steps;
    }

    /**
     * Advances introStep once its time from introStepStart has passed, and updates the overlay,
     * ring sizes and glow while a step runs. Step 0 allocates, 1 fades the overlay out over 1000
     * ms, 2 waits 100 ms, 3 runs the two ring pulses, 4 waits 1000 ms, 5 fades the overlay back in
     * over 100 ms, and 6 drops the splash image.
     */
    private static void updateIntro() {
        switch (introStep) {
        case -1:
            if (introPainted && clockMillis - introStepStart > 3000L)
                break;
            return;
        case 0:
            allocOverlay();
            allocGlow();
            ringSizes[0] = 4;
            ringSizes[1] = 4;
            break;
        case 1:
            if (introPainted && clockMillis - introStepStart < 1000L) {
                // Overlay alpha falls from 255 to 0: at 500 ms alpha is 127, so the overlay is
                // drawn at 255 - 127 = 128.
                int alpha = (int)(255L * (clockMillis - introStepStart) / 1000L);
                if (alpha > 255)
                    alpha = 255;
                fillOverlay((255 - alpha) << 24 | overlayColor & 0xffffff);
                return;
            }
            if (introPainted && clockMillis - introStepStart > 1000L)
                break;
            return;
        case 2:
            if (introPainted && clockMillis - introStepStart > 100L)
                break;
            return;
        case 3:
            if (introPainted && clockMillis - introStepStart < 550L) {
                if (introPainted && clockMillis - introStepStart < 400L) {
                    // Ring 0 grows from 4 to width - 6 over 400 ms. Its inner ring starts at 150
                    // ms and grows over 250 ms; before that the glow is rebuilt each frame.
                    ringSizes[0] = 4 + (int)((ScreenMetrics.width() - 10) * (clockMillis - introStepStart) / 400L);
                    if (clockMillis - introStepStart > 150L)
                        innerRingSizes[0] = 4 + (int)(ScreenMetrics.width() * (clockMillis - introStepStart - 150L) / 250L);
                    else
                        buildGlow(0, clockMillis);
                }
                // Ring 1 runs the same course 150 ms behind, building its glow from the shifted
                // time.
                if (introPainted && clockMillis - introStepStart > 150L) {
                    ringSizes[1] = 4 + (int)((ScreenMetrics.width() - 10) * (clockMillis - introStepStart - 150L) / 400L);
                    if (clockMillis - 150L - introStepStart > 150L) {
                        innerRingSizes[1] = 4 + (int)(ScreenMetrics.width() * (clockMillis - introStepStart - 150L - 150L) / 250L);
                        return;
                    }
                    buildGlow(1, clockMillis - 150L);
                    return;
                }
                return;
            }
            // Step 3 ends at 550 ms, after ring 1 has had its 400 ms.
            if (introPainted && clockMillis - introStepStart > 400L)
                break;
            return;
        case 4:
            if (introPainted && clockMillis - introStepStart > 1000L)
                break;
            return;
        case 5:
            if (introPainted && clockMillis - introStepStart < 100L) {
                int alpha = (int)(255L * (clockMillis - introStepStart) / 100L);
                if (alpha > 255)
                    alpha = 255;
                fillOverlay(alpha << 24 | overlayColor & 0xffffff);
                return;
            }
            if (introPainted && clockMillis - introStepStart > 100L)
                break;
            return;
        case 6:
            splashImage = null;
            break;
        default:
            return;
        }
        advanceIntro(1);
    }

    private static void drawIntro(Graphics g) {
        introPainted = false;
        g.setColor(0);
        g.fillRect(0, 0, ScreenMetrics.width(), ScreenMetrics.height());
        switch (introStep) {
        case -1:
            g.setColor(16777215);
            g.fillRect(0, 0, ScreenMetrics.width(), ScreenMetrics.height());
            break;
        case 1:
        case 5:
            // Steps 1 and 5 draw the splash with the overlay on top; processAlpha true lets the
            // overlay's alpha blend over it.
            g.drawImage(splashImage, splashX, splashY, 20);
            g.drawRGB(overlayPixels, 0, bufferWidth, splashX, splashY, bufferWidth, bufferHeight, true);
            break;
        case 2:
            g.drawImage(splashImage, splashX, splashY, 20);
            break;
        case 3:
            g.drawImage(splashImage, splashX, splashY, 20);
            drawRings(g, 0, clockMillis, 0, introStepStart, splashX + ringOffsetX, splashY + ringOffsetY);
            // Glow 0 shows only during the first 150 ms of the step, glow 1 during the 100 ms
            // after its pulse starts.
            if (clockMillis - introStepStart < 150L)
                g.drawRGB(glowBuffers[0], 0, 70, splashX + ringOffsetX - 35, splashY + ringOffsetY - 35, 70, 70, true);
            if (clockMillis - introStepStart > 150L) {
                drawRings(g, 1, clockMillis - 150L, -10, introStepStart, splashX + ringOffsetX, splashY + ringOffsetY);
                if (clockMillis - 150L - introStepStart < 100L)
                    g.drawRGB(glowBuffers[1], 0, 70, splashX + ringOffsetX - 35, splashY + ringOffsetY - 35, 70, 70, true);
            }
            break;
        case 4:
            g.drawImage(splashImage, splashX, splashY, 20);
            break;
        default:
            break;
        }
        introPainted = true;
    }

    /**
     * Loads everything the intro and menus need: fonts, the save, the language table, images and
     * the splash animation, then centres the splash. The save is loaded before the language file,
     * so a saved langIndex chooses the file.
     */
    private static void stageIntro() {
        Effects.addSprite(0, 0, ScreenMetrics.width(), ScreenMetrics.height(), 2, 1, -1, -1, -1, -1, 2);

        introPhase = 0;
        introTimer = introDurations[introPhase];

        Draw.setImageList(new short[] {
                13, 14
            });
        Draw.setLoading(true);
        Draw.stepProgress();
        try {
            // Reads the font file in 100-byte chunks into memory before building the font.
            DataInputStream stream = InputHandler.open("DDerby_bigfont240.ajo");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int read = 0;
            byte chunk[] = new byte[100];
            while ((read = stream.read(chunk)) != -1)
                buffer.write(chunk, 0, read);
            stream.close();
            Main.bigFont = new BitmapFont(buffer.toByteArray(), 0);
            hasSaveFile = false;
            // hasSaveFile is recomputed from the store list; loadGame runs only when a store
            // exists and nothing is loaded yet.
            checkSaveExists();
            if (hasSaveFile && !hasSavedGame)
                loadGame();
            if (langIndex == -1)
                langIndex = 0;
            Main.textStrings = loadLangStrings(langFiles[langIndex]);
            Draw.stepProgress();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        // The medium font is loaded once and kept.
        if (Main.mediumFont == null)
            try {
                DataInputStream stream = InputHandler.open("DDerby_mediumfont240.ajo");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int read = 0;
                byte chunk[] = new byte[100];
                while ((read = stream.read(chunk)) != -1)
                    buffer.write(chunk, 0, read);
                stream.close();
                Main.mediumFont = new BitmapFont(buffer.toByteArray(), 0);
                Draw.stepProgress();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        Draw.loadImages();

        splashAnim = Main.loadSprites("DDerby_splash240.ajo");
        Draw.setLoading(false);
        // Menu assets must be loaded again later, since the intro image list is in place now.
        resetMenuLoaded();
        splashImage = Draw.images[Draw.frames[introTextIds[0]][0]][0];
        bufferHeight = Draw.images[Draw.frames[introTextIds[0]][0]][0].getHeight();
        splashX = (ScreenMetrics.width() >> 1) - (bufferWidth >> 1);
        splashY = (ScreenMetrics.height() >> 1) - (bufferHeight >> 1);
    }

    /**
     * Drives the loading state: phase 0 through updateIntro on its own clock, phases 1 and 2 on
     * real elapsed time.
     */
    private static BaseScreen updateLoading() {
        int ticks = BaseScreen.elapsedMillis();

        clockMillis += 50L;

        // Phase 0 lasts until the intro sequence ends, so only phases 1 and 2 count down.
        if (introPhase > 0)
            introTimer -= ticks;

        if (introPhase == 0) {
            updateIntro();
            if (introStep == 7)
                introTimer = -1;
        }

        // Each of phases 1 and 2 lasts 300 ms. After phase 2 the splash animation is released and
        // state 14 hands over to the first options screen (10), unless a quit was requested.
        if (introTimer < 0) {
            introPhase++;
            if (introPhase < 3) {
                introTimer = introDurations[introPhase];
            } else if (!quitRequested) {
                splashAnim = null;
                System.gc();
                nextStateAfter = 10;
                switchState((byte) 14);
            } else {
                Main.instance.quit();
            }
        }

        return menuScreen;
    }

    /**
     * Draws nothing once phase 3 is reached; phase 0 draws the intro, phase 1 one centred image,
     * phase 2 the splash animation.
     */
    private static void drawLoading(Graphics g) {
        int stage = introPhase;
        if (stage >= 3)
            return;

        Draw.clear(g, introColors[stage]);

        if (stage < 2) {
            if (stage == 0) {
                drawIntro(g);
                return;
            }
            Draw.drawImage(introTextIds[stage], introPalettes[stage][0], introPalettes[stage][1], 0, 0);
            return;
        }
        splashAnim.draw(g, 0, System.currentTimeMillis(), 240, 400, 0, false);
    }

    /**
     * Also the return point of the quit question asked with return state 1.
     */
    private static void enterMenu() {
        // A yes answer leaves the menu at once: with the promotion on and placed at exit, the link
        // or slideshow state comes next, otherwise the game quits. transitioning is cleared first
        // so the nested setState is not ignored. A no answer opens the menu normally.
        if (confirmWaiting && consumeConfirm()) {
            transitioning = false;
            if (gmgLocation == 2 && gmgMode != 0) {
                if (gmgMode == 1 && gmgType == 0) {
                    setState((byte) 9);
                } else {
                    setState((byte) 8);
                }
            } else {
                quitGame();
            }
            BaseScreen.clearKeys(KEY_SOFT_LEFT);
            return;
        }

        menuSelection = 0;

        // Without a loaded save the career starts from car 0.
        if (!hasSavedGame)
            selectedSlot = 0;

        nextTickMillis = System.currentTimeMillis() + 0L;

        // Outside PURCHASED play the race picker starts at the first group.
        if (!PURCHASED)
            raceGroup = 0;

        loadMenuAssets();
        Effects.addMenuButtons(true, false, false);
        Effects.addSprite(0, 532, 160, 266, 3, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(320, 532, 160, 266, 4, 1, -1, -1, -1, -1, 2);
    }

    /**
     * Left and right move the selection; fire or soft-left act on the row it maps to.
     */
    private static BaseScreen updateMenu() {
        if (System.currentTimeMillis() > nextTickMillis) {
            if (BaseScreen.isPressed(KEY_LEFT)) {
                menuSelection--;
                if (menuSelection < 0)
                    menuSelection = 0;
                nextTickMillis = System.currentTimeMillis() + 0L;
            } else if (BaseScreen.isPressed(KEY_RIGHT)) {
                menuSelection++;
                if (menuSelection >= selectCount)
                    menuSelection = selectCount - 1;
                // With gmgMode 0 the last position is selectCount - 2, because row 4 is skipped.
                if (gmgMode == 0 && menuSelection >= selectCount - 1)
                    menuSelection = selectCount - 2;
                nextTickMillis = System.currentTimeMillis() + 0L;
            }

            if (BaseScreen.isPressed(KEY_FIRE) || BaseScreen.isPressed(KEY_SOFT_LEFT)) {
                nextTickMillis = System.currentTimeMillis() + 0L;

                // Maps the position to a row id: with gmgMode 0, positions 4 and 5 become rows 5
                // and 6.
                int selected = menuSelection;
                if (gmgMode == 0 && selected >= 4)
                    selected++;

                switch (selected) {
                case 0:
                    // Row 0: career play. A car held in pendingCode from a PURCHASED-false session
                    // is restored first.
                    PURCHASED = true;
                    if (pendingCode != -1) {
                        selectedSlot = pendingCode;
                        selectedCar = selectedSlot;
                        pendingCode = -1;
                    }
                    nextStateAfter = 2;
                    switchState((byte) 14);
                    break;

                case 1:
                    // Row 1: a session outside the save. The loaded car is held in pendingCode and
                    // settings opens directly.
                    PURCHASED = false;
                    if (hasSavedGame)
                        pendingCode = selectedSlot;
                    switchState((byte) 17);
                    break;

                case 2:
                    nextStateAfter = 7;
                    switchState((byte) 14);
                    break;

                case 3:
                    setState((byte) 12);
                    break;

                case 4:
                    if (gmgMode == 1 && gmgType == 0)
                        setState((byte) 9);
                    else
                        setState((byte) 8);
                    break;

                case 5:
                    nextStateAfter = 6;
                    switchState((byte) 14);
                    break;

                case 6:
                    // Row 6 asks whether to quit; the answer comes back through enterMenu.
                    showConfirm((byte) 1, Main.textStrings[76]);
                    break;

                default:
                    break;
                }
            }

            clearKeys(KEY_FIRE | KEY_SOFT_LEFT);
        }

        return menuScreen;
    }

    private static void drawMenu(Graphics g) {
        int offset;

        if (quitRequested)
            return;

        clearScreen(g);

        menuLogoSprite.draw(g, 0, System.currentTimeMillis(), ScreenMetrics.width() >> 1, (ScreenMetrics.height() >> 2) + 10, 0, false);

        g.setColor(16777215);
        offset = menuSelection;
        if (gmgMode == 0 && offset >= 4)
            offset++;
        Draw.drawString(g, 2, Main.textStrings[menuModeIndices[offset]], ScreenMetrics.centerX(), menuFooterY, 1);

        // Shows a window of three icons around the selection, clamped at both ends. Example with
        // selectCount 7 and gmgMode 0: selection 5 gives start 4, clamped to 3, so positions 3, 4
        // and 5 show.
        int start = menuSelection - 1;
        if (start < 0) {
            start = 0;
        } else if (start > selectCount - 3) {
            start = selectCount - 3;
        }

        if (gmgMode == 0 && start > selectCount - 4)
            start = selectCount - 4;

        for (int i = 0; i < 3; i++) {
            // Each row has two frames, normal then selected; with gmgMode 0, frames from 8 on skip
            // the two frames of the hidden row 4.
            int frame = (i + start) * 2;
            if (i + start == menuSelection)
                frame++;
            if (gmgMode == 0 && frame >= 8)
                frame += 2;
            menuIconSprite.draw(g, frame, 0L, menuColumnX + menuRowGap * i * 3, menuTop, 0, false);
        }

        if (menuSelection != 0)
            arrowSprite.draw(g, 0, System.currentTimeMillis(), menuCenterX, menuTop, 0, true);
        // The right arrow shows while a further position exists, one fewer when row 4 is hidden.
        if (gmgMode != 0 && menuSelection < selectCount - 1 || gmgMode == 0 && menuSelection < selectCount - 2)
            arrowSprite.draw(g, 1, System.currentTimeMillis(), menuCenterX, menuTop, 0, true);

        drawLabel(g, 2, leftMargin);
    }

    /**
     * Soft-key caption for a label id; ids without a case draw an empty string. An x left of 240
     * anchors on the left and shifts left by 3/32 of the width, any other x anchors on the right
     * and shifts right, always at y 800.
     */
    public static void drawLabel(Graphics g, int index, int x) {
        String s = "";

        switch (index) {
        case 18:
            s = Main.textStrings[6];
            break;

        case 20:
            s = Main.textStrings[142];
            break;

        case 21:
            s = Main.textStrings[145];
            break;

        case 0:
            s = Main.textStrings[141];
            break;

        case 2:
            s = Main.textStrings[140];
            break;

        case 24:
            s = Main.textStrings[148];
            break;

        case 23:
            s = Main.textStrings[149];
            break;

        case 22:
            s = Main.textStrings[34];
            break;

        case 8:
            s = Main.textStrings[35];
            break;

        case 4:
            s = Main.textStrings[208];
            break;

        default:
            break;
        }

        int offsetX = (ScreenMetrics.width() >> 5) * 3;
        Draw.drawString(g, 2, s, x < 240 ? x - offsetX : x + offsetX, 800, x < 240 ? 36 : 40);
    }

    /**
     * Loads the menu images and sprites once. menuLoaded must be cleared to force a reload, as
     * enterAward and updateResults do after other images have been loaded.
     */
    private static void loadMenuAssets() {
        if (!menuLoaded) {
            Draw.addImageList(new short[] {
                    7, 15, 11, 12, 51, 50, 53, 8, 56, 63, 77, 64, 65, 62, 66, 70, 80, 85, 103, 107
                });
            Draw.setLoading(true);
            Draw.loadImages();
            menuLogoSprite = Main.loadSprites("DDerby_menulogo240.ajo");
            menuBannerSprite = Main.loadSprites("DDerby_menubanner240.ajo");
            envSprite = Main.loadSprites("DDerby_envCongo240.ajo");
            menuIconsSprite = Main.loadSprites("menu.ajo");
            // arrowSprite survives releaseSprites and is loaded only once.
            if (arrowSprite == null)
                arrowSprite = Main.loadSprites("arrow.ajo");
            menuIconSprite = Main.loadSprites("DDerby_menuicons240.ajo");
            carSelectSprite = Main.loadSprites("DDerby_carselect240.ajo");
            selectTrackSprite = Main.loadSprites("selecttrack.ajo");
            menuLoaded = true;
        }
    }

    private static void resetMenuLoaded() {
        menuLoaded = false;
    }

    private static void enterModes() {
        Effects.addMenuButtons(true, false, true);
        Effects.addSprite(160, 0, 160, 266, 5, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(160, 533, 160, 266, 6, 1, -1, -1, -1, -1, 2);
        // Yes from the delete question: the Dderby store is removed, progress is reset in memory
        // and hasSaveFile recomputed.
        if (confirmWaiting && consumeConfirm()) {
            transitioning = false;
            deleteRecord("Dderby");
            resetGame();
            checkSaveExists();
            modeIndex = 0;
            return;
        }
        hintUntilMillis = System.currentTimeMillis() + 500L;
        modeIndex = 0;
        nextTickMillis = System.currentTimeMillis() + 0L;
    }

    private static BaseScreen updateModes() {
        if (busy || inputLocked) {
            return menuScreen;
        }
        tickSparks();

        // While no game is loaded, the store list is rechecked every 500 ms so the delete row
        // works once a store exists.
        if (!hasSavedGame && System.currentTimeMillis() > hintUntilMillis) {
            checkSaveExists();
            hintUntilMillis += 500L;
        }

        if (System.currentTimeMillis() > nextTickMillis) {
            if (BaseScreen.isPressed(KEY_DOWN)) {
                modeIndex++;
                if (modeIndex >= 2)
                    modeIndex = 1;
                nextTickMillis = System.currentTimeMillis() + 0L;
                resetFade();
            } else if (BaseScreen.isPressed(KEY_UP)) {
                modeIndex--;
                if (modeIndex < 0)
                    modeIndex = 0;
                nextTickMillis = System.currentTimeMillis() + 0L;
                resetFade();
            }

            if (BaseScreen.isPressed(KEY_FIRE) || BaseScreen.isPressed(KEY_SOFT_LEFT)) {
                // New career: cars 0 and 1 get their default stats, and the name, car, race
                // cursors, highlights and bonus points are reset before the car picker opens. A
                // loaded career goes to settings through the hand-over.
                if (modeIndex == 0) {
                    if (!hasSavedGame) {
                        funds = 0;
                        for (int i = 0; i < 2; i++)
                            for (int j = 0; j < 5; j++)
                                System.arraycopy(defaultCarStats[i], j, slotData, i * 5 + j, 1);

                        playerNameChars = new char[] {
                                'P', 'L', 'A', 'Y', 'E', 'R'
                            };
                        selectedCar = 0;
                        raceGroup = 0;
                        raceSlot = 0;
                        inSlotSelect = false;
                        hasPendingGift = false;
                        hintShown = false;
                        GameplayScreen.bonusPoints = 0;
                        switchState((byte) 3);
                    } else {
                        nextStateAfter = 17;
                        switchState((byte) 14);
                    }
                } else if (modeIndex == 1) {
                    // Delete asks first, and only when a store exists.
                    if (hasSaveFile)
                        showConfirm((byte) 2, Main.textStrings[75]);
                }
                clearKeys(KEY_FIRE | KEY_SOFT_LEFT);
                nextTickMillis = System.currentTimeMillis() + 0L;
            }

            if (BaseScreen.isPressed(KEY_SOFT_RIGHT)) {
                nextTickMillis = System.currentTimeMillis() + 0L;
                switchState((byte) 1);
            }
        }

        return menuScreen;
    }

    private static void drawModes(Graphics g) {
        int offset;
        int screenW = ScreenMetrics.width();
        clearScreen(g);
        Draw.drawString(g, 1, Main.textStrings[83], titleX, 30, 1);
        drawLabel(g, 0, rightMargin);
        if (hasSaveFile || modeIndex != 1)
            drawLabel(g, 2, leftMargin);
        if (busy) {
            if (!hasSavedGame)
                Draw.drawString(g, 2, Main.textStrings[72], ScreenMetrics.centerX(), ScreenMetrics.height() - (ScreenMetrics.height() >> 3), 1);
            return;
        }

        menuBannerSprite.draw(g, 0, System.currentTimeMillis(), ScreenMetrics.width() >> 1, ScreenMetrics.height() >> 1, 0, false);
        for (offset = -1; offset < visibleSparks; offset++) {
            Draw.drawImage(327, offset * 9 + sparkFrame, (ScreenMetrics.height() >> 1) - 135, 0, 0);
            Draw.drawImage(327, offset * 9 + sparkFrame, ((ScreenMetrics.height() >> 1) + 135) - 30, 0, 0);
        }
        arrowSprite.draw(g, 2, System.currentTimeMillis(), ScreenMetrics.width() / 2, titleRowY - titleRowGap, 0, true);
        arrowSprite.draw(g, 3, System.currentTimeMillis(), ScreenMetrics.width() / 2, titleRowY + titleRowGap * 7 + 20, 0, true);
        drawFade(g, 0, menuStartY + rowHeight * modeIndex - 2, ScreenMetrics.width(), Draw.fontHeights[2] - 2);
        Draw.drawImage(391, screenW >> 3, menuStartY + rowHeight * modeIndex, 0, 0);
        Draw.drawImage(390, screenW - (screenW >> 3) - (screenW >> 6), menuStartY + rowHeight * modeIndex, 0, 0);
        if (!hasSavedGame)
            Draw.drawString(g, 2, Main.textStrings[32], screenW >> 1, menuStartY, 1);
        else {
            if (playerNameChars == null || playerNameChars.length < 6)
                playerNameChars = new char[] {
                        'P', 'L', 'A', 'Y', 'E', 'R'
                    };
            Draw.drawString(g, 2, Main.textStrings[35] + " [" + String.valueOf(playerNameChars) + "]", screenW >> 1, menuStartY, 1);
        }
        Draw.drawString(g, 2, Main.textStrings[34], screenW >> 1, menuStartY + rowHeight, 1);
    }

    private static void enterTrackSelect() {
        sliding = false;
        // A just-unlocked car is shown first; it is the newest slot, unlockCount - 1.
        if (newCarUnlocked)
            selectedCar = (byte)(unlockCount - 1);
        nextTickMillis = System.currentTimeMillis() + 0L;
        Effects.addMenuButtons(true, false, true);
        Effects.addSprite(0, 0, 160, 400, 3, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(320, 0, 160, 400, 4, 1, -1, -1, -1, -1, 2);
    }

    private static BaseScreen updateTrackSelect() {
        tickSparks();

        // The slide steps 30 px per update until it reaches centerX + width / 4; on a 480-wide
        // screen that is 360 px, 12 updates.
        if (prevSlot != selectedCar && System.currentTimeMillis() > slideNextMillis) {
            slideOffset += 30;
            slideNextMillis = System.currentTimeMillis() + 0L;
            int limit = ScreenMetrics.centerX() + (ScreenMetrics.width() >> 2);
            if (slideOffset >= limit) {
                slideOffset = 0;
                sliding = false;
            }
        }

        if (System.currentTimeMillis() > nextTickMillis) {
            // Browsing cycles through cars 0 to 4 with wrap, and is blocked while a new car waits
            // to be confirmed.
            if (BaseScreen.isPressed(KEY_RIGHT) && !newCarUnlocked) {
                prevSlot = selectedCar;
                slideLeft = false;
                sliding = true;
                slideOffset = 0;
                selectedCar++;
                if (selectedCar >= 5)
                    selectedCar = 0;
                nextTickMillis = System.currentTimeMillis() + 0L + 0L;
            } else if (BaseScreen.isPressed(KEY_LEFT) && !newCarUnlocked) {
                prevSlot = selectedCar;
                slideLeft = true;
                sliding = true;
                slideOffset = 0;
                selectedCar--;
                if (selectedCar < 0)
                    selectedCar = 4;
                nextTickMillis = System.currentTimeMillis() + 0L + 0L;
            }

            if (BaseScreen.isPressed(KEY_SOFT_LEFT) || BaseScreen.isPressed(KEY_FIRE)) {
                highlightNewCar = false;
                nextTickMillis = System.currentTimeMillis() + 0L;

                if (newCarUnlocked)
                    newCarUnlocked = false;
                // A car is playable when unlocked, outside PURCHASED play, or with cheatMode. Its
                // stats are copied from slotData into currentSlot before settings opens.
                if (selectedCar < unlockCount || !PURCHASED || cheatMode) {
                    selectedSlot = selectedCar;
                    System.arraycopy(slotData, selectedSlot * 5, currentSlot, 0, currentSlot.length);
                    switchState((byte) 17);
                }
                clearKeys(KEY_FIRE | KEY_SOFT_LEFT);
                return menuScreen;
            }

            if (BaseScreen.isPressed(KEY_SOFT_RIGHT) && !newCarUnlocked) {
                nextTickMillis = System.currentTimeMillis() + 0L;
                // Career play returns to the state the picker was entered from; a free session
                // returns to settings.
                if (PURCHASED)
                    setState(previousScreen);
                else
                    switchState((byte) 17);
            }
        }
        return menuScreen;
    }

    private static void drawTrackSelect(Graphics g) {
        clearScreen(g);

        Draw.fillGradient(0, 0, 480, 154, 4537867, 13888189);
        for (int k = -1; k < visibleSparks; k++)
            Draw.drawImage(327, k * 9 + sparkFrame, 308, 0, 0);

        int screenW = ScreenMetrics.width();
        int screenH = ScreenMetrics.height();
        int x = ScreenMetrics.centerX() - 30;
        int labelX = ScreenMetrics.centerX() - (screenW >> 3) - 20;

        byte selected = selectedCar;
        byte stats[];

        // The condition reduces to PURCHASED && hasSavedGame: then stats come from slotData,
        // otherwise from defaultCarStats.
        if (PURCHASED && (!PURCHASED || hasSavedGame)) {
            stats = new byte[5];
            System.arraycopy(slotData, selected * 5, stats, 0, stats.length);
        } else {
            stats = defaultCarStats[selected];
        }

        int top = ScreenMetrics.centerY() - (screenH >> 3) + (screenH >> 5);
        Draw.drawString(g, 1, Main.textStrings[80], titleX, 30, 1);

        // Each bar fills stats[row] of its eight cells, and bars are hidden for locked cars.
        if (selected < unlockCount || !PURCHASED || cheatMode) {
            for (int row = 0; row < 5; row++) {
                for (int cell = 0; cell < 8; cell++)
                    Draw.drawImage(
                                   stats[row] > cell ? 357 : 356,
                                   x + cell * cellWidth,
                                   top + rowStep * (row + 1),
                                   0,
                                   0);
            }
        }

        g.setColor(16777215);
        Draw.drawString(g, 2, Main.textStrings[7], labelX, top + rowStep * 1, 8);
        Draw.drawString(g, 2, Main.textStrings[8], labelX, top + rowStep * 2, 8);
        Draw.drawString(g, 2, Main.textStrings[9], labelX, top + rowStep * 3, 8);
        Draw.drawString(g, 2, Main.textStrings[10], labelX, top + rowStep * 4, 8);
        Draw.drawString(g, 2, Main.textStrings[11], labelX, top + rowStep * 5, 8);

        if (!newCarUnlocked)
            drawLabel(g, 0, rightMargin);

        if (!PURCHASED || (selected < unlockCount && PURCHASED) || cheatMode)
            drawLabel(g, 8, leftMargin);

        // Not sliding: one car, with a lock image when locked. Sliding: the old car leaves by
        // slideOffset while the new one enters from the opposite side, and each gets a lock when
        // its index is at or above unlockCount.
        if (!sliding) {
            carSelectSprite.draw(g, selected, 0L, carX, carY, 0, false);
            if (selected >= unlockCount && PURCHASED && !cheatMode)
                Draw.drawImage(365, carX, carY, 0, 0);
        } else if (slideLeft) {
            carSelectSprite.draw(g, prevSlot, 0L, carX + slideOffset, carY, 0, false);
            carSelectSprite.draw(g, selected, 0L, slideOffset - (screenW >> 2), carY, 0, false);
            // During a left slide the outgoing car is the selected car plus one, wrapped to 0.
            if ((selected + 1 >= 5 ? 0 : selected + 1) >= unlockCount && PURCHASED)
                Draw.drawImage(365, carX + slideOffset, carY, 0, 0);
            if (selected >= unlockCount && PURCHASED)
                Draw.drawImage(365, slideOffset - (screenW >> 2), carY, 0, 0);
        } else {
            carSelectSprite.draw(g, prevSlot, 0L, carX - slideOffset, carY, 0, false);
            carSelectSprite.draw(g, selected, 0L, (screenW - slideOffset) + (screenW >> 2), carY, 0, false);
            if ((selected - 1 < 0 ? 4 : selected - 1) >= unlockCount && PURCHASED)
                Draw.drawImage(365, carX - slideOffset, carY, 0, 0);
            if (selected >= unlockCount && PURCHASED)
                Draw.drawImage(365, (screenW - slideOffset) + (screenW >> 2), carY, 0, 0);
        }

        if (highlightNewCar)
            drawFadeDark(g, 0, dialogY - 2, screenW, Draw.fontHeights[2] - 2);
        // Text 106 plus the car index names the car.
        Draw.drawString(g, 2, Main.textStrings[106 + selected], gridCenterX, dialogY, 1);

        if (!sliding && !newCarUnlocked) {
            Draw.drawImage(388, screenW >> 3, carY, 0, 0);
            Draw.drawImage(389, (screenW - (screenW >> 2)) + (screenW >> 4), carY, 0, 0);
        }
    }

    private static void enterRace() {
        scrollX = 0;
        scrolling = false;
        nextTickMillis = System.currentTimeMillis() + 0L;
        inSlotSelect = false;
        if (raceSlot != 0)
            inSlotSelect = true;
        // After a race (skipNext) the progress page is skipped; other PURCHASED visits show it
        // first, and outside PURCHASED play it never shows.
        if (PURCHASED && skipNext) {
            justEntered = false;
        } else {
            justEntered = PURCHASED;
        }
        skipNext = false;
        confirmPending = false;
        fadeAlpha = 128;
        fadeRising = false;
        inputBlockUntil = 0L;

        // lastSlot is the level to highlight: the first level of the next group after a group
        // bonus, otherwise the next level. Example: currentLevel 5 gives (5 + 3) / 3 * 3 = 6.
        if (hasBundleOffer) {
            lastSlot = (byte)((currentLevel + 3) / 3 * 3);
        } else if (hasNextOffer) {
            lastSlot = (byte)(currentLevel + 1);
        }
        Effects.addMenuButtons(true, false, true);
        Effects.addSprite(0, 400, 160, 270, 3, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(320, 400, 160, 270, 4, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(160, 0, 160, 266, 5, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(160, 400, 160, 266, 6, 1, -1, -1, -1, -1, 2);

        // A cursor beyond the last open level is pulled back onto it: last open level 7 gives
        // group 2, slot 1.
        if (raceGroup * 3 + raceSlot > findLastUnlocked() && PURCHASED) {
            raceSlot = (byte)(findLastUnlocked() % 3);
            raceGroup = (byte)(findLastUnlocked() / 3);
        }
    }

    private static BaseScreen updateRace() {
        tickSparks();

        // The group change scroll advances 40 px every 50 ms.
        if (System.currentTimeMillis() > gridNextMillis) {
            scrollX += 40;
            if (scrollX >= ScreenMetrics.width())
                scrolling = false;
            gridNextMillis = System.currentTimeMillis() + 50L;
        }

        if (inputBlockUntil != 0L) {
            if (System.currentTimeMillis() > inputBlockUntil) {
                inputBlockUntil = 0L;
            } else {
                System.currentTimeMillis();
            }
        }

        // Starts the chosen level. Outside PURCHASED play or with cheatMode, gameplay begins on
        // this update. Otherwise an open level is saved and state 16 hands over on the next
        // update, and a locked one cancels the request.
        if (confirmPending) {
            byte trackNum = currentRaceIndex();
            if (!PURCHASED || cheatMode) {
                currentLevel = trackNum;
                inSlotSelect = false;
                GameplayScreen.stageRun = false;
                return gameScreen;
            }
            if (isBitSet(trackNum)) {
                currentLevel = trackNum;
                inSlotSelect = false;
                saveGame();
                setState((byte) 16);
            } else {
                confirmPending = false;
            }
            GameplayScreen.stageRun = false;
        }

        if (System.currentTimeMillis() > nextTickMillis) {
            if (!justEntered) {
                // In the slot list, up and down wrap over raceSlotCount rows and restart the
                // scrolling description.
                if (inSlotSelect) {
                    if (BaseScreen.isPressed(KEY_UP)) {
                        raceSlot--;
                        if (raceSlot < 0)
                            raceSlot = (byte)(raceSlotCount - 1);
                        nextTickMillis = System.currentTimeMillis() + 0L;
                        resetFade();
                        textX = ScreenMetrics.width();
                    } else if (BaseScreen.isPressed(KEY_DOWN)) {
                        raceSlot++;
                        if (raceSlot >= raceSlotCount)
                            raceSlot = 0;
                        nextTickMillis = System.currentTimeMillis() + 0L;
                        resetFade();
                        textX = ScreenMetrics.width();
                    }
                } else if (BaseScreen.isPressed(KEY_LEFT) && !scrolling) {
                    raceGroup--;
                    if (raceGroup < 0) {
                        raceGroup = 0;
                    } else {
                        scrollX = 0;
                        scrolling = true;
                    }
                    raceSlot = 0;
                    raceSlotCount = (byte)trackRows[raceGroup].length;
                    nextTickMillis = System.currentTimeMillis() + 0L;
                } else if (BaseScreen.isPressed(KEY_RIGHT) && !scrolling) {
                    raceGroup++;
                    if (raceGroup > (byte)trackRows.length - 1) {
                        raceGroup = (byte)(trackRows.length - 1);
                    } else {
                        scrollX = 0;
                        scrolling = true;
                    }
                    raceSlot = 0;
                    raceSlotCount = (byte)trackRows[raceGroup].length;
                    nextTickMillis = System.currentTimeMillis() + 0L;
                }
            }

            if (BaseScreen.isPressed(KEY_FIRE) || BaseScreen.isPressed(KEY_SOFT_LEFT)) {
                nextTickMillis = System.currentTimeMillis() + 0L + 0L;

                // Fire first dismisses the progress page. In the list it requests a race for an
                // open slot; on the map it opens the list when any of the group's three levels is
                // open.
                if (justEntered) {
                    justEntered = false;
                } else if (inSlotSelect) {
                    byte trackNum = currentRaceIndex();

                    if (!PURCHASED || cheatMode || isBitSet(trackNum))
                        confirmPending = true;
                    byte trackIdx = (byte)(currentRaceIndex() - raceSlot);
                    // The pending highlight clears when the open group's first level is
                    // currentLevel + 1 and the chosen slot is open.
                    if (hasPendingGift && trackIdx == currentLevel + 1 && isBitSet(trackNum))
                        hasPendingGift = false;
                } else {
                    boolean unlock1 = isBitSet((byte)(currentRaceIndex() - raceSlot));
                    boolean unlock2 = isBitSet((byte)((currentRaceIndex() + 1) - raceSlot));
                    boolean unlock3 = isBitSet((byte)((currentRaceIndex() + 2) - raceSlot));
                    boolean tracksUnlocked = true;
                    if (!unlock1 && PURCHASED && !unlock2 && !unlock3 && !cheatMode)
                        tracksUnlocked = false;
                    if (tracksUnlocked) {
                        inSlotSelect = true;
                        textX = ScreenMetrics.width();
                        // Opening the group after currentLevel's group clears the group hint.
                        if (hintShown && raceGroup == currentLevel / 3 + 1)
                            hintShown = false;
                        raceSlotCount = (byte)trackRows[raceGroup].length;
                    }
                }

                inputBlockUntil = System.currentTimeMillis() + 1024L;
                clearKeys(KEY_FIRE | KEY_SOFT_LEFT);
            }

            // Back closes the list, or from the group map opens state 20.
            if (BaseScreen.isPressed(KEY_SOFT_RIGHT)) {
                nextTickMillis = System.currentTimeMillis() + 0L + 0L;
                if (inSlotSelect) {
                    inSlotSelect = false;
                    raceSlot = 0;
                } else {
                    switchState((byte) 20);
                }
                inputBlockUntil = System.currentTimeMillis() + 1024L;
                clearKeys(KEY_SOFT_RIGHT);
            }
        }
        return menuScreen;
    }

    /**
     * Draws the description upper-cased and moves it 4 px left each frame. Once textX plus the
     * value drawString returns falls below 0, it restarts at the right edge. The font spacing is
     * restored afterwards.
     */
    private static void drawText(Graphics g, String s) {
        int savedSpacing = Main.bigFont.spacing;
        String upper = s.toUpperCase();
        textX = textX + Main.bigFont.drawString(g, upper, textX, raceStatusY + rowOffset + Main.bigFont.ascent + Main.bigFont.descent, 20) < 0
                ? ScreenMetrics.width() : textX - 4;
        Main.bigFont.spacing = savedSpacing;
    }

    private static void drawRace(Graphics g) {
        clearScreen(g);
        g.setColor(16777215);
        int w = ScreenMetrics.width();
        int h = ScreenMetrics.height();

        if (confirmPending)
            Draw.drawString(Draw.graphics, 2, Main.textStrings[73], w >> 1, h - (h >> 3), 1);

        drawLabel(g, 0, rightMargin);

        boolean showL = true;

        // The soft-left caption hides in locked play when none of the open group's levels is open,
        // or when the level under the cursor is locked.
        if (!justEntered) {
            boolean unlocked1 = isBitSet((byte)(currentRaceIndex() - raceSlot));
            boolean unlocked2 = isBitSet((byte)((currentRaceIndex() + 1) - raceSlot));
            boolean unlocked3 = isBitSet((byte)((currentRaceIndex() + 2) - raceSlot));
            if (!unlocked1 && PURCHASED && !unlocked2 && !unlocked3 && !cheatMode)
                showL = false;
        }

        if (!isBitSet(currentRaceIndex()) && PURCHASED && !cheatMode)
            showL = false;
        if (showL)
            drawLabel(g, 2, leftMargin);

        scrolling = false;
        if (!inSlotSelect) {
            envSprite.draw(g, 0, System.currentTimeMillis(), ScreenMetrics.width() >> 1, (ScreenMetrics.height() >> 1) - 70, 0, false);

            // Group nodes: frame 1 open or free play, 0 locked. Frame 2 marks the newest open
            // group: the last group when open, or an open group whose next group is closed. Frame
            // 3 marks the cursor group.
            for (int i = 0; i < carIds.length; i++) {
                boolean unlocked = isBitSet((byte)(i * 3)) || !PURCHASED;
                int frame = unlocked ? 1 : 0;
                selectTrackSprite.draw(g, frame, System.currentTimeMillis(), labelOffsets[i * 2] * ScreenMetrics.width() / 176, menuHeaderY + 9 + rowOffset + labelOffsets[i * 2 + 1] * ScreenMetrics.width() / 176, 0, true);
                if (PURCHASED) {
                    if (i == carIds.length - 1 && isBitSet((byte)(i * 3)))
                        selectTrackSprite.draw(g, 2, System.currentTimeMillis(), labelOffsets[i * 2] * ScreenMetrics.width() / 176, menuHeaderY + 9 + rowOffset + labelOffsets[i * 2 + 1] * ScreenMetrics.width() / 176, 0, true);
                    else if (isBitSet((byte)(i * 3)) && !isBitSet((byte)((i + 1) * 3)))
                        selectTrackSprite.draw(g, 2, System.currentTimeMillis(), labelOffsets[i * 2] * ScreenMetrics.width() / 176, menuHeaderY + 9 + rowOffset + labelOffsets[i * 2 + 1] * ScreenMetrics.width() / 176, 0, true);
                }
                if (i == raceGroup)
                    selectTrackSprite.draw(g, 3, System.currentTimeMillis(), labelOffsets[i * 2] * ScreenMetrics.width() / 176, menuHeaderY + 9 + rowOffset + labelOffsets[i * 2 + 1] * ScreenMetrics.width() / 176, 0, true);
            }
        } else {
            g.setClip(0, menuHeaderY + 9 + 10, w, (h >> 2) + (h >> 4) - 20);
            menuBannerSprite.draw(g, 0, System.currentTimeMillis(), ScreenMetrics.width() >> 1, (ScreenMetrics.height() >> 1) - 50, 0, false);
            g.setClip(0, 0, w, h);
        }

        if (hintShown && raceGroup == currentLevel / 3 + 1)
            drawFadeDark(g, 0, raceStatusY + rowOffset - 2, w, Draw.fontHeights[1] + 4);

        if (!inSlotSelect) {
            Draw.drawString(g, 1, Main.textStrings[modeLabelIds[raceGroup]], w >> 1, raceStatusY + rowOffset + 12, 1);
        }

        boolean showLock = false;

        if (!isBitSet(currentRaceIndex()) && PURCHASED && !cheatMode)
            showLock = true;
        if (!inSlotSelect && showLock)
            Draw.drawImage(510, w >> 1, raceStatusY + rowOffset + Draw.frames[510][4], 0, 0);

        if (justEntered) {
            byte lastUnlocked = findLastUnlocked();
            // Progress text: groups finished and races left in the current group. Example: last
            // open level 7 gives 7 / 3 = 2 groups and 3 - 7 % 3 = 2 races, both plural.
            int completedRaces = lastUnlocked / 3;

            StringBuffer statusBuf = new StringBuffer();
            statusBuf.append(Main.textStrings[statusLabelIds[0]]);
            statusBuf.append(completedRaces);
            statusBuf.append(Main.textStrings[statusLabelIds[1]]);
            statusBuf.append((completedRaces > 1) ? "s" : "");
            statusBuf.append(Main.textStrings[statusLabelIds[2]]);
            statusBuf.append((3 - lastUnlocked % 3));
            statusBuf.append(Main.textStrings[statusLabelIds[3]]);
            if (3 - lastUnlocked % 3 > 1)
                statusBuf.append("s");

            // Bit slotCount is set only after the last group is finished; the whole text is then
            // replaced.
            if (isBitSet(slotCount)) {
                statusBuf.delete(0, statusBuf.length());
                statusBuf.append(Main.textStrings[251]);
            }

            Draw.drawWrapped(g, statusBuf.toString(), w >> 5, (h >> 2) + (h >> 3), (w >> 1) + (w >> 2), 2, Draw.fontHeights[2] - 3, 0, statusBuf.length());
        } else {
            if (!inSlotSelect) {
                if (raceGroup > 0)
                    Draw.drawImage(388, 2, raceStatusY + rowOffset, 0, 0);
                if (raceGroup < (byte)trackRows.length - 1)
                    Draw.drawImage(389, rightMargin, raceStatusY + rowOffset, 0, 0);
            }
        }

        for (int i = -1; i < visibleSparks; i++) {
            Draw.drawImage(327, i * 9 + sparkFrame, menuHeaderY + 1 + rowOffset + 4, 0, 0);
            Draw.drawImage(327, i * 9 + sparkFrame, raceFooterY + rowOffset + 2, 0, 0);
        }

        // Header band with the best and the target score of the level under the cursor. The clip
        // is opened to the full 480 by 800 area and restored afterwards.
        if (PURCHASED && inSlotSelect) {
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipW = g.getClipWidth();
            int savedClipH = g.getClipHeight();
            g.setClip(0, 0, 480, 800);
            Draw.fillAlpha(g, 0, menuHeaderY - ((h >> 4) + (h >> 5)), w, (menuHeaderY + 1 + rowOffset) - (menuHeaderY - ((h >> 4) + (h >> 5))) + 1, -1157627904);
            Draw.drawString(g, 2, Main.textStrings[25] + Integer.toString(bestScores[raceGroup * 3 + raceSlot]), 2, menuHeaderY - ((h >> 4) + (h >> 6)), 4);
            Draw.drawString(g, 2, Main.textStrings[19] + Integer.toString(levelTargets[raceGroup * 3 + raceSlot]), w - 4, menuHeaderY - ((h >> 4) + (h >> 6)), 8);
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }

        if (inSlotSelect) {
            int rowY = raceListY + (h >> 4) * (raceSlot + 1);
            drawFade(g, 0, rowY, w, Draw.fontHeights[2] + 4);
            Draw.drawImage(391, 5, rowY + 3, 0, 0);
            Draw.drawImage(390, w - 15, rowY + 3, 0, 0);
            for (int i = 0; i < raceSlotCount; i++) {
                // Row i is level group start + i. The pending highlight marks lastSlot in rows
                // other than the cursor's.
                byte trackNum = (byte)((currentRaceIndex() - raceSlot) + i);
                if (hasPendingGift && raceSlot != i && trackNum == lastSlot)
                    drawFadeDark(g, 0, raceListY + (h >> 4) * (i + 1), w, Draw.fontHeights[2]);

                Draw.drawString(g, 1, Main.textStrings[trackRows[raceGroup][i]], w >> 1, raceListY + (h >> 4) * (i + 1) + 10, 1);
                if (!isBitSet(trackNum) && PURCHASED && !cheatMode)
                    Draw.drawImage(510, w >> 1, raceListY + ((h >> 4) * (i + 1) + 12), 0, 0);
            }

            // Text 133 + raceSlot is the slot's scrolling description.
            drawText(g, Main.textStrings[133 + raceSlot]);
            arrowSprite.draw(g, 2, System.currentTimeMillis(), ScreenMetrics.width() / 2, menuHeaderY + 1 + rowOffset + 4, 0, true);
            arrowSprite.draw(g, 3, System.currentTimeMillis(), ScreenMetrics.width() / 2, raceFooterY + rowOffset + 2 + 20, 0, true);
        }

        if (inSlotSelect)
            Draw.drawString(g, 1, Main.textStrings[248], titleX, 30, 1);
        else if (PURCHASED)
            Draw.drawString(g, 1, Main.textStrings[77], titleX, 30, 1);
        else
            Draw.drawString(g, 1, Main.textStrings[78], titleX, 30, 1);
    }

    /**
     * raceGroup * 3 + raceSlot, built by repeated addition; group 2, slot 1 gives 7.
     */
    private static byte currentRaceIndex() {
        byte idx = 0;
        for (int i = 0; i < raceGroup; i++) idx += 3;
        idx += raceSlot;
        return idx;
    }

    private static void enterGarage() {
        Effects.addMenuButtons(true, false, true);
        Effects.addSprite(0, 400, 240, 400, 3, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(360, 400, 120, 400, 4, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(240, 0, 240, 400, 5, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(240, 534, 240, 266, 6, 1, -1, -1, -1, -1, 2);

        System.arraycopy(currentSlot, 0, garageSlots, 0, garageSlots.length);
        nextTickMillis = System.currentTimeMillis() + 0L;
        // The funds bar image is split into 21 units.
        garageBarUnit = (byte)((Draw.images[63][0].getWidth()) / 21);
        garageFunds = funds;
        // With cheatMode the garage offers at least 20 funds, and confirming writes that back to
        // funds.
        if (cheatMode && garageFunds < 20)
            garageFunds = 20;
        garageConfirm = false;
    }

    private static BaseScreen updateGarage() {
        // The commit runs at the start of the update after soft-left: stats go to currentSlot and
        // to the car's five bytes in slotData, funds are written back and the record saved before
        // settings opens again.
        if (garageConfirm) {
            System.arraycopy(garageSlots, 0, currentSlot, 0, currentSlot.length);
            funds = garageFunds;

            for (int i = 0; i < 5; i++)
                System.arraycopy(currentSlot, i, slotData, selectedSlot * 5 + i, 1);
            saveGame();
            nextStateAfter = 17;
            switchState((byte) 14);
        }

        tickSparks();

        if (System.currentTimeMillis() > nextTickMillis) {
            int row = garageCursor;

            if (BaseScreen.isPressed(KEY_DOWN)) {
                row++;
                if (row >= 5)
                    row = 0;
                nextTickMillis = System.currentTimeMillis() + 0L;
            } else if (BaseScreen.isPressed(KEY_UP)) {
                row--;
                if (row < 0)
                    row = 4;
                nextTickMillis = System.currentTimeMillis() + 0L;
            } else if (BaseScreen.isPressed(KEY_RIGHT) || BaseScreen.isPressed(KEY_FIRE)) {
                // Buying raises a stat by one, up to 8, when funds cover upgradeCosts of its
                // current level.
                if (garageSlots[row] < 8) {
                    byte cost = GameEngine.upgradeCosts[garageSlots[row]];
                    if (garageFunds >= cost) {
                        garageSlots[row]++;
                        garageFunds -= cost;
                    }
                }

                nextTickMillis = System.currentTimeMillis() + 0L;
                clearKeys(KEY_FIRE | KEY_SOFT_LEFT);
            } else if (BaseScreen.isPressed(KEY_LEFT)) {
                // Selling refunds the cost of the level below and stops at the committed value, so
                // only this visit's purchases can be undone.
                if (garageSlots[row] > currentSlot[row]) {
                    byte cost = GameEngine.upgradeCosts[garageSlots[row] - 1];
                    garageSlots[row]--;
                    garageFunds += cost;
                }
                nextTickMillis = System.currentTimeMillis() + 0L;
            }

            garageCursor = (byte)row;

            if (BaseScreen.isPressed(KEY_SOFT_LEFT)) {
                nextTickMillis = System.currentTimeMillis() + 0L;
                garageConfirm = true;
            } else if (BaseScreen.isPressed(KEY_SOFT_RIGHT)) {
                nextTickMillis = System.currentTimeMillis() + 0L;
                nextStateAfter = 17;
                switchState((byte) 14);
            }
        }

        return menuScreen;
    }

    private static void drawGarage(Graphics g) {
        int w = ScreenMetrics.width();
        int h = ScreenMetrics.height();

        clearScreen(g);
        Draw.fillGradient(0, 0, 480, 200, 4537867, 13888189);

        for (int i = -1; i < visibleSparks; i++)
            Draw.drawImage(327, i * 9 + sparkFrame, ScreenMetrics.height() >> 1, 0, 0);

        int barX = (w >> 1) + (w >> 6);
        int barLabelX = barX - (w >> 4) - (w >> 6);
        byte slots[] = garageSlots;
        int baseY = (h >> 1) - (h >> 4);

        Draw.drawString(g, 1, Main.textStrings[79], titleX, 30, 1);
        carSelectSprite.draw(g, selectedSlot, 0L, w - (w >> 2), (h >> 3) + (h >> 3), 0, false);
        Draw.drawImage(355, w >> 2, (h >> 2) - (h >> 5), 0, 0);
        g.setColor(65280);
        // Funds bar width is garageFunds * garageBarUnit.
        g.fillRect((w >> 4) - 10 + 2, (h >> 2) + (h >> 5), garageFunds * garageBarUnit, (h >> 5) + (h >> 6));
        Draw.drawImage(358, (w >> 4) - 10, (h >> 2) + (h >> 5), 0, 0);
        // Funds are shown as two digits, each drawn as image 142 + digit, tens on the left.
        Draw.drawImage(142 + (garageFunds % 10), (w >> 2) + (w >> 5), (h >> 2) + (h >> 3), 0, 0);
        Draw.drawImage(142 + (garageFunds / 10), ((w >> 2) - (w >> 4)) + (w >> 5), (h >> 2) + (h >> 3), 0, 0);

        int cursorY = (baseY + rowStep * (garageCursor + 1)) - (w >> 5);
        Draw.drawImage(390, (barLabelX + (w >> 4)) - 15, cursorY + 40, 0, 0);
        Draw.drawImage(391, ((w - (w >> 4)) - (w >> 5)) + 15, cursorY + 40, 0, 0);

        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 8; j++)
                Draw.drawImage(
                               slots[i] > j ? 357 : 356,
                               barX + j * cellWidth,
                               (baseY + 30) + rowStep * (i + 1),
                               0,
                               0);
        }

        g.setColor(16777215);
        Draw.drawString(g, 2, Main.textStrings[7], barLabelX, (baseY + (h >> 5)) + rowStep * 1, 8);
        Draw.drawString(g, 2, Main.textStrings[8], barLabelX, (baseY + (h >> 5)) + rowStep * 2, 8);
        Draw.drawString(g, 2, Main.textStrings[9], barLabelX, (baseY + (h >> 5)) + rowStep * 3, 8);
        Draw.drawString(g, 2, Main.textStrings[10], barLabelX, (baseY + (h >> 5)) + rowStep * 4, 8);
        Draw.drawString(g, 2, Main.textStrings[11], barLabelX, (baseY + (h >> 5)) + rowStep * 5, 8);

        arrowSprite.draw(g, 2, System.currentTimeMillis(), ScreenMetrics.width() / 2 + ScreenMetrics.width() / 4, baseY + 30, 0, true);
        arrowSprite.draw(g, 3, System.currentTimeMillis(), ScreenMetrics.width() / 2 + ScreenMetrics.width() / 4, (baseY + 30) + rowStep * 6, 0, true);
        drawLabel(g, 0, rightMargin);
        drawLabel(g, 2, leftMargin);

        if (garageConfirm)
            Draw.drawString(Draw.graphics, 2, Main.textStrings[73], w >> 1, h - (h >> 3), 1);
    }

    private static void enterOptions() {
        Effects.addMenuButtons(true, false, true);
        Effects.addSprite(0, 266, 160, 266, 3, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(320, 266, 160, 266, 4, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(160, 0, 160, 266, 5, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(160, 533, 160, 266, 6, 1, -1, -1, -1, -1, 2);
        nextTickMillis = System.currentTimeMillis() + 0L;
    }

    private static BaseScreen updateOptions() {
        if (busy || inputLocked) {
            return menuScreen;
        }
        tickSparks();

        if (System.currentTimeMillis() > nextTickMillis) {
            if (BaseScreen.isPressed(KEY_DOWN)) {
                settingsCursor++;
                if (settingsCursor >= 2)
                    settingsCursor = 0;
                nextTickMillis = System.currentTimeMillis() + 0L;
            } else if (BaseScreen.isPressed(KEY_UP)) {
                settingsCursor--;
                if (settingsCursor < 0)
                    settingsCursor = 1;
                nextTickMillis = System.currentTimeMillis() + 0L;
            }

            if (BaseScreen.isPressed(KEY_LEFT) || BaseScreen.isPressed(KEY_RIGHT)) {
                if (settingsCursor == 0) {
                    toggleSound();
                } else {
                    // Left steps to the next language file, right to the previous, with wrap over
                    // the five files; the text table is reloaded at once.
                    if (BaseScreen.isPressed(KEY_LEFT)) {
                        langIndex++;
                        if (langIndex >= 5)
                            langIndex = 0;
                    } else if (BaseScreen.isPressed(KEY_RIGHT)) {
                        langIndex--;
                        if (langIndex < 0)
                            langIndex = 4;
                    }
                    Main.textStrings = loadLangStrings(langFiles[langIndex]);
                }
                nextTickMillis = System.currentTimeMillis() + 0L;
            }

            // Fire toggles sound or steps the language forward.
            if (BaseScreen.isPressed(KEY_FIRE) || BaseScreen.isPressed(KEY_SOFT_LEFT)) {
                if (settingsCursor == 0) {
                    toggleSound();
                } else {
                    langIndex++;
                    if (langIndex >= 5)
                        langIndex = 0;
                    Main.textStrings = loadLangStrings(langFiles[langIndex]);
                }
            }

            if (BaseScreen.isPressed(KEY_SOFT_RIGHT)) {
                nextTickMillis = System.currentTimeMillis() + 0L;
                switchState((byte) 1);
            }
        }

        return menuScreen;
    }

    /**
     * Flips sound and restarts music: track 1 looping when the options screen is showing, track 2
     * once anywhere else.
     */
    public static void toggleSound() {
        soundEnabled = !soundEnabled;
        SoundManager.getInstance().stop();
        if (soundEnabled) {
            if (Main.getState() == menuScreen && screenId == 6)
                SoundManager.getInstance().play(1, true);
            else
                SoundManager.getInstance().play(2, false);
        }
    }

    private static void drawOptions(Graphics g) {
        clearScreen(g);
        int centerX = ScreenMetrics.centerX();
        Draw.drawString(g, 1, Main.textStrings[12], titleX, 30, 1);
        drawLabel(g, 24, leftMargin);
        drawLabel(g, 0, rightMargin);

        if (busy)
            return;

        drawBackdrop();
        arrowSprite.draw(g, 2, System.currentTimeMillis(), ScreenMetrics.width() / 2, titleRowY - titleRowGap, 0, true);
        arrowSprite.draw(g, 3, System.currentTimeMillis(), ScreenMetrics.width() / 2, titleRowY + titleRowGap * 7 + 20, 0, true);
        drawFade(g, 0, settingsTop + textRowStep * (2 * settingsCursor + 2) - 2, ScreenMetrics.width(), Draw.fontHeights[2] - 2);

        // Text 12 + 4 or 12 + 5 gives the on or off word, 16 or 17.
        int saved = soundEnabled ? 4 : 5;
        int idx = settingsTop + textRowStep;
        Draw.drawString(g, 2, Main.textStrings[89], centerX, idx, 1);
        idx += textRowStep;
        Draw.drawString(g, 2, Main.textStrings[14] + Main.textStrings[12 + saved], centerX, idx, 1);
        if (settingsCursor == 0) {
            Draw.drawImage(390, ScreenMetrics.width() >> 2, idx, 0, 0);
            Draw.drawImage(391, ScreenMetrics.width() - (ScreenMetrics.width() >> 2), idx, 0, 0);
        }

        idx = settingsTop + textRowStep * 3;
        Draw.drawString(g, 2, Main.textStrings[15], centerX, idx, 1);
        idx += textRowStep;
        Draw.drawString(g, 2, Main.textStrings[100 + langIndex], titleCenterX, idx, 1);
        if (settingsCursor == 1) {
            Draw.drawImage(390, ScreenMetrics.width() >> 2, idx, 0, 0);
            Draw.drawImage(391, ScreenMetrics.width() - (ScreenMetrics.width() >> 2), idx, 0, 0);
        }
    }

    private static void enterSettings() {
        optionIndex = 0;
        nextTickMillis = System.currentTimeMillis() + 0L;
        // Back from settings in career play returns here through the confirm state, which answers
        // its own question with row 1, so the career is saved before the modes screen opens. A no
        // answer goes to modes without saving; the second consumeConfirm returns the same stored
        // answer.
        if (confirmWaiting) {
            if (consumeConfirm()) {
                transitioning = false;
                saveGame();
                switchState((byte) 2);
                return;
            }

            if (!consumeConfirm()) {
                transitioning = false;
                switchState((byte) 2);
            }
        }

        // Copies the saved name into the edit buffer; stops at once when no name is set.
        for (int i = 0; i < playerName.length; i++) {
            if (playerNameChars == null)
                break;
            playerName[i] = playerNameChars[i];
        }

        Effects.addMenuButtons(true, false, true);
        Effects.addSprite(160, 0, 160, 266, 5, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(160, 533, 160, 266, 6, 1, -1, -1, -1, -1, 2);
    }

    private static BaseScreen updateSettings() {
        tickSparks();

        if (System.currentTimeMillis() > nextTickMillis) {
            if (editingName) {
                if (BaseScreen.isPressed(KEY_RIGHT)) {
                    nameCursor++;
                    // Left and right move the cursor, clamped to the six characters.
                    if (nameCursor > (byte)(playerName.length - 1)) {
                        nameCursor = (byte)(playerName.length - 1);
                        resetFade();
                    }
                }

                if (BaseScreen.isPressed(KEY_LEFT)) {
                    nameCursor--;
                    if (nameCursor < 0) {
                        nameCursor = 0;
                        resetFade();
                    }
                }

                if (BaseScreen.isPressed(KEY_UP)) {
                    // Steps the character through the big font's character list with wrap; indexOf
                    // searches from 0 to its last index.
                    int idx = Main.bigFont.indexOf(playerName[nameCursor], 0, Main.bigFont.chars.length - 1);
                    idx++;
                    if (idx == Main.bigFont.chars.length)
                        idx = 0;
                    playerName[nameCursor] = Main.bigFont.chars[idx];
                    resetFade();
                }

                if (BaseScreen.isPressed(KEY_DOWN)) {
                    int idx = Main.bigFont.indexOf(playerName[nameCursor], 0, Main.bigFont.chars.length - 1);
                    idx--;
                    if (idx < 0)
                        idx = Main.bigFont.chars.length - 1;
                    playerName[nameCursor] = Main.bigFont.chars[idx];
                    resetFade();
                }

                // Confirm: the saved name now refers to the edit buffer, and the menu sprites
                // replace the editing ones.
                if (BaseScreen.isPressed(KEY_FIRE) || BaseScreen.isPressed(KEY_SOFT_LEFT)) {
                    editingName = false;
                    playerNameChars = playerName;
                    clearKeys(KEY_FIRE | KEY_SOFT_LEFT);
                    Effects.clearSprites();
                    Effects.addMenuButtons(true, false, true);
                    Effects.addSprite(160, 0, 160, 266, 5, 1, -1, -1, -1, -1, 2);
                    Effects.addSprite(160, 533, 160, 266, 6, 1, -1, -1, -1, -1, 2);
                }

                // Soft-right blanks the character under the cursor.
                if (BaseScreen.isPressed(KEY_SOFT_RIGHT))
                    playerName[nameCursor] = ' ';

                nextTickMillis = System.currentTimeMillis() + 0L;
            } else {
                // Rows: 0 state 20, 1 car picker, 2 garage, 3 stats, 4 name edit. Outside
                // PURCHASED play only rows 0 and 1 exist; up wraps to 1 and down past 1 wraps to
                // 0.
                if (BaseScreen.isPressed(KEY_UP)) {
                    optionIndex--;
                    if (PURCHASED) {
                        if (optionIndex < 0)
                            optionIndex = 4;
                    } else if (optionIndex < 0)
                        optionIndex = 1;

                    nextTickMillis = System.currentTimeMillis() + 0L;
                    resetFade();
                } else if (BaseScreen.isPressed(KEY_DOWN)) {
                    optionIndex++;
                    if (optionIndex >= 5)
                        optionIndex = 0;
                    if (!PURCHASED && optionIndex >= 2)
                        optionIndex = 0;
                    nextTickMillis = System.currentTimeMillis() + 0L;
                    resetFade();
                } else if (BaseScreen.isPressed(KEY_FIRE) || BaseScreen.isPressed(KEY_SOFT_LEFT)) {
                    if (optionIndex == 0) {
                        switchState((byte) 20);
                    } else if (optionIndex == 1) {
                        switchState((byte) 3);
                    } else if (optionIndex == 2) {
                        showBonus = false;
                        setState((byte) 5);
                    } else if (optionIndex == 3) {
                        switchState((byte) 19);
                    } else if (optionIndex == 4) {
                        editingName = true;
                        Effects.clearSprites();
                        Effects.addMenuButtons(true, false, true);
                        Effects.addSprite(0, 0, 160, 133, 3, 1, -1, -1, -1, -1, 2);
                        Effects.addSprite(320, 0, 160, 133, 4, 1, -1, -1, -1, -1, 2);
                        Effects.addSprite(0, 0, 480, 133, 5, 1, -1, -1, -1, -1, 2);
                        Effects.addSprite(0, 133, 480, 133, 6, 1, -1, -1, -1, -1, 2);
                    }
                    clearKeys(KEY_FIRE | KEY_SOFT_LEFT);
                }

                // Back: career play asks through text 74, which updateConfirm answers itself; a
                // free session returns to the main menu.
                if (BaseScreen.isPressed(KEY_SOFT_RIGHT)) {
                    nextTickMillis = System.currentTimeMillis() + 0L;
                    if (PURCHASED)
                        showConfirm((byte) 17, Main.textStrings[74]);
                    else
                        switchState((byte) 1);
                }
            }
        }

        return menuScreen;
    }

    private static void drawSettings(Graphics g) {
        int w = ScreenMetrics.width();
        int h = ScreenMetrics.height();

        g.setColor(0);
        g.fillRect(0, 0, w, h);
        clearScreen(g);

        if (busy)
            return;

        drawBackdrop();

        if (!editingName) {
            arrowSprite.draw(g, 2, System.currentTimeMillis(), ScreenMetrics.width() / 2, titleRowY - titleRowGap, 0, true);
            arrowSprite.draw(g, 3, System.currentTimeMillis(), ScreenMetrics.width() / 2, titleRowY + titleRowGap * 7 + 20, 0, true);
        }

        if (PURCHASED) {
            if (!editingName) {
                drawFade(g, 0, settingsRowY + rowStepSmall * optionIndex - 2, ScreenMetrics.width(), Draw.fontHeights[2] - 2);
            }
            Draw.drawImage(391, w >> 3, settingsRowY + rowStepSmall * optionIndex, 0, 0);
            Draw.drawImage(390, w - (w >> 3) - (w >> 6), settingsRowY + rowStepSmall * optionIndex, 0, 0);
        } else {
            // Outside PURCHASED play the two rows are drawn two rows lower, so the highlight is
            // moved to match.
            drawFade(g, 0, settingsRowY + rowStepSmall * optionIndex + (rowStepSmall << 1) - 2, ScreenMetrics.width(), Draw.fontHeights[2] - 2);
            Draw.drawImage(391, w >> 4, settingsRowY + rowStepSmall * optionIndex + (rowStepSmall << 1), 0, 0);
            Draw.drawImage(390, w - (w >> 4), settingsRowY + rowStepSmall * optionIndex + (rowStepSmall << 1), 0, 0);
        }

        if (PURCHASED) {
            Draw.drawString(g, 2, Main.textStrings[38], w >> 1, settingsRowY, 1);
            Draw.drawString(g, 2, Main.textStrings[36], w >> 1, settingsRowY + rowStepSmall, 1);
        } else {
            Draw.drawString(g, 2, Main.textStrings[38], w >> 1, settingsRowY + (rowStepSmall << 1), 1);
            Draw.drawString(g, 2, Main.textStrings[36], w >> 1, settingsRowY + (rowStepSmall << 1) + rowStepSmall, 1);
        }

        if (PURCHASED) {
            if (showBonus && optionIndex != 2)
                drawFadeDark(g, 0, (settingsRowY + rowStepSmall * 2) - 2, w, Draw.fontHeights[2] - 2);
            Draw.drawString(g, 2, Main.textStrings[39], w >> 1, settingsRowY + rowStepSmall * 2, 1);
            Draw.drawString(g, 2, Main.textStrings[40], w >> 1, settingsRowY + rowStepSmall * 3, 1);
            Draw.drawString(g, 2, Main.textStrings[37], w >> 1, settingsRowY + rowStepSmall * 4, 1);
        }

        if (editingName) {
            // Name editing: character i sits at width / 4 + menuGap * (i + 1), with a highlight
            // box and two triangles at the cursor.
            int arrowX = ((w >> 2) + menuGap * (nameCursor + 1)) - (w >> 6);
            int arrowY = 30 + (h >> 5);
            int arrowH = (h >> 4) + (h >> 5);

            drawFade(g, (w >> 2) + menuGap * (nameCursor + 1) - (w >> 5), arrowY + (h >> 6), (w >> 4), Draw.fontHeights[1] + 4);
            for (int i = 0; i < 6; i++)
                Draw.drawString(g, 1, String.valueOf(playerName[i]), (w >> 2) + menuGap * (i + 1), arrowY + (h >> 6) + 14, 1);

            g.setColor(16671768);
            g.fillTriangle(arrowX, arrowY, arrowX + (w >> 5), arrowY, arrowX + (w >> 6), arrowY - (h >> 5));
            arrowH -= 15;
            g.fillTriangle(arrowX, arrowY + arrowH, arrowX + (w >> 5), arrowY + arrowH, arrowX + (w >> 6), (arrowY + arrowH) + (h >> 5));
        } else {
            if (PURCHASED)
                Draw.drawString(g, 1, String.valueOf(playerNameChars), titleX, 30, 1);
            else
                Draw.drawString(g, 1, Main.textStrings[87], titleX, 30, 1);
        }

        if (editingName) {
            // The delete caption shows while any character is not blank.
            boolean canDelete = false;
            for (int i = 0; i < playerName.length; i++) {
                if (playerName[i] != ' ') {
                    canDelete = true;
                    break;
                }
            }
            if (canDelete)
                drawLabel(g, 22, rightMargin);
        } else {
            drawLabel(g, 0, rightMargin);
        }
        drawLabel(g, 2, leftMargin);
    }

    /**
     * The store is deleted and recreated first, so it only ever holds the one record that
     * loadRecord reads back. Returns false when deleteRecord fails, the store lacks space for
     * data, or the store cannot be opened or written.
     */
    private static boolean saveRecord(byte data[]) {
        // Stops before opening when deleteRecord reports failure.
        if (!deleteRecord("Dderby"))
            return false;
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("Dderby", true);

            // Checked before adding, so a record larger than the free space is not written.
            if (data.length > recordStore.getSizeAvailable()) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception exception) {}
                return false;
            }
            recordStore.addRecord(data, 0, data.length);
        } catch (Exception exception) {
            return false;
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception exception) {}
        }
        return true;
    }

    /**
     * Deletes only while recordStore holds a store opened earlier. RecordStoreNotFoundException
     * and other RecordStoreExceptions count as success, any other exception as failure.
     */
    private static boolean deleteRecord(String name) {
        boolean deleted = true;
        try {
            if (recordStore != null) {
                RecordStore.deleteRecordStore(name);
                recordStore = null;
            }
        } catch (RecordStoreNotFoundException notFound) {
            deleted = true;
        } catch (RecordStoreException storeException) {
            deleted = true;
        } catch (Exception exception) {
            deleted = false;
        }
        return deleted;
    }

    /**
     * Returns the last record of the Dderby store, reading ids 1 to getNumRecords in turn, or null
     * when the store is missing, empty or unreadable; those cases also call deleteRecord.
     */
    private static byte[] loadRecord() {
        byte data[] = null;
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("Dderby", false);
            int count = recordStore.getNumRecords();
            if (count == 0) {
                recordStore.closeRecordStore();
                deleteRecord("Dderby");
                return null;
            }

            for (int j = 0; j < count; j++)
                data = recordStore.getRecord(j + 1);

            recordStore.closeRecordStore();
            return data;
        } catch (RecordStoreNotFoundException notFound) {
            deleteRecord("Dderby");
            return null;
        } catch (Exception exception) {
            deleteRecord("Dderby");
            return null;
        }
    }

    private static int readInt64(byte data[], int i) {
        int j = (data[i] & 0xff) << 56;
        j += (data[i + 1] & 0xff) << 48;
        j += (data[i + 2] & 0xff) << 40;
        j += (data[i + 3] & 0xff) << 32;
        j += (data[i + 4] & 0xff) << 24;
        j += (data[i + 5] & 0xff) << 16;
        j += (data[i + 6] & 0xff) << 8;
        j += data[i + 7] & 0xff;
        return j;
    }

    /**
     * Big-endian: bytes 0x00 0x00 0x0B 0xB8 read as 3000.
     */
    private static int readInt32(byte data[], int i) {
        int j = (data[i] & 0xff) << 24;
        j += (data[i + 1] & 0xff) << 16;
        j += (data[i + 2] & 0xff) << 8;
        j += data[i + 3] & 0xff;
        return j;
    }

    /**
     * Big-endian two-byte char, as writeChar stores it.
     */
    private static char readChar(byte data[], int i) {
        int j = (data[i] & 0xff) << 8;
        j += data[i + 1] & 0xff;
        return (char)j;
    }

    private static byte readByte(byte data[], int i) {
        return data[i];
    }

    /**
     * Each write method stores big-endian at i and returns its byte count, so callers advance with
     * i += write...(...).
     */
    private static int writeInt64(long value, byte data[], int i) {
        data[i++] = (byte)(value >> 56 & 0xffL);
        data[i++] = (byte)(value >> 48 & 0xffL);
        data[i++] = (byte)(value >> 40 & 0xffL);
        data[i++] = (byte)(value >> 32 & 0xffL);
        data[i++] = (byte)(value >> 24 & 0xffL);
        data[i++] = (byte)(value >> 16 & 0xffL);
        data[i++] = (byte)(value >> 8 & 0xffL);
        data[i] = (byte)(value & 0xffL);
        return 8;
    }

    private static int writeInt32(int value, byte data[], int i) {
        data[i++] = (byte)(value >> 24 & 0xff);
        data[i++] = (byte)(value >> 16 & 0xff);
        data[i++] = (byte)(value >> 8 & 0xff);
        data[i] = (byte)(value & 0xff);
        return 4;
    }

    private static int writeChar(char c, byte data[], int i) {
        data[i++] = (byte)(c >> 8 & 0xff);
        data[i] = (byte)(c & 0xff);
        return 2;
    }

    private static int writeByte(byte value, byte data[], int i) {
        data[i] = value;
        return 1;
    }

    private static void enterAward() {
        Effects.addMenuButtons(true, false, true);
        Effects.addSprite(0, 266, 160, 266, 3, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(320, 266, 160, 266, 4, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(160, 0, 160, 266, 5, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(160, 533, 160, 266, 6, 1, -1, -1, -1, -1, 2);

        resetMenuLoaded();
        awardIndex = 0;

        // Slideshow mode loads its page images once, static mode a smaller set once; updateAward
        // clears the flag when leaving for the menu.
        if (gmgMode == 2 && !awardImagesLoaded) {
            Draw.setImageList(new short[] {
                    72, 73, 74, 75, 15, 80
                });
            Draw.setLoading(true);
            Draw.loadImages();
            awardImagesLoaded = true;
            return;
        }
        if (gmgMode == 1 && gmgType == 1 && !awardImagesLoaded) {
            Draw.setImageList(new short[] {
                    75, 15
                });
            Draw.setLoading(true);
            Draw.loadImages();
            awardImagesLoaded = true;
        }
    }

    /**
     * Left and right move the page within 0 to awardMax. Other keys depend on gmgLocation: at
     * boot, fire opens the link state in WAP type and soft-left goes to the menu; from the menu,
     * fire or soft-left open the link in WAP type and soft-right returns; at exit, fire opens the
     * link and soft-right quits.
     */
    private static BaseScreen updateAward() {
        if (System.currentTimeMillis() > nextTickMillis) {
            if (BaseScreen.isPressed(KEY_LEFT)) {
                if (awardIndex > 0)
                    awardIndex--;
                nextTickMillis = System.currentTimeMillis() + 0L;
            } else if (BaseScreen.isPressed(KEY_RIGHT)) {
                if (awardIndex < awardMax)
                    awardIndex++;
                nextTickMillis = System.currentTimeMillis() + 0L;
            }

            switch (gmgLocation) {
                case 0:
                    if (BaseScreen.isPressed(KEY_FIRE) && gmgType == 0) {
                        nextTickMillis = System.currentTimeMillis() + 0L;
                        setState((byte) 9);
                        clearKeys(KEY_FIRE | KEY_SOFT_LEFT);
                    }
                    if (BaseScreen.isPressed(KEY_SOFT_LEFT)) {
                        nextTickMillis = System.currentTimeMillis() + 0L;
                        switchState((byte) 1);
                        awardImagesLoaded = false;
                    }
                    break;

                case 1:
                    if (BaseScreen.isPressed(KEY_FIRE) || BaseScreen.isPressed(KEY_SOFT_LEFT)) {
                        nextTickMillis = System.currentTimeMillis() + 0L;
                        if (gmgType == 0)
                            setState((byte) 9);
                    }
                    if (BaseScreen.isPressed(KEY_SOFT_RIGHT)) {
                        nextTickMillis = System.currentTimeMillis() + 0L;
                        switchState((byte) 1);
                        awardImagesLoaded = false;
                    }
                    break;

                case 2:
                    if (BaseScreen.isPressed(KEY_FIRE) || BaseScreen.isPressed(KEY_SOFT_LEFT)) {
                        nextTickMillis = System.currentTimeMillis() + 0L;
                        if (gmgType == 0)
                            setState((byte) 9);
                        clearKeys(KEY_FIRE | KEY_SOFT_LEFT);
                    }
                    if (BaseScreen.isPressed(KEY_SOFT_RIGHT)) {
                        nextTickMillis = System.currentTimeMillis() + 0L;
                        quitGame();
                    }
                    break;

                default:
                    break;
            }
        }
        return menuScreen;
    }

    private static void drawAward(Graphics g) {
        // On mode with WAP type draws nothing here.
        if (gmgMode == 1 && gmgType == 0)
            return;
        int titleY = ScreenMetrics.height() >> 3;
        int footerY = ScreenMetrics.height() - (ScreenMetrics.height() >> 4);
        g.setColor(0);
        g.fillRect(0, 0, ScreenMetrics.width(), ScreenMetrics.height());
        if (gmgMode == 1 && gmgType == 1) {
            if (awardAssetsLoaded)
                Draw.drawImage(377, 0, 0, 0, 0);
            // The page counter shows awardIndex + 1 of awardMax + 1.
            Draw.drawString(g, 2, Main.textStrings[209] + (awardIndex + 1) + "/" + (awardMax + 1), ScreenMetrics.centerX(), footerY, 1);
        } else if (gmgMode == 2) {
            Draw.drawImage(374 + awardIndex, 0, 0, 0, 0);
            Draw.drawImage(390, ScreenMetrics.width() >> 2, footerY, 0, 0);
            Draw.drawImage(391, ScreenMetrics.width() - (ScreenMetrics.width() >> 2), footerY, 0, 0);
            g.setColor(16777215);
            Draw.drawString(g, 2, Main.textStrings[210] + (awardIndex + 1) + "/" + (awardMax + 1), ScreenMetrics.centerX(), footerY, 1);
        }
        Draw.drawString(g, 2, langStrings[3], 240, titleY, 3);
        if (gmgLocation == 1)
            drawLabel(g, 0, rightMargin);
        else if (gmgLocation == 2)
            drawLabel(g, 18, rightMargin);
        if (gmgType == 0 || gmgLocation == 0)
            drawLabel(g, 8, leftMargin);
    }

    // reads the GMG-* JAD properties that configure the promotion screens
    private static void readAppProperties() {
        gmgMode = 0;
        // GMG-Modes is tried first, then GMG-Mode; spellings not listed leave gmgMode at 0.
        String mode = Main.instance.getAppProperty("GMG-Modes");
        if (mode == null)
            mode = Main.instance.getAppProperty("GMG-Mode");
        if (mode != null) {
            if (mode.equals("Off") || mode.equals("OFF") || mode.equals("off"))
                gmgMode = 0;
            else if (mode.equals("On") || mode.equals("ON") || mode.equals("on"))
                gmgMode = 1;
            else if (mode.equals("Slideshow") || mode.equals("SLIDESHOW"))
                gmgMode = 2;
        }
        // With the feature off, no other property is read.
        if (gmgMode == 0)
            return;

        String appState = Main.instance.getAppProperty("GMG-AppState");
        if (appState != null) {
            if (appState.equals("Open") || appState.equals("OPEN") || appState.equals("open"))
                gmgAppState = 1;
            else if (appState.equals("Close") || appState.equals("CLOSE") || appState.equals("close"))
                gmgAppState = 0;
        } else {
            gmgAppState = 0;
        }

        String type = Main.instance.getAppProperty("GMG-Type");
        if (type != null) {
            if (type.equals("WAP") || type.equals("Wap") || type.equals("wap"))
                gmgType = 0;
            else if (type.equals("Static") || type.equals("STATIC") || type.equals("static"))
                gmgType = 1;
        } else {
            gmgType = 0;
        }

        // Slideshow has three pages in WAP type (awardMax 2) and four in Static type.
        if (gmgMode == 2)
            awardMax = gmgType == 0 ? 2 : 3;

        urlList = new String[4];
        urlList[0] = Main.instance.getAppProperty("GMG-URL1");
        urlList[1] = Main.instance.getAppProperty("GMG-URL2");
        urlList[2] = Main.instance.getAppProperty("GMG-URL3");
        urlList[3] = Main.instance.getAppProperty("GMG-URL");
        // Each link lacking the scheme prefix gets it.
        for (int i = 0; i < 4; i++) {
            if (urlList[i] != null && !urlList[i].startsWith("http://"))
                urlList[i] = "http://" + urlList[i];
        }
        if (urlList[3] != null)
            langStrings[4] = urlList[3];
        // WAP type turns the feature off when its links are missing: On needs GMG-URL, Slideshow
        // needs GMG-URL1 to GMG-URL3.
        if (gmgType == 0 && (gmgMode == 1 && urlList[3] == null || gmgMode == 2 && (urlList[0] == null || urlList[1] == null || urlList[2] == null))) {
            gmgMode = 0;
            return;
        }

        String location = Main.instance.getAppProperty("GMG-Location");
        // Unknown location values count as Exit; a missing property gives Menu.
        if (location != null) {
            if (location.equals("Exit") || location.equals("EXIT") || location.equals("exit"))
                gmgLocation = 2;
            else if (location.equals("Menu") || location.equals("MENU") || location.equals("menu"))
                gmgLocation = 1;
            else if (location.equals("Boot") || location.equals("BOOT") || location.equals("boot"))
                gmgLocation = 0;
            else
                gmgLocation = 2;
            // Exit with Open state, and Boot with Close state, turn the feature off.
            if (gmgLocation == 2 && gmgAppState == 1 || gmgLocation == 0 && gmgAppState == 0) {
                gmgMode = 0;
                return;
            }
            try {
                // Checks that the image resource exists without decoding it.
                awardAssetsLoaded = Effects.instance.getClass().getResourceAsStream("/imgt.png") != null;
                return;
            } catch (Exception exception) {
                awardAssetsLoaded = false;
                return;
            }
        }
        gmgLocation = 1;
    }

    /**
     * Placeholders until readAppProperties and loadLangStrings fill entries.
     */
    private static void resetLangStrings() {
        for (int i = 0; i < langStrings.length; i++)
            langStrings[i] = "AAA";
    }

    /**
     * Hands the link to the platform, ignoring errors. In Close state the game quits; otherwise
     * the main menu opens.
     */
    private static void openUrl(String url) {
        try {
            Main.instance.platformRequest(url);
        } catch (Exception exception) {}
        if (gmgAppState == 0) {
            Main.instance.quit();
            return;
        }
        switchState((byte) 1);
    }

    private static void enterLink() {
        Effects.addMenuButtons(true, false, true);
        Effects.addSprite(0, 266, 160, 266, 3, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(320, 266, 160, 266, 4, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(160, 0, 160, 266, 5, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(160, 533, 160, 266, 6, 1, -1, -1, -1, -1, 2);
        nextTickMillis = System.currentTimeMillis() + 0L;
    }

    private static BaseScreen updateLink() {
        if (System.currentTimeMillis() > nextTickMillis) {
            if (BaseScreen.isPressed(KEY_SOFT_LEFT)) {
                nextTickMillis = System.currentTimeMillis() + 0L;
                // On uses the GMG-URL link, Slideshow the link of the current page.
                if (gmgMode == 1)
                    openUrl(urlList[3]);
                else if (gmgMode == 2)
                    openUrl(urlList[awardIndex]);
                if (gmgAppState == 0)
                    quitGame();
                clearKeys(KEY_SOFT_LEFT);
            }
            if (BaseScreen.isPressed(KEY_SOFT_RIGHT)) {
                nextTickMillis = System.currentTimeMillis() + 0L;
                // Back quits at the exit location, returns to the pages in slideshow mode, and
                // otherwise opens the menu.
                if (gmgLocation == 2)
                    quitGame();
                else if (gmgMode == 2)
                    setState((byte) 8);
                else
                    switchState((byte) 1);
            }
        }
        return menuScreen;
    }

    private static void drawLink(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenMetrics.width(), ScreenMetrics.height());
        drawLabel(g, 4, rightMargin);
        drawLabel(g, 2, leftMargin);
        g.setColor(16777215);
        // The message is text 213 in Open state and text 211 in Close state.
        if (gmgAppState == 1) {
            Draw.drawWrapped(
                           g,
                           Main.textStrings[213],
                           (ScreenMetrics.width() >> 2) - (ScreenMetrics.width() >> 4),
                           ScreenMetrics.centerY(),
                           (ScreenMetrics.width() >> 1) + (ScreenMetrics.width() >> 2),
                           2,
                           Draw.fontHeights[2] - 3,
                           0,
                           Main.textStrings[213].length());
            return;
        }
        if (gmgAppState == 0)
            Draw.drawWrapped(
                           g,
                           Main.textStrings[211],
                           2,
                           ScreenMetrics.centerY(),
                           ScreenMetrics.width() - 4,
                           2,
                           Draw.fontHeights[2] - 3,
                           0,
                           Main.textStrings[211].length());
    }

    private static void enterHelp() {
        nextTickMillis = System.currentTimeMillis() + 0L;
        helpPage = 0;
        Effects.addMenuButtons(false, false, true);
        Effects.addSprite(240, 0, 120, 800, 3, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(360, 0, 120, 800, 4, 1, -1, -1, -1, -1, 2);
    }

    /**
     * Help pages run from 0 to helpPageCount - 1 and do not wrap.
     */
    private static BaseScreen updateHelp() {
        if (busy || inputLocked) {
            return menuScreen;
        }
        tickSparks();

        if (System.currentTimeMillis() > nextTickMillis) {
            if (BaseScreen.isPressed(KEY_LEFT)) {
                if (helpPage > 0)
                    helpPage--;
                nextTickMillis = System.currentTimeMillis() + 0L;
            } else if (BaseScreen.isPressed(KEY_RIGHT)) {
                if (helpPage < helpPageCount - 1)
                    helpPage++;
                nextTickMillis = System.currentTimeMillis() + 0L;
            }

            if (BaseScreen.isPressed(KEY_SOFT_RIGHT)) {
                nextTickMillis = System.currentTimeMillis() + 0L;
                switchState((byte) 1);
            }
        }

        return menuScreen;
    }

    private static void drawHelp(Graphics g) {
        clearScreen(g);
        int w = ScreenMetrics.width();
        int h = ScreenMetrics.height();
        Draw.drawString(g, 1, Main.textStrings[85], titleX, 30, 1);
        drawLabel(g, 0, rightMargin);

        if (!busy) {
            drawBackdrop();
            Draw.drawWrapped(
                           g,
                           Main.textStrings[helpTextIds[helpPage]],
                           5,
                           -10,
                           w - 10,
                           2,
                           helpLineSpacing,
                           2,
                           Main.textStrings[helpTextIds[helpPage]].length());
        }
        // The page counter is 1-based; the arrows hide at the first and last page.
        Draw.drawString(g, 2, (helpPage + 1) + "/" + helpPageCount, w - (w >> 2), (h - (h >> 2)) + (h >> 5), 1);
        if (helpPage > 0)
            Draw.drawImage(390, (w - (w >> 2)) - (w >> 3), (h - (h >> 2)) + (h >> 5), 0, 0);
        if (helpPage < helpPageCount - 1)
            Draw.drawImage(391, (w - (w >> 2)) + (w >> 4) + (w >> 5), (h - (h >> 2)) + (h >> 5), 0, 0);
    }

    public static byte getLanguage() {
        return langIndex;
    }

    /**
     * Only sets the index; the text table is not reloaded here.
     */
    public static void setLanguage(byte language) {
        langIndex = language;
    }

    private static void enterFirstOptions() {
        Effects.addMenuButtons(true, false, false);
        Effects.addSprite(0, 266, 160, 266, 3, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(320, 266, 160, 266, 4, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(160, 0, 160, 266, 5, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(160, 533, 160, 266, 6, 1, -1, -1, -1, -1, 2);
        // Sound starts off on this first screen.
        soundEnabled = false;
        nextTickMillis = System.currentTimeMillis() + 0L;
        loadMenuAssets();
    }

    private static BaseScreen updateFirstOptions() {
        if (busy || inputLocked) {
            return menuScreen;
        }
        tickSparks();

        if (System.currentTimeMillis() > nextTickMillis) {
            if (BaseScreen.isPressed(KEY_DOWN)) {
                menuTab++;
                if (menuTab >= 2)
                    menuTab = 0;
                // This screen waits 200 ms between actions.
                nextTickMillis = System.currentTimeMillis() + 200L;
                resetFade();
            } else if (BaseScreen.isPressed(KEY_UP)) {
                menuTab--;
                if (menuTab < 0)
                    menuTab = 1;
                nextTickMillis = System.currentTimeMillis() + 200L;
                resetFade();
            }

            if (BaseScreen.isPressed(KEY_LEFT)) {
                if (menuTab == 0) {
                    langIndex++;
                    if (langIndex >= 5)
                        langIndex = 0;
                    Main.textStrings = loadLangStrings(langFiles[langIndex]);
                } else if (menuTab == 1) {
                    toggleSound();
                }
                nextTickMillis = System.currentTimeMillis() + 200L;
                resetFade();
            } else if (BaseScreen.isPressed(KEY_RIGHT)) {
                if (menuTab == 0) {
                    langIndex--;
                    if (langIndex < 0)
                        langIndex = 4;
                    Main.textStrings = loadLangStrings(langFiles[langIndex]);
                } else if (menuTab == 1) {
                    toggleSound();
                }
                nextTickMillis = System.currentTimeMillis() + 200L;
                resetFade();
            }

            if (BaseScreen.isPressed(KEY_SOFT_LEFT) || BaseScreen.isPressed(KEY_FIRE)) {
                nextTickMillis = System.currentTimeMillis() + 200L;
                // Confirm: with the feature on at the Boot location, the link or slideshow comes
                // before the menu.
                if (gmgMode != 0) {
                    if (gmgLocation == 0) {
                        if (gmgMode == 1 && gmgType == 0)
                            setState((byte) 9);
                        else
                            setState((byte) 8);
                    } else {
                        switchState((byte) 1);
                    }
                } else {
                    switchState((byte) 1);
                }
                clearKeys(KEY_SOFT_LEFT | KEY_FIRE);
            }
        }
        return menuScreen;
    }

    private static void drawFirstOptions(Graphics g) {
        clearScreen(g);
        Draw.drawString(g, 1, Main.textStrings[82], titleX, 30, 1);
        drawLabel(g, 8, leftMargin);
        if (busy)
            return;

        drawBackdrop();
        Draw.drawString(g, 2, Main.textStrings[88], titleCenterX, titleRowY + titleRowGap, 1);
        int langY = titleRowY + titleRowGap * 2;
        if (menuTab == 0) {
            drawFade(g, 0, langY - 2, ScreenMetrics.width(), Draw.fontHeights[2] - 2);
            Draw.drawImage(390, ScreenMetrics.width() >> 2, langY, 0, 0);
            Draw.drawImage(391, ScreenMetrics.width() - (ScreenMetrics.width() >> 2), langY, 0, 0);
        }
        Draw.drawString(g, 2, Main.textStrings[100 + langIndex], titleCenterX, langY, 1);
        Draw.drawString(g, 2, Main.textStrings[89], titleCenterX, titleRowY + titleRowGap * 4, 1);
        int soundY = titleRowY + titleRowGap * 5;
        if (menuTab == 1) {
            drawFade(g, 0, soundY - 2, ScreenMetrics.width(), Draw.fontHeights[2] - 2);
            Draw.drawImage(390, ScreenMetrics.width() >> 2, soundY, 0, 0);
            Draw.drawImage(391, ScreenMetrics.width() - (ScreenMetrics.width() >> 2), soundY, 0, 0);
        }
        Draw.drawString(g, 2, soundEnabled ? Main.textStrings[16] : Main.textStrings[17], titleCenterX, soundY, 1);
        arrowSprite.draw(g, 2, System.currentTimeMillis(), ScreenMetrics.width() / 2, titleRowY - titleRowGap, 0, true);
        arrowSprite.draw(g, 3, System.currentTimeMillis(), ScreenMetrics.width() / 2, titleRowY + titleRowGap * 7 + 20, 0, true);
    }

    /**
     * Opens with row 0 selected and no answer.
     */
    private static void enterConfirm() {
        nextTickMillis = System.currentTimeMillis() + 0L;
        confirmResult = false;
        confirmIndex = 0;

        Effects.addMenuButtons(true, false, false);
        Effects.addSprite(160, 0, 160, 266, 5, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(160, 533, 160, 266, 6, 1, -1, -1, -1, -1, 2);
    }

    private static BaseScreen updateConfirm() {
        tickSparks();
        if (System.currentTimeMillis() > nextTickMillis) {
            // Up and down toggle between row 0 and row 1.
            if (BaseScreen.isPressed(KEY_UP)) {
                confirmIndex--;
                if (confirmIndex < 0)
                    confirmIndex = 1;
                nextTickMillis = System.currentTimeMillis() + 0L;
            } else if (BaseScreen.isPressed(KEY_DOWN)) {
                confirmIndex++;
                if (confirmIndex >= 2)
                    confirmIndex = 0;
                nextTickMillis = System.currentTimeMillis() + 0L;
            }

            // The back confirmation (texts 74) is answered with row 1 without waiting for a key.
            // The test is by reference, so confirmText must come from the current Main.textStrings
            // array. A language reload between showConfirm and this check would make it fail.
            if (BaseScreen.isPressed(KEY_FIRE | KEY_SOFT_LEFT) || confirmText == Main.textStrings[74]) {
                if (confirmText == Main.textStrings[74])
                    confirmIndex = 1;
                nextTickMillis = System.currentTimeMillis() + 0L;
                clearKeys(KEY_FIRE | KEY_SOFT_LEFT);
                confirmYes();
            }
        }

        return menuScreen;
    }

    private static void drawConfirm(Graphics g) {
        screenId = confirmReturnState;
        screenId = 11;
        // The self-answered back question draws nothing.
        if (confirmText == Main.textStrings[74])
            return;

        int w = ScreenMetrics.width();
        int h = ScreenMetrics.height();

        g.setColor(0);
        g.fillRect(0, 0, w, h);

        menuBannerSprite.draw(g, 0, System.currentTimeMillis(), ScreenMetrics.width() >> 1, ScreenMetrics.height() >> 1, 0, false);
        for (int i = -1; i < visibleSparks; i++) {
            Draw.drawImage(327, i * 9 + sparkFrame, ((h - menuBannerSprite.frameSize(0)) >> 1) - 15, 0, 0);
            Draw.drawImage(327, i * 9 + sparkFrame, ((h + menuBannerSprite.frameSize(0)) >> 1) - 15, 0, 0);
        }
        arrowSprite.draw(g, 2, System.currentTimeMillis(), ScreenMetrics.width() / 2, ((h - menuBannerSprite.frameSize(0)) >> 1) - 15 - 50, 0, true);
        arrowSprite.draw(g, 3, System.currentTimeMillis(), ScreenMetrics.width() / 2, ((h + menuBannerSprite.frameSize(0)) >> 1) - 15 + 50, 0, true);

        // The highlight and arrow follow confirmIndex: row 0 at the middle, row 1 one sixteenth of
        // the height lower.
        if (confirmIndex == 0) {
            drawFade(g, 0, h >> 1, w, Draw.fontHeights[1]);
            Draw.drawImage(391, w >> 2, (h >> 1) + 3, 0, 0);
        } else {
            drawFade(g, 0, (h >> 1) + (h >> 4), w, Draw.fontHeights[1]);
            Draw.drawImage(391, w >> 2, ((h >> 1) + (h >> 4)) + 3 + 10, 0, 0);
        }
        Draw.drawString(g, 1, confirmText, w >> 1, (h >> 2) + (h >> 3), 1);
        Draw.drawString(g, 1, Main.textStrings[207], w >> 1, (h >> 1) + 12, 1);
        Draw.drawString(g, 1, Main.textStrings[206], w >> 1, (h >> 1) + (h >> 4) + 12, 1);
        drawLabel(g, 2, leftMargin);
    }

    /**
     * Opens the yes/no state. The answer is delivered to the enter method of state through
     * confirmWaiting, so that method must call consumeConfirm.
     */
    private static void showConfirm(byte state, String text) {
        confirmReturnState = state;
        confirmText = text;
        setState((byte) 11);
    }

    /**
     * Every answer goes through here: row 1 gives true, row 0 false, and the return state is
     * entered with confirmWaiting set.
     */
    private static void confirmYes() {
        confirmResult = confirmIndex != 0;
        confirmWaiting = true;
        setState(confirmReturnState);
    }

    /**
     * Clears the waiting flag and returns the stored answer; a second call returns the same
     * answer.
     */
    private static boolean consumeConfirm() {
        confirmWaiting = false;
        return confirmResult;
    }

    /**
     * busy stays set until updateTransition enters the target.
     */
    private static void enterTransition() {
        nextTickMillis = System.currentTimeMillis() + 0L;
        busy = true;
        if (nextStateAfter == 10 || nextStateAfter == 13)
            loadMenuAssets();
    }

    /**
     * Animated hand-over to state.
     */
    private static void transitionTo(byte state) {
        nextStateAfter = state;
        setState((byte) 14);
    }

    /**
     * Opening phase: the offset grows 35 px per step until it reaches the width. Closing phase: 20
     * px per step until width / 4, then the target state is entered. On a 480-wide screen that is
     * 14 opening steps (490) and 6 closing steps (120); steps run at most every 5 ms.
     */
    private static BaseScreen updateTransition() {
        if (System.currentTimeMillis() > transitionNextMillis) {
            transitionOffset += 20;
            if (!transitionClosing) {
                transitionOffset += 15;
                if (transitionOffset >= ScreenMetrics.width()) {
                    transitionOffset = 0;
                    transitionClosing = true;
                }
            } else if (transitionOffset >= ScreenMetrics.width() >> 2) {
                transitionOffset = 0;
                transitionClosing = false;
                busy = false;
                setState(nextStateAfter);
            }
            transitionNextMillis = System.currentTimeMillis() + 5L;
        }
        return menuScreen;
    }

    /**
     * Paints the target state underneath by swapping screenId, then the moving strips: two strips
     * meeting from the sides, then a black band opening from the middle with a strip at each edge.
     */
    private void drawTransition(Graphics g) {
        screenId = nextStateAfter;
        paint(g);
        screenId = 14;
        if (!transitionClosing) {
            for (int i = -1; i < visibleSparks; i++) {
                Draw.drawImage(327, i * 9 + transitionOffset - rippleSpan, rippleY, 0, 0);
                Draw.drawImage(327, i * 9 + ScreenMetrics.width() - transitionOffset, rippleY, 0, 2);
            }
            return;
        }
        for (int i = -1; i < visibleSparks; i++) {
            Draw.drawImage(327, i * 9, rippleY - transitionOffset, 0, 0);
            Draw.drawImage(327, i * 9, rippleY + transitionOffset, 0, 2);
            g.setColor(0);
            g.fillRect(0, rippleY - transitionOffset, ScreenMetrics.width(), transitionOffset << 1);
        }
    }

    /**
     * Steps sparkFrame 1 to 9 every 40 ms; drawing the 9-pixel spark image every 9 px shifted by
     * sparkFrame makes the strip appear to move one pixel per step.
     */
    private static void tickSparks() {
        if (System.currentTimeMillis() > sparkNextMillis) {
            sparkFrame++;
            if (sparkFrame > 9)
                sparkFrame = 1;
            sparkNextMillis = System.currentTimeMillis() + 40L;
        }
    }

    /**
     * Draws on Draw.graphics rather than a passed context; the lower strip runs from the right, so
     * the two strips move in opposite directions.
     */
    private static void drawBackdrop() {
        menuBannerSprite.draw(Draw.graphics, 0, System.currentTimeMillis(), ScreenMetrics.width() >> 1, ScreenMetrics.height() >> 1, 0, false);
        for (int i = -1; i < visibleSparks; i++) {
            Draw.drawImage(327, i * 9 + sparkFrame, (ScreenMetrics.height() >> 1) - 135, 0, 0);
            Draw.drawImage(327, ScreenMetrics.width() - ((i + 1) * 9 + sparkFrame), ((ScreenMetrics.height() >> 1) + 135) - 30, 0, 2);
        }
    }

    /**
     * Resets the countdown of state 15.
     */
    private static void enterWaiting() {
        timerDone = false;
        inputLocked = false;
        timerValue = 0;
        nextTickMillis = System.currentTimeMillis() + 0L;
    }

    /**
     * Wraps setState with inputLocked set, so screens that check it ignore input during the
     * change. It loads the menu assets first when entering state 10 or 13, or when state 10 is the
     * hand-over target.
     */
    private static void switchState(byte state) {
        inputLocked = true;
        if (nextStateAfter == 10 || state == 10 || state == 13) {
            loadMenuAssets();
            Draw.setLoading(false);
        }
        setState(state);
        inputLocked = false;
    }

    /**
     * Counts timerValue down by 10 per step to 0, then enters timerReturnState.
     */
    private static BaseScreen updateTimer() {
        if (System.currentTimeMillis() > transitionNextMillis) {
            timerValue -= 10;
            if (timerValue <= 0) {
                timerValue = 0;
                if (!timerDone)
                    timerDone = true;
            }

            if (timerDone)
                setState(timerReturnState);
        }
        return menuScreen;
    }

    /**
     * Background for state 15; left black when returning to state 20.
     */
    private static void drawBlankScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenMetrics.width(), ScreenMetrics.height());

        if (timerReturnState == 20)
            return;

        Draw.fillGradient(0, 0, 480, 400, 4537867, 13888189);
        Draw.drawImage(405, 0, 0, 0, 0);
        Draw.drawImage(405, 0, 800, 0, 1);
    }

    /**
     * Common background: black, then a gradient over the top 400 rows and image 405 at the top and
     * bottom edges.
     */
    private static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenMetrics.width(), ScreenMetrics.height());
        Draw.fillGradient(0, 0, 480, 400, 4537867, 13888189);
        Draw.drawImage(405, 0, 0, 0, 0);
        Draw.drawImage(405, 0, 800, 0, 1);
    }

    /**
     * Reached from enter after a race: the result is saved and the race picker will skip its
     * progress page.
     */
    private static void enterNotice() {
        creditScroll = 0;
        saveGame();
        nextTickMillis = System.currentTimeMillis() + 0L;
        skipNext = true;
    }

    /**
     * Without news the next picker opens at once and advanceRace moves the cursor afterwards, so
     * enterRace's reset of the list does not undo it; with news the results state opens.
     */
    private static BaseScreen updateNotice() {
        if (!hasUnlockOffer && !hasAwardOffer && !hasNextOffer && !hasBundleOffer) {
            if (newCarUnlocked) {
                switchState((byte) 3);
            } else {
                setState((byte) 4);
            }
            advanceRace();
        } else {
            setState((byte) 18);
        }

        return menuScreen;
    }

    private static void drawNotice(Graphics g) {
        int w = ScreenMetrics.width();
        int h = ScreenMetrics.height();
        clearScreen(g);
        g.setColor(16777215);

        if (busy) {
            Draw.drawString(g, 2, Main.textStrings[73], ScreenMetrics.centerX(), h - (h >> 3), 1);
        } else {
            menuBannerSprite.draw(g, 0, System.currentTimeMillis(), ScreenMetrics.width() >> 1, ScreenMetrics.height() >> 1, 0, false);
            g.setColor(16777215);
            g.fillTriangle(w - (w >> 4), (h - (h >> 2)) - (h >> 4), (w - (w >> 5)) + 1, (h - (h >> 2)) - (h >> 4), (w - (w >> 5)) - (w >> 6), ((h - (h >> 2)) - (h >> 4)) + (h >> 5));
            try {
                for (int i = 0; i < creditLines.length; i++) {
                    int y = (h >> 1) + 30 * i - creditScroll;
                    if (y > h >> 2 && y < ((h >> 2) * 3 - 9) - (h >> 6))
                        Draw.drawString(g, 2, creditLines[i], ScreenMetrics.width() >> 1, y, 1);
                    if (i == creditLines.length - 1 && y < h >> 2)
                        creditScroll = -(h >> 2);
                }
            } catch (Exception exception) {}
            for (int i = -1; i < visibleSparks; i++) {
                Draw.drawImage(327, i * 9 + sparkFrame, ((h - menuBannerSprite.frameSize(0)) >> 1) - 15, 0, 0);
                Draw.drawImage(327, i * 9 + sparkFrame, ((h + menuBannerSprite.frameSize(0)) >> 1) - 15, 0, 0);
            }
        }

        drawLabel(g, 8, leftMargin);
    }

    /**
     * One line per news item: award and new car one each, a group bonus three (four when the next
     * group is group 1), a next level one; with none, a single text 30. Example: award and bonus
     * at currentLevel 2 give 1 + 3 + 1 = 5 lines.
     */
    private static void enterResults() {
        String lines[] = null;
        Effects.addMenuButtons(true, false, true);
        int index = 0;
        int count = 0;
        if (hasUnlockOffer)
            count++;
        if (hasAwardOffer)
            count++;
        if (hasBundleOffer) {
            count += 3;
            if (currentLevel / 3 + 1 == 1)
                count++;
        } else if (hasNextOffer)
            count++;

        if (count > 0) {
            lines = new String[count];
        } else {
            lines = new String[1];
            lines[0] = Main.textStrings[30];
        }
        dialogLines = lines;

        if (hasAwardOffer)
            lines[index++] = Main.textStrings[23];
        if (hasUnlockOffer)
            lines[index++] = Main.textStrings[22];

        if (hasBundleOffer) {
            lines[index++] = Main.textStrings[28] + " : " + Main.textStrings[modeLabelIds[currentLevel / 3 + 1]];
            lines[index++] = Main.textStrings[20] + " : " + Main.textStrings[trackLabelIds[0]];
            if (currentLevel / 3 + 1 == 1)
                lines[index++] = Main.textStrings[29];
            lines[index] = Main.textStrings[243];
        } else if (hasNextOffer) {
            lines[index] = Main.textStrings[20] + " : " + Main.textStrings[trackLabelIds[(currentLevel + 1) % 3]];
        }
    }

    private static BaseScreen updateResults() {
        tickSparks();

        if (BaseScreen.isPressed(KEY_SOFT_LEFT) || BaseScreen.isPressed(KEY_FIRE)) {
            nextTickMillis = System.currentTimeMillis() + 0L;
            menuLoaded = false;
            loadMenuAssets();
            // With a new car the picker shows it first, and lastSlot is set for the race picker's
            // highlight.
            if (newCarUnlocked) {
                if (hasBundleOffer) {
                    lastSlot = (byte)((currentLevel + 3) / 3 * 3);
                } else if (hasNextOffer)
                    lastSlot = (byte)(currentLevel + 1);
                switchState((byte) 3);
            } else {
                setState((byte) 4);
            }
            // After setState, whose enterRace would close the list again.
            advanceRace();
            hasNextOffer = false;
            hasBundleOffer = false;
            hasUnlockOffer = false;
            hasAwardOffer = false;
            clearKeys(KEY_FIRE | KEY_SOFT_LEFT);
        }
        return menuScreen;
    }

    private static void drawResults(Graphics g) {
        int h = ScreenMetrics.height();
        clearScreen(g);
        g.setColor(16777215);
        Draw.drawString(g, 1, Main.textStrings[86], titleX, 30, 1);

        if (!busy) {
            menuBannerSprite.draw(g, 0, System.currentTimeMillis(), ScreenMetrics.width() >> 1, ScreenMetrics.height() >> 1, 0, false);

            int y = 0;
            for (int k = 0; k < dialogLines.length; k++) {
                // Lines are 30 px apart, shifted by 30 * (4 - n) / 2 to centre them: one line
                // moves down 45, five lines up 15.
                y = (h >> 2) + (h >> 4) + 30 * k + 70;
                y += 30 * (4 - dialogLines.length) / 2;
                Draw.drawString(g, 2, dialogLines[k], ScreenMetrics.width() >> 1, y, 1);
            }

            // After the final level the completion text follows the last line.
            if (currentLevel >= slotCount - 1) {
                y += 30 * (4 - dialogLines.length) / 2;
                Draw.drawWrapped(g, Main.textStrings[251].toUpperCase(), 2, y, ScreenMetrics.width() - 4, 2, Draw.fontHeights[2], 1, Main.textStrings[251].length());
            }

            for (int i = -1; i < visibleSparks; i++) {
                Draw.drawImage(327, i * 9 + sparkFrame, ((h - menuBannerSprite.frameSize(0)) >> 1) - 15, 0, 0);
                Draw.drawImage(327, i * 9 + sparkFrame, ((h + menuBannerSprite.frameSize(0)) >> 1) - 15, 0, 0);
            }
        }

        drawLabel(g, 8, leftMargin);
    }

    /**
     * listScroll starts at -height / 2 (the shift applies to the negated height), so the text
     * begins three quarters of the way down and rises 2 px per update.
     */
    private static void enterScroll() {
        nextTickMillis = System.currentTimeMillis() + 0L;
        listScroll = -ScreenMetrics.height() >> 1;
        listMaxScroll = 0;
        Effects.addMenuButtons(false, false, true);
    }

    private static BaseScreen updateScroll() {
        if (busy || inputLocked) {
            return menuScreen;
        }
        tickSparks();

        if (System.currentTimeMillis() > listNextMillis) {
            listScroll += 2;
            listNextMillis = System.currentTimeMillis() + 0L;
            // Once the scroll passes the text height, listMaxScroll lines of the medium font, it
            // restarts from below.
            if (listMaxScroll * (Main.mediumFont.ascent + Main.mediumFont.descent) - listScroll < 0)
                listScroll = -ScreenMetrics.height() >> 1;
        }

        if (System.currentTimeMillis() > nextTickMillis && BaseScreen.isPressed(KEY_SOFT_RIGHT)) {
            nextTickMillis = System.currentTimeMillis() + 0L;
            clearKeys(KEY_FIRE | KEY_SOFT_LEFT);
            switchState((byte) 1);
        }
        return menuScreen;
    }

    private static void drawScroll(Graphics g) {
        int h = ScreenMetrics.height();
        clearScreen(g);
        Draw.drawString(g, 1, Main.textStrings[3], titleX, 30, 1);
        drawLabel(g, 0, rightMargin);

        if (busy)
            return;

        int y = (h >> 2) - listScroll;
        g.setClip(0, (h >> 2) + (h >> 5), ScreenMetrics.width(), (h >> 2) * 3 - (h >> 4) - (h >> 2) - 3);
        // Stores drawWrapped's return value for updateScroll's wrap test; text 48 carries the
        // version inserted by loadLangStrings.
        listMaxScroll = Draw.drawWrapped(g, Main.textStrings[48].toUpperCase(), 2, y, ScreenMetrics.width() - 4, 2, Draw.fontHeights[2], 1, Main.textStrings[48].length());
    }

    private static void enterGameLoad() {
        Draw.addImageList(new short[] {
                59, 15, 11, 56
            });
        Draw.loadImages();
    }

    /**
     * Hands over to gameplay on the first update.
     */
    private static BaseScreen updateGameLoad() {
        return gameScreen;
    }

    private static void enterStats() {
        nextTickMillis = System.currentTimeMillis() + 0L;
        detailCar = (byte)(currentLevel % 3);
        detailTotal = sumBestScores();

        if (hasSavedGame) {
            byte lastUnlocked = findLastUnlocked();

            int count = lastUnlocked;
            if (detailTotal != 0)
                count++;

            // Percent of levels reached: the last open level, plus one when any best score exists,
            // over 18. Example: last open level 5 with scores gives 6 * 100 / 18 = 33.
            percentDone = (byte)(count * 100 / slotCount);
        }

        Effects.addMenuButtons(false, false, true);
    }

    private static BaseScreen updateStats() {
        if (BaseScreen.isPressed(KEY_SOFT_RIGHT)) {
            switchState((byte) 17);
            clearKeys(KEY_SOFT_RIGHT);
        }
        return menuScreen;
    }

    private static void drawStats(Graphics g) {
        clearScreen(g);
        Draw.drawString(g, 1, Main.textStrings[40], titleX, 30, 1);
        Draw.drawString(g, 2, Main.textStrings[42], detailLabelX, detailLabelY, 8);
        Draw.drawString(g, 2, String.valueOf(playerNameChars), detailValueX, detailLabelY, 4);
        Draw.drawString(g, 2, Main.textStrings[41], detailLabelX, detailLabelY + detailRowStep, 8);
        Draw.drawString(g, 2, String.valueOf(percentDone) + Main.textStrings[46], detailValueX, detailLabelY + detailRowStep, 4);
        Draw.drawString(g, 2, Main.textStrings[45], detailLabelX, detailLabelY + detailRowStep * 2, 8);
        Draw.drawString(g, 2, String.valueOf(detailTotal), detailValueX, detailLabelY + detailRowStep * 2, 4);
        Draw.drawString(g, 2, Main.textStrings[31], detailLabelX, detailLabelY + detailRowStep * 3, 8);
        Draw.drawString(g, 2, String.valueOf(funds), detailValueX, detailLabelY + detailRowStep * 3, 4);
        Draw.drawString(g, 2, Main.textStrings[247], detailLabelX, detailLabelY + detailRowStep * 4, 8);
        Draw.drawWrapped(g, "" + GameplayScreen.bonusPoints, detailValueX, detailLabelY + detailRowStep * 4, ScreenMetrics.width() >> 1, 2, Draw.fontHeights[2], 0, 0);
        drawLabel(g, 0, rightMargin);
    }

    /**
     * Total of all best scores, shown by the stats screen.
     */
    private static int sumBestScores() {
        int total = 0;
        for (int i = 0; i < bestScores.length; i++)
            total += bestScores[i];
        return total;
    }

    /**
     * Model 0 variant 0 is always available. In PURCHASED play without cheatMode a variant needs
     * its bit in unlockFlags; otherwise everything is available.
     */
    private static boolean isUnlocked(int model, int variant) {
        if (model == 0 && variant == 0)
            return true;
        if (PURCHASED && !cheatMode) {
            if ((unlockFlags[model] & 1 << variant) != 0)
                return true;
            return false;
        }
        return true;
    }

    /**
     * Marks variant of model as bought.
     */
    private static void unlock(int model, int variant) {
        unlockFlags[model] |= 1 << variant;
    }

    /**
     * Starts the map on the model and variant GameEngine uses and sets the carousel so that model
     * is highlighted: model 0 at the left column, 6 at the right, others in the middle with the
     * window starting one model before.
     */
    private static void enterMap() {
        Effects.addMenuButtons(true, false, true);
        Effects.addSprite(0, 400, 160, 270, 3, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(320, 400, 160, 270, 4, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(160, 400, 160, 266, 5, 1, -1, -1, -1, -1, 2);
        Effects.addSprite(160, 666, 160, 133, 6, 1, -1, -1, -1, -1, 2);
        carIndex = GameEngine.carModel;
        trackIndex = GameEngine.carVariant;
        savedTrackRow = trackRow;
        savedTrackCol = trackCol;
        // Frame 1 is the highlight; its width sets the carousel column width.
        carSlotWidth = menuIconsSprite.frameSize(1);
        nextTickMillis = 0L;
        mapScroll = 0;

        if (carIndex == 0) {
            selectedCol = -1;
            slideDirection = 0;
        } else if (carIndex == 6) {
            selectedCol = 1;
            slideDirection = carIndex - 2;
        } else {
            selectedCol = 0;
            slideDirection = carIndex - 1;
        }
        // Gameplay receives the race payload; its byte at length - 4 is selectedSlot.
        GameplayScreen.levelData = racePayload();
        GameplayScreen.carSlot = GameplayScreen.levelData[GameplayScreen.levelData.length - 4];
    }

    private static BaseScreen updateMap() {
        if (BaseScreen.isPressed(KEY_SOFT_RIGHT)) {
            switchState((byte) 17);
            clearKeys(KEY_SOFT_RIGHT);
        } else if (BaseScreen.isPressed(KEY_SOFT_LEFT) || BaseScreen.isPressed(KEY_FIRE)) {
            // Confirm on the item already chosen during this visit applies it to GameEngine and
            // opens the race picker.
            if (carIndex == savedTrackRow && trackIndex == savedTrackCol) {
                GameEngine.carModel = carIndex;
                GameEngine.carVariant = trackIndex;
                switchState((byte) 4);
            } else if (isUnlocked(carIndex, trackIndex)) {
                savedTrackRow = carIndex;
                savedTrackCol = trackIndex;
                if (PURCHASED && !cheatMode) {
                    trackRow = carIndex;
                    trackCol = trackIndex;
                }
                showMessage(147);
            } else {
                // A locked item is bought when bonusPoints cover its price. Example: model 1
                // variant 1 costs 9500; with 10000 points it is unlocked and chosen, and 500
                // remain. Otherwise text 143 shows.
                short price = trackPrices[carIndex][trackIndex];

                if (GameplayScreen.bonusPoints >= price) {
                    showMessage(144);
                    unlock(carIndex, trackIndex);
                    GameplayScreen.bonusPoints -= price;
                    savedTrackRow = carIndex;
                    savedTrackCol = trackIndex;
                    if (PURCHASED && !cheatMode) {
                        trackRow = carIndex;
                        trackCol = trackIndex;
                    }
                } else {
                    showMessage(143);
                }
            }

            clearKeys(KEY_SOFT_LEFT | KEY_FIRE);
        } else if (BaseScreen.isPressed(KEY_LEFT)) {
            // Left moves the model and resets the variant. Reaching model 0 or 5 moves the
            // highlight instead of the window; other steps start a slide of one icon width.
            carIndex--;
            trackIndex = 0;

            if (carIndex < 0)
                carIndex = 0;
            else if (carIndex == 0) {
                selectedCol = -1;
                slideDirection = 0;
                mapScroll = 0;
            } else if (carIndex == 5) {
                selectedCol = 0;
                slideDirection = carIndex - 1;
                mapScroll = 0;
            } else {
                selectedCol = 0;
                slideDirection = carIndex - 1;
                mapScroll = -carSlotWidth;
            }

            clearKeys(KEY_LEFT);
        } else if (BaseScreen.isPressed(KEY_RIGHT)) {
            // Right mirrors left: reaching 6 or 1 moves the highlight; other steps slide, drawing
            // from the old window start, carIndex - 2, until the slide ends.
            carIndex++;
            trackIndex = 0;
            if (carIndex >= 7)
                carIndex = 6;
            else if (carIndex == 6) {
                selectedCol = 1;
                slideDirection = carIndex - 2;
                mapScroll = 0;
            } else if (carIndex == 1) {
                selectedCol = 0;
                slideDirection = carIndex - 1;
                mapScroll = 0;
            } else {
                selectedCol = 0;
                slideDirection = carIndex - 2;
                mapScroll = carSlotWidth;
            }

            clearKeys(KEY_RIGHT);
        } else if (BaseScreen.isPressed(KEY_UP)) {
            trackIndex--;
            if (trackIndex < 0)
                trackIndex = 0;
            clearKeys(KEY_UP);
        } else if (BaseScreen.isPressed(KEY_DOWN)) {
            trackIndex++;
            if (trackIndex >= trackSlotCounts[carIndex].length)
                trackIndex = trackSlotCounts[carIndex].length - 1;
            clearKeys(KEY_DOWN);
        }

        // The slide closes 10 px per update toward 0; a rightward slide ends by moving the window
        // start to carIndex - 1.
        if (mapScroll < 0) {
            mapScroll += 10;
            if (mapScroll > 0)
                mapScroll = 0;
        } else if (mapScroll > 0) {
            mapScroll -= 10;
            if (mapScroll < 0)
                mapScroll = 0;
            if (mapScroll == 0)
                slideDirection = carIndex - 1;
        }
        return menuScreen;
    }

    /**
     * Shows text idx at the bottom of the map for 2 seconds.
     */
    private static void showMessage(int idx) {
        notifyText = Main.textStrings[idx];
        notifyUntil = System.currentTimeMillis() + 2000L;
    }

    private static void drawMap(Graphics g) {
        g.setClip(0, 0, 480, 800);

        Draw.fillGradient(0, 0, 480, 200, 4537867, 13888189);

        int offset = 0;

        byte spacing = Draw.fontHeights[0];
        byte itemHeight = Draw.fontHeights[2];
        carSelectSprite.draw(g, GameplayScreen.carSlot, 0L, carX, carY, 0, false);
        Draw.drawString(g, 1, Main.textStrings[152], 240, 30, 1);

        int bottomY = menuIconsSprite.frameSize(10);
        g.setColor(0);
        int barY = 800 - bottomY;
        g.fillRect(0, barY, 480, bottomY);
        menuIconsSprite.draw(Effects.currentGraphics, 3, 0L, 0, barY, 0, false);
        if (PURCHASED)
            Draw.drawString(g, 1, "$" + GameplayScreen.bonusPoints, 480, barY - 7, 40);

        barY += 2;
        // Three bars from carStats row gearLimits[carIndex] + trackIndex; model 2 variant 1 is row
        // 7, with values 4, 1 and 2.
        for (int i = 0; i < 3; i++) {
            int cellX = 192;
            barY += 60;

            Draw.drawString(g, 2,
                           Main.textStrings[167 + i],
                           192,
                           barY - offset,
                           8);

            for (int cell = 0; cell < 8; cell++) {
                cellX += cellWidth;
                Draw.drawImage(
                               carStats[gearLimits[carIndex] + trackIndex][i] > cell ? 357 : 356,
                               cellX,
                               barY,
                               0,
                               0);
            }
        }

        barY += 50;
        int slotTotalWidth = carSlotWidth * 3;

        int slotPanelX = 240 - carSlotWidth;
        // The carousel is clipped to three icon widths centred on x 240; a moving slide draws a
        // fourth icon so no gap shows.
        g.setClip(slotPanelX - carSlotWidth / 2, barY, slotTotalWidth, carSlotWidth);

        int slotRenderY = barY + carSlotWidth / 2;

        int renderCount = 3;
        if (mapScroll != 0) {
            renderCount++;
            slotPanelX += mapScroll;

            if (mapScroll > 0)
                slotPanelX -= carSlotWidth;
        }

        for (int i = 0; i < renderCount; i++) {
            // Icon frame 4 + m shows model m.
            menuIconsSprite.draw(Effects.currentGraphics, slideDirection + 4 + i, 0L, slotPanelX, slotRenderY, 0, false);
            slotPanelX += carSlotWidth;
        }

        g.setClip(0, 0, 480, 800);

        menuIconsSprite.draw(Effects.currentGraphics, 1, System.currentTimeMillis(), 240 + selectedCol * carSlotWidth, slotRenderY, 0, true);

        if (carIndex > 0)
            menuIconsSprite.draw(Effects.currentGraphics, 2, System.currentTimeMillis(), 240, slotRenderY, 0, true);
        if (carIndex < 6)
            menuIconsSprite.draw(Effects.currentGraphics, 11, System.currentTimeMillis(), 240, slotRenderY, 0, true);

        if (trackSlotCounts[carIndex].length > 1) {
            if (trackIndex > 0)
                menuIconsSprite.draw(Effects.currentGraphics, 12, System.currentTimeMillis(), 240, slotRenderY + 30, 0, true);
            if (trackIndex < trackSlotCounts[carIndex].length - 1)
                menuIconsSprite.draw(Effects.currentGraphics, 13, System.currentTimeMillis(), 240, slotRenderY - 30, 0, true);
        }

        int trackNameStartY = (slotRenderY + carSlotWidth / 2) + 30;

        // Variant list: name text 153 + gearLimits[carIndex] + i, then the chosen mark or, for a
        // locked variant, its price.
        for (int i = 0; i < trackSlotCounts[carIndex].length; i++) {
            if (i == trackIndex)
                menuIconsSprite.draw(Effects.currentGraphics, 0, 0L, 240, trackNameStartY + spacing, 0, false);

            Draw.drawString(g, 2, Main.textStrings[153 + gearLimits[carIndex] + i], 20, trackNameStartY + spacing / 2, 4);

            if (savedTrackRow == carIndex && savedTrackCol == i)
                Draw.drawString(g, 2, Main.textStrings[146], 460, trackNameStartY + spacing / 2, 8);
            else if (!isUnlocked(carIndex, i)) {
                Draw.drawString(g, 2, "$:" + trackPrices[carIndex][i], 460, trackNameStartY + spacing / 2, 8);
            }

            trackNameStartY += itemHeight;
        }

        drawLabel(g, 0, rightMargin);
        int label;

        // Soft-left caption: label 2 on the chosen item, 21 for an available one, 20 for a locked
        // one.
        if (carIndex == savedTrackRow && trackIndex == savedTrackCol)
            label = 2;
        else if (isUnlocked(carIndex, trackIndex))
            label = 21;
        else
            label = 20;

        drawLabel(g, label, leftMargin);

        // The bottom message shows on a translucent band until notifyUntil.
        if (notifyUntil > System.currentTimeMillis()) {
            int messageY = 800 - bottomY - itemHeight - 10;
            Draw.fillAlpha(g, 0, messageY, 480, itemHeight + 10, -1428374745);
            messageY += 10;
            Draw.drawString(g, 1, notifyText, ScreenMetrics.centerX(), messageY + 5, 1);
        }
    }

    /**
     * Clears progress in memory for a new career: only level 0 open, two cars, zeroed car stats,
     * no bought items and no name.
     */
    private static void resetGame() {
        funds = 0;
        GameplayScreen.bonusPoints = 0;
        trackRow = 0;
        trackCol = 0;
        for (int i = 0; i < unlockFlags.length; i++)
            unlockFlags[i] = 0;
        unlockBits = 1L;
        playerNameChars = null;
        selectedSlot = 0;
        selectedCar = 0;
        currentLevel = 0;
        lastScore = 0;
        bestScores = new int[slotCount];
        slotData = new byte[25];
        unlockCount = 2;

        showBonus = false;
        highlightNewCar = false;
        hasPendingGift = false;
        hintShown = false;
    }

    /**
     * Reads the record in the layout saveGame writes. Offsets: 0 unlock bits, 8 selectedSlot, 9
     * funds, 10 currentLevel, 11 unlockCount, 12 name (six chars), 24 best scores (four bytes
     * each), 96 car stats, 121 bonus points, 125 trackRow, 129 trackCol, 133 unlockFlags, 140
     * language.
     */
    private static boolean loadGame() {
        int i = 0;
        byte data[] = null;
        try {
            data = loadRecord();

            if (data == null)
                return false;

            unlockBits = readInt64(data, 0);
            i += 8;
            i++;
            selectedSlot = readByte(data, 8);
            i++;
            funds = readByte(data, 9);
            i++;
            currentLevel = readByte(data, 10);
            i++;
            unlockCount = readByte(data, 11);

            for (int j = 0; j < 6; j++) {
                playerNameChars[j] = readChar(data, i);
                playerName[j] = playerNameChars[j];
                i += 2;
            }

            for (int k = 0; k < slotCount; k++) {
                bestScores[k] = readInt32(data, i);
                i += 4;
            }

            for (int k = 0; k < slotData.length; k++)
                slotData[k] = readByte(data, i++);

            // currentSlot follows the saved selected car.
            System.arraycopy(slotData, selectedSlot * 5, currentSlot, 0, currentSlot.length);
            hasSavedGame = true;
            GameplayScreen.bonusPoints = readInt32(data, i);
            i += 4;
            trackRow = readInt32(data, i);
            i += 4;
            trackCol = readInt32(data, i);
            i += 4;

            for (int k = 0; k < unlockFlags.length; k++) {
                unlockFlags[k] = readByte(data, i);
                i++;
            }

            langIndex = readByte(data, i);
            return true;
        } catch (Exception exception) {
            playerNameChars[0] = 'E';
            return false;
        }
    }

    /**
     * Writes progress only in PURCHASED play.
     */
    private static void saveGame() {
        if (!PURCHASED) {
            return;
        }
        int i = 0;

        // saveSize is 24 + 18 * 4 + 25 + 19 + 1 = 141 bytes, exactly what the writes below fill: a
        // 24-byte header, 72 bytes of scores, 25 of stats, 12 for bonus points and the map item, 7
        // flags and the language.
        saveBuffer = new byte[saveSize];
        i += writeInt64(unlockBits, saveBuffer, i);
        i += writeByte(selectedSlot, saveBuffer, i);
        i += writeByte(funds, saveBuffer, i);
        i += writeByte(currentLevel, saveBuffer, i);
        i += writeByte(unlockCount, saveBuffer, i);

        for (int j = 0; j < 6; j++)
            i += writeChar(playerNameChars[j], saveBuffer, i);

        for (int k = 0; k < slotCount; k++)
            i += writeInt32(bestScores[k], saveBuffer, i);

        for (int k = 0; k < 25; k++)
            i += writeByte(slotData[k], saveBuffer, i);

        i += writeInt32(GameplayScreen.bonusPoints, saveBuffer, i);
        i += writeInt32(trackRow, saveBuffer, i);
        i += writeInt32(trackCol, saveBuffer, i);

        for (int k = 0; k < unlockFlags.length; k++)
            i += writeByte(unlockFlags[k], saveBuffer, i);

        writeByte(langIndex, saveBuffer, i);
        // The saved flags are set only when the write succeeded.
        if (saveRecord(saveBuffer)) {
            hasSavedGame = true;
            hasSaveFile = true;
        }
    }

    /**
     * Scans store names for Dderby; when none matches, hasSavedGame is cleared too. A listing
     * error leaves hasSaveFile false.
     */
    private static void checkSaveExists() {
        hasSaveFile = false;
        try {
            String names[] = RecordStore.listRecordStores();
            if (names != null && names.length > 0) {
                for (int k = 0; k < names.length; k++) {
                    if (names[k].equals("Dderby")) {
                        hasSaveFile = true;
                        break;
                    }
                }
            }
            if (!hasSaveFile)
                hasSavedGame = false;
        } catch (Exception exception) {}
    }

    /**
     * Tests bit bit of unlockBits: with only level 0 open, isBitSet(0) is true and isBitSet(1)
     * false.
     */
    public static boolean isBitSet(byte bit) {
        if ((unlockBits & 1L << bit) > 0L)
            return true;
        return false;
    }

    private static void recordLevel() {
        if (!PURCHASED) {
            return;
        }
        byte level = currentLevel;
        // bestScores only ever holds passing scores, so a non-zero entry means that slot was
        // beaten.
        if (lastScore > bestScores[level] && lastScore >= levelTargets[level]) {
            bestScores[level] = lastScore;
        }
        if (lastScore >= levelTargets[level]) {
            // Passing level 4, 10 or 15 while the next level is still closed adds a car slot at
            // index unlockCount, copied from the current car.
            if ((level == 4 || level == 10 || level == 15) && !isBitSet((byte)(level + 1))) {
                // a new car slot starts from the current car with two random upgrades
                System.arraycopy(currentSlot, 0, slotData, unlockCount * 5, 5);
                for (int k = 0; k < 2; k++) {
                    // Two random stats of the new car gain a level, up to 8; a maxed stat passes
                    // its gain to stat 0 when that is below 8.
                    int stat = Math.abs(Effects.randomBelow(5));
                    if (slotData[unlockCount * 5 + stat] < 8)
                        slotData[unlockCount * 5 + stat]++;
                    else if (slotData[unlockCount * 5 + 0] < 8)
                        slotData[unlockCount * 5 + 0]++;
                }

                unlockCount++;

                newCarUnlocked = true;
                hasUnlockOffer = true;
                highlightNewCar = true;
            }

            // Group bonus: when all three best scores of this group meet their targets and the
            // next group is closed, funds gain 10 up to 20 and the next group's first level opens.
            // Example: level 2 passed with 12000 while levels 0 and 1 hold passing scores opens
            // level 3.
            int group = level / 3;
            if (bestScores[group * 3] >= levelTargets[group * 3] && bestScores[group * 3 + 1] >= levelTargets[group * 3 + 1] && bestScores[group * 3 + 2] >= levelTargets[group * 3 + 2] && !isBitSet((byte)(group * 3 + 3))) {
                funds += 10;
                if (funds > 20)
                    funds = 20;

                hasAwardOffer = true;
                showBonus = true;

                unlockLevel((byte)(group * 3 + 3));
                // The bundle news is left out for the final group, whose group * 3 + 3 equals
                // slotCount.
                if (group * 3 + 3 < slotCount) {
                    hasBundleOffer = true;
                    hasPendingGift = true;
                    hintShown = true;
                }
            }

            // A pass also opens the next level of the group; the third level of a group opens
            // nothing here.
            if (level % 3 != 2 && !isBitSet((byte)(level + 1))) {
                unlockLevel((byte)(level + 1));
                hasPendingGift = true;
            }
        }
    }

    /**
     * Moves the race cursor onto what was just opened: the next group's first slot after a group
     * bonus, not past the last group, otherwise the next slot, and opens the slot list.
     */
    private static void advanceRace() {
        if (hasBundleOffer) {
            if (raceGroup < modeLabelIds.length - 1) {
                raceGroup++;
                raceSlot = 0;
            }
        } else if (hasNextOffer)
            raceSlot = (byte)(raceSlot + 1);
        inSlotSelect = true;
    }

    /**
     * Sets the bit; hasNextOffer is set only for a level that was closed and lies below slotCount.
     */
    private static void unlockLevel(byte level) {
        if (!isBitSet(level) && level < slotCount)
            hasNextOffer = true;
        unlockBits |= 1 << level;
    }

    /**
     * Highest open level from 17 down to 1, or 0; bit slotCount is not considered.
     */
    private static byte findLastUnlocked() {
        for (int i = slotCount - 1; i > 0; i--)
            if (isBitSet((byte)i))
                return (byte)i;

        return 0;
    }

    /**
     * Moves fadeAlpha by 16 per update between 32 and 200, turning at each end; fadeRising true
     * subtracts. From 128 with fadeRising false it reaches 200 after five steps, 208 clamped.
     */
    private static void pulseFade() {
        if (fadeRising) {
            fadeAlpha -= 16;
            if (fadeAlpha < 32) {
                fadeAlpha = 32;
                fadeRising = false;
            }
        } else {
            fadeAlpha += 16;
            if (fadeAlpha > 200) {
                fadeAlpha = 200;
                fadeRising = true;
            }
        }
    }

    /**
     * Starts a fresh bright flash at 255 that then falls, used when a cursor moves.
     */
    private static void resetFade() {
        fadeAlpha = 255;
        fadeRising = true;
    }

    /**
     * Fills the highlight with fadeAlpha as the alpha byte over a fixed RGB.
     */
    private static void drawFade(Graphics g, int x, int y, int w, int h) {
        Draw.fillAlpha(g, x, y, w, h, 7449855 + (fadeAlpha << 24));
    }

    /**
     * Darker highlight for news items, drawn only in PURCHASED play.
     */
    private static void drawFadeDark(Graphics g, int x, int y, int w, int h) {
        if (!PURCHASED) {
            return;
        }
        Draw.fillAlpha(g, x, y, w, h, 187 + (fadeAlpha << 24));
    }

    /**
     * Replaces every occurrence of target; empty text or an empty target returns the text
     * unchanged. Example: "a^b^c" with "^" to a newline gives three lines.
     */
    private static String replaceAll(String text, String target, String replacement) {
        if (text.length() == 0)
            return text;
        int targetLength = target.length();
        if (targetLength == 0)
            return text;
        StringBuffer result = new StringBuffer();
        int index = 0;
        while ((index = text.indexOf(target)) != -1) {
            // Appends the text before the match, then the replacement; (index - targetLength) +
            // target.length() equals index.
            if (index != 0)
                result.append(text.substring(0, (index - targetLength) + target.length()) + replacement);
            else
                result.append(replacement);
            text = text.substring(index + targetLength);
        }
        result.append(text);
        return result.toString();
    }

    /**
     * Loads the table of language language without making it current.
     */
    public static final String[] getLangStrings(byte language) {
        return loadLangStrings(langFiles[language]);
    }

    /**
     * Splits the file on byte 10 into UTF-8 lines, turns each ^ into a newline and drops a
     * trailing carriage return. Bytes after the last newline are not added as a line, and any
     * failure returns null.
     */
    private static String[] loadLangStrings(String fileName) {
        String lines[];
        try {
            Vector vector = new Vector();
            DataInputStream stream = InputHandler.open(fileName);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int read = 0;
            do {
                if ((read = stream.read()) == -1)
                    break;
                if (read != 10)
                    buffer.write(read);
                if (read == 10) {
                    vector.addElement(new String(buffer.toByteArray(), "UTF-8"));
                    buffer.reset();
                }
            } while (true);
            stream.close();
            lines = new String[vector.size()];
            for (int j = 0; j < vector.size(); j++) {
                lines[j] = (String)vector.elementAt(j);
                lines[j] = replaceAll(lines[j], "^", "\n");
                if (lines[j].endsWith("\r"))
                    lines[j] = lines[j].substring(0, lines[j].length() - 1);
            }
        } catch (Exception exception) {
            return null;
        }
        // The extra strings are taken from the loaded table, which must hold at least 214 lines.
        langStrings[2] = lines[211];
        langStrings[3] = lines[212];
        langStrings[0] = lines[213];
        lines[48] = lines[47] + Main.version + lines[48];
        return lines;
    }
}
