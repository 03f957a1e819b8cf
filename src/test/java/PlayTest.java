import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * New game, the level-select map and play, driven by keys in MicroEmulator. One game runs through
 * all tests (one MIDlet per JVM), so each test starts by returning to the state it needs.
 */
public class PlayTest {
	static final ByteArrayOutputStream err = Emulator.captureErr();

	@BeforeClass
	public static void newGame() throws Exception {
		Emulator.toMainMenu(Emulator.SOFT_LEFT);
		Emulator.choose(9);
		Emulator.await("level-select map", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.state == 100 && ui().levelIndex == 33 && ui().state == 1 && ui().titleTextId != -1;
			}
		}, 10000);
	}

	/** No stack trace printed since the last err.reset() runs through the play classes. */
	static void assertNoExceptionFromPlay() {
		String log = err.toString();
		assertFalse(log, log.contains("\tat GameSprite.") || log.contains("\tat GameObject.") || log.contains("\tat GameUi."));
	}

	static GameUi ui() {
		return GameObject.level;
	}

	static GameSprite hero() {
		return GameObject.level.hero;
	}

	/** From the map, moves the cursor to the marker of slot `slot` and enters its level. */
	static void enter(int slot, final int level) throws Exception {
		while (ui().endingIndex > slot)
			Emulator.press(Emulator.LEFT);
		while (ui().endingIndex < slot)
			Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.await("level " + level, new Emulator.Condition() {
			public boolean holds() {
				return ui().levelIndex == level && ui().state == 0 && ui().activeMenu != null;
			}
		}, 10000);
		// the start event's dialog: fire pages through it
		for (int i = 0; i < 20 && ui().activeMenu != null; i++)
			Emulator.press(Emulator.FIRE);
		assertNull("start dialog closed", ui().activeMenu);
		Emulator.await("hero on the ground", new Emulator.Condition() {
			public boolean holds() {
				return hero().grounded && hero().velX == 0;
			}
		}, 3000);
	}

	/** A pixel of MicroEmulator's display (0xRRGGBB). */
	static int pixel(int x, int y) {
		java.awt.Image im = ((org.microemu.device.j2se.J2SEMutableImage) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
		java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(im, 0, 0, null);
		return b.getRGB(x, y) & 0xFFFFFF;
	}

	static void hold(int key, long ms) throws Exception {
		Emulator.display().keyPressed(key);
		Thread.sleep(ms);
		Emulator.display().keyReleased(key);
		Thread.sleep(60);
	}

	/** Back on the map: from a level through death and the game-over screen, then 'New game'. */
	static void toMap() throws Exception {
		if (GameCanvas.state == 100 && ui() != null && ui().levelIndex == 33)
			return;
		if (GameCanvas.state == 100) {
			hero().hitPoints = 0;   // the game's own way out of a level: death, game over, back key
			Emulator.awaitState(200, 3000);
			Emulator.press(Emulator.SOFT_RIGHT);
		}
		Emulator.choose(9);
		Emulator.await("map", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.state == 100 && ui().levelIndex == 33 && ui().state == 1;
			}
		}, 10000);
	}

	/** The cursor moves between the markers; a locked slot shows locked and does not open. */
	@Test
	public void levelSelectMovesBetweenMarkersAndEntersTheChosenLevel() throws Exception {
		toMap();
		while (ui().endingIndex > 0)
			Emulator.press(Emulator.LEFT);
		assertEquals(150, ui().titleTextId);
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, ui().endingIndex);
		assertEquals(152, ui().titleTextId);
		assertEquals(153, ui().endingTextId);
		assertEquals("cursor on the marker", markerX(1), hero().body.getCenterX(), 8);
		Emulator.press(Emulator.RIGHT);
		assertEquals(2, ui().endingIndex);
		assertFalse("slot 2 is locked in a new game", GameUi.optionValues[2]);
		Emulator.await("the map has faded in", () -> pixel(markerX(0), 136) != 0, 3000);
		assertEquals("its marker shows the locked frame (grey)", 0x505050, pixel(markerX(2), 136));
		assertEquals("an open marker shows the open frame (green)", 0x80FF00, pixel(markerX(1), 136));
		Emulator.press(Emulator.FIRE);
		Thread.sleep(300);
		assertEquals("fire on a locked marker stays on the map", 33, ui().levelIndex);
		enter(1, 1);
		assertEquals(1, ui().levelIndex);
	}

	static GameSprite marker(int slot) {
		for (int i = 0; i < ui().visibleObjects.size(); i++) {
			Object o = ui().visibleObjects.elementAt(i);
			if (o instanceof GameSprite && ((GameSprite) o).behaviour == 38 && ((GameSprite) o).params[3] == slot)
				return (GameSprite) o;
		}
		throw new AssertionError("no marker for slot " + slot);
	}

	static int markerX(int slot) {
		return marker(slot).body.getCenterX();
	}

	/** Walk, jump and land on a ledge, drop through it, attack, camera, HUD, music. */
	@Test
	public void heroWalksJumpsDropsAttacksAndTheCameraFollows() throws Exception {
		toMap();
		enter(0, 0);
		assertEquals("level music (levelMusic[0])", 3, GameCanvas.pendingTrack);
		assertEquals("hero hit points", 100, hero().hitPoints);
		assertEquals("HUD health bar (pack 66 at 48,8) full", 0xFF4060, pixel(94, 12));
		int x0 = hero().body.posX;
		hold(Emulator.RIGHT, 1500);
		assertTrue("walked right", hero().body.posX > x0 + 60);
		// ledge '=====' (one-way, row 10, cols 10-14: top y 160); jump onto it from below
		while (hero().body.getCenterX() > 190)
			hold(Emulator.LEFT, 100);
		Emulator.press(Emulator.UP);
		assertTrue("jumping", hero().velY < 0 || !hero().grounded);
		Emulator.await("landed on the ledge", new Emulator.Condition() {
			public boolean holds() {
				return hero().grounded && hero().body.getBottom() == 160;
			}
		}, 3000);
		Emulator.press(Emulator.DOWN);
		Emulator.await("dropped to the ground", new Emulator.Condition() {
			public boolean holds() {
				return hero().grounded && hero().body.getBottom() == 208;
			}
		}, 3000);
		Emulator.press(Emulator.FIRE);
		assertTrue("fire starts the combo (control type 0, no target)", hero().params[8] == 1 || hero().params[10] > 0);
		hold(Emulator.RIGHT, 3000);
		assertTrue("camera follows the hero", ui().cameraX > 0);
		assertTrue("hero within the view", hero().body.posX > ui().cameraX && hero().body.posX < ui().cameraX + 320);
	}

	static GameSprite find(int behaviour) {
		for (int i = 0; i < ui().visibleObjects.size(); i++) {
			Object o = ui().visibleObjects.elementAt(i);
			if (o instanceof GameSprite && ((GameSprite) o).behaviour == behaviour)
				return (GameSprite) o;
		}
		return null;
	}

	/** Level 1: the punched crate bursts and drops its coin (50) and coins (20), which the hero collects. */
	@Test
	public void punchedCrateBurstsAndItsCoinIsCollected() throws Exception {
		toMap();
		enter(1, 1);
		hold(Emulator.RIGHT, 1300);   // to the wall block
		Emulator.display().keyPressed(Emulator.RIGHT);
		Emulator.press(Emulator.UP);   // over it, past the crate
		Thread.sleep(900);
		Emulator.display().keyReleased(Emulator.RIGHT);
		assertNotNull("crate (behaviour 30) placed", find(30));
		final int gold = ui().gold;
		for (int i = 0; i < 10 && find(30) != null; i++) {
			hold(Emulator.LEFT, 60);
			Emulator.press(Emulator.FIRE);
			Thread.sleep(300);
		}
		assertNull("the crate burst", find(30));
		Emulator.display().keyPressed(Emulator.LEFT);
		Emulator.await("coin collected", new Emulator.Condition() {
			public boolean holds() {
				return ui().gold >= gold + 70;
			}
		}, 3000);
		Emulator.display().keyReleased(Emulator.LEFT);
	}

	/** Level 3 with its slot unlocked; the gun pickup (x 64) taken on the way in and its message closed. */
	static void enterLevel3WithTheGun() throws Exception {
		toMap();
		GameUi.optionValues[3] = true;   // as the chapter end of level 2 does
		enter(3, 3);
		err.reset();
		Emulator.display().keyPressed(Emulator.RIGHT);
		Emulator.awaitState(10, 3000);   // the item's message
		Emulator.display().keyReleased(Emulator.RIGHT);
		assertEquals("a gun (category 1, item 0) is held", 0, ui().inventory[1][0]);
		Emulator.press(Emulator.SOFT_RIGHT);   // key bit 128 closes it
		Emulator.awaitState(100, 3000);
	}

	/** Level 3: with a gun and a target in line, fire shoots (control type 0); the barrage flyer (31) shot down releases its children (32). */
	@Test
	public void gunShotDownsTheBarrageFlyerWhichReleasesItsChildren() throws Exception {
		enterLevel3WithTheGun();
		assertEquals("control type 0: fire shoots when a target is in line", 0, hero().params[1]);
		for (int i = 0; i < 100 && find(32) == null; i++) {
			if (!hero().grounded || hero().facing != 1)
				hold(Emulator.RIGHT, 40);
			Emulator.press(Emulator.FIRE);
			Thread.sleep(100);
		}
		assertNull("the flyer is gone", find(31));
		assertNotNull("its children fly", find(32));
		assertNoExceptionFromPlay();
	}

	/** Level 3: the dash door (22) at x 128 takes the walking hero to its partner at x 400 and out of it, then gives the keys back. */
	@Test
	public void dashDoorCarriesTheHeroToItsPartner() throws Exception {
		enterLevel3WithTheGun();
		final int[] between = {0};
		Emulator.display().keyPressed(Emulator.RIGHT);
		Emulator.await("through the partner door", new Emulator.Condition() {
			public boolean holds() {
				int x = hero().body.getCenterX();
				between[0] += x > 232 && x < 352 ? 1 : 0;
				return hero().body.getLeft() > 408;
			}
		}, 5000);
		Emulator.display().keyReleased(Emulator.RIGHT);
		assertEquals("never walked x 232-352 (past the crusher)", 0, between[0]);
		assertTrue("the keys are the player's again", hero().params[14] == 0 && (hero().collisionFlags & 1) != 0);
	}

	/**
	 * Level 3: the door (23) at the left end takes the hero back to the start; blows and
	 * shots leave the crusher (33) on its column; the ceiling stops a jump from a flyer's height.
	 */
	@Test
	public void arenaDoorCrusherAndCeilingKeepTheHeroInTheMap() throws Exception {
		enterLevel3WithTheGun();
		final int[] leftmost = {640};
		Emulator.display().keyPressed(Emulator.LEFT);
		Emulator.await("through the door and out of the exit door at x 96", () -> {
			leftmost[0] = Math.min(leftmost[0], hero().getX());
			return leftmost[0] < 24 && ui().inputEnabled && Math.abs(hero().getX() - 96) <= 8;
		}, 8000);
		Emulator.display().keyReleased(Emulator.LEFT);
		GameSprite crusher = find(33);
		int x = crusher.getX();
		hero().placeAligned(x - 20, 208, 33);
		Emulator.press(Emulator.RIGHT);
		for (int i = 0; i < 6; i++) {
			Emulator.press(Emulator.FIRE);
			Thread.sleep(150);
		}
		Thread.sleep(500);
		assertEquals("the crusher stays on its column", x, crusher.getX());
		hero().placeAligned(220, 90, 33);   // the top of a flyer
		hero().velY = -GameSprite.jumpSpeed;
		int top = 240;
		for (int i = 0; i < 50; i++, Thread.sleep(20))
			top = Math.min(top, hero().body.getTop());
		assertTrue("the hero's top stays below the ceiling row: " + top, top >= 16);
		assertNoExceptionFromPlay();
	}

	/** Level 3: the summoner (35), woken by event 4 past the dash door, leaves the level once beaten. */
	@Test
	public void beatenSummonerLeavesTheLevel() throws Exception {
		enterLevel3WithTheGun();
		Emulator.display().keyPressed(Emulator.RIGHT);
		Emulator.await("through the dash door", () -> hero().body.getLeft() > 408, 5000);
		Emulator.display().keyReleased(Emulator.RIGHT);
		Emulator.await("the summoner awake", () -> find(35) != null && find(35).phase != 0, 5000);
		find(35).hitPoints = 0;   // as the last blow leaves it
		Emulator.await("the summoner gone", () -> find(35) == null, 3000);
		assertNoExceptionFromPlay();
	}

	/** 2 4 8 6 2 4 8 6 opens the options list; right changes a value; back resumes play with it. */
	@Test
	public void hiddenOptionsMenuChangesGravity() throws Exception {
		toMap();
		enter(0, 0);
		int g = hero().gravity >> 10;
		int[] code = {'2', '4', '8', '6', '2', '4', '8', '6'};
		for (int k : code)
			Emulator.press(k);
		assertEquals(10, GameCanvas.state);
		assertSame(ui().optionsMenu, GameCanvas.currentMenu);
		Emulator.press(Emulator.RIGHT);
		assertEquals("gravity  " + (g + 1), GameCanvas.currentMenu.items[0]);
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals("back in play", 100, GameCanvas.state);
		assertEquals((g + 1) << 10, hero().gravity);
	}

	/** The switch of level 2 opens the bridge; falling into the pit under it kills the hero: game over, then the main menu. */
	@Test
	public void deathInThePitEndsOnGameOverThenTheMainMenu() throws Exception {
		toMap();
		GameUi.optionValues[2] = true;   // slot 2 unlocked, as the chapter end of level 1 does
		enter(2, 2);
		err.reset();
		Emulator.display().keyPressed(Emulator.RIGHT);
		Emulator.awaitState(200, 15000);
		Emulator.display().keyReleased(Emulator.RIGHT);
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(10, GameCanvas.state);
		assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
		assertNoExceptionFromPlay();
	}
}
