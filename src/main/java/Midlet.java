/*
 * The MIDlet: creates the resource reader and the game canvas and starts the game's thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {
    static Midlet midlet;
    static GameState canvas;
    static Display display;
    /** The volume, 0 to 100, that the options start with before any are saved. */
    static int defaultDelay = 80;

    protected void startApp() {
        // After a pause the canvas and its thread are still there; the display shows it again.
        if (canvas != null) return;
        midlet = this;
        display = Display.getDisplay(this);
        GameScreen.createHandle();
        canvas = new GameState();
        canvas.start();
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void vibrate() {
        display.vibrate(100);
    }

    static void quit() {
        midlet.notifyDestroyed();
    }
}
