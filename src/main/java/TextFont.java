/*
 * The game's text font, drawn with the phone's own MIDP Font. lineSpacing is the gap the callers
 * leave between lines; pixelSize 18 or more asks for the large size.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont {
    int lineSpacing;
    int pixelSize;
    private final int face;
    private final int style;

    private TextFont(int face, int style) {
        this.face = face;
        this.style = style;
    }

    /** The face and style are MIDP's Font constants written as numbers: "0", "0" is the plain system face. */
    static TextFont load(String face, String style) {
        return new TextFont(Integer.parseInt(face), Integer.parseInt(style));
    }

    private Font font() {
        return Font.getFont(face, style, pixelSize >= 18 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
    }

    int getHeight() {
        return font().getHeight();
    }

    int stringWidth(String s) {
        return font().stringWidth(s);
    }

    int charWidth(char c) {
        return font().charWidth(c);
    }

    /** Draws in white, as on the game's dark panels; a null string draws nothing. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) return;
        g.setColor(0xffffff);
        g.setFont(font());
        g.drawString(s, x, y, anchor);
    }
}
