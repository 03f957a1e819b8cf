import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving into the record store "SW" and loading from it. One game session, in name
 * order, on MicroEmulator's file record store in a fresh user.home, so that a second start of
 * the program (another JVM, main below) reads what this one saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	static File home;
	static int savedGold;

	@BeforeClass
	public static void startOnAFileStore() throws Exception {
		home = Files.createTempDirectory("savetest").toFile();
		System.setProperty("user.home", home.getPath());
		Emulator.rms = "file";
		Emulator.toMainMenu(Emulator.SOFT_LEFT);
	}

	@AfterClass
	public static void removeHome() throws Exception {
		Files.walk(home.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	/** Empty slot: Continue lists the slot as empty, and choosing it goes back to the main menu. */
	@Test
	public void a_emptySlotGoesBack() throws Exception {
		Emulator.choose(10);
		assertEquals(GameCanvas.getText(32), GameCanvas.loadMenu.columnTexts[0][0]);
		Emulator.press(Emulator.FIRE);
		ChapterTest.awaitMainMenu(5000);
	}

	/** The chapter step opens the save table; fire saves the game record and the slot summary, fire again returns to play. */
	@Test
	public void b_chapterStepSavesIntoTheSlot() throws Exception {
		Emulator.choose(9);
		ChapterTest.awaitMap();
		ChapterTest.playToSaveTable(0);
		savedGold = GameUi.gold;
		Emulator.press(Emulator.FIRE);
		Emulator.await("slot line", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.slotMenu.columnTexts[0][0].equals(GameCanvas.getFormattedText(33, "1"));
			}
		}, 3000);
		RecordStore store = RecordStore.openRecordStore("SW", false);
		assertArrayEquals(ChapterTest.settings(savedGold, 1, 1), store.getRecord(3));              // writeSettings
		assertArrayEquals(ChapterTest.record(new int[] {7, 1}, 0, savedGold), store.getRecord(2)); // u8 7 + writeSave
		store.closeRecordStore();
		assertEquals(GameCanvas.getText(0), GameCanvas.slotMenu.columnTexts[1][0]);
		Emulator.press(Emulator.FIRE);
		Emulator.awaitState(100, 3000);
		assertEquals(0, Command.state.levelIndex);
	}

	/** The MIDlet is destroyed; a new program on the same store lists the save, loads it and restores gold, slots and chapter on the map. */
	@Test
	public void c_saveOutlivesTheProgramAndLoads() throws Exception {
		Main.instance.destroyApp(true);
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.addAll(Arrays.asList("-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SaveTest"));
		Process second = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()));
		String loaded = null;
		for (String line; (line = out.readLine()) != null;)
			if (line.startsWith("LOADED "))
				loaded = line;
		second.waitFor();
		assertEquals("LOADED " + GameCanvas.getFormattedText(33, "1") + " gold=" + savedGold + " slots=[true, true, false] chapter=1 level=33", loaded);
	}

	/** The second start: Continue, check the listed slot, load it, print what was restored. */
	public static void main(String[] args) throws Exception {
		Emulator.rms = "file";
		Emulator.toMainMenu(Emulator.SOFT_LEFT);
		Emulator.choose(10);
		String listed = GameCanvas.loadMenu.columnTexts[0][0];
		Emulator.press(Emulator.FIRE);
		ChapterTest.awaitMap();
		Emulator.await("load branch done", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.loadMenu == null;
			}
		}, 5000);
		System.out.println("LOADED " + listed + " gold=" + GameUi.gold + " slots=" + Arrays.toString(Arrays.copyOf(GameUi.optionValues, 3))
				+ " chapter=" + Command.state.lastChapter + " level=" + Command.state.levelIndex);
		System.exit(0);
	}

	/** Record ids are mode + 1: saving a mode past the end pads the missing ids with empty records. */
	@Test
	public void r1_recordIdsArePadded() throws Exception {
		assertTrue(GameCanvas.instance.saveRecord(5));
		RecordStore store = RecordStore.openRecordStore("SW", false);
		assertEquals(6, store.getNumRecords());
		assertEquals(0, store.getRecordSize(4));
		assertEquals(0, store.getRecordSize(5));
		assertEquals(16, store.getRecordSize(6));
		store.closeRecordStore();
	}

	/** The slot summary is stored after a one-byte length: only the low 8 bits of a longer one survive. */
	@Test
	public void r2_slotLengthIsOneByte() throws Exception {
		byte[] saved = GameCanvas.saveSlots[0];
		GameCanvas.saveSlots[0] = new byte[256 + 3];
		GameCanvas.instance.saveRecord(1);
		GameCanvas.instance.loadRecord(1);
		assertEquals(3, GameCanvas.saveSlots[0].length);
		GameCanvas.saveSlots[0] = saved;
	}

	/** A mode with no record yet, or an empty one (the padding above), changes nothing and prints nothing. */
	@Test
	public void r3_modeWithoutRecordChangesNothing() throws Exception {
		GameUi.gold = 12345;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(printed, true));
		try {
			GameCanvas.instance.loadRecord(3);   // record 4: empty
			GameCanvas.instance.loadRecord(9);   // no record 10
		} finally {
			System.setErr(err);
		}
		assertEquals("", printed.toString());
		assertEquals(12345, GameUi.gold);
	}
}
