import static org.junit.Assert.*;

import org.junit.Test;

/** A level's event script, played with the keys as a user would, runs from its first step to its last. */
public class EventTest {
	/** Enters level L from the level-select map (its slot unlocked as a chapter end would) with the marker's fire. */
	static GameUi enterLevel(final int level) throws Exception {
		Emulator.toMainMenu(Emulator.SOFT_RIGHT);
		Emulator.choose(9);
		Emulator.await("level-select map", () -> GameCanvas.state == 100 && GameObject.level.levelIndex == 33 && GameObject.level.hero != null, 10000);
		GameUi.optionValues[level] = true;
		for (int i = 0; i < 20 && GameObject.level.endingIndex != level; i++)
			Emulator.press(GameObject.level.endingIndex < level ? Emulator.RIGHT : Emulator.LEFT);
		Emulator.press(Emulator.FIRE);
		Emulator.await("level " + level, () -> GameObject.level.levelIndex == level && GameObject.level.state == 0, 10000);
		return GameObject.level;
	}

	/** The step of event slot `slot` that is waiting now, or -1. */
	static int runningStep(GameUi ui, int slot) {
		for (int i = 0; i < ui.activeEvents.size(); i++) {
			Command c = (Command) ui.activeEvents.elementAt(i);
			if (c.eventSlot == slot)
				return c.stepIndex;
		}
		return -1;
	}

	@Test
	public void level4ScriptRunsFromItsFirstStepToItsLast() throws Exception {
		final GameUi ui = enterLevel(4);
		// step 0 of the start event: the wipe reveals the level
		assertEquals(11, ((Command) ui.activeEvents.elementAt(0)).opcode);
		assertEquals(0, runningStep(ui, 0));
		int lastStep = ui.eventScripts[1].length - 1;
		int seen = -1;
		boolean walking = false;
		long end = System.currentTimeMillis() + 60000;
		// read dialogs with fire, otherwise walk right, until the main event waits on its last step
		while (runningStep(ui, 1) != lastStep && System.currentTimeMillis() < end) {
			if (ui.activeMenu != null) {
				Emulator.press(Emulator.FIRE);
			} else if (!walking && ui.inputEnabled && seen < 11) {
				Emulator.display().keyPressed(Emulator.RIGHT);
				walking = true;
			} else if (walking && seen >= 11) {   // stop before the wipe and the teleport
				Emulator.display().keyReleased(Emulator.RIGHT);
				walking = false;
			}
			seen = Math.max(seen, runningStep(ui, 1));
			Thread.sleep(50);
		}
		Emulator.display().keyReleased(Emulator.RIGHT);
		assertEquals("the main event waits on its last step (the chapter end)", lastStep, runningStep(ui, 1));
		assertEquals(7, ((Command) ui.activeEvents.elementAt(0)).opcode);
		assertTrue("steps seen on the way: " + seen, seen >= 14);
		// results left in the level: the walkers removed, the hero teleported to tile 35, the wipe over
		for (int i = 0; i < ui.movingObjects.size(); i++)
			assertNotEquals(7, ((GameSprite) ui.movingObjects.elementAt(i)).behaviour);
		assertEquals(35 * 16, ui.hero.body.posX);
		assertEquals(-1, ui.effectKind);
	}
}
