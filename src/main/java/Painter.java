import javax.microedition.lcdui.Graphics;

/**
 * Holds the Graphics of the frame being painted; Effects sets it before each frame.
 */
public final class Painter {
    public static Graphics graphics;
}
