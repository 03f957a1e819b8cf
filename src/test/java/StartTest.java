import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	/** Main builds the GameCanvas, makes it current, and its loop paints the startup state. */
	@Test
	public void midletStartsAndPaintsItsStartupState() throws Exception {
		Emulator.start();
		assertSame(Main.instance, GameCanvas.midlet);
		Emulator.awaitState(99, 5000);
		Emulator.await("first paint", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.currentGraphics != null;
			}
		}, 5000);
	}
}
