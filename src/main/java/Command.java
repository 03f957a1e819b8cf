/*
 * Runs scripted event steps. Each Command decodes one record from a byte array, where the first
 * byte is the opcode and the rest are its operands. The constructor applies immediate effects to
 * the shared static GameUi state. nextStep reports progress: 0 leaves the step pending, 1 marks it
 * done, and 2 is set by some opcodes for the caller to act on. Pending steps are passed elapsed
 * time through checkCondition, which sets nextStep once its wait ends. A decoding error is printed
 * and leaves the command partly filled.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class Command {
	/**
	 * The shared game state that every command reads and writes; it must be assigned before any
	 * Command is built.
	 */
	public static GameUi state;
	
	public int opcode;
	/**
	 * Opcode 21 compares this against the slot index of an event id, and queues matching active
	 * events into finishedEvents.
	 */
	public int eventSlot = -1;
	public byte[][] payloads;
	public int stepIndex;
	public int nextStep;
	
	// event args
	public byte[] paramCounts = { 5, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0 };
	/**
	 * Per-opcode count of booleans that allocArgs creates. Together with paramCounts, opcode 0
	 * gets five ints and one flag, opcode 5 gets one int and one flag, opcode 6 gets one int and
	 * opcode 22 gets two ints.
	 */
	public byte[] flagCounts = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public int[] args;
	public boolean[] flags;
	/**
	 * Used only by kind 2 of opcode 0. Row 0 holds item ids, and row 1 marks each one with 1 once
	 * it matches the last selected shop item.
	 */
	public short[][] pairs;

	static byte counter = 0;
	
	public Command(byte[] data, int step) {
		stepIndex = step;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			opcode = in.read();
			// This must run before the switch, since opcodes 0, 5, 6 and 22 write into args or
			// flags.
			allocArgs();
			switch (opcode) {
			case 0:
				// Opcode 0 stores a trigger that checkCondition tests later. Kind 0 reads a
				// rectangle as x, y, width and height. Kind 1 reads an event id, a distance and a
				// flag. Kind 2 reads a list of item ids.
				args[0] = in.readByte();
				if(args[0] == 0) {
					args[1] = in.readShort();
					args[2] = in.readShort();
					args[3] = in.readShort();
					args[4] = in.readShort();
				} else if(args[0] == 1) {
					args[1] = in.readShort();
					args[2] = in.readShort();
					flags[0] = in.readShort() == 1;
					// The fourth short of kind 1 is read and dropped to keep the record layout
					// aligned.
					in.readShort();
				} else if(args[0] == 2) {
					pairs = new short[2][];
					int l = in.read();
					pairs[0] = new short[l];
					pairs[1] = new short[l];
					// Only item ids are read; pairs[1] starts all zero, so no id counts as matched
					// yet.
					for(int i = 0; i < l; i++)
						pairs[0][i] = in.readShort();
				}
				break;
			case 11:
				{
					// Opcodes 11 and 12 restart fadeTime so that checkCondition can time the
					// effect up to 1200; opcode 11 also resets effectKind to -1 at the end.
					state.effectKind = 1;
					state.fadeTime = 0;
					break;
				}
			case 12:
				{
					state.effectKind = 0;
					state.fadeTime = 0;
					break;
				}
			case 1: // move the camera
				{
					// The camera stays marked unsettled until GameUi reports it has arrived;
					// checkCondition then clears maxCamSpeed to -1.
					state.cameraSettled = false;
					boolean allowSkip = in.readBoolean();
					// A speed cap is read only for moves that can't be skipped.
					if (!allowSkip)
						state.maxCamSpeed = in.readShort();
					if (!in.readBoolean())
						nextStep = 2;
					
					int kind = in.read();
					// Kind 0 focuses a fixed point. Kind 1 follows the first moving object of the
					// given type and sets the focus coordinates to -1. Kind 2 copies the stored
					// position of an event's object.
					if (kind == 0) { // set position directly
						state.focusX = in.readShort();
						state.focusY = in.readShort();
					} else if (kind == 1) {
						int cls = in.read();
						for (int m = 0, mSize = state.movingObjects.size(); m < mSize; m++) {
							GameSprite mainActor = (GameSprite) state.movingObjects.elementAt(m);
							if (mainActor.behaviour == cls) {
								state.focusX = -1;
								state.focusY = -1;
								state.cameraTarget = mainActor;
								break;
							}
						}
					} else if (kind == 2) {
						short eventID = in.readShort();
						short objIndex = state.eventParams[eventID];
						state.focusX = state.objectXs[objIndex];
						state.focusY = state.objectYs[objIndex];
					}
					// A skippable move jumps the camera at once through moveCamera and finishes
					// the step at once.
					if (allowSkip) {
						state.moveCamera(0, true);
						nextStep = 1;
					}
					break;
				}
			case 2:
				{
					byte mode = in.readByte();
					String text = GameCanvas.getText(in.readShort());
					// The panel is 32 pixels narrower than the screen; mode 0 passes 4 to
					// createDialog and every other mode passes 8.
					state.activeMenu = MenuItem.createDialog(text, mode, GameCanvas.screenWidth - 32, 50, mode == 0 ? 4 : 8, 14, false, false);
					state.activeMenu.setPosition(0, state.viewHeight, 32);
					// The mode chooses the actor the dialog is tied to. Mode -1 picks the first
					// type-16 object whose params[1] is not negative, 0 picks the hero, and 2 to 4
					// pick the first object of type 28, 18 or 35. Other modes leave targetActor
					// unchanged.
					switch (mode) {
					case -1:
						int mObject, mSize;
						for (mObject = 0, mSize = state.movingObjects.size(); mObject < mSize; mObject++) {
							GameSprite mainActor = (GameSprite) state.movingObjects.elementAt(mObject);
							if (mainActor.behaviour == 16 
									&& mainActor.params[1] >= 0) {
								state.targetActor = mainActor;
								break;
							}
						}
						break;
					case 0:
						state.targetActor = state.hero;
						break;
					case 2:
						state.targetActor = findActor(28);
						break;
					case 3:
						state.targetActor = findActor(18);
						break;
					case 4:
						state.targetActor = findActor(35);
						break;
					}
					break;
				}
			case 3:
				{
					int transfer = in.readByte() == 1 ? 1 : 0;
					short dx = in.readShort();
					short dy = in.readShort();
					int aniID = in.readByte() & 0xFF;
					// block is 1 when the byte is 0, and it only affects the walking branch.
					int block = in.readByte() == 0 ? 1 : 0;
					if (transfer != 0) {
						// Transfer teleports the hero, converting tiles to pixels with y one tile
						// lower. With tileWidth and tileHeight of 16, tile (3, 4) gives pixel (48,
						// 80).
						state.hero.placeAligned(dx * state.tileWidth, (dy + 1) * state.tileHeight, 0);
						state.hero.facing = aniID;
						state.hero.velX = 0;
						state.hero.velY = 0;
						nextStep = 1;
					} else {
						// Walking stores the target tile in params[12] and params[13] and clears
						// bit 0 of collisionFlags. checkCondition waits until both params become -1,
						// then sets the bit again and releases keys 16, 1 and 32768.
						state.hero.params[12] = dx;
						state.hero.params[13] = dy;
						state.hero.collisionFlags &= ~1;
						if (block != 0)
							nextStep = 2;
					}
					break;
				}
			case 4:
				{
					int mode = in.readByte() & 0xFF;
					if (mode == 0)
						state.inputEnabled = false;
					else if (mode == 1)
						state.inputEnabled = true;
					else if (mode == 2)
						state.hero.params[14] |= 0x20;
					GameCanvas.releaseKey(16);
					nextStep = 1;
					break;
				}
			case 5:
				{
					// Opcode 5 is a wait. If the flag is set, checkCondition first waits for
					// hero.grounded, then counts args[0] down by elapsed time.
					flags[0] = in.readByte() == 1;
					args[0] = in.readShort();
					break;
				}
			case 6:
				{
					int blocking = in.readByte() == 1 ? 1 : 0;
					args[0] = in.readShort();
					// Both values are read as unsigned bytes. When both are zero, shaking stops at
					// once. A duration of -1 also ends the step at once but still signals event
					// 1000.
					state.shakeAmount = in.read();
					state.shakeCounter = in.read();
					if (state.shakeAmount == 0 && state.shakeCounter == 0) {
						state.shakeX = 0;
						state.shakeY = 0;
						nextStep = 1;
					} else if (args[0] == -1)
						nextStep = 1;
					else if (blocking == 0)
						nextStep = 2;
					if (args[0] == -1) {
						FadeOverlay.onPlatformEvent(1000);
						break;
					}
					FadeOverlay.onPlatformEvent(args[0]);
					break;
				}
			case 7:
				{
					short id = in.readShort();
					// The option for this id is set true before the chapter switch. checkCondition
					// then waits for subtitleText to clear, resets the fade and sets state to 3.
					GameUi.optionValues[id] = true;
					state.setChapter(id);
					nextStep = 0;
					break;
				}
			case 8:
				{
					short eventID = in.readShort();
					// Nothing happens to objects whose state is 2. Otherwise a live actor
					// explodes, while an inactive object only has its flag set.
					if (state.objectStates[state.eventParams[eventID]] != 2) {
						GameSprite mainActor = findActorById(eventID);
						if (opcode == 8) {
							if (mainActor == null)
								state.objectFlags[state.eventParams[eventID]] = true;
							else
								mainActor.activate();
						} else if (mainActor == null) {
							state.objectFlags[state.eventParams[eventID]] = false;
						} else
							mainActor.deactivate();
					}
					nextStep = 1;
					break;
				}
			case 9: // spawn object
				{
					int behaviour = in.readByte() & 0xFF;
					short tileX = in.readShort();
					short tileY = in.readShort();
					// The spawn y is snapped to a tile boundary below the given y. With tileY 37
					// and tileHeight 16, integer division gives (2 + 1) * 16 = 48.
					state.spawnActor(behaviour, tileX, (tileY / state.tileHeight + 1) * state.tileHeight, 33);
					nextStep = 1;
					break;
				}
			case 10: // change tile
				{
					byte tileID = in.readByte();
					short tileX = in.readShort();
					short tileY = in.readShort();
					// The tile grid is row-major, so tile (5, 2) on a map 40 tiles wide is index
					// 85.
					state.tileIds[tileY * state.mapWidth + tileX] = tileID;
					nextStep = 1;
					break;
				}
			case 13:
				{
					state.enemiesPaused = true;
					nextStep = 1;
					break;
				}
			case 14:
				{
					state.enemiesPaused = false;
					nextStep = 1;
					break;
				}
			case 15:
				{
					int mObject, mSize;
					for (mObject = 0, mSize = state.movingObjects.size(); mObject < mSize; mObject++) {
						GameSprite mainActor = (GameSprite) state.movingObjects.elementAt(mObject);
						// Removes every moving object of category 3 or 4.
						if (mainActor.layer == 3 
								|| mainActor.layer == 4)
							mainActor.removeObject(true);
					}
					nextStep = 1;
					break;
				}
			case 16:
				{
					short eventID = in.readShort();
					// Nothing happens to objects whose state is 2. Otherwise an inactive object
					// has its flag cleared and a live actor gets deactivate.
					if (state.objectStates[state.eventParams[eventID]] != 2) {
						GameSprite mainActor = findActorById(eventID);
						if (mainActor == null)
							state.objectFlags[state.eventParams[eventID]] = false;
						else
							mainActor.deactivate();
					}
					nextStep = 1;
					break;
				}
			case 17:
				{
					int waitForText = in.readByte() == 1 ? 1 : 0;
					short textId = in.readShort();
					state.subtitleText = GameCanvas.getText(textId);
					state.subtitleElapsed = 0;
					if(waitForText == 0)
						nextStep = 1;
					break;
				}
			case 18:
				{
					short minX = in.readShort();
					short minY = in.readShort();
					int maxX = in.readShort();
					// A maximum of -1 means the last column or row. setBounds receives exclusive
					// limits, one past the maximum tile.
					if (maxX == -1)
						maxX = state.mapWidth - 1;
					int maxY = in.readShort();
					if (maxY == -1)
						maxY = state.mapHeight - 1;
					state.setBounds(minX, minY, maxX + 1, maxY + 1);
					nextStep = 1;
					break;
				}
			case 19:
				{
					// change an existing object's type
					byte type = in.readByte();
					short eventID = in.readShort();
					// eventParams maps an event id to an object index. After the type changes, a
					// live actor is removed and rebuilt through activateObject.
					short objIndex = state.eventParams[eventID];
					state.objectTypes[objIndex] = type;
					state.objectFlags[objIndex] = false;
					GameSprite mainActor = findActorById(eventID);
					if (mainActor != null) {
						mainActor.removeObject(true);
						state.activateObject(state.eventParams[eventID]);
					}
					nextStep = 1;
					break;
				}
			case 20:
				{
					short tileX = in.readShort();
					short tileY = in.readShort();
					GameSprite mainActor;
					mainActor = findActorById(in.readShort());
					if (mainActor != null)
						mainActor.placeAligned(tileX * state.tileWidth, (tileY + 1) * state.tileHeight, 1);
					nextStep = 1;
					break;
				}
			case 21:
				{
					short eventID = in.readShort();
					int slotIndex = state.findEventIndex(eventID);
					// Scans activeEvents backwards and queues every event whose eventSlot equals
					// the slot found for this event id.
					for (int s = state.activeEvents.size() - 1; s >= 0; s--) {
						Command other = (Command) state.activeEvents.elementAt(s);
						if (other.eventSlot == slotIndex)
							state.finishedEvents.addElement(other);
					}
					nextStep = 1;
					break;
				}
			case 22:
				{
					short eventID = in.readShort();
					byte animID = in.readByte();
					// An eventID of -1 means the hero. A non-negative animation id plays that
					// animation and stores the pair, so checkCondition waits for that sequence to
					// finish. A negative id shows the sprite mirrored and ends the step at once.
					if (eventID == -1) {
						if (animID >= 0) {
							state.hero.setFrame(animID, 1, true);
							state.hero.body.setVisible(true);
							args[0] = eventID;
							args[1] = animID;
						} else {
							state.hero.body.setVisible(true);
							state.hero.body.mirrored = true;
							nextStep = 1;
						}
					} else {
						GameSprite mainActor = findActorById(eventID);
						if (mainActor != null) {
							if (animID >= 0) {
								mainActor.setFrame(animID, 1, true);
								mainActor.body.setVisible(true);
								args[0] = eventID;
								args[1] = animID;
							} else {
								mainActor.body.setVisible(true);
								mainActor.body.mirrored = true;
								nextStep = 1;
							}
						}
					}
					break;
				}
			case 23: // remove by ID
				{
					GameSprite mainActor;
					mainActor = findActorById(in.readShort());
					if (mainActor != null) {
						mainActor.removeObject(true);
						// The step finishes only when the actor is found; otherwise nextStep stays
						// 0.
						nextStep = 1;
					}
					break;
				}
			case 25: 
				{
					byte pointId = in.readByte();
					// Point 33 also advances minimapPoint before the level starts.
					if (pointId == 33)
						state.minimapPoint++;
					state.startLevel(2, 0, 0, pointId, 0, 0, false);
					break;
				}
			}
			in.close();
			in = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first moving object whose behaviour matches, or null.
	 */
	public GameSprite findActor(int objID) {
		int i, size = state.movingObjects.size();
		for (i = 0; i < size; i++) {
			GameSprite mainActor = (GameSprite) state.movingObjects.elementAt(i);
			if (mainActor.behaviour == objID)
				return mainActor;
		}
		return null;
	}
	
	/**
	 * Resolves the event id to an object index and returns the moving object with that index, or
	 * null when that object is not active.
	 */
	public GameSprite findActorById(int eventID) {
		short objIndex = state.eventParams[eventID];
		for (int i = 0, size = state.movingObjects.size(); i < size; i++) {
			GameSprite mainActor = (GameSprite) state.movingObjects.elementAt(i);
			if (mainActor.index == objIndex)
				return mainActor;
		}
		return null;
	}
	
	public void allocArgs() {
		// Arrays are created only for opcodes with a nonzero count, so args and flags stay null
		// for all others.
		if(paramCounts[opcode] > 0)
			args = new int[paramCounts[opcode]];
		if(flagCounts[opcode] > 0)
			flags = new boolean[flagCounts[opcode]];
	}
	
	/**
	 * Takes the time since the last call. Each case sets nextStep to 1 once its wait is over;
	 * opcodes with no case here are never finished by it.
	 */
	public void checkCondition(int elapsed) {
		switch (opcode) {
		case 11:
		{
			state.fadeTime += elapsed;
			if (state.fadeTime >= 1200) {
				state.effectKind = -1;
				nextStep = 1;
			}
			break;
		}
		case 12:
		{
			state.fadeTime += elapsed;
			if (state.fadeTime >= 1200) {
				nextStep = 1;
			}
			break;
		}
		case 1:
		{
			if (state.cameraSettled) {
				state.maxCamSpeed = -1;
				nextStep = 1;
			}
			break;
		}
		case 2:
		{
			if (state.activeMenu.reachedEnd) { // if the dialog has finished .. we have to clean the area and move to the next command
				state.activeMenu = null;
				state.targetActor = null;
				GameCanvas.releaseKey(16);
				nextStep = 1;
			}
			break;
		}
		case 3: // when he reached his destination .. move to next command
		{
			if (state.hero.params[12] == -1 && state.hero.params[13] == -1) {
				state.hero.collisionFlags |= 1;
				GameCanvas.releaseKey(16);
				GameCanvas.releaseKey(1);
				GameCanvas.releaseKey(32768);
				nextStep = 1;
			}
			break;
		}
		case 5:
		{
			if (flags[0]) {
				if (state.hero.grounded)
					flags[0] = false;
			} else {
				// Counts down by elapsed time. With args[0] = 500 and elapsed 200, the step ends
				// on the third call: 500, 300, 100, then -100.
				args[0] -= elapsed;
				if (args[0] <= 0)
					nextStep = 1;
			}
			break;
		}
		case 6:
		{
			// The shake lasts args[0] units, after which all shake values are reset to zero.
			args[0] -= elapsed;
			if (args[0] <= 0) {
				state.shakeX = 0;
				state.shakeY = 0;
				state.shakeAmount = 0;
				state.shakeCounter = 0;
				nextStep = 1;
			}
			break;
		}
		case 7:
		{
			if (state.subtitleText == null) {
				GameCanvas.fadeState = 0;
				GameCanvas.fadeAlpha = 0;
				state.state = 3;
				nextStep = 1;
			}
			break;
		}
		case 17:
		{
			if(state.subtitleText == null)
				nextStep = 1;
			break;
		}
		case 22:
		{
			GameSprite mainActor = null;
			if (args[0] == -1)
				mainActor = state.hero;
			else
				mainActor = findActorById(args[0]);
			if (mainActor != null) {
				if (mainActor.body != null
						&& mainActor.body.sequence == args[1] 
						&& mainActor.body.finished)
					nextStep = 1;
			}
			break;
		}
		case 0:
		{
			// Kind 0 tests the hero's box against the rectangle in args[1..4]. Touching edges
			// count, because the comparisons use right >= args[1] and bottom >= args[2].
			if(args[0] == 0) {
				Sprite sprite = state.hero.body;
				int x = sprite.posX + sprite.getBodyX();
				int right = x + sprite.getBodyWidth();
				int y = sprite.posY + sprite.getBodyY();
				int bottom = y + sprite.getBodyHeight();
				if ((x < args[1] + args[3] 
					&& right >= args[1] 
					&& y < args[2] + args[4] 
					&& bottom >= args[2]))
					nextStep = 1;
			} else if(args[0] == 1) {
				// Kind 1 ends when the hero is closer than args[2] to the event's actor on both
				// axes; a distance of 20 needs |dx| < 20 and |dy| < 20.
				if (args[2] > 0) {
					int hx = state.hero.body.posX;
					int hy = state.hero.body.posY;
					GameSprite mainActor = findActorById(args[1]);
					if (mainActor == null)
						break;
					if (Math.abs(hx - mainActor.body.posX) < args[2]
							&& Math.abs(hy - mainActor.body.posY) < args[2]) {
						nextStep = 1;
						break;
					}
				}
				// With the flag set, the step also ends when the actor stops moving, or when an
				// inactive object's state is 2.
				if (flags[0]) {
					GameSprite mainActor = findActorById(args[1]);
					if (mainActor != null) {
						if (mainActor.hitPoints == 0)
							nextStep = 1;
					} else {
						short objIndex = state.eventParams[args[1]];
						if (state.objectStates[objIndex] == 2)
							nextStep = 1;
					}
				}
			} else if(args[0] == 2) {
				// Kind 2 marks the entry matching the currently selected shop item, and ends only
				// once every listed id has been matched at least once.
				if (state.lastAddedCategory >= 0) {
					short itemID 
						= state.shopItemIds[state.lastAddedCategory][state.lastAddedItem];
					
					for (int i = 0; i < pairs[0].length; i++) {
						if (itemID == pairs[0][i]) {
							pairs[1][i] = 1;
							break;
						}
					}

					for (int i = 0; i < pairs[1].length; i++) {
						if (pairs[1][i] == 0)
							return;
					}
					nextStep = 1;
				}
			}
			break;
		}
		}
	}
}
