/*
 * Drives one running MIDlet through Emulator key presses, screen taps and MIDletBridge lifecycle
 * calls, and checks GameCanvas's static state: 100 is play, 10 is a menu and 4 is the pause
 * screen. The tests share one game and run in name order. The first test ends on the main menu, so
 * the @Before method starts a new game whenever play is not running, then waits for the level
 * music. The music player's state is read by reflection and serves as a second sign of pause and
 * resume.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The in-game pause menu, the system pause and the touch regions, in one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	@BeforeClass
	public static void toMenu() throws Exception {
		// Runs once for the class; every later test starts from the main menu or from play.
		Emulator.toMainMenu(Emulator.SOFT_LEFT);
	}

	/** Every test starts in play, on the level the main menu's new game opens. */
	@Before
	public void play() throws Exception {
		// After test a quits to the main menu the state is 10, so this branch opens a fresh level.
		if (GameCanvas.state != 100) {
			Thread.sleep(300); // restartGame clears the keys after it shows the main menu
			Emulator.choose(9);
			Emulator.awaitState(100, 5000);
		}
		Emulator.await("level music", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return music() == Player.STARTED;
			}
		}, 3000);
	}

	/** State of the player MusicPlayer last started, -1 when none. */
	static int music() throws Exception {
		// get(null) below works only because currentPlayer is a static field.
		Field field = MusicPlayer.class.getDeclaredField("currentPlayer");
		field.setAccessible(true);
		Player player = (Player) field.get(null);
		return player == null ? -1 : player.getState();
	}

	/**
	 * assertSame checks that each item is the very String held in GameCanvas.texts, not just equal
	 * text.
	 */
	static void expectMenu(int... textIds) {
		assertEquals(10, GameCanvas.state);
		String[] items = GameCanvas.currentMenu.items;
		assertEquals(textIds.length, items.length);
		for (int i = 0; i < textIds.length; i++)
			assertSame(GameCanvas.texts[textIds[i]], items[i]);
	}

	/**
	 * The 150 ms pause gives the game loop time to handle the tap before the next assertion.
	 */
	static void tap(int x, int y) throws Exception {
		Emulator.display().pointerPressed(x, y);
		Emulator.display().pointerReleased(x, y);
		Thread.sleep(150);
	}

	/** Pause menu, resume, back, settings, help's two texts, quit (no, then yes). */
	@Test
	public void a_pauseMenuResumesTogglesMusicHelpsAndQuits() throws Exception {
		GameUi level = GameObject.level;
		assertEquals(Player.STARTED, music());
		Emulator.press(Emulator.SOFT_LEFT);
		// The pause rows are resume, settings, help and quit, in that order, as the DOWN counts
		// below rely on.
		expectMenu(4, 11, 5, 35);
		assertEquals("pausing stops the music", -1, music());
		Emulator.press(Emulator.FIRE);
		assertEquals(100, GameCanvas.state);
		assertSame("the same level goes on", level, GameObject.level);
		assertEquals(Player.STARTED, music());
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals("back resumes too", 100, GameCanvas.state);
		assertEquals(Player.STARTED, music());

		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		expectMenu(20);
		// Fire on the single settings row toggles the music, which swaps its text between 20 and
		// 21.
		Emulator.press(Emulator.FIRE);
		expectMenu(21);
		assertFalse(GameCanvas.musicOn);
		Emulator.press(Emulator.FIRE);
		expectMenu(20);
		Emulator.press(Emulator.SOFT_RIGHT);
		assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);

		// The pause menu keeps its cursor on the settings row, so one DOWN reaches help.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		expectMenu(6, 7);
		Emulator.press(Emulator.FIRE);
		// The help page's items are its text split at each '|', so joining them with spaces
		// rebuilds the text.
		assertEquals(GameCanvas.getText(28).replace("|", " "), String.join(" ", GameCanvas.currentMenu.items));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(GameCanvas.getText(31).replace("|", " "), String.join(" ", GameCanvas.currentMenu.items));
		Emulator.press(Emulator.SOFT_RIGHT);
		// Two backs are needed, from the help page to the help menu and then to the pause menu.
		Emulator.press(Emulator.SOFT_RIGHT);
		assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);

		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		expectMenu(15, 16);
		Emulator.press(Emulator.FIRE);
		assertSame("no: back to the pause menu", GameCanvas.pauseMenu, GameCanvas.currentMenu);
		Emulator.press(Emulator.FIRE);
		// The list cursor wraps, so UP from "no" on the first row lands on "yes".
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		Emulator.await("yes: main menu", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.currentMenu == GameCanvas.mainMenu;
			}
		}, 3000);
		assertNull(GameCanvas.pauseMenu);
	}

	/** PauseApp (MicroEmulator's window iconified) and hideNotify show the pause screen. */
	@Test
	public void b_systemPauseShowsThePauseScreenUntilTheLeftSoftKey() throws Exception {
		GameUi level = GameObject.level;
		MIDletBridge.getMIDletAccess().pauseApp();
		Emulator.awaitState(4, 1000);
		assertEquals(-1, music());
		MIDletBridge.getMIDletAccess().startApp();
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(100, GameCanvas.state);
		assertSame(level, GameObject.level);
		assertEquals(Player.STARTED, music());

		// Showing another Canvas hides GameCanvas, so hideNotify sets paused.
		Emulator.display().setCurrent(new Canvas() {
			protected void paint(Graphics g) {
			}
		});
		Emulator.await("hidden", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.paused;
			}
		}, 1000);
		assertEquals(-1, music());
		// Showing the canvas again brings up the pause screen, not play.
		Emulator.display().setCurrent(GameCanvas.instance);
		Emulator.awaitState(4, 1000);
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(100, GameCanvas.state);
	}

	/** Taps on the soft-key corners, the pause menu rows and the pause screen's key image. */
	@Test
	public void c_touchRegionsDoWhatTheKeysDo() throws Exception {
		// (10, 230) is the lower-left corner, which works like the left soft key; (310, 230) is
		// the lower-right corner, which works like back.
		tap(10, 230);
		expectMenu(4, 11, 5, 35);
		tap(100, 140);
		expectMenu(6, 7);
		tap(100, 140);
		assertEquals(GameCanvas.getText(31).replace("|", " "), String.join(" ", GameCanvas.currentMenu.items));
		tap(310, 230);
		tap(310, 230);
		assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);
		// Pause rows are 20 px apart from y 100: resume 100, settings 120, help 140, quit 160.
		tap(100, 120);
		expectMenu(20);
		tap(100, 130);
		expectMenu(21);
		tap(100, 130);
		tap(310, 230);
		tap(100, 160);
		expectMenu(15, 16);
		tap(310, 230);
		tap(100, 100);
		assertEquals("resume row", 100, GameCanvas.state);

		MIDletBridge.getMIDletAccess().pauseApp();
		Emulator.awaitState(4, 1000);
		// On the pause screen the lower-left tap hits the key image and resumes play.
		tap(10, 230);
		Emulator.awaitState(100, 1000);
	}
}
