/*
 * Holds the game's shared static state and drives several of its screen loops, each of which sets
 * the static gameState byte on entry and keeps running frames until another value is stored there.
 * A frame calls tickCounters, updateEffects and tick, then reads the static pendingAction code
 * and sleeps 50 ms. The static block fills rule tables whose entries keep a four-byte header and
 * list items from index 4; buildContinueMenu and insertMenuItem rebuild or extend those entries. The
 * card helpers at the end decide which card may move to a foundation, branching on gameMode. A
 * card is an int with its rank in the low four bits and its suit in bits 4 to 7, and 0 means an
 * empty slot.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Nearly all fields are static, so every loop and helper works on one shared game no matter which
 * instance calls it; instance fields hold only drawing and hover state.
 */
final public class GameState extends ShapeDraw implements Runnable {
    static int[] difficultyCounts;
    /**
     * Assigned once in the static block from gameModes.length.
     */
    static final int gameModeCount;
    static int fadeLevel;
    private static boolean debugOverlay;
    static byte fontIndex;
    static int gameMode;
    static int difficulty;
    static final int[] gameModes;
    static int heightThreshold;
    static int[][] animSequences;
    public static boolean effectsEnabled = true;
    public static boolean hasMmTrack;
    public static boolean musicAvailable = true;
    public static boolean deferAdvance;
    public static boolean optionFlag;
    public static boolean vibrationAvailable = true;
    public static boolean reloadAllowed = true;
    // Packed resource names, decoded with GameScreen.bytesToString.
    static final int[] backgroundPrefix;
    static final int[] miscName;
    static final int[] labelCodes;
    static final int[] textCodes;
    static final int[] altImageSuffix;
    static final int[] setImagePrefix;
    static final int[] logoPartA;
    static final int[] imageSuffix;
    static final int[] auxName;
    static final int[] typeImagePrefix;
    static final int[] buttonIconA;
    static final int[] spareName;
    static final int[] tutorialKey;
    static final int[] bgFrameData;
    static final int[] setFrameData;
    static final int[] effectFrameData;
    static final int[] uiFrameData;
    static final int[] textData;
    static String linkUrl;
    static int activeAnimCount;
    static int emptyCellCount;
    static int mmTrackCount;
    private static int trackCount;
    static int foundationSlots;
    static int faceSetCount;
    static int hintMoveCount;
    static int cellCount;
    static int cardBackCount;
    static int heldCount;
    static int tutorialPageCount;
    static int pileWidth;
    static int effectCount;
    static int deckIndex;
    static int backgroundCount;
    /**
     * Slot 1 counts the cards in stockPiles[1]: tryPlaceCard refills cell 0 from
     * stockPiles[1][counters[1] - 1] while it is nonzero.
     */
    static int[] counters;
    static boolean pointerHeld;
    static short[] bgFrameHeight;
    static short[] bgFrameWidth;
    static short[] bgFrameX;
    static short[] bgFrameY;
    static Image[] backgroundImages;
    static byte[] bgFrameImage;
    static short[] bgFrameOffsetX;
    static short[] bgFrameOffsetY;
    /**
     * Rebuilt by resetAnimations as 52 rows of ten ints.
     */
    static int[][] animFrames;
    static int[] animCountdowns;
    static int[] setImageIds;
    static int[] modeParams;
    static int[][] uiImageGroups;
    static int[] cardBackIds;
    static int[] imageIndexes;
    static int[] savedModes;
    static boolean dealInProgress;
    static boolean busy;
    static boolean loading;
    static boolean drawing;
    private static boolean exitRequested;
    static boolean framedLayout;
    static boolean listMode;
    static boolean firstRun;
    static boolean musicEnabled;
    static boolean blinkOn;
    static boolean undoAvailable;
    static boolean bannerShown;
    static boolean holding;
    static boolean tutorialPending;
    static boolean touchMode;
    static boolean hintCycling;
    static boolean reloadPending;
    static boolean levelComplete;
    static boolean pauseRequested;
    static boolean backgroundLoaded;
    static boolean plainLoading;
    static boolean tiledBorders;
    public static boolean alphaBlendingAvailable;
    static boolean pauseAllPlayers;
    static int bottomMargin;
    static int sideMargin;
    static int hintIndex;
    static int introTicks;
    static int tutorialPage;
    static int moveLimitA;
    static int hintTicks;
    static int cardH;
    static int cardW;
    static int[] deckOrder;
    static int panelPadding;
    private static int savedGameType;
    private static int savedDifficulty;
    private static byte[][] pauseMenu;
    public static boolean finished;
    static byte[] pauseMenuItems;
    static byte[] pauseMenuItemsShort;
    static int cursorStyle;
    static int faceSetIndex;
    static int cardBackIndex;
    static int savedBackgroundIndex;
    static int undoIndex;
    static int backgroundIndex;
    static int textShiftX;
    static int sparkleFrames;
    static int hintDelay;
    static boolean controllerMode;
    static Sprite[] sprites;
   static TextFont[] textFonts;
    static Font displayFont;
    Graphics bufferGraphics;
    private static boolean loopActive;
    static int zoomLevel;
    private static int screenHeight;
    private static int centerY;
   static int heldShiftX;
   static int heldShiftY;
    static int anchorX;
    static int anchorY;
    static int levelScore;
    static int movesMade;
    static int smallCardWidth;
    static int smallCardHeight;
    static String moveText;
    static long elapsedMillis;
    static int cursorPos;
    static int baseX;
    static int cursorDepth;
    static int baseY;
    /**
     * Indexed by suit; the low four bits hold the rank of that suit's foundation top, and
     * isValidCard accepts only the rank one above it.
     */
    static int[] foundationTops;
    static int foundationX;
    static int foundationY;
    static int bottomBandHeight;
    static int[] minuteDigits;
    static int[] secondDigits;
    static short[] setFrameHeight;
    static short[] setFrameWidth;
    static short[] setFrameX;
    static short[] setFrameY;
    static byte[] setFrameImage;
    static short[] setFrameOffsetX;
    static short[] setFrameOffsetY;
    static int pendingAction;
    static boolean actionHandled;
    static boolean keyReleaseFlag;
    static Image[][] setImages;
    public static int trackLimit;
    static int lastGameMode;
    int[] loadingImageRes;
    Image loadingImage;
    static int[][] stockPiles;
    static int redealCount;
    static int redealLimit;
    static int stockPileX;
    static int stockPileY;
    static int progressY;
    static int gridY;
    private static Image logoImage;
    private static int logoHeight;
    static int panelHeightB;
    private static int logoWidth;
    short barWidth = -1;
    /**
     * Indexed [column][row]; tableauCounts gives each column's height, so the top card of column i
     * sits at row tableauCounts[i] - 1.
     */
    static int[][] tableau;
    static int[] tableauCounts;
    static int pilesPerRow;
    static int cardOffsetX;
    /**
     * Vertical spacing per column, used to turn a tableau row into a screen y when a card is sent
     * off.
     */
    static int[] cardOffsetY;
    static int selectedRowHeight;
    /**
     * Per column, the lowest row tryPlaceCard still counts as part of a run; the upward scan stops
     * once a row falls below it.
     */
    static int[] bottomLimit;
   static int columnGap;
   static int pileAreaHeight;
    static int fitRowCount;
    static int rowGap;
    static int gridRowCount;
    static int pileCapacity;
    static int wasteCount;
    static int wasteVisible;
    static int redealsLeft;
    static int foundationCount;
    static int freeCellCount;
    static int columnCount;
    static int originX;
    static int originY;
    static int headerTextWidth;
    public static boolean mainMenuActive;
    static int maxLabelWidth;
    /**
     * Each entry starts with a four-byte header, and byte 2 holds the number of items stored from
     * index 4 onward; insertMenuItem keeps that count in step when it adds an item.
     */
    private static byte[][] mainMenuTable;
    static boolean inputLocked;
    static Image[] splashImages;
    static boolean pressSeen;
    static int undoTail;
    static Image backdrop;
    static Image cachedScreen;
    static byte sizeClass;
    public static byte gameState;
    static int maxTypeFrameHeight;
    static int maxTypeFrameWidth;
    static int maxTypeIconHeight;
    static int maxTypeIconWidth;
    static int[][] hintMoves;
    static int hintsLeft;
    static int hintBlinkTimer;
    static int hintLimit;
    static int blinkLimit;
    static boolean touchDown;
    static boolean pressed;
    static boolean touchReleased;
    static int hintLine;
    static Image[] typeImages;
    static int typeImageHeight;
    static int typeImageWidth;
    static int[] slotScores;
    static int[] slotMoves;
    static long[] slotTimesMs;
    /**
     * Free-cell contents by cell index; 0 marks an empty cell, which isValidCard rejects and
     * canMove refuses to pick from.
     */
    static int[] cellStates;
    static int freeCellWidth;
    static int freeCellX;
    static int freeCellY;
    private static int dialogLineHeight;
    private static int dialogHeight;
    private static int dialogWidth;
    private static int dialogX;
    private static int dialogY;
    static boolean releasePending;
    String[] wrappedLines;
    Image backBuffer;
    int screenMode;
    static int[] heldCards;
    static int targetX;
    static int targetY;
    static int heldOffsetX;
    static int heldOffsetY;
    static int dragSource;
    static int dragSourceDepth;
    static short[] effectFrameHeight;
    static short[] effectFrameWidth;
    static short[] effectFrameX;
    static short[] effectFrameY;
    static Image[] effectImages;
    static byte[] effectFrameImage;
    static int shadowOffset;
    static short[] effectFrameOffsetX;
    static short[] effectFrameOffsetY;
    private static int[] savedGameSizes;
    private static int optionsSize;
    private static int recordSize;
    private static long frameDelay;
    static int touchOffsetY;
    public static boolean soundActive;
    public static int volume;
    static int resumeStage;
    static String[][] tutorialPages;
    /**
     * Cards of a full run in mode 2 still waiting to be sent off; runCol and runRow mark
     * the next card to take.
     */
    static int runCardsLeft;
    static int runCol;
    static int runRow;
    static short[] spriteHeights;
    static short[] spriteWidths;
    static short[] spriteSourceX;
    static short[] spriteSourceY;
    static Image[] spriteImages;
    static byte[] spriteSlots;
    static short[] spriteOffsetX;
    static short[] spriteOffsetY;
    static int[][] effects;
    static int[][] undoCounters;
    static int[][] undoFoundationTops;
    static int[][][] undoStockPiles;
    static int[][][] undoTableau;
    static int[][] undoCellStates;
    boolean needsLayout;
    public static String[][] labelText;
    static String[][] difficultyTexts;
    public static String[][] helpStrings;
    static byte savedGameState;
    private static int advanceFade;
    private static int fadeDir;
    static Image cachedImage;
    static Thread gameThread;
    private static long frameTotalMs;
    private static long updateTimeMs;
    private static long renderTimeMs;
    private static long timerBase;
    static long pressTime;
    static long releaseTime;
    private static long frameStartTime;
    private static long lastRepaintTime;
    private static long currentTimeMs;
    private static long startTimeMs;
    private static long lastTickTime;
    private static long tickInterval;
    private static long idleSince;
    static boolean pendingMove;
    int flyPlatformCheck;
    int alphaSupportCheck;
    static String[] hintLines;
    static int cardFrameH;
    static int cardFrameW;
    static int[] cardFrameX;
    static Image cardSheet;
    boolean closePulse;
    boolean navigatePulse;
    boolean selectPulse;
    boolean refusePulse;
    public static boolean vibrationOn;
    private static int screenWidth;
    private static int screenCenterX;
    private static int zoneWidth;
    static int screenMarginBottom;
    static int screenMarginLeft;
    static int screenMarginRight;
    static int screenMarginTop;
    static int pointerX;
    static int pressX;
    static int pointerY;
    static int pressY;

    static {
        // Defaults that the options and loops read before anything else sets them; frameDelay and
        // hintDelay are only given their starting values here.
        hasMmTrack = true;
        optionFlag = true;
        deferAdvance = true;
        frameDelay = 33L;
        hintDelay = 5;
        alphaBlendingAvailable = true;
        firstRun = true;
        heightThreshold = 128;
        zoomLevel = 1;
        controllerMode = false;
        linkUrl = null;
        Runtime.getRuntime();
        pendingAction = 0;
        resumeStage = 0;
        pointerHeld = false;
        pressSeen = false;
        releasePending = false;
        pressed = false;
        touchReleased = false;
        touchDown = false;
        shadowOffset = 3;
        blinkLimit = 20;
        // The entry type sits in byte 0. For types 0 and 2, byte 2 is the item count: for example
        // {0, -1, 6, 0, 16, 5, 26, 12, 13, 7} lists six items after the header. Entry 34 is
        // overwritten by buildContinueMenu.
        mainMenuTable = new byte[][]{{0, -1, 6, 0, 16, 5, 26, 12, 13, 7}, {0, 6, 5, 0, 8, 33, 9, 32, 4},
                {0, 5, 9, 0, 24, 25, 26, 27, 28, 29, 30, 31, 32, 4}, {0, 16, 2, 0, 14, 4}, {3, 1, 0, 1}, {3, 6, 1, 1},
                {3, 5, 2, 1}, {3, 2, 3, 1}, {2, 11, 1, 1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30},
                {2, 2, 0, 1, 13, 14}, {1, 17, 1}, {3, 4, 34, 1}, {1, 7, 1}, {1, 8, 1}, {1, 16, 1}, {1, 15, 1},
                {3, 3, 17, 1}, {0, 3, 2, 0, 18, 4}, {3, 9, 19, 1}, {0, 9, 2, 0, 10, 20}, {1, 18, 1},
                {2, 2, 0, 1, 17, 18}, {1, 31, 1}, {0, 16, 2, 0, 22, 24}, {3, 1, 1, 1}, {3, 19, 23, 1}, {1, 35, 1},
                {1, 39, 1}, {1, 40, 1}, {3, 15, 30, 1}, {0, 15, 3, 0, 15, 31, 4}, {1, 41, 1}, {2, 2, 0, 1, 42, 43},
                {2, 2, 0, 1, 44, 45}, {0, 4, 3, 0, 15, 31, 4}};
        pauseMenu = new byte[][]{{0, -1, 8, 0, 2, 3, 14, 15, 16, 12, 7, 9},
                {2, 11, 1, 1, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20}, {1, 0, 1}, {1, 5, 1}, {1, 8, 1}, {1, 8, 1},
                {0, 6, 2, 0, 4, 10}, {3, 6, 6, 1}, {0, 7, 2, 0, 5, 10}, {3, 7, 8, 1}, {3, 9, 0, 1}, {1, 21, 1},
                {3, 22, 13, 1}, {0, 22, 4, 0, 1, 11, 17, 10}, {1, 23, 1}, {1, 24, 1}, {1, 25, 1}, {2, 2, 0, 1, 26, 27}};
        pauseMenuItems = new byte[]{0, -1, 8, 0, 2, 3, 14, 15, 16, 12, 7, 9};
        pauseMenuItemsShort = new byte[]{0, -1, 3, 0, 3, 7, 9};
        uiImageGroups = new int[][]{new int[0], {8, 9, 10, 11, 13, 14, 15, 16, 20, 21, 22, 23}, {0, 2, 5, 7, 8, 15, 22},
                {8, 14, 15, 17, 18, 19, 22}, {8, 14, 15, 17, 18, 19, 22}, {8, 13}, {0, 2, 4, 8, 10, 11, 15, 16, 22}};
        drawing = true;
        recordSize = 8;
        trackLimit = 6;
        fontIndex = 0;
        uiFrameData = new int[]{796160814, 1886283520};
        bgFrameData = new int[]{796156206, 1886283520};
        setFrameData = new int[]{796158766, 1886283520};
        effectFrameData = new int[]{796160872, 779120231};
        spareName = new int[]{796092416};
        buttonIconA = new int[]{796065792};
        backgroundPrefix = new int[]{794886144};
        setImagePrefix = new int[]{795541504};
        miscName = new int[]{795046446, 1886283520};
        textCodes = new int[]{795356784, 1852243968};
        auxName = new int[]{795869184};
        textData = new int[]{796161070, 1886283520};
        labelCodes = new int[]{795279360};
        int[] clickSoundRes = {795832927, 1714319470, 1728053248};
        int[] moveSoundRes = {795832878, 1886283520};
        int[] dealSoundRes = {796143662, 1886283520};
        logoPartA = new int[]{795638272};
        imageSuffix = new int[]{779120231};
        altImageSuffix = new int[]{778727527};
        (new int[1])[0] = 778922340;
        (new int[1])[0] = 778136946;
        int[] winSoundRes = {794914350, 1886283520};
        int[] menuSoundRes = {796225070, 1886283520};
        tutorialKey = new int[]{795344896};
        typeImagePrefix = new int[]{796000256};
        gameMode = 0;
        difficulty = 0;
        // Twelve modes, so gameModeCount becomes 12; tryPlaceCard, canMove and isValidCard switch
        // on values 0 to 11.
        gameModes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        gameModeCount = gameModes.length;
        redealsLeft = 2;
        animSequences = new int[][]{{0}, {7, 8, 9, 4, 5}, {1, 2, 3, 10, 11}, {7, 8, 9, 4, 5, 6, 1, 2, 3, 10, 11},
                {1, 2, 3, 10, 11, 12, 7, 8, 9, 4, 5}};
        heldCount = 7;
        hintLimit = 10;
    }

    /**
     * The thread is only created here, with this object as its Runnable; it is not started.
     * alphaSupportCheck, flyPlatformCheck and screenMode use -1 for not yet checked. Font.getFont(0, 0, 8)
     * asks for the system face, plain style, small size.
     */
    public GameState() {
        int[] imageRes = new int[1];
        imageRes[0] = 1818492928;
        this.loadingImageRes = imageRes;
        this.alphaSupportCheck = -1;
        this.flyPlatformCheck = -1;
        this.screenMode = -1;
        this.backBuffer = null;
        this.bufferGraphics = null;
        this.needsLayout = true;
        this.gameThread = new Thread(this);
        this.displayFont = Font.getFont(0, 0, 8);
    }

    /**
     * Keeps the game screen running until an action code ends it. Clearing pendingAction first
     * means a key read on an earlier screen cannot end this loop at once.
     */
    private final void runSoundPrompt() {
        gameState = 3;
        loadUiImageGroup(3);
        pendingAction = 0;
        while (true) {
            try {
                // This is the only exit, because any exception thrown by a frame is swallowed
                // below and the loop goes on.
                if (gameState != 3) {
                    break;
                }
                tickCounters();
                updateEffects();
                tick();
                switch (pendingAction) {
                    // These codes leave with soundActive set. A zero volume is replaced by
                    // 80 before being passed to setVolume, so a volume already set is kept.
                    // gameState 1 then ends the loop at the next check.
                    case 2:
                    case 20:
                    case 21:
                    case 42:
                    case 52:
                        soundActive = true;
                        if (volume == 0) {
                            volume = 80;
                        }
                        setVolume(volume);
                        gameState = 1;
                        pendingAction = 0;
                        break;
                    // These codes leave with soundActive cleared and volume 0, so setVolume
                    // receives 0.
                    case 5:
                    case 22:
                    case 35:
                    case 54:
                        soundActive = false;
                        volume = 0;
                        setVolume(volume);
                        gameState = 1;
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
     * Runs only when touchMode is set, which checkLicense does. It shows the two "obn" images
     * until 2500 ms pass or the player presses action 20, 21 or 53, and either way leaves
     * gameState at 0.
     */
    private final void runTouchIntro() {
        if (touchMode) {
            gameState = 15;
            splashImages = new Image[2];
            for (int i = 0; i < splashImages.length; i++) {
                try {
                    splashImages[i] = GameScreen.loadImage("obn" + i);
                } catch (OutOfMemoryError e) {
                }
            }
            pendingAction = 0;
            long shownAt = System.currentTimeMillis();
            while (gameState == (byte) 15) {
                tick();
                // Timed from the moment the images finished loading, so slow loading does not cut
                // into the 2500 ms.
                if (shownAt + 2500 < System.currentTimeMillis()) {
                    gameState = 0;
                }
                switch (pendingAction) {
                    case 20:
                    case 21:
                    case 53:
                        gameState = 0;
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
            splashImages = null;
        }
    }

    /**
     * The image name joins the decoded logoPartA and imageSuffix arrays. The image is clamped to the
     * screen, faded in by a step of 10, shown, faded out by a step of -10 and then released. Any
     * exception goes to the fail handler instead of reaching the caller.
     */
    private final void loadLogo() {
        loadTexts();
        gameState = 13;
        try {
            StringBuffer name = new StringBuffer().append(GameScreen.bytesToString(logoPartA));
            name.append(GameScreen.bytesToString(imageSuffix));
            logoImage = GameScreen.loadImage(name.toString());
            logoWidth = logoImage.getWidth();
            logoHeight = logoImage.getHeight();
            // Clamped per axis: a 240 by 200 image on a 176 by 208 screen becomes 176 by 200.
            logoWidth = logoWidth > screenWidth ? screenWidth : logoWidth;
            logoHeight = logoHeight > screenHeight ? screenHeight : logoHeight;
            fadeScreen(10);
            showSplash();
            fadeScreen(-10);
            logoImage = null;
        } catch (Exception e) {
            Midlet.quit();
        }
    }

    /**
     * introTicks counts the frames this screen has run, starting at 0, and the loop runs until action
     * 20, 21 or 53 sets gameState to 0.
     */
    private final void runIntroLoop() {
        introTicks = 0;
        gameState = 12;
        pendingAction = 0;
        while (gameState == 12) {
            tickCounters();
            updateEffects();
            introTicks++;
            tick();
            switch (pendingAction) {
                case 20:
                case 21:
                case 53:
                    // introTicks is set to -1 and input is polled once more before the state changes,
                    // so that poll happens with the frame counter at -1.
                    introTicks = -1;
                    tick();
                    gameState = 0;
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
        gameState = 4;
        loadEffectImages();
        loadUiImageGroup(4);
        loadBackdrop();
        if (backdrop != null) {
            fadeScreen(10);
            startTimeMs = System.currentTimeMillis();
            // The do-while runs at least one frame, then keeps going until 1000 ms have passed
            // since the fade-in finished.
            do {
                tickCounters();
                updateEffects();
                tick();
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
     * also turns on alphaBlending, which lets runTouchIntro run; a false answer leaves
     * alphaBlending as it was.
     */
    private final void checkLicense() {
        if (optionFlag) {
            optionFlag = supportsPointer();
        }
        if (!optionFlag) {
            return;
        }
        touchMode = optionFlag;
    }

    /**
     * Rebuilds entry 34 from savedModes. Each item is mainMenuTable.length plus a total, so it points
     * past the table's own entries. Byte 3 ends up as the index of the last total equal to
     * lastGameMode, and stays 0 if none match.
     */
    private static void buildContinueMenu() {
        int count = savedModes.length;
        // Example: mainMenuTable has 35 entries, savedModes is {0, 2} and lastGameMode is 2, so the
        // entry becomes {0, 4, 2, 1, 35, 37}.
        mainMenuTable[34] = new byte[(count + 4)];
        for (int i = 0; i < count; i++) {
            // The sum is cast to byte, so it keeps only the low eight bits of the result.
            mainMenuTable[34][i + 4] = (byte) (mainMenuTable.length + savedModes[i]);
            if (savedModes[i] == lastGameMode) {
                mainMenuTable[34][3] = (byte) i;
            }
        }
        mainMenuTable[34][1] = 4;
        mainMenuTable[34][2] = (byte) count;
    }

    // Inserts value into the entry after the last of the given predecessors, unless it is already there.
    private static byte[] insertMenuItem(byte[] data, int value, int[] after) {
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
     * Clearing activeAnimCount allows tryPlaceCard to act again, since it waits for that count to
     * reach zero.
     */
    private static void resetAnimations() {
        animFrames = new int[52][10];
        activeAnimCount = 0;
    }

    /**
     * Makes at most one automatic move toward the foundations per call, except for a full run in
     * mode 2. It does nothing while holding is set or animations are still active. Every card
     * sent off goes through addTimedEntry with the target index cellCount + columnCount + suit.
     */
    private static void tryPlaceCard() {
        if (holding || activeAnimCount > 0) {
            return;
        }
        // Passed to isValidCard as its rank limit, where a card ranked more than two above it is
        // refused.
        int lowestRank = lowestFoundationRank();
        boolean placed = false;
        int i;
        int placeX;
        switch (gameMode) {
            case 0:
                // Mode 0 scans the free cells from left to right, stepping x by cardOffsetX. It
                // sends the first playable card, empties its cell and counts it in emptyCellCount;
                // when no cell has one, checkPlayCard gets the turn.
                placeX = freeCellX;
                for (i = 0; i < cellCount; i++) {
                    if (isValidCard(cellStates[i], lowestRank)) {
                        int card = cellStates[i];
                        addTimedEntry(card, placeX, freeCellY, (cellCount + columnCount) + ((card & 240) >> 4), 0);
                        cellStates[i] = 0;
                        emptyCellCount++;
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
                int fullFoundations = countFullFoundations();
                // A run found earlier is sent one card per call, from runRow upward through
                // the column. The column timer is reset for each card, and cursorDepth is clamped
                // to row 0 once the column is empty.
                if (runCardsLeft > 0) {
                    addTimedEntry(tableau[runCol][runRow], originX + (runCol * cardOffsetX), originY + (runRow * cardOffsetY[runCol]), (cellCount + columnCount) + fullFoundations, 0);
                    tableau[runCol][runRow] = 0;
                    countCards(runCol);
                    cursorDepth = tableauCounts[runCol] - 1;
                    if (cursorDepth < 0) {
                        cursorDepth = 0;
                    }
                    runCardsLeft--;
                    runRow--;
                    return;
                }
                for (i = 0; i < columnCount; i++) {
                    int row = tableauCounts[i] - 1;
                    if (row >= 0) {
                        int count = 0;
                        // Only a column whose top card has rank 1 is checked. The scan then climbs
                        // while each card is one rank above the one below it in the same suit,
                        // stopping at bottomLimit.
                        if ((tableau[i][row] & 15) == 1) {
                            count = 0 + 1;
                            int suit = (tableau[i][row] & 240) >> 4;
                            while (true) {
                                row--;
                                if (row < 0) {
                                    break;
                                }
                                if (row >= bottomLimit[i]) {
                                    if (tableau[i][row + 1] + 1 == tableau[i][row] && (((tableau[i][row + 1] + 1) & 240) >> 4) == suit) {
                                        count++;
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            // Only a run of exactly 13 cards is taken. This inner loop sends all
                            // 13 cards in the same call and leaves runCardsLeft at 0.
                            if (count == 13) {
                                runCol = i;
                                runRow = tableauCounts[i] - 1;
                                runCardsLeft = 13;
                                while (runCardsLeft > 0) {
                                    addTimedEntry(tableau[runCol][runRow], originX + (runCol * cardOffsetX), originY + (runRow * cardOffsetY[runCol]), (cellCount + columnCount) + fullFoundations, 0);
                                    tableau[runCol][runRow] = 0;
                                    countCards(runCol);
                                    cursorDepth = tableauCounts[runCol] - 1;
                                    if (cursorDepth < 0) {
                                        cursorDepth = 0;
                                    }
                                    runCardsLeft--;
                                    runRow--;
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
                if (placeX != -1 && isValidCard(cellStates[placeX], lowestRank)) {
                    int card = popStackItem();
                    addTimedEntry(card, freeCellX + (placeX * freeCellWidth), freeCellY, (cellCount + columnCount) + ((card & 240) >> 4), 0);
                    cellStates[placeX] = 0;
                    // Cell 0 is refilled from the top of stockPiles[1] when that stack still holds
                    // cards, so it is not always left empty.
                    if (placeX == 0 && counters[1] != 0) {
                        cellStates[placeX] = stockPiles[1][counters[1] - 1];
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
        boolean movable = true;
        switch (gameMode) {
            case 0:
                if (onTableau()) {
                    if (tableauCounts[cursorPos] == 0) {
                        movable = false;
                        break;
                    }
                } else if (!onCell()) {
                    movable = false;
                    break;
                } else if (cellStates[cursorPos - columnCount] == 0) {
                    movable = false;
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
                if (onTableau()) {
                    if (tableauCounts[cursorPos] == 0) {
                        movable = false;
                        break;
                    }
                } else if (!onCell()) {
                    movable = false;
                    break;
                } else if (cellStates[cursorPos - columnCount] == 0) {
                    movable = false;
                    break;
                }
                break;
            default:
                break;
        }
        return movable;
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
        boolean valid = false;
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
                // check because 5 ≤ 6, and it is accepted when foundationTops[3] & 15 equals 4.
                if (((foundationTops[(card & 240) >> 4] & 15) + 1) == (card & 15)) {
                    valid = true;
                    break;
                }
                break;
            default:
                break;
        }
        return valid;
    }

    /**
     * Returns whether heldCards[0] may drop at cursorPos under gameMode. In the shared pattern, an
     * alternating-colour column needs the top card's group on the other side of 1 (0–1 versus 2–3)
     * and a rank one higher. Example: top is 7 of group 0 and the moving card is 6 of group 2, so
     * topSuit=0, movingSuit=2 and topRank=7==6+1, giving true. Any mode value not listed falls through to false.
     */
    private static boolean canMoveCard() {
        int suit;
        boolean allowed = false;
        // Dropping back on the origin is always legal, which lets toggleDragState return a
        // rejected card to where it came from.
        if (dragSource != -1 && cursorPos == dragSource && cursorDepth == dragSourceDepth) return true;
        int rank = heldCards[0] & 0xF;
        switch (gameMode) {
            case 1:
            case 3:
                // Modes 1 and 3: an empty column takes only a 13. Otherwise the tableau uses
                // alternating colours, and the foundation zone needs one rank above foundationTops[group],
                // so a stored 4 accepts only a 5 of that group.
                if (onTableau()) {
                    if (tableauCounts[cursorPos] == 0) {
                        if (rank == 13) {
                            allowed = true;
                        }
                    } else {
                        int topRank = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        int topSuit = (tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF0) >> 4;
                        int movingSuit;
                        if ((topSuit <= 1 && (movingSuit = (heldCards[0] & 0xF0) >> 4) >= 2 || (topSuit >= 2) && (movingSuit = (heldCards[0] & 0xF0) >> 4) <= 1) && topRank == rank + 1) {
                            allowed = true;
                        }
                    }
                } else if (heldCount == 1 && onFoundation() &&
                        rank == (foundationTops[suit = (heldCards[0] & 0xF0) >> 4] & 0xF) + 1) {
                    allowed = true;
                }
                break;

            case 9:
                // Mode 9 never fills an empty column and ignores group: any card one rank below
                // the top fits.
                if (onTableau()) {
                    if (tableauCounts[cursorPos] == 0) {
                        allowed = false;
                    } else {
                        int topRank = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        if (topRank == rank + 1) {
                            allowed = true;
                        }
                    }
                } else if (heldCount == 1 && onFoundation() &&
                        rank == (foundationTops[suit = (heldCards[0] & 0xF0) >> 4] & 0xF) + 1) {
                    allowed = true;
                }
                break;

            case 6:
                // Mode 6 takes only empty columns in the tableau; the foundation zone follows the usual
                // one-higher rule.
                if (onTableau()) {
                    if (tableauCounts[cursorPos] == 0) allowed = true;
                } else if (heldCount == 1 && onFoundation() &&
                        rank == (foundationTops[suit = (heldCards[0] & 0xF0) >> 4] & 0xF) + 1) {
                    allowed = true;
                }
                break;

            case 11:
            case 0:
                // Modes 0, 11 and 4 let any card fill an empty column at difficulty 0 and only a
                // 13 otherwise. When mode is 1, a free cell accepts anything; past the cells, the
                // group's foundation needs the next rank, with no onFoundation check.
                if (onTableau()) {
                    if (tableauCounts[cursorPos] == 0) {
                        if (difficulty == 0) {
                            allowed = true;
                        } else if (rank == 13) allowed = true;
                    } else {
                        int topRank = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        int topSuit = (tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF0) >> 4;
                        int movingSuit;
                        if ((topSuit <= 1 && (movingSuit = (heldCards[0] & 0xF0) >> 4) >= 2 || (topSuit >= 2) && (movingSuit = (heldCards[0] & 0xF0) >> 4) <= 1) && topRank == rank + 1) {
                            allowed = true;
                        }
                    }
                } else if (heldCount == 1) {
                    if (onCell()) {
                        if (cellStates[cursorPos - columnCount] == 0) allowed = true;
                    } else if (rank == (foundationTops[suit = (heldCards[0] & 0xF0) >> 4] & 0xF) + 1) {
                        allowed = true;
                    }
                }
                break;

            case 2:
                // Mode 2 has no foundation-zone rule: only tableau drops can pass, onto an empty column
                // or onto a card one rank higher of any group.
                if (onTableau()) {
                    if (tableauCounts[cursorPos] == 0) {
                        allowed = true;
                    } else {
                        int topRank = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        if (topRank == rank + 1) allowed = true;
                    }
                }
                break;

            case 7:
                // Mode 7 builds within one group, either up or down by one: on a top 7 of group 1,
                // a 6 or an 8 of group 1 fits.
                if (onTableau()) {
                    if (tableauCounts[cursorPos] == 0) {
                        if (difficulty == 0) {
                            allowed = true;
                        } else if (rank == 13) allowed = true;
                    } else {
                        int topRank = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        int topSuit = (tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF0) >> 4;
                        int movingSuit;
                        if ((movingSuit = (heldCards[0] & 0xF0) >> 4) == topSuit && (topRank == rank + 1 || topRank + 1 == rank)) {
                            allowed = true;
                        }
                    }
                } else if (heldCount == 1) {
                    if (rank == (foundationTops[suit = (heldCards[0] & 0xF0) >> 4] & 0xF) + 1) {
                        allowed = true;
                    }
                }
                break;

            case 5:
                // Mode 5 fills empty columns only at difficulty 0. Foundation slots are chosen by
                // position and accept one rank above or below, wrapping 13 to 1, so a slot showing
                // 13 takes a 1 or a 12.
                if (onTableau()) {
                    if (tableauCounts[cursorPos] == 0) {
                        if (difficulty == 0) allowed = true;
                    }
                } else if (heldCount == 1 && onFoundation()) {
                    if (rank == (foundationTops[cursorPos - columnCount - cellCount] & 0xF) + 1) allowed = true;
                    else if (rank == 1 && (foundationTops[cursorPos - columnCount - cellCount] & 0xF) == 13) allowed = true;
                    else if (rank + 1 == (foundationTops[cursorPos - columnCount - cellCount] & 0xF)) allowed = true;
                    else if (rank == 13 && (foundationTops[cursorPos - columnCount - cellCount] & 0xF) == 1)
                        allowed = true;
                }
                break;
            case 8:
                if (onTableau()) {
                    if (tableauCounts[cursorPos] == 0) {
                        // Mode 8 fills an empty column only with a card that was picked up from
                        // the cell zone, meaning dragSource lies in [columnCount, columnCount +
                        // cellCount).
                        if (!((dragSource < columnCount) || (dragSource >= (columnCount + cellCount)))) {
                            allowed = true;
                        }
                    } else {
                        int topRank = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        int topSuit = (tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF0) >> 4;
                        int movingSuit;
                        if ((topSuit <= 1 && (movingSuit = (heldCards[0] & 0xF0) >> 4) >= 2 || (topSuit >= 2) && (movingSuit = (heldCards[0] & 0xF0) >> 4) <= 1) && topRank == rank + 1) {
                            allowed = true;
                        }
                    }
                } else if (heldCount == 1 && onFoundation() &&
                        rank == (foundationTops[suit = (heldCards[0] & 0xF0) >> 4] & 0xF) + 1) {
                    allowed = true;
                }
                break;

            case 4:
                if (onTableau()) {
                    if (tableauCounts[cursorPos] == 0) {
                        if (difficulty == 0) {
                            allowed = true;
                        } else if (rank == 13) allowed = true;
                    } else {
                        int topRank = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        int topSuit = (tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF0) >> 4;
                        int movingSuit;
                        if ((topSuit <= 1 && (movingSuit = (heldCards[0] & 0xF0) >> 4) >= 2 || (topSuit >= 2) && (movingSuit = (heldCards[0] & 0xF0) >> 4) <= 1) && topRank == rank + 1) {
                            allowed = true;
                        }
                    }
                } else if (heldCount == 1) {
                    if (onCell()) {
                        if (cellStates[cursorPos - columnCount] == 0) allowed = true;
                    } else if (rank == (foundationTops[suit = (heldCards[0] & 0xF0) >> 4] & 0xF) + 1) {
                        allowed = true;
                    }
                }

                break;
            case 10:
                // Mode 10 checks cells and slots without looking at mode. Slots are chosen by
                // position, need the next rank, and wrap so that a 1 goes on a 13.
                if (onTableau()) {
                    if (tableauCounts[cursorPos] == 0) allowed = true;
                    else {
                        int topRank = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        int topSuit = (tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF0) >> 4;
                        int movingSuit;
                        if ((topSuit <= 1 && (movingSuit = (heldCards[0] & 0xF0) >> 4) >= 2 || (topSuit >= 2) && (movingSuit = (heldCards[0] & 0xF0) >> 4) <= 1) && topRank == rank + 1) {
                            allowed = true;
                        }
                    }
                } else if (onCell()) {
                    if (cellStates[cursorPos - columnCount] == 0) allowed = true;
                } else {
                    if (rank == (foundationTops[cursorPos - columnCount - cellCount] & 0xF) + 1) allowed = true;
                    else if (rank == 1 && (foundationTops[cursorPos - columnCount - cellCount] & 0xF) == 13)
                        allowed = true;
                }
                break;
        }
        return allowed;
    }


    /**
     * Overwrites the stored record for the selected slot when the new score ties or beats it (>=),
     * then calls showMenu and saveState(1); returns whether it stored anything.
     */
    private static boolean recordScore() {
        if (levelScore >= slotScores[GameScreen.selectedIndex]) {
            slotScores[GameScreen.selectedIndex] = levelScore;
            slotTimesMs[GameScreen.selectedIndex] = elapsedMillis;
            slotMoves[GameScreen.selectedIndex] = movesMade;
            showMenu();
            saveState((byte) 1);
            return true;
        }
        return false;
    }


    /**
     * Seeds pauseMenu[0]. Right after a saved board was restored, it copies pauseMenuItemsShort once
     * and clears the flag, so later calls copy pauseMenuItems instead. pauseMenuItemsShort must not be
     * longer than pauseMenu[0], and pauseMenuItems must be at least as long.
     */
    private static void initPauseMenu() {
        if (levelComplete) {
            levelComplete = false;
            System.arraycopy(pauseMenuItemsShort, 0, pauseMenu[0], 0, pauseMenuItemsShort.length);
        } else {
            System.arraycopy(pauseMenuItems, 0, pauseMenu[0], 0, pauseMenu[0].length);
        }
    }


    /**
     * With ignoreCase set, compares case-insensitively for ASCII letters and the Cyrillic А–Я/а–я block,
     * both of which sit 32 code points apart. Example: 'B' (66) and 'b' (98) give 66-65 == 98-97
     * == 1. Characters outside these ranges must match exactly.
     */
    private static boolean charsEqual(char c1, char c2, boolean ignoreCase) {
        if (c1 == c2) return true;
        if (ignoreCase) {
            if (c1 >= 'A' && c1 <= 'Z' && c2 >= 'a' && c2 <= 'z' && c1 - 65 == c2 - 97) return true;
            if (c1 >= 'a' && c1 <= 'z' && c2 >= 'A' && c2 <= 'Z' && c1 - 97 == c2 - 65) return true;
            if (c1 >= 'А' && c1 <= 'Я' && c2 >= 'а' && c2 <= 'я' && c1 - 1040 == c2 - 1072) return true;
            if (c1 >= 'а' && c1 <= 'я' && c2 >= 'А' && c2 <= 'Я' && c1 - 1072 == c2 - 1040) return true;
        }
        return false;
    }


    /**
     * Takes up to deckIndex non-empty tableau cards and hands each to addSprite. Each call passes a
     * start point centred horizontally at y -cardH, the card's grid position, and its column and
     * row. It then clears the tableau slot so each card is handed over only once.
     */
    private static void collectCards() {
        dealInProgress = true;
        int taken = 0;
        switch (gameMode) {
            case 0:
            case 3:
            case 7:
            case 2:
            case 5:
            case 1:
            case 8:
            case 9:
            case 10:
            case 11:
            case 4:
                int top = originY;
                // Walks row by row across the columns, so cards are taken in row order; vertical
                // spacing uses each column's own cardOffsetY.
                for (int row = 0; row < pileCapacity; row++) {
                    int x = originX;
                    for (int col = 0; col < columnCount; col++) {
                        if (taken < deckIndex && tableau[col][row] != 0) {
                            addSprite(tableau[col][row], (screenWidth - cardW) >> 1, -cardH, x, top + (row * cardOffsetY[col]), col, row);

                            tableau[col][row] = 0;
                            taken++;

                        }
                        x += cardOffsetX;
                    }
                }
                break;
            case 6:
                // Mode 6 lays out gridRowCount rows of pilesPerRow positions and reads only row 0
                // of tableau, with the column index being the number of cards taken so far.
                int y = originY;
                for (int gridRow = 0; gridRow < gridRowCount; gridRow++) {
                    int x = originX;
                    for (int pos = 0; pos < pilesPerRow; pos++) {
                        if (taken < deckIndex && tableau[taken][0] != 0) {
                            addSprite(tableau[taken][0], (screenWidth - cardW) >> 1, -cardH, x, y, taken, 0);

                            tableau[taken][0] = 0;
                            taken++;
                        }
                        x += cardOffsetX;
                    }
                    y += cardOffsetY[0];
                }
                break;
        }
    }


    /**
     * Does nothing when effectsEnabled is false. Creates the 10-slot cache on first use and builds the
     * resource name from two decoded tables around the index. Any exception, including an index of
     * 10 or more, is swallowed, leaving the slot null.
     */
    private static void loadEffectImage(int slot) {
        if (!effectsEnabled) {
            return;
        }
        if (effectImages == null) {
            effectImages = new Image[10];
        }
        try {
            effectImages[slot] = GameScreen.loadImage(new StringBuffer().append(GameScreen.bytesToString(spareName)).append(slot).append(GameScreen.bytesToString(imageSuffix)).toString());
        } catch (Exception _ex) {
        }
    }


    /**
     * Same pattern as loadEffectImage with a 25-slot cache, but it ignores effectsEnabled.
     */
    private static void loadSpriteImage(int slot) {
        if (spriteImages == null) spriteImages = new Image[25];
        try {
            spriteImages[slot] = GameScreen.loadImage(new StringBuffer().append(GameScreen.bytesToString(buttonIconA)).append(slot).append(GameScreen.bytesToString(imageSuffix)).toString());
        } catch (Exception _ex) {
        }
    }


    /**
     * Loads the image named by tableBackgroundName(imageIndexes[background]) with one suffix, retrying with the
     * imageSuffix suffix when that returns null. It then replaces it with a copy; if the copy runs
     * out of memory the loaded image is kept, while running out during the load leaves cachedImage
     * null.
     */
    private static void loadTableBackground(int background) {
        String label = tableBackgroundName(imageIndexes[background]);
        try {
            cachedImage = GameScreen.loadImage(new StringBuffer().append(label).append(GameScreen.bytesToString(altImageSuffix)).toString());
            if (cachedImage == null) cachedImage = GameScreen.loadImage(new StringBuffer().append(label).append(GameScreen.bytesToString(imageSuffix)).toString());
            try {
                cachedImage = toOpaque(cachedImage);
            } catch (OutOfMemoryError _ex) {
            }
        } catch (OutOfMemoryError _ex) {
            cachedImage = null;
        }
    }


    private static void computeScore() {
        // Starts at 10000 and subtracts elapsed milliseconds divided by 1024 (shift by 10).
        // Example: 120000 ms gives 117, and 40 moves at difficulty 0 costs 20 more, for 9863.
        // Other difficulty values get no move penalty, and the result never drops below 0.
        levelScore = 0x2710 - (int) (elapsedMillis >> 10);
        switch (difficulty) {
            case 0:
                levelScore -= movesMade >> 1;
                break;
            case 1:
                levelScore -= movesMade;
                break;
        }
        if (levelScore < 0) levelScore = 0;
    }


    /**
     * Removes the animation entry at index by copying each later entry's contents one slot down, so the array
     * objects stay in place, then zeroes the freed last slot. Example: with three entries,
     * removing 0 moves 1 to 0 and 2 to 1, then clears 2.
     */
    private static void removeAnimation(int index) {
        for (int j = index; j < activeAnimCount - 1; j++)
            System.arraycopy(animFrames[j + 1], 0, animFrames[j], 0, animFrames[j].length);
        activeAnimCount--;
        for (int k = 0; k < animFrames[activeAnimCount].length; k++) animFrames[activeAnimCount][k] = 0;
    }


    /**
     * Bytes 0–3 are a header and byte 2 is a count. It finds the last byte equal to value from index 4
     * onward and returns a new array one shorter, without it and with the count reduced. It
     * returns the same array when nothing matches.
     */
    private static byte[] removeMenuItem(byte[] data, int value) {
        int pos = -1;
        for (int k = 4; k < data.length; k++) {
            if (data[k] == value) pos = k;
        }
        if (pos == -1) return data;
        byte[] newData = new byte[data.length - 1];
        System.arraycopy(data, 0, newData, 0, pos);
        newData[2]--;
        System.arraycopy(data, pos + 1, newData, pos, newData.length - pos);
        return newData;
    }


    /**
     * Sleeps from now until deadline, if that is still ahead; an interrupted sleep just ends
     * early.
     */
    private static void sleepRemaining(long deadline, long now) {
        if (now < deadline)
            try {
                Thread.sleep(deadline - now);
            } catch (Exception _ex) {
            }
    }


    /**
     * Drops every cached image and frame table so memory can be reclaimed; anything drawn
     * afterwards needs its data loaded again first.
     */
    private static void releaseImages() {
        backgroundImages = null;
        setImages = null;
        releaseTableBackground();
        undoTableau = null;
        undoCellStates = null;
        undoFoundationTops = null;
        undoStockPiles = null;
        undoCounters = null;
        releaseBoardImages();
    }


    private static void releaseSpriteImage(int slot) {
        spriteImages[slot] = null;
    }


    private static void releaseTableBackground() {
        cachedImage = null;
    }


    private static void releaseBoardImages() {
        cardSheet = null;
        cardFrameX = null;
    }


    /**
     * holding true means a card is held. A rejected drop with pendingMove set moves the cursor
     * back to the origin and recurses. pendingMove is cleared before that call and the origin
     * always passes canMoveCard, so the recursion is one level deep and puts the card back.
     */
    private static void toggleDragState() {
        if (holding) {
            if (!canMoveCard()) {
                playEffectSound(3);
                signalError();
                if (pendingMove) {
                    pendingMove = false;
                    cursorPos = dragSource;
                    cursorDepth = dragSourceDepth;
                    toggleDragState();
                    undoIndex = wrapUndoIndex(--undoIndex);
                }
                return;
            }
            pendingMove = false;
        } else if (!canMove()) {
            playEffectSound(3);
            signalError();
            pendingMove = false;
            return;
        }
        // Blink code 5 marks a drop and 4 marks a pick-up; both are chosen before holding
        // flips.
        if (holding) playEffectSound(5);
        else playEffectSound(4);
        holding = !holding;
        anchorY = 0;
        anchorX = 0;
        // Picking up resets the offsets and calls pickUp. Dropping calls placeCards, counts the
        // move that computeScore later charges, and then calls buildMoves.
        if (holding) {
            heldOffsetX = 0;
            heldOffsetY = -2;
            saveSnapshot();
            pickUp();
        } else {
            heldOffsetY = 0;
            heldOffsetX = 0;
            placeCards();
            movesMade++;
            buildMoves();
        }
    }


    /**
     * Draws only live entries whose frame number is above 0, with the frame number minus one
     * selecting a metric offset from the entry's animSequences row.
     */
    private static void paintSprites(Graphics g) {
        for (int i = 0; i < activeAnimCount; i++) {
            int[] entry = animFrames[i];
            if (entry[1] > 0) {
                paintSprite(g, animSequences[entry[0]][entry[1] - 1], GameScreen.toPixels(entry[2]), GameScreen.toPixels(entry[3]));
            }
        }
    }

    /**
     * Offset 0 and negative byteBuffer entries draw nothing. A zero entry uses image 0, and any
     * other uses the sheet picked by cardBackIds[cardBackIndex]. Frames fully off-screen are
     * skipped; otherwise the sheet is drawn shifted so only the clipped frame shows, and the
     * full-screen clip is restored.
     */
    private static void paintSprite(Graphics g, int frame, int x, int y) {
        if (frame == 0) {
            return;
        }
        if (bgFrameImage[frame] < 0) {
            return;
        }
        int imageIndex = (bgFrameImage[frame] == 0) ? 0 : cardBackIds[cardBackIndex];
        if (backgroundImages[imageIndex] == null) {
            return;
        }
        int drawX = x + bgFrameOffsetX[frame];
        int drawY = y + bgFrameOffsetY[frame];
        if (drawX >= screenWidth || drawY >= screenHeight || drawX + bgFrameWidth[frame] < 0 || drawY + bgFrameHeight[frame] < 0) {
            return;
        }
        g.setClip(drawX, drawY, bgFrameWidth[frame], bgFrameHeight[frame]);
        g.drawImage(backgroundImages[imageIndex], drawX - bgFrameX[frame], drawY - bgFrameY[frame], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }



    /**
     * Bit 0x200 (512) selects the icon; otherwise the group nibble and rank nibble go to drawImageClipped
     * together with faceSetIndex.
     */
    private static void paintCard(Graphics g, int card, int x, int y) {
        if ((card & 0x200) == 512) {
            drawCardBack(g, x, y);
            return;
        } else {
            drawImageClipped(g, faceSetIndex, (card & 0xf0) >> 4, (card & 0xf), x, y);
            return;
        }
    }


    /**
     * Draws top edge 16, then bottom edge 17 ending at y + cardH, then tiles edge 18 between
     * them. The clip cuts off the last tile's overrun, and effectFrameHeight[18] must be positive for the
     * loop to advance.
     */
    private static void drawCardShadow(Graphics g, int x, int y) {
        if (effectImages == null || effectFrameImage == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawEffectFrame(g, 16, x, y);
        drawEffectFrame(g, 17, x, y + cardH - effectFrameHeight[17]);
        short tileSize = effectFrameHeight[18];
        int end = y + cardH;
        int fillY = y + effectFrameHeight[16];
        g.setClip(x, fillY, cardW, cardH - (effectFrameHeight[16] + effectFrameHeight[17]));
        for (int tileY = fillY; tileY <= end; tileY += tileSize) {
            drawEffectFrame(g, 18, x, tileY);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }


    /**
     * The band spans the full screen width except when framedLayout, tutorialPending or reloadPending is
     * set, or when the loop is stopped and the game is not finished.
     */
    static void drawHorizontalBar(Graphics g, int x, int width, int y) {
        if (framedLayout || ((!loopActive && !finished) || tutorialPending || reloadPending)) {
        } else {
            x = 0;
            width = screenWidth;
        }
        if (effectImages != null) {
            int oldClipY = g.getClipY();
            int oldClipH = g.getClipHeight();
            // Centres a band of height effectFrameHeight[10] on y and trims it to the caller's vertical
            // clip, so tiling cannot paint above or below it.
            int clipTop = y - (effectFrameHeight[10] >> 1);
            int clipH = effectFrameHeight[10];

            if (clipTop < oldClipY) {
                clipH -= oldClipY - clipTop;
                clipTop = oldClipY;
            }
            if (clipTop + clipH > oldClipY + oldClipH) {
                clipH = oldClipY + oldClipH - clipTop;
            }
            g.setClip(x, clipTop, screenWidth - (x << 1), clipH);
            for (int tileX = x; tileX < screenWidth - x; tileX += effectFrameWidth[10]) {
                drawEffectFrame(g, 10, tileX, y);
            }
        }
        tileHorizontalBorder(g, x, width, y);
        // Centres the side stacks vertically within the pulse-high strip: half of pulse minus half
        // of item 148's height.
        int offsetY = (panelPadding >> 1) - (spriteHeights[148] >> 1);
        drawAnimatedSprite(g, 148, 6, x, y + offsetY, 9);
        drawAnimatedSprite(g, 148, 6, screenWidth - x - spriteWidths[148], y + offsetY, 10);
    }


    /**
     * The first argument is the x start and the last is the y; it clips to width by pulse and
     * tiles sprite 102 across.
     */
    static void tileHorizontalBorder(Graphics g, int x, int width, int y) {
        g.setClip(x, y, width, panelPadding);
        for (int tileX = x; tileX < x + width; tileX = tileX + spriteWidths[102]) {
            drawSprite(g, 102, tileX, y);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }


    /**
     * Tiles sprite 101 downward at x, from y top over the given height, stepping by its height.
     */
    static void paintColumn(Graphics g, int x, int top, int height) {
        g.setClip(x, top, spriteWidths[101], height);
        for (int tileY = top; tileY < top + height; tileY = tileY + spriteHeights[101]) {
            drawSprite(g, 101, x, tileY);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }



    /**
     * Picks a variant of item index: rowIndex is variantCount - 1 - animCountdowns[countdownSlot], clamped
     * at 0. Example: variantCount 6 and a top of 2 give row 3, so item 151. It falls back to the base
     * item when the variant has no image flag or its image is not loaded.
     */
    static void drawAnimatedSprite(Graphics g, int index, int variantCount, int x, int y, int countdownSlot) {
        int rowIndex;
        if (animCountdowns == null) {
            rowIndex = 0;
        } else {
            rowIndex = variantCount - 1 - animCountdowns[countdownSlot];
        }
        if (rowIndex < 0) {
            rowIndex = 0;
        }

        int itemIndex = index + rowIndex;
        if (spriteSlots[itemIndex] < 0) {
            itemIndex = index;
        }
        if (spriteImages[spriteSlots[itemIndex]] == null) {
            itemIndex = index;
        }

        switch (spriteSlots[itemIndex]) {
            case 17:
            case 18:
            case 19:
                // Sheets wider than 256 px are drawn through a clip sized to the base image and
                // centred on x,y. Rows 2 and 4 shift the sheet up one image height to show its
                // second half, and the caller's clip is restored before returning.
                if (spriteImages[spriteSlots[itemIndex]].getWidth() > 256) {
                    int oldClipX = g.getClipX();
                    int oldClipY = g.getClipY();
                    int oldClipW = g.getClipWidth();
                    int oldClipH = g.getClipHeight();
                    int baseW = spriteImages[spriteSlots[index]].getWidth();
                    int baseH = spriteImages[spriteSlots[index]].getHeight();
                    g.setClip(x - (baseW >> 1), y - (baseH >> 1), baseW, baseH);
                    int offset = 0;

                    switch (rowIndex) {
                        case 2:
                        case 4:
                            offset = -baseH;
                            break;
                    }

                    g.drawImage(spriteImages[spriteSlots[itemIndex]], x - (baseW >> 1), y - (baseH >> 1) + offset, Graphics.TOP | Graphics.LEFT);
                    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                    return;
                }
                break;
        }
        drawSprite(g, itemIndex, x, y);
    }


   private static void drawScene(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawBackground(graphics, 14897, true);
      // Compact layout draws the tiled frame and corner pieces; otherwise only a panel of height
      // bottomBandHeight at the bottom.
      if(framedLayout) {
         drawBackdrop(graphics);
      } else {
         drawPanel(graphics, 0, screenHeight - bottomBandHeight, screenWidth, bottomBandHeight, 0, 144);
      }

      // drawHeldCards runs after drawTableau, drawFreeCells and drawFoundations, so their drop tests compare
      // against the targetX and targetY left by the previous frame's drawHeldCards.
      drawStatusBar(graphics);
      drawTableau(graphics);
      drawFreeCells(graphics);
      drawStockPile(graphics);
      drawFoundations(graphics);
      drawHeldCards(graphics);
      paintSprites(graphics);
      drawCursor(graphics);
      drawWinDialog(graphics);
      drawHint(graphics);
      drawBanner(graphics);
      drawEffects(graphics);
      // Runs last, after every hit test above has updated the cursor state.
      handleTouchZones();
   }


   private static void drawCursor(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int restY = baseY + heldShiftY + heldOffsetY;
      // Follows the anchor converted by GameScreen.toPixels unless dragging is enabled, when the
      // drag delta replaces it.
      int x = baseX + heldShiftX + heldOffsetX + GameScreen.toPixels(anchorX);
      int y = restY + GameScreen.toPixels(anchorY);
      if(touchMode && !finished && holding && touchDown) {
         int dragBaseX = baseX + heldShiftX + heldOffsetX;
         int dragBaseY = baseY + heldShiftY + heldOffsetY;
         x = dragBaseX + (pointerX - pressX);
         y = dragBaseY + (pointerY - pressY);
      }

      // The edge layer goes first at +shadowOffset so the sprite at (x, y) covers it.
      drawEffectFrame(graphics, cursorStyle + 27, x + shadowOffset, y + shadowOffset);
      drawSprite(graphics, cursorStyle + 29, x, y);
   }


   private static void drawFoundations(Graphics graphics) {
      switch(gameMode) {
         case 0:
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
            // Lays foundationSlots slots in a row from (foundationX, foundationY), cardOffsetX apart; modes
            // outside 0 to 11 draw nothing.
            int slot = 0;
            int slotX = foundationX;
            while(slot < foundationSlots) {
               graphics.setClip(0, 0, screenWidth, screenHeight);
               if(foundationTops[slot] == 0) {
                  drawMarker(graphics, slotX, foundationY);
                  drawGhost(graphics, slot, slotX + (cardW >> 1), foundationY + (cardH >> 1));
               } else {
                  paintCard(graphics, foundationTops[slot], slotX, foundationY);
               }

               // A drop lands here when the drop point lies strictly inside the slot. Slot indexes
               // follow the tableau columns and free cells, so columnCount = 8, cellCount = 4
               // and slot = 2 give cursorPos 14.
               if(touchMode && !finished && touchReleased && holding && slotX < targetX && slotX + cardW > targetX && foundationY < targetY && foundationY + cardH > targetY) {
                  cursorPos = columnCount + cellCount + slot;
                  cursorDepth = 0;
                  pendingAction = 53;
               }

               ++slot;
               slotX += cardOffsetX;
            }
         default:
      }
   }


   private static void drawStatusBar(Graphics graphics) {
      int halfMargin = sideMargin >> 1;
      drawHorizontalBar(graphics, sideMargin, screenWidth - (sideMargin << 1), screenHeight - bottomBandHeight);
      if(!framedLayout) {
         drawHorizontalBar(graphics, sideMargin, screenWidth - (sideMargin << 1), screenHeight - panelPadding);
      }

      drawEffectFrame(graphics, 35, screenCenterX + shadowOffset, screenHeight + shadowOffset);
      drawSprite(graphics, 59, screenCenterX, screenHeight);
      int leftX = sideMargin + halfMargin;
      // x first holds the inner height of the bottom band and midY its vertical centre: with bottomBandHeight 40
      // and panelPadding 4 outside compact layout, x = 32 and midY = screenHeight - 40 + 4 + 16 =
      // screenHeight - 20.
      int x = framedLayout?bottomBandHeight - spriteHeights[108] - panelPadding:bottomBandHeight - (panelPadding << 1);
      int midY = screenHeight - bottomBandHeight + panelPadding + (x >> 1);
      // Each sprite is centred on midY by subtracting half its height from spriteHeights.
      drawSprite(graphics, 58, leftX, midY - (spriteHeights[58] >> 1));
      x = leftX + (spriteWidths[58] + halfMargin);
      drawTextRow(graphics, minuteDigits, secondDigits, x, midY - (spriteHeights[72 + 1] >> 1), 20);
      // Sprite 57 is right-aligned against the margin, and the moveText digits are laid out
      // leftwards from it.
      x = screenWidth - sideMargin - halfMargin - spriteWidths[57];
      drawSprite(graphics, 57, x, midY - (spriteHeights[57] >> 1));
      x -= halfMargin + spriteWidths[72 + 1];
      if(moveText != null) {
         int digitCount = moveText.length();

         // digits are drawn from the last one leftwards
         for(int digitIndex = digitCount - 1; digitIndex >= 0; x -= spriteWidths[72 + 1]) {
            // Each digit picks sprite 73 plus its value, e.g. '7' gives 80, and every digit steps
            // by the width of sprite 73.
            drawSprite(graphics, 72 + 1 + moveText.charAt(digitIndex) - 48, x, midY - (spriteHeights[72 + 1] >> 1));
            --digitIndex;
         }
      }

   }


   // Draws one frame of a sprite sheet, limited to the frame's bounds and the current clip.
   public static void drawImageClipped(Graphics graphics, int faceSet, int sheet, int frame, int x, int y) {
      // Frame id 0 draws nothing, and a missing sheet or sheet entry is skipped too.
      if(frame != 0) {
         if(setImages[faceSet] != null && setImages[faceSet][sheet] != null) {
            // Rejects frames wholly off screen at the unshifted position; the test below repeats
            // this after adding setFrameOffsetX/setFrameOffsetY.
            if(x < screenWidth && y < screenHeight && x + setFrameWidth[frame] >= 0 && y + setFrameHeight[frame] >= 0) {
               int clipX = graphics.getClipX();
               int clipY = graphics.getClipY();
               int clipW = graphics.getClipWidth();
               int clipH = graphics.getClipHeight();
               int frameX = x + setFrameOffsetX[frame];
               int frameY = y + setFrameOffsetY[frame];
               int w = setFrameWidth[frame];
               int h = setFrameHeight[frame];
               int clippedX = frameX;
               int clippedY = frameY;
               if(frameX < screenWidth && frameY < screenHeight && frameX + w >= 0 && frameY + h >= 0) {
                  // Intersects the frame rectangle with the saved clip, e.g. a clip starting at x
                  // 0 with frameX = -5 and width 20 gives clippedX = 0 and width 15.
                  if(clippedX < clipX) {
                     w -= clipX - clippedX;
                     clippedX = clipX;
                  }

                  if(clippedY < clipY) {
                     h -= clipY - clippedY;
                     clippedY = clipY;
                  }

                  if(clippedX + w > clipX + clipW) {
                     w = clipX + clipW - clippedX;
                  }

                  if(clippedY + h > clipY + clipH) {
                     h = clipY + clipH - clippedY;
                  }

                  if(w > 0 && h > 0) {
                     graphics.setClip(clippedX, clippedY, w, h);
                     // The whole sheet is drawn shifted by setFrameX/setFrameY so only the
                     // wanted frame falls inside the narrowed clip; anchor 20 is Graphics.TOP |
                     // Graphics.LEFT.
                     graphics.drawImage(setImages[faceSet][sheet], frameX - setFrameX[frame], frameY - setFrameY[frame], 20);
                  }

                  // Restored even when the intersection is empty, so callers keep their clip.
                  graphics.setClip(clipX, clipY, clipW, clipH);
               }
            }
         }
      }
   }


   private static void drawStockPile(Graphics graphics) {
      switch(gameMode) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 8:
         case 9:
         case 10:
         case 11:
            // Modes other than 0 and 7 show one extra spot at (stockPileX, stockPileY), but nothing is
            // drawn while stockPiles or counters is null.
            if(stockPiles == null) {
               return;
            }

            if(counters == null) {
               return;
            }

            if(counters[0] == 0) {
               drawMarker(graphics, stockPileX, stockPileY);
            } else {
               drawCardBack(graphics, stockPileX, stockPileY);
            }

            // While activeAnimCount is not positive, touching the spot, widened by columnGap/2 on
            // each side, selects the index just past the last item slot.
            if(touchMode && !finished && activeAnimCount <= 0 && isPressedIn(stockPileX - (columnGap >> 1), stockPileY, cardW + columnGap, cardH)) {
               cursorPos = columnCount + cellCount + foundationSlots;
               cursorDepth = 0;
               pendingAction = 53;
               GameScreen.uiHost.selectPulse = true;
            }
         default:
      }
   }


   private static void drawTableau(Graphics graphics) {
      switch(gameMode) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
            // Draws each tableau column downwards from originY, cardOffsetX apart, hit-testing
            // only the visible strip of each card.
            int colX = originX;

            for(int col = 0; col < columnCount; colX += cardOffsetX) {
               // Fixed before the rows are walked, so a selection changed inside this loop moves
               // the layout only from the next frame.
               boolean selectedColumn = col == cursorPos;
               int cardY = originY;

               for(int row = 0; row < pileCapacity && tableau[col][row] != 0; row++) {
                  paintCard(graphics, tableau[col][row], colX, cardY);
                  if(touchMode && !finished) {
                     int hitHeight = cardOffsetY[col];
                     // The card at cursorDepth in the selected column is spaced by
                     // selectedRowHeight, so its touch strip is that tall.
                     if(selectedColumn && cursorDepth == row) {
                        hitHeight = selectedRowHeight;
                     }

                     // the last card of a column can be touched over its full height
                     if(row + 1 >= pileCapacity || tableau[col][row + 1] == 0) {
                        hitHeight = cardH;
                     }

                     if(tryPendingAction(colX - (columnGap >> 1), cardY, cardW + columnGap, hitHeight)) {
                        cursorPos = col;
                        snapCursorDepth(cursorPos);
                        // Touch only moves cursorDepth down; touching a card above it sets
                        // pendingAction to 0 and flags hints instead.
                        if(row > cursorDepth) {
                           cursorDepth = row;
                        }

                        if(row < cursorDepth) {
                           pendingAction = 0;
                           GameScreen.uiHost.selectPulse = true;
                        }
                     }
                  }

                  // Must match the hitHeight rule above so the touch strips line up with the drawn
                  // cards.
                  cardY += selectedColumn && cursorDepth == row?selectedRowHeight:cardOffsetY[col];
               }

               // The drop zone is the whole column area, penalty tall from originY, not just its
               // cards.
               if(touchMode && !finished && touchReleased && holding && colX - (columnGap >> 1) < targetX && colX + cardW + columnGap > targetX && originY < targetY && originY + pileAreaHeight > targetY) {
                  cursorPos = col;
                  snapCursorDepth(cursorPos);
                  pendingAction = 53;
               }

               ++col;
            }
            return;
         case 6:
            // Mode 6 fills gridRowCount rows of pilesPerRow slots, reading row 0 of tableau
            // entries in row-major order: with pilesPerRow = 4, the third slot of the second row
            // is entry 6.
            int rowTop = originY;
            int slot = 0;

            for(int gridRow = 0; gridRow < gridRowCount; rowTop += cardOffsetY[0]) {
               int slotX = originX;

               for(int i = 0; i < pilesPerRow; slotX += cardOffsetX) {
                  paintCard(graphics, tableau[slot++][0], slotX, rowTop);
                  if(touchMode && !finished && tryPendingAction(slotX, rowTop, cardW, cardH)) {
                     cursorPos = slot - 1;
                     snapCursorDepth(cursorPos);
                  }

                  if(touchMode && !finished && touchReleased && holding && slotX < targetX && slotX + cardW > targetX && rowTop < targetY && rowTop + cardH > targetY) {
                     cursorPos = slot - 1;
                     snapCursorDepth(cursorPos);
                     pendingAction = 53;
                  }

                  ++i;
               }

               ++gridRow;
            }
         default:
      }
   }


   private static void drawHint(Graphics graphics) {
      // Runs only while blinkOn is set and hintMoveCount is positive.
      if(blinkOn && hintMoveCount > 0) {
         int column;
         int row;
         // alternates between the two positions of the current entry
         if(hintBlinkTimer < blinkLimit >> 1) {
            column = hintMoves[hintIndex][0];
            row = hintMoves[hintIndex][1];
         } else {
            column = hintMoves[hintIndex][2];
            row = hintMoves[hintIndex][3];
         }

         int cardX = originX + column * cardOffsetX;
         int cardY = originY + row * cardOffsetY[column];
         paintCard(graphics, tableau[column][row], cardX, cardY);
         // 4 - 1 binds before &, so this is hintBlinkTimer & 3: the overlay shows on three ticks of
         // every four, e.g. 5, 6 and 7 but not 8.
         if((hintBlinkTimer & 4 - 1) != 0) {
            // With alphaBlendingAvailable the fill goes through ShapeDraw.blendRect; otherwise an opaque
            // black rectangle is drawn.
            if(alphaBlendingAvailable) {
               ShapeDraw.blendRect(graphics, cardX, cardY, cardW, cardH, 0);
            } else {
               graphics.setColor(0);
               graphics.fillRect(cardX, cardY, cardW, cardH);
            }

            drawSprite(graphics, 24 + 100, cardX + (cardW >> 1), cardY + (cardH >> 1));
         }
      }
   }


   private static void drawBanner(Graphics graphics) {
      if(bannerShown) {
         drawTitleBar(graphics, labelText[2 + 1][26]);
      }

   }


   private static void drawMarker(Graphics graphics, int x, int y) {
      drawSprite(graphics, 61, x, y);
   }


   static void drawBackdrop(Graphics graphics) {
      // The frame and edge tiles are drawn when play is not in state 2 and not finished, when
      // reloadPending is set, or when there is no cachedImage.
      if(gameState != 2 && !finished || reloadPending || cachedImage == null) {
         // In state 2 without a background image the bottom band is painted first so the tiles
         // cover it.
         if(gameState == 2 && cachedImage == null) {
            drawPanel(graphics, 0, screenHeight - bottomBandHeight, screenWidth, bottomBandHeight, 0, 144);
         }

         drawTiledFrame(graphics);

         int step;
         // Left and right columns step by sprite 109's height, top and bottom rows by sprite 108's
         // width; the last tile may run past the edge.
         for(step = 0; step < screenHeight; step += spriteHeights[109]) {
            drawSprite(graphics, 109, 0, step);
            drawSprite(graphics, 109, screenWidth - sideMargin, step);
         }

         for(step = 0; step < screenWidth; step += spriteWidths[108]) {
            drawSprite(graphics, 108, step, 0);
            drawSprite(graphics, 108, step, screenHeight - bottomMargin);
         }
      }

      // The two top corner pieces use this wider condition; the bottom two are always drawn.
      if(framedLayout || gameState != 2 && !finished || reloadPending) {
         drawAnimatedSprite(graphics, 154, 6, 0, 0, 0);
         drawAnimatedSprite(graphics, 154, 6, screenWidth - spriteWidths[154], 0, 1);
      }

      drawAnimatedSprite(graphics, 154, 6, 0, screenHeight - spriteHeights[154], 2);
      drawAnimatedSprite(graphics, 154, 6, screenWidth - spriteWidths[154], screenHeight - spriteHeights[154], 3);
      if(finished) {
         return;
      }

      // Cases fall through: state 5 returns under firstRun and otherwise joins 1 and 9, which skip
      // the piece in screen modes 1 and 2 and return while tutorialPending, then join 3, 4, 6 and 12.
      switch(gameState) {
         case 5:
            if(firstRun) {
               return;
            }
         case 1:
         case 9:
            if(GameScreen.screenMode == 1 || GameScreen.screenMode == 2) {
               break;
            }

            if(tutorialPending) {
               return;
            }
         case 3:
         case 4:
         case 6:
         case 12:
            // The shift applies to the whole difference, centring the piece between panelPadding
            // and bottomMargin in the band: bottomBandHeight 40, bottomMargin 6 and panelPadding 4 give
            // screenHeight - 40 + 4 + 15.
            drawAnimatedSprite(graphics, 160, 8, screenWidth >> 1, screenHeight - bottomBandHeight + panelPadding + (bottomBandHeight - bottomMargin - panelPadding >> 1), 5);
            break;
         default:
            break;
      }

   }


   private static void drawTableFrame(Graphics graphics) {
      // Paints the bottom band, tiled frame and edge tiles with no condition, the same sequence
      // drawBackdrop draws under its condition.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawPanel(graphics, 0, screenHeight - bottomBandHeight, screenWidth, bottomBandHeight, 0, 144);
      drawTiledFrame(graphics);

      int step;
      for(step = 0; step < screenHeight; step += spriteHeights[109]) {
         drawSprite(graphics, 109, 0, step);
         drawSprite(graphics, 109, screenWidth - sideMargin, step);
      }

      for(step = 0; step < screenWidth; step += spriteWidths[108]) {
         drawSprite(graphics, 108, step, 0);
         drawSprite(graphics, 108, step, screenHeight - bottomMargin);
      }

   }


   static void drawCaption(Graphics graphics, int x, int y) {
      // Layered like drawCursor: edge 14 at +shadowOffset, then sprite 90 over it.
      drawEffectFrame(graphics, 14, x + shadowOffset, y + shadowOffset);
      drawSprite(graphics, 90, x, y);
   }


   // Corners first, then the top/bottom and left/right edge tiles, each clipped between the corners.
   private static void drawTiledFrame(Graphics graphics) {
      // Draws nothing until effectImages and effectFrameImage are both set.
      if(effectImages != null && effectFrameImage != null) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipW = graphics.getClipWidth();
         int clipH = graphics.getClipHeight();
         // Edge tiles fill only between the corners: with screenWidth 240 and effectFrameWidth[8] = 12 the
         // top strip spans x 12 to 228.
         short cornerW = effectFrameWidth[8];
         drawEffectFrame(graphics, 8, 0, 0);
         drawEffectFrame(graphics, 6, screenWidth, 0);
         drawEffectFrame(graphics, 2, 0, screenHeight);
         drawEffectFrame(graphics, 5, screenWidth, screenHeight);

         int x = cornerW;
         int y = 0;
         int w = screenWidth - (cornerW << 1);
         int h = screenHeight;
         if(x < clipX) {
            w -= clipX - x;
            x = clipX;
         }
         // The strip starts at y 0, so this is the same clip intersection as the others with y
         // written as a literal.
         if(0 < clipY) {
            h -= clipY - 0;
            y = clipY;
         }
         if(x + w > clipX + clipW) {
            w = clipX + clipW - x;
         }
         if(y + h > clipY + clipH) {
            h = clipY + clipH - y;
         }
         graphics.setClip(x, y, w, h);

         int tileX;
         for(tileX = cornerW; tileX < screenWidth - cornerW; tileX += effectFrameWidth[7]) {
            drawEffectFrame(graphics, 7, tileX, 0);
            drawEffectFrame(graphics, 1, tileX, screenHeight);
         }

         x = 0;
         y = cornerW;
         w = screenWidth;
         h = screenHeight - (cornerW << 1);
         if(x < clipX) {
            w -= clipX - x;
            x = clipX;
         }
         if(y < clipY) {
            h -= clipY - y;
            y = clipY;
         }
         if(x + w > clipX + clipW) {
            w = clipX + clipW - x;
         }
         if(y + h > clipY + clipH) {
            h = clipY + clipH - y;
         }
         graphics.setClip(x, y, w, h);

         int tileY;
         for(tileY = cornerW; tileY < screenHeight - cornerW; tileY += effectFrameHeight[3]) {
            drawEffectFrame(graphics, 3, 0, tileY);
            drawEffectFrame(graphics, 4, screenWidth, tileY);
         }

         // Restores the caller's clip, which both strips replaced.
         graphics.setClip(clipX, clipY, clipW, clipH);
      }

   }


   private static void drawFreeCells(Graphics graphics) {
      switch(gameMode) {
      case 0:
      case 10:
         // Free cells run from freeCellX, freeCellWidth apart, and their cursor indexes follow the
         // tableau columns, e.g. columnCount = 8 and cell 1 give 9.
         int cell = 0;

         for(int cellX = freeCellX; cell < cellCount; cellX += freeCellWidth) {
            if(cellStates[cell] == 0) {
               drawMarker(graphics, cellX, freeCellY);
               // Modes 0 and 10 also show empty cells as markers and accept drops on them.
               if(touchMode && !finished && touchReleased && holding && cellX < targetX && cellX + cardW > targetX && freeCellY < targetY && freeCellY + cardH > targetY) {
                  cursorPos = columnCount + cell;
                  cursorDepth = 0;
                  pendingAction = 53;
               }
            } else {
               paintCard(graphics, cellStates[cell], cellX, freeCellY);
               if(touchMode && !finished && tryPendingAction(cellX, freeCellY, cardW, cardH)) {
                  cursorPos = columnCount + cell;
                  cursorDepth = 0;
               }
            }

            ++cell;
         }
         return;
      case 1:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 11:
         // These modes draw and select only occupied cells; mode 2 draws no free cells.
         int cellIndex = 0;

         for(int cellX = freeCellX; cellIndex < cellCount; cellX += freeCellWidth) {
            if(cellStates[cellIndex] != 0) {
               paintCard(graphics, cellStates[cellIndex], cellX, freeCellY);
               if(touchMode && !finished && tryPendingAction(cellX, freeCellY, cardW, cardH)) {
                  cursorPos = columnCount + cellIndex;
                  cursorDepth = 0;
               }
            }

            ++cellIndex;
         }
      default:
      }
   }


   private static void drawDialog(Graphics graphics) {
      // Clipped to the dialog box; its four lines start one dialogLineHeight spacing below dialogY.
      graphics.setClip(dialogX, dialogY, dialogWidth, dialogHeight);
      drawPanel(graphics, dialogX, dialogY, dialogWidth, dialogHeight, 0, 160);
      graphics.setColor(16777215);
      // The outline is one pixel short in each size so it stays inside the clip set above.
      graphics.drawRect(dialogX, dialogY, dialogWidth - 1, dialogHeight - 1);
      int cx = dialogX + (dialogWidth >> 1);
      int lineY = dialogY + dialogLineHeight;
      // Lines are centred on cx with textFonts[fontIndex]: a title, then formatTime(elapsedMillis),
      // movesMade and levelScore after their labels.
      textFonts[fontIndex].drawString(graphics, labelText[2 + 1][0], cx, lineY, 33);
      lineY += dialogLineHeight;
      textFonts[fontIndex].drawString(graphics, new StringBuffer().append(labelText[2 + 1][22]).append(formatTime(elapsedMillis)).toString(), cx, lineY, 33);
      lineY += dialogLineHeight;
      textFonts[fontIndex].drawString(graphics, new StringBuffer().append(labelText[2 + 1][23]).append(movesMade).toString(), cx, lineY, 33);
      lineY += dialogLineHeight;
      textFonts[fontIndex].drawString(graphics, new StringBuffer().append(labelText[2 + 1][24]).append(levelScore).toString(), cx, lineY, 33);
   }


   static void drawButton(Graphics graphics, int buttonId, int x, int y) {
      int edgeId;
      int overlayShift;
      // Button 97 uses edge 11 and lifts its overlay frame 6 by sprite 199's height; every other
      // id uses edge 12 and frame 7 at the button position.
      switch(buttonId) {
      case 97:
         edgeId = 11;
         overlayShift = -spriteHeights[199];
         break;
      default:
         edgeId = 12;
         overlayShift = 0;
      }

      drawEffectFrame(graphics, edgeId, x + shadowOffset, y + shadowOffset);
      drawSprite(graphics, buttonId, x, y);
      drawAnimatedSprite(graphics, 199, 6, x, y + overlayShift, buttonId == 97?6:7);
   }


   static void drawCardBack(Graphics graphics, int x, int y) {
      drawSprite(graphics, cardBackIds[cardBackIndex], x, y);
   }


   private static void drawHeldCards(Graphics graphics) {
      // Draws the held stack only when holding and heldCount is nonzero; unlike drawCursor, the
      // position leaves out heldShiftX and heldShiftY.
      if(holding && heldCount != 0) {
         graphics.setColor(0);
         int x = baseX + heldOffsetX + GameScreen.toPixels(anchorX);
         int y = baseY + heldOffsetY + GameScreen.toPixels(anchorY);
         if(touchMode && !finished && touchDown) {
            int dragBaseX = baseX + heldOffsetX;
            int dragBaseY = baseY + heldOffsetY;
            x = dragBaseX + (pointerX - pressX);
            y = dragBaseY + (pointerY - pressY);
         }

         // The drop point is the centre of the first held card, e.g. x 100 with cardW 30 gives
         // targetX 115; the hit tests in the other draw methods read it.
         targetX = x + (cardW >> 1);
         targetY = y + (cardH >> 1);
         int cardY = y;

         for(int i = 0; i < heldCount; ++i) {
            // Each held card is drawn against the full screen clip, whatever the previous draw
            // left.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawCardShadow(graphics, x + shadowOffset, cardY + shadowOffset);
            paintCard(graphics, heldCards[i], x, cardY);
            // Held cards stack downwards using the selected-row spacing.
            cardY += selectedRowHeight;
         }

      }
   }


    // Draws sprite id at (x, y), clipped to the current clip area.
    public static void drawEffectFrame(Graphics graphics, int id, int x, int y) {
        // Nothing is drawn unless drawing is set, the tables are loaded and the id is not 0.
        if (!drawing) {
            return;
        }
        if (effectImages == null || effectFrameImage == null) {
            return;
        }
        if (id == 0) {
            return;
        }
        if (effectFrameImage[id] < 0) {
            return;
        }
        if (effectImages[(effectFrameImage[id])] == null) {
            return;
        }
        // The caller's clip is saved so it can be restored after narrowing it to this sprite.
        int originalClipX = graphics.getClipX();
        int originalClipY = graphics.getClipY();
        int originalClipW = graphics.getClipWidth();
        int originalClipH = graphics.getClipHeight();
        int drawX = x + effectFrameOffsetX[id];
        int drawY = y + effectFrameOffsetY[id];
        int width = effectFrameWidth[id];
        int height = effectFrameHeight[id];
        int clipX = drawX;
        int clipY = drawY;
        // Culls sprites wholly off screen before any clip work is done.
        if (drawX >= screenWidth || drawY >= screenHeight || drawX + width < 0 || drawY + height < 0) {
            return;
        }
        // Intersects the sprite box with the saved clip. Example: clip x 10, drawX 4, width 20
        // gives clipX 10 and width 14.
        if (clipX < originalClipX) {
            width -= originalClipX - clipX;
            clipX = originalClipX;
        }
        if (clipY < originalClipY) {
            height -= originalClipY - clipY;
            clipY = originalClipY;
        }
        if (clipX + width > originalClipX + originalClipW) {
            width = originalClipX + originalClipW - clipX;
        }
        if (clipY + height > originalClipY + originalClipH) {
            height = originalClipY + originalClipH - clipY;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        // The sheet is drawn shifted by the source offset, so only this sprite's cell shows
        // through the clip at (drawX, drawY).
        graphics.setClip(clipX, clipY, width, height);
        graphics.drawImage(effectImages[(effectFrameImage[id])], drawX - effectFrameX[id], drawY - effectFrameY[id], 20);
        // Restores the caller's clip so later drawing is not cut to this sprite.
        graphics.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
    }


    // Draws sprite id at (x, y), clipped to the current clip area.
    public static void drawSprite(Graphics graphics, int id, int x, int y) {
        // Works like drawEffectFrame but reads the second set of tables and spriteImages, and has no
        // drawing check.
        if (id == 0) {
            return;
        }
        if (spriteSlots[id] < 0) {
            return;
        }
        if (spriteImages[(spriteSlots[id])] == null) {
            return;
        }
        int originalClipX = graphics.getClipX();
        int originalClipY = graphics.getClipY();
        int originalClipW = graphics.getClipWidth();
        int originalClipH = graphics.getClipHeight();
        int drawX = x + spriteOffsetX[id];
        int drawY = y + spriteOffsetY[id];
        int width = spriteWidths[id];
        int height = spriteHeights[id];
        int clipX = drawX;
        int clipY = drawY;
        if (drawX >= screenWidth || drawY >= screenHeight || drawX + width < 0 || drawY + height < 0) {
            return;
        }
        if (clipX < originalClipX) {
            width -= originalClipX - clipX;
            clipX = originalClipX;
        }
        if (clipY < originalClipY) {
            height -= originalClipY - clipY;
            clipY = originalClipY;
        }
        if (clipX + width > originalClipX + originalClipW) {
            width = originalClipX + originalClipW - clipX;
        }
        if (clipY + height > originalClipY + originalClipH) {
            height = originalClipY + originalClipH - clipY;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.setClip(clipX, clipY, width, height);
        graphics.drawImage(spriteImages[(spriteSlots[id])], drawX - spriteSourceX[id], drawY - spriteSourceY[id], 20);
        graphics.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
    }


    static void drawEffects(Graphics graphics) {
        if (effects == null) {
            return;
        }
        // Walks rows from effectCount - 1 down to 0, so lower rows are painted last and end up on top.
        // Example: [0]=220 and [1]=2 draw face sprite 5 and back sprite 222.
        for (int i = effectCount - 1; i >= 0; i--) {
            if (effects[i][1] >= 0) {
                drawEffectFrame(graphics, effects[i][0] + effects[i][1] - 217, effects[i][2], effects[i][3]);
                drawSprite(graphics, effects[i][0] + effects[i][1], effects[i][2], effects[i][3]);
            }
        }
    }



    static void drawBackground(Graphics graphics, int color, boolean withIcon) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // A full backdrop replaces the layered path; otherwise cachedImage is drawn and darkened
        // by blendRect once advanceFade passes 7.
        if (backdrop != null) {
            graphics.drawImage(backdrop, 0, 0, 20);
        } else {
            if (cachedImage != null) {
                graphics.drawImage(cachedImage, 0, 0, 20);
            }
            if (alphaBlendingAvailable && advanceFade > 7) {
                ShapeDraw.blendRect(graphics, 0, 0, screenWidth, screenHeight, 0);
            }
        }
        // The icon is drawn as sprite 194 at the screen centre, raised by bottomBandHeight.
        if (spriteImages[(spriteSlots[194])] != null && withIcon) {
            drawAnimatedSprite(graphics, 194, 5, screenCenterX, centerY - bottomBandHeight, 4);
        }
    }


    private static void drawTextRow(Graphics graphics, int[] leftIds, int[] rightIds, int x, int y, int flags) {
        // Flag bit 1 shifts the row left by 2.5 digit widths, which centres a five-cell row of two
        // digits, separator and two digits on x.
        if ((flags & 1) == 1) {
            x -= (2 * spriteWidths[73]) + (spriteWidths[73] >> 1);
        }
        int spacing = spriteWidths[73];
        for (int i = 0; i < leftIds.length; i++) {
            drawSprite(graphics, 73 + leftIds[i], x, y);
            x += spacing;
        }
        // Sprite 73+11 is centred in its own digit-width cell between the two groups.
        drawSprite(graphics, 73 + 11, x + (spriteWidths[73] >> 1) - (spriteWidths[73 + 11] >> 1), y);
        x += spacing;
        for (int i = 0; i < rightIds.length; i++) {
            drawSprite(graphics, 73 + rightIds[i], x, y);
            x += spacing;
        }
    }


    private static void drawList(Graphics graphics, int bottom) {
        int rowHeight = GameScreen.fonts[0].getHeight();
        int menuHeight = 0;
        // Runs length + 1 times, so the panel gets one extra row. Example: 3 lines at height 12
        // give 48.
        for (int n = hintLines.length; n >= 0; n--) {
            menuHeight += rowHeight;
        }
        // The panel's bottom edge sits on bottom; text starts one row below the panel top.
        int lineY = bottom - menuHeight;
        int left = 0;
        int width = screenWidth;
        if (framedLayout) {
            left = sideMargin;
            width = screenWidth - (sideMargin * 2);
        }
        drawPanel(graphics, left, lineY, width, menuHeight, 0, 128);
        lineY += rowHeight;
        for (int i = 0; i < hintLines.length; i++) {
            GameScreen.fonts[0].drawString(graphics, hintLines[i], screenCenterX, lineY, 3);
            lineY += rowHeight;
        }
    }


    private static void drawHintStrip(Graphics graphics) {
        if (tutorialPending || dealInProgress) {
            return;
        }
        if (hintCycling && touchMode) {
            // hintTicks advances once per call, so the highlight shows for 3 of every 8 frames.
            hintTicks++;
            int listBottom = screenHeight - (screenMarginBottom * 2);
            boolean highlight = (hintTicks & 7) < 3;
            int cellX = 0;
            // hintLine 0–2 picks one of three equal cells across the bottom strip; any other
            // value leaves x at 0.
            switch (hintLine) {
                case 0:
                    cellX = 0;
                    break;
                case 1:
                    cellX = zoneWidth;
                    break;
                case 2:
                    cellX = zoneWidth + zoneWidth;
                    break;
                default:
                    break;
            }
            if (highlight) {
                drawPanel(graphics, cellX, screenHeight - screenMarginBottom, zoneWidth, screenMarginBottom, 16777215, 128);
                graphics.setColor(16777215);
                graphics.drawRect(cellX, screenHeight - screenMarginBottom, zoneWidth - 1, screenMarginBottom - 1);
            }
            drawList(graphics, listBottom);
        }
    }


    /**
     * Centres the frame on (x, y). The clip is left at the frame rectangle, so later drawing needs
     * its own setClip.
     */
    private static void drawGhost(Graphics graphics, int frame, int x, int y) {
        if (cardSheet == null) {
            return;
        }
        int left = x - (cardFrameW >> 1);
        int top = y - (cardFrameH >> 1);
        graphics.setClip(left, top, cardFrameW, cardFrameH);
        graphics.drawImage(cardSheet, left - cardFrameX[frame], top, 20);
    }


    static void showPleaseWait() {
        // createHandle runs while gameState reads 8; the earlier value is saved in savedGameState and put
        // back, so every call overwrites savedGameState.
        savedGameState = gameState;
        gameState = 8;
        Midlet.canvas.tick();
        gameState = savedGameState;
    }


    private static void drawTitleBar(Graphics graphics, String text) {
        int left = sideMargin;

        // Places the bar above the height of sprite 59 at the bottom of the screen, 9 pixels above
        // it and one font line high plus 6.
        int top = (screenHeight - spriteHeights[59] - textFonts[fontIndex].getHeight()) - 6 - 3;

        int width = screenWidth - (sideMargin * 2);
        int height = textFonts[fontIndex].getHeight() + 6;
        // Only left and width change in this branch, giving a full-width bar: pending in compact
        // layout, or not compact with savedGameState 1, finished and nothing pending.
        if ((pauseAllPlayers && framedLayout) || (!framedLayout && savedGameState == 1 && finished && !pauseAllPlayers)) {
            left = 0;
            top = (screenHeight - spriteHeights[59] - textFonts[fontIndex].getHeight()) - 6 - 3;
            width = screenWidth;
            height = textFonts[fontIndex].getHeight() + 6;
        }
        drawPanel(graphics, left, top, width, height, 0, 144);
        textFonts[fontIndex].drawString(graphics, text, screenCenterX, top + textFonts[fontIndex].getHeight() + 3, 33);
    }


    private static void drawWinDialog(Graphics graphics) {
        if (!levelComplete) {
            return;
        }
        drawDialog(graphics);
        // When isTapped reports the whole screen, queues action 53 on GameScreen.uiHost.
        if (isTapped(0, 0, screenWidth, screenHeight)) {
            pendingAction = 53;
            GameScreen.uiHost.selectPulse = true;
        }
    }


    private static void finishAnimations() {
        // Hands every queued record to applyRecord at once, then empties the queue.
        for (int i = 0; i < activeAnimCount; i++) {
            applyRecord(animFrames[i]);
        }
        activeAnimCount = 0;
        // A pending dealInProgress becomes tutorialPending, which then suppresses drawTableFrame.
        if (dealInProgress) {
            dealInProgress = false;
            tutorialPending = true;
        }
    }


    static void drawPanel(Graphics graphics, int x, int y, int w, int h, int color, int alpha) {
        // With alphaBlendingAvailable the colour is blended by ShapeDraw and alpha is ignored; otherwise
        // GameScreen.drawDashes gets the alpha.
        if (alphaBlendingAvailable) {
            ShapeDraw.blendRect(graphics, x, y, w, h, color);
            return;
        }
        GameScreen.drawDashes(graphics, x, y, w, h, color, alpha);
    }


    private static void resumePlay() {
        mainMenuActive = false;
        loopActive = true;
        GameController.resume();
    }


    private static void showMenu() {
        stopMusic();
        ScreenManager.showMenu(backdrop);
    }


    private static void openUrl() {
        try {
            // Only a successful platformRequest stops the loop and sets exitRequested; on failure
            // a message made of texts[9][0] and the address is shown, and any second exception is
            // ignored.
            Midlet.midlet.platformRequest(linkUrl);
            mainMenuActive = false;
            loopActive = false;
            exitRequested = true;
        } catch (Exception e) {
            try {
                ScreenManager.showMessage(null, new StringBuffer().append(ScreenManager.texts[9][0]).append(linkUrl).toString());
            } catch (Exception e2) {
            }
        }
    }


    private static void returnToMenu() {
        // With help open this resumes the game instead of leaving for the menu.
        if (controllerMode) {
            resumePlay();
            return;
        }
        stopMusic();
        ScreenManager.returnToMenu(backdrop);
    }


    public final void start() {
        // gameThread must already exist; starting the same Thread twice throws
        // IllegalThreadStateException.
        Display.getDisplay(Midlet.midlet).setCurrent(this);
        gameThread.start();
    }


    private static int countTracks(String prefix) {
        int n;
        // Counts consecutive numbered resources with any of four extensions and stops at the first
        // gap. Example: prefix0.mid and prefix1.mp3 present, prefix2 absent, gives 2.
        for (n = 0;
             GameScreen.resourceLoader.resourceLength(new StringBuffer().append(prefix).append(n).append(".mid").toString()) > 0
                     || GameScreen.resourceLoader.resourceLength(new StringBuffer().append(prefix).append(n).append(".amr").toString()) > 0
                     || GameScreen.resourceLoader.resourceLength(new StringBuffer().append(prefix).append(n).append(".mp3").toString()) > 0
                     || GameScreen.resourceLoader.resourceLength(new StringBuffer().append(prefix).append(n).append(".wav").toString()) > 0; n++) {
        }
        return n;
    }


    private static int popStackItem() {
        int value = 0;
        // Pops the top of stockPiles[1] and zeroes its slot; an empty stack returns 0 and leaves the
        // count alone.
        if (counters[1] != 0) {
            value = stockPiles[1][counters[1] - 1];
            stockPiles[1][counters[1] - 1] = 0;
            counters[1]--;
        }
        return value;
    }


    private static int lastNonZeroIndex() {
        if (cellStates == null) {
            return -1;
        }
        // Returns -1 when the array is null or all zero.
        int i = cellStates.length - 1;
        while (i >= 0 && cellStates[i] == 0) {
            i--;
        }
        return i;
    }


    private static int lowestFoundationRank() {
        // Minimum low nibble over the first foundationSlots foundationTops, starting at 15, so with no
        // entries the result is 15.
        int min = 15;
        for (int i = 0; i < foundationSlots; i++) {
            if ((foundationTops[i] & 15) < min) {
                min = foundationTops[i] & 15;
            }
        }
        return min;
    }


    private static int countFullFoundations() {
        int i = 0;
        // Counts only the leading run of entries whose low nibble is 13; the first other value
        // ends the count.
        while (i < foundationSlots && (foundationTops[i] & 15) == 13) {
            i++;
        }
        return i;
    }


    private static int findRunStart(int col) {
        // Returns the row where the movable run at the bottom of col starts. Example: count 5 with
        // rows 2–4 joining gives offset -3 and result 2; a column out of range gives -1, mode 6
        // and an empty column give 0.
        if (col >= columnCount) {
            return -1;
        }
        int runStart = 0;
        if (gameMode == 6) {
            return 0;
        } else if (tableauCounts[col] != 0) {
            int offset = -1;
            int topRow = tableauCounts[col] - 1;
            while (canMoveTo(offset, col, topRow)) {
                offset--;
            }
            return topRow + (offset + 1);
        }
        return runStart;
    }


    private static int getHeaderSize() {
        // 43 plus two for each slot.
        int size = 42 + 1;
        return size += gameModeCount * 2;
    }


    private static int computeSize() {
        // Each block adds one that is counted even when its array is null, plus two per stored
        // value and two or four extra when the array exists.
        int size = 0;
        if (tableau != null) {
            size += pileCapacity * columnCount * 2;
            size += 2;
            size += 2;
        }
        size++;
        if (cellStates != null) {
            size += cellCount * 2;
            size += 2;
        }
        size++;
        if (foundationTops != null) {
            size += foundationSlots * 2;
            size += 2;
        }
        size++;
        if (stockPiles != null) {
            size += stockPiles[0].length * 2 * 2;
            size += counters.length * 2;
        }
        size++;
        size += 4;
        size += 2;
        size += 2;
        return size;
    }


    private static String tableBackgroundName(int number) {
        String prefix = "b";
        // Pads one digit to two: 7 gives "b07", 12 gives "b12" and 100 gives "b100".
        if (number < 10) {
            prefix = new StringBuffer().append(prefix).append("0").toString();
        }
        return new StringBuffer().append(prefix).append(number).toString();
    }


    private static String formatTime(long millis) {
        int time = (int) (millis / 1000);
        int sec = time % 60;//秒
        // Minutes are taken modulo 60, so hours are dropped. Example: 3725000 ms gives 3725 s, 5
        // seconds, 2 minutes and "02:05".
        time -= sec;
        int min = (time % 3600) / 60;//分
        // The four digits are also kept in minuteDigits and secondDigits for sprite-based drawing.
        minuteDigits[1] = min % 10;
        minuteDigits[0] = (min / 10) % 10;
        secondDigits[1] = sec % 10;
        secondDigits[0] = sec / 10;

        StringBuffer sb = new StringBuffer();
        sb.append(minuteDigits[0]);
        sb.append(minuteDigits[1]);
        sb.append(":");
        sb.append(secondDigits[0]);
        sb.append(secondDigits[1]);
        return sb.toString();
    }


    private static boolean canMoveTo(int delta, int col, int row) {
        boolean allowed = false;
        int target = row + delta;
        if (col >= columnCount) {
            return allowed;
        }
        if (target < 0) {
            return allowed;
        }
        if (row >= pileCapacity) {
            return allowed;
        }
        // An empty target cell or a column, row or target out of range blocks the move.
        if (tableau[col][target] == 0) {
            return allowed;
        }
        // A positive delta is allowed whenever the target holds a card. Otherwise the card below
        // the target must join it, the target must not be above bottomLimit, and modes 5, 9 and 10
        // never allow it.
        if (delta <= 0) {
            if (gameMode == 9
                    || gameMode == 10
                    || gameMode == 5) {
                return false;
            } else if (target > bottomLimit[col] - 1 && canJoin(tableau[col][target + 1], tableau[col][target])) {
                if (gameMode == 0) {
                    // Mode 0 limits the run length. Example: count 6 and target 3 need
                    // emptyCellCount of at least 2.
                    if (emptyCellCount >= (tableauCounts[col] - target) - 1) {
                        allowed = true;
                    }
                } else {
                    allowed = true;
                }
            }
        } else {
            allowed = true;
        }
        return allowed;
    }


    private static boolean canJoin(int below, int above) {
        boolean joins = false;
        int rankBelow = below & 15;
        int suitBelow = (below & 240) >> 4;
        int rankAbove = above & 15;
        int suitAbove = (above & 240) >> 4;
        switch (gameMode) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                // Needs rank one higher on the upper card and suits from opposite groups, 0–1
                // against 2 and above. Example: 0x05 under 0x26 joins.
                joins = (rankBelow + 1 == rankAbove)
                        && (suitBelow <= 1 && suitAbove >= 2 || suitAbove <= 1 && suitBelow >= 2);
                break;
            case 2:
                // Mode 2 needs the same suit; modes 4, 7 and 11 accept any pair, and unlisted
                // modes reject all.
                joins = (rankBelow + 1 == rankAbove)
                        && suitBelow == suitAbove;
                break;
            case 4:
            case 7:
            case 11:
                joins = true;
                break;
        }

        return joins;
    }


    private static void initCursor(int position) {
        switch (gameMode) {
            case 0:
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
                cursorPos = position;
                snapCursorDepth(cursorPos);
                // The cursor base starts at the right screen edge, level with the centre.
                baseX = screenWidth;
                baseY = centerY;
                break;
            default:
                break;
        }
    }


    public final void hideNotify() {
        // hideNotify is called when the canvas leaves the screen: input is locked and, if play is
        // running unsaved and unpaused, the loop stops with finished set and timerBase cleared.
        inputLocked = true;
        resumeStage =1;
        pauseMusic();
        if (loopActive && !levelComplete && !GameController.isPaused()) {
            timerBase = 0L;
            finished = true;
            loopActive = false;
        }
    }


    private static void setupFoundations(boolean newPieces) {
        // Every mode uses four cursors; modes differ in the x start (originX plus 0, 1, 3 or 4
        // card offsets) and, in mode 2, the row below the header.
        switch (gameMode) {
            case 0:
                foundationSlots = 4;
                foundationX = originX + cardOffsetX * 4;
                foundationY = screenMarginTop;
                if (newPieces) {
                    foundationTops = new int[foundationSlots];
                    return;
                }
                break;
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 11:
                foundationSlots = 4;
                foundationX = originX + cardOffsetX * 3;
                foundationY = screenMarginTop;
                if (newPieces) {
                    foundationTops = new int[foundationSlots];
                    return;
                }
                break;
            case 2:
                foundationSlots = 4;
                foundationX = originX;
                foundationY = originY + pileAreaHeight + rowGap;
                if (newPieces) {
                    foundationTops = new int[foundationSlots];
                    return;
                }
                break;
            case 5:
                foundationSlots = 4;
                foundationX = originX;
                foundationY = screenMarginTop;
                if (newPieces) {
                    foundationTops = new int[foundationSlots];

                    // Modes 5 and 10 fill the new foundationTops from deckOrder at deckIndex. Example:
                    // deckIndex 20 reads entries 20–23 and leaves it at 24.
                    for (int j = 0; j < foundationSlots; j++) {
                        foundationTops[j] = deckOrder[deckIndex++];
                    }
                    return;
                }
                break;
            case 6:
                foundationSlots = 4;
                foundationX = originX + cardOffsetX * 1;
                foundationY = screenMarginTop;
                if (newPieces) {
                    foundationTops = new int[foundationSlots];
                }
                break;
            case 10:
                foundationSlots = 4;
                foundationX = originX + cardOffsetX * 4;
                foundationY = screenMarginTop;
                if (newPieces) {
                    foundationTops = new int[foundationSlots];
                    for (int j = 0; j < foundationSlots; j++) {
                        foundationTops[j] = deckOrder[deckIndex++];
                    }

                    return;
                }
                break;
        }
    }


    static final String getLabel(int index) {
        // Also overwrites minuteDigits and secondDigits through formatTime.
        return formatTime(slotTimesMs[index]);
    }


    static final int getValue(int index) {
        return slotScores[index];
    }


    private static void loadDifficultyTexts() {
        difficultyCounts = new int[gameModeCount];
        difficultyTexts = new String[gameModeCount][];
        headerTextWidth = 0;
        for (int i = 0; i < gameModeCount; i++) {
            // The first entry is measured for the widest-title width. Example: a row of length 10
            // gives count 3 and copies entries 7 to 9.
            String helpRow[] = helpStrings[gameModes[i]];
            int titleWidth = GameScreen.fonts[fontIndex].stringWidth(helpRow[0]);
            if (titleWidth > headerTextWidth) {
                headerTextWidth = titleWidth;
            }
            difficultyCounts[i] = (helpRow.length - 4) >> 1;
            int j = 0;
            difficultyTexts[i] = new String[difficultyCounts[i]];
            for (int k = difficultyCounts[i] + 4; k < helpRow.length; k++) {
                difficultyTexts[i][j++] = helpRow[k];
            }

        }

        // Leaves room after the widest title for a counter of the form " 12/12".
        headerTextWidth += GameScreen.fonts[fontIndex].stringWidth(" 12/12");
    }


    private void initScreen() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        screenCenterX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        zoneWidth = screenWidth / 3;
        GameScreen.init(this, screenWidth, screenHeight);
        // Read only after GameScreen.init so that textFonts shares the font array GameScreen set up.
        textFonts = GameScreen.fonts;
    }


    private static void addSprite(int card, int fromX, int fromY, int toX, int toY, int dstSlot, int dstDepth) {
        int[] anim = animFrames[activeAnimCount];
        switch (gameMode) {
            case 0:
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
                // Flag bit 512 selects layout 3, otherwise layout 4. Step is distance over length
                // + 1; a distance of 800 fixed units with 7 frames gives 100.
                anim[0] = (card & 512) != 512 ? 4 : 3;
                anim[8] = card;
                anim[6] = dstSlot;
                anim[7] = dstDepth;
                anim[2] = GameScreen.toFixed(fromX);
                anim[3] = GameScreen.toFixed(fromY);
                int dstX = GameScreen.toFixed(toX);
                int dstY = GameScreen.toFixed(toY);
                int length = animSequences[anim[0]].length;
                anim[4] = (dstX - anim[2]) / (length + 1);
                anim[5] = (dstY - anim[3]) / (length + 1);
                anim[1] = 0;
                anim[9] = length >> 1;
                activeAnimCount++;
                return;
            default:
                return;
        }
    }


    private static void findFaceSets() {
        faceSetCount = 0;
        faceSetIndex = 0;
        setImageIds = new int[5];
        for (int set = 0; set < 5; set++) {
            // Tries five names: the setImagePrefix text, the index, "0", then the imageSuffix text.
            // Example: only 0 and 3 load, giving setImageIds {0, 3, 0, 0, 0} and faceSetCount 2.
            byte[] imageData = GameScreen.resourceLoader.readResource(new StringBuffer().append(GameScreen.bytesToString(setImagePrefix)).append(set).append("0").append(GameScreen.bytesToString(imageSuffix)).toString(), -1);

            if (imageData != null) {
                setImageIds[faceSetCount] = set;
                faceSetCount++;
            }
        }
    }


    /**
     * Gives each of the gameModeCount history slots the value of GameScreen.randomRange(0, backgroundCount -
     * 1). The array is created only if missing, so an existing one is refilled in place. With
     * backgroundCount at zero or below, the slots keep their old values, which are zeros for a new
     * array. backgroundCount comes from findTableBackgrounds, which also replaces modeParams, so findTableBackgrounds must run
     * first for the range to match the images it found.
     */
    private static void randomizeBackgrounds() {
        if (modeParams == null) {
            modeParams = new int[gameModeCount];
        }
        if (backgroundCount <= 0) return;
        for (int i = 0; i < modeParams.length; i++)
            modeParams[i] = GameScreen.randomRange(0, backgroundCount - 1);
    }



    /**
     * Queues a moving record from (fromX, fromY) to (toX, toY) on layout row 1, in every
     * gameMode from 0 to 11; other modes add nothing. Unlike the other add methods it does not
     * check activeAnimCount, so several moves can run together. activeAnimCount must still index a row of
     * animFrames.
     */
    private static void addMoveEntry(int card, int fromX, int fromY, int toX, int toY, int dstSlot, int dstDepth) {
        int[] entry = animFrames[activeAnimCount];
        switch (gameMode) {
        case 0:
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
            entry[0] = 1;
            entry[8] = card;
            entry[6] = dstSlot;
            entry[7] = dstDepth;
            entry[2] = GameScreen.toFixed(fromX);
            entry[3] = GameScreen.toFixed(fromY);
            int dstFixedX = GameScreen.toFixed(toX);
            int dstFixedY = GameScreen.toFixed(toY);
            // per-frame step so the entry reaches the target over the animation length
            entry[4] = (dstFixedX - entry[2]) / (animSequences[entry[0]].length + 1);
            entry[5] = (dstFixedY - entry[3]) / (animSequences[entry[0]].length + 1);
            entry[1] = 0;
            entry[9] = animSequences[entry[0]].length;
            activeAnimCount++;
            break;
        default:
            break;
        }
    }


    /**
     * The two counts from countTracks go into mmTrackCount and trackCount, and hasMmTrack records
     * whether the "/mm" count is nonzero. musicAvailable ends true if "/mm.mid" has a positive size or
     * either count is nonzero, and false otherwise, overwriting the field's initial true.
     */
    private static void detectMusic() {
        mmTrackCount = countTracks("/mm");
        trackCount = countTracks("/");
        hasMmTrack = mmTrackCount != 0;
        if (GameScreen.resourceLoader.resourceLength("/mm.mid") > 0 || trackCount != 0 || mmTrackCount != 0) {
            musicAvailable = true;
        } else {
            musicAvailable = false;
        }
    }


    /**
     * Queues a stationary record at (col, row) with zero step on layout row 1. It acts only in
     * modes 1 to 11 and only when no record is active, so it never stacks with another animation;
     * mode 0 and all other modes add nothing. The case list falls into the default return after
     * the work is done.
     */
    private static void addSimpleEntry(int card, int x, int y, int dstSlot, int dstDepth) {
        switch (gameMode) {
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
            if (activeAnimCount > 0) return;
            int[] entry = animFrames[activeAnimCount];
            entry[0] = 1;
            entry[8] = card;
            entry[6] = dstSlot;
            entry[7] = dstDepth;
            entry[2] = GameScreen.toFixed(x);
            entry[3] = GameScreen.toFixed(y);
            entry[4] = 0;
            entry[5] = 0;
            entry[1] = 0;
            entry[9] = animSequences[entry[0]].length;
            activeAnimCount++;
        default:
            return;
        }
    }


    /**
     * Creates fresh moves, time and score arrays of gameModeCount entries each, dropping any earlier contents.
     * The three arrays are parallel and indexed by the same slot.
     */
    private static void allocSlotArrays() {
        slotMoves = new int[gameModeCount];
        slotTimesMs = new long[gameModeCount];
        slotScores = new int[gameModeCount];
    }


    /**
     * Probes resource names made of backgroundPrefix, the number i and imageSuffix for i from 1
     * to 19. Each number whose load returns non-null is recorded in cardBackIds in ascending
     * order. The 20-place array holds all 19 probes or the fallback list, and cardBackIndex is
     * reset to 0, the first entry.
     */
    private static void findCardBacks() {
        cardBackCount = 0;
        cardBackIndex = 0;
        cardBackIds = new int[20];
        for (int i = 1; i < 20; i++) {
            if (GameScreen.resourceLoader.readResource(GameScreen.bytesToString(backgroundPrefix) + i
                    + GameScreen.bytesToString(imageSuffix), -1) != null) {
                cardBackIds[cardBackCount] = i;
                cardBackCount++;
            }
        }
        // nothing found: fall back to sets 1 to 12
        if (cardBackCount == 0) {
            for (int i = 1; i < 13; i++) {
                cardBackIds[cardBackCount] = i;
                cardBackCount++;
            }
        }
    }


    /**
     * Sizes the rows table from the dimensions: effectCount is (width + height) >> 5, then grown by
     * half. For 240 by 320, 560 >> 5 is 17 and 17 + 8 is 25, and third is 8. Rows 0 to 7 get type
     * 253, rows 8 to 15 type 259 and rows 16 to 24 type 264. Fields 0 and 4 to 7 of a row are
     * filled before respawnEffect(i) is called for that row.
     */
    private static void initEffects(int left, int top, int width, int height) {
        effectCount = (width + height) >> 5;
        effectCount += effectCount >> 1;
        int third = effectCount / 3;
        effects = new int[effectCount][8];
        int i = effectCount - 1;
        while (i >= 0) {
            // first third, second third and the rest get different types
            effects[i][0] = i < third ? 253 : (i < (third << 1) ? 259 : 264);
            effects[i][4] = left;
            effects[i][5] = top;
            effects[i][6] = width;
            effects[i][7] = height;
            respawnEffect(i);
            i--;
        }
    }


    /**
     * For each index from 0 to 19, tableBackgroundName gives a base name. The index is accepted if
     * that name plus altImageSuffix loads, or failing that, the name plus imageSuffix.
     * Accepted indexes go into imageIndexes in ascending order, and backgroundCount ends as their count.
     * modeParams is replaced with a zeroed array and backgroundIndex reset to 0, so earlier
     * history is dropped.
     */
    private static void findTableBackgrounds() {
        modeParams = new int[gameModeCount];
        backgroundCount = 0;
        backgroundIndex = 0;
        imageIndexes = new int[20];
        int index;
        String baseName;
        byte data[];
        for (index = 0; index < 20; index++) {
            baseName = tableBackgroundName(index);
            if ((data = GameScreen.resourceLoader.readResource(baseName + GameScreen.bytesToString(altImageSuffix),
                    -1)) != null) {
                imageIndexes[backgroundCount] = index;
                backgroundCount++;
            } else if ((data = GameScreen.resourceLoader.readResource(baseName + GameScreen.bytesToString(imageSuffix), -1))
                    != null)
            {
                imageIndexes[backgroundCount] = index;
                backgroundCount++;
            }
        }
    }


    /**
     * Queues a record on layout row 4 that moves from (fromX, fromY) toward the spot for
     * dstSlot. In mode 2 records may stack; every other mode adds nothing while another
     * record is active. Mode 0 aims at freeCellX plus (dstSlot - columnCount) card offsets,
     * at height freeCellY. Modes 1 to 11 aim at foundationX plus (dstSlot - columnCount -
     * cellCount) offsets, at foundationY. Modes outside 0 to 11 return without incrementing
     * activeAnimCount.
     */
    private static void addTimedEntry(int card, int fromX, int fromY, int dstSlot, int dstDepth) {
        switch (gameMode) {
        case 2:
            break;
        default:
            if (activeAnimCount > 0) return;
            break;
        }
        int[] entry = animFrames[activeAnimCount];
        switch (gameMode) {
        case 0:
            entry[0] = 4;
            entry[8] = card;
            entry[6] = dstSlot;
            entry[7] = dstDepth;
            entry[2] = GameScreen.toFixed(fromX);
            entry[3] = GameScreen.toFixed(fromY);
            // Example: freeCellX 100, columnCount 8, dstSlot 10 and cardOffsetX 20 give x =
            // 100 + 2 * 20 = 140 before conversion to fixed point.
            int dstFixedX = GameScreen.toFixed(freeCellX + (entry[6] - columnCount) * cardOffsetX);
            int dstFixedY = GameScreen.toFixed(freeCellY);
            entry[4] = (dstFixedX - entry[2]) / (animSequences[entry[0]].length + 1);
            entry[5] = (dstFixedY - entry[3]) / (animSequences[entry[0]].length + 1);
            entry[1] = 0;
            entry[9] = animSequences[entry[0]].length;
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
            entry[0] = 4;
            entry[8] = card;
            entry[6] = dstSlot;
            entry[7] = dstDepth;
            entry[2] = GameScreen.toFixed(fromX);
            entry[3] = GameScreen.toFixed(fromY);
            dstFixedX = GameScreen.toFixed(foundationX + (entry[6] - columnCount
                    - cellCount) * cardOffsetX);
            dstFixedY = GameScreen.toFixed(foundationY);
            entry[4] = (dstFixedX - entry[2]) / (animSequences[entry[0]].length + 1);
            entry[5] = (dstFixedY - entry[3]) / (animSequences[entry[0]].length + 1);
            entry[1] = 0;
            entry[9] = animSequences[entry[0]].length;
            if (gameMode == 2) {
                // Mode 2 alone zeroes the frame count that was just copied from the layout.
                entry[9] = 0;
            }
            break;
        default:
            return;
        }
        activeAnimCount++;
    }


    // indexes of the existing "NLS3_con<i>" record stores, or null if there are none
    private static int[] collectNlsIds() {
        int[] nlsIds = null;
        // Each hit grows the array by one and copies the old entries, so indexes stay ascending.
        // For example, stores 0 and 3 existing yields {0, 3}; gameModeCount bounds the probe.
        for (int i = 0; i < gameModeCount; i++) {
            if (GameScreen.recordStoreExists("NLS3_con" + i)) {
                if (nlsIds == null) {
                    nlsIds = new int[1];
                } else {
                    int[] grown = new int[nlsIds.length + 1];
                    System.arraycopy(nlsIds, 0, grown, 0, nlsIds.length);
                    nlsIds = grown;
                }
                nlsIds[nlsIds.length - 1] = i;
            }
        }
        return nlsIds;
    }


    /**
     * Handles pendingAction once per call, and actionHandled is set every time, even when nothing is
     * consumed. An abort with hint ticks left discards any code. While animations run, only the
     * end codes reach finishAnimations, and with a saved board, codes 20, 21 and 53 either end the game
     * or reload the level. A dirty state swallows the next nonzero code. Only after all these
     * checks are codes routed to the cursor and move handlers.
     */
    private static void updateState() {
        actionHandled = true;
        if (hintCycling && hintTicks > 0) {
            pendingAction = 0;
            return;
        }
        // Codes other than the listed ones return without clearing pendingAction, so the code
        // waits until the animations finish and normal dispatch handles it.
        if (activeAnimCount > 0) {
            switch (pendingAction) {
            case 20:
            case 21:
            case 22:
            case 35:
            case 53:                finishAnimations();
                pendingAction = 0;
                return;
            default:
                return;
            }
        } else if (levelComplete) {
            switch (pendingAction) {
            case 20:
            case 21:
            // recordScore decides the outcome: true ends the run by setting finished and stopping
            // the loop, false reloads the level with startGame(false). Other codes stay pending.
            case 53:                if (recordScore()) {
                    finished = true;
                    loopActive = false;
                } else {
                    startGame(false);
                }
                pendingAction = 0;
                return;
            default:
                return;
            }
        } else if (bannerShown) {
            // Any nonzero code only clears dirty; the code itself is discarded, not replayed.
            if (pendingAction != 0) {
                bannerShown = false;
                pendingAction = 0;
            }
            return;
        } else {
            // Some codes share a handler in pairs: 50 and 1, 52 and 2, 54 and 5, 56 and 6. Codes
            // with no case, and 55 and 57, leave pendingAction set.
            switch (pendingAction) {
            case 50:
            case 1:
                moveCursorUp();
                pendingAction = 0;
                break;
            case 52:
            case 2:
                moveCursorLeft();
                pendingAction = 0;
                break;
            case 54:
            case 5:
                moveCursorRight();
                pendingAction = 0;
                break;
            case 56:
            case 6:
                moveCursorDown();
                pendingAction = 0;
                break;
            case 21:
                restoreSnapshot();
                pendingAction = 0;
                break;
            case 22:
            case 35:
                // With holding, the cursor returns to dragSource and dragSourceDepth before
                // toggleDragState. undoIndex is then decremented and replaced by wrapUndoIndex of
                // the lowered value. Without holding, the code ends the run and clears
                // timerBase.
                if (holding) {
                    cursorPos = dragSource;
                    cursorDepth = dragSourceDepth;
                    toggleDragState();
                    undoIndex = wrapUndoIndex(--undoIndex);
                    pendingAction = 0;
                    return;
                }
                timerBase = 0;
                finished = true;
                loopActive = false;
                pendingAction = 0;
                return;
            case 42:
                // Same restore as codes 22 and 35 when holding is set, but showNextHint always
                // follows.
                if (holding) {
                    cursorPos = dragSource;
                    cursorDepth = dragSourceDepth;
                    toggleDragState();
                    undoIndex = wrapUndoIndex(--undoIndex);
                }
                showNextHint();
                pendingAction = 0;
                break;
            case 55:
                break;
            case 20:
            case 53:
                handleAction();
                pendingAction = 0;
                break;
            case 51:
                // Performs the restore but never clears pendingAction, so this code stays set
                // after the call.
                if (holding) {
                    cursorPos = dragSource;
                    cursorDepth = dragSourceDepth;
                    toggleDragState();
                    undoIndex = wrapUndoIndex(--undoIndex);
                    break;
                }
                break;
            case 49:
                dealFromStock();
                pendingAction = 0;
                break;
            case 57:
                break;
            case 48:
                // Switches layout mode, then rebuilds everything through initAll.
                framedLayout = !framedLayout;
                initAll();
                pendingAction = 0;
                break;
            }
        }
    }


    /**
     * Down key, per gameMode, after playEffectSound(2). When holding is false and the cursor is in the
     * first zone, canMoveTo(1, cursorPos, cursorDepth) is tried first. If it allows the step,
     * cursorDepth advances at the same cursorPos; otherwise the cursor jumps zone and cursorDepth
     * is reset. Backward moves end with snapCursorDepth(cursorPos), and modes outside 0 to 11 leave
     * the cursor alone.
     */
    private static void moveCursorDown() {
        int lastCol;
        playEffectSound(2);
        switch (gameMode) {
        case 0:
            if (!holding) {
                if (onTableau()) {
                    if (canMoveTo(1, cursorPos, cursorDepth)) {
                        cursorDepth++;
                        break;
                    } else {
                        // The jump forward by columnCount is clamped. With columnCount 4 and
                        // cellCount 7 the cap is 10, so 8 + 4 = 12 becomes 10.
                        cursorPos += columnCount;
                        if (cursorPos >= columnCount + cellCount) {
                            cursorPos = columnCount + cellCount - 1;
                        }
                        cursorDepth = 0;
                        break;
                    }
                } else {
                    cursorPos -= columnCount;
                    snapCursorDepth(cursorPos);
                    return;
                }
            } else if (onTableau()) {
                if (heldCount == 1) {
                    cursorPos += columnCount;
                    cursorDepth = 0;
                    if (cursorPos >= columnCount + cellCount) {
                        // Reached only when heldCount is 1. The high nibble of heldCards[0] gives
                        // the offset past columnCount + cellCount: 0x35 gives 0x30 >> 4 = 3, so
                        // the cursor lands on columnCount + cellCount + 3.
                        cursorPos = columnCount + cellCount
                                + ((heldCards[0] & 0xf0) >> 4);
                    }
                }
                break;
            } else {
                cursorPos -= columnCount;
                snapCursorDepth(cursorPos);
                return;
            }
        case 1:
        case 2:
        case 3:
        case 4:
        case 8:
        case 9:
            if (!holding) {
                if (onTableau()) {
                    if (canMoveTo(1, cursorPos, cursorDepth)) {
                        cursorDepth++;
                        return;
                    }
                    // From position 0 the cursor wraps to columnCount + cellCount +
                    // foundationSlots. From elsewhere it goes to the index lastNonZeroIndex reports
                    // plus columnCount, or to the same wrap target when that returns -1.
                    if (cursorPos == 0) {
                        cursorPos = columnCount + cellCount + foundationSlots;
                    } else {
                        lastCol = lastNonZeroIndex();
                        if (lastCol == -1) {
                            cursorPos = columnCount + cellCount + foundationSlots;
                        } else {
                            cursorPos = lastCol + columnCount;
                        }
                    }
                    cursorDepth = 0;
                    return;
                }
                // Outside the first zone: on the last page the cursor goes to 0. In the second
                // zone it moves back by columnCount - 1, and anywhere else by cellCount +
                // foundationSlots.
                if (onStockPile()) {
                    cursorPos = 0;
                } else if (onCell()) {
                    cursorPos = cursorPos - (columnCount - 1);
                } else {
                    cursorPos = cursorPos - (cellCount + foundationSlots);
                }
                snapCursorDepth(cursorPos);
                return;
            } else if (onTableau()) {
                if (heldCount == 1) {
                    cursorPos = columnCount + cellCount
                            + ((heldCards[0] & 0xf0) >> 4);
                    return;
                }
                return;
            } else if (onCell()) {
                cursorPos = cursorPos - (columnCount - 1);
            } else {
                cursorPos = cursorPos - (cellCount + foundationSlots);
            }
            snapCursorDepth(cursorPos);
            return;
        case 5:
            if (!holding) {
                if (onTableau()) {
                    if (canMoveTo(1, cursorPos, cursorDepth)) {
                        cursorDepth++;
                        return;
                    } else {
                        cursorPos = columnCount + cellCount + foundationSlots;
                        cursorDepth = 0;
                        return;
                    }
                } else {
                    if (onStockPile()) {
                        cursorPos = 0;
                    } else if (onFoundation()) {
                        cursorPos -= columnCount;
                    }
                    snapCursorDepth(cursorPos);
                    return;
                }
            } else if (onTableau()) {
                cursorPos += columnCount;
                return;
            } else {
                cursorPos -= columnCount;
                snapCursorDepth(cursorPos);
                return;
            }
        case 6:
            if (!holding) {
                if (onTableau()) {
                    // Mode 6 walks the first zone in strides of pilesPerRow. Passing its end
                    // sends the cursor to columnCount when not holding, or to the packed-count
                    // target when holding.
                    cursorPos += pilesPerRow;
                    if (!onTableau()) {
                        cursorPos = columnCount;
                        return;
                    }
                    return;
                } else {
                    // From outside the first zone the cursor lands on the fixed index columnCount
                    // - pilesPerRow, not one derived from where it was.
                    cursorPos = columnCount - pilesPerRow;
                    snapCursorDepth(cursorPos);
                    return;
                }
            } else if (onTableau()) {
                cursorPos += pilesPerRow;
                if (!onTableau()) {
                    cursorPos = columnCount + cellCount
                            + ((heldCards[0] & 0xf0) >> 4);
                    return;
                }
                return;
            } else if (onCell()) {
                cursorPos = cursorPos - (columnCount - 1);
            } else {
                cursorPos = cursorPos - (cellCount + foundationSlots);
            }
            snapCursorDepth(cursorPos);
            return;
        case 7:
        case 11:
            if (!holding) {
                if (onTableau()) {
                    if (canMoveTo(1, cursorPos, cursorDepth)) {
                        cursorDepth++;
                        return;
                    }
                    // In modes 7 and 11, a failed canMoveTo leaves the cursor where it is.
                    return;
                } else {
                    cursorPos -= cellCount + foundationSlots;
                    snapCursorDepth(cursorPos);
                    return;
                }
            } else if (onTableau()) {
                if (heldCount == 1) {
                    cursorPos = columnCount + cellCount
                            + ((heldCards[0] & 0xf0) >> 4);
                    return;
                }
                return;
            } else if (onCell()) {
                cursorPos = cursorPos - (columnCount - 1);
            } else {
                cursorPos = cursorPos - (cellCount + foundationSlots);
            }
            snapCursorDepth(cursorPos);
            return;
        case 10:
            if (!holding) {
                if (onTableau()) {
                    if (canMoveTo(1, cursorPos, cursorDepth)) {
                        cursorDepth++;
                        return;
                    } else {
                        cursorPos += columnCount;
                        if (cursorPos >= columnCount + cellCount) {
                            cursorPos = columnCount + cellCount - 1;
                        }
                        cursorDepth = 0;
                        return;
                    }
                } else {
                    if (onCell()) {
                        cursorPos -= columnCount;
                    } else {
                        cursorPos -= cellCount + foundationSlots;
                    }
                    snapCursorDepth(cursorPos);
                    return;
                }
            } else if (onTableau()) {
                // When holding, mode 10 steps forward by columnCount, capped one below columnCount
                // + cellCount + foundationSlots. It steps back by columnCount, floored at 0.
                cursorPos += columnCount;
                if (cursorPos >= columnCount + cellCount + foundationSlots) {
                    cursorPos = columnCount + cellCount + foundationSlots - 1;
                    return;
                }
                return;
            } else {
                cursorPos -= columnCount;
                if (cursorPos < 0) {
                    cursorPos = 0;
                }
                snapCursorDepth(cursorPos);
                return;
            }
        default:
            return;
        }
    }


    /**
     * Select key: modes 0, 7 and 11 always toggle the drag state. The other modes from 1 to 10 run
     * dealFromStock when onStockPile and toggle otherwise; any other mode does nothing.
     */
    private static void handleAction() {
        switch (gameMode) {
        case 0:
        case 7:
        case 11:
            toggleDragState();
            return;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 8:
        case 9:
        case 10:
            if (onStockPile()) {
                dealFromStock();
                return;
            } else {
                toggleDragState();
                return;
            }
        default:
            return;
        }
    }


    /**
     * Left key, after playEffectSound(2). In the first zone the cursor steps back by one and wraps to
     * columnCount - 1 when it leaves the zone, then snapCursorDepth follows it. Other zones jump to
     * fixed targets built from columnCount, cellCount, foundationSlots and, when holding, the
     * high nibble of heldCards[0]. Some positions return with no move.
     */
    private static void moveCursorLeft() {
        playEffectSound(2);
        switch (gameMode) {
        case 0:
            if (onTableau()) {
                cursorPos--;
                if (!onTableau()) {
                    cursorPos = columnCount - 1;
                }
                snapCursorDepth(cursorPos);
                return;
            } else if (onCell()) {
                // Mode 0 also steps inside the second zone. Only on leaving it does the cursor
                // pick the end-of-columns index or, when holding, the packed-count target.
                cursorPos--;
                if (!onCell()) {
                    if (!holding) {
                        cursorPos = columnCount + cellCount - 1;
                        return;
                    } else {
                        cursorPos = columnCount + cellCount
                                + ((heldCards[0] & 0xf0) >> 4);
                        return;
                    }
                } else {
                    return;
                }
            } else {
                // In mode 0, any position outside both zones goes to columnCount + cellCount -
                // 1.
                cursorPos = columnCount + cellCount - 1;
                return;
            }
        case 1:
        case 2:
        case 3:
        case 4:
        case 7:
        case 8:
        case 9:
        case 11:
            // For these modes, up and down differ only in the direction of the first-zone step.
            // The second-zone, last-page and foundation-range targets match moveCursorRight.
            if (onTableau()) {
                cursorPos--;
                if (!onTableau()) {
                    cursorPos = columnCount - 1;
                }
                snapCursorDepth(cursorPos);
                return;
            } else if (onCell()) {
                if (!holding) {
                    cursorPos = columnCount + cellCount + foundationSlots;
                    return;
                } else {
                    cursorPos = columnCount + cellCount
                            + ((heldCards[0] & 0xf0) >> 4);
                    return;
                }
            } else if (onStockPile()) {
                int lastCol = lastNonZeroIndex();
                if (lastCol == -1) {
                    cursorPos = columnCount + cellCount + foundationSlots;
                    return;
                } else {
                    cursorPos = lastCol + columnCount;
                    return;
                }
            } else {
                if (onFoundation()) {
                    cursorPos = columnCount;
                    return;
                }
                return;
            }
        case 5:
            if (onTableau()) {
                cursorPos--;
                if (!onTableau()) {
                    cursorPos = columnCount - 1;
                }
                snapCursorDepth(cursorPos);
                return;
            } else if (onFoundation()) {
                // Mode 5 foundation range: when not holding the cursor jumps to columnCount +
                // cellCount + foundationSlots. When holding it steps back and, on leaving the range,
                // wraps to one below that value.
                if (!holding) {
                    cursorPos = columnCount + cellCount + foundationSlots;
                    return;
                } else {
                    cursorPos--;
                    if (!onFoundation()) {
                        cursorPos = columnCount + cellCount + foundationSlots - 1;
                        return;
                    }
                    return;
                }
            } else {
                return;
            }
        case 6:
            if (onTableau()) {
                cursorPos--;
                // The modulo keeps the step inside one row of pilesPerRow. With pilesPerRow 4,
                // stepping back from 4 gives 3, and 3 % 4 == 3 adds 4 to land on 7, the row's
                // other end. From 0 the step gives -1, which is below zero and becomes 3.
                if (cursorPos < 0
                        || cursorPos % pilesPerRow == pilesPerRow - 1) {
                    cursorPos += pilesPerRow;
                }
                snapCursorDepth(cursorPos);
                return;
            } else if (onCell()) {
                if (!holding) {
                    cursorPos = columnCount + cellCount + foundationSlots;
                    return;
                } else {
                    cursorPos = columnCount + cellCount
                            + ((heldCards[0] & 0xf0) >> 4);
                    return;
                }
            } else if (onStockPile()) {
                int lastCol = lastNonZeroIndex();
                if (lastCol == -1) {
                    cursorPos = columnCount + cellCount + foundationSlots;
                    return;
                } else {
                    cursorPos = lastCol + columnCount;
                    return;
                }
            } else {
                if (onFoundation()) {
                    cursorPos = columnCount;
                    return;
                }
                return;
            }
        case 10:
            if (onTableau()) {
                cursorPos--;
                if (!onTableau()) {
                    cursorPos = columnCount - 1;
                }
                snapCursorDepth(cursorPos);
                return;
            } else if (onCell()) {
                cursorPos--;
                if (!onCell()) {
                    if (!holding) {
                        cursorPos = columnCount + cellCount - 1;
                        return;
                    } else {
                        cursorPos = columnCount + cellCount + foundationSlots - 1;
                        return;
                    }
                } else {
                    return;
                }
            } else if (onFoundation()) {
                if (!holding) {
                    cursorPos = columnCount + cellCount - 1;
                    return;
                } else {
                    cursorPos--;
                    if (!onFoundation()) {
                        cursorPos = columnCount + cellCount - 1;
                        return;
                    }
                    return;
                }
            } else {
                return;
            }
        default:
            return;
        }
    }


    /**
     * Right key, with playEffectSound(2) first on every call. It mirrors moveCursorLeft with the step reversed:
     * first-zone steps wrap forward to 0. The mode-specific wraps in other zones land at the start
     * of a range, such as columnCount or columnCount + cellCount, rather than at its end.
     */
    private static void moveCursorRight() {
        playEffectSound(2);
        switch (gameMode) {
        case 0:
            if (onTableau()) {
                cursorPos++;
                if (!onTableau()) {
                    cursorPos = 0;
                }
                snapCursorDepth(cursorPos);
                return;
            } else if (onCell()) {
                cursorPos++;
                if (!onCell()) {
                    if (!holding) {
                        cursorPos = columnCount;
                        return;
                    } else {
                        cursorPos = columnCount + cellCount
                                + ((heldCards[0] & 0xf0) >> 4);
                        return;
                    }
                } else {
                    return;
                }
            } else {
                cursorPos = columnCount;
                return;
            }
        case 1:
        case 2:
        case 3:
        case 4:
        case 7:
        case 8:
        case 9:
        case 11:
            if (onTableau()) {
                cursorPos++;
                if (!onTableau()) {
                    cursorPos = 0;
                }
                snapCursorDepth(cursorPos);
                return;
            } else if (onCell()) {
                if (!holding) {
                    cursorPos = columnCount + cellCount + foundationSlots;
                    return;
                } else {
                    cursorPos = columnCount + cellCount
                            + ((heldCards[0] & 0xf0) >> 4);
                    return;
                }
            } else if (onStockPile()) {
                int lastCol = lastNonZeroIndex();
                if (lastCol == -1) {
                    cursorPos = columnCount + cellCount + foundationSlots;
                    return;
                } else {
                    cursorPos = lastCol + columnCount;
                    return;
                }
            } else {
                if (onFoundation()) {
                    cursorPos = columnCount;
                    return;
                }
                return;
            }
        case 5:
            if (onTableau()) {
                cursorPos++;
                if (!onTableau()) {
                    cursorPos = 0;
                }
                snapCursorDepth(cursorPos);
                return;
            } else if (onFoundation()) {
                if (!holding) {
                    cursorPos = columnCount + cellCount + foundationSlots;
                    return;
                } else {
                    cursorPos++;
                    if (!onFoundation()) {
                        cursorPos = columnCount + cellCount;
                        return;
                    }
                    return;
                }
            } else {
                return;
            }
        case 6:
            if (onTableau()) {
                cursorPos++;
                // With pilesPerRow 4, 7 + 1 is 8, and 8 % 4 == 0 pulls it back by 4 to 4, the
                // start of the same row. A step to columnCount or beyond wraps the same way.
                if (cursorPos >= columnCount || cursorPos % pilesPerRow == 0) {
                    cursorPos -= pilesPerRow;
                }
                snapCursorDepth(cursorPos);
                return;
            } else if (onCell()) {
                if (!holding) {
                    cursorPos = columnCount + cellCount + foundationSlots;
                    return;
                } else {
                    cursorPos = columnCount + cellCount
                            + ((heldCards[0] & 0xf0) >> 4);
                    return;
                }
            } else if (onStockPile()) {
                int lastCol = lastNonZeroIndex();
                if (lastCol == -1) {
                    cursorPos = columnCount + cellCount + foundationSlots;
                    return;
                } else {
                    cursorPos = lastCol + columnCount;
                    return;
                }
            } else {
                if (onFoundation()) {
                    cursorPos = columnCount;
                    return;
                }
                return;
            }
        case 10:
            if (onTableau()) {
                cursorPos++;
                if (!onTableau()) {
                    cursorPos = 0;
                }
                snapCursorDepth(cursorPos);
                return;
            } else if (onCell()) {
                cursorPos++;
                if (!onCell()) {
                    if (!holding) {
                        cursorPos = columnCount;
                        return;
                    } else {
                        // When holding, mode 10 leaving the second zone forward goes to columnCount
                        // + cellCount. Up, in the same case, goes to one below columnCount +
                        // cellCount + foundationSlots.
                        cursorPos = columnCount + cellCount;
                        return;
                    }
                } else {
                    return;
                }
            } else if (onFoundation()) {
                if (!holding) {
                    cursorPos = columnCount;
                    return;
                } else {
                    // Only the holding case steps within the foundation range. On leaving the range, the
                    // cursor returns to columnCount just as the not-holding case does at once.
                    cursorPos++;
                    if (!onFoundation()) {
                        cursorPos = columnCount;
                        return;
                    }
                    return;
                }
            } else {
                return;
            }
        default:
            return;
        }
    }


    // Moves the cursor one row up, wrapping into the lower areas depending on the mode
    private static void moveCursorUp() {
        // Runs for every mode, including the default one, which leaves the cursor where it is.
        playEffectSound(2);
        // The cursor is a flat index: values from columnCount upward address later positions as
        // columnCount + offset, so most branches move between areas by adding or subtracting
        // columnCount, while cursorDepth moves within one column.
        switch (gameMode) {
            case 0:
                if (holding) {
                    if (onTableau()) {
                        if (heldCount == 1) {
                            // Jumps one area down, then clamps into the tertiary range. Example:
                            // columnCount 7, cellCount 4, cursor 5 gives 12, which is at least
                            // 11, so it becomes 11 plus the nibble of heldCards[0]; with 0x30
                            // that is 14.
                            cursorPos += columnCount;
                            cursorDepth = 0;
                            if (cursorPos >= columnCount + cellCount) {
                                cursorPos = columnCount + cellCount + ((heldCards[0] & 0xf0) >> 4);
                            }
                        }
                        break;
                    }
                    cursorPos -= columnCount;
                    snapCursorDepth(cursorPos);
                    return;
                }
                if (onTableau()) {
                    // When no further upward step fits in the column, the cursor wraps to the same
                    // column one area down, clamped to the last secondary index. Example:
                    // columnCount 7, cellCount 4, cursor 5 gives 12, clamped to 10.
                    if (!canMoveTo(-1, cursorPos, cursorDepth)) {
                        cursorPos += columnCount;
                        if (cursorPos >= columnCount + cellCount) {
                            cursorPos = columnCount + cellCount - 1;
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
                    cursorPos -= columnCount;
                    snapCursorDepth(cursorPos);
                }
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
                if (holding) {
                    if (onTableau()) {
                        if (heldCount == 1) {
                            cursorPos = columnCount + cellCount + ((heldCards[0] & 0xf0) >> 4);
                        }
                        break;
                    }
                    // From the upper-left position the cursor lands on 1 instead of subtracting
                    // columnCount.
                    if (onCell()) {
                        cursorPos = 1;
                    } else {
                        cursorPos -= columnCount;
                    }
                    snapCursorDepth(cursorPos);
                    return;
                }
                if (onTableau()) {
                    if (!canMoveTo(-1, cursorPos, cursorDepth)) {
                        // Cursor 0 wraps to the index just past the tertiary range; any other
                        // column goes to columnCount plus the last index reported by
                        // lastNonZeroIndex, or also past the tertiary range when that is -1.
                        if (cursorPos == 0) {
                            cursorPos = columnCount + cellCount + foundationSlots;
                        } else {
                            int lastCol = lastNonZeroIndex();
                            cursorPos = lastCol == -1 ? columnCount + cellCount + foundationSlots : columnCount + lastCol;
                        }
                        cursorDepth = 0;
                        break;
                    }
                    cursorDepth--;
                } else {
                    if (onStockPile()) {
                        cursorPos = 0;
                    } else {
                        // Subtracts one less than columnCount. Example: columnCount 7, cursor 10 gives
                        // 4.
                        cursorPos -= columnCount - 1;
                    }
                    snapCursorDepth(cursorPos);
                }
                return;
            case 5:
                if (holding) {
                    if (onTableau()) {
                        cursorPos += columnCount;
                        break;
                    }
                    cursorPos -= columnCount;
                    snapCursorDepth(cursorPos);
                    return;
                }
                if (onTableau()) {
                    if (!canMoveTo(-1, cursorPos, cursorDepth)) {
                        cursorPos = columnCount + cellCount + foundationSlots;
                        cursorDepth = 0;
                        break;
                    }
                    cursorDepth--;
                } else {
                    if (onStockPile()) {
                        cursorPos = 0;
                    } else if (onFoundation()) {
                        cursorPos -= columnCount;
                    }
                    snapCursorDepth(cursorPos);
                }
                return;
            case 6:
                if (holding) {
                    if (onTableau()) {
                        // In this mode the upper area is walked in steps of pilesPerRow; leaving it
                        // sends the cursor to the nibble-selected tertiary index.
                        cursorPos -= pilesPerRow;
                        if (!onTableau()) {
                            cursorPos = columnCount + cellCount + ((heldCards[0] & 0xf0) >> 4);
                        }
                        break;
                    }
                    if (onCell()) {
                        cursorPos = 1;
                    } else {
                        cursorPos -= columnCount;
                    }
                    snapCursorDepth(cursorPos);
                    return;
                }
                if (onTableau()) {
                    cursorPos -= pilesPerRow;
                    if (!onTableau()) {
                        // When not holding, stepping out of the upper area lands on columnCount, the
                        // first index after it.
                        cursorPos = columnCount;
                    }
                    return;
                }
                // From outside the upper area the target depends only on columnCount and pilesPerRow,
                // not on the current cursor; the break ends the method just as a return would.
                cursorPos = columnCount - pilesPerRow;
                snapCursorDepth(cursorPos);
                break;
            case 7:
            case 11:
                if (holding) {
                    if (onTableau()) {
                        if (heldCount == 1) {
                            cursorPos = columnCount + cellCount + ((heldCards[0] & 0xf0) >> 4);
                        }
                        break;
                    }
                    cursorPos -= columnCount;
                    snapCursorDepth(cursorPos);
                    return;
                }
                // Modes 7 and 11 never wrap across areas when not holding: the depth changes only
                // if canMove allows it.
                if (onTableau() && canMoveTo(-1, cursorPos, cursorDepth)) {
                    cursorDepth--;
                }
                return;
            case 10:
                if (holding) {
                    if (onTableau()) {
                        cursorPos += columnCount;
                        // Clamps to the last tertiary index, columnCount + cellCount +
                        // foundationSlots - 1.
                        if (cursorPos >= columnCount + cellCount + foundationSlots) {
                            cursorPos = columnCount + cellCount + foundationSlots - 1;
                        }
                        break;
                    }
                    cursorPos -= columnCount;
                    // Moving up from a low index would go negative, so it stops at 0.
                    if (cursorPos < 0) {
                        cursorPos = 0;
                    }
                    snapCursorDepth(cursorPos);
                    return;
                }
                if (onTableau()) {
                    if (!canMoveTo(-1, cursorPos, cursorDepth)) {
                        cursorPos += columnCount;
                        if (cursorPos >= columnCount + cellCount) {
                            cursorPos = columnCount + cellCount - 1;
                        }
                        cursorDepth = 0;
                        break;
                    }
                    cursorDepth--;
                } else {
                    cursorPos -= columnCount;
                    snapCursorDepth(cursorPos);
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

        // Either handler can consume the key; then pendingAction and actionHandled keep their previous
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
                    return;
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
                            return;

                        case Canvas.KEY_NUM7:
                            GameScreen.cheatStep = 11;
                            pendingAction = 0;
                            return;

                        case Canvas.KEY_NUM8:
                            GameScreen.cheatStep = 12;
                            pendingAction = 0;
                            return;

                        case Canvas.KEY_NUM9:
                            GameScreen.cheatStep = 13;
                            pendingAction = 0;
                            return;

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
                    return;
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

        // Every key not consumed above is recorded here; clearing actionHandled makes the matching
        // release go through keyReleaseFlag.
        pendingAction = key;
        actionHandled = false;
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
        if (actionHandled) {
            pendingAction = 0;
            return;
        }

        keyReleaseFlag = true;
    }


    static final int getTypeCount() {
        return gameModeCount;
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
            backgroundImages[index] = GameScreen.loadImage(GameScreen.bytesToString(backgroundPrefix) + index
                    + GameScreen.bytesToString(imageSuffix));
        } catch (Exception ex) {
        }
        // Reflects only the latest load. In startGame the second call decides it, unless that call
        // finds its slot already filled.
        backgroundLoaded = backgroundImages[index] != null;
    }


    // Each frame record is 7 bytes: x, y, width, height, offset x, offset y, image index
    private static void loadBackgroundFrames() {
        int pos = 0;
        byte[] data = GameScreen.resourceLoader.readResource(GameScreen.bytesToString(bgFrameData), -1);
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
     * Every row gets the same size: cardH + rowGap in mode 6 and selectedRowHeight in all other modes.
     */
    private static void initRowSizes(int count) {
        cardOffsetY = new int[count];
        for (int i = 0; i < count; i++) {
            if (gameMode == 6) {
                cardOffsetY[i] = cardH + rowGap;
            } else {
                cardOffsetY[i] = selectedRowHeight;
            }
        }
    }


    private static void startGame(boolean restore) {
        // Records the mode before resetState runs.
        lastGameMode = gameMode;
        resetState(restore);
        // The progress box takes its width from interface frame 97 and its height from effect
        // frame 10. It is centred horizontally and its top sits at three quarters of the screen
        // height. Example: screen 240 by 320 with box width 100 gives x 70 and y 240.
        short boxWidth = spriteWidths[97];
        short boxHeight = effectFrameHeight[10];
        int boxX = (screenWidth - boxWidth) >> 1;
        int boxY = screenHeight - (screenHeight >> 2);
        // State 5 marks loading until the state is set to 2 at the end.
        gameState = 5;
        loadUiImageGroup(5);
        releaseImages();
        loadAltBackdrop();
        // load the level step by step, advancing the progress box in between
        GameScreen.startProgress(21, boxX, boxY, boxWidth, boxHeight, labelText[0][6]);
        GameScreen.advanceProgress(1);
        GameScreen.advanceProgress(1);
        // Drops the current interface, background, cached and set images, so the level's images
        // are loaded into freed slots.
        spriteImages = null;
        backgroundImages = null;
        cachedImage = null;
        setImages = null;
        loadSpriteImage(8);
        selectTableBackground(modeParams[gameMode]);
        GameScreen.advanceProgress(1);
        loadSetImages(faceSetIndex, false);
        GameScreen.advanceProgress(1);
        loadUiImageGroup(2);
        screenMarginLeft = sideMargin;
        screenMarginRight = screenMarginLeft;
        // Footer and bar heights come from interface frames 154 and 59 and must be set before the
        // layout calls below.
        screenMarginTop = spriteHeights[154];
        screenMarginBottom = spriteHeights[59];
        GameScreen.advanceProgress(1);
        // Slot 0 is loaded first; the mode's background then clears every other slot, so only
        // these two stay in memory.
        loadBackground(0);
        loadBackground(cardBackIds[cardBackIndex]);
        GameScreen.advanceProgress(1);
        updateMargins();
        GameScreen.advanceProgress(1);
        resetAnimations();
        setupLayout();
        // Allocated after resetAnimations and setupLayout, using columnCount and pileCapacity as they are at
        // this point.
        tableau = new int[columnCount][pileCapacity];
        GameScreen.advanceProgress(1);
        initPiles();
        GameScreen.advanceProgress(1);
        setupFoundations(true);
        GameScreen.advanceProgress(1);
        setupStock(true);
        GameScreen.advanceProgress(1);
        setupFreeCells(true);
        GameScreen.advanceProgress(1);
        resetHand();
        GameScreen.advanceProgress(1);
        collectCards();
        GameScreen.advanceProgress(1);
        GameScreen.advanceProgress(1);
        // The temporary buffer is dropped once dealing and layout are done.
        deckOrder = null;
        GameScreen.advanceProgress(1);
        if (restore) {
            // Restored games land the queued deal at once, enter phase 3, then every pile is
            // restored and refreshed in order before the layout is updated.
            finishAnimations();
            loadState((byte) 3);
            for (int i = 0; i < columnCount; i++) {
                countCards(i);
                countFaceDown(i);
            }
        }
        computeLayout();
        GameScreen.advanceProgress(1);
        // A restored game keeps its saved cursor; a new one starts at 0.
        initCursor(restore ? cursorPos : 0);
        GameScreen.advanceProgress(1);
        formatTime(elapsedMillis);
        GameScreen.advanceProgress(1);
        computeScore();
        GameScreen.advanceProgress(1);
        GameScreen.advanceProgress(1);
        GameScreen.reset();
        renderGameFrame();
        // The playing state is entered only after loading has finished, and a repaint is scheduled
        // 300 ms later.
        gameState = 2;
        long currentTime = System.currentTimeMillis();
        sleepRemaining(currentTime + 300L, currentTime);
    }


    private static void loadSetFrames() {
        int pos = 0;
        byte[] data = GameScreen.resourceLoader.readResource(GameScreen.bytesToString(setFrameData), -1);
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
                setImages[set][i] = GameScreen.loadImage(GameScreen.bytesToString(setImagePrefix) + setImageIds[set] + ""
                        + i + GameScreen.bytesToString(imageSuffix));
            } catch (Exception ex) {
            }
        }
    }


    // Picks row sizes and margins from the size of the interface graphics and the screen height
    private static void configureLayout() {
        // Uses the width of interface frame 1 to pick the size class, so loadUiFrames must have
        // run first.
        if (spriteWidths[1] == 37) {
            sizeClass = 3;
        } else if (spriteWidths[1] == 25) {
            sizeClass = 0;
        } else if (spriteWidths[1] == 19) {
            sizeClass = 1;
        } else {
            sizeClass = 2;
        }
        int fontHeight = textFonts[fontIndex].getHeight();
        int lines = 2;
        switch (sizeClass) {
            case 0:
                selectedRowHeight = 15;
                GameScreen.modeIconTop = 15;
                // The threshold is raised only when the screen is no taller than 260, which forces
                // the zero-margin branch below.
                if (screenHeight <= 260) {
                    heightThreshold = 260;
                }
                if (screenHeight > 300) {
                    lines = 3;
                }
                if (screenHeight <= heightThreshold) {
                    GameScreen.modeTextHeight = 0;
                    GameScreen.difficultyTextHeight = 0;
                    GameScreen.iconGap = 4;
                    break;
                }
                // Margins fit a number of text lines plus half a line. Example: font height 12,
                // spacing 2, 2 lines gives 14 * 2 + 6 = 34.
                GameScreen.modeTextHeight = (fontHeight + textFonts[fontIndex].lineSpacing) * lines + (fontHeight >> 1);
                GameScreen.difficultyTextHeight = (fontHeight + textFonts[fontIndex].lineSpacing) * lines + (fontHeight >> 1);
                GameScreen.iconGap = 7;
                break;
            case 1:
                selectedRowHeight = 10;
                GameScreen.modeIconTop = 11;
                if (screenHeight <= 176) {
                    heightThreshold = 176;
                }
                if (screenHeight <= heightThreshold) {
                    GameScreen.modeTextHeight = 0;
                    GameScreen.difficultyTextHeight = 0;
                } else {
                    GameScreen.modeTextHeight = (fontHeight + textFonts[fontIndex].lineSpacing) * 2 + (fontHeight >> 1);
                    GameScreen.difficultyTextHeight = (fontHeight + textFonts[fontIndex].lineSpacing) * 2 + (fontHeight >> 1);
                }
                GameScreen.iconGap = 2;
                break;
            case 2:
                selectedRowHeight = 8;
                GameScreen.modeIconTop = 11;
                // Size class 2 compares against heightThreshold as it stands and never changes it.
                if (screenHeight <= heightThreshold) {
                    GameScreen.modeTextHeight = 0;
                    GameScreen.difficultyTextHeight = 0;
                } else {
                    GameScreen.modeTextHeight = (fontHeight + textFonts[fontIndex].lineSpacing) * 2 + (fontHeight >> 1);
                    GameScreen.difficultyTextHeight = (fontHeight + textFonts[fontIndex].lineSpacing) * 2 + (fontHeight >> 1);
                }
                GameScreen.iconGap = 1;
                break;
            case 3:
                selectedRowHeight = 15;
                GameScreen.modeIconTop = 15;
                // Size class 3 always reserves 7 lines, whatever the screen height.
                GameScreen.modeTextHeight = (fontHeight + textFonts[fontIndex].lineSpacing) * 7 + (fontHeight >> 1);
                GameScreen.difficultyTextHeight = (fontHeight + textFonts[fontIndex].lineSpacing) * 7 + (fontHeight >> 1);
                GameScreen.iconGap = 20;
                break;
            default:
                break;
        }
        if (touchMode) {
            // Row size is raised to at least two thirds of interface frame 1's height, using
            // integer division. Example: height 30 gives 30 - 10 = 20.
            int minRowSize = spriteHeights[1] - spriteHeights[1] / 3;
            if (selectedRowHeight < minRowSize) {
                selectedRowHeight = minRowSize;
            }
        }
    }


    private static void measureTypeFrames() {
        // The maxima are never reset, so they only grow over repeated calls.
        for (int i = 0; i < gameModeCount; i++) {
            // Each type has its frame at 205 + id * 4 and its icon at 136 + id. Example: id 2 uses
            // frame 213 and icon 138.
            int frame = 205 + gameModes[i] * 4;
            if (maxTypeFrameWidth < spriteWidths[frame]) {
                maxTypeFrameWidth = spriteWidths[frame];
            }
            if (maxTypeFrameHeight < spriteHeights[frame]) {
                maxTypeFrameHeight = spriteHeights[frame];
            }
            int icon = 136 + gameModes[i];
            if (maxTypeIconWidth < spriteWidths[icon]) {
                maxTypeIconWidth = spriteWidths[icon];
            }
            if (maxTypeIconHeight < spriteHeights[icon]) {
                maxTypeIconHeight = spriteHeights[icon];
            }
        }
    }


    private static void loadTypeImages() {
        if (typeImages == null) {
            typeImages = new Image[gameModeCount];
        }
        int shared = -1;
        for (int i = 0; i < gameModeCount; i++) {
            try {
                try {
                    // types 7 and 11 share one image
                    if (gameModes[i] == 11 || gameModes[i] == 7) {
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
                        typeImages[i] = GameScreen.loadImage(GameScreen.bytesToString(typeImagePrefix) + gameModes[i]
                                + GameScreen.bytesToString(imageSuffix));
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
        for (int i = 0; i < gameModeCount; i++) {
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
        if (effectFrameImage != null && effectsEnabled && alphaBlendingAvailable) {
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
        byte[] data = GameScreen.resourceLoader.readResource(GameScreen.bytesToString(effectFrameData), -1);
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


    private static void loadBackdrop() {
        // Shares backdrop with loadAltBackdrop, so whichever runs first sets it and later calls
        // of either return at once.
        if (backdrop != null) {
            return;
        }
        String name = "or";
        try {
            // Tries the alternative suffix first and falls back to the usual suffix when that load
            // gives null.
            backdrop = GameScreen.loadImage(name + GameScreen.bytesToString(altImageSuffix));
            if (backdrop == null) {
                backdrop = GameScreen.loadImage(name + GameScreen.bytesToString(imageSuffix));
            }
            try {
                // If preparing the image runs out of memory, the unprepared image is kept.
                backdrop = toOpaque(backdrop);
                return;
            } catch (OutOfMemoryError ex) {
            }
            return;
        } catch (OutOfMemoryError ex) {
            // Running out of memory while loading leaves no overlay.
            backdrop = null;
            return;
        }
    }


    static void loadAltBackdrop() {
        if (backdrop != null) {
            return;
        }
        // Uses a different base name; otherwise it behaves as loadBackdrop, sharing its slot and
        // early return.
        String name = "or2";
        try {
            backdrop = GameScreen.loadImage(name + GameScreen.bytesToString(altImageSuffix));
            if (backdrop == null) {
                backdrop = GameScreen.loadImage(name + GameScreen.bytesToString(imageSuffix));
            }
            try {
                backdrop = toOpaque(backdrop);
                return;
            } catch (OutOfMemoryError ex) {
            }
            return;
        } catch (OutOfMemoryError ex) {
            backdrop = null;
            return;
        }
    }


    // Keeps only the interface images listed in the group (sorted indexes) and loads the missing ones
    private static void loadUiImageGroup(int group) {
        int i = 0;
        if (spriteImages == null) {
            spriteImages = new Image[25];
        }
        // The group must not be empty, because keep[i - 1] is read after the loop. It must also be
        // sorted, or the gaps between entries would be computed wrongly.
        int[] keep = uiImageGroups[group];
        int length = keep.length;
        for (; i < length; i++) {
            // Releases each gap between listed indexes. Example: keep {2, 5} releases 0, 1, 3 and
            // 4 here and 6 to 24 below.
            for (int k = i == 0 ? 0 : keep[i - 1] + 1; k < keep[i]; k++) {
                releaseSpriteImage(k);
            }
        }
        for (int k = keep[i - 1] + 1; k < 25; k++) {
            releaseSpriteImage(k);
        }
        // Only listed slots that are empty are loaded, so images already held are not reloaded.
        for (int k = 0; k < length; k++) {
            if (spriteImages[keep[k]] == null) {
                loadSpriteImage(keep[k]);
            }
        }
    }


    private static void loadUiFrames() {
        int pos = 0;
        byte[] data = GameScreen.resourceLoader.readResource(GameScreen.bytesToString(uiFrameData), -1);
        // Must run before configureLayout, measureTypeFrames and startGame, which index
        // spriteWidths and spriteHeights directly.
        int count = data.length / 7;
        spriteSourceX = new short[count];
        spriteSourceY = new short[count];
        spriteWidths = new short[count];
        spriteHeights = new short[count];
        spriteOffsetX = new short[count];
        spriteOffsetY = new short[count];
        spriteSlots = new byte[count];
        for (int i = 0; i < count; i++) {
            spriteSourceX[i] = (short) (data[pos++] & 0xff);
            spriteSourceY[i] = (short) (data[pos++] & 0xff);
            spriteWidths[i] = (short) (data[pos++] & 0xff);
            spriteHeights[i] = (short) (data[pos++] & 0xff);
            spriteOffsetX[i] = (short) data[pos++];
            spriteOffsetY[i] = (short) data[pos++];
            spriteSlots[i] = data[pos++];
        }
    }


    private static void loadTexts() {
        labelText = GameScreen.resourceLoader.splitLines(GameScreen.bytesToString(textData));
        if (labelText == null) {
            // Without the text table the game cannot continue, so it calls quit and stops loading.
            Midlet.quit();
            return;
        }
        // Needs at least three rows of text and the font at buttons[fontIndex]; row 2 is measured
        // the same way as row 1.
        for (int row = 1; row <= 2; row++) {
            int widest = 0;
            String[] rowTexts = labelText[row];
            for (int i = 0; i < rowTexts.length; i++) {
                int width = textFonts[fontIndex].stringWidth(rowTexts[i]);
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


    /**
     * Does nothing while backgroundCount is 0; otherwise records background as the hint for the current
     * game mode and redraws. When drawing into cachedImage, index 8 of spriteImages is loaded first
     * if absent, so that array needs at least nine slots.
     */
    private static void selectTableBackground(int background) {
        if (backgroundCount == 0) {
            return;
        }
        backgroundIndex = background;
        releaseTableBackground();
        loadTableBackground(backgroundIndex);
        modeParams[gameMode] = backgroundIndex;
        if (cachedImage != null && drawing) {
            if (spriteImages == null || spriteImages[8] == null) {
                loadSpriteImage(8);
            }
            final Graphics g = cachedImage.getGraphics();
            drawTableFrame(g);
        }
    }


    /**
     * Loads the sheet only once; if loading fails, cardSheet stays null and the next call tries
     * again.
     */
    private static void loadCardImages() {
        if (cardSheet != null) {
            return;
        }
        cardSheet = GameScreen.loadImage("/tyz.png");
        if (cardSheet == null) {
            return;
        }

        // the sheet holds four frames side by side
        cardFrameX = new int[4];
        // Integer division drops leftover pixels: a 203-pixel-wide sheet gives 50-pixel frames at
        // x 0, 50, 100 and 150.
        cardFrameW = cardSheet.getWidth() / 4;
        cardFrameH = cardSheet.getHeight();

        for (int frame = 0; frame < 4; frame++) {
            cardFrameX[frame] = frame * cardFrameW;
        }
    }



    /**
     * Pops up to nCards from the top of the waste and appends each to the stock. The order
     * reverses, so waste [A,B,C] becomes stock [C,B,A], and later deals pop A first, as before.
     * The loop ends early as soon as the waste is empty.
     */
    private static void moveCards(int nCards) {
        for (int i = 0; i < nCards; i++) {
            // Pop card from stockPiles[1] and add to result
            if (counters[1] > 0) {
                stockPiles[0][counters[0]++] =
                        stockPiles[1][--counters[1]];
                stockPiles[1][counters[1]] = 0;

                // disable free cell highlight if there are no more cards
                if (counters[1] == 0) {
                    cellStates[0] = 0;
                    return;
                }

                // Finds the highest nonzero highlight slot: if that is slot 0, it now shows the
                // new waste top card; a higher slot is cleared, so each pop retires one extra
                // highlight.
                int newHighlightIdx = cellStates.length - 1;
                while (newHighlightIdx >= 0
                        && cellStates[newHighlightIdx] == 0) {
                    newHighlightIdx--;
                }
                if (newHighlightIdx == 0) {
                    cellStates[newHighlightIdx] =
                            stockPiles[1][counters[1] - 1];
                } else {
                    cellStates[newHighlightIdx] = 0;
                }
            } else {

                return;
            }
        }
    }



    /**
     * Only modes 1 to 6, 8 and 9 use a stock; other modes leave the stock fields alone. Each
     * branch places the stock at stockPileX/stockPileY. When earlyGame is set, it also sets the pass
     * limit in redealLimit to 1 or -1, by mode and difficulty.
     */
    private static void setupStock(boolean earlyGame) {
        switch (gameMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                switch (gameMode) {
                    case 2:
                        stockPileX = screenWidth - cardW
                                - screenMarginRight - columnGap;
                        stockPileY = foundationY;
                        if (earlyGame) {
                            redealLimit = 1;
                        }
                        break;

                    case 3:
                        stockPileX = originX;
                        stockPileY = screenMarginTop;
                        if (earlyGame) {
                            redealLimit = 1;
                        }
                        break;

                    case 5:
                        stockPileX = originX - cardOffsetX;
                        stockPileY = foundationY;
                        if (earlyGame) {
                            redealLimit = 1;
                        }
                        break;

                    case 6:
                        stockPileX = originX - cardOffsetX;
                        stockPileY = foundationY;

                        if (earlyGame) {
                            if (difficulty == 0) {
                                redealLimit = -1;
                            } else {
                                redealLimit = 1;
                            }
                        }
                        break;

                    case 9:
                        stockPileX = originX;
                        stockPileY = screenMarginTop;
                        if (earlyGame) {
                            if (difficulty == 0) {
                                redealLimit = -1;
                            } else {
                                redealLimit = 1;
                            }
                        }
                        break;

                    default:
                        stockPileX = originX;
                        stockPileY = screenMarginTop;
                        if (earlyGame) {
                            redealLimit = -1;
                        }
                        break;
                }
                // Needs buildTableau to have run first. Mode 1 deals 1+2+...+7 = 28 cards, so
                // deckIndex is 28 and the remaining 24 cards, deckOrder[28..51], fill the stock.
                if (earlyGame) {
                    // the cards left after the deal form the stock
                    stockPiles = new int[2][52];
                    counters = new int[2];
                    System.arraycopy(deckOrder, deckIndex,
                            stockPiles[0], 0, 52 - deckIndex);
                    counters[0] = 52 - deckIndex;
                }
                break;
        }
    }


    /**
     * Moves cards from the stock row to the waste row and queues an animation from the stock
     * position to each card's destination. Modes 2 and 5 target the next free row of pile i and
     * raise its count at once. Other modes target free-cell positions, with index columnCount +
     * i.
     */
    private static void dealCards(int nCards) {
        switch (gameMode) {
            // deal one card onto each tableau pile
            case 2:
            case 5:
                for (int i = 0, pileX = originX; i < nCards; i++) {
                    if (counters[0] <= 0) {
                        break;
                    }
                    stockPiles[1][counters[1]++] = stockPiles[0][--counters[0]];
                    stockPiles[0][counters[0]] = 0;
                    addMoveEntry(stockPiles[1][counters[1] - 1], stockPileX,
                            stockPileY, pileX, originY + cardOffsetY[i]
                                    * tableauCounts[i],
                            i, tableauCounts[i]);
                    // Counting the card now lets the next pile's target, and any later deal, see
                    // the pile's new height before the animation ends.
                    tableauCounts[i]++;
                    if (cursorPos == i) {
                        snapCursorDepth(cursorPos);
                    }
                    pileX += cardOffsetX;
                }
                break;

            default: {
                int i = 0;
                for (int pileX = freeCellX; i < nCards && counters[0] > 0; i++) {
                    stockPiles[1][counters[1]++] = stockPiles[0][--counters[0]];
                    stockPiles[0][counters[0]] = 0;
                    addMoveEntry(stockPiles[1][counters[1] - 1], stockPileX,
                            stockPileY, pileX, freeCellY, columnCount + i, 0);
                    pileX += freeCellWidth;
                }
                // clear the cells that got no card
                for (; i < nCards; i++) {
                    if (i > 0) {
                        cellStates[i] = 0;
                    }
                }
                break;
            }
        }
    }



    /**
     * Handles a press on the stock: it deals if cards remain, otherwise it counts a pass and
     * recycles the waste. When dirty is set, it only resets focus.
     */
    private static void dealFromStock() {
        if (bannerShown) {
            signalError();
            return;
        }

        switch (gameMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                saveSnapshot();

                final int nCards;
                // Mode 1 turns one card on difficulty 0 and three otherwise. Modes 2 and 5 drop
                // one card per pile: 7 cards, or 4 in mode 5, since setupLayout shrinks its column
                // count.
                switch (gameMode) {
                    case 1:
                        if (difficulty == 0) {
                            nCards = 1;
                        } else {
                            nCards = 3;
                        }
                        break;
                    case 2:
                    case 5:
                        nCards = columnCount;
                        break;
                    default:
                        nCards = 1;
                        break;
                }
                // Deal from the stock while it still holds cards
                if (counters[0] > 0) {
                    dealCards(nCards);
                } // if
                else {
                    // The stock is empty - count another pass
                    redealCount++;
                    // Stop once the allowed number of passes is used up (-1 means unlimited)
                    if ((redealLimit != -1 && redealCount >= redealLimit)) {
                        return;
                    }
                    // Move cards back to the stock
                    if (counters[1] > 0) {
                        // Passing the full row length (52) lets moveCards run until the waste is
                        // empty.
                        moveCards(stockPiles[1].length);
                    }
                }
                break;
        }
    }



    /**
     * Does one loading step per call, indexed by stage. Stage 8 and any value outside 0 to 16 do
     * nothing here.
     */
    private static void handleStage(int stage) {
        switch (stage) {
            case 0:
                loadUiFrames();
                resetAnimations();
                break;

            case 1:
                loadEffectFrames();
                break;

            case 2:
                // The resource name is built from the labelCodes bytes. A null result calls the
                // abort routine and skips the rest of the stage.
                helpStrings =
                        GameScreen.resourceLoader.splitLines(
                                GameScreen.bytesToString(labelCodes));
                GameScreen.advanceProgress(1);
                if (helpStrings == null) {
                    Midlet.quit();
                    return;
                }
                break;

            case 3:
                loadBackgroundFrames();
                break;

            case 4:
                loadSetFrames();
                break;

            case 5:
                loadDifficultyTexts();
                break;

            case 6:
                findTableBackgrounds();
                break;

            case 7:
                // buttons layout
                GameScreen.arrowSize = spriteWidths[91];
                textShiftX += spriteHeights[111] >> 1;
                // images
                sideMargin = spriteWidths[109];
                bottomMargin = spriteHeights[108];
                panelPadding = spriteHeights[102];

                // Sums the widths read from the layout tables with the pulse value, plus two
                // pixels of spacing.
                bottomBandHeight = spriteHeights[108] + spriteHeights[112]
                        + panelPadding + 2;

                final byte font = fontIndex;
                // The dialog is wide enough for label 12 of table 3 followed by ten digits, then
                // centred horizontally.
                dialogWidth = GameScreen.fonts[font].stringWidth(labelText[3][12])
                        // room for ten digits
                        + GameScreen.fonts[font].stringWidth("0") * 10;

                dialogX = (screenWidth - dialogWidth) >> 1;
                // dialogLineHeight is a row height of two font heights, less half a height on screens
                // at most 220 pixels tall. dialogHeight is the dialog height, 4.5 rows.
                dialogLineHeight = (GameScreen.fonts[font].getHeight() * 2);
                if (screenHeight <= 220) {
                    dialogLineHeight -= GameScreen.fonts[font].getHeight() >> 1;
                }
                dialogHeight = dialogLineHeight * 4 + (dialogLineHeight >> 1);
                // If the dialog is taller than centerY, its height is capped and the row height
                // refit. With font height 16 and centerY 120, 144 becomes 120, and the row height
                // becomes (120 - 64) / 5 + 16 = 27.
                if (dialogHeight > centerY) {
                    dialogHeight = centerY;
                    dialogLineHeight = (dialogHeight - GameScreen.fonts[font].getHeight() * 4)
                            / 5 + GameScreen.fonts[font].getHeight();
                }

                dialogY = (screenHeight - dialogHeight) >> 1;
                cardW = spriteWidths[1];
                cardH = spriteHeights[1];
                secondDigits = new int[2];
                minuteDigits = new int[2];
                heldShiftX = cardW >> 1;
                heldShiftY = selectedRowHeight >> 1;

                textFonts[fontIndex].stringWidth("0");
                textFonts[fontIndex].stringWidth("000");

                break;

            case 9:
                randomizeBackgrounds();
                break;

            case 10:
                detectMusic();
                break;


            case 11:
                findFaceSets();
                break;

            case 12:
                findCardBacks();
                break;


            case 13:
                loadState((byte) 0);
                break;

            case 14:
                GameScreen.selectedIndex = savedGameType;
                GameScreen.subIndex = savedDifficulty;
                break;

            case 15:
                // The slot arrays are allocated before loadState(1) runs, so the load has
                // somewhere to write.
                allocSlotArrays();
                loadState((byte) 1);
                break;

            case 16:
                setVolume(volume);
                break;
        }
    }


    /**
     * Sets pile count, spacing and drawing origin for the current mode. It depends on cardW and
     * cardH from handleStage stage 7, and must run before buildTableau, which deals over
     * columnCount piles and pileCapacity rows.
     */
    private static void setupLayout() {
        // rowGap is a quarter of cardH and separates the top row from the tableau.
        rowGap = cardH >> 2;

        switch (gameMode) {
            case 0:
            case 10:
                columnCount = 8;
                pileCapacity = 52;

                // Width left after the cards and both side margins is split into columnCount + 1
                // gaps. With width 240, cardW 26, 8 piles and margins 4 + 4, that is 24 / 9 = 2.
                // originX is then (240 - 208 - 14) >> 1 = 9, and cardOffsetX is 28.
                columnGap = (screenWidth - cardW * columnCount - screenMarginLeft - screenMarginRight)
                        / (columnCount + 1);
                originX = (screenWidth - cardW * columnCount - (columnCount - 1)
                        * columnGap) >> 1;
                originY = screenMarginTop + cardH + rowGap;

                cardOffsetX = cardW + columnGap;

                pileAreaHeight = screenHeight - originY - screenMarginBottom;

                initRowSizes(columnCount);

                // Counts how many fanned rows fit under the first full card. With 200 pixels of
                // height, cardH 36 and a row height of 12, it gives 164 / 12 + 1 = 14.
                fitRowCount = (pileAreaHeight - cardH) / selectedRowHeight + 1;
                break;

            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 11:
                columnCount = 7;
                pileCapacity = 52;

                columnGap = (screenWidth - cardW * columnCount - screenMarginLeft - screenMarginRight)
                        / (columnCount + 1);
                originX = (screenWidth - cardW * columnCount - (columnCount - 1)
                        * columnGap) >> 1;
                originY = screenMarginTop + cardH + rowGap;

                cardOffsetX = cardW + columnGap;

                pileAreaHeight = screenHeight - originY - screenMarginBottom;

                initRowSizes(columnCount);
                fitRowCount = (pileAreaHeight - cardH) / selectedRowHeight + 1;
                break;

            case 2:
                columnCount = 7;
                pileCapacity = 52;

                columnGap = (screenWidth - cardW * columnCount - screenMarginLeft - screenMarginRight)
                        / (columnCount + 1);
                originX = (screenWidth - cardW * columnCount - (columnCount - 1)
                        * columnGap) >> 1;
                // This mode has no top row above the tableau, so piles start at screenMarginTop and
                // the top-row height is taken from the pile height instead.
                originY = screenMarginTop;

                cardOffsetX = cardW + columnGap;

                pileAreaHeight = screenHeight - originY - screenMarginBottom - cardH - rowGap;

                initRowSizes(columnCount);

                fitRowCount = (pileAreaHeight - cardH) / selectedRowHeight + 1;
                break;

            case 5:
                columnCount = 5;
                pileCapacity = 52;

                columnGap = (screenWidth - cardW * columnCount - screenMarginLeft - screenMarginRight)
                        / (columnCount + 1);
                originX = (screenWidth - cardW * columnCount - (columnCount - 1)
                        * columnGap) >> 1;
                originY = screenMarginTop + cardH + rowGap;

                cardOffsetX = cardW + columnGap;

                pileAreaHeight = screenHeight - originY - screenMarginBottom;

                // the first column slot stays free
                columnCount = 4;
                originX += cardOffsetX;

                initRowSizes(columnCount);

                fitRowCount = (pileAreaHeight - cardH) / selectedRowHeight + 1;
                break;

            case 6:
                columnCount = 6;
                pileCapacity = 52;

                columnGap = (screenWidth - cardW * columnCount - screenMarginLeft - screenMarginRight)
                        / (columnCount + 1);
                originX = (screenWidth - cardW * columnCount - (columnCount - 1)
                        * columnGap) >> 1;
                originY = screenMarginTop + cardH + rowGap;

                cardOffsetX = cardW + columnGap;

                pileAreaHeight = screenHeight - originY - screenMarginBottom;

                // twenty piles laid out five to a row
                columnCount = 20;
                gridRowCount = 4;
                pilesPerRow = 5;
                originX += cardOffsetX;

                initRowSizes(columnCount);

                fitRowCount = (pileAreaHeight - cardH) / selectedRowHeight + 1;

                break;
        }
    }


    /**
     * Shuffles a fresh deck and deals it onto the tableau for the current mode, leaving deckIndex at
     * the number of cards dealt.
     */
    private static void buildTableau() {
        deckOrder = shuffledDeck();


        // start by initialising the tableau for this specific type of level
        switch (gameMode) {
            case 0:
                deckIndex = 0;
                // Deals row by row over 8 piles: six full rows use 48 cards, and row 6 gets four,
                // so piles 0 to 3 hold 7 and piles 4 to 7 hold 6.
                for (int row = 0; row < pileCapacity; row++) {
                    for (int pile = 0; pile < columnCount; pile++) {
                        tableau[pile][row] = deckOrder[deckIndex];
                        deckIndex++;
                        if (deckIndex == 52) {
                            return;
                        }
                    }
                }
                break;

            case 1:
                deckIndex = 0;
                for (int row = 0; row < pileCapacity; row++) {
                    for (int pile = 0; pile < columnCount; pile++) {
                        // Pile p gets p + 1 cards, and all but its last are flagged covered, 28
                        // cards in all.
                        if (row > pile) {
                            continue;
                        }
                        tableau[pile][row] = deckOrder[deckIndex];
                        // Flag the covered cards
                        if (row < pile) {
                            tableau[pile][row] |= 0x200;
                        }
                        deckIndex++;
                    }
                }
                break;

            case 2:
                // Reduce the suits in the deck according to the difficulty
                for (int deckPos = 0; deckPos < 52; deckPos++) {
                    // Difficulty 0 clears the group bits so all cards share group 0. Difficulty 1
                    // folds groups 0 and 1 into 0 and the rest into 2. Higher difficulties keep
                    // the deck unchanged.
                    switch (difficulty) {
                        case 0:
                            deckOrder[deckPos] = (deckOrder[deckPos] & 0xf);
                            break;
                        case 1:
                            if (((deckOrder[deckPos] & 0xf0) >> 4) <= 1) {
                                deckOrder[deckPos] = (deckOrder[deckPos] & 0xf);
                            } else {
                                deckOrder[deckPos] = (deckOrder[deckPos] & 0xf) + 32;
                            }
                            break;

                    }
                }
                deckIndex = 0;
                // With 7 piles, this deals 24 cards. While more than seven remain, each card is
                // flagged, which covers 17. The last 7 cards land on top of each pile face up, and
                // 28 cards stay for four 7-card drops from the stock.
                int toDeal = 52 - (4 * columnCount);
                for (int row = 0; row < pileCapacity; row++) {
                    for (int pile = 0; pile < columnCount; pile++) {
                        tableau[pile][row] = deckOrder[deckIndex];
                        if (toDeal > columnCount) {
                            tableau[pile][row] |= 0x200;
                        }
                        deckIndex++;
                        if (--toDeal <= 0) {
                            break;
                        }
                    }
                    // all cards of the deal are placed
                    if (toDeal <= 0) {
                        return;
                    }
                }
                break;

            case 3:
                deckIndex = 0;
                for (int row = 0; row < pileCapacity; row++) {
                    if (row == 3) {
                        return;
                    }
                    for (int pile = 0; pile < columnCount; pile++) {
                        tableau[pile][row] = deckOrder[deckIndex];
                        // Three rows of 7, 21 cards. On difficulty above 0, the two lower rows
                        // start covered.
                        if (difficulty != 0 && row < 2) {
                            tableau[pile][row] |= 0x200;
                        }
                        deckIndex++;
                    }
                } // for
                break;

            case 4:
                deckIndex = 0;
                // Seven rows of 7, 49 cards, leaving 3 for the stock. Only piles 4 to 6 get
                // covered cards.
                for (int row = 0; row < pileCapacity; row++) {
                    if (row == 7) {
                        return;
                    }
                    for (int pile = 0; pile < columnCount; pile++) {
                        tableau[pile][row] = deckOrder[deckIndex];
                        // Flag the covered cards of the piles from the fifth on
                        if ((pile >= 4) && (row < pile)) {
                            tableau[pile][row] |= 0x200;
                        }
                        deckIndex++;
                    }
                } // for

                break;

            case 5:
                deckIndex = 0;
                // One card on each of the four piles.
                for (int row = 0; row < pileCapacity; row++) {
                    if (row == 1) {
                        return;
                    }
                    for (int pile = 0; pile < columnCount; pile++) {
                        tableau[pile][row] = deckOrder[deckIndex];
                        deckIndex++;
                    }
                } // for
                break;

            case 6:
                deckIndex = 0;
                for (int row = 0; row < pileCapacity; row++) {
                    if (row == 1) {
                        break;
                    }
                    for (int pile = 0; pile < columnCount; pile++) {
                        tableau[pile][row] = deckOrder[deckIndex];
                        deckIndex++;
                    }
                } // for
                break;

            case 7:
            case 11:
                deckIndex = 0;
                for (int row = 0; row < pileCapacity; row++) {
                    for (int pile = 0; pile < columnCount; pile++) {
                        // the first pile gets one card, pile n gets n + 5 cards
                        if (pile == 0 ? row < 1 : row < pile + 5) {
                            tableau[pile][row] = deckOrder[deckIndex];
                            if (row < pile) {
                                tableau[pile][row] |= 0x200;
                            }
                            deckIndex++;
                            if (deckIndex == 52) {
                                return;
                            }
                        }
                    }
                }
                break;

            case 8:
                deckIndex = 0;
                // One card on each pile, leaving 52 minus columnCount for the stock.
                for (int pile = 0; pile < columnCount; pile++) {
                    tableau[pile][0] = deckOrder[deckIndex];
                    deckIndex++;
                }
                break;

            case 9:
                deckIndex = 0;
                // Five rows of 7, 35 cards.
                for (int row = 0; row < pileCapacity; row++) {
                    if (row == 5) {
                        return;
                    }
                    for (int pile = 0; pile < columnCount; pile++) {
                        tableau[pile][row] = deckOrder[deckIndex];
                        deckIndex++;
                    }
                }
                break;

            case 10:
                deckIndex = 0;
                // Six rows of 8, 48 cards.
                for (int row = 0; row < pileCapacity; row++) {
                    if (row == 6) {
                        return;
                    }
                    for (int pile = 0; pile < columnCount; pile++) {
                        tableau[pile][row] = deckOrder[deckIndex];
                        deckIndex++;
                    }
                } // for
                break;
        }
    }


    /**
     * Deals the tableau and resets the state of every pile.
     */
    private static void initPiles() {
        // tableau must already be allocated with at least columnCount piles and pileCapacity rows.
        // The count arrays are recreated after the deal, then countCards and countFaceDown run once per
        // pile.
        buildTableau();

        tableauCounts = new int[columnCount];
        bottomLimit = new int[columnCount];

        for (int pile = 0; pile < columnCount; pile++) {
            countCards(pile);
            countFaceDown(pile);
        } // for
    }


    /**
     * Per-frame step. tickCounters always runs, but the rest is skipped while auto-play is
     * enabled, the game is finished or a saved board is present.
     */
    private static void updateGame() {
        tickCounters();
        if (mainMenuActive || finished) {
            return;
        }

        if (levelComplete) {
            return;
        }

        updateFade();
        reloadResources();
        showTutorial();
        cycleHints();
        updateEffects();
        decayShake();
        revealTopCards();

        tryPlaceCard();
        updateAnimations();
        checkComplete();
        // Read after updateAnimations and checkComplete, so it reflects animations still running
        // at the end of this frame.
        busy = activeAnimCount > 0;
        computeLayout();
        updateCursorPosition(false);

        // Set move display to a three-digit move string
        final StringBuffer moveStrBuf = new StringBuffer();
        if (movesMade < 100) {
            moveStrBuf.append("0");
            if (movesMade < 10) {
                moveStrBuf.append("0");
            }
        } // if

        moveStrBuf.append(movesMade);
        moveText = moveStrBuf.toString();
        updateBlink();

        if (!pauseRequested) {
            tickClock();
        }
    }


    /**
     * Advances every running animation one frame. An entry waits until the entry before it has
     * reached the frame count in its index 9, which staggers queued moves.
     */
    private static void updateAnimations() {
        final boolean wasAnimating = (activeAnimCount > 0);

        for (int i = 0; i < activeAnimCount; i++) {

            // wait until the previous animation has advanced far enough
            if (i > 0 && animFrames[i][9] > animFrames[i - 1][1]) {
                continue;
            }
            final int[] anim = animFrames[i];
            anim[1]++;

            // Once the frame counter passes the length of its path, the move is completed, its
            // path index reset and removeAnimation called for the index.
            if (anim[1] > animSequences[anim[0]].length) { // end of animation frames?

                applyRecord(anim);
                anim[0] = 0;
                removeAnimation(i);

                if (dealInProgress) {
                    playEffectSound(0);
                } else {
                    playEffectSound(1);
                }

                i--; // the entry at this index is looked at again
            }

            anim[2] += anim[4];
            anim[3] += anim[5];
        }

        // When a deal's animations have all ended, the deal flag is cleared and tutorialPending
        // raised.
        if (dealInProgress && activeAnimCount <= 0) {
            dealInProgress = false;
            tutorialPending = true;
        }

        // all running animations have ended
        if (wasAnimating && activeAnimCount <= 0) {
            buildMoves();
        }
    }


    /**
     * Scans piles left to right and sends the first top card accepted by isValidCard to its
     * target. The target index is columnCount + cellCount + the card's group bits. Only one
     * card moves per call.
     */
    private static void checkPlayCard() {
        int minFoundationRank = lowestFoundationRank();
        for (int pile = 0, pileX = originX; pile < columnCount;
             pile++, pileX += cardOffsetX) {
            if (tableauCounts[pile] == 0) {
                continue;
            }

            if (isValidCard(tableau[pile][tableauCounts[pile] - 1], minFoundationRank)) {
                if (gameMode == 6) {
                    // In mode 6 the start position comes from the grid: pile % pilesPerRow gives
                    // the column and pile / pilesPerRow the row, spaced by cardOffsetY[0].
                    addTimedEntry(tableau[pile][tableauCounts[pile] - 1],
                            originX + pile % pilesPerRow * cardOffsetX,
                            originY + (pile / pilesPerRow) * cardOffsetY[0],
                            columnCount + cellCount + (
                                    (tableau[pile][tableauCounts[pile] - 1] & 0xf0)
                                            >> 4),
                            0);
                } else {
                    addTimedEntry(
                            tableau[pile][tableauCounts[pile] - 1], pileX,
                            originY + (tableauCounts[pile] - 1) *
                                    cardOffsetY[pile], columnCount +
                                    cellCount + ((tableau[pile][tableauCounts[pile] - 1] & 0xf0) >>
                                    4), 0);
                }
                tableau[pile][tableauCounts[pile] - 1] = 0;

                countCards(pile);
                // Keeps the cursor inside the shortened pile, clamped at row 0 when the pile
                // became empty.
                if (cursorPos == pile && cursorDepth >= tableauCounts[pile]) {
                    cursorDepth = tableauCounts[pile] - 1;
                    if (cursorDepth < 0) {
                        cursorDepth = 0;
                    }
                }
                break;
            } // if
        }
    }


    /**
     * Keeps 20 independent countdowns. Each call decrements all of them, and any that drops below
     * zero is reloaded from Engine.randomRange(10, 40). On the first call all start at 0, so all
     * are randomised at once.
     */
    static void tickCounters() {
        // lazy init
        if (animCountdowns == null) {
            animCountdowns = new int[20];
        }
        for (int i = animCountdowns.length - 1; i >= 0; i--) {
            animCountdowns[i]--;
            if (animCountdowns[i] < 0) {
                animCountdowns[i] = GameScreen.randomRange(10, 40);
            }
        }
    }


    /**
     * Shrinks anchorX and anchorY toward zero by Engine.shiftRight(value, 2) per call. Once a
     * magnitude is under 255, it snaps to 0. If that is a plain two-bit shift, 1000 becomes 750
     * and then 563.
     */
    private static void decayShake() {
        if (anchorX != 0 || anchorY != 0) {
            if (GameScreen.abs(anchorX) < 255) {
                anchorX = 0;
            } else {
                final int step = GameScreen.shiftRight(anchorX, 2);
                anchorX -= step;
            }

            if (GameScreen.abs(anchorY) < 255) {
                anchorY = 0;
            } else {
                final int step = GameScreen.shiftRight(anchorY, 2);
                anchorY -= step;
            }
        }
    }


    /**
     * Runs only when deferAdvance is set. A positive fadeDir raises advanceFade by 30 per call, from
     * 0 to 255 in nine calls. At the peak it clamps, reverses and calls requestAdvance once, then falls
     * in nine calls to 0, where fadeDir becomes 0.
     */
    private static void updateFade() {
        if (!deferAdvance) {
            return;
        }

        if (fadeDir != 0) {
            advanceFade += fadeDir * 30;
            if (advanceFade >= 255) {
                advanceFade = 255;
                fadeDir = -1;
                requestAdvance();
                return;
            } else if (advanceFade <= 0) {
                advanceFade = 0;
                fadeDir = 0;
            }
        }
    }


    /**
     * Counts calls while blinking and stops at blinkLimit. hintBlinkTimer is never reset here, so
     * blinking turned on again without a reset ends on the next call.
     */
    private static void updateBlink() {
        if (!blinkOn) {
            return;
        }

        hintBlinkTimer++;
        if (hintBlinkTimer >= blinkLimit) {
            blinkOn = false;
        }
    }


	/**
	 * Loads and shows the tutorial pages of the current game variant.
	 */
	private static void showTutorial() {
		if (tutorialPending) {
			// The table name is the tutorial key text followed by the variant number, so each
			// gameMode has its own pages.
			tutorialPages = GameScreen.resourceLoader.splitLines(
					new StringBuffer().append(GameScreen.bytesToString(tutorialKey)).append(gameMode).toString());
			// A missing table just drops the request, so a variant without a tutorial starts play
			// straight away.
			if (tutorialPages == null) {
				tutorialPending = false;
				return;
			}
			tutorialPageCount = tutorialPages.length;
			tutorialPage = 0;
			listMode = true;
			// State 9 sends painting to GameScreen.paint, which draws the dialog while runTextLoop
			// blocks.
			gameState = 9;
			// The box fills the bottom third of the screen, or the bottom half when touchMode is set;
			// for example, height 320 gives 106 or 160 pixels.
			int boxHeight = screenHeight / 3;
			if (touchMode) {
				boxHeight = centerY;
			}
			// renderGameFrame and resumeMusic bracket the blocking dialog; runTextLoop turns the pages.
			renderGameFrame();
			GameScreen.openText(tutorialPages[tutorialPage][0], 0, screenHeight - boxHeight, screenWidth, boxHeight, true, true, true,
					128, false);
			GameScreen.runTextLoop();
			GameScreen.clearText();
			gameState = 2;
			listMode = false;
			tutorialPending = false;
			tutorialPages = null;
			resumeMusic();
		}
	}


	/**
	 * Marks the changed screen area and advances the running effects.
	 */
	static void updateEffects() {
		// Without running effects, only the area the current state animates is marked: the inset
		// menu area in state 1, a centred sprite box in states 4 and 12, and the top dialog strip
		// in state 9 when dialog mode is 1.
		if (effects == null) {
			switch (gameState) {
			case 1:
				initEffects(sideMargin, bottomMargin, screenWidth - (sideMargin << 1), screenHeight - bottomBandHeight - bottomMargin);
				break;
			case 4:
			case 12: {
				// Entry 194 of the size tables gives the box size; the box is centred on screen
				// and raised by bottomBandHeight.
				short spriteWidth = spriteWidths[194];
				short spriteHeight = spriteHeights[194];
				initEffects(screenCenterX - (spriteWidth >> 1), centerY - bottomBandHeight - (spriteHeight >> 1), spriteWidth,
						spriteHeight);
				break;
			}
			case 9:
				if (GameScreen.screenMode == 1) {
					initEffects(sideMargin, bottomMargin, screenWidth - (sideMargin << 1), spriteHeights[90]);
				}
				break;
			default:
				break;
			}
		}
		if (effects == null) {
			return;
		}
		// Walks from the last entry down, so removing entry i leaves the lower indexes still to
		// visit in place.
		for (int i = effectCount - 1; i >= 0; i--) {
			effects[i][1]++;
			// A negative counter acts as a start delay and is not checked. From zero on, the
			// effect ends when its frame entry is negative; for example, start offset 10 with
			// counter 3 reads spriteSlots[13].
			if (effects[i][1] >= 0 && spriteSlots[effects[i][0] + effects[i][1]] < 0) {
				respawnEffect(i);
			}
		}
	}


	/**
	 * Adds the time passed since the last call to the game time.
	 */
	private static void tickClock() {
		if (dealInProgress) {
			return;
		}
		long elapsed;
		// The first call after timerBase is cleared adds nothing and only sets the base, so
		// earlier time is not counted.
		if (timerBase == 0L) {
			elapsed = 0L;
			timerBase = System.currentTimeMillis();
		} else {
			// Moving the base forward by the same amount makes each call count only the time since
			// the one before; for example, base 1000 and now 1040 add 40 and move the base to
			// 1040.
			elapsed = System.currentTimeMillis() - timerBase;
			timerBase += elapsed;
		}
		elapsedMillis += elapsed;
		formatTime(elapsedMillis);
		computeScore();
	}


	/**
	 * Shows the three hint texts one after the other.
	 */
	private static void cycleHints() {
		if (tutorialPending || dealInProgress) {
			return;
		}
		if (hintCycling && touchMode) {
			// One tick per call. After the increment, counts below 30 show string 0, below 60
			// string 1 and below 90 string 2; then cycling stops and hintLine returns to -1.
			hintTicks++;
			int lineWidth;
			// With margins the text wraps to the inset width; for example, width 240 and sideMargin
			// 10 give 220.
			if (framedLayout) {
				lineWidth = screenWidth - (sideMargin << 1);
			} else {
				lineWidth = screenWidth;
			}
			if (hintTicks < 30) {
				// Text is wrapped again only when the shown line changes, not on every tick.
				if (hintLine != 0) {
					hintLines = GameScreen.resourceLoader.wrapLinesDefault(labelText[4][0], GameScreen.fonts[0], lineWidth, true);
				}
				hintLine = 0;
				return;
			}
			if (hintTicks < 60) {
				if (hintLine != 1) {
					hintLines = GameScreen.resourceLoader.wrapLinesDefault(labelText[4][1], GameScreen.fonts[0], lineWidth, true);
				}
				hintLine = 1;
				return;
			}
			if (hintTicks < 90) {
				if (hintLine != 2) {
					hintLines = GameScreen.resourceLoader.wrapLinesDefault(labelText[4][2], GameScreen.fonts[0], lineWidth, true);
				}
				hintLine = 2;
				return;
			}
			hintCycling = false;
			hintTicks = 0;
			hintLine = -1;
		}
	}


	/**
	 * Frees and loads again all images when a reload is pending.
	 */
	private static void reloadResources() {
		if (!reloadAllowed) {
			return;
		}
		if (reloadPending) {
			// State 6 makes the painter show GameScreen.paintCustomize while the images are rebuilt.
			gameState = 6;
			savedBackgroundIndex = backgroundIndex;
			releaseTableBackground();
			spriteImages = null;
			setImages = null;
			backgroundImages = null;
			releaseImages();
			// Every layer is loaded again with the flag true, before the Menu images, icons and
			// layout are reloaded.
			for (int i = 0; i < faceSetCount; i++) {
				loadSetImages(i, true);
			}
			loadUiImageGroup(6);
			GameScreen.initLayout();
			GameScreen.runCustomizeLoop();
			GameScreen.clearCustomize();
			backdrop = null;
			setImages = null;
			// From here the steps follow initAll's loading order: selection, result images, block
			// set 2, sprite 0, then the page sprite.
			selectTableBackground(savedBackgroundIndex);
			loadSetImages(faceSetIndex, false);
			loadUiImageGroup(2);
			loadBackground(0);
			loadBackground(cardBackIds[cardBackIndex]);
			reloadPending = false;
			gameState = 2;
		}
	}


	/**
	 * Sets levelComplete once every card has been played.
	 */
	private static void checkComplete() {
		switch (gameMode) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11: {
			// A pile counts as finished when its top card has rank 13. The level completes only
			// when every pile has one, so 3 of 4 leaves it false; with no piles the count matches
			// at once.
			int kings = 0;
			for (int i = 0; i < foundationSlots; i++) {
				if ((foundationTops[i] & 0xf) == 13) {
					kings++;
				}
			}
			levelComplete = kings == foundationSlots;
			return;
		}
		case 5:
		case 10:
			// Variants 5 and 10 complete instead when every stock slot and cell holds 0, and
			// variant 5 also needs counters[0] to be zero. This branch only ever sets the flag
			// true, and it is skipped while dealInProgress or holding is set.
			if (!dealInProgress) {
				if (holding) {
					return;
				}
				int empty = 0;
				for (int i = 0; i < columnCount; i++) {
					if (tableauCounts[i] == 0) {
						empty++;
					}
				}
				for (int i = 0; i < cellCount; i++) {
					if (cellStates[i] == 0) {
						empty++;
					}
				}
				if (empty == columnCount + cellCount) {
					if (gameMode == 5 && counters[0] != 0) {
						return;
					}
					levelComplete = true;
				}
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Copies an image onto a black background.
	 */
	private static Image toOpaque(Image image) {
		// Null is returned as null; otherwise the copy has the same size and starts filled with
		// colour 0, so transparent pixels come out black.
		if (image == null) {
			return null;
		}
		Image copy = Image.createImage(image.getWidth(), image.getHeight());
		Graphics graphics = copy.getGraphics();
		graphics.setColor(0);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		return copy;
	}


	/**
	 * Two-step lookup: the index goes through gameModes to a row of helpStrings, and the first
	 * string of that row is returned.
	 */
	static String nameOf(int index) {
		return helpStrings[gameModes[index]][0];
	}


	/**
	 * Advances at once unless both deferAdvance and alphaBlendingAvailable are set; in that case it only
	 * records fadeDir = 1.
	 */
	private static void requestAdvance() {
		if (backgroundCount == 0) {
			return;
		}
		if (deferAdvance && alphaBlendingAvailable) {
			fadeDir = 1;
			return;
		}
		advance();
	}


	/**
	 * Steps backgroundIndex forward and wraps it; with backgroundCount 3 it runs 0, 1, 2, 0. It drops
	 * cachedImage before selectTableBackground applies the new index.
	 */
	private static void advance() {
		cachedImage = null;
		backgroundIndex++;
		if (backgroundIndex >= backgroundCount) {
			backgroundIndex = 0;
		}
		selectTableBackground(backgroundIndex);
	}


	/**
	 * Resets the key flags after a frame was drawn.
	 */
	static void clearFlags() {
		// Runs after each painted frame: touchDown lasts until a frame has seen the release, while
		// repeat and release count for one frame only.
		if (touchReleased) {
			touchDown = false;
		}
		pressed = false;
		touchReleased = false;
		pressSeen = true;
		if (releasePending) {
			pointerHeld = false;
		}
	}


	/**
	 * Positions [0, columnCount) are columns, then cells, then foundations, then one last slot; for
	 * example, 7 columns, 4 cells and 4 foundations put them at 11 to 14 and the last slot at 15.
	 */
	private static boolean onFoundation() {
		if (cursorPos >= columnCount + cellCount && cursorPos < columnCount + cellCount + foundationSlots) {
			return true;
		}
		return false;
	}


	/**
	 * True only on the single position just after the last pile.
	 */
	private static boolean onStockPile() {
		if (cursorPos == columnCount + cellCount + foundationSlots) {
			return true;
		}
		return false;
	}


	private static boolean onTableau() {
		if (cursorPos >= 0 && cursorPos < columnCount) {
			return true;
		}
		return false;
	}


	private static boolean onCell() {
		if (cursorPos >= columnCount && cursorPos < columnCount + cellCount) {
			return true;
		}
		return false;
	}


	static void initAll() {
		// pauseAllPlayers is raised only for the duration of showPleaseWait.
		pauseAllPlayers = true;
		showPleaseWait();
		pauseAllPlayers = false;

		updateMargins();

		setupLayout();

		setupFoundations(false);

		setupStock(false);

		setupFreeCells(false);

		// The image references are cleared before selectTableBackground and the loads that follow, the same
		// order reloadResources uses.
		setImages = null;

		releaseTableBackground();

		spriteImages = null;
		backgroundImages = null;
		cardSheet = null;

		selectTableBackground(backgroundIndex);

		loadSetImages(faceSetIndex, false);

		loadUiImageGroup(2);

		loadBackground(0);

		loadBackground(cardBackIds[cardBackIndex]);

		loadCardImages();
	}


	/**
	 * Override the Canvas paint method so we can draw our screen here.
	 */
	public final void paint(Graphics g) {
		// Nothing is drawn while needsLayout is set.
		if (needsLayout) {
			return;
		}

		// When the orientation warning is shown it replaces the frame, but the key flags are still
		// reset as after a normal frame.
		if (drawOrientationWarning(g, 0, GameScreen.fonts[0])) {
			clearFlags();
			return;
		}
		try {
			/**
			 * Check for double buffering support
			 */
			if (screenMode < 0) {
				screenMode = 0;
				if (!isDoubleBuffered()) {
					screenMode = 1;
				}
			}
			if (screenMode > 0) {
				/**
				 * No double buffering, so render to an offscreen image first so flickering
				 * won't occur.
				 */
				if (backBuffer == null) {
					backBuffer = Image.createImage(getWidth(), getHeight());
				}

				// The buffer's Graphics is made once, kept in field g and reused on every later
				// frame.
				if (this.bufferGraphics == null) {
					this.bufferGraphics = backBuffer.getGraphics();
				}

				paintFrame(this.bufferGraphics);
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				return;
			}
			paintFrame(g);
			return;
		} catch (Exception e) {
			return;
		}
	}


	private final void paintFrame(Graphics g) {
		renderScreen(g);
		clearFlags();
	}


	private void renderScreen(Graphics g) {
		try {
			/**
			 * Set default for exiting midway and leaving graphics dirty
			 */
			g.setClip(0, 0, screenWidth, screenHeight);
			// A pending popup or a running transition takes the whole frame.
			if (Popup.drawPending(g)) {
				return;
			}
			if (Transition.drawTransition(g)) {
				// drawing is cleared while help is painted over a transition whose panel is
				// hidden, and set again afterwards.
				drawing = false;
				if (!Transition.panel.visible) {
					GameScreen.paintContinuePrompt(g);
				}

				drawing = true;

				return;
			}

			switch (gameState) {
			case 1:
				// The play scene is drawn behind the menu only once finished is set.
				if (finished) {
					drawScene(g);
				}

				GameScreen.paintMenu(g);
				break;

			case 2:
				drawScene(g);
				if (debugOverlay) {
					g.setColor(0xFFFFFF);
					g.drawString(new StringBuffer().append("P: ").append(renderTimeMs).toString(), 0, 0,
							Graphics.TOP | Graphics.LEFT);
					g.drawString(new StringBuffer().append("M: ").append(updateTimeMs).toString(), 0, 20,
							Graphics.TOP | Graphics.LEFT);
					break;
				}
				return;

			case 3:
				GameScreen.paintSoundPrompt(g);
				break;

			case 4:
				// At full fade nothing is drawn. Partway through, ShapeDraw.fillRect with colour 0
				// covers the whole screen after the scene.
				if (fadeLevel >= 255) {
					break;
				}

				drawBackground(g, 0x6B0010, true);

				drawEffects(g);

				/**
				 * Allow for nice transition back into game
				 */
				if (fadeLevel > 0 && fadeLevel < 255) {
					ShapeDraw.blendRect(g, 0, 0, screenWidth, screenHeight, 0);
					break;
				}
				return;

			case 5:
				if (firstRun) {
					/**
					 * We only need to render the bottom of the canvas
					 */
					g.setClip(0, screenHeight - panelHeightB, screenWidth, panelHeightB);
				} else {
					g.setClip(0, 0, screenWidth, screenHeight);
				}

				GameScreen.paintLoading(g);
				break;

			case 6:
				GameScreen.paintCustomize(g);
				break;

			case 8:
				if (labelText != null) {
					drawTitleBar(g, labelText[0][8]);
					break;
				}
				return;

			case 9:
				GameScreen.paint(g);
				break;

			case 10:
				break;

			case 11: {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);

				g.setColor(0xFF0000);
				// The box fits the widest of strings 32 to 34 plus 10 pixels and is three lines
				// tall plus spacing plus 10. For example, widest 150, font height 20 and spacing 2
				// give a 160 by 78 box.
				int lineHeight = textFonts[fontIndex].getHeight() + textFonts[fontIndex].lineSpacing;
				int boxWidth = 0;
				for (int i = 0; i < 3; i++) {
					int w = GameScreen.fonts[fontIndex].stringWidth(labelText[1][32 + i]) + 10;
					if (boxWidth < w) {
						boxWidth = w;
					}
				}
				int boxHeight = lineHeight * 3 + textFonts[fontIndex].lineSpacing + 10;
				g.fillRect((screenWidth - boxWidth) >> 1, (screenHeight - boxHeight) >> 1, boxWidth, boxHeight);

				textFonts[fontIndex].drawString(g, labelText[1][32], screenCenterX, centerY - lineHeight,
						Graphics.HCENTER | Graphics.VCENTER);

				textFonts[fontIndex].drawString(g, labelText[1][33], screenCenterX, centerY,
						Graphics.HCENTER | Graphics.VCENTER);

				textFonts[fontIndex].drawString(g, labelText[1][34], screenCenterX, centerY + lineHeight,
						Graphics.HCENTER | Graphics.VCENTER);

				break;
			}

			case 12: {
				// A tap anywhere queues action 53 and sets navigatePulse.
				if (isTapped(0, 0, screenWidth, screenHeight)) {
					pendingAction = 53;
					navigatePulse = true;
				}

				drawBackground(g, 0x6B0010, true);

				// The anchor is three quarters down the screen, raised by half of bottomBandHeight; for
				// example, height 320 and bottomBandHeight 40 give 240 - 20 = 220.
				int top = ((screenHeight >> 1) + (screenHeight >> 2)) - (bottomBandHeight >> 1);
				int boxHeight = spriteHeights[98] + (panelPadding << 1);
				int lineHeight = textFonts[fontIndex].getHeight();

				// A negative introTicks skips the panel, the text and the overlay. Otherwise the
				// prompt text shows only for values 6 to 20, and the value goes back to 0 once it
				// passes 20.
				if (introTicks < 0) {
					break;
				}
				int halfLine = lineHeight >> 1;
				drawPanel(g, sideMargin, top + (boxHeight >> 1) - lineHeight - halfLine - (halfLine >> 1),
						screenWidth - (sideMargin << 1), ((lineHeight + halfLine) << 1) + halfLine, 0, 0x90);
				if (introTicks > 5) {
					String first;
					String second;
					if (touchMode) {
						first = labelText[0][11];
						second = labelText[0][12];
					} else {
						first = labelText[0][9];
						second = labelText[0][10];
					}

					textFonts[fontIndex].drawString(g, first, screenWidth >> 1,
							top + (boxHeight >> 1) - ((lineHeight + halfLine) >> 1),
							Graphics.HCENTER | Graphics.VCENTER);

					textFonts[fontIndex].drawString(g, second, screenWidth >> 1,
							top + (boxHeight >> 1) + ((lineHeight + halfLine) >> 1),
							Graphics.HCENTER | Graphics.VCENTER);
				}

				if (introTicks > 20) {
					introTicks = 0;
				}

				drawEffects(g);

				break;
			}

			case 13:
				g.setColor(0x000000);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (barWidth > 0 && barWidth < screenWidth) {
					if (loadingImage != null) {
						g.drawImage(loadingImage, (screenWidth >> 1) - (loadingImage.getWidth() >> 1),
								(screenHeight - (screenHeight >> 3)) - (loadingImage.getHeight() >> 1),
								Graphics.TOP | Graphics.LEFT);
					}
					g.setColor(185, 185, 185);
					g.fillRect((screenWidth >> 1) - (barWidth >> 1) - (barWidth >> 2), screenHeight - (screenHeight >> 4),
							barWidth + (barWidth >> 1), (screenHeight > 320 ? 2 : 1));

					// Each step lowers the grey by 640 / barWidth; for example, barWidth 64 steps
					// 10, so the shades go from 730 >> 2 = 182 down to 100 >> 2 = 25 at both ends.
					int redStep = 640 / barWidth;
					int greenStep = 640 / barWidth;
					int blueStep = 640 / barWidth;
					int red = 740;
					int green = 740;
					int blue = 740;
					/**
					 * Fade the bar out to both sides
					 */
					for (short j = 0; j < barWidth; ++j) {
						red -= redStep;
						green -= greenStep;
						blue -= blueStep;
						g.setColor(red >> 2, green >> 2, blue >> 2);
						g.fillRect((screenWidth >> 1) - (barWidth >> 1) - j - 1, screenHeight - (screenHeight >> 4), 1,
								(screenHeight > 320 ? 2 : 1));
						g.fillRect((screenWidth >> 1) + (barWidth >> 1) + j, screenHeight - (screenHeight >> 4), 1,
								(screenHeight > 320 ? 2 : 1));
					}
				}

				// The overlay image and its fade follow the same full, partial and none rule as
				// state 4, limited to the overlay's own rectangle.
				if (fadeLevel >= 255) {
					break;
				}
				if (logoImage != null) {
					g.drawImage(logoImage, screenCenterX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (fadeLevel > 0 && fadeLevel < 255) {
					ShapeDraw.blendRect(g, screenCenterX - (logoWidth >> 1), centerY - (logoHeight >> 1),
							logoWidth, logoHeight, 0);
					break;
				}

				return;

			case 15: {
				drawBackground(g, 0x6B0010, false);
				int fontHeight = GameScreen.fonts[fontIndex].getHeight();
				int rowHeight;
				// Each row is as tall as the taller of the icon and the font.
				if ((rowHeight = splashImages[1].getHeight()) < fontHeight) {
					rowHeight = fontHeight;
				}

				int iconWidth = splashImages[1].getWidth();
				int gap = GameScreen.fonts[fontIndex].stringWidth("0");
				int y = centerY - rowHeight;
				drawPanel(g, sideMargin, y - (rowHeight << 1) - (rowHeight >> 1), screenWidth - (sideMargin << 1),
						rowHeight, 0, 0x90);

				GameScreen.fonts[fontIndex].drawString(g, labelText[6][0], screenCenterX, y - (rowHeight << 1),
						Graphics.HCENTER | Graphics.VCENTER);

				// Rows sit twice rowHeight apart. Row 0 is never drawn and row 1 only when touchMode is
				// set, but both still use up their vertical slot.
				for (int j = 0; j < splashImages.length; j++, y += rowHeight << 1) {
					switch (j) {
					case 0:
						break;
					case 1:
						if (!touchMode) {
							break;
						}

						/**
						 * The fall through pass here is intentional
						 */
					default: {
						int textWidth = GameScreen.fonts[fontIndex].stringWidth(labelText[6][j + 1]);
						int x = screenCenterX - ((iconWidth + gap + textWidth) >> 1);
						drawPanel(g, sideMargin, y - rowHeight, screenWidth - (sideMargin << 1), rowHeight << 1, 0, 0x90);

						g.drawImage(splashImages[j], x, y, Graphics.VCENTER | Graphics.LEFT);

						GameScreen.fonts[fontIndex].drawString(g, labelText[6][j + 1], x + iconWidth + gap, y,
								Graphics.VCENTER | Graphics.LEFT);

						break;
					}
					}
				}

				// A tap anywhere queues action 53 and marks the help as dismissed.
				if (isTapped(0, 0, screenWidth, screenHeight)) {
					pendingAction = 53;
					closePulse = true;
				}
				return;
			}

			default:
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Tells whether card moving may be placed on card top (0 for an empty column) in the current game
	 * variant. The low nibble holds the rank, the high nibble the suit.
	 */
	private static boolean canPlace(int top, int moving) {
		// For example, top 0x2B is rank 11, suit 2; in the group-alternating variants moving
		// 0x0A (rank 10, suit 0) fits on it, because suits 0 to 1 and 2 to 3 form two opposing groups.
		int topRank = top & 0xf;
		int topSuit = (top & 0xf0) >> 4;
		int movingRank = moving & 0xf;
		int movingSuit = (moving & 0xf0) >> 4;
		boolean allowed = false;
		switch (gameMode) {
		case 0:
		case 11:
			// A rank-0 top (empty column) is handled apart: it takes any card while difficulty is 0, and otherwise
			// only a rank-13 moving card.
			if (topRank == 0) {
				if (difficulty == 0) {
					allowed = true;
					break;
				}
				if (movingRank == 13) {
					allowed = true;
				}
				break;
			}
			// Any other top must be exactly one rank above moving and come from the other
			// suit group.
			if ((topSuit <= 1 && movingSuit >= 2 || movingSuit <= 1 && topSuit >= 2) && topRank == movingRank + 1) {
				allowed = true;
			}
			break;
		case 1:
		case 3:
			if (topRank == 0) {
				if (movingRank == 13) {
					allowed = true;
				}
				break;
			}
			if ((topSuit <= 1 && movingSuit >= 2 || movingSuit <= 1 && topSuit >= 2) && topRank == movingRank + 1) {
				allowed = true;
			}
			break;
		case 2:
			// Suit is ignored here: a rank-0 top always fits, and any other top needs only to be one
			// rank above moving.
			if (topRank == 0) {
				allowed = true;
				break;
			}
			if (topRank == movingRank + 1) {
				allowed = true;
			}
			break;
		case 4:
			if (topRank == 0) {
				if (difficulty == 0) {
					allowed = true;
					break;
				}
				if (movingRank == 13) {
					allowed = true;
				}
				break;
			}
			if ((topSuit <= 1 && movingSuit >= 2 || movingSuit <= 1 && topSuit >= 2) && topRank == movingRank + 1) {
				allowed = true;
			}
			break;
		case 5:
			// Only a rank-0 top with difficulty 0 ever takes a card; every other top refuses.
			if (topRank == 0) {
				if (difficulty == 0) {
					allowed = true;
					break;
				}
				allowed = false;
			}
			break;
		case 6:
			// Only rank-0 tops take cards.
			if (topRank == 0) {
				allowed = true;
			}
			break;
		case 7:
			if (topRank == 0) {
				if (difficulty == 0) {
					allowed = true;
					break;
				}
				if (movingRank == 13) {
					allowed = true;
				}
				break;
			}
			// Same suit, one rank apart in either direction.
			if (topSuit == movingSuit && (topRank == movingRank + 1 || topRank + 1 == movingRank)) {
				allowed = true;
			}
			break;
		case 8:
			if (topRank == 0) {
				// A rank-0 top takes a card only when it is dragged from a cell.
				if (dragSource >= columnCount && dragSource < columnCount + cellCount) {
					allowed = true;
				}
				break;
			}
			if ((topSuit <= 1 && movingSuit >= 2 || movingSuit <= 1 && topSuit >= 2) && topRank == movingRank + 1) {
				allowed = true;
			}
			break;
		case 9:
			if (topRank == 0) {
				// A rank-0 top never takes a card; other tops need only to be one rank above moving.
				allowed = false;
				break;
			}
			if (topRank == movingRank + 1) {
				allowed = true;
			}
			break;
		case 10:
			if (topRank == 0) {
				allowed = true;
				break;
			}
			if ((topSuit <= 1 && movingSuit >= 2 || movingSuit <= 1 && topSuit >= 2) && topRank == movingRank + 1) {
				allowed = true;
			}
			break;
		default:
			break;
		}
		return allowed;
	}


	private static void playTrack(int kind, boolean oneShot) {
		// Plays only while input is unlocked, resumeStage is 0 and soundActive is set. When the display
		// is missing, audio is suspended and a display is created first.
		if (!inputLocked && resumeStage == 0) {
			if (soundActive) {
				if (SoundManager.display == null) {
					showPleaseWait();
					SoundManager.load(Midlet.midlet);
				}

				// oneShot replaces the requested kind with trackLimit.
				if (oneShot) {
					kind = trackLimit;
				}

				SoundManager.playCue(kind);
			}
			return;
		}
	}


	/**
	 * Pointer handling for drag
	 */
	protected final void pointerDragged(int x, int y) {

		// The three flags to updateTouch mark press, release and drag, and each pointer callback
		// sets exactly one of them.
		updateTouch(x, y, false, false, true);
	}


	/**
	 * Game specific touches: a tap on the screen and the three zones at the
	 * bottom.
	 */
	private static void handleTouchZones() {
		if (finished) {
			return;
		}

		if (!touchMode) {
			return;
		}

		// A release with no action pending while holding becomes action 53.
		if (touchReleased && pendingAction == 0 && holding) {
			pendingAction = 53;
		}

		if ((dealInProgress || activeAnimCount > 0) && isTapped(0, 0, screenWidth, screenHeight)) {
			pendingAction = 53;
			GameScreen.uiHost.navigatePulse = true;
		}

		if (touchMode) {
			// The checks run in order, so a later matching zone overwrites an earlier action. For
			// example, zoneWidth 80 puts actions 21, 48 and 22 at x 0, 80 and 160.
			if (isTapped(0, screenHeight - screenMarginBottom, zoneWidth, screenMarginBottom)) {
				pendingAction = 21;
				GameScreen.uiHost.navigatePulse = true;
			}

			if (isTapped(zoneWidth, screenHeight - screenMarginBottom, zoneWidth, screenMarginBottom)) {
				pendingAction = 48;
				GameScreen.uiHost.navigatePulse = true;
			}

			if (isTapped(zoneWidth << 1, screenHeight - screenMarginBottom, zoneWidth, screenMarginBottom)) {
				pendingAction = 22;
				GameScreen.uiHost.navigatePulse = true;
			}
		}
	}


	/**
	 * Pointer handling for press
	 */
	protected final void pointerPressed(int x, int y) {

		updateTouch(x, y, true, false, false);
	}


	/**
	 * Pointer handling for release
	 */
	protected final void pointerReleased(int x, int y) {

		updateTouch(x, y, false, true, false);
	}


    /**
     * Clears the board and timing state before a level starts, so later steps can tell by null
     * arrays and zero counts which board parts are in use.
     */
    private static void resetState(boolean restore) {
        if (deferAdvance) {
            advanceFade = 255;
        } else {
            advanceFade = 0;
        }
        // The fade begins at 255 when deferAdvance is set and at 0 otherwise, and always runs
        // downward.
        fadeDir = -1;
        if (touchMode) {
            hintCycling = true;
            hintTicks = 0;
            hintLine = -1;
        }
        bannerShown = false;
        hintsLeft = hintLimit;
        blinkOn = false;
        runCardsLeft = 0;
        // restore true leaves reloadPending off; for example, resetState(false) turns it on.
        reloadPending = !restore;
        typeImages = null;
        tableau = null;
        pileCapacity = 0;
        columnCount = 0;
        cellStates = null;
        cellCount = 0;
        foundationTops = null;
        foundationSlots = 0;
        stockPiles = null;
        counters = null;
        undoTail = 0;
        undoIndex = 0;
        redealLimit = 0;
        redealCount = 0;
        dealInProgress = false;
        tutorialPending = false;
        loading = true;
        anchorY = 0;
        anchorX = 0;
        timerBase = 0;
        elapsedMillis = 0;
        // The clock and move text restart at 10000 and "000" for every new level.
        levelScore = 10000;
        movesMade = 0;
        moveText = "000";
        levelComplete = false;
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
    private static void renderGameFrame() {
        byte previousState = gameState;
        gameState = 2;
        Midlet.canvas.tick();
        gameState = previousState;
    }


    /**
     * Sets column, cursor and free-cell widths for the current gameMode; init also sizes
     * cellStates and emptyCellCount to the new column count. Modes not listed leave everything
     * unchanged.
     */
    private static void setupFreeCells(boolean init) {
        switch (gameMode) {
            case 0:
                if (init) {
                    cellCount = 4;
                    cellStates = new int[cellCount];
                    emptyCellCount = cellCount;
                }
                freeCellX = originX;
                freeCellY = screenMarginTop;
                freeCellWidth = cardOffsetX;
                break;

            case 1:
            case 4:
            case 8:
                if (init) {
                    if (difficulty == 0) {
                        cellCount = 1;
                    } else {
                        cellCount = 3;
                    }
                    cellStates = new int[cellCount];
                    emptyCellCount = cellCount;
                }
                freeCellX = (stockPileX + cardOffsetX);
                freeCellY = screenMarginTop;
                // The width left after the cursor column and labels is split in three; for
                // example, foundationX 240, freeCellX 30 and columnGap 30 give 60.
                freeCellWidth = (foundationX - (freeCellX) - columnGap) / 3;
                break;

            case 3:
            case 6:
            case 9:
                if (init) {
                    cellCount = 1;
                    cellStates = new int[cellCount];
                    emptyCellCount = cellCount;
                }
                freeCellX = (stockPileX + cardOffsetX);
                freeCellY = screenMarginTop;

                freeCellWidth = (foundationX - (freeCellX) - columnGap) / 3;
                break;

            case 10:
                if (init) {
                    if (difficulty == 0) {
                        cellCount = 3;
                    } else {
                        cellCount = 2;
                    }
                    cellStates = new int[cellCount];
                    emptyCellCount = cellCount;
                }
                freeCellX = originX;
                freeCellY = screenMarginTop;
                freeCellWidth = cardOffsetX;
                break;
        }
    }


    private static void processPending() {
        // Does nothing until resumeStage reaches 2, then resets it and runs one menu or game
        // tick.
        if (resumeStage < 2) {
            return;
        }
        resumeStage = 0;
        boolean inMainMenu = mainMenuActive;
        // Any exception from the tick is swallowed, so a failing tick never stops the caller.
        try {
            if (inMainMenu) {
                stopMusic();
            } else if (musicEnabled) {
                startMusic();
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
                // next start finds a record; vibrationOn starts as a copy of vibrationAvailable.
                if (!GameScreen.loadRecord("NLS3_opt", optionsSize)) {
                    if (vibrationAvailable) {
                        vibrationOn = true;
                    } else {
                        vibrationOn = false;
                    }
                    savedGameSizes = new int[gameModeCount];
                    musicEnabled = false;
                    framedLayout = false;
                    volume = Midlet.defaultVolume;
                    randomizeBackgrounds();
                    saveState((byte) 0);
                    return;
                }

                // Fields are read in the exact reverse of the order saveState(0) writes them;
                // adding a field means changing both methods and getHeaderSize.
                modeParams = GameScreen.readInts(gameModeCount);
                lastGameMode = GameScreen.readShort(1);
                faceSetIndex = GameScreen.readShort(1);
                backgroundIndex = GameScreen.readShort(1);
                cardBackIndex = GameScreen.readShort(1);
                cursorStyle = GameScreen.readShort(1);
                savedDifficulty = GameScreen.readShort(1);
                savedGameType = GameScreen.readShort(1);
                savedGameSizes = GameScreen.readInts(gameModeCount);
                volume = GameScreen.readShort(1);
                vibrationOn = GameScreen.readBoolean();
                framedLayout = GameScreen.readBoolean();
                musicEnabled = GameScreen.readBoolean();
                break;

            case 1: {
                // The records store holds recordSize bytes per slot; when it is missing, every
                // slot is zeroed and saved at once.
                if (!GameScreen.loadRecord("NLS3_rec", recordSize * gameModeCount)) {
                    for (int j = gameModeCount - 1; j >= 0; j--) {
                        slotTimesMs[j] = 0L;
                        slotMoves[j] = 0;
                        slotScores[j] = 0;
                    }
                    saveState((byte) 1);
                    return;
                }
                // Slots are read from last to first and, within each slot, as score, tick, time,
                // mirroring the ascending time, tick, score writes.
                for (int j = gameModeCount - 1; j >= 0; j--) {
                    slotScores[j] = GameScreen.readShort(1);
                    slotTimesMs[j] = GameScreen.readLong(1L);
                    slotMoves[j] = GameScreen.readShort(1);
                }
                break;
            }
            case 3: {
                // A missing saved game leaves the state that resetState set up untouched.
                if (!GameScreen.recordStoreExists("NLS3_con" + gameMode)) {
                    return;
                }
                // The load length comes from savedGameSizes[gameMode], so the options record must be
                // loaded first.
                GameScreen.loadRecord("NLS3_con" + gameMode, savedGameSizes[gameMode]);
                hintsLeft = GameScreen.readShort(1);
                cursorPos = GameScreen.readShort(1);
                elapsedMillis = GameScreen.readLong(1L);
                // Each optional section is preceded by a flag: counts come before data, and
                // stockPiles and tableau must already have enough rows allocated to be filled here.
                if (GameScreen.readBoolean()) {
                    counters = GameScreen.readInts(2);
                    for (int j = 1; j >= 0; j--) {
                        stockPiles[j] = GameScreen.readInts(52);
                    }
                }
                if (GameScreen.readBoolean()) {
                    foundationSlots = GameScreen.readShort(1);
                    foundationTops = GameScreen.readInts(foundationSlots);
                }
                if (GameScreen.readBoolean()) {
                    cellCount = GameScreen.readShort(1);
                    cellStates = GameScreen.readInts(cellCount);
                }
                if (GameScreen.readBoolean()) {
                    pileCapacity = GameScreen.readShort(1);
                    columnCount = GameScreen.readShort(1);
                    for (int j = columnCount - 1; j >= 0; j--) {
                        tableau[j] = GameScreen.readInts(pileCapacity);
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
                GameScreen.writeBytes(GameScreen.boolToBytes(musicEnabled));
                GameScreen.writeBytes(GameScreen.boolToBytes(framedLayout));
                GameScreen.writeBytes(GameScreen.boolToBytes(vibrationOn));
                GameScreen.writeBytes(GameScreen.shortToBytes(volume));
                GameScreen.writeBytes(GameScreen.intsToBytes(savedGameSizes));
                GameScreen.writeBytes(GameScreen.shortToBytes(savedGameType));
                GameScreen.writeBytes(GameScreen.shortToBytes(savedDifficulty));
                GameScreen.writeBytes(GameScreen.shortToBytes(cursorStyle));
                GameScreen.writeBytes(GameScreen.shortToBytes(cardBackIndex));
                GameScreen.writeBytes(GameScreen.shortToBytes(backgroundIndex));
                GameScreen.writeBytes(GameScreen.shortToBytes(faceSetIndex));
                GameScreen.writeBytes(GameScreen.shortToBytes(lastGameMode));
                GameScreen.writeBytes(GameScreen.intsToBytes(modeParams));
                GameScreen.saveRecord("NLS3_opt");
                GameScreen.clearBuffer();
            }
            break;

            case 1:
            {
                // Slots are written in ascending order, each as time (short), tick (long), score
                // (short), so reading backwards yields score, tick, time.
                GameScreen.allocBuffer(recordSize * gameModeCount);
                for (int j = 0; j < gameModeCount; j++) {
                    GameScreen.writeBytes(GameScreen.shortToBytes(slotMoves[j]));
                    GameScreen.writeBytes(GameScreen.longToBytes(slotTimesMs[j]));
                    GameScreen.writeBytes(GameScreen.shortToBytes(slotScores[j]));
                }
                GameScreen.saveRecord("NLS3_rec");
                GameScreen.clearBuffer();
            }
            break;

            case 3: {
                // The current game's size is stored per mode and written out with the options
                // below, since loadState(3) needs it to read this record.
                savedGameSizes[gameMode] = computeSize();
                // Remembers the menu selection and difficulty of this game, so the main menu's
                // continue command can reopen the same mode.
                savedGameType = GameScreen.selectedIndex;
                savedDifficulty = GameScreen.subIndex;
                saveState((byte) 0);
                GameScreen.allocBuffer(savedGameSizes[gameMode]);
                // Each section writes its data, then its counts, then a presence flag, so a
                // reverse read sees the flag first and skips absent sections.
                if (tableau != null) {
                    for (int i = 0; i < columnCount; i++) {
                        GameScreen.writeBytes(GameScreen.intsToBytes(tableau[i]));
                    }
                    GameScreen.writeBytes(GameScreen.shortToBytes(columnCount));
                    GameScreen.writeBytes(GameScreen.shortToBytes(pileCapacity));
                }
                GameScreen.writeBytes(GameScreen.boolToBytes(tableau != null));
                if (cellStates != null) {
                    GameScreen.writeBytes(GameScreen.intsToBytes(cellStates));
                    GameScreen.writeBytes(GameScreen.shortToBytes(cellCount));
                }
                GameScreen.writeBytes(GameScreen.boolToBytes(cellStates != null));
                if (foundationTops != null) {
                    GameScreen.writeBytes(GameScreen.intsToBytes(foundationTops));
                    GameScreen.writeBytes(GameScreen.shortToBytes(foundationSlots));
                }
                GameScreen.writeBytes(GameScreen.boolToBytes(foundationTops != null));
                // stockPiles is saved as two rows of ints followed by the two counters, matching
                // readInts(2) and readInts(52) on load.
                if (stockPiles != null) {
                    for (int i = 0; i < 2; i++) {
                        GameScreen.writeBytes(GameScreen.intsToBytes(stockPiles[i]));
                    }
                    GameScreen.writeBytes(GameScreen.intsToBytes(counters));
                }
                GameScreen.writeBytes(GameScreen.boolToBytes(stockPiles != null));
                GameScreen.writeBytes(GameScreen.longToBytes(elapsedMillis));
                GameScreen.writeBytes(GameScreen.shortToBytes(cursorPos));
                GameScreen.writeBytes(GameScreen.shortToBytes(hintsLeft));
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
    private final boolean drawOrientationWarning(Graphics g, int bgArgb, TextFont font) {
        try {
            int w = getWidth();
            int h = getHeight();

            // Rotated when each screen side is closer to the other canvas side; for example, a
            // 240x320 screen with a 320x240 canvas gives differences of 0 versus 80 on both tests.
            boolean rotated = Math.abs(screenWidth - h) < Math.abs(screenWidth - w)
                    && Math.abs(screenHeight - w) < Math.abs(screenHeight - h);
            if (!rotated) {
                return false;
            }

            int sw = screenWidth;
            int sh = screenHeight;

            // The localized text "rot_scr_err" is tried first, wrapped to three quarters of the
            // screen width (180 pixels on a 240-pixel screen); the English text is the fallback.
            if (wrappedLines == null || wrappedLines.length <= 0) {
                try {
                    String message = GameScreen.resourceLoader.decodeString("rot_scr_err");
                    wrappedLines = GameScreen.resourceLoader.wrapLinesDefault(message, font, (sw * 3) >> 2, true);
                } catch (Exception ignored) {
                }
            }
            if (wrappedLines == null || wrappedLines.length <= 0) {
                try {
                    wrappedLines = GameScreen.resourceLoader.wrapLinesDefault(
                            "This screen orientation is not supported.  Please adjust your screen position to continue.",
                            font, (sw * 3) >> 2, true);
                } catch (Exception ignored) {
                }
            }

            g.setClip(0, 0, sw, sh);
            g.setColor(bgArgb);
            g.fillRect(0, 0, sw, sh);

            if (wrappedLines != null) {
                // Lines are two font heights apart; the last line counts only its glyph height
                // minus spacing, so for height 12, spacing 2 and 3 lines, totalH = 72 - (24 - 10)
                // = 58.
                int lineStep = font.getHeight() << 1;
                int totalH = lineStep * wrappedLines.length - (lineStep - (font.getHeight() - font.lineSpacing));
                int y = (sh - totalH) >> 1;
                for (int i = 0; i < wrappedLines.length; i++) {
                    int lineWidth = font.stringWidth(wrappedLines[i]);
                    font.drawString(g, wrappedLines[i], (sw - lineWidth) >> 1, y, Graphics.LEFT | Graphics.TOP);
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
        initScreen();
        GameController.init(this, GameScreen.fonts[0]);
        controllerMode = GameController.configure(controllerMode);
        // The controller may ask to quit before anything else loads; the thread then ends without
        // running any menu.
        if (GameController.shouldExit()) {
            Midlet.quit();
            return;
        }
        linkUrl = GameController.getMessage();
        GameController.finishInit();
        ScreenManager.init(this, GameScreen.fonts[0]);
        // Alpha fading stays on only if the platform supports alpha and the display reports more
        // than two alpha levels; any error turns it off.
        if (alphaBlendingAvailable) {
            try {
                alphaBlendingAvailable = hasAlphaSupport()
                        && Display.getDisplay(Midlet.midlet).numAlphaLevels() > 2;
            } catch (Exception ignored) {
                alphaBlendingAvailable = false;
            }
        }
        loadLogo();
        configureLayout();
        // Menu rows are one and a half times sideMargin after measureFonts; for example, 10 gives
        // 15.
        int lineHeight = sideMargin + (sideMargin >> 1);
        ScreenManager.layout.lineHeight = lineHeight;
        ScreenManager.layout.rowHeight = lineHeight;
        firstRun = false;
        checkLicense();
        runTransitionLoop();
        runIntroLoop();
        runTouchIntro();
        // With touchMode the compact layout is forced off and written to the options at once.
        if (touchMode) {
            framedLayout = false;
            saveState((byte) 0);
        }
        effects = null;
        backdrop = null;
        loadTypeImages();
        if (musicAvailable) {
            runSoundPrompt();
        }
        backdrop = null;
        showPleaseWait();
        mainMenuActive = true;
        // Each pass shows the main menu when mainMenuActive is set, or the pause menu when
        // finished is set, then runs frames while loopActive holds.
        while (!exitRequested) {
            if (mainMenuActive) {
                gameState = 1;
                clearFlags();
                playTrackSafe(1);
                runMainMenu();
            } else if (finished) {
                gameState = 1;
                showPauseMenu();
            }

            gameState = 2;
            // When the controller is paused, the loop only repaints and sleeps; otherwise it polls
            // input, updates and renders one frame.
            while (loopActive) {
                if (controllerMode && GameController.poll(mainMenuActive)) {
                    loopActive = false;
                    mainMenuActive = true;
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
                        startTimeMs = System.currentTimeMillis();
                        updateState();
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
                        // updateTimeMs is the input-plus-update time, and renderTimeMs the render
                        // time, both measured from the start of the frame.
                        updateTimeMs = lastRepaintTime - startTimeMs;
                        tick();
                        currentTimeMs = System.currentTimeMillis();
                        renderTimeMs = currentTimeMs - lastRepaintTime;
                        frameTotalMs = currentTimeMs - startTimeMs;
                        try {
                            Thread.sleep(7);
                        } catch (Exception ignored) {
                        }
                        // Pads short frames up to frameDelay; for example, with frameDelay 50 and
                        // a 20 ms frame it sleeps a further 30 ms on top of the fixed 7 ms.
                        if (frameTotalMs < frameDelay) {
                            try {
                                Thread.sleep(frameDelay - frameTotalMs);
                            } catch (Exception ignored) {
                            }
                            frameTotalMs = frameDelay;
                        }
                    }
                }
            }
        }
        stopMusic();
        Midlet.quit();
    }


    /**
     * Shows the pause menu for one command: it resumes, restarts or hands over to other actions,
     * or it sets the flags that return to the main menu or exit after saving the game and options.
     */
    private void showPauseMenu() {
        finished = true;
        initPauseMenu();
        if (!musicAvailable) {
            // With music off, item 1 is removed from row 13 of the pause menu.
            pauseMenu[13] = removeMenuItem(pauseMenu[13], 1);
        }
        pauseMenu[1][2] = (byte) (soundActive ? volume / 10 : 0);
        pauseMenu[17][2] = (byte) (framedLayout ? 0 : 1);
        int itemSize = spriteHeights[98] + (panelPadding << 1);
        short spacing = spriteHeights[102];
        if (touchMode) {
            itemSize <<= 1;
        }
        int boxWidth;
        // Box width is maxLabelWidth plus twice textShiftX, clamped between screenCenterX and screenWidth;
        // for example, 200 + 20 = 220 fits a 240-wide screen.
        if ((boxWidth = maxLabelWidth + (textShiftX << 1)) > screenWidth) {
            boxWidth = screenWidth;
        } else if (boxWidth < screenCenterX) {
            boxWidth = screenCenterX;
        }
        // Half the screen tall, or three quarters with touchMode, and shifted up by half of
        // bottomBandHeight minus bottomMargin.
        int boxHeight = screenHeight >> 1;
        if (touchMode) {
            boxHeight += screenHeight >> 2;
        }
        int boxX = screenCenterX - (boxWidth >> 1);
        int boxY = ((screenHeight - boxHeight) >> 1) - ((bottomBandHeight - bottomMargin) >> 1);
        GameScreen.setMenu(pauseMenu, labelText[2],
                boxX, boxY, boxWidth, boxHeight, itemSize, spacing, true);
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
                    showPleaseWait();
                    finished = false;
                    loopActive = true;
                    startGame(false);
                    continue;
                case 4:
                    showPleaseWait();
                    mainMenuActive = true;
                    loopActive = false;
                    saveState((byte) 3);
                    saveState((byte) 0);
                    clearFlags();
                    continue;
                case 5:
                    showPleaseWait();
                    loopActive = false;
                    exitRequested = true;
                    saveState((byte) 3);
                    saveState((byte) 0);
                    clearFlags();
                    continue;
                case 11:
                    reloadPending = true;
                    reloadResources();
                    break;
                case 14:
                    restoreSnapshot();
                    break;
                case 15:
                    tutorialPending = true;
                    break;
                case 16:
                    showNextHint();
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
        if (!alphaBlendingAvailable) {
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
            tick();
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
    private static void runMainMenu() {
        mainMenuActive = true;
        GameController.poll(mainMenuActive);
        pendingAction = 0;
        stopMusic();
        effectImages = null;
        playTrackSafe(1);
        detectMusic();
        loadTypeImages();
        measureTypeFrames();
        // Items 8, 9 and 33 are taken out of row 1 when their features are off; without hasMmTrack,
        // musicEnabled is also forced false.
        if (!musicAvailable) {
            mainMenuTable[1] = removeMenuItem(mainMenuTable[1], 8);
        }
        if (!vibrationAvailable) {
            mainMenuTable[1] = removeMenuItem(mainMenuTable[1], 9);
        }
        if (!hasMmTrack) {
            musicEnabled = false;
            mainMenuTable[1] = removeMenuItem(mainMenuTable[1], 33);
        }
        mainMenuTable[8][2] = (byte) (soundActive ? volume / 10 : 0);
        mainMenuTable[9][2] = (byte) (vibrationOn ? 0 : 1);
        mainMenuTable[32][2] = (byte) (framedLayout ? 0 : 1);
        mainMenuTable[33][2] = (byte) (musicEnabled ? 1 : 0);
        if (controllerMode) {
            int[] ids = {16};
            mainMenuTable[0] = insertMenuItem(mainMenuTable[0], 27, ids);
        } else {
            mainMenuTable[0] = removeMenuItem(mainMenuTable[0], 27);
        }
        if (linkUrl != null) {
            int[] ids = {16, 27};
            mainMenuTable[0] = insertMenuItem(mainMenuTable[0], 28, ids);
        }
        // When help is closed and saved games exist, a continue entry (11) is added and the saved
        // game is marked.
        savedModes = collectNlsIds();
        if (!controllerMode && savedModes != null) {
            int[] ids = {-1};
            mainMenuTable[0] = insertMenuItem(mainMenuTable[0], 11, ids);
            buildContinueMenu();
        }
        int[] ids = {11, 16, 27, 28, 6};
        mainMenuTable[0] = insertMenuItem(mainMenuTable[0], 29, ids);
        int itemSize = spriteHeights[98] + (panelPadding << 1);
        short spacing = spriteHeights[102];
        if (touchMode) {
            itemSize <<= 1;
        }
        int boxWidth;
        if ((boxWidth = maxLabelWidth + (textShiftX << 1)) > screenWidth) {
            boxWidth = screenWidth;
        } else if (boxWidth < screenCenterX) {
            boxWidth = screenCenterX;
        }
        // Menu height is what remains of the screen after the margins, the menu header, bottomBandHeight
        // and twice spriteHeights[97] plus spriteHeights[91].
        int boxHeight = screenHeight - bottomMargin - GameScreen.menuHeight()
                - bottomMargin - bottomBandHeight - ((spriteHeights[97] + spriteHeights[91]) << 1);
        int boxX = screenCenterX - (boxWidth >> 1);
        int boxY = ((screenHeight - boxHeight) >> 1)
                + ((GameScreen.menuHeight() + bottomMargin - bottomBandHeight) >> 1);
        GameScreen.setMenu(mainMenuTable, labelText[1],
                boxX, boxY, boxWidth, boxHeight, itemSize, spacing, false);
        while (true) {
            if (!mainMenuActive) {
                GameScreen.clearMenu();
                return;
            }
            byte cmd;
            // Commands past the menu table pick a game type directly
            if ((cmd = GameScreen.menuLoop()) >= mainMenuTable.length) {
                showPleaseWait();
                // For example, with a 34-entry table, command 36 selects gameModes[2] and loads it
                // with startGame(true).
                gameMode = gameModes[cmd - mainMenuTable.length];
                startGame(true);
                mainMenuActive = false;
                loopActive = true;
                continue;
            }
            switch (cmd) {
                case 10:
                    // A new game uses the current menu row and sub-choice as mode and difficulty,
                    // then leaves the menu for play.
                    gameMode = gameModes[GameScreen.selectedIndex];
                    difficulty = GameScreen.subIndex;
                    startGame(false);
                    mainMenuActive = false;
                    loopActive = true;
                    break;
                // Continue reopens the mode and difficulty stored by the last saveState(3).
                case 11:
                    showPleaseWait();
                    gameMode = gameModes[savedGameType];
                    difficulty = savedDifficulty;
                    startGame(true);
                    mainMenuActive = false;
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
                    GameScreen.openText(GameScreen.bytesToString(miscName),
                            0, 0, screenWidth, screenHeight, true, false, true, 256, true);
                    GameScreen.runTextLoop();
                    // The text page's second flag is copied into debugOverlay when the page
                    // closes.
                    debugOverlay = GameScreen.cheatFlags[1];
                    GameScreen.clearText();
                    gameState = 1;
                    break;
                case 14:
                    loopActive = false;
                    mainMenuActive = false;
                    exitRequested = true;
                    // Exit saves only the options; any current game was already saved when leaving
                    // the pause menu.
                    saveState((byte) 0);
                    break;
                case 15:
                    showMenu();
                    break;
                case 26:
                    listMode = true;
                    gameState = 9;
                    GameScreen.openText(new StringBuffer().append(GameScreen.bytesToString(auxName)).append(gameModes[GameScreen.selectedIndex]).append(GameScreen.bytesToString(imageSuffix)).toString(),
                            0, 0, screenWidth, screenHeight, true, false, true, 256, true);
                    GameScreen.runTextLoop();
                    GameScreen.clearText();
                    gameState = 1;
                    listMode = false;
                    break;
                case 27:
                    resumePlay();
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
                    mainMenuActive = false;
                    break;
            }
        }
    }


    /**
     * Spends one of hintsLeft to move the blinking cursor to the next active item; when no moves or
     * items remain, it sets the blink state to 3, resets focus and marks the state dirty.
     */
    private static void showNextHint() {
        if (hintsLeft > 0 && hintMoveCount > 0) {
            hintsLeft--;
            blinkOn = true;
            hintBlinkTimer = 0;
            // wraps around at the end
            hintIndex++;
            // For example, with hintMoveCount 4, hintIndex 3 becomes 4 and then wraps to 0.
            hintIndex = hintIndex >= hintMoveCount ? 0 : hintIndex;
        } else {
            playEffectSound(3);
            signalError();
            bannerShown = true;
        }
    }


    /**
     * Draws the loading bar as it grows one step per frame to a quarter of the screen width over
     * about four seconds, and frees the background image afterwards.
     */
    private void showSplash() {
        barWidth = 0;
        try {
            loadingImage = GameScreen.loadImage(GameScreen.bytesToString(loadingImageRes));
        } catch (Exception ignored) {
        }
        long start;
        long last = start = System.currentTimeMillis();
        // Time per step in milliseconds; for example, a 240-wide screen gives 60 steps of 4000 /
        // 60 = 66 ms each.
        int delay = 4000 / ((screenWidth >> 2) - barWidth);
        while (barWidth < screenWidth >> 2) {
            handleStage(barWidth);
            tick();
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
        loadingImage = null;
    }


    /**
     * While input is locked this only sleeps for about one frame and draws nothing. Otherwise it
     * plays any queued sound, asks for a repaint, and blocks in serviceRepaints until the frame is
     * painted.
     */
    public final void tick() {
        if (inputLocked) {
            try {
                Thread.sleep(33L);
            } catch (Exception e) {
            }
            return;
        }
        flushVibration();
        repaint();
        serviceRepaints();
    }


    /**
     * Looks for match as an unbroken run in text, comparing characters through charsEqual with ignoreCase.
     * The run counter matched goes back to 0 on any mismatch. For "MyFly" and "Fly", matched climbs 1, 2, 3 at
     * the F, l and y, and the method returns true. A null argument, or text shorter than match, gives
     * false.
     */
    private static boolean containsLoose(String text, String match, boolean ignoreCase) {
        if (text == null || match == null) return false;
        if (text.length() < match.length()) return false;
        int matched = 0;
        for (int k = 0; k < text.length() && matched < match.length(); k++) {
            if (charsEqual(text.charAt(k), match.charAt(matched), ignoreCase)) {
                matched++;
                if (matched >= match.length()) return true;
            } else {
                matched = 0;
            }
        }
        return false;
    }


    /**
     * Gives a new empty 52-card hand and clears holding; the -1 values mean no
     * pick-up source is recorded.
     */
    private static void resetHand() {
        heldCards = new int[52];
        heldCount = 0;
        holding = false;
        heldOffsetY = 0;
        heldOffsetX = 0;
        dragSourceDepth = -1;
        dragSource = -1;
    }


    /**
     * In a column, takes every card from depth cursorDepth to the top. For example, with 7 cards
     * and cursorDepth 4, heldCount is 3, indices 4 to 6 are copied, the count drops to 4 and slots
     * from 4 up are zeroed. In the cell zone it takes a single card. The source position and depth
     * are kept in dragSource and dragSourceDepth.
     */
    private static void pickUp() {
        heldCount = 0;
        switch (gameMode) {
            case 0:
            case 10:
                if (onTableau()) {
                    heldCount = tableauCounts[cursorPos] - cursorDepth;
                    System.arraycopy(tableau[cursorPos], cursorDepth, heldCards, 0, heldCount);
                    tableauCounts[cursorPos] = cursorDepth;
                    clearFrom(tableau[cursorPos], tableauCounts[cursorPos], -1);
                } else if (onCell()) {
                    heldCount = 1;
                    heldCards[0] = cellStates[cursorPos - columnCount];
                    cellStates[cursorPos - columnCount] = 0;
                    // Counts cells emptied by a pick-up; placeCards takes one off again when a
                    // card goes back into a cell.
                    emptyCellCount++;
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
            case 11:
                if (onTableau()) {
                    heldCount = tableauCounts[cursorPos] - cursorDepth;
                    System.arraycopy(tableau[cursorPos], cursorDepth, heldCards, 0, heldCount);
                    tableauCounts[cursorPos] = cursorDepth;
                    clearFrom(tableau[cursorPos], tableauCounts[cursorPos], -1);
                } else if (onCell()) {
                    heldCount = 1;
                    heldCards[0] = popStackItem();
                    cellStates[cursorPos - columnCount] = 0;
                    // After the first cell is emptied, it shows the new top of the stockPiles[1]
                    // stack, whose height is counters[1], as long as the stack is not empty.
                    if (cursorPos - columnCount == 0 && counters[1] > 0) cellStates[cursorPos - columnCount] = stockPiles[1][counters[1] - 1];
                }
                break;
            default:
                break;
        }
        dragSource = cursorPos;
        dragSourceDepth = cursorDepth;
    }


    /**
     * Does the reverse of pickUp at the current cursor. In a column, the held cards are written
     * from depth cursorDepth, and the column length becomes cursorDepth + heldCount. A cell or the
     * foundationTops zone gets only heldCards[0]. In either case the hand ends empty, with both source
     * markers back at -1.
     */
    private static void placeCards() {
        switch (gameMode) {
            case 0:
            case 10:
                if (onTableau()) {
                    System.arraycopy(heldCards, 0, tableau[cursorPos], cursorDepth, heldCount);
                    tableauCounts[cursorPos] = cursorDepth + heldCount;
                    clearFrom(heldCards, 0, -1);
                    snapCursorDepth(cursorPos);
                } else if (onCell()) {
                    cellStates[cursorPos - columnCount] = heldCards[0];
                    clearFrom(heldCards, 0, -1);
                    emptyCellCount--;
                } else if (onFoundation()) {
                    foundationTops[(cursorPos - columnCount) - cellCount] = heldCards[0];
                    clearFrom(heldCards, 0, -1);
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
            case 11:
                if (onTableau()) {
                    System.arraycopy(heldCards, 0, tableau[cursorPos], cursorDepth, heldCount);
                    tableauCounts[cursorPos] = cursorDepth + heldCount;
                    clearFrom(heldCards, 0, -1);
                    snapCursorDepth(cursorPos);
                } else if (onCell()) {
                    cellStates[cursorPos - columnCount] = heldCards[0];
                    // Outside modes 0 and 10, a card put in a cell is also pushed onto the
                    // stockPiles[1] stack, which popStackItem reads in pickUp.
                    pushStack(cellStates[cursorPos - columnCount]);
                    clearFrom(heldCards, 0, -1);
                    emptyCellCount--;
                } else if (onFoundation()) {
                    foundationTops[(cursorPos - columnCount) - cellCount] = heldCards[0];
                    clearFrom(heldCards, 0, -1);
                }
                break;
            default:
                break;
        }
        heldCount = 0;
        dragSourceDepth = -1;
        dragSource = -1;
    }


    /**
     * Zeroes array from index up to the end of the array, stopping at 999 at the most; a null array
     * is left alone.
     */
    private static void clearFrom(int[] array, int index, int count) {
        if (array == null) {
            return;
        }
        for (int i = index; i < 999; i++) {
            if (i >= array.length) return;
            array[i] = 0;
        }
    }


    /**
     * Writes the card anim[8] to the position anim[6] at depth anim[7]. For example, with
     * columnCount 8 and cellCount 4, anim[6] 13 goes to foundationTops[1]. Mode 0 has no cell
     * branch, so any position at or past columnCount is sent to foundationTops.
     */
    private static void applyRecord(int[] anim) {
        switch (gameMode) {
            case 0:
                if (anim[6] < columnCount) tableau[anim[6]][anim[7]] = anim[8];
                else foundationTops[(anim[6] - columnCount) - cellCount] = anim[8];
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
                if (anim[6] < columnCount) tableau[anim[6]][anim[7]] = anim[8];
                else if (anim[6] >= columnCount && anim[6] < columnCount + cellCount) cellStates[anim[6] - columnCount] = anim[8];
                else foundationTops[(anim[6] - columnCount) - cellCount] = anim[8];
                break;
            default:
                break;
        }
    }


    /**
     * counters[1] is the stack height, so the first push lands at index 0 and the top is always at
     * counters[1] - 1.
     */
    private static void pushStack(int item) {
        counters[1]++;
        stockPiles[1][counters[1] - 1] = item;
    }


    /**
     * Sets baseX and baseY to the pixel spot of the cursor for the current zone and game mode. If
     * the spot changed, the old position minus the new one is kept in fixed point in anchorX and
     * anchorY. For example, with originX 10, cardOffsetX 30 and cursorPos 2, baseX is 70, and
     * moving from 40 stores toFixed(-30). When fast is true, that offset is zeroed. While cards are
     * moving (busy), nothing changes.
     */
    private static void updateCursorPosition(boolean fast) {
        if (busy) return;
        int oldX = baseX;
        int oldY = baseY;
        switch (gameMode) {
            case 0:
                if (onTableau()) {
                    baseX = originX + cursorPos * cardOffsetX;
                    baseY = originY + cursorDepth * cardOffsetY[cursorPos];
                } else {
                    baseX = freeCellX + (cursorPos - columnCount) * cardOffsetX;
                    baseY = freeCellY;
                }
                break;
            case 1:
                if (onTableau()) {
                    baseX = originX + cursorPos * cardOffsetX;
                    baseY = originY + cursorDepth * cardOffsetY[cursorPos];
                } else if (onCell()) {
                    baseX = freeCellX + (cursorPos - columnCount) * freeCellWidth;
                    baseY = freeCellY;
                } else if (onStockPile()) {
                    baseX = stockPileX;
                    baseY = stockPileY;
                } else {
                    baseX = foundationX + (cursorPos - columnCount - cellCount) * cardOffsetX;
                    baseY = foundationY;
                }
                break;
            case 2:
                if (onTableau()) {
                    baseX = originX + cursorPos * cardOffsetX;
                    baseY = originY + cursorDepth * cardOffsetY[cursorPos];
                } else if (onStockPile()) {
                    baseX = stockPileX;
                    baseY = stockPileY;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                if (onTableau()) {
                    baseX = originX + cursorPos * cardOffsetX;
                    baseY = originY + cursorDepth * cardOffsetY[cursorPos];
                } else if (onCell()) {
                    baseX = freeCellX + (cursorPos - columnCount) * freeCellWidth;
                    baseY = freeCellY;
                } else if (onFoundation()) {
                    baseX = foundationX + (cursorPos - columnCount - cellCount) * cardOffsetX;
                    baseY = foundationY;
                } else {
                    baseX = stockPileX;
                    baseY = stockPileY;
                }
                break;
            case 6:
                if (onTableau()) {
                    // Mode 6 lays positions out in rows of pilesPerRow; with pilesPerRow 5,
                    // position 7 is column 2 of row 1.
                    baseX = originX + (cursorPos % pilesPerRow) * cardOffsetX;
                    baseY = originY + (cursorPos / pilesPerRow) * cardOffsetY[cursorPos];
                } else if (onCell()) {
                    baseX = freeCellX + (cursorPos - columnCount) * freeCellWidth;
                    baseY = freeCellY;
                } else if (onFoundation()) {
                    baseX = foundationX + (cursorPos - columnCount - cellCount) * cardOffsetX;
                    baseY = foundationY;
                } else {
                    baseX = stockPileX;
                    baseY = stockPileY;
                }
                break;
            default:
                break;
        }
        if (oldX != baseX || oldY != baseY) {
            anchorX = GameScreen.toFixed(oldX - baseX);
            anchorY = GameScreen.toFixed(oldY - baseY);
        }
        if (fast) {
            anchorY = 0;
            anchorX = 0;
        }
    }


    /**
     * Sets the depth in column col from which cards would be taken. It is 0 outside the columns,
     * in mode 6, or for an empty column, and one past the top once holding is set. Otherwise it
     * starts at the top card. If canMoveTo holds for offsets -1 and -2 but not -3 on a 5-card
     * column, offset ends at -3 and cursorDepth is 4 - 3 + 1 = 2, so cards 2 to 4 form the run.
     */
    private static void snapCursorDepth(int col) {
        if (col >= columnCount) {
            cursorDepth = 0;
            return;
        }
        if (gameMode == 6) {
            cursorDepth = 0;
            return;
        }
        if (holding) {
            cursorDepth = tableauCounts[col];
            return;
        }
        if (tableauCounts[col] == 0) {
            cursorDepth = 0;
            return;
        }
        int offset = -1;
        cursorDepth = tableauCounts[col] - 1;
        // walk up the column while the cards still form a movable run
        while (canMoveTo(offset, cursorPos, cursorDepth)) offset--;
        cursorDepth += offset + 1;
    }


    /**
     * Rebuilds a column's length as the index of its first zero entry, which is needed after
     * restoreSnapshot copies raw arrays back.
     */
    private static void countCards(int col) {
        if (tableau == null || tableauCounts == null) return;
        int[] cards = tableau[col];
        int size = 0;
        for (int i = 0; cards[i] != 0; i++) size++;
        tableauCounts[col] = size;
    }


    /**
     * Columns longer than fitRowCount have their vertical step cut to (penalty - cardH) / (count
     * - 1), and it is never made larger this way. For example, with penalty 200, cardH 40 and 9
     * cards, the step becomes 20. Shorter columns go back to selectedRowHeight. Mode 6 keeps its
     * fixed grid.
     */
    private static void computeLayout() {
        if (gameMode == 6) return;
        initRowSizes(columnCount);
        for (int i = 0; i < columnCount; i++) {
            if (tableauCounts[i] > fitRowCount) {
                if (tableauCounts[i] > 1) {
                    int step = (pileAreaHeight - cardH) / (tableauCounts[i] - 1);
                    if (step < cardOffsetY[i]) cardOffsetY[i] = step;
                }
            } else if (cardOffsetY[i] != selectedRowHeight) cardOffsetY[i] = selectedRowHeight;
        }
    }


    /**
     * Counts the run of cards at the bottom of the column that have bit 0x200 set and stores it in
     * bottomLimit.
     */
    private static void countFaceDown(int col) {
        if (tableau == null || bottomLimit == null) return;
        int[] cards = tableau[col];
        int run = 0;
        for (int i = 0; (cards[i] & 0x200) == 0x200; i++) run++;
        bottomLimit[col] = run;
    }


    /**
     * Fills hintMoves with rows of source column, source depth, target column and target top
     * index, for every pair canMove accepts. Each source column starts at the depth findRunStart
     * gives. An empty target is passed as card 0 and index 0. hintMoveCount ends as the number of
     * rows found, in a table of 300 rows.
     */
    private static void buildMoves() {
        if (hintMoves == null) hintMoves = new int[300][4];
        hintMoveCount = 0;
        hintIndex = 0;
        for (int source = 0; source < columnCount; source++) {
            for (int depth = findRunStart(source); depth < tableauCounts[source]; depth++) {
                for (int target = 0; target < columnCount; target++) {
                    if (source == target) continue;
                    if (canPlace((tableauCounts[target] <= 0 ? 0 : tableau[target][tableauCounts[target] - 1]), tableau[source][depth])) {
                        hintMoves[hintMoveCount][0] = source;
                        hintMoves[hintMoveCount][1] = depth;
                        hintMoves[hintMoveCount][2] = target;
                        hintMoves[hintMoveCount][3] = (tableauCounts[target] <= 0 ? 0 : tableauCounts[target] - 1);
                        hintMoveCount++;
                    }
                }
            }
        }
    }


    public static void setVolume(int level) {
        SoundManager.level = level;
        SoundManager.applyLevel();
    }


    /**
     * Unlocks input so tick paints again, moves resumeStage from 1 to 2, and ignores any exception
     * from that first tick.
     */
    public final void showNotify() {
        inputLocked = false;
        if (resumeStage == 1) resumeStage++;
        try {
            tick();
        } catch (Exception ex) {
            return;
        }
        return;
    }


    /**
     * Builds the 52 codes as (suit << 4) + rank, with ranks 1 to 13, so suit 2 rank 5 is 37 and no
     * code is zero. It then swaps each index with one drawn from GameScreen.randomRange(0, 51).
     */
    private static int[] shuffledDeck() {
        int[] deck = new int[52];
        int next = 0;
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 13; rank++) deck[next++] = (suit << 4) + rank;
        }
        for (int i = 0; i < 52; i++) {
            int j = GameScreen.randomRange(0, 51);
            int tmp = deck[i];
            deck[i] = deck[j];
            deck[j] = tmp;
        }
        return deck;
    }


    /**
     * Indices at or past trackLimit are dropped; playMaxTrack goes around this check by calling
     * playTrack directly.
     */
    private static void playTrackSafe(int index) {
        if (index >= trackLimit) return;
        playTrack(index, false);
    }


    private static void pauseMusic() {
        SoundManager.pause();
    }


    public static final void playMaxTrack() {
        playTrack(trackLimit, true);
    }


    public static void resumeMusic() {
        SoundManager.resume();
    }


    /**
     * Runs only when no card is held and no entries are active. For each column whose top
     * card has bit 0x200, it keeps the card's low byte and hands it to addSimpleEntry at the
     * card's pixel spot. It then zeroes the slot and lowers bottomLimit, not below 0. x follows
     * the columns as originX + i * cardOffsetX.
     */
    private static void revealTopCards() {
        if (holding || activeAnimCount > 0) return;
        switch (gameMode) {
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
                int x = originX;
                for (int i = 0; i < columnCount; i++, x += cardOffsetX) {
                    if (tableauCounts[i] == 0 || (tableau[i][tableauCounts[i] - 1] & 0x200) != 0x200) continue;
                    tableau[i][tableauCounts[i] - 1] &= 0xff;
                    addSimpleEntry(tableau[i][tableauCounts[i] - 1], x, originY + (tableauCounts[i] - 1) * cardOffsetY[i], i, tableauCounts[i] - 1);
                    tableau[i][tableauCounts[i] - 1] = 0;
                    bottomLimit[i]--;
                    if (bottomLimit[i] < 0) bottomLimit[i] = 0;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Acts only when input is unlocked, resumeStage is 0 and musicEnabled is set. The sound source and
     * music player are loaded the first time, while SoundManager.display is still null.
     */
    private static void startMusic() {
        if (inputLocked || resumeStage != 0) return;
        if (musicEnabled) {
            if (SoundManager.display == null) {
                showPleaseWait();
                SoundManager.load(Midlet.midlet);
                if (SoundManager.musicPlayer == null) SoundManager.createMusicPlayer();
            }
            SoundManager.startTrack(GameScreen.selectedIndex);
        }
    }


    private static void playEffectSound(int index) {
        if (musicEnabled) return;
        playTrackSafe(index);
    }


    // wraps an index into the 10-slot undo ring
    private static int wrapUndoIndex(int slot) {
        // Only one step out of range is handled, -1 becoming 9 and 10 becoming 0, which matches
        // the single increments and decrements around it.
        if (slot < 0) return 9;
        if (slot >= 10) return 0;
        return slot;
    }


    /**
     * Copies the columns, cells, foundationTops, both stockPiles stacks and counters into slot
     * undoIndex, making each ring on first use, and then moves undoIndex on. If undoIndex reaches
     * undoTail, the oldest slot is dropped, so at most nine states can be undone. For example,
     * with undoTail 0, the tenth save wraps undoIndex to 0 and undoTail moves to 1.
     */
    private static void saveSnapshot() {
        if (tableau != null) {
            if (undoTableau == null) {
                undoTableau = new int[10][columnCount][pileCapacity];
            }
            for (int i = 0; i < columnCount; i++) System.arraycopy(tableau[i], 0, undoTableau[undoIndex][i], 0, tableau[i].length);
        }
        if (cellStates != null) {
            if (undoCellStates == null) {
                undoCellStates = new int[10][cellCount];
            }
            System.arraycopy(cellStates, 0, undoCellStates[undoIndex], 0, cellStates.length);
        }
        if (foundationTops != null) {
            if (undoFoundationTops == null) {
                undoFoundationTops = new int[10][foundationSlots];
            }
            System.arraycopy(foundationTops, 0, undoFoundationTops[undoIndex], 0, foundationTops.length);
        }
        if (stockPiles != null) {
            if (undoStockPiles == null) {
                undoStockPiles = new int[10][2][52];
            }
            for (int i = 0; i < 2; i++) System.arraycopy(stockPiles[i], 0, undoStockPiles[undoIndex][i], 0, stockPiles[i].length);
        }
        if (counters != null) {
            if (undoCounters == null) {
                undoCounters = new int[10][2];
            }
            System.arraycopy(counters, 0, undoCounters[undoIndex], 0, counters.length);
        }
        undoIndex = wrapUndoIndex(++undoIndex);
        if (undoIndex == undoTail) undoTail = wrapUndoIndex(++undoTail);
    }


    /**
     * Does nothing when the ring is empty. Otherwise it steps back one slot and copies it into the
     * live arrays. Then it rebuilds column lengths and 0x200 runs from the raw data, recomputes
     * the cursor depth, and takes one off movesMade.
     */
    private static void restoreSnapshot() {
        if (undoIndex == undoTail) return;
        undoIndex = wrapUndoIndex(--undoIndex);
        if (tableau != null) {
            for (int i = 0; i < columnCount; i++) System.arraycopy(undoTableau[undoIndex][i], 0, tableau[i], 0, tableau[i].length);
        }
        if (cellStates != null) {
            System.arraycopy(undoCellStates[undoIndex], 0, cellStates, 0, cellStates.length);
        }
        if (foundationTops != null) {
            System.arraycopy(undoFoundationTops[undoIndex], 0, foundationTops, 0, foundationTops.length);
        }
        if (stockPiles != null) {
            for (int i = 0; i < 2; i++) System.arraycopy(undoStockPiles[undoIndex][i], 0, stockPiles[i], 0, stockPiles[i].length);
        }
        if (counters != null) {
            System.arraycopy(undoCounters[undoIndex], 0, counters, 0, counters.length);
        }
        for (int i = 0; i < columnCount; i++) {
            countCards(i);
            countFaceDown(i);
        }
        snapCursorDepth(cursorPos);
        movesMade--;
        buildMoves();
    }


    /**
     * The answer is cached in alphaSupportCheck, where a negative value means not yet tested. It paints
     * a white pixel, draws ShapeDraw.GameCanvas over it and reads back the low byte. The answer is
     * true only if that byte lies strictly between 0x60 and 160 and the display has more than two
     * alpha levels. Any exception counts as false.
     */
    private boolean hasAlphaSupport() {
        if (alphaSupportCheck < 0) {
            alphaSupportCheck = 0;
            try {
                Image probe = Image.createImage(1, 1);
                Graphics probeGraphics = probe.getGraphics();
                probeGraphics.setColor(0xffffff);
                probeGraphics.fillRect(0, 0, 1, 1);
                ShapeDraw.blendRect(probeGraphics, 0, 0, 1, 1, 0);
                int[] pixel = new int[1];
                probe.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                int alpha;
                if ((alpha = (pixel[0] & 0xff)) > 0x60 && alpha < 160) alphaSupportCheck = 1;
                if (alphaSupportCheck <= 0 || Display.getDisplay(Midlet.midlet).numAlphaLevels() <= 2) alphaSupportCheck = 0;
                else alphaSupportCheck = 1;
            } catch (Exception ex) {
                alphaSupportCheck = 0;
            }
        }
        if (alphaSupportCheck <= 0) return false;
        return true;
    }


    /**
     * Cached in selectedIndex. A missing platform property, or one containing "Fly", gives true,
     * and then flushVibration does nothing.
     */
    private boolean isFlyPlatform() {
        if (flyPlatformCheck < 0) {
            flyPlatformCheck = 0;
            String platform = null;
            try {
                platform = System.getProperty("microedition.platform");
            } catch (Exception ex) {
            }
            if (platform == null || containsLoose(platform, "Fly", false)) flyPlatformCheck = 1;
        }
        if (flyPlatformCheck <= 0) return false;
        return true;
    }


    /**
     * True while the pointer is down and its current point is inside the half-open rectangle.
     */
    static final boolean isPressedIn(int x, int y, int width, int height) {
        if (pointerHeld && (pointerX >= x && pointerX < x + width && pointerY >= y) && pointerY < y + height) return true;
        return false;
    }


    /**
     * Counts as a tap after release if the press and release points both fall in the rectangle,
     * neither axis moved more than 10 pixels, and at most 400 ms passed. A press at (50,50)
     * released at (58,45) after 300 ms is a tap.
     */
    static final boolean isTapped(int x, int y, int width, int height) {
        if (touchReleased && (pressX >= x && pressX < x + width && pressY >= y) && pressY < y + height && (pointerX >= x && pointerX < x + width && pointerY >= y) && pointerY < y + height && Math.abs(pointerX - pressX) <= 10 && Math.abs(pointerY - pressY) <= 10 && releaseTime - pressTime <= 400L) return true;
        return false;
    }


    /**
     * Checks where the press began, not where the pointer is now, while the pointer is still held.
     */
    static final boolean isDraggedIn(int x, int y, int width, int height) {
        if (pointerHeld && pressed && (pressX >= x && pressX < x + width && pressY >= y) && pressY < y + height) return true;
        return false;
    }


    /**
     * Catches every Throwable, so a device that fails the query is treated as having no pointer.
     */
    private boolean supportsPointer() {
        try {
            return hasPointerEvents();
        } catch (Exception ex) {
            return false;
        } catch (Throwable t) {
            return false;
        }
    }


    /**
     * The first event ever is always handled as a press. Points are stored with the touchOffsetY
     * offset and held on screen. For example, with screenHeight 320, y 330 and touchOffsetY 0,
     * touchOffsetY becomes -11 and the point becomes 319. A press sets the down flags, origin and
     * start time, then calls processPending. A release sets the end time; if pressSeen is set,
     * it only clears pointerHeld, and otherwise it sets releasePending.
     */
    private static final void updateTouch(int x, int y, boolean start, boolean end, boolean drag) {
        if (start || drag) {
            if (!touchDown) start = true;
            touchDown = true;
            pointerX = x;
            pointerY = y + touchOffsetY;
            // keep the pointer inside the screen by shifting the vertical offset
            if (pointerY < 0) {
                touchOffsetY += -pointerY;
                pointerY = y + touchOffsetY;
            }
            try {
                int limit;
                if ((limit = screenHeight - 1) > 0 && pointerY > limit) {
                    touchOffsetY -= (pointerY - limit);
                    pointerY = y + touchOffsetY;
                }
            } catch (Exception ex) {
            }
            if (start) {
                pointerHeld = true;
                pressSeen = false;
                releasePending = false;
                pressed = true;
            }
            if (start) {
                pressX = pointerX;
                pressY = pointerY;
                pressTime = System.currentTimeMillis();
            }
            if (start) processPending();
        }
        if (end) {
            touchReleased = true;
            releaseTime = System.currentTimeMillis();
            if (pressSeen) {
                pointerHeld = false;
                return;
            }
            releasePending = true;
        }
    }


    /**
     * Ignored while a card is held or entries are active; a press that began in the rectangle
     * queues action 53 and sets pendingMove.
     */
    private static boolean tryPendingAction(int x, int y, int width, int height) {
        if (holding) return false;
        if (activeAnimCount > 0) return false;
        if (isDraggedIn(x, y, width, height)) {
            pendingAction = 53;
            pendingMove = true;
            return true;
        }
        return false;
    }


    /**
     * Picks one sound id: refusePulse first, then closePulse, then the hint or redo id. It plays only
     * if vibrationOn is set, but always clears all four flags, so requests made with sound off are
     * dropped. When isFlyPlatform is true it returns first, and the flags stay set.
     */
    private void flushVibration() {
        if (isFlyPlatform()) return;
        int soundId;
        if (selectPulse || navigatePulse || closePulse || refusePulse) {
            soundId = 36;
            if (closePulse) soundId = 77;
            if (refusePulse) soundId = 130;
            if (vibrationOn) {
                try {
                    SoundManager.vibrate(soundId);
                } catch (Exception ex) {
                }
            }
            refusePulse = false;
            closePulse = false;
            navigatePulse = false;
            selectPulse = false;
        }
    }


    static void stopMusic() {
        if (vibrationOn) {
            SoundManager.stop();
        }
    }


    /**
     * Compact layout uses sideMargin for the left and right margins, and the full layout uses
     * 0; both take the top and bottom margins from the same spriteHeights entries.
     */
    private static void updateMargins() {
        if (framedLayout) {
            screenMarginLeft = sideMargin;
            screenMarginRight = sideMargin;
            screenMarginTop = spriteHeights[154];
            screenMarginBottom = spriteHeights[59];
        } else {
            screenMarginLeft = 0;
            screenMarginRight = 0;
            screenMarginTop = spriteHeights[154];
            screenMarginBottom = spriteHeights[59];
        }
    }

    /** A refused move or hint: asks for the long vibration pulse that flushVibration sends. */
    static void signalError() {
        GameScreen.uiHost.refusePulse = true;
    }

    private static void resetIdleTimer() {
        idleSince = System.currentTimeMillis();
    }
}
