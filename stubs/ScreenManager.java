/*
 * Stand-in for the outside component's screen manager, which shows the component's own menu and
 * message screens over the canvas. This one shows nothing and takes no key, so the game goes on
 * at once where it handed over.
 */
import javax.microedition.lcdui.Image;

public final class ScreenManager {
    static final Layout layout = new Layout();
    static final String[][] texts = new String[10][1];

    static final class Layout {
        int lineHeight;
        int rowHeight;
    }

    static void init(GameState canvas, TextFont font) {
    }

    static void showMessage(String title, String text) {
    }

    static void showMenu(Image background) {
    }

    static void returnToMenu(Image background) {
    }

    static boolean onKeyPressed(int key) {
        return false;
    }

    static boolean onKeyReleased() {
        return false;
    }
}
