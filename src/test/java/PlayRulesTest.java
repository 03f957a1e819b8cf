import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, through the game's own update loop: the test builds a GameUi (as 'New
 * game' does) and steps GameUi.update itself in 40 ms frames while the MIDlet's loop idles, so
 * each frame is deterministic.
 */
public class PlayRulesTest {
	static GameUi ui;

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.toMainMenu(Emulator.SOFT_LEFT);
		GameCanvas.state = 77;   // no such state: the MIDlet's loop neither updates nor paints a level
		ui = new GameUi(GameCanvas.instance, true);
	}

	/** Starts level n with the start event's dialog closed; the hero stands on the ground. */
	static GameSprite level(int n) {
		ui.startLevel(2, 0, 0, n, 0, 0, false);
		for (int i = 0; i < 200 && ui.activeMenu != null; i++) {   // fire pages through the start dialog
			GameCanvas.keysPressed = 16;
			frames(1);
		}
		GameCanvas.keysDown = GameCanvas.keysPressed = 0;
		frames(10);
		return ui.hero;
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++)
			ui.update(40);
	}

	/** Places a sprite with its bottom centre at (x, y) map pixels and stops it. */
	static void put(GameObject o, int x, int y) {
		o.placeAligned(x, y, 33);
		o.velX = o.velY = o.targetVelX = 0;
	}

	/** Script-forced keys (hero.params[14], as Command sets them) for n frames. */
	static void keys(GameSprite hero, int bits, int n) {
		hero.params[14] = bits;
		frames(n);
		hero.params[14] = 0;
	}

	@Test
	public void tilesStopFallsAndWallsOneWayLedgesLetThroughAndSlopesCarry() throws Exception {
		GameSprite hero = level(2);
		put(hero, 64, 100);
		frames(40);
		assertEquals("lands on solid ground (row 13, top y 208)", 208, hero.body.getBottom());
		assertTrue(hero.grounded);
		// ramp '/' col 5, block cols 6-7 (top 192), '\' col 8: walking right climbs it
		put(hero, 72, 208);
		keys(hero, 8, 6);
		int onRamp = hero.body.getBottom();
		assertTrue("the slope lifts the feet: " + onRamp, onRamp < 208 && onRamp > 192);
		keys(hero, 8, 10);
		assertEquals("on the block", 192, hero.body.getBottom());
		keys(hero, 8, 15);
		assertEquals("down the far slope to the ground", 208, hero.body.getBottom());
		// a wall: level 0 block 'XX' cols 26-27 rows 11-12
		hero = level(0);
		put(hero, 390, 208);
		keys(hero, 8, 30);
		assertEquals("stopped by the wall at x 416", 416, hero.body.posX + hero.body.getBodyX() + hero.body.getBodyWidth(), 1);
		// one-way ledge '=====' row 10 (top y 160): up through it from below, stand on it, down drops
		put(hero, 190, 208);
		keys(hero, 1, 1);
		frames(40);
		assertEquals("jumped up through the ledge and landed on it", 160, hero.body.getBottom());
		keys(hero, 2, 1);
		frames(30);
		assertEquals("down drops through it", 208, hero.body.getBottom());
	}

	@Test
	public void gravityPullsToTerminalSpeedAndAJumpRisesByTheJumpSpeed() throws Exception {
		GameSprite hero = level(0);
		put(hero, 64, 40);
		frames(1);
		int v1 = hero.velY;
		frames(1);
		assertEquals("falls with the gravity option per second", hero.gravity * 40 / 1000, hero.velY - v1, 2);
		frames(20);
		assertEquals("capped at targetVelY", hero.targetVelY, hero.velY);
		frames(60);
		int y0 = hero.body.getBottom();
		keys(hero, 1, 1);
		assertTrue("the jump starts at -jumpSpeed (initial jump speed)", hero.velY < 0 && hero.velY >= -GameSprite.jumpSpeed);
		int top = y0;
		for (int i = 0; i < 40; i++) {
			frames(1);
			top = Math.min(top, hero.body.getBottom());
		}
		int v = GameSprite.jumpSpeed >> 10, g = hero.gravity >> 10;
		assertEquals("apex = v^2 / 2g", v * v / (2 * g), y0 - top, 8);
		assertEquals("lands again", y0, hero.body.getBottom());
	}

	@Test
	public void contactHurtsByTheAttackersHealthThenInvulnerabilityAndStunHold() throws Exception {
		GameSprite hero = level(1);
		GameSprite walker = ui.spawnActor(0, 120, 208, 33);   // type 0 of level 1: the walker
		frames(1);
		put(walker, hero.body.getCenterX() + 8, 208);
		walker.params[0] = 0;   // stands still
		int hp = hero.hitPoints;
		frames(1);
		assertEquals("hurt by the walker's contact damage", hp - walker.contactDamage, hero.hitPoints);
		assertTrue("invulnerable and stunned", hero.invulnerableTime > 0 && hero.stunTime > 0);
		put(walker, hero.body.getCenterX() + 8, 208);
		frames(10);
		assertEquals("no damage while stunned", hp - walker.contactDamage, hero.hitPoints);
		// the hero's punch box hurts the walker by hero.contactDamage
		put(walker, hero.body.getCenterX() + 14, 208);
		hero.setFacing(1, 1);
		int whp = walker.hitPoints;
		keys(hero, 16, 2);
		assertEquals("punched", whp - hero.contactDamage, walker.hitPoints);
	}

	@Test
	public void placementsSpawnWithinHalfOfViewPlusMarginAndDespawnBeyondIt() throws Exception {
		GameSprite hero = level(1);
		int walker = 5;   // placement 5 of level 1: the walker at x 480, margin 160 + 16 px
		assertEquals(480, ui.objectXs[walker]);
		assertEquals("not yet: view centre 160 is 320 px away", 0, ui.objectStates[walker]);
		put(hero, 300, 208);   // the camera centres one tile ahead of the hero
		frames(30);
		assertTrue(Math.abs(ui.viewCenterX - 480) <= (ui.activationMarginX[0] + 320) / 2);
		assertEquals("spawned once within (margin + view width) / 2", 1, ui.objectStates[walker]);
		put(hero, 32, 208);
		frames(40);
		assertEquals("despawned when far, ready to spawn again", 0, ui.objectStates[walker]);
	}

	@Test
	public void bucketsDecideWhoTouchesWhom() throws Exception {
		GameSprite hero = level(1);
		int gold = ui.gold;
		GameSprite coin = ui.spawnActor(1, 100, 208, 33);        // layer 2: pickups
		GameSprite walker = ui.spawnActor(0, 100, 208, 33);      // layer 3: enemies
		walker.params[0] = 0;
		frames(3);
		assertEquals("an enemy (3) does not collect a pickup (2)", gold, ui.gold);
		assertTrue(ui.visibleObjects.contains(coin));
		put(hero, 100, 208);
		frames(2);
		assertEquals("the hero (0) collects it", gold + 50, ui.gold);
		assertFalse(ui.visibleObjects.contains(coin));
		GameSprite deco = ui.spawnActor(6, 100, 208, 33);        // layer 7: the tree, touches nothing
		walker.removeObject(true);
		frames(1);
		int hp = hero.hitPoints;
		hero.stunTime = 0;
		frames(3);
		assertEquals("layer 7 does not hurt", hp, hero.hitPoints);
		assertTrue(ui.visibleObjects.contains(deco));
	}
}
