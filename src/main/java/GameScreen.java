/*
 * Runs the whole game shell on one canvas: a background thread first plays a timed splash, waits
 * for the sound question and steps a scripted intro, then loops at roughly 40 ms per frame,
 * calling updateState and then a synchronous repaint that both branch on the shared static
 * screenState. Key and pointer events only record bit masks (pressedKeys, pendingKeys, heldKey),
 * which the update pass consumes, so input takes effect on the next frame rather than inside the
 * event call. Menus built here report choices back through handleMenuAction, which switches
 * screenState, builds follow-up menus and saves or loads games. Game data lives in the record
 * store "SW", where index 0 maps to record id 1, index 1 holds the slot summaries and index 2 plus
 * a slot holds that slot's game data. Texts come from lang.dat into langTexts and are filled
 * through %K and %U markers, and a loading overlay with a fixed-point progress bar can cover any
 * state while loading runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameScreen extends BaseCanvas implements Runnable, CommandListener, MenuListener {
	/**
	 * Indexed by the restored game's stage when a save is loaded; the byte found there is passed
	 * to Game.changeState as its fourth argument, so a stage value above 7 would go past the end
	 * of this table.
	 */
	private static final byte[] semitoneOffsets = new byte[] { 0, 2, 4, 7, 12, 15, 23, 26 };

	int screenWidth;
	int screenHeight;
	int baseWidth;
	int baseHeight;
	Displayable returnDisplayable;
	/**
	 * Set by the soft key answering the sound question; updateMusic starts the music player when
	 * it is true and closes and drops the player when it is false.
	 */
	public static boolean soundEnabled = false;
	/**
	 * Keeps run stepping the intro script; run clears it after the last script row, and keyPressed
	 * sets it again when the sound question is answered.
	 */
	public static boolean gameLoopActive = true;
	/**
	 * While true, run shows only the logo for 2000 ms and paint in state 99 returns after drawing
	 * it.
	 */
	public static boolean splashPending = true;
	/**
	 * Run polls every 200 ms while this is true; only a soft key press in state 99 clears it,
	 * which ends the sound question and lets the intro start.
	 */
	public static boolean logoPhase = true;
	Image logoImage;
	Image soundAskImage;
	Image lastImage;
	public static boolean introEnabled = true;

	/**
	 * While true, updateState calls soundControl(2) once per frame and keeps the flag set until
	 * that call returns something other than 0.
	 */
	private boolean needsRefresh;

	/**
	 * Checked at the top of every main-loop frame; when set, handleShowRestore clears it and moves
	 * the game into the pause screen.
	 */
	public static boolean pauseRequested;

	/**
	 * Controls the main loop in run: set when the intro ends, cleared by exitApp, after which run
	 * stops sound and destroys the midlet.
	 */
	public static boolean appRunning;

	/**
	 * When true, the main loop skips both update and repaint but still sleeps, so the thread keeps
	 * running without drawing.
	 */
	public static boolean renderSuspended;

	public static int selectedIndex = -1;

	/**
	 * Decides whether showNotify resumes sound; the sound question, the settings menu and the
	 * sound menu change it, and rebuildSoundMenu picks the menu label from it.
	 */
	public static boolean musicOn = true;
	private Game currentGame;

	public static Display display;

	public static Main midlet;

	public static GameScreen instance;

	/**
	 * Shared generator behind randomInt and randomNonNegative.
	 */
	public static Random random = new Random();

	/**
	 * Incremented at the end of every updateState call, including frames spent on the loading
	 * screen.
	 */
	public static int frameCounter;

	/**
	 * Millisecond clock truncated to int at the moment a brand image loads; updateBrand holds the
	 * image until 2000 ms have passed since this value, and the int subtraction stays correct
	 * across wrap-around.
	 */
	private int splashStartTime;

	/**
	 * Soft key label images; drawSoftKeys uses entries 0 to 3 and takes the position of both
	 * corners from the size of entry 0.
	 */
	public static ImageFrame[] softKeyImages;

	/**
	 * Selects what updateState and paint do. Values used here: 0 start-up init, 1 sound prompt, 2
	 * title, 3 and 40 the loading text, 4 the pause screen, 5 brand images, 10 a menu, 30 the
	 * plugin, 97 and 98 the exit screens, 99 the intro, 100 the running game, 200 game over, 202
	 * the about page and 500 the press-to-continue screen. It starts at 3 so that toggleLoading
	 * does not raise the loading overlay before the intro.
	 */
	public static int screenState = 3;

	/**
	 * Saved by handleShowRestore before switching to the pause screen and restored when the pause
	 * screen is dismissed or by restorePreviousState.
	 */
	public static int previousState;

	/**
	 * When 1, run computes fpsText from each frame time and paint draws it.
	 */
	public static int fpsDebug = 0;

	/**
	 * In state 10 the background under the menu (game, title image or black) is drawn only while
	 * this is set, then cleared; showMenu and showNotify set it so the full screen is redrawn
	 * once.
	 */
	public static boolean screenDirty;

	/**
	 * -1 means no fade; 0 means transitionProgress rises toward 800 (screen darkening); any other
	 * value means it falls toward 0, after which updateTransition resets this to -1.
	 */
	public static int transitionPhase = -1;

	/**
	 * Kept in 0..800 by updateTransition; drawFade turns it into black overlay alpha, 0 clear and
	 * 800 fully dark.
	 */
	public static int transitionProgress = 0;

	public static Resources resourceLoader = new Resources();

	public boolean painting;

	public String fpsText;

	/**
	 * Time of the previous main-loop frame; the first frame sees a huge delta from 0, which run
	 * clamps to 80 ms.
	 */
	long lastFrameTime = 0;
	long lastLoopTime = 0;
	/**
	 * Minimum intro frame length in ms, also used as the per-row delay in most introScript rows.
	 */
	public static int minFrameMs = 40;

	int paintCount;

	/**
	 * Clock reading taken when the main loop begins.
	 */
	protected static long startTime;

	public static boolean overlayEnabled = false;

	/**
	 * The Graphics most recently handed to paint.
	 */
	public static Graphics currentGraphics;

	public static String statusText = "";

	public static int pendingKey = -1;

	/**
	 * Number used to build the next brand image name, brand<n>.png; updateBrand increments it
	 * after each load attempt.
	 */
	public static int brandIndex;

	private static ImageFrame brandImage;

	/**
	 * True while a brand fade is running, false while a loaded brand image is being held on
	 * screen.
	 */
	public boolean brandShowing = false;

	/**
	 * resetTitle sets scrollStep to a fifth of the canvas width and this to minus that; for a 360
	 * px canvas the step is 72 and the offset starts at -72.
	 */
	public static int scrollOffset;

	public static int scrollStep;

	public static ImageFrame titleImage;

	public static Animation titleSprite = null;
	public static Animation titleOverlay = null;

	/**
	 * Read from the ms-skPos property ("1" means true); drawSoftKeys swaps the corners of the two
	 * soft key images when set.
	 */
	public static boolean leftHanded;

	/**
	 * While true, paint draws only the loading screen and updateState only advances progress,
	 * whatever screenState holds.
	 */
	public static boolean loadingScreen;

	/**
	 * Set when loading ends while tip lines are shown; the next updateState then drops the overlay
	 * and the tip lines.
	 */
	public static boolean loadingComplete;

	public static int progressBarWidth;

	public static int progressBarHeight;

	/**
	 * Progress values are fixed point with 10 fractional bits, so 100 percent is 100 << 10 =
	 * 102400; progressValue moves up by progressStep per advance and never past progressTarget.
	 */
	public static int progressValue;

	public static int progressTarget;

	public static int progressStep;

	/**
	 * Tip lines shown on the loading screen; when non-null, ending the load waits one more update
	 * frame instead of closing the overlay at once.
	 */
	public static String[] wrappedLines;

	/**
	 * The menu that state 10 updates and paints; set only through showMenu, which also activates
	 * it and switches to state 10.
	 */
	public static GameMenu currentMenu;

	public static GameMenu mainMenu;

	public static GameMenu musicMenu;

	public static GameMenu confirmExitMenu;

	public static GameMenu settingsMenu;

	public static GameMenu pauseMenu;

	/**
	 * Built when exiting a running game is chosen; handleMenuAction returns to the main menu on
	 * action 64 and drops it on action 128.
	 */
	public static GameMenu exitDialog;

	public static GameMenu helpMenu;

	/**
	 * Save slot list shown from the pause menu; its second confirmation returns to the game,
	 * tracked through awaitingSlot.
	 */
	public static GameMenu saveSlotMenu;

	public static GameMenu loadMenu;

	public static GameMenu infoMenu;

	public static GameMenu saveConfirmMenu;

	/**
	 * Slot that saveToSlot writes; initGame creates saveSlots with one row, so 0 is the only slot
	 * index that row can hold.
	 */
	public static int selectedSlot;

	/**
	 * Set after saveToSlot shows its message, so state 10 paint draws the menu beneath the message
	 * first; showMenu clears it, which is why saveToSlot sets it after calling showMenu.
	 */
	public static boolean slotDialogPending;

	public static String upSellUrl;

	/**
	 * Read from ms-upSell; 0 hides the extra menu entry, and mode 2 falls back to 0 when no
	 * ms-upSellUrl is given. With mode 2 the entry hands the URL to platformAction, any other mode
	 * shows text 35 instead.
	 */
	public static int upSellMode;

	/**
	 * Read from ms-upSellFlash ("1" means true); when set, initMenus tries to load gman.png into
	 * upSellImage.
	 */
	public static boolean upSellFlash;

	public static ImageFrame upSellImage;

	/**
	 * Set when a help page opens; cleared by the next press of key -7, 22 or -22.
	 */
	static boolean helpShown = false;
	
	
	/**
	 * Menu and item text from the most recent handleMenuAction call; the about page in state 202
	 * returns to lastMenu.
	 */
	GameMenu lastMenu;

	String lastCommand;

	/**
	 * Two-step flag for the save slot menu: the first confirm saves and sets it, the next confirm
	 * returns to the game and clears it.
	 */
	boolean awaitingSlot = false;

	private static String tempText = "";

	public static boolean autoPlay = true;

	private static String emptyBuffer = new String();

	private static int saveCounter;

	/**
	 * Per-slot summary bytes from Game.saveSummary; an empty array marks an empty slot, and
	 * describeSlots reads a byte and a text index from the rest.
	 */
	public static byte[][] saveSlots;

	/**
	 * Texts loaded from lang.dat. Menu items are compared by reference against these entries, so
	 * an item built from a copy of a text would never match.
	 */
	public static String[] langTexts;

	/**
	 * Bits of keys currently held down; keyReleased clears a bit here but leaves pendingKeys
	 * alone, so a tap shorter than one frame is still seen.
	 */
	public static int pressedKeys;

	/**
	 * Bits pressed since the last successful consumeKey; any successful check clears all of them
	 * at once.
	 */
	public static int pendingKeys;

	/**
	 * Mask of the last pressed key while it stays down; updateState re-adds it to pendingKeys for
	 * key repeat, first after 500 ms and then every 100 ms.
	 */
	public static int heldKey;

	public static int holdTimer;

	public static int holdThreshold;

	public static int lastKeyCode;

	/**
	 * Key codes treated as the left and right soft keys in keyPressed; pointer taps in the screen
	 * corners are turned into these same codes.
	 */
	int softLeftKey = -6;
	int softRightKey = -7;
	/**
	 * Clip rectangle stored by saveClip and reapplied by restoreClip, so a caller can narrow the
	 * clip and put it back.
	 */
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	Image logo51Image = null;
	Image logo52Image = null;
	Image[] logoImages;
	/**
	 * Row of introScript being shown; run increments it after each intro frame and drawIntro reads
	 * the current row.
	 */
	public static int introStep = 0;

	/**
	 * X offsets of the three intro columns; drawIntro draws each image at 92 plus this offset, so
	 * 35, 88 and 140 give centres at 127, 180 and 232.
	 */
	int[] introXOffsets = new int[] { 35, 88, 140 };
	/**
	 * Y offset tables referenced by introScript; drawIntro identifies the frame of image 5 by
	 * comparing its y entry with the introOffsetsC values.
	 */
	int[] introOffsetsA = new int[] { 16, 14, 5, 1, -3, -2, 2 };
	int[] introOffsetsB = new int[] { 16, 12, 2, -8, -12 };
	int[] introOffsetsC = new int[] { 18, 15, -2, 0 };
	int rowHeight = 72;
	Player bgmPlayer;
	Image bgImage = null;
	// Intro frames: three (image, y offset) pairs, then the frame delay in ms.
	int[][] introScript = new int[][] { { 2, introOffsetsA[6], 0, introOffsetsA[6], 1, introOffsetsA[6], 500 },
			{ 2, introOffsetsA[2], 0, introOffsetsA[2], 1, introOffsetsA[2], minFrameMs },
			{ 2, introOffsetsA[1], 0, introOffsetsA[1], 1, introOffsetsA[1], minFrameMs },
			{ 2, introOffsetsA[0], 0, introOffsetsA[0], 1, introOffsetsA[0], minFrameMs, 2 },
			{ -1, introOffsetsC[0], -1, introOffsetsC[0], -1, introOffsetsC[0], minFrameMs },
			{ -1, introOffsetsC[0], 5, introOffsetsC[0], -1, introOffsetsC[0], minFrameMs },
			{ -1, introOffsetsC[0], 5, introOffsetsC[1], -1, introOffsetsC[0], minFrameMs },
			{ -1, introOffsetsC[0], 5, introOffsetsC[2], -1, introOffsetsC[0], minFrameMs },
			{ -1, introOffsetsC[0], 5, introOffsetsC[3], -1, introOffsetsC[0], minFrameMs },
			{ -1, introOffsetsC[0], 5, introOffsetsC[0], -1, introOffsetsC[0], minFrameMs },
			{ -1, introOffsetsC[0], 5, introOffsetsC[1], 5, introOffsetsC[0], minFrameMs, 1 },
			{ -1, introOffsetsC[0], 5, introOffsetsC[2], 5, introOffsetsC[1], minFrameMs },
			{ 5, introOffsetsC[0], 5, introOffsetsC[3], 5, introOffsetsC[2], minFrameMs },
			{ 5, introOffsetsC[1], 5, introOffsetsC[0], 5, introOffsetsC[3], minFrameMs },
			{ 5, introOffsetsC[2], 5, introOffsetsC[1], 5, introOffsetsC[0], minFrameMs },
			{ 5, introOffsetsC[3], 5, introOffsetsC[2], 5, introOffsetsC[1], minFrameMs },
			{ 5, introOffsetsC[0], 5, introOffsetsC[3], 5, introOffsetsC[2], minFrameMs },
			{ 5, introOffsetsC[1], 5, introOffsetsC[0], 5, introOffsetsC[3], minFrameMs },
			{ 5, introOffsetsC[2], 2, introOffsetsA[0], 5, introOffsetsC[0], minFrameMs },
			{ 5, introOffsetsC[3], 2, introOffsetsA[1], 5, introOffsetsC[1], minFrameMs },
			{ 5, introOffsetsC[0], 2, introOffsetsA[2], 5, introOffsetsC[2], minFrameMs },
			{ 5, introOffsetsC[1], 2, introOffsetsA[3], 5, introOffsetsC[3], minFrameMs },
			{ 5, introOffsetsC[2], 2, introOffsetsA[4], 5, introOffsetsC[0], minFrameMs },
			{ 5, introOffsetsC[3], 2, introOffsetsA[5], 5, introOffsetsC[1], minFrameMs },
			{ 3, introOffsetsA[0], 2, introOffsetsA[6], 5, introOffsetsC[2], minFrameMs },
			{ 3, introOffsetsA[1], 2, introOffsetsA[6], 5, introOffsetsC[3], minFrameMs },
			{ 3, introOffsetsA[2], 2, introOffsetsA[6], 5, introOffsetsC[0], minFrameMs },
			{ 3, introOffsetsA[3], 2, introOffsetsA[6], 5, introOffsetsC[1], minFrameMs },
			{ 3, introOffsetsA[4], 2, introOffsetsA[6], 5, introOffsetsC[2], minFrameMs },
			{ 3, introOffsetsA[5], 2, introOffsetsA[6], 5, introOffsetsC[3], minFrameMs },
			{ 4, introOffsetsA[0], 2, introOffsetsA[6], 3, introOffsetsA[6], minFrameMs },
			{ 4, introOffsetsA[1], 2, introOffsetsA[6], 3, introOffsetsA[6], minFrameMs },
			{ 4, introOffsetsA[2], 2, introOffsetsA[6], 3, introOffsetsA[6], minFrameMs },
			{ 4, introOffsetsA[6], 2, introOffsetsA[6], 3, introOffsetsA[6], 1000 } };
	/**
	 * Last key code seen by keyPressed; the game over and press-to-continue screens poll it during
	 * paint for -6 and reset it.
	 */
	static int lastKey;
	/**
	 * Small proportional system font used for the game over and press-to-continue texts.
	 */
	public static final Font smallFont = Font.getFont(0,0,8);

	/**
	 * Loads the intro images and prepares the music player before starting the thread, since the
	 * first frame of run paints logoImage; the screen is made current at 360x640 and the thread is
	 * started last.
	 */
	public GameScreen(Main midletRef) {
		midlet = midletRef;
		instance = this;

		baseWidth = 360;
		baseHeight = 640;

		screenWidth = 360;
		screenHeight = 640;
		loadImages();
		startMusic();

		painting = false;
		GameScreen display = this;
		Display d = Display.getDisplay(midletRef);
		GameScreen.display = d;
		d.setCurrent(display);
		new Thread(this).start();
	}

	/**
	 * Returns to the state saved in previousState; used by the press-to-continue screen.
	 */
	public void restorePreviousState() {
		screenState = previousState;
	}

	/**
	 * Pauses sound with soundControl(1) whenever the canvas is hidden.
	 */
	public void hideNotify() {
		soundControl(1);
		super.hideNotify();
	}

	/**
	 * Forces the next menu frame to redraw its background and resumes sound only when musicOn is
	 * set.
	 */
	public void showNotify() {
		super.showNotify();
		GameScreen.screenDirty = true;
		if (GameScreen.musicOn) {
			soundControl(2);
		}
	}

	/**
	 * Runs three phases in order: a 2 s splash, the sound question, and the scripted intro; then
	 * the main loop until appRunning is cleared, and finally shuts the midlet down.
	 */
	public void run() {
		// State 99 makes paint draw the splash, sound question and intro from the phase flags.
		GameScreen.screenState = 99;
		try {
			if (GameScreen.splashPending) {
				this.repaint();
				this.serviceRepaints();
				Thread.sleep(2000L);
				GameScreen.splashPending = false;
			}

			while (GameScreen.logoPhase) {
				this.repaint();
				this.serviceRepaints();
				Thread.sleep(200L);
			}

			while (GameScreen.gameLoopActive) {
				// At the first intro row the music player is started or closed depending on the
				// sound answer.
				if (this.introStep == 0) {
					this.updateMusic();
				}

				this.repaint();
				this.serviceRepaints();
				// Column 6 of the row is its delay in ms; the eighth value some rows carry is not
				// read here. The following block makes sure at least minFrameMs passes between two
				// loop ends.
				Thread.sleep(this.introScript[this.introStep][6]);
				++this.introStep;
				if (this.lastLoopTime == 0L) {
					this.lastLoopTime = System.currentTimeMillis();
				} else {
					long now = System.currentTimeMillis();
					long delay = now - this.lastLoopTime;
					if (delay < (long) GameScreen.minFrameMs) {
						Thread.sleep((long) GameScreen.minFrameMs - delay);
					}

					this.lastLoopTime = System.currentTimeMillis();
				}

				// After the last script row the intro ends and the finally block hands over to the
				// main loop.
				if (this.introStep >= this.introScript.length) {
					GameScreen.gameLoopActive = false;
				}
			}
		} catch (Exception ex) {
		} finally {
			// With no return displayable set, the main loop is enabled and state 0 makes the first
			// update call initGame; the intro images and introScript are released, so drawIntro
			// must not be reached afterwards.
			if (this.returnDisplayable == null) {
				GameScreen.appRunning = true;
				GameScreen.screenState = 0;
				this.releaseImages();
			}

		}

		GameScreen.startTime = System.currentTimeMillis();

		while (GameScreen.appRunning) {
			long now = System.currentTimeMillis();
			// Frame time is measured before clamping, so fpsText shows the real rate: 30 ms gives
			// 1000/30 = 33 and 1000%30*100/30 = 33, shown as "33.33".
			int frameTimeMs = (int) (now - this.lastFrameTime);
			if (GameScreen.fpsDebug == 1) {
				this.fpsText = "" + 1000 / frameTimeMs + "." + 1000 % frameTimeMs * 100 / frameTimeMs;
			}

			// Update code always sees a step between 40 and 80 ms: a 25 ms frame counts as 40, a
			// 120 ms frame or the very first frame as 80.
			if (frameTimeMs > 80) {
				frameTimeMs = 80;
			} else if (frameTimeMs < 40) {
				frameTimeMs = 40;
			}

			this.lastFrameTime = now;

			try {
				if (GameScreen.pauseRequested) {
					this.handleShowRestore();
				}

				if (!GameScreen.renderSuspended) {
					long frameStart = 0L;
					this.updateState(frameTimeMs);
					this.repaintScreen();
				}

				// Sleeps so a frame takes about 40 ms: 12 ms of work gives a 28 ms sleep; 30 ms or
				// more of work still gives a 10 ms sleep so other threads get time.
				long elapsedMs = System.currentTimeMillis() - now;
				long sleepTime = 30L;
				if (elapsedMs < sleepTime) {
					Thread.sleep(sleepTime + 10L - elapsedMs);
				} else {
					Thread.sleep(sleepTime - 20L);
				}
			} catch (Exception ex) {
			}
		}

		// Reached once appRunning is false: sound is stopped, then the midlet is destroyed.
		this.soundControl(1);
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * One logic step: while loading only the progress bar moves; otherwise sound retry, key repeat
	 * and the handler for screenState run. Exceptions are printed and the frame counter still
	 * advances only when none is thrown.
	 */
	private void updateState(int deltaTime) {
		try {
			if (GameScreen.loadingScreen) {
				if (GameScreen.loadingComplete) {
					GameScreen.loadingScreen = false;
					GameScreen.wrappedLines = null;
				} else {
					GameScreen.advanceProgress();
				}
			} else {
				if (this.needsRefresh) {
					this.needsRefresh = this.soundControl(2) == 0;
				}

				// Key repeat: with heldKey set, hold time adds up frame steps; at 500 ms the key
				// is pending again and the threshold drops to 100. Example with 40 ms frames:
				// repeats after 13 frames (520 ms, 20 ms carried over), then every 100 ms.
				if (GameScreen.heldKey != 0) {
					GameScreen.holdTimer += deltaTime;
					if (GameScreen.holdTimer >= GameScreen.holdThreshold) {
						GameScreen.pendingKeys |= GameScreen.heldKey;
						GameScreen.holdTimer -= GameScreen.holdThreshold;
						GameScreen.holdThreshold = 100;
					}
				}

				switch (GameScreen.screenState) {
				case 0:
					this.initGame();
					break;
				case 1:
					// Sound prompt: mask 64 or 16 turns music on, mask 128 off, and either way the
					// title screen is set up.
					if (GameScreen.consumeKey(64) || GameScreen.consumeKey(16)) {
						GameScreen.musicOn = true;
						this.resetTitle();
					} else if (GameScreen.consumeKey(128)) {
						GameScreen.musicOn = false;
						this.resetTitle();
					}
					break;
				case 2:
					this.showMainMenu();
					this.updateTransition(deltaTime);
					break;
				case 4:
					// Pause screen: mask 64 returns to the saved state, and sound resumes here
					// only when no pause menu or no game exists.
					if (GameScreen.consumeKey(64)) {
						GameScreen.screenState = GameScreen.previousState;
						if (null == GameScreen.pauseMenu || null == this.currentGame) {
							this.soundControl(2);
						}

						GameScreen.clearKeys();
					}
					break;
				case 5:
					this.updateBrand();
					this.updateTransition(deltaTime);
					break;
				case 10:
					// Menus created in this class get this screen as listener and their choices
					// arrive in handleMenuAction.
					GameScreen.currentMenu.update(deltaTime);
					break;
				case 30:
					Plugin.update(deltaTime);
					break;
				case 40:
					// Drops the game; returnState is -1 in both branches of the condition, so this
					// always falls through to the menu state.
					this.currentGame = null;
					int returnState = GameScreen.currentMenu == GameScreen.pauseMenu ? -1 : -1;

					if (Plugin.isActive() && returnState != -1) {
						Plugin.enter(returnState);
					} else {
						GameScreen.screenState = 10;
					}
					break;
				case 100:
					this.currentGame.update(deltaTime);
					this.updateTransition(deltaTime);
					break;
				}
			}

			++GameScreen.frameCounter;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws the frame for screenState; a visible loading overlay replaces everything. Exceptions
	 * from the state branch are printed so the fps text and the painting flag are still handled.
	 */
	public void paint(Graphics g) {
		this.painting = true;
		GameScreen.currentGraphics = g;
		if (GameScreen.loadingScreen) {
			GameScreen.paintLoading(g);
		} else {

			try {
				switch (GameScreen.screenState) {
				case 1:
					// Sound prompt screen: text 64 centred, with texts 65 and 66 at the
					// bottom-left and bottom-right corners.
					fillScreen(g, 0);
					TextRenderer.drawColored(g, langTexts[64], canvasWidth >> 1, canvasHeight >> 1, 0, 65535, 65,
							TextRenderer.font);
					TextRenderer.drawColored(g, langTexts[65], 5, canvasHeight - 21, 0, 65535, 0, TextRenderer.font);
					TextRenderer.drawColored(g, langTexts[66],
							canvasWidth - TextRenderer.font.stringWidth(langTexts[66]) - 5, canvasHeight - 21, 0, 65535,
							0, TextRenderer.font);
					break;
				case 40:
				case 3:
					fillScreen(g, 0);
					// Loading text; falls back to a fixed string when langTexts has not been
					// loaded yet. Anchor 17 is TOP|HCENTER.
					BitmapFont.drawString(0, g, GameScreen.langTexts == null ? "读取中..." : langTexts[12],
							canvasWidth >> 1, canvasHeight - BitmapFont.heights[0] >> 1, 17);
					break;
				case 4:
					fillScreen(g, 0);
					BitmapFont.drawString(0, g, GameScreen.langTexts[13], canvasWidth >> 1,
							canvasHeight - BitmapFont.heights[0] >> 1, 17);
					g.drawImage(GameMenu.okImage, 0, this.screenHeight - GameMenu.okImage.getHeight(), 0);
					break;
				case 5:
					this.paintBrand(g);
					this.drawFade(g);
					break;
				case 10:
					try {
						// Only when screenDirty is set is the background redrawn: the paused game
						// with its fade, the title image on a solid colour, or black; when
						// slotDialogPending is set the menu underneath is painted before the
						// current one.
						if (GameScreen.screenDirty) {
							if (this.currentGame != null) {
								this.currentGame.paint(g);
								this.drawFade(g);
							} else if (titleImage != null) {
								fillScreen(g, 5715817);
								titleImage.drawAnchored(g, BaseCanvas.canvasWidth >> 1, BaseCanvas.canvasHeight >> 1, 3);
							} else {
								fillScreen(g, 0);
							}

							if (slotDialogPending) {
								if (null != currentMenu.backMenu) {
									currentMenu.backMenu.paint(g, 0, 0);
								} else if (currentMenu.underMenu != null) {
									currentMenu.underMenu.paint(g, 0, 0);
								}
							}
							GameScreen.screenDirty = false;
						}

						GameScreen.currentMenu.paint(g, 0, 0);
					} catch (Exception ex) {
						 ex.printStackTrace();
					}
					break;
				case 30:
					
					Plugin.paint(g);
					break;
				case 97:
					// Lazily reloads last.png if needed, then draws a black screen with the image
					// centred, three lines of text and two soft key labels; keyPressed in state 97
					// handles the two soft keys.
					if (this.lastImage==null){lastImage=Image.createImage("/last.png");}
					g.setFont(TextRenderer.font);
					g.setColor(0);
					g.fillRect(0, 0, this.screenWidth, this.screenHeight);
					g.drawImage(this.lastImage, this.screenWidth - this.lastImage.getWidth() >> 1, this.screenHeight - this.lastImage.getHeight() >> 1, 0);
					// -1 sets white; 0x00ff0000 is red and 0xFF00 green.
					g.setColor(-1);
					g.drawString("更多精彩游戏", this.screenWidth - TextRenderer.font.stringWidth("更多精彩游戏") >> 1, this.screenHeight - 140 >> 1, 0);
					g.drawString("尽在游戏频道", this.screenWidth - TextRenderer.font.stringWidth("尽在游戏频道") >> 1, this.screenHeight - 70 >> 1, 0);
					g.drawString("wap.games.example", this.screenWidth - TextRenderer.font.stringWidth("wap.games.example") >> 1, this.screenHeight + 10 >> 1, 0);
					g.setColor(0x00ff0000);
					g.drawString("确认", 4, this.screenHeight - TextRenderer.font.getHeight() - 6, 0);
					g.setColor(0xFF00);
					g.drawString("退出", this.screenWidth - TextRenderer.font.stringWidth("确认") - 4, this.screenHeight - TextRenderer.font.getHeight() - 6, 0);
					break;
				// Exit confirmation: keyPressed in state 98 maps the left soft key to the confirm
				// exit menu and the right one to state 97.
				case 98:
					g.setFont(TextRenderer.font);
					g.setColor(0);
					g.fillRect(0, 0, this.screenWidth, this.screenHeight);
					g.setColor(-1);
					g.drawString("确认退出", (this.screenWidth-TextRenderer.font.stringWidth("确认退出")) / 2, (this.screenHeight-TextRenderer.font.getHeight()) / 2-20, 0);
					g.setColor(0xFF00);
					g.drawString("否", 4, this.screenHeight - TextRenderer.font.getHeight() - 6, 0);
					g.setColor(0x00ff0000);
					g.drawString("是", this.screenWidth - TextRenderer.font.stringWidth("否") - 4, this.screenHeight - TextRenderer.font.getHeight() - 6, 0);
					break;
				case 99:
					System.out.println(paintCount);
					// Texts are loaded during the intro so the loading screen that follows has its
					// label.
					if (langTexts==null){
						loadTexts("/lang.dat");
					}
					g.setClip(0, 0, this.screenWidth, this.screenHeight);
					// The phase flags pick the intro frame: splash logo, logo with the sound
					// question image anchored bottom-left, or the scripted intro; each returns
					// early.
					if (splashPending) {
						g.setColor(0x0);
						g.fillRect(0, 0, this.screenWidth, this.screenHeight);
						g.drawImage(this.logoImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
						return;
					}
					if (logoPhase) {
						g.setColor(0x0);
						g.fillRect(0, 0, this.screenWidth, this.screenHeight);
						g.drawImage(this.logoImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
						g.drawImage(this.soundAskImage, 0, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
						return;
					}
					if (gameLoopActive) {
						drawIntro(g);
						return;
					}
					g.setColor(0);
					g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
					System.out.println(paintCount);
					break;
				case 100:
					this.currentGame.paint(g);
					break;
				case 200:
					 drawGameOver(g);
					lastKey = 0;
					break;
				case 202:
					// Builds the about page and shows it; showMenu switches to state 10, so this
					// branch runs for a single frame.
					String version = getAppProperty("MIDlet-Version");
					if (version == null) {
						version = "?";
					}
					GameMenu aboutMenu = GameMenu.createMessage(langTexts[22],
							null,
							getTextWithArgs(36, new String[] { langTexts[0],
									version }), canvasWidth, canvasHeight, 0, true);
					aboutMenu.backMenu = lastMenu;
					showMenu(aboutMenu);
					break;
				case 500:
					drawPressToContinue(g);
					
					break;
				}
			} catch (Exception ex) {
				 ex.printStackTrace();
			}

			// Anchor 36 is BOTTOM|LEFT, so the fps text ends at y 100.
			if (GameScreen.fpsDebug == 1) {
				g.setColor(16777215);
				g.drawString(String.valueOf(this.fpsText), 10, 100, 36);
			}

			this.painting = false;
		}
	}

	/**
	 * Moves the fade by the frame step in ms: phase 0 rises and stops at 800; other phases fall
	 * and end the fade at 0. Example: phase 1 from 800 with 40 ms frames reaches 0 after 20
	 * frames.
	 */
	public void updateTransition(int deltaTime) {
		if (GameScreen.transitionPhase != -1) {
			if (GameScreen.transitionPhase == 0) {
				GameScreen.transitionProgress += deltaTime;
				if (GameScreen.transitionProgress > 800) {
					GameScreen.transitionProgress = 800;
				}
			} else {
				GameScreen.transitionProgress -= deltaTime;
				if (GameScreen.transitionProgress <= 0) {
					GameScreen.transitionProgress = 0;
					GameScreen.transitionPhase = -1;
				}
			}

		}
	}

	/**
	 * Overlays black with alpha taken from Game.interpolate between 0 and 255 for progress out of
	 * 800, shifted into the top byte of an ARGB colour.
	 */
	public void drawFade(Graphics g) {
		if (GameScreen.transitionPhase != -1) {
			int alpha = Game.interpolate(0, 255, GameScreen.transitionProgress, 800) << 24;
			BaseCanvas.fillTranslucent(g, alpha, 0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
		}
	}

	/**
	 * Start-up work run from state 0 on the first main-loop frame, under the loading overlay:
	 * fonts, menu resources, sound, soft key side, save records, texts and menus, and finally the
	 * title.
	 */
	private void initGame() {
		this.setup(true);
		BitmapFont.init();
		GameScreen.setLoading(true);
		GameScreen.setProgressSpeed(50, 10240);
		GameMenu.owner = this;
		try {
			GameMenu.loadResources();
			Game.sharedAnim = Game.loadAnimation(135);
		} catch (Exception ex) {
		}

		this.soundControl(0);
		this.playSound(5, 0);
		String appProperty = getAppProperty("ms-skPos");
		if (appProperty != null) {
			GameScreen.leftHanded = appProperty.equals("1");
		}

		// One slot row of empty arrays must exist before loadRecord(1) fills it; loadRecord(0)
		// opens record 1 but mode 0 reads nothing from it.
		GameScreen.saveSlots = new byte[1][0];
		this.loadRecord(0);
		this.loadRecord(1);
		GameScreen.saveCounter++;
		this.initResources("lang.dat");
		this.showTitle();
		GameScreen.setLoading(false);
	}


	/**
	 * Stops sound, drops the title image and creates the game under the loading overlay, then
	 * switches to the game state.
	 */
	private void startGame(boolean isNewGame) {
		GameScreen.setLoading(true);
		this.soundControl(1);
		titleImage = null;
		this.currentGame = new Game(this, isNewGame);
		if (Plugin.isActive()) {
		}

		GameScreen.screenState = 100;
		GameScreen.setLoading(false);
	}

	/**
	 * Releases the running game and reloads the title images under the loading overlay, restarts
	 * the menu sounds, shows the main menu and clears keys so the confirming press does not carry
	 * over.
	 */
	public void returnToMenu() {
		GameScreen.setLoading(true);
		GameScreen.setProgressSpeed(50, 10240);
		this.currentGame.release();
		Game.loadingSave = false;
		this.currentGame = null;
		GameScreen.pauseMenu = null;
		this.loadTitleImages();
		GameScreen.setProgress(100);
		this.playSound(5, 0);
		this.playSound(3, 0);
		GameScreen.showMenu(GameScreen.mainMenu);
		GameScreen.setLoading(false);
		GameScreen.clearKeys();
	}

	/**
	 * Same release as returnToMenu without the loading overlay, sounds or menu switch.
	 */
	public void releaseGame() {
		this.currentGame.release();
		this.currentGame = null;
		GameScreen.pauseMenu = null;
		this.loadTitleImages();
	}

	/**
	 * Starts at full darkness in phase 0 so the first updateBrand call immediately loads
	 * brand0.png and begins fading it in.
	 */
	private void startBrandSplash() {
		GameScreen.brandIndex = 0;
		GameScreen.clearKeys();
		GameScreen.screenState = 5;
		this.brandShowing = true;
		GameScreen.transitionPhase = 0;
		GameScreen.transitionProgress = 800;
		this.updateBrand();
	}

	private void clearBrand() {
		GameScreen.brandImage = null;
	}

	/**
	 * Brand cycle: at full darkness the next brand image loads and the fade reverses; once the
	 * fade ends the image is held for 2000 ms, then a new fade to dark starts. Mask 64, a missing
	 * image or a load error only clear brandImage here.
	 */
	private void updateBrand() {
		boolean advanceToMenu = false;
		if (GameScreen.consumeKey(64)) {
			advanceToMenu = true;
		} else if (this.brandShowing) {
			if (GameScreen.transitionPhase == 0) {
				if (GameScreen.transitionProgress >= 800) {
					try {
						GameScreen.brandImage = null;
						byte[] imageData = Resources.loadFile("brand" + GameScreen.brandIndex + ".png");
						if (imageData != null) {
							GameScreen.brandImage = new ImageFrame(imageData);
						}

						if (null == GameScreen.brandImage) {
							advanceToMenu = true;
						}

						++GameScreen.brandIndex;
						this.splashStartTime = (int) System.currentTimeMillis();
					} catch (Exception ex) {
						advanceToMenu = true;
					}

					GameScreen.transitionPhase = 1;
				}
			} else if (GameScreen.transitionPhase == -1) {
				this.brandShowing = false;
			}
		} else {
			// Hold phase: after 2000 ms the fade to dark starts from 0.
			int brandStartTime = (int) System.currentTimeMillis();
			if (brandStartTime - this.splashStartTime >= 2000) {
				GameScreen.transitionPhase = 0;
				GameScreen.transitionProgress = 0;
				this.brandShowing = true;
			}
		}

		if (advanceToMenu) {
			this.clearBrand();
		}

	}

	private void paintBrand(Graphics g) {
		fillScreen(g, 0);
		if (null != GameScreen.brandImage) {
			GameScreen.brandImage.draw(g, BaseCanvas.canvasWidth - GameScreen.brandImage.width >> 1,
					BaseCanvas.canvasHeight - GameScreen.brandImage.height >> 1);
		}

		GameScreen.drawSoftKeys(g, 8);
	}

	/**
	 * Fills the whole canvas with one colour, used to clear before drawing a screen.
	 */
	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
	}

	private void showTitle() {
		this.resetTitle();
	}

	/**
	 * Prepares the title: reloads its images, starts a fade from dark (phase 1 at 800), sets the
	 * scroll values, plays sound 3, clears keys and enters state 2, whose next update opens the
	 * main menu.
	 */
	private void resetTitle() {
		this.loadTitleImages();
		GameScreen.transitionPhase = 1;
		GameScreen.transitionProgress = 800;
		GameScreen.scrollStep = BaseCanvas.canvasWidth / 5;
		GameScreen.scrollOffset = -GameScreen.scrollStep;
		this.playSound(3, 0);
		GameScreen.clearKeys();
		GameScreen.screenState = 2;
	}

	/**
	 * Loads the title image and two animations, putting the first on frame 0; any error is printed
	 * and later loads are skipped.
	 */
	public void loadTitleImages() {
		try {
			GameScreen.titleImage = new ImageFrame(46);
			GameScreen.titleSprite = Game.loadAnimation(0);
			GameScreen.titleSprite.setFrame(0, 0);
			GameScreen.titleOverlay = Game.loadAnimation(1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Cancels any fade and shows the main menu, which moves to state 10.
	 */
	private void showMainMenu() {
		GameScreen.transitionPhase = -1;
		this.noopHook();
		GameScreen.showMenu(GameScreen.mainMenu);
	}

	private void noopHook() {
	}

	/**
	 * Loads texts only if not yet loaded, makes platformAction(1, "0") ignoring errors, loads
	 * bitmap fonts 0 to 3 when upperCaseTexts is set, and builds the menus, which need the texts.
	 */
	private void initResources(String fileName) {
		setLoading(true);
		if (langTexts == null) {
			loadTexts("/" + fileName);
		}
		try {
			platformAction(1, "0");
		} catch (Exception ex) {
		}

		if (upperCaseTexts) {
			BitmapFont.load(0);
			BitmapFont.load(1);
			BitmapFont.load(2);
			BitmapFont.load(3);
		}

		this.initMenus();
	}

	/**
	 * Flag 1 draws image 1 and otherwise flag 4 image 3 at the right edge; flag 2 draws image 0
	 * and otherwise flag 8 image 2 at x 1; leftHanded swaps the two sides. With a 360 px canvas
	 * and a 30 px image the right-side x is 329.
	 */
	public static void drawSoftKeys(Graphics g, int flags) {
		int offsetX = 1;
		int leftX = BaseCanvas.canvasWidth - softKeyImages[0].width - 1;
		int y = BaseCanvas.canvasHeight - softKeyImages[0].height;
		if ((flags & 1) != 0) {
			softKeyImages[1].draw(g, GameScreen.leftHanded ? offsetX : leftX, y);
		} else if ((flags & 4) != 0) {
			softKeyImages[3].draw(g, GameScreen.leftHanded ? offsetX : leftX, y);
		}

		if ((flags & 2) != 0) {
			softKeyImages[0].draw(g, GameScreen.leftHanded ? leftX : offsetX, y);
		} else if ((flags & 8) != 0) {
			softKeyImages[2].draw(g, GameScreen.leftHanded ? leftX : offsetX, y);
		}

	}

	/**
	 * Shows or ends the loading overlay without tip lines.
	 */
	public static void setLoading(boolean loading) {
		GameScreen.toggleLoading(loading, false);
	}

	/**
	 * Starting resets progress and, when asked, picks a random tip from texts 212 to 217; the
	 * overlay only appears outside state 3 and is painted at once. Ending jumps progress to 100
	 * percent, then either waits a frame when tips are shown or closes the overlay.
	 */
	public static void toggleLoading(boolean loading, boolean showTips) {
		if (loading) {
			if (!GameScreen.loadingScreen) {
				GameScreen.loadingComplete = false;
				GameScreen.progressBarWidth = BaseCanvas.canvasWidth / 4;
				GameScreen.progressBarHeight = BitmapFont.heights[0];
				GameScreen.progressTarget = 0;
				GameScreen.progressValue = 0;
				GameScreen.progressStep = 1024;
				if (showTips) {
					GameScreen.wrappedLines = wrapText(getTextFormatted(212 + randomNonNegative(6), true), BaseCanvas.canvasWidth, 3);
				}

				if (GameScreen.screenState != 3) {
					GameScreen.loadingScreen = true;
					GameScreen.repaintScreen();
				}
			}
		} else {
			GameScreen.progressTarget = 102400;
			GameScreen.progressValue = GameScreen.progressTarget;
			if (GameScreen.wrappedLines != null) {
				GameScreen.loadingComplete = true;
				GameScreen.clearKeys();
			} else {
				GameScreen.advanceProgress();
				GameScreen.loadingScreen = false;
			}
		}

	}

	/**
	 * Sets the step per advance and a new target percentage; ignored when no overlay is showing.
	 */
	public static void setProgressSpeed(int target, int step) {
		if (GameScreen.loadingScreen) {
			GameScreen.progressStep = step;
			GameScreen.setProgress(target);
		}

	}

	// Progress values are fixed point with 10 fractional bits.
	public static void setProgress(int target) {
		// The bar first jumps to the old target. Example: from target 0, setProgress(50) makes the
		// target 51200, and with a step of 10240 the bar reaches it in five advances.
		if (GameScreen.loadingScreen) {
			GameScreen.progressValue = GameScreen.progressTarget;
			GameScreen.progressTarget = target << 10;
			GameScreen.advanceProgress();
		}

	}

	/**
	 * Moves progress one step toward the target, never past it, and paints at once.
	 */
	public static void advanceProgress() {
		if (GameScreen.loadingScreen) {
			GameScreen.progressValue += GameScreen.progressStep;
			if (GameScreen.progressValue > GameScreen.progressTarget) {
				GameScreen.progressValue = GameScreen.progressTarget;
			}
			GameScreen.repaintScreen();
		}

	}

	/**
	 * Shows a fixed loading string until texts exist, otherwise the loading label and a moving bar
	 * near the bottom (small fixed offsets on screens of 128 px or less), with any tip lines from
	 * the top.
	 */
	private static void paintLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
		if (langTexts == null) {
			GameScreen.clearKeys();
			g.setColor(16777215);
			BitmapFont.drawString(0, g, "读取中...", BaseCanvas.canvasWidth >> 1, BaseCanvas.canvasHeight - BitmapFont.heights[0] >> 1, 17);
		} else {
			int textY;
			int progressY;
			if (BaseCanvas.canvasHeight > 128) {
				textY = BaseCanvas.canvasHeight - BitmapFont.heights[3] * 2;
				progressY = BaseCanvas.canvasHeight - BitmapFont.heights[0];
			} else {
				textY = BaseCanvas.canvasHeight - 6;
				progressY = BaseCanvas.canvasHeight - 4;
			}

			if (GameScreen.wrappedLines != null && GameScreen.loadingComplete) {
				if ((GameScreen.frameCounter & 4) != 0) {
				}
			} else {
				BitmapFont.drawString(0, g, getText(12), BaseCanvas.canvasWidth / 2, textY, 33);
				// Bar position from progress: with a 360 px canvas, a 90 px bar and 50 percent
				// (51200), 51200*450/100 >> 10 = 225, minus 45 gives x 180; drawGradientBar then
				// centres the bar at 225.
				drawGradientBar(g, 16777215, 0, (GameScreen.progressValue * (BaseCanvas.canvasWidth + GameScreen.progressBarWidth) / 100 >> 10) - (GameScreen.progressBarWidth / 2), progressY,
						GameScreen.progressBarWidth, 2);
			}

			if (GameScreen.wrappedLines != null) {
				int y = BitmapFont.heights[3];
				if (BaseCanvas.canvasHeight <= 128) {
					y = 1;
				}

				for (int i = 0; i < GameScreen.wrappedLines.length; i++) {
					BitmapFont.drawString(3, g, GameScreen.wrappedLines[i], BaseCanvas.canvasWidth / 2, y, 17);
					y += BitmapFont.heights[3];
				}
			}
		}

	}

	/**
	 * Draws one-pixel columns outward from the centre on both sides, with the colour
	 * Game.interpolate gives from startColor toward endColor as i goes from 0 to width, so the
	 * drawn span is about twice width.
	 */
	public static void drawGradientBar(Graphics g, int startColor, int endColor, int x, int y, int width, int height) {
		int centerX = x + width / 2;

		for (int i = 0; i < width; i++) {
			int color = Game.interpolate(startColor, endColor, i, width);
			g.setColor(color);
			g.fillRect(centerX - i, y, 1, height);
			g.fillRect(centerX + i, y, 1, height);
		}

	}

	/**
	 * Builds the main menu from texts 19, 20, 222, 21, 22, 221 and 27, adding a plugin item first
	 * and the upsell item after it when enabled, plus the two-choice exit and settings lists and
	 * the sound menu.
	 */
	private void initMenus() {
		String[] continueExit = new String[] { langTexts[25], langTexts[26] };
		String config = getAppProperty("ms-upSell");
		if (config != null) {
			upSellMode = Integer.valueOf(config).intValue();
		}

		if (upSellMode != 0) {
			upSellUrl = getAppProperty("ms-upSellUrl");
			if (upSellMode == 2 && upSellUrl == null) {
				upSellMode = 0;
			}

			config = getAppProperty("ms-upSellFlash");
			if (config != null) {
				upSellFlash = config.equals("1");
			}

			if (upSellFlash) {
				try {
					upSellImage = new ImageFrame(Resources.loadFile("gman.png"));
				} catch (Exception ex) {
				}
			}
		}

		Vector extraItems = new Vector();
		int extraCount = 1;
		if (Plugin.isActive()) {
			// The entry is replaced by reference, so the later comparison against langTexts[19]
			// still matches the replaced item.
			langTexts[19] = langTexts[24];
		}

		extraItems.addElement(langTexts[19]);
		extraItems.addElement(langTexts[20]);
		extraItems.addElement(langTexts[222]);
		extraItems.addElement(langTexts[21]);
		extraItems.addElement(langTexts[22]);
		extraItems.addElement(langTexts[221]);
		extraItems.addElement(langTexts[27]);
		if (Plugin.isActive()) {
			config = (String) Plugin.getItem(0);
			if (config != null) {
				extraItems.insertElementAt(config, 0);
			}

			++extraCount;
		}

		// extraCount is 2 when a plugin item was put first and 1 otherwise, so the upsell entry
		// always follows the first real item.
		if (upSellMode != 0) {
			extraItems.insertElementAt(langTexts[28], extraCount);
		}

		String[] mainMenuItems = new String[extraItems.size()];

		for (int i = 0; i < mainMenuItems.length; ++i) {
			mainMenuItems[i] = (String) extraItems.elementAt(i);
		}

		GameScreen.mainMenu = GameMenu.createMain(mainMenuItems);
		GameScreen.mainMenu.listener = this;
		GameScreen.confirmExitMenu = GameMenu.createList(langTexts[27], continueExit, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight, 0, true);
		GameScreen.confirmExitMenu.listener = this;
		GameScreen.settingsMenu = GameMenu.createList(langTexts[29], continueExit, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight, 0, true);
		GameScreen.settingsMenu.listener = this;
		this.rebuildSoundMenu();
	}

	/**
	 * Rebuilds the one-item sound menu so its label (text 30 or 31) matches musicOn.
	 */
	private void rebuildSoundMenu() {
		String[] soundMenuItems = new String[] { langTexts[GameScreen.musicOn ? 30 : 31] };
		GameScreen.musicMenu = GameMenu.createList(langTexts[21], soundMenuItems, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight, 0, true);
		GameScreen.musicMenu.listener = this;
	}

	/**
	 * Makes the menu current and activates it, forces a full background redraw and enters state
	 * 10; null is ignored.
	 */
	public static void showMenu(GameMenu menu) {
		if (null == menu) {
			return;
		}		
		GameScreen.slotDialogPending = false;
		GameScreen.currentMenu = menu;
		GameScreen.currentMenu.activate();
		GameScreen.screenDirty = true;
		GameScreen.screenState = 10;
	}

	/**
	 * Help list with two pages, returning to previousMenu.
	 */
	public void showHelpMenu(GameMenu previousMenu) {
		GameScreen.helpMenu = GameMenu.createList(langTexts[15], new String[] { langTexts[16], langTexts[17] }, BaseCanvas.canvasWidth,
				BaseCanvas.canvasHeight, 0, true);
		GameScreen.helpMenu.listener = this;
		GameScreen.helpMenu.backMenu = previousMenu;
		GameScreen.showMenu(GameScreen.helpMenu);
	}

	/**
	 * Shows text 36 with the game name and the MIDlet-Version property (or "?") filled into its %U
	 * markers.
	 */
	public void showAboutMenu(GameMenu previousMenu) {
		String version = getAppProperty("MIDlet-Version");
		if (version == null) {
			version = "?";
		}

		GameScreen.helpMenu = GameMenu.createMessage(langTexts[22],
				null,
				getTextWithArgs(36, new String[] { langTexts[0],
						version }), BaseCanvas.canvasWidth, BaseCanvas.canvasHeight, 0, true);
		GameScreen.helpMenu.listener = this;
		GameScreen.helpMenu.backMenu = previousMenu;
		GameScreen.showMenu(GameScreen.helpMenu);
	}

	/**
	 * Dispatches a menu choice by the identity of the menu and, for items, by reference to
	 * langTexts entries; action 64 confirms in most menus and action 128 leaves them. Plugin menus
	 * are told about every choice at the end.
	 */
	public void handleMenuAction(GameMenu menu, int selectedIndex, int action) {
		lastMenu = menu;
		String selectedItem = menu.items[selectedIndex];
		lastCommand =  selectedItem;

		if (menu == GameScreen.mainMenu) {
			lastKey = 0;
			if (action == 64) {
				if (selectedItem == langTexts[19]) {
					this.startGame(true);
				} else if (selectedItem == langTexts[20]) {
					// Load list built from the current slot summaries; choosing a slot is handled
					// by the loadMenu branch.
					GameScreen.loadMenu = GameMenu.createSlotList(selectedItem, describeSlots(saveSlots), true);
					GameScreen.loadMenu.backMenu = menu;
					GameScreen.loadMenu.listener = this;
					GameScreen.showMenu(GameScreen.loadMenu);
				} else if (selectedItem == langTexts[222]) {
					 this.openUrl(false, true);
				} else if (selectedItem == langTexts[21]) {
					this.rebuildSoundMenu();
					GameScreen.musicMenu.backMenu = menu;
					GameScreen.showMenu(GameScreen.musicMenu);
				} else if (selectedItem == langTexts[15]) {
					 this.showHelpMenu(menu);
				} else if (selectedItem == langTexts[221]) {
					String version = getAppProperty("MIDlet-Version");
					if (version == null) {
						version = "?";
					}

					GameMenu confirmExitMenu = GameMenu.createMessage(getText(221), null, getText(220), BaseCanvas.canvasWidth, BaseCanvas.canvasHeight, 0, true);
					confirmExitMenu.backMenu = menu;
					showMenu(confirmExitMenu);
				}
				else if (selectedItem == langTexts[22]) {
					 String version = getAppProperty("MIDlet-Version");
								if (version == null) {
									version = "?";
								}

								GameMenu aboutMenu = GameMenu.createMessage(langTexts[22], null, getTextWithArgs(36, new String[] { langTexts[0],
												version }), BaseCanvas.canvasWidth, BaseCanvas.canvasHeight, 0, true);
								aboutMenu.backMenu = menu;
								showMenu(aboutMenu);
				} else if (selectedItem == langTexts[27]) {
					
					// Exit confirmation screen drawn by paint and answered in keyPressed.
					GameScreen.screenState = 98;
				}

				if (selectedItem == langTexts[28]) {
					if (upSellMode == 2 && upSellUrl != null) {
						String url = getAppProperty("ms-upSellUrl");
						if (url != null) {
							try {
								 this.platformAction(0, url);
							} catch (Exception ex) {
							}
						}
					} else {
						GameMenu upSellMenu =  createMenu(langTexts[28], getText(35), GameScreen.mainMenu, null);
						upSellMenu.backMenu = menu;
						showMenu(upSellMenu);
					}
				}

				if (Plugin.isActive() && selectedItem == (String) Plugin.getItem(0)) {
					Plugin.notifyAction(0, (String) null);
				}
			}
		} else if (menu == GameScreen.pauseMenu) {
			if (action == 64) {
				if (selectedItem == langTexts[21]) {
					 rebuildSoundMenu();
					GameScreen.musicMenu.backMenu = menu;
					GameScreen.showMenu(GameScreen.musicMenu);
				} else if (selectedItem == langTexts[14]) {
					GameScreen.screenState = 100;
					 soundControl(2);
					GameScreen.pauseMenu = null;
				} else if (selectedItem == langTexts[45]) {
					// The list has three items with texts 35, 223, 35 and starts with the middle
					// one selected; any confirm in it leaves the game.
					GameScreen.exitDialog = GameMenu.createList(langTexts[46], new String[] { langTexts[35], langTexts[223], langTexts[35] }, BaseCanvas.canvasWidth,
							BaseCanvas.canvasHeight, 0, true);
					GameScreen.exitDialog.listener = this;
					GameScreen.exitDialog.backMenu = menu;
					GameScreen.exitDialog.selectedIndex = 1;
					GameScreen.showMenu(GameScreen.exitDialog);
				} else if (selectedItem == langTexts[37]) {
					if (this.currentGame != null) {
						GameScreen.saveSlotMenu = GameMenu.createSlotList(selectedItem, describeSlots(saveSlots), false);
						GameScreen.saveSlotMenu.backMenu = menu;
						GameScreen.saveSlotMenu.listener = this;
						GameScreen.showMenu(GameScreen.saveSlotMenu);
					}
				} else if (selectedItem == langTexts[15]) {
					 showAboutMenu(menu);
				}
			} else if (action == 128) {
				 soundControl(2);
				GameScreen.pauseMenu = null;
			}
		} else if (menu == GameScreen.helpMenu) {
			if (action == 64) {
				helpShown= true;
				if (selectedItem == langTexts[16]) {
					GameScreen.showMenu(createMenu(langTexts[16], getText(38), menu, null));
				} else if (selectedItem == langTexts[17]) {
					GameScreen.showMenu(createMenu(langTexts[17], getTextFormatted(41, true), menu, null));
				}
			} else if (action == 128) {
				GameScreen.helpMenu = null;
			}
		} else if (menu == GameScreen.exitDialog) {
			if (action == 64) {
				this.returnToMenu();
				GameScreen.showMenu(GameScreen.mainMenu);
				GameScreen.exitDialog = null;
			} else if (action == 128) {
				GameScreen.exitDialog = null;
			}
		} else if (menu == GameScreen.saveConfirmMenu) {
			// After the confirm choice, text 25 saves into selectedSlot and shows the slot list,
			// anything else resumes the game.
			this.awaitingSlot = true;
			if (action == 64) {
				if (selectedItem == langTexts[25]) {
					GameScreen.saveSlotMenu = GameMenu.createSlotList(getText(37), describeSlots(saveSlots),
							false);
					saveToSlot(GameScreen.saveSlotMenu, GameScreen.selectedSlot);
					GameScreen.saveSlotMenu.saveDone = true;
					GameScreen.saveSlotMenu.listener = this;
					GameScreen.showMenu(GameScreen.saveSlotMenu);
				} else {
					GameScreen.screenState = 100;
					this.awaitingSlot = false;
				}

				GameScreen.saveConfirmMenu = null;
			} else if (action == 128) {
				GameScreen.saveConfirmMenu = null;
			}
		} else if (menu == GameScreen.saveSlotMenu) {
			if (action == 64) {
				if (this.currentGame != null) {
					if (!this.awaitingSlot) {
						GameScreen.saveSlotMenu = GameMenu.createSlotList(getText(37), describeSlots(saveSlots), false);
						saveToSlot(GameScreen.saveSlotMenu, GameScreen.selectedSlot);
						GameScreen.saveSlotMenu.saveDone = true;
						GameScreen.saveSlotMenu.listener = this;
						GameScreen.showMenu(GameScreen.saveSlotMenu);
						this.awaitingSlot = true;
					} else {
						// showMenu ignores null, so only the state change back to the game takes
						// effect here.
						GameScreen.showMenu((GameMenu) null);
						GameScreen.screenState = 100;
						this.awaitingSlot = false;
					}
				}
			} else if (action == 128) {
				GameScreen.saveSlotMenu = null;
				this.awaitingSlot = false;
			}
		} else if (menu == GameScreen.infoMenu) {
			// Text 25 confirms overwriting the slot; text 26 or action 128 returns to the menu
			// behind.
			if (selectedItem == langTexts[25] && action == 64) {
				saveToSlot(menu.backMenu, GameScreen.selectedSlot);
			} else if (selectedItem == langTexts[26] && action == 64 || action == 128) {
				GameScreen.showMenu(menu.backMenu);
			}

			GameScreen.infoMenu = null;
		} else if (menu == GameScreen.loadMenu) {
			if (action == 64) {
				// startGame must run before loadRecord, because loadRecord hands slot data only to
				// an existing game; then the game is moved to its stage's starting point and set
				// to state 0.
				if (GameScreen.saveSlots[selectedIndex].length != 0) {
					Game.loadingSave = true;
					this.startGame(false);
					this.loadRecord(2 + selectedIndex);
					this.currentGame.changeState(2, 0, 0,
							semitoneOffsets[this.currentGame.stage], 0, 0, false);
					this.currentGame.state = 0;
				} else {
					GameScreen.showMenu(menu.backMenu);
				}
			}

			if (action == 64 || action == 128) {
				GameScreen.loadMenu = null;
			}
		} else if (menu == GameScreen.musicMenu) {
			if (action == 64) {
				// Flips music and swaps the item label in place, so the menu stays open.
				if (selectedItem == langTexts[30]) {
					GameScreen.musicOn = false;
					menu.setSelectedText(langTexts[31]);
					this.soundControl(1);
				} else if (selectedItem == langTexts[31]) {
					GameScreen.musicOn = true;
					menu.setSelectedText(langTexts[30]);
					this.soundControl(2);
				} else if (selectedItem == langTexts[33]) {
					menu.setSelectedText(langTexts[34]);
				} else if (selectedItem == langTexts[34]) {
					menu.setSelectedText(langTexts[33]);
				}
			}
		} else if (menu == GameScreen.confirmExitMenu) {
			if (selectedItem == langTexts[25] && action == 64) {
				this.exitApp();
			} else if (selectedItem == langTexts[26] && action == 64 || action == 128) {
				GameScreen.showMenu(GameScreen.mainMenu);
			}
		} else if (menu == GameScreen.settingsMenu) {
			// Both answers set music accordingly and start the brand images.
			if (selectedItem == langTexts[25]) {
				GameScreen.musicOn = true;
				rebuildSoundMenu();
				startBrandSplash();
			} else if (selectedItem == langTexts[26]) {
				GameScreen.musicOn = false;
				rebuildSoundMenu();
				startBrandSplash();
			}
		}

		if (Plugin.isActive() && menu == (GameMenu) Plugin.getItem(1)) {
			Plugin.notifyAction(1, selectedItem);
		}

	}

	/**
	 * Writes the game record 2 + slot, then updates and stores the slot summary table in record
	 * index 1, refreshes the parent menu's slot texts and shows text 44 on top of it.
	 */
	public void saveToSlot(GameMenu parentMenu, int slot) {
		this.saveRecord(2 + slot);

		try {
			GameScreen.saveSlots[slot] = this.currentGame.saveSummary();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.saveRecord(1);
		parentMenu.slotTexts = GameScreen.describeSlots(saveSlots);
		GameMenu saveInfoMenu = GameMenu.createMessage((String) null, (String[]) null, getText(44), BaseCanvas.canvasWidth,
				BaseCanvas.canvasHeight / 2, 0, true);
		saveInfoMenu.underMenu = parentMenu;
		GameScreen.showMenu(saveInfoMenu);
		GameScreen.slotDialogPending = true;
	}

	/**
	 * Returns three rows for the one slot: a title, a detail line and an extra line. An empty slot
	 * gets text 42; otherwise the first summary byte fills text 43 and the next short selects a
	 * text.
	 */
	public static String[][] describeSlots(byte[][] slotData) {
		String[][] slotDescriptions = new String[3][1];

		try {
			for (int i = 0; i < 1; ++i) {
				if (0 == slotData[i].length) {
					slotDescriptions[0][i] = getText(42);
					slotDescriptions[1][i] = "\u6ca1\u6709\u5b58\u6863";
					slotDescriptions[2][i] = "";
				} else {
					ByteArrayInputStream byteIn = new ByteArrayInputStream(slotData[i]);
					DataInputStream dataIn = new DataInputStream(byteIn);
					slotDescriptions[0][i] = getTextWithArg(43,
							String.valueOf(dataIn.read()));
					slotDescriptions[1][i] = getText(dataIn.readShort());
					slotDescriptions[2][i] = " ";
					byteIn.close();
					dataIn.close();
					byteIn = null;
					dataIn = null;
					System.gc();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return slotDescriptions;
	}

	/**
	 * Message page with title and body that returns to previousMenu and draws confirmMenu
	 * underneath.
	 */
	public static GameMenu createMenu(String title, String body, GameMenu previousMenu, GameMenu confirmMenu) {
		GameMenu menu = GameMenu.createMessage(title, null, body, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight, 0, true);
		menu.backMenu = previousMenu;
		menu.underMenu = confirmMenu;
		return menu;
	}

	public void commandAction(Command command, Displayable displayable) {
	}

	/**
	 * Record ids start at 1, so index n reads id n + 1 and nothing happens when the store holds
	 * fewer records. Index 1 fills each slot from a length byte and that many bytes; index 2 and
	 * above goes whole to the current game, and index 0 is read but not used.
	 */
	public void loadRecord(int recIndex) {
		String storeName = "SW";
		int mode = recIndex;

		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() > recIndex && rs.getRecordSize(recIndex + 1) > 0) {
				byte[] data = rs.getRecord(recIndex + 1);
				ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
				DataInputStream dataIn = new DataInputStream(byteIn);
				if (mode != 0) {
					int slotIndex;
					if (mode == 1) {
						slotIndex=0;
						while (slotIndex<1) {
							int length = dataIn.read();
							saveSlots[slotIndex] = new byte[length];
							dataIn.read(saveSlots[slotIndex]);
							
							slotIndex++;
						}
					} else if (mode >= 2 && this.currentGame != null) {
						this.currentGame.loadData(data);
					}
				}
				dataIn.close();
				byteIn.close();
				byteIn =null;
				dataIn=null;
				System.gc();
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("loadRMS(" + recIndex + ") :: " + ex);
		}

	}

	/**
	 * Index 1 writes each slot as a length byte plus its bytes; index 2 and above writes the
	 * game's save data; index 0 writes an empty record. Missing lower records are added empty,
	 * relying on addRecord giving ids in sequence: a one-record store saving index 2 gains an
	 * empty id 2, then the data as id 3.
	 */
	public boolean saveRecord(int recIndex) {
		String storeName = "SW"; 
		int mode = recIndex;

		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			if (mode != 0) {
				int slotIndex;
				if (mode == 1) {
					slotIndex=0;
					while (slotIndex<1) {
						// write(int) keeps only the low 8 bits, so a summary must stay under 256
						// bytes to read back with the right length.
						dataOut.write(saveSlots[slotIndex].length);
						dataOut.write(saveSlots[slotIndex]);
						slotIndex++;
					}
				} else if (mode >= 2) {
					dataOut.write(this.currentGame.saveData());
				}
			}

			byte[] data = byteOut.toByteArray();
			dataOut.close();
			byteOut.close();
			int numRecords;
			if (rs.getNumRecords() <= recIndex) {
				numRecords = rs.getNumRecords();

				while (numRecords <= recIndex) {
					if (numRecords == recIndex) {
						rs.addRecord(data, 0, data.length);
					} else {
						rs.addRecord(new byte[0], 0, 0);
					}

					++numRecords;
				}
			} else {
				rs.setRecord(recIndex + 1, data, 0, data.length);
			}

			rs.closeRecordStore();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Expects an int count followed by that many UTF strings; with upperCaseTexts each text is
	 * upper-cased. Any failure is passed to onInitError.
	 */
	public static void loadTexts(String resourcePath) {
		try {
			DataInputStream dataIn = null;
			InputStream in = null;
			in = instance.getClass().getResourceAsStream(resourcePath);
			dataIn = new DataInputStream(in);
			langTexts = new String[dataIn.readInt()];

			for (int i = 0; i < langTexts.length; ++i) {
				langTexts[i] = dataIn.readUTF();
				if (upperCaseTexts) {
					langTexts[i] = langTexts[i].toUpperCase();
				}
			}

			in.close();
			dataIn.close();
			in = null;
			dataIn = null;
			System.gc();
		} catch (Exception ex) {
			onInitError("initText=" + ex.getMessage(), false);
		}

	}

	public static String getText(int index) {
		return getTextFormatted(index, false);
	}

	/**
	 * Out-of-range indexes return "No text: " plus the index. When formatted, the first %K<i> is
	 * replaced by key name i for each entry of BaseCanvas.keyNames.
	 */
	public static String getTextFormatted(int index, boolean formatted) {
		if (langTexts != null && index < langTexts.length) {
			String rawText = langTexts[index];
			if (formatted) {
				for (int i = 0; i < BaseCanvas.keyNames.length; i++) {
					rawText = replaceFirst(rawText, "%K" + i, BaseCanvas.keyNames[i]);
				}
			}
			return rawText;
		} else {
			return "No text: " + index;
		}
	}

	public static String getTextWithArg(int index, String arg) {
		return replaceFirst(new String(getText(index)), "%U", arg);
	}

	/**
	 * Each argument replaces the next %U in order: "A %U B %U" with {"x", "y"} gives "A x B y";
	 * unused arguments are ignored.
	 */
	public static String getTextWithArgs(int index, String[] args) {
		String text = new String(getText(index));
		if (args.length == 1) {
			text = replaceFirst(text, "%U", args[0]);
		} else {
			for (int i = 0; i < args.length; i++) {
				text = replaceFirst(text, "%U", args[i]);
			}
		}
		return text;
	}

	/**
	 * Replaces only the first match, so repeated markers are filled by repeated calls.
	 */
	public static String replaceFirst(String text, String pattern, String replacement) {
		int idx = text.indexOf(pattern);
		if (idx != -1) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(text.substring(0, idx));
			buffer.append(replacement);
			buffer.append(text.substring(idx + pattern.length()));
			return buffer.toString();
		}
		return text;
	}

	/**
	 * Greedy wrapper: tokens from findBreak are added to the line while its trimmed text fits
	 * maxWidth in the given bitmap font, and a '|' ends a line early. A null or empty text gives
	 * one empty line.
	 */
	public static String[] wrapText(String text, int maxWidth, int font) {
		Vector lines = new Vector();

		if (text == null || "".equals(text)) {
			lines.addElement("");
		} else {
			int lineStart = 0;
			int tokenEnd = 0;
			int length = text.length();

			do {
				int lastBreak = tokenEnd;
				int handbreak = text.indexOf('|', tokenEnd);
				String candidate = null;

				do {
					int nextBreak = tokenEnd;
					String previous = candidate;
					tokenEnd = findBreak(text, tokenEnd);
					if (handbreak > -1 && handbreak < tokenEnd) {
						tokenEnd = handbreak;
					}

					candidate = text.substring(lineStart, tokenEnd).trim();
					if (BitmapFont.stringWidth(font, candidate) > maxWidth) {
						// When the first token alone is too wide it is cut to the longest prefix
						// that fits; otherwise the line ends before the token that overflowed.
						if (nextBreak == lineStart) {
							// A single token is too wide: cut it to the longest prefix that fits.
							int cut = candidate.length() - 1;

							while (true) {
								if (cut <= 0) {
									break;
								}

								String prefix = candidate.substring(0, cut);
								int prefixWidth = BitmapFont.stringWidth(font, prefix);
								if (prefixWidth <= maxWidth) {
									candidate = prefix;
									tokenEnd = lastBreak + cut;
									break;
								}

								--cut;
							}
						} else {
							candidate = previous;
							tokenEnd = nextBreak;
						}
						break;
					}

					// Steps past the '|' so the marker does not start the next line.
					if (tokenEnd == handbreak) {
						++tokenEnd;
						break;
					}
					
				} while (tokenEnd < length);

				lines.addElement(candidate);
				lineStart = tokenEnd;
			} while (tokenEnd < length);
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Returns where the next token ends: a CJK character is a token by itself; otherwise the token
	 * runs through the next space, or to the text end, and stops early at the first CJK character
	 * inside it. At or past the end it returns -1.
	 */
	private static int findBreak(String text, int start) {
		if (text.length() <= start) {
			return -1;
		} else if (isCjkChar(text.charAt(start))) {
			return start + 1;
		} else {
			int nextSpace;
			while (true) {
				nextSpace = text.indexOf(32, start);
				if (nextSpace != 0) {
					break;
				}
				++start;
			}

			int wordEnd = nextSpace;
			if (wordEnd == -1) {
				wordEnd = text.length();
			} else {
				++wordEnd;
			}

			for (int i = start + 1; i < wordEnd; ++i) {
				char ch = text.charAt(i);
				if (isCjkChar(ch)) {
					return i;
				}
			}

			return wordEnd;
		}
	}

	/**
	 * Accepts U+2E80 to U+ABFF, U+F900 to U+FAFF and U+FF00 to U+FFDF, so these characters can
	 * break a line anywhere.
	 */
	private static boolean isCjkChar(int ch) {
		return ch >= 11904 && ch < 44032 || ch >= 63744 && ch < 64256 || ch >= 65280 && ch < 65504;
	}

	/**
	 * Reads a JAD or manifest property and trims it; null when absent.
	 */
	public static String getAppProperty(String key) {
		String value = midlet.getAppProperty(key);
		if (value != null) {
			value = value.trim();
		}

		return value;
	}

	/**
	 * Can be negative because % keeps the sign of nextInt: the result lies between -(bound-1) and
	 * bound-1.
	 */
	public static int randomInt(int bound) {
		return GameScreen.random.nextInt() % bound;
	}

	/**
	 * Result lies between 0 and bound-1.
	 */
	public static int randomNonNegative(int bound) {
		return Math.abs(GameScreen.random.nextInt() % bound);
	}

	public static void onInitError(String message, boolean fatal) {
		
	}

	public static boolean consumeKey(int keyCode) {
		return consumeKeyFlag(keyCode, true);
	}

	/**
	 * When any bit of keyCode is pending, all pending bits are cleared, so one press satisfies at
	 * most one check per frame; the held repeat key is dropped only when it equals keyCode exactly
	 * and clearHeld is set. Locks the same monitor as keyPressed and keyReleased.
	 */
	public static boolean consumeKeyFlag(int keyCode, boolean clearHeld) {
		synchronized (GameScreen.instance) {
			if ((GameScreen.pendingKeys & keyCode) != 0) {
				GameScreen.pendingKeys = 0;
				if (clearHeld && GameScreen.heldKey == keyCode) {
					GameScreen.heldKey = 0;
				}

				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Drops every held, pending and repeating key, used when changing screens so an old press does
	 * not act on the new one.
	 */
	public static void clearKeys() {
		GameScreen.pressedKeys = 0;
		GameScreen.pendingKeys = 0;
		GameScreen.heldKey = 0;
	}

	/**
	 * Forgets one key in all three key records.
	 */
	public static void releaseKey(int keyCode) {
		GameScreen.pressedKeys &= ~keyCode;
		GameScreen.pendingKeys &= ~keyCode;
		if (keyCode == GameScreen.heldKey) {
			GameScreen.heldKey = 0;
		}

	}

	/**
	 * Turns taps into key presses: 35 px squares in the bottom corners act as the left (-6) and
	 * right (-7) soft keys, and fixed areas in some menus and around the hero map to further
	 * codes.
	 */
	public void pointerPressed(int x, int y) {
		System.out.println("x =" + x);
		System.out.println("y =" + y);
		switch (screenState) {
		case 4:
			if (x > 0 && x < GameMenu.okImage.getWidth() && y > this.screenHeight - GameMenu.okImage.getHeight() && y < this.screenHeight) {
				this.keyPressed(-6);
			}
			break;
		case 500:
			if (x > 0 && x < GameMenu.okImage.getWidth() && y > this.screenHeight - GameMenu.okImage.getHeight() && y < this.screenHeight) {
				this.keyPressed(-6);
			}
			break;
		case 10:
			if (GameScreen.currentMenu == pauseMenu) {
				
				if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
					this.keyPressed(-6);
				} else if (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
					this.keyPressed(-7);
					return;
				}
					
					// Pause menu rows at x 130 to 230 in 30 px bands from y 260; each row also
					// acts directly, so the same choice is handled here and by the menu.
					if (x > 130 && x < 230 && y > 260 && y < 290) {
						this.keyPressed(64);
						GameScreen.screenState = 100;
						 soundControl(2);
						GameScreen.pauseMenu = null;
					} else if (x > 130 && x < 230 && y > 290 && y < 320) {
						this.keyPressed(64);
						this.rebuildSoundMenu();
						GameScreen.musicMenu.backMenu = pauseMenu;
						GameScreen.showMenu(GameScreen.musicMenu);
					} else if (x > 130 && x < 230 && y > 320 && y < 350) {
						this.keyPressed(64);
						GameScreen.musicMenu.backMenu = pauseMenu;
						 showAboutMenu(this.currentMenu);
					} else  if (x > 130 && x < 230 && y > 350 && y < 380) {
						this.keyPressed(64);
						GameScreen.exitDialog = GameMenu.createList(langTexts[46], new String[] { langTexts[35], langTexts[223], langTexts[35] }, BaseCanvas.canvasWidth,
								BaseCanvas.canvasHeight, 0, true);
						GameScreen.exitDialog.listener = this;
						GameScreen.exitDialog.backMenu = this.currentMenu;
						GameScreen.exitDialog.selectedIndex = 1;
						GameScreen.showMenu(GameScreen.exitDialog);
					}
					
				
			}
			
			 else if  (GameScreen.currentMenu==GameScreen.exitDialog) {
					if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
						this.keyPressed(64);
						this.returnToMenu();
					} else if (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight -35 && y < BaseCanvas.canvasHeight) {
						this.keyPressed(-7);
					}
				} else  if  (GameScreen.currentMenu==GameScreen.helpMenu) {
					if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
						this.keyPressed(-6);
					} else if (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
						this.keyPressed(-7);
					}
					else if (x > 70 && x < 170 && y > 285 && y < 315) {
						this.keyPressed(53);
					} else if (x > 70 && x < 170 && y > 320 && y < 350) {
						this.keyPressed(53);
					}
				
		} else  if  (GameScreen.currentMenu==GameScreen.musicMenu) {
					if  (x > 0 && x < 35 && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
						this.keyPressed(-6);
					} else  if  (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
						this.keyPressed(-7);
					}
					else if (x > 70 && x < 170 && y > 285 && y < 350) {
						this.keyPressed(-6);
					}
				} else  if  (GameScreen.currentMenu==GameScreen.saveSlotMenu) {
					if  (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
						this.keyPressed(-6);
					} else  if  (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
						this.keyPressed(-7);
					}
				} else if  (GameScreen.currentMenu==GameScreen.loadMenu) {
					if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
						this.keyPressed(-6);
					} else  if  (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
						this.keyPressed(-7);
					}
				} else if  (GameScreen.currentMenu==GameScreen.infoMenu) {
					if  (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
						this.keyPressed(-6);
					} else if (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
						this.keyPressed(-7);
					}
				} else  if  (GameScreen.currentMenu==Game.extraMenu) {
					if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
						this.keyPressed(-6);
					} else if (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
						this.keyPressed(-7);
					}
				} else if (GameScreen.currentMenu==GameScreen.saveConfirmMenu) {
					if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
						this.keyPressed(-6);
					} else if (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
						this.keyPressed(-7);
					}
				} else if  (GameScreen.currentMenu==GameScreen.mainMenu) {
					if  (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
							this.keyPressed(-6);
						} else if  (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
							this.keyPressed(-7);
						}
					else if (x > 50 && x < 120 && y > 450 && y < 530) {
						this.keyPressed(52);
					} else if (x > 220 && x < 310 && y > 450 && y < 530) {
						this.keyPressed(54);
					} else if (x > 50 && x < 120 && y > 450 && y < 530) {
						this.keyPressed(-6);
					} else if (x > 130 && x < 230 && y > 450 && y < 530) {
						this.keyPressed(53 );
					}
					}
				 
			else {
				if  (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
					this.keyPressed(-6);
				} else if  (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
					this.keyPressed(-7);
				}

			}
			break;
		case 100:
			if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
				this.keyPressed(-6);
			} else if  (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
				this.keyPressed(-7);
			}
			if (this.currentGame.state == 0) {
				if (this.currentGame.dialog != null) {
					this.keyPressed(53);
				} else {
					// Screen bounds of the hero; taps around it map to the direction keys.
					int roundId = this.currentGame.world.hero.x + this.currentGame.world.hero.offsetX() - this.currentGame.viewX;

					int heroTop = this.currentGame.world.hero.y + this.currentGame.world.hero.offsetY() - this.currentGame.viewY;

					int heroRight = roundId + this.currentGame.world.hero.width();

					int heroBottom = heroTop + this.currentGame.world.hero.height();
					
					if (x > roundId - 150 && x < roundId && y > heroTop) {
						this.keyPressed(52);
					}
					else if (x > heroRight && x < heroRight  + 150 && y > heroTop) {
						this.keyPressed(54);
					}
					else if (x > roundId - 150 && x < roundId && y < heroTop) {
						this.keyPressed(49);
					} else if (x >heroRight && x < heroRight + 150  && y < heroTop) {
						this.keyPressed(51);
					} else if (x > roundId && x < heroRight && y > heroBottom) {
						this.keyPressed(56);
					} else if (x > roundId && x < heroRight  && y < heroTop) {
						this.keyPressed(50);
					}
					else if (x > roundId && x < heroRight && y>heroTop && y<heroBottom) {
						this.keyPressed(53);
					}
				}
			}
			break;
		case 1:
		case 200:
		case 97:
		case 98:
		case 99:
			if  (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
				this.keyPressed(-6);
			} else if  (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
				this.keyPressed(-7);
			}
			break;
			
		}

	}

	/**
	 * Mirrors pointerPressed with releases; the pause and exit areas act a second time on release.
	 */
	public void pointerReleased(int x, int y) {
		switch (screenState) {
		case 4:
			if (x > 0 && x < GameMenu.okImage.getWidth() && y > this.screenHeight - GameMenu.okImage.getHeight() && y < this.screenHeight) {
				this.keyReleased(-6);
			}
			break;
		case 500:
			if (x > 0 && x < GameMenu.okImage.getWidth() && y > this.screenHeight - GameMenu.okImage.getHeight() && y < this.screenHeight) {
				this.keyReleased(-6);
			}
			break;
		case 10:
			if (GameScreen.currentMenu == pauseMenu) {
				if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-6);
				} else if (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-7);
					return;
				}
					
				if (x > 130 && x < 230 && y > 260 && y < 290) {
					this.keyReleased(64);
					GameScreen.screenState = 100;
					 soundControl(2);
					GameScreen.pauseMenu = null;
				} else if (x > 130 && x < 230 && y > 290 && y < 320) {
					this.keyReleased(64);
					this.rebuildSoundMenu();
					GameScreen.musicMenu.backMenu = pauseMenu;
					GameScreen.showMenu(GameScreen.musicMenu);
				} else if (x > 130 && x < 230 && y > 320 && y < 350) {
					this.keyReleased(64);
					GameScreen.musicMenu.backMenu = pauseMenu;
					 showAboutMenu(this.currentMenu);
				} else  if (x > 130 && x < 230 && y > 350 && y < 380) {
					this.keyReleased(64);
					GameScreen.exitDialog = GameMenu.createList(langTexts[46], new String[] { langTexts[35], langTexts[223], langTexts[35] }, BaseCanvas.canvasWidth,
							BaseCanvas.canvasHeight, 0, true);
					GameScreen.exitDialog.listener = this;
					GameScreen.exitDialog.backMenu = this.currentMenu;
					GameScreen.exitDialog.selectedIndex = 1;
					GameScreen.showMenu(GameScreen.exitDialog);
				}
			}
			else if (GameScreen.currentMenu == exitDialog) {
				if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(64);
					this.returnToMenu();
				} else if (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight -35 && y < BaseCanvas.canvasHeight) {
				this.keyReleased(-7);
				}
		} else if (GameScreen.currentMenu == helpMenu) {
					if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
						this.keyReleased(-6);
					} else if (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-7);
					}
					else if (x > 70 && x < 170 && y > 285 && y < 315) {
						this.keyReleased(53);
					} else if (x > 70 && x < 170 && y > 320 && y < 350) {
						this.keyReleased(53);
					}
				
			} else if (GameScreen.currentMenu ==musicMenu) {
				if  (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-6);
				} else if (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-7);
				}
				else if (x > 70 && x < 170 && y > 285 && y < 350) {
					this.keyReleased(-6);
				}
			} else if (GameScreen.currentMenu == saveSlotMenu) {
				if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-6);
				} else if  (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-7);
				}
			} else if  (GameScreen.currentMenu == loadMenu) {
				if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-6);
				} else if (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-7);
				}
			} else if (GameScreen.currentMenu==infoMenu) {
				if  (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-6);
				} else if (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-7);
				}		
			} else if (GameScreen.currentMenu==Game.extraMenu) {
				if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-6);
				} else if (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-7);
				}
				
			} else if (GameScreen.currentMenu==GameScreen.saveConfirmMenu) {
				if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-6);
				} else if  (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-7);
				}
				
			} else if (GameScreen.currentMenu==GameScreen.mainMenu) {
				if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-6);
				} else if  (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-7);
				}
				else if (x > 50 && x < 120 && y > 450 && y < 530) {
					this.keyReleased(52);
				} else if (x > 220 && x < 310 && y > 450 && y < 530) {
					this.keyReleased(54);
				} else if (x > 50 && x < 120 && y > 450 && y < 530) {
					this.keyReleased(-6);
				} else if (x > 130 && x < 230 && y > 450 && y < 530) {
					this.keyReleased(53 );
				}
		
			} else {
				if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-6);
				} else if  (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
					this.keyReleased(-7);
				}

			}
			break;
		case 100:
			if  (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
				this.keyReleased(-6);
			} else if (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
				this.keyReleased(-7);
			}
			if (this.currentGame.state == 0) {
				if (this.currentGame.dialog != null) {
					this.keyReleased(53);
				} else {
					// All direction codes are released first so no move key stays held when the
					// release falls outside the pressed area.
					this.keyReleased(52);
					this.keyReleased(54);
					this.keyReleased(49);
					this.keyReleased(51);
					this.keyReleased(56);
					this.keyReleased(50);
					this.keyReleased(53);
					int roundId = this.currentGame.world.hero.x + this.currentGame.world.hero.offsetX() - this.currentGame.viewX;

					int heroTop = this.currentGame.world.hero.y + this.currentGame.world.hero.offsetY() - this.currentGame.viewY;

					int heroRight = roundId + this.currentGame.world.hero.width();

					int heroBottom = heroTop + this.currentGame.world.hero.height();
					
					if (x > roundId - 150 && x < roundId && y > heroTop) {
						this.keyReleased(52);
					}
					else if (x > heroRight && x < heroRight  + 150 && y > heroTop) {
						this.keyReleased(54);
					}
					else if (x > roundId - 150 && x < roundId && y < heroTop) {
						this.keyReleased(49);
					} else if (x >heroRight && x < heroRight + 150  && y < heroTop) {
						this.keyReleased(51);
					} else if (x > roundId && x < heroRight && y > heroBottom) {
						this.keyReleased(56);
					} else if (x > roundId && x < heroRight  && y < heroTop) {
						this.keyReleased(50);
					}
					else if (x > roundId && x < heroRight && y>heroTop && y<heroBottom) {
						this.keyReleased(53);
					}
					
				}
			}
			break;
		case 1:
		case 200:
		case 97:
		case 98:
		case 99:
			if (x > 0 && x < 35 && y > BaseCanvas.canvasHeight -35&& y < BaseCanvas.canvasHeight) {
				this.keyReleased(-6);
			} else if (x > BaseCanvas.canvasWidth - 35 && x < BaseCanvas.canvasWidth && y > BaseCanvas.canvasHeight - 35&& y < BaseCanvas.canvasHeight) {
				this.keyReleased(-7);
			}
            break;
		}
	}

	/**
	 * Per-state soft key handling runs first: the sound answer in 99, exit choices in 98 and 97,
	 * return to the main menu in 200. Every key except -36 and -37 is then recorded as pressed,
	 * pending and held with a 500 ms repeat delay.
	 */
	public synchronized void keyPressed(int key) {
		lastKey = key;
		if (screenState == 99) {
			if (this.logoPhase) {
				if (key == this.softLeftKey) {
					this.soundEnabled = true;
					this.gameLoopActive = true;
					this.logoPhase = false;
					GameScreen.musicOn = true;
				} else if (key == this.softRightKey) {
					this.soundEnabled = false;
					this.gameLoopActive = true;
					this.logoPhase = false;
					GameScreen.musicOn = false;
				}

			}
		} else if (screenState == 98) {
			if (key == this.softLeftKey) {
				confirmExitMenu.selectedIndex = 1;
				showMenu(confirmExitMenu);
			} else if (key == this.softRightKey) {
				screenState = 97;
			}
		} else if (screenState == 97) {
			if (key == this.softLeftKey) {
				openUrl(true, false);
				exitApp();
			} else if (key == this.softRightKey) {
				exitApp();
			}
		} else if (screenState == 200) {
			if (key == this.softLeftKey) {
				showMenu(GameScreen.mainMenu);
				playSound(5, 0);
				playSound(3, 0);
			} else if (key == this.softRightKey) {
				showMenu(GameScreen.mainMenu);
				playSound(5, 0);
				playSound(3, 0);
			}
		}

		if (key != -36 && key != -37) {
			boolean useLeftHandedSoftKeys = false;
			if (GameScreen.screenState == 100 && this.currentGame != null && (this.currentGame.state == 0 && this.currentGame.selection != -1 || this.currentGame.state == 3)) {
				useLeftHandedSoftKeys = true;
			}

			try {
				int keyMask = keyMask(key);
				GameScreen.pressedKeys |= keyMask;
				GameScreen.pendingKeys |= keyMask;
				GameScreen.heldKey = keyMask;
				GameScreen.holdTimer = 0;
				GameScreen.holdThreshold = 500;
				GameScreen.lastKeyCode = key;
			} catch (Exception ex) {
			}

			if (key == -7 || key == 22 || key == -22) {
				if (helpShown) {
					helpShown = false;
				} 
			}

		}
	}

	/**
	 * Clears the held bit only; the pending bit stays until consumed, so a quick tap is not lost.
	 */
	public synchronized void keyReleased(int key) {
		try {
			int keyBit = keyMask(key);
			GameScreen.pressedKeys &= ~keyBit;
			if (keyBit == GameScreen.heldKey) {
				GameScreen.heldKey = 0;
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Paints synchronously: serviceRepaints returns after paint has run.
	 */
	public static void repaintScreen() {
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * Runs from the main loop when pauseRequested is set: state 11 is left alone; otherwise keys
	 * are cleared and, unless already paused or loading, sound stops and the pause screen is
	 * entered, which requires loaded texts because it draws text 13.
	 */
	private void handleShowRestore() {
		GameScreen.pauseRequested = false;
		if (screenState == 11) {
			return;
		}
		GameScreen.clearKeys();
		if (GameScreen.screenState != 4 && !GameScreen.loadingScreen) {
			this.soundControl(1);
			if (langTexts != null) {
				GameScreen.previousState = GameScreen.screenState;
				GameScreen.screenState = 4;
				GameScreen.screenDirty = true;
			}
		}

	}

	/**
	 * Stops the main loop and ends the midlet at once.
	 */
	public static void exitApp() {
		GameScreen.appRunning = false;
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	public static void saveClip(Graphics g) {
		GameScreen.clipX = g.getClipX();
		GameScreen.clipY = g.getClipY();
		GameScreen.clipWidth = g.getClipWidth();
		GameScreen.clipHeight = g.getClipHeight();
	}

	public static void restoreClip(Graphics g) {
		g.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipWidth, GameScreen.clipHeight);
	}

	/**
	 * Reads an image id (-1 for none), a frame count and a frame width and height, cuts the image
	 * into tiles row by row, then reads a tile index and a transform for each frame. A 64x32 image
	 * with 16x16 frames gives 4 columns and 2 rows, so tile 5 is row 1, column 1.
	 */
	public static ImageFrame[] readImageGrid(DataInputStream dataIn) {
		try {
			int imageRef = dataIn.readInt();
			int frameCount = dataIn.read();
			int frameWidth = dataIn.read();
			int frameHeight = dataIn.read();
			ImageFrame sourceImage = null;
			if (imageRef != -1) {
				sourceImage = new ImageFrame(Resources.loadById(imageRef));
			}

			ImageFrame[] resultImages = null;
			ImageFrame[] tiles = null;
			if (sourceImage != null) {
				int columns = sourceImage.width / frameWidth;
				int rows = sourceImage.height / frameHeight;
				int tileCount = Math.max(columns * rows, frameCount);
				resultImages = new ImageFrame[tileCount];
				tiles = new ImageFrame[tileCount];
				int tileIndex = 0;

				for (int row = 0; row < rows; ++row) {
					for (int col = 0; col < columns; ++col) {
						tiles[tileIndex] = new ImageFrame(sourceImage, col * frameWidth, row * frameHeight, frameWidth, frameHeight);
						++tileIndex;
					}
				}
			}

			for (int i = 0; i < frameCount; ++i) {
				int tileIndex = dataIn.read();
				int transformType = dataIn.read();
				resultImages[i] = new ImageFrame(tiles[tileIndex], transformType);
			}

			System.gc();
			return resultImages;
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Loads all intro and soft key images; the first failure prints a message and skips the rest.
	 */
	public void loadImages() {
		try {
			GameMenu.okImage = Image.createImage("/queding.png");
			GameMenu.backImage = Image.createImage("/fanhui.png");
			this.logoImage = Image.createImage("/gameLogo.png");
			this.soundAskImage = Image.createImage("/soundAsk.png");
			this.bgImage = Image.createImage("/bg.png");
			this.logoImages = new Image[6];

			for (int i = 0; i < 6; ++i) {
				this.logoImages[i] = Image.createImage("/logo" + i + ".png");
			}

			this.logo51Image = Image.createImage("/logo51.png");
			this.logo52Image = Image.createImage("/logo52.png");
			this.lastImage = Image.createImage("/last.png");
		} catch (Exception ex) {
			System.out.println("there is a error when init");
		}

	}

	/**
	 * Creates and realizes the music player at volume 60 without starting it; updateMusic starts
	 * it after the sound question.
	 */
	public void startMusic() {
		try {
			this.bgmPlayer = Manager.createPlayer(
					Main.instance.getClass().getResourceAsStream("/sound1.mp3"),
					"audio/mpeg");
			this.bgmPlayer.realize();
			VolumeControl volumeControl = (VolumeControl) this.bgmPlayer.getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(60);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Starts the music when sound was chosen, otherwise closes and drops the player; errors are
	 * ignored.
	 */
	public void updateMusic() {
		try {
			if (this.soundEnabled) {
				if (this.bgmPlayer != null) {
					this.bgmPlayer.start();
				}
			} else {
				this.bgmPlayer.close();
				this.bgmPlayer = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Frees intro images, the music player and introScript once the intro has ended; lastImage
	 * stays loaded for the exit screen.
	 */
	public void releaseImages() {
		this.logoImage = null;
		this.soundAskImage = null;
		this.bgImage = null;
		if (this.logoImages != null) {
			for (int i = 0; i < this.logoImages.length; ++i) {
				this.logoImages[i] = null;
			}

			this.logoImages = null;
		}

		this.logo51Image = null;
		this.logo52Image = null;
		if (this.bgmPlayer != null) {
			this.bgmPlayer.close();
		}
		this.bgmPlayer = null;
		this.introScript = (int[][]) null;
		System.gc();
	}

	/**
	 * For each of the three columns of the current row, image -1 is skipped, images 3 and 4 use
	 * the first and third column x, and image 5 shows logo51, logo5 or logo52 at y 310 by its y
	 * value; other images are drawn centred at y offset plus 305.
	 */
	public void drawIntro(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		g.drawImage(this.bgImage, (this.screenWidth - this.bgImage.getWidth()) / 2,
				(this.screenHeight - this.bgImage.getHeight()) / 2, 0);

		for (int i = 0; i < 3; ++i) {
			if (this.introScript[this.introStep][i * 2] != -1) {
				int xPos = this.introXOffsets[i];
				if (this.introScript[this.introStep][i * 2] == 3) {
					xPos = this.introXOffsets[0];
				} else if (this.introScript[this.introStep][i * 2] == 4) {
					xPos = this.introXOffsets[2];
				}

				if (this.introScript[this.introStep][i * 2] == 5) {
					int[] yOffsets = new int[] { 0, -1, -1 };
					if (this.introScript[this.introStep][i * 2 + 1] == this.introOffsetsC[0]) {
						g.drawImage(this.logo51Image, 92 + xPos + yOffsets[i], 310, Graphics.HCENTER | Graphics.TOP);
					} else if (this.introScript[this.introStep][i * 2 + 1] == this.introOffsetsC[1]) {
						g.drawImage(this.logoImages[this.introScript[this.introStep][i * 2]], 92 + xPos, 310, 3);
					} else if (this.introScript[this.introStep][i * 2 + 1] == this.introOffsetsC[2]) {
						g.drawImage(this.logo52Image, 92 + xPos + yOffsets[i], 310,
								Graphics.HCENTER | Graphics.TOP);
					}
				} else {
					g.drawImage(this.logoImages[this.introScript[this.introStep][i * 2]], 92 + xPos,
							this.introScript[this.introStep][i * 2 + 1] + 255 + 50, 3);
				}
			}
		}

	}

	/**
	 * Both flag values lead to the same address, which goes to platformRequest; failures are
	 * printed.
	 */
	public void openUrl(boolean launchBrowser, boolean allowBrand) {
		try {
			String url = null;
			url = allowBrand ? "http://portal.example/go/game" : "http://portal.example/go/game";
			if (null != url) {
				Main.instance.platformRequest(url);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}

	/**
	 * Paint-driven screen: when the last key was the left soft key it returns to the previous
	 * state and clears keys.
	 */
	public void drawPressToContinue(Graphics g) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		TextRenderer.drawText(g, "按左下角继续", this.screenWidth>>1, this.screenHeight>>1, 17, this.smallFont);
		TextRenderer.drawText(g, "确定", 5, this.screenHeight - 20, 0, this.smallFont);
		if (lastKey == -6) {
			restorePreviousState();
			lastKey = 0;
			clearKeys();
		}
	}

	/**
	 * lastKey is reset at the end of every frame, so only a left soft key arriving since the
	 * previous paint returns to the main menu.
	 */
	public void drawGameOver(Graphics g) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		TextRenderer.drawText(g, "游戏结束", this.screenWidth>>1, this.screenHeight>>1, 17, this.smallFont);
		TextRenderer.drawText(g, "返回", this.screenWidth -TextRenderer.font.stringWidth("确认") - 6, this.screenHeight - 26, 0, this.smallFont);
		if (lastKey == -6) {
			showMenu(GameScreen.mainMenu);
			playSound(5, 0);
			playSound(3, 0);
			lastKey = 0;
		}
		lastKey = 0;
	}

	/**
	 * Fills, rather than outlines, a rounded rectangle one pixel up and left of x and y, one pixel
	 * larger, with corner arcs of 5.
	 */
	public void drawRoundedButton(int x, int y, int width, int height, int strokeColor, Graphics g) {

		g.setColor(strokeColor);
		g.fillRoundRect(x - 1, y - 1, width + 1, height + 1, 5, 5);

	}
}
