/**
 * One car in a race: where it is, how it moves, its stats, damage and progress round the
 * course. GameEngine moves and draws it; release() is the fire key on the player's car.
 */
public final class Pointer {
    /**
     * Spin request from keys 1 and 3 (GameplayScreen): -1 left, 1 right. GameEngine.spin takes a
     * request and leaves -2 or 2, so the sign keeps the last direction and a new press shows up
     * as -1 or 1 again.
     */
    static int direction;
    /**
     * The player's spin: 0 none, -1 or 1 while the key is held, -2 or 2 once it is released
     * (Effects.keyReleased); GameEngine.spin lands the spin then and sets 0.
     */
    static int state;

    /** Position in world pixels. */
    int[] travel = new int[2];
    /** Position in 1/256 pixels. */
    int x, y;
    /** Heading in 1/256 of the 256 angle units, 0 = right, 64 = down. */
    int heading;
    /** Pixels a second along the heading (negative when backing up), and knock velocity. */
    int speed, pushX, pushY;
    /** From the stats: top speed (px/s), acceleration (px/s2), turn (units/s). */
    int top, power, turn;
    /** Off-track top speed in percent, ram strength, damage divider, boost length (ms). */
    int grass, weight, defence, boostMs;
    /** 0 to 100; 100 is a wreck. */
    int damage;
    /** Waypoints passed, the next one, finishing order (0 = not yet) and place. */
    int prog, next, finish, place;
    /** Timers in ms: in the air after a ramp, ram dash recharge, AI target choice. */
    int air, lunge, think;
    /** Steering -1 left, 0, 1 right; brake held. */
    int steer;
    boolean brake;
    /** AI: sideways offset from the racing line (px) and the car it chases in a derby. */
    int lane, target;
    int color;
    /** The position board's sort key (GameEngine.clearBoard). */
    int order;

    /**
     * The fire key: a short ram dash forward, ready again after 1.5 s.
     */
    void release() {
        if (!GameEngine.running || lunge > 0 || damage >= 100) {
            return;
        }
        lunge = 1500;
        pushX += GameEngine.cos(heading >> 8) * 260 >> 10;
        pushY += GameEngine.sin(heading >> 8) * 260 >> 10;
    }
}
