import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * From 'New game', every level on the map is played in turn with the keys alone, through
 * the ending slideshow and the credits back to the main menu, and the game's classes print no
 * exception on the way.
 */
public class PlayThroughTest {
	@Test
	public void everyLevelPlaysInTurnThroughTheEndingToTheMainMenu() throws Exception {
		ByteArrayOutputStream err = Emulator.captureErr();
		Emulator.toMainMenu(Emulator.SOFT_RIGHT);
		Emulator.choose(9);
		for (int level = 0; level <= 5; level++) {
			ChapterTest.awaitMap();
			assertTrue("slot " + level + " open", GameUi.optionValues[level]);
			ChapterTest.playToSaveTable(level);
			Emulator.press(Emulator.FIRE);   // save
			Emulator.press(Emulator.FIRE);   // back to play, then the chapter end
			if (level < 5) {
				Emulator.await("reward", () -> GameCanvas.state == 10 && GameCanvas.currentMenu != GameCanvas.slotMenu, 15000);
				Emulator.press(Emulator.SOFT_RIGHT);
			}
		}
		final GameUi ui = Command.state;
		ChapterTest.awaitUi(ui, 5, 10000);    // the slideshow
		ChapterTest.awaitUi(ui, 6, 30000);    // the credits
		ChapterTest.awaitMainMenu(30000);
		// MicroEmulator's MidiUnavailableException (no sound device here) is the one allowed
		String log = err.toString().replaceAll("(?s)javax.sound.midi.MidiUnavailableException.*?(\n(?![\t ]|Caused)|$)", "");
		assertFalse(log, log.contains("Exception"));
	}
}
