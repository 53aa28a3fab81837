/*
 * Drives one booted game through the career as a player would, with keys from MenuDriver, and
 * checks screen ids, fields read by name and the Storage statics after each step. All tests share
 * one emulator, its statics and its record store, so JUnit runs them in name order. a_ can then
 * expect no save yet, and later tests reach a fresh career through newGame, which removes any save
 * left behind. The helpers newGame, hub and raceList chain on each other, each starting where the
 * one before stops: car select (3), the hub (17) and the race list (4).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career as a player runs it, its rules, the races and the quick race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest extends MenuDriver {
    /**
     * Runs once per class, so every test starts from the menu reached here, screen 1, entered by
     * firing past screen 10.
     */
    @BeforeClass
    public static void boot() throws Exception {
        // Returns at once if the MIDlet is already up, so repeated calls do not boot a second one.
        Emu.boot();
        screen(10);
        slowly(FIRE);
        screen(1);
    }

    /** A new career with no save, on car select. */
    static void newGame() throws Exception {
        open(0, 2);
        // With a save, the second row opens confirm screen 11 and the press there leads back to
        // screen 2; UP returns the cursor to the first row so the FIRE below starts a career on
        // car select.
        if (flag("hasSaveFile")) {
            press(DOWN, FIRE);
            screen(11);
            press(DOWN, FIRE);
            screen(2);
            press(UP);
        }
        press(FIRE);
        screen(3);
    }

    static void hub() throws Exception {
        newGame();
        // FIRE takes the car under the cursor, car 0, and the hub is screen 17.
        press(FIRE);
        screen(17);
    }

    static void raceList() throws Exception {
        // The hub's first row leads to screen 20, the shop tested in e_, and a second FIRE there
        // opens the race list, screen 4.
        press(FIRE);
        screen(20);
        press(FIRE);
        screen(4);
    }

    @Test
    public void a_careerStartsContinuesAndDeletesTheSaveAfterAConfirm() throws Exception {
        open(0, 2);
        // This only holds because a_ sorts first and no earlier test in this JVM has saved.
        assertFalse(flag("hasSaveFile"));
        press(DOWN, FIRE);
        // Waiting five frames without a screen change shows the delete row did nothing when there
        // was no save.
        Emu.waitFrames(5);
        assertEquals("nothing to delete", 2, Storage.screenId);
        press(UP, FIRE);
        screen(3);
        press(FIRE);
        screen(17);
        // BACK from the hub writes the save, which the next assertion sees.
        press(BACK);
        screen(2);
        assertTrue(flag("hasSaveFile"));
        // With a save, the first row continues straight into the hub without passing car select.
        press(FIRE);
        screen(17);
        press(BACK);
        screen(2);
        // The hub's confirm answered itself yes; this one starts on no.
        press(DOWN, FIRE);
        screen(11);
        assertEquals(0, num("confirmIndex"));
        press(FIRE);
        screen(2);
        assertTrue(flag("hasSaveFile"));
        press(DOWN, FIRE);
        screen(11);
        // Moving the answer to yes deletes the save, and the unlock bits drop back to 1.
        press(UP, FIRE);
        screen(2);
        assertFalse(flag("hasSaveFile"));
        assertEquals(1, num("unlockBits"));
    }

    @Test
    public void b_carSelectShowsFiveCarsAndRefusesLockedOnes() throws Exception {
        newGame();
        // LEFT from car 0 wraps to the last car, 4, which is locked, so FIRE leaves car select
        // open.
        press(LEFT, FIRE);
        assertEquals(4, num("selectedCar"));
        Emu.waitFrames(5);
        assertEquals("locked", 3, Storage.screenId);
        // Two RIGHT presses go 4, 0, 1 and OK takes car 1, whose five stats then sit in
        // currentSlot.
        press(RIGHT, RIGHT, OK);
        screen(17);
        assertEquals(1, num("selectedSlot"));
        assertArrayEquals(new byte[] {2, 2, 1, 1, 1}, Storage.currentSlot);
    }

    @Test
    public void c_theSettingsHubOpensItsScreensAndBackSaves() throws Exception {
        hub();
        int[] screens = {20, 3, 5, 19};
        // Each pass presses DOWN row times from the top, so the cursor is back on the first row
        // after each BACK; rows 0 to 3 open screens 20, 3, 5 and 19.
        for (int row = 0; row < screens.length; row++) {
            for (int i = 0; i < row; i++) {
                press(DOWN);
            }
            press(FIRE);
            screen(screens[row]);
            press(BACK);
            screen(17);
        }
        // UP from the first row reaches the name entry; FIRE ends editing and BACK leaves the hub,
        // which saves.
        press(UP, FIRE);
        assertTrue(flag("editingName"));
        press(FIRE, BACK);
        screen(2);
        assertTrue(flag("hasSaveFile"));
    }

    @Test
    public void d_theGarageBuysUndoesKeepsAndDrops() throws Exception {
        hub();
        // The five stats of car 0, which hub() selected.
        byte[] start = {1, 2, 1, 2, 1};
        // Funds are exactly enough for two raises: the costs of upgradeCosts[1] and
        // upgradeCosts[2] bring garageFunds to 0.
        int funds = GameEngine.upgradeCosts[1] + GameEngine.upgradeCosts[2];
        set("funds", Byte.valueOf((byte) funds));
        press(DOWN, DOWN, FIRE);
        screen(5);
        // These keys raise stat 0 from 1 to 2 and stat 1 from 2 to 3, each raise costing
        // upgradeCosts at the stat's current level.
        press(RIGHT, DOWN, FIRE, RIGHT);
        assertArrayEquals(new byte[] {2, 3, 1, 2, 1}, (byte[]) get("garageSlots"));
        assertEquals(0, num("garageFunds"));
        // Lowering both stats back refunds the whole sum, so the garage can be undone step by
        // step.
        press(LEFT, UP, LEFT, LEFT);
        assertArrayEquals(start, (byte[]) get("garageSlots"));
        assertEquals(funds, num("garageFunds"));
        // An unconfirmed raise is dropped on BACK; currentSlot is unchanged.
        press(RIGHT, BACK);
        screen(17);
        assertArrayEquals(start, Storage.currentSlot);
        press(DOWN, DOWN, FIRE);
        screen(5);
        // FIRE then OK keeps one raise of stat 0, which costs upgradeCosts[1] from the saved
        // funds.
        press(FIRE, OK);
        screen(17);
        assertArrayEquals(new byte[] {2, 2, 1, 2, 1}, Storage.currentSlot);
        assertEquals(funds - GameEngine.upgradeCosts[1], num("funds"));
    }

    @Test
    public void e_theShopBuysWithBonusMoneyAndChoosesTwiceToRace() throws Exception {
        hub();
        press(FIRE);
        screen(20);
        // Track 1 costs more than the zero bonus points, so FIRE shows notice 143 and leaves it
        // locked.
        press(RIGHT, FIRE);
        assertEquals(Main.textStrings[143], Storage.notifyText);
        assertEquals(0, Storage.unlockFlags[1]);
        // Setting the points to the price plus 100 makes the purchase leave exactly 100.
        GameplayScreen.bonusPoints = Storage.trackPrices[1][0] + 100;
        press(FIRE);
        assertEquals(1, Storage.unlockFlags[1]);
        assertEquals(100, GameplayScreen.bonusPoints);
        assertEquals(1, Storage.trackRow);
        // Going back to track 0 only selects it (notice 147); the second FIRE on a chosen track
        // opens the race list.
        press(DOWN, LEFT, FIRE);
        assertEquals(Main.textStrings[147], Storage.notifyText);
        assertEquals(0, Storage.trackRow);
        press(FIRE);
        screen(4);
    }

    @Test
    public void f_theNameIsEditedThroughTheFontsCharacters() throws Exception {
        hub();
        // UP steps the first letter forward, RIGHT moves to the next letter, DOWN steps it back,
        // and the final FIRE ends editing.
        press(UP, FIRE, UP, RIGHT, DOWN, RIGHT, BACK, FIRE);
        char[] chars = Main.bigFont.chars;
        // The letters are looked up in the font's own table, so the expected neighbours of P and L
        // follow the font's order, not ASCII.
        int p = Main.bigFont.indexOf('P', 0, chars.length - 1);
        int l = Main.bigFont.indexOf('L', 0, chars.length - 1);
        assertFalse(flag("editingName"));
        assertEquals(chars[p + 1] + "" + chars[l - 1] + " YER", new String((char[]) get("playerNameChars")));
    }

    @Test
    public void g_statsShowProgressScoresAndMoney() throws Exception {
        hub();
        press(BACK);
        screen(2);
        ((int[]) get("bestScores"))[0] = 5000;
        ((int[]) get("bestScores"))[1] = 4000;
        set("unlockBits", Long.valueOf(7L));
        // The hub entered here shows the stats on screen 19; detailTotal is 5000 + 4000.
        press(FIRE);
        screen(17);
        press(DOWN, DOWN, DOWN, FIRE);
        screen(19);
        assertEquals(9000, num("detailTotal"));
        // unlockBits 7 has three bits set out of 18 slots: 3 * 100 / 18 = 16 percent.
        assertEquals(3 * 100 / 18, num("percentDone"));
        press(BACK);
        screen(17);
    }

    @Test
    public void h_theSaveIs141BytesAndLoadsBack() throws Exception {
        hub();
        String[] names = {"unlockBits", "funds", "langIndex"};
        Object[] saved = {Long.valueOf(0x40007L), Byte.valueOf((byte) 17), Byte.valueOf((byte) 3)};
        Object[] other = {Long.valueOf(1L), Byte.valueOf((byte) 0), Byte.valueOf((byte) 0)};
        for (int i = 0; i < names.length; i++) {
            set(names[i], saved[i]);
        }
        GameplayScreen.bonusPoints = 70000;
        // The record is then read straight from the Dderby store, without the game's loader.
        call("saveGame");
        RecordStore store = RecordStore.openRecordStore("Dderby", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The record has a fixed length of 141 bytes, with the language byte last.
        assertEquals(141, record.length);
        assertArrayEquals(new byte[] {0, 4, 0, 7, 0, 17}, Arrays.copyOfRange(record, 4, 10));
        assertEquals(3, record[140]);
        // Overwriting the fields and the bonus points first means loadGame must restore every one
        // of them.
        for (int i = 0; i < names.length; i++) {
            set(names[i], other[i]);
        }
        GameplayScreen.bonusPoints = 0;
        assertEquals(Boolean.TRUE, call("loadGame"));
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], saved[i], get(names[i]));
        }
        assertEquals(70000, GameplayScreen.bonusPoints);
        set("langIndex", Byte.valueOf((byte) 0));
    }

    @Test
    public void i_passingScoresUnlockSlotsGroupsFundsAndCars() throws Exception {
        home();
        Storage.PURCHASED = true;
        // Starts from a cleared career; the same call at the end leaves it cleared for later
        // tests.
        call("resetGame");
        int[] best = (int[]) get("bestScores");
        Storage.currentLevel = 0;
        // 2999 does not pass level 0, and slot 1 stays locked.
        Storage.reportScore(2999);
        assertFalse(Storage.isBitSet((byte) 1));
        // Only the best of 3500 and 3200 is kept, and passing level 0 opens slot 1.
        Storage.reportScore(3500);
        Storage.reportScore(3200);
        assertEquals(3500, best[0]);
        assertTrue(Storage.isBitSet((byte) 1));
        // Clearing a group adds 10 funds, at most 20, once, and opens the next group.
        best[1] = 3000;
        set("funds", Byte.valueOf((byte) 15));
        // With levels 0 and 1 already passed, passing level 2 clears the group: funds go 15 + 10 =
        // 25, capped at 20, and bit 3 opens.
        Storage.currentLevel = 2;
        Storage.reportScore(10000);
        assertEquals(20, num("funds"));
        assertTrue(Storage.isBitSet((byte) 3));
        set("funds", Byte.valueOf((byte) 5));
        // A second pass of the cleared group adds no funds, though it still raises the best score.
        Storage.reportScore(12000);
        assertEquals(5, num("funds"));
        assertEquals(12000, best[2]);
        // Levels 4, 10 and 15 each open one more car, once.
        int[] levels = {4, 7, 10, 15, 4};
        int[] cars = {3, 3, 4, 5, 5};
        // Expected counts: level 4 gives 3 cars, 7 adds none, 10 gives 4, 15 gives 5, and level 4
        // again leaves 5.
        for (int i = 0; i < levels.length; i++) {
            Storage.currentLevel = (byte) levels[i];
            Storage.reportScore(30000);
            assertEquals("after level " + levels[i], cars[i], num("unlockCount"));
        }
        String[] offers = {"hasNextOffer", "hasBundleOffer", "hasUnlockOffer", "hasAwardOffer", "newCarUnlocked"};
        // Each offer flag must have been raised by the passes above; clearing it keeps it from
        // reaching later tests.
        for (int i = 0; i < offers.length; i++) {
            assertTrue(offers[i], flag(offers[i]));
            set(offers[i], Boolean.FALSE);
        }
        call("resetGame");
    }

    @Test
    public void j_theRaceListOpensUnlockedSlotsAndStartsARace() throws Exception {
        hub();
        raceList();
        assertTrue(flag("justEntered"));
        // RIGHT moves to group 1, which is locked, so FIRE does not open slot selection.
        press(FIRE, RIGHT, FIRE);
        assertEquals(1, num("raceGroup"));
        assertFalse("group 1 is locked", flag("inSlotSelect"));
        Emu.waitFrames(14);
        // Back on group 0, DOWN picks slot 1, which is locked, so FIRE leaves the menu showing.
        press(LEFT, FIRE, DOWN, FIRE);
        assertTrue(flag("inSlotSelect"));
        assertTrue("the title shows", bright(100, 10, 280, 40) > 50);
        Emu.waitFrames(3);
        assertEquals("slot 1 is locked", Main.getState(), BaseScreen.menuScreen);
        // Slot 0 is open, and the game saves before the race starts.
        press(UP, FIRE);
        raceStarts();
        assertEquals(0, Storage.currentLevel);
        assertTrue("saved first", flag("hasSaveFile"));
        quitRace();
    }

    @Test
    public void k_aPassedRaceOpensTheNextSlot() throws Exception {
        hub();
        raceList();
        press(FIRE, FIRE, FIRE);
        raceStarts();
        // FIRE is pressed at most eight times while the race has not started.
        for (int i = 0; i < 8 && GameplayScreen.currentState <= 0; i++) {
            press(FIRE);
        }
        // Waits up to 10 s for race state 2.
        long end = System.currentTimeMillis() + 10000L;
        while (GameplayScreen.currentState != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The last heat, finished first with a passing score.
        GameplayScreen.stageIndex = 2;
        GameEngine.score = 5000;
        GameEngine.end(1, 1);
        // FIRE through the end screens, at most 20 times, until the game screen is left.
        for (int i = 0; i < 20 && Main.getState() == BaseScreen.gameScreen; i++) {
            press(FIRE);
        }
        screen(18);
        assertTrue(((int[]) get("bestScores"))[0] >= 5000);
        assertTrue(Storage.isBitSet((byte) 1));
        String[] lines = (String[]) get("dialogLines");
        // The result dialog's last line begins with text 20, the notice for the opened slot.
        assertTrue(lines[lines.length - 1].startsWith(Main.textStrings[20]));
        press(FIRE);
        screen(4);
        assertTrue(flag("inSlotSelect"));
        // Returning to the list lands on slot selection with the newly opened slot 1 chosen.
        assertEquals(1, num("raceSlot"));
    }

    @Test
    public void l_aQuickRaceSavesNothingAndOpensEverything() throws Exception {
        hub();
        press(BACK);
        screen(2);
        // The saved record is kept so the end of the test can show a quick race wrote nothing.
        byte[] saved = (byte[]) call("loadRecord");
        open(1, 17);
        assertFalse(Storage.PURCHASED);
        // Two DOWN presses come back to row 0, so this menu has two rows.
        press(DOWN, DOWN);
        assertEquals("two rows", 0, num("optionIndex"));
        press(DOWN, FIRE);
        screen(3);
        // Car 4, refused in the career, is accepted here, so every car is open.
        press(LEFT, FIRE);
        screen(17);
        assertEquals(4, num("selectedSlot"));
        raceList();
        // UP from the first slot wraps to the last slot of group 1, level 5.
        press(RIGHT, FIRE, UP, FIRE);
        raceStarts();
        assertEquals(5, Storage.currentLevel);
        quitRace();
        assertArrayEquals(saved, (byte[]) call("loadRecord"));
    }
}
