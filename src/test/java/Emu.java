import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Test harness: boots the real MIDlet in MicroEmulator's headless launcher inside the test JVM
 * (system class loader, so the tests see the same statics) and drives it the way the phone does,
 * through Effects' key and pointer methods. Each test class runs in a JVM of its own.
 */
public final class Emu {
    /** The emulator's device key codes. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** What the program prints to System.err; Effects prints the exceptions that paint throws. */
    static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    static void boot() throws Exception {
        if (Main.instance != null) {
            return;
        }
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                errors.write(b);
            }
        }, true));
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/classes/Program.jad",
                "--resizableDevice", "480", "800", "Main"});
        waitFrames(2);
    }

    /** Waits until the game loop has run n more passes. */
    static void waitFrames(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000L;
        int target = Main.frameCount + n;
        while (Main.frameCount < target && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Every screen must draw without an exception.
        String printed = errors.toString();
        if (printed.indexOf("Effects.renderFrame") >= 0) {
            throw new AssertionError("A screen threw while drawing: " + printed);
        }
    }

    /** Waits up to 20 s for the menu to reach a screen id; false if it never does. */
    static boolean waitScreen(int id) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000L;
        while (System.currentTimeMillis() < end) {
            // The transition's paint sets screenId to its target while busy is set.
            if (Main.getState() == BaseScreen.menuScreen && Storage.screenId == id && !Draw.isLoading() && !busy()) {
                waitFrames(2);
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    static boolean busy() {
        try {
            Field busy = Storage.class.getDeclaredField("busy");
            busy.setAccessible(true);
            return busy.getBoolean(null);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Resizes the display as the emulator window does when the phone turns. */
    static void turn(int width, int height) throws InterruptedException {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle size = display.getDisplayRectangle();
        display.setDisplayRectangle(new Rectangle(size.x, size.y, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        waitFrames(3);
    }

    static void key(int code) throws InterruptedException {
        Effects.instance.keyPressed(code);
        waitFrames(2);
        Effects.instance.keyReleased(code);
        waitFrames(2);
    }

    static void tap(int x, int y) throws InterruptedException {
        Effects.instance.pointerPressed(x, y);
        Effects.instance.pointerReleased(x, y);
        waitFrames(3);
    }
}
