/*
 * The MIDlet: creates the resource reader and the game canvas and starts the game's thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {
    static Midlet midlet;
    static GameState canvas;
    /** The volume, 0 to 100, that the options start with before any are saved. */
    static int defaultVolume = 80;

    protected void startApp() {
        // After a pause the canvas and its thread are still there: only the music goes on.
        if (canvas != null) {
            GameState.resumeMusic();
            return;
        }
        midlet = this;
        GameScreen.createHandle();
        canvas = new GameState();
        canvas.start();
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        GameState.stopMusic();
    }

    /** The pulse that confirms vibration was turned on. */
    static void vibrate() {
        Display.getDisplay(midlet).vibrate(100);
    }

    static void quit() {
        midlet.notifyDestroyed();
    }
}
