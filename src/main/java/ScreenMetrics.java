/**
 * The size of the drawing area. Static initialisers read it before Main calls setSize, so it
 * starts at the 480x800 the game is drawn for.
 */
public final class ScreenMetrics {
    static int width = 480;
    static int height = 800;

    public static void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public static int width() {
        return width;
    }

    public static int height() {
        return height;
    }

    public static int centerX() {
        return width >> 1;
    }

    public static int centerY() {
        return height >> 1;
    }

    public static int[] center() {
        return new int[] {centerX(), centerY()};
    }
}
