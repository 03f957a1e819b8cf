/*
 * Runs one game session: it loads a level's tile map, sprites, placed objects and event scripts
 * from packed resources, then each frame steps objects, event scripts, proximity activation,
 * collisions and the camera, and paints the result. The integer `state` picks the branch in both
 * update and render: 0, 1 and 3 are play, 2 resumes from a snapshot, 4 is the shop, 5 is the image
 * slideshow and 6 the credits. Objects are never added to or removed from the live lists while
 * they are being iterated; requests go into pending queues that applyPendingChanges flushes after
 * the frame's updates. Event scripts run as chains of Command objects kept in activeEvents, and
 * finishing one step schedules the next step or the follow-up events. Gold, inventory and option
 * flags outlive startLevel calls and are written to and read from save byte arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Registers itself through static fields (GameSprite.level, Command.state) so sprites and commands
 * can reach the level, and acts as the listener for the options and reward menus it creates,
 * receiving choices in onMenuAction.
 */
public class GameUi implements Callback {
    private GameCanvas midlet;
    /**
     * Dispatch key for update and render: 0, 1 and 3 share the play branch (1 also shows the
     * dialog instead of the HUD, 3 waits for the fade before leaving), 2 resumes, 4 shop, 5
     * slideshow, 6 credits.
     */
    public int state;
    public int selectedCell = -1;
    Image bgImage = null;
    public static final int[] dimensions = {36, 48};
    public static final int[] frameSizes = {57, 57};
    public static final byte[][] tileData = {new byte[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};
    public Sprite playerSprite;
    public SpriteFrame tileLayer;
    public Sprite[] sprites;
    /**
     * Sheets loaded into sprites[] by startLevel; the hero is built from sprites[heroSpriteId], so
     * any hero sprite id passed to startLevel must be in this list (its callers pass 2 and
     * 9).
     */
    public static final int[] uniqueSpriteIds = {2, 9, 152, 153, 3, 6, 10};
    public Sprite hudSprite = null;
    public static Sprite cursorSprite = null;
    public static Sprite iconSprite = null;
    public Sprite[] coinSprites;
    public Sprite shopItemSprite = null;
    /**
     * Coin values, smallest first, that GameSprite splits dropped gold into; entry i pairs with
     * spriteIds[i], the coin sheet loaded into coinSprites[i].
     */
    public static final byte[] coinValues = {10, 25, 50};
    public static final int[] spriteIds = {167, 168, 166};
    public byte[][] tileCodes;
    /**
     * Draw list, kept in ascending stateFlag order by applyPendingChanges so later layers paint on
     * top.
     */
    public Vector visibleObjects;
    /**
     * Objects updated first each frame; update rebuilds it every frame in descending body position
     * order and drops objects whose aiState is 0.
     */
    public Vector activeObjects;
    /**
     * Seven buckets indexed by layer, used for pairwise collision tests; objects with
     * layer of 7 or more are kept out of every bucket.
     */
    public Vector[] objectsByLayer;
    public Vector movingObjects;
    /**
     * Requests collected during a frame and applied together by applyPendingChanges, so no live
     * Vector changes while update loops over it.
     */
    public Vector pendingAdd = new Vector();
    public Vector pendingRemove = new Vector();
    public Vector pendingActive = new Vector();
    public GameSprite hero;
    public GameSprite bonusActor;
    public static int elapsedTime;
    public byte[][] tileDefs;
    /**
     * Number of tile types the map defines; the next three ids (A, B, C) are synthetic ids that
     * getTile returns for cells above, beside and below the bounds.
     */
    public static int tileTypeCount;
    public static int tileIdA;
    public static int tileIdB;
    public static int tileIdC;
    /**
     * Four-entry collision rows, indexed by side in getTileCollision, that loadMap assigns to the
     * empty id and the three synthetic ids; flagSolidTile and flagClosed refer to the same array
     * as flagTrue.
     */
    public static final byte[] flagTrue = {1, 0, 0, 0};
    public static final byte[] flagSolidTile = flagTrue;
    public static final byte[] flagOpen = {0, 0, 0, 1};
    public static final byte[] flagClosed = flagTrue;
    public SpriteFrame[] layers;
    public byte[] tileIds;
    public int mapWidth;
    public int mapHeight;
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Tile width and height in map pixels; loadMap and setBounds multiply tile counts by these,
     * e.g. a 40-tile-wide map is 640 pixels.
     */
    public int tileWidth = 16;
    public int tileHeight = 16;
    /**
     * Top-left corner of the view in map pixels; render offsets the camera by the shake for one
     * paint and then restores it.
     */
    public int cameraX;
    public int cameraY;
    public int viewWidth;
    public int viewHeight;
    public int scaledWidth;
    public int scaledHeight;
    /**
     * Camera limits in tiles (mapLeft..mapRight, mapTop..mapBottom) with their pixel versions in
     * boundX..boundH, both set together by setBounds.
     */
    public int mapLeft;
    public int mapTop;
    public int mapRight;
    public int mapBottom;
    public int boundX;
    public int boundY;
    public int boundW;
    public int boundH;
    /**
     * Shake offset added to the camera for painting only; while shakeAmount is positive, update
     * flips its sign every frame and picks a new random size below shakeAmount.
     */
    public int shakeX;
    public int shakeY;
    public int shakeAmount;
    public int shakeCounter;
    /**
     * Taken from levelBackdrops[level][2]; when non-zero, drawLayerRow draws nothing and the top
     * backdrop is drawn once without its second copy.
     */
    public int hidden = 0;
    public GameSprite cameraTarget;
    /**
     * A focus of -1 makes moveCamera follow cameraTarget; any other value is a fixed map point for
     * the camera to centre on.
     */
    public int focusX = -1;
    public int focusY = -1;
    public boolean cameraSettled;
    /**
     * Camera speed cap in pixels per second; -1 means no cap beyond the quarter-distance easing.
     */
    public int maxCamSpeed = -1;
    /**
     * Per theme: entry 0 fills the band above the top backdrop, entry 1 the band below it, entry 2
     * the area under the horizon in theme 0.
     */
    public static final int[][] bgColors = {{3426360, 2762027, 5669738}, {1320508, 859945, 0}, {470312, 2835264, 5011570}};
    public SpriteFrame topBackground;
    public SpriteFrame bottomBackground;
    public int themeIndex;
    public int levelIndex = 0;
    public SpriteFrame[] tileImages;
    public byte[] overlayMap;
    public int overlayCols;
    public int overlayRows;
    public SpriteFrame healthBar;
    /**
     * Per object type tables, all indexed by the type id read in loadMap and sized by its sprite
     * count; createActor reads one entry from each.
     */
    public Sprite[] objectSprites;
    public byte[][] objectFrameData;
    public byte[] objectSequences;
    public boolean[] flippedFlags;
    public byte[] objectDepths;
    public int[] activationMarginX;
    public int[] activationMarginY;
    /**
     * Per placement tables indexed by placement number; objectStates starts at 0 and becomes 1
     * once activateNearbyObjects has spawned that placement.
     */
    public short[] objectTypes;
    public short[] objectXs;
    public short[] objectYs;
    public byte[] objectStates;
    public boolean[] objectFlags;
    public byte[] objectLevels;
    /**
     * Forty short slots filled by map command type 1; slots the map does not set stay 0.
     */
    public short[] eventParams;
    /**
     * Event tables indexed by event slot: the event's id, whether it re-triggers itself when done,
     * the ids it triggers otherwise, and its script steps.
     */
    public int[] eventIdsTable;
    public boolean[] eventRepeats;
    public int[][] eventTargets;
    public Vector activeEvents;
    public Vector finishedEvents;
    public byte[][][] eventScripts;
    /**
     * Shop tables share the shape [category][item]: text id of the item name, price, and stat
     * value; row 3 of the names overlaps row 2 in three ids.
     */
    public short[][] shopItemIds = {new short[]{88, 89, 90, 91, 92, 93, 94, 95, 96, 97}, new short[]{100, 101, 102, 103, 104, 105, 106, 107, 108, 109}, new short[]{111, 112, 113, 114, 115, 116, 117, 118, 119, 120}, new short[]{118, 119, 120, 121, 122, 123, 124, 125, 126, 127}, new short[]{128, 129, 130, 131, 132, 133, 134, 135, 136, 137}};
    public int[][] shopPrices = {new int[]{0, 1000, 2000, 4000, 6000, 10000, 18000, 22000, 28000, 32000}, new int[]{500, 1000, 2000, 4000, 6000, 10000, 18000, 22000, 28000, 32000}, new int[]{0, 1000, 2000, 4000, 6000, 10000, 18000, 22000, 28000, 32000}, new int[]{500, 1000, 2000, 4000, 6000, 10000, 18000, 22000, 28000, 32000}, new int[]{500, 1000, 2000, 4000, 6000, 10000, 18000, 22000, 28000, 32000}};
    /**
     * Each stat row grows as the sum of the two previous entries, e.g. 10, 20, 30, 50, 80.
     */
    public short[][] shopStats = {new short[]{10, 20, 30, 50, 80, 130, 210, 340, 550, 890}, new short[]{5, 10, 15, 25, 40, 65, 105, 170, 275, 445}, new short[]{10, 15, 25, 40, 65, 105, 170, 275, 445, 720}, new short[]{10, 15, 25, 40, 65, 105, 170, 275, 445, 720}, new short[]{10, 15, 25, 40, 65, 105, 170, 275, 445, 720}};
    public byte[][][] shopData;
    public boolean inputEnabled = true;
    public int viewCenterX;
    public int viewCenterY;
    /**
     * Five categories of item indices; categories 0 to 3 hold a single equipped index in slot 0
     * (-1 for none), while category 4 grows by one byte per addItem.
     */
    public byte[][] inventory = new byte[5][0];
    /**
     * Copy of inventory taken at each startLevel; state 2 puts it back before resuming.
     */
    public byte[][] savedInventory;
    public int levelStartGold;
    public int lastAddedCategory;
    public int lastAddedItem;
    public int savedTitleTextId, savedEndingTextId, savedEndingIndex;
    public GameObject targetActor;
    public MenuItem activeMenu;
    public int effectCountdown;
    public int flashPhase;
    public boolean enemiesPaused = false;
    public String subtitleText;
    public int subtitleElapsed;
    public int fadeTime;
    public int effectKind;
    /**
     * Shared across instances and capped at 999999 by addGold; displayedGold trails it for the
     * counting animation.
     */
    public static int gold = 500;
    public int displayedGold = gold;
    public int pendingMusic = -1;
    public boolean pendingReset = false;
    public int debugOverlay;
    public int showMemory;
    public int minSpeed = -100;
    public int maxSpeed = -100;
    /**
     * Key sequences watched by update; completing entry 0 opens the options menu.
     */
    public static final char[][] cheatCodes = {new char[]{'2', '4', '8', '6', '2', '4', '8', '6'}, new char[]{'1', '3', '9', '7', '1', '3', '9', '7'}};
    /**
     * Per cheat code, how many keys of its sequence have been matched so far.
     */
    public byte[] cheatProgress = new byte[cheatCodes.length];
    public boolean[] cheatTriggered = new boolean[cheatCodes.length];
    public MenuItem optionsMenu;
    public int titleTextId = -1;
    public int endingTextId = -1;
    public int minimapPoint = 0;
    public int saveSlot = 0;
    public int spareSlot = 0;
    public int endingIndex = 0;
    /**
     * Labels for the options menu, indexed by the option id used in getOptionValue, setOptionValue
     * and getOptionLabel.
     */
    public static final String[] optionNames = {"gravity", "initial jump speed", "control type", "jump count", "invincible", "horizontal collision", "camera debug", "show FPS", "show memory", "pause enemies"};
    /**
     * Eleven flags saved by writeSettings; render reads the flag at endingIndex to decide whether
     * to append a marker to the dialog title.
     */
    public static boolean[] optionValues = {true, false, false, false, false, false, false, false, false, false, false};
    /**
     * Priority used by queueAction: a lower value replaces the queued action, so the -1 entries
     * win over every positive one.
     */
    public static final byte[] actionPriority = {-1, -1, -1, -1, -1, 5, 4, 3, 2, 0, 6};
    public int queuedAction = -1;
    private int[] mapOffsets = null;
    public static MenuItem messageMenu;
    /**
     * Gold granted by setChapter, indexed by chapter number.
     */
    public static final int[] chapterGold = {200, 400, 600, 800, 1400, 2000, 4000, 8000, 9000, 1000};
    static int currentChapter = 0;
    public int lastChapter = 0;
    public int camMemX;
    public int camMemY;
    public int camLastX;
    public int camLastY;
    /**
     * Indexed by getLevelTier, which returns only 1 to 10, so entry 0 is never read by
     * getEnemyReward.
     */
    public static final int[] levelCosts = {10, 10, 20, 30, 50, 80, 130, 210, 340, 550, 890};
    public static final byte[] itemKinds = {7, 8, 2};
    public static final byte[] itemLevels = {3, 3, 3};
    public SpriteFrame titleBackground;
    public MenuItem slideMenu;
    public int nextState;
    public SpriteFrame slideBackground = null;
    public SpriteFrame[] slideImages = null;
    /**
     * Resource ids of the seven slideshow images shown in order by renderSlideshow; slideTextIds holds
     * the text id drawn under each.
     */
    public static final int[] slideImageIds = {3538944, 3604480, 3670016, 3735552, 3801088, 3866624, 3932160};
    public static final int[] slideTextIds = {57, 58, 59, 60, 61, 62, 63};
    public boolean autoPlay;
    public int slideTimer;
    private int slideIndex = 0;
    /**
     * Credit scroll speed in 1/1024 pixel per second, i.e. 30720 / 1024 = 30 pixels per second.
     */
    public static int scrollSpeed = 30720;
    public int scrollPos;
    public String[] creditLines;
    public SpriteFrame levelImage;
    public SpriteFrame levelOverlay;
    public Sprite auxSpriteA;
    public Sprite auxSpriteB;
    public Sprite[] auxSprites;
    public static final int[] itemAmmo = {0, 0, 0, 0};
    public int statusBarHeight;
    public byte[] eventFlags;
    public byte[] eventIds;
    public short[] spawnXs;
    public short[] spawnYs;
    public byte[] spawnKinds;
    public byte[] objectIds;
    public boolean[] objectAlive;
    public boolean[] objectActive;
    public int activeObjectIndex;
    public int minDistance;
    public int bestIndex;
    public int[] triggeredList;
    public int pendingIndex = -1;
    public byte[][] objectTypeTable;
    public byte[][] objectActions;
    public byte[][] objectRows;
    public short[][] messageKeys;
    public boolean[][] spawnedFlags;
    public boolean[][] consumedFlags;
    public boolean[][] activatedFlags;
    public byte[][] eventSlots;
    public byte[][][] triggerTiles;
    public byte[][][] triggerIds;
    public byte[][][][] triggerActions;
    public short[][] triggerRewards;
    public byte[][][][] triggerMessages;
    public byte[] saveData;
    public MenuItem confirmMenu;
    public String statusText = "";
    public static boolean restartRequested = false;
    public static boolean dialogOpen;
    public MenuItem[] menus;
    public int shopCategory;
    public int shopSelection;
    public SpriteFrame[] decorSprites;
    public SpriteFrame decorLayer;
    public int[] shopIndices;
    public short[][] shopSlots;
    public int lastSelection;
    public int lastCategory = -1;
    public static int shopMessageId = 218;
    /**
     * Per level: top backdrop resource, bottom backdrop resource or -1, and the hidden flag; the
     * last entry (level 33) is null, so startLevel sets no backdrops for that level.
     */
    private static final int[][] levelBackdrops = {{4915200, -1, 1}, {4915200, -1, 1}, {4915200, -1, 1}, {4915200, -1, 1}, {4128768, 4194304, 0}, {4128768, 4194304, 0}, {4128768, 4194304, 0}, {4915200, -1, 1}, {4915200, -1, 1}, {4128768, 4194304, 0}, {4128768, 4194304, 0}, {4128768, 4194304, 0}, {4915200, 4980736, 1}, {4915200, 4980736, 1}, {4915200, 4980736, 1}, {4915200, -1, 1}, {4915200, -1, 1}, {4915200, -1, 1}, {4915200, -1, 1}, {4128768, 4194304, 0}, {4128768, 4194304, 0}, {4128768, 4194304, 0}, {4128768, 4194304, 0}, {4915200, 4980736, 1}, {4915200, 4980736, 1}, {4915200, 4980736, 1}, {4915200, -1, 1}, {4915200, -1, 1}, {4915200, -1, 1}, {4915200, -1, 1}, {4915200, -1, 1}, {4915200, -1, 1}, {4915200, -1, 1}, null};
    /**
     * Music id per level; startLevel dispatches it and the first play-state update starts it
     * through pendingMusic.
     */
    public static final byte[] levelMusic = {3, 3, 3, 3, 4, 4, 4, 2, 2, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2, 4, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 0};
    // angle offsets indexed by the x/y share (in tenths) of a direction vector
    private static final byte[] angleTable = {45, 27, 18, 14, 11, 9, 8, 7, 6, 6, 63, 45, 34, 27, 22, 18, 16, 14, 13, 11, 72, 56, 45, 37, 31, 27, 23, 21, 18, 17, 76, 63, 53, 45, 39, 34, 30, 27, 24, 22, 79, 68, 59, 51, 45, 40, 36, 32, 29, 27, 81, 72, 63, 56, 50, 45, 41, 37, 34, 31, 82, 74, 67, 60, 54, 49, 45, 41, 38, 35, 83, 76, 69, 63, 58, 53, 49, 45, 42, 39, 84, 77, 72, 66, 61, 56, 52, 48, 45, 42, 84, 79, 73, 68, 63, 59, 55, 51, 48, 45};
    /**
     * 360 sine values scaled by 1024, filled once by initTrigTables, which the constructor runs
     * before any sin or cos call.
     */
    private static short[] sinTable;
    /**
     * Byte offsets of each sprite in "/sgp", read from the resource header on the first load and
     * reused by all three loaders afterwards.
     */
    private static int[] resourceOffsets = null;

    /**
     * Reports the current value of a debug option; options 0 and 1 are stored shifted left by 10,
     * so a stored 5120 reads as 5, and toggles such as 9 report 0 since their state lives
     * elsewhere.
     */
    public int getOptionValue(int optionId) {
        switch (optionId) {
            case 0:
                return hero.gravity >> 10;
            case 1:
                return GameSprite.jumpSpeed >> 10;
            case 2:
                return hero.params[1];
            case 3:
                return hero.params[6];
            case 4:
                return hero.hitPoints;
            case 5:
                return hero.collisionFlags;
            case 6:
                return debugOverlay;
            case 7:
                return GameCanvas.debugLevel;
            case 8:
                return showMemory;
            case 9:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Menu left/right sends getOptionValue(id) minus or plus one; numeric options take that value,
     * while options 4, 5 and 9 ignore it and simply toggle their state.
     */
    public void setOptionValue(int optionId, int value) {
        switch (optionId) {
            case 0:
                hero.gravity = value << 10;
                return;
            case 1:
                GameSprite.jumpSpeed = value << 10;
                return;
            case 2:
                // Clamps the control type to 0 or 1, e.g. a request of 2 stays at 1 and -1 becomes
                // 0.
                hero.params[1] = ((value < 0 ? 0 : value) > 1 ? 1 : value < 0 ? 0 : value);
                return;
            case 3:
                hero.params[6] = value < 0 ? 0 : value;
                return;
            case 4:
                // A speed of -1 marks invincibility; switching it off puts back the stat of the
                // equipped category 2 item.
                if (hero.hitPoints == -1) {
                    hero.hitPoints = getShopStat(2, 0);
                    return;
                } else {
                    hero.hitPoints = -1;
                    return;
                }
            case 5:
                if ((hero.collisionFlags & 1) != 0) {
                    hero.collisionFlags &= -2;
                    return;
                } else {
                    hero.collisionFlags |= 1;
                    return;
                }
            case 6:
                if (value <= 0) {
                    debugOverlay = 0;
                    return;
                } else {
                    debugOverlay = 1;
                    return;
                }
            case 7:
                if (value <= 0) {
                    GameCanvas.debugLevel = 0;
                    return;
                }
                GameCanvas.debugLevel = 1;
                return;
            case 8:
                if (value <= 0) {
                    showMemory = 0;
                    return;
                } else {
                    showMemory = 1;
                    return;
                }
            case 9:
                enemiesPaused = !enemiesPaused;
                return;
            default:
                return;
        }
    }

    /**
     * Builds a menu row for one option: toggles are shown as on/off or yes/no, the rest as the
     * number from getOptionValue.
     */
    public String getOptionLabel(int optionId) {
        String valueStr;
        switch (optionId) {
            case 2:
                if (hero.params[1] == 0) {
                    valueStr = "context sensitive";
                    break;
                } else {
                    valueStr = "5: sword and 0: gun";
                    break;
                }
            case 4:
                if (hero.hitPoints == -1) {
                    valueStr = "on";
                    break;
                } else {
                    valueStr = "off";
                    break;
                }
            case 5:
                if ((hero.collisionFlags & 1) != 0) {
                    valueStr = "on";
                    break;
                } else {
                    valueStr = "off";
                    break;
                }
            case 6:
                if (debugOverlay == 1) {
                    valueStr = "on";
                    break;
                } else {
                    valueStr = "off";
                    break;
                }
            case 7:
                if (GameCanvas.debugLevel == 1) {
                    valueStr = "on";
                    break;
                } else {
                    valueStr = "off";
                    break;
                }
            case 8:
                if (showMemory == 1) {
                    valueStr = "on";
                    break;
                } else {
                    valueStr = "off";
                    break;
                }
            case 9:
                if (enemiesPaused) {
                    valueStr = "yes";
                    break;
                } else {
                    valueStr = "no";
                    break;
                }
            default:
                valueStr = String.valueOf(getOptionValue(optionId));
                break;
        }
        // The name and value are separated by two spaces, e.g. "jump count  2".
        return optionNames[optionId] + "  " + valueStr;
    }

    /**
     * Sets the static back-references before any level loads, so sprites and commands created
     * during enterLevel can reach this instance; any exception is printed and leaves the object
     * partly set up.
     */
    public GameUi(GameCanvas midlet, boolean unlocked) {
        try {
            GameCanvas.animateProgress(40, 2048);
            this.midlet = midlet;
            GameSprite.level = this;
            Command.state = this;
            initTrigTables();
            loadQuestTables();
            if (unlocked) {
                // The unlocked variant replaces the shared flags so that entry 1 is also set
                // before entering the level.
                optionValues = new boolean[]{true, true, false, false, false, false, false, false, false, false, false};
                enterLevel();
                return;
            }
            enterLevel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down the level and clears the static back-references so the old instance is no longer
     * reachable through GameObject.level or Command.state.
     */
    public void releaseResources() {
        unloadLevel();
        Command.state = null;
        GameObject.level = null;
        Sprite.clearCaches();
    }

    /**
     * Creates empty object lists; the seven type buckets line up with the rows of
     * GameObject.solidMask used in the collision pass.
     */
    public void initLists() {
        this.visibleObjects = new Vector();
        this.activeObjects = new Vector();
        this.movingObjects = new Vector();
        this.objectsByLayer = new Vector[7];
        for (int i = 0; i < 7; i++) {
            this.objectsByLayer[i] = new Vector();
        }
        this.pendingAdd = new Vector();
        this.pendingRemove = new Vector();
        this.pendingActive = new Vector();
    }

    /**
     * Drops all object lists; until initLists runs again, queueForAdd or the play branch of update
     * would fail on the null Vectors.
     */
    public void clearLists() {
        this.visibleObjects = null;
        this.activeObjects = null;
        this.movingObjects = null;
        this.objectsByLayer = null;
        this.pendingAdd = null;
        this.pendingRemove = null;
        this.pendingActive = null;
    }

    /**
     * Releases each loaded sheet's images before dropping the array; empty slots in the 169-entry
     * table are skipped.
     */
    public void unloadSprites() {
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; i++) {
                if (this.sprites[i] != null) {
                    this.sprites[i].releaseImages();
                }
            }
            this.sprites = null;
        }
    }

    /**
     * Loads and starts a level; the order matters: the old level is unloaded first, view sizes are
     * set before loadMap (which uses them for activation radii), and the hero exists before
     * loadMap runs the map's placement commands on it.
     */
    public void startLevel(int heroSpriteId, int heroSequence, int theme, int level, int layer, int action, boolean hasEvent) {
        GameCanvas.instance.isPainting = true;
        FadeOverlay.invoke(1);
        GameCanvas.transition(true, true);
        unloadLevel();
        this.themeIndex = theme;
        this.levelIndex = level;
        this.viewWidth = GameCanvas.screenWidth;
        this.viewHeight = GameCanvas.screenHeight;
        // scaledWidth and scaledHeight must be ready here because loadMap derives default object
        // activation margins from them.
        this.scaledWidth = screenToMapX(this.viewWidth);
        this.scaledHeight = screenToMapY(this.viewHeight);
        initLists();
        this.activeEvents = new Vector(5);
        this.finishedEvents = new Vector(2);
        GameCanvas.animateProgress(60, 512);
        // Sized to hold sprite ids up to 168, the highest id loaded here (spriteIds
        // includes 168).
        this.sprites = new Sprite[169];
        for (int i = 0; i < uniqueSpriteIds.length; i++) {
            loadSpriteSheet(uniqueSpriteIds[i]);
            this.sprites[uniqueSpriteIds[i]].startSequence(0, 0);
        }
        this.hudSprite = loadSpriteInstance(151);
        this.hudSprite.startSequence(0, 0);
        this.healthBar = new SpriteFrame(4325376);
        this.playerSprite = loadSpriteInstance(131);
        this.playerSprite.startSequence(0, 0);
        iconSprite = loadSpriteInstance(4);
        this.shopItemSprite = loadSprite(150);
        this.coinSprites = new Sprite[coinValues.length];
        for (int i = 0; i < this.coinSprites.length; i++) {
            this.coinSprites[i] = loadSpriteInstance(spriteIds[i]);
        }
        // Level 33 always uses hero sheet 9, sequence 37, regardless of the arguments, and later
        // sets state 1.
        if (level == 33) {
            heroSpriteId = 9;
            heroSequence = 37;
        }
        // Created before loadMap because map commands 0 and 2 move this hero; it enters the lists
        // through the pending queue at the first applyPendingChanges.
        this.hero = new GameSprite(this.sprites[heroSpriteId], heroSequence, 0, false, null, false, 0, 0, 0);
        queueForAdd(this.hero);
        // Only three-entry rows set backdrops, so the null row of level 33 leaves both backdrops
        // and the hidden flag untouched.
        int[] backdrop = levelBackdrops[level];
        if (backdrop != null && backdrop.length == 3) {
            if (backdrop[0] != -1) {
                this.topBackground = new SpriteFrame(backdrop[0]);
            }
            if (backdrop[1] != -1) {
                this.bottomBackground = new SpriteFrame(backdrop[1]);
            }
            this.hidden = backdrop[2];
        }
        this.inputEnabled = true;
        this.effectKind = -1;
        this.enemiesPaused = false;
        this.shakeAmount = 0;
        this.shakeCounter = 0;
        this.shakeX = 0;
        this.shakeY = 0;
        GameCanvas.setProgress(80);
        loadMap(level, layer);
        GameCanvas.setProgress(100);
        this.focusX = -1;
        this.focusY = -1;
        this.cameraTarget = this.hero;
        // An instant move snaps the camera onto the hero so the first frame does not pan in from
        // the previous level's position.
        moveCamera(0, true);
        this.displayedGold = gold;
        this.levelStartGold = gold;
        // Deep copy of each category so later purchases or rewards do not alter the snapshot that
        // state 2 restores.
        this.savedInventory = new byte[5][];
        for (int i = 0; i < 5; i++) {
            this.savedInventory[i] = new byte[this.inventory[i].length];
            for (int j = 0; j < this.inventory[i].length; j++) {
                this.savedInventory[i][j] = this.inventory[i][j];
            }
        }
        GameCanvas.fadeState = 1;
        GameCanvas.fadeAlpha = 800;
        // The same music id is dispatched now and kept in pendingMusic so the first play-state
        // update plays it once.
        byte music = levelMusic[level];
        FadeOverlay.dispatchCommand(5, music);
        this.pendingMusic = music;
        if (level == 33) {
            this.state = 1;
        } else {
            this.state = 0;
        }
        GameCanvas.transition(false);
    }

    /**
     * Goes to the shop if any saved object is still alive, otherwise restarts at the first object
     * with a free slot.
     */
    public void resumeGame() {
        int[] savedObjects = findSavedObjects();
        if (savedObjects != null) {
            enterShop(savedObjects);
        } else {
            restoreCheckpoint();
        }
    }

    /**
     * Walks saveData from the end, keeping positions whose kind-1 object is alive, so the result
     * lists later entries first; returns null rather than an empty array when none qualify.
     */
    public int[] findSavedObjects() {
        int size = 0;
        int[] indices = new int[this.saveData.length];
        for (int i = this.saveData.length - 1; i >= 0; i--) {
            if (this.objectAlive[findObjectIndex(this.saveData[i], 1)]) {
                indices[size++] = i;
            }
        }
        if (size > 0) {
            int[] trimmed = new int[size];
            System.arraycopy(indices, 0, trimmed, 0, size);
            return trimmed;
        }
        return null;
    }

    /**
     * Picks the first object type with a free slot, finds its kind-0 object, and starts that
     * object's level with the row and action recorded for the slot.
     */
    public void restoreCheckpoint() {
        FadeOverlay.invoke(1);
        FadeOverlay.dispatchCommand(6, 0);
        int objectType = findReadyObject();
        int objectIndex = findObjectIndexByType(objectType, 0);
        int slotIdx = findFreeSlot(objectType);
        this.activeObjectIndex = objectIndex;
        this.statusText = GameCanvas.getText(this.messageKeys[this.objectIds[this.activeObjectIndex]][slotIdx]);
        // The theme comes from spawnKinds, the level from eventIds and the map set (layer) from
        // objectRows for the chosen slot.
        startLevel(2, 0, this.spawnKinds[objectIndex], this.eventIds[objectIndex], this.objectRows[objectType][slotIdx], this.objectActions[objectType][slotIdx], this.eventSlots[objectType][slotIdx] != -1);
    }

    /**
     * First object type, in table order, that has a spawned but unconsumed slot; -1 when none
     * does.
     */
    public int findReadyObject() {
        for (int i = 0; i < this.objectTypeTable.length; i++) {
            if (findFreeSlot(i) != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the pending action with the lowest actionPriority; update clears queuedAction at the end
     * of every frame, so a queued action lasts one frame.
     */
    public void queueAction(int action) {
        if (this.queuedAction == -1 || actionPriority[action] < actionPriority[this.queuedAction]) {
            this.queuedAction = action;
        }
    }

    /**
     * Releases everything startLevel and loadMap built, including activeEvents, which makes
     * applyPendingChanges and activateNearbyObjects return early until the next level loads.
     */
    public void unloadLevel() {
        GameCanvas.resourceLoader.clearImages();
        clearLists();
        unloadSprites();
        if (this.coinSprites != null) {
            for (int i = 0; i < this.coinSprites.length; i++) {
                this.coinSprites[i].releaseImages();
            }
        }
        this.coinSprites = null;
        this.tileCodes = null;
        this.tileLayer = null;
        if (this.topBackground != null) {
            this.topBackground.release();
            this.topBackground = null;
        }
        if (this.bottomBackground != null) {
            this.bottomBackground.release();
            this.bottomBackground = null;
        }
        // Every tileImages entry must be non-null here, unlike layers below, which skips null
        // slots.
        if (this.tileImages != null) {
            for (int i = 0; i < this.tileImages.length; i++) {
                this.tileImages[i].release();
                this.tileImages[i] = null;
            }
            this.tileImages = null;
        }
        if (this.layers != null) {
            for (int i = 0; i < this.layers.length; i++) {
                if (this.layers[i] != null) {
                    this.layers[i].release();
                    this.layers[i] = null;
                }
            }
            this.layers = null;
        }
        this.tileDefs = null;
        this.tileIds = null;
        this.overlayMap = null;
        this.objectSprites = null;
        this.objectSequences = null;
        this.objectFrameData = null;
        this.flippedFlags = null;
        this.objectDepths = null;
        this.activationMarginX = null;
        this.activationMarginY = null;
        this.objectTypes = null;
        this.objectXs = null;
        this.objectYs = null;
        this.objectStates = null;
        this.objectFlags = null;
        this.objectLevels = null;
        this.targetActor = null;
        this.activeMenu = null;
        this.activeEvents = null;
        this.finishedEvents = null;
        this.eventScripts = null;
        this.eventTargets = null;
        this.eventIdsTable = null;
        this.eventRepeats = null;
        this.cameraTarget = null;
    }

    /**
     * Reads one map from the "/map" resource: header of map offsets, tile frames, optional overlay
     * grid, tile collision rows, the tile grid, then only the chosen map set (layerIndex), which
     * patches tiles and supplies object types, placements, commands and events.
     */
    public void loadMap(int mapIndex, int layerIndex) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map"));
            short mapCount = in.readShort();
            // header: 12 bytes per map, the middle int is the data offset
            if (this.mapOffsets == null) {
                this.mapOffsets = new int[mapCount];
                for (int i = 0; i < mapCount; i++) {
                    in.skip(4);
                    this.mapOffsets[i] = in.readInt();
                    in.skip(4);
                }
            } else {
                in.skip(mapCount * 12);
            }
            in.skip(this.mapOffsets[mapIndex]);
            this.layers = GameCanvas.readSprites(in);
            if (in.readBoolean()) {
                this.overlayCols = in.read();
                this.overlayRows = in.read();
                this.overlayMap = new byte[this.overlayCols * this.overlayRows];
                in.readFully(this.overlayMap);
            }
            // The map's own tile types get ids 0 to tileTypeCount-1; the next four ids are the
            // empty id and the three synthetic ids.
            tileTypeCount = in.read();
            tileIdA = tileTypeCount + 1;
            tileIdB = tileIdA + 1;
            tileIdC = tileIdB + 1;
            this.tileDefs = new byte[tileIdC + 1][];
            for (int i = 0; i < tileTypeCount; i++) {
                int len = in.read();
                this.tileDefs[i] = new byte[len];
                in.readFully(this.tileDefs[i]);
            }
            // tileDefs holds tileTypeCount + 4 rows, so getTileCollision also answers for the
            // empty id and the out-of-bounds ids.
            this.tileDefs[tileTypeCount] = flagTrue;
            this.tileDefs[tileIdA] = flagSolidTile;
            this.tileDefs[tileIdB] = flagOpen;
            this.tileDefs[tileIdC] = flagClosed;
            this.mapWidth = in.readShort();
            this.mapHeight = in.readShort();
            this.pixelWidth = this.mapWidth * this.tileWidth;
            this.pixelHeight = this.mapHeight * this.tileHeight;
            setBounds(0, 0, this.mapWidth, this.mapHeight);
            int gridSize = this.mapWidth * this.mapHeight;
            if (gridSize < 0) {
                gridSize = 0;
            }
            this.tileIds = new byte[gridSize];
            in.readFully(this.tileIds);
            // A grid byte of -1 marks an empty cell and is replaced by the empty id, which
            // drawTiledLayer never draws since it is not below tileTypeCount.
            for (int i = 0; i < this.tileIds.length; i++) {
                if (this.tileIds[i] == -1) {
                    this.tileIds[i] = (byte) tileTypeCount;
                }
            }
            int mapSetCount = in.read();
            this.eventParams = new short[40];
            int setIndex = 0;
            // Each map set starts with its byte size; sets before layerIndex are skipped by that
            // size, and the chosen set ends the loop through break, so a layerIndex past the count
            // loads no objects or events.
            while (setIndex < mapSetCount) {
                int dataSize = in.readInt();
                if (setIndex == layerIndex) {
                    // The chosen set first lists (cell index, tile id) pairs that overwrite cells
                    // of the base grid.
                    short patchCount = in.readShort();
                    for (int i = 0; i < patchCount; i++) {
                        int index = in.readShort();
                        int tid = in.readByte();
                        this.tileIds[index] = (byte) tid;
                    }
                    int uniqueCount = in.read();
                    Sprite[] loadedSprites = new Sprite[uniqueCount];
                    for (int i = 0; i < uniqueCount; i++) {
                        int uniqueSpriteId = in.readShort();
                        System.out.println("loading unique sprite " + uniqueSpriteId + ", i=" + i + ", numUniqueSprites=" + uniqueCount);
                        loadedSprites[i] = loadSpriteInstance(uniqueSpriteId);
                    }
                    short spriteCount = in.readShort();
                    this.objectSprites = new Sprite[spriteCount];
                    this.objectSequences = new byte[spriteCount];
                    this.objectFrameData = new byte[spriteCount][];
                    this.flippedFlags = new boolean[spriteCount];
                    this.objectDepths = new byte[spriteCount];
                    this.activationMarginX = new int[spriteCount];
                    this.activationMarginY = new int[spriteCount];
                    byte[] objectAlternates = new byte[spriteCount];
                    for (int i = 0; i < spriteCount; i++) {
                        this.objectSequences[i] = in.readByte();
                        int idx = in.read();
                        this.objectSprites[i] = loadedSprites[idx];
                        objectAlternates[i] = in.readByte();
                        // The stored length byte counts four header bytes that are read
                        // individually, so four is subtracted, e.g. a byte of 12 leaves 8 bytes of
                        // frame data.
                        int frameDataLength = in.read() - 4;
                        this.flippedFlags[i] = in.read() == 1;
                        this.objectDepths[i] = in.readByte();
                        byte marginX = in.readByte();
                        byte marginY = in.readByte();
                        // A positive byte gives the activation margin in tiles (3 → 48 pixels);
                        // zero or negative uses half the view width plus the sprite's bounds
                        // width.
                        if (marginX <= 0) {
                            this.activationMarginX[i] = (this.scaledWidth / 2) + this.objectSprites[i].getBoundsWidth();
                        } else {
                            this.activationMarginX[i] = (marginX & 255) * this.tileWidth;
                        }
                        if (marginY <= 0) {
                            this.activationMarginY[i] = (this.scaledHeight / 2) + this.objectSprites[i].getBoundsHeight();
                        } else {
                            this.activationMarginY[i] = (marginY & 255) * this.tileHeight;
                        }
                        this.objectFrameData[i] = new byte[frameDataLength];
                        in.readFully(this.objectFrameData[i]);
                    }
                    // Placements are type id plus position; state, flag and level are not in the
                    // stream, so every placement starts at state 0, not collidable and with
                    // aiState 0.
                    short placementCount = in.readShort();
                    this.objectTypes = new short[placementCount];
                    this.objectXs = new short[placementCount];
                    this.objectYs = new short[placementCount];
                    this.objectStates = new byte[placementCount];
                    this.objectFlags = new boolean[placementCount];
                    this.objectLevels = new byte[placementCount];
                    for (int i = 0; i < placementCount; i++) {
                        this.objectTypes[i] = in.readShort();
                        Sprite placedSprite = this.objectSprites[this.objectTypes[i]];
                        this.objectXs[i] = in.readShort();
                        this.objectYs[i] = in.readShort();
                    }
                    // Command 0 places the hero, command 2 places it and resets its frame and
                    // facing, command 1 stores a value in eventParams; other command types read
                    // nothing further.
                    short commandCount = in.readShort();
                    for (int ev = 0; ev < commandCount; ev++) {
                        int commandType = in.read();
                        switch (commandType) {
                            case 0:
                            case 2:
                                // The stored point is offset by half the hero's bounds width and
                                // height before placeAligned.
                                int heroX = in.readShort() + (this.hero.body.bounds[2] >> 1);
                                int heroY = in.readShort() + (this.hero.body.bounds[3] >> 1);
                                this.hero.placeAligned(heroX, heroY, 33);
                                if (commandType == 2) {
                                    this.hero.setFrame(0, 0, true);
                                    this.hero.facing = 0;
                                    break;
                                }
                                break;
                            case 1:
                                int paramIndex = in.read();
                                short paramValue = in.readShort();
                                this.eventParams[paramIndex] = paramValue;
                                break;
                        }
                    }
                    loadEvents(in);
                    break;
                } else {
                    // Only non-matching sets advance setIndex, which is why the matching branch
                    // has to end the loop with break.
                    in.skip(dataSize);
                    setIndex++;
                }
            }
            in.close();
            in = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets camera limits in tiles and converts them to pixels, e.g. (0, 0, 40, 30) with 16-pixel
     * tiles gives boundW 640 and boundH 480.
     */
    public void setBounds(int x1, int y1, int x2, int y2) {
        this.mapLeft = x1;
        this.mapTop = y1;
        this.mapRight = x2;
        this.mapBottom = y2;
        this.boundX = this.mapLeft * this.tileWidth;
        this.boundY = this.mapTop * this.tileHeight;
        this.boundW = (this.mapRight - this.mapLeft) * this.tileWidth;
        this.boundH = (this.mapBottom - this.mapTop) * this.tileHeight;
    }

    /**
     * Reads the event table: per event an id, a repeat flag, a list of follow-up ids and its
     * script steps; afterwards the event with id 0, if present, starts at once.
     */
    public void loadEvents(DataInputStream dataInputStream) throws IOException {
        if (dataInputStream == null) {
            return;
        }
        int eventCount = dataInputStream.read();
        this.eventScripts = new byte[eventCount][][];
        this.eventTargets = new int[eventCount][];
        this.eventIdsTable = new int[eventCount];
        this.eventRepeats = new boolean[eventCount];
        for (int i = 0; i < eventCount; i++) {
            this.eventIdsTable[i] = dataInputStream.readShort();
            this.eventRepeats[i] = dataInputStream.readBoolean();
            int len = dataInputStream.read();
            this.eventTargets[i] = new int[len];
            for (int j = 0; j < len; j++) {
                this.eventTargets[i][j] = dataInputStream.readShort();
            }
            int scriptCount = dataInputStream.read();
            this.eventScripts[i] = new byte[scriptCount][];
            for (int j = 0; j < scriptCount; j++) {
                int stepLength = dataInputStream.read();
                this.eventScripts[i][j] = new byte[stepLength];
                dataInputStream.readFully(this.eventScripts[i][j]);
            }
        }
        // Event id 0 acts as the level's start event and begins running as soon as the table is
        // loaded.
        int startEvent = findEventIndex(0);
        if (startEvent != -1) {
            triggerEvent(startEvent);
        }
    }

    /**
     * Categories 0 to 3 overwrite the equipped slot; category 4 appends and records what was added
     * in lastAddedCategory and lastAddedItem, which update resets to -1 each play frame.
     */
    public void addItem(int category, int itemId) {
        if (category <= 3) {
            this.inventory[category][0] = (byte) itemId;
            return;
        }
        byte[] items = this.inventory[category];
        byte[] newItems = new byte[items.length + 1];
        System.arraycopy(items, 0, newItems, 0, items.length);
        newItems[items.length] = (byte) itemId;
        this.inventory[category] = newItems;
        this.lastAddedCategory = category;
        this.lastAddedItem = itemId;
    }

    /**
     * Stat of the item held at a slot: -1 when the slot does not exist, 0 when it holds -1,
     * otherwise the shopStats entry for that item index.
     */
    public int getShopStat(int category, int index) {
        if (index < this.inventory[category].length) {
            if (this.inventory[category][index] == -1) {
                return 0;
            }
            return this.shopStats[category][this.inventory[category][index]];
        }
        return -1;
    }

    public int getShopValue(int category, int index) {
        if (index < this.inventory[category].length) {
            if (this.inventory[category][index] == -1) {
                return 0;
            }
            return getShopPrice(category, this.inventory[category][index]);
        }
        return -1;
    }

    /**
     * Only categories 0 and 1 have prices from shopData; other categories, and indices past the
     * row, give -1.
     */
    public int getShopPrice(int category, int index) {
        if (index < this.shopItemIds[category].length) {
            if (category == 0) {
                return this.shopData[category][index][0];
            }
            if (category == 1) {
                return this.shopData[category][index][0];
            }
            return -1;
        }
        return -1;
    }

    /**
     * Advances every running command and continues the chain of each one that finishes, then
     * purges commands listed in finishedEvents.
     */
    public void updateEvents(int delta) {
        if (this.activeEvents != null) {
            // Runs from the end because removeEvent takes the current command out of the Vector;
            // commands appended during the loop lie past the starting index and wait until the
            // next frame.
            for (int i = this.activeEvents.size() - 1; i >= 0; i--) {
                Command cmd = (Command) this.activeEvents.elementAt(i);
                cmd.checkCondition(delta);
                if (cmd.nextStep == 1) {
                    removeEvent(cmd);
                }
            }
        }
        // finishedEvents is emptied after each pass, so a command placed there is removed once.
        if (this.activeEvents != null) {
            for (int i = 0; i < this.finishedEvents.size(); i++) {
                this.activeEvents.removeElement(this.finishedEvents.elementAt(i));
            }
            this.finishedEvents.removeAllElements();
        }
    }

    /**
     * Removes a finished step; if its script has more steps, the next step is scheduled with the
     * same script and event slot, and after the last step the event either re-triggers itself or
     * triggers every follow-up id.
     */
    public void removeEvent(Command command) {
        this.activeEvents.removeElement(command);
        if (command.payloads == null) {
            return;
        }
        // stepIndex counts the steps, so a script of three steps runs steps 0, 1 and 2 before the
        // follow-ups fire.
        if (command.stepIndex < command.payloads.length - 1) {
            int nextIndex = command.stepIndex + 1;
            Command nextCommand = new Command(command.payloads[nextIndex], nextIndex);
            nextCommand.payloads = command.payloads;
            nextCommand.eventSlot = command.eventSlot;
            scheduleEvent(nextCommand);
            return;
        }
        // eventSlot -1 marks a detached command whose completion starts nothing further.
        if (command.eventSlot != -1) {
            if (this.eventRepeats[command.eventSlot]) {
                triggerEvent(this.eventIdsTable[command.eventSlot]);
            } else {
                for (int i = 0; i < this.eventTargets[command.eventSlot].length; i++) {
                    triggerEvent(this.eventTargets[command.eventSlot][i]);
                }
            }
        }
    }

    /**
     * A step already finished (nextStep 1) continues its chain at once, which can recurse through
     * removeEvent; nextStep 2 continues the chain but keeps this command running detached, with no
     * script or slot, so its own end triggers nothing.
     */
    public void scheduleEvent(Command command) {
        if (command.nextStep == 1) {
            removeEvent(command);
        } else {
            if (command.nextStep == 2) {
                removeEvent(command);
                this.activeEvents.addElement(command);
                command.payloads = null;
                command.eventSlot = -1;
                return;
            }
            if (this.activeEvents != null) {
                this.activeEvents.addElement(command);
            }
        }
    }

    /**
     * Starts an event by id at step 0, linking the command back to the event slot so removeEvent
     * can continue it; unknown ids are ignored.
     */
    public void triggerEvent(int eventId) {
        int eventIndex = findEventIndex(eventId);
        if (eventIndex == -1) {
            return;
        }
        Command command = new Command(this.eventScripts[eventIndex][0], 0);
        command.payloads = this.eventScripts[eventIndex];
        command.eventSlot = (byte) eventIndex;
        scheduleEvent(command);
    }

    /**
     * Linear search of event ids; the first match wins, -1 when none.
     */
    public int findEventIndex(int eventId) {
        for (int i = 0; i < this.eventIdsTable.length; i++) {
            if (this.eventIdsTable[i] == eventId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Spawns each placement still in state 0 once it lies within half of (margin + view size) of
     * the view centre on both axes, e.g. margin 100 and view width 176 gives 138 pixels
     * horizontally.
     */
    public void activateNearbyObjects() {
        if (this.activeEvents == null) {
            return;
        }
        for (int i = 0; i < this.objectTypes.length; i++) {
            // State 1 after activation means each placement spawns at most once per level load.
            if (this.objectStates[i] == 0) {
                int type = this.objectTypes[i];
                // activate placed objects once they come within half a screen of the view centre
                if (Math.abs(this.viewCenterX - this.objectXs[i]) <= ((this.activationMarginX[type] + this.scaledWidth) >> 1)
                        && Math.abs(this.viewCenterY - this.objectYs[i]) <= ((this.activationMarginY[type] + this.scaledHeight) >> 1)) {
                    activateObject(i);
                }
            }
        }
    }

    /**
     * Builds the placement's actor, links it back through index and marks the placement active.
     */
    public GameSprite activateObject(int i) {
        GameSprite actor = createActor(this.objectTypes[i], this.objectFlags[i], this.objectLevels[i], this.objectXs[i], this.objectYs[i], 33);
        actor.index = i;
        this.objectStates[i] = 1;
        return actor;
    }

    /**
     * Builds an actor from the per type tables and queues it; it appears in the lists only after
     * the next applyPendingChanges.
     */
    public GameSprite createActor(int typeId, boolean collidable, int aiState, int x, int y, int flags) {
        System.out.println("active Object " + typeId);
        GameSprite actor = new GameSprite(this.objectSprites[typeId], this.objectSequences[typeId], this.objectDepths[typeId], this.flippedFlags[typeId], this.objectFrameData[typeId], collidable, x, y, flags, aiState);
        actor.typeId = typeId;
        queueForAdd(actor);
        return actor;
    }

    public GameSprite spawnActor(int typeId, int x, int y, int flags) {
        return createActor(typeId, false, 0, x, y, flags);
    }

    /**
     * Shows the pause list with the game canvas as listener, so its choices are handled outside
     * this class.
     */
    public void openMenu(String[] labels) {
        GameCanvas.pauseMenu = MenuItem.createList(GameCanvas.texts[39], labels, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, true);
        GameCanvas.pauseMenu.listener = this.midlet;
        GameCanvas.pauseMenu.rightHint = true;
        FadeOverlay.invoke(1);
        GameCanvas.showMenu(GameCanvas.pauseMenu);
    }

    /**
     * Grants the chapter's gold; for chapters above 0 it also shows the about message with the
     * MIDlet-Version property ("?" when absent) and then the save slot table.
     */
    public void setChapter(int chapter) {
        currentChapter = chapter;
        this.lastChapter = chapter;
        addGold(chapterGold[chapter]);
        if (chapter > 0) {
            String version = GameCanvas.getAppProperty("MIDlet-Version");
            if (version == null) {
                version = "?";
            }
            MenuItem menu = MenuItem.createDescribed(GameCanvas.texts[12], null, GameCanvas.getFormattedTextArray(26, new String[]{GameCanvas.texts[0], version}), GameCanvas.screenWidth, GameCanvas.screenHeight, 0, true);
            messageMenu = menu;
            GameCanvas.showMenu(menu);
            String[][] items = GameCanvas.describeSaves(GameCanvas.saveSlots);
            GameCanvas.slotMenu = MenuItem.createTable(GameCanvas.getText(27), items, false);
            GameCanvas.slotMenu.rightHint = true;
            GameCanvas.slotMenu.listener = GameCanvas.instance;
            GameCanvas.showMenu(GameCanvas.slotMenu);
        }
    }

    /**
     * Runs when the fade out of state 3 ends: with OptionalFeature supported and a free slot index
     * of 1 or more the game restarts; otherwise the slot either plays an ending scene or gives its
     * rewards.
     */
    public void purchaseItem() {
        if (OptionalFeature.isSupported()) {
            int slot = findFreeSlot(this.objectIds[this.activeObjectIndex]);
            // slot + 1 >= 2 holds for slot indices of 1 and above, so slot 0 and no slot (-1)
            // carry on below.
            if (slot + 1 >= 2) {
                this.midlet.restartGame();
                return;
            }
        }
        try {
            int objectId = this.objectIds[this.activeObjectIndex];
            int slot = findFreeSlot(objectId);
            // A slot with an event id plays the ending scene using text id 38 plus that id; an
            // exception in this block (no free slot: -1) is printed and the map shown.
            if (this.eventSlots[objectId][slot] != -1) {
                startEndingScene(this.eventSlots[objectId][slot], GameCanvas.getText(38 + this.eventSlots[objectId][slot]), true);
                return;
            }
            if (this.state != 1) {
                enterLevel();
            }
            triggerObject(objectId, slot);
        } catch (Exception e) {
            e.printStackTrace();
            if (this.state != 1) {
                enterLevel();
            }
        }
    }

    /**
     * Runs one frame of the current state; the debug key sequences are checked first, only when
     * OptionalFeature is not supported.
     */
    public void update(int dt) {
        long startTime = 0;
        if (!OptionalFeature.isSupported()) {
            // Triggered flags are cleared every frame, so a completed sequence is true for exactly
            // one frame.
            for (int i = 0; i < cheatCodes.length; i++) {
                this.cheatTriggered[i] = false;
            }
            if (GameCanvas.lastKeyCode != -1) {
                for (int i = 0; i < cheatCodes.length; i++) {
                    // A matching key advances progress and a wrong key resets it to 0, even when
                    // the wrong key is the sequence's first key; e.g. 2, 4, 8, 6, 2, 4, 8, 6
                    // completes code 0 on the eighth key.
                    if (GameCanvas.lastKeyCode == cheatCodes[i][this.cheatProgress[i]]) {
                        this.cheatProgress[i] = (byte) (this.cheatProgress[i] + 1);
                        if (this.cheatProgress[i] >= cheatCodes[i].length) {
                            this.cheatProgress[i] = 0;
                            this.cheatTriggered[i] = true;
                        }
                    } else {
                        this.cheatProgress[i] = 0;
                    }
                }
                GameCanvas.lastKeyCode = -1;
            }
        }
        switch (this.state) {
            case 0:
            case 1:
            case 3:
                // State 3 waits until the fade alpha reaches 800, then unloads the level and hands
                // over to purchaseItem.
                if (this.state == 3 && GameCanvas.fadeAlpha >= 800) {
                    GameCanvas.fadeState = -1;
                    GameCanvas.fadeAlpha = 0;
                    unloadLevel();
                    purchaseItem();
                    return;
                }
                // The music chosen by startLevel starts on the first play frame and only once.
                if (this.pendingMusic != -1) {
                    FadeOverlay.dispatchCommand(3, this.pendingMusic);
                    this.pendingMusic = -1;
                }
                animateGold(dt);
                if (this.cheatTriggered[0]) {
                    String[] optionLabels = new String[optionNames.length];
                    for (int i = 0; i < optionLabels.length; i++) {
                        optionLabels[i] = getOptionLabel(i);
                    }
                    this.optionsMenu = MenuItem.createList(null, optionLabels, this.viewWidth, this.viewHeight, 12, true);
                    for (int i = 0; i < optionLabels.length; i++) {
                        this.optionsMenu.itemEnabled[i] = true;
                    }
                    this.optionsMenu.listener = this;
                    this.optionsMenu.rightHint = true;
                    GameCanvas.showMenu(this.optionsMenu);
                }
                // These hold the centre of the view, not the hero's body, and activateNearbyObjects
                // measures activation distance from this point.
                this.viewCenterX = this.cameraX + (this.scaledWidth / 2);
                this.viewCenterY = this.cameraY + (this.scaledHeight / 2);
                // Alternating the sign each frame makes the view jump back and forth around its
                // rest position.
                if (this.shakeAmount > 0) {
                    if (this.shakeX > 0) {
                        this.shakeX = -GameCanvas.randomIndex(this.shakeAmount);
                    } else {
                        this.shakeX = GameCanvas.randomIndex(this.shakeAmount);
                    }
                }
                if (this.shakeAmount > 0) {
                    if (this.shakeY > 0) {
                        this.shakeY = -GameCanvas.randomIndex(this.shakeAmount);
                    } else {
                        this.shakeY = GameCanvas.randomIndex(this.shakeAmount);
                    }
                }
                // While a menu is open only the menu updates and the hero is held on frame 0;
                // events, activation, pending changes and the camera below still run.
                if (this.activeMenu != null) {
                    this.hero.setFrame(0, 0, false);
                    this.activeMenu.update(dt);
                } else {
                    MenuItem.drawingOverlay = true;
                    if (GameCanvas.isKeyPressed(64)) {
                        openMenu(new String[]{GameCanvas.texts[4], GameCanvas.texts[11], GameCanvas.texts[5], GameCanvas.texts[35]});
                    }
                    if (this.subtitleText != null) {
                        this.subtitleElapsed += dt;
                        // Subtitles clear 4500 ms after subtitleElapsed starts counting.
                        if (this.subtitleElapsed >= 4500) {
                            this.subtitleText = null;
                        }
                    }
                    if (this.bonusActor != null) {
                    }
                    elapsedTime += dt;
                    // Reset so that only an addItem during this frame leaves a value here.
                    this.lastAddedCategory = -1;
                    this.lastAddedItem = -1;
                    // rebuild the active list ordered by body position
                    Vector sorted = new Vector(this.activeObjects.size());
                    // Insertion sort in descending order of posY plus origin; an object goes in
                    // front of the first one with an equal or smaller key, and objects with
                    // aiState 0 are left out.
                    int len = this.activeObjects.size();
                    for (int i = 0; i < len; i++) {
                        GameSprite obj = (GameSprite) this.activeObjects.elementAt(i);
                        if (obj.aiState != 0) {
                            boolean inserted = false;
                            int sortedCount = sorted.size();
                            for (int j = 0; j < sortedCount; j++) {
                                GameObject other = (GameObject) sorted.elementAt(j);
                                if (obj.body.posY + obj.body.getBodyY() >= other.body.posY + other.body.getBodyY()) {
                                    inserted = true;
                                    sorted.insertElementAt(obj, j);
                                    break;
                                }
                            }
                            if (!inserted) {
                                sorted.addElement(obj);
                            }
                        }
                    }
                    this.activeObjects = sorted;
                    int activeCount = this.activeObjects.size();
                    for (int i = 0; i < activeCount; i++) {
                        ((GameObject) this.activeObjects.elementAt(i)).update(dt);
                    }
                    // Objects that are visible but not active are updated here, so each object
                    // updates once per frame; contains makes this a linear search per object.
                    int visibleCount = this.visibleObjects.size();
                    for (int i = 0; i < visibleCount; i++) {
                        if (this.visibleObjects != null) {
                            GameObject object = (GameObject) this.visibleObjects.elementAt(i);
                            if (!this.activeObjects.contains(object)) {
                                object.update(dt);
                            }
                        }
                    }
                    // Tests bucket pairs i < k allowed by GameObject.solidMask; each side's touch
                    // check notifies the other, and types 0 and 5 also collide through overlaps(…,
                    // false) and notify both ways.
                    if (this.objectsByLayer != null) {
                        for (int i = 0; i < this.objectsByLayer.length; i++) {
                            for (int j = 0; j < this.objectsByLayer[i].size(); j++) {
                                GameSprite a = (GameSprite) this.objectsByLayer[i].elementAt(j);
                                for (int k = i + 1; k < this.objectsByLayer.length; k++) {
                                    if (GameObject.solidMask[i][k]) {
                                        for (int n = 0; n < this.objectsByLayer[k].size(); n++) {
                                            GameSprite b = (GameSprite) this.objectsByLayer[k].elementAt(n);
                                            if (a.body.hitBoxOverlaps(b.body)) {
                                                b.onCollide(a);
                                                // A collidable object stops at its first hit in a
                                                // bucket.
                                                if (a.collidable) {
                                                    break;
                                                }
                                            }
                                            if (b.body.hitBoxOverlaps(a.body)) {
                                                a.onCollide(b);
                                                if (b.collidable) {
                                                    break;
                                                }
                                            }
                                            if (((a.layer == 0 && b.layer == 5) || (b.layer == 0 && a.layer == 5))
                                                    && a.body.overlaps(b.body, false)) {
                                                a.onCollide(b);
                                                b.onCollide(a);
                                                if (a.collidable) {
                                                    break;
                                                }
                                            }
                                        }
                                        // For a collidable object the bucket loop also ends after
                                        // the first allowed bucket has been scanned, hit or not.
                                        if (a.collidable) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Pending changes are applied after every update and test, and the camera moves
                // last so it follows the final positions.
                updateEvents(dt);
                activateNearbyObjects();
                applyPendingChanges();
                moveCamera(dt, false);
                break;
            // Puts back the inventory snapshot from startLevel before resuming; any exception
            // while resuming is ignored.
            case 2:
                unloadLevel();
                this.inventory = this.savedInventory;
                this.savedInventory = null;
                try {
                    FadeOverlay.dispatchCommand(5, 0);
                    resumeGame();
                    FadeOverlay.dispatchCommand(3, 0);
                    GameCanvas.instance.restartGame();
                    GameCanvas.showMenu(GameCanvas.mainMenu);
                } catch (Exception e) {
                }
                break;
            case 4:
                animateGold(dt);
                updateShop(dt);
                break;
            case 5:
                updateSlideshow(dt);
                break;
            case 6:
                updateCredits(dt);
                break;
            default:
                break;
        }
        // A queued action lives for one frame only.
        if (this.queuedAction != -1) {
            this.queuedAction = -1;
        }
    }

    /**
     * Moves the camera toward a target view: the focus point (or one tile ahead of cameraTarget)
     * is centred and clamped to the bounds, then the camera either snaps there or eases by a
     * quarter of the remaining distance per call.
     */
    public void moveCamera(int dt, boolean instant) {
        int focusX = this.focusX;
        int focusY = this.focusY;
        int baseX = 0;
        int baseY = 0;
        boolean useTarget = focusX == -1;
        if (useTarget && this.cameraTarget != null) {
            baseX = this.cameraTarget.body.getCenterX();
            baseY = this.cameraTarget.body.getCenterY();
            focusY = baseY;
            // look one tile ahead in the facing direction
            if (this.cameraTarget.facing == 0) {
                // Facing 0 puts the focus one tile toward smaller x, any other facing one tile
                // toward larger x.
                focusX = baseX - this.tileWidth;
            } else {
                focusX = baseX + this.tileWidth;
            }
        } else {
            this.camMemX = 0;
            this.camMemY = 0;
            this.camLastX = 0;
            this.camLastY = 0;
        }
        int targetX;
        // Views narrower than the bounds clamp to them; a wider view is centred by (boundW -
        // scaledWidth) >> 1, which is measured from 0 rather than from boundX.
        if (this.boundW > this.scaledWidth) {
            targetX = focusX - (this.scaledWidth / 2);
            if (targetX < this.boundX) {
                targetX = this.boundX;
            } else if (targetX + this.scaledWidth > this.boundX + this.boundW) {
                targetX = (this.boundX + this.boundW) - this.scaledWidth;
            }
        } else {
            targetX = (this.boundW - this.scaledWidth) >> 1;
        }
        int targetY;
        if (this.boundH > this.scaledHeight) {
            targetY = focusY - (this.scaledHeight / 2);
            // Negative targets are clamped to 0 before the boundY check.
            if (targetY < 0) {
                targetY = 0;
            } else if (targetY < this.boundY) {
                targetY = this.boundY;
            } else if (targetY + this.scaledHeight > this.boundY + this.boundH) {
                targetY = (this.boundY + this.boundH) - this.scaledHeight;
            }
        } else {
            targetY = (this.boundH - this.scaledHeight) >> 1;
        }
        // A snap also clears the offset memory so later easing starts from the new position.
        if (instant) {
            this.cameraX = targetX;
            this.cameraY = targetY;
            this.camMemX = 0;
            this.camMemY = 0;
            this.camLastX = 0;
            this.camLastY = 0;
            return;
        }
        int targetDx = targetX;
        int targetDy = targetY;
        int cameraDx = this.cameraX;
        int cameraDy = this.cameraY;
        // When following a target the easing works on the camera's offset from the target, so the
        // target's own movement does not add lag; the stored offset is re-based from the real
        // camera whenever the desired offset changes.
        if (useTarget) {
            // track the camera relative to the target
            if (this.camLastX != targetX - baseX) {
                this.camLastX = targetX - baseX;
                this.camMemX = this.cameraX - baseX;
            }
            if (this.camLastY != targetY - baseY) {
                this.camLastY = targetY - baseY;
                this.camMemY = this.cameraY - baseY;
            }
            targetDx = this.camLastX;
            targetDy = this.camLastY;
            cameraDx = this.camMemX;
            cameraDy = this.camMemY;
        }
        // Minimum step of 20 pixels per second, never below 1; e.g. 100 pixels away with dt 50
        // moves 25, then 18, and once a quarter rounds to 0 the minimum step finishes the
        // approach.
        int minStep = Math.max((20 * dt) / 1000, 1);
        int dx = 0;
        int dy = 0;
        if (targetDx != cameraDx) {
            dx = (targetDx - cameraDx) / 4;
            if (dx == 0) {
                dx = targetDx > cameraDx ? minStep : -minStep;
            }
        }
        if (targetDy != cameraDy) {
            dy = (targetDy - cameraDy) / 4;
            if (dy == 0) {
                dy = targetDy > cameraDy ? minStep : -minStep;
            }
        }
        // With a cap, e.g. 200 pixels per second and dt 50, no step exceeds 10 pixels.
        if (this.maxCamSpeed != -1) {
            int maxStep = Math.max((this.maxCamSpeed * dt) / 1000, minStep);
            if (Math.abs(dx) > maxStep) {
                dx = dx > 0 ? maxStep : -maxStep;
            }
            if (Math.abs(dy) > maxStep) {
                dy = dy > 0 ? maxStep : -maxStep;
            }
        }
        // Stays true only when neither axis moved this call; each move is clamped so it never
        // passes the target.
        this.cameraSettled = true;
        if ((targetDx > cameraDx && dx > 0) || (targetDx < cameraDx && dx < 0)) {
            int nextX = cameraDx + dx;
            if (targetDx > cameraDx) {
                cameraDx = nextX < targetDx ? nextX : targetDx;
            } else {
                cameraDx = nextX > targetDx ? nextX : targetDx;
            }
            this.cameraSettled = false;
        }
        if ((targetDy > cameraDy && dy > 0) || (targetDy < cameraDy && dy < 0)) {
            int nextY = cameraDy + dy;
            if (targetDy > cameraDy) {
                cameraDy = nextY < targetDy ? nextY : targetDy;
            } else {
                cameraDy = nextY > targetDy ? nextY : targetDy;
            }
            this.cameraSettled = false;
        }
        if (useTarget) {
            this.cameraX = baseX + cameraDx;
            this.cameraY = baseY + cameraDy;
            this.camMemX = cameraDx;
            this.camMemY = cameraDy;
            return;
        }
        this.cameraX = cameraDx;
        this.cameraY = cameraDy;
    }

    /**
     * Writes one cell by tile coordinates with no range check, so x and y must lie inside the map.
     */
    public void setTile(int value, int x, int y) {
        this.tileIds[(y * this.mapWidth) + x] = (byte) value;
    }

    /**
     * Cells above the bounds read as tileIdA, below as tileIdC, and left or right as tileIdB;
     * inside, the byte is read unsigned.
     */
    public int getTile(int x, int y) {
        if (y < this.mapTop) {
            return tileIdA;
        }
        if (y >= this.mapBottom) {
            return tileIdC;
        }
        if (x >= this.mapLeft && x < this.mapRight) {
            return this.tileIds[(y * this.mapWidth) + x] & 255;
        }
        return tileIdB;
    }

    /**
     * Returns whether entry side of tile definition row tileId equals 1.
     */
    public boolean hasTileFlag(int tileId, int side) {
        return this.tileDefs[tileId][side] == 1;
    }

    /**
     * Collision value of one side of a tile; ids outside the table give 0, while side must fit the
     * row's length.
     */
    public int getTileCollision(int tileId, int side) {
        if (tileId < 0 || tileId >= this.tileDefs.length) {
            return 0;
        }
        return this.tileDefs[tileId][side];
    }

    /**
     * Repeats an image across the view from x; a start at or left of 0 is needed for the row to
     * cover the left edge.
     */
    public void drawLayerRow(Graphics graphics, SpriteFrame image, int x, int y) {
        if (this.hidden != 0) {
            return;
        }
        int curX = x;
        while (curX < this.viewWidth) {
            image.drawAt(graphics, curX, y);
            curX += image.width;
        }
    }

    /**
     * Paints the current state; in play states it draws backdrops, the overlay grid, the tile
     * grid, objects, effects, then HUD or dialog, subtitles and debug lines, with the camera
     * shaken for this paint only.
     */
    public void render(Graphics g) {
        switch (this.state) {
            case 0:
            case 1:
            case 3:
                GameCanvas.fillBackground(g, 0);
                int savedCameraX = this.cameraX;
                int savedCameraY = this.cameraY;
                // The shaken camera is clamped to the map so the shake never shows area outside
                // it.
                if (this.shakeX != 0 || this.shakeY != 0) {
                    this.cameraX += this.shakeX;
                    this.cameraY += this.shakeY;
                    if (this.cameraX < 0) {
                        this.cameraX = 0;
                    }
                    if (this.cameraX + this.scaledWidth > this.pixelWidth) {
                        this.cameraX = this.pixelWidth - this.scaledWidth;
                    }
                    if (this.cameraY < 0) {
                        this.cameraY = 0;
                    }
                    if (this.cameraY + this.scaledHeight > this.pixelHeight) {
                        this.cameraY = this.pixelHeight - this.scaledHeight;
                    }
                }
                int screenX = mapToScreenX(this.cameraX);
                int screenY = mapToScreenY(this.cameraY);
                // The top backdrop sits between two colour bands of equal height that fill the
                // space it leaves, e.g. a 160-pixel image on a 220-pixel view leaves 30-pixel
                // bands.
                if (this.topBackground != null) {
                    int bandHeight = (this.viewHeight - this.topBackground.height) / 2;
                    g.setColor(bgColors[this.themeIndex][0]);
                    g.fillRect(0, 0, this.viewWidth, bandHeight);
                    g.setColor(bgColors[this.themeIndex][1]);
                    g.fillRect(0, this.viewHeight - bandHeight, this.viewWidth, bandHeight);
                    if (this.hidden == 0) {
                        this.topBackground.drawAt(g, 0, 0, 0);
                        this.topBackground.drawClipped(g, this.topBackground.width, 0, 0, 2);
                    } else {
                        this.topBackground.drawAt(g, 0, 0, 0);
                    }
                }
                // Only theme 0 draws the bottom layer; its horizon moves at half the camera's
                // vertical speed and the row scrolls at half the horizontal speed, wrapped by the
                // image width.
                if (this.bottomBackground != null && this.themeIndex == 0) {
                    int horizon = mapToScreenY((this.scaledHeight - (this.tileHeight * 2)) + ((this.pixelHeight - this.scaledHeight) - this.cameraY) / 2);
                    g.setColor(bgColors[this.themeIndex][2]);
                    g.fillRect(0, horizon, this.viewWidth, ((this.viewHeight - horizon) + 51));
                    drawLayerRow(g, this.bottomBackground, mapToScreenX(-(this.cameraX / 2)) % this.bottomBackground.width, horizon - this.bottomBackground.height);
                }
                // The overlay grid is drawn under the main tile grid.
                if (this.overlayMap != null) {
                    drawTiledLayer(g, this.tileImages, this.overlayMap, this.tileImages.length, screenX, screenY, this.viewWidth, this.viewHeight, this.overlayCols, this.overlayRows, 0, 0);
                }
                // Passing tileTypeCount as the count keeps the empty id and the synthetic ids from
                // being drawn.
                drawTiledLayer(g, this.layers, this.tileIds, tileTypeCount, screenX, screenY, this.viewWidth, this.viewHeight, this.mapWidth, this.mapHeight, 0, 0);
                int len = this.visibleObjects.size();
                for (int i = 0; i < len; i++) {
                    ((GameObject) this.visibleObjects.elementAt(i)).render(g, -screenX, -screenY);
                }
                if (this.targetActor != null) {
                }
                // Draws three lines between hero points in params 2 to 5, scaled by (flashPhase +
                // 5) / 10 in 1/1024 units, e.g. flashPhase 5 gives 1024, the full vector; the
                // countdown drops by one each paint.
                if (this.effectCountdown-- > 0) {
                    int scale = ((this.flashPhase + 5) << 10) / 10;
                    int dx = mapToScreenX(((this.hero.params[4] - this.hero.params[2]) * scale) >> 10);
                    int dy = mapToScreenY(((this.hero.params[5] - this.hero.params[3]) * scale) >> 10);
                    int heroX = mapToScreenX(this.hero.params[2] - this.cameraX);
                    int heroY = mapToScreenY(this.hero.params[3] - this.cameraY);
                    for (int i = 0; i < 3; i++) {
                        g.setColor(blendColor(5263440, 16777215, i, 2));
                        g.drawLine(heroX + dx, heroY + dy, heroX + ((dx * (i + 1)) / 4), heroY + ((dy * (i + 1)) / 4));
                    }
                }
                if (this.bonusActor != null) {
                }
                if (this.activeMenu != null) {
                    this.activeMenu.paintScreen(g, 0, 0);
                }
                // Play states other than 1 show the HUD; state 1 shows the dialog frame and texts,
                // placed at the top when titleTextId is below 194 and near the bottom otherwise.
                if (this.state != 1) {
                    drawHud(g);
                } else {
                    if (this.titleTextId != -1 && this.endingTextId != -1 && this.endingIndex >= 0) {
                        boolean topDialog = this.titleTextId < 194;
                        cursorSprite.setSequence(topDialog ? 9 : 8);
                        cursorSprite.render(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
                        TextDrawer.drawTextSimple(3, g, GameCanvas.getText(this.titleTextId) + (optionValues[this.endingIndex] ? "" : "(未开启)"), GameCanvas.screenWidth >> 1, topDialog ? 6 : GameCanvas.screenHeight - 48, 17);
                        TextDrawer.drawTextSimple(3, g, GameCanvas.getText(this.endingTextId), GameCanvas.screenWidth >> 1, (topDialog ? 11 : GameCanvas.screenHeight - 48) + 18, 17);
                    }
                    g.drawImage(MenuItem.menuImage, 0, this.midlet.canvasHeight - MenuItem.menuImage.getHeight(), 0);
                }
                // Restored before the subtitle and debug drawing so only the scene above uses the
                // shaken camera.
                this.cameraX = savedCameraX;
                this.cameraY = savedCameraY;
                // The subtitle underline grows at 60 pixels per second and then the text rises 10
                // pixels per second from behind a clip at the underline, at most one line plus two
                // pixels.
                if (this.subtitleText != null) {
                    int inset = scaleX(4);
                    int boxWidth = TextDrawer.stringWidth(3, this.subtitleText) + (inset * 2);
                    int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
                    int boxY = (GameCanvas.screenHeight - TextDrawer.lineHeight[3]) / 3;
                    int underlineWidth = boxWidth;
                    // time the underline takes to grow to full width
                    int growTime = (boxWidth * 1000) / 60;
                    // e.g. a 120-pixel box takes 2000 ms to grow its underline.
                    if (this.subtitleElapsed < growTime) {
                        underlineWidth = Math.min(boxWidth, (this.subtitleElapsed * 60) / 1000);
                    }
                    boolean flicker = GameCanvas.frameCount % 10 < 5;
                    int textY = (boxY + TextDrawer.lineHeight[3]) + 2;
                    if (flicker) {
                        g.setColor(10066329);
                        g.fillRect(boxX + GameCanvas.randomMod(3), textY + GameCanvas.randomMod(3), underlineWidth, 1);
                    }
                    g.setColor(16777215);
                    g.fillRect(boxX, textY, underlineWidth, 1);
                    // The clip hides the text until it has risen above the underline; it is reset
                    // to the full screen afterwards.
                    if (this.subtitleElapsed > growTime) {
                        int shift = Math.min(TextDrawer.lineHeight[3] + 2, ((this.subtitleElapsed - growTime) * 10) / 1000);
                        g.setClip(0, 0, GameCanvas.screenWidth, textY);
                        if (flicker) {
                            TextDrawer.drawTextSimple(3, g, this.subtitleText, boxX + inset + GameCanvas.randomMod(2), ((boxY + TextDrawer.lineHeight[3]) + 2) - shift + GameCanvas.randomMod(2), 0);
                        }
                        TextDrawer.drawTextSimple(3, g, this.subtitleText, boxX + inset, (boxY + TextDrawer.lineHeight[3]) + 2 - shift, 0);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                }
                // Shows the view centre lines and the hero's centre lines, labelled with their
                // pixel distance.
                if (this.debugOverlay == 1) {
                    g.setColor(16777215);
                    g.fillRect(this.viewWidth / 2, 0, 1, GameCanvas.screenHeight);
                    g.setColor(16711680);
                    g.fillRect(this.hero.body.getCenterX() - this.cameraX, 0, 1, GameCanvas.screenHeight);
                    TextDrawer.drawTextSimple(3, g, "" + ((this.viewWidth / 2) - (this.hero.body.getCenterX() - this.cameraX)), this.viewWidth / 2, GameCanvas.screenHeight, 33);
                    g.setColor(16777215);
                    g.fillRect(0, this.viewHeight / 2, GameCanvas.screenWidth, 1);
                    g.setColor(16711680);
                    g.fillRect(0, this.hero.body.getCenterY() - this.cameraY, GameCanvas.screenWidth, 1);
                    TextDrawer.drawTextSimple(3, g, "" + ((this.viewHeight / 2) - (this.hero.body.getCenterY() - this.cameraY)), GameCanvas.screenWidth, this.viewHeight / 2, 10);
                }
                // effectKind selects the strip mode of the wipe, and fadeTime is its progress
                // against a 1200 ms duration.
                if (this.effectKind != -1) {
                    fillRectGradient(g, 0, this.fadeTime, 1200, this.effectKind, null, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                if (this.activeMenu == null && GameCanvas.state == 100 && 0 == 0) {
                }
                return;
            case 4:
                renderShop(g);
                return;
            case 5:
                renderSlideshow(g);
                return;
            case 6:
                renderCredits(g);
                return;
            default:
                return;
        }
    }

    /**
     * Scales a length laid out for a 176-pixel-wide screen, e.g. 4 becomes 5 on a 240-pixel
     * screen.
     */
    public static int scaleX(int value) {
        return (value * GameCanvas.screenWidth) / 176;
    }

    public static int scaleY(int value) {
        return (value * GameCanvas.screenHeight) / 220;
    }

    /**
     * Map and screen pixels are the same unit here, so this returns its input; the other three
     * conversions below do the same.
     */
    public static int mapToScreenX(int x) {
        return x;
    }

    public static int mapToScreenY(int y) {
        return y;
    }

    public static int screenToMapX(int x) {
        return x;
    }

    public static int screenToMapY(int y) {
        return y;
    }

    /**
     * Draws the visible part of a tile grid; every frame in layer must have the size of frame 0,
     * and ids at or above count are skipped.
     */
    public void drawTiledLayer(Graphics graphics, SpriteFrame[] layer, byte[] map, int count, int x, int y, int width, int height, int mapWidth, int mapHeight, int offsetX, int offsetY) {
        if (layer == null || layer.length == 0) {
            return;
        }
        short tileWidth = layer[0].width;
        short tileHeight = layer[0].height;
        // e.g. x 37 with 16-pixel tiles starts at column 2 and draws from pixel -5 so the partial
        // tile fills the left edge.
        int startX = x / tileWidth;
        int startY = y / tileHeight;
        int posX = ((-x) % tileWidth) + offsetX;
        int posY = ((-y) % tileHeight) + offsetY;
        int index = (startY * mapWidth) + startX;
        while (posY < height) {
            int drawX = posX;
            int mapIndex = index;
            while (drawX < width) {
                // Drawing stops entirely once the index leaves the grid array, which ends the
                // bottom rows early.
                if (mapIndex < 0 || mapIndex > map.length - 1) {
                    return;
                }
                int idx = map[mapIndex] & 255;
                if (idx >= 0 && idx < count) {
                    layer[idx].drawAt(graphics, drawX, posY);
                }
                drawX += tileWidth;
                mapIndex++;
            }
            posY += tileHeight;
            index += mapWidth;
        }
    }

    /**
     * Reveals a rectangle in eight staggered strips, vertical for modes 0 and 1 and horizontal for
     * 2 and 3; modes 1 and 3 shrink the strips instead of growing them, and at or after the
     * duration the whole rectangle is drawn.
     */
    public static void fillRectGradient(Graphics g, int color, int progress, int duration, int mode, SpriteFrame image, int x, int y, int width, int height) {
        if (progress >= duration) {
            if (image != null) {
                image.drawAt(g, x, y);
            } else {
                g.setColor(color);
                g.fillRect(x, y, width, height);
            }
            return;
        }
        // eight strips, each starting a little later than the previous one
        int stripDelay = duration / 8 / 2;
        // With duration 1200 each strip starts 75 ms after the previous and takes 675 ms, so strip
        // 7 starts at 525 and finishes exactly at 1200.
        int stripDuration = duration - (stripDelay * 7);
        int step = (mode == 0 || mode == 1) ? (width + 7) / 8 : (height + 7) / 8;
        for (int i = 0; i < 8; i++) {
            int elapsed = progress - (i * stripDelay);
            if (elapsed < 0) {
                elapsed = 0;
            }
            // Strip growth is linear in elapsed time, e.g. 337 ms into a 675 ms strip of 23 pixels
            // gives 11.
            int newSize = elapsed >= stripDuration ? step : (step * elapsed) / stripDuration;
            int offset = (mode == 1 || mode == 3) ? (i * step) + newSize : i * step;
            int size = (mode == 1 || mode == 3) ? step - newSize : newSize;
            if (image != null) {
                if (mode == 0 || mode == 1) {
                    g.setClip(x + offset, y, size, height);
                } else {
                    g.setClip(x, y + offset, width, size);
                }
                image.drawAt(g, x, y);
            } else {
                // Without an image, the strip's alpha follows its size, so a half-grown strip is
                // drawn at about half opacity.
                int tinted = ((255 * size) / step) << 24 | color;
                if (mode == 0 || mode == 1) {
                    FadeOverlay.drawTintedRect(g, tinted, x + offset, y, size, height);
                } else {
                    FadeOverlay.drawTintedRect(g, tinted, x, y + offset, width, size);
                }
            }
        }
        if (image != null) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Linear blend of each RGB channel from c0 at i = 0 to c1 at i = max, e.g. black to white at i
     * 1 of 2 gives 0x7F7F7F.
     */
    public static int blendColor(int c0, int c1, int i, int max) {
        if (i <= 0) {
            return c0;
        }
        if (i >= max) {
            return c1;
        }
        int r0 = (c0 >> 16) & 255;
        int g0 = (c0 >> 8) & 255;
        int b0 = c0 & 255;
        return (((((c1 >> 16) & 255) - r0) * i) / max + r0) << 16 | (((((c1 >> 8) & 255) - g0) * i) / max + g0) << 8 | (((c1 & 255) - b0) * i) / max + b0;
    }

    /**
     * Takes positive or negative amounts; only the upper limit of 999999 is enforced.
     */
    public void addGold(int amount) {
        gold += amount;
        if (gold > 999999) {
            gold = 999999;
        }
    }

    /**
     * Moves the shown gold a quarter of the gap per call, at least 100 per second; e.g. 0 toward
     * 1000 with dt 50 steps by 250, and overshoot is clamped to gold.
     */
    public void animateGold(int dt) {
        if (this.displayedGold == gold) {
            return;
        }
        int quarterStep = (gold - this.displayedGold) / 4;
        int baseStep = (100 * dt) / 1000;
        if (this.displayedGold < gold) {
            this.displayedGold += Math.max(quarterStep, baseStep);
            if (this.displayedGold > gold) {
                this.displayedGold = gold;
                return;
            }
            return;
        }
        if (this.displayedGold > gold) {
            this.displayedGold += Math.min(quarterStep, -baseStep);
            if (this.displayedGold < gold) {
                this.displayedGold = gold;
            }
        }
    }

    /**
     * Draws the HUD frame, a bar of width speed / (equipped category 2 stat + 90) of the bar
     * image, e.g. speed 50 of 100 fills half, and the same numbers as text.
     */
    public void drawHud(Graphics graphics) {
        graphics.setFont(GameUtil.defaultFont);
        this.hudSprite.setSequence(0);
        this.hudSprite.render(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
        byte equippedItem = this.inventory[2][0];
        int maxStat = getShopStat(2, 0) + 90;
        int barWidth = (this.hero.hitPoints * this.healthBar.width) / maxStat;
        this.healthBar.drawTransformed(graphics, this.healthBar.width - barWidth, 0, 48, 8, barWidth, this.healthBar.height, 20);
        GameUtil.drawOutlinedText(graphics, this.hero.hitPoints + " / " + maxStat, 96, 20, 0, 65535, 17, GameUtil.defaultFont);
        scaleX(2);
        scaleY(1);
        if (MenuItem.drawingOverlay) {
            graphics.drawImage(MenuItem.menuImage, 0, this.midlet.canvasHeight - MenuItem.menuImage.getHeight(), 0);
        }
    }

    /**
     * Draws digits with frames of playerSprite, each character parsed as its digit; only digits
     * and spaces are accepted, and a space advances one glyph width.
     */
    public void drawText(Graphics graphics, String text, int font, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        int curX = x;
        int curY = y;
        // Anchors follow the Graphics constants: RIGHT and HCENTER shift by an assumed 8 pixels
        // per character, BOTTOM and VCENTER by 8 and 4 pixels vertically.
        if ((anchor & 8) != 0) {
            curX -= 8 * chars.length;
        } else if ((anchor & 1) != 0) {
            curX -= (8 * chars.length) >> 1;
        }
        if ((anchor & 32) != 0) {
            curY -= 8;
        } else if ((anchor & 2) != 0) {
            curY -= 4;
        }
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ') {
                curX += this.playerSprite.getBoundsWidth();
            } else {
                this.playerSprite.setFrameOffset(Integer.parseInt(String.valueOf(chars[i])));
                this.playerSprite.render(graphics, curX, curY);
                curX += this.playerSprite.getBoundsWidth();
            }
        }
    }

    /**
     * Queues an object for the draw and type lists unless it is already there or queued; sprites
     * with a non-zero aiState are also queued for the active list.
     */
    public void queueForAdd(GameObject object) {
        if (!this.visibleObjects.contains(object) && !this.pendingAdd.contains(object)) {
            this.pendingAdd.addElement(object);
            if (object instanceof GameSprite && ((GameSprite) object).aiState != 0) {
                queueForActivate(object);
            }
        }
    }

    /**
     * Not deduplicated; removing twice only repeats removeElement calls, which find nothing the
     * second time.
     */
    public void queueForRemove(GameObject object) {
        this.pendingRemove.addElement(object);
    }

    public void queueForActivate(GameObject object) {
        if (!this.activeObjects.contains(object) && !this.pendingActive.contains(object)) {
            this.pendingActive.addElement(object);
        }
    }

    /**
     * Applies removals, then additions, then activations; an object removed and re-added in the
     * same frame therefore ends up present, and nothing happens while activeEvents is null.
     */
    public void applyPendingChanges() {
        if (this.activeEvents == null) {
            return;
        }
        for (int i = 0; i < this.pendingRemove.size(); i++) {
            GameObject object = (GameObject) this.pendingRemove.elementAt(i);
            this.visibleObjects.removeElement(object);
            this.activeObjects.removeElement(object);
            if (object instanceof GameSprite) {
                this.movingObjects.removeElement(object);
            }
            if (object.layer < this.objectsByLayer.length) {
                this.objectsByLayer[object.layer].removeElement(object);
            }
        }
        this.pendingRemove.removeAllElements();
        // New objects go before the first object with a larger stateFlag, so objects with equal
        // stateFlag keep their insertion order.
        for (int i = 0; i < this.pendingAdd.size(); i++) {
            GameObject object = (GameObject) this.pendingAdd.elementAt(i);
            boolean added = false;
            int drawCount = this.visibleObjects.size();
            // keep the draw list ordered by layer
            for (int pos = 0; pos < drawCount; pos++) {
                GameObject other = (GameObject) this.visibleObjects.elementAt(pos);
                if (object.stateFlag < other.stateFlag) {
                    this.visibleObjects.insertElementAt(object, pos);
                    added = true;
                    break;
                }
            }
            if (!added) {
                this.visibleObjects.addElement(object);
            }
            if (object.layer < this.objectsByLayer.length) {
                this.objectsByLayer[object.layer].addElement(object);
            }
            if (object instanceof GameSprite) {
                this.movingObjects.addElement(object);
            }
        }
        this.pendingAdd.removeAllElements();
        for (int i = 0; i < this.pendingActive.size(); i++) {
            this.activeObjects.addElement(this.pendingActive.elementAt(i));
        }
        this.pendingActive.removeAllElements();
    }

    /**
     * Dialog menus are routed to onDialogSelect in state 1; in the options menu, command 8 raises
     * and 4 lowers the selected option and the row text is rebuilt.
     */
    public void onMenuAction(MenuItem menu, int selected, int command) {
        if (this.state == 1) {
            onDialogSelect(menu, selected, command);
        } else if (menu == this.optionsMenu) {
            if (command == 8) {
                setOptionValue(selected, getOptionValue(selected) + 1);
                menu.items[selected] = getOptionLabel(selected);
            } else if (command == 4) {
                setOptionValue(selected, getOptionValue(selected) - 1);
                menu.items[selected] = getOptionLabel(selected);
            }
        }
    }

    /**
     * Prepares the slideshow: the background, the first of the seven images with a fade effect,
     * and the paged text, then switches to state 5; nextState 3 later leads to the credits.
     */
    public void startEndingScene(int nextState, String text, boolean autoPlay) {
        GameCanvas.setProgress(80);
        this.nextState = nextState;
        this.autoPlay = autoPlay;
        int topMargin = 0;
        this.slideBackground = new SpriteFrame(ResourceLoader.getResource(4456448));
        this.slideImages = new SpriteFrame[slideImageIds.length];
        this.slideIndex = 0;
        this.slideImages[0] = new SpriteFrame(ResourceLoader.getResource(slideImageIds[0]));
        this.slideImages[0].applyEffect(3, (byte) 30);
        GameCanvas.setProgress(90);
        this.slideMenu = MenuItem.createDialog(text, (byte) -1, GameCanvas.screenWidth, GameCanvas.screenHeight - topMargin, 4, 15, false, true);
        this.slideTimer = 0;
        GameCanvas.fadeState = -1;
        GameCanvas.setProgress(100);
        FadeOverlay.dispatchCommand(5, 1);
        FadeOverlay.dispatchCommand(3, 1);
        this.state = 5;
    }

    public void clearEnding() {
        this.titleBackground = null;
        this.slideMenu = null;
        this.slideBackground = null;
        this.slideImages = null;
    }

    /**
     * Only counts time; key 32 skips the slideshow and returns straight to the level.
     */
    public void updateSlideshow(int dt) {
        this.slideTimer += dt;
        if (GameCanvas.isKeyPressed(32)) {
            clearEnding();
            enterLevel();
        }
    }

    /**
     * Advances the slideshow while painting: when the current image finishes its fade it is
     * released and the next is loaded, and after the seventh the scene ends.
     */
    public void renderSlideshow(Graphics g) {
        System.out.println("cgIndex ====" + this.slideIndex);
        GameCanvas.fillBackground(g, 0);
        this.slideBackground.drawAt(g, 0, 0);
        boolean finished = this.slideImages[this.slideIndex].stepFadeAndDraw(g, GameCanvas.screenWidth >> 1, 0, 17);
        String[] lines = GameCanvas.wrapText(GameCanvas.texts[slideTextIds[this.slideIndex]], GameCanvas.screenWidth - 30, 1);
        // Text starts below row 160, or at the very top on screens 128 pixels high or less.
        int lineY = 160 + TextDrawer.lineHeight[1];
        if (GameCanvas.screenHeight <= 128) {
            lineY = 1;
        }
        for (int i = 0; i < lines.length; i++) {
            TextDrawer.drawTextSimple(1, g, lines[i], GameCanvas.screenWidth / 2, lineY, 17);
            lineY += TextDrawer.lineHeight[1];
        }
        if (finished) {
            this.slideImages[this.slideIndex].release();
            this.slideImages[this.slideIndex] = null;
            this.slideIndex++;
            if (this.slideIndex < slideImageIds.length && this.slideImages[this.slideIndex] == null) {
                this.slideImages[this.slideIndex] = new SpriteFrame(ResourceLoader.getResource(slideImageIds[this.slideIndex]));
                this.slideImages[this.slideIndex].applyEffect(3, (byte) 30);
            }
        }
        // Seven equals the number of images, so this runs on the paint after the last image
        // finishes.
        if (this.slideIndex == 7) {
            clearEnding();
            if (this.nextState == 3) {
                startCredits();
            } else {
                try {
                    enterLevel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.autoPlay) {
                    int objectType = this.objectIds[this.activeObjectIndex];
                    int slot = findFreeSlot(objectType);
                    triggerObject(objectType, slot);
                }
            }
            GameCanvas.fadeState = -1;
        }
    }

    /**
     * Starts the credits with the first line at the bottom edge, tracked in 1/1024 pixels.
     */
    public void startCredits() {
        this.scrollPos = GameCanvas.screenHeight << 10;
        this.creditLines = GameCanvas.wrapText(GameCanvas.getText(40), GameCanvas.screenWidth, 3);
        this.state = 6;
    }

    /**
     * Scrolls up until every line has left the top, e.g. at 30 pixels per second and dt 100 the
     * text moves 3 pixels, then restarts the game.
     */
    public void updateCredits(int dt) {
        if ((this.scrollPos >> 10) <= (-TextDrawer.lineHeight[3]) * this.creditLines.length) {
            this.midlet.restartGame();
        } else {
            this.scrollPos -= (scrollSpeed * dt) / 1000;
        }
    }

    /**
     * Draws only lines that overlap the screen; lines fully above the top are skipped by whole
     * line heights.
     */
    public void renderCredits(Graphics g) {
        GameCanvas.fillBackground(g, 0);
        int i = 0;
        int curY = this.scrollPos >> 10;
        // The remainder stays negative, so the first drawn line is partly cut off at the top.
        if (curY < 0) {
            i = (-curY) / TextDrawer.lineHeight[3];
            curY %= TextDrawer.lineHeight[3];
        }
        int lineIndex = i;
        while (lineIndex < this.creditLines.length && curY < GameCanvas.screenHeight) {
            TextDrawer.drawTextSimple(3, g, this.creditLines[lineIndex], GameCanvas.screenWidth / 2, curY, 17);
            curY += TextDrawer.lineHeight[3];
            lineIndex++;
        }
    }

    /**
     * Resets equipment and starts level 33, which puts the game in state 1 and screen 3.
     */
    public void enterLevel() {
        GameCanvas.transition(true);
        GameCanvas.animateProgress(50, 2048);
        FadeOverlay.dispatchCommand(5, 0);
        System.out.println("minimap point == " + this.minimapPoint);
        // Categories 0 to 3 get their first item free when its price is 0 (categories 0 and 2);
        // the others start empty with -1, and category 4 is left unchanged.
        for (int i = 0; i <= 3; i++) {
            this.inventory[i] = new byte[1];
            if (this.shopPrices[i].length > 0 && this.shopPrices[i][0] == 0) {
                addItem(i, 0);
            } else {
                this.inventory[i][0] = -1;
            }
        }
        // Level 33 overrides the hero sheet and sequence anyway.
        startLevel(9, 37, 0, 33, 0, 0, false);
        this.state = 1;
        GameCanvas.transition(false);
        FadeOverlay.invoke(3);
    }

    /**
     * Loads the world tables from /quest (big-endian) in declaration order: s32 levelImage
     * resource id; u8 N, then N entries each of eventFlags, eventIds, spawnXs, spawnYs, spawnKinds,
     * objectIds and objectAlive (objectActive is only written, so it starts all false); u8 T, then
     * per type u8 S and S entries each of objectTypeTable, objectActions, objectRows, messageKeys,
     * spawnedFlags, consumedFlags, activatedFlags and eventSlots, then per slot triggerTiles and
     * triggerIds (u8 count each), one u8-counted triggerActions row per triggerTiles entry,
     * triggerRewards, and triggerMessages (u8 count of category, item pairs); last u8 K and K
     * saveData ids. Errors are printed and leave the rest unloaded, as in loadMap.
     */
    public void loadQuestTables() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/quest"));
            this.levelImage = new SpriteFrame(in.readInt());
            int count = in.read();
            this.eventFlags = new byte[count];
            this.eventIds = new byte[count];
            this.spawnXs = new short[count];
            this.spawnYs = new short[count];
            this.spawnKinds = new byte[count];
            this.objectIds = new byte[count];
            this.objectAlive = new boolean[count];
            this.objectActive = new boolean[count];
            in.readFully(this.eventFlags);
            in.readFully(this.eventIds);
            for (int i = 0; i < count; i++) {
                this.spawnXs[i] = in.readShort();
            }
            for (int i = 0; i < count; i++) {
                this.spawnYs[i] = in.readShort();
            }
            in.readFully(this.spawnKinds);
            in.readFully(this.objectIds);
            for (int i = 0; i < count; i++) {
                this.objectAlive[i] = in.read() != 0;
            }
            int types = in.read();
            this.objectTypeTable = new byte[types][];
            this.objectActions = new byte[types][];
            this.objectRows = new byte[types][];
            this.messageKeys = new short[types][];
            this.spawnedFlags = new boolean[types][];
            this.consumedFlags = new boolean[types][];
            this.activatedFlags = new boolean[types][];
            this.eventSlots = new byte[types][];
            this.triggerTiles = new byte[types][][];
            this.triggerIds = new byte[types][][];
            this.triggerActions = new byte[types][][][];
            this.triggerRewards = new short[types][];
            this.triggerMessages = new byte[types][][][];
            for (int t = 0; t < types; t++) {
                int slots = in.read();
                this.objectTypeTable[t] = new byte[slots];
                this.objectActions[t] = new byte[slots];
                this.objectRows[t] = new byte[slots];
                this.messageKeys[t] = new short[slots];
                this.spawnedFlags[t] = new boolean[slots];
                this.consumedFlags[t] = new boolean[slots];
                this.activatedFlags[t] = new boolean[slots];
                this.eventSlots[t] = new byte[slots];
                this.triggerTiles[t] = new byte[slots][];
                this.triggerIds[t] = new byte[slots][];
                this.triggerActions[t] = new byte[slots][][];
                this.triggerRewards[t] = new short[slots];
                this.triggerMessages[t] = new byte[slots][][];
                in.readFully(this.objectTypeTable[t]);
                in.readFully(this.objectActions[t]);
                in.readFully(this.objectRows[t]);
                for (int s = 0; s < slots; s++) {
                    this.messageKeys[t][s] = in.readShort();
                }
                for (int s = 0; s < slots; s++) {
                    this.spawnedFlags[t][s] = in.read() != 0;
                }
                for (int s = 0; s < slots; s++) {
                    this.consumedFlags[t][s] = in.read() != 0;
                }
                for (int s = 0; s < slots; s++) {
                    this.activatedFlags[t][s] = in.read() != 0;
                }
                in.readFully(this.eventSlots[t]);
                for (int s = 0; s < slots; s++) {
                    this.triggerTiles[t][s] = new byte[in.read()];
                    in.readFully(this.triggerTiles[t][s]);
                    this.triggerIds[t][s] = new byte[in.read()];
                    in.readFully(this.triggerIds[t][s]);
                    this.triggerActions[t][s] = new byte[this.triggerTiles[t][s].length][];
                    for (int i = 0; i < this.triggerActions[t][s].length; i++) {
                        this.triggerActions[t][s][i] = new byte[in.read()];
                        in.readFully(this.triggerActions[t][s][i]);
                    }
                    this.triggerRewards[t][s] = in.readShort();
                    this.triggerMessages[t][s] = new byte[in.read()][2];
                    for (int i = 0; i < this.triggerMessages[t][s].length; i++) {
                        in.readFully(this.triggerMessages[t][s][i]);
                    }
                }
            }
            this.saveData = new byte[in.read()];
            in.readFully(this.saveData);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playSound(int id) {}

    /**
     * Sets up a view over levelImage, which must already be loaded: its size becomes the map
     * extent and the bounds, and with the focus fixed at 0, 0 the camera snaps to the top-left.
     */
    public void resetLevel() {
        this.statusText = "";
        this.viewWidth = GameCanvas.screenWidth;
        this.viewHeight = GameCanvas.screenHeight - this.statusBarHeight;
        this.scaledWidth = screenToMapX(this.viewWidth);
        this.scaledHeight = screenToMapX(this.viewHeight);
        this.pixelWidth = screenToMapX(this.levelImage.width);
        this.pixelHeight = screenToMapY(this.levelImage.height);
        this.focusX = 0;
        this.focusY = 0;
        this.boundX = 0;
        this.boundY = 0;
        this.boundW = this.pixelWidth;
        this.boundH = this.pixelHeight;
        moveCamera(0, true);
        GameCanvas.clearKeys();
    }

    /**
     * Drops the object lists and auxiliary images; the next startLevel rebuilds the lists through
     * initLists.
     */
    public void releaseLevelAssets() {
        clearLists();
        this.auxSpriteA = null;
        this.auxSpriteB = null;
        this.levelImage = null;
        this.levelOverlay = null;
        this.auxSprites = null;
        System.gc();
    }

    /**
     * First index whose eventIds entry and eventFlags kind both match; -1 when none.
     */
    public int findObjectIndex(int typeId, int kind) {
        for (int i = 0; i < this.eventIds.length; i++) {
            if (this.eventFlags[i] == kind && typeId == this.eventIds[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search over objectIds instead of eventIds.
     */
    public int findObjectIndexByType(int typeId, int kind) {
        for (int i = 0; i < this.objectIds.length; i++) {
            if (this.eventFlags[i] == kind && typeId == this.objectIds[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Completes one slot of an object: marks it consumed, deactivates the object, opens the linked
     * slots of kind-0 targets, records kind-1 targets, grants gold and items, and shows a reward
     * message with this instance as listener.
     */
    public void triggerObject(int objectType, int index) {
        int activeIndex = findObjectIndexByType(objectType, 0);
        if (activeIndex == -1) {
            return;
        }
        // The consumed slot is no longer returned by findFreeSlot.
        this.consumedFlags[objectType][index] = true;
        this.objectActive[activeIndex] = false;
        int count = 0;
        this.triggeredList = new int[this.triggerTiles[objectType][index].length + this.triggerIds[objectType][index].length];
        this.bestIndex = -1;
        this.minDistance = 1000;
        byte[] triggerList = this.triggerTiles[objectType][index];
        byte[][] actionList = this.triggerActions[objectType][index];
        // pendingIndex is set only for an activated slot whose object has spawn kind 1.
        if (this.activatedFlags[objectType][index] && this.spawnKinds[activeIndex] == 1) {
            this.pendingIndex = activeIndex;
        }
        // For each found target, every action code that matches one of the target's slot types
        // makes that slot spawned and unconsumed again.
        for (int i = 0; i < triggerList.length; i++) {
            int targetIndex = findObjectIndex(triggerList[i], 0);
            if (targetIndex != -1) {
                this.triggeredList[count++] = targetIndex;
                int targetObjectId = this.objectIds[targetIndex];
                for (int j = 0; j < actionList[i].length; j++) {
                    byte actionType = actionList[i][j];
                    for (int k = 0; k < this.objectTypeTable[targetObjectId].length; k++) {
                        if (actionType == this.objectTypeTable[targetObjectId][k]) {
                            this.spawnedFlags[targetObjectId][k] = true;
                            this.consumedFlags[targetObjectId][k] = false;
                            break;
                        }
                    }
                }
            }
        }
        // Kind-1 targets are only recorded in triggeredList after the kind-0 targets.
        byte[] recordedIds = this.triggerIds[objectType][index];
        for (int i = 0; i < recordedIds.length; i++) {
            int targetIndex = findObjectIndex(recordedIds[i], 1);
            if (targetIndex != -1) {
                this.triggeredList[count++] = targetIndex;
            }
        }
        // The message starts with the gold amount and adds one line per item reward, each reward a
        // (category, item) pair also given through addItem.
        short amount = this.triggerRewards[objectType][index];
        addGold(amount);
        byte[][] rewards = this.triggerMessages[objectType][index];
        String msg = GameCanvas.getFormattedText(41, String.valueOf(amount));
        for (int i = 0; i < rewards.length; i++) {
            msg = msg + "|" + GameCanvas.getFormattedText(43, GameCanvas.getText(this.shopItemIds[rewards[i][0]][rewards[i][1]]));
            addItem(rewards[i][0], rewards[i][1]);
        }
        MenuItem menu = MenuItem.createDescribed(GameCanvas.getText(42), null, msg, GameCanvas.screenWidth - MenuItem.tileWidth, GameCanvas.screenHeight, 0, true);
        menu.leftHint = true;
        menu.hasAction = true;
        menu.listener = this;
        GameCanvas.showMenu(menu);
    }

    /**
     * First slot that has spawned and is not consumed; -1 when none.
     */
    public int findFreeSlot(int objectType) {
        for (int i = 0; i < this.spawnedFlags[objectType].length; i++) {
            if (this.spawnedFlags[objectType][i] && !this.consumedFlags[objectType][i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Negative indices are ignored; otherwise the camera focus moves to the object's spawn point.
     */
    public void selectObject(int index) {
        if (index >= 0) {
            this.activeObjectIndex = index;
            this.focusX = this.spawnXs[this.activeObjectIndex];
            this.focusY = this.spawnYs[this.activeObjectIndex];
        }
    }

    /**
     * On command 64 in the confirm menu, starts level 33 with hero sheet 2; the confirm menu is
     * dropped after any command.
     */
    public void onDialogSelect(MenuItem menu, int selected, int command) {
        if (menu == this.confirmMenu) {
            if (command == 64) {
                try {
                    FadeOverlay.invoke(1);
                    releaseLevelAssets();
                    this.statusText = "test quest";
                    startLevel(2, 0, 0, 33, 0, 0, false);
                    GameCanvas.state = 100;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.confirmMenu = null;
        }
    }

    /**
     * Seven bytes: chapter as a byte, save slot as a short and gold as an int.
     */
    public byte[] writeSave() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        dout.writeByte(this.lastChapter);
        dout.writeShort(this.saveSlot);
        dout.writeInt(gold);
        byte[] b = bout.toByteArray();
        dout.close();
        return b;
    }

    /**
     * Gold as an int, one byte per option flag (eleven bytes), then the chapter byte.
     */
    public byte[] writeSettings() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        dout.writeInt(gold);
        for (int i = 0; i < optionValues.length; i++) {
            dout.writeByte(optionValues[i] ? 1 : 0);
            // Also sets activeObjectIndex to the index of the last set flag.
            if (optionValues[i]) {
                this.activeObjectIndex = i;
            }
        }
        dout.writeByte(this.lastChapter);
        byte[] b = bout.toByteArray();
        dout.close();
        return b;
    }

    /**
     * Reads the layout written by writeSettings: gold, the flag bytes, then a byte used as active
     * object, minimap point and chapter; it then refocuses, updates which objects have free slots
     * and resets the view.
     */
    public void readSettings(byte[] data) throws IOException {
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        DataInputStream din = new DataInputStream(bin);
        gold = din.readInt();
        this.displayedGold = gold;
        // Every category becomes five slots of item 0.
        for (int category = 0; category < 5; category++) {
            this.inventory[category] = new byte[5];
            for (int i = 0; i < 5; i++) {
                this.inventory[category][i] = 0;
            }
        }
        // The flag count must match the length of optionValues used when the data was written.
        for (int i = 0; i < optionValues.length; i++) {
            optionValues[i] = din.readByte() == 1;
        }
        // Read as unsigned, so any byte value from 0 to 255 is taken as an index.
        this.activeObjectIndex = din.readByte() & 255;
        this.minimapPoint = this.activeObjectIndex;
        this.lastChapter = this.minimapPoint;
        bin.close();
        din.close();
        bin = null;
        din = null;
        System.gc();
        selectObject(this.activeObjectIndex);
        // Kind-0 objects stay active only while they still have a free slot.
        for (int i = 0; i < this.eventFlags.length; i++) {
            if (this.eventFlags[i] == 0) {
                int free = findFreeSlot(this.objectIds[i]);
                if (free == -1) {
                    this.objectActive[i] = false;
                } else {
                    this.objectActive[i] = true;
                }
            }
        }
        resetLevel();
    }

    /**
     * Switches to state 4, where update and render run the shop.
     */
    public void enterShop(int[] indices) {
        this.state = 4;
    }

    /**
     * Drops shop screen data; gold and inventory are kept.
     */
    public void clearShopData() {
        this.menus = null;
        this.decorLayer = null;
        this.shopIndices = null;
        this.shopSlots = null;
    }

    /**
     * Handles one shop key per frame in order: 1 and 2 move the selection within the row, 4 and 8
     * cycle categories 0 to 2, 16 or 64 buys, 128 returns to state 1.
     */
    public void updateShop(int dt) {
        if (GameCanvas.consumeKey(1, false)) {
            this.shopSelection--;
            System.out.println("selectedShopItemIndex =" + this.shopSelection);
            if (this.shopSelection < 0) {
                this.shopSelection = 0;
            }
            shopMessageId = 218;
            return;
        }
        if (GameCanvas.consumeKey(2, false)) {
            this.shopSelection++;
            System.out.println("selectedShopItemIndex =" + this.shopSelection);
            if (this.shopSelection > this.shopItemIds[this.shopCategory].length - 1) {
                this.shopSelection = this.shopItemIds[this.shopCategory].length - 1;
            }
            shopMessageId = 218;
            return;
        }
        if (GameCanvas.consumeKey(4, false)) {
            this.shopCategory--;
            if (this.shopCategory < 0) {
                this.shopCategory = 2;
            }
            this.shopSelection = 0;
            shopMessageId = 218;
            return;
        }
        if (GameCanvas.consumeKey(8, false)) {
            this.shopCategory++;
            if (this.shopCategory >= 3) {
                this.shopCategory = 0;
            }
            this.shopSelection = 0;
            shopMessageId = 218;
            return;
        }
        // Buying shows message 45 on success, 219 when gold is short and 44 when the item is not
        // better than the one held.
        if (GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(64)) {
            // Pressing buy again on the same item does nothing until the selection changes or a
            // purchase resets the memory to -1.
            if (this.lastCategory == this.shopCategory && this.lastSelection == this.shopSelection) {
                return;
            }
            this.lastCategory = this.shopCategory;
            this.lastSelection = this.shopSelection;
            // Allowed when nothing is held or the new stat is higher, e.g. holding item 2 (stat
            // 30) of category 0, item 3 (stat 50) may be bought.
            if (this.inventory[this.shopCategory][0] == -1 || this.shopStats[this.shopCategory][this.shopSelection] > this.shopStats[this.shopCategory][this.inventory[this.shopCategory][0]]) {
                if (gold >= this.shopPrices[this.shopCategory][this.shopSelection]) {
                    addItem(this.shopCategory, this.shopSelection);
                    addGold(-this.shopPrices[this.shopCategory][this.shopSelection]);
                    shopMessageId = 45;
                    this.lastCategory = -1;
                    this.lastSelection = -1;
                    return;
                }
                shopMessageId = 219;
                return;
            }
            shopMessageId = 44;
            return;
        }
        // Leaving the shop snaps the shown gold to the real value.
        if (GameCanvas.isKeyPressed(128)) {
            clearShopData();
            this.displayedGold = gold;
            this.state = 1;
        }
    }

    /**
     * Shows three rows starting at the selection, except near the end of the row, where the window
     * starts two before it so it never runs past the last item.
     */
    public void renderShop(Graphics graphics) {
        GameCanvas.fillBackground(graphics, 0);
        cursorSprite.setSequence(2 + this.shopCategory);
        int startIndex = this.shopSelection;
        // e.g. with ten items, selection 9 shows items 7 to 9 and selection 8 shows 6 to 8.
        if (this.shopSelection == this.shopItemIds[this.shopCategory].length - 1) {
            cursorSprite.setFrameOffset(4);
            startIndex = this.shopSelection - 2;
        } else if (this.shopSelection == this.shopItemIds[this.shopCategory].length - 2) {
            cursorSprite.setFrameOffset(2);
            startIndex = this.shopSelection - 2;
        } else {
            cursorSprite.setFrameOffset(0);
        }
        cursorSprite.render(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
        this.shopItemSprite.setSequence(this.shopCategory);
        for (int i = 0; i < 3; i++) {
            this.shopItemSprite.setFrameOffset(startIndex + i);
            this.shopItemSprite.render(graphics, 60, 90 + (50 * i));
            GameUtil.drawOutlinedText(graphics, GameCanvas.getText(this.shopItemIds[this.shopCategory][startIndex + i]), 70, 65 + (50 * i), 0, 65535, 36, GameUtil.defaultFont);
            GameUtil.drawOutlinedText(graphics, "" + this.shopStats[this.shopCategory][startIndex + i], 113, 85 + (50 * i), 0, 16777215, 36, GameUtil.defaultFont);
            GameUtil.drawOutlinedText(graphics, "价格:" + this.shopPrices[this.shopCategory][startIndex + i], 230, 84 + (50 * i), 0, 16777215, 40, GameUtil.defaultFont);
        }
        // Gold uses the digit-sprite font of drawText.
        drawText(graphics, "" + this.displayedGold, 0, GameCanvas.screenWidth >> 1, 12, 17);
        iconSprite.setFrameOffset(2);
        iconSprite.render(graphics, 130, 180);
        TextDrawer.drawTextSimple(0, graphics, GameCanvas.getText(shopMessageId), 80, 210, 36);
        graphics.drawImage(MenuItem.backgroundImage, 0, this.midlet.canvasHeight - MenuItem.backgroundImage.getHeight(), 0);
        graphics.drawImage(MenuItem.backImage, this.midlet.canvasWidth - MenuItem.backImage.getWidth(), this.midlet.canvasHeight - MenuItem.backgroundImage.getHeight(), 0);
    }

    /**
     * Direction in whole degrees from (x2, y2) to (x1, y1); the axes give 0, 90, 180 or 270
     * exactly, and other cases look up angleTable with each component's share in tenths and add a
     * quadrant offset.
     */
    public static int getAngle(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx == 0) {
            return dy >= 0 ? 90 : 270;
        }
        if (dy == 0) {
            return dx >= 0 ? 0 : 180;
        }
        boolean sigY = dy >= 0;
        boolean sigX = dx >= 0;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        // Shares are truncated tenths of |dx| + |dy|, e.g. dx 3, dy 1 gives 7 and 2, and both
        // positive read entry 2 * 10 + 7 = 27.
        int sum = absX + absY;
        int ratioX = (absX * 10) / sum;
        int ratioY = (absY * 10) / sum;
        // Negative dx with non-negative dy reads the x share as the row and adds 90.
        if (!sigX && sigY) {
            return angleTable[(ratioX * 10) + ratioY] + 90;
        }
        if (!sigX && !sigY) {
            return angleTable[(ratioY * 10) + ratioX] + 180;
        }
        if (sigX && !sigY) {
            return angleTable[(ratioX * 10) + ratioY] + 270;
        }
        if (sigX && sigY) {
            return angleTable[(ratioY * 10) + ratioX];
        }
        return -1;
    }

    /**
     * Builds sine values by stepping a rotation one degree at a time, with 1/57 radian per step;
     * both running values are kept multiplied by 57 to keep precision.
     */
    private void initTrigTables() {
        // sine table in 1/1024 units, built by stepping a rotation one degree at a time
        sinTable = new short[360];
        // 57 approximates the degrees in a radian, so each step turns about one degree.
        int da = 57;
        int cosValue = 1024 * da;
        int sinValue = 0;
        for (int i = 0; i <= 90; i++) {
            int value = sinValue / da;
            sinTable[i] = (short) value;
            cosValue -= value;
            sinValue += cosValue / da;
        }
        // Entries 91 to 180 mirror 89 down to 0, and 181 to 359 are the negatives of 1 to 179.
        for (int i = 1; i <= 90; i++) {
            sinTable[i + 90] = sinTable[90 - i];
        }
        for (int i = 1; i < 180; i++) {
            sinTable[i + 180] = (short) (-sinTable[i]);
        }
    }

    /**
     * Wraps any index into 0 to 359 before lookup, e.g. -30 becomes 330 and -400 becomes 320; the
     * result is scaled by 1024.
     */
    public static int sin(int index) {
        if (index >= 360) {
            index %= 360;
        } else if (index < 0) {
            if (index < -360) {
                index %= 360;
            }
            index += 360;
        }
        return sinTable[index];
    }

    /**
     * Cosine read as sine shifted by 90 degrees, with the same wrapping.
     */
    public static int cos(int index) {
        int sinIndex = index + 90;
        if (sinIndex >= 360) {
            sinIndex %= 360;
        } else if (sinIndex < 0) {
            if (sinIndex < -360) {
                sinIndex %= 360;
            }
            sinIndex += 360;
        }
        return sinTable[sinIndex];
    }

    /**
     * Loads one sprite into sprites[index] from "/sgp", whose header, like the map file's, is a
     * count followed by 12-byte records with the offset in the middle.
     */
    public void loadSpriteSheet(int index) {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/sgp"));
            short numSprites = in.readShort();
            // Header offsets are cached on the first call and reused by loadSprite and
            // loadSpriteInstance as well.
            if (resourceOffsets == null) {
                resourceOffsets = new int[numSprites];
                for (int i = 0; i < numSprites; i++) {
                    in.skip(4);
                    resourceOffsets[i] = in.readInt();
                    in.skip(4);
                }
            } else {
                in.skip(numSprites * 12);
            }
            in.skip(resourceOffsets[index]);
            this.sprites[index] = new Sprite(GameCanvas.resourceLoader);
            this.sprites[index].load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a fresh sprite without storing it in sprites[]; returns null after printing an
     * IOException.
     */
    public static Sprite loadSprite(int index) {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/sgp"));
            short numSprites = in.readShort();
            if (resourceOffsets == null) {
                resourceOffsets = new int[numSprites];
                for (int i = 0; i < numSprites; i++) {
                    in.skip(4);
                    resourceOffsets[i] = in.readInt();
                    in.skip(4);
                }
            } else {
                in.skip(numSprites * 12);
            }
            in.skip(resourceOffsets[index]);
            Sprite sprite = new Sprite(GameCanvas.resourceLoader);
            sprite.spriteId = index;
            sprite.load(in);
            in.close();
            return sprite;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as loadSprite, tagged with its id; when it is the first loader to read the header it
     * also replaces sprites[] with an array sized to the count.
     */
    public Sprite loadSpriteInstance(int index) {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/sgp"));
            short numSprites = in.readShort();
            // In startLevel the header is already cached by loadSpriteSheet, so this branch leaves
            // sprites[] alone there.
            if (resourceOffsets == null) {
                resourceOffsets = new int[numSprites];
                this.sprites = new Sprite[numSprites];
                for (int i = 0; i < numSprites; i++) {
                    in.skip(4);
                    resourceOffsets[i] = in.readInt();
                    in.skip(4);
                }
            } else {
                in.skip(numSprites * 12);
            }
            in.skip(resourceOffsets[index]);
            Sprite sprite = new Sprite(GameCanvas.resourceLoader);
            sprite.spriteId = index;
            sprite.load(in);
            in.close();
            return sprite;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps selected item ids to multipliers 1 to 10; any other id uses 1.
     */
    public int getLevelMultiplier(int itemId) {
        int multiplier = 1;
        switch (itemId) {
            case 138:
            case 143:
                multiplier = 1;
                break;
            case 139:
                multiplier = 9;
                break;
            case 154:
                multiplier = 5;
                break;
            case 157:
                multiplier = 10;
                break;
            case 158:
                multiplier = 3;
                break;
            case 159:
                multiplier = 8;
                break;
            case 160:
                multiplier = 2;
                break;
            case 161:
                multiplier = 6;
                break;
            case 162:
                multiplier = 4;
                break;
            case 163:
                multiplier = 7;
                break;
        }
        return multiplier;
    }

    /**
     * Cost is the tier cost times the multiplier, e.g. level 5 is tier 2, cost 20, and item 139
     * multiplies it by 9 to 180.
     */
    public int getEnemyReward(int itemId) {
        int tier = getLevelTier();
        return levelCosts[tier] * getLevelMultiplier(itemId);
    }

    /**
     * Multiplier 1 gives the tier, tier 1 gives the multiplier, otherwise multiplier * tier -
     * (tier - 1), e.g. 5 and 3 give 13.
     */
    public int getEnemyDamage(int itemId) {
        int multiplier = getLevelMultiplier(itemId);
        int tier = getLevelTier();
        if (multiplier == 1) {
            return tier;
        }
        return tier == 1 ? multiplier : (multiplier * tier) - (tier - 1);
    }

    /**
     * Vertical position of 10 plus 20 per multiplier step, e.g. multiplier 3 gives 70.
     */
    public int getEnemyHitPoints(int itemId) {
        int multiplier = getLevelMultiplier(itemId);
        return 10 + (multiplier * 20);
    }

    /**
     * Groups levels into tiers 1 to 10; levels 19 to 22 give 8 while 23 to 25 give 7, and levels
     * outside 0 to 32, such as 33, give 1.
     */
    public int getLevelTier() {
        switch (this.levelIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
                return 1;
            case 4:
            case 5:
            case 6:
                return 2;
            case 7:
            case 8:
                return 3;
            case 9:
            case 10:
            case 11:
                return 4;
            case 12:
            case 13:
            case 14:
                return 5;
            case 15:
            case 16:
            case 17:
            case 18:
                return 6;
            case 19:
            case 20:
            case 21:
            case 22:
                return 8;
            case 23:
            case 24:
            case 25:
                return 7;
            case 26:
            case 27:
            case 28:
            case 29:
                return 9;
            case 30:
            case 31:
            case 32:
                return 10;
            default:
                return 1;
        }
    }
}
