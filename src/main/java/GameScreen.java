/*
 * Runs a MIDP game's front-end screens out of static fields: a menu driven by a byte table, a
 * scrolling text viewer that also serves as the mode list and the detail screen, a customise
 * carousel, a loading bar and two small prompts. Three blocking loops, menuLoop, runTextLoop and
 * runCustomizeLoop, read GameState.pendingAction each frame, update the shared fields, call
 * uiHost.tick() and pace themselves with markTime and throttle. The paint methods read those same
 * fields and set pendingAction from taps and drags. The single resourceLoader instance resolves
 * resource paths, undoes optional XOR scrambling, decodes text and wraps lines. Settings go
 * through a byte buffer that writes forward and reads backward from its end, stored as one
 * RecordStore record. init must run before any painting, and openText, setMenu and initLayout must
 * each run before their screen's loop or paint.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All screen state is static; the instance methods read resources through
 * getClass().getResourceAsStream and are reached through resourceLoader, which createHandle must
 * set first.
 */
public final class GameScreen {
   static int modeIconTop;
   /**
    * Selects the screen: 0 is the plain text or list view, 1 the mode carousel with its text
    * below, and 2 the detail screen; menuLoop and paint switch on it.
    */
   static int screenMode = 0;
   static int sparkleCount = 2;
   static int tabCount = 4;
   static int colorRed = 16711680;
   static int colorYellow = 16776960;
   /**
    * One-shot nudge of plus or minus 2 set by up and down input; drawArrow applies it to the first
    * arrow of the matching direction and then resets it to 0.
    */
   static int scrollDelta;
   static int arrowSize = 7;
   static boolean hasIcon;
   static boolean hasScroll;
   private static int frameCounter;
   static int tickCounter;
   static int selectedIndex;
   static int subIndex;
   static int customizeTab;
   static TextFont[] fonts;
   /**
    * Holds a name packed four characters per int for bytesToString; readResource passes the result
    * to Class.forName to pick how it reads.
    */
   static int[] intTable = new int[] { 1668246830, 1852795753, 1630432617, 1680766313, 776369516, 1816355182, 1986097920 };
   /**
    * Set by init; the loops call its tick() every frame, and taps raise its navigatePulse or
    * selectPulse flags.
    */
   static GameState uiHost = null;
   static int screenHeight;
   static int progressTotal;
   static int loadingGap;
   static boolean textDirty;
   static int progressBarHeight;
   static Image bufferImage;
   static int progressPos;
   static int progressPixels;
   static int prevProgressPixels;
   static String pendingTitle;
   static long lastFrameTime;
   static int progressBarWidth;
   static int progressBarX;
   static int progressBarY;
   static boolean autoScroll;
   /**
    * Added to scrollPos each frame in automatic mode, in 8.8 fixed point, so 256 moves the text
    * one pixel per frame and 128 half a pixel.
    */
   static int autoScrollSpeed = 256;
   static boolean[] cheatFlags;
   static int cheatStep;
   static long lastKeyTime;
   static String currentText;
   static boolean textFromResource;
   static int modeTextHeight;
   static int panelBodyHeight;
   static int difficultyTextHeight;
   static int lineCount;
   static boolean showHint;
   static String[] lines;
   static int totalHeight;
   /**
    * Scroll position in 8.8 fixed point. paint draws the first body line at viewY + textViewHeight
    * - scrollPos/256, so scrollPos = toFixed(textViewHeight) puts that line at the top of the
    * view.
    */
   static int scrollPos;
   /**
    * Drag distance in 8.8 fixed point, shown while the finger is down and added to scrollPos on
    * release.
    */
   static int pendingScroll;
   /**
    * Key-driven scroll momentum in 8.8 fixed point; each up or down frame changes it by 256, and
    * runTextLoop decays it by 128 per frame toward 0.
    */
   static int slide;
   static int panelWidth;
   static int textViewHeight;
   static int contentWidth;
   static int viewX;
   static int viewY;
   static int panelX;
   static int panelY;
   static int scrollMax;
   static int scrollMin;
   static int contentBottomMargin;
   static int textPaddingX;
   static int markerColumnWidth;
   static int contentY;
   static int dragDelta;
   /**
    * Default extension, packed for bytesToString, that resolvePath appends to names without a dot.
    */
   static int[] suffixBytes = new int[] { 779120231 };
   private static Random rng = new Random();
   static int iconGap;
   /**
    * Settings buffer: writeBytes appends at bufferPos, while the read methods move bufferPos back
    * and take bytes from the end, so values come back in the reverse of the order they were
    * written.
    */
   static byte[] byteBuffer;
   static int bufferPos = 0;
   static int markerY;
   static int markerHeight;
   static int markerWidth;
   static int markerRange;
   static int markerX;
   static int markerTop;
   static int rowStep;
   static int listHeight;
   static int iconSpacing = 2;
   static int carouselOffset;
   static int rowGap;
   static int listTop;
   static int dragOffset;
   static long frameStart;
   static long frameEnd;
   public static GameScreen resourceLoader;
   /**
    * Each row is both a menu and an item. As a menu: [1] title label, [2] item count, [3] saved
    * selected row, [4..] item ids. As an item: [0] kind (1 action, 2 option, 3 submenu); for
    * options [1] is the choice count, [2] the current choice, [3] nonzero when enabled, and [4 +
    * choice] the label.
    */
   static byte[][] menuTable;
   static boolean inGame;
   static int visibleRowsHeight;
   /**
    * Index of the first visible menu row; updateMenuLayout, the key handling and the drag release
    * keep it in 0 .. itemCount - rowsFit.
    */
   static byte firstRow;
   static int viewHeight;
   static byte currentMenu;
   static byte selectedRow;
   /**
    * Number of menu rows that fit in viewHeight, computed by updateMenuLayout.
    */
   static byte rowsFit;
   static byte visibleRows;
   static int rowSpacing;
   static int itemHeight;
   static String[] labels;
   static int maxLabelWidth;
   static int visibleMargin = 5;
   static byte titleLabelIndex;
   static int menuWidth;
   static int menuHalf;
   static int menuX;
   static int menuY;
   static int menuBaseY;
   static int previewCardCount;
   static int carouselStep;
   static int previewCardStep;
   static int sectionGap;
   static int carouselHeight;
   static int previewHeight;
   static int[] sparkleTimers;
   static int openAnimWidth;
   static int openAnimStep;
   static int carouselWidth;
   static int previewWidth;
   static int carouselX;
   static int previewX;
   static int carouselY;
   static int previewY;
   static int previewPadding;
   static int screenWidth;
   static int defaultKey = 100;

   /**
    * Returns v or its negation; randomRange relies on it to turn nextInt() into a non-negative
    * value before the modulo.
    */
   public static int abs(final int v) {
      if (v >= 0) {
         return v;
      } else {
         return -v;
      }
   }

   /**
    * Copies data after the current end and advances bufferPos. When the array lacks room nothing
    * is written and false is returned; for example, capacity 10 with bufferPos 8 rejects a 3-byte
    * write.
    */
   public static final boolean writeBytes(final byte[] data) {
      if (byteBuffer.length - bufferPos < data.length) return false;
      final int end = bufferPos + data.length;
      for (int i = bufferPos, k = 0; i < end; i++, k++) {
         byteBuffer[i] = data[k];
      }
      bufferPos = end;
      return true;
   }

   /**
    * Lifts a negative value by 65536, the 16-bit two's-complement unsigned form also used by
    * shortToBytes; readLong only passes it non-negative products, which come back unchanged.
    */
   private static long unsignedLong(final int value) {
      if (value >= 0) {
         return value;
      } else {
         return 65536 + value;
      }
   }

   /**
    * Masks to 0..255, so byte -1 becomes 255; the multi-byte readers need this to avoid
    * sign-extending each byte.
    */
   private static int unsignedByte(final byte value) {
      return value & 255;
   }

   /**
    * Handles left and right on the selected row. It first saves the row into the menu's slot [3],
    * and only enabled option items (kind 2 with a nonzero [3]) react.
    */
   private static void activateItem(final boolean right) {
      menuTable[currentMenu][3] = selectedRow;
      final byte itemId = menuTable[currentMenu][selectedRow + 4];
      switch (menuTable[itemId][0]) {
         case 2:
            if (menuTable[itemId][3] == 0) {
               return;
            }

            // Kept to detect the two volume transitions below: from 0 to above 0, which starts
            // sound, and from above 0 to 0, which stops it.
            final int prevVolume = GameState.volume;

            // Volume is item 8 outside play and item 1 during play. Right raises the choice index
            // up to count - 1 and the volume by 10, capped at 100; left lowers both, with a floor
            // of 0.
            if ((itemId == 8 && !inGame) || (itemId == 1 && inGame)) {
               if (right) {
                  if (menuTable[itemId][2] < menuTable[itemId][1] - 1) {
                     menuTable[itemId][2]++;
                  }

                  GameState.volume = GameState.volume + 10;
                  if (GameState.volume > 100) {
                     GameState.volume = 100;
                  }

                  GameState.setVolume(GameState.volume);

                  if (prevVolume == 0 && GameState.volume > 0) {
                     GameState.soundActive = true;
                     if (SoundManager.display == null) {
                        GameState.showPleaseWait();
                     }

                     GameState.playMaxTrack();
                  }
               } else {
                  if (menuTable[itemId][2] > 0) {
                     menuTable[itemId][2]--;
                  }

                  GameState.volume = GameState.volume - 10;
                  if (GameState.volume < 0) {
                     GameState.volume = 0;
                  }

                  GameState.setVolume(GameState.volume);

                  if (prevVolume != 0 && GameState.volume == 0) {
                     GameState.soundActive = false;
                     GameState.stopMusic();
                  }
               }
            }

            // The vibration, layout and music options ignore direction and cycle forward, wrapping
            // to 0 after count - 1; for example, with 3 choices, choice 2 goes to 0. Choice 0
            // means vibration on.
            if (itemId == 9 && !inGame) {
               if (menuTable[itemId][2] < menuTable[itemId][1] - 1) {
                  menuTable[itemId][2]++;
               } else {
                  menuTable[itemId][2] = 0;
               }

               if (menuTable[itemId][2] == 0) {
                  GameState.vibrationOn = true;
                  Midlet.vibrate();
               } else {
                  GameState.vibrationOn = false;
               }
            }

            // Choice 0 selects the framed layout; when it changes during play, GameState.initAll
            // is run again.
            if ((itemId == 32 && GameState.mainMenuActive) || (itemId == 17 && inGame)) {
               if (menuTable[itemId][2] < menuTable[itemId][1] - 1) {
                  menuTable[itemId][2]++;
               } else {
                  menuTable[itemId][2] = 0;
               }
               if (menuTable[itemId][2] == 0) {
                  GameState.framedLayout = true;
               } else {
                  GameState.framedLayout = false;
               }
               if (inGame) {
                  GameState.initAll();
               }
            }

            // For the music option, choice 0 turns music off and any other choice turns it on.
            if (itemId == 33 && GameState.mainMenuActive) {
               if (menuTable[itemId][2] < menuTable[itemId][1] - 1) {
                  menuTable[itemId][2]++;
               } else {
                  menuTable[itemId][2] = 0;
               }
               if (menuTable[itemId][2] == 0) {
                  GameState.musicEnabled = false;
                  return;
               }
               GameState.musicEnabled = true;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Only the background tab (3) can be empty, when backgroundCount is 0 or less; runCustomizeLoop
    * steps past it.
    */
   private static boolean isTabEmpty() {
      if (customizeTab == 3) {
         if (GameState.backgroundCount <= 0) return true;
         return false;
      }
      return false;
   }

   /**
    * Returns text unchanged when it fits. Otherwise it drops trailing characters until the string
    * fits, then swaps the last three for "...". If three or fewer characters are left, no ellipsis
    * is added, and a width of 0 or less gives just "...".
    */
   private static String truncateText(final String text, final int maxWidth, final int font) {
      if (maxWidth <= 0) return "...";
      final StringBuffer stringBuffer = new StringBuffer(text);
      if (fonts[font].stringWidth(text) > maxWidth) {
         while (fonts[font].stringWidth(stringBuffer.toString()) > maxWidth) stringBuffer.delete(stringBuffer.length() - 1, stringBuffer.length());
         if (stringBuffer.length() > 3) {
            for (int i = 0; i < 3; i++) stringBuffer.delete(stringBuffer.length() - 1, stringBuffer.length());
            stringBuffer.append("...");
         }
      }
      return stringBuffer.toString();
   }

   /**
    * Builds the single font. Line spacing is 2 px on screens at least 176 wide and 1 px otherwise,
    * and the pixel size becomes 18 at 360 wide; screenWidth must already be set, which init does
    * first.
    */
   private static void initFonts() {
      fonts = new TextFont[1];
      for (int i = 0; i < 1; i++) {
         fonts[0] = TextFont.load(Integer.toString(0), Integer.toString(0));
         if (screenWidth >= 176) {
            fonts[0].lineSpacing = 2;
         } else {
            fonts[0].lineSpacing = 1;
         }
         if (screenWidth >= 360) {
            fonts[0].pixelSize = 18;
         }
      }
   }

   /**
    * Tries three decodings in turn: the raw bytes, then the bytes after xorRolling with
    * defaultKey, then, if that also fails, the bytes after a second xorRolling (which restores the
    * originals) and an xorCycle seeded from byte 2 minus 3, decoded from offset 3. The seed is
    * read before xorCycle changes the array.
    */
   static final Image loadImage(final String path) {
      byte data[];
      if ((data = resourceLoader.readResource(path, -1)) == null) {
         return null;
      }
      try {
         return Image.createImage(data, 0, data.length);
      } catch (Exception rawError) {
         try {
            return Image.createImage(xorRolling(data, defaultKey), 0, data.length);
         } catch (Exception rollingError) {
            xorRolling(data, defaultKey);
            return Image.createImage(xorCycle(data, data[2] - 3), 3, data.length - 3);
         }
      }
   }

   /**
    * Starts the loading or progress screen. total is the number of steps that advanceProgress() will count
    * up to.
    */
   public static void startProgress(final int total, final int x, final int y, final int width, final int height, final String title) {
      // Resets the counters so advanceProgress starts from an empty bar.
      progressTotal = total;
      prevProgressPixels = 0;
      progressPixels = 0;
      progressPos = 0;
      pendingTitle = title;
      // loadingGap splits the height left after the margins, the bottom band, the mode icon, the
      // bar and two text lines into equal gaps: 7 on tall screens, which also place two sprite-97
      // buttons, and 5 otherwise. paintLoading spaces its rows with it.
      if (!GameState.plainLoading) {
         if (screenHeight > GameState.heightThreshold) {
            loadingGap = (screenHeight - GameState.bottomMargin - GameState.bottomBandHeight - (GameState.spriteHeights[97] << 1) - GameState.spriteHeights[90] - height - (fonts[GameState.fontIndex].getHeight() << 1)) / 7;
         } else {
            loadingGap = (screenHeight - GameState.bottomMargin - GameState.bottomBandHeight - GameState.spriteHeights[90] - height - (fonts[GameState.fontIndex].getHeight() << 1)) / 5;
         }
      }
      progressBarX = x;
      progressBarY = y;
      progressBarWidth = width;
      progressBarHeight = height;
      textDirty = true;
      progressPixels = 0;
      // The bar image is made once and kept until reset(), so later calls with a different size
      // reuse the first image.
      if (bufferImage == null && !GameState.plainLoading) {
         bufferImage = Image.createImage(progressBarWidth, progressBarHeight);
      }
   }

   /**
    * Replaces any buffer with a zero-filled array of capacity bytes and rewinds bufferPos,
    * dropping unread data. Returns false if the allocation throws an Exception.
    */
   public static final boolean allocBuffer(final int capacity) {
      try {
         byteBuffer = null;
         byteBuffer = new byte[capacity];
         bufferPos = 0;
         return true;
      } catch (final Exception exception) {
         return false;
      }
   }

   /**
    * XORs each byte with a key that starts at seed and increases by one, wrapping inside the byte
    * range (127 + 1 becomes -128). Running it again with the same seed restores the data.
    */
   private static final byte[] xorCycle(final byte[] data, final int seed) {
      final int len = data.length;
      byte key = (byte) seed;
      for (int i = 0; i < len; ++i) {
         data[i] ^= key;
         key++;
      }
      return data;
   }

   /**
    * XORs each byte with key, increasing key and wrapping from 255 to 0. It works in place and
    * reverses itself: a second call with the same key restores the data.
    */
   private static byte[] xorRolling(final byte[] data, int key) {
      if (data == null) {
         return null;
      }
      for (int length = data.length, i = 0; i < length; ++i) {
         data[i] ^= key;
         key++;
         if (key > 255) {
            key = 0;
         }
      }
      return data;
   }

   /**
    * Drops the wrapped lines after a text screen closes; openText must run again before paint or
    * runTextLoop.
    */
   public static void clearText() {
      lines = null;
      cheatFlags = null;
   }

   /**
    * Clears the loading screen so the next startProgress recreates the bar image.
    */
   public static void reset() {
      pendingTitle = null;
      progressPos = 0;
      progressTotal = 0;
      textDirty = true;
      bufferImage = null;
   }

   public static final void clearBuffer() {
      byteBuffer = null;
      bufferPos = 0;
   }

   /**
    * Type 0 points up, 1 down, 2 left and 3 right. When sprite 91 is loaded, it draws sprite 91 +
    * type; otherwise it draws lines in two colours.
    */
   private static void drawArrow(final Graphics graphics, final int type, int x, int y, final int color, final int shadeColor, final boolean animated) {
      // blinking arrows nudge by two pixels every other half-cycle
      if (animated && (frameCounter & 15) > 8) {
         switch (type) {
            case 0:
               y -= 2;
               break;
            case 1:
               y += 2;
               break;
            case 2:
               x -= 2;
               break;
            case 3:
               x += 2;
               break;
            default:
               break;
         }
      }
      // Only an up arrow takes a negative delta and only a down arrow a positive one, and the
      // delta is cleared so it moves a single arrow once.
      if (scrollDelta != 0 && (scrollDelta < 0 && type == 0 || scrollDelta > 0 && type == 1)) {
         y += scrollDelta;
         scrollDelta = 0;
      }
      if (GameState.spriteImages[GameState.spriteSlots[91]] != null) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         GameState.drawSprite(graphics, 91 + type, x, y);
         return;
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int startX = 0;
      int startY = 0;
      int endX = 0;
      int endY = 0;
      // The fallback arrow is a stack of lines shrinking by 2 px toward the tip. With arrowSize 7,
      // type 0 draws lengths 7, 5, 3 and 1 at y, y - 1, y - 2 and y - 3, so the point faces up.
      for (int lineLength = arrowSize; lineLength > 0; lineLength -= 2) {
         switch (type) {
            case 0:
               endX = -(startX = -(lineLength >> 1));
               startY = endY = -(arrowSize - lineLength >> 1);
               break;
            case 1:
               endX = -(startX = -(lineLength >> 1));
               startY = endY = arrowSize - lineLength >> 1;
               break;
            case 2:
               startX = endX = -(arrowSize - lineLength >> 1);
               endY = -(startY = -(lineLength >> 1));
               break;
            case 3:
               startX = endX = arrowSize - lineLength >> 1;
               endY = -(startY = -(lineLength >> 1));
               break;
            default:
               break;
         }
         graphics.setColor(color);
         graphics.drawLine(x + startX, y + startY, x + endX, y + endY);
         // Each line except the widest gets a second line inset by one pixel at both ends in
         // shadeColor. The method returns at the 1-pixel tip, where no inset line is possible.
         if (lineLength != arrowSize) {
            switch (type) {
               case 0:
               case 1:
                  if (startX == 0) {
                     return;
                  }
                  startX++;
                  endX--;
                  break;
               case 2:
               case 3:
                  if (startY == 0) {
                     return;
                  }
                  startY++;
                  endY--;
                  break;
               default:
                  break;
            }
            graphics.setColor(shadeColor);
            graphics.drawLine(x + startX, y + startY, x + endX, y + endY);
         }
      }
   }

   /**
    * Tiles sprite 98 down the left edge and sprite 99 down the right edge, stepping by sprite
    * 111's height. It clips to the band so the last tile cannot overrun, then restores a
    * full-screen clip.
    */
   private static void drawPanelSides(final Graphics graphics, final int x, final int y, final int width, final int height) {
      graphics.setClip(0, y, screenWidth, height);
      final short step = GameState.spriteHeights[111];
      for (int tileY = y; tileY < y + height; tileY += step) {
         GameState.drawSprite(graphics, 98, x, tileY);
         GameState.drawSprite(graphics, 99, x + width, tileY);
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Draws a highlight box. The side thickness is half of sprite 111's width; the body fill is
    * inset by panelPadding at top and bottom; sides come from drawPanelSides or, with tiled
    * borders, paintColumn. Borders run along the top and bottom, and end caps 111 and 110 sit at
    * mid height.
    */
   private static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
      final int thickness = GameState.spriteWidths[111] >> 1;
      final int bodyX = x + thickness;
      final int bodyWidth = width - (thickness << 1);
      graphics.setColor(31643);
      graphics.setClip(bodyX, y + GameState.panelPadding, bodyWidth, height - (GameState.panelPadding << 1));
      graphics.fillRect(bodyX, y + GameState.panelPadding, bodyWidth, height - (GameState.panelPadding << 1));
      if (!GameState.tiledBorders) {
         drawPanelSides(graphics, bodyX, y + GameState.panelPadding, bodyWidth, height - (GameState.panelPadding << 1));
      } else {
         GameState.paintColumn(graphics, bodyX, y, height);
         GameState.paintColumn(graphics, bodyX + bodyWidth - GameState.spriteWidths[101], y, height);
      }
      GameState.tileHorizontalBorder(graphics, bodyX, bodyWidth, y);
      GameState.tileHorizontalBorder(graphics, bodyX, bodyWidth, y + height - GameState.panelPadding);
      final int midY = y + (height >> 1);
      GameState.drawSprite(graphics, 111, bodyX - thickness, midY);
      GameState.drawSprite(graphics, 110, bodyX + bodyWidth - thickness, midY);
   }

   /**
    * Fills the rectangle with the current background's tile, stepping both ways by sprite 48's
    * width, and clips so edge tiles are cut.
    */
   private static void drawTiles(final Graphics graphics, final int x, final int y, final int width, final int height) {
      graphics.setClip(x, y, width, height);
      final short tileSize = GameState.spriteWidths[48];
      for (int tileY = y; tileY < y + height; tileY += tileSize) {
         for (int tileX = x; tileX < x + width; tileX += tileSize) {
            GameState.drawSprite(graphics, GameState.imageIndexes[GameState.backgroundIndex] + 48, tileX, tileY);
         }
      }
   }

   /**
    * Draws five rating slots, sprite 88 for the first filled and sprite 89 for the rest, spaced
    * 1.5 sprite widths apart; for example, a 10 px sprite gives a 15 px step.
    */
   private static void drawRating(final Graphics graphics, final int filled, int x, final int y) {
      final int step = GameState.spriteWidths[88] + (GameState.spriteWidths[88] >> 1);
      for (int i = 0; i < 5; ++i) {
         final int index = (i < filled) ? 88 : 89;
         GameState.drawSprite(graphics, index, x, y);
         x += step;
      }
   }

   /**
    * Alignment 1 draws the left soft key and turns a tap on the left half of the bottom band into
    * action 21; alignment 2 does the same on the right with action 22. Any other alignment draws
    * at 0,0 and takes no taps.
    */
   private static void drawSoftKey(final Graphics g, final int icon, final int alignment) {
      g.setClip(0, 0, screenWidth, screenHeight);
      int x = 0, y = 0;
      switch (alignment) {
         case 1:
            x = GameState.spriteWidths[154];
            y = screenHeight - GameState.bottomBandHeight + GameState.panelPadding + 1;
            if (GameState.isTapped(0, y, screenWidth >> 1, screenHeight - y)) {
               GameState.pendingAction = 21;
               uiHost.selectPulse = true;
            }
            break;
         case 2:
            x = screenWidth - GameState.spriteWidths[154] - GameState.spriteWidths[112];
            y = screenHeight - GameState.bottomBandHeight + GameState.panelPadding + 1;
            if (GameState.isTapped(screenWidth >> 1, y, screenWidth >> 1, screenHeight - y)) {
               GameState.pendingAction = 22;
               uiHost.selectPulse = true;
            }
            break;
         default:
            break;
      }
      // Each icon has four frames, starting at sprite 112 + 4 * icon; for example, icon 1 uses 116
      // to 119.
      final int frame = (icon << 2) + 112;
      if (GameState.spriteImages[9] != null) {
         GameState.drawAnimatedSprite(g, frame, 4, x, y, 12);
         return;
      }
      GameState.drawSprite(g, frame, x, y);
   }

   /**
    * Draws a title bar of menuHeight() height starting at y top, with the text centred. When arrows
    * is true it adds blinking left and right arrows, and a tap on either half sends event 52 or
    * 54.
    */
   private static void drawTitle(final Graphics graphics, final String text, final boolean arrows, final int top) {
      // Draws the bar under the title full width when tutorialPending is set without the framed
      // layout, and inset by sideMargin otherwise.
      final int barHeight = menuHeight();
      if (!GameState.framedLayout && GameState.tutorialPending) {
         GameState.drawHorizontalBar(graphics, 0, screenWidth, top + barHeight);
      } else {
         GameState.drawHorizontalBar(graphics, GameState.sideMargin, screenWidth - (GameState.sideMargin << 1), top + barHeight);
      }
      final int centerY = top + (barHeight >> 1);
      fonts[GameState.fontIndex].drawString(graphics, text, screenWidth >> 1, centerY, 3);
      if (arrows) {
         // Places the arrows a quarter of the way into the space beside the header text, pushed
         // out by the cap sprite and half an arrow, and never nearer the edge than both sprite
         // widths together.
         int xpadding = screenWidth - GameState.headerTextWidth >> 2;
         xpadding += GameState.spriteWidths[109] + (GameState.spriteWidths[91] >> 1);
         if (xpadding < GameState.spriteWidths[109] + GameState.spriteWidths[91]) {
            xpadding = GameState.spriteWidths[109] + GameState.spriteWidths[91];
         }
         drawArrow(graphics, 2, xpadding, centerY, colorRed, colorYellow, true);
         drawArrow(graphics, 3, screenWidth - xpadding, centerY, colorRed, colorYellow, true);
         if (GameState.isTapped(0, centerY - (barHeight >> 1), screenWidth >> 1, barHeight)) {
            GameState.pendingAction = 52;
            uiHost.navigatePulse = true;
         }
         if (GameState.isTapped(screenWidth >> 1, centerY - (barHeight >> 1), screenWidth >> 1, barHeight)) {
            GameState.pendingAction = 54;
            uiHost.navigatePulse = true;
         }
      }
   }

   /**
    * Turns "abc" into "/abc" followed by the default suffix, and leaves "/a.png" as it is. Any dot
    * anywhere in the path, including a directory name, counts as an extension; an empty name
    * becomes "/" plus the suffix.
    */
   private static String resolvePath(String path) {
      // prefix a root slash and append the default suffix when no extension is present
      try {
         if (path.length() > 0) {
            if (path.charAt(0) != '/') {
               path = new String('/' + path);
            }
         } else {
            path = new String('/' + path);
         }
         boolean noDot = true;
         for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '.') {
               noDot = false;
            }
         }
         if (noDot) {
            path = path + bytesToString(suffixBytes);
         }
         return path;
      } catch (Exception e) {
      }
      return path;
   }

   /**
    * Hatches a rectangle with 45-degree lines two pixels apart, after intersecting it with the
    * current clip. Lines start both along the top edge and down the left edge, each as long as the
    * shorter side, and the caller's clip is restored afterwards. A zero width, height or
    * visibility draws nothing.
    */
   static final void drawDashes(final Graphics graphics, final int x, final int y, int width, int height, final int color, final int visibility) {
      if (width > 0 && height > 0 && visibility > 0) {
         try {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipW = graphics.getClipWidth();
            final int clipH = graphics.getClipHeight();
            int left = x;
            int top = y;
            if (left < clipX) {
               width -= clipX - left;
               left = clipX;
            }
            if (top < clipY) {
               height -= clipY - top;
               top = clipY;
            }
            if (left + width > clipX + clipW) {
               width = clipX + clipW - left;
            }
            if (top + height > clipY + clipH) {
               height = clipY + clipH - top;
            }
            // Width and height here are the parts left after clipping; the line starts below still
            // use the unclipped x and y, and the new clip cuts off what falls outside.
            if (width > 0 && height > 0 && x >= -width) {
               graphics.setClip(left, top, width, height);
               int offsetX = 0;
               int offsetY = 0;
               // keep the diagonal pattern aligned to even pixels
               if ((x != x >> 1 << 1) ^ (y != y >> 1 << 1)) {
                  offsetX++;
                  offsetY++;
               }
               int length = width;
               if (width > height) {
                  length = height;
               }
               graphics.setColor(color);
               for (int px = x + offsetX; px < x + width; px += 2) {
                  graphics.drawLine(px, y, px + length, y + length);
               }
               for (int py = y + offsetY; py < y + height; py += 2) {
                  graphics.drawLine(x, py, x + length, py + length);
               }
            }
            graphics.setClip(clipX, clipY, clipW, clipH);
            return;
         } catch (Exception e) {
            return;
         }
      }
   }

   /**
    * Packs each int as two little-endian bytes through shortToBytes, so an array of n values takes
    * 2n bytes, which readInts(n) reads back.
    */
   public static final byte[] intsToBytes(final int[] array) {
      final byte[] byteArray = new byte[array.length * 2];
      for (int i = 0, pos = 0; i < array.length; ++i, pos += 2) {
         final byte[] bytes = shortToBytes(array[i]);
         byteArray[pos] = bytes[0];
         byteArray[pos + 1] = bytes[1];
      }
      return byteArray;
   }

   /**
    * Splits value into four little-endian bytes by repeated division; for example, 258 gives {2,
    * 1, 0, 0}, the layout readLong reads back.
    */
   public static final byte[] longToBytes(final long value) {
      final long byte3 = (int) (value / 16777216L);
      final long byte2 = (int) ((value - byte3 * 16777216L) / 65536L);
      final long byte1 = (int) ((value - byte3 * 16777216L - byte2 * 65536L) / 256L);
      final long byte0 = (int) (value - byte3 * 16777216L - byte2 * 65536L - byte1 * 256L);
      return new byte[] { (byte) byte0, (byte) byte1, (byte) byte2, (byte) byte3 };
   }

   /**
    * Maps a 16-bit value to {low, high} after the unsigned lift; for example, 300 gives {44, 1}
    * and -1 gives {-1, -1}, which readShort turns back into -1.
    */
   public static final byte[] shortToBytes(final int value) {
      long unsigned;
      if (value >= 0) {
         unsigned = value;
      } else {
         unsigned = 65536 + value;
      }
      final int high = (int) (unsigned >> 8);
      return new byte[] { (byte) (unsigned - (high << 8)), (byte) high };
   }

   public static final byte[] boolToBytes(final boolean value) {
      return new byte[] { value ? (byte) 1 : 0 };
   }

   /**
    * Measures a resource by reading it one byte at a time to the end. count starts at -1 so the
    * final end-of-stream read is not counted. A missing resource or a read failure gives -1.
    */
   protected final int resourceLength(final String path) {
      final String resolved = resolvePath(path);
      int lastRead = 0;
      int count = -1;
      try {
         InputStream in;
         if ((in = getClass().getResourceAsStream(resolved)) == null) {
            return -1;
         }
         while (lastRead != -1) {
            lastRead = in.read();
            count++;
         }
         in.close();
         return count;
      } catch (Exception e) {
         count = -1;
      }
      return count;
   }

   // converts to 8.8 fixed point, rounding toward zero
   static int toFixed(final int value) {
      if (value >= 0) {
         return value << 8;
      } else {
         return -(-value << 8);
      }
   }

   /**
    * Pops count 16-bit values from the end of the buffer into the array from the last index down, so
    * the array keeps the order in which it was written. Returns null if fewer than 2 * count bytes
    * remain.
    */
   public static final int[] readInts(int count) {
      // Reads from the last index down because the buffer is consumed from its end; for example,
      // values [a, b] written with intsToBytes come back as [a, b].
      if (count * 2 > bufferPos) {
         return null;
      }
      final int[] array = new int[count];
      while (--count >= 0) {
         array[count] = readShort(0);
      }
      return array;
   }

   /**
    * Pops four little-endian bytes as an unsigned value. Returns defaultValue unchanged when fewer than
    * four bytes remain.
    */
   public static final long readLong(final long defaultValue) {
      // The byte at the lower index is the least significant, matching longToBytes, so {2, 1, 0,
      // 0} gives 258.
      if (bufferPos < 4) return defaultValue;
      bufferPos -= 4;
      return unsignedByte(byteBuffer[bufferPos]) + unsignedLong(256 * unsignedByte(byteBuffer[bufferPos + 1])) + 65536 * unsignedByte(byteBuffer[bufferPos + 2]) + 16777216 * unsignedByte(byteBuffer[bufferPos + 3]);
   }

   /**
    * Pops two little-endian bytes as a signed 16-bit value, e.g. {0xFF, 0xFF} gives -1. Returns defaultValue
    * when fewer than two bytes remain.
    */
   public static final int readShort(final int defaultValue) {
      int value;
      if (bufferPos < 2) return defaultValue;
      bufferPos -= 2;
      if ((value = unsignedByte(byteBuffer[bufferPos]) + 256 * unsignedByte(byteBuffer[bufferPos + 1])) > 32767)
         value -= 65536;
      return value;
   }

   /**
    * Pops the last byte, or returns defaultValue when the buffer is exhausted.
    */
   private static byte readByte(final byte defaultValue) {
      if (bufferPos == 0) {
         return defaultValue;
      }
      return byteBuffer[--bufferPos];
   }

   /**
    * Any nonzero byte reads as true, and an empty buffer reads as false.
    */
   public static final boolean readBoolean() {
      return readByte((byte) 0) != 0;
   }

   /**
    * Builds size mode indices centred on selectedIndex and wrapping both ways. For size 5,
    * selection 0 and 4 modes the result is [2, 3, 0, 1, 2]. The same index can repeat when there
    * are fewer modes than slots.
    */
   private static int[] buildIndexRing(final int size) {
      final int[] array = new int[size];
      int i = size >> 1;
      final int modeCount = GameState.gameModeCount;
      int index = array[i] = selectedIndex;
      while (--i >= 0) {
         if (--index < 0)
            index = modeCount - 1;
         array[i] = index;
      }
      index = selectedIndex;
      i = 1 + (size >> 1);
      while (i < size) {
         if (++index >= modeCount)
            index = 0;
         array[i] = index;
         ++i;
      }
      return array;
   }

   /**
    * Shifts the magnitude, so it rounds toward zero: -5 >> 1 would give -3, but this gives -2.
    */
   static int shiftRight(final int value, final int bits) {
      if (value >= 0) {
         return value >> bits;
      } else {
         return -(-value >> bits);
      }
   }

   // converts from 8.8 fixed point, rounding toward zero
   static int toPixels(final int v) {
      // Rounds toward zero, so -384 gives -1 rather than the -2 an arithmetic shift would give;
      // carousel easing and marker maths depend on this symmetric rounding.
      if (v >= 0) {
         return v >> 8;
      } else {
         return -(-v >> 8);
      }
   }

   /**
    * Height of a title or menu bar: sprite 112's height plus 2, doubled for size class 3; for
    * example, 14 px gives 16, or 32.
    */
   public static int menuHeight() {
      int h = GameState.spriteHeights[112] + 2;
      switch (GameState.sizeClass) {
         case 3:
            h <<= 1;
            break;
         default:
            break;
      }
      return h;
   }

   /**
    * A bar plus one panelPadding, the vertical step between stacked title bars.
    */
   private static int menuRowHeight() {
      return menuHeight() + GameState.panelPadding;
   }

   /**
    * Builds an index ring like buildIndexRing, but for the current item of a customise tab: 8
    * cursors, or the card back, card face or background count. The centre slot size >> 1 holds
    * the current item.
    */
   private static int[] buildCycleIndices(final int tab, final int size) {
      // With count 8 and current 0 at size 11, the ring reads 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5.
      final int[] array = new int[size];
      int i = size >> 1;
      int current = 0;
      int count = 0;
      switch (tab) {
         case 0:
            current = GameState.cursorStyle;
            count = 8;
            break;
         case 1:
            current = GameState.cardBackIndex;
            count = GameState.cardBackCount;
            break;
         case 2:
            current = GameState.faceSetIndex;
            count = GameState.faceSetCount;
            break;
         case 3:
            current = GameState.backgroundIndex;
            count = GameState.backgroundCount;
            break;
         default:
            break;
      }
      int index = array[i] = current;
      while (--i >= 0) {
         if (--index < 0)
            index = count - 1;
         array[i] = index;
      }
      index = current;
      i = 1 + (size >> 1);
      while (i < size) {
         if (++index >= count)
            index = 0;
         array[i] = index;
         ++i;
      }
      return array;
   }

   /**
    * Must be called before any paint, because the fonts it builds and the screen size it stores
    * are read everywhere else.
    */
   public static void init(final GameState manager, final int width, final int height) {
      uiHost = manager;
      screenWidth = width;
      screenHeight = height;
      initFonts();
   }

   /**
    * Unpacks up to four characters per int, most significant byte first. A zero in the second,
    * third or fourth byte ends the whole string, while the top byte is always appended; for
    * example, an int whose bytes are 'A', 'B', 0, 0 gives "AB".
    */
   public static final String bytesToString(final int[] array) {
      String result = new String();
      for (int i = 0; i < array.length; i++) {
         long v = array[i];
         if (v < 0L) {
            v += 4294967296L;
         }
         result = result + (char) ((v & 4278190080L) >> 24);
         final byte second = (byte) ((v & 16711680L) >> 16);
         if (second == 0) {
            break;
         }
         result = result + (char) second;
         final byte third = (byte) ((v & 65280L) >> 8);
         if (third == 0) {
            break;
         }
         result = result + (char) third;
         final byte fourth = (byte) (v & 255L);
         if (fourth == 0) {
            break;
         }
         result = result + (char) fourth;
      }
      return result;
   }

   /**
    * Opens without creating, so any failure, including a missing store, yields false.
    */
   public static final boolean recordStoreExists(final String name) {
      boolean ok = true;
      try {
         final RecordStore rs = RecordStore.openRecordStore(name, false);
         rs.closeRecordStore();
      } catch (Exception e) {
         ok = false;
      }
      return ok;
   }

   /**
    * True when the item on that row is a kind-2 option, which drawMenuItem splits into left and
    * right halves for taps.
    */
   private static boolean isOptionItem(final int offset) {
      final byte itemId = menuTable[currentMenu][offset + 4];
      if (menuTable[itemId][0] == 2) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Lays out the text viewer inside the panel at left, top, width by height, wraps the text and
    * resets scrolling. It must run before paint and runTextLoop; fromResource makes text a
    * resource name to decode rather than the text itself.
    */
   public static void openText(final String text, final int left, final int top, final int width, final int height, final boolean withIcon, final boolean hint, final boolean scrollAutomatically, final int speed, final boolean fromResource) {
      currentText = text;
      switch (GameState.sizeClass) {
         case 0:
         case 1:
         case 2:
         case 3:
            // Every known size class gets the same padding; any other class keeps the padding from
            // the previous call.
            textPaddingX = GameState.sideMargin + (GameState.sideMargin >> 1);
            break;
         default:
            break;
      }
      if (GameState.tutorialPending && !GameState.framedLayout) {
         textPaddingX = GameState.panelPadding + (GameState.sideMargin >> 1);
      }

      // With an icon, the right column reserves room for the scroll arrows and the marker beside
      // the text.
      markerColumnWidth = withIcon ? (textPaddingX + arrowSize) : textPaddingX;
      // In modes 1 and 2 the text starts half a bottom margin into the panel. In other modes it
      // sits below one title bar, or below two when listMode adds the mode name bar, and the
      // bottom margin reserves room for the soft-key band.
      contentBottomMargin = contentY = GameState.bottomMargin >> 1;
      if (screenMode != 1 && screenMode != 2) {
         if (GameState.listMode) {
            if (GameState.tutorialPending) {
               contentY += menuHeight() + (GameState.panelPadding << 1);
            } else {
               contentY += menuHeight() + menuHeight() + GameState.panelPadding + GameState.bottomMargin;
            }
         } else {
            contentY += menuHeight() + GameState.bottomMargin;
         }
         if (GameState.tutorialPending) {
            if (GameState.framedLayout) {
               contentBottomMargin += GameState.bottomMargin;
            } else {
               contentBottomMargin += GameState.panelPadding;
            }
         } else {
            contentBottomMargin += GameState.bottomBandHeight;
         }
      }
      panelX = left;
      panelY = top;
      panelWidth = width;
      panelBodyHeight = height;
      viewX = left + textPaddingX;
      viewY = panelY + contentY;
      contentWidth = width - textPaddingX - markerColumnWidth;
      // The visible text area is what remains after the top offset and a bottom margin equal to
      // contentBottomMargin.
      textViewHeight = panelBodyHeight - (viewY - panelY) - contentBottomMargin;
      showHint = hint;
      autoScroll = scrollAutomatically;
      autoScrollSpeed = speed;
      textFromResource = fromResource;
      // Wrapping needs contentWidth set above, and layoutScroll needs the totalHeight that
      // wrapping computes, so this order must stay.
      wrapText(text, textFromResource);
      layoutScroll(autoScroll);
      hasIcon = withIcon;
      if (hasIcon) {
         if (GameState.spriteImages[GameState.spriteSlots[107]] != null) {
            markerHeight = GameState.spriteHeights[107];
            markerWidth = GameState.spriteWidths[107];
         } else {
            markerHeight = arrowSize;
            markerWidth = arrowSize;
         }
         // The marker is centred in the arrow column; markerTop and markerRange leave one
         // arrowSize at each end for the up and down arrows, and runTextLoop slides markerY within
         // that range.
         markerX = panelX + panelWidth - markerColumnWidth + (arrowSize >> 1) - (markerWidth >> 1);
         markerTop = viewY + arrowSize;
         markerRange = textViewHeight - (arrowSize << 1);
      }
      carouselOffset = 0;
      cheatFlags = new boolean[] { false, false, false, false };
   }

   /**
    * Fills lines and totalHeight. lines[0] is never drawn as body text: paintList uses it as the
    * title and paint starts at index 1.
    */
   private static void wrapText(final String text, final boolean fromResource) {
      lines = null;
      String fullText;
      if (fromResource) {
         fullText = resourceLoader.decodeString(text);
      } else {
         fullText = text;
         // On the first tutorial page, the text is prefixed with a line naming the last played
         // mode, its number and its name.
         if (GameState.tutorialPending && GameState.tutorialPage == 0) {
            fullText = new StringBuffer().append(GameState.labelText[3][25]).append(" N").append(GameState.lastGameMode + 1).append(" \"").append(GameState.helpStrings[GameState.gameModes[GameState.lastGameMode]][0]).append("\"\r\n").append(fullText).toString();
         }
         // The blank line takes the lines[0] slot, which paint skips, so the first real line of a
         // detail text is still shown.
         if (showHint) {
            fullText = new StringBuffer().append(" \r\n").append(fullText).toString();
         }
      }
      lines = resourceLoader.wrapLinesDefault(fullText, fonts[GameState.fontIndex], contentWidth, true);
      // In the tutorial, the title slot is replaced by a page counter such as "2/5".
      if (GameState.tutorialPending) {
         lines[0] = new StringBuffer().append(GameState.tutorialPage + 1).append("/").append(GameState.tutorialPageCount).toString();
      }
      lineCount = lines.length;
      // Height of all lines with spacing between them but not after the last; for example, 5 lines
      // of height 10 with spacing 2 give 58.
      totalHeight = lineCount * (fonts[GameState.fontIndex].lineSpacing + fonts[GameState.fontIndex].getHeight()) - fonts[GameState.fontIndex].lineSpacing;
   }

   /**
    * Paints the current text screen and turns drags into pendingScroll. On release, the drag is
    * added to scrollPos and navigatePulse is raised.
    */
   public static void paint(final Graphics graphics) {
      switch (screenMode) {
         case 1:
            paintModeSelect(graphics);
            if (screenHeight <= GameState.heightThreshold) {
               return;
            }
            GameState.drawHorizontalBar(graphics, GameState.sideMargin, screenWidth - (GameState.sideMargin << 1), panelY - GameState.panelPadding);
            // In the carousel and detail modes, only drags in the lower half of the screen scroll
            // the text, so the carousel above keeps its own drag handling.
            if (GameState.isDraggedIn(viewX, screenHeight >> 1, contentWidth, screenHeight >> 1)) {
               pendingScroll = GameState.pressY - GameState.pointerY << 8;
            }
            break;
         case 2:
            paintDifficultySelect(graphics);
            if (screenHeight <= GameState.heightThreshold) {
               return;
            }
            GameState.drawHorizontalBar(graphics, GameState.sideMargin, screenWidth - (GameState.sideMargin << 1), panelY - GameState.panelPadding);
            if (GameState.isDraggedIn(viewX, screenHeight >> 1, contentWidth, screenHeight >> 1)) {
               pendingScroll = GameState.pressY - GameState.pointerY << 8;
            }
            break;
         default:
            paintList(graphics);
            if (GameState.isDraggedIn(viewX, viewY, contentWidth, textViewHeight)) {
               pendingScroll = GameState.pressY - GameState.pointerY << 8;
            }
            break;
      }
      if (GameState.touchReleased) {
         scrollPos += pendingScroll;
         pendingScroll = 0;
         uiHost.navigatePulse = true;
      }
      // Scroll arrows and the marker are hidden on the detail screen.
      if (screenMode != 2) {
         drawArrow(graphics, 0, panelX + panelWidth - markerColumnWidth + (arrowSize >> 1), viewY + arrowSize, colorRed, colorYellow, false);
         drawArrow(graphics, 1, panelX + panelWidth - markerColumnWidth + (arrowSize >> 1), viewY + textViewHeight - arrowSize, colorRed, colorYellow, false);
      }
      if (hasIcon && screenMode != 2) {
         GameState.drawSprite(graphics, 107, markerX, markerY);
      }
      final int x = viewX;
      // Text is placed upward from the bottom of the view by the scroll position, including any
      // drag not yet released.
      int lineY = viewY + textViewHeight - (scrollPos + pendingScroll >> 8);
      final int lineTotal = lineCount;
      final int viewBottom = viewY + textViewHeight;
      graphics.setClip(viewX, viewY, contentWidth, textViewHeight);
      for (int k = 1; k < lineTotal; k++) {
         // Only lines within one font height above the view, or inside it, are drawn; the clip
         // cuts the partial ones.
         if (lineY >= viewY - fonts[0].getHeight() && lineY <= viewBottom && lines[k] != null) {
            fonts[GameState.fontIndex].drawString(graphics, lines[k], x, lineY, 20);
         }
         lineY += fonts[0].getHeight() + fonts[0].lineSpacing;
      }
   }

   /**
    * Runs a text screen until one of actions 20, 21, 22, 35 or 53 arrives, and returns that
    * action. Each frame it moves the marker, handles input, then advances and bounds scrollPos and
    * decays slide.
    */
   public static int runTextLoop() {
      int action = 0;
      final long frameMillis = 50L;
      boolean running = true;
      GameState.pendingAction = 0;
      uiHost.tick();
      while (running) {
         GameState.tickCounters();
         GameState.updateEffects();
         frameCounter++;
         markerY = markerTop;
         // The marker moves in proportion to the scroll; for example, markerTop 100, range 80,
         // marker height 10, min 0, max 200 and position 100 px give 100 + 100 * 70 / 200 = 135.
         if (scrollMax - scrollMin != 0) {
            markerY += (toPixels(scrollPos) - scrollMin) * (markerRange - markerHeight) / (scrollMax - scrollMin);
         }
         markTime();
         // Captured before handling, so when an exit action clears pendingAction the loop still
         // returns the action that ended it.
         action = GameState.pendingAction;
         switch (GameState.pendingAction) {
            case 1:
            case 50:
               scrollDelta = -2;
               // In detail mode, up and down cycle through the mode's detail texts instead of
               // scrolling.
               if (screenMode == 2) {
                  subIndex--;
                  if (subIndex < 0) {
                     subIndex = GameState.difficultyCounts[selectedIndex] - 1;
                  }
                  currentText = GameState.difficultyTexts[selectedIndex][subIndex];
                  wrapText(currentText, textFromResource);
                  layoutScroll(autoScroll);
                  GameState.pendingAction = 0;
                  break;
               }
               // The lower cap subtracts autoScrollSpeed so that, during automatic scrolling, the
               // net upward speed can still reach 1280, five pixels per frame.
               slide -= 256;
               if (slide < -1280 - autoScrollSpeed) {
                  slide = -1280 - autoScrollSpeed;
               }
               break;
            case 2:
            case 52:
               if (screenMode == 2) {
                  break;
               }
               if (GameState.listMode) {
                  if (GameState.tutorialPending) {
                     if (GameState.tutorialPage <= 0) {
                        break;
                     }
                     GameState.tutorialPage--;
                     currentText = GameState.tutorialPages[GameState.tutorialPage][0];
                  } else {
                     // Resets the rating blink in paintModeSelect and shifts the carousel by one
                     // icon step, which paintModeSelect then eases back to 0 so the icons glide
                     // into place.
                     tickCounter = 0;
                     carouselOffset -= toFixed((GameState.spriteWidths[90] + GameState.maxTypeFrameWidth >> 1) + iconSpacing);
                     selectedIndex--;
                     if (selectedIndex < 0) {
                        selectedIndex = GameState.gameModeCount - 1;
                     }
                     // The resource name for a mode text is prefix + mode number + suffix.
                     currentText = new StringBuffer().append(bytesToString(GameState.auxName)).append(GameState.gameModes[selectedIndex]).append(bytesToString(GameState.imageSuffix)).toString();
                  }
                  wrapText(currentText, textFromResource);
                  layoutScroll(autoScroll);
               }
               GameState.pendingAction = 0;
               break;
            case 5:
            case 54:
               if (screenMode == 2) {
                  break;
               }
               if (GameState.listMode) {
                  if (GameState.tutorialPending) {
                     if (GameState.tutorialPage >= GameState.tutorialPageCount - 1) {
                        break;
                     }
                     GameState.tutorialPage++;
                     currentText = GameState.tutorialPages[GameState.tutorialPage][0];
                  } else {
                     tickCounter = 0;
                     carouselOffset += toFixed((GameState.spriteWidths[90] + GameState.maxTypeFrameWidth >> 1) + iconSpacing);
                     selectedIndex++;
                     if (selectedIndex >= GameState.gameModeCount) {
                        selectedIndex = 0;
                     }
                     currentText = new StringBuffer().append(bytesToString(GameState.auxName)).append(GameState.gameModes[selectedIndex]).append(bytesToString(GameState.imageSuffix)).toString();
                  }
                  wrapText(currentText, textFromResource);
                  layoutScroll(autoScroll);
               }
               GameState.pendingAction = 0;
               break;
            case 6:
            case 56:
               scrollDelta = 2;
               if (screenMode == 2) {
                  subIndex++;
                  if (subIndex >= GameState.difficultyCounts[selectedIndex]) {
                     subIndex = 0;
                  }
                  currentText = GameState.difficultyTexts[selectedIndex][subIndex];
                  wrapText(currentText, textFromResource);
                  layoutScroll(autoScroll);
                  GameState.pendingAction = 0;
                  break;
               }
               slide += 256;
               if (slide > 1280) {
                  slide = 1280;
               }
               break;
            case 20:
            case 21:
            case 22:
            case 35:
            case 53:
               GameState.pendingAction = 0;
               running = false;
               break;
            default:
               break;
         }
         GameState.actionHandled = true;
         // Outside detail mode, up and down leave pendingAction set, so a held key keeps adding to
         // slide each frame; this drops the action once keyReleaseFlag is raised.
         if (GameState.keyReleaseFlag) {
            GameState.pendingAction = 0;
            GameState.keyReleaseFlag = false;
         }
         uiHost.tick();
         final int max = scrollMax;
         final int min = scrollMin;
         int step;
         int upper;
         int lower;
         // Automatic mode has no clamp: passing the top sends scrollPos back to 0, so the text
         // loops from below the view. Manual mode clamps to scrollMin..scrollMax.
         if (autoScroll) {
            step = autoScrollSpeed;
            upper = 0;
            lower = 0;
         } else {
            step = 0;
            upper = max;
            lower = min;
         }
         scrollPos += step + slide;
         if (toPixels(scrollPos) > max) {
            scrollPos = toFixed(upper);
         }
         if (toPixels(scrollPos) < min) {
            scrollPos = toFixed(lower);
         }
         // Momentum fades by 128 per frame, so a single key frame of 256 moves the text 256 + 128
         // = 384, or 1.5 pixels.
         if (slide != 0) {
            if (slide < 0) {
               slide += 128;
            } else {
               slide -= 128;
            }
         }
         throttle(frameMillis);
      }
      return action;
   }

   /**
    * In automatic mode, scrolling starts at 0, with the text just below the view, and runs until
    * it has left the top. In manual mode, it starts with the first body line at the top and may
    * move up by the text height less one font height.
    */
   private static void layoutScroll(final boolean autoMode) {
      if (autoMode) {
         scrollMin = 0;
         scrollMax = textViewHeight + totalHeight;
      } else {
         scrollMin = textViewHeight;
         scrollMax = textViewHeight + totalHeight - fonts[GameState.fontIndex].getHeight();
      }
      scrollPos = toFixed(scrollMin);
   }

   private static void paintList(final Graphics g) {
      // Tapping the text area sends action 53, which ends runTextLoop.
      if (GameState.isTapped(viewX, viewY, contentWidth, textViewHeight)) {
         GameState.pendingAction = 53;
         uiHost.selectPulse = true;
      }
      g.setClip(panelX, panelY, panelWidth, panelBodyHeight);
      GameState.drawBackground(g, 7012368, true);
      // Tutorial pages draw their own panel, framed with two corner sprites or edged by columns
      // and bars, and use the page counter as the title with arrows, then stop.
      if (GameState.tutorialPending) {
         final String title = lines[0];
         final int top = panelY;
         if (GameState.framedLayout) {
            GameState.drawPanel(g, panelX + GameState.sideMargin, panelY, panelWidth - (GameState.sideMargin << 1), panelBodyHeight - GameState.bottomMargin, 0, 144);
            if (GameState.cachedImage == null) {
               GameState.drawBackdrop(g);
            }
            GameState.drawAnimatedSprite(g, 154, 6, 0, screenHeight - GameState.spriteHeights[154], 2);
            GameState.drawAnimatedSprite(g, 154, 6, screenWidth - GameState.spriteWidths[154], screenHeight - GameState.spriteHeights[154], 3);
            GameState.drawHorizontalBar(g, GameState.sideMargin, screenWidth - (GameState.sideMargin << 1), top);
         } else {
            GameState.drawPanel(g, panelX, panelY, panelWidth, panelBodyHeight, 0, 144);
            GameState.paintColumn(g, panelX, panelY, panelBodyHeight);
            GameState.paintColumn(g, panelX + panelWidth - GameState.panelPadding, panelY, panelBodyHeight);
            g.setClip(panelX, panelY, panelWidth, panelBodyHeight);
            GameState.drawHorizontalBar(g, panelX, panelX + panelWidth, panelY);
            GameState.drawHorizontalBar(g, panelX, panelX + panelWidth, panelY + panelBodyHeight - GameState.panelPadding);
         }
         drawTitle(g, title, true, top + GameState.panelPadding);
         return;
      }
      GameState.drawBackdrop(g);
      GameState.drawHorizontalBar(g, GameState.sideMargin, screenWidth - (GameState.sideMargin << 1), screenHeight - GameState.bottomBandHeight);
      drawSoftKey(g, 0, 2);
      int titleY = GameState.bottomMargin;
      drawTitle(g, lines[0], false, titleY);
      // In listMode a second bar shows the mode name with "n/count" and arrows, and its taps step
      // between modes.
      if (GameState.listMode) {
         titleY += menuHeight() + GameState.panelPadding;
         drawTitle(g, new StringBuffer().append(GameState.helpStrings[GameState.gameModes[selectedIndex]][0]).append(" ").append(selectedIndex + 1).append("/").append(GameState.gameModeCount).toString(), true, titleY);
      }
   }

   /**
    * Reads record 1 of the store into a new buffer of size bytes and sets bufferPos to its end, ready
    * for the backward reads. Returns true only when the store holds exactly one record.
    */
   public static final boolean loadRecord(final String name, final int size) {
      // A store that opens with zero records is left as it is, and false is returned with the
      // buffer null.
      boolean loaded = false;
      byteBuffer = null;
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() == 1) {
            allocBuffer(size);
            store.getRecord(1, byteBuffer, 0);
            // The buffer is already allocated at size bytes, so the position is size however long the
            // record actually was.
            bufferPos = ((byteBuffer == null) ? 0 : byteBuffer.length);
            loaded = true;
         }
         store.closeRecordStore();
      } catch (Exception ex) {
         // The store is closed first, so that saveRecord can delete and recreate it.
         closeStore(store);
         allocBuffer(size);
         saveRecord(name);
         clearBuffer();
      }
      return loaded;
   }

   /**
    * Decodes a resource, splits it at line breaks without measuring, then cuts each line at sep.
    * The end of the line counts as a final separator, so "a" + sep + "b" gives ["a", "b"]; fields
    * past the line's length or past 256 are dropped.
    */
   private String[][] splitText(final String path, final int sep) {
      final String decoded = decodeString(path);
      final String[] rows = wrapLines(decoded, null, 0, false, false);
      final String[][] array = new String[rows.length][];
      for (int i = 0; i < array.length; ++i) {
         if (rows[i] != null) {
            final String line = rows[i];
            final int length = line.length();
            final String[] fields = new String[(length > 256) ? 256 : length];
            int fieldCount = 0;
            int fieldStart = 0;
            for (int j = 0; j <= line.length(); ++j) {
               int ch = sep;
               if (j < line.length()) {
                  ch = line.charAt(j);
               }
               if (ch == sep && fieldCount < fields.length) {
                  fields[fieldCount] = line.substring(fieldStart, j);
                  fieldStart = j + 1;
                  ++fieldCount;
               }
            }
            array[i] = new String[fieldCount];
            System.arraycopy(fields, 0, array[i], 0, fieldCount);
         }
      }
      return array;
   }

   /**
    * Reads a resource as rows of fields split at character code 61.
    */
   public final String[][] splitLines(final String path) {
      return splitText(path, 61);
   }

   /**
    * A negative length means the resource is measured first; a length of 0 or less then gives
    * null. When the class named by intTable loads, readStream reads in a loop; otherwise one read
    * call fills what it can into a zeroed array.
    */
   protected final byte[] readResource(final String name, int length) {
      if (length < 0) {
         length = resourceLength(name);
      }
      final String path = resolvePath(name);
      if (length <= 0) {
         return null;
      }
      try {
         Class.forName(bytesToString(intTable));
         return readStream(path, length);
      } catch (Exception e) {
         final byte[] bytes = new byte[length];
         try {
            final InputStream in = getClass().getResourceAsStream(path);
            in.read(bytes);
            in.close();
         } catch (Exception readError) {
         }
         return bytes;
      }
   }

   /**
    * Reads until the array is full or the stream ends; a missing resource or a failure returns the
    * zeroed or partly filled array rather than null.
    */
   private final byte[] readStream(final String path, final int buffSize) {
      final byte[] fileBuff = new byte[buffSize];
      try {
         final InputStream inputStream = getClass().getResourceAsStream(path);
         if (inputStream == null) {
            return fileBuff;
         }
         final DataInputStream dataInputStream = new DataInputStream(inputStream);
         int filled = 0;
         int bytesRead;
         do {
            bytesRead = dataInputStream.read(fileBuff, filled, fileBuff.length - filled);
            filled += bytesRead;
         } while (bytesRead != -1 && filled < fileBuff.length);
         dataInputStream.close();
         return fileBuff;
      } catch (Exception e) {
      }
      return fileBuff;
   }

   /**
    * Decodes a resource into a String, or returns null when nothing can be read. Two leading
    * marker byte pairs select xorRolling with defaultKey, a leading byte 95 skips a 2-byte header,
    * and a leading FF FE byte-order mark switches to UTF-16.
    */
   private String decodeText(final String path, final char spaceChar) {
      int length = resourceLength(path);
      String text = new String();
      byte[] data;
      if ((data = readResource(path, length)) != null && data.length > 0) {
         if (data.length > 1 && data[0] == 59 && data[1] == 67) {
            data = xorRolling(data, defaultKey);
         } else if (data.length > 1 && data[0] == -101 && data[1] == -101) {
            data = xorRolling(data, defaultKey);
         }
         int start = 0;
         if (data.length >= 1 && data[0] == 95) {
            start = 2;
         }
         if (data.length >= 2 && data[0] == -1 && data[1] == -2) {
            return decodeUtf16(data);
         }
         int pos = start;
         // The text ends at the first zero byte after the header; length is reset to that byte's
         // index so the mapping loop stops there too.
         int nullIndex = data.length - start;
         final int end = nullIndex + start;
         for (int i = start; i < end; i++) {
            if (data[i] == 0) {
               nullIndex = i - start;
               length = i;
               break;
            }
         }
         // Each byte first maps to the char of the same value, 0..255.
         final char[] chars = new char[nullIndex];
         for (int i = 0; i < nullIndex; i++) {
            int v = data[i + start];
            if (v < 0) v += 256;
            chars[i] = (char) v;
         }
         // single-byte text: control bytes become spaces, 192..255 map to Cyrillic
         for (; pos < length; pos++) {
            int ch = data[pos];
            if (ch < 0) ch = 256 + ch;
            if (ch == 0) break;
            if (ch == spaceChar) chars[pos - start] = ' ';
            if (ch < 10) chars[pos - start] = ' ';
            if (ch >= 192 && ch <= 255) chars[pos - start] = (char) (ch + 848);
         }
         try {
            text = new String(chars);
         } catch (Exception e) {
         }
         return text;
      }
      return null;
   }

   /**
    * Decodes the named resource as text, passing an ordinary space as the character to turn into a
    * space.
    */
   public final String decodeString(final String path) {
      return decodeText(path, ' ');
   }

   /**
    * Ignored before a total is set. Otherwise it adds amount, clamps at the total and converts the
    * position to bar pixels; for example, width 100, total 20 and position 5 give 25 on the plain
    * bar. The styled bar leaves room for two end caps and the slider sprite.
    */
   public static void advanceProgress(final int amount) {
      if (progressTotal == 0) return;
      if ((progressPos += amount) > progressTotal) {
         progressPos = progressTotal;
      }
      prevProgressPixels = progressPixels;
      if (GameState.plainLoading) progressPixels = progressPos * progressBarWidth / progressTotal;
      else progressPixels = progressPos * (progressBarWidth - (GameState.spriteWidths[148] << 1) - GameState.spriteWidths[87]) / progressTotal;
      uiHost.tick();
   }

   /**
    * Installs a menu table and its labels, opens menu 0 at its saved row and lays out the rows. It
    * must run before menuLoop or paintMenu.
    */
   public static void setMenu(final byte[][] table, final String[] itemLabels, final int x, final int y, final int width, final int areaHeight, final int itemSize, final int spacing, final boolean playing) {
      menuTable = table;
      labels = itemLabels;
      menuX = x;
      menuY = y;
      menuBaseY = y;
      menuWidth = width;
      menuHalf = width >> 1;
      viewHeight = areaHeight;
      itemHeight = itemSize;
      rowSpacing = spacing;
      // Mode entry labels are truncated to the menu width less a margin on each side.
      maxLabelWidth = menuWidth - 2 * visibleMargin;
      currentMenu = 0;
      selectedRow = menuTable[currentMenu][3];
      inGame = playing;
      updateMenuLayout();
   }

   public static void clearMenu() {
      viewHeight = 0;
      menuWidth = 0;
      menuTable = null;
      labels = null;
   }

   /**
    * Draws the menu, dims the game behind it during play, and turns taps above the rows into up
    * (50) and below them into down (56).
    */
   public static void paintMenu(final Graphics graphics) {
      if (menuTable == null) return;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (inGame) {
         final int margin = GameState.bottomMargin + GameState.spriteHeights[91];
         final int fillY = menuY - margin;
         final int fillH = visibleRowsHeight + (margin << 1);
         int fillX;
         int fillW;
         if (GameState.framedLayout) {
            fillX = GameState.sideMargin;
            fillW = screenWidth - (GameState.sideMargin << 1);
         } else {
            fillX = 0;
            fillW = screenWidth;
         }
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if (GameState.alphaBlendingAvailable) {
            ShapeDraw.blendRect(graphics, 0, 0, screenWidth, screenHeight, 0);
         } else {
            graphics.setColor(8990);
            graphics.fillRect(fillX, fillY, fillW, fillH);
         }
      } else {
         GameState.drawBackground(graphics, 7012368, true);
         GameState.drawBackdrop(graphics);
         GameState.drawHorizontalBar(graphics, GameState.sideMargin, screenWidth - (GameState.sideMargin << 1), screenHeight - GameState.bottomBandHeight);
         drawSoftKey(graphics, 0, 1);
         drawSoftKey(graphics, (currentMenu == 0) ? 1 : 2, 2);
         if (titleLabelIndex >= 0) drawTitle(graphics, labels[titleLabelIndex], false, GameState.bottomMargin);
      }
      final int step = itemHeight + rowSpacing;
      int rowY = menuY;
      if (GameState.isTapped(0, 0, screenWidth, rowY)) {
         GameState.pendingAction = 50;
         uiHost.navigatePulse = true;
      }
      if (hasScroll) {
         if (GameState.isDraggedIn(0, rowY, screenWidth, visibleRowsHeight)) {
            // The row under the press is selected once at the start of a drag, while dragDelta is
            // still 0. The delta is then clamped so the list cannot be pulled past its first or
            // last row.
            if (dragDelta == 0) selectedRow = (byte) (firstRow + (GameState.pressY - rowY) / step);
            dragDelta = GameState.pointerY - GameState.pressY;
            final int maxDelta = firstRow * step + step;
            final int minDelta = (menuTable[currentMenu][2] - firstRow) * step + step - rowSpacing;
            if (dragDelta > maxDelta) dragDelta = maxDelta;
            if (dragDelta < -minDelta + visibleRowsHeight) dragDelta = -minDelta + visibleRowsHeight;
         } else {
            if (dragDelta != 0) {
               // On release, the list moves by whole rows dragged, rounded toward zero, then is
               // clamped so a full page stays visible; for example, a step of 20 and a delta of
               // -45 move firstRow on by 2.
               firstRow += -dragDelta / step;
               if (firstRow < 0) firstRow = 0;
               if (firstRow > menuTable[currentMenu][2] - rowsFit) firstRow = (byte) (menuTable[currentMenu][2] - rowsFit);
            }
            dragDelta = 0;
         }
      } else {
         dragDelta = 0;
      }
      final byte rows = rowsFit;
      byte rowIndex = firstRow;
      final int offset = GameState.bottomMargin >> 1;
      if (!inGame) GameState.drawButton(graphics, 97, menuX + menuHalf, rowY - offset);
      if (hasScroll) {
         if (inGame) {
            drawArrow(graphics, 0, menuX + menuHalf, rowY - offset, colorRed, colorYellow, false);
         } else {
            drawArrow(graphics, 0, menuX + menuHalf, rowY - offset - GameState.spriteHeights[97], colorRed, colorYellow, false);
         }
      }
      graphics.setClip(0, rowY, screenWidth, visibleRowsHeight);
      // At rest, rowsFit rows are drawn from firstRow. While dragging, all rows are laid out from
      // the top, shifted by the delta, until they pass the bottom of the view.
      if (dragDelta == 0) {
         for (int i = 0; i < rows; i++) {
            drawMenuItem(graphics, menuX, rowY, menuWidth, rowIndex, rowIndex == selectedRow);
            rowIndex++;
            rowY += step;
         }
      } else {
         int itemY = rowY + dragDelta - firstRow * step;
         for (byte row = 0; itemY < menuY + visibleRowsHeight && row < menuTable[currentMenu][2]; row++, itemY += step) {
            drawMenuItem(graphics, menuX, itemY, menuWidth, row, row == selectedRow);
         }
         rowY += visibleRowsHeight + rowSpacing;
      }
      final int bottom = rowY - rowSpacing;
      if (!inGame) GameState.drawButton(graphics, 95, menuX + menuHalf, bottom + offset);
      if (hasScroll) {
         if (inGame) {
            drawArrow(graphics, 1, menuX + menuHalf, bottom + offset, colorRed, colorYellow, false);
         } else {
            switch (GameState.sizeClass) {
               case 0:
               case 3:
                  drawArrow(graphics, 1, menuX + menuHalf, bottom + offset + GameState.spriteHeights[97] + 2, colorRed, colorYellow, false);
                  break;
               case 1:
               case 2:
                  drawArrow(graphics, 1, menuX + menuHalf, bottom + offset + GameState.spriteHeights[97], colorRed, colorYellow, false);
                  break;
               default:
                  break;
            }
         }
      }
      if (GameState.isTapped(0, bottom, screenWidth, screenHeight - bottom - menuHeight())) {
         GameState.pendingAction = 56;
         uiHost.navigatePulse = true;
      }
      if (!inGame) GameState.drawEffects(graphics);
   }

   /**
    * Main menu loop. It runs the mode and detail text screens when their mode is set and otherwise
    * handles menu keys. It returns the id of a chosen action item, a mode entry id, or -1 when
    * backing out during play.
    */
   public static byte menuLoop() {
      // The mode and detail screens run nested text loops. Their exit action becomes this loop's
      // pendingAction, so select, back or row choices made there are handled by the switch below
      // in the same pass.
      while (true) {
         GameState.tickCounters();
         GameState.updateEffects();
         frameCounter++;
         if (screenMode == 1) {
            GameState.listMode = true;
            GameState.gameState = 9;
            GameState.backdrop = null;
            openText(new StringBuffer().append(bytesToString(GameState.auxName)).append(GameState.gameModes[selectedIndex]).append(bytesToString(GameState.imageSuffix)).toString(), 0, screenHeight - modeTextHeight - GameState.bottomMargin, screenWidth, modeTextHeight, true, false, true, 128, true);
            GameState.pendingAction = runTextLoop();
            GameState.backdrop = null;
            clearText();
            GameState.gameState = 1;
            GameState.listMode = false;
         }
         if (screenMode == 2) {
            GameState.listMode = true;
            GameState.gameState = 9;
            openText(GameState.difficultyTexts[selectedIndex][subIndex], 0, screenHeight - difficultyTextHeight - GameState.bottomMargin, screenWidth, difficultyTextHeight, true, true, true, 128, false);
            GameState.pendingAction = runTextLoop();
            clearText();
            GameState.gameState = 1;
            GameState.listMode = false;
         }
         markTime();
         handled: {
            // Cases that end with "break handled" skip updateMenuLayout. Submenu changes and back
            // fall through to it because the shown list has changed.
            dispatch: switch (GameState.pendingAction) {
               case 1:
               case 50:
                  scrollDelta = -2;
                  selectedRow--;
                  // Moving up from the first row wraps to the last row and scrolls so it is
                  // visible; for example, with 5 items and 3 rows shown, the cursor goes to row 4
                  // with firstRow 2.
                  if (selectedRow < 0) {
                     selectedRow = (byte) (menuTable[currentMenu][2] - 1);
                     firstRow = (byte) (selectedRow - rowsFit + 1);
                     if (firstRow < 0) {
                        firstRow = 0;
                     }
                  } else if (selectedRow < firstRow) {
                     firstRow--;
                  }
                  GameState.pendingAction = 0;
                  break handled;
               case 2:
               case 52:
                  activateItem(false);
                  GameState.pendingAction = 0;
                  break handled;
               case 5:
               case 54:
                  activateItem(true);
                  GameState.pendingAction = 0;
                  break handled;
               case 6:
               case 56:
                  scrollDelta = 2;
                  selectedRow++;
                  // Moving down past the last row wraps to the top; otherwise the list scrolls
                  // once the cursor passes the last visible row.
                  if (selectedRow >= menuTable[currentMenu][2]) {
                     selectedRow = 0;
                     firstRow = 0;
                  } else if (selectedRow - firstRow >= rowsFit) {
                     firstRow++;
                  }
                  GameState.pendingAction = 0;
                  break handled;
               case 20:
               case 21:
               case 42:
               case 53: {
                  GameState.pendingAction = 0;
                  menuTable[currentMenu][3] = selectedRow;
                  final byte itemId;
                  // Ids at or beyond the table length are mode entries and are returned directly.
                  if ((itemId = menuTable[currentMenu][selectedRow + 4]) >= menuTable.length) {
                     return itemId;
                  }
                  switch (menuTable[itemId][0]) {
                     case 1:
                        // An action item returns its id only when its slot [2] is nonzero;
                        // otherwise selecting it does nothing.
                        if (menuTable[itemId][2] != 0) {
                           return itemId;
                        }
                        break;
                     case 2:
                        if (menuTable[itemId][3] == 0) {
                           break;
                        }
                        // Selecting a volume item steps it up like the right key rather than
                        // cycling it.
                        if (itemId == 8 && GameState.mainMenuActive || itemId == 1 && GameState.finished) {
                           activateItem(true);
                           break;
                        }
                        if (menuTable[itemId][2] < menuTable[itemId][1] - 1) {
                           menuTable[itemId][2]++;
                        } else {
                           menuTable[itemId][2] = 0;
                        }
                        if (itemId == 9 && GameState.mainMenuActive) {
                           if (menuTable[itemId][2] == 0) {
                              GameState.vibrationOn = true;
                              Midlet.vibrate();
                           } else {
                              GameState.vibrationOn = false;
                           }
                        }
                        if (itemId == 32 && GameState.mainMenuActive || itemId == 17 && inGame) {
                           if (menuTable[itemId][2] == 0) {
                              GameState.framedLayout = true;
                           } else {
                              GameState.framedLayout = false;
                           }
                           if (inGame) {
                              GameState.initAll();
                           }
                        }
                        if (itemId == 33 && GameState.mainMenuActive) {
                           if (menuTable[itemId][2] == 0) {
                              GameState.musicEnabled = false;
                           } else {
                              GameState.musicEnabled = true;
                           }
                        }
                        break;
                     case 3:
                        // Kind 3 items open a sub-row. Outside play, ids 16 and 18 also switch to
                        // the mode list and detail screens and lay them out.
                        if (!inGame) {
                           switch (itemId) {
                              case 16:
                                 screenMode = 1;
                                 rowGap = fonts[GameState.fontIndex].getHeight() >> 1;
                                 rowStep = GameState.spriteHeights[98] + rowGap;
                                 listHeight = rowStep * GameState.gameModeCount - rowGap;
                                 listTop = screenHeight - listHeight >> 1;
                                 GameState.clearFlags();
                                 break;
                              case 18: {
                                 screenMode = 2;
                                 if (subIndex >= GameState.difficultyCounts[selectedIndex]) {
                                    subIndex = GameState.difficultyCounts[selectedIndex] - 1;
                                 }
                                 subIndex = 0;
                                 rowGap = fonts[GameState.fontIndex].getHeight() >> 1;
                                 if (GameState.tiledBorders) {
                                    rowGap += fonts[GameState.fontIndex].getHeight();
                                 }
                                 rowStep = GameState.spriteHeights[98] + rowGap;
                                 listHeight = rowStep * GameState.difficultyCounts[selectedIndex] - rowGap;
                                 listTop = screenHeight - listHeight >> 1;
                                 // The header on the detail screen is a title row, the icon
                                 // offset, the icon and two font heights. The rows are centred in
                                 // the space between that header and the detail text above the
                                 // soft-key band.
                                 final int headerBottom = GameState.spriteHeights[90] + (fonts[GameState.fontIndex].getHeight() << 1) + GameState.bottomMargin + menuRowHeight() + modeIconTop;
                                 listTop = headerBottom + (screenHeight - headerBottom - GameState.bottomBandHeight - listHeight - difficultyTextHeight >> 1);
                                 GameState.clearFlags();
                                 break;
                              }
                              default:
                                 screenMode = 0;
                                 GameState.clearFlags();
                                 break;
                           }
                        }
                        // A submenu with a zero slot [3] is disabled. Leaving a submenu clears its
                        // saved row, and entering a menu restores its own saved row, or row 0 when
                        // none is saved.
                        if (menuTable[itemId][3] == 0) {
                           break;
                        }
                        if (currentMenu > 0) {
                           menuTable[currentMenu][3] = 0;
                        }
                        currentMenu = menuTable[itemId][2];
                        if (currentMenu != 0 && menuTable[currentMenu][3] <= 0) {
                           menuTable[currentMenu][3] = 0;
                           selectedRow = 0;
                           break dispatch;
                        }
                        selectedRow = menuTable[currentMenu][3];
                        break dispatch;
                     default:
                        break;
                  }
                  break handled;
               }
               case 22:
               case 35:
                  GameState.pendingAction = 0;
                  if (inGame) {
                     return -1;
                  }
                  // Back from the top row moves to row 3; back from detail mode returns to the
                  // mode list (row 17); back from anywhere else returns to row 0.
                  if (currentMenu == 0) {
                     currentMenu = 3;
                  } else if (screenMode == 2) {
                     currentMenu = 17;
                     screenMode = 1;
                     GameState.clearFlags();
                  } else {
                     currentMenu = 0;
                     screenMode = 0;
                     GameState.clearFlags();
                  }
                  selectedRow = menuTable[currentMenu][3];
                  break;
               default:
                  break handled;
            }
            // the shown list changed
            updateMenuLayout();
         }
         // The text screens pace themselves, so the menu only ticks and throttles at 70 ms when
         // neither of them is active.
         if (screenMode != 1 && screenMode != 2) {
            uiHost.tick();
            throttle(70L);
         }
      }
   }

   /**
    * Shows a centred box sized to label 0's width plus two sprite-98 widths, with both soft keys.
    */
   public static void paintContinuePrompt(final Graphics g) {
      GameState.drawBackground(g, 7012368, true);
      GameState.drawBackdrop(g);
      GameState.drawHorizontalBar(g, GameState.sideMargin, screenWidth - (GameState.sideMargin << 1), screenHeight - GameState.bottomBandHeight);
      final int boxY = (screenHeight >> 1) - (GameState.bottomBandHeight >> 1);
      final int boxWidth = fonts[GameState.fontIndex].stringWidth(GameState.labelText[0][0]) + (GameState.spriteWidths[98] << 1);
      final int boxHeight = GameState.spriteHeights[98] + (GameState.panelPadding << 1);
      drawPanel(g, screenWidth - boxWidth >> 1, boxY, boxWidth, boxHeight);
      fonts[GameState.fontIndex].drawString(g, GameState.labelText[0][0], screenWidth >> 1, boxY + (boxHeight >> 1), 3);
      drawSoftKey(g, 0, 1);
      drawSoftKey(g, 1, 2);
      GameState.drawEffects(g);
   }

   /**
    * Called repeatedly while loading. The first call after startProgress draws the whole screen
    * and copies the bar background into bufferImage; later calls only redraw the bar and slider
    * from that image. Each call sleeps at least 7 ms and pads to 150 ms since the previous call.
    */
   public static void paintLoading(final Graphics g) {
      // Before any progress total is set, a pending title is shown alone on black.
      if (progressTotal == 0 && pendingTitle != null) {
         g.setColor(0);
         g.setClip(0, 0, screenWidth, screenHeight);
         g.fillRect(0, 0, screenWidth, screenHeight);
         fonts[0].drawString(g, pendingTitle, screenWidth >> 1, screenHeight - fonts[0].getHeight() - fonts[0].getHeight(), 17);
         return;
      }
      if (textDirty) {
         if (GameState.plainLoading) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            fonts[GameState.fontIndex].drawString(g, pendingTitle, screenWidth >> 1, progressBarY + (screenHeight - progressBarY >> 1), 3);
         } else {
            GameState.drawBackground(g, 7012368, true);
            GameState.drawBackdrop(g);
            GameState.drawHorizontalBar(g, GameState.sideMargin, screenWidth - (GameState.sideMargin << 1), screenHeight - GameState.bottomBandHeight);
            int top;
            if (screenHeight <= GameState.heightThreshold) {
               top = GameState.bottomMargin;
            } else {
               top = GameState.bottomMargin + loadingGap + GameState.spriteHeights[97];
               GameState.drawButton(g, 97, screenWidth >> 1, top);
            }
            final int frameY = top + loadingGap;
            GameState.drawCaption(g, screenWidth >> 1, frameY);
            final int iconCenterY = frameY + ((GameState.spriteHeights[90] >> 1) + (iconGap >> 1));
            GameState.drawAnimatedSprite(g, 205 + (GameState.gameModes[GameState.lastGameMode] << 2), 4, screenWidth >> 1, iconCenterY, 8);
            final int nameY = iconCenterY + ((GameState.spriteHeights[90] >> 1) + loadingGap);
            fonts[GameState.fontIndex].drawString(g, GameState.helpStrings[GameState.gameModes[GameState.lastGameMode]][0], screenWidth >> 1, nameY, 17);
            int bottom;
            if (screenHeight <= GameState.heightThreshold) {
               bottom = screenHeight - GameState.bottomBandHeight;
            } else {
               bottom = screenHeight - GameState.bottomBandHeight - loadingGap - GameState.spriteHeights[95];
               GameState.drawButton(g, 95, screenWidth >> 1, bottom);
            }
            final int titleY = bottom - loadingGap;
            fonts[GameState.fontIndex].drawString(g, pendingTitle, screenWidth >> 1, titleY, 33);
            // Centres the bar between the mode name and the bottom title.
            progressBarY = nameY + (titleY - nameY >> 1) - (progressBarHeight >> 1);
            final Graphics barGraphics = bufferImage.getGraphics();
            // Translating by the bar's origin lets background and bar be drawn in screen
            // coordinates straight into the off-screen image, and the translation is undone
            // afterwards.
            barGraphics.translate(-progressBarX, -progressBarY);
            GameState.drawBackground(barGraphics, 7012368, true);
            GameState.drawHorizontalBar(barGraphics, progressBarX, progressBarWidth, progressBarY + (progressBarHeight >> 1));
            barGraphics.translate(progressBarX, progressBarY);
            GameState.cachedScreen = null;
         }
         pendingTitle = null;
         textDirty = false;
      }
      if (GameState.plainLoading) {
         final int dotSize = (screenWidth >= 240) ? 2 : 1;
         final int dotGap = (screenWidth >= 240) ? 6 : 3;
         g.setColor(colorYellow);
         // The plain loader draws yellow dots only across the span gained since the previous step,
         // between prevProgressPixels and progressPixels.
         for (int dotX = progressBarX; dotX < progressBarWidth; dotX += dotGap + dotSize) {
            if (dotX >= prevProgressPixels && dotX <= progressPixels) {
               g.fillRect(dotX, screenHeight - GameState.progressY, dotSize, dotSize);
            }
         }
      } else {
         g.drawImage(bufferImage, progressBarX, progressBarY, 20);
         GameState.drawSprite(g, 87, progressBarX + GameState.spriteWidths[148] + progressPixels, progressBarY + (progressBarHeight >> 1) + (GameState.panelPadding >> 1));
      }
      try {
         Thread.sleep(7L);
      } catch (Exception e) {
      }
      final long now = System.currentTimeMillis();
      if (now - lastFrameTime <= 150L) {
         try {
            Thread.sleep(150L - (now - lastFrameTime));
         } catch (Exception e) {
         }
      }
      lastFrameTime = now;
   }

   private static void paintModeSelect(final Graphics g) {
      // Eases the offset by one eighth per frame and snaps to 0 inside two pixels (512 in 8.8);
      // for example, 2048 becomes 1792, then 1568.
      if (carouselOffset != 0) {
         carouselOffset -= carouselOffset >> 3;
         if (carouselOffset < 512 && carouselOffset > -512) {
            carouselOffset = 0;
         }
      }

      GameState.drawBackground(g, 7012368, true);
      GameState.drawBackdrop(g);

      final int spacing = iconSpacing;
      final int halfIcon = GameState.spriteWidths[90] >> 1;
      final int halfWidth = GameState.maxTypeFrameWidth >> 1;
      int halfHeight = GameState.maxTypeFrameHeight >> 1;
      final int fontHeight = fonts[GameState.fontIndex].getHeight();
      switch (GameState.sizeClass) {
         case 0:
            halfHeight += 7;
            break;
         case 1:
            halfHeight += 4;
            break;
         case 2:
            halfHeight++;
            break;
         case 3:
            halfHeight += 10;
            break;
         default:
            break;
      }
      final int iconStep = halfIcon + spacing + halfWidth;
      final int centerX = screenWidth >> 1;
      final int top = GameState.bottomMargin + modeIconTop;
      final int reach = iconStep + halfWidth + spacing;
      final int centerY = top + (GameState.spriteHeights[90] >> 1) + (iconGap >> 1);
      GameState.drawPanel(g, GameState.sideMargin, centerY - halfHeight, screenWidth - (GameState.sideMargin << 1), halfHeight << 1, 0, 112);
      g.setClip(centerX - reach, centerY - halfHeight, reach << 1, halfHeight << 1);

      // Eleven icons are drawn one step apart with the selection in the centre slot, animated; the
      // ring wraps so the strip looks endless.
      final int[] ring = buildIndexRing(11);
      int iconX = centerX - iconStep * 5 + toPixels(carouselOffset) + dragOffset;
      for (int i = 0; i < 11; i++) {
         if (i == 5) {
            GameState.drawAnimatedSprite(g, 205 + (GameState.gameModes[ring[i]] << 2), 4, iconX, centerY, 8);
         } else {
            GameState.drawSprite(g, 205 + (GameState.gameModes[ring[i]] << 2), iconX, centerY);
         }
         iconX += iconStep;
      }

      g.setClip(0, 0, screenWidth, screenHeight);

      drawArrow(g, 2, centerX - reach, centerY, colorRed, colorYellow, true);
      drawArrow(g, 3, centerX + reach, centerY, colorRed, colorYellow, true);

      GameState.drawCaption(g, centerX, top);
      // Taps left of the centre icon send left (52), taps right of it send right (54), and a tap
      // on the centre icon selects (53).
      if (GameState.isTapped(0, centerY - halfHeight, centerX - (iconStep >> 1), halfHeight << 1)) {
         GameState.pendingAction = 52;
         uiHost.navigatePulse = true;
      }
      if (GameState.isTapped(centerX + (iconStep >> 1), centerY - halfHeight, centerX - (iconStep >> 1), halfHeight << 1)) {
         GameState.pendingAction = 54;
         uiHost.navigatePulse = true;
      }
      if (GameState.isTapped(centerX - (iconStep >> 1), centerY - halfHeight, iconStep, halfHeight << 1)) {
         GameState.pendingAction = 53;
         uiHost.selectPulse = true;
      }
      // A drag in the upper half moves the strip with the finger. Past one icon step it fires left
      // or right, moves the offset by a full step so the icons do not jump, and ends the press.
      if (GameState.isDraggedIn(0, 0, screenWidth, screenHeight >> 1)) {
         dragOffset = GameState.pointerX - GameState.pressX;
         if (dragOffset < -iconStep) {
            GameState.pendingAction = 54;
            dragOffset = 0;
            carouselOffset -= toFixed(iconStep);
            GameState.pressed = false;
         }
         if (dragOffset > iconStep) {
            GameState.pendingAction = 52;
            dragOffset = 0;
            carouselOffset += toFixed(iconStep);
            GameState.pressed = false;
         }
      }
      if (GameState.touchReleased) {
         dragOffset = 0;
      }

      final int nameY = top + (GameState.spriteHeights[90] + modeIconTop + (fontHeight >> 1));
      final String name = new StringBuffer().append(selectedIndex + 1).append(". ").append(GameState.helpStrings[GameState.gameModes[selectedIndex]][0]).toString();
      fonts[GameState.fontIndex].drawString(g, name, screenWidth >> 1, nameY, 3);

      final int below = nameY + (fontHeight >> 1);
      final int imageCenterY = below + (panelY - below >> 1);
      if (GameState.typeImages != null && GameState.typeImages[selectedIndex] != null) {
         g.drawImage(GameState.typeImages[selectedIndex], screenWidth - GameState.sideMargin - (GameState.sideMargin >> 1) - (GameState.typeImageWidth >> 1), imageCenterY, 3);
      }

      final int entryHeight = fontHeight + GameState.spriteHeights[88] + 0;

      int entryStep;
      int entryY;
      if (GameState.typeImageHeight != 0) {
         entryStep = GameState.typeImageHeight - entryHeight >> 1;
         entryY = imageCenterY - (GameState.typeImageHeight >> 1);
         if (entryStep < entryHeight) {
            entryStep = panelY - entryY - (entryHeight << 1) >> 1;
         }
      } else {
         entryStep = entryHeight + 1;
         entryY = imageCenterY - (entryHeight + (entryHeight >> 1));
      }

      final int entryX = GameState.sideMargin + (GameState.sideMargin >> 1);
      // For 20 frames after a mode change, the ratings are hidden on every fourth frame, so they
      // blink.
      ++tickCounter;
      for (int j = 0; j < 3; j++) {
         fonts[GameState.fontIndex].drawString(g, GameState.labelText[1][36 + j], entryX, entryY, 20);
         if (tickCounter > 20 || (tickCounter & 0x3) != 0x0) {
            // The rating is the first character of the mode's help string minus 48, turning a
            // digit character into 0..9.
            drawRating(g, GameState.helpStrings[GameState.gameModes[selectedIndex]][1 + j].charAt(0) - 48, entryX, entryY + fonts[GameState.fontIndex].getHeight() + 0);
         }
         entryY += entryStep;
      }
      GameState.drawEffects(g);
   }

   /**
    * Detail screen: mode icon and name, then one row per detail text. The current row is
    * highlighted, and tapping a row selects and opens it.
    */
   private static void paintDifficultySelect(final Graphics g) {
      GameState.drawBackground(g, 7012368, true);
      GameState.drawBackdrop(g);

      drawTitle(g, GameState.labelText[1][5], false, GameState.bottomMargin);

      int headerY = GameState.bottomMargin + menuRowHeight() + modeIconTop;

      final int fontHeight = fonts[GameState.fontIndex].getHeight();
      GameState.drawCaption(g, screenWidth >> 1, headerY);
      headerY += (GameState.spriteHeights[90] >> 1);
      GameState.drawAnimatedSprite(g, 205 + (GameState.gameModes[selectedIndex] << 2), 4, screenWidth >> 1, headerY + (iconGap >> 1), 8);
      final int nameY = headerY + ((GameState.spriteHeights[90] >> 1) + fontHeight);

      final int nameBoxHeight = fontHeight + (fontHeight >> 1);
      GameState.drawPanel(g, GameState.spriteWidths[109], nameY - (nameBoxHeight >> 1), screenWidth - (GameState.spriteWidths[109] << 1), nameBoxHeight, 0, 144);

      fonts[GameState.fontIndex].drawString(g, GameState.helpStrings[GameState.gameModes[selectedIndex]][0], screenWidth >> 1, nameY, 3);

      final int rowX = screenWidth - GameState.maxLabelWidth - (GameState.textShiftX << 1) >> 1;
      final int rowCount = GameState.difficultyCounts[selectedIndex];
      final int rowBoxHeight = GameState.spriteHeights[98] + (GameState.panelPadding << 1);
      int rowY = listTop;
      for (int i = 0; i < rowCount; i++) {
         if (i == subIndex) {
            drawPanel(g, rowX, rowY, screenWidth - (rowX << 1), rowBoxHeight);
         }
         if (GameState.isTapped(0, rowY, screenWidth, rowBoxHeight)) {
            subIndex = i;
            GameState.pendingAction = 53;
            uiHost.selectPulse = true;
         }
         fonts[GameState.fontIndex].drawString(g, GameState.helpStrings[GameState.gameModes[selectedIndex]][4 + i], screenWidth >> 1, rowY + (rowBoxHeight >> 1), 3);
         rowY += rowStep;
      }
   }

   /**
    * Returns a value from min to max inclusive.
    */
   public static int randomRange(final int min, final int max) {
      // The modulo of a non-negative number keeps the result in range; for example, 1 and 6 give 1
      // to 6.
      return abs(rng.nextInt()) % (max - min + 1) + min;
   }

   public static void paintSoundPrompt(final Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      GameState.drawBackdrop(g);
      GameState.drawHorizontalBar(g, GameState.sideMargin, screenWidth - (GameState.sideMargin << 1), screenHeight - GameState.bottomBandHeight);
      drawSoftKey(g, 0, 1);
      drawSoftKey(g, 1, 2);
      drawTitle(g, GameState.labelText[1][15], false, GameState.bottomMargin);
   }

   /**
    * Keeps exactly one record: an existing record is removed by deleting and recreating the store
    * before the whole buffer is added. Any failure closes the store and returns false.
    */
   public static final boolean saveRecord(final String name) {
      if (byteBuffer == null)
         return false;
      boolean saved = false;
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() == 1) {
            store.closeRecordStore();
            if (RecordStore.listRecordStores() != null) {
               RecordStore.deleteRecordStore(name);
            }
            store = RecordStore.openRecordStore(name, true);
         }
         store.addRecord(byteBuffer, 0, byteBuffer.length);
         store.closeRecordStore();
         saved = true;
      } catch (Exception ex) {
         closeStore(store);
      }
      return saved;
   }

   /**
    * Closes a store that a failed read or write left open; a store that is already closed, or
    * null, is ignored.
    */
   private static void closeStore(final RecordStore store) {
      try {
         if (store != null) store.closeRecordStore();
      } catch (Exception ex) {
      }
   }

   /**
    * Breaks text into lines at line breaks and, when measuring, at spaces once the width passes maxWidth. A
    * word that cannot fit is split. Without measuring, each character counts 5 px and only line
    * breaks split. trimSpaces trims trailing spaces.
    */
   private static String[] wrapLines(final String text, final TextFont font, final int maxWidth,
         final boolean measure, final boolean trimSpaces) {
      // Measured text is broken at spaces, or inside long words, once the width exceeds maxWidth.
      // For example, "abc defgh" with 5 px glyphs and width 20 gives "abc", "defg", "h".
      final int length = text.length();
      // the final line break at the end of the text also produces a line
      final String[] parts = new String[length + 1];
      // lineStart is where the current line begins, breakPos the best cut after the last space,
      // nextStart where text resumes after a line break, and charsSince how many characters the
      // line holds for splitting a word that has no space.
      int wordWidth = 0, lineWidth = 0, charsSince = 0, count = 0, lineStart = 0, breakPos = 1, nextStart = 0;

      for (int i = 0; i < length + 1; ++i) {
         char ch;
         if (i >= length) {
            ch = '\n';
         } else {
            ch = text.charAt(i);
         }
         final char readChar = ch;
         int charWidth;

         if (measure) {
            charWidth = font.charWidth(ch);
         } else {
            charWidth = 5;
         }

         if (ch != '\n' && ch != '\r') {
            lineWidth += charWidth;
            wordWidth += charWidth;
         }
         switch (readChar) {
            case '\n':
            case '\r':
               breakPos = i;
               // Forcing the width past maxWidth makes the break happen on this character.
               lineWidth = maxWidth + 1;
               wordWidth = 0;
               if (i < length) {
                  // a CR/LF pair counts as one break
                  char next;
                  // Steps over the second character of a CR/LF or LF/CR pair and then backs up
                  // one, since the loop's ++i moves on to nextStart.
                  if (++i < length && ((next = text.charAt(i)) == '\n' || next == '\r') && next != ch) {
                     i++;
                  }
                  nextStart = i;
                  i--;
               } else {
                  nextStart = length;
               }
               ch = '\n';
               break;
            case ' ':
               breakPos = i + 1;
               wordWidth = 0;
               break;
            default:
               break;
         }
         if (lineWidth > maxWidth && measure || ch == '\n') {
            // When no space was seen since the line began, the word is cut where the line
            // overflowed, and the overflowing part is measured to start the next line's width.
            if (breakPos == lineStart && charsSince > 0) {
               breakPos = lineStart + charsSince;
               wordWidth = 0;
               if (i < length && i + 1 > breakPos) {
                  wordWidth = font.stringWidth(text.substring(breakPos, i + 1));
               }
            }
            if (breakPos > lineStart) {
               parts[count] = text.substring(lineStart, breakPos);
            } else {
               parts[count] = "";
            }
            lineStart = breakPos;
            // After a line break, the next line starts past the break characters instead of at the
            // cut.
            if (breakPos < nextStart) {
               lineStart = nextStart;
            }
            breakPos = lineStart;
            lineWidth = wordWidth;
            charsSince = i - breakPos + 1;

            if (trimSpaces && parts[count] != null && parts[count].length() > 0) {
               while (parts[count].length() > 0 && parts[count].charAt(parts[count].length() - 1) == ' ') {
                  parts[count] = parts[count].substring(0, parts[count].length() - 1);
               }
            }
            ++count;
         } else {
            ++charsSince;
         }
      }

      final String[] ret = new String[count];
      System.arraycopy(parts, 0, ret, 0, count);
      return ret;
   }

   /**
    * Wraps with trailing spaces trimmed; wrapText uses it for the text viewer.
    */
   final String[] wrapLinesDefault(final String text, final TextFont font,
         final int maxWidth, final boolean measure) {
      return wrapLines(text, font, maxWidth, measure, true);
   }

   private static void markTime() {
      frameStart = System.currentTimeMillis();
   }

   /**
    * Always sleeps 7 ms to yield, then pads the frame to frameMillis ms from markTime. Example: frameMillis = 50 with
    * 20 ms used sleeps 30 ms more.
    */
   private static void throttle(final long frameMillis) {
      try {
         Thread.sleep(7L);
      } catch (Exception ex) {
      }
      frameEnd = System.currentTimeMillis();
      if (frameEnd - frameStart < frameMillis) {
         try {
            Thread.sleep(frameMillis - frameEnd + frameStart);
         } catch (Exception ex) {
         }
      }
      frameStart = frameEnd;
   }

   /**
    * Reads little-endian 16-bit units after an optional FF FE mark and stops at a 00 00 pair or
    * the end; for example, FF FE 41 00 gives "A".
    */
   private static String decodeUtf16(final byte[] data) {
      int start = 0;
      if (data.length >= 2 && data[0] == -1 && data[1] == -2) {
         start = 2;
      }
      int units = 0;
      for (int pos = start; pos < data.length && (data[pos] != 0 || pos + 1 < data.length && data[pos + 1] != 0); pos += 2) {
         ++units;
      }
      final char[] chars = new char[units];
      int j = start;
      for (int k = 0; k < units; k++) {
         int lo = data[j];
         if (lo < 0) lo += 256;
         j++;
         int hi = data[j];
         if (hi < 0) hi += 256;
         j++;
         chars[k] = (char) (hi * 256 + lo);
      }
      return new String(chars);
   }

   /**
    * Drops the loader instance; resource methods reached through resourceLoader need createHandle
    * again first.
    */
   public static final void releaseHandle() {
      resourceLoader = null;
   }

   public static final void createHandle() {
      resourceLoader = new GameScreen();
   }

   /**
    * Fits as many rows as viewHeight holds. n rows take n * itemHeight + (n - 1) * rowSpacing, and
    * the block is centred below menuBaseY; for example, height 100, items 20 and spacing 5 fit 4
    * rows of 95 px, with menuY 2 below the base.
    */
   private static void updateMenuLayout() {
      titleLabelIndex = menuTable[currentMenu][1];
      visibleRows = 0;
      firstRow = 0;
      int y = -rowSpacing;
      final int step = itemHeight + rowSpacing;
      final byte itemCount = menuTable[currentMenu][2];
      final int height = viewHeight;
      int rowCount = 0;
      while ((y + step <= height) && (rowCount < itemCount)) {
         ++rowCount;
         y += step;
         ++visibleRows;
      }
      rowsFit = visibleRows;
      menuY = menuBaseY + (height - y >> 1);
      visibleRowsHeight = y;
      // Keeps the restored selection on screen by making it the last visible row.
      if (selectedRow >= rowsFit)
         firstRow = (byte) (selectedRow - rowsFit + 1);
      if (itemCount > rowsFit) {
         hasScroll = true;
         return;
      }
      hasScroll = false;
   }

   private static void drawMenuItem(final Graphics graphics, final int x,
         final int y, final int width, final byte row, final boolean selected) {
      // In play, label 25 also shows the hint count, such as "3/5".
      final byte label = menuItemLabel(row);
      if (selected) {
         drawPanel(graphics, x, y, width, itemHeight);
      }
      if (label >= 0) {
         if (inGame && label == 25) {
            GameState.textFonts[0].drawString(graphics,
                  new StringBuffer().append(labels[label]).append(" ")
                        .append(GameState.hintsLeft).append("/").append(GameState.hintLimit)
                        .toString(), menuX + menuHalf, y
                        + (itemHeight >> 1), 3);
         } else {
            GameState.textFonts[0].drawString(graphics, labels[label], menuX
                  + menuHalf, y + (itemHeight >> 1), 3);
         }
      } else {
         // Mode entries have ids past the table. Their mode number is the id minus the table
         // length.
         final int mode = -label - menuTable.length;
         final String text = truncateText(new StringBuffer().append(mode + 1).append(". ").append(GameState.helpStrings[mode][0]).toString(), maxLabelWidth, GameState.fontIndex);
         fonts[GameState.fontIndex].drawString(graphics, text,
               menuX + menuHalf, y + (itemHeight >> 1), 3);
      }
      // A tap selects the row. On option rows the right half sends right (54) and the left half
      // left (52); other rows send select (53).
      if (GameState.isTapped(0, y, screenWidth, itemHeight)) {
         selectedRow = row;
         if (isOptionItem(selectedRow)) {
            if (GameState.pressX >= menuX + menuHalf) {
               GameState.pendingAction = 54;
               uiHost.selectPulse = true;
               return;
            }
            GameState.pendingAction = 52;
            uiHost.selectPulse = true;
         } else {
            GameState.pendingAction = 53;
            uiHost.selectPulse = true;
         }
      }
   }

   /**
    * Returns the label index for a row. For multi-choice items it is the label of the current
    * option. For mode entries it is the id negated (below 0), which drawMenuItem turns back into a
    * mode number.
    */
   private static byte menuItemLabel(final byte row) {
      final byte itemId = menuTable[currentMenu][row + 4];
      byte label = -1;
      if (menuTable.length <= itemId) {
         return (byte) (-itemId);
      }
      switch (menuTable[itemId][0]) {
         case 1:
            label = menuTable[itemId][1];
            break;
         case 2:
            label = menuTable[itemId][menuTable[itemId][2] + 4];
            break;
         case 3:
            label = menuTable[itemId][1];
            break;
         default:
            break;
      }
      return label;
   }

   /**
    * Lays out the customise screen: a carousel box over a preview box, with equal gaps. At most 7
    * face cards are previewed.
    */
   static void initLayout() {
      // Fits face cards in the width left after five margins, at most 7; for example, width 240,
      // margin 8 and card width 20 give step 22 and (200 - 8) / 22 = 8, so 7 cards in a 160 px
      // preview.
      previewCardStep = GameState.cardW + 2;
      final int available = screenWidth - GameState.sideMargin * 5;
      previewCardCount = (available - GameState.sideMargin) / previewCardStep;
      if (previewCardCount > 7) {
         previewCardCount = 7;
      }
      previewWidth = previewCardCount * previewCardStep - 2 + GameState.sideMargin;
      int top;
      if (screenHeight <= GameState.heightThreshold) {
         top = GameState.bottomMargin;
         previewPadding = 1;
      } else {
         top = GameState.bottomMargin + (menuRowHeight() << 1);
         previewPadding = GameState.bottomMargin >> 1;
         if (screenWidth >= 360) {
            previewPadding <<= 2;
         }
      }
      previewHeight = (GameState.cardH << 1) + 3 * previewPadding + (GameState.panelPadding << 1);
      carouselStep = GameState.spriteWidths[124] + GameState.sideMargin;
      carouselWidth = previewWidth;
      carouselHeight = GameState.spriteHeights[124] + 2 * previewPadding + (GameState.panelPadding << 1);
      carouselX = screenWidth - carouselWidth >> 1;
      if (screenHeight <= GameState.heightThreshold) {
         // The height left after the margins, the title bars and both boxes is split into three
         // equal gaps: above, between and below the boxes.
         sectionGap = (screenHeight - (GameState.bottomMargin << 1) - menuHeight() - carouselHeight - previewHeight) / 3;
      } else {
         sectionGap = (screenHeight - (GameState.bottomMargin << 1) - (menuRowHeight() << 1) - menuHeight() - carouselHeight - previewHeight) / 3;
      }
      carouselY = top + sectionGap;
      previewX = screenWidth - previewWidth >> 1;
      previewY = carouselY + carouselHeight + sectionGap;
      carouselOffset = 0;
      // The boxes start narrowed by half the carousel width on each side and widen by one
      // sixteenth of that per frame in runCustomizeLoop.
      openAnimWidth = carouselWidth >> 1;
      openAnimStep = openAnimWidth >> 4;
      sparkleTimers = new int[sparkleCount];
      for (int m = 0; m < sparkleCount; m++) {
         // Sparkles run only when sprite 187 is loaded; otherwise the timers start at 0 and are
         // skipped.
         sparkleTimers[m] = GameState.spriteImages[GameState.spriteSlots[187]] != null ? GameState.sparkleFrames : 0;
      }
   }

   static void clearCustomize() {
      sparkleTimers = null;
   }

   /**
    * Paints the customise screen. Taps on the carousel halves send left or right; taps above or
    * below it send up or down. The preview shows the cursor on a card back above a row of face cards.
    */
   static void paintCustomize(final Graphics g) {
      GameState.drawBackground(g, 7012368, true);
      GameState.drawBackdrop(g);
      GameState.drawHorizontalBar(g, GameState.sideMargin, screenWidth - (GameState.sideMargin << 1), screenHeight - GameState.bottomBandHeight);
      drawSoftKey(g, 0, 1);
      if (screenHeight > GameState.heightThreshold) {
         drawTitle(g, GameState.labelText[2][21], false, GameState.bottomMargin);
         GameState.drawPanel(g, GameState.sideMargin, GameState.bottomMargin + menuRowHeight(), screenWidth - (GameState.sideMargin << 1), menuRowHeight(), 0, 112);
         drawTitle(g, GameState.labelText[3][18 + customizeTab], false, GameState.bottomMargin + menuRowHeight());
      }
      final short edgeWidth = GameState.spriteWidths[101];
      final int boxW = carouselWidth - (openAnimWidth << 1);
      final int boxX = screenWidth - boxW >> 1;
      final int boxY = carouselY;
      final int boxH = carouselHeight;
      if (GameState.isTapped(0, boxY, screenWidth >> 1, boxH)) {
         GameState.pendingAction = 52;
         uiHost.navigatePulse = true;
      }
      if (GameState.isTapped(screenWidth >> 1, boxY, screenWidth >> 1, boxH)) {
         GameState.pendingAction = 54;
         uiHost.navigatePulse = true;
      }
      if (GameState.isTapped(boxX, GameState.bottomMargin + menuRowHeight(), boxW, boxY - (GameState.bottomMargin + menuRowHeight()))) {
         GameState.pendingAction = 50;
         uiHost.navigatePulse = true;
      }
      if (GameState.isTapped(boxX, boxY + boxH, screenWidth >> 1, previewY - (boxY + boxH))) {
         GameState.pendingAction = 56;
         uiHost.navigatePulse = true;
      }
      // sparkles count down once the opening box is wide enough to show them
      int sparkleWidth = carouselStep;
      for (int i = 0; i < sparkleCount; i++) {
         if (boxW >= sparkleWidth && sparkleTimers[i] != 0) {
            sparkleTimers[i]--;
         }
         sparkleWidth += carouselStep << 1;
      }

      GameState.drawPanel(g, boxX, boxY, boxW, boxH, 0, 112);
      GameState.paintColumn(g, boxX, boxY, boxH);
      GameState.paintColumn(g, boxX + boxW - edgeWidth, boxY, boxH);
      GameState.drawHorizontalBar(g, boxX, boxW, boxY);
      GameState.drawHorizontalBar(g, boxX, boxW, boxY + boxH - GameState.panelPadding);
      g.setClip(boxX + edgeWidth, boxY, boxW - (edgeWidth << 1), boxH);
      final int cellY = carouselY + (carouselHeight >> 1);
      final int centerX = carouselX + (carouselWidth >> 1);
      g.setColor(16759151);
      final int[] items = buildCycleIndices(customizeTab, 11);
      int cellX = centerX - carouselStep * 5;

      for (int j = 0; j < 11; ++j) {
         boolean sparkled = false;
         for (int k = 0; k < sparkleCount; ++k) {
            if ((j == 5 - k || j == 5 + k) && sparkleTimers != null
                  && k < sparkleTimers.length && sparkleTimers[k] != 0) {
               // The frame advances from sprite 187 as the timer counts down from sparkleFrames,
               // and a sparkling cell hides its item.
               GameState.drawSprite(g, 187 - sparkleTimers[k] + GameState.sparkleFrames, cellX, cellY);
               sparkled = true;
            }
         }
         if (!sparkled) {
            switch (customizeTab) {
               case 0:
               case 3: {
                  final int w = GameState.spriteWidths[130] - 8;
                  final int h = GameState.spriteHeights[130] - 8;
                  if (GameState.sizeClass == 3) {
                     g.drawRect(cellX - (w >> 1) - 1 + toPixels(carouselOffset), cellY - (h >> 1) - 1, w + 1, h + 1);
                     break;
                  }
                  g.drawRect(cellX - (GameState.spriteWidths[48] >> 1) - 1 + toPixels(carouselOffset), cellY - (GameState.spriteHeights[48] >> 1) - 1, GameState.spriteWidths[48] + 1, GameState.spriteHeights[48] + 1);
                  break;
               }
               case 1:
               case 2:
                  g.drawRect(cellX - (GameState.cardW >> 1) - 1 + toPixels(carouselOffset), cellY - (GameState.cardH >> 1) - 1, GameState.cardW + 1, GameState.cardH + 1);
                  break;
               default:
                  break;
            }
            switch (customizeTab) {
               case 0: {
                  final int offsetX = -(GameState.spriteWidths[items[j] + 29] >> 1);
                  final int offsetY = -(GameState.spriteHeights[items[j] + 29] >> 1);
                  GameState.drawEffectFrame(g, items[j] + 27, cellX + offsetX + toPixels(carouselOffset) + GameState.shadowOffset, cellY + offsetY + GameState.shadowOffset);
                  GameState.drawSprite(g, items[j] + 29, cellX + offsetX + toPixels(carouselOffset), cellY + offsetY);
                  break;
               }
               case 1: {
                  final int offsetX = -(GameState.cardW >> 1);
                  final int offsetY = -(GameState.cardH >> 1);
                  GameState.drawSprite(g, GameState.cardBackIds[items[j]], cellX + offsetX + toPixels(carouselOffset), cellY + offsetY);
                  break;
               }
               case 2: {
                  final int offsetX = -(GameState.cardW >> 1);
                  final int offsetY = -(GameState.cardH >> 1);
                  GameState.drawImageClipped(g, items[j], 0, 13, cellX + offsetX + toPixels(carouselOffset), cellY + offsetY);
                  break;
               }
               case 3: {
                  final int offsetX = -(GameState.spriteWidths[48] >> 1);
                  final int offsetY = -(GameState.spriteHeights[48] >> 1);
                  GameState.drawSprite(g, GameState.imageIndexes[items[j]] + 48, cellX + offsetX + toPixels(carouselOffset), cellY + offsetY);
                  break;
               }
               default:
                  break;
            }
         }
         cellX += carouselStep;
      }
      // The animated highlight on the centre cell waits until both sparkle timers have run out.
      if (sparkleTimers[0] == 0 && sparkleTimers[1] == 0) {
         switch (customizeTab) {
            case 0:
            case 3:
               GameState.drawAnimatedSprite(g, 130, 6, centerX, cellY, 11);
               break;
            case 1:
            case 2:
               GameState.drawAnimatedSprite(g, 124, 6, centerX, cellY, 11);
               break;
            default:
               break;
         }
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      final int previewBoxWidth = previewWidth - (openAnimWidth << 1);
      final int previewBoxX = screenWidth - previewBoxWidth >> 1;
      final int previewBoxY = previewY;
      final int previewBoxHeight = previewHeight;
      // Tapping the preview steps to the next item, like right.
      if (GameState.isTapped(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight)) {
         GameState.pendingAction = 54;
         uiHost.navigatePulse = true;
      }
      if (GameState.backgroundCount > 0) {
         drawTiles(g, previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
      }
      GameState.paintColumn(g, previewBoxX, previewBoxY, previewBoxHeight);
      GameState.paintColumn(g, previewBoxX + previewBoxWidth - edgeWidth, previewBoxY, previewBoxHeight);
      GameState.drawHorizontalBar(g, previewBoxX, previewBoxWidth, previewBoxY);
      GameState.drawHorizontalBar(g, previewBoxX, previewBoxWidth, previewBoxY + previewBoxHeight - GameState.panelPadding);
      drawArrow(g, 2, carouselX - (GameState.sideMargin >> 1), cellY, colorRed, colorYellow, true);
      drawArrow(g, 3, carouselX + carouselWidth + (GameState.sideMargin >> 1), cellY, colorRed, colorYellow, true);
      drawArrow(g, 0, centerX, carouselY - (sectionGap >> 1) + (GameState.spriteHeights[91] >> 1), colorRed, colorYellow, true);
      drawArrow(g, 1, centerX, carouselY + carouselHeight + (sectionGap >> 1) - (GameState.spriteHeights[92] >> 1), colorRed, colorYellow, true);
      g.setClip(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
      int previewCardX = previewX + (GameState.sideMargin >> 1);
      final int previewCardY = previewY + GameState.panelPadding + previewPadding;
      // The preview shows the current card back with the chosen cursor and its shadow on it, and
      // below it a row of the chosen face set, taking frames 13, 12 and so on, one per card.
      GameState.drawCardBack(g, previewCardX, previewCardY);
      GameState.drawEffectFrame(g, GameState.cursorStyle + 27, previewCardX + GameState.heldShiftX + GameState.shadowOffset, previewCardY + GameState.heldShiftY + GameState.shadowOffset);
      GameState.drawSprite(g, GameState.cursorStyle + 29, previewCardX + GameState.heldShiftX, previewCardY + GameState.heldShiftY);
      final int faceRowY = previewCardY + (GameState.cardH + previewPadding);
      for (int faceIndex = 0; faceIndex < previewCardCount; ++faceIndex) {
         GameState.drawImageClipped(g, GameState.faceSetIndex, 0, 13 - faceIndex, previewCardX, faceRowY);
         previewCardX += previewCardStep;
      }
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Runs the customise screen at 43 ms per frame until an exit action arrives. Up and down change
    * the tab, stepping past an empty background tab, while left and right change that tab's item
    * with wrapping and shift the carousel by one cell for easing.
    */
   static void runCustomizeLoop() {
      final long frameMillis = 43L;
      boolean running = true;
      uiHost.tick();
      while (running) {
         markTime();
         GameState.tickCounters();
         frameCounter++;
         if (carouselOffset != 0) {
            carouselOffset -= carouselOffset >> 3;
            if (carouselOffset < 512 && carouselOffset > -512) {
               carouselOffset = 0;
            }
         }
         // ignore input while the box is still opening
         if (openAnimWidth != 0) {
            openAnimWidth -= openAnimStep;
            if (openAnimWidth < 0) {
               openAnimWidth = 0;
            }
            GameState.pendingAction = 0;
         }
         switch (GameState.pendingAction) {
            case 1:
            case 50:
               scrollDelta = -2;
               carouselOffset = 0;
               customizeTab--;
               if (customizeTab < 0) {
                  customizeTab = tabCount - 1;
               }
               // Only the last tab can be empty, so going up from tab 0 wraps to 3 and then steps
               // back to 2.
               if (isTabEmpty()) {
                  customizeTab--;
               }
               GameState.pendingAction = 0;
               break;
            case 2:
            case 52:
               scrollDelta = -2;
               carouselOffset -= toFixed(carouselStep);
               switch (customizeTab) {
                  case 0:
                     GameState.cursorStyle--;
                     if (GameState.cursorStyle < 0) {
                        GameState.cursorStyle = 7;
                     }
                     break;
                  case 1:
                     GameState.cardBackIndex--;
                     if (GameState.cardBackIndex < 0) {
                        GameState.cardBackIndex = GameState.cardBackCount - 1;
                     }
                     break;
                  case 2:
                     GameState.faceSetIndex--;
                     if (GameState.faceSetIndex < 0) {
                        GameState.faceSetIndex = GameState.faceSetCount - 1;
                     }
                     break;
                  case 3:
                     GameState.backgroundIndex--;
                     if (GameState.backgroundIndex < 0) {
                        GameState.backgroundIndex = GameState.backgroundCount - 1;
                     }
                     break;
                  default:
                     break;
               }
               GameState.pendingAction = 0;
               break;
            case 5:
            case 54:
               scrollDelta = 2;
               carouselOffset += toFixed(carouselStep);
               switch (customizeTab) {
                  case 0:
                     GameState.cursorStyle++;
                     if (GameState.cursorStyle >= 8) {
                        GameState.cursorStyle = 0;
                     }
                     break;
                  case 1:
                     GameState.cardBackIndex++;
                     if (GameState.cardBackIndex >= GameState.cardBackCount) {
                        GameState.cardBackIndex = 0;
                     }
                     break;
                  case 2:
                     GameState.faceSetIndex++;
                     if (GameState.faceSetIndex >= GameState.faceSetCount) {
                        GameState.faceSetIndex = 0;
                     }
                     break;
                  case 3:
                     GameState.backgroundIndex++;
                     if (GameState.backgroundIndex >= GameState.backgroundCount) {
                        GameState.backgroundIndex = 0;
                     }
                     break;
                  default:
                     break;
               }
               GameState.pendingAction = 0;
               break;
            case 6:
            case 56:
               scrollDelta = 2;
               carouselOffset = 0;
               customizeTab++;
               // Going down from tab 2 onto an empty tab 3 steps to 4, which then wraps to 0.
               if (isTabEmpty()) {
                  customizeTab++;
               }
               if (customizeTab >= tabCount) {
                  customizeTab = 0;
               }
               GameState.pendingAction = 0;
               break;
            case 20:
            case 21:
            case 22:
            case 35:
            case 53:
               GameState.pendingAction = 0;
               running = false;
               break;
            default:
               break;
         }
         GameState.actionHandled = true;
         if (GameState.keyReleaseFlag) {
            GameState.pendingAction = 0;
            GameState.keyReleaseFlag = false;
         }
         uiHost.tick();
         throttle(frameMillis);
      }
   }
}
