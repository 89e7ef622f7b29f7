import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI sounds in numbered slots. Media errors are caught, since a phone may have no sound.
 */
public final class SoundManager {
    private Player[] players;
    private int count;
    private int volume;
    private boolean muted;

    public SoundManager(int slots) {
        // The number of slots is fixed; a load beyond it fails and gives -1.
        players = new Player[slots];
    }

    /**
     * The slot of the new sound, or -1 when it cannot be loaded.
     */
    public int load(String path) {
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            // Realized and prefetched at load time, so play only has to start the player.
            player.prefetch();
            players[count] = player;
            return count++;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * loop 0 plays once, any other value loops on. A slot of -1 does nothing.
     */
    public void play(int slot, int loop) {
        if (slot < 0) {
            return;
        }
        // Stops every sound first, so only one plays at a time.
        stop();
        try {
            Player player = players[slot];
            // A loop count of -1 repeats without end.
            player.setLoopCount(loop == 0 ? 1 : -1);
            // Applies the current volume and mute before start, so a new sound follows them.
            apply(player);
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        for (int i = 0; i < count; i++) {
            try {
                players[i].stop();
            } catch (Exception e) {
            }
        }
    }

    public void setVolume(int level) {
        volume = level;
        applyAll();
    }

    public void setMuted(boolean on) {
        muted = on;
        applyAll();
    }

    private void applyAll() {
        for (int i = 0; i < count; i++) {
            apply(players[i]);
        }
    }

    private void apply(Player player) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        // Without a volume control the player keeps its own level.
        if (control != null) {
            control.setLevel(volume);
            control.setMute(muted);
        }
    }
}
