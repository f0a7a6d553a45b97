/*
 * Holds the shared static state of a card-solitaire style board, plus the move rules, scoring and
 * drawing helpers that act on it. A card is a packed int: the low four bits are a rank from 1 to
 * 13, bits 4–7 are a group value, and bit 0x200 sends paintCard to the icon path instead of the
 * tile path. toggleDragState picks a card up or drops it, calling canMoveCard to check the drop at
 * cursorPos against tableau columns, cells and pieceStates for the current gameMode. Images load
 * lazily into cached arrays and are released by nulling references. Paint helpers clip to a
 * region, tile sprites, then restore the full-screen clip.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so this state is global: any code that changes gameMode, difficulty or
 * the cursor fields changes how the rules below judge the next move.
 */
public final class GameState extends ShapeDraw implements Runnable {
    static final int slotCount;
    static int gameMode;
    static int difficulty;
    static final int[] highlightTable;
    static int[][] pileLayouts;
    public static boolean showHud = true;
    public static boolean musicOn = true;
    static final int[] diamondsIcon;

    static final int[] backIcon;

    static final int[] logoPartA;

    static final int[] costTable;

    static final int[] gridIcon;

    static final int[] foundations;

    static final int[] buttonIconA;

    static final int[] buttonIconB;

    static final int[] frameIds;

    static final int[] hintIcon;

    static final int[] bonusIds;

    static final int[] scoreIcon;
    static int activeCount;
    static int columnCount;
    /**
     * Compared with 1 in canMoveCard; in most modes, drops outside the tableau are only judged
     * when it is 1.
     */
    static int mode;
    /**
     * Caps how many tableau cards collectCards turns into sprites in one call.
     */
    static int dragCol;
    /**
     * Per-sprite metric arrays share one offset, taken from pileLayouts and checked against
     * byteBuffer: in paintSprite, cardRanks and cardFlags2 shift the draw point, cardYOffsets and
     * cardXOffsets give clip width and height, and cardWidths and cardHeights give the source
     * offset into the sheet.
     */
    static short[] cardXOffsets;
    static short[] cardYOffsets;
    static short[] cardWidths;
    static short[] cardHeights;
    static Image[] cardImages;
    static byte[] byteBuffer;
    static short[] cardRanks;
    static short[] cardFlags2;
    /**
     * Each entry holds a pileLayouts row, a frame number plus one (0 draws nothing), and x and y
     * in the units GameUtil.toPixels converts; only the first activeCount entries are live.
     */
    static int[][] animFrames;
    static int[] foundationTops;
    static int[] frameIndexTable;
    static int[] imageIndexes;
    static boolean dealtFlag;
    static boolean compactLayout;
    static boolean boardReady;
    static boolean alarmActive;
    static boolean bounceOn;
    static boolean hasSavedBoard;
    static int cursorX;
    static int moveLimitA;
    static int hintTicks;
    static int cardGap;
    static int cardW;
    static int pulse;
    private static byte[][] backupBoard;
    public static boolean finished;
    static byte[] byteTable;
    static byte[] pileLayoutCodes;
    static int lastMoveTo;
    static int dragStartX;
    static int flipCount;
    static Font displayFont;
    private static boolean loopActive;
    private static int screenHeight;
    static int anchorX;
    static int anchorY;
    static int elapsedBase;
    static int moveCount;
    static long elapsedMillis;
    static int cursorPos;
    static int cursorFrame;
    /**
     * Low nibble is a top rank. Most modes index it by the moving card's group; modes 5 and 10
     * index it by cursorPos - columnCount4 - columnCount.
     */
    static int[] pieceStates;
    static Image[][] imageGrid;
    /**
     * tableau[column][row] holds packed cards, 0 meaning empty; tableauCounts gives each column's
     * length, so the top card is at index count - 1.
     */
    static int[][] tableau;
    static int[] tableauCounts;
    static int columnCount3;
    static int cardOffsetX;
    static int[] cardOffsetY;
    static int gridColumns;
    static int gridRows;
    /**
     * Cursor positions below columnCount4 index tableau columns. The next columnCount positions
     * index cellStates, and higher ones index pieceStates, as the index arithmetic in canMoveCard
     * shows.
     */
    static int columnCount4;
    static int originX;
    static int originY;
    /**
     * menuXs, menuYs and slotTimes hold, per GameUtil.selectedIndex, the stored score, move count
     * and elapsed time written by recordScore.
     */
    static int[] menuXs;
    static int[] menuYs;
    static long[] slotTimes;
    /**
     * A zero entry marks a free cell, which canMoveCard accepts as a drop target.
     */
    static int[] cellStates;
    /**
     * pieceIds[0] is the card being moved; its rank and group drive every check in canMoveCard.
     */
    static int[] pieceIds;
    static int bestTime;
    static int boardOffsetY;
    /**
     * hoverIndex and savedSub record where the held card came from; a drop back there always
     * passes canMoveCard.
     */
    static int hoverIndex;
    static int savedSub;
    /**
     * Indexed by edge id: [10] is the band height in drawFront, [16] and [17] are the top and
     * bottom edge heights in paintFrame, and [18] is its fill tile step.
     */
    static short[] cardLeftX;
    static short[] cardTopY;
    static Image[] cardFaceImages;
    static byte[] cardFaceCodes;
    static short[] dropTargetX;
    static short[] dropTargetY;
    static Image[] cardImages2;
    /**
     * Maps an item index to a cardImages2 slot; a negative value means the item has no image of
     * its own.
     */
    static byte[] dropFlags;
    static int[][] moveHistory;
    static int[][] scoreHistory;
    static int[][][] layoutFrames;
    static int[][][] animationFrames;
    static int[][] cursorPaths;
    static Image backBuffer2;
    static boolean pendingMove;
    static int[] cardFrameX;
    static Image cardSheet;
    private static int screenWidth;

    /**
     * Returns whether pieceIds[0] may drop at cursorPos under gameMode. In the shared pattern, an
     * alternating-colour column needs the top card's group on the other side of 1 (0–1 versus 2–3)
     * and a rank one higher. Example: top is 7 of group 0 and the moving card is 6 of group 2, so
     * l=0, i1=2 and j=7==6+1, giving true. Any mode value not listed falls through to false.
     */
    private static boolean canMoveCard() {
        int i2;
        boolean flag = false;
        // Dropping back on the origin is always legal, which lets toggleDragState return a
        // rejected card to where it came from.
        if (hoverIndex != -1 && cursorPos == hoverIndex && cursorFrame == savedSub) return true;
        int i = pieceIds[0] & 0xF;
        switch (gameMode) {
            case 1:
            case 3:
                // Modes 1 and 3: an empty column takes only a 13. Otherwise the tableau uses
                // alternating colours, and the piece zone needs one rank above pieceStates[group],
                // so a stored 4 accepts only a 5 of that group.
                if (isInFirstZone()) {
                    if (tableauCounts[cursorPos] == 0) {
                        if (i == 13) {
                            flag = true;
                        }
                    } else {
                        int j = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        int l = (tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF0) >> 4;
                        int i1;
                        if ((l <= 1 && (i1 = (pieceIds[0] & 0xF0) >> 4) >= 2 || (l >= 2) && (i1 = (pieceIds[0] & 0xF0) >> 4) <= 1) && j == i + 1) {
                            flag = true;
                        }
                    }
                } else if (mode == 1 && isInPieceRange() &&
                        i == (pieceStates[i2 = (pieceIds[0] & 0xF0) >> 4] & 0xF) + 1) {
                    flag = true;
                }
                break;

            case 9:
                // Mode 9 never fills an empty column and ignores group: any card one rank below
                // the top fits.
                if (isInFirstZone()) {
                    if (tableauCounts[cursorPos] == 0) {
                        flag = false;
                    } else {
                        int j = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        int l = 0;
                        if (j == i + 1) {
                            flag = true;
                        }
                    }
                } else if (mode == 1 && isInPieceRange() &&
                        i == (pieceStates[i2 = (pieceIds[0] & 0xF0) >> 4] & 0xF) + 1) {
                    flag = true;
                }
                break;

            case 6:
                // Mode 6 takes only empty columns in the tableau; the piece zone follows the usual
                // one-higher rule.
                if (isInFirstZone()) {
                    if (tableauCounts[cursorPos] == 0) flag = true;
                } else if (mode == 1 && isInPieceRange() &&
                        i == (pieceStates[i2 = (pieceIds[0] & 0xF0) >> 4] & 0xF) + 1) {
                    flag = true;
                }
                break;

            case 11:
            case 0:
                // Modes 0, 11 and 4 let any card fill an empty column at difficulty 0 and only a
                // 13 otherwise. When mode is 1, a free cell accepts anything; past the cells, the
                // group's foundation needs the next rank, with no isInPieceRange check.
                if (isInFirstZone()) {
                    if (tableauCounts[cursorPos] == 0) {
                        if (difficulty == 0) {
                            flag = true;
                        } else if (i == 13) flag = true;
                    } else {
                        int j = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        int l = (tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF0) >> 4;
                        int i1;
                        if ((l <= 1 && (i1 = (pieceIds[0] & 0xF0) >> 4) >= 2 || (l >= 2) && (i1 = (pieceIds[0] & 0xF0) >> 4) <= 1) && j == i + 1) {
                            flag = true;
                        }
                    }
                } else if (mode == 1) {
                    if (isInSecondZone()) {
                        if (cellStates[cursorPos - columnCount4] == 0) flag = true;
                    } else if (i == (pieceStates[i2 = (pieceIds[0] & 0xF0) >> 4] & 0xF) + 1) {
                        flag = true;
                    }
                }
                break;

            case 2:
                // Mode 2 has no piece-zone rule: only tableau drops can pass, onto an empty column
                // or onto a card one rank higher of any group.
                if (isInFirstZone()) {
                    if (tableauCounts[cursorPos] == 0) {
                        flag = true;
                    } else {
                        int j = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        int l = 0;
                        if (j == i + 1) flag = true;
                    }
                }
                break;

            case 7:
                // Mode 7 builds within one group, either up or down by one: on a top 7 of group 1,
                // a 6 or an 8 of group 1 fits.
                if (isInFirstZone()) {
                    if (tableauCounts[cursorPos] == 0) {
                        if (difficulty == 0) {
                            flag = true;
                        } else if (i == 13) flag = true;
                    } else {
                        int j = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        int l = (tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF0) >> 4;
                        int i1;
                        if ((i1 = (pieceIds[0] & 0xF0) >> 4) == l && (j == i + 1 || j + 1 == i)) {
                            flag = true;
                        }
                    }
                } else if (mode == 1) {
                    if (i == (pieceStates[i2 = (pieceIds[0] & 0xF0) >> 4] & 0xF) + 1) {
                        flag = true;
                    }
                }
                break;

            case 5:
                // Mode 5 fills empty columns only at difficulty 0. Piece slots are chosen by
                // position and accept one rank above or below, wrapping 13 to 1, so a slot showing
                // 13 takes a 1 or a 12.
                if (isInFirstZone()) {
                    if (tableauCounts[cursorPos] == 0) {
                        if (difficulty == 0) flag = true;
                    }
                } else if (mode == 1 && isInPieceRange()) {
                    if (i == (pieceStates[cursorPos - columnCount4 - columnCount] & 0xF) + 1) flag = true;
                    else if (i == 1 && (pieceStates[cursorPos - columnCount4 - columnCount] & 0xF) == 13) flag = true;
                    else if (i + 1 == (pieceStates[cursorPos - columnCount4 - columnCount] & 0xF)) flag = true;
                    else if (i == 13 && (pieceStates[cursorPos - columnCount4 - columnCount] & 0xF) == 1)
                        flag = true;
                }
                break;
            case 8:
                if (isInFirstZone()) {
                    if (tableauCounts[cursorPos] == 0) {
                        // Mode 8 fills an empty column only with a card that was picked up from
                        // the cell zone, meaning hoverIndex lies in [columnCount4, columnCount4 +
                        // columnCount).
                        if (!((hoverIndex < columnCount4) || (hoverIndex >= (columnCount4 + columnCount)))) {
                            flag = true;
                        }
                    } else {
                        int j = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        int l = (tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF0) >> 4;
                        int i1;
                        if ((l <= 1 && (i1 = (pieceIds[0] & 0xF0) >> 4) >= 2 || (l >= 2) && (i1 = (pieceIds[0] & 0xF0) >> 4) <= 1) && j == i + 1) {
                            flag = true;
                        }
                    }
                } else if (mode == 1 && isInPieceRange() &&
                        i == (pieceStates[i2 = (pieceIds[0] & 0xF0) >> 4] & 0xF) + 1) {
                    flag = true;
                }
                break;

            case 4:
                if (isInFirstZone()) {
                    if (tableauCounts[cursorPos] == 0) {
                        if (difficulty == 0) {
                            flag = true;
                        } else if (i == 13) flag = true;
                    } else {
                        int j = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        int l = (tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF0) >> 4;
                        int i1;
                        if ((l <= 1 && (i1 = (pieceIds[0] & 0xF0) >> 4) >= 2 || (l >= 2) && (i1 = (pieceIds[0] & 0xF0) >> 4) <= 1) && j == i + 1) {
                            flag = true;
                        }
                    }
                } else if (mode == 1) {
                    if (isInSecondZone()) {
                        if (cellStates[cursorPos - columnCount4] == 0) flag = true;
                    } else if (i == (pieceStates[i2 = (pieceIds[0] & 0xF0) >> 4] & 0xF) + 1) {
                        flag = true;
                    }
                }

                break;
            case 10:
                // Mode 10 checks cells and slots without looking at mode. Slots are chosen by
                // position, need the next rank, and wrap so that a 1 goes on a 13.
                if (isInFirstZone()) {
                    if (tableauCounts[cursorPos] == 0) flag = true;
                    else {
                        int j = tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF;
                        int l = (tableau[cursorPos][tableauCounts[cursorPos] - 1] & 0xF0) >> 4;
                        int i1;
                        if ((l <= 1 && (i1 = (pieceIds[0] & 0xF0) >> 4) >= 2 || (l >= 2) && (i1 = (pieceIds[0] & 0xF0) >> 4) <= 1) && j == i + 1) {
                            flag = true;
                        }
                    }
                } else if (isInSecondZone()) {
                    if (cellStates[cursorPos - columnCount4] == 0) flag = true;
                } else {
                    if (i == (pieceStates[cursorPos - columnCount4 - columnCount] & 0xF) + 1) flag = true;
                    else if (i == 1 && (pieceStates[cursorPos - columnCount4 - columnCount] & 0xF) == 13)
                        flag = true;
                }
                break;
        }
        return flag;
    }

    /**
     * Overwrites the stored record for the selected slot when the new score ties or beats it (>=),
     * then calls showMenu and saveState(1); returns whether it stored anything.
     */
    private static boolean recordScore() {
        if (elapsedBase >= menuXs[GameUtil.selectedIndex]) {
            menuXs[GameUtil.selectedIndex] = elapsedBase;
            slotTimes[GameUtil.selectedIndex] = elapsedMillis;
            menuYs[GameUtil.selectedIndex] = moveCount;
            showMenu();
            saveState((byte) 1);
            return true;
        }
        return false;
    }

    /**
     * Seeds backupBoard[0]. Right after a saved board was restored, it copies pileLayoutCodes once
     * and clears the flag, so later calls copy byteTable instead. pileLayoutCodes must not be
     * longer than backupBoard[0], and byteTable must be at least as long.
     */
    private static void initTimers() {
        if (hasSavedBoard) {
            hasSavedBoard = false;
            System.arraycopy(pileLayoutCodes, 0, backupBoard[0], 0, pileLayoutCodes.length);
        } else {
            System.arraycopy(byteTable, 0, backupBoard[0], 0, backupBoard[0].length);
        }
    }

    /**
     * With flag set, compares case-insensitively for ASCII letters and the Cyrillic А–Я/а–я block,
     * both of which sit 32 code points apart. Example: 'B' (66) and 'b' (98) give 66-65 == 98-97
     * == 1. Characters outside these ranges must match exactly.
     */
    private static boolean charsEqual(char c1, char c2, boolean flag) {
        if (c1 == c2) return true;
        if (flag) {
            if (c1 >= 'A' && c1 <= 'Z' && c2 >= 'a' && c2 <= 'z' && c1 - 65 == c2 - 97) return true;
            if (c1 >= 'a' && c1 <= 'z' && c2 >= 'A' && c2 <= 'Z' && c1 - 97 == c2 - 65) return true;
            if (c1 >= 'А' && c1 <= 'Я' && c2 >= 'а' && c2 <= 'я' && c1 - 1040 == c2 - 1072) return true;
            if (c1 >= 'а' && c1 <= 'я' && c2 >= 'А' && c2 <= 'Я' && c1 - 1072 == c2 - 1040) return true;
        }
        return false;
    }

    /**
     * Takes up to dragCol non-empty tableau cards and hands each to addSprite. Each call passes a
     * start point centred horizontally at y -cardGap, the card's grid position, and its column and
     * row. It then clears the tableau slot so each card is handed over only once.
     */
    private static void collectCards() {
        dealtFlag = true;
        int i = 0;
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
                int j = originY;
                // Walks row by row across the columns, so cards are taken in row order; vertical
                // spacing uses each column's own cardOffsetY.
                for (int i1 = 0; i1 < gridRows; i1++) {
                    int l = originX;
                    for (int j2 = 0; j2 < columnCount4; j2++) {
                        if (i < dragCol && tableau[j2][i1] != 0) {
                            addSprite(tableau[j2][i1], (screenWidth - cardW) >> 1, -cardGap, l, j + (i1 * cardOffsetY[j2]), j2, i1);

                            tableau[j2][i1] = 0;
                            i++;

                        }
                        l += cardOffsetX;
                    }
                }
                break;
            case 6:
                // Mode 6 lays out gridColumns rows of columnCount3 positions and reads only row 0
                // of tableau, with the column index being the number of cards taken so far.
                int i1l = originY;
                for (int j2l = 0; j2l < gridColumns; j2l++) {
                    int k2 = originX;
                    for (int l2 = 0; l2 < columnCount3; l2++) {
                        if (i < dragCol && tableau[i][0] != 0) {
                            addSprite(tableau[i][0], (screenWidth - cardW) >> 1, -cardGap, k2, i1l, i, 0);

                            tableau[i][0] = 0;
                            i++;
                        }
                        k2 += cardOffsetX;
                    }
                    i1l += cardOffsetY[0];
                }
                break;
        }
    }

    /**
     * Does nothing when showHud is false. Creates the 10-slot cache on first use and builds the
     * resource name from two decoded tables around the index. Any exception, including an index of
     * 10 or more, is swallowed, leaving the slot null.
     */
    private static void loadRow(int i) {
        if (!showHud) {
            return;
        }
        if (cardFaceImages == null) {
            cardFaceImages = new Image[10];
        }
        try {
            cardFaceImages[i] = GameUtil.loadImage(new StringBuffer().append(GameUtil.bytesToString(buttonIconB)).append(i).append(GameUtil.bytesToString(costTable)).toString());
        } catch (Exception _ex) {
        }
    }

    /**
     * Same pattern as loadRow with a 25-slot cache, but it ignores showHud.
     */
    private static void drawStock(int i) {
        if (cardImages2 == null) cardImages2 = new Image[25];
        try {
            cardImages2[i] = GameUtil.loadImage(new StringBuffer().append(GameUtil.bytesToString(buttonIconA)).append(i).append(GameUtil.bytesToString(costTable)).toString());
        } catch (Exception _ex) {
        }
    }

    /**
     * Loads the image named by buildLabel(imageIndexes[i]) with one suffix, retrying with the
     * costTable suffix when that returns null. It then replaces it with a copy; if the copy runs
     * out of memory the loaded image is kept, while running out during the load leaves backBuffer2
     * null.
     */
    private static void drawCard(int i) {
        String s = buildLabel(imageIndexes[i]);
        try {
            backBuffer2 = GameUtil.loadImage(new StringBuffer().append(s).append(GameUtil.bytesToString(diamondsIcon)).toString());
            if (backBuffer2 == null) backBuffer2 = GameUtil.loadImage(new StringBuffer().append(s).append(GameUtil.bytesToString(costTable)).toString());
            try {
                backBuffer2 = copyImage(backBuffer2);
            } catch (OutOfMemoryError _ex) {
            }
        } catch (OutOfMemoryError _ex) {
            backBuffer2 = null;
        }
    }

    private static void computeScore() {
        // Starts at 10000 and subtracts elapsed milliseconds divided by 1024 (shift by 10).
        // Example: 120000 ms gives 117, and 40 moves at difficulty 0 costs 20 more, for 9863.
        // Other difficulty values get no move penalty, and the result never drops below 0.
        elapsedBase = 0x2710 - (int) (elapsedMillis >> 10);
        switch (difficulty) {
            case 0:
                elapsedBase -= moveCount >> 1;
                break;
            case 1:
                elapsedBase -= moveCount;
                break;
        }
        if (elapsedBase < 0) elapsedBase = 0;
    }

    /**
     * Removes animation entry i by copying each later entry's contents one slot down, so the array
     * objects stay in place, then zeroes the freed last slot. Example: with three entries,
     * removing 0 moves 1 to 0 and 2 to 1, then clears 2.
     */
    private static void drawPile(int i) {
        for (int j = i; j < activeCount - 1; j++)
            System.arraycopy(animFrames[j + 1], 0, animFrames[j], 0, animFrames[j].length);
        activeCount--;
        for (int k = 0; k < animFrames[activeCount].length; k++) animFrames[activeCount][k] = 0;
    }

    /**
     * Bytes 0–3 are a header and byte 2 is a count. It finds the last byte equal to i from index 4
     * onward and returns a new array one shorter, without it and with the count reduced. It
     * returns the same array when nothing matches.
     */
    private static byte[] removeByteAt(byte[] abyte0, int i) {
        int j = -1;
        for (int k = 4; k < abyte0.length; k++) {
            if (abyte0[k] == i) j = k;
        }
        if (j == -1) return abyte0;
        byte[] abyte1 = new byte[abyte0.length - 1];
        System.arraycopy(abyte0, 0, abyte1, 0, j);
        abyte1[2]--;
        System.arraycopy(abyte0, j + 1, abyte1, j, abyte1.length - j);
        return abyte1;
    }

    /**
     * Sleeps for the rest of a time budget l once l1 has been used; an interrupted sleep just ends
     * early.
     */
    private static void sleepRemaining(long l, long l1) {
        if (l1 < l)
            try {
                Thread.sleep(l - l1);
            } catch (Exception _ex) {
            }
    }

    /**
     * Drops every cached image and frame table so memory can be reclaimed; anything drawn
     * afterwards needs its data loaded again first.
     */
    private static void releaseImages() {
        cardImages = null;
        imageGrid = null;
        clearBoard();
        animationFrames = null;
        cursorPaths = null;
        scoreHistory = null;
        layoutFrames = null;
        moveHistory = null;
        releaseBoardImages();
    }

    private static void releaseCardImage(int i) {
        cardImages2[i] = null;
    }

    private static void clearBoard() {
        backBuffer2 = null;
    }

    private static void releaseBoardImages() {
        cardSheet = null;
        cardFrameX = null;
    }

    /**
     * boardReady true means a card is held. A rejected drop with pendingMove set moves the cursor
     * back to the origin and recurses. pendingMove is cleared before that call and the origin
     * always passes canMoveCard, so the recursion is one level deep and puts the card back.
     */
    private static void toggleDragState() {
        if (boardReady) {
            if (!canMoveCard()) {
                setBlink(3);
                resetFocus();
                if (pendingMove) {
                    pendingMove = false;
                    cursorPos = hoverIndex;
                    cursorFrame = savedSub;
                    toggleDragState();
                    flipCount = computeSlot(--flipCount);
                }
                return;
            }
            pendingMove = false;
        } else if (!canMove()) {
            setBlink(3);
            resetFocus();
            pendingMove = false;
            return;
        }
        // Blink code 5 marks a drop and 4 marks a pick-up; both are chosen before boardReady
        // flips.
        if (boardReady) setBlink(5);
        else setBlink(4);
        boardReady = !boardReady;
        anchorY = 0;
        anchorX = 0;
        // Picking up resets the offsets and calls startPhase. Dropping calls endPhase, counts the
        // move that computeScore later charges, and then calls advanceLevel.
        if (boardReady) {
            bestTime = 0;
            boardOffsetY = -2;
            resetTimers();
            startPhase();
        } else {
            boardOffsetY = 0;
            bestTime = 0;
            endPhase();
            moveCount++;
            advanceLevel();
        }
    }

    /**
     * Draws only live entries whose frame number is above 0, with the frame number minus one
     * selecting a metric offset from the entry's pileLayouts row.
     */
    private static void paintSprites(Graphics g) {
        for (int i = 0; i < activeCount; i++) {
            int[] iSprite = animFrames[i];
            if (iSprite[1] > 0) {
                paintSprite(g, pileLayouts[iSprite[0]][iSprite[1] - 1], GameUtil.toPixels(iSprite[2]), GameUtil.toPixels(iSprite[3]));
            }
        }
    }
    /**
     * Offset 0 and negative byteBuffer entries draw nothing. A zero entry uses image 0, and any
     * other uses the sheet picked by frameIndexTable[dragStartX]. Frames fully off-screen are
     * skipped; otherwise the sheet is drawn shifted so only the clipped frame shows, and the
     * full-screen clip is restored.
     */
    private static void paintSprite(Graphics g, int cardByteOffset, int dropX, int dropY) {
        if (cardByteOffset == 0) {
            return;
        }
        if (byteBuffer[cardByteOffset] < 0) {
            return;
        }
        int imageIndex = (byteBuffer[cardByteOffset] == 0) ? 0 : frameIndexTable[dragStartX];
        if (cardImages[imageIndex] == null) {
            return;
        }
        int drawX = dropX + cardRanks[cardByteOffset];
        int drawY = dropY + cardFlags2[cardByteOffset];
        if (drawX >= screenWidth || drawY >= screenHeight || drawX + cardYOffsets[cardByteOffset] < 0 || drawY + cardXOffsets[cardByteOffset] < 0) {
            return;
        }
        g.setClip(drawX, drawY, cardYOffsets[cardByteOffset], cardXOffsets[cardByteOffset]);
        g.drawImage(cardImages[imageIndex], drawX - cardWidths[cardByteOffset], drawY - cardHeights[cardByteOffset], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }


    /**
     * Bit 0x200 (512) selects the icon; otherwise the group nibble and rank nibble go to drawTile
     * together with lastMoveTo.
     */
    private static void paintCard(Graphics g, int card, int x, int y) {
        if ((card & 0x200) == 512) {
            drawIcon(g, x, y);
            return;
        } else {
            drawTile(g, lastMoveTo, (card & 0xf0) >> 4, (card & 0xf), x, y);
            return;
        }
    }

    /**
     * Draws top edge 16, then bottom edge 17 ending at y + cardGap, then tiles edge 18 between
     * them. The clip cuts off the last tile's overrun, and cardLeftX[18] must be positive for the
     * loop to advance.
     */
    private static void paintFrame(Graphics g, int x, int y) {
        if (cardFaceImages == null || cardFaceCodes == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawEdge(g, 16, x, y);
        drawEdge(g, 17, x, y + cardGap - cardLeftX[17]);
        short tileSize = (short) cardLeftX[18];
        int end = y + cardGap;
        int fillY = y + cardLeftX[16];
        g.setClip(x, fillY, cardW, cardGap - (cardLeftX[16] + cardLeftX[17]));
        for (int yy = fillY; yy <= end; yy += tileSize) {
            drawEdge(g, 18, x, yy);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The band spans the full screen width except when compactLayout, alarmActive or bounceOn is
     * set, or when the loop is stopped and the game is not finished.
     */
    static void drawFront(Graphics g, int x, int width, int y) {
        if (compactLayout || ((!loopActive && !finished) || alarmActive || bounceOn)) {
        } else {
            x = 0;
            width = screenWidth;
        }
        if (cardFaceImages != null) {
            int dx = 0;
            int oldClipY = g.getClipY();
            int oldClipH = g.getClipHeight();
            // Centres a band of height cardLeftX[10] on y and trims it to the caller's vertical
            // clip, so tiling cannot paint above or below it.
            int clipTop = y - (cardLeftX[10] >> 1);
            int clipH = cardLeftX[10];

            if (clipTop < oldClipY) {
                clipH -= oldClipY - clipTop;
                clipTop = oldClipY;
            }
            if (clipTop + clipH > oldClipY + oldClipH) {
                clipH = oldClipY + oldClipH - clipTop;
            }
            g.setClip(x, clipTop, screenWidth - (x << 1), clipH);
            for (int i = x; i < screenWidth - x; i += cardTopY[10]) {
                drawEdge(g, 10, i, y);
            }
        }
        drawBack(g, x, width, y);
        // Centres the side stacks vertically within the pulse-high strip: half of pulse minus half
        // of item 148's height.
        int offsetY = (pulse >> 1) - (dropTargetX[148] >> 1);
        paintStack(g, 148, 6, x, y + offsetY, 9);
        paintStack(g, 148, 6, screenWidth - x - dropTargetY[148], y + offsetY, 10);
    }

    /**
     * The first argument is the x start and the last is the y; it clips to width by pulse and
     * tiles sprite 102 across.
     */
    static void drawBack(Graphics g, int patternId, int width, int height) {
        g.setClip(patternId, height, width, pulse);
        for (int i = patternId; i < patternId + width; i = i + dropTargetY[102]) {
            drawBackSprite(g, 102, i, height);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Tiles sprite 101 downward at x i from y j over height k, stepping by its height.
     */
    static void paintColumn(Graphics g, int i, int j, int k) {
        g.setClip(i, j, dropTargetY[101], k);
        for (int l = j; l < j + k; l = l + dropTargetX[101]) {
            drawBackSprite(g, 101, i, l);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }


    /**
     * Picks a variant of item index: rowIndex is centerY - 1 - foundationTops[cardHeight], clamped
     * at 0. Example: centerY 6 and a top of 2 give row 3, so item 151. It falls back to the base
     * item when the variant has no image flag or its image is not loaded.
     */
    static void paintStack(Graphics g, int index, int centerY, int x, int y, int cardHeight) {
        int rowIndex;
        if (foundationTops == null) {
            rowIndex = 0;
        } else {
            rowIndex = centerY - 1 - foundationTops[cardHeight];
        }
        if (rowIndex < 0) {
            rowIndex = 0;
        }

        int itemIndex = index + rowIndex;
        if (dropFlags[itemIndex] < 0) {
            itemIndex = index;
        }
        if (cardImages2[dropFlags[itemIndex]] == null) {
            itemIndex = index;
        }

        switch (dropFlags[itemIndex]) {
            case 17:
            case 18:
            case 19:
                // Sheets wider than 256 px are drawn through a clip sized to the base image and
                // centred on x,y. Rows 2 and 4 shift the sheet up one image height to show its
                // second half, and the caller's clip is restored before returning.
                if (cardImages2[dropFlags[itemIndex]].getWidth() > 256) {
                    int oldClipX = g.getClipX();
                    int oldClipY = g.getClipY();
                    int oldClipW = g.getClipWidth();
                    int oldClipH = g.getClipHeight();
                    int tmpcard = cardImages2[dropFlags[index]].getWidth();
                    int cardH = cardImages2[dropFlags[index]].getHeight();
                    g.setClip(x - (tmpcard >> 1), y - (cardH >> 1), tmpcard, cardH);
                    int offset = 0;

                    switch (rowIndex) {
                        case 2:
                        case 4:
                            offset = -cardH;
                            break;
                    }

                    g.drawImage(cardImages2[dropFlags[itemIndex]], x - (tmpcard >> 1), y - (cardH >> 1) + offset, Graphics.TOP | Graphics.LEFT);
                    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                    return;
                }
                break;
        }
        drawBackSprite(g, itemIndex, x, y);
    }
}
