import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI files through the MIDP media API. load() adds a file, and the order of
 * the calls gives each its index (0 ingame.mid, 1 ppal.mid, 2 explosion_1.mid). Nothing plays
 * while Storage.soundEnabled is off, and a device that cannot play lets no exception escape.
 */
public final class SoundManager {
    static SoundManager instance;
    /** Index of the playing track, or -1. */
    public static int currentTrack = -1;
    Vector files = new Vector();
    Player player;

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public void load(String file) {
        files.addElement(file);
    }

    public void play(int index) {
        play(index, false);
    }

    public void play(int index, boolean loop) {
        stop();
        if (!Storage.soundEnabled || index < 0 || index >= files.size()) {
            return;
        }
        try {
            player = Manager.createPlayer(InputHandler.openResource((String) files.elementAt(index)), "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
            currentTrack = index;
        } catch (Exception e) {
            stop();
        }
    }

    public void stop() {
        currentTrack = -1;
        if (player == null) {
            return;
        }
        try {
            player.close();
        } catch (Exception e) {
        }
        player = null;
    }
}
