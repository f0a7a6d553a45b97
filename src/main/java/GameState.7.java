/*
 * Static state and per-frame logic for a solitaire-style card game with modes 0 to 11, selected by
 * gameMode and tuned by difficulty. handleStage runs the loading steps one stage at a time, and
 * stage 7 sizes dialogs and cards. setupLayout then fixes pile count, spacing and origin for the
 * mode, and buildTableau deals deckOrder onto the tableau. Once dealing is done, dragCol holds how
 * many cards were dealt, and layoutPiles copies the rest into the stock row of cellGrid.
 * animateMove, dealCards and moveCards move cards between stock and waste. startGame runs the
 * per-frame sequence, including updateSlots, which advances the move animations in animFrames.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every shown member is static, so all methods share and mutate one single board and layout.
 */
public final class GameState extends ShapeDraw implements Runnable {

    static final int slotCount;
    static byte dealMode;
    static int gameMode;
    static int difficulty;
    static final int[] highlightTable;
    static int[][] pileLayouts;
    public static boolean musicOn = true;
    public static boolean autoAdvance;
    public static boolean musicOn2 = true;
    static final int[] bonusTable;
    static final int[] cardCols;
    static final int[] spadesIcon;
    static final int[] clubsIcon;
    static final int[] diamondsIcon;
    static final int[] costTable;
    static final int[] gridIcon;
    static final int[] foundations;
    static final int[] buttonIconB;
    static final int[] frameIds;
    static final int[] cardFlags;
    /**
     * Number of live entries in animFrames that updateSlots walks each frame.
     */
    static int activeCount;
    static int cursorCol;
    static int columnCount;
    static int columnCount2;
    /**
     * Cards dealt to the tableau so far, and the index of the next undealt card in deckOrder.
     */
    static int pileWidth;
    static int dragCol;
    static int animCount;
    /**
     * counters[0] is the number of cards in stock row cellGrid[0], and counters[1] is the number
     * in waste row cellGrid[1].
     */
    static int[] counters;
    static boolean autoPlay;
    static short[] cardFlags2;
    /**
     * Per-animation records: index 0 picks the path in pileLayouts, 1 is the frame counter, 2 and
     * 3 the position, 4 and 5 the per-frame step, and 9 the frame count the previous entry must
     * reach before this one starts.
     */
    static int[][] animFrames;
    static int[] foundationTops;
    static int[] foundationCounts;
    static int[] historyStack;
    static int[] frameIndexTable;
    static int[] scoreTotals;
    static boolean dealtFlag;
    static boolean boardReady;
    static boolean loading;
    static boolean drawing;
    static boolean compactLayout;
    static boolean canUndo;
    static boolean autoMove;
    static boolean blinkOn;
    static boolean wasteTop;
    static boolean dirty;
    static boolean alarmActive;
    static boolean pulseOn;
    static boolean abortFlag;
    static boolean bounceOn;
    static boolean hasSavedBoard;
    static boolean exitFlag;
    public static boolean dontUseAlphaBlending;
    static int bottomMargin;
    static int bestScore;
    static int cardGap;
    static int cardW;
    static int[] deckOrder;
    static int pulse;
    private static int alphaLevel;
    private static int fadeStep;
    public static boolean finished;
    static int dragStartY;
    static int flipCount;
    static int hintCount;
    static int textShiftX;
    static boolean helpOpen;
    static TextFont[] buttons;
    static Font displayFont;
    private static int screenHeight;
    private static int centerY;
    static int maxDragOffsetX;
    static int marginY;
    static int anchorX;
    static int anchorY;
    static int moveCount;
    static String moveText;
    static int cursorPos;
    static int cursorFrame;
    static int rowY;
    static int animTarget;
    static int[] flashColors;
    static int[] flashColors2;
    static int[][] cellGrid;
    static int redealCount;
    /**
     * Holds the stock redeal limit when layoutPiles runs with earlyGame set; -1 lets animateMove
     * recycle the waste without limit.
     */
    static int cardHeightPx;
    static int cursorX2;
    static int cursorY2;
    /**
     * Indexed tableau[pile][row]; card values keep a group index in bits 4 to 7, and bit 0x200 is
     * set on covered cards during the deal.
     */
    static int[][] tableau;
    static int[] tableauCounts;
    static int pilesPerRow;
    static int cardOffsetX;
    static int[] cardOffsetY;
    static int selectedRowHeight;
    static int[] bottomLimit;
    static int labelWidth;
    static int penalty;
    static int comboCount;
    static int rowGap;
    static int gridColumns;
    static int gridRows;
    /**
     * Number of tableau piles for the current mode, set by setupLayout and used to size every pile
     * loop.
     */
    static int columnCount3;
    static int originX;
    static int originY;
    public static boolean autoPlayEnabled;
    static int blinkTimer;
    static int blinkLimit;
    static int[] cellStates;
    static int freeCellWidth;
    static int freeCellX;
    static int freeCellY;
    private static int clockSeconds;
    private static int clockMinutes;
    private static int dialogWidth;
    private static int dialogX;
    private static int dialogY;
    public static int delayFrames;
    static short[] dropTargetX;
    static short[] dropTargetY;
    static Image[] cardImages2;
    public static String[][] labelText;
    public static String[][] helpStrings;
    private static int fadeLevel2;
    private static int fadeDir;
    static Image backBuffer2;
    static int cardFrameH;
    static int cardFrameW;
    static int[] cardFrameX;
    static Image cardSheet;
    private static int screenWidth;
    static int lineSpacing;
    static int lineHeight;
    static int columnsPerLine;
    static int linesPerPage;

    /**
     * Does nothing while animCount is 0; otherwise records the key as the hint for the current
     * game mode and redraws. When drawing into backBuffer2, index 8 of cardImages2 is loaded first
     * if absent, so that array needs at least nine slots.
     */
    private static void selectCard(int key) {
        if (animCount == 0) {
            return;
        }
        hintCount = key;
        clearBoard();
        drawCard(hintCount);
        historyStack[gameMode] = hintCount;
        if (backBuffer2 != null && drawing) {
            if (cardImages2 == null || cardImages2[8] == null) {
                drawStock(8);
            }
            final Graphics g = backBuffer2.getGraphics();
            drawBorder(g);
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
        cardSheet = Engine.loadImage("/tyz.png");
        if (cardSheet == null) {
            return;
        }

        // the sheet holds four frames side by side
        cardFrameX = new int[4];
        // Integer division drops leftover pixels: a 203-pixel-wide sheet gives 50-pixel frames at
        // x 0, 50, 100 and 150.
        cardFrameW = cardSheet.getWidth() / 4;
        cardFrameH = cardSheet.getHeight();

        for (int ii = 0; ii < 4; ii++) {
            cardFrameX[ii] = ii * cardFrameW;
        }
    }


    /**
     * Pops up to nCards from the top of the waste and appends each to the stock. The order
     * reverses, so waste [A,B,C] becomes stock [C,B,A], and later deals pop A first, as before.
     * The loop ends early as soon as the waste is empty.
     */
    private static void moveCards(int nCards) {
        int nToMove = nCards;
        for (int i = 0; i < nToMove; i++) {
            // Pop card from freeCells and add to result
            if (counters[1] > 0) {
                cellGrid[0][counters[0]++] =
                        cellGrid[1][--counters[1]];
                cellGrid[1][counters[1]] = 0;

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
                            cellGrid[1][counters[1] - 1];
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
     * branch places the stock at cursorX2/cursorY2. When earlyGame is set, it also sets the pass
     * limit in cardHeightPx to 1 or -1, by mode and difficulty.
     */
    private static void layoutPiles(boolean earlyGame) {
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
                        cursorX2 = screenWidth - cardW
                                - columnsPerLine - labelWidth;
                        cursorY2 = rowY;
                        if (earlyGame) {
                            cardHeightPx = 1;
                        }
                        break;

                    case 3:
                        cursorX2 = originX;
                        cursorY2 = linesPerPage;
                        if (earlyGame) {
                            cardHeightPx = 1;
                        }
                        break;

                    case 5:
                        cursorX2 = originX - cardOffsetX;
                        cursorY2 = rowY;
                        if (earlyGame) {
                            cardHeightPx = 1;
                        }
                        break;

                    case 6:
                        cursorX2 = originX - cardOffsetX;
                        cursorY2 = rowY;

                        if (earlyGame) {
                            if (difficulty == 0) {
                                cardHeightPx = -1;
                            } else {
                                cardHeightPx = 1;
                            }
                        }
                        break;

                    case 9:
                        cursorX2 = originX;
                        cursorY2 = linesPerPage;
                        if (earlyGame) {
                            if (difficulty == 0) {
                                cardHeightPx = -1;
                            } else {
                                cardHeightPx = 1;
                            }
                        }
                        break;

                    default:
                        cursorX2 = originX;
                        cursorY2 = linesPerPage;
                        if (earlyGame) {
                            cardHeightPx = -1;
                        }
                        break;
                }
                // Needs buildTableau to have run first. Mode 1 deals 1+2+...+7 = 28 cards, so
                // dragCol is 28 and the remaining 24 cards, deckOrder[28..51], fill the stock.
                if (earlyGame) {
                    // the cards left after the deal form the stock
                    cellGrid = new int[2][52];
                    counters = new int[2];
                    System.arraycopy(deckOrder, dragCol,
                            cellGrid[0], 0, 52 - dragCol);
                    counters[0] = 52 - dragCol;
                }
                break;
        }
    }

    /**
     * Moves cards from the stock row to the waste row and queues an animation from the stock
     * position to each card's destination. Modes 2 and 5 target the next free row of pile i and
     * raise its count at once. Other modes target free-cell positions, with index columnCount3 +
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
                    cellGrid[1][counters[1]++] = cellGrid[0][--counters[0]];
                    cellGrid[0][counters[0]] = 0;
                    addMoveEntry(cellGrid[1][counters[1] - 1], cursorX2,
                            cursorY2, pileX, originY + cardOffsetY[i]
                                    * tableauCounts[i],
                            i, tableauCounts[i]);
                    // Counting the card now lets the next pile's target, and any later deal, see
                    // the pile's new height before the animation ends.
                    tableauCounts[i]++;
                    if (cursorPos == i) {
                        setHintCount(cursorPos);
                    }
                    pileX += cardOffsetX;
                }
                break;

            default: {
                int i = 0;
                for (int pileX = freeCellX; i < nCards && counters[0] > 0; i++) {
                    cellGrid[1][counters[1]++] = cellGrid[0][--counters[0]];
                    cellGrid[0][counters[0]] = 0;
                    addMoveEntry(cellGrid[1][counters[1] - 1], cursorX2,
                            cursorY2, pileX, freeCellY, columnCount3 + i, 0);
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
    private static void animateMove() {
        if (dirty) {
            resetFocus();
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
                resetTimers();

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
                        nCards = columnCount3;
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
                    if ((cardHeightPx != -1 && redealCount >= cardHeightPx)) {
                        return;
                    }
                    // Move cards back to the stock
                    if (counters[1] > 0) {
                        // Passing the full row length (52) lets moveCards run until the waste is
                        // empty.
                        moveCards(cellGrid[1].length);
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
                loadFlagTable();
                resetScore();
                break;

            case 1:
                loadEdgeTable();
                break;

            case 2:
                // The resource name is built from the spadesIcon bytes. A null result calls the
                // abort routine and skips the rest of the stage.
                helpStrings =
                        Engine.resourceLoader.readStrings(
                                Engine.bytesToString(spadesIcon));
                Engine.scroll(1);
                if (helpStrings == null) {
                    NET_Lizard.abort();
                    return;
                }
                break;

            case 3:
                loadFrameTable();
                break;

            case 4:
                loadTileTable();
                break;

            case 5:
                loadTexts();
                break;

            case 6:
                restartLevel2();
                break;

            case 7:
                // buttons layout
                Engine.itemSize = dropTargetY[91];
                textShiftX += dropTargetX[111] >> 1;
                // images
                bestScore = dropTargetY[109];
                bottomMargin = dropTargetX[108];
                pulse = dropTargetX[102];

                // Sums the widths read from the layout tables with the pulse value, plus two
                // pixels of spacing.
                animTarget = dropTargetX[108] + dropTargetX[112]
                        + pulse + 2;

                final byte home = dealMode;
                // The dialog is wide enough for label 12 of table 3 followed by ten digits, then
                // centred horizontally.
                dialogWidth = Engine.fonts[home].stringWidth(labelText[3][12])
                        // room for ten digits
                        + Engine.fonts[home].stringWidth("0") * 10;

                dialogX = (screenWidth - dialogWidth) >> 1;
                // clockSeconds is a row height of two font heights, less half a height on screens
                // at most 220 pixels tall. clockMinutes is the dialog height, 4.5 rows.
                clockSeconds = (Engine.fonts[home].height() * 2);
                if (screenHeight <= 220) {
                    clockSeconds -= Engine.fonts[home].height() >> 1;
                }
                clockMinutes = clockSeconds * 4 + (clockSeconds >> 1);
                // If the dialog is taller than centerY, its height is capped and the row height
                // refit. With font height 16 and centerY 120, 144 becomes 120, and the row height
                // becomes (120 - 64) / 5 + 16 = 27.
                if (clockMinutes > centerY) {
                    clockMinutes = centerY;
                    clockSeconds = (clockMinutes - Engine.fonts[home].height() * 4)
                            / 5 + Engine.fonts[home].height();
                }

                dialogY = (screenHeight - clockMinutes) >> 1;
                cardW = dropTargetY[1];
                cardGap = dropTargetX[1];
                flashColors2 = new int[2];
                flashColors = new int[2];
                maxDragOffsetX = cardW >> 1;
                marginY = selectedRowHeight >> 1;

                buttons[dealMode].stringWidth("0");
                buttons[dealMode].stringWidth("000");

                break;

            case 9:
                initSlots();
                break;

            case 10:
                initMenu();
                break;


            case 11:
                initHints();
                break;

            case 12:
                hideMenu();
                break;


            case 13:
                loadState((byte) 0);
                break;

            case 14:
                Engine.selectedIndex = alphaLevel;
                Engine.subIndex = fadeStep;
                break;

            case 15:
                // The slot arrays are allocated before loadState(1) runs, so the load has
                // somewhere to write.
                allocSlotArrays();
                loadState((byte) 1);
                break;

            case 16:
                setLevel(delayFrames);
                break;
        }
    }

    /**
     * Sets pile count, spacing and drawing origin for the current mode. It depends on cardW and
     * cardGap from handleStage stage 7, and must run before buildTableau, which deals over
     * columnCount3 piles and gridRows rows.
     */
    private static void setupLayout() {
        // rowGap is a quarter of cardGap and separates the top row from the tableau.
        rowGap = cardGap >> 2;

        switch (gameMode) {
            case 0:
            case 10:
                columnCount3 = 8;
                gridRows = 52;

                // Width left after the cards and both side margins is split into columnCount3 + 1
                // gaps. With width 240, cardW 26, 8 piles and margins 4 + 4, that is 24 / 9 = 2.
                // originX is then (240 - 208 - 14) >> 1 = 9, and cardOffsetX is 28.
                labelWidth = (screenWidth - cardW * columnCount3 - lineHeight - columnsPerLine)
                        / (columnCount3 + 1);
                originX = (screenWidth - cardW * columnCount3 - (columnCount3 - 1)
                        * labelWidth) >> 1;
                originY = linesPerPage + cardGap + rowGap;

                cardOffsetX = cardW + labelWidth;

                penalty = screenHeight - originY - lineSpacing;

                layoutColumns(columnCount3);

                // Counts how many fanned rows fit under the first full card. With 200 pixels of
                // height, cardGap 36 and a row height of 12, it gives 164 / 12 + 1 = 14.
                comboCount = (penalty - cardGap) / selectedRowHeight + 1;
                break;

            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 11:
                columnCount3 = 7;
                gridRows = 52;

                labelWidth = (screenWidth - cardW * columnCount3 - lineHeight - columnsPerLine)
                        / (columnCount3 + 1);
                originX = (screenWidth - cardW * columnCount3 - (columnCount3 - 1)
                        * labelWidth) >> 1;
                originY = linesPerPage + cardGap + rowGap;

                cardOffsetX = cardW + labelWidth;

                penalty = screenHeight - originY - lineSpacing;

                layoutColumns(columnCount3);
                comboCount = (penalty - cardGap) / selectedRowHeight + 1;
                break;

            case 2:
                columnCount3 = 7;
                gridRows = 52;

                labelWidth = (screenWidth - cardW * columnCount3 - lineHeight - columnsPerLine)
                        / (columnCount3 + 1);
                originX = (screenWidth - cardW * columnCount3 - (columnCount3 - 1)
                        * labelWidth) >> 1;
                // This mode has no top row above the tableau, so piles start at linesPerPage and
                // the top-row height is taken from the pile height instead.
                originY = linesPerPage;

                cardOffsetX = cardW + labelWidth;

                penalty = screenHeight - originY - lineSpacing - cardGap - rowGap;

                layoutColumns(columnCount3);

                comboCount = (penalty - cardGap) / selectedRowHeight + 1;
                break;

            case 5:
                columnCount3 = 5;
                gridRows = 52;

                labelWidth = (screenWidth - cardW * columnCount3 - lineHeight - columnsPerLine)
                        / (columnCount3 + 1);
                originX = (screenWidth - cardW * columnCount3 - (columnCount3 - 1)
                        * labelWidth) >> 1;
                originY = linesPerPage + cardGap + rowGap;

                cardOffsetX = cardW + labelWidth;

                penalty = screenHeight - originY - lineSpacing;

                // the first column slot stays free
                columnCount3 = 4;
                originX += cardOffsetX;

                layoutColumns(columnCount3);

                comboCount = (penalty - cardGap) / selectedRowHeight + 1;
                break;

            case 6:
                columnCount3 = 6;
                gridRows = 52;

                labelWidth = (screenWidth - cardW * columnCount3 - lineHeight - columnsPerLine)
                        / (columnCount3 + 1);
                originX = (screenWidth - cardW * columnCount3 - (columnCount3 - 1)
                        * labelWidth) >> 1;
                originY = linesPerPage + cardGap + rowGap;

                cardOffsetX = cardW + labelWidth;

                penalty = screenHeight - originY - lineSpacing;

                // twenty piles laid out five to a row
                columnCount3 = 20;
                gridColumns = 4;
                pilesPerRow = 5;
                originX += cardOffsetX;

                layoutColumns(columnCount3);

                comboCount = (penalty - cardGap) / selectedRowHeight + 1;

                break;
        }
    }

    /**
     * Shuffles a fresh deck and deals it onto the tableau for the current mode, leaving dragCol at
     * the number of cards dealt.
     */
    private static void buildTableau() {
        deckOrder = generateSeed();


        // start by initialising the tableau for this specific type of level
        switch (gameMode) {
            case 0:
                dragCol = 0;
                // Deals row by row over 8 piles: six full rows use 48 cards, and row 6 gets four,
                // so piles 0 to 3 hold 7 and piles 4 to 7 hold 6.
                for (int ii = 0; ii < gridRows; ii++) {
                    for (int pile = 0; pile < columnCount3; pile++) {
                        tableau[pile][ii] = deckOrder[dragCol];
                        dragCol++;
                        if (dragCol == 52) {
                            return;
                        }
                    }
                }
                break;

            case 1:
                dragCol = 0;
                for (int ii = 0; ii < gridRows; ii++) {
                    for (int pile = 0; pile < columnCount3; pile++) {
                        // Pile p gets p + 1 cards, and all but its last are flagged covered, 28
                        // cards in all.
                        if (ii > pile) {
                            continue;
                        }
                        tableau[pile][ii] = deckOrder[dragCol];
                        // Flag the covered cards
                        if (ii < pile) {
                            tableau[pile][ii] |= 0x200;
                        }
                        dragCol++;
                    }
                }
                break;

            case 2:
                // Reduce the suits in the deck according to the difficulty
                for (int ii = 0; ii < 52; ii++) {
                    // Difficulty 0 clears the group bits so all cards share group 0. Difficulty 1
                    // folds groups 0 and 1 into 0 and the rest into 2. Higher difficulties keep
                    // the deck unchanged.
                    switch (difficulty) {
                        case 0:
                            deckOrder[ii] = (deckOrder[ii] & 0xf);
                            break;
                        case 1:
                            if (((deckOrder[ii] & 0xf0) >> 4) <= 1) {
                                deckOrder[ii] = (deckOrder[ii] & 0xf);
                            } else {
                                deckOrder[ii] = (deckOrder[ii] & 0xf) + 32;
                            }
                            break;

                    }
                }
                dragCol = 0;
                // With 7 piles, this deals 24 cards. While more than seven remain, each card is
                // flagged, which covers 17. The last 7 cards land on top of each pile face up, and
                // 28 cards stay for four 7-card drops from the stock.
                int toTurnDown = 52 - (4 * columnCount3);
                for (int ii = 0; ii < gridRows; ii++) {
                    for (int pile = 0; pile < columnCount3; pile++) {
                        tableau[pile][ii] = deckOrder[dragCol];
                        if (toTurnDown > columnCount3) {
                            tableau[pile][ii] |= 0x200;
                        }
                        dragCol++;
                        if (--toTurnDown <= 0) {
                            break;
                        }
                    }
                    // all cards of the deal are placed
                    if (toTurnDown <= 0) {
                        return;
                    }
                }
                break;

            case 3:
                dragCol = 0;
                for (int ii = 0; ii < gridRows; ii++) {
                    if (ii == 3) {
                        return;
                    }
                    for (int pile = 0; pile < columnCount3; pile++) {
                        tableau[pile][ii] = deckOrder[dragCol];
                        // Three rows of 7, 21 cards. On difficulty above 0, the two lower rows
                        // start covered.
                        if (difficulty != 0 && ii < 2) {
                            tableau[pile][ii] |= 0x200;
                        }
                        dragCol++;
                    }
                } // for
                break;

            case 4:
                dragCol = 0;
                // Seven rows of 7, 49 cards, leaving 3 for the stock. Only piles 4 to 6 get
                // covered cards.
                for (int ii = 0; ii < gridRows; ii++) {
                    if (ii == 7) {
                        return;
                    }
                    for (int pile = 0; pile < columnCount3; pile++) {
                        tableau[pile][ii] = deckOrder[dragCol];
                        // Flag the covered cards of the piles from the fifth on
                        if ((pile >= 4) && (ii < pile)) {
                            tableau[pile][ii] |= 0x200;
                        }
                        dragCol++;
                    }
                } // for

                break;

            case 5:
                dragCol = 0;
                // One card on each of the four piles.
                for (int ii = 0; ii < gridRows; ii++) {
                    if (ii == 1) {
                        return;
                    }
                    for (int pile = 0; pile < columnCount3; pile++) {
                        tableau[pile][ii] = deckOrder[dragCol];
                        dragCol++;
                    }
                } // for
                break;

            case 6:
                dragCol = 0;
                for (int ii = 0; ii < gridRows; ii++) {
                    if (ii == 1) {
                        break;
                    }
                    for (int pile = 0; pile < columnCount3; pile++) {
                        tableau[pile][ii] = deckOrder[dragCol];
                        dragCol++;
                    }
                } // for
                break;

            case 7:
            case 11:
                dragCol = 0;
                for (int ii = 0; ii < gridRows; ii++) {
                    for (int pile = 0; pile < columnCount3; pile++) {
                        // the first pile gets one card, pile n gets n + 5 cards
                        if (pile == 0 ? ii < 1 : ii < pile + 5) {
                            tableau[pile][ii] = deckOrder[dragCol];
                            if (ii < pile) {
                                tableau[pile][ii] |= 0x200;
                            }
                            dragCol++;
                            if (dragCol == 52) {
                                return;
                            }
                        }
                    }
                }
                break;

            case 8:
                dragCol = 0;
                // One card on each pile, leaving 52 minus columnCount3 for the stock.
                for (int ii = 0; ii < columnCount3; ii++) {
                    tableau[ii][0] = deckOrder[dragCol];
                    dragCol++;
                }
                break;

            case 9:
                dragCol = 0;
                // Five rows of 7, 35 cards.
                for (int ii = 0; ii < gridRows; ii++) {
                    if (ii == 5) {
                        return;
                    }
                    for (int pile = 0; pile < columnCount3; pile++) {
                        tableau[pile][ii] = deckOrder[dragCol];
                        dragCol++;
                    }
                }
                break;

            case 10:
                dragCol = 0;
                // Six rows of 8, 48 cards.
                for (int ii = 0; ii < gridRows; ii++) {
                    if (ii == 6) {
                        return;
                    }
                    for (int pile = 0; pile < columnCount3; pile++) {
                        tableau[pile][ii] = deckOrder[dragCol];
                        dragCol++;
                    }
                } // for
                break;
        }
    }

    /**
     * Deals the tableau and resets the state of every pile.
     */
    private static void initPiles() {
        // tableau must already be allocated with at least columnCount3 piles and gridRows rows.
        // The count arrays are recreated after the deal, then setTimer and setSlot run once per
        // pile.
        buildTableau();

        tableauCounts = new int[columnCount3];
        bottomLimit = new int[columnCount3];

        for (int ii = 0; ii < columnCount3; ii++) {
            setTimer(ii);
            setSlot(ii);
        } // for
    }

    /**
     * Per-frame step. tickCounters always runs, but the rest is skipped while auto-play is
     * enabled, the game is finished or a saved board is present.
     */
    private static void startGame() {
        tickCounters();
        if (autoPlayEnabled || finished) {
            return;
        }

        if (hasSavedBoard) {
            return;
        }

        updateFade();
        restartLevel();
        startLevelLoad();
        updateHint();
        clearHint();
        decayShake();
        resetMoves();

        tryPlaceCard();
        updateSlots();
        checkLevelComplete();
        // Read after updateSlots and checkLevelComplete, so it reflects animations still running
        // at the end of this frame.
        boardReady = activeCount > 0;
        computeLayout();
        setPaused(false);

        // Set move display to a three-digit move string
        final StringBuffer moveStrBuf = new StringBuffer();
        if (moveCount < 100) {
            moveStrBuf.append("0");
            if (moveCount < 10) {
                moveStrBuf.append("0");
            }
        } // if

        moveStrBuf.append(moveCount);
        moveText = moveStrBuf.toString();
        updateBlink();

        if (!exitFlag) {
            finishGame();
        }
    }

    /**
     * Advances every running animation one frame. An entry waits until the entry before it has
     * reached the frame count in its index 9, which staggers queued moves.
     */
    private static void updateSlots() {
        final boolean spin = (activeCount > 0);

        for (int ii = 0; ii < activeCount; ii++) {

            // wait until the previous animation has advanced far enough
            if (ii > 0 && animFrames[ii][9] > animFrames[ii - 1][1]) {
                continue;
            }
            final int[] anim = animFrames[ii];
            anim[1]++;

            // Once the frame counter passes the length of its path, the move is completed, its
            // path index reset and drawPile called for the index.
            if (anim[1] > pileLayouts[anim[0]].length) { // end of animation frames?

                finishAnimation(anim);
                anim[0] = 0;
                drawPile(ii);

                if (dealtFlag) {
                    setBlink(0);
                } else {
                    setBlink(1);
                }

                ii--; // the entry at this index is looked at again
            }

            anim[2] += anim[4];
            anim[3] += anim[5];
        }

        // When a deal's animations have all ended, the deal flag is cleared and alarmActive
        // raised.
        if (dealtFlag && activeCount <= 0) {
            dealtFlag = false;
            alarmActive = true;
        }

        // all running animations have ended
        if (spin && activeCount <= 0) {
            advanceLevel();
        }
    }

    /**
     * Scans piles left to right and sends the first top card accepted by isValidCard to its
     * target. The target index is columnCount3 + columnCount + the card's group bits. Only one
     * card moves per call.
     */
    private static void checkPlayCard() {
        int targetColor = (minChannel());
        for (int pile = 0, pileX = originX; pile < columnCount3;
             pile++, pileX += cardOffsetX) {
            if (tableauCounts[pile] == 0) {
                continue;
            }

            if (isValidCard(tableau[pile][tableauCounts[pile] - 1], targetColor)) {
                if (gameMode == 6) {
                    // In mode 6 the start position comes from the grid: pile % pilesPerRow gives
                    // the column and pile / pilesPerRow the row, spaced by cardOffsetY[0].
                    addTimedEntry(tableau[pile][tableauCounts[pile] - 1],
                            originX + pile % pilesPerRow * cardOffsetX,
                            originY + (pile / pilesPerRow) * cardOffsetY[0],
                            columnCount3 + columnCount + (
                                    (tableau[pile][tableauCounts[pile] - 1] & 0xf0)
                                            >> 4),
                            0);
                } else {
                    addTimedEntry(
                            tableau[pile][tableauCounts[pile] - 1], pileX,
                            originY + (tableauCounts[pile] - 1) *
                                    cardOffsetY[pile], columnCount3 +
                                    columnCount + ((tableau[pile][tableauCounts[pile] - 1] & 0xf0) >>
                                    4), 0);
                }
                tableau[pile][tableauCounts[pile] - 1] = 0;

                setTimer(pile);
                // Keeps the cursor inside the shortened pile, clamped at row 0 when the pile
                // became empty.
                if (cursorPos == pile && cursorFrame >= tableauCounts[pile]) {
                    cursorFrame = tableauCounts[pile] - 1;
                    if (cursorFrame < 0) {
                        cursorFrame = 0;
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
        if (foundationTops == null) {
            foundationTops = new int[20];
        }
        for (int i = foundationTops.length - 1; i >= 0; i--) {
            foundationTops[i]--;
            if (foundationTops[i] < 0) {
                foundationTops[i] = Engine.randomRange(10, 40);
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
            if (Engine.abs(anchorX) < 255) {
                anchorX = 0;
            } else {
                final int d = Engine.shiftRight(anchorX, 2);
                anchorX -= d;
            }

            if (Engine.abs(anchorY) < 255) {
                anchorY = 0;
            } else {
                final int d = Engine.shiftRight(anchorY, 2);
                anchorY -= d;
            }
        }
    }

    /**
     * Runs only when autoAdvance is set. A positive fadeDir raises fadeLevel2 by 30 per call, from
     * 0 to 255 in nine calls. At the peak it clamps, reverses and calls nextPage once, then falls
     * in nine calls to 0, where fadeDir becomes 0.
     */
    private static void updateFade() {
        if (!autoAdvance) {
            return;
        }

        if (fadeDir != 0) {
            fadeLevel2 += fadeDir * 30;
            if (fadeLevel2 >= 255) {
                fadeLevel2 = 255;
                fadeDir = -1;
                nextPage();
                return;
            } else if (fadeLevel2 <= 0) {
                fadeLevel2 = 0;
                fadeDir = 0;
            }
        }
    }

    /**
     * Counts calls while blinking and stops at blinkLimit. blinkTimer is never reset here, so
     * blinking turned on again without a reset ends on the next call.
     */
    private static void updateBlink() {
        if (!blinkOn) {
            return;
        }

        blinkTimer++;
        if (blinkTimer >= blinkLimit) {
            blinkOn = false;
        }
    }

}
