/*
 * Plays races through the keys of the running game and checks GameplayScreen's and GameEngine's
 * static state. The tests run in name order and some rely on the state the last one left: a2
 * watches the lights that a1 started, and a4 opens the menu in the race that a3 is still playing.
 * race picks a mode and a level from the main menu, toPlay gets through the intro and the lights,
 * nearFinish places the player just before the line on the last lap, and tally clicks through the
 * result pages. Waits count frames, or poll with a limit so that a stuck screen fails an assertion
 * instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race screen as a player meets it, one test per job, in order. Where a real race would take
 * minutes, the player is put just before the finish line on the last lap, or the clock is run
 * down; everything else goes through the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    /**
     * The character codes of '1' and '3', which MIDP uses as the key codes of the number keys 1
     * and 3.
     */
    static final int NUM1 = 49, NUM3 = 51;

    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
    }

    static boolean ready() {
        // Not busy and not loading, so a key press will be handled.
        return !Emu.busy() && !Draw.isLoading();
    }

    static boolean inRace() {
        return Main.getState() == BaseScreen.gameScreen;
    }

    /** Back to the main menu: through the tally, the in-game menu's quit, or back keys. */
    static void toMainMenu() throws Exception {
        // Up to 30 rounds, each ending with three frames; a step that does nothing still leaves
        // the next round to try again.
        for (int i = 0; i < 30 && !(!inRace() && Storage.screenId == 1 && ready()); i++) {
            if (inRace() && GameplayScreen.currentState == 4) {
                // State 4 shows the tally, where FIRE goes on.
                Emu.key(Emu.FIRE);
            } else if (inRace() && GameplayScreen.isMenuOpen()) {
                Emu.key(Emu.SOFT_RIGHT);
            } else if (inRace()) {
                // From play, open the menu, then UP and FIRE pick quit and DOWN and FIRE confirm
                // it.
                menu();
                keys(Emu.UP, Emu.FIRE, Emu.DOWN, Emu.FIRE);
            } else if (ready()) {
                // The sleep lets keys the screen ignores for a while after it opens count; the
                // left soft key goes on from screens 10 and 18, and the right one goes back from
                // the others.
                Thread.sleep(1100);
                Emu.key(Storage.screenId == 10 || Storage.screenId == 18 ? Emu.SOFT_LEFT : Emu.SOFT_RIGHT);
            }
            Emu.waitFrames(3);
        }
        assertTrue(Emu.waitScreen(1));
    }

    /** Career or Quick race, through to the race list, and the level's slot. */
    static void race(boolean career, int level) throws Exception {
        // The race list, screen 4, is reused only outside a race and when Storage.PURCHASED
        // matches the mode asked for; otherwise the path starts again from the main menu, with
        // RIGHT to the second entry for a quick race.
        if (inRace() || Storage.screenId != 4 || Storage.PURCHASED != career) {
            toMainMenu();
            if (!career) {
                Emu.key(Emu.RIGHT);
            }
            Emu.key(Emu.FIRE);
        }
        // Up to ten polls 300 ms apart, pressing FIRE on any screen between the menu and the race
        // list.
        for (int i = 0; i < 10 && !(Storage.screenId == 4 && ready()); i++) {
            Thread.sleep(300);
            if (ready() && Storage.screenId != 4) {
                Emu.key(Emu.FIRE);
            }
        }
        Thread.sleep(1100);
        // The list holds groups of three levels: level 4, say, is group 1, slot 1; LEFT or RIGHT
        // moves the group toward it, at most 12 times.
        for (int i = 0, g; (g = ((Byte) storage("raceGroup")).intValue()) != level / 3 && i < 12; i++) {
            Emu.key(g < level / 3 ? Emu.RIGHT : Emu.LEFT);
            Thread.sleep(500);
        }
        // FIRE enters the group's slots; up to four tries, each given 1.1 s.
        for (int i = 0; i < 4 && !((Boolean) storage("inSlotSelect")).booleanValue(); i++) {
            Emu.key(Emu.FIRE);
            Thread.sleep(1100);
        }
        // DOWN steps the slot toward level % 3, at most three times.
        for (int i = 0; i < 3 && ((Byte) storage("raceSlot")).intValue() != level % 3; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        // Waits up to about 20 s for the race intro, state 0, with loading done.
        for (int i = 0; i < 2000 && !(inRace() && GameplayScreen.currentState == 0 && ready()); i++) {
            Thread.sleep(10);
        }
        assertEquals(0, GameplayScreen.currentState);
        assertEquals(level, Storage.currentLevel);
    }

    static Object storage(String name) throws Exception {
        Field f = Storage.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Through the intro and the lights to play. */
    static void toPlay() throws Exception {
        // FIRE hurries the intro in state 0; in any other state, frames pass until play, state 2.
        for (int i = 0; i < 200 && GameplayScreen.currentState != 2; i++) {
            if (GameplayScreen.currentState == 0) {
                Emu.key(Emu.FIRE);
            } else {
                Emu.waitFrames(1);
            }
        }
        assertEquals(2, GameplayScreen.currentState);
        assertTrue(GameEngine.running);
    }

    static Pointer player() {
        // Car 0 is the player's car.
        return GameEngine.cars[0];
    }

    /** Opens the in-game menu and waits for its slide. */
    static void menu() throws Exception {
        Emu.key(Emu.SOFT_RIGHT);
        // Six frames let the menu slide in before keys reach it.
        Emu.waitFrames(6);
    }

    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            Emu.key(codes[i]);
        }
    }

    static void hold(int code, int frames) throws Exception {
        // Held for a number of frames, not a single press, so steering and braking act for that
        // long.
        Effects.instance.keyPressed(code);
        Emu.waitFrames(frames);
        Effects.instance.keyReleased(code);
        Emu.waitFrames(2);
    }

    /** The last lap, 5 px before the line, some rivals home; set between two frames. */
    static void nearFinish(int ahead) throws Exception {
        // Starting just after a frame lets all the changes below land before the next frame reads
        // them.
        Emu.waitFrames(1);
        Pointer p = player();
        // The last segment's direction leads into the first waypoint, wx[0] and wy[0], where the
        // line is; the player is set behind that point along this direction.
        int ux = GameEngine.segUx[GameEngine.points - 1];
        int uy = GameEngine.segUy[GameEngine.points - 1];
        p.x = (GameEngine.wx[0] << 8) - ux * 5 / 4;
        p.y = (GameEngine.wy[0] << 8) - uy * 5 / 4;
        p.travel[0] = p.x >> 8;
        p.travel[1] = p.y >> 8;
        // Heading and position both face along the last segment, so the next frames carry the car
        // over the line.
        p.heading = GameEngine.angleOf(ux, uy) << 8;
        p.speed = 250;
        p.next = 0;
        // One waypoint short of all laps: with, for example, 3 laps of 20 points, prog is 59.
        p.prog = GameEngine.LAPS * GameEngine.points - 1;
        // With `ahead` cars counted as finished, the player's place is ahead + 1, as checked
        // below.
        GameEngine.finishers = ahead;
        // Up to 30 frames for the crossing to bring up the tally, state 4.
        for (int i = 0; i < 30 && GameplayScreen.currentState != 4; i++) {
            Emu.waitFrames(1);
        }
        assertEquals(4, GameplayScreen.currentState);
        assertEquals(ahead + 1, GameplayScreen.result);
    }

    /** The three tally pages; the last fire leaves them. */
    static void tally() throws Exception {
        for (int page = 0; page < 3; page++) {
            // tallyPage must follow each FIRE, from 0 to 2; three frames let each page show first.
            assertEquals(page, GameplayScreen.tallyPage);
            Emu.waitFrames(3);
            Emu.key(Emu.FIRE);
        }
    }

    @Test
    public void a1IntroSweepsTypesAndStartsTheLights() throws Exception {
        race(false, 0);
        // The player's start on the grid, which the intro camera moves toward.
        int[] hero = player().travel;
        // A start near the hero can pass it by less than one step for a frame.
        assertTrue(GameplayScreen.cameraPos[1] < hero[1] + GameplayScreen.CAMERA_STEP);
        // The engine draws from the same array that the intro camera moves.
        assertTrue(GameEngine.view == GameplayScreen.cameraPos);
        Emu.waitFrames(3);
        // After three frames the intro text is only partly typed.
        int typed = GameplayScreen.typedChars;
        assertTrue(typed > 0 && typed < GameplayScreen.introText.length());
        Emu.waitFrames(15);
        assertEquals(hero[1], GameplayScreen.cameraPos[1]);
        assertTrue(GameplayScreen.typedChars > typed);
        // FIRE types out the rest at once, leaving the state at 0.
        Emu.key(Emu.FIRE);
        assertTrue(GameplayScreen.typedChars > GameplayScreen.introText.length());
        assertEquals(0, GameplayScreen.currentState);
        Emu.key(Emu.FIRE);
        // A second FIRE shows the tip page when there is one; that page then takes two more
        // presses.
        assertEquals(GameplayScreen.showTip ? 1 : 0, GameplayScreen.introPage);
        if (GameplayScreen.showTip) {
            keys(Emu.FIRE, Emu.FIRE);
        }
        Emu.waitFrames(2);
        // The lights, state 1, follow the intro.
        assertEquals(1, GameplayScreen.currentState);
    }

    @Test
    public void a2LightsDropLightOneByOneRiseAndPlayBegins() throws Exception {
        // last holds the time at which the lights came fully into view and then the time of each
        // newly lit light.
        long last = 0;
        int lit = GameplayScreen.litCount;
        while (GameplayScreen.currentState == 1) {
            Emu.waitFrames(1);
            // The race never runs while the lights are in state 1.
            assertTrue(GameplayScreen.currentState != 1 || !GameEngine.running);
            if (last == 0 && GameplayScreen.lightsY >= GameplayScreen.LIGHTS_SHOWN_Y) {
                last = System.currentTimeMillis();
            }
            if (GameplayScreen.litCount > lit) {
                lit = GameplayScreen.litCount;
                // Each new light must follow the one before, or the lights coming into view,
                // within 1.2 s.
                assertTrue(last > 0 && System.currentTimeMillis() - last < 1200);
                last = System.currentTimeMillis();
            }
        }
        assertEquals(3, lit);
        // After the third light the lights rise out of view and play begins.
        assertTrue(GameplayScreen.lightsY <= GameplayScreen.LIGHTS_HIDDEN_Y);
        assertEquals(2, GameplayScreen.currentState);
        assertTrue(GameEngine.running);
    }

    @Test
    public void a3KeysSteerBrakeBoostAndRam() throws Exception {
        // Alone on the course (a stunt run), so that no rival gets in the way.
        race(false, 1);
        toPlay();
        // Fourteen frames to build up speed before braking.
        Emu.waitFrames(14);
        int speed = player().speed;
        hold(Emu.DOWN, 4);
        // Four frames of DOWN cut speed by more than 100.
        assertTrue(player().speed < speed - 100);
        // A boost, then no other until its cooldown is over.
        Emu.key(Emu.UP);
        assertTrue(GameEngine.boostTime > 0);
        Emu.waitFrames(8);
        // While boosting the car goes past its top speed.
        assertTrue(player().speed > player().top);
        while (GameEngine.boostTime > 0) {
            Emu.waitFrames(1);
        }
        // After the boost a cooldown runs, and UP during it starts no boost.
        assertTrue(GameplayScreen.actionCooldown > 0);
        Emu.key(Emu.UP);
        assertTrue(GameEngine.boostTime <= 0);
        Emu.key(Emu.FIRE);
        // FIRE starts a ram, shown by a lunge over 1000.
        assertTrue(player().lunge > 1000);
        int h = player().heading;
        hold(Emu.LEFT, 4);
        // The difference is taken as a short so that a turn across the wrap point of the angle
        // keeps its sign; LEFT gives a negative change, RIGHT a positive one.
        assertTrue((short) (player().heading - h) < 0);
        h = player().heading;
        hold(Emu.RIGHT, 4);
        assertTrue((short) (player().heading - h) > 0);
    }

    @Test
    public void a4InGameMenu() throws Exception {
        menu();
        assertTrue(GameplayScreen.isMenuOpen());
        // The race clock stands still while the menu is open.
        int clock = GameEngine.timeLeft;
        Emu.waitFrames(5);
        assertEquals(clock, GameEngine.timeLeft);
        boolean sound = Storage.soundEnabled;
        // The third row toggles sound, and menuFlags[2] shows the new setting.
        keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertEquals(!sound, Storage.soundEnabled);
        assertEquals(Storage.soundEnabled, GameplayScreen.menuFlags[2]);
        Emu.key(Emu.FIRE);
        assertEquals(sound, GameplayScreen.menuFlags[2]);
        // The next row opens help, page 3 of the menu; two frames of RIGHT turn to help page 1.
        keys(Emu.DOWN, Emu.FIRE);
        assertEquals(3, GameplayScreen.menuPage);
        hold(Emu.RIGHT, 2);
        assertEquals(1, Storage.helpPage);
        // The right soft key goes back to the menu's first page, where FIRE resumes play.
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(0, GameplayScreen.menuPage);
        Emu.key(Emu.FIRE);
        assertFalse(GameplayScreen.isMenuOpen());
        Emu.waitFrames(3);
        // With the menu closed the clock runs again.
        assertTrue(GameEngine.timeLeft < clock);
        // Restart: "No" goes back to the list, "Yes" starts the race again.
        menu();
        // Restart asks first on page 1; FIRE on its first choice goes back to page 0.
        keys(Emu.DOWN, Emu.FIRE);
        assertEquals(1, GameplayScreen.menuPage);
        Emu.key(Emu.FIRE);
        assertEquals(0, GameplayScreen.menuPage);
        // Restart again, then its second choice: a new intro with the score back at 0.
        keys(Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.FIRE);
        assertFalse(GameplayScreen.isMenuOpen());
        assertEquals(0, GameplayScreen.currentState);
        assertEquals(0, GameEngine.score);
        // Quit, after its confirmation, to the main menu.
        menu();
        // UP wraps to the quit row, whose confirmation is page 4.
        keys(Emu.UP, Emu.FIRE);
        assertEquals(4, GameplayScreen.menuPage);
        keys(Emu.DOWN, Emu.FIRE);
        assertTrue(Emu.waitScreen(1));
    }

    @Test
    public void a5PlatformPauseOpensTheMenu() throws Exception {
        race(false, 0);
        toPlay();
        // A platform pause and resume open the in-game menu.
        Main.instance.pauseApp();
        Main.instance.startApp();
        Emu.waitFrames(2);
        assertTrue(GameplayScreen.isMenuOpen());
        Emu.key(Emu.SOFT_RIGHT);
        assertFalse(GameplayScreen.isMenuOpen());
        // So does a paint more than 4 s after the last.
        Effects.timePassed = System.currentTimeMillis() - 5000;
        Emu.waitFrames(2);
        assertTrue(GameplayScreen.isMenuOpen());
    }

    @Test
    public void b1HeatsGoOnFromTheTopThree() throws Exception {
        race(false, 0);
        // The first heat's grid position, to compare with the next heat's.
        int gridX = player().travel[0];
        toPlay();
        // A plain race has six cars and no clock.
        assertEquals(6, GameEngine.count);
        assertFalse(GameEngine.timed);
        // One car home first makes the player second.
        nearFinish(1);
        int score = GameEngine.score;
        tally();
        // The next heat, from further up the grid, opens on a tip, with the score kept.
        Emu.waitFrames(3);
        assertEquals(0, GameplayScreen.currentState);
        assertEquals(1, GameplayScreen.stageIndex);
        // The next heat starts further east, further up the grid.
        assertTrue(player().travel[0] > gridX);
        assertEquals(score, GameEngine.score);
        assertEquals(1, GameplayScreen.introPage);
        // Once the tip shows whole, one press starts the lights.
        int shown = Main.textStrings[GameplayScreen.TEXT_IDS[39]].length() + Main.textStrings[GameplayScreen.tipTextId].length();
        for (int i = 0; i < 100 && GameplayScreen.typedChars <= shown; i++) {
            Emu.waitFrames(1);
        }
        Emu.key(Emu.FIRE);
        assertEquals(1, GameplayScreen.currentState);
        toPlay();
        // Fourth place ends the run of heats.
        nearFinish(3);
        tally();
        // Fourth ends the run.
        Emu.waitFrames(5);
        assertFalse(inRace());
        assertFalse(GameplayScreen.stageRun);
    }

    @Test
    public void b2StuntSpinsAndTimeUp() throws Exception {
        race(false, 1);
        toPlay();
        // The stunt run is the player's car alone, on a clock of almost 60 s.
        assertEquals(1, GameEngine.count);
        assertTrue(GameEngine.timed && GameEngine.timeLeft > 55000);
        Emu.waitFrames(20);
        // Key 1 held spins left until two turns are done, and they score.
        Effects.instance.keyPressed(NUM1);
        Emu.waitFrames(4);
        assertTrue(GameEngine.spinAngle < 0);
        Emu.waitFrames(16);
        Effects.instance.keyReleased(NUM1);
        Emu.waitFrames(2);
        // After the spin, Pointer.state is back at 0 and the spin has scored in slot 5.
        assertEquals(0, Pointer.state);
        assertTrue(GameEngine.slotScores[5] > 0);
        // Key 3 spins right once the cooldown is over.
        for (int i = 0; i < 150 && GameplayScreen.actionCooldown > 0; i++) {
            Emu.waitFrames(1);
        }
        Effects.instance.keyPressed(NUM3);
        Emu.waitFrames(4);
        // Key 3 spins the other way, shown by a positive spin angle.
        assertTrue(GameEngine.spinAngle > 0);
        Effects.instance.keyReleased(NUM3);
        Emu.waitFrames(2);
        // Setting the clock to 100 ms ends the round within three frames.
        GameEngine.timeLeft = 100;
        Emu.waitFrames(3);
        assertEquals(4, GameplayScreen.currentState);
        assertTrue(GameEngine.isFinished());
        // A timed round reports result -1, and a quick race awards no bonus.
        assertEquals(-1, GameplayScreen.result);
        assertEquals(0, GameplayScreen.bonusAwarded);
        tally();
    }

    @Test
    public void b3DerbyWreckingAllRivalsWins() throws Exception {
        race(false, 2);
        toPlay();
        assertEquals(6, GameEngine.count);
        assertTrue(GameEngine.timed && GameEngine.timeLeft > 55000);
        // Four rivals wrecked, the last a ram from it, right ahead.
        Emu.waitFrames(1);
        // Four rivals are wrecked outright; the fifth is one point from a wreck.
        for (int k = 1; k < 5; k++) {
            GameEngine.cars[k].damage = 100;
        }
        Pointer q = GameEngine.cars[5];
        q.damage = 99;
        q.speed = 0;
        // Ten cos and sin steps ahead of the player along its heading, parked at speed 0.
        q.x = (player().travel[0] << 8) + GameEngine.cos(player().heading >> 8) * 10;
        q.y = (player().travel[1] << 8) + GameEngine.sin(player().heading >> 8) * 10;
        q.travel[0] = q.x >> 8;
        q.travel[1] = q.y >> 8;
        // FIRE rams it, which wrecks the last rival and wins the derby.
        Emu.key(Emu.FIRE);
        Emu.waitFrames(3);
        assertEquals(4, GameplayScreen.currentState);
        assertEquals(1, GameplayScreen.result);
        assertTrue(GameEngine.slotScores[7] > 0 && GameEngine.slotScores[8] > 0);
        // A derby win adds at least the first derby bonus to slot 10.
        assertTrue(GameEngine.slotScores[10] >= GameEngine.DERBY_BONUS[0]);
        tally();
    }

    @Test
    public void b4CareerTallyReportsTheScore() throws Exception {
        race(true, 0);
        // Career money before the run, to check the bonus added after it.
        int money = GameplayScreen.bonusPoints;
        // Unlock bit 1 is not set before the run.
        assertFalse(Storage.isBitSet((byte) 1));
        for (int heat = 0; heat < 3; heat++) {
            toPlay();
            if (heat == 2) {
                // The points of three whole heats of good driving.
                GameEngine.award(2, Storage.currentTarget());
            }
            nearFinish(0);
            // Only the heat that reached the target pays the 750 bonus.
            assertEquals(heat == 2 ? 750 : 0, GameplayScreen.bonusAwarded);
            // The tally's slot 10 row shows the same number as the engine's slot.
            assertEquals("" + GameEngine.slotScores[10], GameplayScreen.rowScores[10]);
            tally();
            Emu.waitFrames(3);
        }
        assertFalse(inRace());
        assertEquals(money + 750, GameplayScreen.bonusPoints);
        // The run's score becomes the best score of level 0.
        assertEquals(GameEngine.score, ((int[]) storage("bestScores"))[0]);
        // The menu shows what was won.
        assertTrue(Storage.isBitSet((byte) 1));
        // Screen 18 shows what the run unlocked.
        assertTrue(Emu.waitScreen(18));
    }

    @Test
    public void b5CareerDerbyBonusFollowsItsOwnRound() throws Exception {
        // After a round lost to a wreck, a derby run out over its target still pays 500.
        MenuDriver.set("unlockBits", Long.valueOf(7L));
        race(true, 2);
        toPlay();
        // Heavy damage to the player from car 1 wrecks it, and the round is lost, result 0.
        GameEngine.hurt(player(), GameEngine.cars[1], 100000);
        Emu.waitFrames(3);
        assertEquals(0, GameplayScreen.result);
        tally();
        race(true, 2);
        toPlay();
        // The second derby gets its target in slot 2 and then runs out its clock.
        GameEngine.award(2, Storage.currentTarget());
        GameEngine.timeLeft = 100;
        Emu.waitFrames(3);
        assertTrue(GameEngine.isFinished());
        // The 500 bonus is paid for this round even though the round before it was lost.
        assertEquals(500, GameplayScreen.bonusAwarded);
        tally();
    }
}
