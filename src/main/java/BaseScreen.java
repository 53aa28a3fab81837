import javax.microedition.lcdui.Graphics;

/**
 * The abstract screen. Main swaps between the two instances, menuScreen (Storage) and gameScreen
 * (GameplayScreen), and calls enter, update, onPause and onResume; Effects calls paint. Input
 * arrives as bit masks: device keys through onKeyDown/onKeyUp (read from Main.isActionPressed) and
 * touch regions through press/release of the SCREEN_SLOT numbers. A bit stays set until a screen
 * clears it or, after a release, until the next frame, so a quick tap is still seen once. Held
 * arrows are set again every keyRepeat ms, for screens that clear keys each frame.
 */
public abstract class BaseScreen {
    public static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_FIRE = 16,
            KEY_SOFT_LEFT = 32, KEY_SOFT_RIGHT = 64, KEY_SPIN_LEFT = 128, KEY_SPIN_RIGHT = 256,
            KEY_NUM7 = 512, KEY_NUM9 = 1024, KEY_ALL = 2047;
    /** Extra wait before a held arrow first repeats. */
    static final int REPEAT_DELAY = 300;
    static final int ARROWS = KEY_UP | KEY_DOWN | KEY_LEFT | KEY_RIGHT;
    /** Masks of Main.isActionPressed's actions 0 to 10. */
    static final int[] ACTION_KEYS = {KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT, KEY_SOFT_LEFT, KEY_SOFT_RIGHT,
            KEY_FIRE, KEY_NUM7, KEY_NUM9, KEY_SPIN_LEFT, KEY_SPIN_RIGHT};
    /** Touch slots: 0 soft left, 1 soft right, 2 centre, 3 up, 4 left, 5 right, 6 down. */
    public static final int SCREEN_SLOT_0 = KEY_SOFT_LEFT, SCREEN_SLOT_1 = KEY_SOFT_RIGHT, SCREEN_SLOT_2 = KEY_FIRE,
            SCREEN_SLOT_3 = KEY_UP, SCREEN_SLOT_4 = KEY_LEFT, SCREEN_SLOT_5 = KEY_RIGHT, SCREEN_SLOT_6 = KEY_DOWN,
            SCREEN_CLEAR = KEY_ALL;

    public static BaseScreen menuScreen;
    public static BaseScreen gameScreen;

    static int keys;
    static int held;
    static int released;
    static int releasedBefore;
    static int keyRepeat;
    static long lastRepeat;
    static long lastTick = -1;
    static int elapsed;

    public abstract void enter();

    public abstract BaseScreen update() throws Exception;

    public void paint(Graphics g) throws Exception {
        render(g);
    }

    public void render(Graphics g) throws Exception {}

    public void onPause() {}

    public void onResume() {}

    public static BaseScreen createInitial() {
        menuScreen = new Storage();
        gameScreen = new GameplayScreen();
        return menuScreen;
    }

    public static void init() {
        keys = 0;
        held = 0;
        released = 0;
        releasedBefore = 0;
        lastTick = -1;
    }

    /**
     * Called before each update with the loop's frame time. Keys released before the last update
     * are cleared here, so that update saw them once, and held arrows repeat.
     */
    public static void tick(long time) {
        elapsed = lastTick < 0 ? 0 : (int) (time - lastTick);
        lastTick = time;
        keys &= ~releasedBefore | held;
        releasedBefore = released;
        released = 0;
        if (keyRepeat > 0 && (held & ARROWS) != 0 && System.currentTimeMillis() - lastRepeat >= keyRepeat) {
            keys |= held & ARROWS;
            lastRepeat = System.currentTimeMillis();
        }
    }

    /** Milliseconds between the last two ticks. */
    public static int elapsedMillis() {
        return elapsed;
    }

    /** The last frame's milliseconds in 1/256 ms; MathUtil.toFrames turns it back. */
    public static int frameMillis() {
        return elapsed << 8;
    }

    /** Ticks per second of the clock behind frameMillis. */
    public static int frameRate() {
        return 1000;
    }

    public static boolean isPressed(int mask) {
        return (keys & mask) != 0;
    }

    public static void clearKeys(int mask) {
        keys &= ~mask;
    }

    public static void setKeyRepeat(int ms) {
        keyRepeat = ms;
    }

    public static void setScreen(int id) {
        Storage.screenId = (byte) id;
    }

    static void onKeyDown() {
        int down = actionKeys();
        keys |= down;
        held |= down;
        lastRepeat = System.currentTimeMillis() + REPEAT_DELAY;
    }

    static void onKeyUp() {
        int down = actionKeys();
        released |= held & ~down;
        held = down;
    }

    private static int actionKeys() {
        int mask = 0;
        for (int i = 0; i < ACTION_KEYS.length; i++) {
            if (Main.isActionPressed(i, false)) {
                mask |= ACTION_KEYS[i];
            }
        }
        return mask;
    }

    static void press(int slot) {
        keys |= slot;
        held |= slot;
        lastRepeat = System.currentTimeMillis() + REPEAT_DELAY;
    }

    static void release(int slot) {
        released |= slot;
        held &= ~slot;
    }

    /** Lets go of the given held slots, as a release of each. */
    static void reset(int slots) {
        release(held & slots);
    }
}
