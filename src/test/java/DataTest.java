import static org.junit.Assert.*;

import org.junit.Test;

/** The shipped data: texts and menus from /lang.dat; a level from /map with sprites from /sgp and pack images. */
public class DataTest {
	@Test
	public void textsMenusAndALevelComeFromTheData() throws Exception {
		Emulator.toMainMenu(Emulator.SOFT_RIGHT);
		// texts and menus built from /lang.dat
		assertTrue(GameCanvas.texts.length >= 224);
		assertSame(GameCanvas.texts[9], GameCanvas.mainMenu.items[0]);
		assertSame(GameCanvas.texts[17], GameCanvas.mainMenu.items[GameCanvas.mainMenu.items.length - 1]);
		assertEquals(2, GameCanvas.quitMenu.items.length);

		// new game: level 33 from /map, its sprites from /sgp, their images from the packs
		Emulator.choose(9);
		Emulator.await("level-select map", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.state == 100 && GameObject.level.hero != null && GameObject.level.levelIndex == 33;
			}
		}, 10000);
		GameUi ui = GameObject.level;
		assertTrue(ui.mapWidth >= 20 && ui.mapHeight >= 15);
		assertNotNull(ui.hero.body.loadedImages[0]);
		assertNotNull(ui.healthBar.image);

		// fire on the first marker enters level 0, with its tiles and backdrop
		Emulator.press(Emulator.FIRE);
		Emulator.await("level 0", new Emulator.Condition() {
			public boolean holds() {
				return GameObject.level.levelIndex == 0 && GameObject.level.state == 0 && GameObject.level.hero != null;
			}
		}, 10000);
		assertNotNull(GameObject.level.topBackground.image);
		assertNotNull(GameObject.level.layers[0].image);
	}
}
