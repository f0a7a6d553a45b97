/*
 * Runs the board logic for a family of card games on a MIDP canvas, keeping all board state in
 * static fields. Tableau columns sit in tableau with lengths in tableauCounts, cells in
 * cellStates, a further zone in pieceStates, and cards in hand in pieceIds. A cursor position
 * below columnCount4 addresses a column, the next columnCount positions address cells, and
 * positions above that address pieceStates. pickUp moves cards into the hand and placeCards puts
 * them back. resetTimers records the board in a ten-slot undo ring that restoreSnapshot steps back
 * through. Pointer helpers record press and release points that the hit tests then check.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends ShapeDraw implements Runnable {
    static final int baseValue;
    static int gameMode;
    static int difficulty;
    static final int[] highlightTable;
    public static boolean showHud = true;
    public static boolean hasMmTrack;
    public static boolean musicOn = true;
    public static boolean musicOn2 = true;
    static final int[] logoPartA;
    static final int[] costTable;
    static final int[] gridIcon;
    static final int[] foundations;
    static final int[] buttonIconA;
    static final int[] buttonIconB;
    static final int[] frameIds;
    static int activeCount;
    static int removedCount;
    static int cursorCount;
    static int activeSlot;
    static int columnCount;
    static int heldCount;
    static int[] counters;
    static boolean autoPlay;
    static boolean loading;
    static boolean compactLayout;
    static boolean wasteTop;
    static boolean boardReady;
    static int bestScore;
    static int cursorX;
    static int cursorY;
    static int moveLimitA;
    static int hintTicks;
    static int cardGap;
    /**
     * Indexed by flipCount, the next slot to write; splashIndex marks the oldest slot, and the
     * ring is empty when the two are equal.
     */
    static int[] deckOrder;
    static int lastMoveFrom;
    static int lastMoveTo;
    static int dragStartX;
    static int dragStartY;
    static int flipCount;
    static int hintCount;
    static int scrollX;
    static boolean helpOpen;
    static TextFont[] buttons;
    static Font displayFont;
    Graphics graphics;
    static int scrollStep;
    private static int screenHeight;
    static int marginX;
    static int marginY;
    static int anchorX;
    static int anchorY;
    static int elapsedBase;
    static int moveCount;
    static int cursorPos;
    static int baseX;
    static int cursorFrame;
    static int baseY;
    static int[] pieceStates;
    static int animStep;
    static int rowY;
    static int pendingAction;
    public static int maxLevel;
    static int[][] cellGrid;
    static int cursorX2;
    static int cursorY2;
    /**
     * Each row holds one column's card codes from the bottom up, with zero marking an empty slot;
     * countCards relies on that zero to rebuild tableauCounts.
     */
    static int[][] tableau;
    static int[] tableauCounts;
    static int columnCount3;
    static int cardOffsetX;
    static int[] cardOffsetY;
    static int selectedRowHeight;
    static int[] bottomLimit;
    static int penalty;
    static int comboCount;
    static int gridRows;
    static int columnCount4;
    static int originX;
    static int originY;
    static boolean inputLocked;
    static boolean musicPlaying;
    static int splashIndex;
    static int[][] cursorTable;
    static boolean cheatEnabled;
    static boolean pressed;
    static boolean confirmExit;
    static int[] cellStates;
    static int freeCellWidth;
    static int freeCellX;
    static int freeCellY;
    static boolean dirty2;
    /**
     * Cards in hand, 52 slots; only the first heldCount entries are meaningful.
     */
    static int[] pieceIds;
    static int bestTime;
    static int boardOffsetY;
    /**
     * Position the held cards came from, with savedSub holding their depth; both are -1 when
     * nothing is held.
     */
    static int hoverIndex;
    static int savedSub;
    /**
     * Vertical offset added to every pointer y; updateTouch shifts it so the adjusted point stays
     * on screen, and the shift carries over to later events.
     */
    static int tickCount;
    static int lockCount;
    static short[] dropTargetX;
    static int[][] moveHistory;
    static int[][] scoreHistory;
    static int[][][] animationFrames;
    static int[][][] layoutFrames;
    static int[][] cursorPaths;
    static long sessionStart;
    static long sessionEnd;
    static boolean pendingMove;
    int selectedIndex;
    int hoverIndex2;
    boolean gameOver;
    boolean hasRedo;
    boolean hasHints;
    boolean hasSound;
    public static boolean hasMusic;
    static int lineSpacing;
    static int lineHeight;
    static int columnsPerLine;
    static int linesPerPage;
    static int dragStartX2;
    static int dragOriginX;
    static int dragStartY2;
    static int dragOriginY;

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
        flushSounds();
        repaint();
        serviceRepaints();
    }

    /**
     * Looks for match as an unbroken run in s, comparing characters through charsEqual with flag.
     * The run counter j goes back to 0 on any mismatch. For "MyFly" and "Fly", j climbs 1, 2, 3 at
     * the F, l and y, and the method returns true. A null argument, or s shorter than match, gives
     * false.
     */
    private static boolean containsLoose(String s, String match, boolean flag) {
        if (s == null || match == null) return false;
        if (s.length() < match.length()) return false;
        int j = 0;
        for (int k = 0; k < s.length() && j < match.length(); k++) {
            boolean flag1;
            if (flag1 = charsEqual(s.charAt(k), match.charAt(j), flag)) {
                j++;
                if (j >= match.length()) return true;
            } else {
                j = 0;
            }
        }
        return false;
    }

    /**
     * Gives a new empty 52-card hand and clears the board-ready flag; the -1 values mean no
     * pick-up source is recorded.
     */
    private static void resetHand() {
        pieceIds = new int[52];
        heldCount = 0;
        boardReady = false;
        boardOffsetY = 0;
        bestTime = 0;
        savedSub = -1;
        hoverIndex = -1;
    }

    /**
     * In a column, takes every card from depth cursorFrame to the top. For example, with 7 cards
     * and cursorFrame 4, heldCount is 3, indices 4 to 6 are copied, the count drops to 4 and slots
     * from 4 up are zeroed. In the cell zone it takes a single card. The source position and depth
     * are kept in hoverIndex and savedSub.
     */
    private static void pickUp() {
        heldCount = 0;
        switch (gameMode) {
            case 0:
            case 10:
                if (isInPieceRange()) {
                    heldCount = tableauCounts[cursorPos] - cursorFrame;
                    System.arraycopy(tableau[cursorPos], cursorFrame, pieceIds, 0, heldCount);
                    tableauCounts[cursorPos] = cursorFrame;
                    clearFrom(tableau[cursorPos], tableauCounts[cursorPos], -1);
                } else if (isInSecondZone()) {
                    heldCount = 1;
                    pieceIds[0] = cellStates[cursorPos - columnCount4];
                    cellStates[cursorPos - columnCount4] = 0;
                    // Counts cells emptied by a pick-up; placeCards takes one off again when a
                    // card goes back into a cell.
                    removedCount++;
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
                if (isInPieceRange()) {
                    heldCount = tableauCounts[cursorPos] - cursorFrame;
                    System.arraycopy(tableau[cursorPos], cursorFrame, pieceIds, 0, heldCount);
                    tableauCounts[cursorPos] = cursorFrame;
                    clearFrom(tableau[cursorPos], tableauCounts[cursorPos], -1);
                } else if (isInSecondZone()) {
                    heldCount = 1;
                    pieceIds[0] = popStackItem();
                    cellStates[cursorPos - columnCount4] = 0;
                    // After the first cell is emptied, it shows the new top of the cellGrid[1]
                    // stack, whose height is counters[1], as long as the stack is not empty.
                    if (cursorPos - columnCount4 == 0 && counters[1] > 0) cellStates[cursorPos - columnCount4] = cellGrid[1][counters[1] - 1];
                }
                break;
            default:
                break;
        }
        hoverIndex = cursorPos;
        savedSub = cursorFrame;
    }

    /**
     * Does the reverse of pickUp at the current cursor. In a column, the held cards are written
     * from depth cursorFrame, and the column length becomes cursorFrame + heldCount. A cell or the
     * pieceStates zone gets only pieceIds[0]. In either case the hand ends empty, with both source
     * markers back at -1.
     */
    private static void placeCards() {
        switch (gameMode) {
            case 0:
            case 10:
                if (isInPieceRange()) {
                    System.arraycopy(pieceIds, 0, tableau[cursorPos], cursorFrame, heldCount);
                    tableauCounts[cursorPos] = cursorFrame + heldCount;
                    clearFrom(pieceIds, 0, -1);
                    computeCursorFrame(cursorPos);
                } else if (isInSecondZone()) {
                    cellStates[cursorPos - columnCount4] = pieceIds[0];
                    clearFrom(pieceIds, 0, -1);
                    removedCount--;
                } else if (isInFirstZone()) {
                    pieceStates[(cursorPos - columnCount4) - columnCount] = pieceIds[0];
                    clearFrom(pieceIds, 0, -1);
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
                if (isInPieceRange()) {
                    System.arraycopy(pieceIds, 0, tableau[cursorPos], cursorFrame, heldCount);
                    tableauCounts[cursorPos] = cursorFrame + heldCount;
                    clearFrom(pieceIds, 0, -1);
                    computeCursorFrame(cursorPos);
                } else if (isInSecondZone()) {
                    cellStates[cursorPos - columnCount4] = pieceIds[0];
                    // Outside modes 0 and 10, a card put in a cell is also pushed onto the
                    // cellGrid[1] stack, which popStackItem reads in pickUp.
                    pushStack(cellStates[cursorPos - columnCount4]);
                    clearFrom(pieceIds, 0, -1);
                    removedCount--;
                } else if (isInFirstZone()) {
                    pieceStates[(cursorPos - columnCount4) - columnCount] = pieceIds[0];
                    clearFrom(pieceIds, 0, -1);
                }
                break;
            default:
                break;
        }
        heldCount = 0;
        savedSub = -1;
        hoverIndex = -1;
    }

    /**
     * Zeroes ret from index up to the end of the array, stopping at 999 at the most; a null array
     * is left alone.
     */
    private static void clearFrom(int[] ret, int index, int count) {
        if (ret == null) {
            return;
        }
        for (int i = index; i < 999; i++) {
            if (i >= ret.length) return;
            ret[i] = 0;
        }
    }

    /**
     * Writes the card cfg[8] to the position cfg[6] at depth cfg[7]. For example, with
     * columnCount4 8 and columnCount 4, cfg[6] 13 goes to pieceStates[1]. Mode 0 has no cell
     * branch, so any position at or past columnCount4 is sent to pieceStates.
     */
    private static void applyRecord(int[] cfg) {
        switch (gameMode) {
            case 0:
                if (cfg[6] < columnCount4) tableau[cfg[6]][cfg[7]] = cfg[8];
                else pieceStates[(cfg[6] - columnCount4) - columnCount] = cfg[8];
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
                if (cfg[6] < columnCount4) tableau[cfg[6]][cfg[7]] = cfg[8];
                else if (cfg[6] >= columnCount4 && cfg[6] < columnCount4 + columnCount) cellStates[cfg[6] - columnCount4] = cfg[8];
                else pieceStates[(cfg[6] - columnCount4) - columnCount] = cfg[8];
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
        cellGrid[1][counters[1] - 1] = item;
    }

    /**
     * Sets baseX and baseY to the pixel spot of the cursor for the current zone and game mode. If
     * the spot changed, the old position minus the new one is kept in fixed point in anchorX and
     * anchorY. For example, with originX 10, cardOffsetX 30 and cursorPos 2, baseX is 70, and
     * moving from 40 stores toFixed(-30). When fast is true, that offset is zeroed. While loading,
     * nothing changes.
     */
    private static void setPaused(boolean fast) {
        if (loading) return;
        int ii = baseX;
        int jj = baseY;
        switch (gameMode) {
            case 0:
                if (isInPieceRange()) {
                    baseX = originX + cursorPos * cardOffsetX;
                    baseY = originY + cursorFrame * cardOffsetY[cursorPos];
                } else {
                    baseX = freeCellX + (cursorPos - columnCount4) * cardOffsetX;
                    baseY = freeCellY;
                }
                break;
            case 1:
                if (isInPieceRange()) {
                    baseX = originX + cursorPos * cardOffsetX;
                    baseY = originY + cursorFrame * cardOffsetY[cursorPos];
                } else if (isInSecondZone()) {
                    baseX = freeCellX + (cursorPos - columnCount4) * freeCellWidth;
                    baseY = freeCellY;
                } else if (isAtLastPage()) {
                    baseX = cursorX2;
                    baseY = cursorY2;
                } else {
                    baseX = animStep + (cursorPos - columnCount4 - columnCount) * cardOffsetX;
                    baseY = rowY;
                }
                break;
            case 2:
                if (isInPieceRange()) {
                    baseX = originX + cursorPos * cardOffsetX;
                    baseY = originY + cursorFrame * cardOffsetY[cursorPos];
                } else if (isAtLastPage()) {
                    baseX = cursorX2;
                    baseY = cursorY2;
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
                if (isInPieceRange()) {
                    baseX = originX + cursorPos * cardOffsetX;
                    baseY = originY + cursorFrame * cardOffsetY[cursorPos];
                } else if (isInSecondZone()) {
                    baseX = freeCellX + (cursorPos - columnCount4) * freeCellWidth;
                    baseY = freeCellY;
                } else if (isInFirstZone()) {
                    baseX = animStep + (cursorPos - columnCount4 - columnCount) * cardOffsetX;
                    baseY = rowY;
                } else {
                    baseX = cursorX2;
                    baseY = cursorY2;
                }
                break;
            case 6:
                if (isInPieceRange()) {
                    // Mode 6 lays positions out in rows of columnCount3; with columnCount3 5,
                    // position 7 is column 2 of row 1.
                    baseX = originX + (cursorPos % columnCount3) * cardOffsetX;
                    baseY = originY + (cursorPos / columnCount3) * cardOffsetY[cursorPos];
                } else if (isInSecondZone()) {
                    baseX = freeCellX + (cursorPos - columnCount4) * freeCellWidth;
                    baseY = freeCellY;
                } else if (isInFirstZone()) {
                    baseX = animStep + (cursorPos - columnCount4 - columnCount) * cardOffsetX;
                    baseY = rowY;
                } else {
                    baseX = cursorX2;
                    baseY = cursorY2;
                }
                break;
            default:
                break;
        }
        if (ii != baseX || jj != baseY) {
            anchorX = GameScreen.toFixed(ii - baseX);
            anchorY = GameScreen.toFixed(jj - baseY);
        }
        if (fast) {
            anchorY = 0;
            anchorX = 0;
        }
    }

    /**
     * Sets the depth in column sub from which cards would be taken. It is 0 outside the columns,
     * in mode 6, or for an empty column, and one past the top once boardReady is set. Otherwise it
     * starts at the top card. If canMoveTo holds for offsets -1 and -2 but not -3 on a 5-card
     * column, offset ends at -3 and cursorFrame is 4 - 3 + 1 = 2, so cards 2 to 4 form the run.
     */
    private static void computeCursorFrame(int sub) {
        if (sub >= columnCount4) {
            cursorFrame = 0;
            return;
        }
        if (gameMode == 6) {
            cursorFrame = 0;
            return;
        }
        if (boardReady) {
            cursorFrame = tableauCounts[sub];
            return;
        }
        if (tableauCounts[sub] == 0) {
            cursorFrame = 0;
            return;
        }
        int offset = -1;
        cursorFrame = tableauCounts[sub] - 1;
        // walk up the column while the cards still form a movable run
        while (canMoveTo(offset, cursorPos, cursorFrame)) offset--;
        cursorFrame += offset + 1;
    }

    /**
     * Rebuilds a column's length as the index of its first zero entry, which is needed after
     * restoreSnapshot copies raw arrays back.
     */
    private static void countCards(int ret) {
        if (tableau == null || tableauCounts == null) return;
        int[] count = tableau[ret];
        int j = 0;
        for (int i = 0; count[i] != 0; i++) j++;
        tableauCounts[ret] = j;
    }

    /**
     * Columns longer than comboCount have their vertical step cut to (penalty - cardGap) / (count
     * - 1), and it is never made larger this way. For example, with penalty 200, cardGap 40 and 9
     * cards, the step becomes 20. Shorter columns go back to selectedRowHeight. Mode 6 keeps its
     * fixed grid.
     */
    private static void computeLayout() {
        if (gameMode == 6) return;
        initCellCounts(columnCount4);
        for (int i = 0; i < columnCount4; i++) {
            if (tableauCounts[i] > comboCount) {
                if (tableauCounts[i] > 1) {
                    int d = (penalty - cardGap) / (tableauCounts[i] - 1);
                    if (d < cardOffsetY[i]) cardOffsetY[i] = d;
                }
            } else if (cardOffsetY[i] != selectedRowHeight) cardOffsetY[i] = selectedRowHeight;
        }
    }

    /**
     * Counts the run of cards at the bottom of the column that have bit 0x200 set and stores it in
     * bottomLimit.
     */
    private static void countSpecialRun(int ret) {
        if (tableau == null || bottomLimit == null) return;
        int[] count = tableau[ret];
        int j = 0;
        for (int i = 0; (count[i] & 0x200) == 0x200; i++) j++;
        bottomLimit[ret] = j;
    }

    /**
     * Fills cursorTable with rows of source column, source depth, target column and target top
     * index, for every pair canMove accepts. Each source column starts at the depth computeSpacing
     * gives. An empty target is passed as card 0 and index 0. activeSlot ends as the number of
     * rows found, in a table of 300 rows.
     */
    private static void buildMoves() {
        if (cursorTable == null) cursorTable = new int[300][4];
        activeSlot = 0;
        cursorX = 0;
        for (int i = 0; i < columnCount4; i++) {
            for (int j = computeSpacing(i); j < tableauCounts[i]; j++) {
                for (int sub = 0; sub < columnCount4; sub++) {
                    if (i == sub) continue;
                    if (canMove((tableauCounts[sub] <= 0 ? 0 : tableau[sub][tableauCounts[sub] - 1]), tableau[i][j])) {
                        cursorTable[activeSlot][0] = i;
                        cursorTable[activeSlot][1] = j;
                        cursorTable[activeSlot][2] = sub;
                        cursorTable[activeSlot][3] = (tableauCounts[sub] <= 0 ? 0 : tableauCounts[sub] - 1);
                        activeSlot++;
                    }
                }
            }
        }
    }

    public static void setLevel(int level) {
        SoundManager.level = level;
        SoundManager.applyLevel();
    }

    /**
     * Unlocks input so tick paints again, moves lockCount from 1 to 2, and ignores any exception
     * from that first tick.
     */
    public final void showNotify() {
        inputLocked = false;
        if (lockCount == 1) lockCount++;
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
    private static int[] generateSeed() {
        int[] ret = new int[52];
        int idx = 0;
        for (int s = 0; s < 4; s++) {
            for (int c = 1; c <= 13; c++) ret[idx++] = (s << 4) + c;
        }
        for (int i = 0; i < 52; i++) {
            int j = GameScreen.randomRange(0, 51);
            int tmp = ret[i];
            ret[i] = ret[j];
            ret[j] = tmp;
        }
        return ret;
    }

    /**
     * Indices at or past maxLevel are dropped; playMaxTrack goes around this check by calling
     * playTrack directly.
     */
    private static void playTrackSafe(int index) {
        if (index >= maxLevel) return;
        playTrack(index, false);
    }

    private static void pauseGame() {
        SoundManager.pause();
    }

    public static final void playMaxTrack() {
        playTrack(maxLevel, true);
    }

    public static void resumeGame() {
        SoundManager.resume();
    }

    /**
     * Runs only when the board is not ready and no entries are active. For each column whose top
     * card has bit 0x200, it keeps the card's low byte and hands it to addSimpleEntry at the
     * card's pixel spot. It then zeroes the slot and lowers bottomLimit, not below 0. x follows
     * the columns as originX + i * cardOffsetX.
     */
    private static void resetMoves() {
        if (boardReady || activeCount > 0) return;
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
                for (int i = 0; i < columnCount4; i++, x += cardOffsetX) {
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
     * Acts only when input is unlocked, lockCount is 0 and wasteTop is set. The sound source and
     * controller are loaded the first time, while SoundManager.display is still null.
     */
    private static void startMidletIfReady() {
        if (inputLocked || lockCount != 0) return;
        if (wasteTop) {
            if (SoundManager.display == null) {
                suspendAudio();
                SoundManager.load(NET_Lizard.soundSource);
                if (SoundManager.controller == null) SoundManager.createController();
            }
            SoundManager.startTrack(GameScreen.selectedIndex);
        }
    }

    private static void playTrackIfNotWaiting(int index) {
        if (wasteTop) return;
        playTrackSafe(index);
    }

    // wraps an index into the 10-slot undo ring
    private static int computeSlot(int a) {
        // Only one step out of range is handled, -1 becoming 9 and 10 becoming 0, which matches
        // the single increments and decrements around it.
        if (a < 0) return 9;
        if (a >= 10) return 0;
        return a;
    }

    /**
     * Copies the columns, cells, pieceStates, both cellGrid stacks and counters into slot
     * flipCount, making each ring on first use, and then moves flipCount on. If flipCount reaches
     * splashIndex, the oldest slot is dropped, so at most nine states can be undone. For example,
     * with splashIndex 0, the tenth save wraps flipCount to 0 and splashIndex moves to 1.
     */
    private static void resetTimers() {
        if (tableau != null) {
            if (layoutFrames == null) {
                layoutFrames = new int[10][columnCount4][gridRows];
            }
            for (int i = 0; i < columnCount4; i++) System.arraycopy(tableau[i], 0, layoutFrames[flipCount][i], 0, tableau[i].length);
        }
        if (cellStates != null) {
            if (cursorPaths == null) {
                cursorPaths = new int[10][columnCount];
            }
            System.arraycopy(cellStates, 0, cursorPaths[flipCount], 0, cellStates.length);
        }
        if (pieceStates != null) {
            if (scoreHistory == null) {
                scoreHistory = new int[10][cursorCount];
            }
            System.arraycopy(pieceStates, 0, scoreHistory[flipCount], 0, pieceStates.length);
        }
        if (cellGrid != null) {
            if (animationFrames == null) {
                animationFrames = new int[10][2][52];
            }
            for (int i = 0; i < 2; i++) System.arraycopy(cellGrid[i], 0, animationFrames[flipCount][i], 0, cellGrid[i].length);
        }
        if (counters != null) {
            if (moveHistory == null) {
                moveHistory = new int[10][2];
            }
            System.arraycopy(counters, 0, moveHistory[flipCount], 0, counters.length);
        }
        flipCount = computeSlot(++flipCount);
        if (flipCount == splashIndex) splashIndex = computeSlot(++splashIndex);
    }

    /**
     * Does nothing when the ring is empty. Otherwise it steps back one slot and copies it into the
     * live arrays. Then it rebuilds column lengths and 0x200 runs from the raw data, recomputes
     * the cursor depth, and takes one off moveCount.
     */
    private static void restoreSnapshot() {
        if (flipCount == splashIndex) return;
        flipCount = computeSlot(--flipCount);
        if (tableau != null) {
            for (int i = 0; i < columnCount4; i++) System.arraycopy(layoutFrames[flipCount][i], 0, tableau[i], 0, tableau[i].length);
        }
        if (cellStates != null) {
            System.arraycopy(cursorPaths[flipCount], 0, cellStates, 0, cellStates.length);
        }
        if (pieceStates != null) {
            System.arraycopy(scoreHistory[flipCount], 0, pieceStates, 0, pieceStates.length);
        }
        if (cellGrid != null) {
            for (int i = 0; i < 2; i++) System.arraycopy(animationFrames[flipCount][i], 0, cellGrid[i], 0, cellGrid[i].length);
        }
        if (counters != null) {
            System.arraycopy(moveHistory[flipCount], 0, counters, 0, counters.length);
        }
        for (int i = 0; i < columnCount4; i++) {
            countCards(i);
            countSpecialRun(i);
        }
        computeCursorFrame(cursorPos);
        moveCount--;
    }

    /**
     * The answer is cached in hoverIndex2, where a negative value means not yet tested. It paints
     * a white pixel, draws ShapeDraw.GameCanvas over it and reads back the low byte. The answer is
     * true only if that byte lies strictly between 0x60 and 160 and the display has more than two
     * alpha levels. Any exception counts as false.
     */
    private boolean hasAlphaSupport() {
        if (hoverIndex2 < 0) {
            hoverIndex2 = 0;
            try {
                Image bi = Image.createImage(1, 1);
                Graphics ig2 = bi.getGraphics();
                ig2.setColor(0xffffff);
                ig2.fillRect(0, 0, 1, 1);
                ShapeDraw.GameCanvas(ig2, 0, 0, 1, 1, 0);
                int[] c = new int[1];
                bi.getRGB(c, 0, 1, 0, 0, 1, 1);
                int alpha;
                if ((alpha = (c[0] & 0xff)) > 0x60 && alpha < 160) hoverIndex2 = 1;
                if (hoverIndex2 <= 0 || Display.getDisplay(NET_Lizard.instance).numAlphaLevels() <= 2) hoverIndex2 = 0;
                else hoverIndex2 = 1;
            } catch (Exception ex) {
                hoverIndex2 = 0;
            }
        }
        if (hoverIndex2 <= 0) return false;
        return true;
    }

    /**
     * Cached in selectedIndex. A missing platform property, or one containing "Fly", gives true,
     * and then flushSounds does nothing.
     */
    private boolean isFlyPlatform() {
        if (selectedIndex < 0) {
            selectedIndex = 0;
            String s = null;
            try {
                s = System.getProperty("microedition.platform");
            } catch (Exception ex) {
            }
            if (s == null || containsLoose(s, "Fly", false)) selectedIndex = 1;
        }
        if (selectedIndex <= 0) return false;
        return true;
    }

    /**
     * True while the pointer is down and its current point is inside the half-open rectangle.
     */
    static final boolean isPressedIn(int x, int y, int width, int height) {
        if (autoPlay && (dragStartX2 >= x && dragStartX2 < x + width && dragStartY2 >= y) && dragStartY2 < y + height) return true;
        return false;
    }

    /**
     * Counts as a tap after release if the press and release points both fall in the rectangle,
     * neither axis moved more than 10 pixels, and at most 400 ms passed. A press at (50,50)
     * released at (58,45) after 300 ms is a tap.
     */
    static final boolean isTapped(int x, int y, int width, int height) {
        if (confirmExit && (dragOriginX >= x && dragOriginX < x + width && dragOriginY >= y) && dragOriginY < y + height && (dragStartX2 >= x && dragStartX2 < x + width && dragStartY2 >= y) && dragStartY2 < y + height && Math.abs(dragStartX2 - dragOriginX) <= 10 && Math.abs(dragStartY2 - dragOriginY) <= 10 && sessionEnd - sessionStart <= 400L) return true;
        return false;
    }

    /**
     * Checks where the press began, not where the pointer is now, while the pointer is still held.
     */
    static final boolean isDraggedIn(int x, int y, int width, int height) {
        if (autoPlay && pressed && (dragOriginX >= x && dragOriginX < x + width && dragOriginY >= y) && dragOriginY < y + height) return true;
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
     * The first event ever is always handled as a press. Points are stored with the tickCount
     * offset and held on screen. For example, with screenHeight 320, y 330 and tickCount 0,
     * tickCount becomes -11 and the point becomes 319. A press sets the down flags, origin and
     * start time, then calls processPending. A release sets the end time; if musicPlaying is set,
     * it only clears autoPlay, and otherwise it sets dirty2.
     */
    private static final void updateTouch(int x, int y, boolean start, boolean end, boolean drag) {
        if (start || drag) {
            if (!cheatEnabled) start = true;
            cheatEnabled = true;
            dragStartX2 = x;
            dragStartY2 = y + tickCount;
            // keep the pointer inside the screen by shifting the vertical offset
            if (dragStartY2 < 0) {
                tickCount += -dragStartY2;
                dragStartY2 = y + tickCount;
            }
            try {
                int limit;
                if ((limit = screenHeight - 1) > 0 && dragStartY2 > limit) {
                    tickCount -= (dragStartY2 - limit);
                    dragStartY2 = y + tickCount;
                }
            } catch (Exception ex) {
            }
            if (start) {
                autoPlay = true;
                musicPlaying = false;
                dirty2 = false;
                pressed = true;
            }
            if (start) {
                dragOriginX = dragStartX2;
                dragOriginY = dragStartY2;
                sessionStart = System.currentTimeMillis();
            }
            if (start) processPending();
        }
        if (end) {
            confirmExit = true;
            sessionEnd = System.currentTimeMillis();
            if (musicPlaying) {
                autoPlay = false;
                return;
            }
            dirty2 = true;
        }
    }

    /**
     * Ignored while the board is ready or entries are active; a press that began in the rectangle
     * queues action 53 and sets pendingMove.
     */
    private static boolean tryPendingAction(int x, int y, int width, int height) {
        if (boardReady) return false;
        if (activeCount > 0) return false;
        if (isDraggedIn(x, y, width, height)) {
            pendingAction = 53;
            pendingMove = true;
            return true;
        }
        return false;
    }

    /**
     * Picks one sound id: hasSound first, then gameOver, then the hint or redo id. It plays only
     * if hasMusic is set, but always clears all four flags, so requests made with sound off are
     * dropped. When isFlyPlatform is true it returns first, and the flags stay set.
     */
    private void flushSounds() {
        if (isFlyPlatform()) return;
        int snd;
        if (hasHints || hasRedo || gameOver || hasSound) {
            snd = 36;
            if (gameOver) snd = 77;
            if (hasSound) snd = 130;
            if (hasMusic) {
                try {
                    SoundManager.playSound(snd);
                } catch (Exception ex) {
                }
            }
            hasSound = false;
            gameOver = false;
            hasRedo = false;
            hasHints = false;
        }
    }

    private static void stopMusic() {
        if (hasMusic) {
            SoundManager.stop();
        }
    }

    /**
     * Compact layout uses bestScore for line height and columns per line, and the full layout uses
     * 0; both take page size and spacing from the same dropTargetX entries.
     */
    private static void resetLineMetrics() {
        if (compactLayout) {
            lineHeight = bestScore;
            columnsPerLine = bestScore;
            linesPerPage = dropTargetX[154];
            lineSpacing = dropTargetX[59];
        } else {
            lineHeight = 0;
            columnsPerLine = 0;
            linesPerPage = dropTargetX[154];
            lineSpacing = dropTargetX[59];
        }
    }
}
