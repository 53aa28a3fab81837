/*
 * Tests cheat mode and the GMG award screens by booting with extra JAD properties and then
 * swapping the MIDlet bridge's emulator for a proxy. The proxy records the argument of each
 * platformRequest and returns false, answers getAppProperty from `changed` for the keys it holds,
 * and passes every other call to the real emulator. configure fills `changed` and calls Storage's
 * private readAppProperties, so a test can change the award's mode, type, location and app state
 * without a new boot. The tests share one running game and run in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * CHEAT=ON and the GMG screens at boot, menu and exit; the wrapped emulator records
 * platformRequest and changes GMG properties.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromoTest extends MenuDriver {
    /**
     * Every argument platformRequest was called with, oldest first.
     */
    static final Vector requests = new Vector();
    /**
     * Property values that replace those of the JAD for getAppProperty.
     */
    static final Properties changed = new Properties();

    @BeforeClass
    public static void boot() throws Exception {
        // URL1 and URL2 have no scheme and URL3 has one; Location Boot puts the award screens
        // right after the first options.
        bootWith("promo", "CHEAT: ON\nGMG-Mode: Slideshow\nGMG-Type: WAP\nGMG-URL1: a.example.com\n"
                + "GMG-URL2: b.example.com\nGMG-URL3: http://c.example.com\nGMG-Location: Boot\nGMG-AppState: Open\n");
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        // Installed after boot, so calls the game makes from then on go through the proxy.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            requests.addElement(args[0]);
                            // In MIDP, false tells the MIDlet it need not exit for the request to
                            // be served.
                            return Boolean.FALSE;
                        }
                        if (m.getName().equals("getAppProperty") && changed.containsKey(args[0])) {
                            return changed.getProperty((String) args[0]);
                        }
                        return m.invoke(real, args);
                    }
                }));
    }

    /** Changes the GMG properties as a new JAD would, and reads them again. */
    static void configure(String mode, String type, String location, String appState) throws Exception {
        changed.setProperty("GMG-Mode", mode);
        changed.setProperty("GMG-Type", type);
        // A single URL key, as against the numbered keys used at boot.
        changed.setProperty("GMG-URL", "d.example.com");
        changed.setProperty("GMG-Location", location);
        changed.setProperty("GMG-AppState", appState);
        // Storage reads the properties again only when this method is run.
        call("readAppProperties");
    }

    @Test
    public void a_aBootSlideshowLeadsToItsLinks() throws Exception {
        screen(10);
        // With the award at boot, FIRE on the first options leads to the award, screen 8, not to
        // the main menu.
        slowly(FIRE);
        screen(8);
        // Three RIGHTs stop at index 2, the last slide.
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(2, num("awardIndex"));
        press(LEFT, FIRE);
        screen(9);
        // The left soft key on screen 9 sends the request for the second URL, with the http scheme
        // added, and returns to the menu.
        press(OK);
        screen(1);
        assertEquals("http://b.example.com", requests.lastElement());
    }

    @Test
    public void b_theMenuEntryOpensTheLink() throws Exception {
        // Location Menu adds an entry to the main menu.
        configure("On", "WAP", "Menu", "Open");
        home();
        // Seven RIGHTs now stop at 6, so the menu has seven entries.
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(6, Storage.menuSelection);
        // The added entry sits at index 4 and opens screen 9.
        open(4, 9);
        press(OK);
        screen(1);
        assertEquals("http://d.example.com", requests.lastElement());
    }

    @Test
    public void c_cheatModeOpensEverythingAndShowsTheRedSquare() throws Exception {
        int[] pixel = new int[1];
        // Reads pixel (15, 15) for up to five frames until it is pure red, ignoring alpha.
        for (int i = 0; i < 5 && (pixel[0] & 0xffffff) != 0xff0000; i++) {
            Emu.waitFrames(1);
            Thread.sleep(35);
            Effects.doublebuffer.getRGB(pixel, 0, 1, 15, 15, 1, 1);
        }
        assertEquals(0xff0000, pixel[0] & 0xffffff);
        open(0, 2);
        press(FIRE);
        screen(3);
        press(LEFT, FIRE);
        screen(17);
        press(DOWN, DOWN, FIRE);
        screen(5);
        // With cheat mode on, the garage shows 20 in garageFunds.
        assertEquals(20, num("garageFunds"));
        press(BACK);
        screen(17);
        press(FIRE);
        screen(20);
        press(RIGHT, FIRE);
        // The notification shown is text 147.
        assertEquals(Main.textStrings[147], Storage.notifyText);
        press(FIRE);
        screen(4);
        press(FIRE, RIGHT, FIRE, DOWN, FIRE);
        raceStarts();
        // The cheat-opened path leads to level 4 in car model 1.
        assertEquals(4, Storage.currentLevel);
        assertEquals(1, GameEngine.carModel);
        quitRace();
    }

    @Test
    public void z_atExitTheAwardShowsThenTheGameQuits() throws Exception {
        configure("On", "Static", "Exit", "Close");
        // With the extra entry, quit is entry 6; DOWN and FIRE confirm it.
        open(6, 11);
        press(DOWN, FIRE);
        // At exit the award shows first, and BACK leaves it and ends the MIDlet.
        screen(8);
        press(BACK);
        long end = System.currentTimeMillis() + 5000L;
        // The MIDlet ends on another thread, so Main.instance is polled for up to 5 s.
        while (Main.instance != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNull(Main.instance);
    }
}
