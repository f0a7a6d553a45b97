/*
 * Holds the game's shared static state and turns pending input codes into cursor moves, drag
 * toggles and queued animation records. updateState reads pendingAction and checks abortFlag,
 * running animations, a saved board and the dirty flag, in that order. Depending on that state it
 * consumes the code, defers it or routes it to handleUp, handleDown, handleLeft, handleAction and
 * other handlers. Cursor handlers move cursorPos through index zones built from columnCount4,
 * columnCount, cursorCount and the high nibble of packedCounts[0], with separate rules per
 * gameMode. The add*Entry methods write fixed-point motion records into the effects row at
 * activeCount, and startup helpers probe resources and record stores to count the card sets,
 * images and saves that exist.
 */
import javax.microedition.lcdui.Image;

public final class GameState extends ShapeDraw implements Runnable {

    static final int slotCount;

    static byte gamePhase;
    static int gameMode;
    static final int bonusTable[];
    static int pileLayouts[][];
    public static boolean hasMmTrack;
    public static boolean musicOn = true;
    static final int resourcePrefix[];
    static final int resourceSuffixA[];
    static final int resourceSuffixB[];
    static final int highlightTable[];
    static final int imageCache[];
    static final int bonusIds[];
    static final int cardFlags[];
    /**
     * Number of records in effects that are in use. It is also the row the add*Entry methods fill
     * next, and the single-record methods add nothing while it is above zero.
     */
    static int activeCount;
    /**
     * In this class only initMenu writes this, storing the count countTracks("/mm") returns; a
     * nonzero value sets hasMmTrack.
     */
    private static int frameCounter;
    /**
     * Set by initMenu to countTracks("/"); any nonzero value keeps musicOn true.
     */
    private static int frameLimit;
    static int cursorCount;
    static int columnCount;
    static int availableSetCount;
    static int stage;
    static int rowCount;
    static int menuScroll;
    static int animCount;
    static int intTable[];
    static boolean autoPlay;
    static short[] cardXOffsets;
    static short[] cardYOffsets;
    static short[] cardWidths;
    static short[] cardHeights;
    static Image cardImages[];
    static byte byteTable[];
    static short cardRanks[];
    /**
     * One animation record per row. [0] picks the pileLayouts row whose length sets the frame
     * count, [1] starts at 0, [2] and [3] hold the start position in GameScreen fixed point and
     * [4] and [5] the per-step delta. [6] and [7] hold caller values, [8] the type and [9] the
     * frame count copied from the layout.
     */
    static int effects[][];
    static int historyStack[];
    static int availableSets[];
    static int imageIndexes[];
    static boolean drawing;
    static boolean compactLayout;
    static boolean dirty;
    static boolean boardReady;
    static boolean abortFlag;
    static boolean hasSavedBoard;
    static boolean pendingFlag;
    static int boardWidth;
    static int boardHeight;
    static int hintCount;
    static int hintTicks;
    public static boolean finished;
    static byte byteBuffer[];
    static int selectedSetIndex;
    static int flipCount;
    static int selectedImageIndex;
    /**
     * Set false by updateState when the run ends or a saved board's score is recorded.
     */
    private static boolean loopActive;
    static int cursorPos;
    static int cursorFrame;
    static int animStep;
    static int rowY;
    /**
     * Action code read by updateState. Codes it does not handle in the current state stay set, so
     * the next call sees them again.
     */
    static int pendingAction;
    static boolean keyHeld;
    static int columnCount3;
    static int cardOffsetX;
    static int columnCount4;
    static int slotY[];
    static int slotX[];
    static long slotTimes[];
    static int freeCellX;
    static int freeCellY;
    // each entry packs a column count in its high nibble
    static int packedCounts[];
    /**
     * Together with savedSub, copied back into cursorPos and cursorFrame before toggleDragState
     * when action 22, 35, 42 or 51 arrives with boardReady set.
     */
    static int hoverIndex;
    static int savedSub;
    static int rows[][];
    private static long clockStamp;

    /**
     * Gives each of the slotCount history slots the value of GameScreen.randomRange(0, animCount -
     * 1). The array is created only if missing, so an existing one is refilled in place. With
     * animCount at zero or below, the slots keep their old values, which are zeros for a new
     * array. animCount comes from initDeck, which also replaces historyStack, so initDeck must run
     * first for the range to match the images it found.
     */
    private static void initSlots() {
        if (historyStack == null) {
            historyStack = new int[slotCount];
        }
        if (animCount <= 0) return;
        for (int i = 0; i < historyStack.length; i++)
            historyStack[i] = GameScreen.randomRange(0, animCount - 1);
    }


    /**
     * Queues a moving record from (srcCol, srcRow) to (dstCol, dstRow) on layout row 1, in every
     * gameMode from 0 to 11; other modes add nothing. Unlike the other add methods it does not
     * check activeCount, so several moves can run together. activeCount must still index a row of
     * effects.
     */
    private static void addMoveEntry(int type, int srcCol, int srcRow, int dstCol, int dstRow, int rowA, int rowB) {
        int[] entry = effects[activeCount];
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
            entry[8] = type;
            entry[6] = rowA;
            entry[7] = rowB;
            entry[2] = GameScreen.toFixed(srcCol);
            entry[3] = GameScreen.toFixed(srcRow);
            int dstFixed = GameScreen.toFixed(dstCol);
            int dstFixedY = GameScreen.toFixed(dstRow);
            // per-frame step so the entry reaches the target over the animation length
            entry[4] = (dstFixed - entry[2]) / (pileLayouts[entry[0]].length + 1);
            entry[5] = (dstFixedY - entry[3]) / (pileLayouts[entry[0]].length + 1);
            entry[1] = 0;
            entry[9] = pileLayouts[entry[0]].length;
            activeCount++;
            break;
        default:
            break;
        }
    }

    /**
     * The two counts from countTracks go into frameCounter and frameLimit, and hasMmTrack records
     * whether the "/mm" count is nonzero. musicOn ends true if "/mm.mid" has a positive size or
     * either count is nonzero, and false otherwise, overwriting the field's initial true.
     */
    private static void initMenu() {
        frameCounter = countTracks("/mm");
        frameLimit = countTracks("/");
        hasMmTrack = frameCounter != 0;
        if (GameScreen.resourceLoader.getResourceSize("/mm.mid") > 0 || frameLimit != 0 || frameCounter != 0) {
            musicOn = true;
        } else {
            musicOn = false;
        }
    }

    /**
     * Queues a stationary record at (col, row) with zero step on layout row 1. It acts only in
     * modes 1 to 11 and only when no record is active, so it never stacks with another animation;
     * mode 0 and all other modes add nothing. The case list falls into the default return after
     * the work is done.
     */
    private static void addSimpleEntry(int type, int col, int row, int rowA, int rowB) {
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
            if (activeCount > 0) return;
            int[] entry = effects[activeCount];
            entry[0] = 1;
            entry[8] = type;
            entry[6] = rowA;
            entry[7] = rowB;
            entry[2] = GameScreen.toFixed(col);
            entry[3] = GameScreen.toFixed(row);
            entry[4] = 0;
            entry[5] = 0;
            entry[1] = 0;
            entry[9] = pileLayouts[entry[0]].length;
            activeCount++;
        default:
            return;
        }
    }

    /**
     * Creates fresh X, Y and time arrays of slotCount entries each, dropping any earlier contents.
     * The three arrays are parallel and indexed by the same slot.
     */
    private static void allocSlotArrays() {
        slotX = new int[slotCount];
        slotTimes = new long[slotCount];
        slotY = new int[slotCount];
    }

    /**
     * Probes resource names made of resourcePrefix, the number i and resourceSuffixB for i from 1
     * to 19. Each number whose load returns non-null is recorded in availableSets in ascending
     * order. The 20-place array holds all 19 probes or the fallback list, and selectedSetIndex is
     * reset to 0, the first entry.
     */
    private static void findAvailableSets() {
        availableSetCount = 0;
        selectedSetIndex = 0;
        availableSets = new int[20];
        for (int i = 1; i < 20; i++) {
            if (GameScreen.resourceLoader.loadResource(GameScreen.bytesToString(resourcePrefix) + i
                    + GameScreen.bytesToString(resourceSuffixB), -1) != null) {
                availableSets[availableSetCount] = i;
                availableSetCount++;
            }
        }
        // nothing found: fall back to sets 1 to 12
        if (availableSetCount == 0) {
            for (int i = 1; i < 13; i++) {
                availableSets[availableSetCount] = i;
                availableSetCount++;
            }
        }
    }

    /**
     * Sizes the rows table from the dimensions: rowCount is (width + height) >> 5, then grown by
     * half. For 240 by 320, 560 >> 5 is 17 and 17 + 8 is 25, and third is 8. Rows 0 to 7 get type
     * 253, rows 8 to 15 type 259 and rows 16 to 24 type 264. Fields 0 and 4 to 7 of a row are
     * filled before setScroll(i) is called for that row.
     */
    private static void initRows(int tickA, int tickB, int width, int height) {
        rowCount = (width + height) >> 5;
        rowCount += rowCount >> 1;
        int third = rowCount / 3;
        rows = new int[rowCount][8];
        int i = rowCount - 1;
        while (i >= 0) {
            // first third, second third and the rest get different types
            rows[i][0] = i < third ? 253 : (i < (third << 1) ? 259 : 264);
            rows[i][4] = tickA;
            rows[i][5] = tickB;
            rows[i][6] = width;
            rows[i][7] = height;
            setScroll(i);
            i--;
        }
    }

    /**
     * For each index from 0 to 19, computeSlotName gives a base name. The index is accepted if
     * that name plus resourceSuffixA loads, or failing that, the name plus resourceSuffixB.
     * Accepted indexes go into imageIndexes in ascending order, and animCount ends as their count.
     * historyStack is replaced with a zeroed array and selectedImageIndex reset to 0, so earlier
     * history is dropped.
     */
    private static void initDeck() {
        historyStack = new int[slotCount];
        animCount = 0;
        selectedImageIndex = 0;
        imageIndexes = new int[20];
        int suitBase;
        String sC2Str;
        byte sC2[];
        for (suitBase = 0; suitBase < 20; suitBase++) {
            sC2Str = computeSlotName(suitBase);
            if ((sC2 = GameScreen.resourceLoader.loadResource(sC2Str + GameScreen.bytesToString(resourceSuffixA),
                    -1)) != null) {
                imageIndexes[animCount] = suitBase;
                animCount++;
            } else if ((sC2 = GameScreen.resourceLoader.loadResource(sC2Str + GameScreen.bytesToString(resourceSuffixB), -1))
                    != null)
            {
                imageIndexes[animCount] = suitBase;
                animCount++;
            }
        }
    }

    /**
     * Queues a record on layout row 4 that moves from (startCol, startRow) toward the spot for
     * targetCardIdx. In mode 2 records may stack; every other mode adds nothing while another
     * record is active. Mode 0 aims at freeCellX plus (targetCardIdx - columnCount4) card offsets,
     * at height freeCellY. Modes 1 to 11 aim at animStep plus (targetCardIdx - columnCount4 -
     * columnCount) offsets, at rowY. Modes outside 0 to 11 return without incrementing
     * activeCount.
     */
    private static void addTimedEntry(int startType, int startCol, int startRow, int targetCardIdx, int targetColIdx) {
        switch (gameMode) {
        case 2:
            break;
        default:
            if (activeCount > 0) return;
            break;
        }
        int[] entry = effects[activeCount];
        switch (gameMode) {
        case 0:
            entry[0] = 4;
            entry[8] = startType;
            entry[6] = targetCardIdx;
            entry[7] = targetColIdx;
            entry[2] = GameScreen.toFixed(startCol);
            entry[3] = GameScreen.toFixed(startRow);
            // Example: freeCellX 100, columnCount4 8, targetCardIdx 10 and cardOffsetX 20 give x =
            // 100 + 2 * 20 = 140 before conversion to fixed point.
            int dstFixed = GameScreen.toFixed(freeCellX + (entry[6] - columnCount4) * cardOffsetX);
            int dstFixedY = GameScreen.toFixed(freeCellY);
            entry[4] = (dstFixed - entry[2]) / (pileLayouts[entry[0]].length + 1);
            entry[5] = (dstFixedY - entry[3]) / (pileLayouts[entry[0]].length + 1);
            entry[1] = 0;
            entry[9] = pileLayouts[entry[0]].length;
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
            entry[8] = startType;
            entry[6] = targetCardIdx;
            entry[7] = targetColIdx;
            entry[2] = GameScreen.toFixed(startCol);
            entry[3] = GameScreen.toFixed(startRow);
            dstFixed = GameScreen.toFixed(animStep + (entry[6] - columnCount4
                    - columnCount) * cardOffsetX);
            dstFixedY = GameScreen.toFixed(rowY);
            entry[4] = (dstFixed - entry[2]) / (pileLayouts[entry[0]].length + 1);
            entry[5] = (dstFixedY - entry[3]) / (pileLayouts[entry[0]].length + 1);
            entry[1] = 0;
            entry[9] = pileLayouts[entry[0]].length;
            if (gameMode == 2) {
                // Mode 2 alone zeroes the frame count that was just copied from the layout.
                entry[9] = 0;
            }
            break;
        default:
            return;
        }
        activeCount++;
    }

    // indexes of the existing "NLS3_con<i>" record stores, or null if there are none
    private static int[] collectNlsIds() {
        int[] nlsIds = null;
        // Each hit grows the array by one and copies the old entries, so indexes stay ascending.
        // For example, stores 0 and 3 existing yields {0, 3}; slotCount bounds the probe.
        for (int i = 0; i < slotCount; i++) {
            if (GameScreen.recordStoreExists("NLS3_con" + i)) {
                if (nlsIds == null) {
                    nlsIds = new int[1];
                } else {
                    int[] nIDs2 = new int[nlsIds.length + 1];
                    System.arraycopy(nlsIds, 0, nIDs2, 0, nlsIds.length);
                    nlsIds = nIDs2;
                }
                nlsIds[nlsIds.length - 1] = i;
            }
        }
        return nlsIds;
    }

    /**
     * Handles pendingAction once per call, and keyHeld is set every time, even when nothing is
     * consumed. An abort with hint ticks left discards any code. While animations run, only the
     * end codes reach finishGame, and with a saved board, codes 20, 21 and 53 either end the game
     * or reload the level. A dirty state swallows the next nonzero code. Only after all these
     * checks are codes routed to the cursor and move handlers.
     */
    private static void updateState() {
        keyHeld = true;
        if (abortFlag && hintTicks > 0) {
            pendingAction = 0;
            return;
        }
        // Codes other than the listed ones return without clearing pendingAction, so the code
        // waits until the animations finish and normal dispatch handles it.
        if (activeCount > 0) {
            switch (pendingAction) {
            case 20:
            case 21:
            case 22:
            case 35:
            case 53:                finishGame();
                pendingAction = 0;
                return;
            default:
                return;
            }
        } else if (hasSavedBoard) {
            switch (pendingAction) {
            case 20:
            case 21:
            // recordScore decides the outcome: true ends the run by setting finished and stopping
            // the loop, false reloads the level with loadLevel(false). Other codes stay pending.
            case 53:                if (recordScore()) {
                    finished = true;
                    loopActive = false;
                } else {
                    loadLevel(false);
                }
                pendingAction = 0;
                return;
            default:
                return;
            }
        } else if (dirty) {
            // Any nonzero code only clears dirty; the code itself is discarded, not replayed.
            if (pendingAction != 0) {
                dirty = false;
                pendingAction = 0;
            }
            return;
        } else {
            // Some codes share a handler in pairs: 50 and 1, 52 and 2, 54 and 5, 56 and 6. Codes
            // with no case, and 55 and 57, leave pendingAction set.
            switch (pendingAction) {
            case 50:
            case 1:
                moveCursor();
                pendingAction = 0;
                break;
            case 52:
            case 2:
                handleUp();
                pendingAction = 0;
                break;
            case 54:
            case 5:
                handleDown();
                pendingAction = 0;
                break;
            case 56:
            case 6:
                handleLeft();
                pendingAction = 0;
                break;
            case 21:
                advanceTurn();
                pendingAction = 0;
                break;
            case 22:
            case 35:
                // With boardReady, the cursor returns to hoverIndex and savedSub before
                // toggleDragState. flipCount is then decremented and replaced by computeSlot of
                // the lowered value. Without boardReady, the code ends the run and clears
                // clockStamp.
                if (boardReady) {
                    cursorPos = hoverIndex;
                    cursorFrame = savedSub;
                    toggleDragState();
                    flipCount = computeSlot(--flipCount);
                    pendingAction = 0;
                    return;
                }
                clockStamp = 0;
                finished = true;
                loopActive = false;
                pendingAction = 0;
                return;
            case 42:
                // Same restore as codes 22 and 35 when boardReady is set, but advanceFrame always
                // follows.
                if (boardReady) {
                    cursorPos = hoverIndex;
                    cursorFrame = savedSub;
                    toggleDragState();
                    flipCount = computeSlot(--flipCount);
                }
                advanceFrame();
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
                if (boardReady) {
                    cursorPos = hoverIndex;
                    cursorFrame = savedSub;
                    toggleDragState();
                    flipCount = computeSlot(--flipCount);
                    break;
                }
                break;
            case 49:
                animateMove();
                pendingAction = 0;
                break;
            case 57:
                break;
            case 48:
                // Switches layout mode, then rebuilds everything through initAll.
                compactLayout = !compactLayout;
                initAll();
                pendingAction = 0;
                break;
            }
        }
    }

    /**
     * Left key, per gameMode, after setBlink(2). When boardReady is false and the cursor is in the
     * first zone, canMoveTo(1, cursorPos, cursorFrame) is tried first. If it allows the step,
     * cursorFrame advances at the same cursorPos; otherwise the cursor jumps zone and cursorFrame
     * is reset. Backward moves end with setHintCount(cursorPos), and modes outside 0 to 11 leave
     * the cursor alone.
     */
    private static void handleLeft() {
        int lastCol;
        setBlink(2);
        switch (gameMode) {
        case 0:
            if (!boardReady) {
                if (isInFirstZone()) {
                    if (canMoveTo(1, cursorPos, cursorFrame)) {
                        cursorFrame++;
                        break;
                    } else {
                        // The jump forward by columnCount4 is clamped. With columnCount4 4 and
                        // columnCount 7 the cap is 10, so 8 + 4 = 12 becomes 10.
                        cursorPos += columnCount4;
                        if (cursorPos >= columnCount4 + columnCount) {
                            cursorPos = columnCount4 + columnCount - 1;
                        }
                        cursorFrame = 0;
                        break;
                    }
                } else {
                    cursorPos -= columnCount4;
                    setHintCount(cursorPos);
                    return;
                }
            } else if (isInFirstZone()) {
                if (stage == 1) {
                    cursorPos += columnCount4;
                    cursorFrame = 0;
                    if (cursorPos >= columnCount4 + columnCount) {
                        // Reached only when stage is 1. The high nibble of packedCounts[0] gives
                        // the offset past columnCount4 + columnCount: 0x35 gives 0x30 >> 4 = 3, so
                        // the cursor lands on columnCount4 + columnCount + 3.
                        cursorPos = columnCount4 + columnCount
                                + ((packedCounts[0] & 0xf0) >> 4);
                    }
                }
                break;
            } else {
                cursorPos -= columnCount4;
                setHintCount(cursorPos);
                return;
            }
        case 1:
        case 2:
        case 3:
        case 4:
        case 8:
        case 9:
            if (!boardReady) {
                if (isInFirstZone()) {
                    if (canMoveTo(1, cursorPos, cursorFrame)) {
                        cursorFrame++;
                        return;
                    }
                    // From position 0 the cursor wraps to columnCount4 + columnCount +
                    // cursorCount. From elsewhere it goes to the index lastNonZeroIndex reports
                    // plus columnCount4, or to the same wrap target when that returns -1.
                    if (cursorPos == 0) {
                        cursorPos = columnCount4 + columnCount + cursorCount;
                    } else {
                        lastCol = lastNonZeroIndex();
                        if (lastCol == -1) {
                            cursorPos = columnCount4 + columnCount + cursorCount;
                        } else {
                            cursorPos = lastCol + columnCount4;
                        }
                    }
                    cursorFrame = 0;
                    return;
                }
                // Outside the first zone: on the last page the cursor goes to 0. In the second
                // zone it moves back by columnCount4 - 1, and anywhere else by columnCount +
                // cursorCount.
                if (isAtLastPage()) {
                    cursorPos = 0;
                } else if (isInSecondZone()) {
                    cursorPos = cursorPos - (columnCount4 - 1);
                } else {
                    cursorPos = cursorPos - (columnCount + cursorCount);
                }
                setHintCount(cursorPos);
                return;
            } else if (isInFirstZone()) {
                if (stage == 1) {
                    cursorPos = columnCount4 + columnCount
                            + ((packedCounts[0] & 0xf0) >> 4);
                    return;
                }
                return;
            } else if (isInSecondZone()) {
                cursorPos = cursorPos - (columnCount4 - 1);
            } else {
                cursorPos = cursorPos - (columnCount + cursorCount);
            }
            setHintCount(cursorPos);
            return;
        case 5:
            if (!boardReady) {
                if (isInFirstZone()) {
                    if (canMoveTo(1, cursorPos, cursorFrame)) {
                        cursorFrame++;
                        return;
                    } else {
                        cursorPos = columnCount4 + columnCount + cursorCount;
                        cursorFrame = 0;
                        return;
                    }
                } else {
                    if (isAtLastPage()) {
                        cursorPos = 0;
                    } else if (isInPieceRange()) {
                        cursorPos -= columnCount4;
                    }
                    setHintCount(cursorPos);
                    return;
                }
            } else if (isInFirstZone()) {
                cursorPos += columnCount4;
                return;
            } else {
                cursorPos -= columnCount4;
                setHintCount(cursorPos);
                return;
            }
        case 6:
            if (!boardReady) {
                if (isInFirstZone()) {
                    // Mode 6 walks the first zone in strides of columnCount3. Passing its end
                    // sends the cursor to columnCount4 when not ready, or to the packed-count
                    // target when ready.
                    cursorPos += columnCount3;
                    if (!isInFirstZone()) {
                        cursorPos = columnCount4;
                        return;
                    }
                    return;
                } else {
                    // From outside the first zone the cursor lands on the fixed index columnCount4
                    // - columnCount3, not one derived from where it was.
                    cursorPos = columnCount4 - columnCount3;
                    setHintCount(cursorPos);
                    return;
                }
            } else if (isInFirstZone()) {
                cursorPos += columnCount3;
                if (!isInFirstZone()) {
                    cursorPos = columnCount4 + columnCount
                            + ((packedCounts[0] & 0xf0) >> 4);
                    return;
                }
                return;
            } else if (isInSecondZone()) {
                cursorPos = cursorPos - (columnCount4 - 1);
            } else {
                cursorPos = cursorPos - (columnCount + cursorCount);
            }
            setHintCount(cursorPos);
            return;
        case 7:
        case 11:
            if (!boardReady) {
                if (isInFirstZone()) {
                    if (canMoveTo(1, cursorPos, cursorFrame)) {
                        cursorFrame++;
                        return;
                    }
                    // In modes 7 and 11, a failed canMoveTo leaves the cursor where it is.
                    return;
                } else {
                    cursorPos -= columnCount + cursorCount;
                    setHintCount(cursorPos);
                    return;
                }
            } else if (isInFirstZone()) {
                if (stage == 1) {
                    cursorPos = columnCount4 + columnCount
                            + ((packedCounts[0] & 0xf0) >> 4);
                    return;
                }
                return;
            } else if (isInSecondZone()) {
                cursorPos = cursorPos - (columnCount4 - 1);
            } else {
                cursorPos = cursorPos - (columnCount + cursorCount);
            }
            setHintCount(cursorPos);
            return;
        case 10:
            if (!boardReady) {
                if (isInFirstZone()) {
                    if (canMoveTo(1, cursorPos, cursorFrame)) {
                        cursorFrame++;
                        return;
                    } else {
                        cursorPos += columnCount4;
                        if (cursorPos >= columnCount4 + columnCount) {
                            cursorPos = columnCount4 + columnCount - 1;
                        }
                        cursorFrame = 0;
                        return;
                    }
                } else {
                    if (isInSecondZone()) {
                        cursorPos -= columnCount4;
                    } else {
                        cursorPos -= columnCount + cursorCount;
                    }
                    setHintCount(cursorPos);
                    return;
                }
            } else if (isInFirstZone()) {
                // When ready, mode 10 steps forward by columnCount4, capped one below columnCount4
                // + columnCount + cursorCount. It steps back by columnCount4, floored at 0.
                cursorPos += columnCount4;
                if (cursorPos >= columnCount4 + columnCount + cursorCount) {
                    cursorPos = columnCount4 + columnCount + cursorCount - 1;
                    return;
                }
                return;
            } else {
                cursorPos -= columnCount4;
                if (cursorPos < 0) {
                    cursorPos = 0;
                }
                setHintCount(cursorPos);
                return;
            }
        default:
            return;
        }
    }

    /**
     * Select key: modes 0, 7 and 11 always toggle the drag state. The other modes from 1 to 10 run
     * animateMove when isAtLastPage and toggle otherwise; any other mode does nothing.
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
            if (isAtLastPage()) {
                animateMove();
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
     * Up key, after setBlink(2). In the first zone the cursor steps back by one and wraps to
     * columnCount4 - 1 when it leaves the zone, then setHintCount follows it. Other zones jump to
     * fixed targets built from columnCount4, columnCount, cursorCount and, when boardReady, the
     * high nibble of packedCounts[0]. Some positions return with no move.
     */
    private static void handleUp() {
        setBlink(2);
        switch (gameMode) {
        case 0:
            if (isInFirstZone()) {
                cursorPos--;
                if (!isInFirstZone()) {
                    cursorPos = columnCount4 - 1;
                }
                setHintCount(cursorPos);
                return;
            } else if (isInSecondZone()) {
                // Mode 0 also steps inside the second zone. Only on leaving it does the cursor
                // pick the end-of-columns index or, when ready, the packed-count target.
                cursorPos--;
                if (!isInSecondZone()) {
                    if (!boardReady) {
                        cursorPos = columnCount4 + columnCount - 1;
                        return;
                    } else {
                        cursorPos = columnCount4 + columnCount
                                + ((packedCounts[0] & 0xf0) >> 4);
                        return;
                    }
                } else {
                    return;
                }
            } else {
                // In mode 0, any position outside both zones goes to columnCount4 + columnCount -
                // 1.
                cursorPos = columnCount4 + columnCount - 1;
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
            // The second-zone, last-page and piece-range targets match handleDown.
            if (isInFirstZone()) {
                cursorPos--;
                if (!isInFirstZone()) {
                    cursorPos = columnCount4 - 1;
                }
                setHintCount(cursorPos);
                return;
            } else if (isInSecondZone()) {
                if (!boardReady) {
                    cursorPos = columnCount4 + columnCount + cursorCount;
                    return;
                } else {
                    cursorPos = columnCount4 + columnCount
                            + ((packedCounts[0] & 0xf0) >> 4);
                    return;
                }
            } else if (isAtLastPage()) {
                int lastCol = lastNonZeroIndex();
                if (lastCol == -1) {
                    cursorPos = columnCount4 + columnCount + cursorCount;
                    return;
                } else {
                    cursorPos = lastCol + columnCount4;
                    return;
                }
            } else {
                if (isInPieceRange()) {
                    cursorPos = columnCount4;
                    return;
                }
                return;
            }
        case 5:
            if (isInFirstZone()) {
                cursorPos--;
                if (!isInFirstZone()) {
                    cursorPos = columnCount4 - 1;
                }
                setHintCount(cursorPos);
                return;
            } else if (isInPieceRange()) {
                // Mode 5 piece range: when not ready the cursor jumps to columnCount4 +
                // columnCount + cursorCount. When ready it steps back and, on leaving the range,
                // wraps to one below that value.
                if (!boardReady) {
                    cursorPos = columnCount4 + columnCount + cursorCount;
                    return;
                } else {
                    cursorPos--;
                    if (!isInPieceRange()) {
                        cursorPos = columnCount4 + columnCount + cursorCount - 1;
                        return;
                    }
                    return;
                }
            } else {
                return;
            }
        case 6:
            if (isInFirstZone()) {
                cursorPos--;
                // The modulo keeps the step inside one row of columnCount3. With columnCount3 4,
                // stepping back from 4 gives 3, and 3 % 4 == 3 adds 4 to land on 7, the row's
                // other end. From 0 the step gives -1, which is below zero and becomes 3.
                if (cursorPos < 0
                        || cursorPos % columnCount3 == columnCount3 - 1) {
                    cursorPos += columnCount3;
                }
                setHintCount(cursorPos);
                return;
            } else if (isInSecondZone()) {
                if (!boardReady) {
                    cursorPos = columnCount4 + columnCount + cursorCount;
                    return;
                } else {
                    cursorPos = columnCount4 + columnCount
                            + ((packedCounts[0] & 0xf0) >> 4);
                    return;
                }
            } else if (isAtLastPage()) {
                int lastCol2 = lastNonZeroIndex();
                if (lastCol2 == -1) {
                    cursorPos = columnCount4 + columnCount + cursorCount;
                    return;
                } else {
                    cursorPos = lastCol2 + columnCount4;
                    return;
                }
            } else {
                if (isInPieceRange()) {
                    cursorPos = columnCount4;
                    return;
                }
                return;
            }
        case 10:
            if (isInFirstZone()) {
                cursorPos--;
                if (!isInFirstZone()) {
                    cursorPos = columnCount4 - 1;
                }
                setHintCount(cursorPos);
                return;
            } else if (isInSecondZone()) {
                cursorPos--;
                if (!isInSecondZone()) {
                    if (!boardReady) {
                        cursorPos = columnCount4 + columnCount - 1;
                        return;
                    } else {
                        cursorPos = columnCount4 + columnCount + cursorCount - 1;
                        return;
                    }
                } else {
                    return;
                }
            } else if (isInPieceRange()) {
                if (!boardReady) {
                    cursorPos = columnCount4 + columnCount - 1;
                    return;
                } else {
                    cursorPos--;
                    if (!isInPieceRange()) {
                        cursorPos = columnCount4 + columnCount - 1;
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
     * Down key, with setBlink(2) first on every call. It mirrors handleUp with the step reversed:
     * first-zone steps wrap forward to 0. The mode-specific wraps in other zones land at the start
     * of a range, such as columnCount4 or columnCount4 + columnCount, rather than at its end.
     */
    private static void handleDown() {
        setBlink(2);
        switch (gameMode) {
        case 0:
            if (isInFirstZone()) {
                cursorPos++;
                if (!isInFirstZone()) {
                    cursorPos = 0;
                }
                setHintCount(cursorPos);
                return;
            } else if (isInSecondZone()) {
                cursorPos++;
                if (!isInSecondZone()) {
                    if (!boardReady) {
                        cursorPos = columnCount4;
                        return;
                    } else {
                        cursorPos = columnCount4 + columnCount
                                + ((packedCounts[0] & 0xf0) >> 4);
                        return;
                    }
                } else {
                    return;
                }
            } else {
                cursorPos = columnCount4;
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
            if (isInFirstZone()) {
                cursorPos++;
                if (!isInFirstZone()) {
                    cursorPos = 0;
                }
                setHintCount(cursorPos);
                return;
            } else if (isInSecondZone()) {
                if (!boardReady) {
                    cursorPos = columnCount4 + columnCount + cursorCount;
                    return;
                } else {
                    cursorPos = columnCount4 + columnCount
                            + ((packedCounts[0] & 0xf0) >> 4);
                    return;
                }
            } else if (isAtLastPage()) {
                int lastCol = lastNonZeroIndex();
                if (lastCol == -1) {
                    cursorPos = columnCount4 + columnCount + cursorCount;
                    return;
                } else {
                    cursorPos = lastCol + columnCount4;
                    return;
                }
            } else {
                if (isInPieceRange()) {
                    cursorPos = columnCount4;
                    return;
                }
                return;
            }
        case 5:
            if (isInFirstZone()) {
                cursorPos++;
                if (!isInFirstZone()) {
                    cursorPos = 0;
                }
                setHintCount(cursorPos);
                return;
            } else if (isInPieceRange()) {
                if (!boardReady) {
                    cursorPos = columnCount4 + columnCount + cursorCount;
                    return;
                } else {
                    cursorPos++;
                    if (!isInPieceRange()) {
                        cursorPos = columnCount4 + columnCount;
                        return;
                    }
                    return;
                }
            } else {
                return;
            }
        case 6:
            if (isInFirstZone()) {
                cursorPos++;
                // With columnCount3 4, 7 + 1 is 8, and 8 % 4 == 0 pulls it back by 4 to 4, the
                // start of the same row. A step to columnCount4 or beyond wraps the same way.
                if (cursorPos >= columnCount4 || cursorPos % columnCount3 == 0) {
                    cursorPos -= columnCount3;
                }
                setHintCount(cursorPos);
                return;
            } else if (isInSecondZone()) {
                if (!boardReady) {
                    cursorPos = columnCount4 + columnCount + cursorCount;
                    return;
                } else {
                    cursorPos = columnCount4 + columnCount
                            + ((packedCounts[0] & 0xf0) >> 4);
                    return;
                }
            } else if (isAtLastPage()) {
                int lastCol2 = lastNonZeroIndex();
                if (lastCol2 == -1) {
                    cursorPos = columnCount4 + columnCount + cursorCount;
                    return;
                } else {
                    cursorPos = lastCol2 + columnCount4;
                    return;
                }
            } else {
                if (isInPieceRange()) {
                    cursorPos = columnCount4;
                    return;
                }
                return;
            }
        case 10:
            if (isInFirstZone()) {
                cursorPos++;
                if (!isInFirstZone()) {
                    cursorPos = 0;
                }
                setHintCount(cursorPos);
                return;
            } else if (isInSecondZone()) {
                cursorPos++;
                if (!isInSecondZone()) {
                    if (!boardReady) {
                        cursorPos = columnCount4;
                        return;
                    } else {
                        // When ready, mode 10 leaving the second zone forward goes to columnCount4
                        // + columnCount. Up, in the same case, goes to one below columnCount4 +
                        // columnCount + cursorCount.
                        cursorPos = columnCount4 + columnCount;
                        return;
                    }
                } else {
                    return;
                }
            } else if (isInPieceRange()) {
                if (!boardReady) {
                    cursorPos = columnCount4;
                    return;
                } else {
                    // Only the ready case steps within the piece range. On leaving the range, the
                    // cursor returns to columnCount4 just as the not-ready case does at once.
                    cursorPos++;
                    if (!isInPieceRange()) {
                        cursorPos = columnCount4;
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

}
