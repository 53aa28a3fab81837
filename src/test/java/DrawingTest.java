/*
 * Boots the game, follows its start-up to screen 10 and tests Draw's wrapping, Anim's end of play
 * and image list loading on off-screen images. Pixel checks count near-white pixels, keeping the
 * most of three frames so text does not have to be caught on one frame. Tests run in name order
 * because a_ must see the start-up from its beginning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up through loading and the intro, and the drawing rules the screens rest on: wrapping,
 * animations that end, image lists that load and end the loading state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrawingTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
    }

    /** Counts the near-white pixels of a rectangle, the most of three frames. */
    static int bright(Image image, int x, int y, int w, int h) throws Exception {
        // Keeps the largest count over three frames, so a frame drawn while text is hidden does
        // not fail the check.
        int most = 0;
        int[] rgb = new int[w * h];
        for (int i = 0; i < 3; i++) {
            Emu.waitFrames(1);
            Thread.sleep(35);
            image.getRGB(rgb, 0, w, x, y, w, h);
            int count = 0;
            for (int p = 0; p < rgb.length; p++) {
                // A pixel counts when red, green and blue are each above 200.
                if ((rgb[p] & 0xff) > 200 && (rgb[p] >> 8 & 0xff) > 200 && (rgb[p] >> 16 & 0xff) > 200) {
                    count++;
                }
            }
            most = Math.max(most, count);
        }
        return most;
    }

    @Test
    public void a_startUpLoadsPlaysTheIntroAndShowsReadableOptions() throws Exception {
        boolean[] steps = new boolean[8];
        long end = System.currentTimeMillis() + 20000L;
        // Loops up to 20 s until screen 10 is reached and no transition is busy.
        while ((Storage.screenId != 10 || Emu.busy()) && System.currentTimeMillis() < end) {
            // Records each intro step seen, clamped to 0..7 so an odd value cannot index out of
            // range.
            steps[Math.max(0, Math.min(7, Storage.introStep))] = true;
            Thread.sleep(5);
        }
        assertTrue(Emu.waitScreen(10));
        assertTrue("loading dots were drawn", Draw.loadingDots > 0);
        assertTrue("fade in, rings, fade out", steps[1] && steps[3] && steps[5]);
        assertEquals(7, Storage.introStep);
        assertTrue("title", bright(Effects.doublebuffer, 100, 25, 280, 50) > 100);
        assertTrue("soft key label", bright(Effects.doublebuffer, 0, 740, 200, 60) > 100);
    }

    @Test
    public void b_wrappedTextBreaksAtSpacesAndNewLinesAndTypesOut() throws Exception {
        Graphics g = Image.createImage(480, 800).getGraphics();
        // A width of 150 forces the sentence onto more than two lines, and the return value
        // matches Draw.lineCount.
        int lines = Draw.drawWrapped(g, "one two three four five six seven eight nine ten", 0, 0, 150, 2, 0, 0, 0);
        assertTrue(lines > 2);
        assertEquals(lines, Draw.lineCount);
        // A newline breaks the line even when the text fits the width.
        assertEquals(2, Draw.drawWrapped(g, "one\ntwo", 0, 0, 480, 2, 0, 0, 0));
        Image all = Image.createImage(480, 100);
        Image some = Image.createImage(480, 100);
        Draw.clear(all.getGraphics(), 0);
        Draw.clear(some.getGraphics(), 0);
        Draw.drawWrapped(all.getGraphics(), "WWWWWWWWWW", 0, 0, 480, 2, 0, 0, 0);
        // The last argument, 3, draws only part of the text; the bright count must be above zero
        // and under half of the full text's.
        Draw.drawWrapped(some.getGraphics(), "WWWWWWWWWW", 0, 0, 480, 2, 0, 0, 3);
        int shown = bright(some, 0, 0, 480, 100);
        assertTrue(shown > 0 && shown * 2 < bright(all, 0, 0, 480, 100));
    }

    @Test
    public void c_animationsLoopOrEnd() throws Exception {
        Graphics g = Image.createImage(480, 800).getGraphics();
        Anim banner = Main.loadSprites("banner.ajo");
        assertTrue(banner.draw(g, 1, 0L, 240, 400, 0, false) >= 0);
        // At 60 s a sequence played without looping has ended and draw returns -1; the looped call
        // still draws.
        assertEquals(-1, banner.draw(g, 1, 60000L, 240, 400, 0, false));
        assertTrue(banner.draw(g, 0, 60000L, 240, 400, 0, true) >= 0);
    }

    @Test
    public void d_loadingAnImageListEndsTheLoadingState() throws Exception {
        Draw.setImageList(new short[] {63});
        Draw.setLoading(true);
        Draw.loadImages();
        assertFalse(Draw.isLoading());
        assertNotNull(Draw.images[63][0]);
        // Setting a new list and loading it frees the images of the previous list.
        Draw.setImageList(new short[] {11});
        Draw.loadImages();
        assertNull(Draw.images[63][0]);
        assertNotNull(Draw.images[11][0]);
    }
}
