import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the menus rest on. The game's classes need MicroEmulator's fonts, so the MIDlet is
 * started; the static rules are checked while it waits at the sound question (its game loop not
 * yet running), auto-repeat last, in the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
	@BeforeClass
	public static void startToSoundQuestion() throws Exception {
		Emulator.start();
		Emulator.await("sound question", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.texts != null && !GameCanvas.introPending && GameCanvas.splashActive;
			}
		}, 5000);
	}

	/** Soft keys, arrows and fire give their bits; mirrorLayout swaps the soft keys; one press per frame. */
	@Test
	public void a_keyBits() {
		GameCanvas canvas = GameCanvas.instance;
		assertEquals(64, canvas.keyToAction(Emulator.SOFT_LEFT));
		assertEquals(128, canvas.keyToAction(Emulator.SOFT_RIGHT));
		assertEquals(1, canvas.keyToAction(Emulator.UP));
		assertEquals(2, canvas.keyToAction(Emulator.DOWN));
		assertEquals(4, canvas.keyToAction(Emulator.LEFT));
		assertEquals(8, canvas.keyToAction(Emulator.RIGHT));
		assertEquals(16, canvas.keyToAction(Emulator.FIRE));
		GameCanvas.mirrorLayout = true;
		assertEquals(128, canvas.keyToAction(Emulator.SOFT_LEFT));
		assertEquals(64, canvas.keyToAction(Emulator.SOFT_RIGHT));
		GameCanvas.mirrorLayout = false;

		GameCanvas.keysPressed = 1 | 8;
		GameCanvas.currentKey = 8;
		assertTrue(GameCanvas.isKeyPressed(8));
		assertEquals("a match clears every pending press", 0, GameCanvas.keysPressed);
		assertEquals("and stops the repeat of that key", 0, GameCanvas.currentKey);
		assertFalse(GameCanvas.isKeyPressed(1));
		GameCanvas.keysPressed = 2;
		GameCanvas.currentKey = 2;
		assertTrue(GameCanvas.consumeKey(2, false));
		assertEquals("peeking keeps the repeat", 2, GameCanvas.currentKey);
		GameCanvas.clearKeys();
	}

	/** List menus wrap from the first entry to the last and back. */
	@Test
	public void b_listCursorWraps() {
		MenuItem menu = MenuItem.createList("t", new String[] { "a", "b", "c" }, 320, 240, 0, true);
		GameCanvas.keysPressed = 1;
		menu.update(40);
		assertEquals(2, menu.cursor);
		GameCanvas.keysPressed = 2;
		menu.update(40);
		assertEquals(0, menu.cursor);
	}

	/** %U is filled left to right, one argument each; a missing argument leaves the tag. */
	@Test
	public void c_formatsU() {
		assertEquals(GameCanvas.texts[0] + "|Version 1.0", GameCanvas.getFormattedTextArray(26, new String[] { GameCanvas.texts[0], "1.0" }));
		assertEquals("x|Version %U", GameCanvas.getFormattedTextArray(26, new String[] { "x" }));
		assertEquals("Chapter 3", GameCanvas.getFormattedText(33, "3"));
		assertEquals("a b", GameCanvas.replaceFirst("a b", "%U", "z"));
	}

	/** '|' breaks, spaces wrap, long words and wide characters are cut to the width. */
	@Test
	public void d_wrapsLines() {
		int width = TextDrawer.stringWidth(3, "aaa bbb");
		assertArrayEquals(new String[] { "ab", "cd" }, GameCanvas.wrapText("ab|cd", 1000, 3));
		assertArrayEquals(new String[] { "aaa bbb", "ccc" }, GameCanvas.wrapText("aaa bbb ccc", width, 3));
		assertArrayEquals(new String[] { "aaaaaaa", "aa" }, GameCanvas.wrapText("aaaaaaaaa", TextDrawer.stringWidth(3, "aaaaaaa"), 3));
		assertArrayEquals(new String[] { "中文", "字符" }, GameCanvas.wrapText("中文字符", TextDrawer.stringWidth(3, "中文"), 3));
		assertArrayEquals(new String[] { "" }, GameCanvas.wrapText(null, 100, 3));
	}

	/**
	 * A held key sets its bit again after 500 ms, then every 100 ms, until released. Checked on the
	 * exit confirmation, where nothing takes the bits.
	 */
	@Test
	public void e_heldKeyRepeats() throws Exception {
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.await("main menu", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.state == 10 && GameCanvas.currentMenu == GameCanvas.mainMenu;
			}
		}, 15000);
		Emulator.choose(17);
		Emulator.awaitState(98, 1000);
		Emulator.display().keyPressed(Emulator.DOWN);
		Emulator.await("held", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.currentKey == 2;
			}
		}, 1000);
		GameCanvas.keysPressed = 0;
		Thread.sleep(350);
		assertEquals("no repeat before 500 ms", 0, GameCanvas.keysPressed);
		Thread.sleep(300);
		assertEquals(2, GameCanvas.keysPressed);
		GameCanvas.keysPressed = 0;
		Thread.sleep(250);
		assertEquals("then every 100 ms, not 500", 2, GameCanvas.keysPressed);
		Emulator.display().keyReleased(Emulator.DOWN);
		Emulator.await("released", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.currentKey == 0;
			}
		}, 1000);
		GameCanvas.keysPressed = 0;
		Thread.sleep(250);
		assertEquals("release stops it", 0, GameCanvas.keysPressed);
	}
}
