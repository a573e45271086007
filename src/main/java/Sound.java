import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the numbered sounds (/<id>.wav) through MMAPI while sound is enabled.
public final class Sound {

    public static boolean enabled;
    private static Player player;

    // loops > 0 repeats the sound until stopped
    public static final void play(int id, int loops) {
        // While disabled, a sound already playing goes on.
        if (!enabled) {
            return;
        }
        // Only one player exists, so the previous sound is closed first.
        release();
        try {
            player = Manager.createPlayer(App.openResource("/" + id + ".wav"), "audio/x-wav");
            // MMAPI loops forever on -1, so any positive loops repeats until stopped, not loops
            // times.
            player.setLoopCount(loops > 0 ? -1 : 1);
            player.start();
        } catch (Exception e) {
            // A device without audio plays on in silence.
            player = null;
        }
    }

    public static final void playJingle(int id) {
        play(id, 0);
    }

    /**
     * Stops playback but keeps the player; release frees it.
     */
    public static final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public static final void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
