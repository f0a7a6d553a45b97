/*
 * Stand-in for the outside component's pop-up layer, which may take a whole frame to draw its own
 * pop-up. This one never has one pending.
 */
import javax.microedition.lcdui.Graphics;

public final class Popup {
    static boolean drawPending(Graphics g) {
        return false;
    }
}
