/*
 * Moves a sprite-backed game object through a tile level in fixed point with 10 fraction bits.
 * Each update call steers the accelerations toward the target velocities and moves the position by
 * the elapsed time. Depending on collisionFlags, it then lands the object on other active objects,
 * stops it against blocking tiles sideways, and settles it on slope tiles, floors or ceilings. The
 * static level is shared by every instance and must be set before update runs; it supplies tiles,
 * tile flags, the active object list and the removal queue. Body pixel coordinates follow worldX
 * and worldY through setPosition, and onUpdate runs last in each step.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject
{
	public static GameUi level;

    public boolean grounded = true;
	// positions and velocities are fixed point values with 10 fraction bits
	public int worldX, worldY, prevWorldX, prevWorldY, velX, velY, gravity = 0, accelX, accelY;
	public int targetVelX, targetVelY = 0x24000;
	/**
	 * Bit 1 enables sideways tile stops, bit 2 landing on objects and on tiles with flag 3, and
	 * bit 4 tile collision; 0 skips all collision.
	 */
	public int collisionFlags;
	/**
	 * Slope value of the surface stood on after the last step, or 0 when not on one; its sign
	 * decides which edge of the box is tested.
	 */
	public int slope = 0; 
	public boolean hitOther;
	public Sprite body;
	public boolean destroyOnFinish;
	/**
	 * Counts down by the update time and removes the object on reaching 0 or below; 0 or less at
	 * the start means no limit.
	 */
	public int lifeTime;
	public boolean collidable;
	public int stateFlag;
	public int layer = 7;
	public static final boolean solidMask[][] = new boolean[][] {
			new boolean[] {false, false, true, true, true, true, true, false},
			new boolean[] {false, false, false, true, false, true, true, false},
			new boolean[] {true, false, false, false, false, false, false, false},
			new boolean[] {true, true, false, false, false, true, false, false},
			new boolean[] {true, false, false, false, false, true, false, false},
			new boolean[] {true, false, false, true, false, false, true, false},
			new boolean[] {true, true, false, false, false, false, false, false},
			new boolean[] {false, false, false, false, false, false, false, false}};

	public GameObject parent = null;

	/**
	 * A null template leaves body null; setPosition, setFrame and render check for that. type
	 * becomes the layer.
	 */
	public GameObject(Sprite tempBody, int type) {
		if (tempBody != null)
			body = new Sprite(tempBody);
		layer = type;
	}

	public int getWidth() {
		return body.getBoundsWidth();
	}

	public int getHeight() {
		return body.getBoundsHeight();
	}

	/**
	 * Stores the fixed point position and drops the 10 fraction bits for the body's pixel
	 * position, e.g. 5632 >> 10 = 5.
	 */
	public void setPosition(int x, int y) {
		worldX = x;
		worldY = y;

		if (body != null) {
			body.posX = worldX >> 10;
			body.posY = worldY >> 10;
		}
	}

	/**
	 * Places the object so the aligned point of its bounds box sits at pixel x, y. For example,
	 * HCENTER with bounds[0] = 4 and width 20 subtracts 14 from x. The world position then has no
	 * fraction.
	 */
	public void placeAligned(int x, int y, int align)
	{
		if ((align & Graphics.HCENTER) != 0)
			x -= (body.bounds[0] + (getWidth() >> 1));
		else if ((align & Graphics.RIGHT) != 0)
			x -= body.bounds[0] + getWidth();
		else if ((align & Graphics.LEFT) != 0)
			x -= body.bounds[0];

		if ((align & Graphics.VCENTER) != 0)
			y -= (body.bounds[1] + (getHeight() >> 1));
		else if ((align & Graphics.BOTTOM) != 0)
			y -= body.bounds[1] + getHeight();
		else if ((align & Graphics.TOP) != 0)
			y -= body.bounds[1];

		if (body != null) {
			body.posX = x;
			body.posY = y;
		}

		worldX = x << 10;
		worldY = y << 10;
	}

	public void onUpdate(int time) {
	}

	/**
	 * Velocities are per 1000 time units, so a step of time 1000 moves the object by its whole
	 * velocity.
	 */
	public final void update(int time)
	{
        // While the level pauses enemies, objects on layers 3 and 4 skip the whole step, animation
        // and lifetime included.
        if(level.enemiesPaused && (layer == 3 || layer == 4))
            return;

	    if (this instanceof GameSprite && ((GameSprite)this).behaviour == 11)
	        System.out.println();

		if (body != null) {
			body.advance(time);

			// Removal is only queued with the level, and the step ends at once so no movement
			// follows.
			if (destroyOnFinish && body.finished) {
				removeObject(true);
				return;
			}
		}

		if (lifeTime > 0) {
			lifeTime -= time;

			if (lifeTime <= 0) {
				removeObject(true);
				return;
			}
		}

		// A set gravity overwrites accelY every step, so any other vertical acceleration is lost.
		if (gravity != 0)
			accelY = gravity;

		// point the acceleration towards the target velocity
		if (velX > targetVelX) {
			if (accelX > 0)
				accelX = -accelX;
		} else if (velX < targetVelX) {
			if (accelX < 0)
				accelX = -accelX;
		}

		if (velY > targetVelY) {
			if (accelY > 0)
				accelY = -accelY;
		} else if (velY < targetVelY) {
			if (accelY < 0)
				accelY = -accelY;
		}

		int dx = 0;

		// Distance uses the mean velocity over the step, v + a*t/2000, times t/1000. For example,
		// velX 10240, accelX 2048 and time 100 give (10240 + 102) * 100 / 1000 = 1034. Once the
		// target is reached, velocity alone counts.
		if (accelX != 0 && velX != targetVelX)
			dx = ((velX + accelX * time / 2000) * time) / 1000;
		else
			dx = (velX * time) / 1000;

		// On a slope, when dx / slope is negative, the object is first raised by that amount plus
		// one pixel (1024). This happens before prevWorldY is saved, so the lift counts as the
		// previous position and the slope check below can land it from above.
		if(slope != 0)
		{
		    int slopeRise = (dx / slope);

		    if(slopeRise < 0)
		        worldY += slopeRise - 1024;
		}
		prevWorldY = worldY;
		prevWorldX = worldX;
		worldX += dx;

		if (accelY != 0 && velY != targetVelY)
			worldY += ((velY + accelY * time / 2000) * time) / 1000;
		else
			worldY += (velY * time) / 1000;

		int cRight,cLeft,cLeftT,cRightT;
		// Both are set again only by contacts found in this step.
		grounded = false;
		hitOther = false;

		if (collisionFlags != 0) {
			boolean collideHoriz = ((collisionFlags & 1) != 0);
			boolean collideDown = ((collisionFlags & 2) != 0);
			boolean collideTiles = ((collisionFlags & 4) != 0) || collideDown;

			// Body pixels must match the moved position before the overlap tests.
			setPosition(worldX, worldY);

			if (collideTiles) {
				// Bottom of the body at its previous position; only objects whose previous top was
				// not above it are landed on, so landing happens from above.
				int myBottom = prevWorldY + ((body.getBodyY() + body.getBodyHeight()) << 10);
				int lastIndex = level.activeObjects.size() - 1;

				// Scans the list from its end and stops at the first overlap, which alone gets
				// onTouch; objects in aiState 2 are landed on even without bit 2.
				for (int i = lastIndex; i >= 0; i--) {
					GameSprite object = (GameSprite)level.activeObjects.elementAt(i);

					if ((collideDown || object.aiState == 2) && !(object == this || (myBottom > (object.prevWorldY + (object.body.getBodyY() << 10))))) {
						if (body.overlaps(object.body, false))
						{
						    // set feet on top
							worldY = object.worldY + ((object.body.getBodyY() - (body.getBodyY() + body.getBodyHeight()) << 10));
							velY = 0;
							worldX += (object.worldX - object.prevWorldX); // move with object
							grounded = true;
							hitOther = true;
							object.onTouch(this);
							break;
						}
					}
				}
			}

			int x1 = worldX >> 10;
			int footOffset = body.getBodyY() + body.getBodyHeight();
			// Subtracting 1 before dropping the fraction puts feet resting exactly on a tile's top
			// edge in the row above. With tileHeight 16, feet at 32 count as 31, in row 1, so any
			// fall into row 2 makes prevFootRow < newFootRow and triggers landing.
			int prevPixelY = (prevWorldY-1 & 0xFFFFFC00) >> 10;
			int newPixelY= (worldY-1 & 0xFFFFFC00) >> 10;
			int prevFootY = footOffset + prevPixelY;
			int newFootY = footOffset + newPixelY;
			int prevFootRow = prevFootY / level.tileHeight;
			int newFootRow = newFootY / level.tileHeight;
			int prevTopRow = (((prevWorldY >> 10) + body.getBodyY()) / level.tileHeight);
			int newTopRow = (((worldY >> 10) + body.getBodyY()) / level.tileHeight);
			int boxWidth = body.getBodyWidth();
			int boxX = body.getBodyX();

			// cRight is one pixel past the box's right edge. cLeftT moves down one column for
			// negative x because division truncates toward zero; x = -5 with tileWidth 16 gives
			// column -1 instead of 0.
			cLeft = x1 + boxX;
			cRight = cLeft + boxWidth;
			cLeftT = (cLeft / level.tileWidth);
			cLeftT -= cLeft < 0? 1 : 0;
			cRightT = (cRight / level.tileWidth);

			// Sideways checks cover the rows of the previous height; a tile lacking flag 0 blocks,
			// and the object stops with velX and targetVelX zeroed.
			if (collideHoriz) {
				if(worldX > prevWorldX)
				{
					for (int currY = prevTopRow; currY <= prevFootRow; currY++)
					{
						int cRightTile = level.getTile(cRightT, currY);

						if(!level.hasTileFlag(cRightTile, 0))
						{
							// Puts the right edge on the last pixel before the blocking column.
							// With tileWidth 16, column 5, boxX 2 and boxWidth 10, cRight is 79
							// and worldX is (68 << 10) - 1, pixel 67, so the box spans 69 to 79 in
							// column 4. cRightT is updated for the floor checks below.
							cRight = (cRightT * level.tileWidth) - 1;
							cRightT--;
							worldX = ((cRight - boxWidth - boxX + 1) << 10) - 1;
							velX=targetVelX = 0;

							break;
						}
					}
				} else if (worldX < prevWorldX) {
					for (int currY = prevTopRow; currY <= prevFootRow; currY++) {
						int nextTile = level.getTile(cLeftT, currY);

						if(!level.hasTileFlag(nextTile, 0))
						{
							// Left edge goes to the first pixel after the blocking column; column
							// 3 of width 16 gives 64.
							cLeft = (cLeftT + 1) * level.tileWidth;
							cLeftT++;
							worldX = (cLeft - boxX) << 10;
							velX=targetVelX = 0;
							break;
						}
					}
				}
			}

			// Floor, slope and ceiling checks run only while the feet are inside the map height.
			if(collideTiles && newFootY < level.pixelHeight)
			{
				int prevLeftX = (prevWorldX >> 10) + boxX;
				int prevRightX = prevLeftX + boxWidth;
				int tileSlope = 0;
				int cX = 0;
				int slopeRow = 0;
				int pX = 0;
				int prevPX = 0;
				int newLeftTile = level.getTile(cLeftT, newFootRow);
				int newRightTile = level.getTile(cRightT, newFootRow);
				int prevLeftTile = level.getTile(cLeftT, prevFootRow);

				// Field 2 of a tile's collision data is its slope and field 1 a column offset for
				// where the slope line starts. The search tries the left edge for positive slopes,
				// in the previous foot row and then the new one. Only after that does it try the
				// right edge the same way for negative slopes.
				if (level.getTileCollision(prevLeftTile, 2) > 0) {
					cX = cLeftT + level.getTileCollision(prevLeftTile, 1);
					slopeRow = prevFootRow;
					tileSlope = level.getTileCollision(prevLeftTile, 2);
					pX = cLeft;
					prevPX = prevLeftX;
				} else if (level.getTileCollision(newLeftTile, 2) > 0) {
					cX = cLeftT + level.getTileCollision(newLeftTile, 1);
					slopeRow = newFootRow;
					tileSlope = level.getTileCollision(newLeftTile, 2);
					pX = cLeft;
					prevPX = prevLeftX;
				} else {
					int prevRightTile = level.getTile(cRightT, prevFootRow);

					if (level.getTileCollision(prevRightTile, 2) < 0) {
						cX = cRightT + level.getTileCollision(prevRightTile, 1);
						slopeRow = prevFootRow;
						tileSlope = level.getTileCollision(prevRightTile, 2);
						pX = cRight;
						prevPX = prevRightX;
					} else if (level.getTileCollision(newRightTile, 2) < 0) {
						cX = cRightT + level.getTileCollision(newRightTile, 1);
						slopeRow = newFootRow;
						tileSlope = level.getTileCollision(newRightTile, 2);
						pX = cRight;
						prevPX = prevRightX;
					}
				}

				if (tileSlope != 0) {
					int prevSlope = slope;
					slope = 0;

					// Only a step that is not moving up can land on a slope.
					if(worldY >= prevWorldY) {
						// surface height at an x position is x / tileSlope + tileY1
						int tileX1 = cX * level.tileWidth;
						// With tile size 16, cX 3, slopeRow 4 and tileSlope 2: tileX1 is 48 and
						// tileY1 is 64 - 24 = 40. At x 48 the surface is at 64, the row's top, and
						// at x 52 it is at 26 + 40 = 66.
						int tileY1 = (slopeRow * level.tileHeight) - (tileX1 / tileSlope);
						int pY = 0;
						// When the horizontal move divided by the slope is negative, the surface
						// is read at the previous edge x, otherwise at the new one.
						if ((worldX - prevWorldX) / tileSlope < 0) {
							pY = (prevPX / tileSlope) + tileY1;
						} else {
							pY = (pX / tileSlope) + tileY1;
						}
						// Landing needs the object already on a slope or its previous feet at or
						// above that surface. It then snaps the feet onto the surface at the new
						// edge x and keeps the slope for the next step.
						if(prevSlope != 0 || prevFootY <= pY)
						{
							int nY = (pX / tileSlope) + tileY1;
							if (newFootY >= nY) {
								worldY = (nY - footOffset) << 10;
								grounded = true;
								velY = 0;
								slope = tileSlope;
							}
						}
					}
				} else {
					// Only a fall into a new foot row lands on flat tiles, with the feet snapped
					// to that row's top. With bit 2, only tiles having flag 3 at either corner
					// hold; otherwise any tile lacking flag 0 does.
					if(prevFootRow < newFootRow) {
						if(collideDown) {
							if(level.hasTileFlag(newLeftTile, 3))
							{
								worldY = ((newFootRow * level.tileHeight) - footOffset) << 10;
								velY = 0;
								grounded = true;
							}
							else if(level.hasTileFlag(newRightTile, 3))
							{
								worldY = ((newFootRow * level.tileHeight) - footOffset) << 10;
								velY = 0;
								grounded = true;
							}
						}
						else if(!level.hasTileFlag(newLeftTile, 0))
						{
							worldY = ((newFootRow * level.tileHeight) - footOffset) << 10;
							velY = 0;
							grounded = true;
						}
						else if(!level.hasTileFlag(newRightTile, 0))
						{
							worldY = ((newFootRow * level.tileHeight) - footOffset) << 10;
							velY = 0;
							grounded = true;
						}
					}
					else if(prevTopRow > newTopRow)
					{
						// head hits the tile above
						if(!level.hasTileFlag(level.getTile(cLeftT, newTopRow), 0))
						{
							// The body's top goes to the first pixel below the blocking row; row 2
							// of height 16 with body y offset 3 gives worldY pixel 45 and top 48.
							worldY = ((newTopRow + 1) * level.tileHeight - body.getBodyY()) << 10;
							velY = 0;
						}
						else if(!level.hasTileFlag(level.getTile(cRightT, newTopRow), 0))
						{
							worldY = ((newTopRow + 1) * level.tileHeight - body.getBodyY()) << 10;
							velY = 0;
						}
					}
					slope = 0;
				}
			}
		}

		setPosition(worldX, worldY);

		// A grounded object with gravity gets velY raised by 92160 each step before the usual
		// acceleration and clamp.
		if(gravity!=0 && grounded)
			velY += 92160;
		if (accelY != 0) {
			velY += (accelY * time) / 1000;

			// Velocity is clamped once it reaches or passes the target, so it never overshoots in
			// the direction of the acceleration.
			if ((accelY > 0 && velY >= targetVelY) || (accelY < 0 && velY <= targetVelY))
				velY = targetVelY;
		}

		if (accelX != 0) {
			velX += (accelX * time) / 1000;
			if ((accelX > 0 && velX >= targetVelX) || (accelX < 0 && velX <= targetVelX))
				velX = targetVelX;
		}
		onUpdate(time);
	}

	/**
	 * Restarts the animation only when forced or when the sequence or repeat count differs; seqId
	 * -1 leaves it alone.
	 */
	public void setFrame(int seqId, int subFrame, boolean force)
	{
		if ((body != null) && (seqId != -1) &&
			(force || (seqId != body.getSequence()) || (body.repeatCount != subFrame)))
			body.startSequence(seqId, subFrame);
	}

	public void render(Graphics gfx, int camOffsetX, int camOffsetY) {
		if (body != null)
			body.paint(gfx, camOffsetX, camOffsetY, true);
	}

	public void onCollide(GameObject object) { }
	/**
	 * Removal is queued with the level rather than done at once; usedUp is not used here.
	 */
	public void removeObject(boolean usedUp) { level.queueForRemove(this); }
}
