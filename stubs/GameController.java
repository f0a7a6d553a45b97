/*
 * Stand-in for the outside component's controller, which draws its own screens over the canvas,
 * takes keys first and can hold or end play. This one has nothing to show: it takes no key, never
 * holds or ends play and never asks to exit. The address it hands over is the MIDlet's
 * "Link-URL" attribute.
 */
public final class GameController {
    static void init(GameState canvas, TextFont font) {
    }

    static boolean configure(boolean active) {
        return active;
    }

    static boolean shouldExit() {
        return false;
    }

    static String getMessage() {
        return Midlet.midlet.getAppProperty("Link-URL");
    }

    static void finishInit() {
    }

    static boolean poll(boolean inMenu) {
        return false;
    }

    static boolean isPaused() {
        return false;
    }

    static boolean skipFrame() {
        return false;
    }

    static void resume() {
    }

    static boolean onKeyPressed(int key) {
        return false;
    }

    static boolean onKeyReleased() {
        return false;
    }
}
