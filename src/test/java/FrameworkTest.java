/*
 * Checks the host loop and framework against the booted game: the frame rate, key and touch input
 * on the menu, key repeat, turning to landscape, pause and resume, and sound. Every test begins
 * from the screen the one before left, so name order matters; b_ leaves the main menu open for c_
 * and d_.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The host and the framework: the loop's rate, keys and touch reaching the menus, key repeat,
 * landscape, pause and resume, and sound.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrameworkTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
        assertTrue(Emu.waitScreen(10));
    }

    @Test
    public void a_loopRunsAtItsFixedRate() throws Exception {
        long start = System.currentTimeMillis();
        // 28 frames in 1.7 to 2.6 s means about 61 to 93 ms a frame.
        Emu.waitFrames(28);
        long took = System.currentTimeMillis() - start;
        assertTrue("28 frames took " + took + " ms", took > 1700 && took < 2600);
    }

    @Test
    public void b_keysAndTouchReachTheMenu() throws Exception {
        Emu.key(Emu.FIRE);
        assertTrue(Emu.waitScreen(1));
        Emu.key(Emu.RIGHT);
        assertEquals(1, Storage.menuSelection);
        // Keypad 4 acts as LEFT, and taps on the right and left sides move the selection the same
        // way.
        Emu.key(Canvas.KEY_NUM4);
        assertEquals(0, Storage.menuSelection);
        Emu.tap(400, 600);
        assertEquals(1, Storage.menuSelection);
        Emu.tap(80, 600);
        assertEquals(0, Storage.menuSelection);
        // A held arrow repeats.
        Effects.instance.keyPressed(Emu.RIGHT);
        Thread.sleep(800);
        Effects.instance.keyReleased(Emu.RIGHT);
        Emu.waitFrames(2);
        assertTrue(Storage.menuSelection >= 3);
        int selection = Storage.menuSelection;
        // Once released, the selection must stay where it is for five more frames.
        Emu.waitFrames(5);
        assertEquals(selection, Storage.menuSelection);
        // 0, star and pound let go of their flags when released.
        int[] small = {Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_POUND};
        for (int i = 0; i < small.length; i++) {
            Effects.instance.keyPressed(small[i]);
            Effects.instance.keyReleased(small[i]);
            assertFalse(Effects.isKeyDown(small[i], false));
        }
        // Bits 0, 10 and 11 of the action word must be clear after the releases.
        assertEquals(0, Effects.actionBits[0] & (1 | 1 << 10 | 1 << 11));
    }

    @Test
    public void c_landscapeShowsTheMessageAndHoldsTheScreen() throws Exception {
        BaseScreen screen = Main.getState();
        // In landscape the canvas draws directly and the game suspends, showing message 265 in
        // language 0, while the screen state is kept.
        Emu.turn(800, 480);
        assertTrue(Effects.direct);
        assertTrue(Main.suspended);
        assertEquals(Storage.getLangStrings((byte) 0)[265], Main.textStrings[265]);
        assertTrue(Main.textStrings[265].length() > 0);
        assertEquals(screen, Main.getState());
        Emu.turn(480, 800);
        assertFalse(Effects.direct);
        assertFalse(Effects.visible);
        assertFalse(Main.suspended);
    }

    @Test
    public void d_soundFollowsTheSwitchAndPauses() throws Exception {
        // Options is the fifth reachable main menu entry.
        while (Storage.menuSelection != 4) {
            Emu.key(Storage.menuSelection < 4 ? Emu.RIGHT : Emu.LEFT);
        }
        Emu.key(Emu.FIRE);
        assertTrue(Emu.waitScreen(6));
        assertFalse(Storage.soundEnabled);
        // Sound starts off; LEFT turns it on and starts track 1, the menu music.
        Emu.key(Emu.LEFT);
        assertTrue(Storage.soundEnabled);
        assertEquals(1, SoundManager.currentTrack);
        assertEquals(Player.STARTED, SoundManager.getInstance().player.getState());
        // Pausing stops and drops the player, and resuming restarts the same track.
        Main.instance.pauseApp();
        assertEquals(-1, SoundManager.currentTrack);
        assertNull(SoundManager.getInstance().player);
        assertTrue(Main.suspended);
        Main.instance.startApp();
        assertFalse(Main.suspended);
        assertEquals(1, SoundManager.currentTrack);
        assertNotNull(SoundManager.getInstance().player);
        // Turning sound off stops the track and drops the player.
        Emu.key(Emu.LEFT);
        assertFalse(Storage.soundEnabled);
        assertEquals(-1, SoundManager.currentTrack);
        assertNull(SoundManager.getInstance().player);
    }
}
