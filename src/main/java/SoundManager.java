import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI files through the MIDP media API. load() prepares a player for a file,
 * and the order of the calls gives each its index (0 ingame.mid, 1 ppal.mid, 2 explosion_1.mid),
 * so play() only has to start it. Nothing plays while Storage.soundEnabled is off, and a device
 * that cannot play lets no exception escape.
 */
public final class SoundManager {
    static SoundManager instance;
    /** Index of the playing track, or -1. */
    public static int currentTrack = -1;
    Vector players = new Vector();
    Player player;

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public void load(String file) {
        Player loaded = null;
        try {
            loaded = Manager.createPlayer(InputHandler.openResource(file), "audio/midi");
            loaded.prefetch();
        } catch (Exception e) {
            loaded = null;
        }
        players.addElement(loaded);
    }

    public void play(int index) {
        play(index, false);
    }

    public void play(int index, boolean loop) {
        stop();
        if (!Storage.soundEnabled || index < 0 || index >= players.size() || players.elementAt(index) == null) {
            return;
        }
        try {
            player = (Player) players.elementAt(index);
            player.setLoopCount(loop ? -1 : 1);
            player.setMediaTime(0);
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
            player.stop();
        } catch (Exception e) {
        }
        player = null;
    }
}
