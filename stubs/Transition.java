/*
 * Stand-in for the outside component's transition layer, which may take a whole frame to draw a
 * transition with its own panel. This one never runs one, and its panel stays hidden.
 */
import javax.microedition.lcdui.Graphics;

public final class Transition {
    static final Panel panel = new Panel();

    static final class Panel {
        boolean visible;
    }

    static boolean drawTransition(Graphics g) {
        return false;
    }
}
