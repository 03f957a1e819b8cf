import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Main in MicroEmulator's headless runner inside the test's JVM
 * (one MIDlet per JVM: surefire forks a new JVM for each test class), and sends key and pointer
 * events through MicroEmulator's display, which queues them for the MIDlet's event thread.
 */
public final class Emulator {
	/** MIDP soft keys as MicroEmulator's default device reports them. */
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	/** Record store kind for start(): "memory" (Headless's default) or "file" (under user.home/.microemulator). */
	public static String rms = "memory";

	public interface Condition {
		boolean holds() throws Exception;
	}

	private Emulator() {}

	public static void start() throws Exception {
		Headless.main(new String[] { "--resizableDevice", "320", "240", "--appclassloader", "system", "--rms", rms, "Main" });
		await("GameCanvas shown", new Condition() {
			public boolean holds() {
				return GameCanvas.instance != null && display() != null && display().getCurrent() == GameCanvas.instance;
			}
		}, 10000);
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits until the condition holds (exceptions count as not yet), failing after timeoutMs. */
	public static void await(String what, Condition condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			try {
				if (condition.holds())
					return;
			} catch (Exception notYet) {
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for: " + what);
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key, leaving the game a few frames to see it. */
	public static void press(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		frames(2);
		display().keyReleased(keyCode);
		frames(3);
	}

	/** Lets the game loop run n more frames (for a second at most), so it has seen what was sent. */
	public static void frames(int n) throws Exception {
		Thread.sleep(20);
		int start = GameCanvas.frameCount;
		long end = System.currentTimeMillis() + 1000;
		while (GameCanvas.frameCount - start < n && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}

	/** Starts the game and answers the sound question with the given soft key, up to the main menu. */
	public static void toMainMenu(int soundKey) throws Exception {
		start();
		awaitState(99, 5000);
		await("sound question", new Condition() {
			public boolean holds() {
				return !GameCanvas.introPending;
			}
		}, 5000);
		press(soundKey);
		await("main menu", new Condition() {
			public boolean holds() {
				return GameCanvas.state == 10 && GameCanvas.currentMenu == GameCanvas.mainMenu;
			}
		}, 15000);
	}

	/** Moves the main-menu pager to the entry labelled texts[textId] and chooses it with fire. */
	public static void choose(int textId) throws Exception {
		MenuItem menu = GameCanvas.currentMenu;
		for (int i = 0; i < menu.items.length && menu.items[menu.cursor] != GameCanvas.texts[textId]; i++)
			press(RIGHT);
		if (menu.items[menu.cursor] != GameCanvas.texts[textId])
			throw new AssertionError("no entry " + GameCanvas.texts[textId]);
		press(FIRE);
	}

	/** From now on, what the JVM prints to System.err is also kept in the returned buffer. */
	public static ByteArrayOutputStream captureErr() {
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		final PrintStream real = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				err.write(b);
				real.write(b);
			}
		}, true));
		return err;
	}

	/** Waits for GameCanvas state. */
	public static void awaitState(final int state, long timeoutMs) throws Exception {
		await("GameCanvas.state == " + state, new Condition() {
			public boolean holds() {
				return GameCanvas.state == state;
			}
		}, timeoutMs);
	}
}
