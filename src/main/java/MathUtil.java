/**
 * Small integer helpers for the race screen.
 */
public final class MathUtil {
    /** Pixels a frame that the race intro's camera moves down. */
    public static final int speed = 24;

    /** Turns a value in 1/256 units (BaseScreen.frameMillis) back into whole units. */
    public static int toFrames(int x) {
        return x >> 8;
    }

    /**
     * Moves current toward target by at most step on each axis and returns the offset that is
     * left, target minus current.
     */
    public static int[] moveToward(int[] target, int[] current, int step) {
        int[] offset = new int[2];
        for (int i = 0; i < 2; i++) {
            int d = target[i] - current[i];
            current[i] += Math.max(-step, Math.min(step, d));
            offset[i] = target[i] - current[i];
        }
        return offset;
    }

    public static int random(int n) {
        return Effects.randomBelow(n);
    }
}
