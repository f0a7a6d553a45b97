/*
 * Handles key input for the game canvas and loads the game's resources into shared static state.
 * Frame tables are read as 7-byte records into parallel arrays, and images for backgrounds, sets,
 * types, effects, overlays and the interface are loaded by decoded file names. Key presses go
 * first to GameController, then to ScreenManager; any key they don't consume is stored in
 * pendingAction. startGame runs the whole level load in a fixed order while advancing a progress
 * box, switching gameState from 5 to 2 when done. The frame tables, the font in buttons and
 * labelText must be loaded before configureLayout, measureTypeFrames and startGame, because these
 * index them directly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Main game canvas: key input and loading of images, frame tables and texts
public final class GameState extends ShapeDraw implements Runnable {
    static final int typeCount;
    /**
     * Index into buttons of the font used to measure text in configureLayout and loadTexts.
     */
    static byte fontIndex;
    /**
     * Chooses the branch taken in moveCursorUp and the row sizing in initRowSizes, and indexes
     * modeParams in startGame.
     */
    static int gameMode;
    static int difficulty;
    static final int[] typeIds;
    /**
     * Screens no taller than this get zero top and bottom margins; configureLayout raises it to
     * 260 or 176 on small screens in size classes 0 and 1.
     */
    static int heightThreshold;
    public static boolean effectsEnabled = true;
    public static boolean autoAdvance;
    public static boolean levelCleared;
    public static boolean musicOn = true;
    public static boolean active = true;
    static final int[] backgroundPrefix;
    static final int[] miscName;
    static final int[] altImageSuffix;
    static final int[] setImagePrefix;
    static final int[] imageSuffix;
    static final int[] auxName;
    static final int[] typeImagePrefix;
    static final int[] extraName;
    static final int[] spareName;
    static final int[] bgFrameData;
    static final int[] setFrameData;
    static final int[] effectFrameData;
    static final int[] uiFrameData;
    static final int[] textData;
    static int tertiaryCount;
    static int secondaryCount;
    static int inputMode;
    /**
     * This and the six arrays below hold one entry per 7-byte background frame record, filled by
     * loadBackgroundFrames.
     */
    static short[] bgFrameHeight;
    static short[] bgFrameWidth;
    static short[] bgFrameX;
    static short[] bgFrameY;
    /**
     * Has 20 slots; loadBackground keeps slot 0 and at most one other loaded.
     */
    static Image[] backgroundImages;
    static byte[] bgFrameImage;
    static short[] bgFrameOffsetX;
    static short[] bgFrameOffsetY;
    static int[][] layoutTable;
    static int[] valueTable;
    static int[] setImageIds;
    static int[] modeParams;
    /**
     * Each row lists interface image indexes in ascending order, the form loadUiImageGroup depends
     * on.
     */
    static int[][] uiImageGroups;
    static int[] backgroundIds;
    static int[] limitTable;
    static int[] flagTable;
    static boolean ready;
    static boolean busy;
    static boolean dirty;
    static boolean locked;
    static boolean holding;
    static boolean enlargedRows;
    static boolean backgroundLoaded;
    public static boolean effectsAllowed;
    static int initialScroll;
    static int rowOffset;
    static int columnOffset;
    static int stepX;
    static int stepY;
    static int rowBase;
    static int[] tempBuffer;
    static int frameCounter;
    static int setIndex;
    static int backgroundSlot;
    static int timer;
    static TextFont[] buttons;
    private static int screenHeight;
    static int selectedIndex;
    static long elapsedTime;
    static int cursor;
    static int cursorDepth;
    static short[] setFrameHeight;
    static short[] setFrameWidth;
    static short[] setFrameX;
    static short[] setFrameY;
    static byte[] setFrameImage;
    static short[] setFrameOffsetX;
    static short[] setFrameOffsetY;
    /**
     * Holds the last translated key that was not consumed elsewhere; 0 means no key.
     */
    static int pendingAction;
    /**
     * When set, releasing the key clears pendingAction instead of raising keyReleaseFlag.
     */
    static boolean keyHeld;
    static boolean keyReleaseFlag;
    /**
     * Holds up to 5 sets of 4 images, indexed by set and then image number.
     */
    static Image[][] setImages;
    static int lastGameMode;
    static int[][] grid;
    static int cursorStep;
    static int[] rowSizes;
    static int rowSize;
    static int rowExtra;
    static int pileCapacity;
    static int pileCount;
    static int maxLabelWidth;
    static Image overlayImage;
    /**
     * Set by configureLayout from the width of interface frame 1: 0, 1 or 3 for the three known
     * widths, 2 for any other.
     */
    static byte sizeClass;
    /**
     * 5 while startGame is loading and 2 afterwards; in keyPressed, 9 enables the key sequence and
     * 10 turns any key into a switch to 1.
     */
    public static byte gameState;
    static int maxTypeFrameHeight;
    static int maxTypeFrameWidth;
    static int maxTypeIconHeight;
    static int maxTypeIconWidth;
    static Image[] typeImages;
    static int typeImageHeight;
    static int typeImageWidth;
    /**
     * The upper four bits of entry 0 give the offset past pileCount + secondaryCount that
     * moveCursorUp jumps to in several modes.
     */
    static int[] packedInfo;
    static short[] effectFrameHeight;
    static short[] effectFrameWidth;
    static short[] effectFrameX;
    static short[] effectFrameY;
    static Image[] effectImages;
    static byte[] effectFrameImage;
    static short[] effectFrameOffsetX;
    static short[] effectFrameOffsetY;
    static short[] uiFrameHeight;
    static short[] uiFrameWidth;
    static short[] uiFrameX;
    static short[] uiFrameY;
    static Image[] uiImages;
    static byte[] uiFrameImage;
    static short[] uiFrameOffsetX;
    static short[] uiFrameOffsetY;
    /**
     * Row 0 entry 6 captions the loading box; rows 1 and 2 are measured in loadTexts.
     */
    public static String[][] labelText;
    static Image cachedImage;
    private static int screenWidth;
    static int barHeight;
    static int scrollPos;
    static int scrollTarget;
    static int footerHeight;

    // Moves the cursor one row up, wrapping into the lower areas depending on the mode
    private static void moveCursorUp() {
        // Runs for every mode, including the default one, which leaves the cursor where it is.
        prepareMove(2);
        // The cursor is a flat index: values from pileCount upward address later positions as
        // pileCount + offset, so most branches move between areas by adding or subtracting
        // pileCount, while cursorDepth moves within one column.
        switch (gameMode) {
            case 0:
                if (holding) {
                    if (inUpperArea()) {
                        if (inputMode == 1) {
                            // Jumps one area down, then clamps into the tertiary range. Example:
                            // pileCount 7, secondaryCount 4, cursor 5 gives 12, which is at least
                            // 11, so it becomes 11 plus the nibble of packedInfo[0]; with 0x30
                            // that is 14.
                            cursor += pileCount;
                            cursorDepth = 0;
                            if (cursor >= pileCount + secondaryCount) {
                                cursor = pileCount + secondaryCount + ((packedInfo[0] & 0xf0) >> 4);
                            }
                        }
                        break;
                    }
                    cursor -= pileCount;
                    scrollTo(cursor);
                    return;
                }
                if (inUpperArea()) {
                    // When no further upward step fits in the column, the cursor wraps to the same
                    // column one area down, clamped to the last secondary index. Example:
                    // pileCount 7, secondaryCount 4, cursor 5 gives 12, clamped to 10.
                    if (!canMove(-1, cursor, cursorDepth)) {
                        cursor += pileCount;
                        if (cursor >= pileCount + secondaryCount) {
                            cursor = pileCount + secondaryCount - 1;
                        }
                        cursorDepth = 0;
                        break;
                    }
                    // The column can still go up, so only the depth changes and the cursor index
                    // stays the same.
                    cursorDepth--;
                } else {
                    // Outside the upper area, going up returns to the index one area earlier and
                    // scrolls there.
                    cursor -= pileCount;
                    scrollTo(cursor);
                }
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
                if (holding) {
                    if (inUpperArea()) {
                        if (inputMode == 1) {
                            cursor = pileCount + secondaryCount + ((packedInfo[0] & 0xf0) >> 4);
                        }
                        break;
                    }
                    // From the upper-left position the cursor lands on 1 instead of subtracting
                    // pileCount.
                    if (atUpperLeft()) {
                        cursor = 1;
                    } else {
                        cursor -= pileCount;
                    }
                    scrollTo(cursor);
                    return;
                }
                if (inUpperArea()) {
                    if (!canMove(-1, cursor, cursorDepth)) {
                        // Cursor 0 wraps to the index just past the tertiary range; any other
                        // column goes to pileCount plus the last index reported by
                        // lastNonZeroIndex, or also past the tertiary range when that is -1.
                        if (cursor == 0) {
                            cursor = pileCount + secondaryCount + tertiaryCount;
                        } else {
                            int last = lastNonZeroIndex();
                            cursor = last == -1 ? pileCount + secondaryCount + tertiaryCount : pileCount + last;
                        }
                        cursorDepth = 0;
                        break;
                    }
                    cursorDepth--;
                } else {
                    if (atRowStart()) {
                        cursor = 0;
                    } else {
                        // Subtracts one less than pileCount. Example: pileCount 7, cursor 10 gives
                        // 4.
                        cursor -= pileCount - 1;
                    }
                    scrollTo(cursor);
                }
                return;
            case 5:
                if (holding) {
                    if (inUpperArea()) {
                        cursor += pileCount;
                        break;
                    }
                    cursor -= pileCount;
                    scrollTo(cursor);
                    return;
                }
                if (inUpperArea()) {
                    if (!canMove(-1, cursor, cursorDepth)) {
                        cursor = pileCount + secondaryCount + tertiaryCount;
                        cursorDepth = 0;
                        break;
                    }
                    cursorDepth--;
                } else {
                    if (atRowStart()) {
                        cursor = 0;
                    } else if (hasRowAbove()) {
                        cursor -= pileCount;
                    }
                    scrollTo(cursor);
                }
                return;
            case 6:
                if (holding) {
                    if (inUpperArea()) {
                        // In this mode the upper area is walked in steps of cursorStep; leaving it
                        // sends the cursor to the nibble-selected tertiary index.
                        cursor -= cursorStep;
                        if (!inUpperArea()) {
                            cursor = pileCount + secondaryCount + ((packedInfo[0] & 0xf0) >> 4);
                        }
                        break;
                    }
                    if (atUpperLeft()) {
                        cursor = 1;
                    } else {
                        cursor -= pileCount;
                    }
                    scrollTo(cursor);
                    return;
                }
                if (inUpperArea()) {
                    cursor -= cursorStep;
                    if (!inUpperArea()) {
                        // When not holding, stepping out of the upper area lands on pileCount, the
                        // first index after it.
                        cursor = pileCount;
                    }
                    return;
                }
                // From outside the upper area the target depends only on pileCount and cursorStep,
                // not on the current cursor; the break ends the method just as a return would.
                cursor = pileCount - cursorStep;
                scrollTo(cursor);
                break;
            case 7:
            case 11:
                if (holding) {
                    if (inUpperArea()) {
                        if (inputMode == 1) {
                            cursor = pileCount + secondaryCount + ((packedInfo[0] & 0xf0) >> 4);
                        }
                        break;
                    }
                    cursor -= pileCount;
                    scrollTo(cursor);
                    return;
                }
                // Modes 7 and 11 never wrap across areas when not holding: the depth changes only
                // if canMove allows it.
                if (inUpperArea() && canMove(-1, cursor, cursorDepth)) {
                    cursorDepth--;
                }
                return;
            case 10:
                if (holding) {
                    if (inUpperArea()) {
                        cursor += pileCount;
                        // Clamps to the last tertiary index, pileCount + secondaryCount +
                        // tertiaryCount - 1.
                        if (cursor >= pileCount + secondaryCount + tertiaryCount) {
                            cursor = pileCount + secondaryCount + tertiaryCount - 1;
                        }
                        break;
                    }
                    cursor -= pileCount;
                    // Moving up from a low index would go negative, so it stops at 0.
                    if (cursor < 0) {
                        cursor = 0;
                    }
                    scrollTo(cursor);
                    return;
                }
                if (inUpperArea()) {
                    if (!canMove(-1, cursor, cursorDepth)) {
                        cursor += pileCount;
                        if (cursor >= pileCount + secondaryCount) {
                            cursor = pileCount + secondaryCount - 1;
                        }
                        cursorDepth = 0;
                        break;
                    }
                    cursorDepth--;
                } else {
                    cursor -= pileCount;
                    scrollTo(cursor);
                }
                return;
            default:
                break;
        }
    }

    protected final void keyPressed(int key) {
        try {
            // If translation throws, the raw key code is used unchanged.
            key = ShapeDraw.translateKey(key);
        } catch (Exception ex) {
        }

        resetIdleTimer();

        // Either handler can consume the key; then pendingAction and keyHeld keep their previous
        // values.
        if (GameController.onKeyPressed(key))
            return;
        if (ScreenManager.onKeyPressed(key))
            return;

        switch (gameState) {
            case 9: {
                // hidden key sequence: '#', then 2/7/8/9, then 5 within a second per key
                long currentTime = System.currentTimeMillis();
                // More than 1000 ms since the last step restarts the sequence, so every key must
                // follow the previous one within a second.
                if (currentTime - GameScreen.lastKeyTime > 1000L)
                    GameScreen.cheatStep = 0;

                if (GameScreen.cheatStep == 0 && key == Canvas.KEY_POUND) {
                    GameScreen.lastKeyTime = currentTime;
                    GameScreen.cheatStep = 1;
                    pendingAction = 0;
                    break;
                }

                if (GameScreen.cheatStep == 1) {
                    GameScreen.lastKeyTime = currentTime;

                    // Each accepted digit maps to a step from 10 to 13, which is later used as an
                    // index 0 to 3 into cheatFlags. Example: '9' gives step 13, and the final '5'
                    // sets cheatFlags[3].
                    switch (key) {
                        case Canvas.KEY_NUM2:
                            GameScreen.cheatStep = 10;
                            pendingAction = 0;
                            break;

                        case Canvas.KEY_NUM7:
                            GameScreen.cheatStep = 11;
                            pendingAction = 0;
                            break;

                        case Canvas.KEY_NUM8:
                            GameScreen.cheatStep = 12;
                            pendingAction = 0;
                            break;

                        case Canvas.KEY_NUM9:
                            GameScreen.cheatStep = 13;
                            pendingAction = 0;
                            break;

                        // Any other key after '#' abandons the sequence.
                        default:
                            GameScreen.cheatStep = 0;
                            break;
                    }
                    break;
                }

                // The final key only counts after a digit step; a '5' at any other point leaves
                // the flags unchanged.
                if (GameScreen.cheatStep >= 10 && key == Canvas.KEY_NUM5) {
                    GameScreen.cheatFlags[GameScreen.cheatStep - 10] = true;
                    GameScreen.cheatStep = 0;
                }
                break;
            }
            case 10:
                // In state 10 any key switches to state 1 and is not recorded as a pending action.
                gameState = 1;
                return;
            default:
                break;
        }

        // Every key not consumed above is recorded here, including keys that advanced the
        // sequence; clearing keyHeld makes the matching release go through keyReleaseFlag.
        pendingAction = key;
        keyHeld = false;
    }

    protected final void keyReleased(int key) {
        try {
            // The translated value is discarded; the release handling below does not depend on
            // which key was released.
            ShapeDraw.translateKey(key);
        } catch (Exception ex) {
        }

        if (GameController.onKeyReleased())
            return;
        if (ScreenManager.onKeyReleased())
            return;

        // A held key cancels its pending action on release instead of raising keyReleaseFlag.
        if (keyHeld) {
            pendingAction = 0;
            return;
        }

        keyReleaseFlag = true;
    }

    static final int getTypeCount() {
        return typeCount;
    }

    private static void loadBackground(int index) {
        // The slot array is created on first use; slots keep their images until cleared here or
        // dropped by startGame.
        if (backgroundImages == null) {
            backgroundImages = new Image[20];
        }
        // A slot that is already loaded returns at once, without clearing the others or changing
        // backgroundLoaded.
        if (backgroundImages[index] != null) {
            return;
        }
        // only one background besides slot 0 is kept in memory
        for (int i = 1; i < 20; i++) {
            backgroundImages[i] = null;
        }
        try {
            // The file name is the decoded prefix, the decimal index and the decoded suffix; a
            // failed load leaves the slot null.
            backgroundImages[index] = GameScreen.loadImage(GameScreen.decode(backgroundPrefix) + index
                    + GameScreen.decode(imageSuffix));
        } catch (Exception ex) {
        }
        // Reflects only the latest load. In startGame the second call decides it, unless that call
        // finds its slot already filled.
        backgroundLoaded = backgroundImages[index] != null;
    }

    // Each frame record is 7 bytes: x, y, width, height, offset x, offset y, image index
    private static void loadBackgroundFrames() {
        int pos = 0;
        byte[] data = GameScreen.resources.loadBytes(GameScreen.decode(bgFrameData), -1);
        // Bytes past the last whole record are ignored. Example: 703 bytes give 100 records and 3
        // spare bytes.
        int count = data.length / 7;
        bgFrameX = new short[count];
        bgFrameY = new short[count];
        bgFrameWidth = new short[count];
        bgFrameHeight = new short[count];
        bgFrameOffsetX = new short[count];
        bgFrameOffsetY = new short[count];
        bgFrameImage = new byte[count];
        for (int i = 0; i < count; i++) {
            // The first four fields are masked to unsigned 0 to 255; the offsets and the image
            // index keep their sign, from -128 to 127.
            bgFrameX[i] = (short) (data[pos++] & 0xff);
            bgFrameY[i] = (short) (data[pos++] & 0xff);
            bgFrameWidth[i] = (short) (data[pos++] & 0xff);
            bgFrameHeight[i] = (short) (data[pos++] & 0xff);
            bgFrameOffsetX[i] = (short) data[pos++];
            bgFrameOffsetY[i] = (short) data[pos++];
            bgFrameImage[i] = data[pos++];
        }
    }

    /**
     * Every row gets the same size: rowBase + rowExtra in mode 6 and rowSize in all other modes.
     */
    private static void initRowSizes(int count) {
        rowSizes = new int[count];
        for (int i = 0; i < count; i++) {
            if (gameMode == 6) {
                rowSizes[i] = rowBase + rowExtra;
            } else {
                rowSizes[i] = rowSize;
            }
        }
    }

    private static void startGame(boolean restore) {
        // Records the mode before prepareGame runs.
        lastGameMode = gameMode;
        prepareGame(restore);
        // The progress box takes its width from interface frame 97 and its height from effect
        // frame 10. It is centred horizontally and its top sits at three quarters of the screen
        // height. Example: screen 240 by 320 with box width 100 gives x 70 and y 240.
        short boxWidth = uiFrameWidth[97];
        short boxHeight = effectFrameHeight[10];
        int boxX = (screenWidth - boxWidth) >> 1;
        int boxY = screenHeight - (screenHeight >> 2);
        // State 5 marks loading until the state is set to 2 at the end.
        gameState = 5;
        loadUiImageGroup(5);
        clearCaches();
        loadAltOverlay();
        // load the level step by step, advancing the progress box in between
        GameScreen.drawProgressBox(21, boxX, boxY, boxWidth, boxHeight, labelText[0][6]);
        GameScreen.advanceProgress(1);
        GameScreen.advanceProgress(1);
        // Drops the current interface, background, cached and set images, so the level's images
        // are loaded into freed slots.
        uiImages = null;
        backgroundImages = null;
        cachedImage = null;
        setImages = null;
        loadUiImage(8);
        setupMode(modeParams[gameMode]);
        GameScreen.advanceProgress(1);
        loadSetImages(setIndex, false);
        GameScreen.advanceProgress(1);
        loadUiImageGroup(2);
        scrollPos = initialScroll;
        scrollTarget = scrollPos;
        // Footer and bar heights come from interface frames 154 and 59 and must be set before the
        // layout calls below.
        footerHeight = uiFrameHeight[154];
        barHeight = uiFrameHeight[59];
        GameScreen.advanceProgress(1);
        // Slot 0 is loaded first; the mode's background then clears every other slot, so only
        // these two stay in memory.
        loadBackground(0);
        loadBackground(backgroundIds[backgroundSlot]);
        GameScreen.advanceProgress(1);
        initTable();
        GameScreen.advanceProgress(1);
        initSlots();
        initPiles();
        // Allocated after initSlots and initPiles, using pileCount and pileCapacity as they are at
        // this point.
        grid = new int[pileCount][pileCapacity];
        GameScreen.advanceProgress(1);
        initDeck();
        GameScreen.advanceProgress(1);
        resetState(true);
        GameScreen.advanceProgress(1);
        dealCards(true);
        GameScreen.advanceProgress(1);
        layoutCards(true);
        GameScreen.advanceProgress(1);
        initCounters();
        GameScreen.advanceProgress(1);
        initStatus();
        GameScreen.advanceProgress(1);
        GameScreen.advanceProgress(1);
        // The temporary buffer is dropped once dealing and layout are done.
        tempBuffer = null;
        GameScreen.advanceProgress(1);
        if (restore) {
            // Restored games enter phase 3, then every pile is restored and refreshed in order
            // before the layout is updated.
            setPhase((byte) 3);
            for (int i = 0; i < pileCount; i++) {
                restorePile(i);
                refreshPile(i);
            }
        }
        updateLayout();
        GameScreen.advanceProgress(1);
        // A restored game keeps its saved cursor; a new one starts at 0.
        setCursor(restore ? cursor : 0);
        GameScreen.advanceProgress(1);
        restoreElapsed(elapsedTime);
        GameScreen.advanceProgress(1);
        startClock();
        GameScreen.advanceProgress(1);
        GameScreen.advanceProgress(1);
        GameScreen.finishLoading();
        refreshScreen();
        // The playing state is entered only after loading has finished, and a repaint is scheduled
        // 300 ms later.
        gameState = 2;
        long currentTime = System.currentTimeMillis();
        scheduleRepaint(currentTime + 300L, currentTime);
    }

    private static void loadSetFrames() {
        int pos = 0;
        byte[] data = GameScreen.resources.loadBytes(GameScreen.decode(setFrameData), -1);
        int count = data.length / 7;
        setFrameX = new short[count];
        setFrameY = new short[count];
        setFrameWidth = new short[count];
        setFrameHeight = new short[count];
        setFrameOffsetX = new short[count];
        setFrameOffsetY = new short[count];
        setFrameImage = new byte[count];
        for (int i = 0; i < count; i++) {
            setFrameX[i] = (short) (data[pos++] & 0xff);
            setFrameY[i] = (short) (data[pos++] & 0xff);
            setFrameWidth[i] = (short) (data[pos++] & 0xff);
            setFrameHeight[i] = (short) (data[pos++] & 0xff);
            setFrameOffsetX[i] = (short) data[pos++];
            setFrameOffsetY[i] = (short) data[pos++];
            setFrameImage[i] = data[pos++];
        }
    }

    private static void loadSetImages(int set, boolean firstOnly) {
        if (setImages == null) {
            // Allows 5 sets of 4 images each, created on first use.
            setImages = new Image[5][];
        }
        if (setImages[set] == null) {
            setImages[set] = new Image[4];
        }
        for (int i = 0; i < 4; i++) {
            // With firstOnly only image 0 of the set is reloaded; images 1 to 3 keep what they
            // held.
            if (firstOnly && i >= 1) {
                return;
            }
            try {
                // Clearing the slot first lets the old image be freed before the new one loads,
                // and a failed load leaves it null. The name joins the prefix, the set's id and
                // the image number. Example: id 3, image 2 gives the prefix, then "32", then the
                // suffix.
                setImages[set][i] = null;
                setImages[set][i] = GameScreen.loadImage(GameScreen.decode(setImagePrefix) + setImageIds[set] + ""
                        + i + GameScreen.decode(imageSuffix));
            } catch (Exception ex) {
            }
        }
    }

    // Picks row sizes and margins from the size of the interface graphics and the screen height
    private static void configureLayout() {
        // Uses the width of interface frame 1 to pick the size class, so loadUiFrames must have
        // run first.
        if (uiFrameWidth[1] == 37) {
            sizeClass = 3;
        } else if (uiFrameWidth[1] == 25) {
            sizeClass = 0;
        } else if (uiFrameWidth[1] == 19) {
            sizeClass = 1;
        } else {
            sizeClass = 2;
        }
        int fontHeight = buttons[fontIndex].getHeight();
        int lines = 2;
        switch (sizeClass) {
            case 0:
                rowSize = 15;
                GameScreen.rowHeight = 15;
                // The threshold is raised only when the screen is no taller than 260, which forces
                // the zero-margin branch below.
                if (screenHeight <= 260) {
                    heightThreshold = 260;
                }
                if (screenHeight > 300) {
                    lines = 3;
                }
                if (screenHeight <= heightThreshold) {
                    GameScreen.topMargin = 0;
                    GameScreen.bottomMargin = 0;
                    GameScreen.pageStep = 4;
                    break;
                }
                // Margins fit a number of text lines plus half a line. Example: font height 12,
                // spacing 2, 2 lines gives 14 * 2 + 6 = 34.
                GameScreen.topMargin = (fontHeight + buttons[fontIndex].lineSpacing) * lines + (fontHeight >> 1);
                GameScreen.bottomMargin = (fontHeight + buttons[fontIndex].lineSpacing) * lines + (fontHeight >> 1);
                GameScreen.pageStep = 7;
                break;
            case 1:
                rowSize = 10;
                GameScreen.rowHeight = 11;
                if (screenHeight <= 176) {
                    heightThreshold = 176;
                }
                if (screenHeight <= heightThreshold) {
                    GameScreen.topMargin = 0;
                    GameScreen.bottomMargin = 0;
                } else {
                    GameScreen.topMargin = (fontHeight + buttons[fontIndex].lineSpacing) * 2 + (fontHeight >> 1);
                    GameScreen.bottomMargin = (fontHeight + buttons[fontIndex].lineSpacing) * 2 + (fontHeight >> 1);
                }
                GameScreen.pageStep = 2;
                break;
            case 2:
                rowSize = 8;
                GameScreen.rowHeight = 11;
                // Size class 2 compares against heightThreshold as it stands and never changes it.
                if (screenHeight <= heightThreshold) {
                    GameScreen.topMargin = 0;
                    GameScreen.bottomMargin = 0;
                } else {
                    GameScreen.topMargin = (fontHeight + buttons[fontIndex].lineSpacing) * 2 + (fontHeight >> 1);
                    GameScreen.bottomMargin = (fontHeight + buttons[fontIndex].lineSpacing) * 2 + (fontHeight >> 1);
                }
                GameScreen.pageStep = 1;
                break;
            case 3:
                rowSize = 15;
                GameScreen.rowHeight = 15;
                // Size class 3 always reserves 7 lines, whatever the screen height.
                GameScreen.topMargin = (fontHeight + buttons[fontIndex].lineSpacing) * 7 + (fontHeight >> 1);
                GameScreen.bottomMargin = (fontHeight + buttons[fontIndex].lineSpacing) * 7 + (fontHeight >> 1);
                GameScreen.pageStep = 20;
                break;
            default:
                break;
        }
        if (enlargedRows) {
            // Row size is raised to at least two thirds of interface frame 1's height, using
            // integer division. Example: height 30 gives 30 - 10 = 20.
            int minRowSize = uiFrameHeight[1] - uiFrameHeight[1] / 3;
            if (rowSize < minRowSize) {
                rowSize = minRowSize;
            }
        }
    }

    private static void measureTypeFrames() {
        // The maxima are never reset, so they only grow over repeated calls.
        for (int i = 0; i < typeCount; i++) {
            // Each type has its frame at 205 + id * 4 and its icon at 136 + id. Example: id 2 uses
            // frame 213 and icon 138.
            int frame = 205 + typeIds[i] * 4;
            if (maxTypeFrameWidth < uiFrameWidth[frame]) {
                maxTypeFrameWidth = uiFrameWidth[frame];
            }
            if (maxTypeFrameHeight < uiFrameHeight[frame]) {
                maxTypeFrameHeight = uiFrameHeight[frame];
            }
            int icon = 136 + typeIds[i];
            if (maxTypeIconWidth < uiFrameWidth[icon]) {
                maxTypeIconWidth = uiFrameWidth[icon];
            }
            if (maxTypeIconHeight < uiFrameHeight[icon]) {
                maxTypeIconHeight = uiFrameHeight[icon];
            }
        }
    }

    private static void loadTypeImages() {
        if (typeImages == null) {
            typeImages = new Image[typeCount];
        }
        int shared = -1;
        for (int i = 0; i < typeCount; i++) {
            try {
                try {
                    // types 7 and 11 share one image
                    if (typeIds[i] == 11 || typeIds[i] == 7) {
                        // The first type with id 7 or 11 loads the image; later ones copy that
                        // slot, null included if its load failed.
                        if (shared != -1) {
                            typeImages[i] = typeImages[shared];
                            continue;
                        }
                        shared = i;
                    }
                    // Only missing images are loaded, so repeated calls reuse images already
                    // loaded.
                    if (typeImages[i] == null) {
                        typeImages[i] = GameScreen.loadImage(GameScreen.decode(typeImagePrefix) + typeIds[i]
                                + GameScreen.decode(imageSuffix));
                    }
                } catch (Exception ex) {
                }
            } catch (OutOfMemoryError ex) {
                // Running out of memory drops every type image, and both sizes below stay 0.
                typeImages = null;
                break;
            }
        }
        // The largest width and height over all loaded images; missing images count as 0.
        typeImageHeight = 0;
        typeImageWidth = 0;
        if (typeImages == null) {
            return;
        }
        for (int i = 0; i < typeCount; i++) {
            int width = 0;
            int height = 0;
            if (typeImages[i] != null) {
                width = typeImages[i].getWidth();
                height = typeImages[i].getHeight();
            }
            if (typeImageWidth < width) {
                typeImageWidth = width;
            }
            if (typeImageHeight < height) {
                typeImageHeight = height;
            }
        }
    }

    private static void loadEffectImages() {
        // Needs effectFrameImage, which stays null when loadEffectFrames found no data, and both
        // effect flags.
        if (effectFrameImage != null && effectsEnabled && effectsAllowed) {
            try {
                int i = 0;
                effectImages = null;
                effectImages = new Image[10];
                for (; i < 10; i++) {
                    loadEffectImage(i);
                }
                return;
            } catch (OutOfMemoryError ex) {
                // Running out of memory turns effects off, so later calls skip the loading
                // entirely.
                effectImages = null;
                effectsEnabled = false;
                return;
            }
        }
    }

    private static void loadEffectFrames() {
        int pos = 0;
        byte[] data = GameScreen.resources.loadBytes(GameScreen.decode(effectFrameData), -1);
        // Missing data leaves the effect arrays as they were, null on first use, which keeps
        // loadEffectImages from running.
        if (data == null) {
            return;
        }
        int count = data.length / 7;
        effectFrameX = new short[count];
        effectFrameY = new short[count];
        effectFrameWidth = new short[count];
        effectFrameHeight = new short[count];
        effectFrameOffsetX = new short[count];
        effectFrameOffsetY = new short[count];
        effectFrameImage = new byte[count];
        for (int i = 0; i < count; i++) {
            effectFrameX[i] = (short) (data[pos++] & 0xff);
            effectFrameY[i] = (short) (data[pos++] & 0xff);
            effectFrameWidth[i] = (short) (data[pos++] & 0xff);
            effectFrameHeight[i] = (short) (data[pos++] & 0xff);
            effectFrameOffsetX[i] = (short) data[pos++];
            effectFrameOffsetY[i] = (short) data[pos++];
            effectFrameImage[i] = data[pos++];
        }
    }

    private static void loadOverlay() {
        // Shares overlayImage with loadAltOverlay, so whichever runs first sets it and later calls
        // of either return at once.
        if (overlayImage != null) {
            return;
        }
        String name = "or";
        try {
            // Tries the alternative suffix first and falls back to the usual suffix when that load
            // gives null.
            overlayImage = GameScreen.loadImage(name + GameScreen.decode(altImageSuffix));
            if (overlayImage == null) {
                overlayImage = GameScreen.loadImage(name + GameScreen.decode(imageSuffix));
            }
            try {
                // If preparing the image runs out of memory, the unprepared image is kept.
                overlayImage = prepareImage(overlayImage);
                return;
            } catch (OutOfMemoryError ex) {
            }
            return;
        } catch (OutOfMemoryError ex) {
            // Running out of memory while loading leaves no overlay.
            overlayImage = null;
            return;
        }
    }

    static void loadAltOverlay() {
        if (overlayImage != null) {
            return;
        }
        // Uses a different base name; otherwise it behaves as loadOverlay, sharing its slot and
        // early return.
        String name = "or2";
        try {
            overlayImage = GameScreen.loadImage(name + GameScreen.decode(altImageSuffix));
            if (overlayImage == null) {
                overlayImage = GameScreen.loadImage(name + GameScreen.decode(imageSuffix));
            }
            try {
                overlayImage = prepareImage(overlayImage);
                return;
            } catch (OutOfMemoryError ex) {
            }
            return;
        } catch (OutOfMemoryError ex) {
            overlayImage = null;
            return;
        }
    }

    // Keeps only the interface images listed in the group (sorted indexes) and loads the missing ones
    private static void loadUiImageGroup(int group) {
        int i = 0;
        if (uiImages == null) {
            uiImages = new Image[25];
        }
        // The group must not be empty, because keep[i - 1] is read after the loop. It must also be
        // sorted, or the gaps between entries would be computed wrongly.
        int[] keep = uiImageGroups[group];
        int length = keep.length;
        for (; i < length; i++) {
            // Releases each gap between listed indexes. Example: keep {2, 5} releases 0, 1, 3 and
            // 4 here and 6 to 24 below.
            for (int k = i == 0 ? 0 : keep[i - 1] + 1; k < keep[i]; k++) {
                releaseUiImage(k);
            }
        }
        for (int k = keep[i - 1] + 1; k < 25; k++) {
            releaseUiImage(k);
        }
        // Only listed slots that are empty are loaded, so images already held are not reloaded.
        for (int k = 0; k < length; k++) {
            if (uiImages[keep[k]] == null) {
                loadUiImage(keep[k]);
            }
        }
    }

    private static void loadUiFrames() {
        int pos = 0;
        byte[] data = GameScreen.resources.loadBytes(GameScreen.decode(uiFrameData), -1);
        // Must run before configureLayout, measureTypeFrames and startGame, which index
        // uiFrameWidth and uiFrameHeight directly.
        int count = data.length / 7;
        uiFrameX = new short[count];
        uiFrameY = new short[count];
        uiFrameWidth = new short[count];
        uiFrameHeight = new short[count];
        uiFrameOffsetX = new short[count];
        uiFrameOffsetY = new short[count];
        uiFrameImage = new byte[count];
        for (int i = 0; i < count; i++) {
            uiFrameX[i] = (short) (data[pos++] & 0xff);
            uiFrameY[i] = (short) (data[pos++] & 0xff);
            uiFrameWidth[i] = (short) (data[pos++] & 0xff);
            uiFrameHeight[i] = (short) (data[pos++] & 0xff);
            uiFrameOffsetX[i] = (short) data[pos++];
            uiFrameOffsetY[i] = (short) data[pos++];
            uiFrameImage[i] = data[pos++];
        }
    }

    private static void loadTexts() {
        labelText = GameScreen.resources.loadStrings(GameScreen.decode(textData));
        if (labelText == null) {
            // Without the text table the game cannot continue, so it calls quit and stops loading.
            NET_Lizard.quit();
            return;
        }
        // Needs at least three rows of text and the font at buttons[fontIndex]; row 2 is measured
        // the same way as row 1.
        for (int row = 1; row <= 2; row++) {
            int widest = 0;
            String[] line = labelText[row];
            for (int i = 0; i < line.length; i++) {
                int width = buttons[fontIndex].stringWidth(line[i]);
                if (width > widest) {
                    widest = width;
                }
            }
            // only the widest entry of the first row is kept
            if (row == 1) {
                maxLabelWidth = widest;
            }
        }
    }
}
