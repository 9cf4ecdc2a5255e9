import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// MIDI music from the jar through the phone's media players; one plays at a time.
public final class MusicPlayer {

    private final Vector players = new Vector();
    // The player playing, null when none is.
    Player current;

    public int load(String path) {
        Player player = null;
        try {
            player = Manager.createPlayer(MusicPlayer.class.getResourceAsStream(path), "audio/midi");
            player.realize();
            player.prefetch();
        } catch (Exception e) {
        }
        players.addElement(player);
        return players.size() - 1;
    }

    // loops 0: over and over until stop(); otherwise that many times.
    public void play(int id, int loops) {
        stop();
        current = (Player) players.elementAt(id);
        try {
            current.setLoopCount(loops == 0 ? -1 : loops);
            current.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        if (current != null) {
            try {
                current.stop();
                current.setMediaTime(0);
            } catch (Exception e) {
            }
            current = null;
        }
    }
}
