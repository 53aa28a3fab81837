import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The five language files: the same texts in each, fitting where they are drawn, switched from
 * the first-options screen, and the landscape message in the chosen language.
 */
public class LanguageTest {
    /** Titles, drawn in the big font across the screen. */
    static final int[] TITLES = {3, 12, 40, 77, 78, 79, 80, 82, 83, 85, 86, 87, 152, 172, 248, 249};
    /** Soft-key labels, drawn from a bottom corner. */
    static final int[] LABELS = {6, 34, 35, 140, 141, 142, 145, 148, 149, 208};
    /** Main menu entries and in-game menu rows, in the medium font. */
    static final int[] ROWS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 171, 266, 249, 100, 101, 102, 103, 104};

    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
        assertTrue(Emu.waitScreen(10));
    }

    static void assertFits(String[] texts, int[] ids, int font, int width) {
        for (int i = 0; i < ids.length; i++) {
            assertTrue(texts[ids[i]].length() > 0);
            assertTrue(texts[ids[i]] + " is too wide", Draw.textWidth(font, texts[ids[i]]) <= width);
        }
    }

    @Test
    public void everyLanguageHasTheSameTextsAndTheyFit() {
        String[] english = Storage.getLangStrings((byte) 0);
        assertTrue(english.length >= 268);
        for (byte language = 0; language < 5; language++) {
            String[] texts = Storage.getLangStrings(language);
            assertEquals(english.length, texts.length);
            for (int i = 0; i < texts.length; i++) {
                assertEquals("text " + i + " of language " + language, english[i].length() > 0, texts[i].length() > 0);
            }
            for (int i = 0; i < Storage.helpTextIds.length; i++) {
                assertTrue(texts[Storage.helpTextIds[i]].length() > 0);
            }
            assertFits(texts, TITLES, 1, 480);
            assertFits(texts, LABELS, 2, 240);
            assertFits(texts, ROWS, 2, 480);
        }
    }

    @Test
    public void theLanguageRowSwitchesEveryTextAndTheLandscapeMessageFollows() throws Exception {
        Emu.key(Emu.LEFT);
        assertEquals(1, Storage.getLanguage());
        String[] french = Storage.getLangStrings((byte) 1);
        assertEquals(french[82], Main.textStrings[82]);
        assertEquals(french[0], Main.textStrings[0]);
        Emu.turn(800, 480);
        assertTrue(Effects.direct);
        assertEquals(french[265], Main.textStrings[265]);
        Emu.turn(480, 800);
        assertTrue(!Effects.direct);
    }
}
