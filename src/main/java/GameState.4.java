/*
 * Holds the shared static state of a card solitaire screen and the drawing, rule and layout
 * routines that read it. Sprites are drawn from sheet images through per-id tables that give an
 * offset, a size and a source position, each clipped to the current clip area. Cards are ints
 * whose low four bits are the rank and bits 4–7 the suit; canJoin, canMoveTo and computeSpacing
 * judge runs in the tableau by gameMode. Animations queue as records in animFrames and are counted
 * by activeCount. initScreen must run first, because culling, panels and layout read the cached
 * screen size.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends ShapeDraw implements Runnable {

    /**
     * Filled by loadTexts with (row length - 4) >> 1 for each slot; it sizes the matching
     * localStrings row.
     */
    static int[] stackSizes;

    /**
     * Number of text slots; also adds two to getHeaderSize per slot.
     */
    static final int slotCount;

    /**
     * Index into Engine.fonts and buttons for the font used by loadTexts and drawTitleBar.
     */
    static byte dealMode = 0;

    /**
     * Selects the rules in canJoin, canMoveTo, computeSpacing and resetLevelState; the switches
     * there cover values 0 to 11.
     */
    static int gameMode;

    static int difficulty = 0;

    /**
     * Maps a slot index to the helpStrings row that loadTexts reads.
     */
    static final int[] highlightTable;

    /**
     * addSprite uses the length of row 3 or row 4 as the number of animation steps.
     */
    static int[][] pileLayouts;

    public static boolean hasMmTrack;

    public static boolean musicOn = true;

    public static boolean musicOn2;

    public static boolean autoAdvance = true;

    static final int[] bonusTable;

    static final int[] cardCols;

    /**
     * Turned into a string by Engine.bytesToString and used as the start of each resource name
     * tried by initMusic.
     */
    static final int[] backIcon;

    /**
     * Turned into a string and used as the end of each resource name tried by initMusic.
     */
    static final int[] costTable;

    static final int[] cardFlags;

    static final int[] helpIcon;

    static final int[] scoreIcon;

    static String errorMessage;

    /**
     * Number of records queued in animFrames; addSprite raises it and finishGame resets it to
     * zero.
     */
    static int activeCount;

    /**
     * In gameMode 0, canMoveTo allows a run only when this is at least the run length minus one.
     */
    static int removedCount;

    static int cursorCount;

    static int cursorCol;

    static int activeSlot;

    static int columnCount;

    static int validCount;

    static int columnCount2;

    static int moveCount;

    static int pileWidth;

    /**
     * drawOverlay draws effects rows 0 up to this value minus one.
     */
    static int dragRow;

    /**
     * Read position in deckOrder; resetLevelState advances it by four in modes 5 and 10.
     */
    static int dragCol;

    /**
     * Entry 1 is the fill count of the stack kept in cellGrid[1].
     */
    static int[] counters;

    /**
     * Each record holds: [0] layout index, [1] frame, [2]/[3] fixed-point position, [4]/[5]
     * per-step delta, [6]/[7] caller values, [8] flags, [9] half the layout length.
     */
    static int[][] animFrames;

    /**
     * initMusic packs into its front the indices 0–4 whose resource loaded; cursorCol counts them.
     */
    static int[] foundationCounts;

    static boolean dealtFlag;

    static boolean drawing;

    private static boolean exitRequested;

    static boolean compactLayout;

    static boolean alarmActive;

    static boolean pulseOn;

    static boolean abortFlag;

    static boolean hasSavedBoard;

    public static boolean alphaBlending;

    static boolean pendingFlag;

    /**
     * Horizontal inset for panels: drawList in compact layout and drawTitleBar unless the
     * full-width case applies.
     */
    static int bestScore;

    static int hintTicks;

    static int[] deckOrder;

    public static boolean finished;

    static int lastMoveTo;

    static boolean helpOpen;

    static TextFont[] buttons;

    private static boolean loopActive;

    private static int screenHeight;

    private static int centerY;

    static int cursorPos;

    static int baseX;

    static int baseY;

    static int[] pieceStates;

    static int animStep;

    static int rowY;

    static int animTarget;

    static int[] labelIds;

    static int[] flashColors;

    static int pendingAction;

    static int[][] cellGrid;

    /**
     * Indexed [column][row]; 0 marks an empty cell.
     */
    static int[][] tableau;

    /**
     * Number of cards in each tableau column; the last card sits at row count - 1.
     */
    static int[] tableauCounts;

    static int cardOffsetX;

    /**
     * canMoveTo only extends a run to rows at or above this value for the column.
     */
    static int[] bottomLimit;

    static int penalty;

    static int dealCount;

    static int gridRows;

    static int columnCount4;

    static int originX;

    static int originY;

    static int autoSpeed;

    public static boolean autoPlayEnabled;

    static boolean inputLocked;

    static Image backImage;

    public static byte gameState;

    static int hintFrame;

    static int[] menuXs;

    /**
     * Millisecond values that getLabel formats as mm:ss.
     */
    static long[] slotTimes;

    static int[] cellStates;

    /**
     * drawEdge reads this as the sprite height.
     */
    static short[] cardLeftX;

    /**
     * drawEdge reads this as the sprite width.
     */
    static short[] cardTopY;

    /**
     * drawEdge reads this as the sprite's x position inside its sheet image.
     */
    static short[] cardRightX;

    /**
     * drawEdge reads this as the sprite's y position inside its sheet image.
     */
    static short[] cardBottomY;

    static Image[] cardFaceImages;

    /**
     * Maps a sprite id to an index in cardFaceImages; a negative value means the id has no image.
     */
    static byte[] cardFaceCodes;

    /**
     * Added to the x passed to drawEdge; together with hintY it is the sprite's draw offset.
     */
    static short[] hintX;

    static short[] hintY;

    static int lockCount;

    /**
     * drawBackSprite reads this as the sprite height.
     */
    static short[] dropTargetX;

    /**
     * drawBackSprite reads this as the sprite width.
     */
    static short[] dropTargetY;

    /**
     * drawBackSprite reads this as the source x inside the sheet.
     */
    static short[] dropWidths;

    /**
     * drawBackSprite reads this as the source y inside the sheet.
     */
    static short[] dropHeights;

    static Image[] cardImages2;

    /**
     * Maps a sprite id to an index in cardImages2; negative means no image.
     */
    static byte[] dropFlags;

    static short[] slotX;

    static short[] slotY;

    /**
     * Each row: [0] and [1] add up to a sprite id, a negative [1] skips the row, and [2]/[3] give
     * the position.
     */
    static int[][] effects;

    static String[][] localStrings;

    public static String[][] helpStrings;

    static byte themeId;

    private static int fadeLevel2;

    static Image backBuffer2;

    static Thread gameThread;

    private static long clockStamp;

    static String[] hintLines;

    static int cardFrameH;

    static int cardFrameW;

    /**
     * Source x of each frame inside cardSheet; all frames share cardFrameW by cardFrameH.
     */
    static int[] cardFrameX;

    static Image cardSheet;

    private static int screenWidth;

    private static int centerX;

    private static int cellWidth;

    static int lineSpacing;

    static int linesPerPage;

    // Draws sprite id at (x, y), clipped to the current clip area.
    public static void drawEdge(Graphics graphics, int id, int x, int y) {
        // Nothing is drawn unless drawing is set, the tables are loaded and the id is not 0.
        if (!drawing) {
            return;
        }
        if (cardFaceImages == null || cardFaceCodes == null) {
            return;
        }
        if (id == 0) {
            return;
        }
        if (cardFaceCodes[id] < 0) {
            return;
        }
        if (cardFaceImages[(cardFaceCodes[id])] == null) {
            return;
        }
        // The caller's clip is saved so it can be restored after narrowing it to this sprite.
        int originalClipX = graphics.getClipX();
        int originalClipY = graphics.getClipY();
        int originalClipW = graphics.getClipWidth();
        int originalClipH = graphics.getClipHeight();
        int drawX = x + hintX[id];
        int drawY = y + hintY[id];
        int width = cardTopY[id];
        int height = cardLeftX[id];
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
        graphics.drawImage(cardFaceImages[(cardFaceCodes[id])], drawX - cardRightX[id], drawY - cardBottomY[id], 20);
        // Restores the caller's clip so later drawing is not cut to this sprite.
        graphics.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
    }

    // Draws sprite id at (x, y), clipped to the current clip area.
    public static void drawBackSprite(Graphics graphics, int id, int x, int y) {
        // Works like drawEdge but reads the second set of tables and cardImages2, and has no
        // drawing check.
        if (id == 0) {
            return;
        }
        if (dropFlags[id] < 0) {
            return;
        }
        if (cardImages2[(dropFlags[id])] == null) {
            return;
        }
        int originalClipX = graphics.getClipX();
        int originalClipY = graphics.getClipY();
        int originalClipW = graphics.getClipWidth();
        int originalClipH = graphics.getClipHeight();
        int drawX = x + slotX[id];
        int drawY = y + slotY[id];
        int width = dropTargetY[id];
        int height = dropTargetX[id];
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
        graphics.drawImage(cardImages2[(dropFlags[id])], drawX - dropWidths[id], drawY - dropHeights[id], 20);
        graphics.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
    }

    static void drawOverlay(Graphics graphics) {
        if (effects == null) {
            return;
        }
        // Walks rows from dragRow - 1 down to 0, so lower rows are painted last and end up on top.
        // Example: [0]=220 and [1]=2 draw face sprite 5 and back sprite 222.
        for (int i = dragRow - 1; i >= 0; i--) {
            if (effects[i][1] >= 0) {
                drawEdge(graphics, effects[i][0] + effects[i][1] - 217, effects[i][2], effects[i][3]);
                drawBackSprite(graphics, effects[i][0] + effects[i][1], effects[i][2], effects[i][3]);
            }
        }
    }


    static void drawBackground(Graphics graphics, int color, boolean withIcon) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // A full backImage replaces the layered path; otherwise backBuffer2 is drawn and darkened
        // by blendRect once fadeLevel2 passes 7.
        if (backImage != null) {
            graphics.drawImage(backImage, 0, 0, 20);
        } else {
            if (backBuffer2 != null) {
                graphics.drawImage(backBuffer2, 0, 0, 20);
            }
            if (alphaBlending && fadeLevel2 > 7) {
                ShapeDraw.blendRect(graphics, 0, 0, screenWidth, screenHeight, 0);
            }
        }
        // The icon is drawn as sprite 194 at the screen centre, raised by animTarget.
        if (cardImages2[(dropFlags[194])] != null && withIcon) {
            paintStack(graphics, 194, 5, centerX, centerY - animTarget, 4);
        }
    }

    private static void drawTextRow(Graphics graphics, int[] leftIds, int[] rightIds, int x, int y, int flags) {
        // Flag bit 1 shifts the row left by 2.5 digit widths, which centres a five-cell row of two
        // digits, separator and two digits on x.
        if ((flags & 1) == 1) {
            x -= (2 * dropTargetY[73]) + (dropTargetY[73] >> 1);
        }
        int spacing = dropTargetY[73];
        for (int i = 0; i < leftIds.length; i++) {
            drawBackSprite(graphics, 73 + leftIds[i], x, y);
            x += spacing;
        }
        // Sprite 73+11 is centred in its own digit-width cell between the two groups.
        drawBackSprite(graphics, 73 + 11, x + (dropTargetY[73] >> 1) - (dropTargetY[73 + 11] >> 1), y);
        x += spacing;
        for (int i = 0; i < rightIds.length; i++) {
            drawBackSprite(graphics, 73 + rightIds[i], x, y);
            x += spacing;
        }
    }

    private static void drawList(Graphics graphics, int bottom) {
        int rowHeight = Engine.fonts[0].getHeight();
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
        if (compactLayout) {
            left = bestScore;
            width = screenWidth - (bestScore * 2);
        }
        drawPanel(graphics, left, lineY, width, menuHeight, 0, 128);
        lineY += rowHeight;
        for (int i = 0; i < hintLines.length; i++) {
            Engine.fonts[0].drawString(graphics, hintLines[i], centerX, lineY, 3);
            lineY += rowHeight;
        }
    }

    private static void drawCursor2(Graphics graphics) {
        if (alarmActive || dealtFlag) {
            return;
        }
        if (abortFlag && pulseOn) {
            // hintTicks advances once per call, so the highlight shows for 3 of every 8 frames.
            hintTicks++;
            int listBottom = screenHeight - (lineSpacing * 2);
            boolean blinkOn = (hintTicks & 7) < 3;
            int cellX = 0;
            // hintFrame 0–2 picks one of three equal cells across the bottom strip; any other
            // value leaves x at 0.
            switch (hintFrame) {
                case 0:
                    cellX = 0;
                    break;
                case 1:
                    cellX = cellWidth;
                    break;
                case 2:
                    cellX = cellWidth + cellWidth;
                    break;
                default:
                    break;
            }
            if (blinkOn) {
                drawPanel(graphics, cellX, screenHeight - lineSpacing, cellWidth, lineSpacing, 16777215, 128);
                graphics.setColor(16777215);
                graphics.drawRect(cellX, screenHeight - lineSpacing, cellWidth - 1, lineSpacing - 1);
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

    static void suspendAudio() {
        // createHandle runs while gameState reads 8; the earlier value is saved in themeId and put
        // back, so every call overwrites themeId.
        themeId = gameState;
        gameState = 8;
        NET_Lizard.screen.createHandle();
        gameState = themeId;
    }

    private static void drawTitleBar(Graphics graphics, String text) {
        int left = bestScore;

        // Places the bar above the height of sprite 59 at the bottom of the screen, 9 pixels above
        // it and one font line high plus 6.
        int top = (screenHeight - dropTargetX[59] - buttons[dealMode].getHeight()) - 6 - 3;

        int width = screenWidth - (bestScore * 2);
        int height = buttons[dealMode].getHeight() + 6;
        // Only left and width change in this branch, giving a full-width bar: pending in compact
        // layout, or not compact with themeId 1, finished and nothing pending.
        if ((pendingFlag && compactLayout) || (!compactLayout && themeId == 1 && finished && !pendingFlag)) {
            left = 0;
            top = (screenHeight - dropTargetX[59] - buttons[dealMode].getHeight()) - 6 - 3;
            width = screenWidth;
            height = buttons[dealMode].getHeight() + 6;
        }
        drawPanel(graphics, left, top, width, height, 0, 144);
        buttons[dealMode].drawString(graphics, text, centerX, top + buttons[dealMode].getHeight() + 3, 33);
    }

    private static void drawCursor3(Graphics graphics) {
        if (!hasSavedBoard) {
            return;
        }
        drawHud(graphics);
        // When isFree reports the whole screen, queues action 53 on Engine.uiHost.
        if (isFree(0, 0, screenWidth, screenHeight)) {
            pendingAction = 53;
            Engine.uiHost.actionPending = true;
        }
    }

    private static void finishGame() {
        // Hands every queued record to applyAnimation at once, then empties the queue.
        for (int i = 0; i < activeCount; i++) {
            applyAnimation(animFrames[i]);
        }
        activeCount = 0;
        // A pending dealtFlag becomes alarmActive, which then suppresses drawCursor2.
        if (dealtFlag) {
            dealtFlag = false;
            alarmActive = true;
        }
    }

    static void drawPanel(Graphics graphics, int x, int y, int w, int h, int color, int alpha) {
        // With alphaBlending the colour is blended by ShapeDraw and alpha is ignored; otherwise
        // Engine.fillPanel gets the alpha.
        if (alphaBlending) {
            ShapeDraw.blendRect(graphics, x, y, w, h, color);
            return;
        }
        Engine.fillPanel(graphics, x, y, w, h, color, alpha);
    }

    private static void restartGame() {
        autoPlayEnabled = false;
        loopActive = true;
        GameController.resume();
    }

    private static void showMenu() {
        endLevel();
        ScreenManager.showMenu(backImage);
    }

    private static void openUrl() {
        try {
            // Only a successful platformRequest stops the loop and sets exitRequested; on failure
            // a message made of texts[9][0] and the address is shown, and any second exception is
            // ignored.
            NET_Lizard.midlet.platformRequest(errorMessage);
            autoPlayEnabled = false;
            loopActive = false;
            exitRequested = true;
        } catch (Exception e) {
            try {
                ScreenManager.showMessage(null, new StringBuffer().append(ScreenManager.texts[9][0]).append(errorMessage).toString());
            } catch (Exception e2) {
            }
        }
    }

    private static void returnToMenu() {
        // With help open this resumes the game instead of leaving for the menu.
        if (helpOpen) {
            restartGame();
            return;
        }
        endLevel();
        ScreenManager.returnToMenu(backImage);
    }

    public final void start() {
        // gameThread must already exist; starting the same Thread twice throws
        // IllegalThreadStateException.
        Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
        gameThread.start();
    }

    private static int countTracks(String prefix) {
        int n;
        // Counts consecutive numbered resources with any of four extensions and stops at the first
        // gap. Example: prefix0.mid and prefix1.mp3 present, prefix2 absent, gives 2.
        for (n = 0;
             Engine.resourceLoader.getSize(new StringBuffer().append(prefix).append(n).append(".mid").toString()) > 0
                     || Engine.resourceLoader.getSize(new StringBuffer().append(prefix).append(n).append(".amr").toString()) > 0
                     || Engine.resourceLoader.getSize(new StringBuffer().append(prefix).append(n).append(".mp3").toString()) > 0
                     || Engine.resourceLoader.getSize(new StringBuffer().append(prefix).append(n).append(".wav").toString()) > 0; n++) {
        }
        return n;
    }

    private static int popStackItem() {
        int value = 0;
        // Pops the top of cellGrid[1] and zeroes its slot; an empty stack returns 0 and leaves the
        // count alone.
        if (counters[1] != 0) {
            value = cellGrid[1][counters[1] - 1];
            cellGrid[1][counters[1] - 1] = 0;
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

    private static int minChannel() {
        // Minimum low nibble over the first cursorCount pieceStates, starting at 15, so with no
        // entries the result is 15.
        int min = 15;
        for (int i = 0; i < cursorCount; i++) {
            if ((pieceStates[i] & 15) < min) {
                min = pieceStates[i] & 15;
            }
        }
        return min;
    }

    private static int countSpecialNotes() {
        int i = 0;
        // Counts only the leading run of entries whose low nibble is 13; the first other value
        // ends the count.
        while (i < cursorCount && (pieceStates[i] & 15) == 13) {
            i++;
        }
        return i;
    }

    private static int computeSpacing(int col) {
        // Returns the row where the movable run at the bottom of col starts. Example: count 5 with
        // rows 2–4 joining gives offset -3 and result 2; a column out of range gives -1, mode 6
        // and an empty column give 0.
        if (col >= columnCount4) {
            return -1;
        }
        int spacing = 0;
        if (gameMode == 6) {
            return 0;
        } else if (tableauCounts[col] != 0) {
            int offset = -1;
            int start = tableauCounts[col] - 1;
            while (canMoveTo(offset, col, start)) {
                offset--;
            }
            return start + (offset + 1);
        }
        return spacing;
    }

    private static int getHeaderSize() {
        // 43 plus two for each slot.
        int size = 42 + 1;
        return size += slotCount * 2;
    }

    private static int computeSize() {
        // Each block adds one that is counted even when its array is null, plus two per stored
        // value and two or four extra when the array exists.
        int size = 0;
        if (tableau != null) {
            size += gridRows * columnCount4 * 2;
            size += 2;
            size += 2;
        }
        size++;
        if (cellStates != null) {
            size += columnCount * 2;
            size += 2;
        }
        size++;
        if (pieceStates != null) {
            size += cursorCount * 2;
            size += 2;
        }
        size++;
        if (cellGrid != null) {
            size += cellGrid[0].length * 2 * 2;
            size += counters.length * 2;
        }
        size++;
        size += 4;
        size += 2;
        size += 2;
        return size;
    }

    private static String buildLabel(int number) {
        String prefix = "b";
        // Pads one digit to two: 7 gives "b07", 12 gives "b12" and 100 gives "b100".
        if (number < 10) {
            prefix = new StringBuffer().append(prefix).append("0").toString();
        }
        String label = new StringBuffer().append(prefix).append(number).toString();
        return label;
    }

    private static String formatTime(long millis) {
        int time = (int) (millis / 1000);
        int sec = time % 60;//秒
        // Minutes are taken modulo 60, so hours are dropped. Example: 3725000 ms gives 3725 s, 5
        // seconds, 2 minutes and "02:05".
        time -= sec;
        int min = (time % 3600) / 60;//分
        // The four digits are also kept in labelIds and flashColors for sprite-based drawing.
        labelIds[1] = min % 10;
        labelIds[0] = (min / 10) % 10;
        flashColors[1] = sec % 10;
        flashColors[0] = sec / 10;

        StringBuffer sb = new StringBuffer();
        sb.append(labelIds[0]);
        sb.append(labelIds[1]);
        sb.append(":");
        sb.append(flashColors[0]);
        sb.append(flashColors[1]);
        return sb.toString();
    }

    private static boolean canMoveTo(int delta, int col, int row) {
        boolean flag = false;
        int target = row + delta;
        if (col >= columnCount4) {
            return flag;
        }
        if (target < 0) {
            return flag;
        }
        if (row >= gridRows) {
            return flag;
        }
        // An empty target cell or a column, row or target out of range blocks the move.
        if (tableau[col][target] == 0) {
            return flag;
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
                    // removedCount of at least 2.
                    if (removedCount >= (tableauCounts[col] - target) - 1) {
                        flag = true;
                    }
                } else {
                    flag = true;
                }
            }
        } else {
            flag = true;
        }
        return flag;
    }

    private static boolean canJoin(int below, int above) {
        boolean flag = false;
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
                flag = (rankBelow + 1 == rankAbove)
                        && (suitBelow <= 1 && suitAbove >= 2 || suitAbove <= 1 && suitBelow >= 2);
                break;
            case 2:
                // Mode 2 needs the same suit; modes 4, 7 and 11 accept any pair, and unlisted
                // modes reject all.
                flag = (rankBelow + 1 == rankAbove)
                        && suitBelow == suitAbove;
                break;
            case 4:
            case 7:
            case 11:
                flag = true;
                break;
        }

        return flag;
    }

    private static void enterLevel(int position) {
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
                setHintCount(cursorPos);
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
        // running unsaved and unpaused, the loop stops with finished set and clockStamp cleared.
        inputLocked = true;
        lockCount =1;
        updateLevel();
        if (loopActive && !hasSavedBoard && !GameController.isPaused()) {
            clockStamp = 0L;
            finished = true;
            loopActive = false;
        }
    }

    private static void resetLevelState(boolean flag) {
        // Every mode uses four cursors; modes differ in the x start (originX plus 0, 1, 3 or 4
        // card offsets) and, in mode 2, the row below the header.
        switch (gameMode) {
            case 0:
                cursorCount = 4;
                animStep = originX + cardOffsetX * 4;
                rowY = linesPerPage;
                if (flag) {
                    pieceStates = new int[cursorCount];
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
                cursorCount = 4;
                animStep = originX + cardOffsetX * 3;
                rowY = linesPerPage;
                if (flag) {
                    pieceStates = new int[cursorCount];
                    return;
                }
                break;
            case 2:
                cursorCount = 4;
                animStep = originX;
                rowY = originY + penalty + dealCount;
                if (flag) {
                    pieceStates = new int[cursorCount];
                    return;
                }
                break;
            case 5:
                cursorCount = 4;
                animStep = originX;
                rowY = linesPerPage;
                if (flag) {
                    pieceStates = new int[cursorCount];

                    // Modes 5 and 10 fill the new pieceStates from deckOrder at dragCol. Example:
                    // dragCol 20 reads entries 20–23 and leaves it at 24.
                    for (int j = 0; j < cursorCount; j++) {
                        pieceStates[j] = deckOrder[dragCol++];
                    }
                    return;
                }
                break;
            case 6:
                cursorCount = 4;
                animStep = originX + cardOffsetX * 1;
                rowY = linesPerPage;
                if (flag) {
                    pieceStates = new int[cursorCount];
                }
                break;
            case 10:
                cursorCount = 4;
                animStep = originX + cardOffsetX * 4;
                rowY = linesPerPage;
                if (flag) {
                    pieceStates = new int[cursorCount];
                    for (int j = 0; j < cursorCount; j++) {
                        pieceStates[j] = deckOrder[dragCol++];
                    }

                    return;
                }
                break;
        }
    }

    static final String getLabel(int index) {
        // Also overwrites labelIds and flashColors through formatTime.
        return formatTime(slotTimes[index]);
    }

    static final int getValue(int index) {
        return menuXs[index];
    }

    private static void loadTexts() {
        stackSizes = new int[slotCount];
        localStrings = new String[slotCount][];
        autoSpeed = 0;
        for (int i = 0; i < slotCount; i++) {
            // The first entry is measured for the widest-title width. Example: a row of length 10
            // gives count 3 and copies entries 7 to 9.
            String saveData[] = helpStrings[highlightTable[i]];
            int rowW = Engine.fonts[dealMode].stringWidth(saveData[0]);
            if (rowW > autoSpeed) {
                autoSpeed = rowW;
            }
            stackSizes[i] = (saveData.length - 4) >> 1;
            int j = 0;
            localStrings[i] = new String[stackSizes[i]];
            for (int k = stackSizes[i] + 4; k < saveData.length; k++) {
                localStrings[i][j++] = saveData[k];
            }

        }

        // Leaves room after the widest title for a counter of the form " 12/12".
        autoSpeed += Engine.fonts[dealMode].stringWidth(" 12/12");
    }

    private void initScreen() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        cellWidth = screenWidth / 3;
        Engine.init(this, screenWidth, screenHeight);
        // Read only after Engine.init so that buttons shares the font array Engine set up.
        buttons = Engine.fonts;
    }

    private static void addSprite(int flags, int fromX, int fromY, int toX, int toY, int value6, int value7) {
        int[] j = animFrames[activeCount];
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
                j[0] = (flags & 512) != 512 ? 4 : 3;
                j[8] = flags;
                j[6] = value6;
                j[7] = value7;
                j[2] = Engine.toFixed(fromX);
                j[3] = Engine.toFixed(fromY);
                int x2 = Engine.toFixed(toX);
                int y2 = Engine.toFixed(toY);
                int length = pileLayouts[j[0]].length;
                j[4] = (x2 - j[2]) / (length + 1);
                j[5] = (y2 - j[3]) / (length + 1);
                j[1] = 0;
                j[9] = length >> 1;
                activeCount++;
                return;
            default:
                return;
        }
    }

    private static void initMusic() {
        cursorCol = 0;
        lastMoveTo = 0;
        foundationCounts = new int[5];
        for (int side = 0; side < 5; side++) {
            // Tries five names: the backIcon text, the index, "0", then the costTable text.
            // Example: only 0 and 3 load, giving foundationCounts {0, 3, 0, 0, 0} and cursorCol 2.
            byte[] songData = Engine.resourceLoader.load(new StringBuffer().append(Engine.bytesToString(backIcon)).append(side).append("0").append(Engine.bytesToString(costTable)).toString(), -1);

            if (songData != null) {
                foundationCounts[cursorCol] = side;
                cursorCol++;
            }
        }
    }

}
