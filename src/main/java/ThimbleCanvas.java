import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ThimbleCanvas extends FullCanvas implements Runnable {

	// Prize at which the player wins the game
	private final int maxPrize = 1000;

	// Basic states
	public final int stateNone = 0;
	public final int stateRepaint = 10;

	public final int stateIntro = 20;
	public final int stateMenu = 30;
	public final int stateMenuWait = 31;
	public final int stateLoadText = 32;
	public final int stateStart = 40;
	public final int stateRound = 41;
	public final int stateReveal = 42;
	public final int stateShuffle = 43;
	public final int statePick = 44;
	public final int stateWin = 45;
	public final int stateLose = 46;
	public final int stateLoseAnim = 47;
	public final int stateEnd = 50;
	public final int stateEnding = 51;
	public final int stateAuthors = 60;
	public final int stateHelp = 62;
	public final int stateAnecdote = 70;

	// Final state
	public final int stateExit = 9999;

	// Parent MIDlet
	private ThimbleMidlet midlet;
	private boolean skipRequested = false;

	// Predefined text strings
	public String[] winMessages = {
			"ПРОДОЛЖИМ!",
			"ОТЛИЧНОЕ ЗРЕНИЕ!",
			"ТЕБЕ ВЕЗЕТ!"
	};
	public String[] loseMessages = {
			"АЙ-АЙ-АЙ!",
			"ЭТО ПРОИГРЫШ!",
			"НЕ УГАДАЛ!"
	};
	public String[] tauntMessages = {
			"НЕ ТВОЙ ДЕНЬ!",
			"В ПРОЛЕТЕ!",
			"НЕУДАЧНИК!"
	};
	public String[] noWinnerLines = {
			"",
			"",
			"",
			"",
			"ЕЩЕ НИКТО",
			"",
			"НЕ УХОДИЛ ОТ НАС",
			"",
			"С ДЕНЬГАМИ!"
	};
	public String[] authorsLines = {
			"",
			"",
			"",
			"",
			"",
			"",
			"НАПЕРСТКИ",
			"V 1.0.0",
			"",
			"(C) 2005",
			"BRIGHTWORKS"
	};
	public String[] mainMenuItems = {
			"НОВАЯ ИГРА",
			"ПОМОЩЬ",
			"АВТОРЫ",
			"ВЫХОД"
	};
	public String[] helpLines = {
			"НАПЕРСТКИ!",
			"",
			"ЕСТЬ ДЕНЬГИ -",
			"ИГРАЕМ,",
			"НЕТ - ПРОХОДИ",
			"МИМО!",
			"",
			"ПРАВИЛА ПРОСТЫ:",
			"УГАДАЛ ШАРИК -",
			"ВЫИГРАЛ, ИНАЧЕ",
			"БАБКИ МОИ!",
			"",
			"ЗА КАЖДЫЕ 100$",
			"РАССКАЖУ ТЕБЕ",
			"АНЕКДОТ.",
			"",
			"УПРАВЛЕНИЕ:",
			"ВЛЕВО  - 4",
			"ВПРАВО - 6",
			"ВЫБОР  - 5",
			"",
			"УДАЧИ!"
	};

	public final String exitLabel = "Выход";
	public final String loadingLabel = "ЗАГРУЗКА...";
	public final String goodEyesightLabel = "ХОРОШЕЕ ЗРЕНИЕ -";
	public final String prizeLabel = "10$ ПРЕМИЯ!";
	public final String ballWasHereLabel = "ШАРИК БЫЛ ТУТ...";
	public final String oopsLabel = "ОПСС, КАЖЕТСЯ";
	public final String loseLabel = "Я ПРОИГРАЛ...";
	public final String breakTimeLabel = "ВРЕМЯ ОТВЛЕЧЬСЯ!";

	// Current state, shared by the host's threads and the game thread
	private volatile int state = stateNone;
	private int nextState;

	// Helper flags
	private boolean painting = false;

	// Size of the off-screen buffer
	public final int bufferWidth = 176;
	public final int bufferHeight = 208;

	// Double bufferization
	private Graphics g;
	private Graphics tickerGraphics;
	private Graphics scrollGraphics;
	private Image bufferImage;
	private Image tickerImage;
	private Image scrollImage;

	// Actual canvas width and height
	public int canvasWidth;
	public int canvasHeight;

	public int offsetX;
	public int offsetY;

	// Paint counter
	private int paintCount = 0;

	// Indices of images
	private final int idxZero = 0;
	private final int idxOne = 1;
	private final int idxTwo = 2;
	private final int idxThree = 3;
	private final int idxFour = 4;

	// Frame indices
	private final int frameTable = 0;
	private final int frameShuffle = 1;
	private final int frameTwo = 0;
	private final int frameThree = 1;
	private final int frameBall = 4;
	private final int framePointer = 5;
	private final int frameStatusBar = 6;
	private final int frameFlicker = 7;
	private final int frameAnecdote = 8;

	// Slot indices
	private final int slotZero = 0;
	private final int pairFirst = 0;
	private final int pairSecond = 1;

	// Font image IDs
	private int[] fontImageIds = {
			0
	};
	// Intro screen image IDs
	private int[] introImageIds = {
			10, 11
	};
	// Menu background and cursor image IDs
	private int[] menuImageIds = {
			20, 21
	};
	// Game screen image IDs
	private int[] gameImageIds = {
			30, 31, 32, 33,
			34, 35, 36, 37,
			38
	};
	// Lose screen image IDs
	private int[] loseImageIds = {
			40
	};
	// Ending screen image IDs
	private int[] endingImageIds = {
			50, 51
	};

	// Intro screen images
	private Image[] introFrames;
	// Font image
	private Image[] fontFrames;
	// Menu background images
	private Image[] menuFrames;
	// Game screen images
	private Image[] gameFrames;
	// Lose screen images
	private Image[] loseFrames;
	// Ending screen images
	private Image[] endingFrames;

	private int introIndex = 0;
	private final int introDelayMs = 2500;

	private Random rngA;
	private Random rngB;

	// Object positions
	private int ballPosition;
	private int swapPair;

	// Animation tick counter
	private int tick;

	private int prize;
	private int messageMode;

	// Number of rounds played, controls shuffle length
	private int attempts;

	/**
	 * There is one row per swap pair, holding eight frame ids that run the cups across and back.
	 * Step 8 of each nine-step cycle has no entry here.
	 */
	private int[][] shuffleSequences = new int[][]{
			{0, 1, 2, 3, 4, 2, 1, 0},
			{5, 6, 7, 8, 9, 7, 6, 5},
			{10, 11, 12, 13, 14, 12, 11, 10}
	};

	private int[][] swapPairs = new int[][]{
			{0, 1},
			{0, 2},
			{1, 2}
	};

	private int[] tremorOffsets = new int[]{
			0, 1, 2, 1
	};

	private int[] bobOffsets = new int[]{
			0, 1, 2, 1
	};

	private int[] unusedOffsets = new int[]{
			0, 1, 2, 2, 1
	};

	// Prize levels (in hundreds) at which an anecdote is still to be told
	private boolean[] anecdotePending = new boolean[]{
			false, true, true, true, true, true,
			true, true, true, true, true
	};

	private final int cupLeftX = 60;
	private final int cupBottomY = 136;

	private final int cupWidth = 60;
	private final int loseY = 128;

	private final int scoreX = 78;
	private final int scoreY = 188;

	private final int anecdoteX = 60;
	private final int anecdoteY = 120;

	private final int bobX = 76;
	private final int bobY = 136;

	private final int helpX = 84;
	private final int helpY = 112;

	private final int endingX = 76;
	private final int endingY = 100;
	private final int menuItemY = 90;

	// Status bar coordinates
	private final int statusX = 28;
	private final int statusY = 71;

	private final int statusWidth = 120;
	private final int statusHeight = 28;

	private final int pointerX = 78;
	private final int pointerY = 160;

	private final int loseWidth = 32;
	private final int lineX = 78;
	private final int lineY = 120;

	private final int lineStep = 8;
	private final int markX = 76;
	private final int markY = 104;

	private final int textX = 78;
	private final int textY = 74;
	private final int textOffset = 83;
	private final int winPrize = 10;

	private int wobbleTick;
	private int shellCursor;
	private int helpScroll;

	// Recently used text slots
	private int[] recentSlots;
	private int recentIndex;
	private int slotCount;

	private int animFrame;

	private int pendingState = -1;

	// Ticker state
	private int tickerPtr;
	private int tickerLeft;
	private boolean tickerStopped;

	private int tickerTick;
	private int menuIndex;
	private int menuSize;
	private boolean repaintNeeded = false;

	private boolean paintBusy;

	// Size of the text resource
	private int textBufferSize = 9624;

	// Texts
	private byte[] textBuffer;

	// Constructor. Initializes the game
	public ThimbleCanvas() {
		// Save parent MIDlet
		midlet = ThimbleMidlet.getMIDlet();
		// Set this canvas to display
		Display.getDisplay(midlet).setCurrent(this);
		// Create back buffer
		bufferImage = Image.createImage(bufferWidth, bufferHeight);
		g = bufferImage.getGraphics();
		// Create ticker buffers
		tickerImage = Image.createImage(bufferWidth, 8);
		tickerGraphics = tickerImage.getGraphics();

		scrollImage = Image.createImage(bufferWidth, 8);
		scrollGraphics = scrollImage.getGraphics();

		// Initialize display
		canvasWidth = this.getWidth();
		canvasHeight = this.getHeight();
		// These offsets are negative when the screen is smaller than the 176x208 buffer;
		// setClipRect trims such origins.
		offsetX = (canvasWidth - bufferWidth) / 2;
		offsetY = (canvasHeight - bufferHeight) / 2;

		rngA = new Random();
		rngB = new Random();

		recentSlots = new int[10];

		// Free unused memory
		System.gc();
		textBuffer = new byte[textBufferSize];
		// Load texts
		loadTexts();
		// The text resource starts with a table of little-endian 16-bit offsets, and the first
		// offset also marks where that table ends. Example: bytes 22, 0 give 22, which is 11
		// entries, so slotCount is 10.
		slotCount = ((readByte(1) << 8) + readByte(0)) / 2 - 1;

		// Initialize image arrays
		fontFrames = new Image[fontImageIds.length];
		introFrames = new Image[introImageIds.length];

		menuFrames = new Image[menuImageIds.length];

		gameFrames = new Image[gameImageIds.length];
		loseFrames = new Image[loseImageIds.length];

		endingFrames = new Image[endingImageIds.length];

		// Load font and intro screen images
		loadImages(fontFrames, fontImageIds);
		loadImages(introFrames, introImageIds);

		clearScreen();

		// Force canvas repaint
		state = stateRepaint;
		nextState = stateIntro;

		// Run the game loop
		new Thread(this).start();
	}
	// Game loop
	public void run() {
		while (state != stateExit) {
			// Keys arrive on another thread, so the skip is only a flag, applied at the top of
			// each loop pass.
			if (skipRequested) {
				state = stateLoadText;
				skipRequested = false;
			}
			// Process state
			switch (state) {
				// Force repaint
				case stateRepaint:
					repaint();
					serviceRepaints();
					break;
				// Intro screens
				case stateIntro:
					if (introIndex >= introImageIds.length) {
						// Release intro screen images
						releaseImages(introFrames);
						state = stateMenu;
					} else {
						setClipRect(g, 0, 0, bufferWidth, bufferHeight);
						g.drawImage(introFrames[introIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
						delayWithRepaint(introDelayMs);
						introIndex++;
					}
					break;
				case stateMenu:
					// Free game images
					releaseImages(gameFrames);
					releaseImages(endingFrames);
					releaseImages(loseFrames);
					// Load menu images
					loadImages(menuFrames, menuImageIds);
					initMainMenu();
					drawMainMenu();
					state = stateMenuWait;
					break;
				case stateMenuWait:
					if (repaintNeeded) {
						delayWithRepaint(40);
						// Reset flag
						repaintNeeded = false;
					} else {
						pause(40);
					}
					break;
				case stateLoadText:
					clearScreen();
					drawText(g, loadingLabel, -1, -1);
					delayWithRepaint(500);
					state = stateMenu;
					break;
				case stateStart:
					clearScreen();
					drawText(g, loadingLabel, -1, -1);
					delayWithRepaint(500);
					// The menu images are released before the game set loads, to limit memory use.
					releaseImages(menuFrames);

					loadImages(gameFrames, gameImageIds);
					loadImages(loseFrames, loseImageIds);

					// Draw game background
					setClipRect(g, 0, 0, bufferWidth, bufferHeight);
					g.drawImage(gameFrames[frameTable], 0, 0, Graphics.TOP | Graphics.LEFT);
					// Initialize game
					prize = 50;
					drawScore();
					// Reset counters
					attempts = 0;
					recentIndex = 0;
					messageMode = 1;
					for (int slot = 0; slot < recentSlots.length; slot++) {
						recentSlots[slot] = -1;
					}
					// The loop starts at 1, so level 0 stays false all game and no anecdote plays
					// below 100.
					for (int slot = 1; slot < anecdotePending.length; slot++) {
						anecdotePending[slot] = true;
					}

					delayWithRepaint(500);
					// Set initial ball position and enter first state
					ballPosition = randomInt(3);
					nextState = stateShuffle;
					state = stateReveal;
					break;
				case stateRound:
					setClipRect(g, 0, 0, bufferWidth, bufferHeight);
					g.drawImage(gameFrames[frameTable], 0, 0, Graphics.TOP | Graphics.LEFT);

					// Draw prize
					drawScore();
					delayWithRepaint(200);

					if (prize >= maxPrize) {
						// Deal with winning
						state = stateEnd;
					} else if (!anecdotePending[prize / 100]) {
						// Enter next level
						attempts++;
						// This caps the shuffle length; see the swap count in stateShuffle.
						if (attempts > 34) {
							attempts = 34;
						}
						nextState = stateShuffle;
						state = stateReveal;
					} else {
						// The level is cleared first, so dropping below it and climbing back does
						// not repeat the anecdote.
						anecdotePending[prize / 100] = false;

						drawAnecdoteBanner();
						// Prepare the anecdote ticker
						startTicker(pickRandomSlot());

						drawScore();
						drawStatusBar();
						drawText(g, breakTimeLabel, -1, 78);
						delayWithRepaint(2000);

						drawStatusBar();
						delayWithRepaint(600);
						state = stateAnecdote;
					}
					break;
				case stateReveal:
					drawStatusBar();

					// Draw status bar message
					if (attempts == 0) {
						drawText(g, goodEyesightLabel, -1, 74);
						drawText(g, prizeLabel, -1, 83);
					} else if (messageMode == 1) {
						drawText(g, winMessages[randomInt(winMessages.length)], -1, 78);
					} else if (messageMode == 0) {
						drawText(g, loseMessages[randomInt(loseMessages.length)], -1, 74);
						drawText(g, ballWasHereLabel, -1, 83);
						// Show what shell the ball was under
						setClipRect(g, cupLeftX, cupBottomY, 48, 24);
						// The ball image has one 24 px row per shell position.
						g.drawImage(gameFrames[frameBall], cupLeftX, cupBottomY - ballPosition * 24, Graphics.TOP | Graphics.LEFT);
					} else if (messageMode == 2) {
						drawText(g, winMessages[0], -1, 78);
					}

					// Free memory
					System.gc();
					delayWithRepaint(2500);

					// This covers the lost round's ball reveal before the status bar is cleared.
					if (messageMode == 0) {
						setClipRect(g, cupLeftX, cupBottomY, 48, 24);
						g.drawImage(gameFrames[frameTable], 0, 0, Graphics.TOP | Graphics.LEFT);

					}
					clearStatusBar();
					delayWithRepaint(500);

					// Reveal ball under one of shells
					setClipRect(g, cupLeftX, cupBottomY, 48, 24);
					g.drawImage(gameFrames[frameBall], cupLeftX, cupBottomY - ballPosition * 24, Graphics.TOP | Graphics.LEFT);
					delayWithRepaint(500);

					// Hide ball
					setClipRect(g, cupLeftX, cupBottomY, 48, 24);
					g.drawImage(gameFrames[frameTable], 0, 0, Graphics.TOP | Graphics.LEFT);

					delayWithRepaint(100);
					// Choose the first shell swap
					// Row ballPosition of swapPairs lists the two pairs that hold that shell (for
					// ball 0, pairs {0,1} and {0,2}). So the first swap of a round always moves
					// the ball's shell.
					swapPair = swapPairs[ballPosition][randomInt(2)];
					tick = 0;
					// A hide during the sequence has replaced stateReveal; showNotify resumes from stateRound
					if (state == stateReveal) {
						state = nextState;
					}
					break;
				case stateShuffle:
					// tick >> 2 advances one animation step per four ticks. Steps 0 to 7 play a
					// row of shuffleSequences, and step 8 shows the resting cups.
					if (((tick >> 2) % 9) == 8) {
						setClipRect(g, cupLeftX, cupBottomY, 48, 24);
						g.drawImage(gameFrames[3], 12, 112, Graphics.TOP | Graphics.LEFT);

						// The ball follows the swap only on the last tick of step 8, once the swap
						// has been fully drawn.
						if ((tick % 4) == 3) {
							// Move the ball along with the swapped shells
							if (ballPosition == swapPairs[swapPair][pairFirst]) {
								ballPosition = swapPairs[swapPair][pairSecond];
							} else if (ballPosition == swapPairs[swapPair][pairSecond]) {
								ballPosition = swapPairs[swapPair][pairFirst];
							}
							// Choose next swap. Later swaps pick any of the three pairs, so the ball may
							// stay where it is.
							swapPair = randomInt(3);

							// After enough swaps, let the player pick a shell
							if ((tick >> 2) == ((2 + (attempts >> 1)) * 9 - 1)) {
								delayWithRepaint(130);
								wobbleTick = 0;
								shellCursor = 0;
								state = statePick;
							}
						}
					} else {
						int idxCurrentFrame = shuffleSequences[swapPair][(tick >> 2) % 9];
						setClipRect(g, cupLeftX, cupBottomY, 48, 24);
						// Frame ids encode the sheet and the cell. id / 6 picks gameFrames 1 to 3,
						// id % 2 the 48 px column and id / 2 % 3 the 24 px row. Example: id 7
						// draws gameFrames[2] at x 12, y 136.
						g.drawImage(gameFrames[frameShuffle + idxCurrentFrame / 6], cupLeftX - idxCurrentFrame % 2 * 48, cupBottomY - idxCurrentFrame / 2 % 3 * 24, Graphics.TOP | Graphics.LEFT);
					}

					delayWithRepaint(30);
					tick++;

					break;
				case statePick: {
					setClipRect(g, pointerX, pointerY, 21, 16);
					g.drawImage(gameFrames[frameTable], 0, 0, Graphics.TOP | Graphics.LEFT);

					// Bouncing pointer offset
					int y = wobbleTick % 12;
					if (y >= 6) {
						y = 11 - y;
					}
					y += pointerY + 2;
					int x = pointerX + 8 * shellCursor;

					// Draw pointer
					setClipRect(g, x, y, 5, 7);
					g.drawImage(gameFrames[framePointer], x, y, Graphics.TOP | Graphics.LEFT);

					delayWithRepaint(32);
					wobbleTick++;
					break;
				}
				case stateWin:
					prize += winPrize;
					messageMode = 1;
					state = stateRound;
					break;
				case stateLose:
					// A loss costs 15 against a gain of 10 for a win, starting from 50.
					prize -= 15;
					messageMode = 0;
					if (prize > 0) {
						state = stateRound;
					} else {
						setClipRect(g, 0, 0, bufferWidth, bufferHeight);
						g.drawImage(gameFrames[frameTable], 0, 0, Graphics.TOP | Graphics.LEFT);

						// The prize is clamped at zero so drawScore never gets a minus sign.
						prize = 0;
						drawScore();
						drawStatusBar();
						drawText(g, tauntMessages[randomInt(tauntMessages.length)], -1, 78);
						setClipRect(g, cupLeftX, loseY, loseWidth, 24);
						g.drawImage(loseFrames[idxZero], cupLeftX, loseY, Graphics.TOP | Graphics.LEFT);
						state = stateLoseAnim;
					}
					break;

				case stateLoseAnim:
					setClipRect(g, helpX, loseY, 8, 8);
					// paintCount drives the tremor, so it advances with repaints rather than with
					// loop passes.
					g.drawImage(loseFrames[idxZero], 52, loseY - tremorOffsets[paintCount % 4] * 8, Graphics.TOP | Graphics.LEFT);
					delayWithRepaint(200);
					break;
				case stateEnd:
					drawStatusBar();
					drawText(g, oopsLabel, -1, 74);
					drawText(g, loseLabel, -1, 83);
					delayWithRepaint(2800);
					clearScreen();
					drawText(g, loadingLabel, -1, -1);
					delayWithRepaint(500);
					releaseImages(gameFrames);
					releaseImages(loseFrames);
					loadImages(endingFrames, endingImageIds);
					clearScreen();
					drawLines(g, noWinnerLines);
					delayWithRepaint(3200);
					setClipRect(g, 0, 0, bufferWidth, bufferHeight);
					g.drawImage(endingFrames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
					state = stateEnding;
					break;
				case stateEnding:
					setClipRect(g, endingX, endingY, 32, 24);
					g.drawImage(endingFrames[1], endingX - tick % 5 * 32, endingY, Graphics.TOP | Graphics.LEFT);
					tick++;
					delayWithRepaint(50);
					break;
				case stateAuthors:
					delayWithRepaint(50);
					break;
				case stateHelp:
					if (repaintNeeded) {
						delayWithRepaint(40);
						// Reset flag
						repaintNeeded = false;
					} else {
						pause(40);
					}
					break;
				case stateAnecdote:
					updateTicker();
					drawAnecdoteAnimation();
					delayWithRepaint(20);
					break;
				default:
					break;
			}
		}
		midlet.destroyApp(true);
	}
	// Called when the canvas is repainted
	public void paint(Graphics gr) {
		// Skip if a frame is still being drawn
		if (painting) {
			return;
		}
		painting = true;
		// Process screen state
		switch (state) {
			case stateRepaint:
				// Clear the whole canvas and continue with the pending state
				setClipRect(gr, 0, 0, canvasWidth, canvasHeight);
				gr.setColor(0x000000);
				gr.fillRect(0, 0, canvasWidth, canvasHeight);
				// Only paint moves the loop out of stateRepaint. The run loop keeps requesting
				// repaints until the canvas has been cleared once.
				state = nextState;
				break;
			case stateReveal:
			case stateShuffle:
			case stateAnecdote:
			case stateIntro:
			case stateMenuWait:
			case stateLoadText:
			case stateStart:
			case stateRound:
			case statePick:
			case stateAuthors:
			case stateHelp:
			case stateLoseAnim:
			case stateEnd:
			case stateEnding:
				// Draw internal buffer image centered on canvas
				setClipRect(gr, offsetX, offsetY, bufferWidth, bufferHeight);
				gr.drawImage(bufferImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				break;
		}
		paintCount++;
		painting = false;
		paintBusy = false;
	}

	public void showNotify() {
		if (pendingState != -1) {
			// messageMode 2 makes the next reveal show winMessages[0] instead of the lost round's
			// ball.
			messageMode = 2;
			nextState = pendingState;
			state = stateRepaint;
			pendingState = -1;
		}
	}

	public void hideNotify() {
		switch (state) {
			// Pause everything
			case stateAnecdote:
			case stateShuffle:
			case statePick:
			case stateLoseAnim:
			case stateEnding:
			case stateHelp:
			case stateAuthors:
			case stateMenuWait:
				pendingState = state;
				// The run loop passes stateNone through idly until showNotify restores pendingState.
				state = stateNone;
				break;
			case stateReveal:
				// An interrupted reveal sequence resumes from stateRound, which redraws the table
				// and starts a fresh reveal.
				pendingState = stateRound;
				state = stateNone;
				break;
			default:
				pendingState = -1;
				break;
		}
	}


	public void keyPressed(int key) {
		// Right soft key leaves the game
		if (key == -7) {
			switch (state) {
				case stateShuffle:
				case statePick:
				case stateAnecdote:
				case stateLoseAnim:
				case stateReveal:
				case stateEnding:
					skipRequested = true;
					return;
				default:
					break;
			}
		}
		// The codes are 0 up, 1 down, 2 left, 3 right and 4 fire. Game actions take priority, and
		// keypad digits are the fallback.
		int keyIdx = -1;
		switch (getGameAction(key)) {
			case UP:
				keyIdx = 0;
				break;
			case DOWN:
				keyIdx = 1;
				break;
			case LEFT:
				keyIdx = 2;
				break;
			case RIGHT:
				keyIdx = 3;
				break;
			case FIRE:
				keyIdx = 4;
				break;
		}
		if (keyIdx == -1) {
			switch (key) {
				case KEY_NUM2:
					keyIdx = 0;
					break;
				case KEY_NUM8:
					keyIdx = 1;
					break;
				case KEY_NUM4:
					keyIdx = 2;
					break;
				case KEY_NUM6:
					keyIdx = 3;
					break;
				case KEY_NUM5:
					keyIdx = 4;
					break;
			}
		}
		switch (state) {
			case stateAnecdote:
				onAnecdoteKey(keyIdx);
				break;
			case statePick:
				onPickKey(keyIdx);
				break;
			case stateMenuWait:
				onMenuKey(keyIdx);
				break;
			case stateAuthors:
				onAuthorsKey(keyIdx);
				break;
			case stateHelp:
				onHelpKey(keyIdx);
				break;
			case stateEnding:
				onEndingKey(keyIdx);
				break;
			case stateLoseAnim:
				onLoseAnimKey(keyIdx);
				break;
		}
	}

	public void keyReleased(int keyCode) {
	}

	public void keyRepeated(int keyCode) {
	}

	public void pointerDragged(int x, int y) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	private void drawHelpPage() {
		// 22 help lines with 13 shown give a maxScroll of 9.
		int maxScroll = helpLines.length - 13;

		if (helpScroll < 0) {
			helpScroll = 0;
		}
		if (helpScroll > maxScroll) {
			helpScroll = maxScroll;
		}

		setClipRect(g, 0, 0, bufferWidth, bufferHeight);
		g.drawImage(menuFrames[idxZero], 0, 0, Graphics.TOP | Graphics.LEFT);

		int curY = 76;
		// Draw up arrow
		if (helpScroll != 0) {
			drawChar(g, 10, helpX, curY - 9);
		}
		// Draw down arrow
		if (helpScroll != maxScroll) {
			// 104 is 13 lines of 8 px, so the arrow sits one pixel below the last line.
			drawChar(g, 11, helpX, curY + 104 + 1);
		}

		for (int a = 0; a < 13; a++) {
			drawText(g, helpLines[a + helpScroll], -1, curY);
			curY += lineStep;
		}
		repaintNeeded = true;
	}
	// Handles keys on the help page
	private void onHelpKey(int keyIdx) {
		switch (keyIdx) {
			case 0:
				helpScroll--;
				drawHelpPage();
				break;
			case 1:
				helpScroll++;
				drawHelpPage();
				break;
			case 4:
				drawMainMenu();
				state = stateMenuWait;
				break;
		}
	}

	private boolean contains(int[] pool, int value) {
		for (int idx = 0; idx < pool.length; idx++) {
			if (pool[idx] == value) {
				return true;
			}
		}
		return false;
	}

	// Picks a text slot not among the recently used ones
	private int pickRandomSlot() {
		// This needs a slotCount of at least 1, and the linear probe ends only if some slot is
		// outside recentSlots.
		int candidate = randomInt(slotCount);
		while (contains(recentSlots, candidate)) {
			// Pick another slot
			candidate++;
			candidate %= slotCount;
		}
		// recentSlots is a ring of the last ten picks. stateStart fills it with -1 so that no slot
		// counts as used.
		recentSlots[recentIndex] = candidate;
		recentIndex++;
		recentIndex %= recentSlots.length;
		return candidate;
	}

	private void drawAnecdoteBanner() {
		animFrame = idxZero;
		setClipRect(g, anecdoteX, anecdoteY, 48, 32);
		g.drawImage(gameFrames[frameAnecdote], anecdoteX, anecdoteY, Graphics.TOP | Graphics.LEFT);
	}

	private void drawAnecdoteAnimation() {
		setClipRect(g, bobX, bobY, 16, 16);
		g.drawImage(gameFrames[frameAnecdote], bobX - 16 * bobOffsets[animFrame / 5 % 4], markY, Graphics.TOP | Graphics.LEFT);

		setClipRect(g, helpX, helpY, 8, 8);
		g.drawImage(gameFrames[frameFlicker], helpX - 8 * ((animFrame + randomInt(47)) / 12 % 2), helpY, Graphics.TOP | Graphics.LEFT);

		animFrame++;
	}

	// Initialize ticker for the given text slot
	private void startTicker(int slotIndex) {
		tickerStopped = false;
		tickerTick = idxZero;
		// This is the little-endian offset of this slot's text, read from the table at the start
		// of the buffer.
		tickerPtr = (readByte(slotIndex * 2 + 1) << 8) + readByte(slotIndex * 2);
		// These blanks are appended after the text. 17 letters at 7 px each move 119 px, enough to
		// push the last letter out of the 120 px strip.
		tickerLeft = 17;

		// Clear buffer image
		setClipRect(tickerGraphics, 0, 0, bufferWidth, 8);
		tickerGraphics.drawImage(gameFrames[frameStatusBar], -4, -7, Graphics.TOP | Graphics.LEFT);
	}

	// Scrolls the ticker text one pixel and adds new letters
	private void updateTicker() {
		// FIRE in stateAnecdote sets tickerStopped and ends the ticker early. Both exits return
		// to stateRound with messageMode 2.
		if (tickerStopped || tickerLeft <= 0) {
			messageMode = 2;
			state = stateRound;
			return;
		}

		// Move image one pixel to the left
		setClipRect(scrollGraphics, 0, 0, 120, 8);
		// The scroll goes through the second image because MIDP leaves drawing an image onto
		// itself undefined. The copy back then restores the shifted strip.
		scrollGraphics.drawImage(tickerImage, -1, 0, Graphics.TOP | Graphics.LEFT);
		// Render moved image back
		setClipRect(tickerGraphics, 0, 0, 120, 8);
		tickerGraphics.drawImage(scrollImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		// Append a letter every 7 ticks
		if ((tickerTick % 7) == 0) {
			// Clear next letter
			setClipRect(tickerGraphics, 112, 0, 8, 8);
			// Offsets 108, -7 line up with the -4, -7 used in startTicker (112 - 4 = 108), so
			// the cleared cell gets the same background.
			tickerGraphics.drawImage(gameFrames[frameStatusBar], 108, -7, Graphics.TOP | Graphics.LEFT);
			// Byte 10 ends a text. tickerPtr then stays on it, so every further letter is a
			// blank.
			if (readByte(tickerPtr) == 10) {
				// End of text: scroll out with blanks
				drawChar(tickerGraphics, 32, 112, 0);
				tickerLeft--;
				if (tickerLeft <= 0) {
					messageMode = 2;
					state = stateRound;
				}
			} else {
				drawChar(tickerGraphics, readByte(tickerPtr), 112, 0);
				tickerPtr++;
			}
		}
		tickerTick++;
		// Draw ticker on screen
		setClipRect(g, 32, 78, 112, 8);
		g.drawImage(tickerImage, 32, 78, Graphics.TOP | Graphics.LEFT);
	}

	// Status bar functions
	private void drawStatusBar() {
		setClipRect(g, statusX, statusY, statusWidth, statusHeight);
		g.drawImage(gameFrames[frameStatusBar], statusX, statusY, Graphics.TOP | Graphics.LEFT);
	}

	private void clearStatusBar() {
		setClipRect(g, statusX, statusY, statusWidth, statusHeight);
		g.drawImage(gameFrames[frameTable], 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// Draws prize
	private void drawScore() {
		setClipRect(g, scoreX, scoreY, 24, 8);
		g.setColor(0xFFFFFF);
		g.fillRect(scoreX, scoreY, 24, 8);

		int right = 96;
		int count = 0;
		String digits = "" + prize;
		for (int pos = digits.length() - 1; pos >= 0; pos--) {
			// Subtracting 48 turns '0' to '9' into glyph indices 0 to 9. Digits go right to left,
			// 6 px apart, starting at x 96. Example: 150 puts 0 at 96, 5 at 90 and 1 at 84.
			drawChar(g, digits.charAt(pos) - 48, right - count * 6, scoreY);
			count++;
		}
	}

	// Stops the ticker
	private void onAnecdoteKey(int keyIdx) {
		if (keyIdx == 4) {
			tickerStopped = true;
		}
	}

	private void onEndingKey(int keyIdx) {
		if (keyIdx == 4) {
			state = stateLoadText;
		}
	}

	private void onLoseAnimKey(int keyIdx) {
		if (keyIdx == 4) {
			state = stateLoadText;
		}
	}

	// Handles keys on the authors screen
	private void onAuthorsKey(int keyIdx) {
		if (keyIdx == 4) {
			drawMainMenu();
			state = stateMenuWait;
		}
	}
	// Handles shell selection keys
	private void onPickKey(int keyIdx) {
		switch (keyIdx) {
			case 2:
				shellCursor--;
				if (shellCursor < 0) {
					shellCursor = 2;
				}
				break;
			case 3:
				shellCursor++;
				shellCursor %= 3;
				break;
			case 4:
				// The player wins only when the cursor is on the shell holding the ball after the
				// last swap.
				if (ballPosition == shellCursor) {
					state = stateWin;
				} else {
					state = stateLose;
				}
				break;
		}
	}

	// Initialize menu
	private void initMainMenu() {
		menuIndex = idxZero;
		menuSize = mainMenuItems.length;
		repaintNeeded = true;
	}

	private void onMenuKey(int keyIdx) {
		switch (keyIdx) {
			case 0:
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = menuSize - 1;
				}
				drawMainMenu();
				break;
			case 1:
				menuIndex++;
				if (menuIndex >= menuSize) {
					menuIndex = 0;
				}
				drawMainMenu();
				break;
			case 4:
				if (menuIndex == 0) {
					// New game
					state = stateStart;
				} else if (menuIndex == 1) {
					// Show help
					state = stateHelp;
					helpScroll = idxZero;
					drawHelpPage();
				} else if (menuIndex == 2) {
					// Authors
					state = stateAuthors;
					drawAuthors();
				} else if (menuIndex == 3) {
					// Exit game
					state = stateExit;
				}
				break;
		}
	}

	// Authors screen
	private void drawAuthors() {
		// Draw background
		setClipRect(g, 0, 0, bufferWidth, bufferHeight);
		g.drawImage(menuFrames[idxZero], 0, 0, Graphics.TOP | Graphics.LEFT);
		drawLines(g, authorsLines);
	}


	private void drawMainMenu() {
		// Clear background
		setClipRect(g, 0, 0, bufferWidth, bufferHeight);
		g.drawImage(menuFrames[idxZero], 0, 0, Graphics.TOP | Graphics.LEFT);

		// Draw selection mark
		g.drawImage(menuFrames[idxOne], markX - 33, menuItemY + menuIndex * 13 - 2, Graphics.TOP | Graphics.LEFT);
		// Draw menu items
		for (int a = 0; a < menuSize; a++) {
			drawText(g, mainMenuItems[a], -1, menuItemY + a * 13);
		}
		repaintNeeded = true;
	}

	// Clears screen
	private void clearScreen() {
		setClipRect(g, 0, 0, bufferWidth, bufferHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, bufferWidth, bufferHeight);
	}

	// Draws multiline text vertically centered
	private void drawLines(Graphics gr, String[] content) {
		int curY = (bufferWidth - content.length * lineStep) / 2;
		// Draw lines of text
		for (int a = 0; a < content.length; a++) {
			drawText(gr, content[a], -1, curY);
			curY += lineStep;
		}
	}
	// Draws text string on screen; -1 centers horizontally or uses the default line
	private void drawText(Graphics gr, String text, int posX, int posY) {
		if (posX == -1) {
			// Center text horizontally
			posX = (bufferWidth - text.length() * (lineStep - 1)) / 2;
		}
		if (posY == -1) {
			// Default vertical position
			posY = 100;
		}

		// Draw character by character
		for (int a = 0; a < text.length(); a++) {
			drawChar(gr, text.charAt(a), posX + a * (lineStep - 1), posY);
		}
	}

	private void drawChar(Graphics gr, int idxFrame, int posX, int posY) {
		// Map Cyrillic code points and Latin characters to glyph indices in the font image
		if (idxFrame >= 256) {
			// String literals hold Unicode Cyrillic, e.g. 'А' is 1040. Subtracting 848 gives 192,
			// so literal text and single-byte codes from the text buffer go through the same
			// mapping below.
			idxFrame -= 848;
		}
		if (idxFrame == 168) {
			idxFrame = 197;
		}
		// Codes below 12 pass through unchanged. Digits 0 to 9 come from drawScore, and 10 and 11
		// are the help page's scroll arrows. Codes 12 to 31 all share glyph 16.
		if (idxFrame >= 192) {
			idxFrame = idxFrame - 112;
		} else if (idxFrame >= 32) {
			idxFrame = idxFrame - 16;
		} else if (idxFrame >= 12) {
			idxFrame = 16;
		}
		// Draw character
		setClipRect(gr, posX, posY, 8, 8);
		// The font image holds 8x8 glyphs, eight per row. idx & 7 picks the column and idx & ~7 is
		// already the row's pixel offset. Example: 'A' (65) becomes 49, which is column 1, 48 px
		// down.
		gr.drawImage(fontFrames[idxZero], posX - (idxFrame & 7) * 8, posY - (idxFrame & ~7), Graphics.TOP | Graphics.LEFT);
	}

	// Pseudo-random number generator
	private int randomInt(int range) {
		// rngA is reseeded from rngB on every call, and rngB is stepped three extra times, so each
		// call draws from a fresh seed.
		rngA.setSeed(rngB.nextInt());
		rngA.nextInt();
		rngB.nextInt();
		rngB.nextInt();
		rngB.nextInt();
		// range must not be zero, or the modulo throws ArithmeticException.
		return (Math.abs(rngA.nextInt()) / 43) % range;
	}

	// Repaints, then busy-waits for the given amount of milliseconds
	private void delayWithRepaint(long delay) {
		long currentTime = System.currentTimeMillis();

		repaint();
		serviceRepaints();

		// This busy-waits with yield. The delay is counted from before the repaint, so drawing
		// time is part of it.
		while (System.currentTimeMillis() - currentTime < delay) {
			Thread.yield();
		}
	}

	// Pauses for given amount of milliseconds
	private void pause(long delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException ie) {
		}
	}

	// Sets a clip rectangle, trimming negative origins
	private void setClipRect(Graphics gr, int x, int y, int width, int height) {
		// A negative origin is cut off and the size shrunk by the same amount, never below zero.
		if (x < 0) {
			// Adjust rectangle width
			width += x;
			if (width < 0) {
				width = 0;
			}
			x = 0;
		}
		if (y < 0) {
			// Adjust rectangle height
			height += y;
			if (height < 0) {
				height = 0;
			}
			y = 0;
		}
		gr.setClip(x, y, width, height);
	}

	// Loads images
	private void loadImages(Image[] collection, int[] resourceIds) {
		for (int idx = 0; idx < resourceIds.length; idx++) {
			try {
				// Resource names are the ids, e.g. 30 loads "/30.png". A failed load leaves that
				// entry null.
				collection[idx] = Image.createImage("/" + resourceIds[idx] + ".png");
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.gc();
		}
	}

	// Releases resources
	private void releaseImages(Image[] collection) {
		if (collection != null) {
			for (int idx = 0; idx < collection.length; idx++) {
				collection[idx] = null;
			}
		}
		System.gc();
	}

	// Reads the text resource into the text buffer
	private void loadTexts() {
		String name = "/0.txt";
		try {
			// name.getClass() is String.class, and the leading slash makes the path absolute.
			InputStream inputStream = name.getClass().getResourceAsStream(name);
			// Exactly textBufferSize bytes are read. Past the end of the stream read() returns -1,
			// which readByte reports as 255.
			for (int a = 0; a < textBufferSize; a++) {
				textBuffer[a] = (byte) inputStream.read();
			}

			inputStream.close();
		} catch (Exception ex) {
			System.out.println("Error while loading texts");
			// Print exception information
			ex.printStackTrace();
		}
		// Be sure to free memory
		System.gc();
	}

	// Returns the unsigned byte at the given offset
	private int readByte(int offset) {
		// Java bytes are signed; e.g. -1 becomes 255.
		return textBuffer[offset] < 0 ? textBuffer[offset] + 256 : textBuffer[offset];
	}


}
