/*
 * Runs the whole MIDlet screen on one thread: a logo, a sound choice and a scripted intro are
 * played first, then a loop of about 40 ms per frame updates and repaints whatever the integer
 * state code selects. Key and pointer events become action bits in keysPressed and keysDown, which
 * update code reads and consumes. Pointer taps on fixed regions are turned into the same key
 * codes. Menus are MenuItem objects that report choices to onMenuAction, which builds the next
 * menu or changes state. The game itself is a GameUi kept in dialog. Texts come from a bundled
 * resource, saves go to record store "SW", and transition and setProgress drive a loading bar.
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

public class GameCanvas extends FadeOverlay implements Runnable, CommandListener, Callback {
    private static final byte[] SEMITONES = { 0, 2, 4, 7, 12, 15, 23, 26 };
    /**
     * Both sizes are fixed at 320 by 240 in the constructor; the intro, exit and prompt screens
     * lay out with these, while most other drawing uses FadeOverlay's screenWidth and
     * screenHeight.
     */
    int canvasWidth;
    int canvasHeight;
    int designWidth;
    int designHeight;
    /**
     * run's finally block only switches to the game states when this is null.
     */
    Displayable parentScreen;
    /**
     * Set by the soft-key choice on the splash screen; updateMusic starts the intro player when
     * true and closes it when false.
     */
    public static boolean soundOn = false;
    /**
     * Together with introPending and splashActive, this selects the phase of run's opening
     * sequence and of the state 99 painting: logo, then sound prompt, then intro frames.
     */
    public static boolean introRunning = true;
    public static boolean introPending = true;
    public static boolean splashActive = true;
    Image gameLogo;
    Image soundAskImage;
    Image exitImage;
    public static boolean initialized = true;
    private boolean pendingInterrupt;
    /**
     * Polled once per frame by run; checkResume clears it and moves into the pause state.
     */
    public static boolean pauseRequested;
    public static boolean gameRunning;
    /**
     * While true the main loop skips update and paint but keeps its sleep, so the thread stays
     * alive and idle.
     */
    public static boolean paused;
    public static int pendingTrack = -1;
    /**
     * Read by showNotify and by buildSettingsMenu, which picks the toggle label from it.
     */
    public static boolean musicOn = true;
    /**
     * The running game; state 100 updates and renders it, and the save and load paths need it
     * non-null.
     */
    private GameUi dialog;
    public static Display display;
    public static Main midlet;
    public static GameCanvas instance;
    public static Random random = new Random();
    /**
     * Counts update calls, including frames spent in a transition.
     */
    public static int frameCount;
    /**
     * Millisecond clock cut to int at the moment a brand image is loaded; updateBrand holds the
     * image for 2000 ms from it.
     */
    private int brandStartTime;
    public static SpriteFrame[] cornerImages;
    /**
     * Screen state code: 0 runs initGame, 1 sound choice, 2 enters the main menu, 3 is the start
     * value (transition shows no bar there), 4 paused, 5 brand images, 10 a menu, 30 the optional
     * feature, 97 exit screen, 98 quit confirmation, 99 opening sequence, 100 game, 200 game over,
     * 202 about, 500 key prompt.
     */
    public static int state = 3;
    /**
     * Saved by checkResume before it enters state 4; resuming and restorePreviousState go back to
     * it.
     */
    public static int previousState;
    /**
     * At 1 the loop computes fpsText and paint draws it.
     */
    public static int debugLevel = 0;
    /**
     * In state 10 the background and any underlying menu are drawn only while this is true, then
     * it is cleared, so later frames draw just the menu on top.
     */
    public static boolean needsRepaint;
    /**
     * -1 means no fade, 0 means alpha rises toward 800 (covering), 1 means alpha falls to 0 and
     * then the state returns to -1.
     */
    public static int fadeState = -1;
    /**
     * Ranges 0 to 800; updateFade steps it by elapsed milliseconds, so a full fade lasts about 800
     * ms.
     */
    public static int fadeAlpha = 0;
    public static ResourceLoader resourceLoader = new ResourceLoader();
    public boolean isPainting;
    public String fpsText;
    /**
     * Start time of the previous main-loop frame; 0 on entry, so the first frame's elapsed time is
     * huge and is clamped to 80.
     */
    long lastFrameTime = 0L;
    /**
     * Used only by the intro loop; 0 means the first intro frame has not yet been timed.
     */
    long lastRepaintTime = 0L;
    /**
     * Static, so its value of 40 is already set when the instance initializer below copies it into
     * introScript; changing it later does not retime the script rows.
     */
    public static int frameDelay = 40;
    int debugCounter;
    protected static long startTime;
    public static boolean debugEnabled = false;
    public static Graphics currentGraphics;
    public static String emptyText = "";
    public static int selectedIndex = -1;
    /**
     * Number of the next "brand<N>.png" resource that updateBrand will load.
     */
    public static int brandIndex;
    private static SpriteFrame brandSprite;
    public boolean brandShowing = false;
    /**
     * beginSlideIn sets slideDistance to a fifth of the screen width and slideOffset to its
     * negative, so at width 320 both are 64 and -64.
     */
    public static int slideOffset;
    public static int slideDistance;
    public static SpriteFrame backgroundSprite;
    public static Sprite ambientImage = null;
    public static Sprite foregroundImage = null;
    /**
     * Set from the "ms-skPos" property equal to "1"; paintCorners then swaps the left and right
     * corner images.
     */
    public static boolean mirrorLayout;
    public static boolean smoothFonts;
    /**
     * While true paint shows only the loading screen and updateState only advances the bar.
     */
    public static boolean transitioning;
    /**
     * Set by transition(false) when loadingLines are shown, so the lines stay on screen for one
     * more update before the transition ends.
     */
    public static boolean transitionDone;
    /**
     * Bar length in pixels, a quarter of the screen width.
     */
    public static int progressWidth;
    public static int progressY;
    /**
     * progressValue and progressTarget are percentages scaled by 1024, so 100% is 102400;
     * progressStep is added per stepProgress call.
     */
    public static int progressValue;
    public static int progressTarget;
    public static int progressStep;
    /**
     * Wrapped lines of a random hint text shown during a transition started with withText; null
     * when there are none.
     */
    public static String[] loadingLines;
    public static MenuItem currentMenu;
    public static MenuItem mainMenu;
    public static MenuItem settingsMenu;
    public static MenuItem quitMenu;
    public static MenuItem soundMenu;
    public static MenuItem pauseMenu;
    public static MenuItem infoMenu;
    public static MenuItem optionsMenu;
    public static MenuItem slotMenu;
    public static MenuItem loadMenu;
    public static MenuItem confirmMenu;
    public static MenuItem archiveMenu;
    /**
     * Slot index that archive and slot saves write to; with one slot in saveSlots it is expected
     * to be 0.
     */
    public static int selectedSlot;
    /**
     * Set by saveSlot so the menu under the notice (its leftItem) is drawn before the notice.
     */
    public static boolean menuDirty;
    public static String upSellUrl;
    /**
     * 0 disables the extra main-menu entry; 2 sends its URL through dispatchStringCommand and
     * needs "ms-upSellUrl", any other nonzero value shows text 25 instead.
     */
    public static int upSellMode;
    public static boolean upSellFlash;
    public static SpriteFrame upSellSprite;
    /**
     * Set when an options entry is opened; keyPressed clears it on the right soft key or codes 22
     * and -22.
     */
    static boolean confirmed = false;
    MenuItem activeMenu;
    String selectedItem;
    /**
     * Tracks whether the slot table has already written a save in this visit; a second confirm
     * returns to the game.
     */
    boolean archiveOpen = false;
    private static String blankLabel = "";
    public static boolean fastMode = true;
    private static String lastLabel = new String();
    private static int loadCount;
    /**
     * One byte array per save slot holding the slot summary; a zero-length array means the slot is
     * empty.
     */
    public static byte[][] saveSlots;
    public static String[] texts;
    /**
     * keysDown holds bits of keys held now, keysPressed bits pressed since the last consume,
     * currentKey the single bit that auto-repeats.
     */
    public static int keysDown;
    public static int keysPressed;
    public static int currentKey;
    /**
     * Milliseconds the current key has been held since its last repeat; keyRepeatDelay is 500
     * before the first repeat and 100 after.
     */
    public static int keyHoldTime;
    public static int keyRepeatDelay;
    public static int lastKeyCode;
    /**
     * Raw key codes the splash, quit, exit and game-over screens treat as left and right soft
     * keys.
     */
    int softLeftKey = -6;
    int softRightKey = -7;
    /**
     * One saved clip rectangle; saveClip overwrites it, so calls cannot be nested.
     */
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    Image logo51Image = null;
    Image logo52Image = null;
    Player music;
    Image bgImage = null;
    Image[] logoImages;
    /**
     * Index of the introScript row being shown; run advances it after each painted frame.
     */
    public static int introFrame = 0;
    /**
     * Horizontal positions of the three intro columns, added to logoOffsetX when drawn.
     */
    int[] introX = {35, 88, 140};
    /**
     * Values from introLevels go into the second field of a column pair; paintIntro adds them to
     * 110 as the y position of a logoImages picture.
     */
    int[] introLevels = {16, 14, 5, 1, -3, -2, 2};
    int[] introSpacings = {16, 12, 2, -8, -12};
    /**
     * For column type 5, paintIntro compares the paired value with these: entry 0 draws logo51,
     * entry 1 logoImages[5], entry 2 logo52, entry 3 nothing.
     */
    int[] introKinds = {18, 15, -2, 0};
    int logoOffsetX = 72;
    /**
     * Each row holds three (type, value) pairs, one per column, then a sleep in ms at index 6.
     * Type -1 skips the column, 3 and 4 draw at the first and third column's x, and 5 uses the
     * introKinds rule. Example: the fourth row draws logoImages[2] in every column at y 16 + 110 =
     * 126.
     */
    int[][] introScript = {
            { 2, introLevels[6], 0, introLevels[6], 1, introLevels[6], 500 },
            { 2, introLevels[2], 0, introLevels[2], 1, introLevels[2], frameDelay },
            { 2, introLevels[1], 0, introLevels[1], 1, introLevels[1], frameDelay },
            { 2, introLevels[0], 0, introLevels[0], 1, introLevels[0], frameDelay, 2 },

            { -1, introKinds[0], -1, introKinds[0], -1, introKinds[0], frameDelay },

            { -1, introKinds[0], 5, introKinds[0], -1, introKinds[0], frameDelay },
            { -1, introKinds[0], 5, introKinds[1], -1, introKinds[0], frameDelay },
            { -1, introKinds[0], 5, introKinds[2], -1, introKinds[0], frameDelay },
            { -1, introKinds[0], 5, introKinds[3], -1, introKinds[0], frameDelay },

            { -1, introKinds[0], 5, introKinds[0], -1, introKinds[0], frameDelay },
            { -1, introKinds[0], 5, introKinds[1], 5, introKinds[0], frameDelay, 1 },
            { -1, introKinds[0], 5, introKinds[2], 5, introKinds[1], frameDelay },
            { 5, introKinds[0], 5, introKinds[3], 5, introKinds[2], frameDelay },

            { 5, introKinds[1], 5, introKinds[0], 5, introKinds[3], frameDelay },
            { 5, introKinds[2], 5, introKinds[1], 5, introKinds[0], frameDelay },
            { 5, introKinds[3], 5, introKinds[2], 5, introKinds[1], frameDelay },

            { 5, introKinds[0], 5, introKinds[3], 5, introKinds[2], frameDelay },
            { 5, introKinds[1], 5, introKinds[0], 5, introKinds[3], frameDelay },
            { 5, introKinds[2], 2, introLevels[0], 5, introKinds[0], frameDelay },
            { 5, introKinds[3], 2, introLevels[1], 5, introKinds[1], frameDelay },

            { 5, introKinds[0], 2, introLevels[2], 5, introKinds[2], frameDelay },
            { 5, introKinds[1], 2, introLevels[3], 5, introKinds[3], frameDelay },
            { 5, introKinds[2], 2, introLevels[4], 5, introKinds[0], frameDelay },
            { 5, introKinds[3], 2, introLevels[5], 5, introKinds[1], frameDelay },

            { 3, introLevels[0], 2, introLevels[6], 5, introKinds[2], frameDelay },
            { 3, introLevels[1], 2, introLevels[6], 5, introKinds[3], frameDelay },
            { 3, introLevels[2], 2, introLevels[6], 5, introKinds[0], frameDelay },
            { 3, introLevels[3], 2, introLevels[6], 5, introKinds[1], frameDelay },
            { 3, introLevels[4], 2, introLevels[6], 5, introKinds[2], frameDelay },
            { 3, introLevels[5], 2, introLevels[6], 5, introKinds[3], frameDelay },

            { 4, introLevels[0], 2, introLevels[6], 3, introLevels[6], frameDelay },
            { 4, introLevels[1], 2, introLevels[6], 3, introLevels[6], frameDelay },
            { 4, introLevels[2], 2, introLevels[6], 3, introLevels[6], frameDelay },
            { 4, introLevels[6], 2, introLevels[6], 3, introLevels[6], 1000 } };
    /**
     * Raw code of the latest key press; paintGameOver and paintPressPrompt poll it from paint.
     */
    static int lastKeyPressed;
    /**
     * System face, plain style, small size.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);

    /**
     * instance is set first because initImages, startMusic and the static helpers reach the canvas
     * through it. Images and the player are ready before the thread starts, since run's first
     * repaint draws gameLogo right away.
     */
    public GameCanvas(Main midletArg) {
        midlet = midletArg;
        instance = this;
        designWidth = 320;
        designHeight = 240;
        canvasWidth = 320;
        canvasHeight = 240;
        initImages();
        startMusic();
        isPainting = false;
        display = Display.getDisplay(midletArg);
        display.setCurrent(this);
        new Thread(this).start();
    }

    public void restorePreviousState() {
        state = previousState;
    }

    /**
     * invoke(1) is the same call settings makes when music is switched off.
     */
    public void hideNotify() {
        invoke(1);
        super.hideNotify();
    }

    /**
     * Forces a full redraw. invoke(2), as when music is switched on, runs only if music is
     * enabled.
     */
    public void showNotify() {
        super.showNotify();
        needsRepaint = true;
        if (musicOn)
            invoke(2);
    }

    /**
     * Plays the opening sequence in state 99: 2 s of logo, a splash polled every 200 ms until a
     * soft key clears splashActive, then one repaint per introScript row. After that it runs the
     * main loop until gameRunning turns false, then closes the MIDlet.
     */
    @Override
    public void run() {
        state = 99;
        try {
            if (introPending) {
                repaint();
                serviceRepaints();
                Thread.sleep(2000L);
                introPending = false;
            }
            while (splashActive) {
                repaint();
                serviceRepaints();
                Thread.sleep(200L);
            }
            while (introRunning) {
                // The first intro frame starts or drops the music according to the splash choice.
                if (introFrame == 0)
                    updateMusic();
                repaint();
                serviceRepaints();
                // The row's own delay, e.g. 500 ms on the first row and 1000 ms on the last.
                Thread.sleep(introScript[introFrame][6]);
                introFrame++;
                // The gap since the previous intro frame already includes the row delay, so the
                // extra sleep below only fills in when a delay was shorter than frameDelay.
                if (lastRepaintTime == 0L) {
                    lastRepaintTime = System.currentTimeMillis();
                } else {
                    long elapsed = System.currentTimeMillis() - lastRepaintTime;
                    if (elapsed < frameDelay)
                        Thread.sleep(frameDelay - elapsed);
                    lastRepaintTime = System.currentTimeMillis();
                }
                if (introFrame >= introScript.length)
                    introRunning = false;
            }
        } catch (Exception ignored) {
        } finally {
            // Any exception in the opening sequence also lands here. State 0 makes the first
            // update run initGame, and the intro images and player are freed.
            if (parentScreen == null) {
                gameRunning = true;
                state = 0;
                releaseImages();
            }
        }
        startTime = System.currentTimeMillis();
        while (gameRunning) {
            long now = System.currentTimeMillis();
            // frameMs is the time since the last frame start; it feeds the fps text unclamped,
            // then is clamped for updates.
            int frameMs = (int) (now - lastFrameTime);
            if (debugLevel == 1) {
                // Integer fps with two decimals: at 30 ms, 1000/30 = 33 and (1000 % 30) * 100 / 30
                // = 33, giving "33.33".
                fpsText = 1000 / frameMs + "." + (1000 % frameMs) * 100 / frameMs;
            }
            // Keeps every update step between 40 and 80 ms, so a stall such as a system pause
            // counts at most 80 ms of movement.
            if (frameMs > 80) {
                frameMs = 80;
            } else if (frameMs < 40) {
                frameMs = 40;
            }
            lastFrameTime = now;
            try {
                if (pauseRequested)
                    checkResume();
                if (!paused) {
                    updateState(frameMs);
                    repaintScreen();
                }
                long spent = System.currentTimeMillis() - now;
                // Aims at 40 ms per frame: work taking 12 ms sleeps 28 ms; work of 30 ms or more
                // still sleeps 10 ms so other threads can run.
                if (spent < 30L) {
                    Thread.sleep(40L - spent);
                } else {
                    Thread.sleep(10L);
                }
            } catch (Exception ignored) {
            }
        }
        // Reached only after gameRunning turns false. invoke(1) is the same call settings
        // makes when music is switched off.
        invoke(1);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * One frame of logic. During a transition only the bar moves or the transition ends; otherwise
     * held keys repeat and the current state's handler runs. Exceptions are printed and the frame
     * is dropped.
     */
    private void updateState(int elapsedMs) {
        try {
            if (transitioning) {
                if (transitionDone) {
                    transitioning = false;
                    loadingLines = null;
                } else {
                    stepProgress();
                }
            } else {
                // Retried every frame until invoke(2) returns nonzero.
                if (pendingInterrupt)
                    pendingInterrupt = invoke(2) == 0;
                // key auto-repeat while held
                if (currentKey != 0) {
                    // Auto-repeat: after 500 ms held the bit is set again, then every 100 ms. With
                    // 40 ms frames the first repeat comes at 520 ms with 20 ms carried over.
                    keyHoldTime += elapsedMs;
                    if (keyHoldTime >= keyRepeatDelay) {
                        // Key events arrive on another thread through the synchronized keyPressed
                        // and keyReleased, which lock the same object.
                        synchronized (this) {
                            keysPressed |= currentKey;
                        }
                        keyHoldTime -= keyRepeatDelay;
                        keyRepeatDelay = 100;
                    }
                }
                switch (state) {
                    case 0:
                        initGame();
                        break;
                    case 1:
                        // isKeyPressed consumes on a hit. Bits 64 or 16 choose music on and bit
                        // 128 music off; either way the main menu is entered with a fade.
                        if (isKeyPressed(64) || isKeyPressed(16)) {
                            musicOn = true;
                            beginSlideIn();
                        } else if (isKeyPressed(128)) {
                            musicOn = false;
                            beginSlideIn();
                        }
                        break;
                    case 2:
                        // showMainMenu switches to state 10, so this case runs for one frame.
                        showMainMenu();
                        updateFade(elapsedMs);
                        break;
                    case 4:
                        // Bit 64 resumes the paused state; invoke(2), as when music is switched
                        // on, is skipped while both a pause menu and a game exist.
                        if (isKeyPressed(64)) {
                            state = previousState;
                            if (pauseMenu == null || dialog == null)
                                invoke(2);
                            clearKeys();
                        }
                        break;
                    case 5:
                        updateBrand();
                        updateFade(elapsedMs);
                        break;
                    case 10:
                        currentMenu.update(elapsedMs);
                        break;
                    case 30:
                        OptionalFeature.onTick(elapsedMs);
                        break;
                    case 40: {
                        dialog = null;
                        // Both branches give -1, so this case clears dialog and moves to state 10.
                        int slot = currentMenu == pauseMenu ? -1 : -1;
                        if (OptionalFeature.isSupported() && slot != -1) {
                            OptionalFeature.onTrigger(slot);
                            break;
                        }
                        state = 10;
                        break;
                    }
                    case 100:
                        dialog.update(elapsedMs);
                        updateFade(elapsedMs);
                        break;
                    default:
                        break;
                }
            }
            frameCount++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the frame for the current state. A running transition replaces everything with the
     * loading screen. Exceptions inside a state are printed so the fps overlay and isPainting
     * reset still happen.
     */
    @Override
    public void paint(Graphics graphics) {
        isPainting = true;
        // Kept for static drawing helpers that have no Graphics parameter.
        currentGraphics = graphics;
        if (transitioning) {
            paintLoading(graphics);
            return;
        }
        try {
            switch (state) {
                case 1:
                    fillBackground(graphics, 0);
                    GameUtil.drawOutlinedText(graphics, texts[54], screenWidth >> 1, screenHeight >> 1, 0, 65535, 65, GameUtil.defaultFont);
                    GameUtil.drawOutlinedText(graphics, texts[55], 5, screenHeight - 21, 0, 65535, 0, GameUtil.defaultFont);
                    GameUtil.drawOutlinedText(graphics, texts[56], screenWidth - GameUtil.defaultFont.stringWidth(texts[56]) - 5, screenHeight - 21, 0, 65535, 0, GameUtil.defaultFont);
                    break;
                case 3:
                case 40:
                    fillBackground(graphics, 0);
                    // Before the text table is loaded a literal loading label is drawn instead of
                    // texts[2].
                    TextDrawer.drawTextSimple(0, graphics, texts == null ? "读取中..." : texts[2], screenWidth >> 1, screenHeight - TextDrawer.lineHeight[0] >> 1, 17);
                    break;
                case 4:
                    fillBackground(graphics, 0);
                    TextDrawer.drawTextSimple(0, graphics, texts[3], screenWidth >> 1, screenHeight - TextDrawer.lineHeight[0] >> 1, 17);
                    // The confirm image sits at the bottom-left corner; pointer taps on the same
                    // rectangle in states 4 and 500 count as a left soft key.
                    graphics.drawImage(MenuItem.backgroundImage, 0, canvasHeight - MenuItem.backgroundImage.getHeight(), 0);
                    break;
                case 5:
                    paintBrand(graphics);
                    paintFade(graphics);
                    break;
                case 10:
                    try {
                        // Background and underlying menu are drawn once after showMenu; later
                        // frames repaint only the current menu over them.
                        if (needsRepaint) {
                            if (dialog != null) {
                                dialog.render(graphics);
                                paintFade(graphics);
                            } else if (backgroundSprite != null) {
                                fillBackground(graphics, 5715817);
                                backgroundSprite.drawAt(graphics, screenWidth >> 1, screenHeight >> 1, 3);
                            } else {
                                fillBackground(graphics, 0);
                            }
                            // After a save, the table menu is the notice's leftItem and is drawn
                            // under it.
                            if (menuDirty) {
                                if (currentMenu.rightItem != null)
                                    currentMenu.rightItem.paintScreen(graphics, 0, 0);
                                else if (currentMenu.leftItem != null)
                                    currentMenu.leftItem.paintScreen(graphics, 0, 0);
                            }
                            needsRepaint = false;
                        }
                        currentMenu.paintScreen(graphics, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 30:
                    OptionalFeature.onRender(graphics);
                    break;
                case 97:
                    // exitImage is loaded in initImages, so this load only runs when that did not
                    // set it.
                    if (exitImage == null)
                        exitImage = Image.createImage("/last.png");
                    graphics.setFont(GameUtil.defaultFont);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    // Image anchor 0 is top-left, so this centers the image on the canvas.
                    graphics.drawImage(exitImage, canvasWidth - exitImage.getWidth() >> 1, canvasHeight - exitImage.getHeight() >> 1, 0);
                    graphics.setColor(-1);
                    // Three centered lines at y = (h - 140) / 2, (h - 70) / 2 and (h + 10) / 2,
                    // which at height 240 is 50, 85 and 125.
                    graphics.drawString("更多精彩游戏", canvasWidth - GameUtil.defaultFont.stringWidth("更多精彩游戏") >> 1, canvasHeight - 140 >> 1, 0);
                    graphics.drawString("尽在游戏频道", canvasWidth - GameUtil.defaultFont.stringWidth("尽在游戏频道") >> 1, canvasHeight - 70 >> 1, 0);
                    graphics.drawString("wap.games.example", canvasWidth - GameUtil.defaultFont.stringWidth("wap.games.example") >> 1, canvasHeight + 10 >> 1, 0);
                    graphics.setColor(16711680);
                    // Left label in red near the left edge and right label in green near the
                    // right; keyPressed in state 97 maps the soft keys to these two choices.
                    graphics.drawString("确认", 4, canvasHeight - GameUtil.defaultFont.getHeight() - 6, 0);
                    graphics.setColor(65280);
                    graphics.drawString("退出", canvasWidth - GameUtil.defaultFont.stringWidth("确认的") - 2, canvasHeight - GameUtil.defaultFont.getHeight() - 2, 0);
                    break;
                case 98:
                    graphics.setFont(GameUtil.defaultFont);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    graphics.setColor(-1);
                    // Quit confirmation: the left soft key goes back to the quit menu and the
                    // right one to the exit screen, as handled in keyPressed.
                    graphics.drawString("确认退出", (canvasWidth - GameUtil.defaultFont.stringWidth("确认退出")) / 2, (canvasHeight - GameUtil.defaultFont.getHeight()) / 2 - 20, 0);
                    graphics.setColor(65280);
                    graphics.drawString("否", 4, canvasHeight - GameUtil.defaultFont.getHeight() - 6, 0);
                    graphics.setColor(16711680);
                    graphics.drawString("是", canvasWidth - GameUtil.defaultFont.stringWidth("否是") - 2, canvasHeight - GameUtil.defaultFont.getHeight() - 2, 0);
                    break;
                case 99:
                    System.out.println(debugCounter);
                    // The text table is loaded on the first opening-sequence paint, so later
                    // states can read texts.
                    if (texts == null)
                        loadTexts("/lang.dat");
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    if (introPending) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                        graphics.drawImage(gameLogo, canvasWidth / 2, canvasHeight / 2, 3);
                        return;
                    }
                    if (splashActive) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                        graphics.drawImage(gameLogo, canvasWidth / 2, canvasHeight / 2, 3);
                        // Anchor 36 is left plus bottom, putting the sound prompt in the
                        // lower-left corner.
                        graphics.drawImage(soundAskImage, 0, canvasHeight, 36);
                        return;
                    }
                    if (introRunning) {
                        paintIntro(graphics);
                        return;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                    System.out.println(debugCounter);
                    break;
                case 100:
                    dialog.render(graphics);
                    break;
                case 200:
                    paintGameOver(graphics);
                    lastKeyPressed = 0;
                    break;
                case 202:
                    String version = getAppProperty("MIDlet-Version");
                    if (version == null)
                        version = "?";
                    // Builds the about box inside paint; showMenu switches to state 10, so this
                    // runs once per visit.
                    MenuItem menu = MenuItem.createDescribed(texts[12], null, getFormattedTextArray(26, new String[]{texts[0], version}), screenWidth, screenHeight, 0, true);
                    menu.rightItem = activeMenu;
                    showMenu(menu);
                    break;
                case 500:
                    paintPressPrompt(graphics);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (debugLevel == 1) {
            graphics.setColor(16777215);
            graphics.drawString(String.valueOf(fpsText), 10, 100, 36);
        }
        isPainting = false;
    }

    /**
     * Steps fade alpha by elapsed ms. Fading in stops at 800 and stays there until a caller
     * changes fadeState; fading out ends at 0 and switches the fade off. From 800 at 40 ms per
     * frame, a fade out takes 20 frames.
     */
    public void updateFade(int elapsedMs) {
        if (fadeState != -1) {
            if (fadeState == 0) {
                fadeAlpha += elapsedMs;
                if (fadeAlpha > 800)
                    fadeAlpha = 800;
            } else {
                fadeAlpha -= elapsedMs;
                if (fadeAlpha <= 0) {
                    fadeAlpha = 0;
                    fadeState = -1;
                }
            }
        }
    }

    /**
     * GameUi.blendColor scales fadeAlpha (0..800) into the 0..255 range it is given. The result
     * is shifted into the alpha byte with RGB 0, so the overlay is black and its opacity follows
     * fadeAlpha.
     */
    public void paintFade(Graphics graphics) {
        if (fadeState != -1) {
            drawTintedRect(graphics, GameUi.blendColor(0, 255, fadeAlpha, 800) << 24, 0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * First update after the opening. Order matters: full-screen mode and text metrics before the
     * loading bar, the record store opened (mode 0) before saves are read, saveSlots allocated
     * before mode 1 fills it, and texts and menus built before startMenu shows them.
     */
    private void initGame() {
        setFullScreenMode(true);
        TextDrawer.initMetrics();
        transition(true);
        // 50% is 51200 in bar units; a step of 10240 is 10%, so the bar reaches half in five
        // steps.
        animateProgress(50, 10240);
        MenuItem.canvas = this;
        try {
            MenuItem.initBorders();
            GameUi.cursorSprite = GameUi.loadSprite(135);
        } catch (Exception ignored) {
        }
        invoke(0);
        dispatchCommand(5, 0);
        String value = getAppProperty("ms-skPos");
        if (value != null)
            mirrorLayout = value.equals("1");
        saveSlots = new byte[1][0];
        loadRecord(0);
        loadRecord(1);
        loadCount++;
        initResources("lang.dat");
        startMenu();
        transition(false);
    }

    /**
     * flag true comes from the new-game entry and false from loading a slot. Clearing
     * backgroundSprite keeps the menu backdrop out of later menu frames; state 100 hands control
     * to the new GameUi.
     */
    private void startGame(boolean flag) {
        transition(true);
        invoke(1);
        backgroundSprite = null;
        dialog = new GameUi(this, flag);
        if (OptionalFeature.isSupported())
            ;
        state = 100;
        transition(false);
    }

    /**
     * Tears down the running game and returns to the main menu under a loading bar. Menu
     * backgrounds are reloaded because startGame cleared them.
     */
    public void restartGame() {
        transition(true);
        animateProgress(50, 10240);
        dialog.releaseResources();
        GameUi.dialogOpen = false;
        dialog = null;
        pauseMenu = null;
        loadBackgrounds();
        setProgress(100);
        dispatchCommand(5, 0);
        dispatchCommand(3, 0);
        showMenu(mainMenu);
        transition(false);
        clearKeys();
    }

    /**
     * Same release as restartGame but without the loading bar or a state change.
     */
    public void releaseScene() {
        dialog.releaseResources();
        dialog = null;
        pauseMenu = null;
        loadBackgrounds();
    }

    /**
     * Starting with fadeState 0 at full alpha makes the first updateBrand load brand0 at once
     * behind a full cover.
     */
    private void startBrand() {
        brandIndex = 0;
        clearKeys();
        state = 5;
        brandShowing = true;
        fadeState = 0;
        fadeAlpha = 800;
        updateBrand();
    }

    private void clearBrand() {
        brandSprite = null;
    }

    /**
     * Cycles brand images: while fully covered the next image is loaded and the fade starts to
     * uncover it; once the fade ends it is held, and 2000 ms after loading the cover fades back
     * in. Bit 64, a missing image or a load error sets advance, which only clears the sprite.
     */
    private void updateBrand() {
        boolean advance = false;
        if (isKeyPressed(64)) {
            advance = true;
        } else if (brandShowing) {
            if (fadeState == 0) {
                if (fadeAlpha >= 800) {
                    try {
                        brandSprite = null;
                        byte[] data = ResourceLoader.readResource("brand" + brandIndex + ".png");
                        if (data != null)
                            brandSprite = new SpriteFrame(data);
                        if (brandSprite == null)
                            advance = true;
                        brandIndex++;
                        // The int cast keeps only the low bits of the clock, but the later
                        // subtraction is also done in int, so short intervals still come out
                        // right.
                        brandStartTime = (int) System.currentTimeMillis();
                    } catch (Exception e) {
                        advance = true;
                    }
                    fadeState = 1;
                }
            } else if (fadeState == -1) {
                brandShowing = false;
            }
        } else if ((int) System.currentTimeMillis() - brandStartTime >= 2000) {
            fadeState = 0;
            fadeAlpha = 0;
            brandShowing = true;
        }
        if (advance)
            clearBrand();
    }

    private void paintBrand(Graphics graphics) {
        fillBackground(graphics, 0);
        if (brandSprite != null)
            brandSprite.drawAt(graphics, screenWidth - brandSprite.width >> 1, screenHeight - brandSprite.height >> 1);
        // Flag 8 draws cornerImages[2] on the left side, or on the right when mirrorLayout is set.
        paintCorners(graphics, 8);
    }

    public static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void startMenu() {
        beginSlideIn();
    }

    /**
     * Entered from the sound choice and from initGame. Full alpha with fadeState 1 starts an 800
     * ms fade out over the main menu.
     */
    private void beginSlideIn() {
        loadBackgrounds();
        fadeState = 1;
        fadeAlpha = 800;
        slideDistance = screenWidth / 5;
        slideOffset = -slideDistance;
        dispatchCommand(3, 0);
        clearKeys();
        state = 2;
    }

    public void loadBackgrounds() {
        try {
            // All three loads share one try, so a failure leaves later sprites with their old
            // values.
            backgroundSprite = new SpriteFrame(3997696);
            ambientImage = GameUi.loadSprite(0);
            ambientImage.startSequence(0, 0);
            foregroundImage = GameUi.loadSprite(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMainMenu() {
        fadeState = -1;
        resetTransition();
        showMenu(mainMenu);
    }

    private void resetTransition() {
    }

    /**
     * Loads the named text table only when none is loaded. The four fonts are prepared only on
     * platforms with platformFlag set, before the menus are built from texts.
     */
    private void initResources(String path) {
        transition(true);
        if (texts == null)
            loadTexts("/" + path);
        try {
            dispatchStringCommand(1, "0");
        } catch (Exception ignored) {
        }
        if (platformFlag) {
            TextDrawer.prepareFont(0);
            TextDrawer.prepareFont(1);
            TextDrawer.prepareFont(2);
            TextDrawer.prepareFont(3);
        }
        buildMenus();
    }

    /**
     * Right side takes cornerImages[1] for bit 1, else [3] for bit 4; left side takes [0] for bit
     * 2, else [2] for bit 8. All corners are placed by cornerImages[0]'s size, e.g. width 320 and
     * corner width 30 puts the right one at x 289.
     */
    public static void paintCorners(Graphics graphics, int flags) {
        int left = 1;
        int right = screenWidth - cornerImages[0].width - 1;
        int bottom = screenHeight - cornerImages[0].height;
        if ((flags & 1) != 0)
            cornerImages[1].drawAt(graphics, mirrorLayout ? left : right, bottom);
        else if ((flags & 4) != 0)
            cornerImages[3].drawAt(graphics, mirrorLayout ? left : right, bottom);
        if ((flags & 2) != 0)
            cornerImages[0].drawAt(graphics, mirrorLayout ? right : left, bottom);
        else if ((flags & 8) != 0)
            cornerImages[2].drawAt(graphics, mirrorLayout ? right : left, bottom);
    }

    public static void transition(boolean on) {
        transition(on, false);
    }

    /**
     * Turning on resets the bar only when no transition is running, so nested calls keep the
     * current one. In state 3 the values are reset but transitioning stays false, so the progress
     * calls do nothing. withText picks one of texts 212 to 217.
     */
    public static void transition(boolean on, boolean withText) {
        if (on) {
            if (!transitioning) {
                transitionDone = false;
                progressWidth = screenWidth / 4;
                progressY = TextDrawer.lineHeight[0];
                progressTarget = 0;
                progressValue = 0;
                progressStep = 1024;
                if (withText)
                    loadingLines = wrapText(getTextOrDefault(212 + randomIndex(6), true), screenWidth, 3);
                if (state != 3) {
                    transitioning = true;
                    repaintScreen();
                }
            }
        } else {
            // Turning off fills the bar to 100%. With hint lines shown, updateState ends the
            // transition on the next frame; otherwise one last repaint is drawn and the transition
            // ends here.
            progressTarget = 102400;
            progressValue = progressTarget;
            if (loadingLines != null) {
                transitionDone = true;
                clearKeys();
            } else {
                stepProgress();
                transitioning = false;
            }
        }
    }

    /**
     * step is in bar units per call: 1024 moves 1% each stepProgress.
     */
    public static void animateProgress(int target, int step) {
        if (transitioning) {
            progressStep = step;
            setProgress(target);
        }
    }

    /**
     * The bar first jumps to the previous target and then takes one step toward the new one, e.g.
     * setProgress(100) after a 50% target sets the value to 51200 and the target to 102400.
     */
    public static void setProgress(int target) {
        if (transitioning) {
            progressValue = progressTarget;
            progressTarget = target << 10;
            stepProgress();
        }
    }

    /**
     * Each call adds one step, clamps at the target and repaints synchronously, so loading code
     * that calls it shows progress without returning to the main loop.
     */
    public static void stepProgress() {
        if (transitioning) {
            progressValue += progressStep;
            if (progressValue > progressTarget)
                progressValue = progressTarget;
            repaintScreen();
        }
    }

    /**
     * Loading screen: a literal label before texts exist, otherwise texts[2] with the moving bar,
     * plus any hint lines from the top. Screens 128 px tall or less use fixed small offsets.
     */
    private static void paintLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (texts == null) {
            // Key presses made during early loading are dropped.
            clearKeys();
            graphics.setColor(16777215);
            TextDrawer.drawTextSimple(0, graphics, "读取中...", screenWidth >> 1, screenHeight - TextDrawer.lineHeight[0] >> 1, 17);
        } else {
            int textY;
            int barY;
            if (screenHeight > 128) {
                textY = screenHeight - TextDrawer.lineHeight[3] * 2;
                barY = screenHeight - TextDrawer.lineHeight[0];
            } else {
                textY = screenHeight - 6;
                barY = screenHeight - 4;
            }
            if (loadingLines != null && transitionDone) {
                if ((frameCount & 4) != 0) {
                }
            } else {
                TextDrawer.drawTextSimple(0, graphics, getText(2), screenWidth / 2, textY, 33);
                // Bar position: x = value × (screenWidth + progressWidth) / 100 >> 10, minus half
                // the bar. With screenWidth 320 and progressWidth 80, 0% gives -40 and 100% gives
                // 360, so the bar sweeps across the whole screen.
                paintGradientBar(graphics, 16777215, 0, (progressValue * (screenWidth + progressWidth) / 100 >> 10) - progressWidth / 2, barY, progressWidth, 2);
            }
            if (loadingLines != null) {
                // Hint lines start one line height down, or at y 1 on small screens, and step by
                // font 3's line height.
                int lineY = TextDrawer.lineHeight[3];
                if (screenHeight <= 128)
                    lineY = 1;
                for (int i = 0; i < loadingLines.length; i++) {
                    TextDrawer.drawTextSimple(3, graphics, loadingLines[i], screenWidth / 2, lineY, 17);
                    lineY += TextDrawer.lineHeight[3];
                }
            }
        }
    }

    /**
     * Draws outward from x + width / 2, one column per step on each side, blending from fromColor
     * at the center to toColor at the edges, so it covers 2 * width - 1 pixels. Example: x 100 and
     * width 80 give center 140 and columns 61 to 219.
     */
    public static void paintGradientBar(Graphics graphics, int fromColor, int toColor, int x, int y, int width, int height) {
        int centerX = x + width / 2;
        for (int step = 0; step < width; step++) {
            graphics.setColor(GameUi.blendColor(fromColor, toColor, step, width));
            graphics.fillRect(centerX - step, y, 1, height);
            graphics.fillRect(centerX + step, y, 1, height);
        }
    }

    /**
     * Menu labels are the texts objects themselves, because onMenuAction matches entries with
     * ==.
     */
    private void buildMenus() {
        // Yes and no labels shared by the quit and sound menus.
        String[] yesNo = {texts[15], texts[16]};
        String upSell = getAppProperty("ms-upSell");
        if (upSell != null)
            upSellMode = Integer.valueOf(upSell);
        if (upSellMode != 0) {
            upSellUrl = getAppProperty("ms-upSellUrl");
            // Mode 2 without a URL falls back to the disabled mode.
            if (upSellMode == 2 && upSellUrl == null)
                upSellMode = 0;
            String flash = getAppProperty("ms-upSellFlash");
            if (flash != null)
                upSellFlash = flash.equals("1");
            // Only a flash flag of "1" loads the sprite, and a failed load leaves it null.
            if (upSellFlash)
                try {
                    upSellSprite = new SpriteFrame(ResourceLoader.readResource("gman.png"));
                } catch (Exception ignored) {
                }
        }
        Vector vector = new Vector();
        int insertAt = 1;
        // This replaces the texts[9] reference itself. The first branch in onMenuAction
        // compares against texts[9], so it still matches the new label.
        if (OptionalFeature.isSupported())
            texts[9] = texts[14];
        vector.addElement(texts[9]);
        vector.addElement(texts[10]);
        vector.addElement(texts[222]);
        vector.addElement(texts[11]);
        vector.addElement(texts[12]);
        vector.addElement(texts[221]);
        vector.addElement(texts[17]);
        // The optional label goes first, and insertAt moves to 2 so the extra entry still lands
        // after the original first entry. Without the feature, texts[18] becomes the second entry.
        if (OptionalFeature.isSupported()) {
            String option = (String) OptionalFeature.getOptional(0);
            if (option != null)
                vector.insertElementAt(option, 0);
            insertAt++;
        }
        if (upSellMode != 0)
            vector.insertElementAt(texts[18], insertAt);
        String[] items = new String[vector.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = (String) vector.elementAt(i);
        mainMenu = MenuItem.createLines(items);
        mainMenu.listener = this;
        quitMenu = MenuItem.createList(texts[17], yesNo, screenWidth, screenHeight, 0, true);
        quitMenu.listener = this;
        soundMenu = MenuItem.createList(texts[19], yesNo, screenWidth, screenHeight, 0, true);
        soundMenu.listener = this;
        buildSettingsMenu();
    }

    /**
     * Single toggle entry showing texts[20] while music is on and texts[21] while off; it is
     * rebuilt before each showing so the label matches musicOn.
     */
    private void buildSettingsMenu() {
        String[] labels = {texts[musicOn ? 20 : 21]};
        settingsMenu = MenuItem.createList(texts[11], labels, screenWidth, screenHeight, 0, true);
        settingsMenu.listener = this;
    }

    /**
     * null is ignored without a state change. Otherwise the new menu restarts its animation and
     * the next state 10 paint redraws the backdrop.
     */
    public static void showMenu(MenuItem menu) {
        if (menu == null)
            return;
        menuDirty = false;
        currentMenu = menu;
        currentMenu.resetAnimation();
        needsRepaint = true;
        state = 10;
    }

    /**
     * rightItem is the menu returned to when leaving.
     */
    public void showOptionsMenu(MenuItem parent) {
        optionsMenu = MenuItem.createList(texts[5], new String[]{texts[6], texts[7]}, screenWidth, screenHeight, 0, true);
        optionsMenu.listener = this;
        optionsMenu.rightItem = parent;
        showMenu(optionsMenu);
    }

    /**
     * Text 26 gets its first %U replaced by texts[0] and its second by the app version, or "?"
     * when the property is missing.
     */
    public void showAboutMenu(MenuItem parent) {
        String version = getAppProperty("MIDlet-Version");
        if (version == null)
            version = "?";
        optionsMenu = MenuItem.createDescribed(texts[12], null, getFormattedTextArray(26, new String[]{texts[0], version}), screenWidth, screenHeight, 0, true);
        optionsMenu.listener = this;
        optionsMenu.rightItem = parent;
        showMenu(optionsMenu);
    }

    /**
     * Called by menus with the chosen index and the action bit; 64 confirms, and most 128 branches
     * drop the menu reference. Labels are compared by identity with texts entries, so each branch
     * works only with menus built from those same objects.
     */
    public void onMenuAction(MenuItem menu, int index, int action) {
        this.activeMenu = menu;
        String label = menu.items[index];
        selectedItem = label;
        if (menu == mainMenu) {
            lastKeyPressed = 0;
            if (action == 64) {
                if (label == texts[9]) {
                    startGame(true);
                } else if (label == texts[10]) {
                    // One table column per save slot, built from the slot summaries.
                    loadMenu = MenuItem.createTable(label, describeSaves(saveSlots), true);
                    loadMenu.rightItem = menu;
                    loadMenu.listener = this;
                    showMenu(loadMenu);
                } else if (label == texts[222]) {
                    openUrl(false, true);
                } else if (label == texts[11]) {
                    buildSettingsMenu();
                    settingsMenu.rightItem = menu;
                    showMenu(settingsMenu);
                } else if (label == texts[5]) {
                    showOptionsMenu(menu);
                } else if (label == texts[221]) {
                    String version = getAppProperty("MIDlet-Version");
                    if (version == null)
                        ;
                    MenuItem dialog = MenuItem.createDescribed(getText(221), null, getText(220), screenWidth, screenHeight, 0, true);
                    dialog.rightItem = menu;
                    showMenu(dialog);
                } else if (label == texts[12]) {
                    String version = getAppProperty("MIDlet-Version");
                    if (version == null)
                        version = "?";
                    MenuItem dialog = MenuItem.createDescribed(texts[12], null, getFormattedTextArray(26, new String[]{texts[0], version}), screenWidth, screenHeight, 0, true);
                    dialog.rightItem = menu;
                    showMenu(dialog);
                } else if (label == texts[17]) {
                    // Shows the quit confirmation screen drawn by paint and handled in keyPressed.
                    state = 98;
                }
                // Checked apart from the chain above, so the upsell entry is handled even after
                // another branch ran.
                if (label == texts[18]) {
                    if (upSellMode == 2 && upSellUrl != null) {
                        String url = getAppProperty("ms-upSellUrl");
                        if (url != null) {
                            try {
                                dispatchStringCommand(0, url);
                            } catch (Exception ignored) {
                            }
                        }
                    } else {
                        MenuItem dialog = createMenu(texts[18], getText(25), mainMenu, null);
                        dialog.rightItem = menu;
                        showMenu(dialog);
                    }
                }
                if (OptionalFeature.isSupported() && label == (String) OptionalFeature.getOptional(0))
                    OptionalFeature.onMessage(0, null);
            }
        } else if (menu == pauseMenu) {
            // Pause menu: texts[4] resumes the game and restarts the music, texts[35] asks to
            // restart with the second answer preselected, texts[27] opens the slot table only
            // while a game exists.
            if (action == 64) {
                if (label == texts[11]) {
                    buildSettingsMenu();
                    settingsMenu.rightItem = menu;
                    showMenu(settingsMenu);
                } else if (label == texts[4]) {
                    state = 100;
                    invoke(2);
                    pauseMenu = null;
                } else if (label == texts[35]) {
                    infoMenu = MenuItem.createList(texts[36], new String[]{texts[15], texts[16]}, screenWidth, screenHeight, 0, true);
                    infoMenu.listener = this;
                    infoMenu.rightItem = menu;
                    infoMenu.cursor = 1;
                    showMenu(infoMenu);
                } else if (label == texts[27]) {
                    if (dialog != null) {
                        slotMenu = MenuItem.createTable(label, describeSaves(saveSlots), false);
                        slotMenu.rightItem = menu;
                        slotMenu.listener = this;
                        showMenu(slotMenu);
                    }
                } else if (label == texts[5]) {
                    showOptionsMenu(menu);
                }
            } else if (action == 128) {
                invoke(2);
                pauseMenu = null;
            }
        } else if (menu == optionsMenu) {
            if (action == 64) {
                // options entries open text pages: 28 plain, 31 with direction key names put in.
                confirmed = true;
                if (label == texts[6]) {
                    showMenu(createMenu(texts[6], getText(28), menu, null));
                } else if (label == texts[7]) {
                    showMenu(createMenu(texts[7], getTextOrDefault(31, true), menu, null));
                }
            } else if (action == 128) {
                optionsMenu = null;
            }
        } else if (menu == infoMenu) {
            if (action == 64) {
                // Cursor 0 is the first answer, texts[15], which restarts and returns to the main
                // menu; any other answer goes back to the menu that opened it.
                if (menu.cursor == 0) {
                    restartGame();
                    showMenu(mainMenu);
                    infoMenu = null;
                } else {
                    showMenu(menu.rightItem);
                    infoMenu = null;
                }
            } else if (action == 128) {
                infoMenu = null;
            }
        } else if (menu == archiveMenu) {
            // A yes saves into selectedSlot and reopens the table marked as saved; other confirms
            // return to the game.
            archiveOpen = true;
            if (action == 64) {
                if (label == texts[15]) {
                    slotMenu = MenuItem.createTable(getText(27), describeSaves(saveSlots), false);
                    saveSlot(slotMenu, selectedSlot);
                    slotMenu.saved = true;
                    slotMenu.listener = this;
                    showMenu(slotMenu);
                } else {
                    state = 100;
                    archiveOpen = false;
                }
                archiveMenu = null;
            } else if (action == 128) {
                archiveMenu = null;
            }
        } else if (menu == slotMenu) {
            if (action == 64) {
                // The first confirm writes the save and shows the refreshed table; the second sets
                // state 100. showMenu(null) returns without effect, so only the state change
                // applies.
                if (dialog != null) {
                    if (!archiveOpen) {
                        slotMenu = MenuItem.createTable(getText(27), describeSaves(saveSlots), false);
                        saveSlot(slotMenu, selectedSlot);
                        slotMenu.saved = true;
                        slotMenu.listener = this;
                        showMenu(slotMenu);
                        archiveOpen = true;
                    } else {
                        showMenu(null);
                        state = 100;
                        archiveOpen = false;
                    }
                }
            } else if (action == 128) {
                slotMenu = null;
                archiveOpen = false;
            }
        } else if (menu == confirmMenu) {
            // Yes saves into the menu that opened the confirmation; no or back returns to it.
            if (label == texts[15] && action == 64) {
                saveSlot(menu.rightItem, selectedSlot);
            } else if (label == texts[16] && action == 64 || action == 128) {
                showMenu(menu.rightItem);
            }
            confirmMenu = null;
        } else if (menu == loadMenu) {
            if (action == 64) {
                // startGame must run before loadRecord, since mode 2 and above restore into dialog
                // and do nothing while it is null. An empty slot just returns to the parent menu.
                if (saveSlots[index].length != 0) {
                    GameUi.dialogOpen = true;
                    startGame(false);
                    loadRecord(2 + index);
                    dialog.startLevel(2, 0, 0, 33, 0, 0, false);
                    state = 100;
                } else {
                    showMenu(menu.rightItem);
                }
            }
            if (action == 64 || action == 128)
                loadMenu = null;
        } else if (menu == settingsMenu) {
            if (action == 64) {
                // The entry toggles in place: its label is swapped and music is stopped or
                // started, mirroring musicOn.
                if (label == texts[20]) {
                    musicOn = false;
                    menu.setCurrentItem(texts[21]);
                    invoke(1);
                } else if (label == texts[21]) {
                    musicOn = true;
                    menu.setCurrentItem(texts[20]);
                    invoke(2);
                } else if (label == texts[23]) {
                    menu.setCurrentItem(texts[24]);
                } else if (label == texts[24]) {
                    menu.setCurrentItem(texts[23]);
                }
            }
        } else if (menu == quitMenu) {
            // Yes exits at once; no or back returns to the main menu.
            if (label == texts[15] && action == 64) {
                exitApp();
            } else if (label == texts[16] && action == 64 || action == 128) {
                showMenu(mainMenu);
            }
        } else if (menu == soundMenu) {
            // Both answers set music, rebuild the settings label and start the brand images.
            if (label == texts[15]) {
                musicOn = true;
                buildSettingsMenu();
                startBrand();
            } else if (label == texts[16]) {
                musicOn = false;
                buildSettingsMenu();
                startBrand();
            }
        }
        // The feature's own menu also gets the chosen label after the branches above.
        if (OptionalFeature.isSupported() && menu == (MenuItem) OptionalFeature.getOptional(1))
            OptionalFeature.onMessage(1, label);
    }

    /**
     * The order is: game record 2 + slot first, then the slot summary from writeSave into the
     * mode 1 record, then refreshed table texts and a notice over the menu. If writeSave
     * throws, the old summary is kept although the game record was already rewritten. menuDirty
     * keeps the table drawn under the notice.
     */
    public void saveSlot(MenuItem menu, int slot) {
        saveRecord(2 + slot);
        try {
            saveSlots[slot] = dialog.writeSave();
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveRecord(1);
        menu.columnTexts = describeSaves(saveSlots);
        MenuItem notice = MenuItem.createDescribed(null, null, getText(34), screenWidth, screenHeight / 2, 0, true);
        notice.leftItem = menu;
        showMenu(notice);
        menuDirty = true;
    }

    /**
     * Returns 3 rows by one column per slot: row 0 title, row 1 description, row 2 a filler. A
     * summary starts with one unsigned byte, put into text 33 for %U, then a short text id.
     * Example: bytes 3, 0, 40 give text 33 with "3" and texts[40].
     */
    public static String[][] describeSaves(byte[][] slots) {
        String[][] result = new String[3][1];
        try {
            for (int i = 0; i < 1; i++) {
                if (slots[i].length == 0) {
                    result[0][i] = getText(32);
                    // An empty slot shows text 32 with a literal description.
                    result[1][i] = "没有存档";
                    result[2][i] = "";
                } else {
                    ByteArrayInputStream stream = new ByteArrayInputStream(slots[i]);
                    DataInputStream input = new DataInputStream(stream);
                    result[0][i] = getFormattedText(33, String.valueOf(input.read()));
                    result[1][i] = getText(input.readShort());
                    result[2][i] = " ";
                    stream.close();
                    input.close();
                    System.gc();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * right and left become the menu's rightItem and leftItem, which state 10 may draw beneath it
     * or return to.
     */
    public static MenuItem createMenu(String title, String text, MenuItem right, MenuItem left) {
        MenuItem menu = MenuItem.createDescribed(title, null, text, screenWidth, screenHeight, 0, true);
        menu.rightItem = right;
        menu.leftItem = left;
        return menu;
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
    }

    /**
     * In store "SW", mode n lives in record id n + 1, since record ids start at 1. Mode 0 only
     * opens, and if needed creates, the store. Mode 1 fills saveSlots, which must already be
     * allocated. Modes 2 and up restore game state and need a dialog. A mode with no record yet
     * or an empty one (mode 0, padding) changes nothing, and errors are only printed.
     */
    public void loadRecord(int mode) {
        String name = "SW";
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > mode && store.getRecordSize(mode + 1) > 0) {
                byte[] record = store.getRecord(mode + 1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(stream);
                if (mode != 0)
                    if (mode == 1) {
                        for (int i = 0; i < 1; i++) {
                            // One length byte then that many bytes per slot, the layout saveRecord
                            // writes.
                            int length = input.read();
                            saveSlots[i] = new byte[length];
                            input.read(saveSlots[i]);
                        }
                    } else if (mode >= 2 && dialog != null) {
                        dialog.readSettings(record);
                    }
                input.close();
                stream.close();
                System.gc();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("loadRMS(" + mode + ") :: " + e);
        }
    }

    /**
     * Writes mode n's data into record n + 1 of "SW": nothing for mode 0, slot summaries for mode
     * 1, dialog settings for modes 2 and up. Returns false after printing any error, closing the
     * store if it was opened.
     */
    public boolean saveRecord(int mode) {
        String name = "SW";
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            if (mode != 0)
                if (mode == 1) {
                    for (int i = 0; i < 1; i++) {
                        // The length goes out as one byte and loadRecord reads it back as one, so
                        // the pair round-trips for lengths 0 to 255.
                        output.write(saveSlots[i].length);
                        output.write(saveSlots[i]);
                    }
                } else if (mode >= 2) {
                    output.write(dialog.writeSettings());
                }
            byte[] data = stream.toByteArray();
            output.close();
            stream.close();
            // Records are added in order, padding with empty ones. Example: a store with 1 record
            // saving mode 3 adds empty records 2 and 3, then the data as record 4.
            if (store.getNumRecords() <= mode) {
                for (int numRecords = store.getNumRecords(); numRecords <= mode; numRecords++) {
                    if (numRecords == mode) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.addRecord(new byte[0], 0, 0);
                    }
                }
            } else {
                store.setRecord(mode + 1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    /**
     * Format: an int count, then that many UTF strings. On failure texts keeps whatever was read,
     * possibly with null entries, and the error goes only to logMessage, whose body is empty.
     */
    public static void loadTexts(String path) {
        try {
            InputStream resourceAsStream = GameCanvas.instance.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            texts = new String[stream.readInt()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = stream.readUTF();
                // platformFlag also upper-cases every text.
                if (platformFlag)
                    texts[i] = texts[i].toUpperCase();
            }
            resourceAsStream.close();
            stream.close();
            System.gc();
        } catch (Exception e) {
            logMessage("initText=" + e.getMessage(), false);
        }
    }

    public static String getText(int index) {
        return getTextOrDefault(index, false);
    }

    /**
     * Out-of-range ids return "No text: " plus the id instead of throwing. withKeys replaces the
     * first %K0, %K1, … with FadeOverlay.dirKeyNames in order, each tag once.
     */
    public static String getTextOrDefault(int index, boolean withKeys) {
        if (texts != null && index < texts.length) {
            String value = texts[index];
            if (withKeys) {
                for (int i = 0; i < FadeOverlay.dirKeyNames.length; i++)
                    value = replaceFirst(value, "%K" + i, FadeOverlay.dirKeyNames[i]);
            }
            return value;
        }
        return "No text: " + index;
    }

    /**
     * Replaces only the first %U in text index with arg.
     */
    public static String getFormattedText(int index, String arg) {
        return replaceFirst(new String(getText(index)), "%U", arg);
    }

    /**
     * Each argument fills the next %U in order, e.g. "%U v%U" with {"Game", "1.0"} gives "Game
     * v1.0". Extra arguments with no %U left change nothing.
     */
    public static String getFormattedTextArray(int index, String[] args) {
        String value = new String(getText(index));
        if (args.length == 1) {
            value = replaceFirst(value, "%U", args[0]);
        } else {
            for (int i = 0; i < args.length; i++)
                value = replaceFirst(value, "%U", args[i]);
        }
        return value;
    }

    /**
     * Replaces the first occurrence only: ("a%Ub%U", "%U", "x") gives "ax b%U" without the space,
     * that is "axb%U".
     */
    public static String replaceFirst(String text, String target, String replacement) {
        int index = text.indexOf(target);
        if (index != -1)
            return text.substring(0, index) + replacement + text.substring(index + target.length());
        return text;
    }

    /**
     * Splits text into lines no wider than maxWidth in the given TextDrawer font. A '|' forces a
     * break and is dropped, wide characters may break anywhere, other text breaks after spaces.
     * null or empty text gives one empty line.
     */
    public static String[] wrapText(String text, int maxWidth, int font) {
        Vector vector = new Vector();
        if (text == null || "".equals(text)) {
            vector.addElement("");
        } else {
            int start = 0;
            int length = text.length();
            String line = null;
            do {
                int end = start;
                int bar = text.indexOf('|', end);
                do {
                    int prevEnd = end;
                    String prevLine = line;
                    // Each pass extends the candidate to the next break point, cut short at a
                    // pending '|'.
                    end = findLineBreak(text, end);
                    if (bar > -1 && bar < end)
                        end = bar;
                    line = text.substring(start, end).trim();
                    // Too wide: step back to the last piece that fit; when even the first piece
                    // does not fit, shorten it one character at a time to the longest prefix that
                    // fits.
                    if (TextDrawer.stringWidth(font, line) > maxWidth) {
                        if (prevEnd == start) {
                            int cut = line.length() - 1;
                            while (true) {
                                if (cut <= 0)
                                    break;
                                String shorter = line.substring(0, cut);
                                if (TextDrawer.stringWidth(font, shorter) <= maxWidth) {
                                    end = prevEnd + cut;
                                    line = shorter;
                                    break;
                                }
                                cut--;
                            }
                            break;
                        }
                        end = prevEnd;
                        line = prevLine;
                        break;
                    }
                    // On a '|', step past it and end the line here.
                    if (end == bar) {
                        end++;
                        break;
                    }
                } while (end < length);
                vector.addElement(line);
                start = end;
            } while (start < length);
        }
        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    /**
     * Next break point after from: right after a wide character at from, otherwise just after the
     * next space or at the text end, or earlier at the first wide character. Example: "ab cd" from
     * 0 returns 3. Returns -1 when from is past the end.
     */
    private static int findLineBreak(String text, int from) {
        if (text.length() <= from)
            return -1;
        if (isWideChar(text.charAt(from)))
            return from + 1;
        int space;
        while (true) {
            // A space at index 0 makes indexOf return 0, so from is advanced and the search
            // repeats.
            space = text.indexOf(32, from);
            if (space != 0)
                break;
            from++;
        }
        int limit = space;
        if (limit == -1) {
            limit = text.length();
        } else {
            limit++;
        }
        for (int i = from + 1; i < limit; i++) {
            if (isWideChar(text.charAt(i)))
                return i;
        }
        return limit;
    }

    /**
     * True for code points U+2E80 to U+ABFF, U+F900 to U+FAFF and U+FF00 to U+FFDF, the CJK and
     * fullwidth blocks.
     */
    private static boolean isWideChar(int c) {
        return c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504;
    }

    /**
     * Property values are trimmed; missing properties stay null.
     */
    public static String getAppProperty(String key) {
        String appProperty = midlet.getAppProperty(key);
        return appProperty != null ? appProperty.trim() : null;
    }

    /**
     * Java's % keeps the sign of nextInt, so results range from -(n-1) to n-1.
     */
    public static int randomMod(int n) {
        return random.nextInt() % n;
    }

    /**
     * Results range from 0 to n-1; randomIndex(6) gives 0 to 5.
     */
    public static int randomIndex(int n) {
        return Math.abs(random.nextInt() % n);
    }

    public static void logMessage(String message, boolean flag) {
    }

    public static boolean isKeyPressed(int key) {
        return consumeKey(key, true);
    }

    /**
     * A hit clears every pending press, not only the tested bit, so one key press satisfies at
     * most one check. consume also stops auto-repeat when that key is the repeating one.
     */
    public static boolean consumeKey(int key, boolean consume) {
        synchronized (instance) {
            if ((keysPressed & key) != 0) {
                keysPressed = 0;
                if (consume && currentKey == key)
                    currentKey = 0;
                return true;
            }
            return false;
        }
    }

    /**
     * Not synchronized, unlike consumeKey and releaseKey.
     */
    public static void clearKeys() {
        keysDown = 0;
        keysPressed = 0;
        currentKey = 0;
    }

    /**
     * Clears the held and pending bits of key and stops its auto-repeat.
     */
    public static void releaseKey(int key) {
        synchronized (instance) {
            keysDown &= ~key;
            keysPressed &= ~key;
            if (key == currentKey)
                currentKey = 0;
        }
    }

    /**
     * Turns taps into key codes for the current state. The 35 by 35 px bottom-left and
     * bottom-right corners act as the -6 and -7 soft keys; some menus add fixed regions that also
     * act on the menu directly.
     */
    @Override
    public void pointerPressed(int x, int y) {
        System.out.println("x =" + x);
        System.out.println("y =" + y);
        switch (state) {
            case 1:
                if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                    keyPressed(-6);
                } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                    keyPressed(-7);
                }
                break;
            case 4:
            case 500:
                if (x > 0 && x < MenuItem.backgroundImage.getWidth() && y > canvasHeight - MenuItem.backgroundImage.getHeight() && y < canvasHeight) {
                    keyPressed(-6);
                }
                break;
            case 10:
                if (currentMenu == pauseMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-7);
                    } else if (x > 80 && x < 160 && y > 94 && y < 113) {
                        keyPressed(64);
                        state = 100;
                        invoke(2);
                        pauseMenu = null;
                    } else if (x > 80 && x < 160 && y > 112 && y < 131) {
                        keyPressed(64);
                        buildSettingsMenu();
                        settingsMenu.rightItem = pauseMenu;
                        showMenu(settingsMenu);
                    } else if (x > 80 && x < 160 && y > 130 && y < 149) {
                        keyPressed(64);
                        settingsMenu.rightItem = pauseMenu;
                        showOptionsMenu(currentMenu);
                    } else if (x > 80 && x < 160 && y > 148 && y < 167) {
                        keyPressed(64);
                        infoMenu = MenuItem.createList(texts[36], new String[]{texts[15], texts[16]},
                                screenWidth, screenHeight, 0, true);
                        infoMenu.listener = this;
                        infoMenu.rightItem = currentMenu;
                        infoMenu.cursor = 1;
                        showMenu(infoMenu);
                    }
                } else if (currentMenu == infoMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        // On the restart question the left corner restarts the game directly.
                        keyPressed(64);
                        restartGame();
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-7);
                    }
                } else if (currentMenu == optionsMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-7);
                    } else if (x > 70 && x < 170 && y > 112 && y < 131) {
                        onMenuAction(optionsMenu, 0, 64);
                    } else if (x > 70 && x < 170 && y > 130 && y < 149) {
                        onMenuAction(optionsMenu, 1, 64);
                    }
                } else if (currentMenu == settingsMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-7);
                    } else if (x > 70 && x < 170 && y > 121 && y < 140) {
                        keyPressed(-6);
                    }
                } else if (currentMenu == slotMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-7);
                    }
                } else if (currentMenu == loadMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-7);
                    }
                } else if (currentMenu == confirmMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-7);
                    }
                } else if (currentMenu == GameUi.messageMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-7);
                    }
                } else if (currentMenu == archiveMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-7);
                    }
                } else if (currentMenu == mainMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-7);
                    } else if (x > 26 && x < 70 && y > 275 && y < 320) {
                        keyPressed(52);
                    } else if (x > 170 && x < 220 && y > 275 && y < 320) {
                        keyPressed(54);
                    } else if (x > 26 && x < 70 && y > 275 && y < 320) {
                        keyPressed(-6);
                    } else if (x > 70 && x < 170 && y > 275 && y < 320) {
                        keyPressed(53);
                    }
                } else {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyPressed(-7);
                    }
                }
                break;
            case 97:
            case 98:
            case 99:
            case 200:
                if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                    keyPressed(-6);
                } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                    keyPressed(-7);
                }
                break;
            case 100:
                if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                    keyPressed(-6);
                } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                    keyPressed(-7);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors pointerPressed with keyReleased for the same regions, so held-key bits and
     * auto-repeat are cleared when the finger lifts.
     */
    @Override
    public void pointerReleased(int x, int y) {
        switch (state) {
            case 1:
                if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                    keyReleased(-6);
                } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                    keyReleased(-7);
                }
                break;
            case 4:
            case 500:
                if (x > 0 && x < MenuItem.backgroundImage.getWidth() && y > canvasHeight - MenuItem.backgroundImage.getHeight() && y < canvasHeight) {
                    keyReleased(-6);
                }
                break;
            case 10:
                if (currentMenu == pauseMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-7);
                    } else if (x > 80 && x < 160 && y > 94 && y < 113) {
                        keyReleased(64);
                        state = 100;
                        invoke(2);
                        pauseMenu = null;
                    } else if (x > 80 && x < 160 && y > 112 && y < 131) {
                        keyReleased(64);
                        buildSettingsMenu();
                        settingsMenu.rightItem = pauseMenu;
                        showMenu(settingsMenu);
                    } else if (x > 80 && x < 160 && y > 130 && y < 149) {
                        keyReleased(64);
                        settingsMenu.rightItem = pauseMenu;
                        showOptionsMenu(currentMenu);
                    } else if (x > 80 && x < 160 && y > 148 && y < 167) {
                        keyReleased(64);
                        infoMenu = MenuItem.createList(texts[36], new String[]{texts[15], texts[16]},
                                screenWidth, screenHeight, 0, true);
                        infoMenu.listener = this;
                        infoMenu.rightItem = currentMenu;
                        infoMenu.cursor = 1;
                        showMenu(infoMenu);
                    }
                } else if (currentMenu == infoMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(64);
                        restartGame();
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-7);
                    }
                } else if (currentMenu == optionsMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-7);
                    } else if (x > 70 && x < 170 && y > 112 && y < 131) {
                        keyReleased(53);
                    } else if (x > 70 && x < 170 && y > 130 && y < 149) {
                        keyReleased(53);
                    }
                } else if (currentMenu == settingsMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-7);
                    } else if (x > 70 && x < 170 && y > 121 && y < 140) {
                        keyReleased(-6);
                    }
                } else if (currentMenu == slotMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-7);
                    }
                } else if (currentMenu == loadMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-7);
                    }
                } else if (currentMenu == confirmMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-7);
                    }
                } else if (currentMenu == GameUi.messageMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-7);
                    }
                } else if (currentMenu == archiveMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-7);
                    }
                } else if (currentMenu == mainMenu) {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-7);
                    } else if (x > 26 && x < 70 && y > 275 && y < 320) {
                        keyReleased(52);
                    } else if (x > 170 && x < 220 && y > 275 && y < 320) {
                        keyReleased(54);
                    } else if (x > 26 && x < 70 && y > 275 && y < 320) {
                        keyReleased(-6);
                    } else if (x > 70 && x < 170 && y > 275 && y < 320) {
                        keyReleased(53);
                    }
                } else {
                    if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-6);
                    } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                        keyReleased(-7);
                    }
                }
                break;
            case 97:
            case 98:
            case 99:
            case 200:
                if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                    keyReleased(-6);
                } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                    keyReleased(-7);
                }
                break;
            case 100:
                if (x > 0 && x < 35 && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                    keyReleased(-6);
                } else if (x > FadeOverlay.screenWidth - 35 && x < FadeOverlay.screenWidth && y > FadeOverlay.screenHeight - 35 && y < FadeOverlay.screenHeight) {
                    keyReleased(-7);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles soft keys for the splash, quit, exit and game-over screens first, then records the
     * key as action bits for update code. Synchronized with the update thread's key reads.
     */
    public synchronized void keyPressed(int keyCode) {
        lastKeyPressed = keyCode;
        if (state == 99) {
            if (splashActive) {
                // Left soft turns sound and music on, right turns both off; either ends the splash
                // and starts the intro.
                if (keyCode == softLeftKey) {
                    soundOn = true;
                    introRunning = true;
                    splashActive = false;
                    musicOn = true;
                } else if (keyCode == softRightKey) {
                    soundOn = false;
                    introRunning = true;
                    splashActive = false;
                    musicOn = false;
                }
            }
        } else if (state == 98) {
            // Quit confirmation: the left soft key returns to the quit menu with its second entry
            // selected; the right soft key moves to the exit screen (state 97). The left key is
            // not recorded, or the quit menu would take it at once as a choice of its entry.
            if (keyCode == softLeftKey) {
                quitMenu.cursor = 1;
                showMenu(quitMenu);
                return;
            } else if (keyCode == softRightKey) {
                state = 97;
            }
        } else if (state == 97) {
            // Left soft opens the portal page before exiting; right soft exits.
            if (keyCode == softLeftKey) {
                openUrl(true, false);
                exitApp();
            } else if (keyCode == softRightKey) {
                exitApp();
            }
        } else if (state == 200) {
            if (keyCode == softLeftKey) {
                showMenu(mainMenu);
                dispatchCommand(5, 0);
                dispatchCommand(3, 0);
            } else if (keyCode == softRightKey) {
                showMenu(mainMenu);
                dispatchCommand(5, 0);
                dispatchCommand(3, 0);
            }
        }
        // These two codes are never recorded as key bits.
        if (keyCode == -36 || keyCode == -37)
            return;
        try {
            // If keyToAction throws, the key bits, the hold timer and lastKeyCode all stay
            // unchanged.
            int bit = keyToAction(keyCode);
            keysDown |= bit;
            keysPressed |= bit;
            currentKey = bit;
            keyHoldTime = 0;
            // A new press restarts the hold timer with a 500 ms wait before the first repeat.
            keyRepeatDelay = 500;
            lastKeyCode = keyCode;
        } catch (Exception ignored) {
        }
        if ((keyCode == softRightKey || keyCode == 22 || keyCode == -22) && confirmed)
            confirmed = false;
    }

    /**
     * Clears only the held bit; a press still pending in keysPressed stays until consumed.
     */
    public synchronized void keyReleased(int keyCode) {
        try {
            int bit = keyToAction(keyCode);
            keysDown &= ~bit;
            if (bit == currentKey)
                currentKey = 0;
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws synchronously, so callers see the frame on screen before continuing.
     */
    public static void repaintScreen() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Enters the pause screen unless state 11 is active, the game is already paused or loading is
     * in progress. The state switch needs the text table, since state 4 paints texts[3].
     */
    private void checkResume() {
        pauseRequested = false;
        if (state == 11)
            return;
        clearKeys();
        if (state != 4 && !transitioning) {
            invoke(1);
            if (texts != null) {
                previousState = state;
                state = 4;
                needsRepaint = true;
            }
        }
    }

    /**
     * Clearing gameRunning also ends run's loop, which then runs its own shutdown calls.
     */
    public static void exitApp() {
        gameRunning = false;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public static void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    public static void restoreClip(Graphics graphics) {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Format: int image id (-1 for none), then bytes for frame count, cell width and cell height,
     * then a cell index and an extra byte per frame. With an image id of -1 frames stays null, so
     * only a count of 0 returns normally. IOException returns null.
     */
    public static SpriteFrame[] readSprites(DataInputStream stream) {
        try {
            int imageId = stream.readInt();
            int count = stream.read();
            int cellWidth = stream.read();
            int cellHeight = stream.read();
            SpriteFrame sheet = null;
            if (imageId != -1)
                sheet = new SpriteFrame(ResourceLoader.getResource(imageId));
            SpriteFrame[] frames = null;
            SpriteFrame[] cells = null;
            if (sheet != null) {
                // The sheet is cut row by row: a 64 by 32 sheet with 16 px cells gives 4 by 2
                // cells, and cell 5 starts at x 16, y 16.
                int cellsX = sheet.width / cellWidth;
                int cellsY = sheet.height / cellHeight;
                // Arrays are as large as the bigger of cell count and frame count, so frame
                // indexes up to count - 1 always have a slot.
                int max = Math.max(cellsX * cellsY, count);
                frames = new SpriteFrame[max];
                cells = new SpriteFrame[max];
                int cellIndex = 0;
                for (int y = 0; y < cellsY; y++) {
                    for (int x = 0; x < cellsX; x++) {
                        cells[cellIndex] = new SpriteFrame(sheet, x * cellWidth, y * cellHeight, cellWidth, cellHeight);
                        cellIndex++;
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                int cellRef = stream.read();
                int extra = stream.read();
                frames[i] = new SpriteFrame(cells[cellRef], extra);
            }
            System.gc();
            return frames;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * All images share one try, so the first missing file stops the rest and only a message is
     * printed.
     */
    public void initImages() {
        try {
            MenuItem.backgroundImage = Image.createImage("/queding.png");
            MenuItem.backImage = Image.createImage("/fanhui.png");
            gameLogo = Image.createImage("/gameLogo.png");
            soundAskImage = Image.createImage("/soundAsk.png");
            bgImage = Image.createImage("/bg.png");
            logoImages = new Image[6];
            for (int i = 0; i < 6; i++)
                logoImages[i] = Image.createImage("/logo" + i + ".png");
            logo51Image = Image.createImage("/logo51.png");
            logo52Image = Image.createImage("/logo52.png");
            exitImage = Image.createImage("/last.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
    }

    /**
     * The player is realized but not started; updateMusic starts it when sound was chosen. Volume
     * 60 is on the 0 to 100 VolumeControl scale.
     */
    public void startMusic() {
        try {
            music = Manager.createPlayer(Main.instance.getClass().getResourceAsStream("/sound1.mp3"), "audio/mpeg");
            music.realize();
            VolumeControl control = (VolumeControl) music.getControl("VolumeControl");
            if (control != null)
                control.setLevel(60);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the first intro frame: sound on starts the player, sound off closes it and drops the
     * reference.
     */
    public void updateMusic() {
        try {
            if (soundOn) {
                if (music != null)
                    music.start();
            } else {
                music.close();
                music = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Frees everything used only by the opening sequence, including introScript, so the intro
     * cannot be replayed afterwards.
     */
    public void releaseImages() {
        gameLogo = null;
        soundAskImage = null;
        bgImage = null;
        if (logoImages != null) {
            for (int i = 0; i < logoImages.length; i++)
                logoImages[i] = null;
            logoImages = null;
        }
        logo51Image = null;
        logo52Image = null;
        if (music != null)
            music.close();
        music = null;
        introScript = null;
        System.gc();
    }

    /**
     * Draws introScript[introFrame]: black fill, centered background, then up to three column
     * images at logoOffsetX plus the column x. Example: a column entry (2, 16) draws logoImages[2]
     * centered at y 126.
     */
    public void paintIntro(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        graphics.drawImage(bgImage, (canvasWidth - bgImage.getWidth()) / 2, (canvasHeight - bgImage.getHeight()) / 2, 0);
        for (int i = 0; i < 3; i++) {
            if (introScript[introFrame][i * 2] != -1) {
                int x = introX[i];
                if (introScript[introFrame][i * 2] == 3)
                    x = introX[0];
                else if (introScript[introFrame][i * 2] == 4)
                    x = introX[2];
                if (introScript[introFrame][i * 2] == 5) {
                    int[] offsets = {0, -1, -1};
                    if (introScript[introFrame][i * 2 + 1] == introKinds[0]) {
                        // Anchor 1 | 0x10 is horizontal center plus top; the first column gets no
                        // x nudge, the others shift one pixel left.
                        graphics.drawImage(logo51Image, logoOffsetX + x + offsets[i], 83, 1 | 0x10);
                    } else if (introScript[introFrame][i * 2 + 1] == introKinds[1]) {
                        graphics.drawImage(logoImages[introScript[introFrame][i * 2]], logoOffsetX + x, 110, 3);
                    } else if (introScript[introFrame][i * 2 + 1] == introKinds[2]) {
                        graphics.drawImage(logo52Image, logoOffsetX + x + offsets[i], 82, 1 | 0x10);
                    }
                } else {
                    graphics.drawImage(logoImages[introScript[introFrame][i * 2]],
                            logoOffsetX + x, introScript[introFrame][i * 2 + 1] + 100 + 10, 3);
                }
            }
        }
    }

    /**
     * Both flags lead to the same fixed address, handed to platformRequest; errors are only
     * printed.
     */
    public void openUrl(boolean flag, boolean flag2) {
        try {
            String url = flag2 ? "http://portal.example/go" : "http://portal.example/go";
            if (url != null)
                Main.instance.platformRequest(url);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * State 500 prompt. The left soft key is checked during paint, so the return to previousState
     * happens on the first repaint after the press.
     */
    public void paintPressPrompt(Graphics graphics) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        GameUtil.drawWhiteOutlinedText(graphics, "按左软键继续", canvasWidth >> 1, canvasHeight >> 1, 1 | 0x10,
                GameCanvas.smallFont);
        GameUtil.drawWhiteOutlinedText(graphics, "确定", 5, canvasHeight - 20, 0, GameCanvas.smallFont);
        if (lastKeyPressed == softLeftKey) {
            lastKeyPressed = 0;
            restorePreviousState();
            lastKeyPressed = 0;
            clearKeys();
        }
    }

    /**
     * Game-over screen. lastKeyPressed is cleared on every paint, so only a left soft press made
     * between two paints returns to the main menu here; keyPressed in state 200 also handles both
     * soft keys.
     */
    public void paintGameOver(Graphics graphics) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        GameUtil.drawWhiteOutlinedText(graphics, "游戏结束", canvasWidth >> 1, canvasHeight >> 1, 1 | 0x10, GameCanvas.smallFont);
        GameUtil.drawWhiteOutlinedText(graphics, "返回", canvasWidth - GameUtil.defaultFont.stringWidth("确认") - 6, canvasHeight - 20, 0, GameCanvas.smallFont);
        if (lastKeyPressed == softLeftKey) {
            lastKeyPressed = 0;
            showMenu(mainMenu);
            dispatchCommand(5, 0);
            dispatchCommand(3, 0);
            lastKeyPressed = 0;
        }
        lastKeyPressed = 0;
    }

    /**
     * Fills a rounded rectangle one pixel larger than the given box on the left and top edges,
     * with corner arcs of 5.
     */
    public void drawRoundButton(int x, int y, int width, int height, int color, Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRoundRect(x - 1, y - 1, width + 1, height + 1, 5, 5);
    }
}
