import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Event step rules on level 5 of the running game. Play is held by the pause menu (GameUi.update
 * does not run under it), so only the test advances the steps, with the times it chooses.
 */
public class EventRulesTest {
	static GameUi ui;

	@BeforeClass
	public static void level5UnderThePauseMenu() throws Exception {
		ui = EventTest.enterLevel(5);
		Emulator.await("start dialog", () -> ui.activeMenu != null, 5000);
		while (ui.activeMenu != null)
			Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.await("pause menu", () -> GameCanvas.state == 10 && GameCanvas.currentMenu == GameCanvas.pauseMenu, 5000);
		ui.activeEvents.removeAllElements();
	}

	static Command step(int... bytes) {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte) bytes[i];
		return new Command(data, 0);
	}

	static Command ended(Command c, int elapsed) {
		c.checkCondition(elapsed);
		return c;
	}

	@Test
	public void eachWaitEndsOnItsOwnCondition() throws Exception {
		// 5: time, counted down by the elapsed time; with the flag, only once the hero is on the ground
		Command c = step(5, 0, 0x01, 0xF4);
		assertEquals(0, ended(ended(c, 200), 200).nextStep);
		assertEquals(1, ended(c, 200).nextStep);
		ui.hero.grounded = false;
		c = step(5, 1, 0, 100);
		assertEquals(0, ended(c, 1000).nextStep);
		ui.hero.grounded = true;
		assertEquals(1, ended(ended(c, 0), 100).nextStep);
		// 0 kind 0: the hero's box touches the rectangle
		int x = ui.hero.body.posX, y = ui.hero.body.posY;
		assertEquals(1, ended(step(0, 0, x >> 8, x, y >> 8, y, 0, 4, 0, 4), 0).nextStep);
		assertEquals(0, ended(step(0, 0, 2, 0x58, 0, 0, 0, 8, 0, 8), 0).nextStep);
		// 0 kind 1: the hero is nearer than the distance to the actor of eventParams[0] (the lamp)
		assertEquals(1, ended(step(0, 1, 0, 0, 1, 0x2C, 0, 0, 0, 0), 0).nextStep);
		assertEquals(0, ended(step(0, 1, 0, 0, 0, 100, 0, 0, 0, 0), 0).nextStep);
		// 0 kind 2: every listed item (texts 128, 129 = category-4 items 0, 1) has been taken
		c = step(0, 2, 2, 0, 128, 0, 129);
		ui.lastAddedCategory = 4;
		ui.lastAddedItem = 0;
		assertEquals(0, ended(c, 0).nextStep);
		ui.lastAddedItem = 1;
		assertEquals(1, ended(c, 0).nextStep);
		ui.lastAddedCategory = -1;
		// 1: the camera eases to the point under the speed cap and the step ends once it has settled
		c = step(1, 0, 0, 100, 1, 0, 0x02, 0x58, 0, 120);
		assertEquals(100, ui.maxCamSpeed);
		for (int i = 0; i < 400 && c.nextStep == 0; i++) {
			ui.moveCamera(50, false);
			c.checkCondition(50);
		}
		assertEquals(1, c.nextStep);
		assertEquals(-1, ui.maxCamSpeed);
		assertEquals(ui.boundX + ui.boundW - ui.scaledWidth, ui.cameraX);   // level 5 starts bounded to tiles 0-29
		assertEquals(1, step(1, 1, 1, 1, 0).nextStep);   // skip: back on the hero at once
		assertSame(ui.hero, ui.cameraTarget);
		// 6: a blocking shake lasts its duration, then every shake value is zero
		c = step(6, 1, 0, 200, 3, 3);
		assertEquals(3, ui.shakeAmount);
		assertEquals(0, ended(c, 150).nextStep);
		assertEquals(1, ended(c, 50).nextStep);
		assertEquals(0, ui.shakeAmount + ui.shakeCounter + ui.shakeX + ui.shakeY);
		// 11 / 12: wipes last 1200 ms; 11 turns the wipe off at its end, 12 leaves the screen covered
		c = step(11);
		assertEquals(0, ended(c, 1199).nextStep);
		assertEquals(1, ended(c, 1).nextStep);
		assertEquals(-1, ui.effectKind);
		assertEquals(1, ended(step(12), 1200).nextStep);
		assertEquals(0, ui.effectKind);
		ui.effectKind = -1;
		// their eight strips cover the screen and stay inside it (MicroEmulator's drawRGB does not clip)
		GameUi.fillRectGradient(javax.microedition.lcdui.Image.createImage(320, 240).getGraphics(), 0, 0, 1200, 1, null, 0, 0, 320, 240);
		// 17: a waiting subtitle ends when the subtitle has cleared; a plain one at once
		c = step(17, 1, 0, 171);
		assertEquals(GameCanvas.texts[171], ui.subtitleText);
		assertEquals(0, ended(c, 0).nextStep);
		ui.subtitleText = null;
		assertEquals(1, ended(c, 0).nextStep);
		assertEquals(1, step(17, 0, 0, 171).nextStep);
		// 23: removing an actor that is not there (the statue, eventParams[1], is out of range) never ends
		assertEquals(0, ended(step(23, 0, 1), 10000).nextStep);
	}

	@Test
	public void forcedShotFiresOnlyAHeldGun() throws Exception {
		// 4 mode 2 ends at once; the hero's next frame shoots when a gun (category 1) is held, else drops the key
		assertEquals(1, step(4, 2).nextStep);
		ui.hero.onUpdate(40);
		assertEquals("no gun: no shot", 0, ui.hero.params[8] + (ui.hero.params[14] & 0x20));
		ui.addItem(1, 1);   // as the star of level 5 gives it
		step(4, 2);
		ui.hero.onUpdate(40);
		assertEquals("shot", 2, ui.hero.params[8]);
		assertEquals("shot pose", 9, ui.hero.body.getSequence());
	}

	static int running(int eventId) {
		int slot = ui.findEventIndex(eventId), n = 0;
		for (int i = 0; i < ui.activeEvents.size(); i++)
			if (((Command) ui.activeEvents.elementAt(i)).eventSlot == slot)
				n++;
		return n;
	}

	@Test
	public void stepsChainFollowUpsStartRepeatsRunAgainAndCancelStops() throws Exception {
		// chain: the bounds and control steps end at once, the dialog waits; its end starts follow-ups 1, 2, 4
		ui.triggerEvent(0);
		assertEquals(1, running(0));
		assertEquals(2, ((Command) ui.activeEvents.lastElement()).opcode);
		ui.activeMenu.reachedEnd = true;
		ui.updateEvents(0);
		assertEquals(0, running(0));
		assertEquals(1, running(1));
		assertEquals(1, running(2));
		assertEquals(1, running(4));
		// repeat: event 2 (wait 5 s, subtitle) starts again after its last step
		ui.subtitleText = null;
		ui.updateEvents(5000);
		assertEquals(GameCanvas.texts[175], ui.subtitleText);
		assertEquals(1, running(2));
		assertEquals(5, ((Command) ui.activeEvents.lastElement()).opcode);
		// cancel: step 21 drops event 2's running step, so it neither ends nor repeats
		ui.scheduleEvent(step(21, 0, 2));
		ui.updateEvents(0);
		assertEquals(0, running(2));
		ui.subtitleText = null;
		ui.updateEvents(6000);
		assertEquals(0, running(2));
		assertNull(ui.subtitleText);
		// detached (a walk that does not wait): the chain goes on at once, the walk keeps running on its own
		Command walk = step(3, 0, 0, 10, 0, 12, 0, 0);
		walk.payloads = new byte[][] { {}, { 17, 0, 0, (byte) 176 } };
		walk.eventSlot = ui.findEventIndex(1);
		ui.scheduleEvent(walk);
		assertEquals(GameCanvas.texts[176], ui.subtitleText);
		assertTrue(ui.activeEvents.contains(walk));
		assertEquals(-1, walk.eventSlot);
		assertEquals(10, ui.hero.params[12]);
	}
}
