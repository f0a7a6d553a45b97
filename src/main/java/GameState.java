/*
 * Holds the game's shared static state and drives several of its screen loops, each of which sets
 * the static gameState byte on entry and keeps running frames until another value is stored there.
 * A frame calls tickCounters, startLevel and pollInput, then reads the static pendingAction code
 * and sleeps 50 ms. The static block fills rule tables whose entries keep a four-byte header and
 * list items from index 4; buildRuleEntry and insertRuleByte rebuild or extend those entries. The
 * card helpers at the end decide which card may move to a foundation, branching on gameMode. A
 * card is an int with its rank in the low four bits and its suit in bits 4 to 7, and 0 means an
 * empty slot.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all fields are static, so every loop and helper works on one shared game no matter which
 * instance calls it; instance fields hold only drawing and hover state.
 */
final public class GameState extends ShapeDraw implements Runnable {
    static int[] tempValues;
    /**
     * Assigned once in the static block from gameModes.length.
     */
    static final int gameModeCount;
    static int selectedOption;
    private static boolean paused;
    static byte themeId;
    static int gameMode;
    static int subMode;
    static final int[] gameModes;
    static int soundVolume;
    static int[][] modeGroups;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled;
    public static boolean showTimer = true;
    public static boolean showScore;
    public static boolean levelCleared;
    public static boolean autoComplete = true;
    public static boolean showHints = true;
    // Packed resource names, decoded with GameScreen.bytesToString.
    static final int[] titleRes;
    static final int[] cardsRes;
    static final int[] backRes;
    static final int[] menuRes;
    static final int[] dataExtRes;
    static final int[] fontRes;
    static final int[] logoPartA;
    static final int[] costTable;
    static final int[] iconsRes;
    static final int[] arrowsRes;
    static final int[] frameRes;
    static final int[] suitsRes;
    static final int[] digitsRes;
    static final int[] buttonsRes;
    static final int[] panelRes;
    static final int[] helpRes;
    static final int[] winRes;
    static final int[] loseRes;
    static String statusText;
    static int activeCount;
    static int removedCount;
    private static int keyCode;
    private static int lastKeyCode;
    static int moveCount;
    static int elapsedSeconds;
    static int bestTime;
    static int columnCount;
    static int score;
    static int dealRows;
    static int hintFrom;
    static int hintTo;
    static int undoCount;
    static int gamesPlayed;
    static int gamesWon;
    /**
     * Slot 1 counts the cards in cellGrid[1]: tryPlaceCard refills cell 0 from
     * cellGrid[1][counters[1] - 1] while it is nonzero.
     */
    static int[] counters;
    static boolean gameOver;
    static short[] frameX;
    static short[] frameY;
    static short[] frameW;
    static short[] frameH;
    static Image[] frameImages;
    static byte[] frameImageIndex;
    static short[] frameOffsetX;
    static short[] frameOffsetY;
    /**
     * Rebuilt by resetBoard as 52 rows of ten ints.
     */
    static int[][] animFrames;
    static int[] suitCounts;
    static int[] foundationCards;
    static int[] stockCards;
    static int[][] validMoves;
    static int[] wasteCards;
    static int[] modeOptions;
    static int[] scoreTotals;
    static boolean dragging;
    static boolean dropAllowed;
    static boolean drawing;
    private static boolean redrawAll;
    static boolean menuOpen;
    static boolean helpOpen;
    static boolean firstRun;
    static boolean hintShown;
    static boolean undoAvailable;
    static boolean dealing;
    static boolean boardReady;
    static boolean autoMoving;
    static boolean alphaBlending;
    static boolean touchEnabled;
    static boolean keyHeld;
    static boolean cursorVisible;
    static boolean selectionActive;
    public static boolean soundAvailable;
    static boolean winShown;
    static int selectionCol;
    static int selectionRow;
    static int selectionSize;
    static int cursorY;
    static int cursorX;
    static int targetCol;
    static int targetRow;
    static int hoverTime;
    static int[] menuItemsY;
    static int menuIndex;
    private static int menuScroll;
    private static int menuVisibleCount;
    private static byte[][] backupBoard;
    public static boolean hasMusic;
    static byte[] byteTable;
    static byte[] pileLayoutCodes;
    static int pileSecond;
    static int pileThird;
    static int pileItem;
    static int dealtCards;
    static int stockIndex;
    static int wasteIndex;
    static int hintDelay;
    static boolean dealtFlag;
    static Sprite[] sprites;
    static Font displayFont;
    Graphics graphics;
    private static boolean repaintPending;
    static int zoomLevel;
    private static int screenHeight;
    private static int viewOffset;
    static int cardWidth;
    static int cardHeight;
    static int cardGapX;
    static int cardGapY;
    static int smallCardWidth;
    static int smallCardHeight;
    static String messageText;
    static long gameStartTime;
    static int cursorPos;
    static int cursorRow;
    static int cursorFrame;
    static int selectedCount;
    /**
     * Indexed by suit; the low four bits hold the rank of that suit's foundation top, and
     * isValidCard accepts only the rank one above it.
     */
    static int[] pieceStates;
    static int foundationX;
    static int foundationY;
    static int stockX;
    static int[] columnX;
    static int[] columnY;
    static short[] cardClipX;
    static short[] cardClipY;
    static short[] cardClipW;
    static short[] cardClipH;
    static byte[] cardClipImage;
    static short[] cardDrawX;
    static short[] cardDrawY;
    static int pendingAction;
    static boolean dragActive;
    static boolean dropPending;
    static Image[][] cardImages;
    public static int maxLevel;
    static int targetValue;
    int[] colorTable;
    Image bufferImage;
    static int[][] cellGrid;
    static int gridCols;
    static int gridRows;
    static int gridX;
    static int gridY;
    private static Image overlayImage;
    private static int overlayHeight;
    static int overlayY;
    private static int overlayWidth;
    short lastKey = -1;
    /**
     * Indexed [column][row]; tableauCounts gives each column's height, so the top card of column i
     * sits at row tableauCounts[i] - 1.
     */
    static int[][] tableau;
    static int[] tableauCounts;
    static int tableauY;
    static int cardOffsetX;
    /**
     * Vertical spacing per column, used to turn a tableau row into a screen y when a card is sent
     * off.
     */
    static int[] cardOffsetY;
    static int minOffsetY;
    /**
     * Per column, the lowest row tryPlaceCard still counts as part of a run; the upward scan stops
     * once a row falls below it.
     */
    static int[] bottomLimit;
    static int stockCount;
    static int wasteCount;
    static int wasteVisible;
    static int redealsLeft;
    static int foundationCount;
    static int freeCellCount;
    static int columnCount4;
    static int originX;
    static int originY;
    static int dealCounter;
    public static boolean demoMode;
    static int moveTimer;
    /**
     * Each entry starts with a four-byte header, and byte 2 holds the number of items stored from
     * index 4 onward; insertRuleByte keeps that count in step when it adds an item.
     */
    private static byte[][] ruleTable;
    static boolean menuDirty;
    static Image[] digitImages;
    static boolean splashShown;
    static int splashFrame;
    static Image backImage;
    static byte dealMode;
    public static byte gameState;
    static int dragStartX;
    static int dragStartY;
    static int dragOriginX;
    static int dragOriginY;
    static int[][] dropZones;
    static int dropX;
    static int dropY;
    static int animSteps;
    static int animSpeed;
    static boolean soundLoaded;
    static boolean musicPlaying;
    static boolean soundPlaying;
    static int currentSound;
    static Image[] iconImages;
    static int iconWidth;
    static int iconHeight;
    static int[] timerValues;
    static int[] timerTargets;
    static long[] timerStarts;
    /**
     * Free-cell contents by cell index; 0 marks an empty cell, which isValidCard rejects and
     * canMove refuses to pick from.
     */
    static int[] cellStates;
    static int freeCellWidth;
    static int freeCellX;
    static int freeCellY;
    private static int scrollY;
    private static int scrollMax;
    private static int textLines;
    private static int textTop;
    private static int textHeight;
    static boolean textVisible;
    String[] wrappedLines;
    Image backgroundImage;
    int selectedIndex;
    static int[] recordScores;
    static int recordCount;
    static int recordIndex;
    static int bonusScore;
    static int timeBonus;
    static int movesBonus;
    static int totalScore;
    static short[] iconClipX;
    static short[] iconClipY;
    static short[] iconClipW;
    static short[] iconClipH;
    static Image[] iconSheets;
    static byte[] iconSheetIndex;
    static int maxDepth;
    static short[] iconDrawX;
    static short[] iconDrawY;
    private static int[] keyStates;
    private static int keyRepeat;
    private static int historyCap;
    private static long frameDelay;
    static int frameCount;
    public static boolean pendingNewGame;
    public static int delayFrames;
    static int languageIndex;
    static String[][] menuTexts;
    /**
     * Cards of a full run in mode 2 still waiting to be sent off; dragFromCol and dragFromRow mark
     * the next card to take.
     */
    static int dragCount;
    static int dragFromCol;
    static int dragFromRow;
    static short[] fontClipX;
    static short[] fontClipY;
    static short[] fontClipW;
    static short[] fontClipH;
    static Image[] fontSheets;
    static byte[] fontSheetIndex;
    static short[] fontDrawX;
    static short[] fontDrawY;
    static int[][] cardPosX;
    static int[][] cardPosY;
    static int[][] cardTargets;
    static int[][][] moveHistory;
    static int[][][] undoHistory;
    static int[][] savedBoard;
    boolean needsLayout;
    public static String[][] helpTexts;
    static String[][] ruleTexts;
    public static String[][] aboutTexts;
    static byte lastSuit;
    private static int blinkTimer;
    private static int blinkState;
    static Image cursorImage;
    static Thread gameThread;
    private static long lastFrameTime;
    private static long frameStart;
    private static long frameEnd;
    static long pauseStart;
    static long pausedTotal;
    private static long elapsedMs;
    private static long currentTimeMs;
    private static long startTimeMs;
    private static long lastTickTime;
    private static long tickInterval;
    private static long idleSince;
    static boolean timerRunning;
    int hoverIndex2;
    int hoverIndex;
    static String[] menuLabels;
    static int menuWidth;
    static int menuHeight;
    static int[] softKeyCodes;
    static Image menuBackground;
    boolean leftPressed;
    boolean rightPressed;
    boolean upPressed;
    boolean downPressed;
    public static boolean quitRequested;
    private static int screenWidth;
    private static int screenCenterX;
    private static int screenCenterY;
    static int softKeyLeftX;
    static int softKeyRightX;
    static int softKeyY;
    static int softKeyWidth;
    static int softKeyHeight;
    static int titleY;
    static int footerY;
    static int contentY;

    static {
        // Defaults that the options and loops read before anything else sets them; frameDelay and
        // hintDelay are only given their starting values here.
        vibrationEnabled = true;
        levelCleared = true;
        showScore = true;
        frameDelay = 33L;
        hintDelay = 5;
        soundAvailable = true;
        firstRun = true;
        soundVolume = 128;
        zoomLevel = 1;
        dealtFlag = false;
        statusText = null;
        Runtime.getRuntime();
        pendingAction = 0;
        languageIndex = 0;
        gameOver = false;
        splashShown = false;
        textVisible = false;
        musicPlaying = false;
        soundPlaying = false;
        soundLoaded = false;
        maxDepth = 3;
        animSpeed = 20;
        // The entry type sits in byte 0. For types 0 and 2, byte 2 is the item count: for example
        // {0, -1, 6, 0, 16, 5, 26, 12, 13, 7} lists six items after the header. Entry 34 is
        // overwritten by buildRuleEntry.
        ruleTable = new byte[][]{{0, -1, 6, 0, 16, 5, 26, 12, 13, 7}, {0, 6, 5, 0, 8, 33, 9, 32, 4},
                {0, 5, 9, 0, 24, 25, 26, 27, 28, 29, 30, 31, 32, 4}, {0, 16, 2, 0, 14, 4}, {3, 1, 0, 1}, {3, 6, 1, 1},
                {3, 5, 2, 1}, {3, 2, 3, 1}, {2, 11, 1, 1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30},
                {2, 2, 0, 1, 13, 14}, {1, 17, 1}, {3, 4, 34, 1}, {1, 7, 1}, {1, 8, 1}, {1, 16, 1}, {1, 15, 1},
                {3, 3, 17, 1}, {0, 3, 2, 0, 18, 4}, {3, 9, 19, 1}, {0, 9, 2, 0, 10, 20}, {1, 18, 1},
                {2, 2, 0, 1, 17, 18}, {1, 31, 1}, {0, 16, 2, 0, 22, 24}, {3, 1, 1, 1}, {3, 19, 23, 1}, {1, 35, 1},
                {1, 39, 1}, {1, 40, 1}, {3, 15, 30, 1}, {0, 15, 3, 0, 15, 31, 4}, {1, 41, 1}, {2, 2, 0, 1, 42, 43},
                {2, 2, 0, 1, 44, 45}, {0, 4, 3, 0, 15, 31, 4}};
        backupBoard = new byte[][]{{0, -1, 8, 0, 2, 3, 14, 15, 16, 12, 7, 9},
                {2, 11, 1, 1, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20}, {1, 0, 1}, {1, 5, 1}, {1, 8, 1}, {1, 8, 1},
                {0, 6, 2, 0, 4, 10}, {3, 6, 6, 1}, {0, 7, 2, 0, 5, 10}, {3, 7, 8, 1}, {3, 9, 0, 1}, {1, 21, 1},
                {3, 22, 13, 1}, {0, 22, 4, 0, 1, 11, 17, 10}, {1, 23, 1}, {1, 24, 1}, {1, 25, 1}, {2, 2, 0, 1, 26, 27}};
        byteTable = new byte[]{0, -1, 8, 0, 2, 3, 14, 15, 16, 12, 7, 9};
        pileLayoutCodes = new byte[]{0, -1, 3, 0, 3, 7, 9};
        validMoves = new int[][]{new int[0], {8, 9, 10, 11, 13, 14, 15, 16, 20, 21, 22, 23}, {0, 2, 5, 7, 8, 15, 22},
                {8, 14, 15, 17, 18, 19, 22}, {8, 14, 15, 17, 18, 19, 22}, {8, 13}, {0, 2, 4, 8, 10, 11, 15, 16, 22}};
        drawing = true;
        historyCap = 8;
        maxLevel = 6;
        themeId = 0;
        winRes = new int[]{796160814, 1886283520};
        buttonsRes = new int[]{796156206, 1886283520};
        panelRes = new int[]{796158766, 1886283520};
        helpRes = new int[]{796160872, 779120231};
        suitsRes = new int[]{796092416};
        frameRes = new int[]{796065792};
        titleRes = new int[]{794886144};
        fontRes = new int[]{795541504};
        cardsRes = new int[]{795046446, 1886283520};
        menuRes = new int[]{795356784, 1852243968};
        iconsRes = new int[]{795869184};
        loseRes = new int[]{796161070, 1886283520};
        backRes = new int[]{795279360};
        int[] clickSoundRes = {795832927, 1714319470, 1728053248};
        int[] moveSoundRes = {795832878, 1886283520};
        int[] dealSoundRes = {796143662, 1886283520};
        logoPartA = new int[]{795638272};
        costTable = new int[]{779120231};
        dataExtRes = new int[]{778727527};
        (new int[1])[0] = 778922340;
        (new int[1])[0] = 778136946;
        int[] winSoundRes = {794914350, 1886283520};
        int[] menuSoundRes = {796225070, 1886283520};
        digitsRes = new int[]{795344896};
        arrowsRes = new int[]{796000256};
        gameMode = 0;
        subMode = 0;
        // Twelve modes, so gameModeCount becomes 12; tryPlaceCard, canMove and isValidCard switch
        // on values 0 to 11.
        gameModes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        gameModeCount = gameModes.length;
        redealsLeft = 2;
        modeGroups = new int[][]{{0}, {7, 8, 9, 4, 5}, {1, 2, 3, 10, 11}, {7, 8, 9, 4, 5, 6, 1, 2, 3, 10, 11},
                {1, 2, 3, 10, 11, 12, 7, 8, 9, 4, 5}};
        dealRows = 7;
        animSteps = 10;
    }

    /**
     * The thread is only created here, with this object as its Runnable; it is not started.
     * hoverIndex, hoverIndex2 and selectedIndex use -1 for nothing selected. Font.getFont(0, 0, 8)
     * asks for the system face, plain style, small size.
     */
    public GameState() {
        int[] iArr = new int[1];
        iArr[0] = 1818492928;
        this.colorTable = iArr;
        this.hoverIndex = -1;
        this.hoverIndex2 = -1;
        this.selectedIndex = -1;
        this.backgroundImage = null;
        this.graphics = null;
        this.needsLayout = true;
        this.gameThread = new Thread(this);
        this.displayFont = Font.getFont(0, 0, 8);
    }

    /**
     * Keeps the game screen running until an action code ends it. Clearing pendingAction first
     * means a key read on an earlier screen cannot end this loop at once.
     */
    private final void runMainLoop() {
        gameState = (byte) 3;
        loadBlockImages(3);
        pendingAction = 0;
        while (true) {
            try {
                // This is the only exit, because any exception thrown by a frame is swallowed
                // below and the loop goes on.
                if (gameState != 3) {
                    break;
                }
                tickCounters();
                startLevel();
                pollInput();
                switch (pendingAction) {
                    // These codes leave with pendingNewGame set. A zero delayFrames is replaced by
                    // 80 before being passed to setLevel, so a delay already set is kept.
                    // gameState 1 then ends the loop at the next check.
                    case 2:
                    case 20:
                    case 21:
                    case 42:
                    case 52:
                        pendingNewGame = true;
                        if (delayFrames == 0) {
                            delayFrames = 80;
                        }
                        setLevel(delayFrames);
                        gameState = (byte) 1;
                        pendingAction = 0;
                        break;
                    // These codes leave with pendingNewGame cleared and no delay, so setLevel
                    // receives 0.
                    case 5:
                    case 22:
                    case 35:
                    case 54:
                        pendingNewGame = false;
                        delayFrames = 0;
                        setLevel(delayFrames);
                        gameState = (byte) 1;
                        pendingAction = 0;
                        break;
                    default:
                        break;
                }
                // Roughly twenty frames per second, unless a frame takes longer to run.
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs only when alphaBlending is set, which checkLicense does. It shows the two "obn" images
     * until 2500 ms pass or the player presses action 20, 21 or 53, and either way leaves
     * gameState at 0.
     */
    private final void loadSplashImages() {
        if (alphaBlending) {
            gameState = (byte) 15;
            digitImages = new Image[2];
            for (int i = 0; i < digitImages.length; i++) {
                try {
                    digitImages[i] = GameScreen.loadImage("obn" + i);
                } catch (OutOfMemoryError e) {
                }
            }
            pendingAction = 0;
            long tempLong = System.currentTimeMillis();
            while (gameState == (byte) 15) {
                pollInput();
                // Timed from the moment the images finished loading, so slow loading does not cut
                // into the 2500 ms.
                if (tempLong + 2500 < System.currentTimeMillis()) {
                    gameState = (byte) 0;
                }
                switch (pendingAction) {
                    case 20:
                    case 21:
                    case 53:
                        gameState = (byte) 0;
                        pendingAction = 0;
                        break;
                    default:
                        break;
                }
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
            }
            // Dropping the array lets the images be collected once this screen is done.
            digitImages = null;
        }
    }

    /**
     * The image name joins the decoded logoPartA and costTable arrays. The image is clamped to the
     * screen, faded in by a step of 10, shown, faded out by a step of -10 and then released. Any
     * exception goes to the fail handler instead of reaching the caller.
     */
    private final void loadLogo() {
        loadStrings();
        gameState = (byte) 13;
        try {
            StringBuffer stringToString = new StringBuffer().append(GameScreen.bytesToString(logoPartA));
            stringToString.append(GameScreen.bytesToString(costTable));
            overlayImage = GameScreen.loadImage(stringToString.toString());
            overlayWidth = overlayImage.getWidth();
            overlayHeight = overlayImage.getHeight();
            // Clamped per axis: a 240 by 200 image on a 176 by 208 screen becomes 176 by 200.
            overlayWidth = overlayWidth > screenWidth ? screenWidth : overlayWidth;
            overlayHeight = overlayHeight > screenHeight ? screenHeight : overlayHeight;
            fadeScreen(10);
            showSplash();
            fadeScreen(-10);
            overlayImage = null;
        } catch (Exception e) {
            NET_Lizard.fail();
        }
    }

    /**
     * cursorY counts the frames this screen has run, starting at 0, and the loop runs until action
     * 20, 21 or 53 sets gameState to 0.
     */
    private final void runIntroLoop() {
        cursorY = 0;
        gameState = (byte) 12;
        pendingAction = 0;
        while (gameState == 12) {
            tickCounters();
            startLevel();
            cursorY++;
            pollInput();
            switch (pendingAction) {
                case 20:
                case 21:
                case 53:
                    // cursorY is set to -1 and input is polled once more before the state changes,
                    // so that poll happens with the frame counter at -1.
                    cursorY = -1;
                    pollInput();
                    gameState = (byte) 0;
                    pendingAction = 0;
                    break;
                default:
                    break;
            }
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads the overlay, block images and backdrops under state 4. Frames run only if a back image
     * was loaded; otherwise the method returns at once.
     */
    private final void runTransitionLoop() {
        gameState = (byte) 4;
        loadOverlayImage();
        loadBlockImages(4);
        loadBackdrops();
        if (backImage != null) {
            fadeScreen(10);
            startTimeMs = System.currentTimeMillis();
            // The do-while runs at least one frame, then keeps going until 1000 ms have passed
            // since the fade-in finished.
            do {
                tickCounters();
                startLevel();
                pollInput();
                currentTimeMs = System.currentTimeMillis();
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
            } while (currentTimeMs - startTimeMs < 1000);
        }
    }

    /**
     * levelCleared starts true, so isLicensed is asked only while it is still true. A true answer
     * also turns on alphaBlending, which lets loadSplashImages run; a false answer leaves
     * alphaBlending as it was.
     */
    private final void checkLicense() {
        if (levelCleared) {
            levelCleared = isLicensed();
        }
        if (!levelCleared) {
            return;
        }
        alphaBlending = levelCleared;
    }

    /**
     * Rebuilds entry 34 from scoreTotals. Each item is ruleTable.length plus a total, so it points
     * past the table's own entries. Byte 3 ends up as the index of the last total equal to
     * targetValue, and stays 0 if none match.
     */
    private static void buildRuleEntry() {
        int count = scoreTotals.length;
        // Example: ruleTable has 35 entries, scoreTotals is {0, 2} and targetValue is 2, so the
        // entry becomes {0, 4, 2, 1, 35, 37}.
        ruleTable[34] = new byte[(count + 4)];
        for (int i = 0; i < count; i++) {
            // The sum is cast to byte, so it keeps only the low eight bits of the result.
            ruleTable[34][i + 4] = (byte) (ruleTable.length + scoreTotals[i]);
            if (scoreTotals[i] == targetValue) {
                ruleTable[34][3] = (byte) i;
            }
        }
        ruleTable[34][1] = (byte) 4;
        ruleTable[34][2] = (byte) count;
    }

    // Inserts value into the entry after the last of the given predecessors, unless it is already there.
    private static byte[] insertRuleByte(byte[] data, int value, int[] after) {
        int pos;
        // An entry that already lists the value comes back as the same array, with its header
        // unchanged.
        for (pos = 4; pos < data.length; pos++) {
            if (data[pos] == value) {
                return data;
            }
        }
        pos = 4;
        // A first predecessor of -1 places the value in the first item slot. Otherwise the insert
        // point is just past the furthest match of any predecessor, and it stays at 4 if none is
        // found.
        if (after[0] != -1) {
            for (int i = 0; i < after.length; i++) {
                for (int j = 4; j < data.length; j++) {
                    if (data[j] == after[i] && pos < j + 1) {
                        // Example: items {5, 7, 9} from index 4 with after {7}; the 7 is at index
                        // 5, so pos becomes 6 and the items become {5, 7, value, 9}.
                        pos = j + 1;
                    }
                }
            }
        }
        byte[] newData = new byte[(data.length + 1)];
        // Since pos is at least 4, this copy always brings the header along before the item count
        // in byte 2 is raised by one.
        System.arraycopy(data, 0, newData, 0, pos);
        newData[2] = (byte) (newData[2] + 1);
        newData[pos] = (byte) value;
        System.arraycopy(data, pos, newData, pos + 1, data.length - pos);
        return newData;
    }

    /**
     * Clearing activeCount allows tryPlaceCard to act again, since it waits for that count to
     * reach zero.
     */
    private static void resetBoard() {
        animFrames = new int[52][10];
        activeCount = 0;
    }

    /**
     * Makes at most one automatic move toward the foundations per call, except for a full run in
     * mode 2. It does nothing while boardReady is set or animations are still active. Every card
     * sent off goes through addTimedEntry with the target index columnCount + columnCount4 + suit.
     */
    private static void tryPlaceCard() {
        if (boardReady || activeCount > 0) {
            return;
        }
        // Passed to isValidCard as its rank limit, where a card ranked more than two above it is
        // refused.
        int minValue = minChannel();
        boolean placed = false;
        int i;
        int placeX;
        switch (gameMode) {
            case 0:
                // Mode 0 scans the free cells from left to right, stepping x by cardOffsetX. It
                // sends the first playable card, empties its cell and counts it in removedCount;
                // when no cell has one, checkPlayCard gets the turn.
                placeX = freeCellX;
                for (i = 0; i < columnCount; i++) {
                    if (isValidCard(cellStates[i], minValue)) {
                        int card = cellStates[i];
                        addTimedEntry(card, placeX, freeCellY, (columnCount + columnCount4) + ((card & 240) >> 4), 0);
                        cellStates[i] = 0;
                        removedCount++;
                        placed = true;
                        break;
                    }
                    placeX += cardOffsetX;
                }
                if (!placed) {
                    checkPlayCard();
                    return;
                }
                return;
            case 2:
                int rd = countSpecialNotes();
                // A run found earlier is sent one card per call, from dragFromRow upward through
                // the column. The column timer is reset for each card, and cursorFrame is clamped
                // to row 0 once the column is empty.
                if (dragCount > 0) {
                    addTimedEntry(tableau[dragFromCol][dragFromRow], originX + (dragFromCol * cardOffsetX), originY + (dragFromRow * cardOffsetY[dragFromCol]), (columnCount + columnCount4) + rd, 0);
                    tableau[dragFromCol][dragFromRow] = 0;
                    setTimer(dragFromCol);
                    cursorFrame = tableauCounts[dragFromCol] - 1;
                    if (cursorFrame < 0) {
                        cursorFrame = 0;
                    }
                    dragCount--;
                    dragFromRow--;
                    return;
                }
                for (i = 0; i < columnCount4; i++) {
                    int row = tableauCounts[i] - 1;
                    if (row >= 0) {
                        int count = 0;
                        // Only a column whose top card has rank 1 is checked. The scan then climbs
                        // while each card is one rank above the one below it in the same suit,
                        // stopping at bottomLimit.
                        if ((tableau[i][row] & 15) == 1) {
                            count = 0 + 1;
                            int tempSuit = (tableau[i][row] & 240) >> 4;
                            while (true) {
                                row--;
                                if (row < 0) {
                                    break;
                                }
                                if (row >= bottomLimit[i]) {
                                    if (tableau[i][row + 1] + 1 == tableau[i][row] && (((tableau[i][row + 1] + 1) & 240) >> 4) == tempSuit) {
                                        count++;
                                    }
                                } else {
                                    break;
                                }
                            }
                            // Only a run of exactly 13 cards is taken. This inner loop sends all
                            // 13 cards in the same call and leaves dragCount at 0.
                            if (count == 13) {
                                dragFromCol = i;
                                dragFromRow = tableauCounts[i] - 1;
                                dragCount = 13;
                                while (dragCount > 0) {
                                    addTimedEntry(tableau[dragFromCol][dragFromRow], originX + (dragFromCol * cardOffsetX), originY + (dragFromRow * cardOffsetY[dragFromCol]), (columnCount + columnCount4) + rd, 0);
                                    tableau[dragFromCol][dragFromRow] = 0;
                                    setTimer(dragFromCol);
                                    cursorFrame = tableauCounts[dragFromCol] - 1;
                                    if (cursorFrame < 0) {
                                        cursorFrame = 0;
                                    }
                                    dragCount--;
                                    dragFromRow--;
                                }
                            }
                        }
                    }
                }
                return;
            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
                // placeX is reused here as a cell index from lastNonZeroIndex, with -1 meaning
                // there is no such cell. The card itself comes from popStackItem, and its x is
                // freeCellX plus the index times freeCellWidth.
                placeX = lastNonZeroIndex();
                if (placeX != -1 && isValidCard(cellStates[placeX], minValue)) {
                    int u = popStackItem();
                    addTimedEntry(u, freeCellX + (placeX * freeCellWidth), freeCellY, (columnCount + columnCount4) + ((u & 240) >> 4), 0);
                    cellStates[placeX] = 0;
                    // Cell 0 is refilled from the top of cellGrid[1] when that stack still holds
                    // cards, so it is not always left empty.
                    if (placeX == 0 && counters[1] != 0) {
                        cellStates[placeX] = cellGrid[1][counters[1] - 1];
                    }
                    placed = true;
                }
                if (!placed) {
                    checkPlayCard();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Both case groups apply the same test, so every mode from 0 to 11 follows one rule. A cursor
     * in the first zone needs a nonempty column, a cursor in the second zone needs an occupied
     * cell, and anywhere else gives false. Any other mode always gives true.
     */
    private static boolean canMove() {
        boolean r = true;
        switch (gameMode) {
            case 0:
                if (isInFirstZone()) {
                    if (tableauCounts[cursorPos] == 0) {
                        r = false;
                        break;
                    }
                } else if (!isInSecondZone()) {
                    r = false;
                    break;
                } else if (cellStates[cursorPos - columnCount4] == 0) {
                    r = false;
                    break;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                if (isInFirstZone()) {
                    if (tableauCounts[cursorPos] == 0) {
                        r = false;
                        break;
                    }
                } else if (!isInSecondZone()) {
                    r = false;
                    break;
                } else if (cellStates[cursorPos - columnCount4] == 0) {
                    r = false;
                    break;
                }
                break;
            default:
                break;
        }
        return r;
    }

    /**
     * A card is accepted when it is not empty, its rank is at most rankLimit + 2, and it is the
     * next rank for its suit's foundation. Mode 2 is not in the switch, so it always gets false.
     */
    private static boolean isValidCard(int card, int rankLimit) {
        if (card == 0) {
            return false;
        }
        if ((15 & card) > rankLimit + 2) {
            return false;
        }
        boolean r = false;
        switch (gameMode) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Example: card 0x35 has suit 3 and rank 5. With rankLimit 4 it passes the first
                // check because 5 ≤ 6, and it is accepted when pieceStates[3] & 15 equals 4.
                if (((pieceStates[(card & 240) >> 4] & 15) + 1) == (card & 15)) {
                    r = true;
                    break;
                }
                break;
            default:
                break;
        }
        return r;
    }
}
