import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race rules, driving GameEngine the way GameplayScreen does: prepareLevel, init, spawn,
 * boards, configure, startRound, then setTimer, step and the update hooks each frame.
 */
public class GameEngineTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
    }

    static void start(int level) {
        start(level, 0);
    }

    /** A round; a race's later heats keep the score, as GameplayScreen runs them. */
    static void start(int level, int heat) {
        GameEngine.prepareLevel(level);
        if (heat == 0) {
            GameEngine.init();
        }
        byte[] payload = {2, 2, 2, 2, 2, (byte) level, 0, 0, 0, 0, 0};
        GameEngine.spawn(level - heat, 0, payload, payload, GameEngine.mode == 1 ? 0 : 5);
        GameEngine.setPhase(GameEngine.mode == 1 ? 4 : 0);
        GameEngine.resetBoard();
        GameEngine.prepareBoard();
        GameEngine.configure(GameEngine.mode != 0, GameEngine.mode == 0 ? 0L : 60000L);
        GameEngine.startRound();
    }

    /** One 71 ms play frame; with autopilot the player steers like the race AI. */
    static void frame(boolean autopilot) {
        int t = 71 << 8;
        Pointer p = GameEngine.pointerOf(GameEngine.board());
        if (autopilot) {
            GameEngine.follow(p);
            press(p);
        }
        GameEngine.setTimer(71);
        GameEngine.step(t);
        if (GameEngine.mode == 1) {
            GameEngine.spin(t);
        }
        GameEngine.update();
        GameEngine.updateTimers(t);
        GameEngine.clearBoard();
        GameEngine.updateBoard();
        GameEngine.updateMotion(t);
        GameEngine.updateSwing(t);
        GameEngine.updateFx(t);
        GameEngine.updateSlots(t);
        GameEngine.updateEffects(t);
    }

    /** The keys that give the player's car the steering and braking its AI chose. */
    static void press(Pointer p) {
        GameEngine.setDirection(p.steer < 0 ? 1 : p.steer > 0 ? 2 : 0);
        GameEngine.setHold(p.brake);
    }

    /** Plays until the round ends or 5 minutes pass. */
    static void play(boolean autopilot) {
        for (int i = 0; i < 14 * 300 && GameEngine.hitKind() == 0 && !GameEngine.isFinished(); i++) {
            frame(autopilot);
        }
    }

    static void assertScoreIsSum() {
        int sum = 0;
        for (int i = 0; i < 11; i++) {
            sum += GameEngine.slotScores[i];
        }
        assertEquals(sum, GameEngine.score);
        assertEquals(0, GameEngine.slotScores[0] + GameEngine.slotScores[1]);
    }

    @Test
    public void finishedRaceGivesAPlace() {
        start(0);
        play(true);
        assertEquals(1, GameEngine.hitKind());
        assertTrue(GameEngine.takeValue() >= 1 && GameEngine.takeValue() <= 6);
        assertEquals(3 * 100, GameEngine.slotScores[4]);
        // The AI's line takes the ramps.
        assertTrue(GameEngine.slotScores[6] > 0);
        assertTrue(GameEngine.slotScores[2] > 0 && GameEngine.slotScores[10] >= 0);
        assertScoreIsSum();
    }

    @Test
    public void heatsStartFurtherUpTheGridAndAddUp() {
        int place = 7;
        int back = Integer.MAX_VALUE;
        for (int heat = 0; heat < 3; heat++) {
            start(0, heat);
            Pointer p = GameEngine.pointerOf(GameEngine.board());
            // Course 0 starts on a straight to the east.
            assertTrue(p.place < place && GameEngine.wx[0] - p.travel[0] < back);
            place = p.place;
            back = GameEngine.wx[0] - p.travel[0];
            int score = GameEngine.score;
            GameEngine.end(1, heat + 1);
            assertEquals(score + GameEngine.PLACE_BONUS[heat], GameEngine.score);
        }
        assertEquals(GameEngine.PLACE_BONUS[0] + GameEngine.PLACE_BONUS[1] + GameEngine.PLACE_BONUS[2], GameEngine.slotScores[10]);
        assertScoreIsSum();
    }

    @Test
    public void wreckedPlayerLosesTheRound() {
        start(2);
        Pointer p = GameEngine.pointerOf(GameEngine.board());
        Pointer q = GameEngine.pointerOf(1);
        p.damage = 99;
        // A rival right behind the player, driving into it at speed.
        q.x = p.x - (30 << 8);
        q.y = p.y;
        q.travel[0] = p.travel[0] - 30;
        q.travel[1] = p.travel[1];
        q.heading = p.heading;
        q.speed = 300;
        frame(false);
        assertEquals(2, GameEngine.hitKind());
        assertFalse(GameEngine.running);
    }

    @Test
    public void timedModesEndAfterSixtySeconds() {
        for (int level = 1; level <= 2; level++) {
            start(level);
            for (int ms = 0; ms < 59900; ms += 100) {
                GameEngine.setTimer(100);
            }
            assertFalse(GameEngine.isFinished());
            GameEngine.setTimer(100);
            assertTrue(GameEngine.isFinished());
            assertEquals(0, GameEngine.hitKind());
            assertTrue(GameEngine.takeValue() >= 1 && GameEngine.takeValue() <= 6);
            assertScoreIsSum();
        }
    }

    @Test
    public void wreckingEveryDerbyRivalWins() {
        start(2);
        for (int k = 1; k < 6; k++) {
            GameEngine.hurt(GameEngine.pointerOf(k), GameEngine.pointerOf(0), 100000);
        }
        assertEquals(1, GameEngine.hitKind());
        assertEquals(1, GameEngine.takeValue());
        assertTrue(GameEngine.slotScores[8] > 0 && GameEngine.slotScores[7] > 0);
        assertScoreIsSum();
    }

    /**
     * The first derby played well: the player rams two rivals to wrecks on its own, boosting and
     * firing the dash, and holds first place to the end of the clock. The rivals are parked so
     * the share of the damage is the player's alone.
     */
    @Test
    public void rammingTwoRivalsToWrecksReachesTheFirstDerbyTarget() {
        start(2);
        Pointer p = GameEngine.pointerOf(GameEngine.board());
        for (int k = 1; k < 6; k++) {
            GameEngine.pointerOf(k).top = 0;
        }
        for (int k = 1; k <= 2; k++) {
            Pointer q = GameEngine.pointerOf(k);
            for (int i = 0; i < 14 * 25 && q.damage < 100; i++) {
                GameEngine.aim(p, q.travel[0], q.travel[1]);
                press(p);
                GameEngine.flash(2);
                p.release();
                frame(false);
            }
            assertEquals(100, q.damage);
        }
        GameEngine.setHold(true);
        play(false);
        assertEquals(1, GameEngine.takeValue());
        assertEquals(1000, GameEngine.slotScores[8]);
        Storage.currentLevel = 2;
        assertTrue("scored " + GameEngine.score, GameEngine.score >= Storage.currentTarget());
        assertScoreIsSum();
    }

    @Test
    public void doingNothingStaysBelowTheTarget() {
        for (int level = 0; level < 18; level += 5) {
            start(level);
            play(false);
            Storage.currentLevel = (byte) level;
            assertTrue("level " + level + " scored " + GameEngine.score, GameEngine.score < Storage.currentTarget() / 2);
            assertScoreIsSum();
        }
    }
}
