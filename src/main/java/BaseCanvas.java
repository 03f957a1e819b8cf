import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Base game canvas that starts a thread running itself once constructed.
 */
public abstract class BaseCanvas extends Canvas
        implements Runnable
{

    public static int frameCounter = 0;
    public byte[][] levelTiles = null;
    public byte[][] levelMap = null;
    public int currentLevel = 0;
    public int selectedIndex = -1;
    public int menuState = 0;
    public int[] scoreBuffer = new int[16];
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int gameWidth = 0;
    public static int gameHeight = 0;
    protected boolean running = true;
    public boolean paused = false;
    protected MIDlet midlet = null;
    private Thread gameThread;
    public int stage = 0;
    protected Marker menuScreen = null;
    protected Marker gameScreen = null;
    protected GameUi dialog = null;
    /**
     * Font.getFont(0, 0, 8) is system face, plain style, small size.
     */
    public static final Font defaultFont = Font.getFont(0, 0, 8);
    public static Graphics graphics = null;

    public static boolean soundEnabled = false;
    public static BaseCanvas instance = null;
    public static Player[] playersA = new Player[10];
    public static Player[] playersB = new Player[10];
    public static boolean musicEnabled = true;
    public static boolean sfxEnabled = true;
    public static int[] soundIds = new int[50];
    public static int[] soundVolumes = new int[50];
    private short[] keyStates = null;
    public static boolean inMenu = false;
    public static int lastKeyCode = -1;
    public static int lastAction = -1;
    public static int timeLimit = 800;
    public static boolean debugMode = false;
    public static int difficulty = 0;
    private static int[] tempBuffer = null;
    private int pendingAction = 0;
    private byte lastDirection = 2;
    private byte currentDirection = -1;
    private int delayCounter = 0;
    private int idleCounter = 0;
    private boolean hasFocus = false;

    /**
     * Passes a null MIDlet; subclasses using midlet must use the other constructor.
     */
    public BaseCanvas()
    {
        this(null);
    }

    /**
     * Creates a new BaseCanvas instance with the specified MIDlet.
     * Sets full screen mode and starts the game loop thread.
     * 
     * @param midlet The MIDlet instance
     */
    public BaseCanvas(MIDlet midlet)
    {
        // Full screen is set before reading size so width and height cover the whole display.
        super.setFullScreenMode(true);

        this.midlet = midlet;

        // Set screen dimensions
        screenWidth = getWidth();
        screenHeight = getHeight();
        gameWidth = getWidth();
        gameHeight = getHeight();

        // Initialize game-specific components
        initialize();

        // Start game loop thread
        this.gameThread = new Thread(this);
        // The canvas starts its own loop on construction; running and paused govern it.
        gameThread.start();
    }

    /**
     * Initializes game-specific components.
     * Must be implemented by subclasses to set up their specific game state.
     */
    protected abstract void initialize();
}
