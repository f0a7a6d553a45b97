/*
 * Renders one frame of a board of cards with MIDP Graphics and, in the same pass, turns pointer
 * positions into selections. drawScene paints fixed layers in order: background, bottom band or
 * framed backdrop, score bar, free cells, tableau columns, extra rows, held cards, cursor,
 * blinking hint and banner, then calls handleTouchZones. The draw methods that hit-test write the
 * shared cursorPos, cursorFrame and pendingAction. drawHud writes targetX and loseCount, the drop
 * point the other methods test against. Sprite sizes come from static tables indexed by sprite id,
 * and several methods save the clip, narrow it and then restore it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends ShapeDraw implements Runnable {
   static int baseValue;
   static byte dealMode;
   static int gameMode;
   static int counter;
   static int[] valueTable;
   public static boolean musicOn = true;
   public static boolean hasMmTrack;
   public static boolean fxEnabled = true;
   public static boolean hintCorrect;
   public static boolean lowMemory;
   public static boolean active = true;
   public static boolean vibrateOn = true;
   static int[] rowTable;
   static int[] columnTable;
   static int[] offsetTable;
   static int activeCount;
   static int pieceCount;
   static int activeSlot;
   static int columnCount;
   static int heldCount;
   /**
    * Only counters[0] is read here; zero makes drawRows draw the empty marker instead of the icon.
    */
   static int[] counters;
   static int[] cardCols;
   static boolean compactLayout;
   static boolean autoMove;
   static boolean showHud;
   static boolean dirty;
   static boolean boardReady;
   static boolean alarmActive;
   static boolean pulseOn;
   static boolean bounceOn;
   public static boolean alphaBlending;
   static int bottomMargin;
   static int sideMargin;
   static int cursorX;
   static int cardGap;
   static int cardW;
   static int panelPadding;
   public static boolean finished;
   /**
    * Added to 27 and 29 to pick the two sprite ids drawCursor draws.
    */
   static int lastMoveFrom;
   static int dragStartX;
   static TextFont[] buttons;
   private static int screenHeight;
   static int marginX;
   static int marginY;
   static int anchorX;
   static int anchorY;
   static int elapsedBase;
   static int moveCount;
   static String moveText;
   static long elapsedMillis;
   static int cursorPos;
   static int baseX;
   static int cursorFrame;
   static int baseY;
   /**
    * One entry per item slot up to pieceCount; zero means empty and shows a marker plus ghost, any
    * other value goes to paintCard.
    */
   static int[] pieceStates;
   static int animStep;
   static int rowY;
   /**
    * Height of the bottom band, whose top edge is at screenHeight - animTarget.
    */
   static int animTarget;
   static int[] labelIds;
   static int[] flashColors;
   /**
    * Per-frame tables indexed by the frame id given to drawImageClipped: imageWidths and
    * bounceTable are the visible frame size, drawOffsetX/drawOffsetY shift the draw position, and
    * fadeTable/imageOffsetY locate the frame inside its sheet image.
    */
   static short[] bounceTable;
   static short[] imageWidths;
   static short[] fadeTable;
   static short[] imageOffsetY;
   static short[] drawOffsetX;
   static short[] drawOffsetY;
   static int pendingAction;
   static Image[][] imageGrid;
   static int[][] cellGrid;
   static int cursorX2;
   static int cursorY2;
   /**
    * Indexed [column][row]; a column ends at gridRows or at its first zero entry. Mode 6 uses only
    * row 0 of each entry, as one grid slot.
    */
   static int[][] tableau;
   static int columnCount3;
   static int cardOffsetX;
   /**
    * Vertical step between stacked cards, per column; the card at cursorFrame in the selected
    * column uses selectedRowHeight instead.
    */
   static int[] cardOffsetY;
   static int selectedRowHeight;
   static int labelWidth;
   /**
    * Height of a column's drop zone below originY in drawPieces.
    */
   static int penalty;
   static int gridColumns;
   static int gridRows;
   static int columnCount4;
   static int originX;
   static int originY;
   public static byte gameState;
   /**
    * Each row holds two (column, row) pairs; drawSelection shows one pair in each half of the
    * blink cycle.
    */
   static int[][] cursorTable;
   static int blinkTimer;
   static int blinkLimit;
   static boolean cheatEnabled;
   static boolean confirmExit;
   /**
    * One entry per free cell up to columnCount; zero is an empty cell.
    */
   static int[] cellStates;
   static int freeCellWidth;
   static int freeCellX;
   static int freeCellY;
   /**
    * drawDialog uses clockSeconds as its line spacing and clockMinutes as its height.
    */
   private static int clockSeconds;
   private static int clockMinutes;
   private static int dialogWidth;
   private static int dialogX;
   private static int dialogY;
   static int[] pieceIds;
   /**
    * Drop point x, set by drawHud to the centre of the first held card; loseCount holds the
    * matching y.
    */
   static int targetX;
   static int loseCount;
   static int heldOffsetX;
   static int heldOffsetY;
   static short[] edgeHeights;
   /**
    * cardTopY supplies widths and edgeHeights heights for the frame pieces drawTiledFrame draws by
    * id; cardTopY[8] is the corner size.
    */
   static short[] cardTopY;
   static Image[] cardFaceImages;
   static byte[] cardFaceCodes;
   /**
    * Offset in both axes for the layer drawn under a sprite (drawEdge, paintFrame) before the
    * sprite itself.
    */
   static int maxDepth;
   /**
    * Indexed by sprite id: the code uses dropTargetX as a sprite's height and dropTargetY as its
    * width.
    */
   static short[] dropTargetX;
   static short[] dropTargetY;
   /**
    * Indexed [group][entry]; group 3 supplies the dialog and banner strings drawn here.
    */
   public static String[][] labelText;
   static Image backgroundImage;
   private static int screenWidth;
   private static int centerX;
   /**
    * When dragging applies, held items follow dragStartX2 - dragOriginX and dragStartY2 -
    * dragOriginY instead of the converted anchor.
    */
   static int dragStartX2;
   static int dragOriginX;
   static int dragStartY2;
   static int dragOriginY;

   private static void drawScene(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawBackground(graphics, 14897, true);
      // Compact layout draws the tiled frame and corner pieces; otherwise only a panel of height
      // animTarget at the bottom.
      if(compactLayout) {
         drawBackdrop(graphics);
      } else {
         drawPanel(graphics, 0, screenHeight - animTarget, screenWidth, animTarget, 0, 144);
      }

      // drawHud runs after drawPieces, drawPointer and drawItems, so their drop tests compare
      // against the targetX and loseCount left by the previous frame's drawHud.
      drawScore(graphics);
      drawPieces(graphics);
      drawPointer(graphics);
      drawRows(graphics);
      drawItems(graphics);
      drawHud(graphics);
      paintSprites(graphics);
      drawCursor(graphics);
      drawEffects(graphics);
      drawSelection(graphics);
      drawBanner(graphics);
      drawOverlay(graphics);
      // Runs last, after every hit test above has updated the cursor state.
      handleTouchZones();
   }

   private static void drawCursor(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int y = baseY + marginY + heldOffsetY;
      // Follows the anchor converted by GameScreen.toPixels unless dragging is enabled, when the
      // drag delta replaces it.
      int x = baseX + marginX + heldOffsetX + GameScreen.toPixels(anchorX);
      int y40 = y + GameScreen.toPixels(anchorY);
      if(pulseOn && !finished && boardReady && cheatEnabled) {
         int x41 = baseX + marginX + heldOffsetX;
         int y41 = baseY + marginY + heldOffsetY;
         x = x41 + (dragStartX2 - dragOriginX);
         y40 = y41 + (dragStartY2 - dragOriginY);
      }

      // The edge layer goes first at +maxDepth so the sprite at (x, y40) covers it.
      drawEdge(graphics, lastMoveFrom + 27, x + maxDepth, y40 + maxDepth);
      drawBackSprite(graphics, lastMoveFrom + 29, x, y40);
   }

   private static void drawItems(Graphics graphics) {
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
            // Lays pieceCount slots in a row from (animStep, rowY), cardOffsetX apart; modes
            // outside 0 to 11 draw nothing.
            int r6 = 0;
            int x42 = animStep;
            while(r6 < pieceCount) {
               graphics.setClip(0, 0, screenWidth, screenHeight);
               if(pieceStates[r6] == 0) {
                  drawMarker(graphics, x42, rowY);
                  drawGhost(graphics, r6, x42 + (cardW >> 1), rowY + (cardGap >> 1));
               } else {
                  paintCard(graphics, pieceStates[r6], x42, rowY);
               }

               // A drop lands here when the drop point lies strictly inside the slot. Slot indexes
               // follow the tableau columns and free cells, so columnCount4 = 8, columnCount = 4
               // and r6 = 2 give cursorPos 14.
               if(pulseOn && !finished && confirmExit && boardReady && x42 < targetX && x42 + cardW > targetX && rowY < loseCount && rowY + cardGap > loseCount) {
                  cursorPos = columnCount4 + columnCount + r6;
                  cursorFrame = 0;
                  pendingAction = 53;
               }

               ++r6;
               x42 += cardOffsetX;
            }
         default:
      }
   }

   private static void drawScore(Graphics graphics) {
      int halfMargin = sideMargin >> 1;
      drawFront(graphics, sideMargin, screenWidth - (sideMargin << 1), screenHeight - animTarget);
      if(!compactLayout) {
         drawFront(graphics, sideMargin, screenWidth - (sideMargin << 1), screenHeight - panelPadding);
      }

      drawEdge(graphics, 35, centerX + maxDepth, screenHeight + maxDepth);
      drawBackSprite(graphics, 59, centerX, screenHeight);
      int x45 = sideMargin + halfMargin;
      // x46 is the inner height of the bottom band and x47 its vertical centre: with animTarget 40
      // and panelPadding 4 outside compact layout, x46 = 32 and x47 = screenHeight - 40 + 4 + 16 =
      // screenHeight - 20.
      int x46 = compactLayout?animTarget - dropTargetX[108] - panelPadding:animTarget - (panelPadding << 1);
      int x47 = screenHeight - animTarget + panelPadding + (x46 >> 1);
      // Each sprite is centred on x47 by subtracting half its height from dropTargetX.
      drawBackSprite(graphics, 58, x45, x47 - (dropTargetX[58] >> 1));
      x46 = x45 + (dropTargetY[58] + halfMargin);
      drawTextRow(graphics, labelIds, flashColors, x46, x47 - (dropTargetX[72 + 1] >> 1), 20);
      // Sprite 57 is right-aligned against the margin, and the moveText digits are laid out
      // leftwards from it.
      x46 = screenWidth - sideMargin - halfMargin - dropTargetY[57];
      drawBackSprite(graphics, 57, x46, x47 - (dropTargetX[57] >> 1));
      x46 -= halfMargin + dropTargetY[72 + 1];
      if(moveText != null) {
         int len47 = moveText.length();

         // digits are drawn from the last one leftwards
         for(int r48 = len47 - 1; r48 >= 0; x46 -= dropTargetY[72 + 1]) {
            // Each digit picks sprite 73 plus its value, e.g. '7' gives 80, and every digit steps
            // by the width of sprite 73.
            drawBackSprite(graphics, 72 + 1 + moveText.charAt(r48) - 48, x46, x47 - (dropTargetX[72 + 1] >> 1));
            --r48;
         }
      }

   }

   // Draws one frame of a sprite sheet, limited to the frame's bounds and the current clip.
   public static void drawImageClipped(Graphics graphics, int stack, int listIndex, int cardIndex, int x67, int y67) {
      // Frame id 0 draws nothing, and a missing sheet or sheet entry is skipped too.
      if(cardIndex != 0) {
         if(imageGrid[stack] != null && imageGrid[stack][listIndex] != null) {
            // Rejects frames wholly off screen at the unshifted position; the test below repeats
            // this after adding drawOffsetX/drawOffsetY.
            if(x67 < screenWidth && y67 < screenHeight && x67 + imageWidths[cardIndex] >= 0 && y67 + bounceTable[cardIndex] >= 0) {
               int clipX67 = graphics.getClipX();
               int clipY67 = graphics.getClipY();
               int clipWidth67 = graphics.getClipWidth();
               int clipHeight67 = graphics.getClipHeight();
               int x89 = x67 + drawOffsetX[cardIndex];
               int y89 = y67 + drawOffsetY[cardIndex];
               int w90 = imageWidths[cardIndex];
               int h90 = bounceTable[cardIndex];
               int nx92 = x89;
               int ny92 = y89;
               if(x89 < screenWidth && y89 < screenHeight && x89 + w90 >= 0 && y89 + h90 >= 0) {
                  // Intersects the frame rectangle with the saved clip, e.g. a clip starting at x
                  // 0 with x89 = -5 and width 20 gives nx92 = 0 and width 15.
                  if(nx92 < clipX67) {
                     w90 -= clipX67 - nx92;
                     nx92 = clipX67;
                  }

                  if(ny92 < clipY67) {
                     h90 -= clipY67 - ny92;
                     ny92 = clipY67;
                  }

                  if(nx92 + w90 > clipX67 + clipWidth67) {
                     w90 = clipX67 + clipWidth67 - nx92;
                  }

                  if(ny92 + h90 > clipY67 + clipHeight67) {
                     h90 = clipY67 + clipHeight67 - ny92;
                  }

                  if(w90 > 0 && h90 > 0) {
                     graphics.setClip(nx92, ny92, w90, h90);
                     // The whole sheet is drawn shifted by fadeTable/imageOffsetY so only the
                     // wanted frame falls inside the narrowed clip; anchor 20 is Graphics.TOP |
                     // Graphics.LEFT.
                     graphics.drawImage(imageGrid[stack][listIndex], x89 - fadeTable[cardIndex], y89 - imageOffsetY[cardIndex], 20);
                  }

                  // Restored even when the intersection is empty, so callers keep their clip.
                  graphics.setClip(clipX67, clipY67, clipWidth67, clipHeight67);
               }
            }
         }
      }
   }

   private static void drawRows(Graphics graphics) {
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
            // Modes other than 0 and 7 show one extra spot at (cursorX2, cursorY2), but nothing is
            // drawn while cellGrid or counters is null.
            if(cellGrid == null) {
               return;
            }

            if(counters == null) {
               return;
            }

            if(counters[0] == 0) {
               drawMarker(graphics, cursorX2, cursorY2);
            } else {
               drawIcon(graphics, cursorX2, cursorY2);
            }

            // While activeCount is not positive, touching the spot, widened by labelWidth/2 on
            // each side, selects the index just past the last item slot.
            if(pulseOn && !finished && activeCount <= 0 && isPressedIn(cursorX2 - (labelWidth >> 1), cursorY2, cardW + labelWidth, cardGap)) {
               cursorPos = columnCount4 + columnCount + pieceCount;
               cursorFrame = 0;
               pendingAction = 53;
               GameScreen.uiHost.hasHints = true;
            }
         default:
      }
   }

   private static void drawPieces(Graphics graphics) {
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
            int centerX95 = originX;

            for(int colIndex95 = 0; colIndex95 < columnCount4; centerX95 += cardOffsetX) {
               // Fixed before the rows are walked, so a selection changed inside this loop moves
               // the layout only from the next frame.
               boolean selectedColumn = colIndex95 == cursorPos;
               int row98 = originY;

               for(int iy98 = 0; iy98 < gridRows && tableau[colIndex95][iy98] != 0; iy98++) {
                  paintCard(graphics, tableau[colIndex95][iy98], centerX95, row98);
                  if(pulseOn && !finished) {
                     int hitHeight = cardOffsetY[colIndex95];
                     // The card at cursorFrame in the selected column is spaced by
                     // selectedRowHeight, so its touch strip is that tall.
                     if(selectedColumn && cursorFrame == iy98) {
                        hitHeight = selectedRowHeight;
                     }

                     // the last card of a column can be touched over its full height
                     if(iy98 + 1 >= gridRows || tableau[colIndex95][iy98 + 1] == 0) {
                        hitHeight = cardGap;
                     }

                     if(isFree(centerX95 - (labelWidth >> 1), row98, cardW + labelWidth, hitHeight)) {
                        cursorPos = colIndex95;
                        setHintCount(cursorPos);
                        // Touch only moves cursorFrame down; touching a card above it sets
                        // pendingAction to 0 and flags hints instead.
                        if(iy98 > cursorFrame) {
                           cursorFrame = iy98;
                        }

                        if(iy98 < cursorFrame) {
                           pendingAction = 0;
                           GameScreen.uiHost.hasHints = true;
                        }
                     }
                  }

                  // Must match the hitHeight rule above so the touch strips line up with the drawn
                  // cards.
                  row98 += selectedColumn && cursorFrame == iy98?selectedRowHeight:cardOffsetY[colIndex95];
               }

               // The drop zone is the whole column area, penalty tall from originY, not just its
               // cards.
               if(pulseOn && !finished && confirmExit && boardReady && centerX95 - (labelWidth >> 1) < targetX && centerX95 + cardW + labelWidth > targetX && originY < loseCount && originY + penalty > loseCount) {
                  cursorPos = colIndex95;
                  setHintCount(cursorPos);
                  pendingAction = 53;
               }

               ++colIndex95;
            }
            return;
         case 6:
            // Mode 6 fills gridColumns rows of columnCount3 slots, reading row 0 of tableau
            // entries in row-major order: with columnCount3 = 4, the third slot of the second row
            // is entry 6.
            int rowTop = originY;
            int slotIndex1 = 0;

            for(int colIndex1 = 0; colIndex1 < gridColumns; rowTop += cardOffsetY[0]) {
               int col97 = originX;

               for(int i = 0; i < columnCount3; col97 += cardOffsetX) {
                  paintCard(graphics, tableau[slotIndex1++][0], col97, rowTop);
                  if(pulseOn && !finished && isFree(col97, rowTop, cardW, cardGap)) {
                     cursorPos = slotIndex1 - 1;
                     setHintCount(cursorPos);
                  }

                  if(pulseOn && !finished && confirmExit && boardReady && col97 < targetX && col97 + cardW > targetX && rowTop < loseCount && rowTop + cardGap > loseCount) {
                     cursorPos = slotIndex1 - 1;
                     setHintCount(cursorPos);
                     pendingAction = 53;
                  }

                  ++i;
               }

               ++colIndex1;
            }
         default:
      }
   }

   private static void drawSelection(Graphics graphics) {
      // Runs only while showHud is set and activeSlot is positive.
      if(showHud && activeSlot > 0) {
         int column;
         int row;
         // alternates between the two positions of the current entry
         if(blinkTimer < blinkLimit >> 1) {
            column = cursorTable[cursorX][0];
            row = cursorTable[cursorX][1];
         } else {
            column = cursorTable[cursorX][2];
            row = cursorTable[cursorX][3];
         }

         int cx103 = originX + column * cardOffsetX;
         int cy103 = originY + row * cardOffsetY[column];
         paintCard(graphics, tableau[column][row], cx103, cy103);
         // 4 - 1 binds before &, so this is blinkTimer & 3: the overlay shows on three ticks of
         // every four, e.g. 5, 6 and 7 but not 8.
         if((blinkTimer & 4 - 1) != 0) {
            // With alphaBlending the fill goes through ShapeDraw.fillArea; otherwise an opaque
            // black rectangle is drawn.
            if(alphaBlending) {
               ShapeDraw.fillArea(graphics, cx103, cy103, cardW, cardGap, 0);
            } else {
               graphics.setColor(0);
               graphics.fillRect(cx103, cy103, cardW, cardGap);
            }

            drawBackSprite(graphics, 24 + 100, cx103 + (cardW >> 1), cy103 + (cardGap >> 1));
         }
      }
   }

   private static void drawBanner(Graphics graphics) {
      if(dirty) {
         drawTitleBar(graphics, labelText[2 + 1][26]);
      }

   }

   private static void drawMarker(Graphics graphics, int x, int y) {
      drawBackSprite(graphics, 61, x, y);
   }

   static void drawBackdrop(Graphics graphics) {
      // The frame and edge tiles are drawn when play is not in state 2 and not finished, when
      // bounceOn is set, or when there is no backgroundImage.
      if(gameState != 2 && !finished || bounceOn || backgroundImage == null) {
         // In state 2 without a background image the bottom band is painted first so the tiles
         // cover it.
         if(gameState == 2 && backgroundImage == null) {
            drawPanel(graphics, 0, screenHeight - animTarget, screenWidth, animTarget, 0, 144);
         }

         drawTiledFrame(graphics);

         int step;
         // Left and right columns step by sprite 109's height, top and bottom rows by sprite 108's
         // width; the last tile may run past the edge.
         for(step = 0; step < screenHeight; step += dropTargetX[109]) {
            drawBackSprite(graphics, 109, 0, step);
            drawBackSprite(graphics, 109, screenWidth - sideMargin, step);
         }

         for(step = 0; step < screenWidth; step += dropTargetY[108]) {
            drawBackSprite(graphics, 108, step, 0);
            drawBackSprite(graphics, 108, step, screenHeight - bottomMargin);
         }
      }

      // The two top corner pieces use this wider condition; the bottom two are always drawn.
      if(compactLayout || gameState != 2 && !finished || bounceOn) {
         paintStack(graphics, 154, 6, 0, 0, 0);
         paintStack(graphics, 154, 6, screenWidth - dropTargetY[154], 0, 1);
      }

      paintStack(graphics, 154, 6, 0, screenHeight - dropTargetX[154], 2);
      paintStack(graphics, 154, 6, screenWidth - dropTargetY[154], screenHeight - dropTargetX[154], 3);
      if(finished) {
         return;
      }

      // Cases fall through: state 5 returns under autoMove and otherwise joins 1 and 9, which skip
      // the piece in screen modes 1 and 2 and return while alarmActive, then join 3, 4, 6 and 12.
      switch(gameState) {
         case 5:
            if(autoMove) {
               return;
            }
         case 1:
         case 9:
            if(GameScreen.screenMode == 1 || GameScreen.screenMode == 2) {
               break;
            }

            if(alarmActive) {
               return;
            }
         case 3:
         case 4:
         case 6:
         case 12:
            // The shift applies to the whole difference, centring the piece between panelPadding
            // and bottomMargin in the band: animTarget 40, bottomMargin 6 and panelPadding 4 give
            // screenHeight - 40 + 4 + 15.
            paintStack(graphics, 160, 8, screenWidth >> 1, screenHeight - animTarget + panelPadding + (animTarget - bottomMargin - panelPadding >> 1), 5);
            break;
         default:
            break;
      }

   }

   private static void drawCursor2(Graphics graphics) {
      // Paints the bottom band, tiled frame and edge tiles with no condition, the same sequence
      // drawBackdrop draws under its condition.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawPanel(graphics, 0, screenHeight - animTarget, screenWidth, animTarget, 0, 144);
      drawTiledFrame(graphics);

      int step;
      for(step = 0; step < screenHeight; step += dropTargetX[109]) {
         drawBackSprite(graphics, 109, 0, step);
         drawBackSprite(graphics, 109, screenWidth - sideMargin, step);
      }

      for(step = 0; step < screenWidth; step += dropTargetY[108]) {
         drawBackSprite(graphics, 108, step, 0);
         drawBackSprite(graphics, 108, step, screenHeight - bottomMargin);
      }

   }

   static void drawCaption(Graphics graphics, int x75, int y75) {
      // Layered like drawCursor: edge 14 at +maxDepth, then sprite 90 over it.
      drawEdge(graphics, 14, x75 + maxDepth, y75 + maxDepth);
      drawBackSprite(graphics, 90, x75, y75);
   }

   // Corners first, then the top/bottom and left/right edge tiles, each clipped between the corners.
   private static void drawTiledFrame(Graphics graphics) {
      // Draws nothing until cardFaceImages and cardFaceCodes are both set.
      if(cardFaceImages != null && cardFaceCodes != null) {
         int clipX76 = graphics.getClipX();
         int clipY76 = graphics.getClipY();
         int clipWidth76 = graphics.getClipWidth();
         int clipHeight76 = graphics.getClipHeight();
         // Edge tiles fill only between the corners: with screenWidth 240 and cardTopY[8] = 12 the
         // top strip spans x 12 to 228.
         short x79 = cardTopY[8];
         drawEdge(graphics, 8, 0, 0);
         drawEdge(graphics, 6, screenWidth, 0);
         drawEdge(graphics, 2, 0, screenHeight);
         drawEdge(graphics, 5, screenWidth, screenHeight);

         int x = x79;
         int y = 0;
         int w = screenWidth - (x79 << 1);
         int h = screenHeight;
         if(x < clipX76) {
            w -= clipX76 - x;
            x = clipX76;
         }
         // The strip starts at y 0, so this is the same clip intersection as the others with y
         // written as a literal.
         if(0 < clipY76) {
            h -= clipY76 - 0;
            y = clipY76;
         }
         if(x + w > clipX76 + clipWidth76) {
            w = clipX76 + clipWidth76 - x;
         }
         if(y + h > clipY76 + clipHeight76) {
            h = clipY76 + clipHeight76 - y;
         }
         graphics.setClip(x, y, w, h);

         int x80;
         for(x80 = x79; x80 < screenWidth - x79; x80 += cardTopY[7]) {
            drawEdge(graphics, 7, x80, 0);
            drawEdge(graphics, 1, x80, screenHeight);
         }

         x = 0;
         y = x79;
         w = screenWidth;
         h = screenHeight - (x79 << 1);
         if(x < clipX76) {
            w -= clipX76 - x;
            x = clipX76;
         }
         if(y < clipY76) {
            h -= clipY76 - y;
            y = clipY76;
         }
         if(x + w > clipX76 + clipWidth76) {
            w = clipX76 + clipWidth76 - x;
         }
         if(y + h > clipY76 + clipHeight76) {
            h = clipY76 + clipHeight76 - y;
         }
         graphics.setClip(x, y, w, h);

         int y81;
         for(y81 = x79; y81 < screenHeight - x79; y81 += edgeHeights[3]) {
            drawEdge(graphics, 3, 0, y81);
            drawEdge(graphics, 4, screenWidth, y81);
         }

         // Restores the caller's clip, which both strips replaced.
         graphics.setClip(clipX76, clipY76, clipWidth76, clipHeight76);
      }

   }

   private static void drawPointer(Graphics graphics) {
      switch(gameMode) {
      case 0:
      case 10:
         // Free cells run from freeCellX, freeCellWidth apart, and their cursor indexes follow the
         // tableau columns, e.g. columnCount4 = 8 and cell 1 give 9.
         int i83 = 0;

         for(int freeCellX83 = freeCellX; i83 < columnCount; freeCellX83 += freeCellWidth) {
            if(cellStates[i83] == 0) {
               drawMarker(graphics, freeCellX83, freeCellY);
               // Modes 0 and 10 also show empty cells as markers and accept drops on them.
               if(pulseOn && !finished && confirmExit && boardReady && freeCellX83 < targetX && freeCellX83 + cardW > targetX && freeCellY < loseCount && freeCellY + cardGap > loseCount) {
                  cursorPos = columnCount4 + i83;
                  cursorFrame = 0;
                  pendingAction = 53;
               }
            } else {
               paintCard(graphics, cellStates[i83], freeCellX83, freeCellY);
               if(pulseOn && !finished && isFree(freeCellX83, freeCellY, cardW, cardGap)) {
                  cursorPos = columnCount4 + i83;
                  cursorFrame = 0;
               }
            }

            ++i83;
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
         int i82 = 0;

         for(int freeCellX82 = freeCellX; i82 < columnCount; freeCellX82 += freeCellWidth) {
            if(cellStates[i82] != 0) {
               paintCard(graphics, cellStates[i82], freeCellX82, freeCellY);
               if(pulseOn && !finished && isFree(freeCellX82, freeCellY, cardW, cardGap)) {
                  cursorPos = columnCount4 + i82;
                  cursorFrame = 0;
               }
            }

            ++i82;
         }
      default:
      }
   }

   private static void drawDialog(Graphics graphics) {
      // Clipped to the dialog box; its four lines start one clockSeconds spacing below dialogY.
      graphics.setClip(dialogX, dialogY, dialogWidth, clockMinutes);
      drawPanel(graphics, dialogX, dialogY, dialogWidth, clockMinutes, 0, 160);
      graphics.setColor(16777215);
      // The outline is one pixel short in each size so it stays inside the clip set above.
      graphics.drawRect(dialogX, dialogY, dialogWidth - 1, clockMinutes - 1);
      int cx = dialogX + (dialogWidth >> 1);
      int centerY = dialogY + clockSeconds;
      // Lines are centred on cx with buttons[dealMode]: a title, then formatTime(elapsedMillis),
      // moveCount and elapsedBase after their labels.
      buttons[dealMode].drawText(graphics, labelText[2 + 1][0], cx, centerY, 33);
      centerY += clockSeconds;
      buttons[dealMode].drawText(graphics, new StringBuffer().append(labelText[2 + 1][22]).append(formatTime(elapsedMillis)).toString(), cx, centerY, 33);
      centerY += clockSeconds;
      buttons[dealMode].drawText(graphics, new StringBuffer().append(labelText[2 + 1][23]).append(moveCount).toString(), cx, centerY, 33);
      centerY += clockSeconds;
      buttons[dealMode].drawText(graphics, new StringBuffer().append(labelText[2 + 1][24]).append(elapsedBase).toString(), cx, centerY, 33);
   }

   static void drawButton(Graphics graphics, int buttonId, int x140, int y140) {
      int btnW140;
      int btnH140;
      // Button 97 uses edge 11 and lifts its overlay frame 6 by sprite 199's height; every other
      // id uses edge 12 and frame 7 at the button position.
      switch(buttonId) {
      case 97:
         btnW140 = 11;
         btnH140 = -dropTargetX[199];
         break;
      default:
         btnW140 = 12;
         btnH140 = 0;
      }

      drawEdge(graphics, btnW140, x140 + maxDepth, y140 + maxDepth);
      drawBackSprite(graphics, buttonId, x140, y140);
      paintStack(graphics, 199, 6, x140, y140 + btnH140, buttonId == 97?6:7);
   }

   static void drawIcon(Graphics graphics, int x146, int y146) {
      // 1 + x - 1 cancels, so the sprite id is cardCols[dragStartX] itself.
      drawBackSprite(graphics, 1 + cardCols[dragStartX] - 1, x146, y146);
   }

   private static void drawHud(Graphics graphics) {
      // Draws the held stack only when boardReady and heldCount is nonzero; unlike drawCursor, the
      // position leaves out marginX and marginY.
      if(boardReady && heldCount != 0) {
         graphics.setColor(0);
         int x = baseX + heldOffsetX + GameScreen.toPixels(anchorX);
         int y93 = baseY + heldOffsetY + GameScreen.toPixels(anchorY);
         if(pulseOn && !finished && cheatEnabled) {
            int x94 = baseX + heldOffsetX;
            int y94 = baseY + heldOffsetY;
            x = x94 + (dragStartX2 - dragOriginX);
            y93 = y94 + (dragStartY2 - dragOriginY);
         }

         // The drop point is the centre of the first held card, e.g. x 100 with cardW 30 gives
         // targetX 115; the hit tests in the other draw methods read it.
         targetX = x + (cardW >> 1);
         loseCount = y93 + (cardGap >> 1);
         int y95 = y93;

         for(int i = 0; i < heldCount; ++i) {
            // Each held card is drawn against the full screen clip, whatever the previous draw
            // left.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            paintFrame(graphics, x + maxDepth, y95 + maxDepth);
            paintCard(graphics, pieceIds[i], x, y95);
            // Held cards stack downwards using the selected-row spacing.
            y95 += selectedRowHeight;
         }

      }
   }
}
