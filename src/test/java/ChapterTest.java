import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The end of a chapter (Command opcode 7, GameUi state 3, purchaseItem) with the world
 * tables GameUi.loadQuestTables loads from /quest. One game session, in name order: the store starts
 * with a save at chapter 6 (the ending chapter), as a player who finished the last level has.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterTest {
	static final int SAVED_GOLD = 3000;

	@BeforeClass
	public static void startWithASaveAtTheEndingChapter() throws Exception {
		Emulator.start();
		Emulator.awaitState(99, 5000);
		// Before initGame reads the store: the layouts GameCanvas.saveRecord writes.
		RecordStore store = RecordStore.openRecordStore("SW", true);
		store.addRecord(new byte[0], 0, 0);
		byte[] summary = record(new int[] {7, 6}, 0, SAVED_GOLD);   // u8 length, writeSave: chapter, text 0, gold
		store.addRecord(summary, 0, summary.length);
		byte[] game = settings(SAVED_GOLD, 6, 6);                   // writeSettings: gold, slots 0..6 open, chapter 6
		store.addRecord(game, 0, game.length);
		store.closeRecordStore();
		Emulator.await("sound question", new Emulator.Condition() {
			public boolean holds() {
				return !GameCanvas.introPending;
			}
		}, 5000);
		Emulator.press(Emulator.SOFT_LEFT);
		awaitMainMenu(15000);
	}

	/** Continue on the saved slot runs readSettings to its end, with no exception printed. */
	@Test
	public void a_loadingASaveRunsReadSaveToItsEnd() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out, err = System.err;
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			Emulator.choose(10);
			Emulator.press(Emulator.FIRE);
			awaitMap();
			Emulator.await("load branch done", new Emulator.Condition() {
				public boolean holds() {
					return GameCanvas.loadMenu == null;
				}
			}, 5000);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String log = printed.toString();
		assertFalse(log, log.contains("loadRMS(2)") || log.contains("GameUi.readSave") || log.contains("GameUi.resetLevel"));
		GameUi ui = Command.state;
		assertEquals(SAVED_GOLD, GameUi.gold);
		assertEquals(6, ui.lastChapter);
		assertTrue(GameUi.optionValues[6] && !GameUi.optionValues[7]);
		// The last loop of readSettings, just before resetLevel, marks objects with a free slot active.
		assertTrue(ui.objectActive[0] && ui.objectActive[10]);
	}

	/** A slideshow skipped (key 'm', bit 32) after its first picture leads to the map; the next one starts at its first picture. */
	@Test
	public void a_skippedSlideshowLeavesTheNextOneWhole() throws Exception {
		final GameUi ui = Command.state;
		for (int round = 0; round < 2; round++) {
			playToSaveTable(0);
			Emulator.press(Emulator.FIRE);   // save at the ending's slot, as in b_
			Emulator.press(Emulator.FIRE);
			awaitUi(ui, 5, 10000);
			Emulator.await("round " + round + ": the first picture done", () -> ui.slideImages[0] == null, 10000);
			Emulator.press('m');
			awaitMap();
		}
	}

	/** The chapter whose slot holds an ending plays the slideshow, then the credits, then the main menu. */
	@Test
	public void b_endingChapterPlaysSlideshowThenCreditsThenMainMenu() throws Exception {
		playToSaveTable(0);
		Emulator.press(Emulator.FIRE);   // save: activeObjectIndex = last open slot, 6
		Emulator.press(Emulator.FIRE);   // back to play, then the fade
		final GameUi ui = Command.state;
		awaitUi(ui, 5, 10000);
		assertEquals(320, ui.slideBackground.width);   // pack 68
		assertEquals(3, ui.nextState);
		awaitUi(ui, 6, 30000);                           // after the seven pictures (packs 54 to 60)
		awaitMainMenu(30000);
		assertNull(Command.state);
	}

	/** Continue on the end-of-game save (b), level 5: the hero holds gun item 0 (readSettings), yet the star starts event 3. */
	@Test
	public void b_starStartsItsEventInALoadedGame() throws Exception {
		Emulator.choose(10);
		Emulator.press(Emulator.FIRE);
		awaitMap();
		PlayTest.enter(5, 5);
		final GameUi ui = Command.state;
		assertEquals(0, ui.inventory[1][0]);
		ui.objectXs[5] = (short) (ui.hero.getX() + 8);   // the star's placement, onto the hero
		Emulator.await("event 3", () -> EventTest.runningStep(ui, ui.findEventIndex(3)) != -1, 5000);
		assertEquals(1, ui.inventory[1][0]);
		Emulator.press(Emulator.SOFT_RIGHT);   // 'Found'
		while (ui.activeMenu != null)
			Emulator.press(Emulator.FIRE);     // dialog 177
		for (int key : new int[] {Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.UP, Emulator.FIRE})
			Emulator.press(key);               // the pause menu's quit, yes
		awaitMainMenu(5000);
	}

	/** A chapter end gives the reward (gold and an item), then the map with the next slot open. */
	@Test
	public void c_chapterEndGivesRewardThenMapWithNextSlotOpen() throws Exception {
		Emulator.choose(9);
		awaitMap();
		assertFalse(GameUi.optionValues[2]);
		final GameUi ui = Command.state;
		playToSaveTable(1);
		int gold = GameUi.gold;
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		awaitUi(ui, 3, 5000);
		Emulator.await("reward message", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.state == 10 && GameCanvas.currentMenu.items[0].startsWith(GameCanvas.getFormattedText(41, "300"));
			}
		}, 10000);
		assertEquals(GameCanvas.getFormattedText(43, GameCanvas.getText(113)), GameCanvas.currentMenu.items[1]);   // item line
		assertEquals(gold + 300, GameUi.gold);
		assertEquals(2, ui.inventory[2][0]);   // HP item 2: the HUD shows hp / 115
		Emulator.press(Emulator.SOFT_RIGHT);
		awaitMap();
		assertTrue(GameUi.optionValues[2]);
	}

	/** findFreeSlot: the first slot spawned and not consumed, -1 when none. */
	@Test
	public void r_findFreeSlot() {
		GameUi ui = Command.state;
		ui.spawnedFlags[10] = new boolean[] {false, true, true};
		ui.consumedFlags[10] = new boolean[] {false, true, false};
		assertEquals(2, ui.findFreeSlot(10));
		ui.consumedFlags[10][2] = true;
		assertEquals(-1, ui.findFreeSlot(10));
	}

	/** triggerObject consumes the slot, then reopens each target's slot whose code is listed. */
	@Test
	public void r_triggerObjectReopensSlots() throws Exception {
		GameUi ui = Command.state;
		ui.triggerTiles[1][0] = new byte[] {1, 4, 5};                        // itself (as shipped), objects 4 and 5
		ui.triggerActions[1][0] = new byte[][] {{1}, {4}, {9}};              // code 9 is no slot of type 5
		ui.consumedFlags[4][0] = true;
		ui.consumedFlags[5][0] = true;
		ui.triggerObject(1, 0);
		assertEquals(0, ui.findFreeSlot(1));
		assertEquals(0, ui.findFreeSlot(4));
		assertEquals(-1, ui.findFreeSlot(5));
		Emulator.press(Emulator.SOFT_RIGHT);
	}

	/** The ending-or-reward branch of purchaseItem: every index activeObjectIndex can take (0..10) finds a free slot, only 6 an ending. */
	@Test
	public void r_everyChapterIndexEndsInRewardOrEnding() {
		GameUi ui = Command.state;
		for (int i = 0; i <= 10; i++) {
			int type = ui.objectIds[i];
			assertTrue(ui.findObjectIndexByType(type, 0) != -1);
			assertEquals(i == 6 ? 3 : -1, ui.eventSlots[type][ui.findFreeSlot(type)]);
		}
	}

	/**
	 * From the map: enters the level's marker and plays it until its chapter step opens the save
	 * table: right, jumps when blocked, fire for dialogs and now and then to attack (not in level 5,
	 * where a punch would stop the walk over a parcel), the right soft key for item messages. Level
	 * 3's boss is fought from a distance with the gun taken on the way in.
	 */
	public static void playToSaveTable(final int level) throws Exception {
		Thread.sleep(1000);   // the map fades in
		for (int i = 0; i < 10; i++)
			Emulator.press(Emulator.LEFT);
		for (int i = 0; i < level; i++)
			Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.await("level " + level, () -> Command.state.state == 0 && Command.state.levelIndex == level, 10000);
		long end = System.currentTimeMillis() + 120000;
		for (int i = 0, lastX = -1; !(GameCanvas.state == 10 && GameCanvas.currentMenu == GameCanvas.slotMenu); i++) {
			assertTrue("level " + level + ": save table within 120 s", System.currentTimeMillis() < end);
			assertNotEquals("level " + level + ": the hero died", 200, GameCanvas.state);
			GameUi ui = Command.state;
			if (GameCanvas.state == 10) {
				Thread.sleep(100);   // setChapter shows a message, then at once the save table
				if (GameCanvas.state == 10 && GameCanvas.currentMenu != GameCanvas.slotMenu)
					Emulator.press(Emulator.SOFT_RIGHT);   // 'Found ...'
				continue;
			}
			if (ui.activeMenu != null || i % 20 == 0 && level < 5)
				Emulator.press(Emulator.FIRE);
			int x = ui.hero.worldX >> 10, y = ui.hero.worldY >> 10;
			GameSprite boss = level == 3 && x > 400 ? PlayTest.find(28) : null;
			if (boss != null) {
				// keep 110 px away on the open side, face the boss, shoot
				Emulator.display().keyReleased(Emulator.RIGHT);
				int bx = boss.getX(), want = bx > 500 ? bx - 110 : bx + 110;
				if (Math.abs(x - want) > 30)
					PlayTest.hold(x < want ? Emulator.RIGHT : Emulator.LEFT, 80);
				else if (bx > x != (ui.hero.facing == 1))
					Emulator.press(bx > x ? Emulator.RIGHT : Emulator.LEFT);
				Emulator.press(Emulator.FIRE);
				lastX = -1;
				continue;
			}
			// x: the hero's centre, y: its top (24 px tall); jump at the edge of a gap or when stuck
			if (ui.hero.grounded && !ui.hasTileFlag(ui.getTile((x + 12) / 16, (y + 24) / 16), 3) || x == lastX) {
				Emulator.display().keyPressed(Emulator.UP);
				Thread.sleep(150);
				Emulator.display().keyReleased(Emulator.UP);
			}
			lastX = x;
			Emulator.display().keyPressed(Emulator.RIGHT);
			Thread.sleep(100);
		}
		Emulator.display().keyReleased(Emulator.RIGHT);
		Thread.sleep(300);
	}

	static void awaitMap() throws Exception {
		Emulator.await("level-select map", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.state == 100 && Command.state.state == 1 && Command.state.levelIndex == 33;
			}
		}, 15000);
	}

	static void awaitMainMenu(long timeoutMs) throws Exception {
		Emulator.await("main menu", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.state == 10 && GameCanvas.currentMenu == GameCanvas.mainMenu;
			}
		}, timeoutMs);
	}

	static void awaitUi(final GameUi ui, final int state, long timeoutMs) throws Exception {
		Emulator.await("GameUi.state == " + state, new Emulator.Condition() {
			public boolean holds() {
				return ui.state == state;
			}
		}, timeoutMs);
	}

	/** u8 values, then s16 and s32 big-endian: the slot record as saveRecord(1) writes it. */
	static byte[] record(int[] bytes, int textId, int gold) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (int v : bytes)
			d.writeByte(v);
		d.writeShort(textId);
		d.writeInt(gold);
		return b.toByteArray();
	}

	/** The game record as GameUi.writeSettings writes it: gold, 11 slot flags (0..lastOpen set), chapter. */
	static byte[] settings(int gold, int lastOpen, int chapter) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(gold);
		for (int i = 0; i < 11; i++)
			d.writeByte(i <= lastOpen ? 1 : 0);
		d.writeByte(chapter);
		return b.toByteArray();
	}
}
