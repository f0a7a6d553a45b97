/*
 * The game's canvas base: a full-screen Canvas with the static drawing and key helpers that
 * GameState and GameScreen share.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class ShapeDraw extends Canvas {
    protected ShapeDraw() {
        setFullScreenMode(true);
    }

    /**
     * Blends the colour at half opacity over what is already drawn in the rectangle, one row of
     * pixels at a time.
     */
    static void blendRect(Graphics g, int x, int y, int w, int h, int colour) {
        if (w <= 0 || h <= 0) return;
        int[] row = new int[w];
        for (int i = 0; i < w; i++) row[i] = 0x80000000 | (colour & 0xffffff);
        for (int j = 0; j < h; j++) g.drawRGB(row, 0, w, x, y + j, w, 1, true);
    }

    /**
     * Turns a device key code into the code the game switches on: 21 and 22 for the left and right
     * soft keys, 20 for fire, the game actions 1, 2, 5 and 6 for the arrows, and digits, '*' and
     * '#' as their characters. A code the device does not know throws IllegalArgumentException.
     */
    static int translateKey(int key) {
        if (key == -6) return 21;
        if (key == -7) return 22;
        if (key >= 0) return key;
        int action = Midlet.canvas.getGameAction(key);
        return action == FIRE ? 20 : action;
    }
}
