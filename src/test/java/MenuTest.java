import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Startup and every main-menu entry, driven by keys as MicroEmulator delivers them. One
 * MIDlet runs for the whole class: the startup test comes first, exit last; every other test
 * starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/** Messages MicroEmulator shows the user; its headless platformRequest reports the URL here. */
	static final Vector<String> messages = new Vector<String>();

	@BeforeClass
	public static void listen() {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.add(text);
			}
		});
	}

	/** State of the player MusicPlayer last started, -1 when none. */
	static int music() throws Exception {
		Field field = MusicPlayer.class.getDeclaredField("currentPlayer");
		field.setAccessible(true);
		Player player = (Player) field.get(null);
		return player == null ? -1 : player.getState();
	}

	static void awaitMenu(final MenuItem menu) throws Exception {
		Emulator.await("menu shown", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.state == 10 && GameCanvas.currentMenu == menu;
			}
		}, 3000);
	}

	static void awaitMessage(final String text) throws Exception {
		Emulator.await("message " + text, new Emulator.Condition() {
			public boolean holds() {
				for (String message : messages)
					if (message.contains(text))
						return true;
				return false;
			}
		}, 3000);
	}

	/** Logo, sound question (left soft key: music on), intro, loading, menu with music. */
	@Test
	public void a_startupAsksForSoundAndOpensTheMenuWithMusic() throws Exception {
		Emulator.start();
		Emulator.awaitState(99, 5000);
		assertTrue("logo first", GameCanvas.introPending);
		Emulator.await("sound question", new Emulator.Condition() {
			public boolean holds() {
				return !GameCanvas.introPending;
			}
		}, 5000);
		assertTrue(GameCanvas.splashActive);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.await("main menu", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.state == 10 && GameCanvas.currentMenu == GameCanvas.mainMenu;
			}
		}, 15000);
		assertEquals("the whole intro ran", 34, GameCanvas.introFrame);
		assertTrue(GameCanvas.musicOn);
		assertEquals(Player.STARTED, music());
	}

	/** The pager moves with the arrows, wraps, and shows the picture of its entry. */
	@Test
	public void b_pagerMovesThroughEntriesAndPictures() throws Exception {
		MenuItem menu = GameCanvas.mainMenu;
		int last = menu.items.length - 1;
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, menu.cursor);
		assertEquals("picture follows the entry", 1, GameCanvas.foregroundImage.getSequence());
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.LEFT);
		assertEquals("wraps backwards", last, menu.cursor);
		Emulator.press(Emulator.UP);
		assertEquals("wraps forwards", 0, menu.cursor);
		assertEquals(0, GameCanvas.foregroundImage.getSequence());
		// A new pager paints its 500 ms opening without the fade of a boxed menu: it has no box.
		MenuItem.createLines(menu.items).paintScreen(Image.createImage(320, 240).getGraphics(), 0, 0);
	}

	/** Settings shows the music choice; choosing it stops or starts the track. */
	@Test
	public void c_settingsTogglesMusic() throws Exception {
		Emulator.choose(11);
		awaitMenu(GameCanvas.settingsMenu);
		assertSame(GameCanvas.texts[20], GameCanvas.settingsMenu.items[0]);
		Emulator.press(Emulator.SOFT_LEFT);
		assertSame(GameCanvas.texts[21], GameCanvas.settingsMenu.items[0]);
		assertFalse(GameCanvas.musicOn);
		assertEquals(-1, music());
		Emulator.press(Emulator.FIRE);
		assertSame(GameCanvas.texts[20], GameCanvas.settingsMenu.items[0]);
		assertEquals(Player.STARTED, music());
		Emulator.press(Emulator.SOFT_RIGHT);
		awaitMenu(GameCanvas.mainMenu);
	}

	/** Help shows text 220; back returns. */
	@Test
	public void d_helpShowsItsText() throws Exception {
		Emulator.choose(221);
		assertEquals(GameCanvas.getText(220).replace("|", " "), String.join(" ", GameCanvas.currentMenu.items));
		Emulator.press(Emulator.SOFT_RIGHT);
		awaitMenu(GameCanvas.mainMenu);
	}

	/** About shows the game name and MIDlet-Version; the test JVM has no JAD, so "?". */
	@Test
	public void e_aboutShowsNameAndVersion() throws Exception {
		Emulator.choose(12);
		assertEquals(Arrays.asList(GameCanvas.texts[0], "Version ?"), Arrays.asList(GameCanvas.currentMenu.items));
		Emulator.press(Emulator.SOFT_RIGHT);
		awaitMenu(GameCanvas.mainMenu);
	}

	/** More games hands the portal address to MicroEmulator. */
	@Test
	public void f_moreGamesRequestsThePortal() throws Exception {
		Emulator.choose(222);
		awaitMessage("http://portal.example/go");
		assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
		messages.clear();
	}

	/** Without ms-upSell in the JAD there is no up-sell entry. */
	@Test
	public void g_noUpSellEntryWithoutTheProperty() throws Exception {
		for (String item : GameCanvas.mainMenu.items)
			assertNotSame(GameCanvas.texts[18], item);
		assertEquals(7, GameCanvas.mainMenu.items.length);
	}

	/** Continue opens the save table; the empty slot says so and goes back. */
	@Test
	public void h_continueShowsTheEmptySlotAndGoesBack() throws Exception {
		Emulator.choose(10);
		awaitMenu(GameCanvas.loadMenu);
		assertEquals("没有存档", GameCanvas.currentMenu.columnTexts[1][0]);
		Emulator.press(Emulator.FIRE);
		awaitMenu(GameCanvas.mainMenu);
	}

	/**
	 * Confirm screen, left soft key back to the quit menu, then the exit screen, whose left
	 * soft key requests the portal and exits: the MIDlet is destroyed.
	 */
	@Test
	public void z_exitConfirmsThenRequestsThePortalAndEnds() throws Exception {
		Emulator.choose(17);
		Emulator.awaitState(98, 1000);
		Emulator.press(Emulator.SOFT_LEFT);
		awaitMenu(GameCanvas.quitMenu);
		assertEquals(1, GameCanvas.quitMenu.cursor);
		Emulator.press(Emulator.FIRE);
		awaitMenu(GameCanvas.mainMenu);
		Emulator.choose(17);
		Emulator.awaitState(98, 1000);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.awaitState(97, 1000);
		DisplayAccess display = Emulator.display();
		display.keyPressed(Emulator.SOFT_LEFT);
		display.keyReleased(Emulator.SOFT_LEFT);
		awaitMessage("http://portal.example/go");
		Emulator.await("MIDlet destroyed", new Emulator.Condition() {
			public boolean holds() {
				return MIDletBridge.getMIDletAccess() == null && !GameCanvas.gameRunning;
			}
		}, 3000);
	}
}
