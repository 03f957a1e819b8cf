import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The up-sell entry of the main menu with the JAD properties set (MenuTest covers the JAD
 * without them): its own JVM, started with MicroEmulator's --propertiesjad as the README's start
 * command does.
 */
public class UpSellTest {
	/** Up-sell mode 2: the entry follows the first one and requests ms-upSellUrl. */
	@Test
	public void upSellEntryRequestsItsUrl() throws Exception {
		File jad = File.createTempFile("upsell", ".jad");
		FileWriter writer = new FileWriter(jad);
		writer.write("MIDlet-Version: 1.0.0\nms-upSell: 2\nms-upSellUrl: http://upsell.example/buy\n");
		writer.close();
		final Vector<String> messages = new Vector<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.add(text);
			}
		});
		Headless.main(new String[] { "--resizableDevice", "320", "240", "--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad.getPath(), "Main" });
		Emulator.await("sound question", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.state == 99 && !GameCanvas.introPending;
			}
		}, 10000);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.await("main menu", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.state == 10 && GameCanvas.currentMenu == GameCanvas.mainMenu;
			}
		}, 15000);
		assertFalse("the right soft key answered: music off", GameCanvas.musicOn);
		assertSame(GameCanvas.texts[18], GameCanvas.mainMenu.items[1]);
		Emulator.choose(18);
		Emulator.await("url requested", new Emulator.Condition() {
			public boolean holds() {
				return messages.toString().contains("http://upsell.example/buy");
			}
		}, 3000);
	}
}
