import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the jar's resources, and holds the camera step that eases the race intro's sweep in:
 * reset() stops it, each update() speeds it up to its limit.
 */
public final class InputHandler {
    static final int MAX_STEP = 40;
    static int step;

    public static DataInputStream openResource(String path) throws IOException {
        InputStream in = InputHandler.class.getResourceAsStream("/" + path);
        if (in == null) {
            throw new IOException(new StringBuffer().append("Missing resource ").append(path).toString());
        }
        return new DataInputStream(in);
    }

    public static DataInputStream open(String path) throws IOException {
        return openResource(path);
    }

    public static void reset() {
        step = 0;
    }

    public static void update() {
        step = Math.min(MAX_STEP, step + 4);
    }

    public static int delta() {
        return step;
    }
}
