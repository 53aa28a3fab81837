/*
 * Tests start-up, the main menu, options, help, credits and quit by pressing keys on the running
 * MIDlet's Effects canvas and reading Storage's static state, screen ids and the texts in
 * Main.textStrings. The tests share one running game and run in name order, so each starts where
 * the last left off: a_ meets the first-options screen after the intro, and z_ ends the MIDlet
 * last. MenuDriver holds the shared helpers: key presses timed against frames, reflective access
 * to Storage's private members, and home and open, which find the way to the main menu or one of
 * its entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/** Start-up, the main menu, options, help, credits and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends MenuDriver {
    @BeforeClass
    public static void boot() throws Exception {
        // One boot serves every test in the class, which is why their order is fixed.
        Emu.boot();
    }

    @Test
    public void a_startUpRunsTheIntroThenTheFirstOptions() throws Exception {
        // Screen 0 shows before the intro hands over to the first options, screen 10.
        assertEquals(0, Storage.screenId);
        screen(10);
        String english = Main.textStrings[82];
        // LEFT on the language row steps the index up with wrap: 0 goes to 1 here, then four more
        // LEFTs go 1, 2, 3, 4 and back to 0, so the five languages form a cycle.
        slowly(LEFT);
        assertEquals(1, Storage.getLanguage());
        assertEquals(Storage.getLangStrings((byte) 1)[82], Main.textStrings[82]);
        slowly(LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, Storage.getLanguage());
        assertEquals(english, Main.textStrings[82]);
        // DOWN moves to the sound row, where LEFT turns sound on and RIGHT turns it off.
        slowly(DOWN, LEFT);
        assertTrue(Storage.soundEnabled);
        slowly(RIGHT);
        assertFalse(Storage.soundEnabled);
        // FIRE accepts the choices and goes on to the main menu, screen 1.
        slowly(FIRE);
        screen(1);
    }

    @Test
    public void b_theMainMenuHasSixEntriesEachOpeningItsScreen() throws Exception {
        home();
        // LEFT at entry 0 leaves the selection at 0 rather than wrapping.
        press(LEFT);
        assertEquals(0, Storage.menuSelection);
        // Seven RIGHTs from 0 stop at 5, the last of the six entries.
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(5, Storage.menuSelection);
        // Screen id that each entry from 0 to 5 opens, in menu order.
        int[] screens = {2, 17, 7, 12, 6, 11};
        for (int entry = 0; entry < screens.length; entry++) {
            // open calls home first, so each screen is left by BACK, or by FIRE on the quit
            // confirmation, screen 11, before the next entry is opened.
            open(entry, screens[entry]);
        }
        // The loop ends on the quit confirmation; with confirmIndex at 0, FIRE returns to the menu
        // instead of quitting.
        assertEquals(Main.textStrings[76], get("confirmText"));
        press(FIRE);
        screen(1);
    }

    @Test
    public void c_optionsSwitchSoundAndLanguage() throws Exception {
        open(4, 6);
        // Sound is off after a_; on this screen RIGHT turns it on and FIRE toggles it.
        press(RIGHT);
        assertTrue(Storage.soundEnabled);
        press(FIRE);
        assertFalse(Storage.soundEnabled);
        // On the language row RIGHT steps down with wrap, 0 to 4, and LEFT steps up, 4 back to 0;
        // the texts follow the change right away.
        press(DOWN, RIGHT);
        assertEquals(4, Storage.getLanguage());
        assertEquals(Storage.getLangStrings((byte) 4)[12], Main.textStrings[12]);
        press(LEFT);
        assertEquals(0, Storage.getLanguage());
        press(BACK);
        screen(1);
    }

    @Test
    public void d_helpTurnsTwentyThreePages() throws Exception {
        // A stale page of 9 shows that opening help resets the page to 0.
        Storage.helpPage = 9;
        open(2, 7);
        assertEquals(0, Storage.helpPage);
        // LEFT on page 0 stays there.
        press(LEFT);
        assertEquals(0, Storage.helpPage);
        press(RIGHT, RIGHT);
        assertEquals(2, Storage.helpPage);
        // From page 21 two RIGHTs stop at 22, the last of pages 0 to 22.
        Storage.helpPage = 21;
        press(RIGHT, RIGHT);
        assertEquals(22, Storage.helpPage);
        press(BACK);
        screen(1);
    }

    @Test
    public void e_creditsScrollUpAndStartAgain() throws Exception {
        open(3, 12);
        // The credits text contains the version string after its first character.
        assertTrue(Main.textStrings[48].indexOf(Main.version) > 0);
        // listScroll grows each frame as the credits move up.
        int first = num("listScroll");
        Emu.waitFrames(5);
        assertTrue(num("listScroll") > first);
        set("listScroll", Integer.valueOf(5000));
        Emu.waitFrames(3);
        assertTrue(num("listScroll") < -300);
        press(BACK);
        screen(1);
    }

    @Test
    public void z_quitYesEndsTheMidlet() throws Exception {
        open(5, 11);
        // The confirmation opens on choice 0, which FIRE alone takes back to the menu, as in b_.
        assertEquals(0, num("confirmIndex"));
        press(DOWN, FIRE);
        long end = System.currentTimeMillis() + 5000L;
        // The MIDlet ends on another thread, so Main.instance is polled for up to 5 s.
        while (Main.instance != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNull(Main.instance);
        // The settings are the store's one record, and the next save replaces it.
        Main.saveSettings();
        // With createIfNecessary false, openRecordStore throws if the store does not exist, so
        // this also checks that it was created.
        RecordStore store = RecordStore.openRecordStore("SYS", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}

/** Drives the game as a player does; shared by CareerTest and PromoTest. */
abstract class MenuDriver {
    /**
     * Emulator key codes under short names; OK is the left soft key and BACK the right one.
     */
    static final int UP = Emu.UP, DOWN = Emu.DOWN, LEFT = Emu.LEFT, RIGHT = Emu.RIGHT, FIRE = Emu.FIRE,
            OK = Emu.SOFT_LEFT, BACK = Emu.SOFT_RIGHT;

    /** Boots with the JAD plus properties, as Emu.boot does. */
    static void bootWith(String name, String properties) throws Exception {
        // The JAD written is the built Program.jad with the given lines after it, so properties
        // must be "Name: value" lines, each ending in a newline.
        String jad = "target/" + name + ".jad";
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(Paths.get("target/classes/Program.jad")), "UTF-8") + properties);
        out.close();
        // Standard error goes to both the old stream and Emu.errors, so the errors stay visible
        // and can also be checked later; the new stream flushes automatically.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                Emu.errors.write(b);
            }
        }, true));
        // A 480 by 800 resizable device, loading the MIDlet class Main through the system class
        // loader so tests see the same static fields.
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "--resizableDevice", "480", "800",
                "Main"});
        // Waits for two frames of the running game before the caller acts.
        Emu.waitFrames(2);
    }

    static Field field(String name) throws Exception {
        // setAccessible lets the tests reach Storage's private static fields; get and set pass
        // null, which only works for static fields.
        Field f = Storage.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    static int num(String name) throws Exception {
        // Going through Number lets byte, short and int fields be read alike.
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static Object call(String name) throws Exception {
        // Only no-argument static methods of Storage can be called this way.
        Method m = Storage.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** Quick presses, each just after a frame, so no arrow repeats and no press is lost. */
    static void press(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            // Waiting a frame before the press and after the release keeps one key from running
            // into the next.
            Emu.waitFrames(1);
            Effects.instance.keyPressed(codes[i]);
            Effects.instance.keyReleased(codes[i]);
            Emu.waitFrames(1);
        }
    }

    /** Presses for the first options, which take input every 200 ms. */
    static void slowly(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            // Two extra frames before each press keep the presses at least the first-options input
            // interval apart.
            Emu.waitFrames(2);
            press(codes[i]);
        }
    }

    static void screen(int id) throws Exception {
        // The message names the screen that was reached instead.
        assertTrue("screen " + id + ", not " + Storage.screenId, Emu.waitScreen(id));
    }

    /** Backs out to the main menu from any menu screen. */
    static void home() throws Exception {
        // Up to ten steps back; each step waits up to 3 s for loading and other busy work to
        // finish, then two frames, before it checks or presses.
        for (int i = 0; i < 10; i++) {
            long end = System.currentTimeMillis() + 3000L;
            while ((Emu.busy() || Draw.isLoading()) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            Emu.waitFrames(2);
            if (Main.getState() == BaseScreen.menuScreen && Storage.screenId == 1) {
                screen(1);
                return;
            }
            // On the quit confirmation, screen 11, FIRE at choice 0 goes back; elsewhere BACK
            // does.
            press(Storage.screenId == 11 ? FIRE : BACK);
        }
        fail("no way back to the main menu from screen " + Storage.screenId);
    }

    static void raceStarts() throws Exception {
        long end = System.currentTimeMillis() + 10000L;
        // Polls the state for up to 10 s for the race screen.
        while (Main.getState() != BaseScreen.gameScreen && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(Main.getState() == BaseScreen.gameScreen);
    }

    /** Quits a race through its menu, back to the main menu. */
    static void quitRace() throws Exception {
        // BACK opens the in-game menu, eight frames let it slide in, UP and FIRE pick quit, and
        // DOWN and FIRE confirm.
        press(BACK);
        Emu.waitFrames(8);
        press(UP, FIRE, DOWN, FIRE);
        screen(1);
    }

    /** Near-white pixels of a screen rectangle, the most of three frames. */
    static int bright(int x, int y, int w, int h) throws Exception {
        // Counts pixels whose three channels all have their top three bits set, that is each
        // channel at least 0xE0: 0xF0F0F0 counts, 0xD0FFFF does not, since its red gives 0xC0. The
        // highest count of three frames is kept, so one frame without the bright pixels does not
        // lower it.
        int most = 0;
        int[] rgb = new int[w * h];
        for (int i = 0; i < 3; i++) {
            Emu.waitFrames(1);
            Thread.sleep(35);
            // getRGB with scan length w packs the rectangle row by row into rgb.
            Effects.doublebuffer.getRGB(rgb, 0, w, x, y, w, h);
            int count = 0;
            for (int p = 0; p < rgb.length; p++) {
                count += (rgb[p] & 0xe0e0e0) == 0xe0e0e0 ? 1 : 0;
            }
            most = Math.max(most, count);
        }
        return most;
    }

    /** Opens main-menu entry n, counted over the entries shown. */
    static void open(int entry, int screenId) throws Exception {
        home();
        // The selection does not wrap, so stepping from either side reaches the entry in the
        // fewest presses.
        while (Storage.menuSelection > entry) {
            press(LEFT);
        }
        while (Storage.menuSelection < entry) {
            press(RIGHT);
        }
        assertEquals(entry, Storage.menuSelection);
        // Even entries are chosen with FIRE and odd ones with the left soft key, so both selection
        // keys get used.
        press(entry % 2 == 0 ? FIRE : OK);
        screen(screenId);
    }
}
