/*
 * Runs the menus and the play screen of a card game on one canvas. paint decides once whether to
 * draw straight to the screen or through backBuffer, renderScreen draws whatever the static
 * gameState selects, and clearFlags then resets the one-frame key state. Nearly all state is
 * static and shared with Menu, Transition and Popup, so helpers such as tickClock, cycleHints,
 * updateEffects, checkComplete and reloadResources change the same fields the painters read.
 * canPlace applies each variant's stacking rule to cards stored as rank in the low nibble and suit
 * in the high nibble. initAll must run before play so that timers, layout and images exist.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas used for the menus and the actual game play.
 */
public final class GameState extends ShapeDraw implements Runnable {
	static final int baseSize;
	/**
	 * Fade level for screen transitions, 255 means fully faded
	 */
	static int fadeLevel;
	/**
	 * Shows the timing values on top of the game screen
	 */
	private static boolean debugOverlay;
	/**
	 * Index of the font in use
	 */
	static byte dealMode;
	/**
	 * Current game variant
	 */
	static int gameType;
	/**
	 * Read by canPlace: while it is zero, a rank-0 card may be placed anywhere in variants 0, 4,
	 * 5, 7 and 11.
	 */
	static int dealCount;
	/**
	 * Maps an index to a row of nameStrings; nameOf returns column 0 of that row.
	 */
	static final int[] nameIndex;
	/**
	 * When advanceBlocked is also set, requestAdvance only records pendingAdvance instead of
	 * switching at once.
	 */
	public static boolean deferAdvance;
	public static boolean optionFlag;
	/**
	 * When false, reloadResources does nothing even if reloadPending is set.
	 */
	public static boolean reloadAllowed = true;
	static final int[] rowTable;
	static final int[] columnTable;
	static final int[] stepTable;
	static final int[] markTable;
	static final int[] slotTable;
	/**
	 * Codes of the tutorial resource name
	 */
	static final int[] tutorialKey;
	/**
	 * When above zero, handleTouchZones turns a tap anywhere on screen into action 53.
	 */
	static int activeCount;
	/**
	 * cursorPos counts stock slots first, then cells, then piles, then one extra position; these
	 * counts set those boundaries and also drive checkComplete.
	 */
	static int pileCount;
	static int layerCount;
	static int cellCount;
	static int tutorialPageCount;
	/**
	 * Total effects that need to be processed if any
	 */
	static int effectCount;
	/**
	 * Number of entries advance cycles hintOffset through; zero makes requestAdvance do nothing.
	 */
	static int backgroundCount;
	/**
	 * Element 0 must be zero before variant 5 can count as complete.
	 */
	static int[] stockCounts;
	static boolean highlightVisible;
	/**
	 * Images
	 */
	static Image[] cardImages;
	/**
	 * Indexed by pageId to pick the second sprite that is loaded after the board images.
	 */
	static int[] frameIndexTable;
	/**
	 * While set, the clock, hint cycling and the completion check for variants 5 and 10 all pause.
	 */
	static boolean dealtFlag;
	static boolean menuFlag;
	static boolean drawing;
	static boolean useMargins;
	static boolean tutorialActive;
	static boolean autoMove;
	static boolean boardReady;
	/**
	 * Request flag used by showTutorial; it is cleared whether or not the page table loads.
	 */
	static boolean tutorialPending;
	/**
	 * Switches several behaviours: a half-height tutorial box, hint cycling, the bottom touch
	 * zones and which prompt strings state 12 shows.
	 */
	static boolean isKey;
	static boolean hintCycling;
	static boolean reloadPending;
	static boolean levelComplete;
	static boolean pauseRequested;
	public static boolean advanceBlocked;
	static boolean pauseAllPlayers;
	static int marginTop;
	/**
	 * Used as the left and right inset: panels start at x = bestScore and span width - 2 *
	 * bestScore.
	 */
	static int bestScore;
	static int menuIndex;
	static int cursorY;
	static int tutorialPage;
	static int hintTicks;
	static int scrollStep;
	static int selectedIndex;
	static int panelOffset;
	public static boolean finished;
	static int resultId;
	static int pageId;
	/**
	 * Keeps hintOffset across reloadResources so the same selection is applied again after
	 * clearBoard.
	 */
	static int savedHint;
	static int lastHint;
	static int hintOffset;
	/**
	 * Text fonts
	 */
	static TextFont[] buttons;
	/**
	 * Graphics context of the back buffer
	 */
	Graphics g;
	/**
	 * Screen height and its half
	 */
	private static int height;
	private static int halfHeight;
	static int frameCounter;
	/**
	 * Play time in milliseconds; tickClock adds to it only while dealtFlag is false.
	 */
	static long elapsedTime;
	static int cursorPos;
	static int[] pileTops;
	/**
	 * Subtracted from vertical positions, so it raises repaint areas and panels above their
	 * centred place.
	 */
	static int animTarget;
	/**
	 * Action code set by touches: 53 for a tap anywhere, and 21, 48 and 22 for the left, middle
	 * and right bottom zones.
	 */
	static int pendingAction;
	/**
	 * Main array for controlling pretty much all elements in the game
	 */
	static Image[][] imageGrid;
	public static int maxLevel;
	Image backImage;
	private static Image overlayImage;
	private static int overlayHeight;
	static int panelHeightB;
	private static int overlayWidth;
	/**
	 * Width of the loading bar
	 */
	short barWidth = -1;
	static int[] stockCards;
	static int stockCount;
	static boolean inputLocked;
	static Image[] digitImages;
	static boolean needsRepaint;
	static Image backdrop;
	/**
	 * Game state for current screen
	 */
	public static byte gameState;
	static boolean keyDown;
	static boolean keyRepeat;
	static boolean keyReleased;
	static int hintLine;
	static int[] cellCards;
	static boolean hideHighlight;
	Image backBuffer;
	/**
	 * paint checks for double buffering only while this is negative; 0 then draws directly, and
	 * above 0 draws through backBuffer.
	 */
	int screenMode;
	/**
	 * In variant 8, canPlace accepts a rank-0 card only when this index falls within the cell
	 * range.
	 */
	static int dragSource;
	/**
	 * Whether music is played
	 */
	public static boolean loopMusic;
	/**
	 * Used to stop double taps
	 */
	static int touchPad;
	static String[][] tutorialPages;
	static short[] dropTargetX;
	static short[] spriteWidths;
	static Image[] cardImages2;
	/**
	 * Frame sequences for effects; a negative entry marks the end of a sequence.
	 */
	static byte[] effectFrames;
	/**
	 * Each row holds a start offset into effectFrames at [0] and the current frame counter at [1].
	 */
	static int[][] effects;
	boolean needsLayout;
	/**
	 * Level strings.
	 */
	public static String[][] levelStrings;
	public static String[][] nameStrings;
	private static int pendingAdvance;
	static Image backgroundImage;
	private static long moveTo;
	private static long curTime;
	/**
	 * Zero means timing has not started; the next tickClock call only records the current time.
	 */
	private static long timerBase;
	/**
	 * Help text lines for hint mode
	 */
	static String[] hintLines;
	static Image cardSheet;
	boolean helpDismissed;
	boolean hasHoverTarget;
	/**
	 * Screen width, its half and the width of one touch zone
	 */
	private static int width;
	private static int halfWidth;
	/**
	 * Width of each of the three bottom touch zones, which sit side by side starting at x = 0.
	 */
	private static int zoneWidth;
	static int zoneHeight;

	/**
	 * Loads and shows the tutorial pages of the current game variant.
	 */
	private static void showTutorial() {
		if (tutorialPending) {
			// The table name is the tutorial key text followed by the variant number, so each
			// gameType has its own pages.
			tutorialPages = Menu.texts.loadTable(
					new StringBuffer().append(Menu.resourceName(tutorialKey)).append(gameType).toString());
			// A missing table just drops the request, so a variant without a tutorial starts play
			// straight away.
			if (tutorialPages == null) {
				tutorialPending = false;
				return;
			}
			tutorialPageCount = tutorialPages.length;
			tutorialPage = 0;
			tutorialActive = true;
			// State 9 sends painting to Menu.paint, which draws the dialog while waitDialog
			// blocks.
			gameState = 9;
			// The box fills the bottom third of the screen, or the bottom half when isKey is set;
			// for example, height 320 gives 106 or 160 pixels.
			int boxHeight = height / 3;
			if (isKey) {
				boxHeight = halfHeight;
			}
			// suspendGame and resumeGame bracket the blocking dialog, and only the first page of
			// the table is shown.
			suspendGame();
			Menu.showMessage(tutorialPages[tutorialPage][0], 0, height - boxHeight, width, boxHeight, true, true, true,
					128, false);
			Menu.waitDialog();
			Menu.closeDialog();
			gameState = 2;
			tutorialActive = false;
			tutorialPending = false;
			tutorialPages = null;
			resumeGame();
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
				repaintArea(bestScore, marginTop, width - (bestScore << 1), height - animTarget - marginTop);
				break;
			case 4:
			case 12: {
				// Entry 194 of the size tables gives the box size; the box is centred on screen
				// and raised by animTarget.
				short spriteWidth = spriteWidths[194];
				short spriteHeight = dropTargetX[194];
				repaintArea(halfWidth - (spriteWidth >> 1), halfHeight - animTarget - (spriteHeight >> 1), spriteWidth,
						spriteHeight);
				break;
			}
			case 9:
				if (Menu.dialogMode == 1) {
					repaintArea(bestScore, marginTop, width - (bestScore << 1), dropTargetX[90]);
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
			// counter 3 reads effectFrames[13].
			if (effects[i][1] >= 0 && effectFrames[effects[i][0] + effects[i][1]] < 0) {
				removeEffect(i);
			}
		}
	}

	/**
	 * Adds the time passed since the last call to the game time.
	 */
	private static void tickClock() {
		if (dealtFlag) {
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
		elapsedTime += elapsed;
		updateClock(elapsedTime);
		refreshClock();
	}

	/**
	 * Shows the three hint texts one after the other.
	 */
	private static void cycleHints() {
		if (tutorialPending || dealtFlag) {
			return;
		}
		if (hintCycling && isKey) {
			// One tick per call. After the increment, counts below 30 show string 0, below 60
			// string 1 and below 90 string 2; then cycling stops and hintLine returns to -1.
			hintTicks++;
			int lineWidth;
			// With margins the text wraps to the inset width; for example, width 240 and bestScore
			// 10 give 220.
			if (useMargins) {
				lineWidth = width - (bestScore << 1);
			} else {
				lineWidth = width;
			}
			if (hintTicks < 30) {
				// Text is wrapped again only when the shown line changes, not on every tick.
				if (hintLine != 0) {
					hintLines = Menu.texts.wrapText(levelStrings[4][0], Menu.fonts[0], lineWidth, true);
				}
				hintLine = 0;
				return;
			}
			if (hintTicks < 60) {
				if (hintLine != 1) {
					hintLines = Menu.texts.wrapText(levelStrings[4][1], Menu.fonts[0], lineWidth, true);
				}
				hintLine = 1;
				return;
			}
			if (hintTicks < 90) {
				if (hintLine != 2) {
					hintLines = Menu.texts.wrapText(levelStrings[4][2], Menu.fonts[0], lineWidth, true);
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
			// State 6 makes the painter show Menu.paintSlots while the images are rebuilt.
			gameState = 6;
			savedHint = hintOffset;
			clearBoard();
			cardImages2 = null;
			imageGrid = null;
			cardImages = null;
			releaseImages();
			// Every layer is loaded again with the flag true, before the Menu images, icons and
			// layout are reloaded.
			for (int i = 0; i < layerCount; i++) {
				loadImages(i, true);
			}
			loadBlockImages(6);
			Menu.reloadImages();
			Menu.reloadIcons();
			Menu.reloadLayout();
			backdrop = null;
			imageGrid = null;
			// From here the steps follow initAll's loading order: selection, result images, block
			// set 2, sprite 0, then the page sprite.
			selectCard(savedHint);
			loadImages(resultId, false);
			loadBlockImages(2);
			loadSprite(0);
			loadSprite(frameIndexTable[pageId]);
			reloadPending = false;
			gameState = 2;
		}
	}

	/**
	 * Sets levelComplete once every card has been played.
	 */
	private static void checkComplete() {
		switch (gameType) {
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
			for (int i = 0; i < pileCount; i++) {
				if ((pileTops[i] & 0xf) == 13) {
					kings++;
				}
			}
			levelComplete = kings == pileCount;
			return;
		}
		case 5:
		case 10:
			// Variants 5 and 10 complete instead when every stock slot and cell holds 0, and
			// variant 5 also needs stockCounts[0] to be zero. This branch only ever sets the flag
			// true, and it is skipped while dealtFlag or boardReady is set.
			if (!dealtFlag) {
				if (boardReady) {
					return;
				}
				int empty = 0;
				for (int i = 0; i < stockCount; i++) {
					if (stockCards[i] == 0) {
						empty++;
					}
				}
				for (int i = 0; i < cellCount; i++) {
					if (cellCards[i] == 0) {
						empty++;
					}
				}
				if (empty == stockCount + cellCount) {
					if (gameType == 5 && stockCounts[0] != 0) {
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
	 * Two-step lookup: the index goes through nameIndex to a row of nameStrings, and the first
	 * string of that row is returned.
	 */
	static String nameOf(int index) {
		return nameStrings[nameIndex[index]][0];
	}

	/**
	 * Advances at once unless both deferAdvance and advanceBlocked are set; in that case it only
	 * records pendingAdvance = 1.
	 */
	private static void requestAdvance() {
		if (backgroundCount == 0) {
			return;
		}
		if (deferAdvance && advanceBlocked) {
			pendingAdvance = 1;
			return;
		}
		advance();
	}

	/**
	 * Steps hintOffset forward and wraps it; with backgroundCount 3 it runs 0, 1, 2, 0. It drops
	 * backgroundImage before selectCard applies the new index.
	 */
	private static void advance() {
		backgroundImage = null;
		hintOffset++;
		if (hintOffset >= backgroundCount) {
			hintOffset = 0;
		}
		selectCard(hintOffset);
	}

	/**
	 * Resets the key flags after a frame was drawn.
	 */
	private static void clearFlags() {
		// Runs after each painted frame: keyDown lasts until a frame has seen the release, while
		// repeat and release count for one frame only.
		if (keyReleased) {
			keyDown = false;
		}
		keyRepeat = false;
		keyReleased = false;
		needsRepaint = true;
		if (hideHighlight) {
			highlightVisible = false;
		}
	}

	/**
	 * Positions [0, stockCount) are stock, then cells, then piles, then one last slot; for
	 * example, 1 stock, 4 cells and 7 piles put the piles at 5 to 11 and the last slot at 12.
	 */
	private static boolean onPile() {
		if (cursorPos >= stockCount + cellCount && cursorPos < stockCount + cellCount + pileCount) {
			return true;
		}
		return false;
	}

	/**
	 * True only on the single position just after the last pile.
	 */
	private static boolean onLast() {
		if (cursorPos == stockCount + cellCount + pileCount) {
			return true;
		}
		return false;
	}

	private static boolean onStock() {
		if (cursorPos >= 0 && cursorPos < stockCount) {
			return true;
		}
		return false;
	}

	private static boolean onCell() {
		if (cursorPos >= stockCount && cursorPos < stockCount + cellCount) {
			return true;
		}
		return false;
	}

	static void initAll() {
		// pauseAllPlayers is raised only for the duration of suspendAudio.
		pauseAllPlayers = true;
		suspendAudio();
		pauseAllPlayers = false;

		resetTimers();

		setupLayout();

		resetLevelState(false);

		layoutPiles(false);

		configureScreen(false);

		// The image references are cleared before selectCard and the loads that follow, the same
		// order reloadResources uses.
		imageGrid = null;

		clearBoard();

		cardImages2 = null;
		cardImages = null;
		cardSheet = null;

		selectCard(hintOffset);

		loadImages(resultId, false);

		loadBlockImages(2);

		loadSprite(0);

		loadSprite(frameIndexTable[pageId]);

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
		if (drawOrientationWarning(g, 0, Menu.fonts[0])) {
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
				if (this.g == null) {
					this.g = backBuffer.getGraphics();
				}

				paintFrame(this.g);
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				return;
			}
			paintFrame(g);
			return;
		} catch (Exception pa) {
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
			g.setClip(0, 0, width, height);
			// A pending popup or a running transition takes the whole frame.
			if (Popup.drawPending(g)) {
				return;
			}
			if (Transition.drawTransition(g)) {
				// drawing is cleared while help is painted over a transition whose panel is
				// hidden, and set again afterwards.
				drawing = false;
				if (!Transition.panel.visible) {
					Menu.paintHelp(g);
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

				Menu.paintMenu(g);
				break;

			case 2:
				drawScene(g);
				if (debugOverlay) {
					g.setColor(0xFFFFFF);
					g.drawString(new StringBuffer().append("P: ").append(curTime).toString(), 0, 0,
							Graphics.TOP | Graphics.LEFT);
					g.drawString(new StringBuffer().append("M: ").append(moveTo).toString(), 0, 20,
							Graphics.TOP | Graphics.LEFT);
					break;
				}
				return;

			case 3:
				Menu.paintLogo(g);
				break;

			case 4:
				// At full fade nothing is drawn. Partway through, ShapeDraw.fillRect with colour 0
				// covers the whole screen after the scene.
				if (fadeLevel >= 255) {
					break;
				}

				drawBackground(g, 0x6B0010, true);

				drawOverlay(g);

				/**
				 * Allow for nice transition back into game
				 */
				if (fadeLevel > 0 && fadeLevel < 255) {
					ShapeDraw.fillRect(g, 0, 0, width, height, 0);
					break;
				}
				return;

			case 5:
				if (autoMove) {
					/**
					 * We only need to render the bottom of the canvas
					 */
					g.setClip(0, height - panelHeightB, width, panelHeightB);
				} else {
					g.setClip(0, 0, width, height);
				}

				Menu.paintScreen(g);
				break;

			case 6:
				Menu.paintSlots(g);
				break;

			case 8:
				if (levelStrings != null) {
					drawTitleBar(g, levelStrings[0][8]);
					break;
				}
				return;

			case 9:
				Menu.paint(g);
				break;

			case 10:
				break;

			case 11: {
				g.setClip(0, 0, width, height);
				g.setColor(0x000000);
				g.fillRect(0, 0, width, height);

				g.setColor(0xFF0000);
				// The box fits the widest of strings 32 to 34 plus 10 pixels and is three lines
				// tall plus spacing plus 10. For example, widest 150, font height 20 and spacing 2
				// give a 160 by 78 box.
				int lineHeight = buttons[dealMode].getHeight() + buttons[dealMode].spacing;
				int boxWidth = 0;
				for (int i = 0; i < 3; i++) {
					int w = Menu.fonts[dealMode].getWidth(levelStrings[1][32 + i]) + 10;
					if (boxWidth < w) {
						boxWidth = w;
					}
				}
				int boxHeight = lineHeight * 3 + buttons[dealMode].spacing + 10;
				g.fillRect((width - boxWidth) >> 1, (height - boxHeight) >> 1, boxWidth, boxHeight);

				buttons[dealMode].drawText(g, levelStrings[1][32], halfWidth, halfHeight - lineHeight,
						Graphics.HCENTER | Graphics.VCENTER);

				buttons[dealMode].drawText(g, levelStrings[1][33], halfWidth, halfHeight,
						Graphics.HCENTER | Graphics.VCENTER);

				buttons[dealMode].drawText(g, levelStrings[1][34], halfWidth, halfHeight + lineHeight,
						Graphics.HCENTER | Graphics.VCENTER);

				break;
			}

			case 12: {
				// A tap anywhere queues action 53 and sets hasHoverTarget.
				if (isFree(0, 0, width, height)) {
					pendingAction = 53;
					hasHoverTarget = true;
				}

				drawBackground(g, 0x6B0010, true);

				// The anchor is three quarters down the screen, raised by half of animTarget; for
				// example, height 320 and animTarget 40 give 240 - 20 = 220.
				int top = ((height >> 1) + (height >> 2)) - (animTarget >> 1);
				int boxHeight = dropTargetX[98] + (panelOffset << 1);
				int lineHeight = buttons[dealMode].getHeight();

				// A negative cursorY skips the panel, the text and the overlay. Otherwise the
				// prompt text shows only for values 6 to 20, and the value goes back to 0 once it
				// passes 20.
				if (cursorY < 0) {
					break;
				}
				int halfLine = lineHeight >> 1;
				drawPanel(g, bestScore, top + (boxHeight >> 1) - lineHeight - halfLine - (halfLine >> 1),
						width - (bestScore << 1), ((lineHeight + halfLine) << 1) + halfLine, 0, 0x90);
				if (cursorY > 5) {
					String first;
					String second;
					if (isKey) {
						first = levelStrings[0][11];
						second = levelStrings[0][12];
					} else {
						first = levelStrings[0][9];
						second = levelStrings[0][10];
					}

					buttons[dealMode].drawText(g, first, width >> 1,
							top + (boxHeight >> 1) - ((lineHeight + halfLine) >> 1),
							Graphics.HCENTER | Graphics.VCENTER);

					buttons[dealMode].drawText(g, second, width >> 1,
							top + (boxHeight >> 1) + ((lineHeight + halfLine) >> 1),
							Graphics.HCENTER | Graphics.VCENTER);
				}

				if (cursorY > 20) {
					cursorY = 0;
				}

				drawOverlay(g);

				break;
			}

			case 13:
				g.setColor(0x000000);
				g.setClip(0, 0, width, height);
				g.fillRect(0, 0, width, height);
				if (barWidth > 0 && barWidth < width) {
					if (backImage != null) {
						g.drawImage(backImage, (width >> 1) - (backImage.getWidth() >> 1),
								(height - (height >> 3)) - (backImage.getHeight() >> 1),
								Graphics.TOP | Graphics.LEFT);
					}
					g.setColor(185, 185, 185);
					g.fillRect((width >> 1) - (barWidth >> 1) - (barWidth >> 2), height - (height >> 4),
							barWidth + (barWidth >> 1), (height > 320 ? 2 : 1));

					// Each step lowers the grey by 640 / barWidth; for example, barWidth 64 steps
					// 10, so the shades go from 730 >> 2 = 182 down to 100 >> 2 = 25 at both ends.
					int i = 640 / barWidth;
					int i2 = 640 / barWidth;
					int i3 = 640 / barWidth;
					int c = 740;
					int c2 = 740;
					int c3 = 740;
					/**
					 * Fade the bar out to both sides
					 */
					for (short j = 0; j < barWidth; ++j) {
						c -= i;
						c2 -= i2;
						c3 -= i3;
						g.setColor(c >> 2, c2 >> 2, c3 >> 2);
						g.fillRect((width >> 1) - (barWidth >> 1) - j - 1, height - (height >> 4), 1,
								(height > 320 ? 2 : 1));
						g.fillRect((width >> 1) + (barWidth >> 1) + j, height - (height >> 4), 1,
								(height > 320 ? 2 : 1));
					}
				}

				// The overlay image and its fade follow the same full, partial and none rule as
				// state 4, limited to the overlay's own rectangle.
				if (fadeLevel >= 255) {
					break;
				}
				if (overlayImage != null) {
					g.drawImage(overlayImage, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (fadeLevel > 0 && fadeLevel < 255) {
					ShapeDraw.fillRect(g, halfWidth - (overlayWidth >> 1), halfHeight - (overlayHeight >> 1),
							overlayWidth, overlayHeight, 0);
					break;
				}

				return;

			case 15: {
				drawBackground(g, 0x6B0010, false);
				int fontHeight = Menu.fonts[dealMode].getHeight();
				int rowHeight;
				// Each row is as tall as the taller of the icon and the font.
				if ((rowHeight = digitImages[1].getHeight()) < fontHeight) {
					rowHeight = fontHeight;
				}

				int iconWidth = digitImages[1].getWidth();
				int gap = Menu.fonts[dealMode].getWidth("0");
				int y = halfHeight - rowHeight;
				drawPanel(g, bestScore, y - (rowHeight << 1) - (rowHeight >> 1), width - (bestScore << 1),
						rowHeight, 0, 0x90);

				Menu.fonts[dealMode].drawText(g, levelStrings[6][0], halfWidth, y - (rowHeight << 1),
						Graphics.HCENTER | Graphics.VCENTER);

				// Rows sit two rowHeights apart. Row 0 is never drawn and row 1 only when isKey is
				// set, but both still use up their vertical slot.
				for (int j = 0; j < digitImages.length; j++, y += rowHeight << 1) {
					switch (j) {
					case 0:
						break;
					case 1:
						if (!isKey) {
							break;
						}

						/**
						 * The fall through pass here is intentional
						 */
					default: {
						int textWidth = Menu.fonts[dealMode].getWidth(levelStrings[6][j + 1]);
						int x = halfWidth - ((iconWidth + gap + textWidth) >> 1);
						drawPanel(g, bestScore, y - rowHeight, width - (bestScore << 1), rowHeight << 1, 0, 0x90);

						g.drawImage(digitImages[j], x, y, Graphics.VCENTER | Graphics.LEFT);

						Menu.fonts[dealMode].drawText(g, levelStrings[6][j + 1], x + iconWidth + gap, y,
								Graphics.VCENTER | Graphics.LEFT);

						break;
					}
					}
				}

				// A tap anywhere queues action 53 and marks the help as dismissed.
				if (isFree(0, 0, width, height)) {
					pendingAction = 53;
					helpDismissed = true;
				}
				return;
			}

			default:
				return;
			}
		} catch (Exception ne) {
			ne.printStackTrace();
		}
	}

	/**
	 * Tells whether a card may be placed on the target card in the current game
	 * variant. The low nibble holds the rank, the high nibble the suit.
	 */
	private static boolean canPlace(int card, int target) {
		// For example, card 0x2B is rank 11, suit 2; in the group-alternating variants it fits on
		// 0x0A (rank 10, suit 0), because suits 0 to 1 and 2 to 3 form two opposing groups.
		int rank = card & 0xf;
		int suit = (card & 0xf0) >> 4;
		int targetRank = target & 0xf;
		int targetSuit = (target & 0xf0) >> 4;
		boolean allowed = false;
		switch (gameType) {
		case 0:
		case 11:
			// Rank-0 cards are handled apart: they go anywhere while dealCount is 0, and otherwise
			// only onto a rank-13 target.
			if (rank == 0) {
				if (dealCount == 0) {
					allowed = true;
					break;
				}
				if (targetRank == 13) {
					allowed = true;
				}
				break;
			}
			// Any other card must be exactly one rank above the target and come from the other
			// suit group.
			if ((suit <= 1 && targetSuit >= 2 || targetSuit <= 1 && suit >= 2) && rank == targetRank + 1) {
				allowed = true;
			}
			break;
		case 1:
		case 3:
			if (rank == 0) {
				if (targetRank == 13) {
					allowed = true;
				}
				break;
			}
			if ((suit <= 1 && targetSuit >= 2 || targetSuit <= 1 && suit >= 2) && rank == targetRank + 1) {
				allowed = true;
			}
			break;
		case 2:
			// Suit is ignored here: rank 0 always fits, and any other card needs only to be one
			// rank above.
			if (rank == 0) {
				allowed = true;
				break;
			}
			if (rank == targetRank + 1) {
				allowed = true;
			}
			break;
		case 4:
			if (rank == 0) {
				if (dealCount == 0) {
					allowed = true;
					break;
				}
				if (targetRank == 13) {
					allowed = true;
				}
				break;
			}
			if ((suit <= 1 && targetSuit >= 2 || targetSuit <= 1 && suit >= 2) && rank == targetRank + 1) {
				allowed = true;
			}
			break;
		case 5:
			// Only a rank-0 card with dealCount 0 is ever accepted; every other card is refused.
			if (rank == 0) {
				if (dealCount == 0) {
					allowed = true;
					break;
				}
				allowed = false;
			}
			break;
		case 6:
			// Only rank-0 cards are accepted.
			if (rank == 0) {
				allowed = true;
			}
			break;
		case 7:
			if (rank == 0) {
				if (dealCount == 0) {
					allowed = true;
					break;
				}
				if (targetRank == 13) {
					allowed = true;
				}
				break;
			}
			// Same suit, one rank apart in either direction.
			if (suit == targetSuit && (rank == targetRank + 1 || rank + 1 == targetRank)) {
				allowed = true;
			}
			break;
		case 8:
			if (rank == 0) {
				// A rank-0 card is accepted only when it is dragged from a cell.
				if (dragSource >= stockCount && dragSource < stockCount + cellCount) {
					allowed = true;
				}
				break;
			}
			if ((suit <= 1 && targetSuit >= 2 || targetSuit <= 1 && suit >= 2) && rank == targetRank + 1) {
				allowed = true;
			}
			break;
		case 9:
			if (rank == 0) {
				// Rank 0 is never accepted; other cards need only to be one rank above.
				allowed = false;
				break;
			}
			if (rank == targetRank + 1) {
				allowed = true;
			}
			break;
		case 10:
			if (rank == 0) {
				allowed = true;
				break;
			}
			if ((suit <= 1 && targetSuit >= 2 || targetSuit <= 1 && suit >= 2) && rank == targetRank + 1) {
				allowed = true;
			}
			break;
		default:
			break;
		}
		return allowed;
	}

	private static void playTrack(int kind, boolean oneShot) {
		// Plays only while input is unlocked, touchPad is 0 and loopMusic is set. When the display
		// is missing, audio is suspended and a display is created first.
		if (!inputLocked && touchPad == 0) {
			if (loopMusic) {
				if (SoundPlayer.display == null) {
					suspendAudio();
					SoundPlayer.createDisplay(NET_Lizard.instance);
				}

				// oneShot replaces the requested kind with maxLevel.
				if (oneShot) {
					kind = maxLevel;
				}

				SoundPlayer.playTrack(kind);
			}
			return;
		}
	}

	/**
	 * Pointer handling for drag
	 */
	protected final void pointerDragged(int x, int y) {

		// The three flags to handlePointer mark press, release and drag, and each pointer callback
		// sets exactly one of them.
		handlePointer(x, y, false, false, true);
	}

	/**
	 * Game specific touches: a tap on the screen and the three zones at the
	 * bottom.
	 */
	private static void handleTouchZones() {
		if (finished) {
			return;
		}

		if (!isKey) {
			return;
		}

		// A release with no action pending on a ready board becomes action 53.
		if (keyReleased && pendingAction == 0 && boardReady) {
			pendingAction = 53;
		}

		if ((dealtFlag || activeCount > 0) && isFree(0, 0, width, height)) {
			pendingAction = 53;
			Menu.canvas.hasHoverTarget = true;
		}

		if (isKey) {
			// The checks run in order, so a later matching zone overwrites an earlier action. For
			// example, zoneWidth 80 puts actions 21, 48 and 22 at x 0, 80 and 160.
			if (isFree(0, height - zoneHeight, zoneWidth, zoneHeight)) {
				pendingAction = 21;
				Menu.canvas.hasHoverTarget = true;
			}

			if (isFree(zoneWidth, height - zoneHeight, zoneWidth, zoneHeight)) {
				pendingAction = 48;
				Menu.canvas.hasHoverTarget = true;
			}

			if (isFree(zoneWidth << 1, height - zoneHeight, zoneWidth, zoneHeight)) {
				pendingAction = 22;
				Menu.canvas.hasHoverTarget = true;
			}
		}
	}

	/**
	 * Pointer handling for press
	 */
	protected final void pointerPressed(int x, int y) {

		handlePointer(x, y, true, false, false);
	}

	/**
	 * Pointer handling for release
	 */
	protected final void pointerReleased(int x, int y) {

		handlePointer(x, y, false, true, false);
	}

}
