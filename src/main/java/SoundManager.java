/*
 * Music, cue sounds and vibration pulses. Music and cues play through MMAPI, one Player per track
 * read from the resources ("/mm.mid" or "/mm0.mid", "/mm1.mid" ... for music, "/0.mid", "/1.mid"
 * ... for cues), at the volume in level; the pulses go to Display.vibrate. A track that can't be
 * read, made or started is skipped and the game goes on without it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SoundManager {
    /** Null until load; the game tests it to see whether sound was set up. */
    static Display display;
    /** The music player. */
    static Player musicPlayer;
    /** Volume, 0 to 100. */
    static int level;
    private static Player cue;
    /** The track the music player was made for. */
    private static String track;

    static void load(MIDlet midlet) {
        display = Display.getDisplay(midlet);
    }

    static void createMusicPlayer() {
        track = musicName(0);
        musicPlayer = create(track);
    }

    /** Plays the music of a variant in a loop: its own numbered track where there are any. */
    static void startTrack(int variant) {
        String name = musicName(variant);
        if (musicPlayer == null || !name.equals(track)) {
            stop();
            track = name;
            musicPlayer = create(name);
        }
        start(musicPlayer, -1);
    }

    /** Plays cue sound number index once. */
    static void playCue(int index) {
        if (cue != null) cue.close();
        cue = create("/" + index + ".mid");
        start(cue, 1);
    }

    /** A vibration pulse of the given length in milliseconds. */
    static void vibrate(int millis) {
        Display.getDisplay(Midlet.midlet).vibrate(millis);
    }

    static void applyLevel() {
        setLevel(musicPlayer);
        setLevel(cue);
    }

    static void pause() {
        try {
            if (musicPlayer != null) musicPlayer.stop();
        } catch (Exception e) {
        }
    }

    static void resume() {
        start(musicPlayer, -1);
    }

    static void stop() {
        if (musicPlayer != null) musicPlayer.close();
        if (cue != null) cue.close();
        musicPlayer = null;
        cue = null;
    }

    private static String musicName(int variant) {
        return GameState.mmTrackCount > 0 ? "/mm" + variant % GameState.mmTrackCount + ".mid" : "/mm.mid";
    }

    private static Player create(String name) {
        try {
            Player p = Manager.createPlayer(SoundManager.class.getResourceAsStream(name), "audio/midi");
            p.realize();
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    private static void start(Player p, int loops) {
        if (p == null || level <= 0) return;
        try {
            setLevel(p);
            p.setLoopCount(loops);
            p.start();
        } catch (Exception e) {
        }
    }

    private static void setLevel(Player p) {
        if (p == null) return;
        VolumeControl v = (VolumeControl) p.getControl("VolumeControl");
        if (v != null) v.setLevel(level);
    }
}
