/*
 * Plays the whole MIDlet inside MicroEmulator's headless host, sending key and pointer events
 * straight to the canvas and watching GameState's and GameScreen's static fields from the test
 * thread. start() boots the host once for all tests and steps through the start-up screens to the
 * main menu. Each test then drives the menus with choose, press and until, and ends by going back
 * to a menu so the next can begin there. The helpers poll with sleeps and time limits, so a stuck
 * screen fails and reports the state it was in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The whole game in MicroEmulator's headless host, played through its key and pointer handlers:
 * start-up, new game, appearance, tutorial, touch moves, clock, pause, continue, rules and about.
 */
public class PlayTest {
    /**
     * Key codes are handed straight to keyPressed; LEFT_SOFT is the -6 that translateKey turns
     * into 21, and POUND is the character code of '#'.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, POUND = 35;

    /** The screens start-up went through, in order. */
    private static final List<Integer> startScreens = new ArrayList<Integer>();
    /** What the host printed to System.err, such as the stack of a paint that failed. */
    private static final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        // System.err is captured before the host starts, so the stack trace of a paint that fails
        // later is kept for the check in the continue test.
        System.setErr(new PrintStream(err, true));
        // The in-memory record store means saved games last only as long as this test run.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Midlet"});
        // Start-up gets 30 seconds to reach the main menu.
        long end = System.currentTimeMillis() + 30000;
        while (GameState.gameState != 1 || GameScreen.menuTable == null) {
            int state = GameState.gameState;
            // Each state is recorded once when it first appears after a different one, giving the
            // order of the start screens.
            if (startScreens.isEmpty() || startScreens.get(startScreens.size() - 1) != state) startScreens.add(state);
            // Fire moves on from state 12 and the left soft key answers state 3; the loop ends
            // once state 1 has a menu table built.
            if (state == 12) press(FIRE);
            if (state == 3) press(LEFT_SOFT);
            if (System.currentTimeMillis() > end) throw new AssertionError("no main menu; screens " + startScreens);
            Thread.sleep(10);
        }
    }

    @Test
    public void startGoesFromTitleThroughIntroToTheMenu() {
        List<Integer> order = new ArrayList<Integer>(startScreens);
        // retainAll keeps only these four states in the order they were seen, so other screens
        // between them don't matter.
        order.retainAll(Arrays.asList(4, 12, 15, 3));
        assertEquals("title, intro, touch info, sound prompt", Arrays.asList(4, 12, 15, 3), order);
    }

    @Test
    public void continueShowsTheSavedBoardAndLoadsWithoutError() throws Exception {
        newGame(0);
        int[][] saved = board();
        // The game of variant 0 is saved on the way to the main menu; item 11 is then the continue
        // entry.
        saveToMainMenu();
        menuReady();
        choose(11);
        // Continue rows hold row count plus variant, so menuTable.length picks the saved variant
        // 0.
        choose(GameScreen.menuTable.length);
        tutorial();
        play();
        assertArrayEquals(saved, board());
        // A failed paint prints a stack containing this frame to the captured error stream.
        assertFalse("a frame failed to paint", err.toString().contains("at GameState.paint("));
        saveToMainMenu();
    }

    @Test
    public void clockRunsInPlayAndStopsInThePauseMenu() throws Exception {
        newGame(1);
        long before = GameState.elapsedMillis;
        Thread.sleep(600);
        // At least 400 ms of the 600 slept must be counted while playing; in the pause menu the
        // clock must not move at all.
        assertTrue(GameState.elapsedMillis >= before + 400);
        pause();
        long paused = GameState.elapsedMillis;
        Thread.sleep(600);
        assertEquals(paused, GameState.elapsedMillis);
        // Items 7 then 4 leave the pause menu for the main menu, as saveToMainMenu does.
        choose(7);
        choose(4);
    }

    @Test
    public void cardIsDraggedToAFreeCellAndRefusedOnAWrongColumn() throws Exception {
        newGame(0);
        int top = GameState.tableau[0][GameState.tableauCounts[0] - 1];
        // The top card of column 0 is dropped on the middle of the first free cell and must land
        // in cellStates[0].
        drag(card(0), new int[] {GameState.freeCellX + GameState.cardW / 2, GameState.freeCellY + GameState.cardH / 2});
        assertEquals(top, GameState.cellStates[0]);
        int[][] before = board();
        int from = 1;
        int to = 2;
        // Steps right to the first column whose top card refuses column 1's top card, so that drag
        // must be turned down.
        while (Game.is("canPlace", GameState.tableau[to][GameState.tableauCounts[to] - 1],
                GameState.tableau[from][GameState.tableauCounts[from] - 1])) {
            to++;
        }
        drag(card(from), card(to));
        assertFalse(GameState.holding);
        // After the refused drop nothing is held and the columns, cells and foundations are as
        // before.
        assertArrayEquals(before, board());
        saveToMainMenu();
    }

    @Test
    public void appearanceScreenHasABackgroundTabThatIsSkippedWhenThereAreNone() throws Exception {
        menuReady();
        choose(16);
        // After item 16, fire confirms the variant and difficulty screens until the appearance
        // screen, state 6, comes up.
        for (int i = 0; GameState.gameState != 6; i++) {
            if (i > 50) throw new AssertionError("no appearance screen, state " + GameState.gameState);
            press(FIRE);
        }
        Set<Integer> tabs = new HashSet<Integer>();
        // Down is pressed up to 12 times, collecting each customizeTab value until four distinct
        // tabs have been seen.
        for (int i = 0; i < 12 && tabs.size() < 4; i++) {
            press(DOWN);
            tabs.add(GameScreen.customizeTab);
        }
        assertEquals("cursor, card back, card faces, background", 4, tabs.size());
        int backgrounds = GameState.backgroundCount;
        GameScreen.customizeTab = 0;
        GameState.backgroundCount = 0;
        // With no backgrounds, Up from tab 0 lands on tab 2, so the background tab is skipped.
        press(UP);
        assertEquals(2, GameScreen.customizeTab);
        // The count is restored so that later tests have their backgrounds again.
        GameState.backgroundCount = backgrounds;
        tutorial();
        play();
        saveToMainMenu();
    }

    @Test
    public void rulesShowEachVariantUnderItsOwnTitle() throws Exception {
        menuReady();
        GameScreen.selectedIndex = 0;
        choose(26);
        // Item 26 opens the rules as text in state 9; the first line is a title, with no '/', and
        // Right turns to another variant's title.
        waitFor(9);
        String first = GameScreen.lines[0];
        assertFalse(first, first.contains("/"));
        press(RIGHT);
        assertFalse(first.equals(GameScreen.lines[0]));
        press(FIRE);
        waitFor(1);
    }

    @Test
    public void tutorialPagesTurnAndCloseWithOk() throws Exception {
        menuReady();
        choose(16);
        // Set after item 16 is chosen, so the variant screen's confirm picks variant 2.
        GameScreen.selectedIndex = 2;
        tutorial();
        assertEquals(0, GameState.tutorialPage);
        press(RIGHT);
        assertEquals(1, GameState.tutorialPage);
        press(LEFT);
        assertEquals(0, GameState.tutorialPage);
        play();
        saveToMainMenu();
    }

    @Test
    public void hiddenSequenceOnAboutTurnsOnTheTimingLines() throws Exception {
        menuReady();
        choose(13);
        waitFor(9);
        // Pressing '#', '7', '5' on the about screen (item 13) sets cheatFlags[1] without leaving
        // it; after return to the menu debugOverlay is on.
        press(POUND);
        press('7');
        press('5');
        assertEquals(9, GameState.gameState);
        assertTrue(GameScreen.cheatFlags[1]);
        press(FIRE);
        waitFor(1);
        assertTrue((Boolean) Game.get("debugOverlay"));
    }

    /** Starts a new game of the variant from the main menu and waits until it can be played. */
    private static void newGame(int variant) throws Exception {
        menuReady();
        choose(16);
        // The variant is set on the selection screen before tutorial() confirms it.
        GameScreen.selectedIndex = variant;
        tutorial();
        play();
    }

    /**
     * Confirms the variant, difficulty and appearance screens until the game's tutorial is up;
     * keys pressed while a game loads are lost.
     */
    private static void tutorial() throws Exception {
        // Fire is sent only in states 1, 6 and 9; in other states the loop waits, since keys sent
        // during loading are lost. It gives up after 300 rounds.
        for (int i = 0; GameState.gameState != 9 || !GameState.tutorialPending; i++) {
            if (i > 300) throw new AssertionError("no tutorial, state " + GameState.gameState);
            int now = GameState.gameState;
            if (now == 1 || now == 6 || now == 9) press(FIRE);
            else Thread.sleep(100);
        }
    }

    /** Closes the tutorial and waits until the touch tips are done and no card moves. */
    private static void play() throws Exception {
        // Fire closes the tutorial; play starts once state 2 is up and hintCycling has ended.
        press(FIRE);
        until("play", () -> GameState.gameState == 2 && !GameState.hintCycling);
        still();
    }

    /** Waits until no card has moved, auto-play included, for half a second. */
    private static void still() throws Exception {
        // quiet counts consecutive 50 ms polls with no animation; ten of them make half a second,
        // and 400 polls is the limit.
        for (int quiet = 0, i = 0; quiet < 10; i++) {
            if (i > 400) throw new AssertionError("cards keep moving");
            quiet = GameState.activeAnimCount > 0 ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }

    /** Pause menu, Main menu, Yes: the game is saved and the main menu comes up. */
    private static void saveToMainMenu() throws Exception {
        pause();
        choose(7);
        choose(4);
    }

    private static void pause() throws Exception {
        // '#' is repeated up to 50 times because a press can be lost while the game is busy.
        for (int i = 0; GameState.gameState != 1; i++) {
            if (i > 50) throw new AssertionError("no pause menu, state " + GameState.gameState);
            press(POUND);
        }
        menuReady();
    }

    private static void menuReady() throws Exception {
        until("a menu", () -> GameState.gameState == 1 && GameScreen.menuTable != null);
    }

    /** Moves down the current menu row to the item and picks it. */
    private static void choose(int item) throws Exception {
        menuReady();
        // Items of a menu row start after its four leading bytes, so the selected item sits at
        // selectedRow + 4; Down is pressed until it matches, at most 20 times.
        for (int i = 0; GameScreen.menuTable[GameScreen.currentMenu][GameScreen.selectedRow + 4] != item; i++) {
            if (i > 20) throw new AssertionError("no item " + item);
            press(DOWN);
        }
        press(FIRE);
    }

    private static void waitFor(int state) throws Exception {
        until("state " + state, () -> GameState.gameState == state);
    }

    /**
     * Polls every 20 ms for up to 20 seconds.
     */
    private static void until(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + ", state " + GameState.gameState);
            Thread.sleep(20);
        }
    }

    private static void press(int key) throws Exception {
        // The press is released only after the game's thread clears pendingAction, or after about
        // 200 ms, then 150 ms pass so the screen can react.
        Midlet.canvas.keyPressed(key);
        for (int i = 0; i < 20 && GameState.pendingAction != 0; i++) Thread.sleep(10);
        Midlet.canvas.keyReleased(key);
        Thread.sleep(150);
    }

    /** The middle of the top card of a column. */
    private static int[] card(int column) {
        // x is originX + column × cardOffsetX + cardW / 2, and y steps down one cardOffsetY of
        // that column per card below the top; with cardW 20, column 0 gives x = originX + 10.
        return new int[] {GameState.originX + column * GameState.cardOffsetX + GameState.cardW / 2,
                GameState.originY + (GameState.tableauCounts[column] - 1) * GameState.cardOffsetY[column] + GameState.cardH / 2};
    }

    private static void drag(int[] from, int[] to) throws Exception {
        // The drag presses, then moves a fifth of the way each step; from x 10 to 60, for example,
        // it moves to 20, 30, 40, 50 and 60, then releases on the target and waits for stillness.
        Midlet.canvas.pointerPressed(from[0], from[1]);
        Thread.sleep(300);
        for (int i = 1; i <= 5; i++) {
            Midlet.canvas.pointerDragged(from[0] + (to[0] - from[0]) * i / 5, from[1] + (to[1] - from[1]) * i / 5);
            Thread.sleep(100);
        }
        Midlet.canvas.pointerReleased(to[0], to[1]);
        Thread.sleep(300);
        still();
    }

    /** Columns, cells and foundations. */
    private static int[][] board() {
        // Rows are the columns, then the free cells, then the foundation tops; each is cloned, so
        // later moves leave this copy unchanged.
        int[][] board = new int[GameState.columnCount + 2][];
        for (int i = 0; i < GameState.columnCount; i++) board[i] = GameState.tableau[i].clone();
        board[GameState.columnCount] = GameState.cellStates.clone();
        board[GameState.columnCount + 1] = GameState.foundationTops.clone();
        return board;
    }
}
