/*
 * Implements the interactive objects of a level in one class: the player, enemies, bosses,
 * pickups, doors, moving platforms, switches, breakables and floating labels, with the integer
 * behaviour choosing the code path. The constructor decodes a per-type byte record into params,
 * which is sized from paramCounts, and sets the phase, physics fields and first frame. onUpdate
 * then hands each tick to a per-type update method; most of these are state machines that advance
 * on timer or when body.finished is set. activate, deactivate, onTouch and onCollide are the entry
 * points that move objects between phases, while takeDamage, onHit and die form the damage chain.
 * Every type reaches the hero, tiles, spawn queues, events and the per-index persistence arrays
 * through the shared level object.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Positions use two scales: body coordinates (posX, getCenterX and all tile maths) and world
 * coordinates (worldX, worldY), which are body coordinates shifted left by 10, as render's worldX
 * >> 10 shows. Velocities, accelerations and gravity use the shifted scale, so speeds decoded from
 * data are shifted left by 10 before use.
 */
public class GameSprite extends GameObject {

    /**
     * Type code fixed at construction. onUpdate, activate, deactivate, onTouch, onCollide, onHit,
     * die and render all branch on it, and the constructor also uses it to index paramCounts, so
     * it must be -1 for a plain decoration or a valid index of that table.
     */
    public int behaviour;
    /**
     * Row in level.activationMarginX and activationMarginY that onUpdate uses for its off-view
     * check; -1 exempts the object from despawning. Children split off in die copy their parent's
     * value.
     */
    public int typeId = -1;
    /**
     * Set to 1 when the object is built with active set. The respawning block (type 20) clears it
     * while broken and sets it back to 1 before queueing itself for activation again.
     */
    public int aiState;
    /**
     * Slot of a level-placed object in the level's parallel arrays (objectFlags, objectStates,
     * objectXs, objectYs, objectLevels). Objects created at run time keep -1, and activate,
     * deactivate, removeObject and the despawn check test for that before writing.
     */
    public int index = -1;
    public int maxHitPoints = 1;
    /**
     * Field initializers run in order, so this starts at 1 until the constructor overrides it.
     * Besides health it works as a mode: 0 marks a dead object whose update method decides what
     * happens next, and bosses start at -1 until activate gives them maxHitPoints.
     */
    public int hitPoints = maxHitPoints;
    /**
     * Either 0 or 1. For the player 0 goes with negative x motion and 1 with positive. Many types
     * add it to a sequence number (0 + facing, 2 + facing) to pick the left or right variant of an
     * animation.
     */
    public int facing;
    /**
     * Damage this object deals to whatever onCollide pairs it with; 0 makes it harmless. attack
     * rewrites the player's value for each swing, and die and updateFallingBlock zero it to disarm
     * an object.
     */
    public int contactDamage = 0;
    /**
     * Counts down in onUpdate. While it is positive, onCollide ignores contact damage to this
     * object and updateHeal leaves the object's contact damage off.
     */
    public int stunTime;
    /**
     * Its only use in this class is in onUpdate: an object with this set starts blinking once its
     * lifeTime drops to 2000 or less.
     */
    public boolean isInvincible;
    /**
     * While positive, render draws the object on even frames only, which makes it blink. It does
     * not block damage; stunTime does that in onCollide.
     */
    public int invulnerableTime;
    /**
     * Static, so one jump impulse is shared by all sprites; updatePlayer reads it for both ground
     * and air jumps.
     */
    public static int jumpSpeed = 256000;
    /**
     * Per-type slots whose meaning is set by the constructor branch for the type. The length comes
     * from paramCounts and the array stays null where that count is 0, so code for such types must
     * not touch it.
     */
    public int[] params;
    /**
     * Allocated only for type 16, where flags[0] records that the switch is on.
     */
    public boolean[] flags;
    /**
     * Indexed by objectType; for example, type 19 gets 10 slots and type 35 gets 9, while a 0
     * leaves params null. updateMapCursor recognises map nodes by a length of 4, a length that
     * types 7, 15, 29 and 38 all share.
     */
    public int[] paramCounts = {16, 0, 0, 0, 0, 0, 0, 4, 0, 0, 7, 2, 1, 6, 0, 4, 2, 5, 3, 10, 2, 0, 1, 2, 1, 2, 0, 5, 6, 4, 5, 1, 1, 1, 3, 9, 0, 1, 4};
    /**
     * Current step of the type's state machine. Its values are defined separately for each type by
     * its update method, activate and onTouch.
     */
    public int phase;
    /**
     * Time updatePatrol has spent walking away from the hero; at 2000 the walker turns round.
     */
    public int walkCounter;
    /**
     * Time accumulator reused by most update methods; phase changes either reset it or subtract
     * the elapsed threshold so the excess carries over.
     */
    public int timer;
    /**
     * Digits that render draws for type 12 labels.
     */
    public String text;
    /**
     * Tile offsets {column, row} from the summoner's home tile, one picked at random per teleport.
     * There are 13 entries and every row offset is zero or negative, so the boss never lands below
     * its home row.
     */
    public static final int[][] TELEPORT_OFFSETS = {
        {-1, 0}, {-1, -3}, {-3, -3}, {1, -3}, {-8, -2}, {6, -2}, {-10, -6}, {8, -6}, {-5, -8}, {3, -8}, {-1, -8}, {-7, -6}, {5, -6}
    };

    public GameSprite(Sprite sprite, int objectType, int layer, boolean active, byte[] data, boolean relative, int x, int y, int mode) {
        // Uses originMode 0, so a moving platform treats its spawn point as its origin.
        this(sprite, objectType, layer, active, data, relative, x, y, mode, 0);
    }

    public GameSprite(Sprite sprite, int objectType, int layer, boolean active, byte[] data, boolean relative, int x, int y, int mode, int originMode) {
        // Branches read data without length checks, so callers must supply the full record for the
        // type. relative builds some types in their already-triggered state: switch on, block 21
        // open, type 33 retracted, platform running or a mine awake. originMode 1 tells a platform
        // that its spawn point is its far end.
        super(sprite, layer);
        behaviour = objectType;
        System.out.println("adding objectType=" + objectType);
        if (active) {
            aiState = 1;
        }
        // Placement comes first because later branches read the body: types 7, 25 and 28 compare
        // getX() with the hero, and type 33 derives tile rows from the body bounds.
        placeAligned(x, y, mode);
        // Stat overrides need at least three bytes; layer 3 reads stats from the level table,
        // while layer 4 reads them from data (hit points as a signed short, contact damage as an unsigned
        // byte).
        if ((data != null) && (data.length >= 3)) {
            if (layer == 3) {
                hitPoints = maxHitPoints = level.getEnemyHitPoints(body.spriteId);
                contactDamage = level.getEnemyDamage(body.spriteId);
            } else if (layer == 4) {
                // Example: bytes {0x01, 0x2C, 0x05} give 300 hit points and contact damage 5.
                hitPoints = maxHitPoints = readShort(data[0], data[1]);
                contactDamage = (data[2] & 255);
            }
        }
        // Type -1 is a decoration. A non-negative data[0] selects its frame sequence, while a
        // negative one only mirrors the body and leaves the frame unset. data[2] sets visibility
        // and data[3] becomes stateFlag. No params are allocated.
        if (objectType == -1) {
            if ((data != null) && (data.length >= 1)) {
                if (data[0] < 0) {
                    body.mirrored = true;
                } else {
                    setFrame(Math.abs(data[0]), 0, true);
                }
                if (data.length > 2) {
                    body.setVisible(data[2] == 1);
                }
            } else {
                setFrame(0, 0, true);
            }
            stateFlag = -1;
            if ((data != null) && (data.length >= 4)) {
                stateFlag = data[3];
            }
        } else if (paramCounts[objectType] > 0) {
            params = new int[paramCounts[objectType]];
        }

        // Mine: params[1] is the trigger range data[4] converted to body units by tile width,
        // params[2] a tile id written when it wakes, and params[3] a debris sprite index (-1 uses
        // the default). Example: data[4] = 3 with a tile width of 16 gives a 48-unit trigger box.
        // With a range and relative not set, it starts hidden in phase 2.
        if (objectType == 10) {
            System.out.println("params " + data.length);
            params[0] = data[3];
            params[1] = (data[4] * level.tileWidth);
            params[2] = data[5];
            params[3] = data[6];
            if ((!relative) && (params[1] > 0)) {
                phase = 2;
                body.setVisible(false);
            }
            setFrame(0, 0, true);
            // Marking the animation finished lets updateFlyingMine start the idle loop on its
            // first hovering update.
            body.finished = true;
        } else if (objectType == 18) {
            params[0] = data[3];
            // hitPoints -1 marks an object that takes no damage; takeDamage and onHit test for it.
            hitPoints = -1;
            phase = 0;
            collisionFlags = 7;
            gravity = 393216;
            targetVelY = 147456;
            facing = 0;
            setFrame(0, 0, true);
        } else if ((objectType == 37) || (objectType == 38)) {
            setFrame(0, 0, true);
            stateFlag = objectType == 37 ? 2 : 1;
            if (objectType == 37) {
                params[0] = 0;
            }
            if (objectType == 38) {
                params[0] = data[0];
                params[1] = (data[1] & 255);
                params[2] = (data[2] & 255);
                params[3] = data[3];
                // A node with slot -1 or an unlocked slot shows frame offset 0; a locked one shows
                // offset 1.
                if (params[3] == -1) {
                    body.setSequence(0);
                    body.setFrameOffset(0);
                } else if (GameUi.optionValues[params[3]]) {
                    body.setSequence(0);
                    body.setFrameOffset(0);
                } else {
                    body.setSequence(0);
                    body.setFrameOffset(1);
                }
            }
        } else if (objectType == 36) {
            setFacing(0, 1);
            setFrame(0, 0, true);
        } else if (objectType == 0) {
            if ((data != null) && (data.length > 2)) {
                body.setVisible(data[2] == 1);
            }
            // The player's hit points: the constant 90 is also added in
            // onCollide when the pickup cap is computed, so both places must change together.
            hitPoints = (maxHitPoints = level.getShopStat(2, 0) + 90);
            params[6] = 0;
            gravity = 393216;
            targetVelY = 147456;
            collisionFlags = 7;
            // Level 0 starts with facing 0 and every other level with facing 1; either way the
            // mirror reference is 1.
            if (level.levelIndex == 0) {
                setFacing(0, 1);
            } else {
                setFacing(1, 1);
            }
            setFrame(0, 0, true);
            contactDamage = level.getShopStat(0, 0);
            // The combo allows two swings, and params[15] = 1 keeps the first grounded update from
            // spawning a landing puff.
            params[9] = 2;
            params[12] = -1;
            params[13] = -1;
            params[15] = 1;
        } else if (objectType == 13) {
            params[0] = data[0];
            params[2] = data[1];
            params[1] = readShort(data[2], data[3]);
            params[3] = data[4];
            params[4] = data[5];
            params[5] = data[6];
            setFrame(0, 0, true);
        } else if (objectType == 12) {
            // Floating label: it lives for 1000 and drifts upward while render draws its text.
            lifeTime = 1000;
            velY = -40960;
        } else if ((objectType == 7) || (objectType == 15)) {
            params[0] = (data[3] << 10);
            if (objectType == 15) {
                params[1] = data[4];
                params[2] = data[5];
                params[3] = data[6];
            }
            if (getX() > level.hero.getX()) {
                velX = (-params[0]);
                setFacing(0, 0);
            } else {
                velX = params[0];
                setFacing(1, 0);
            }
            targetVelX = velX;
            setFrame(0 + facing, -1, false);
            collisionFlags = 7;
            gravity = 393216;
        } else if (objectType == 11) {
            params[0] = data[3];
            params[1] = data[4];
            grounded = false;
            collisionFlags = 7;
        } else if (objectType == 16) {
            params[0] = data[0];
            params[1] = data[1];
            flags = new boolean[1];
            stateFlag = -1;
            if (relative) {
                flags[0] = true;
                setFrame(1, 1, true);
                body.setFrameOffset(body.getFrameCount() - 1);
            } else {
                setFrame(0, 0, true);
            }
        } else if (objectType == 21) {
            // relative builds it already opened, at the last frame of sequence 1 with aiState 0;
            // otherwise aiState is 2.
            if (relative) {
                setFrame(1, 1, true);
                body.setFrameOffset(body.getFrameCount() - 1);
                aiState = 0;
            } else {
                aiState = 2;
            }
            stateFlag = -1;
        } else if ((objectType == 30) || (objectType == 17) || (objectType == 27)) {
            params[0] = data[0];
            params[1] = data[1];
            stateFlag = -1;
            if (data[2] == 1) {
                collisionFlags = 7;
                gravity = 393216;
            }
            params[3] = readShort(data[3], data[4]);
            if (objectType == 27) {
                params[4] = data[5];
                setFrame(0, 0, true);
            } else {
                setFrame(0, 0, true);
            }
        } else if (objectType == 28) {
            params[0] = 3;
            if (data.length > 5) {
                params[5] = data[5];
            } else {
                params[5] = -1;
            }
            hitPoints = -1;
            phase = 0;
            collisionFlags = 5;
            if (body.spriteId == 159) {
                collisionFlags = 7;
            }
            if (level.hero.getX() > getX()) {
                setFacing(1, 0);
            } else {
                setFacing(0, 0);
            }
        } else if (objectType == 35) {
            params[2] = data[3];
            params[3] = data[4];
            params[4] = data[5];
            params[5] = data[6];
            params[6] = data[7];
            // Home tile, stored for the teleport offsets applied in updateSummonerBoss.
            params[0] = (body.posX / level.tileWidth);
            params[1] = (body.posY / level.tileHeight);
            hitPoints = -1;
            phase = 0;
            collisionFlags = 5;
            stateFlag = 3;
            setFrame(0, 0, true);
        } else if (objectType == 19) {
            // Moving platform: params[0] and params[1] are the travel from data[0] and data[1]
            // tiles, params[2] the speed, and params[3] the wait (data[3] × 1000). params[4] = 1
            // makes it park at each end until the hero steps on, params[5] marks it running, and
            // params[7] and params[8] hold its world origin. Example: data[0] = 4 with a tile
            // width of 16 gives (4 × 16) << 10 = 65536.
            params[0] = (data[0] * level.tileWidth << 10);
            params[1] = (data[1] * level.tileHeight << 10);
            params[2] = (data[2] << 10);
            params[3] = (data[3] * 1000);
            params[4] = data[4];
            params[5] = data[5];
            params[6] = data[6];
            params[7] = worldX;
            params[8] = worldY;
            // originMode 1 means the spawn point is the far end, so the origin is moved back by
            // one full travel.
            if (originMode == 1) {
                params[7] -= params[0];
                params[8] -= params[1];
            }
            if (relative) {
                params[5] = 1;
            }
            // Mode 1 platforms wait in phase 1 for the hero's touch; others wait in phase 0 for
            // their timer.
            if (params[4] == 1) {
                phase = 1;
            } else {
                phase = 0;
            }
            aiState = 2;
            stateFlag = 2;
            setFrame(0, 0, true);
        } else if (objectType == 20) {
            // Crumbling block: params[0] is the time from the first touch to breaking, and
            // params[1] the time before it reforms; 0 or less makes the break permanent.
            params[0] = readShort(data[0], data[1]);
            params[1] = readShort(data[2], data[3]);
            stateFlag = -1;
        } else if ((objectType == 22) || (objectType == 23)) {
            params[0] = -1;
            byte code = data[0];
            if (code > -1) {
                // A non-negative byte is resolved through level.eventParams; a negative byte is kept as
                // it is, and -1 disables the object.
                params[0] = level.eventParams[code];
            } else {
                params[0] = data[0];
            }
            // For a passage, data[1] is its facing, which decides which way the hero is walked in.
            if (objectType == 22) {
                facing = data[1];
            } else {
                stateFlag = 2;
                setFrame(0, 0, true);
            }
        } else if (objectType == 24) {
            // Dropper: negative gravity and targetVelY hold it on the ceiling until updateDrop
            // flips both.
            gravity = -196608;
            targetVelY = -147456;
            collisionFlags = 7;
            setFrame(1, 0, true);
        } else if (objectType == 25) {
            // Roamer: data[3] is its walking speed in velocity scale and data[4] the projectile
            // type it fires. It starts walking toward the hero.
            params[0] = data[3] << 10;
            params[1] = data[4];
            if (getX() > level.hero.getX()) {
                velX = (-params[0]);
                facing = 0;
            } else {
                velX = params[0];
                facing = 1;
            }
            targetVelX = velX;
            setFrame(0 + facing, -1, false);
            gravity = 393216;
            collisionFlags = 7;
        } else if (objectType == 29) {
            // Timed spawner: params[0] is where the active window starts within each cycle,
            // params[1] the cycle length and params[2] the actor type. Seeding params[3] with the
            // current cycle position keeps an object created mid-window from firing until the next
            // window.
            params[0] = readShort(data[0], data[1]);
            params[1] = readShort(data[2], data[3]);
            params[2] = data[4];
            params[3] = (GameUi.elapsedTime % params[1]);
        } else if (objectType == 31) {
            // Barrage: params[0] is the minion type it releases (-1 none).
            params[0] = data[3];
            collisionFlags = 5;
        } else if (objectType == 33) {
            // params[0] keeps the top edge at creation, which bounds this object's travel and its
            // drawing. The loop walks the rows the body covers, from the bottom up: rows below
            // maxBottom that hold tileIdB become tileIdC, and open rows (flag 0) at or above it
            // become tileIdB. Example: a 3-tile body with bottom row 10, collapsed by relative so
            // maxBottom is 8, turns rows 10 and 9 to tileIdC and row 8 to tileIdB.
            params[0] = body.getTop();
            int col = body.getCenterX() / level.tileWidth;
            int bottomRow = (body.getBottom() - 1) / level.tileHeight;
            int steps = body.getBoundsHeight() / level.tileHeight;
            int maxBottom = bottomRow;
            if (relative) {
                placeAligned(body.posX, params[0] + level.tileHeight - 1, 32);
                maxBottom = body.getBottom() / level.tileHeight;
            }
            for (int row = bottomRow; row > bottomRow - steps; row--) {
                if (row > maxBottom) {
                    if (level.getTile(col, row) == GameUi.tileIdB) {
                        level.setTile(GameUi.tileIdC, col, row);
                    }
                } else if (level.hasTileFlag(level.getTile(col, row), 0)) {
                    level.setTile(GameUi.tileIdB, col, row);
                }
            }
        } else if (objectType == 34) {
            // Falling block: it takes no damage and is harmless until it falls. params[1] is the
            // delay after the hero's touch (a negative value disables touch), and params[2] is its
            // damage while falling.
            hitPoints = -1;
            contactDamage = 0;
            params[0] = data[1];
            params[1] = readShort(data[2], data[3]);
            params[2] = data[0];
        }
    }

    public int getX() {
        // Body-centre coordinates, not the shifted world position; every AI distance test in this
        // class compares these.
        return body.getCenterX();
    }

    public int getY() {
        return body.getCenterY();
    }

    public int readShort(byte high, byte low) {
        // Joins two bytes big-endian into a signed 16-bit value. Example: 0x01 and 0x2C give 300,
        // and 0xFF and 0xFE give -2 because of the short cast.
        return (short) ((high & 255) << 8 | low & 255);
    }

    public boolean isOnScreen() {
        // The tolerance on each axis shrinks the view, so a sprite only counts as on screen once
        // it is well inside.
        int marginX = body.getBoundsWidth() >> 2;
        if ((body.getLeft() < level.cameraX + level.viewWidth - marginX) && (body.getRight() > level.cameraX + marginX)) {
            int marginY = body.getBoundsHeight() >> 1;
            return (body.getTop() < level.cameraY + level.viewHeight - marginY) && (body.getBottom() > level.cameraY + marginY);
        }
        return false;
    }

    public GameSprite[] findTargets() {
        // Scans the live, visible enemies on layer 3 that are on screen and on the side the hero
        // faces. Slot 0 gets the nearest by Manhattan distance and slot 1 the nearest that
        // isAligned accepts; either may stay null. Example: hero at (100, 50) facing 1 and an
        // enemy at (130, 60) give a distance of 30 + 10 = 40.
        GameSprite[] result = new GameSprite[2];
        int minDist = Integer.MAX_VALUE;
        int minAltDist = Integer.MAX_VALUE;

        for (int i = 0; i < level.objectsByLayer[3].size(); i++) {
            GameSprite target = (GameSprite) level.objectsByLayer[3].elementAt(i);
            if ((target.hitPoints > 0) && (target.body.isVisible())) {
                int myX = getX();
                int targetX = target.getX();
                // A target at exactly the hero's x counts for either facing.
                if ((((facing == 0) && (targetX <= myX)) || ((facing == 1) && (targetX >= myX))) && (target.isOnScreen())) {
                    int dist = Math.abs(targetX - myX) + Math.abs(target.body.getCenterY() - body.getCenterY());
                    if (dist < minDist) {
                        minDist = dist;
                        result[0] = target;
                    }
                    // isAligned writes params[2] and params[3], so each check overwrites the
                    // player's shot origin.
                    if ((dist < minAltDist) && (isAligned(target))) {
                        minAltDist = dist;
                        result[1] = target;
                    }
                }
            }
        }
        return result;
    }

    public int[] traceLine(int x1, int y1, int x2, int y2) {
        // Walks the tile grid from (x1, y1) toward (x2, y2) and returns the boundary point where
        // the line first enters a cell without tile flag 0, or null if none is met before the end
        // point. The first pass crosses vertical grid lines and the second horizontal ones; a hit
        // in the second pass replaces the first.
        int[] end = null;
        int dx = x2 - x1;
        int dy = y2 - y1;

        if (dx != 0) {
            int cx = x1 / level.tileWidth;
            // Moving right, the first crossing is the next column's left edge and that column is
            // tested. Moving left it is the current column's left edge, and the cell tested is the
            // one to its left (cx - 1). Example: x1 10, x2 50 and a tile width of 16 test columns
            // 1, 2 and 3 at x 16, 32 and 48.
            if (x2 > x1) {
                cx++;
            }
            int sx = cx * level.tileWidth;
            // sy is the line's y at that crossing, found by similar triangles, and stepY is the
            // change in y per column; integer division can round both.
            int sy = y1 + (sx - x1) * dy / dx;
            int gridX = x2 > x1 ? cx : cx - 1;
            int gridY = sy / level.tileHeight;
            int stepX = x2 > x1 ? level.tileWidth : -level.tileWidth;
            int stepY = stepX * dy / dx;
            int stepCellX = x2 > x1 ? 1 : -1;

            // Runs while the crossing lies strictly between start and end, so a hit exactly at x2
            // is not reported.
            while (((x1 > x2) && (sx > x2)) || ((x1 < x2) && (sx < x2))) {
                if (!level.hasTileFlag(level.getTile(gridX, gridY), 0)) {
                    end = new int[]{sx, sy};
                    break;
                }
                sx += stepX;
                gridX += stepCellX;
                sy += stepY;
                gridY = sy / level.tileHeight;
            }
        }
        if (dy != 0) {
            // Same walk along rows: the first horizontal grid line in the direction of travel,
            // with sx interpolated from dx / dy.
            int cy = y1 / level.tileHeight;
            if (y2 > y1) {
                cy++;
            }
            int sy = cy * level.tileHeight;
            int sx = x1 + (sy - y1) * dx / dy;
            // In this pass gridRow holds the row index and gridCol the column, so getTile takes them as
            // (gridCol, gridRow).
            int gridRow = y2 > y1 ? cy : cy - 1;
            int gridCol = sx / level.tileWidth;
            int stepY = y2 > y1 ? level.tileHeight : -level.tileHeight;
            int stepX = stepY * dx / dy;
            int stepCellY = y2 > y1 ? 1 : -1;

            while (((y1 > y2) && (sy > y2)) || ((y1 < y2) && (sy < y2))) {
                if (!level.hasTileFlag(level.getTile(gridCol, gridRow), 0)) {
                    end = new int[]{sx, sy};
                    break;
                }
                sy += stepY;
                gridRow += stepCellY;
                sx += stepX;
                gridCol = sx / level.tileWidth;
                // stop once the vertical scan has passed the horizontal hit
                if ((end != null) && (((x1 > x2) && (sx < end[0])) || ((x1 < x2) && (sx > end[0])))) {
                    break;
                }
            }
        }
        return end;
    }

    public boolean hasFlag(int bits, int mask) {
        return (bits & mask) != 0;
    }

    public void onUpdate(int deltaTime) {
        // Per-tick entry: it counts down the blink and stun timers, runs the type's update, then
        // despawns objects that have left their activation area.
        if (invulnerableTime > 0) {
            invulnerableTime -= deltaTime;
        } else if ((isInvincible) && (lifeTime > 0) && (lifeTime <= 2000)) {
            invulnerableTime = 2000;
        }

        if (stunTime > 0) {
            stunTime -= deltaTime;
        }

        // Types without a branch here, such as 12, 21, 36, 38 and decorations, only get the timers
        // and the despawn check.
        if (behaviour == 37) {
            updateMapCursor(deltaTime);
        } else if (behaviour == 0) {
            // A hidden player is not updated at all.
            if (body.isVisible()) {
                updatePlayer(deltaTime);
            }
        } else if (behaviour == 13) {
            // Item pickup: phase 1 is the rise started by onCollide. Once lifeTime drops to 1000,
            // the item is added, its description menu shown, the pauses set by onCollide lifted
            // and params[5]'s event fired; phase 2 stops this from repeating.
            if (phase == 1) {
                if (lifeTime <= 1000) {
                    if (params[3] != -1) {
                        int col = params[3];
                        int row = params[4];
                        level.addItem(col, row);
                        MenuItem item = MenuItem.createDescribed(null, null, GameCanvas.getFormattedText(49, GameCanvas.getText(level.shopItemIds[col][row])), GameCanvas.screenWidth, GameCanvas.screenHeight, 0, true);
                        item.setPosition(GameCanvas.screenWidth / 2, GameCanvas.screenHeight - level.tileHeight, 33);
                        item.leftHint = true;
                        GameCanvas.showMenu(item);
                    }
                    level.enemiesPaused = false;
                    level.inputEnabled = true;
                    if (params[5] != -1) {
                        level.triggerEvent(params[5]);
                    }
                    phase = 2;
                }
            } else if ((phase == 3) && (grounded)) {
                targetVelX = 0;
                accelX = 102400;
            }
        } else if (behaviour == 7) {
            updatePatrol(deltaTime, params[0]);
        } else if (behaviour == 15) {
            updateShooting(deltaTime);
        } else if (behaviour == 19) {
            updatePlatform(deltaTime);
        } else if (behaviour == 10) {
            updateFlyingMine(deltaTime);
        } else if (behaviour == 11) {
            updateProjectile(deltaTime);
        } else if (behaviour == 16) {
            // Sequence 2 is the switch-off animation from deactivate; when it ends the switch
            // returns to its idle frame.
            if (body.getSequence() == 2) {
                if (body.finished) {
                    setFrame(0, 0, true);
                }
            } else {
                // Switches on when a live hero overlaps it while it is off. Unless params[1] is
                // -1, the hero must also be grounded.
                if ((level.hero.hitPoints != 0) && (!flags[0]) && (((params[1] == -1) || (level.hero.grounded))) && (body.overlaps(level.hero.body, true))) {
                    activate();
                }
            }
        } else if ((behaviour == 30) || (behaviour == 17) || (behaviour == 27)) {
            // params[2] holds the previous update's velY, so a breakable shatters on the update it
            // lands if it was falling at 98304 or more just before; a gentle landing leaves it
            // whole.
            if ((grounded) && (params[2] >= 98304)) {
                activate();
            }
            params[2] = velY;
        } else if (behaviour == 28) {
            updateGuard(deltaTime);
        } else if (behaviour == 18) {
            updateChargerBoss(deltaTime);
        } else if (behaviour == 35) {
            updateSummonerBoss(deltaTime);
        } else if (behaviour == 20) {
            // Phase 1 counts from the hero's first touch (onTouch) to the break.
            if (phase == 1) {
                timer += deltaTime;
                if (timer >= params[0]) {
                    activate();
                    timer = 0;
                }
            } else if (phase == 2) {
                // Phase 2 first lets the break animation finish and hides the block, then waits
                // params[1] and shows the reform animation (sequence 3) while clearing its
                // objectFlags entry. When that ends it hands itself back to the level with aiState
                // 1.
                if (body.getSequence() == 3) {
                    if (body.finished) {
                        aiState = 1;
                        level.queueForActivate(this);
                        phase = 0;
                    }
                } else {
                    timer += deltaTime;
                    if (body.isVisible()) {
                        if (body.finished) {
                            body.setVisible(false);
                        }
                    } else if (timer >= params[1]) {
                        body.setVisible(true);
                        setFrame(3, 1, true);
                        level.objectFlags[index] = false;
                        timer = 0;
                    }
                }
            }
        } else if (behaviour == 22) {
            updatePassage(deltaTime);
        } else if (behaviour == 23) {
            updateDoor(deltaTime);
        } else if (behaviour == 24) {
            updateDrop(deltaTime);
        } else if (behaviour == 25) {
            updateRoam(deltaTime);
        } else if (behaviour == 26) {
            updateSwooper(deltaTime);
        } else if (behaviour == 29) {
            updateSpawn(deltaTime);
        } else if (behaviour == 31) {
            updateBarrage(deltaTime);
        } else if (behaviour == 32) {
            updateHeal(deltaTime);
        } else if (behaviour == 33) {
            updateBurst(deltaTime);
        } else if (behaviour == 34) {
            updateFallingBlock(deltaTime);
        }

        // Despawn once outside the type's activation margin around the view centre. A level-placed
        // object is removed only if its stored home position is also beyond (margin + view size)
        // >> 1 (+ binds before >>) and the level is not in state 1, and it is recorded as not used
        // up. Run-time objects are removed as used up.
        if ((typeId > -1) && ((Math.abs(level.viewCenterX - getX()) > level.activationMarginX[typeId]) || (Math.abs(level.viewCenterY - getY()) > level.activationMarginY[typeId]))) {
            if (index > -1) {
                if (((Math.abs(level.viewCenterX - level.objectXs[index]) > level.activationMarginX[typeId] + level.viewWidth >> 1) || (Math.abs(level.viewCenterY - level.objectYs[index]) > level.activationMarginY[typeId] + level.viewHeight >> 1))
                        && (level.state != 1)) {
                    removeObject(false);
                }
            } else {
                removeObject(true);
            }
        }
    }

    public void updateMapCursor(int deltaTime) {
        // Held keys plus fresh presses of bits 0x10 and 1; & binds before |, so only those two
        // bits of keysPressed count.
        int keys = GameCanvas.keysDown | GameCanvas.keysPressed & 0x10 | GameCanvas.keysPressed & 1;

        // Keys 4 or 256 step the index down with a floor of 0; from -1 this jumps to 0.
        if (hasFlag(keys, 4) || hasFlag(keys, 256)) {
            if (level.endingIndex == 0) {
                level.endingIndex = 0;
            } else {
                if (level.endingIndex == 0) {
                    level.endingIndex = 0;
                } else {
                    level.endingIndex--;
                    if (level.endingIndex < 0) {
                        level.endingIndex = 0;
                    }
                }
            }
        } else if (hasFlag(keys, 8) || hasFlag(keys, 512)) {
            // Keys 8, 512, 1 or 32768 step it up, capped at 10.
            level.endingIndex++;
            if (level.endingIndex > 10) {
                level.endingIndex = 10;
            }
            System.out.println("右= " + level.endingIndex);
        } else if (hasFlag(keys, 1) || hasFlag(keys, 32768)) {
            level.endingIndex++;
            if (level.endingIndex > 10) {
                level.endingIndex = 10;
            }
        } else if (hasFlag(keys, 2)) {
            // Key 2 toggles between 0 and -1 and steps higher values down, with a floor of 0.
            // Example: 3 goes to 2, 0 to -1 and -1 to 0.
            if (level.endingIndex == 0) {
                level.endingIndex = -1;
            } else {
                if (level.endingIndex == -1) {
                    level.endingIndex = 0;
                } else {
                    level.endingIndex--;
                    if (level.endingIndex < 0) {
                        level.endingIndex = 0;
                    }
                }
            }
        }

        // parent is reused to hold the node under the cursor. It stays null when no visible node
        // matches the index; the cursor then stays put, the text ids stay unchanged and nothing
        // can be selected.
        parent = null;
        for (int i = 0; i < level.visibleObjects.size(); i++) {
            Object o = level.visibleObjects.elementAt(i);
            if (o instanceof GameSprite) {
                GameSprite target = (GameSprite) o;
                // Nodes are recognised by a params length of 4 and a matching params[3]; the first
                // match in visibleObjects wins.
                if ((target.params != null) && (target.params.length == 4) && (target.params[3] == level.endingIndex)) {
                    parent = target;
                    break;
                }
            }
        }

        if (parent != null) {
            params[0] = 1;
            // The index is reloaded from the node, and a node at -1 leaves the text ids unchanged.
            level.endingIndex = ((GameSprite) parent).params[3];
            if (level.endingIndex >= 0) {
                level.titleTextId = ((GameSprite) parent).params[1];
                level.endingTextId = ((GameSprite) parent).params[2];
            } else if (level.endingIndex != -1) {
                level.titleTextId = -1;
                level.endingTextId = -1;
            }
            // Centres the cursor horizontally on the node: half the node's cached width is shifted
            // into world scale before it is subtracted.
            setPosition(parent.worldX - (parent.body.cachedBounds[2] / 2 << 10), parent.worldY);
        }

        // Keys 16 or 32 select. A node with slot -1 can be highlighted but never started.
        if ((hasFlag(keys, 16) || hasFlag(keys, 32)) && (parent != null)) {
            int slot = ((GameSprite) parent).params[3];
            if ((slot >= 0) && (GameUi.optionValues[slot])) {
                level.startLevel(2, 0, 0, ((GameSprite) parent).params[0], 0, 0, false);
            }
        }
        // The saved copies are rewritten every update, including when no node matched.
        level.savedTitleTextId = level.titleTextId;
        level.savedEndingTextId = level.endingTextId;
        level.savedEndingIndex = level.endingIndex;

        // Clears the keys once the selection is settled.
        GameCanvas.clearKeys();
    }

    public void updatePlayer(int deltaTime) {
        // level exit zones per world
        if (level.levelIndex == 0 && worldX > 425984 && worldX < 671744 && worldY > 458752) {
            // Each zone is a world-coordinate x range below a y threshold for one levelIndex.
            // Entering it sets hitPoints 0 and phase 2, the state the branch below handles; the
            // bosses' update methods check hero phase 2 and refill their hit points instead of
            // leaving.
            hitPoints = 0;
            phase = 2;
        }
        if (level.levelIndex == 0 && worldX > 1097728 && worldX < 1622016 && worldY > 458752) {
            hitPoints = 0;
            phase = 2;
        }
        if (level.levelIndex == 0 && worldX > 2326528 && worldX < 2621440 && worldY > 458752) {
            hitPoints = 0;
            phase = 2;
        }
        if (level.levelIndex == 2 && worldX > 262144 && worldX < 475136 && worldY > 458752) {
            hitPoints = 0;
            phase = 2;
        }
        if (level.levelIndex == 2 && worldX > 1425408 && worldX < 1769472 && worldY > 458752) {
            hitPoints = 0;
            phase = 2;
        }
        if (level.levelIndex == 3 && worldX > 1638400 && worldX < 1998848 && worldY > 458752) {
            hitPoints = 0;
            phase = 2;
        }
        if (level.levelIndex == 5 && worldX > 491520 && worldX < 606208 && worldY > 425984) {
            hitPoints = 0;
            phase = 2;
        }
        // hitPoints 0 means the player is dead or has reached an exit zone; unless a dialog is open,
        // it stops the music, shows the game-over screen (state 200) and releases the level.
        if (hitPoints == 0) {
            level.bonusActor = null;
            // With a dialog open, the game-over steps are skipped on this update and retried on
            // later ones, since hitPoints stays 0.
            if (level.activeMenu == null) {
                GameCanvas.invoke(1);
                GameCanvas.state = 200;
                GameCanvas.instance.releaseScene();
            }
            return;
        }
        // With a ranged item in inventory[1][0], while grounded and not firing, the nearest
        // aligned enemy ahead becomes level.bonusActor, the target fireAt uses; otherwise no
        // target is held.
        if (level.inventory[1].length > 0 && level.inventory[1][0] != -1 && grounded && params[8] != 1) {
            GameSprite[] targets = findTargets();
            level.bonusActor = targets[1];
        } else {
            level.bonusActor = null;
        }
        int keys = 0;
        // Script-forced keys take priority, then the walk targets; live input is read only while
        // level.inputEnabled is set.
        if (params[14] != 0) {
            keys = params[14];
        } else if (params[12] >= 0) {
            // Walk target: presses right or left until the centre column equals params[12], then
            // clears it. Example: a target of 12 from column 9 presses key 8 until the hero
            // reaches column 12.
            int dist = params[12] - body.getCenterX() / level.tileWidth;
            if (dist > 0) {
                keys |= 8;
            } else if (dist < 0) {
                keys |= 4;
            } else {
                params[12] = -1;
            }
        } else if (params[13] >= 0) {
            int dist = params[13] - body.getCenterY() / level.tileHeight;
            // Row target: presses jump only while the row is above (dist < 0) and velY is
            // positive, and clears the target once the hero is on or below that row.
            if (dist < 0 && velY > 0) {
                keys |= 1;
            } else if (dist >= 0) {
                params[13] = -1;
            }
        } else if (level.inputEnabled) {
            keys = GameCanvas.keysDown | GameCanvas.keysPressed & 0x10 | GameCanvas.keysPressed & 1;
        }
        if (grounded) {
            // params[7] is zeroed whenever grounded, and an air jump needs it above 0.
            params[7] = 0;
        }
        // Horizontal control is rebuilt from zero each update. With no direction key the hero
        // brakes only on the ground or under scripted control, so it keeps its momentum in the
        // air. A direction key in state 0 pushes toward ±81920 and sets facing.
        accelX = 0;
        targetVelX = 0;
        if (!hasFlag(keys, 4) && !hasFlag(keys, 256)) {
            if (!hasFlag(keys, 8) && !hasFlag(keys, 512)) {
                if (grounded || !level.inputEnabled) {
                    accelX = 409600;
                    targetVelX = 0;
                }
            } else if (params[8] == 0) {
                accelX = 409600;
                targetVelX = 81920;
                if (grounded && velX < 0) {
                    // Reversing on the ground while still moving the other way spawns a skid puff
                    // at the feet.
                    spawnEffect(level.sprites[152], body.getCenterX() - GameCanvas.randomIndex(getWidth() / 2), body.getBottom(), 8, -40960, -40960);
                }
                facing = 1;
            }
        } else if (params[8] == 0) {
            accelX = -409600;
            targetVelX = -81920;
            if (grounded && velX > 0) {
                spawnEffect(level.sprites[152], body.getCenterX(), body.getBottom(), 4, 40960, -40960);
            }
            facing = 0;
        }
        // Bit 2 of collisionFlags is restored every update. Pressing key 2 on the ground in state
        // 0 clears it for that update only.
        collisionFlags |= 2;
        if (!hasFlag(keys, 1) && !hasFlag(keys, 32768)) {
            if (hasFlag(keys, 2)) {
                GameCanvas.releaseKey(2);
                if (params[8] == 0 && grounded) {
                    collisionFlags &= ~2;
                }
            }
        } else {
            // Jump keys are released, so holding one jumps once. On the ground the jump is
            // -jumpSpeed with a puff; in the air it spends one of params[7]'s jumps and restarts
            // sequence 10.
            GameCanvas.releaseKey(1);
            GameCanvas.releaseKey(32768);
            if (params[8] == 0) {
                if (grounded) {
                    spawnEffect(level.sprites[152], body.getCenterX(), body.getBottom(), 4, 0, 0);
                    // The jump impulse is jumpSpeed, 250 << 10 unless the option changes it.
                    velY = -jumpSpeed;
                } else if (params[7] > 0) {
                    velY = -jumpSpeed;
                    params[7]--;
                    setFacing(facing, 1);
                    setFrame(10, 1, true);
                }
            }
        }
        if (params[0] > 0) {
            params[0] -= deltaTime;
        }
        // Key 16 during a swing (state 1) queues another only within the last 300 of the cooldown.
        // When the hero is free, mode 1 queues a swing, and mode 0 fires at the held target if
        // there is one or else queues a swing.
        if (hasFlag(keys, 16)) {
            GameCanvas.releaseKey(16);
            if (params[8] == 1) {
                if (params[0] <= 300) {
                    params[11]++;
                }
            } else if (params[8] == 0) {
                if (params[1] == 1) {
                    params[11] = 1;
                } else if (params[1] == 0) {
                    if (level.bonusActor != null) {
                        fireAt(level.bonusActor);
                    } else {
                        params[11] = 1;
                    }
                }
            }
        } else if (hasFlag(params[14], 32) || params[1] == 1 && hasFlag(keys, 32)) {
            params[14] &= ~0x20;
            GameCanvas.releaseKey(32);
            if (level.inventory[1][0] != -1 && params[8] == 0) {
                fireAt(level.bonusActor);
                return;
            }
        }
        // After the cooldown, a queued swing starts while fewer than params[9] swings have been
        // made; otherwise the combo resets and the hero is free. Example with params[9] = 2: two
        // timely presses give two swings, and a third is dropped when the combo resets.
        if (params[0] <= 0) {
            if (params[10] < params[9] && params[11] > 0) {
                attack();
                params[11]--;
            } else {
                params[11] = 0;
                params[10] = 0;
                params[8] = 0;
            }
        } else if (grounded) {
            // During the cooldown the hero brakes on the ground.
            targetVelX = 0;
            accelX = 409600;
        }
        // The animation follows movement only in state 0. Landing (grounded now but not on the
        // last update) spawns a puff. On the ground, sequence 1 plays while moving in the facing
        // direction and 0 otherwise. In the air, sequence 10 restarts whenever it is not playing
        // or has finished, whatever the vertical speed.
        if (params[8] == 0) {
            if (grounded) {
                if (level.inputEnabled) {
                    if (params[15] == 0) {
                        spawnEffect(level.sprites[152], body.getCenterX(), body.getBottom(), 4, 0, 0);
                    } else if (facing == 0) {
                        setFacing(facing, 1);
                        if (velX < 0) {
                            setFrame(1, -1, false);
                        } else {
                            setFrame(0, -1, false);
                        }
                    } else if (facing == 1) {
                        setFacing(facing, 1);
                        if (velX > 0) {
                            setFrame(1, -1, false);
                        } else {
                            setFrame(0, -1, false);
                        }
                    }
                }
            } else if (body.finished || body.getSequence() != 10) {
                if (Math.abs(velY) < 40960) {
                    setFrame(10, -1, false);
                } else if (velY < 0) {
                    setFrame(10, -1, false);
                } else if (velY > 0) {
                    setFrame(10, -1, false);
                }
            }
        }
        // Read on the next update by the landing test above.
        params[15] = grounded ? 1 : 0;
    }

    public void updatePatrol(int deltaTime, int moveSpeed) {
        // Keeps the walker moving in its facing direction at moveSpeed. It turns at a ledge, when
        // targetVelX is 0, or after walking away from the hero for 2000. Example: with the hero to
        // the left of a walker facing 1, walkCounter grows on each update and the walker turns
        // toward the hero when it reaches 2000.
        boolean edgeAhead = false;
        // Ledges are looked for only on flat ground (slope 0) while grounded and not touching
        // another object.
        if (grounded && !hitOther && slope == 0) {
            // row is the tile row just below the feet. For facing 0 the column is the right edge's
            // column minus one, and for facing 1 the left edge's column plus one; a cell there
            // without flag 3 counts as a ledge.
            int row = (body.posY + body.bounds[1] + body.getBoundsHeight() + 1) / level.tileHeight;
            if (facing == 0) {
                int col = (body.posX + body.bounds[0] + body.getBoundsWidth()) / level.tileWidth - 1;
                if (!level.hasTileFlag(level.getTile(col, row), 3)) {
                    edgeAhead = true;
                }
            } else {
                int col = (body.posX + body.bounds[0]) / level.tileWidth + 1;
                if (!level.hasTileFlag(level.getTile(col, row), 3)) {
                    edgeAhead = true;
                }
            }
        }
        if (edgeAhead || targetVelX == 0 || walkCounter >= 2000) {
            if (facing == 0) {
                setFacing(1, 0);
            } else {
                setFacing(0, 0);
            }
            walkCounter = 0;
            setFrame(0, -1, false);
        }
        // Facing is settled before targetVelX is set, so a turn takes effect on the same update.
        accelX = 409600;
        if (facing == 0) {
            targetVelX = -moveSpeed;
            if (level.hero.getX() > getX()) {
                walkCounter += deltaTime;
            } else {
                walkCounter = 0;
            }
        } else if (facing == 1) {
            targetVelX = moveSpeed;
            if (level.hero.getX() < getX()) {
                walkCounter += deltaTime;
            } else {
                walkCounter = 0;
            }
        }
    }

    public void updateFlyingMine(int deltaTime) {
        // A dead mine falls (die gives it gravity) and is removed with its reward only once it
        // lands.
        if (hitPoints == 0) {
            if (grounded) {
                playDeathSound();
                removeObject(true);
                dropReward();
            }
        } else {
            timer += deltaTime;
            int dx = level.hero.getX() - getX();
            int dy = level.hero.getY() - getY();
            if (phase == 2) {
                // Phase 2 is dormant or waking. stunTime is held at 1000, so onCollide skips
                // contact damage to it, and the hero entering the params[1] box around it calls
                // activate unless the wake animation (sequence 6) is already playing.
                stunTime = 1000;
                if (params[1] != -1 && body.getSequence() != 6 && Math.abs(dx) <= params[1] && Math.abs(dy) <= params[1]) {
                    activate();
                }
            } else if (phase == 1) {
                // Phase 1 is the dive: it heads down toward the hero until 800, climbs back until
                // 1500, then returns to hovering with the excess kept in timer.
                if (timer >= 1500) {
                    phase = 0;
                    timer -= 1500;
                } else if (timer >= 800) {
                    accelY = -409600;
                    targetVelY = 0;
                }
            } else {
                // Phase 0 hovers: it closes in horizontally until within 3 tile heights of the
                // hero, and holds 2 to 3 tile heights above. Both axes use tileHeight as the unit.
                if (dx > level.tileHeight * 3) {
                    accelX = 204800;
                    targetVelX = 40960;
                } else if (dx < -level.tileHeight * 3) {
                    accelX = -204800;
                    targetVelX = -40960;
                } else {
                    accelX = 204800;
                    targetVelX = 0;
                }
                if (dy < level.tileHeight * 2) {
                    accelY = -102400;
                    targetVelY = -40960;
                } else if (dy > level.tileHeight * 3) {
                    accelY = 204800;
                    targetVelY = 40960;
                } else {
                    accelY = 204800;
                    targetVelY = 0;
                }
                // It dives toward the hero's side only after holding that position, with both
                // targets at 0, for 1000; any movement resets the wait.
                if (targetVelX == 0 && targetVelY == 0) {
                    if (timer >= 1000) {
                        phase = 1;
                        timer -= 1000;
                        accelY = 409600;
                        targetVelY = 81920;
                        if (dx > 0) {
                            accelX = 409600;
                            targetVelX = 81920;
                        } else {
                            accelX = -409600;
                            targetVelX = -81920;
                        }
                    }
                } else {
                    timer = 0;
                }
            }
            if (phase == 2) {
                // In phase 2, the end of sequence 6 means it has woken: it starts hovering and can
                // be harmed again. Otherwise the turn animation (3 or 2) plays when the hero
                // changes side, and the idle frame loops once that ends.
                if (body.getSequence() == 6 && body.finished) {
                    phase = 0;
                    stunTime = 0;
                }
            } else {
                if (dx > 0) {
                    if (facing == 0) {
                        setFrame(3, 1, false);
                    }
                    facing = 1;
                } else if (dx < 0) {
                    if (facing == 1) {
                        setFrame(2, 1, false);
                    }
                    facing = 0;
                }
                if (body.finished) {
                    setFrame(0 + facing, 0, false);
                }
            }
        }
    }

    public void updateShooting(int deltaTime) {
        // With no projectile type the shooter behaves as a plain walker.
        if (params[2] == -1) {
            updatePatrol(deltaTime, params[0]);
        } else {
            accelX = 204800;
            targetVelX = 0;
            int dx = level.hero.getX() - getX();
            // Sequence 2 + facing is the wind-up. When it ends, the shot is spawned at the frame's
            // anchor point as a lob with gravity, and sequence 4 + facing plays.
            if (body.getSequence() == 2 + facing) {
                if (body.finished) {
                    setFrame(4 + facing, 1, true);
                    short[] anchor = body.getFrameOffset(0 + facing);
                    GameSprite shot = level.spawnActor(params[2], anchor[0] + body.posX, anchor[1] + body.posY, 3);
                    shot.setFrame(0 + facing, 0, false);
                    shot.velY = -102400;
                    shot.accelY = 196608;
                    shot.targetVelY = 147456;
                    if (facing == 0) {
                        shot.velX = -81920;
                    } else if (facing == 1) {
                        shot.velX = 81920;
                    }
                }
            } else {
                if (body.getSequence() == 0 + facing || body.finished) {
                    // keep a middle distance from the player
                    if (Math.abs(dx) >= 84) {
                        if (dx > 0) {
                            accelX = 204800;
                            targetVelX = 40960;
                        } else {
                            accelX = -204800;
                            targetVelX = -40960;
                        }
                    } else if (Math.abs(dx) <= 60) {
                        if (dx > 0) {
                            accelX = -204800;
                            targetVelX = -40960;
                        } else {
                            accelX = 204800;
                            targetVelX = 40960;
                        }
                    }
                    if (dx > 0) {
                        facing = 1;
                    } else {
                        facing = 0;
                    }
                    setFrame(0 + facing, 0, false);
                }
                // A wind-up starts every 2000, and onHit resets timer, so hits delay the next
                // shot.
                timer += deltaTime;
                if (timer >= 2000) {
                    timer -= 2000;
                    setFrame(2 + facing, 1, true);
                }
            }
        }
        // When params[1] is not -1, a rising particle is added at the feet on every second frame,
        // whatever the branch above did.
        if (params[1] != -1 && GameCanvas.frameCount % 2 == 0) {
            GameObject particle = new GameObject(level.objectSprites[params[1]], 7);
            particle.stateFlag = -1;
            particle.velY = -20480;
            particle.placeAligned(body.getCenterX() + GameCanvas.randomMod(body.getBoundsWidth() / 4), body.getBottom() - GameCanvas.randomIndex(body.getBoundsHeight() / 2), 3);
            particle.destroyOnFinish = true;
            level.queueForAdd(particle);
        }
    }

    public void updateProjectile(int deltaTime) {
        // While airborne and moving sideways it leaves a trail every second frame. Landing or
        // stopping removes it as not used up, with a burst of 4 sparks when it has a trail sprite.
        if (!grounded && velX != 0) {
            if (params[0] != -1 && GameCanvas.frameCount % 2 == 0) {
                GameObject trail = new GameObject(level.objectSprites[params[0]], 7);
                trail.stateFlag = -1;
                trail.velY = -20480;
                trail.placeAligned(body.getCenterX() + GameCanvas.randomMod(body.getBoundsWidth() / 2), body.getCenterY() + GameCanvas.randomMod(body.getBoundsHeight() / 2), 3);
                trail.destroyOnFinish = true;
                level.queueForAdd(trail);
            }
        } else {
            removeObject(false);
            if (params[0] != -1) {
                for (int n = 0; n < 4; n++) {
                    GameObject spark = new GameObject(level.objectSprites[params[0]], 7);
                    spark.velY = -20480 - GameCanvas.randomIndex(40960);
                    spark.placeAligned(body.getCenterX() + GameCanvas.randomMod(body.getBoundsWidth()), body.getBottom() - GameCanvas.randomIndex(body.getBoundsHeight() / 4), 33);
                    spark.destroyOnFinish = true;
                    level.queueForAdd(spark);
                }
            }
        }
    }

    public void updatePlatform(int deltaTime) {
        // Phase 0 waits. Once running (params[5] = 1) and timer reaches params[3], it sets off
        // toward the far end (phase 2) if it sits exactly at the origin, or back (phase 3) if not.
        if (phase == 0) {
            if (params[5] == 1) {
                timer += deltaTime;
                if (timer >= params[3]) {
                    if (worldX == params[7] && worldY == params[8]) {
                        phase = 2;
                    } else {
                        phase = 3;
                    }
                }
            }
        } else if (phase == 2 || phase == 3) {
            // Phase 2 heads for origin + travel; phase 3 heads for the origin, with the travel
            // negated only for direction. Each axis moves at params[2] and snaps to the
            // destination once it reaches or passes it, so no overshoot is kept.
            int dx = params[0];
            int dy = params[1];
            int destX = params[7];
            int destY = params[8];
            if (phase == 3) {
                dx = -dx;
                dy = -dy;
            } else {
                destX += dx;
                destY += dy;
            }
            if (dx > 0) {
                if (worldX >= destX) {
                    worldX = destX;
                    velX = 0;
                } else {
                    velX = params[2];
                }
            } else if (dx < 0) {
                if (worldX <= destX) {
                    worldX = destX;
                    velX = 0;
                } else {
                    velX = -params[2];
                }
            }
            if (dy > 0) {
                if (worldY >= destY) {
                    worldY = destY;
                    velY = 0;
                } else {
                    velY = params[2];
                }
            } else if (dy < 0) {
                if (worldY <= destY) {
                    worldY = destY;
                    velY = 0;
                } else {
                    velY = -params[2];
                }
            }
            // The snapped world position is applied to the body before the arrival test.
            setPosition(worldX, worldY);
            if (velX == 0 && velY == 0) {
                timer = 0;
                // On arrival, a platform that is running and not in mode 1 goes back to waiting.
                // Otherwise mode 1 parks in phase 1, and the arrival point and a toggled
                // objectLevels entry are stored in the level arrays at index.
                if (params[4] != 1 && params[5] != 0) {
                    phase = 0;
                } else {
                    if (params[4] == 1) {
                        phase = 1;
                    }
                    level.objectXs[index] = (short) body.getCenterX();
                    level.objectYs[index] = (short) body.getCenterY();
                    if (level.objectLevels[index] == 0) {
                        level.objectLevels[index] = 1;
                    } else {
                        level.objectLevels[index] = 0;
                    }
                }
                if (params[5] == 0) {
                    setFrame(0, 0, true);
                }
            }
        }
        // params[9] remembers the hero's contact so onTouch restarts a parked platform only on a
        // fresh touch; it clears whenever level.hero.hitOther is false.
        if (!level.hero.hitOther) {
            params[9] = 0;
        }
    }

    public void spawnPuff() {
        // Leaves a one-shot puff (sprite 153) at the feet; the boss updates use it when they
        // remove themselves.
        GameObject puff = spawnEffect(level.sprites[153], body.getCenterX(), body.getBottom(), 33, 0, 0);
        puff.destroyOnFinish = true;
        puff.stateFlag = 2;
    }

    /**
     * Boss AI; hitPoints 0 means defeated, and the object is removed once the player is alive again.
     * Phase 7 is the idle state after defeat.
     */
    public void updateGuard(int deltaTime) {
        // Defeat waits on the hero: while the hero is at 0 hit points or in phase 2, the guard
        // refills to 20 and keeps fighting. Otherwise it fires params[5]'s event, leaves a puff
        // and is removed as used up.
        if (hitPoints == 0) {
            if (level.hero.phase != 2 && level.hero.hitPoints != 0) {
                if (params[5] != -1) {
                    level.triggerEvent(params[5]);
                }
                spawnPuff();
                removeObject(true);
                return;
            }
            hitPoints = 20;
        } else if (phase == 7) {
            return;
        }
        // Phase 0 is the state before the fight; activate turns it into phase 1 with full hit
        // points on the first update.
        if (phase == 0) {
            activate();
        }
        timer += deltaTime;
        int dx = level.hero.getX() - getX();
        // Phase 1 waits 2000 (1000 when weakened), then starts the attack in params[3]: 0 a
        // three-shot sequence, 1 a horizontal charge that is faster when weakened, 2 a diagonal
        // dive.
        if (phase == 1) {
            int delay = 2000;
            if (isWeakened()) {
                delay = 1000;
            }
            if (params[3] == 0) {
                if (timer >= delay) {
                    timer = 0;
                    params[2] = 0;
                    setFacing(0, 0);
                    setFrame(0, 1, true);
                    phase = 2;
                }
            } else if (params[3] == 1) {
                if (timer >= delay) {
                    timer = 0;
                    accelX = 204800;
                    if (isWeakened()) {
                        targetVelX = 122880;
                    } else {
                        targetVelX = 81920;
                    }
                    if (facing == 0) {
                        targetVelX = -targetVelX;
                    }
                    phase = 4;
                }
            } else if (params[3] == 2 && timer >= delay) {
                timer = 0;
                accelX = 204800;
                accelY = 204800;
                targetVelX = 102400;
                targetVelY = 163840;
                if (facing == 0) {
                    targetVelX = -targetVelX;
                }
                phase = 5;
            }
        } else if (phase == 4) {
            // A charge ends after 3000 or at a wall. The next attack is then a shot sequence or a
            // dive at random.
            if (timer >= 3000 || isBlockedAhead()) {
                targetVelX = 0;
                params[3] = 0;
                if (GameCanvas.randomIndex(2) == 1) {
                    params[3] = 2;
                }
                phase = 1;
                timer = 0;
                if (facing == 0) {
                    setFacing(1, 0);
                } else {
                    setFacing(0, 0);
                }
            }
        } else if (phase == 2) {
            if (body.finished) {
                setFacing(0, 0);
                setFrame(1, 1, true);
                int count = 1;
                // Sprites 161 and 159 fire no shot in this loop, so for them phase 2 only plays
                // the animation.
                if (body.spriteId == 161 || body.spriteId == 159) {
                    count = 0;
                }
                for (int shotIndex = 0; shotIndex < count; shotIndex++) {
                    short[] anchor = {0, 0};
                    // Each shot is a type 11 projectile on layer 4. Its data {0, 3, 1, -1, -1}
                    // gives it 3 hit points, contact damage 1 and no trail.
                    GameSprite shot = new GameSprite(level.sprites[params[0]], 11, 4, false, new byte[]{0, 3, 1, -1, -1}, true, body.posX + anchor[0],
                            body.posY + anchor[1], 0);
                    shot.setFrame(0, 0, true);
                    shot.collisionFlags = 5;
                    int angle = angleTo(level.hero);
                    // params[2] counts the shots of this attack: the first uses the angle to the
                    // hero, the second that angle minus 15 and the third plus 15.
                    if (params[2] == 1) {
                        angle -= 15;
                    } else if (params[2] == 2) {
                        angle += 15;
                    }
                    shot.setVelocityFromAngle(122880, angle + shotIndex * 10);
                    if (shot.velX > 0) {
                        shot.setFacing(1, 0);
                    } else {
                        shot.setFacing(0, 0);
                    }
                    level.queueForAdd(shot);
                }
                phase = 3;
            }
        } else if (phase == 3) {
            if (body.finished) {
                // After three shots it picks a dive or a charge at random.
                if (++params[2] < 3) {
                    setFacing(0, 0);
                    setFrame(0, 1, true);
                    phase = 2;
                } else {
                    timer = 0;
                    params[3] = 2;
                    if (GameCanvas.randomIndex(2) == 1) {
                        params[3] = 1;
                    }
                    phase = 1;
                }
            }
        } else if (phase == 5) {
            // A dive ends after 2500 or at a wall; the guard then climbs in phase 6 for a random
            // 1000 to 1999.
            if (timer >= 2500 || isBlockedAhead()) {
                targetVelY = -61440;
                targetVelX = 0;
                timer = 0;
                phase = 6;
                params[4] = GameCanvas.randomIndex(1000) + 1000;
            }
        } else if (phase == 6 && timer >= params[4]) {
            targetVelX = 0;
            targetVelY = 0;
            timer = 0;
            params[3] = 0;
            if (GameCanvas.randomIndex(2) == 1) {
                params[3] = 1;
            }
            phase = 1;
            if (facing == 0) {
                facing = 1;
            } else {
                facing = 0;
            }
        }
        // Outside the shooting phases the guard turns to face the hero on every update; a charge
        // or dive keeps the targetVelX chosen when it began.
        if (phase != 3 && phase != 2) {
            if (dx > 0) {
                setFacing(1, 0);
                setFrame(0, 0, false);
            } else {
                setFacing(0, 0);
                setFrame(0, 0, false);
            }
        }
    }

    public boolean isBlockedAhead() {
        // Tests the tile one column beyond the leading edge, at the centre row; a cell without
        // flag 0 counts as blocked.
        int row = body.getCenterY() / level.tileHeight;
        if (facing == 0) {
            int tile = level.getTile(body.getLeft() / level.tileWidth - 1, row);
            return !level.hasTileFlag(tile, 0);
        }
        int tile = level.getTile(body.getRight() / level.tileWidth + 1, row);
        return !level.hasTileFlag(tile, 0);
    }

    public void setVelocityFromAngle(int maxSpeed, int angle) {
        // GameUi.cos and sin are scaled by 1024 here, so each product is shifted back by 10. velY
        // is negated because gravity is positive, so y grows downward.
        velX = maxSpeed * GameUi.cos(angle) >> 10;
        velY = -maxSpeed * GameUi.sin(angle) >> 10;
    }

    public int angleTo(GameSprite target) {
        // The arguments mix the two sprites' x and y in this order on purpose; getAngle
        // expects them arranged this way.
        return GameUi.getAngle(target.body.getCenterX(), body.getCenterY(), body.getCenterX(), target.body.getCenterY());
    }

    public void moveToward(int velocity, GameSprite target) {
        setVelocityFromAngle(velocity, angleTo(target));
    }

    public void updateChargerBoss(int deltaTime) {
        // Same defeat rule as updateGuard, refilling to 50.
        if (hitPoints == 0) {
            if (level.hero.phase != 2 && level.hero.hitPoints != 0) {
                spawnPuff();
                removeObject(true);
                return;
            }
            hitPoints = 50;
        }
        timer += deltaTime;
        // Each update starts with targetVelX 0 and the weak acceleration 30720, so the phase-2
        // charge builds up slowly and the other phases drift to a halt.
        targetVelX = 0;
        accelX = 30720;
        if (phase == 0) {
            activate();
        }
        // Phase 1 waits, then starts a cycle of 2 volleys (4 when weakened) through phases 5 and
        // 4.
        if (phase == 1) {
            int volleys = 2;
            int delay = 2000;
            if (isWeakened()) {
                volleys = 4;
                delay = 1000;
            }
            if (timer >= delay) {
                timer -= delay;
                params[2] = volleys;
                setFrame(0, 1, true);
                phase = 5;
            }
        } else if (phase == 4) {
            // Once a volley animation ends and the pause has passed, the next volley starts while
            // params[2] stays above 0. The rest check below ends phase 4 whenever timer reaches
            // it, even mid-cycle.
            if (body.finished) {
                int pause = 800;
                if (isWeakened()) {
                    pause = 0;
                }
                if (timer >= pause) {
                    if (--params[2] > 0) {
                        timer = 0;
                        phase = 5;
                        setFrame(0, 1, true);
                    } else {
                        setFrame(0, 0, true);
                    }
                }
            }
            int restDelay = 2000;
            if (isWeakened()) {
                restDelay = 1000;
            }
            if (timer >= restDelay) {
                timer -= restDelay;
                setFrame(0, 0, true);
                phase = 2;
            }
        } else if (phase == 5) {
            if (body.finished) {
                setFrame(1, 1, true);
                timer = 0;
                phase = 4;
            }
        } else if (phase == 2) {
            // Phase 2 charges in the facing direction until 3000 or a wall. Phase 3 then brakes
            // harder for 2000 and turns toward the hero.
            if (isWeakened()) {
                targetVelX = 153600;
            } else {
                targetVelX = 102400;
            }
            if (facing == 0) {
                targetVelX = -targetVelX;
            }
            if (timer >= 3000 || isBlockedAhead()) {
                timer -= 3000;
                setFrame(0 + facing, 0, true);
                phase = 3;
            }
        } else if (phase == 3) {
            accelX = 102400;
            if (timer >= 2000) {
                timer -= 2000;
                if (level.hero.getX() > getX()) {
                    setFacing(1, 0);
                } else {
                    setFacing(0, 0);
                }
                setFrame(0, 0, true);
                phase = 1;
            }
        }
    }

    public void updateSummonerBoss(int deltaTime) {
        if (hitPoints == 0) {
            if (level.hero.phase != 2 && level.hero.hitPoints != 0) {
                spawnPuff();
                removeObject(true);
                return;
            }
            hitPoints = 50;
        }
        // params[8] counts time since the last teleport and params[7] the hits taken (onHit);
        // together they decide between casting and teleporting.
        timer += deltaTime;
        params[8] += deltaTime;
        if (phase == 1) {
            int delay = 2000;
            if (isWeakened()) {
                delay = 1000;
            }
            if (timer >= delay) {
                targetVelX = 0;
                // It casts (phase 2) while under 8000 since the last teleport and hit fewer than 2
                // times; otherwise it teleports (phase 3). Example: hit twice within 3000, the
                // next decision is a teleport.
                if (params[8] < 8000 && params[7] < 2) {
                    timer = 0;
                    phase = 2;
                    setFrame(6 + facing, 1, true);
                } else {
                    params[7] = 0;
                    phase = 3;
                    setFrame(2 + facing, 1, true);
                    params[8] = 0;
                }
            } else {
                // While waiting it turns to face the hero.
                if (level.hero.getX() < getX()) {
                    facing = 0;
                } else {
                    facing = 1;
                }
                setFrame(0 + facing, 0, false);
            }
        } else if (phase == 2) {
            if (body.getSequence() == 6 + facing) {
                if (body.finished) {
                    setFrame(8 + facing, 1, true);
                    short[] anchor = body.getFrameOffset(0 + facing);
                    int slot;
                    // Summons are picked only while objectsByLayer[3] holds fewer than 5 entries
                    // and randomMod(3) is non-zero. Ground types 5 and 6 are allowed only over a
                    // tile with flag 3 and collision value 0 below the cast point. Otherwise it
                    // fires the aimed shot in slot 2.
                    if (level.objectsByLayer[3].size() - 1 < 4 && GameCanvas.randomMod(3) != 0) {
                        int tile = level.getTile((body.posX + anchor[0]) / level.tileWidth, (body.getBottom() + 1) / level.tileHeight);
                        if (level.hasTileFlag(tile, 3) && level.getTileCollision(tile, 2) == 0) {
                            slot = 3 + GameCanvas.randomIndex(4);
                        } else {
                            slot = 3 + GameCanvas.randomIndex(2);
                        }
                    } else {
                        slot = 2;
                    }
                    GameSprite spawned = level.spawnActor(params[slot], body.posX, body.posY, 0);
                    // Ground summons stand on the boss's bottom edge. The others appear at the
                    // frame anchor, where slot 2 is aimed at the hero and slots 3 and 4 are thrown
                    // forward.
                    if (slot != 5 && slot != 6) {
                        spawned.placeAligned(body.posX + anchor[0], body.posY + anchor[1], 3);
                        if (slot == 2) {
                            int angle = spawned.angleTo(level.hero);
                            spawned.setVelocityFromAngle(122880, angle);
                            spawned.collisionFlags = 5;
                            spawned.setFrame(0, 0, true);
                            // When weakened, a second aimed shot follows 10 degrees off, spawned
                            // one shot-height higher.
                            if (isWeakened()) {
                                GameSprite extra = level.spawnActor(params[slot], body.posX + anchor[0], body.posY + anchor[1] - spawned.getHeight(), 3);
                                extra.setVelocityFromAngle(122880, angle + 10);
                                extra.collisionFlags = 5;
                                extra.setFrame(0, 0, true);
                            }
                        } else if (facing == 0) {
                            spawned.velX = -122880;
                        } else {
                            spawned.velX = 122880;
                        }
                    } else {
                        spawned.placeAligned(body.posX + anchor[0], body.getBottom(), 1);
                    }
                }
            } else if (body.finished) {
                // When the release animation ends it returns to phase 1, and half the time drifts
                // in a random direction, faster when weakened.
                phase = 1;
                timer = 0;
                if (GameCanvas.randomIndex(2) == 0) {
                    accelX = 102400;
                    if (isWeakened()) {
                        targetVelX = 81920;
                    } else {
                        targetVelX = 40960;
                    }
                    if (GameCanvas.randomIndex(2) == 0) {
                        targetVelX = -targetVelX;
                    }
                }
            }
        } else if (phase == 3) {
            // When the vanish animation (2 + facing) ends, it moves to a random TELEPORT_OFFSETS
            // tile around home, centred in the column, and plays the appear animation; when that
            // ends the counters reset. Example: home (20, 10) with offset {-3, -3} gives tile (17,
            // 7) and x = 17 × tileWidth + tileWidth / 2.
            if (body.getSequence() == 2 + facing) {
                if (body.finished) {
                    int pick = GameCanvas.randomIndex(TELEPORT_OFFSETS.length);
                    placeAligned((params[0] + TELEPORT_OFFSETS[pick][0]) * level.tileWidth + level.tileWidth / 2, (params[1] + TELEPORT_OFFSETS[pick][1]) * level.tileHeight, 32);
                    setFrame(4 + facing, 1, true);
                }
            } else if (body.finished) {
                timer = 0;
                phase = 1;
                setFrame(0 + facing, 0, false);
                params[7] = 0;
                params[8] = 0;
            }
        }
    }

    public boolean isWeakened() {
        // Integer halving: with maxHitPoints 50 it is true at 25 or below, and with 5 at 2 or
        // below.
        return hitPoints <= maxHitPoints / 2;
    }

    public void updatePassage(int deltaTime) {
        // params[0] = -1 disables the passage.
        if (params[0] == -1) {
            return;
        }
        if (phase == 1) {
            // Phase 1 waits until the fade has run (fadeTime 1200) and the forced walk has carried
            // the hero two tiles past the entrance. It then activates the exit, puts the hero two
            // tiles beyond it on the side its facing gives, forces a walk back toward it, snaps
            // the camera and schedules command 11. The exit continues in phase 2.
            if (level.fadeTime >= 1200 && (facing == 0 && level.hero.body.getCenterX() <= body.getLeft() - 2 * level.tileWidth
                    || facing == 1 && level.hero.body.getCenterX() >= body.getRight() + 2 * level.tileWidth)) {
                GameSprite exit = level.activateObject(params[0]);
                if (exit.facing == 0) {
                    level.hero.placeAligned(exit.body.posX - 2 * level.tileWidth, exit.body.posY, 0);
                    level.hero.params[14] = 8;
                } else {
                    level.hero.placeAligned(exit.body.posX + 2 * level.tileWidth, exit.body.posY, 0);
                    level.hero.params[14] = 4;
                }
                level.moveCamera(0, true);
                level.scheduleEvent(new Command(new byte[]{11}, -1));
                phase = 0;
                exit.phase = 2;
            }
        } else if (phase == 2) {
            // On the exit passage, forced keys stop and collision bit 1 returns once the hero has
            // fully cleared it.
            if (facing == 0 && level.hero.body.getLeft() > body.getRight() || facing == 1 && level.hero.body.getRight() < body.getLeft()) {
                level.hero.params[14] = 0;
                level.hero.collisionFlags |= 1;
                phase = 0;
            }
        } else if (body.overlaps(level.hero.body, false) && level.hero.grounded) {
            level.hero.collisionFlags &= ~1;
            if (facing == 0) {
                level.hero.params[14] = 4;
            } else if (facing == 1) {
                level.hero.params[14] = 8;
            }
            level.scheduleEvent(new Command(new byte[]{12}, -1));
            phase = 1;
        }
    }

    public void updateDoor(int deltaTime) {
        // Phase 1 takes control: input off, forced keys cleared, hero snapped to the door's x,
        // opening animation started.
        if (phase == 1) {
            level.inputEnabled = false;
            level.hero.params[14] = 0;
            level.hero.velX = 0;
            level.hero.placeAligned(body.posX, level.hero.body.posY, 0);
            setFrame(1, 1, true);
            phase = 3;
        } else if (phase == 3) {
            // When the opening animation ends, command 12 is scheduled and phase 4 waits for
            // fadeTime to reach 1200.
            if (body.finished) {
                level.scheduleEvent(new Command(new byte[]{12}, -1));
                phase = 4;
            }
        } else if (phase == 4) {
            if (level.fadeTime >= 1200) {
                // A target below -1 starts level |params[0]|; for example, -3 starts level 3.
                if (params[0] < -1) {
                    level.startLevel(0, 0, 0, Math.abs(params[0]), 0, 0, false);
                } else {
                    GameSprite exit = null;
                    // Objects in state 1 are searched among the spawned objects; any other state
                    // falls back to activateObject.
                    if (level.objectStates[params[0]] == 1) {
                        int size = level.movingObjects.size();
                        for (int n = 0; n < size; n++) {
                            GameSprite candidate = (GameSprite) level.movingObjects.elementAt(n);
                            if (candidate.index == params[0]) {
                                exit = candidate;
                                break;
                            }
                        }
                    } else {
                        exit = level.activateObject(params[0]);
                    }
                    // Setting the exit's params[1] to 1 makes it treat the arriving hero as
                    // already touching, so it does not send the hero straight back.
                    exit.setFrame(2, 1, true);
                    exit.params[1] = 1;
                    level.hero.placeAligned(exit.body.posX, exit.body.posY, 0);
                    level.moveCamera(0, true);
                    level.scheduleEvent(new Command(new byte[]{11}, -1));
                    phase = 0;
                    exit.phase = 2;
                }
            }
        } else if (phase == 2) {
            // On the exit door, once its animation ends, enemies and input are restored, and the
            // attack and jump keys are released so a held press is not acted on.
            if (body.finished) {
                level.enemiesPaused = false;
                level.inputEnabled = true;
                GameCanvas.releaseKey(16);
                GameCanvas.releaseKey(1);
                GameCanvas.releaseKey(32768);
                phase = 0;
            }
        } else {
            if (params[0] == -1) {
                return;
            }
            // Entry needs a fresh touch: params[1] records last update's contact, so a hero
            // already standing in the doorway does not trigger it. The hero must also face or move
            // toward the door's centre, and is then walked in by forced keys.
            boolean touching = level.hero.grounded && body.overlaps(level.hero.body, false);
            if (touching && params[1] == 0) {
                if (level.hero.body.getCenterX() >= body.getCenterX() && (level.hero.velX <= 0 || level.hero.facing == 0)) {
                    level.hero.params[14] = 4;
                    level.enemiesPaused = true;
                    phase = 1;
                } else if (level.hero.body.getCenterX() <= body.getCenterX() && (level.hero.velX >= 0 || level.hero.facing == 1)) {
                    level.hero.params[14] = 8;
                    level.enemiesPaused = true;
                    phase = 1;
                }
            }
            params[1] = touching ? 1 : 0;
        }
    }

    public void updateDrop(int deltaTime) {
        // Every update sets the horizontal acceleration high, so targetVelX changes take effect
        // quickly.
        accelX = 409600;
        int dx = level.hero.getX() - getX();
        // A negative gravity means it clings to the ceiling; it drops once the player is
        // below and within one tile horizontally.
        if (gravity < 0) {
            if (Math.abs(dx) <= level.tileWidth && level.hero.getY() - getY() > 0) {
                gravity = -gravity;
                targetVelY = -targetVelY;
                targetVelX = 0;
                velX = 0;
            } else {
                timer += deltaTime;
                // On the ceiling it backs away from an open cell (flag 0) above either edge, and
                // otherwise drifts toward the hero every 2000.
                int row = (body.getTop() - 1) / level.tileHeight;
                int left = body.getLeft() / level.tileWidth;
                int right = body.getRight() / level.tileWidth;
                if (level.hasTileFlag(level.getTile(left, row), 0)) {
                    targetVelX = 20480;
                    timer = 0;
                } else if (level.hasTileFlag(level.getTile(right, row), 0)) {
                    targetVelX = -20480;
                    timer = 0;
                } else if (timer >= 2000) {
                    timer = 0;
                    if (dx > 0) {
                        targetVelX = 20480;
                    } else if (dx < 0) {
                        targetVelX = -20480;
                    }
                }
                setFrame(1, 0, false);
            }
        } else if (grounded) {
            // On the ground params[0] counts time. Every 2000 it either walks toward the hero or
            // starts the crouch (sequence 2), and when the crouch ends it leaps toward the hero.
            params[0] += deltaTime;
            if (body.getSequence() == 2) {
                if (body.finished) {
                    if (dx > 0) {
                        velX = 61440;
                    } else if (dx < 0) {
                        velX = -61440;
                    }
                    velY = -153600;
                    targetVelY = 147456;
                    targetVelX = velX;
                }
            } else if (params[0] >= 2000) {
                params[0] -= 2000;
                if (GameCanvas.randomIndex(2) == 0) {
                    if (dx > 0) {
                        targetVelX = 20480;
                    } else {
                        targetVelX = -20480;
                    }
                    setFrame(0, -1, false);
                } else {
                    setFrame(2, 1, false);
                }
            } else if (body.getSequence() != 0) {
                velX = 0;
                targetVelX = 0;
                setFrame(0, -1, false);
            }
        } else {
            // In the air the counter is cleared and the frame follows velY: 5 near the apex, 3
            // rising, 4 falling.
            params[0] = 0;
            if (body.getSequence() != 2 || body.finished) {
                if (Math.abs(velY) < 40960) {
                    setFrame(5, -1, false);
                } else if (velY < 0) {
                    setFrame(3, -1, false);
                } else if (velY > 0) {
                    setFrame(4, -1, false);
                }
            }
        }
    }

    public void updateRoam(int deltaTime) {
        // Phase 1 plays the shooting animation (2 + facing). When it ends, a lobbed shot of type
        // params[1] is spawned at the frame anchor, then the recoil animation (4 + facing) plays,
        // and after that the roamer resumes walking in phase 0.
        if (phase == 1) {
            if (body.finished) {
                if (body.getSequence() == 2 + facing) {
                    short[] anchor = body.getFrameOffset(0 + facing);
                    GameSprite shot = level.spawnActor(params[1], body.posX + anchor[0], body.posY + anchor[1], 0);
                    shot.setFrame(0 + facing, 0, true);
                    if (facing == 0) {
                        shot.velX = -102400;
                    } else if (facing == 1) {
                        shot.velX = 102400;
                    }
                    shot.velY = -40960;
                    shot.gravity = 98304;
                    shot.targetVelY = 147456;
                    setFrame(4 + facing, 1, true);
                } else {
                    if (facing == 0) {
                        targetVelX = -params[0];
                    } else {
                        targetVelX = params[0];
                    }
                    setFrame(0 + facing, 0, true);
                    timer = 0;
                    phase = 0;
                }
            }
        } else {
            timer += deltaTime;
            int dx = level.hero.getX() - getX();
            // It shoots at most every 2000, and only with the hero within 4 tiles horizontally;
            // otherwise it patrols, and timer keeps counting until the hero comes near.
            if (timer >= 2000 && Math.abs(dx) <= level.tileWidth * 4) {
                timer -= 2000;
                if (dx > 0) {
                    facing = 1;
                } else {
                    facing = 0;
                }
                targetVelX = 0;
                setFrame(2 + facing, 1, true);
                timer = 0;
                phase = 1;
            } else {
                updatePatrol(deltaTime, params[0]);
            }
        }
    }

    public void updateSwooper(int deltaTime) {
        // Phase 1 is the swoop: it ends when the swooper reaches the hero's height or after 1500,
        // and phase 2 then rests for 2000.
        if (phase == 1) {
            timer += deltaTime;
            if (getY() >= level.hero.getY() || timer >= 1500) {
                timer = 0;
                targetVelY = 0;
                targetVelX = 0;
                setFrame(0 + facing, 0, false);
                timer = 0;
                phase = 2;
            }
        } else if (phase == 2) {
            timer += deltaTime;
            if (timer >= 2000) {
                timer -= 2000;
                phase = 0;
            }
        } else {
            // Phase 0 holds 2 to 4 tile heights above the hero and follows horizontally beyond 3
            // tiles. timer resets whenever the height is out of that band, so a swoop needs 2000
            // spent inside it.
            int dy = level.hero.getY() - getY();
            accelY = 102400;
            if (dy >= level.tileHeight * 4) {
                targetVelY = 61440;
                timer = 0;
            } else if (dy <= level.tileHeight * 2) {
                targetVelY = -61440;
                timer = 0;
            } else {
                targetVelY = 0;
            }
            int dx = level.hero.getX() - getX();
            accelX = 102400;
            if (dx >= level.tileWidth * 3) {
                targetVelX = 40960;
            } else if (dx <= -level.tileWidth * 3) {
                targetVelX = -40960;
            } else {
                targetVelX = 0;
            }
            if (dx > 0) {
                facing = 1;
            } else {
                facing = 0;
            }
            timer += deltaTime;
            if (timer >= 2000) {
                timer -= 2000;
                accelX = 204800;
                targetVelX = 102400;
                if (facing == 0) {
                    targetVelX = -targetVelX;
                }
                accelY = 204800;
                targetVelY = 102400;
                setFrame(2 + facing, 1, true);
                phase = 1;
            } else {
                setFrame(0 + facing, 0, false);
            }
        }
    }

    public void updateSpawn(int deltaTime) {
        // shifted moves the cycle time into [params[0], params[0] + params[1]), so the active
        // window is [params[0], params[0] + 800). It fires once per window, when the previous
        // update was outside it or deltaTime spans a full cycle. Example: cycle 3000, start 1000,
        // elapsed 7400 give shifted 1400, inside the window, with segment life 400.
        int cycleTime = GameUi.elapsedTime % params[1];
        int shifted = cycleTime;
        int activeEnd = params[0] + 800;
        if (cycleTime < params[0]) {
            shifted += params[1];
        }
        if (shifted >= params[0] && shifted < activeEnd && (deltaTime >= params[1] || params[3] < params[0] || params[3] >= activeEnd)) {
            int spawnY = body.getBottom();
            int spawnX = body.getCenterX();
            int col = spawnX / level.tileWidth;
            int life = 800 - (shifted - params[0]);
            // stack segments downward until solid ground is reached
            while (true) {
                int tile = level.getTile(col, spawnY / level.tileHeight);
                if (level.hasTileFlag(tile, 3)) {
                    for (int n = 0; n < 2; n++) {
                        spawnEffect(level.sprites[152], spawnX + GameCanvas.randomMod(getWidth() / 2), spawnY, 4, GameCanvas.randomMod(40960), -GameCanvas.randomIndex(40960));
                    }
                    setFrame(1, 0, true);
                    break;
                }
                GameSprite segment = level.spawnActor(params[2], spawnX, spawnY, 17);
                segment.setFrame(0, 0, true);
                segment.lifeTime = life;
                spawnY += level.tileHeight;
            }
        } else if (body.getSequence() == 1 && (shifted < params[0] || shifted >= activeEnd)) {
            setFrame(0, 0, false);
        }
        params[3] = shifted;
    }

    public void updateBarrage(int deltaTime) {
        // It hovers toward the hero until within 2 tiles on each axis, and every 3000 plays
        // sequence 1.
        timer += deltaTime;
        accelX = 102400;
        accelY = 102400;
        int dx = level.hero.getX() - getX();
        int dy = level.hero.getY() - getY();
        int range = level.tileWidth * 2;
        if (dx >= range) {
            targetVelX = 40960;
        } else if (dx <= -range) {
            targetVelX = -40960;
        } else {
            targetVelX = 0;
        }
        if (dy >= level.tileHeight * 2) {
            targetVelY = 40960;
        } else if (dy <= -level.tileHeight * 2) {
            targetVelY = -40960;
        } else {
            targetVelY = 0;
        }
        if (body.getSequence() == 1) {
            // When sequence 1 ends, three minions of type params[0] burst out of the lower half
            // with random velocity and a random frame offset, ignoring collisions.
            if (body.finished) {
                if (params[0] != -1) {
                    for (int n = 0; n < 3; n++) {
                        GameSprite minion = level.spawnActor(params[0], body.getLeft() + GameCanvas.randomIndex(body.getBoundsWidth()), body.getBottom() - GameCanvas.randomIndex(body.getBoundsHeight() / 2), 33);
                        minion.velX = GameCanvas.randomMod(81920);
                        minion.velY = -81920 - GameCanvas.randomIndex(40960);
                        minion.collisionFlags = 0;
                        minion.gravity = 102400;
                        minion.targetVelY = 81920;
                        minion.setFrame(0, 0, true);
                        minion.body.setFrameOffset(GameCanvas.randomIndex(minion.body.getFrameCount()));
                    }
                }
                setFrame(2, 1, true);
            }
        } else if (timer >= 3000) {
            timer -= 3000;
            setFrame(1, 1, true);
        } else if (body.finished) {
            setFrame(0, 0, false);
        }
    }

    public void updateHeal(int deltaTime) {
        timer += deltaTime;
        accelY = 102400;
        accelX = 102400;
        // Contact damage comes back from params[0] once the stun is over; die builds these
        // children with a 1000 stun and no contact damage, so they are harmless at first.
        if (contactDamage == 0 && stunTime <= 0) {
            contactDamage = params[0];
        }
        // Every 2000 it lunges at the hero at 122880. Zero targets with acceleration 102400 then
        // slow it down again.
        if (timer >= 2000) {
            timer -= 2000;
            moveToward(122880, level.hero);
            targetVelX = 0;
            targetVelY = 0;
        }
        setFrame(3, 0, false);
    }

    public void updateBurst(int deltaTime) {
        // Dust is emitted along the params[0] line on every second frame while it is moving.
        if ((GameCanvas.frameCount & 1) == 0 && (phase == 1 || phase == 2)) {
            spawnEffect(level.sprites[152], body.getCenterX() + GameCanvas.randomMod(getWidth() / 2), params[0], 17, GameCanvas.randomMod(40960), GameCanvas.randomIndex(40960));
        }
        // Phase 1 rises and turns tileIdB under its bottom into tileIdC, until the bottom is
        // within one tile of params[0], where it snaps and stops.
        if (phase == 1) {
            if (body.getBottom() < params[0] + level.tileHeight) {
                placeAligned(body.posX, params[0] + level.tileHeight - 1, 32);
                velY = 0;
                phase = 0;
            } else {
                int row = body.getBottom() / level.tileHeight;
                int col = body.getCenterX() / level.tileWidth;
                if (level.getTile(col, row) == GameUi.tileIdB) {
                    level.setTile(GameUi.tileIdC, col, row);
                }
            }
        } else if (phase == 2) {
            if (body.getTop() >= params[0]) {
                placeAligned(body.posX, params[0], 16);
                velY = 0;
                spawnDust();
                Command shake = new Command(new byte[]{6, 1, 1, 0, 4, 4}, -1);
                level.scheduleEvent(shake);
                phase = 0;
            }
            int row = body.getBottom() / level.tileHeight;
            int col = body.getCenterX() / level.tileWidth;
            if (level.getTile(col, row) == GameUi.tileIdC) {
                level.setTile(GameUi.tileIdB, col, row);
            }
        }
    }

    public void updateFallingBlock(int deltaTime) {
        // Phase 1, started by the hero's touch, counts to params[1] and then drops the block. On
        // landing in phase 2 it loses gravity and damage, gets 3000 of life and blinks through the
        // end of it (isInvincible).
        if (phase == 1) {
            timer += deltaTime;
            if (timer >= params[1]) {
                activate();
            }
        } else if (phase == 2 && grounded) {
            gravity = 0;
            targetVelY = 0;
            contactDamage = 0;
            lifeTime = 3000;
            isInvincible = true;
            phase = 3;
            spawnDust();
        }
    }

    public void spawnDust() {
        // Four dust puffs at the feet, plus the shake command that activate and updateBurst also
        // schedule.
        for (int n = 0; n < 4; n++) {
            spawnEffect(level.sprites[152], body.getCenterX() + GameCanvas.randomMod(getWidth() / 2), body.getBottom(), 33, GameCanvas.randomMod(40960), -GameCanvas.randomIndex(81920));
        }
        Command shake = new Command(new byte[]{6, 1, 1, 0, 4, 4}, -1);
        level.scheduleEvent(shake);
    }

    public void activate() {
        // A mine wakes only from dormant phase 2. It shows itself, plays sequence 6, shakes the
        // screen, flashes, scatters debris, and can rewrite the tile under its centre.
        if (behaviour == 10) {
            if (phase == 2) {
                body.setVisible(true);
                setFrame(6, 1, true);
                Command shake = new Command(new byte[]{6, 1, 1, 0, 4, 4}, -1);
                level.scheduleEvent(shake);
                GameObject flash = new GameObject(level.sprites[3], 7);
                flash.stateFlag = -1;
                flash.placeAligned(body.getCenterX(), body.getCenterY(), 3);
                flash.destroyOnFinish = true;
                level.queueForAdd(flash);
                if (params[3] != -1) {
                    spawnDebris(level.objectSprites[params[3]], 4);
                } else {
                    spawnDebris(level.sprites[6], 4);
                }
                if (params[2] != -1) {
                    int col = getX() / level.tileWidth;
                    int row = getY() / level.tileHeight;
                    // level.tileIds is laid out row by row with mapWidth entries per row, and
                    // params[2] is written there directly.
                    level.tileIds[row * level.mapWidth + col] = (byte) params[2];
                }
                timer = 0;
            }
        } else if (behaviour == 19) {
            params[5] = 1;
            setFrame(0, 0, false);
        } else if (behaviour == 28) {
            // For bosses, activate at phase 0 starts the fight with full hit points. For the
            // guard, a call at 0 hit points parks it in phase 7 with -1, and for the charger it
            // removes it.
            if (phase == 0) {
                hitPoints = maxHitPoints;
                phase = 1;
            } else if (hitPoints == 0) {
                phase = 7;
                hitPoints = -1;
                setFrame(2, 0, true);
            }
        } else if (behaviour == 18) {
            if (phase == 0) {
                timer = 0;
                hitPoints = maxHitPoints;
                phase = 1;
            } else if (hitPoints == 0) {
                removeObject(true);
            }
        } else if (behaviour == 35) {
            if (phase == 0) {
                timer = 0;
                params[8] = 0;
                hitPoints = maxHitPoints;
                phase = 1;
            }
        } else if (behaviour == 21) {
            // Type 21 opens once and leaves level.activeObjects; deactivate puts it back.
            if (phase != 1) {
                phase = 1;
                setFrame(1, 1, true);
                level.activeObjects.removeElement(this);
            }
        } else if (behaviour == 16) {
            if (params[0] != -1) {
                level.triggerEvent(params[0]);
            }
            flags[0] = true;
            setFrame(1, 1, true);
        } else if (behaviour == 20) {
            // A block with a reform delay starts its break animation in phase 2 and stays;
            // otherwise it leaves a one-shot copy of its break animation and is removed as used
            // up.
            if (params[1] > 0) {
                phase = 2;
                aiState = 0;
                setFrame(1, 1, true);
            } else {
                GameObject remains = new GameObject(body, 7);
                remains.placeAligned(body.posX, body.posY, 0);
                remains.setFrame(1, 1, true);
                remains.destroyOnFinish = true;
                level.queueForAdd(remains);
                removeObject(true);
            }
        } else if (behaviour != 30 && behaviour != 17 && behaviour != 27) {
            if (behaviour == 33) {
                if (phase != 1) {
                    velY = -40960;
                    phase = 1;
                }
            } else if (behaviour == 34 && (phase == 0 || phase == 1)) {
                targetVelY = 147456;
                gravity = 393216;
                collisionFlags = 6;
                contactDamage = params[2];
                phase = 2;
                setFrame(0, 0, true);
            }
        } else {
            // Breakables leave remains: for 27 a damaging copy on layer 5, for 30 a one-shot
            // animation, and for 17 a 5000-long blinking copy. Then they are removed as used up,
            // spawn their params[0] actor and drop params[3] gold as coins.
            if (behaviour == 27) {
                GameSprite remains = new GameSprite(body, -1, 5, false, null, false, body.posX, body.posY, 0);
                remains.setFrame(1, 1, true);
                remains.contactDamage = params[4];
                remains.hitPoints = -1;
                remains.destroyOnFinish = true;
                remains.stateFlag = -1;
                level.queueForAdd(remains);
            } else {
                GameSprite remains = new GameSprite(body, -1, 7, false, null, false, body.posX, body.posY, 0);
                remains.setFrame(1, 1, true);
                if (behaviour == 30) {
                    remains.destroyOnFinish = true;
                } else if (behaviour == 17) {
                    remains.lifeTime = 5000;
                    remains.isInvincible = true;
                }
                remains.stateFlag = -1;
                level.queueForAdd(remains);
                level.playSound(7);
            }
            removeObject(true);
            if (params[0] != -1) {
                GameSprite drop = level.spawnActor(params[0], body.posX, body.posY, 0);
                // A pickup with more than two cellStart entries shows frame 1 with collision off;
                // otherwise it is tossed upward with gravity.
                if (drop.behaviour == 13) {
                    if ((drop.body.cellStart.length - 1) > 1) {
                        drop.setFrame(1, 1, true);
                        drop.collisionFlags = 0;
                    } else {
                        drop.targetVelY = 147456;
                        drop.velY = -122880;
                        drop.accelY = 196608;
                        drop.collisionFlags = 7;
                    }
                }
            }
            if (params[3] > 0) {
                dropCoins(params[3]);
            }
        }
        // Records the activation for level-placed objects; deactivate clears it.
        if (index != -1) {
            level.objectFlags[index] = true;
        }
    }

    /**
     * Reverses activate for the toggling types and clears the active flag.
     */
    public void deactivate() {
        // Platforms stop running, block 21 closes and returns to activeObjects, switches turn off
        // (with sequence 2 when present), and type 33 sinks back.
        if (behaviour == 19) {
            params[5] = 0;
        } else if (behaviour == 21) {
            phase = 2;
            setFrame(2, 1, true);
            if (!level.activeObjects.contains(this)) {
                level.activeObjects.addElement(this);
            }
        } else if (behaviour == 16) {
            flags[0] = false;
            if ((body.cellStart.length - 1) > 2) {
                setFrame(2, 1, true);
            }
        } else if (behaviour == 33 && phase != 2) {
            velY = 40960;
            phase = 2;
        }
        if (index != -1) {
            level.objectFlags[index] = false;
        }
    }

    public void onTouch(GameObject other) {
        // Only the hero's touch counts. A parked mode-1 platform restarts on a fresh touch, a
        // crumbling block starts its countdown, and a falling block starts shaking when its delay
        // is not negative.
        if (other == level.hero) {
            if (behaviour == 19) {
                if (params[4] == 1 && params[5] == 1 && phase == 1 && params[9] == 0) {
                    timer = 0;
                    phase = 0;
                }
                params[9] = 1;
            } else if (behaviour == 20) {
                if (phase == 0) {
                    timer = 0;
                    phase = 1;
                    if ((body.cellStart.length - 1) > 2) {
                        setFrame(2, 0, true);
                    }
                }
            } else if (behaviour == 34 && phase == 0 && params[1] >= 0) {
                setFrame(1, 0, true);
                timer = 0;
                phase = 1;
            }
        }
    }

    public void spawnDebris(Sprite sprite, int count) {
        // Each piece flies up with a random spread, falls under gravity, ignores collisions and
        // lives 1500 + randomMod(500).
        for (int n = 0; n < count; n++) {
            GameObject piece = new GameObject(sprite, 7);
            piece.velY = -81920 - GameCanvas.randomIndex(40960);
            piece.velX = GameCanvas.randomMod(40960);
            piece.placeAligned(body.getLeft() + GameCanvas.randomIndex(body.getBoundsWidth()), body.getTop() + GameCanvas.randomIndex(body.getBoundsHeight()), 3);
            piece.collisionFlags = 0;
            piece.lifeTime = 1500 + GameCanvas.randomMod(500);
            piece.gravity = 196608;
            piece.targetVelY = 147456;
            piece.setFrame(0, 0, false);
            piece.body.setFrameOffset(GameCanvas.randomIndex(piece.body.getFrameCount()));
            level.queueForAdd(piece);
        }
    }

    public void onCollide(GameObject other) {
        // Only objects outside layers 1, 2 and 4 respond; the other object is the one touched.
        if (layer != 4 && layer != 1 && layer != 2) {
            if (other instanceof GameSprite) {
                GameSprite sprite = (GameSprite) other;
                if (sprite.behaviour == 13) {
                    // A pickup is collected only in phase 0 or 3, never while it is rising in
                    // phase 1, and only by a collector not at 0 hit points.
                    if ((sprite.phase == 0 || sprite.phase == 3) && hitPoints != 0) {
                        int value = sprite.params[1];
                        if (sprite.params[2] > 0) {
                            // Healing applies only to collectors with real hit points (not -1) and
                            // is capped; the label shows the full amount even when capped.
                            if (hitPoints != -1) {
                                int hitPointCap = level.getShopStat(2, 0) + 90;
                                hitPoints += sprite.params[2];
                                if (hitPoints > hitPointCap) {
                                    hitPoints = hitPointCap;
                                }
                            }
                            GameSprite label = new GameSprite(null, 12, 7, false, null, false, sprite.body.getCenterX(), sprite.body.getBottom(), 0);
                            label.text = String.valueOf(sprite.params[2]);
                            level.queueForAdd(label);
                        }
                        if (sprite.params[3] != -1 || sprite.params[5] != -1) {
                            // For shop item types 0 to 2, an item whose stat at level params[4] is
                            // no better than the collector's current one turns into its price in
                            // gold. A pickup left at value 0 or less starts the item rise (phase
                            // 1) and pauses enemies and input until onUpdate hands it over.
                            if (sprite.params[3] != -1) {
                                int itemType = sprite.params[3];
                                if (itemType <= 2) {
                                    int itemLevel = sprite.params[4];
                                    if (level.shopStats[itemType][itemLevel] <= level.getShopStat(itemType, 0)) {
                                        value = level.shopPrices[itemType][itemLevel];
                                    }
                                }
                            }
                            if (value <= 0) {
                                sprite.collisionFlags = 0;
                                sprite.lifeTime = 1500;
                                sprite.velY = -102400;
                                sprite.targetVelY = 0;
                                sprite.accelY = 102400;
                                sprite.phase = 1;
                                level.enemiesPaused = true;
                                level.inputEnabled = false;
                            }
                        }
                        if (value > 0) {
                            level.addGold(value);
                            GameSprite label = new GameSprite(null, 12, 7, false, null, false, sprite.body.getCenterX(), sprite.body.getBottom(), 0);
                            label.text = String.valueOf(value);
                            level.queueForAdd(label);
                        }
                        // A rising item is kept alive for onUpdate; any other collected pickup is
                        // removed as used up.
                        if (sprite.phase != 1) {
                            sprite.removeObject(true);
                        }
                        level.playSound(8);
                    }
                } else if (behaviour != 17 && behaviour != 30 && behaviour != 27) {
                    if (sprite.behaviour == 33) {
                        // A type 33 object hurts only while sinking (phase 2) and only when
                        // centres are within half a tile horizontally.
                        if (sprite.phase == 2 && stunTime <= 0 && Math.abs(getX() - sprite.getX()) < level.tileWidth / 2) {
                            int damage = sprite.contactDamage;
                            if (damage > 0) {
                                takeDamage(damage);
                                knockBack(sprite);
                            }
                        }
                    } else if (stunTime <= 0) {
                        int damage = sprite.contactDamage;
                        if (damage > 0) {
                            // A projectile that deals damage is used up on contact.
                            if (sprite.behaviour == 11) {
                                sprite.removeObject(true);
                            }
                            if (layer == 3) {
                                takeDamage(damage);
                                // Melee hits count as heavy when the damage exceeds the player's
                                // base attack stat. Example: base 10 gives a first swing of 10
                                // (light) and a second of 15 (heavy).
                                if (sprite.contactDamage > level.getShopStat(0, 0)) {
                                    onHit(true, true);
                                } else {
                                    onHit(true, false);
                                }
                            } else if (!level.enemiesPaused && this == level.hero) {
                                takeDamage(damage);
                                knockBack(sprite);
                            }
                        }
                    }
                } else {
                    // Breakables burst on the first contact while hitPoints > 0 and are then disabled
                    // by setting hitPoints to 0.
                    if (hitPoints > 0) {
                        activate();
                    }
                    hitPoints = 0;
                }
            }
        }
    }

    public void knockBack(GameSprite source) {
        // Only a survivor is knocked back: 1000 of stun (which blocks further contact damage) and
        // blinking, and a push away from the source.
        if (hitPoints > 0) {
            invulnerableTime = 1000;
            stunTime = 1000;
            if (source.getX() < getX()) {
                velX = 81920;
            } else {
                velX = -81920;
            }
        }
    }

    public int clampY(GameSprite target, int y) {
        // Clamps y into the target's vertical span. Example: top 10, bottom 30 and y 50 give 30,
        // while y 20 gives 20.
        int bottom = target.body.getBottom();
        int top = target.body.getTop();
        if (bottom <= y) {
            return bottom;
        }
        if (top >= y) {
            return top;
        }
        return y;
    }

    public boolean isAligned(GameSprite target) {
        // True when the horizontal distance from this body's origin to the target's centre is at
        // least the vertical distance to the target's nearest edge, which is a 45-degree cone.
        // Example: dx 40 with the nearest edge 20 away is aligned. The origin is stored in
        // params[2] and params[3].
        short[] anchor = {0, 0};
        params[2] = body.posX + anchor[0];
        params[3] = body.posY + anchor[1];
        return Math.abs(target.getX() - params[2]) >= Math.abs(clampY(target, params[3]) - params[3]);
    }

    public void fireAt(GameSprite target) {
        // Aims at the target's centre x and nearest edge, or, without a target, at the view edge
        // in the facing direction at the same height.
        short[] anchor = {0, 0};
        params[2] = body.posX + anchor[0];
        params[3] = body.posY + anchor[1];
        int aimY;
        int aimX;
        if (target == null) {
            aimY = params[3];
            aimX = level.cameraX;
            if (facing == 1) {
                aimX += level.viewWidth;
            }
        } else {
            aimY = clampY(target, params[3]);
            aimX = target.body.getCenterX();
        }
        params[4] = aimX;
        params[5] = aimY;
        // A blocked line ends the shot at the wall and deals no damage; a clear line damages the
        // target with shop stat 1.
        int[] hit = traceLine(params[2], params[3], aimX, aimY);
        if (hit != null) {
            params[4] = hit[0];
            params[5] = hit[1];
        } else if (target != null) {
            target.takeDamage(level.getShopStat(1, 0));
            target.onHit(false, false);
        }
        level.effectCountdown = 1;
        level.flashPhase = GameCanvas.randomIndex(5);
        byte weapon = level.inventory[1][0];
        params[0] = 800 - 100 * 20;
        // State 2 blocks running, jumping and melee until the cooldown in params[0] runs out and
        // updatePlayer resets the state.
        params[8] = 2;
        setFacing(0, 1);
        setFrame(9, 1, true);
        if (hit != null || target != null) {
            level.playSound(6);
        }
    }

    public void attack() {
        // Each swing enters melee state 1 and sets the cooldown to the length of the hero's
        // sequence 2.
        this.params[8] = 1;
        byte weapon = level.inventory[0][0];
        int shots = 0;
        int style;
        // Weapon ids 0-4 use animation style 0, 5-7 style 1 and any other id style 2. The first
        // swing plays 2 + style and follow-ups play 5 + style.
        if (weapon >= 0 && weapon <= 4) {
            style = 0;
        } else if (weapon >= 5 && weapon <= 7) {
            style = 1;
        } else {
            style = 2;
        }
        if (this.params[10] == 1) {
            setFrame(5 + style, 1, true);
        } else {
            setFrame(2 + style, 1, true);
        }
        this.params[0] = level.hero.body.getSequenceLength(2);
        int baseDamage = level.getShopStat(0, 0);
        // Damage grows by half the base per earlier swing in the combo. Example: base 10 gives 10,
        // then 15; integer shifting rounds the bonus down.
        level.hero.contactDamage = baseDamage + this.params[10] * (baseDamage >> 1);
        this.params[0] = level.hero.body.getSequenceLength(2);
        // Follow-up swings lunge forward when grounded.
        if (this.params[10] > 0 && this.grounded) {
            if (facing == 0) {
                velX = -122880;
            } else {
                velX = 122880;
            }
        }
        this.params[10]++;
        level.playSound(5);
    }

    public void takeDamage(int amount) {
        // Only objects with hitPoints > 0 take damage; the damage label is shown only while they
        // survive.
        if (hitPoints > 0) {
            hitPoints -= amount;
            if (hitPoints < 0) {
                hitPoints = 0;
            }
            if (hitPoints > 0) {
                GameSprite label = new GameSprite(null, 12, 7, false, null, false, body.getLeft() + body.getBoundsWidth() / 2, body.getCenterY(), 0);
                label.text = String.valueOf(amount);
                label.params[0] = 1;
                level.queueForAdd(label);
            }
        }
    }

    public void onHit(boolean melee, boolean heavy) {
        // The stun is always set, even for objects with -1 hit points.
        stunTime = 500;
        // hitPoints -1 objects are stunned but otherwise unaffected.
        if (hitPoints == -1) {
            return;
        }
        // The summoner counts hits toward its teleport. Other non-bosses are pushed away from the
        // hero, harder on a heavy hit.
        if (behaviour == 35) {
            params[7]++;
        } else if (behaviour != 18 && behaviour != 28) {
            if (heavy) {
                velX = 153600;
            } else {
                velX = 81920;
            }
            if (level.hero.worldX > worldX) {
                velX = -velX;
            }
        }
        invulnerableTime = 600;
        // Type-specific reactions: a mine drops back to hovering, a shooter's shot timer restarts,
        // and an airborne dropper keeps half its push as targetVelX.
        if (behaviour == 10) {
            phase = 0;
        } else if (behaviour == 15) {
            timer = 0;
        } else if (behaviour == 24 && gravity > 0 && !grounded) {
            targetVelX = velX / 2;
        }
        level.playSound(7);
        if (hitPoints == 0) {
            die(melee);
        }
    }

    public void die(boolean melee) {
        // A mine falls and brakes, harmless; updateFlyingMine removes it on landing. Bosses only
        // stop and disarm, leaving removal to their update methods. Everything else is removed as
        // used up, with death sound and reward.
        if (behaviour == 10) {
            gravity = 393216;
            if (velX > 0) {
                accelX = -204800;
            } else if (velX < 0) {
                accelX = 204800;
            } else {
                accelX = 0;
            }
            targetVelX = 0;
            velY = 0;
            targetVelY = 147456;
            collisionFlags = 7;
            contactDamage = 0;
            stunTime = 10000;
            setFrame(4 + facing, 0, true);
        } else if (behaviour != 28 && behaviour != 18 && behaviour != 35) {
            // A barrage killed by a non-melee hit splits into 2 or 3 type 32 children, each with
            // half the parent's contact damage stored for updateHeal.
            if (behaviour == 31 && !melee) {
                int count = GameCanvas.randomIndex(2) + 2;
                for (int n = 0; n < count; n++) {
                    GameSprite child = new GameSprite(body, 32, 3, false, null, false, body.getCenterX() + GameCanvas.randomMod(body.getBoundsWidth() / 2),
                            body.getCenterY() + GameCanvas.randomMod(body.getBoundsHeight() / 2), 3);
                    child.typeId = typeId;
                    child.invulnerableTime = 1000;
                    child.stunTime = 1000;
                    child.maxHitPoints = maxHitPoints / 2;
                    // Children start with the parent's full hit points but halved maxHitPoints, so they begin
                    // well above the weakened threshold.
                    child.hitPoints = maxHitPoints;
                    child.params[0] = contactDamage / 2;
                    child.collisionFlags = 5;
                    child.targetVelX = 0;
                    child.targetVelY = 0;
                    child.setVelocityFromAngle(122880, GameCanvas.randomIndex(360));
                    child.setFrame(3, 0, true);
                    level.queueForAdd(child);
                }
            }
            removeObject(true);
            playDeathSound();
            dropReward();
        } else {
            targetVelX = 0;
            targetVelY = 0;
            contactDamage = 0;
            setFrame(0, 0, true);
        }
    }

    public void dropReward() {
        int reward = level.getEnemyReward(body.spriteId);
        // coins is random below reward / 4, and coins are dropped only when that reaches the
        // smallest coin value. The full reward is still added as gold, so collected coins pay on
        // top of it.
        int coins = GameCanvas.randomIndex(reward / 4);
        if (coins >= GameUi.coinValues[0]) {
            dropCoins(coins);
        }
        level.addGold(reward);
        GameSprite label = new GameSprite(null, 12, 7, false, null, false, body.getLeft() + body.getBoundsWidth() / 2, body.getCenterY(), 0);
        label.text = String.valueOf(reward);
        level.queueForAdd(label);
    }

    public void dropCoins(int amount) {
        // split the amount into coin denominations, largest first
        int[] counts = new int[GameUi.coinValues.length];
        int rest = amount;
        for (int n = GameUi.coinValues.length - 1; n >= 0; n--) {
            counts[n] = rest / GameUi.coinValues[n];
            rest %= GameUi.coinValues[n];
        }
        for (int n = 0; n < GameUi.coinValues.length; n++) {
            // Each coin decodes as a type 13 pickup worth the denomination; the byte cast is
            // undone by readShort's mask, so values up to 255 survive.
            byte[] data = {-1, 0, 0, (byte) GameUi.coinValues[n], -1, -1, -1};
            for (int c = 0; c < counts[n]; c++) {
                GameSprite coin = new GameSprite(level.coinSprites[n], 13, 2, false, data, false, body.getCenterX(), body.posY + body.bounds[1] + body.getBoundsHeight(), 33);
                // Phase 3 lets onUpdate brake the coin once it lands; it lasts 5000 and blinks at
                // the end.
                coin.phase = 3;
                coin.velY = -(GameCanvas.randomIndex(81920) + 81920);
                coin.velX = GameCanvas.randomMod(40960);
                coin.gravity = 196608;
                coin.collisionFlags = 7;
                coin.lifeTime = 5000;
                coin.isInvincible = true;
                level.queueForAdd(coin);
            }
        }
    }

    public void playDeathSound() {
        level.playSound(9);
    }

    public GameObject spawnEffect(Sprite sprite, int x, int y, int anchor, int vx, int vy) {
        GameObject effect = new GameObject(sprite, 7);
        // x is taken as the horizontal centre, shifted left by half the effect's cached width
        // before placing.
        effect.placeAligned(x - (effect.body.cachedBounds[2] >> 1), y, anchor);
        effect.velX = vx;
        effect.velY = vy;
        effect.destroyOnFinish = true;
        level.queueForAdd(effect);
        return effect;
    }

    public void removeObject(boolean usedUp) {
        super.removeObject(usedUp);
        // Level-placed objects record state 2 when used up and 0 otherwise. updateDoor looks for
        // state 1 among level.movingObjects.
        if (index >= 0) {
            if (usedUp) {
                level.objectStates[index] = 2;
            } else {
                level.objectStates[index] = 0;
            }
        }
    }

    public void render(Graphics g, int screenX, int screenY) {
        // Labels draw text instead of the sprite, converting world coordinates with >> 10. Other
        // objects skip odd frames while blinking.
        if (behaviour == 12) {
            level.drawText(g, text, params[0], GameUi.mapToScreenX(worldX >> 10) + screenX, GameUi.mapToScreenY(worldY >> 10) + screenY, 3);
        } else if ((invulnerableTime <= 0) || ((GameCanvas.frameCount & 1) == 0)) {
            if (behaviour == 16) {
                // An armed switch with both params set also draws sprite 10 at its top.
                if ((!flags[0]) && (params[0] != -1) && (params[1] != -1)) {
                    level.sprites[10].render(g, GameUi.mapToScreenX(body.posX) + screenX, GameUi.mapToScreenY(body.getTop()) + screenY);
                }
            } else if ((behaviour != 19) && (behaviour != 34)) {
                // Type 33 is clipped to y at or below params[0], so the part above its original
                // top stays hidden; the clip is restored after drawing.
                if (behaviour == 33) {
                    GameCanvas.saveClip(g);
                    g.clipRect(0, GameUi.mapToScreenY(params[0]) + screenY, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
            }
            super.render(g, screenX, screenY);
            if (behaviour == 33) {
                GameCanvas.restoreClip(g);
            }
        }
    }

    // the sprite is mirrored whenever the facing differs from the given reference
    public void setFacing(int facing, int mirrorWhen) {
        this.facing = facing;
        if (body != null) {
            body.mirrored = this.facing != mirrorWhen;
        }
    }
}
