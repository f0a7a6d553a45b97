/*
 * Runs the game's main thread: it brings up the controller, fonts, layout and sounds, then loops
 * between the main menu, the pause menu and a timed per-frame update and render loop until an exit
 * is requested. Options, per-slot records and one saved game per game mode are kept in record
 * stores. Each is written as a list of fields into a shared GameScreen buffer and read back in the
 * reverse order. The static flags autoPlayEnabled, finished, loopActive and exitRequested are
 * shared by run, runGame and showPauseMenu, and they decide which screen the outer loop shows
 * next. gameState is set to 1 around menus, 2 during play and 9 while a text page is open.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends ShapeDraw implements Runnable {

    static final int slotCount;
    /**
     * Fade level; fadeScreen steps it across 0..255 and stops once it leaves that range.
     */
    static int fadeLevel;
    private static boolean debugOverlay;
    static byte modeByte;
    static int gameMode;
    static int difficulty;
    /**
     * Maps menu selection indexes to gameMode values; runGame and the saved historyIndex both
     * index into it.
     */
    static final int[] gameTypes;
    public static boolean soundOn = true;
    public static boolean showHud;
    public static boolean musicOn = true;
    public static boolean autoAdvance;
    public static boolean lightMode;
    public static boolean musicOn2 = true;
    public static boolean vibrateOn = true;
    static final int[] nameCodes;
    static final int[] cardCols;
    static final int[] labelCodes;
    static final int[] textCodes;
    static final int[] promptCodes;
    static final int[] captionCodes;
    static final int[] costTable;
    static final int[] clubsIcon;
    static final int[] hintCodes;
    static final int[] footerCodes;
    static final int[] headerCodes;
    static String errorMessage;
    static int bonusPoints;
    static int historyCap;
    static int cursorCount;
    static int activeCount;
    static int columnCount;
    static int pileCount;
    static int roundCount;
    static int turnCount;
    static int[] counters;
    static short[] xOffsets;
    static short[] yOffsets;
    static int[] historyStack;
    static int[][] moveTable;
    static int[] validMoves;
    static boolean dealtFlag;
    static boolean loading;
    /**
     * Set only by the exit commands of the two menus; it ends the outer loop in run, which then
     * shuts down and quits.
     */
    private static boolean exitRequested;
    static boolean compactLayout;
    static boolean textOpen;
    static boolean autoMove;
    static boolean wasteTop;
    static boolean blinkOn;
    static boolean dirty;
    static boolean alarmActive;
    static boolean pulseOn;
    static boolean abortFlag;
    static boolean bounceOn;
    static boolean hasSavedBoard;
    static boolean hintShown;
    public static boolean alphaBlending;
    static int bottomMargin;
    static int bestScore;
    static int cursorIndex;
    static int hintTicks;
    static int marginX;
    static int[] scoreTable;
    static int pulse;
    /**
     * Index into gameTypes of the game last saved through saveState(3); runGame's continue command
     * reads it back.
     */
    private static int historyIndex;
    /**
     * Difficulty of the game last saved through saveState(3), taken from GameScreen.subIndex and
     * restored as difficulty on continue.
     */
    private static int fadeStep;
    /**
     * Item table for the pause menu; showPauseMenu edits rows 1, 13 and 17 before passing it to
     * GameScreen.setMenu.
     */
    private static byte[][] backupBoard;
    public static boolean finished;
    static byte[] stateBytes;
    static byte[] deckBytes;
    static int lastMoveFrom;
    static int lastMoveTo;
    static int dragStartX;
    static int flipCount;
    static int dropTargetX;
    static int scrollX;
    static boolean helpOpen;
    static TextFont[] textFonts;
    Graphics bufferGraphics;
    /**
     * Keeps run's inner frame loop going; menu commands that start or resume play set it, and
     * commands that leave play clear it.
     */
    private static boolean loopActive;
    static int tickCount;
    private static int screenHeight;
    static int anchorX;
    static int anchorY;
    static int elapsedBase;
    static int moveCount;
    static String moveText;
    static long elapsedMillis;
    static int lockCount;
    static int[] pieceStates;
    static int areaWidth;
    static int animTarget;
    static int pendingAction;
    static boolean keyReleaseFlag;
    static int targetValue;
    int[] colorTable;
    Image backgroundImage;
    static int[][] cellGrid;
    static int cardWidthPx;
    static int cardHeightPx;
    static int cursorX2;
    /**
     * Starts at -1. showSplash sets it to 0, grows it one step at a time and finally sets it to
     * the full screen width.
     */
    short barWidth = -1;
    static int[][] tableau;
    static int cardOffsetX;
    static int labelWidth;
    static int gridRows;
    static int columnCount4;
    static int originX;
    public static boolean autoPlayEnabled;
    static int canvasHeight;
    /**
     * Item table for the main menu; runGame edits rows 0 and 1 and sets option values in column 2
     * of several rows.
     */
    private static byte[][] ruleTable;
    static int splashIndex;
    static Image backImage;
    public static byte gameState;
    static int maxMoves;
    static int blinkTimer;
    static int undoLimit;
    static int hintFrame;
    static Image[] menuImages;
    static int[] slotScores;
    static int[] slotTimes;
    static long[] lastTick;
    static int[] cellStates;
    static int freeCellWidth;
    static int cursorX;
    static int visibleLines;
    /**
     * Cached wrapped lines of the orientation message, so the text is looked up and wrapped only
     * once.
     */
    String[] helpLines;
    static Image[] cardFaceImages;
    /**
     * Byte size of each game mode's saved game, indexed by gameMode; it is stored in the options
     * record and needed to load "NLS3_con" records.
     */
    private static int[] historyMoves;
    private static int optionsSize;
    private static int recordSize;
    /**
     * Minimum time per frame in milliseconds; run sleeps to make up any shortfall.
     */
    private static long frameDelay;
    public static boolean delayEnabled;
    public static int delayFrames;
    static int pendingTicks;
    static int dragCount;
    static short[] byteTable;
    static int[][] effects;
    boolean needsLayout;
    public static String[][] labelText;
    private static int fadeLevel2;
    private static int fadeDir;
    private static long elapsedMs;
    private static long lastFrameTime;
    private static long pauseMs;
    private static long clockStamp;
    private static long frameStartTime;
    private static long lastRepaintTime;
    private static long currentTimeMs;
    private static long lastInputTime;
    public static boolean hasMusic;
    private static int screenWidth;
    private static int centerX;
    static int linesPerPage;

    /**
     * Clears the board and timing state before a level starts, so later steps can tell by null
     * arrays and zero counts which board parts are in use.
     */
    private static void resetState(boolean skipBounce) {
        if (autoAdvance) {
            fadeLevel2 = 255;
        } else {
            fadeLevel2 = 0;
        }
        // The fade begins at 255 when autoAdvance is set and at 0 otherwise, and always runs
        // downward.
        fadeDir = -1;
        if (pulseOn) {
            abortFlag = true;
            hintTicks = 0;
            hintFrame = -1;
        }
        dirty = false;
        maxMoves = undoLimit;
        blinkOn = false;
        dragCount = 0;
        // skipBounce true leaves bounceOn off; for example, resetState(false) turns it on.
        bounceOn = !skipBounce;
        menuImages = null;
        tableau = null;
        gridRows = 0;
        columnCount4 = 0;
        cellStates = null;
        columnCount = 0;
        pieceStates = null;
        cursorCount = 0;
        cellGrid = null;
        counters = null;
        splashIndex = 0;
        flipCount = 0;
        cardHeightPx = 0;
        cardWidthPx = 0;
        dealtFlag = false;
        alarmActive = false;
        loading = true;
        anchorY = 0;
        anchorX = 0;
        clockStamp = 0;
        elapsedMillis = 0;
        // The clock and move text restart at 10000 and "000" for every new level.
        elapsedBase = 10000;
        moveCount = 0;
        moveText = "000";
        hasSavedBoard = false;
        GameScreen.screenMode = 0;
    }

    // Picks a new random start for the effect at the given index
    private static void respawnEffect(int index) {
        // Row layout used here: [1] gets the negated randomRange(1, 50); [2] is drawn from [4] to
        // [4]+[6]; [3] is drawn from [5] to [5]+[7]. Null rows and a null table are skipped.
        if (effects != null && effects[index] != null) {
            effects[index][1] = -GameScreen.randomRange(1, 50);
            effects[index][2] = GameScreen.randomRange(effects[index][4], effects[index][4] + effects[index][6]);
            effects[index][3] = GameScreen.randomRange(effects[index][5], effects[index][5] + effects[index][7]);
        }
    }

    /**
     * Renders one frame with gameState forced to 2, then restores the previous state, so callers
     * keep their menu or text state afterwards.
     */
    private static void suspendGame() {
        byte prev = gameState;
        gameState = 2;
        NET_Lizard.canvas.renderFrame();
        gameState = prev;
    }

    /**
     * Sets column, cursor and free-cell widths for the current gameMode; init also sizes
     * cellStates and historyCap to the new column count. Modes not listed leave everything
     * unchanged.
     */
    private static void configureScreen(boolean init) {
        switch (gameMode) {
            case 0:
                if (init) {
                    columnCount = 4;
                    cellStates = new int[columnCount];
                    historyCap = columnCount;
                }
                cursorX = originX;
                visibleLines = linesPerPage;
                freeCellWidth = cardOffsetX;
                break;

            case 1:
            case 4:
            case 8:
                if (init) {
                    if (difficulty == 0) {
                        columnCount = 1;
                    } else {
                        columnCount = 3;
                    }
                    cellStates = new int[columnCount];
                    historyCap = columnCount;
                }
                cursorX = (cursorX2 + cardOffsetX);
                visibleLines = linesPerPage;
                // The width left after the cursor column and labels is split in three; for
                // example, areaWidth 240, cursorX 30 and labelWidth 30 give 60.
                freeCellWidth = (areaWidth - (cursorX) - labelWidth) / 3;
                break;

            case 3:
            case 6:
            case 9:
                if (init) {
                    columnCount = 1;
                    cellStates = new int[columnCount];
                    historyCap = columnCount;
                }
                cursorX = (cursorX2 + cardOffsetX);
                visibleLines = linesPerPage;

                freeCellWidth = (areaWidth - (cursorX) - labelWidth) / 3;
                break;

            case 10:
                if (init) {
                    if (difficulty == 0) {
                        columnCount = 3;
                    } else {
                        columnCount = 2;
                    }
                    cellStates = new int[columnCount];
                    historyCap = columnCount;
                }
                cursorX = originX;
                visibleLines = linesPerPage;
                freeCellWidth = cardOffsetX;
                break;
        }
    }

    private static void processPending() {
        // Does nothing until pendingTicks reaches 2, then resets it and runs one menu or game
        // tick.
        if (pendingTicks < 2) {
            return;
        }
        pendingTicks = 0;
        boolean done = autoPlayEnabled;
        // Any exception from the tick is swallowed, so a failing tick never stops the caller.
        try {
            if (done) {
                menuTick();
            } else if (wasteTop) {
                gameTick();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    // Loads the options (0), the records (1) or the current game (3)
    private static void loadState(byte type) {
        switch (type) {
            case 0:
                optionsSize = getHeaderSize();
                // When no options record exists, defaults are set and saved right away, so the
                // next start finds a record; hasMusic starts as a copy of musicOn2.
                if (!GameScreen.loadRecord("NLS3_opt", optionsSize)) {
                    if (musicOn2) {
                        hasMusic = true;
                    } else {
                        hasMusic = false;
                    }
                    historyMoves = new int[slotCount];
                    wasteTop = false;
                    compactLayout = false;
                    delayFrames = Midlet.defaultDelay;
                    initSlots();
                    saveState((byte) 0);
                    return;
                }

                // Fields are read in the exact reverse of the order saveState(0) writes them;
                // adding a field means changing both methods and getHeaderSize.
                historyStack = GameScreen.readInts(slotCount);
                targetValue = GameScreen.readShort(1);
                lastMoveTo = GameScreen.readShort(1);
                dropTargetX = GameScreen.readShort(1);
                dragStartX = GameScreen.readShort(1);
                lastMoveFrom = GameScreen.readShort(1);
                fadeStep = GameScreen.readShort(1);
                historyIndex = GameScreen.readShort(1);
                historyMoves = GameScreen.readInts(slotCount);
                delayFrames = GameScreen.readShort(1);
                hasMusic = GameScreen.readBoolean();
                compactLayout = GameScreen.readBoolean();
                wasteTop = GameScreen.readBoolean();
                break;

            case 1: {
                // The records store holds recordSize bytes per slot; when it is missing, every
                // slot is zeroed and saved at once.
                if (!GameScreen.loadRecord("NLS3_rec", recordSize * slotCount)) {
                    for (int j = slotCount - 1; j >= 0; j--) {
                        lastTick[j] = 0L;
                        slotTimes[j] = 0;
                        slotScores[j] = 0;
                    }
                    saveState((byte) 1);
                    return;
                }
                // Slots are read from last to first and, within each slot, as score, tick, time,
                // mirroring the ascending time, tick, score writes.
                for (int j = slotCount - 1; j >= 0; j--) {
                    slotScores[j] = GameScreen.readShort(1);
                    lastTick[j] = GameScreen.readLong(1L);
                    slotTimes[j] = GameScreen.readShort(1);
                }
                break;
            }
            case 3: {
                // A missing saved game leaves the state that resetState set up untouched.
                if (!GameScreen.recordStoreExists("NLS3_con" + gameMode)) {
                    return;
                }
                // The load length comes from historyMoves[gameMode], so the options record must be
                // loaded first.
                GameScreen.loadRecord("NLS3_con" + gameMode, historyMoves[gameMode]);
                maxMoves = GameScreen.readShort(1);
                lockCount = GameScreen.readShort(1);
                elapsedMillis = GameScreen.readLong(1L);
                // Each optional section is preceded by a flag: counts come before data, and
                // cellGrid and tableau must already have enough rows allocated to be filled here.
                if (GameScreen.readBoolean()) {
                    counters = GameScreen.readInts(2);
                    for (int j = 1; j >= 0; j--) {
                        cellGrid[j] = GameScreen.readInts(52);
                    }
                }
                if (GameScreen.readBoolean()) {
                    cursorCount = GameScreen.readShort(1);
                    pieceStates = GameScreen.readInts(cursorCount);
                }
                if (GameScreen.readBoolean()) {
                    columnCount = GameScreen.readShort(1);
                    cellStates = GameScreen.readInts(columnCount);
                }
                if (GameScreen.readBoolean()) {
                    gridRows = GameScreen.readShort(1);
                    columnCount4 = GameScreen.readShort(1);
                    for (int j = columnCount4 - 1; j >= 0; j--) {
                        tableau[j] = GameScreen.readInts(gridRows);
                    }
                }
                break;
            }
            // Unknown types return without touching the buffer, as do the missing-record paths
            // above, where saveState clears it.
            default:
                return;
        }
        GameScreen.clearBuffer();
    }

    // Saves the options (0), the records (1) or the current game (3); values are written in reverse read order
    private static void saveState(byte type) {
        switch (type) {
            case 0: {
                optionsSize = getHeaderSize();
                GameScreen.allocBuffer(optionsSize);
                GameScreen.writeBytes(GameScreen.boolToBytes(wasteTop));
                GameScreen.writeBytes(GameScreen.boolToBytes(compactLayout));
                GameScreen.writeBytes(GameScreen.boolToBytes(hasMusic));
                GameScreen.writeBytes(GameScreen.shortToBytes(delayFrames));
                GameScreen.writeBytes(GameScreen.intsToBytes(historyMoves));
                GameScreen.writeBytes(GameScreen.shortToBytes(historyIndex));
                GameScreen.writeBytes(GameScreen.shortToBytes(fadeStep));
                GameScreen.writeBytes(GameScreen.shortToBytes(lastMoveFrom));
                GameScreen.writeBytes(GameScreen.shortToBytes(dragStartX));
                GameScreen.writeBytes(GameScreen.shortToBytes(dropTargetX));
                GameScreen.writeBytes(GameScreen.shortToBytes(lastMoveTo));
                GameScreen.writeBytes(GameScreen.shortToBytes(targetValue));
                GameScreen.writeBytes(GameScreen.intsToBytes(historyStack));
                GameScreen.saveRecord("NLS3_opt");
                GameScreen.clearBuffer();
            }
            break;

            case 1:
            {
                // Slots are written in ascending order, each as time (short), tick (long), score
                // (short), so reading backwards yields score, tick, time.
                GameScreen.allocBuffer(recordSize * slotCount);
                for (int j = 0; j < slotCount; j++) {
                    GameScreen.writeBytes(GameScreen.shortToBytes(slotTimes[j]));
                    GameScreen.writeBytes(GameScreen.longToBytes(lastTick[j]));
                    GameScreen.writeBytes(GameScreen.shortToBytes(slotScores[j]));
                }
                GameScreen.saveRecord("NLS3_rec");
                GameScreen.clearBuffer();
            }
            break;

            case 3: {
                // The current game's size is stored per mode and written out with the options
                // below, since loadState(3) needs it to read this record.
                historyMoves[gameMode] = computeSize();
                // Remembers the menu selection and difficulty of this game, so the main menu's
                // continue command can reopen the same mode.
                historyIndex = GameScreen.selectedIndex;
                fadeStep = GameScreen.subIndex;
                saveState((byte) 0);
                GameScreen.allocBuffer(historyMoves[gameMode]);
                // Each section writes its data, then its counts, then a presence flag, so a
                // reverse read sees the flag first and skips absent sections.
                if (tableau != null) {
                    for (int i = 0; i < columnCount4; i++) {
                        GameScreen.writeBytes(GameScreen.intsToBytes(tableau[i]));
                    }
                    GameScreen.writeBytes(GameScreen.shortToBytes(columnCount4));
                    GameScreen.writeBytes(GameScreen.shortToBytes(gridRows));
                }
                GameScreen.writeBytes(GameScreen.boolToBytes(tableau != null));
                if (cellStates != null) {
                    GameScreen.writeBytes(GameScreen.intsToBytes(cellStates));
                    GameScreen.writeBytes(GameScreen.shortToBytes(columnCount));
                }
                GameScreen.writeBytes(GameScreen.boolToBytes(cellStates != null));
                if (pieceStates != null) {
                    GameScreen.writeBytes(GameScreen.intsToBytes(pieceStates));
                    GameScreen.writeBytes(GameScreen.shortToBytes(cursorCount));
                }
                GameScreen.writeBytes(GameScreen.boolToBytes(pieceStates != null));
                // cellGrid is saved as two rows of ints followed by the two counters, matching
                // readInts(2) and readInts(52) on load.
                if (cellGrid != null) {
                    for (int i = 0; i < 2; i++) {
                        GameScreen.writeBytes(GameScreen.intsToBytes(cellGrid[i]));
                    }
                    GameScreen.writeBytes(GameScreen.intsToBytes(counters));
                }
                GameScreen.writeBytes(GameScreen.boolToBytes(cellGrid != null));
                GameScreen.writeBytes(GameScreen.longToBytes(elapsedMillis));
                GameScreen.writeBytes(GameScreen.shortToBytes(lockCount));
                GameScreen.writeBytes(GameScreen.shortToBytes(maxMoves));
                GameScreen.saveRecord("NLS3_con" + gameMode);
                GameScreen.clearBuffer();
            }
        }
    }

    /**
     * Detects a canvas whose width and height are swapped compared with the screen and, if so,
     * draws a centred message over a filled background. It returns true only when that message
     * took over the frame.
     */
    private final boolean drawOrientationWarning(Graphics g, int bgArgb, TextFont f) {
        try {
            int w = getWidth();
            int h = getHeight();

            // Rotated when each screen side is closer to the other canvas side; for example, a
            // 240x320 screen with a 320x240 canvas gives differences of 0 versus 80 on both tests.
            boolean rotated = Math.abs(getScreenWidth() - h) < Math.abs(getScreenWidth() - w)
                    && Math.abs(getScreenHeight() - w) < Math.abs(getScreenHeight() - h);
            if (!rotated) {
                return false;
            }

            int sw = getScreenWidth();
            int sh = getScreenHeight();

            // The localized text "rot_scr_err" is tried first, wrapped to three quarters of the
            // screen width (180 pixels on a 240-pixel screen); the English text is the fallback.
            if (helpLines == null || helpLines.length <= 0) {
                try {
                    String key = GameScreen.resourceLoader.getText("rot_scr_err");
                    helpLines = GameScreen.resourceLoader.wrapText(key, f, (sw * 3) >> 2, true);
                } catch (Exception ignored) {
                }
            }
            if (helpLines == null || helpLines.length <= 0) {
                try {
                    helpLines = GameScreen.resourceLoader.wrapText(
                            "This screen orientation is not supported.  Please adjust your screen position to continue.",
                            f, (sw * 3) >> 2, true);
                } catch (Exception ignored) {
                }
            }

            g.setClip(0, 0, sw, sh);
            g.setColor(bgArgb);
            g.fillRect(0, 0, sw, sh);

            if (helpLines != null) {
                // Lines are two font heights apart; the last line counts only its glyph height
                // minus spacing, so for height 12, spacing 2 and 3 lines, totalH = 72 - (24 - 10)
                // = 58.
                int lineStep = f.getHeight() << 1;
                int totalH = lineStep * helpLines.length - (lineStep - (f.getHeight() - f.spacing));
                int y = (sh - totalH) >> 1;
                for (int i = 0; i < helpLines.length; i++) {
                    int lw = f.stringWidth(helpLines[i]);
                    f.drawString(g, helpLines[i], (sw - lw) >> 1, y, Graphics.LEFT | Graphics.TOP);
                    y += lineStep;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Thread body: one-time setup in a fixed order (controller, screen manager, resources, fonts,
     * layout, images, sounds), then the menu and play loops until exit.
     */
    public final void run() {
        needsLayout = false;
        exitRequested = false;
        initRender();
        GameController.init(this, GameScreen.fonts[0]);
        helpOpen = GameController.configure(helpOpen);
        // The controller may ask to quit before anything else loads; the thread then ends without
        // running any menu.
        if (GameController.shouldExit()) {
            NET_Lizard.quit();
            return;
        }
        errorMessage = GameController.getMessage();
        GameController.finishInit();
        ScreenManager.init(this, GameScreen.fonts[0]);
        // Alpha fading stays on only if the platform supports alpha and the display reports more
        // than two alpha levels; any error turns it off.
        if (alphaBlending) {
            try {
                alphaBlending = supportsAlpha()
                        && Display.getDisplay(NET_Lizard.midlet).numAlphaLevels() > 2;
            } catch (Exception ignored) {
                alphaBlending = false;
            }
        }
        loadResources();
        measureFonts();
        // Menu rows are one and a half times bestScore after measureFonts; for example, 10 gives
        // 15.
        int lineHeight = bestScore + (bestScore >> 1);
        ScreenManager.layout.lineHeight = lineHeight;
        ScreenManager.layout.rowHeight = lineHeight;
        autoMove = false;
        prepareLayout();
        prepareImages();
        prepareSounds();
        // With pulseOn the compact layout is forced off and written to the options at once.
        if (pulseOn) {
            compactLayout = false;
            saveState((byte) 0);
        }
        effects = null;
        backImage = null;
        loadMenuImages();
        if (musicOn) {
            playMusic();
        }
        backImage = null;
        suspendAudio();
        autoPlayEnabled = true;
        // Each pass shows the main menu when autoPlayEnabled is set, or the pause menu when
        // finished is set, then runs frames while loopActive holds.
        while (!exitRequested) {
            if (autoPlayEnabled) {
                gameState = 1;
                clearKeys();
                playTrack(1);
                runGame();
            } else if (finished) {
                gameState = 1;
                showPauseMenu();
            }

            gameState = 2;
            // When the controller is paused, the loop only repaints and sleeps; otherwise it polls
            // input, updates and renders one frame.
            while (loopActive) {
                if (helpOpen && GameController.poll(autoPlayEnabled)) {
                    loopActive = false;
                    autoPlayEnabled = true;
                    break;
                } else {
                    if (GameController.isPaused()) {
                        repaint();
                        serviceRepaints();
                        try {
                            Thread.sleep(7);
                        } catch (Exception ignored) {
                        }
                    } else {
                        lastInputTime = System.currentTimeMillis();
                        pollInput();
                        if (keyReleaseFlag) {
                            pendingAction = 0;
                            keyReleaseFlag = false;
                        }
                        // A skipped frame goes straight back to the loop test with no update,
                        // render or sleep.
                        if (GameController.skipFrame()) {
                            continue;
                        }
                        updateGame();
                        lastRepaintTime = System.currentTimeMillis();
                        // lastFrameTime is the input-plus-update time, and pauseMs the render
                        // time, both measured from the start of the frame.
                        lastFrameTime = lastRepaintTime - lastInputTime;
                        renderFrame();
                        currentTimeMs = System.currentTimeMillis();
                        pauseMs = currentTimeMs - lastRepaintTime;
                        elapsedMs = currentTimeMs - lastInputTime;
                        try {
                            Thread.sleep(7);
                        } catch (Exception ignored) {
                        }
                        // Pads short frames up to frameDelay; for example, with frameDelay 50 and
                        // a 20 ms frame it sleeps a further 30 ms on top of the fixed 7 ms.
                        if (elapsedMs < frameDelay) {
                            try {
                                Thread.sleep(frameDelay - elapsedMs);
                            } catch (Exception ignored) {
                            }
                            elapsedMs = frameDelay;
                        }
                    }
                }
            }
        }
        shutdown();
        NET_Lizard.quit();
    }

    /**
     * Shows the pause menu for one command: it resumes, restarts or hands over to other actions,
     * or it sets the flags that return to the main menu or exit after saving the game and options.
     */
    private void showPauseMenu() {
        finished = true;
        resetMenu();
        if (!musicOn) {
            // With music off, item 1 is removed from row 13 of the pause menu.
            backupBoard[13] = removeByteAt(backupBoard[13], 1);
        }
        backupBoard[1][2] = (byte) (delayEnabled ? delayFrames / 10 : 0);
        backupBoard[17][2] = (byte) (compactLayout ? 0 : 1);
        int boxW = byteTable[98] + (pulse << 1);
        short boxShade = byteTable[102];
        if (pulseOn) {
            boxW <<= 1;
        }
        int boxWidth;
        // Box width is canvasHeight plus twice scrollX, clamped between centerX and screenWidth;
        // for example, 200 + 20 = 220 fits a 240-wide screen.
        if ((boxWidth = canvasHeight + (scrollX << 1)) > screenWidth) {
            boxWidth = screenWidth;
        } else if (boxWidth < centerX) {
            boxWidth = centerX;
        }
        // Half the screen tall, or three quarters with pulseOn, and shifted up by half of
        // animTarget minus bottomMargin.
        int boxHeight = screenHeight >> 1;
        if (pulseOn) {
            boxHeight += screenHeight >> 2;
        }
        int boxX = centerX - (boxWidth >> 1);
        int boxY = ((screenHeight - boxHeight) >> 1) - ((animTarget - bottomMargin) >> 1);
        GameScreen.setMenu(backupBoard, labelText[2],
                boxX, boxY, boxWidth, boxHeight, boxW, boxShade, true);
        int running = 1;
        int counter = 0;
        while (running != 0) {
            byte cmd = GameScreen.menuLoop();
            // running is cleared before the switch and never set again, so exactly one command is
            // handled per call.
            running = 0;
            switch (cmd) {
                // Commands 3, 4 and 5 use continue and so skip the loopActive = true at the end; 4
                // and 5 clear it to leave play.
                case 3:
                    suspendAudio();
                    finished = false;
                    loopActive = true;
                    loadLevel(false);
                    continue;
                case 4:
                    suspendAudio();
                    autoPlayEnabled = true;
                    loopActive = false;
                    saveState((byte) 3);
                    saveState((byte) 0);
                    clearKeys();
                    continue;
                case 5:
                    suspendAudio();
                    loopActive = false;
                    exitRequested = true;
                    saveState((byte) 3);
                    saveState((byte) 0);
                    clearKeys();
                    continue;
                case 11:
                    bounceOn = true;
                    restartLevel();
                    break;
                case 14:
                    showHints();
                    break;
                case 15:
                    alarmActive = true;
                    break;
                case 16:
                    advanceFrame();
                    break;
                default:
                    break;
            }
            // Every command that reaches this point keeps the frame loop running.
            loopActive = true;
            continue;
        }
        GameScreen.clearMenu();
        finished = false;
        pendingAction = 0;
    }

    /**
     * Fades through alpha levels, one rendered frame at least 50 ms long per step. A positive step
     * fades down from 255 and any other step starts at 0; nothing happens without alpha support.
     */
    private final void fadeScreen(int step) {
        if (!alphaBlending) {
            return;
        }
        if (step > 0) {
            fadeLevel = 255;
        } else {
            fadeLevel = 0;
        }
        // With step 51, fadeLevel goes 204, 153, 102, 51, 0, -51, rendering six frames before the
        // range test fails.
        while (fadeLevel >= 0 && fadeLevel <= 255) {
            frameStartTime = System.currentTimeMillis();
            fadeLevel -= step;
            renderFrame();
            long now = System.currentTimeMillis();
            if (now - frameStartTime < 50L) {
                try {
                    Thread.sleep(50L - (now - frameStartTime));
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Builds and runs the main menu. It removes items for features that are off, sets option
     * values, adds the help, message and continue entries as needed, then handles commands until
     * one starts a game or leaves the menu.
     */
    private static void runGame() {
        autoPlayEnabled = true;
        GameController.poll(autoPlayEnabled);
        pendingAction = 0;
        menuTick();
        cardFaceImages = null;
        playTrack(1);
        initMenu();
        loadMenuImages();
        buildMenu();
        // Items 8, 9 and 33 are taken out of row 1 when their features are off; without showHud,
        // wasteTop is also forced false.
        if (!musicOn) {
            ruleTable[1] = removeByteAt(ruleTable[1], 8);
        }
        if (!musicOn2) {
            ruleTable[1] = removeByteAt(ruleTable[1], 9);
        }
        if (!showHud) {
            wasteTop = false;
            ruleTable[1] = removeByteAt(ruleTable[1], 33);
        }
        ruleTable[8][2] = (byte) (delayEnabled ? delayFrames / 10 : 0);
        ruleTable[9][2] = (byte) (hasMusic ? 0 : 1);
        ruleTable[32][2] = (byte) (compactLayout ? 0 : 1);
        ruleTable[33][2] = (byte) (wasteTop ? 1 : 0);
        if (helpOpen) {
            int[] ids = {16};
            ruleTable[0] = insertRuleByte(ruleTable[0], 27, ids);
        } else {
            ruleTable[0] = removeByteAt(ruleTable[0], 27);
        }
        if (errorMessage != null) {
            int[] ids = {16, 27};
            ruleTable[0] = insertRuleByte(ruleTable[0], 28, ids);
        }
        // When help is closed and saved games exist, a continue entry (11) is added and the saved
        // game is marked.
        validMoves = collectNlsIds();
        if (!helpOpen && validMoves != null) {
            int[] ids = {-1};
            ruleTable[0] = insertRuleByte(ruleTable[0], 11, ids);
            markSavedGame();
        }
        int[] ids = {11, 16, 27, 28, 6};
        ruleTable[0] = insertRuleByte(ruleTable[0], 29, ids);
        int boxW = byteTable[98] + (pulse << 1);
        short boxShade = byteTable[102];
        if (pulseOn) {
            boxW <<= 1;
        }
        int boxWidth;
        if ((boxWidth = canvasHeight + (scrollX << 1)) > screenWidth) {
            boxWidth = screenWidth;
        } else if (boxWidth < centerX) {
            boxWidth = centerX;
        }
        // Menu height is what remains of the screen after the margins, the menu header, animTarget
        // and twice byteTable[97] plus byteTable[91].
        int boxHeight = screenHeight - bottomMargin - GameScreen.menuHeight()
                - bottomMargin - animTarget - ((byteTable[97] + byteTable[91]) << 1);
        int boxX = centerX - (boxWidth >> 1);
        int boxY = ((screenHeight - boxHeight) >> 1)
                + ((GameScreen.menuHeight() + bottomMargin - animTarget) >> 1);
        GameScreen.setMenu(ruleTable, labelText[1],
                boxX, boxY, boxWidth, boxHeight, boxW, boxShade, false);
        while (true) {
            if (!autoPlayEnabled) {
                GameScreen.clearMenu();
                return;
            }
            byte cmd;
            // Commands past the menu table pick a game type directly
            if ((cmd = GameScreen.menuLoop()) >= ruleTable.length) {
                suspendAudio();
                // For example, with a 34-entry table, command 36 selects gameTypes[2] and loads it
                // with loadLevel(true).
                gameMode = gameTypes[cmd - ruleTable.length];
                loadLevel(true);
                autoPlayEnabled = false;
                loopActive = true;
                continue;
            }
            switch (cmd) {
                case 10:
                    // A new game uses the current menu row and sub-choice as mode and difficulty,
                    // then leaves the menu for play.
                    gameMode = gameTypes[GameScreen.selectedIndex];
                    difficulty = GameScreen.subIndex;
                    loadLevel(false);
                    autoPlayEnabled = false;
                    loopActive = true;
                    break;
                // Continue reopens the mode and difficulty stored by the last saveState(3).
                case 11:
                    suspendAudio();
                    gameMode = gameTypes[historyIndex];
                    difficulty = fadeStep;
                    loadLevel(true);
                    autoPlayEnabled = false;
                    loopActive = true;
                    break;
                case 12:
                    gameState = 9;
                    GameScreen.openText(GameScreen.bytesToString(textCodes),
                            0, 0, screenWidth, screenHeight, true, false, true, 256, true);
                    GameScreen.runTextLoop();
                    GameScreen.clearText();
                    gameState = 1;
                    break;
                case 13:
                    gameState = 9;
                    GameScreen.openText(GameScreen.bytesToString(cardCols),
                            0, 0, screenWidth, screenHeight, true, false, true, 256, true);
                    GameScreen.runTextLoop();
                    // The text page's second flag is copied into debugOverlay when the page
                    // closes.
                    debugOverlay = GameScreen.flags[1];
                    GameScreen.clearText();
                    gameState = 1;
                    break;
                case 14:
                    loopActive = false;
                    autoPlayEnabled = false;
                    exitRequested = true;
                    // Exit saves only the options; any current game was already saved when leaving
                    // the pause menu.
                    saveState((byte) 0);
                    break;
                case 15:
                    showMenu();
                    break;
                case 26:
                    textOpen = true;
                    gameState = 9;
                    GameScreen.openText(new StringBuffer().append(GameScreen.bytesToString(clubsIcon)).append(gameTypes[GameScreen.selectedIndex]).append(GameScreen.bytesToString(costTable)).toString(),
                            0, 0, screenWidth, screenHeight, true, false, true, 256, true);
                    GameScreen.runTextLoop();
                    GameScreen.clearText();
                    gameState = 1;
                    textOpen = false;
                    break;
                case 27:
                    restartGame();
                    break;
                case 28:
                    openUrl();
                    break;
                case 31:
                    returnToMenu();
                    break;
                // Any other command ends both the menu and the frame loop, which makes run show
                // the pause menu if finished is set.
                default:
                    loopActive = false;
                    autoPlayEnabled = false;
                    break;
            }
        }
    }

    /**
     * Spends one of maxMoves to move the blinking cursor to the next active item; when no moves or
     * items remain, it sets the blink state to 3, resets focus and marks the state dirty.
     */
    private static void advanceFrame() {
        if (maxMoves > 0 && activeCount > 0) {
            maxMoves--;
            blinkOn = true;
            blinkTimer = 0;
            // wraps around at the end
            cursorIndex++;
            // For example, with activeCount 4, cursorIndex 3 becomes 4 and then wraps to 0.
            cursorIndex = cursorIndex >= activeCount ? 0 : cursorIndex;
        } else {
            setBlink(3);
            resetFocus();
            dirty = true;
        }
    }

    /**
     * Draws the loading bar as it grows one step per frame to a quarter of the screen width over
     * about four seconds, and frees the background image afterwards.
     */
    private void showSplash() {
        barWidth = 0;
        try {
            backgroundImage = GameScreen.loadImage(GameScreen.bytesToString(colorTable));
        } catch (Exception ignored) {
        }
        long start;
        long last = start = System.currentTimeMillis();
        // Time per step in milliseconds; for example, a 240-wide screen gives 60 steps of 4000 /
        // 60 = 66 ms each.
        int delay = 4000 / ((screenWidth >> 2) - barWidth);
        while (barWidth < screenWidth >> 2) {
            handleStage(barWidth);
            renderFrame();
            try {
                Thread.sleep(7);
            } catch (Exception ignored) {
            }
            ++barWidth;
            long now;
            // Sleeps only the part of the step time not already used since the last step.
            if ((now = System.currentTimeMillis()) - last < delay) {
                try {
                    Thread.sleep(delay - (now - last));
                } catch (Exception ignored) {
                }
            }
            last = now;
        }
        // The full width is set once the bar finishes, so later code can tell the splash is over.
        barWidth = (short) screenWidth;
        backgroundImage = null;
    }

}
