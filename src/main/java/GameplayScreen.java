/*
 * Runs one gameplay round as a screen. enter loads the race payload, spawns the board through
 * GameEngine and queues the intro state. update and render then follow a small state machine:
 * intro, start lights, play, then a paged tally that returns to the menu or re-enters the screen
 * for the next stage. setState only records nextState, and updateState runs the matching prepare
 * method at the start of the following frame. A pause menu, opened by the right soft key or on
 * resume, takes over update and render until it closes, and the overlay takes priority over both.
 */
import javax.microedition.lcdui.Graphics;

public final class GameplayScreen extends BaseScreen {
    /**
     * Indices into Main.textStrings, looked up by position: menu rows, tips, tally labels and
     * titles all pick a slot here, so reordering entries changes every screen that reads them.
     */
    static final int[] TEXT_IDS = {170, 195, 196, 197, 198, 199, 200, 171, 249, 172, 205, 201, 202, 203, 204, 16, 17, 173,
            174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 84, 187, 188, 189, 190, 191, 192, 193, 194,
            2, 266};
    /**
     * Read only by prepareIntro, at slots 1 + mode * 2 and the one after. It differs from TEXT_IDS
     * at slots 1 to 6, 10 to 14 and 39, and has no slot 41.
     */
    static final int[] TEXT_IDS_ALT = {170, 253, 254, 255, 256, 257, 258, 171, 249, 172, 263, 259, 260, 261, 262, 16, 17,
            173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 84, 187, 188, 189, 190, 191, 192, 193,
            252, 2};
    static byte level;
    static byte carSlot;
    /**
     * Read from Storage only while no stage run is active, so every stage of a mode 0 run reuses
     * the same payload. level and carSlot sit at the sixth-last and fourth-last bytes.
     */
    static byte[] levelData;
    static int targetScore;
    /**
     * checkPlayerAction adds 500 or 750 to this total, and nothing in this class resets it.
     */
    public static int bonusPoints = 0;
    static boolean overlayVisible = false;
    /**
     * Pause menu rows as TEXT_IDS slots. updateMenu acts on the cursor position, not on these
     * values: 0 resumes, 1 asks to restart, 2 toggles sound, 3 opens help, 4 asks to quit.
     */
    static final int[] MENU_ITEMS = {7, 41, 17, 40, 8};
    /**
     * Parallel to MENU_ITEMS. A true entry makes that row flip menuFlags at the same index and
     * show an on or off suffix.
     */
    static final boolean[] MENU_TOGGLES = {false, false, true, false, false};
    /**
     * Added to level per stage in mode 0, so with level 5 the three stages spawn levels 5, 4 and
     * 3. stageIndex must stay within 0 to 2 when spawning.
     */
    static final byte[] STAGE_OFFSETS = {0, -1, -2};
    static int stageIndex;
    /**
     * Set only in mode 0, and kept true while updateTally chains stages. While it is true, enter
     * and respawn skip reloading the payload and enter skips GameEngine.init.
     */
    static boolean stageRun = false;
    /**
     * currentState is the running state and nextState a queued one, with -1 meaning none;
     * runPendingState lists the values.
     */
    static int currentState;
    static int nextState;
    public static boolean flashScreen = false;
    static final int CAMERA_STEP = MathUtil.speed;
    /**
     * TEXT_IDS slots for the tips. prepareIntro picks one at random and avoids repeating the
     * previous pick.
     */
    static final int[] TIP_TEXTS = {10, 11, 12, 13, 14};
    /**
     * Camera position passed to GameEngine. Element 1 is the vertical coordinate that the intro
     * eases down.
     */
    static int[] cameraPos = new int[2];
    /**
     * Number of characters of the current intro page revealed so far; updateIntro adds 2 per
     * frame.
     */
    static int typedChars;
    static String introText;
    static int tipTextId;
    static boolean showTip;
    static byte introPage;
    static byte tipIndex;
    /**
     * Starts at -1 so the first tip pick never counts as a repeat.
     */
    static byte lastTipIndex = -1;
    /**
     * Light size taken from Draw.frames entry 329. The three lights are drawn side by side from
     * LIGHTS_X, so they span from centerX - width to centerX + 2 * width.
     */
    static final int LIGHT_WIDTH = Draw.frames[329][3];
    static final int LIGHT_HEIGHT = Draw.frames[329][4];
    static final int LIGHTS_X = ScreenMetrics.centerX() - LIGHT_WIDTH;
    static final int LIGHTS_HIDDEN_Y = -LIGHT_HEIGHT;
    static final int LIGHTS_SHOWN_Y = ScreenMetrics.centerY() / 4;
    /**
     * Each entry is 0 or 1 and selects image 329 or 330 for that light.
     */
    static byte[] lights = new byte[3];
    static byte litCount;
    /**
     * Wait before each light comes on. It is refilled to 180000 and reduced by
     * BaseScreen.frameMillis() each frame.
     */
    static int lightTimer;
    static int lightsY;
    /**
     * While actionCooldown is positive it blocks the up action and any change of spin direction.
     * updatePlay counts it down only while actionLocked is false, and sets cooldownOver with a
     * timestamp on the frame the count runs out.
     */
    public static int actionCooldown = 0;
    public static boolean actionLocked = false;
    public static boolean cooldownOver = false;
    public static long cooldownOverAt;
    /**
     * Bonus granted by the latest checkPlayerAction call: 0, 500 or 750. The tally panel uses it
     * to pick its text and shift its layout.
     */
    static int bonusAwarded;
    static final int PANEL_HEIGHT = ScreenMetrics.height();
    static final int PANEL_HALF = PANEL_HEIGHT / 2;
    static final int PANEL_QUARTER = PANEL_HEIGHT / 4;
    static int tallyPage;
    static int panelExtent;
    /**
     * Horizontal offsets of the eleven tally rows. Each starts at -120 - 50 * row, so later rows
     * arrive later, and a row's score appears only once its offset reaches 0.
     */
    static int[] rowOffsets = new int[11];
    /**
     * Eases from 155 to 0. It serves both as the fade argument and as the title's vertical offset
     * on tally pages.
     */
    static int titleFade;
    /**
     * Set to -1 when a mode 1 round finishes, to 0 on hit kind 2, and otherwise to the value taken
     * from GameEngine. The tally shows it as n/6, and 1 to 3 lets a mode 0 stage run continue.
     */
    static int result;
    static boolean tallyDone;
    static String[] rowScores = new String[11];
    /**
     * The banner slides in from one frame-350 width past the right edge and stops at the right
     * edge.
     */
    public static final int BANNER_START_X = ScreenMetrics.width() + Draw.frames[350][3];
    public static final int BANNER_END_X = ScreenMetrics.width();
    static int bannerX = 0;
    static int bannerTime;
    static int bannerPhase = 0;
    static int bannerAnim;
    static final int MENU_CENTER_Y = ScreenMetrics.centerY();
    static int menuPage = 0;
    static int menuCursor = 0;
    static boolean menuOpen = false;
    /**
     * Read by update through selectedAction: 0 resumes, 1 restarts, 4 quits. Values 3, 5 and 6
     * mark the help and confirmation pages and trigger nothing. -1 means no choice yet.
     */
    static int menuChoice = -1;
    static int[] menuItems;
    static boolean[] menuToggles;
    static int menuTop;
    static int menuTitle;
    /**
     * Toggle state per menu row. Row 2 is reloaded from Storage.soundEnabled each time the menu
     * opens.
     */
    public static boolean[] menuFlags = new boolean[8];
    /**
     * menuSlide grows toward menuHeight. Until the two match, menu input is ignored and only the
     * dimming is drawn.
     */
    static int menuHeight = 0;
    static int menuSlide = 0;

    /**
     * Restarts the round from the pause menu. Outside a stage run it reloads the payload, and a
     * mode 0 restart goes back to the first stage. Unlike enter, it always reinitialises
     * GameEngine and loads no images. It ends with startState(0) so the intro is prepared on the
     * next update.
     */
    private static void respawn() {
        InputHandler.reset();
        BaseScreen.clearKeys(BaseScreen.KEY_ALL);
        if (!stageRun) {
            levelData = Storage.racePayload();
            // Both bytes are read from fixed offsets counted from the end, so a payload shorter
            // than 6 bytes throws here.
            level = levelData[levelData.length - 6];
            carSlot = levelData[levelData.length - 4];
            targetScore = Storage.currentTarget();
        }
        if (GameEngine.mode == 0) {
            stageIndex = 0;
            stageRun = true;
        }
        GameEngine.init();
        int phase;
        if (GameEngine.mode == 1) {
            // Mode 1 spawns at the plain level and starts at phase 4. Modes 0 and 2 pass 5 as the
            // last argument and start at phase 0, and mode 0 also shifts the level by the stage
            // offset.
            GameEngine.spawn(level, carSlot, levelData, levelData, 0);
            phase = 4;
        } else {
            GameEngine.spawn(GameEngine.mode == 0 ? level + STAGE_OFFSETS[stageIndex] : level, carSlot, levelData, levelData, 5);
            phase = 0;
        }
        GameEngine.setPhase(phase);
        startState(0);
    }

    /**
     * Called for the first round and again by updateTally for each later stage. stageIndex carries
     * across those calls because it is reset only while stageRun is false.
     */
    public final void enter() {
        Storage.releaseSprites();
        Storage.exitPending = false;
        overlayVisible = false;
        BaseScreen.clearKeys(BaseScreen.KEY_ALL);
        Storage.screenId = 4;
        InputHandler.reset();
        BaseScreen.clearKeys(BaseScreen.KEY_ALL);
        Draw.setImageList(new short[]{7, 11, 15, 55, 59, 76});
        if (!stageRun) {
            levelData = Storage.racePayload();
            level = levelData[levelData.length - 6];
            carSlot = levelData[levelData.length - 4];
            targetScore = Storage.currentTarget();
        }
        GameEngine.prepareLevel(level);
        // Later stages of a mode 0 run skip this block, so GameEngine.init runs once per run;
        // prepareLevel and spawn above and below still run on every entry.
        if (!stageRun) {
            if (GameEngine.mode == 0) {
                stageIndex = 0;
                stageRun = true;
            }
            GameEngine.init();
        }
        int phase;
        if (GameEngine.mode == 1) {
            GameEngine.spawn(level, carSlot, levelData, levelData, 0);
            phase = 4;
        } else {
            GameEngine.spawn(GameEngine.mode == 0 ? level + STAGE_OFFSETS[stageIndex] : level, carSlot, levelData, levelData, 5);
            phase = 0;
        }
        GameEngine.setPhase(phase);
        Draw.setLoading(true);
        Draw.loadImages();
        startState(0);
        Effects.buildLayout();
    }

    /**
     * Checks come in this order each frame: overlay, then the open menu, then the right soft key
     * that opens the menu, then the state machine. A menu action chosen in updateMenu is carried
     * out here in the same frame.
     */
    public final BaseScreen update() throws Exception {
        if (overlayVisible) {
            closeOverlay();
            return this;
        }
        if (isMenuOpen()) {
            updateMenu();
            if (BaseScreen.isPressed(BaseScreen.KEY_SOFT_RIGHT)) {
                // On the item list the right soft key closes the menu. On a help or confirmation
                // page it returns to the item list instead, rebuilding the list's sprites when
                // leaving help.
                if (menuPage != 4 && menuPage != 3 && menuPage != 1) {
                    closeMenu();
                    Effects.buildLayout();
                    BaseScreen.clearKeys(BaseScreen.KEY_SOFT_RIGHT);
                    // openMenuWith stopped the sound, so it is restarted only when the round is in
                    // play.
                    if (currentState == 2) {
                        SoundManager.getInstance().play(0, true);
                    }
                } else {
                    if (menuPage == 3) {
                        Effects.clearSprites();
                        Effects.addMenuButtons(true, false, true);
                        Effects.addSprite(160, 0, 160, 400, 5, 1, -1, -1, -1, -1, 2);
                        Effects.addSprite(160, 400, 160, 400, 6, 1, -1, -1, -1, -1, 2);
                    }
                    menuCursor = 0;
                    menuPage = 0;
                    BaseScreen.clearKeys(BaseScreen.KEY_SOFT_RIGHT);
                }
            } else if (selectedAction() == 0) {
                closeMenu();
                Effects.clearSprites();
                Effects.buildLayout();
                if (currentState == 2) {
                    SoundManager.getInstance().play(0, true);
                }
            } else {
                if (selectedAction() == 4) {
                    closeMenu();
                    Storage.requestMenuReturn();
                    return BaseScreen.menuScreen;
                }
                // respawn resets the round and queues state 0 before the menu closes and the
                // layout is rebuilt.
                if (selectedAction() == 1) {
                    respawn();
                    Draw.setLoading(false);
                    closeMenu();
                    Effects.buildLayout();
                }
            }
            return this;
        }
        // The menu cannot be opened during the tally.
        if (BaseScreen.isPressed(BaseScreen.KEY_SOFT_RIGHT) && currentState != 4) {
            Effects.clearSprites();
            Effects.addMenuButtons(true, false, true);
            Effects.addSprite(160, 0, 160, 400, 5, 1, -1, -1, -1, -1, 2);
            Effects.addSprite(160, 400, 160, 400, 6, 1, -1, -1, -1, -1, 2);
            openMenu(true);
            BaseScreen.clearKeys(BaseScreen.KEY_SOFT_RIGHT);
            return this;
        }
        return updateState();
    }

    /**
     * Draws the overlay, or else the menu, or else the current state. When the menu is open it
     * replaces the game drawing in this method rather than being drawn on top of it.
     */
    public final void render(Graphics graphics) throws Exception {
        if (overlayVisible) {
            drawOverlay(graphics);
            return;
        }
        if (isMenuOpen()) {
            drawMenu(graphics);
            return;
        }
        // Nothing of the game is drawn while Storage.exitPending is set.
        if (!Storage.exitPending) {
            drawState(graphics);
        }
    }

    /**
     * Returning from a pause opens the menu already fully shown, with no slide.
     */
    public final void onResume() {
        openMenu(false);
    }

    public final void onPause() {
    }

    /**
     * update does nothing else until fire is pressed here.
     */
    private static void closeOverlay() {
        if (BaseScreen.isPressed(BaseScreen.KEY_FIRE)) {
            BaseScreen.clearKeys(BaseScreen.KEY_FIRE);
            GameEngine.stopAll();
            overlayVisible = false;
        }
    }

    /**
     * openMenuWith returns early when the menu is already open, but the sound flag refresh and
     * endRound below still run.
     */
    private static void openMenu(boolean animate) {
        openMenuWith(9, MENU_ITEMS, MENU_TOGGLES, animate);
        menuFlags[2] = Storage.soundEnabled;
        GameEngine.endRound();
    }

    private static void closeMenu() {
        BaseScreen.clearKeys(BaseScreen.KEY_ALL);
        closeMenuState();
        GameEngine.stopAll();
    }

    private static void drawOverlay(Graphics graphics) {
        Draw.fillAlpha(graphics, 0, 0, ScreenMetrics.width(), ScreenMetrics.height(), -1610604480);
        Draw.drawString(graphics, 1, Main.textStrings[TEXT_IDS[0]], ScreenMetrics.centerX(), ScreenMetrics.centerY(), 3);
    }

    /**
     * With no current state, drawState draws nothing until the next updateState runs the prepare
     * step for state.
     */
    private static void startState(int state) {
        currentState = -1;
        setState(state);
    }

    /**
     * Only queues the state, so the rest of the current frame still runs the old one. Resetting
     * the banner timers makes every state replay the banner animation from phase 0.
     */
    private static void setState(int state) {
        nextState = state;
        bannerTime = 0;
        bannerPhase = 0;
    }

    // States: 0 intro, 1 start lights, 2 play, 3 idle, 4 tally.
    private static void runPendingState() throws Exception {
        // -1 and 3 need no preparation. An unknown value throws before currentState changes.
        switch (nextState) {
            case -1:
            case 3:
                break;
            case 0:
                prepareIntro();
                break;
            case 1:
                prepareLights();
                break;
            case 2:
                preparePlay();
                break;
            case 4:
                prepareTally();
                break;
            default:
                throw new Exception(new StringBuffer().append("Next state is not valid: ").append(nextState).toString());
        }
        currentState = nextState;
        nextState = -1;
    }

    private static BaseScreen updateState() throws Exception {
        if (nextState != -1) {
            runPendingState();
        }
        switch (currentState) {
            case -1:
                return BaseScreen.gameScreen;
            case 0:
                return updateIntro();
            case 1:
                return updateLights();
            case 2:
                return updatePlay();
            case 3:
                return updateIdle();
            case 4:
                {
                    BaseScreen updateTally = updateTally();
                    // Input is reset after every tally frame.
                    Storage.resetInput();
                    return updateTally;
                }
            default:
                throw new Exception(new StringBuffer().append("Current state is not valid: ").append(currentState).toString());
        }
    }

    private static void drawState(Graphics graphics) throws Exception {
        switch (currentState) {
            case -1:
            case 3:
                break;
            case 0:
                drawIntro(graphics);
                break;
            case 1:
                drawLights(graphics);
                break;
            case 2:
                // While flashScreen is set, even frames fill the whole 480 by 800 area with one
                // colour instead of the scene, so the play view blinks.
                if (flashScreen && Main.frameCount % 2 == 0) {
                    graphics.setClip(0, 0, 480, 800);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 480, 800);
                    break;
                }
                drawPlay(graphics);
                break;
            case 4:
                drawTally(graphics);
                break;
            default:
                throw new Exception(new StringBuffer().append("Current state is not valid: ").append(currentState).toString());
        }
        // Outside the menu and the tally, a small downward-pointing marker is drawn in the
        // bottom-right corner. It has seven rows narrowing from 14 pixels to 2, one extra row
        // above them, and a four-row inner triangle from 8 pixels to 2 in a second colour.
        if (!isMenuOpen() && currentState != 4) {
            graphics.setColor(0);
            for (int i = 0; i < 7; i++) {
                if (i == 0) {
                    graphics.drawLine((ScreenMetrics.width() - 16) + i, (ScreenMetrics.height() - 9) + i, ((ScreenMetrics.width() - 16) + 13) - i, (ScreenMetrics.height() - 9) + i);
                }
                graphics.drawLine((ScreenMetrics.width() - 16) + i, (ScreenMetrics.height() - 8) + i, ((ScreenMetrics.width() - 16) + 13) - i, (ScreenMetrics.height() - 8) + i);
            }
            graphics.setColor(16711680);
            for (int i = 0; i < 4; i++) {
                graphics.drawLine((ScreenMetrics.width() - 13) + i, (ScreenMetrics.height() - 7) + i, ((ScreenMetrics.width() - 13) + 7) - i, (ScreenMetrics.height() - 7) + i);
            }
        }
    }

    /**
     * Binds the camera to the board pointer, shifts it upward and builds the page text. A stage
     * after the first in a run goes straight to a tip page. Otherwise the intro text is built, and
     * a tip follows when Effects.randomBelow(3) returns 0.
     */
    private static void prepareIntro() {
        Pointer hero = GameEngine.pointerOf(GameEngine.board());
        GameEngine.bind(hero);
        GameEngine.readPosition(cameraPos);
        // The camera starts a random distance above the hero. updateIntro moves it down by
        // CAMERA_STEP per frame while the vertical offset stays positive.
        cameraPos[1] -= MathUtil.random(400);
        GameEngine.setPosition(cameraPos);
        GameEngine.resetBoard();
        resetTitle();
        typedChars = 0;
        introPage = 0;
        if (stageRun && stageIndex > 0) {
            showTip = true;
            introPage = 1;
        } else {
            showTip = Effects.randomBelow(3) == 0;
            // Two slots per mode, with targetScore between them: mode 0 reads slots 1 and 2, mode
            // 1 slots 3 and 4, mode 2 slots 5 and 6.
            int textIndex = 1 + GameEngine.mode * 2;
            int[] texts = TEXT_IDS;
            if (!Storage.PURCHASED || Storage.currentLevel == Storage.helpPageCount - 1 || !Storage.isBitSet((byte) (Storage.currentLevel + 1))) {
                texts = TEXT_IDS_ALT;
            }
            introText = new StringBuffer().append(Main.textStrings[texts[textIndex]]).append(targetScore).append(Main.textStrings[texts[textIndex + 1]]).toString();
        }
        if (showTip) {
            tipIndex = (byte) Effects.randomBelow(TIP_TEXTS.length);
            // A repeat of the previous tip moves on to the next tip and wraps, so with five tips a
            // repeated 4 becomes 0.
            if (tipIndex == lastTipIndex) {
                tipIndex = (byte) ((tipIndex + 1) % TIP_TEXTS.length);
            }
            lastTipIndex = tipIndex;
            tipTextId = TEXT_IDS[TIP_TEXTS[tipIndex]];
        }
        // Clears the cooldown fields so every round starts with the actions unlocked.
        actionCooldown = 0;
        actionLocked = false;
        cooldownOver = false;
    }

    /**
     * Eases the camera down, reveals two more characters per frame, and keeps the engine and input
     * running behind the text.
     */
    private static BaseScreen updateIntro() {
        Pointer hero = GameEngine.pointerOf(GameEngine.board());
        int[] offset = MathUtil.moveToward(hero.travel, cameraPos, InputHandler.delta());
        if (offset[1] > 0) {
            cameraPos[1] += CAMERA_STEP;
        }
        typedChars += 2;
        if (BaseScreen.isPressed(BaseScreen.KEY_FIRE | BaseScreen.KEY_SOFT_LEFT)) {
            // The first press reveals the whole text by pushing typedChars past its length. The
            // next press shows the tip page if one is pending, or else starts the lights.
            // The page shown is the intro text or the tip, so its own length counts.
            int shownLength = introPage == 0 ? introText.length() : new StringBuffer().append(Main.textStrings[TEXT_IDS[39]]).append(Main.textStrings[tipTextId]).length();
            if (typedChars < shownLength) {
                typedChars = shownLength + 1;
            } else if (introPage == 0 && showTip) {
                introPage = 1;
                typedChars = 0;
            } else {
                setState(1);
            }
            BaseScreen.clearKeys(BaseScreen.KEY_FIRE | BaseScreen.KEY_SOFT_LEFT);
        }
        GameEngine.update();
        InputHandler.update();
        return BaseScreen.gameScreen;
    }

    /**
     * Page 1 shows the fixed heading slot followed by the tip. updateIntro measures the same
     * combined string, so the two must build it the same way.
     */
    private static void drawIntro(Graphics graphics) {
        GameEngine.draw(graphics);
        drawTitleBanner(graphics, introPage == 0 ? introText : new StringBuffer().append(Main.textStrings[TEXT_IDS[39]]).append(Main.textStrings[tipTextId]).toString(), typedChars);
        if (!isMenuOpen()) {
            Storage.drawLabel(graphics, 23, Storage.leftMargin);
        }
    }

    /**
     * The lights start hidden above the screen with all three off, and the sound stops before the
     * countdown.
     */
    private static void prepareLights() {
        GameEngine.bind(GameEngine.pointerOf(GameEngine.board()));
        lightsY = LIGHTS_HIDDEN_Y;
        lightTimer = 180000;
        litCount = 0;
        for (int i = 0; i < 3; i++) {
            lights[i] = 0;
        }
        SoundManager.getInstance().stop();
    }

    /**
     * Takes one step per frame. The lights slide down 24 pixels at a time to LIGHTS_SHOWN_Y, then
     * each light waits out lightTimer, comes on and refills the timer. After the third light's
     * wait they slide back up, then play is queued. The litCount == 0 test stops the slide-down
     * from resuming once the first light is on.
     */
    private static BaseScreen updateLights() {
        int ms = BaseScreen.frameMillis();
        if (lightsY < LIGHTS_SHOWN_Y && litCount == 0) {
            lightsY += 24;
        } else if (lightTimer > 0) {
            lightTimer -= ms;
        } else if (litCount < 3) {
            lights[litCount++] = 1;
            lightTimer = 180000;
        } else if (lightsY > LIGHTS_HIDDEN_Y) {
            lightsY -= 24;
        } else {
            setState(2);
        }
        GameEngine.step(ms);
        GameEngine.update();
        GameEngine.clearBoard();
        GameEngine.updateBoard();
        return BaseScreen.gameScreen;
    }

    private static void drawLights(Graphics graphics) {
        GameEngine.draw(graphics);
        int x = LIGHTS_X;
        for (int i = 0; i < 3; i++) {
            Draw.drawImage(329 + lights[i], x, lightsY, 0, 0);
            x += LIGHT_WIDTH;
        }
    }

    /**
     * Mode 0 runs untimed; the other modes get a limit of 60000.
     */
    private static void preparePlay() {
        GameEngine.bind(GameEngine.pointerOf(GameEngine.board()));
        GameEngine.prepareBoard();
        boolean timed;
        long timeLimit;
        if (GameEngine.mode == 0) {
            timed = false;
            timeLimit = 0L;
        } else {
            timed = true;
            timeLimit = 60000L;
        }
        GameEngine.configure(timed, timeLimit);
        SoundManager.getInstance().play(0, true);
        GameEngine.startRound();
    }

    /**
     * Runs in a fixed order each frame: cooldown, input, then the GameEngine updates. A tally
     * queued by checkPlayerAction takes effect next frame, so the slot and effect updates after it
     * still run this frame.
     */
    private static BaseScreen updatePlay() {
        int ms = BaseScreen.frameMillis();
        if (!actionLocked) {
            int frames = MathUtil.toFrames(ms * 1000 / BaseScreen.frameRate());
            actionCooldown -= frames;
            // The flag is set only when the count crosses from positive to negative. With 30 left
            // and 40 frames it ends at 0 with the flag set; a count already at 0 stays 0 without
            // it, and a count that lands exactly on 0 leaves the flag unset.
            if (actionCooldown < 0) {
                if (actionCooldown + frames > 0) {
                    cooldownOver = true;
                    cooldownOverAt = System.currentTimeMillis();
                }
                actionCooldown = 0;
            }
        }
        handleMenuInput();
        GameEngine.setTimer(MathUtil.toFrames(ms * 1000 / BaseScreen.frameRate()));
        GameEngine.step(ms);
        if (GameEngine.mode == 1) {
            GameEngine.spin(ms);
        }
        GameEngine.update();
        GameEngine.updateTimers(ms);
        GameEngine.clearBoard();
        GameEngine.updateBoard();
        GameEngine.updateMotion(ms);
        GameEngine.updateSwing(ms);
        GameEngine.updateFx(ms);
        checkPlayerAction();
        GameEngine.updateSlots(ms);
        GameEngine.updateEffects(ms);
        return BaseScreen.gameScreen;
    }

    private static void drawPlay(Graphics graphics) {
        GameEngine.draw(graphics);
        GameEngine.drawLights(graphics);
        GameEngine.drawBoard(graphics);
        GameEngine.drawHud(graphics);
        if (!isMenuOpen()) {
            GameEngine.drawHints(graphics);
        }
    }

    /**
     * Reads the play keys. Up fires flash(2) when no cooldown runs, and down sets hold. Left or
     * right set direction 1 or 2, left winning if both are pressed and 0 for neither. Fire
     * releases the board pointer.
     */
    private static void handleMenuInput() {
        if (BaseScreen.isPressed(BaseScreen.KEY_UP) && actionCooldown == 0) {
            GameEngine.flash(2);
            BaseScreen.clearKeys(BaseScreen.KEY_UP);
            actionLocked = true;
            actionCooldown = 5000;
        }
        GameEngine.setHold(BaseScreen.isPressed(BaseScreen.KEY_DOWN));
        GameEngine.setDirection(BaseScreen.isPressed(BaseScreen.KEY_LEFT) ? 1 : BaseScreen.isPressed(BaseScreen.KEY_RIGHT) ? 2 : 0);
        if (BaseScreen.isPressed(BaseScreen.KEY_FIRE)) {
            Pointer pointer = GameEngine.pointerOf(GameEngine.board());
            pointer.release();
            BaseScreen.clearKeys(BaseScreen.KEY_FIRE);
        }
        // During a cooldown a spin key is accepted only if it repeats the current
        // Pointer.direction; reversing must wait. Each accepted press restarts the 5000 cooldown
        // and locks it.
        if (BaseScreen.isPressed(BaseScreen.KEY_SPIN_LEFT) && (actionCooldown == 0 || Pointer.direction < 0)) {
            Pointer.direction = -1;
            BaseScreen.clearKeys(BaseScreen.KEY_SPIN_LEFT);
            actionLocked = true;
            actionCooldown = 5000;
        }
        if (BaseScreen.isPressed(BaseScreen.KEY_SPIN_RIGHT) && (actionCooldown == 0 || Pointer.direction > 0)) {
            Pointer.direction = 1;
            BaseScreen.clearKeys(BaseScreen.KEY_SPIN_RIGHT);
            actionLocked = true;
            actionCooldown = 5000;
        }
    }

    /**
     * Ends the round once a mode 1 or mode 2 game reports finished, or when a hit occurs. It
     * grants a bonus when the game is purchased and the stated conditions hold, then queues the
     * tally with result set.
     */
    private static void checkPlayerAction() {
        bonusAwarded = 0;
        if (GameEngine.mode == 1 && GameEngine.isFinished()) {
            if (Storage.PURCHASED && GameEngine.score >= targetScore && GameEngine.hitKind() != 2) {
                bonusPoints += 500;
                bonusAwarded = 500;
            }
            result = -1;
            setState(4);
            return;
        }
        if (GameEngine.mode == 2 && GameEngine.isFinished()) {
            if (Storage.PURCHASED && GameEngine.score >= targetScore && GameEngine.takeValue() != 0) {
                bonusPoints += 500;
                bonusAwarded = 500;
            }
            result = (byte) GameEngine.takeValue();
            setState(4);
            return;
        }
        int hitKind;
        byte value;
        // Hit kind 1 ends the round with the engine's value plus a bonus: 750 only from the third
        // mode 0 stage, 500 in the other modes. Hit kind 2 ends it with result 0, and any other
        // kind lets play continue.
        if ((hitKind = GameEngine.hitKind()) == 1) {
            if (GameEngine.mode == 0) {
                if (Storage.PURCHASED && stageIndex >= 2) {
                    bonusPoints += 750;
                    bonusAwarded = 750;
                }
            } else if (Storage.PURCHASED) {
                bonusPoints += 500;
                bonusAwarded = 500;
            }
            value = (byte) GameEngine.takeValue();
        } else {
            if (hitKind != 2) {
                return;
            }
            value = 0;
        }
        result = value;
        setState(4);
    }

    private static BaseScreen updateIdle() {
        return BaseScreen.gameScreen;
    }

    /**
     * Rows are staggered 50 pixels apart, row 0 at -120 and row 10 at -620. Slot scores of 0 or
     * less show as a dash.
     */
    private static void prepareTally() {
        tallyPage = 0;
        panelExtent = 0;
        for (int i = 0; i < 11; i++) {
            rowOffsets[i] = -120 - 50 * i;
        }
        titleFade = 155;
        tallyDone = false;
        for (int i = 0; i < 11; i++) {
            rowScores[i] = GameEngine.slotScores[i] > 0 ? new StringBuffer().append("").append(GameEngine.slotScores[i]).toString() : "-";
        }
        SoundManager.getInstance().stop();
    }

    /**
     * Fire or the left soft key steps through pages 0, 1 and 2 and then ends the tally. Each move
     * to page 1 or 2 restarts the panel growth and the title fade.
     */
    private static BaseScreen updateTally() {
        if (BaseScreen.isPressed(BaseScreen.KEY_FIRE) || BaseScreen.isPressed(BaseScreen.KEY_SOFT_LEFT)) {
            BaseScreen.clearKeys(BaseScreen.KEY_ALL);
            tallyPage++;
            if (tallyPage == 1) {
                panelExtent = 0;
                titleFade = 155;
            } else if (tallyPage == 2) {
                panelExtent = 0;
                titleFade = 155;
            } else {
                tallyDone = true;
            }
        }
        switch (tallyPage) {
            case 0:
            case 1:
                // Each step covers a quarter of the gap plus one, so the target is always reached:
                // toward 200 it goes 0, 51, 89, 117 and on. titleFade falls the same way, 155,
                // 116, 86, 64, down to 0.
                panelExtent = Math.min(PANEL_QUARTER, panelExtent + (PANEL_QUARTER - panelExtent) / 4 + 1);
                titleFade = Math.max(0, titleFade - titleFade / 4 - 1);
                break;
            case 2:
                panelExtent = Math.min(PANEL_HALF, panelExtent + (PANEL_HALF - panelExtent) / 4 + 1);
                titleFade = Math.max(0, titleFade - titleFade / 4 - 1);
                for (int i = 0; i < 11; i++) {
                    // Each row moves right by a fifth of its remaining offset plus one and is
                    // capped at 0. So -120 becomes -95, then -75, and near the end -4 goes to -3,
                    // -2, -1 and 0.
                    rowOffsets[i] = Math.min(0, rowOffsets[i] - rowOffsets[i] / 5 + 1);
                }
                break;
            default:
                break;
        }
        int frameMs = BaseScreen.frameMillis();
        GameEngine.step(frameMs);
        GameEngine.updateTimers(frameMs);
        // A mode 0 run re-enters the screen while stageIndex is at most 2 and result is 1 to 3. At
        // stage 0, result 2 moves on to stage 1 and result 5 reports 0. At stage 2, result 5
        // reports the score.
        if (tallyDone) {
            if (stageRun) {
                stageIndex++;
                if (stageIndex <= 2 && result > 0 && result <= 3) {
                    BaseScreen.gameScreen.enter();
                    return BaseScreen.gameScreen;
                }
                stageRun = false;
            }
            Storage.reportScore(result != 0 && (GameEngine.mode != 0 || stageIndex > 2 || result <= 3) ? GameEngine.score : 0);
            SoundManager.getInstance().stop();
            return BaseScreen.menuScreen;
        }
        return BaseScreen.gameScreen;
    }

    /**
     * Page 0 draws the game scene behind its heading; the later pages paint their own background.
     */
    private static void drawTally(Graphics graphics) {
        if (tallyPage == 0) {
            GameEngine.draw(graphics);
        }
        if (isMenuOpen()) {
            return;
        }
        switch (tallyPage) {
            case 0:
                drawTallyIntro(graphics);
                return;
            case 1:
                drawTallyPanel(graphics);
                return;
            case 2:
                drawTallyTable(graphics);
                break;
            default:
                break;
        }
    }

    private static void drawTallyIntro(Graphics graphics) {
        String str;
        // Same test as the score report in updateTally, written with stageIndex >= 2 because the
        // increment has not happened yet. A mode 0 stage that will continue overrides the text.
        if (GameEngine.score >= targetScore && result != 0 && (GameEngine.mode != 0 || stageIndex >= 2 || result <= 3)) {
            str = Main.textStrings[238];
        } else {
            str = Main.textStrings[239];
        }
        if (GameEngine.mode == 0 && stageIndex < 2 && result > 0 && result <= 3) {
            str = Main.textStrings[240];
        }
        Draw.drawWrapped(graphics, str, 0, 0, ScreenMetrics.width(), 1, 0, 3, 0);
        Storage.drawLabel(graphics, 2, Storage.leftMargin);
    }

    private static void drawTallyPanel(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenMetrics.width(), ScreenMetrics.height());
        int y = 300;
        int bonusGap = 90;
        // A bonus outside mode 1 moves the block up 30 and the bonus line down 35. Mode 2 with a
        // bonus puts the title at 270 and the bonus at 465; mode 1 with a bonus uses 300 and 460.
        if (bonusAwarded != 0 && GameEngine.mode != 1) {
            y -= 30;
            bonusGap += 35;
        }
        // The title is drawn titleFade pixels above y, so it drops into place as the fade falls.
        // The score and result lines wait until the fade reaches 0.
        Draw.drawTextFaded(graphics, 1, (GameEngine.mode == 2 || GameEngine.mode == 1) && GameEngine.isFinished() ? Main.textStrings[TEXT_IDS[34]] : Main.textStrings[TEXT_IDS[35]], ScreenMetrics.centerX(), y - titleFade, 3, titleFade);
        if (titleFade == 0) {
            Draw.drawTextFaded(graphics, 2, Main.textStrings[TEXT_IDS[36]], ScreenMetrics.centerX(), y + 70, 3, 0);
            Draw.drawTextFaded(graphics, 1, new StringBuffer().append("").append(GameEngine.score).toString(), ScreenMetrics.centerX(), y + 70 + 10, 3, 0);
            // Result 0 shows a fixed message. Other results show as n/6, except in mode 1.
            if (result == 0) {
                Draw.drawTextFaded(graphics, 1, Main.textStrings[TEXT_IDS[37]], ScreenMetrics.centerX(), y + 140, 3, 0);
            } else if (GameEngine.mode != 1) {
                Draw.drawTextFaded(graphics, 2, Main.textStrings[TEXT_IDS[38]], ScreenMetrics.centerX(), y + 140 + 5, 3, 0);
                Draw.drawTextFaded(graphics, 1, new StringBuffer().append("").append(result).append("/6").toString(), ScreenMetrics.centerX(), (y + 140 + 5) + 10, 3, 0);
            }
        }
        if (bonusAwarded != 0) {
            Draw.drawTextFaded(graphics, 1, Main.textStrings[bonusAwarded == 500 ? 241 : 242], ScreenMetrics.centerX(), (y + bonusGap) + 70, 3, titleFade);
        }
        Storage.drawLabel(graphics, 2, Storage.leftMargin);
    }

    /**
     * Only rows 2 to 10 are drawn, 40 pixels apart from y 195. Each label slides in with its
     * offset, and its score appears at x 370 once the offset is 0. Row 10 starts furthest out, so
     * its arrival gates the total line and the column headers.
     */
    private static void drawTallyTable(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenMetrics.width(), ScreenMetrics.height());
        Draw.fillAlpha(graphics, 0, ScreenMetrics.centerY() - panelExtent, ScreenMetrics.width(), panelExtent * 2, Integer.MIN_VALUE);
        Draw.drawTextFaded(graphics, 1, Main.textStrings[TEXT_IDS[31]], ScreenMetrics.centerX(), 40 - titleFade - 20, 3, titleFade);
        for (int row = 2; row < 11; row++) {
            Draw.drawTextFaded(graphics, 2, Main.textStrings[TEXT_IDS[19 + row]], rowOffsets[row] + 130, (40 * (row - 2)) + 195, 68, rowOffsets[row]);
            if (rowOffsets[row] == 0) {
                Draw.drawTextFaded(graphics, 2, rowScores[row], 370, (40 * (row - 2)) + 195, 72, 0);
            }
        }
        if (rowOffsets[10] == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(130, 535, 236, 3);
            graphics.fillRect(130, 140, 240, 3);
            graphics.setColor(0);
            graphics.drawRect(130, 535, 236, 3);
            graphics.drawRect(130, 140, 240, 3);
            Draw.drawTextFaded(graphics, 2, Main.textStrings[TEXT_IDS[30]], 130, 585, 68, 0);
            Draw.drawTextFaded(graphics, 1, new StringBuffer().append("").append(GameEngine.score).toString(), 370, 565, 72, 0);
            Draw.drawTextFaded(graphics, 2, Main.textStrings[TEXT_IDS[32]], 130, 133, 68, 0);
            Draw.drawTextFaded(graphics, 2, Main.textStrings[TEXT_IDS[33]], 370, 133, 72, 0);
        }
        Storage.drawLabel(graphics, 2, Storage.leftMargin);
    }

    private static void resetTitle() {
        bannerX = BANNER_START_X;
    }

    /**
     * The box is (Draw.lineCount + 1) line heights tall and ends at y 760: with a line height of
     * 24 and three lines it is 96 tall and starts at 664. A null string draws no box and no text,
     * only the animation.
     */
    private static void drawTitleBanner(Graphics graphics, String str, int shownChars) {
        int lineHeight = Draw.fontHeights[1] - 6;
        int boxHeight = (Draw.lineCount - 1) * lineHeight + lineHeight * 2;
        int boxTop = 760 - boxHeight;
        if (str != null) {
            Draw.fillAlpha(graphics, 0, boxTop, ScreenMetrics.width(), boxTop + boxHeight, Integer.MIN_VALUE);
        } else {
            boxTop = 800;
            boxHeight = 0;
        }
        // Slide the banner in from the right edge.
        if (bannerX > BANNER_END_X) {
            // The step is a third of the remaining gap plus one, which never exceeds the gap, so
            // bannerX stops exactly on BANNER_END_X.
            bannerX -= (bannerX - BANNER_END_X) / 3 + 1;
        }
        int frames = MathUtil.toFrames(BaseScreen.frameMillis() * 1000 / BaseScreen.frameRate());
        bannerTime += frames;
        // Phase 0 draws animation 0 until bannerTime passes 4000. Phase 1 draws animation 1 or 3,
        // chosen at random, with the last argument false until the call returns -1. Phase 2 then
        // draws the next one, 2 or 4, with the last argument true.
        if (bannerPhase == 0) {
            if (bannerTime > 4000) {
                bannerPhase++;
                bannerTime = 0;
                bannerAnim = Effects.randomBelow(2) * 2 + 1;
            }
            GameEngine.numberDrawer.draw(graphics, 0, bannerTime, bannerX - 100, ScreenMetrics.height(), 0, true);
        } else if (bannerPhase == 1) {
            if (GameEngine.numberDrawer.draw(graphics, bannerAnim, bannerTime, bannerX - 100, ScreenMetrics.height(), 0, false) == -1) {
                bannerPhase++;
                bannerTime = 0;
                bannerAnim++;
            }
        } else {
            GameEngine.numberDrawer.draw(graphics, bannerAnim, bannerTime, bannerX - 100, ScreenMetrics.height(), 0, true);
        }
        // Centres the wrapped lines in the box, then lifts them 10 pixels.
        int textY = boxTop + boxHeight / 2 - (Draw.lineCount - 1) * lineHeight / 2;
        textY -= 10;
        if (str != null) {
            Draw.drawWrapped(graphics, str, 24, textY, 288, 2, Draw.fontHeights[2] - 3, 4, shownChars);
        }
    }

    /**
     * Clears input even when the menu is already open, and then returns early. The list is centred
     * on MENU_CENTER_Y: five items give menuHeight 160 and menuTop 60 pixels above centre.
     */
    private static void openMenuWith(int title, int[] items, boolean[] toggles, boolean animate) {
        Storage.resetInput();
        if (isMenuOpen()) {
            return;
        }
        menuCursor = 0;
        menuOpen = true;
        menuChoice = -1;
        menuItems = items;
        menuToggles = toggles;
        menuHeight = (items.length - 1) * 40;
        menuTop = MENU_CENTER_Y - menuHeight / 2 + 20;
        // Without animation the menu starts fully slid in.
        menuSlide = animate ? 0 : menuHeight;
        menuTitle = title;
        menuPage = 0;
        Storage.helpPage = 0;
        SoundManager.getInstance().stop();
    }

    private static void closeMenuState() {
        menuOpen = false;
    }

    static final boolean isMenuOpen() {
        return menuOpen;
    }

    private static int selectedAction() {
        return menuChoice;
    }

    // Menu pages: 0 item list, 1 restart confirmation, 3 help pages, 4 quit confirmation.
    private static void updateMenu() {
        // Input is ignored while the menu slides in. Each step covers two thirds of the gap plus
        // one, so toward 160 it goes 0, 107, 143, 155, 159, 160.
        if (menuSlide < menuHeight) {
            menuSlide = Math.min(menuHeight, menuSlide + (menuHeight - menuSlide) * 2 / 3 + 1);
            return;
        }
        if (menuPage == 3) {
            // Help paging is throttled: a held left or right key moves one page, then waits 500
            // past Storage.nextTickMillis. The wait restarts even when the page is already at an
            // end.
            if (System.currentTimeMillis() > Storage.nextTickMillis) {
                long now;
                if (BaseScreen.isPressed(BaseScreen.KEY_LEFT)) {
                    if (Storage.helpPage > 0) {
                        Storage.helpPage--;
                    }
                    now = System.currentTimeMillis();
                } else {
                    if (!BaseScreen.isPressed(BaseScreen.KEY_RIGHT)) {
                        return;
                    }
                    if (Storage.helpPage < Storage.helpPageCount - 1) {
                        Storage.helpPage++;
                    }
                    now = System.currentTimeMillis();
                }
                Storage.nextTickMillis = now + 500L;
            }
            return;
        }
        // On a confirmation page, up or down switches the cursor between 1 and 2. Confirming on 2
        // sets menuChoice, 4 to quit here and 1 to restart below; confirming on 1 returns to the
        // item list.
        if (menuPage == 4) {
            int keys;
            if (!BaseScreen.isPressed(BaseScreen.KEY_UP) && !BaseScreen.isPressed(BaseScreen.KEY_DOWN)) {
                if (!BaseScreen.isPressed(BaseScreen.KEY_SOFT_LEFT) && !BaseScreen.isPressed(BaseScreen.KEY_FIRE)) {
                    return;
                }
                if (menuCursor == 2) {
                    menuChoice = 4;
                } else {
                    menuCursor = 0;
                    menuPage = 0;
                }
                keys = BaseScreen.KEY_SOFT_LEFT | BaseScreen.KEY_FIRE;
            } else {
                menuCursor = menuCursor == 1 ? 2 : 1;
                keys = BaseScreen.KEY_UP | BaseScreen.KEY_DOWN;
            }
            BaseScreen.clearKeys(keys);
            return;
        }
        if (menuPage == 1) {
            int keys;
            if (!BaseScreen.isPressed(BaseScreen.KEY_UP) && !BaseScreen.isPressed(BaseScreen.KEY_DOWN)) {
                if (!BaseScreen.isPressed(BaseScreen.KEY_SOFT_LEFT) && !BaseScreen.isPressed(BaseScreen.KEY_FIRE)) {
                    return;
                }
                if (menuCursor == 2) {
                    menuChoice = 1;
                } else {
                    menuCursor = 0;
                    menuPage = 0;
                }
                keys = BaseScreen.KEY_SOFT_LEFT | BaseScreen.KEY_FIRE;
            } else {
                menuCursor = menuCursor == 1 ? 2 : 1;
                keys = BaseScreen.KEY_UP | BaseScreen.KEY_DOWN;
            }
            BaseScreen.clearKeys(keys);
            return;
        }
        int keys;
        if (BaseScreen.isPressed(BaseScreen.KEY_UP)) {
            menuCursor = (menuCursor - 1 + menuItems.length) % menuItems.length;
            keys = BaseScreen.KEY_UP;
        } else if (BaseScreen.isPressed(BaseScreen.KEY_DOWN)) {
            menuCursor = (menuCursor + 1) % menuItems.length;
            keys = BaseScreen.KEY_DOWN;
        } else {
            if (!BaseScreen.isPressed(BaseScreen.KEY_SOFT_LEFT) && !BaseScreen.isPressed(BaseScreen.KEY_FIRE)) {
                return;
            }
            // Row 2 is the only toggle row. Because menuPage stays 0, it also flips the stored
            // sound setting below.
            if (menuToggles[menuCursor]) {
                menuFlags[menuCursor] = !menuFlags[menuCursor];
            } else if (menuCursor == 4) {
                menuCursor = 1;
                menuPage = 4;
                menuChoice = 5;
            } else if (menuCursor == 1) {
                menuCursor = 1;
                menuPage = 1;
                menuChoice = 6;
            } else {
                if (menuCursor == 3) {
                    Effects.clearSprites();
                    Effects.addMenuButtons(false, false, true);
                    Effects.addSprite(240, 0, 120, 800, 3, 1, -1, -1, -1, -1, 2);
                    Effects.addSprite(360, 0, 120, 800, 4, 1, -1, -1, -1, -1, 2);
                }
                menuChoice = menuCursor;
                menuPage = menuCursor;
                Storage.helpPage = 0;
            }
            if (menuCursor == 2 && menuPage == 0) {
                Storage.toggleSound();
            }
            keys = BaseScreen.KEY_SOFT_LEFT | BaseScreen.KEY_FIRE;
        }
        BaseScreen.clearKeys(keys);
    }

    /**
     * Dims the whole screen, then draws the current page. Help shows its text, a page counter, and
     * arrows only where another page exists. A confirmation page shows a prompt and two options,
     * and the item list shows a 24-pixel bar behind the cursor row.
     */
    private static void drawMenu(Graphics graphics) {
        int y = menuTop;
        Draw.fillAlpha(graphics, 0, 0, ScreenMetrics.width(), ScreenMetrics.height(), -1073741824);
        if (menuSlide < menuHeight) {
            return;
        }
        if (menuPage != 4 && menuPage != 1) {
            if (menuPage == 3) {
                int width = ScreenMetrics.width();
                int height = ScreenMetrics.height();
                Draw.drawWrapped(graphics, Main.textStrings[Storage.helpTextIds[Storage.helpPage]], 5, 0, width - 10, 2, Storage.helpLineSpacing, 2, Main.textStrings[Storage.helpTextIds[Storage.helpPage]].length());
                Draw.drawString(graphics, 2, new StringBuffer().append(Storage.helpPage + 1).append("/").append(Storage.helpPageCount).toString(), width - (width >> 2), (height - (height >> 2)) + (height >> 5), 1);
                if (Storage.helpPage > 0) {
                    Draw.drawImage(390, (width - (width >> 2)) - (width >> 3), (height - (height >> 2)) + (height >> 5), 0, 0);
                }
                if (Storage.helpPage < Storage.helpPageCount - 1) {
                    Draw.drawImage(391, ((width - (width >> 2)) + (width >> 4)) + (width >> 5), (height - (height >> 2)) + (height >> 5), 0, 0);
                }
            } else {
                Storage.arrowSprite.draw(graphics, 2, System.currentTimeMillis(), ScreenMetrics.width() / 2, y - 40, 0, true);
                for (int i = 0; i < menuItems.length; i++) {
                    if (menuCursor == i) {
                        graphics.setColor(6303744);
                        graphics.fillRect(0, y - 12, ScreenMetrics.width(), 24);
                    }
                    String text = Main.textStrings[TEXT_IDS[menuItems[i]]];
                    if (menuToggles[i]) {
                        // A true flag appends the text of slot 15; a false flag appends the text
                        // of slot 16.
                        text = new StringBuffer().append(text).append(menuFlags[i] ? Main.textStrings[TEXT_IDS[15]] : Main.textStrings[TEXT_IDS[16]]).toString();
                    }
                    Draw.drawString(graphics, 2, text, ScreenMetrics.centerX(), y, 3);
                    y += 40;
                }
                Storage.arrowSprite.draw(graphics, 3, System.currentTimeMillis(), ScreenMetrics.width() / 2, y, 0, true);
            }
        } else {
            if (menuPage == 4) {
                Draw.drawString(graphics, 2, Main.textStrings[250], ScreenMetrics.centerX(), y, 3);
            } else {
                Draw.drawWrapped(graphics, Main.textStrings[267], 5, y - ScreenMetrics.centerY(), ScreenMetrics.width() - 10, 2, Storage.helpLineSpacing, 3, Main.textStrings[267].length());
            }
            Storage.arrowSprite.draw(graphics, 2, System.currentTimeMillis(), ScreenMetrics.width() / 2, y - 80, 0, true);
            y += 40;
            // Option 1, text 207, sits 40 pixels below the prompt and option 2, text 206, 80
            // pixels below. Option 2 is the one that confirms.
            if (menuCursor == 1) {
                graphics.setColor(6303744);
                graphics.fillRect(0, y - 12, ScreenMetrics.width(), 24);
            }
            Draw.drawString(graphics, 2, Main.textStrings[207], ScreenMetrics.centerX(), y, 3);
            y += 40;
            if (menuCursor == 2) {
                graphics.setColor(6303744);
                graphics.fillRect(0, y - 12, ScreenMetrics.width(), 24);
            }
            Draw.drawString(graphics, 2, Main.textStrings[206], ScreenMetrics.centerX(), y, 3);
            Storage.arrowSprite.draw(graphics, 3, System.currentTimeMillis(), ScreenMetrics.width() / 2, y + 80, 0, true);
        }
        int titleId = TEXT_IDS[menuTitle];
        if (menuPage == 4) {
            titleId = TEXT_IDS[8];
        } else if (menuPage == 3) {
            titleId = TEXT_IDS[40];
        }
        Draw.drawString(graphics, 1, Main.textStrings[titleId], ScreenMetrics.centerX(), 30, 65);
        Storage.drawLabel(graphics, 0, Storage.rightMargin);
        // The left label is hidden on the help pages; the right label is always drawn.
        if (menuPage != 3) {
            Storage.drawLabel(graphics, 2, Storage.leftMargin);
        }
    }
}
