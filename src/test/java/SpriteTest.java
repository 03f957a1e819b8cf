import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Packs and sprites as the game loads them, sprite animation, and the fade of the ending
 * slideshow. Run at the sound question, where the game loop has not started.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpriteTest {
	@BeforeClass
	public static void startToSoundQuestion() throws Exception {
		RulesTest.startToSoundQuestion();
	}

	/** A Graphics whose class resources come at most 8 bytes a read, as from a jar's inflating stream. */
	public static class FewBytesGraphics extends Graphics {
	}

	static Graphics fewBytesPerRead() throws Exception {
		final String name = FewBytesGraphics.class.getName();
		ClassLoader loader = new ClassLoader(SpriteTest.class.getClassLoader()) {
			protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
				if (!className.equals(name))
					return super.loadClass(className, resolve);
				try {
					byte[] code = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
					return defineClass(name, code, 0, code.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String resource) {
				return new FilterInputStream(super.getResourceAsStream(resource)) {
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 8));
					}
				};
			}
		};
		return (Graphics) loader.loadClass(name).newInstance();
	}

	/** Pack 1 and sprite 0 read the same when each read of the stream gives only a few bytes. */
	@Test
	public void a_packsAndSpritesLoadWholeFromStreamsThatGiveFewBytesPerRead() throws Exception {
		int panel = 1 << 16 | 5;   // the sixth of pack 1's images, after five others
		Graphics screen = GameCanvas.currentGraphics;
		ResourceLoader.clear();
		byte[] whole = ResourceLoader.getResource(panel);
		Sprite sprite = GameUi.loadSprite(0);
		GameCanvas.currentGraphics = fewBytesPerRead();
		try {
			ResourceLoader.clear();
			assertArrayEquals(whole, ResourceLoader.getResource(panel));
			DataInputStream in = new DataInputStream(GameCanvas.currentGraphics.getClass().getResourceAsStream("/sgp"));
			in.skip(in.readShort() * 12);   // sprite 0 is stored first
			Sprite read = new Sprite(GameCanvas.resourceLoader);
			read.load(in);
			assertArrayEquals(sprite.cellData, read.cellData);
			assertArrayEquals(sprite.bounds, read.bounds);
		} finally {
			GameCanvas.currentGraphics = screen;
			ResourceLoader.clear();
		}
	}

	/** A looping sequence chosen with setSequence wraps to its own first cell. */
	@Test
	public void b_setSequenceLoopsItsOwnCells() throws Exception {
		Sprite hero = GameUi.loadSprite(2);
		hero.startSequence(2, 0);   // attack: cells 3 to 5, looping
		hero.setSequence(1);        // walk: cells 1 and 2, 200 ms each
		hero.advance(200);
		hero.advance(200);
		Field cell = Sprite.class.getDeclaredField("cellIndex");
		cell.setAccessible(true);
		assertEquals(1, cell.getInt(hero));
	}

	/** A one-row SpriteFrame made from a PNG of the given ARGB pixels. */
	static SpriteFrame frame(int... argb) throws Exception {
		BufferedImage image = new BufferedImage(argb.length, 1, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, argb.length, 1, argb, 0, argb.length);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return new SpriteFrame(png.toByteArray());
	}

	/** Steps the fade once a frame, as renderSlideshow does, until it reports its end; the frames taken, or -1. */
	static int fade(SpriteFrame frame, int mode, int step) {
		frame.applyEffect(mode, (byte) step);
		Graphics g = Image.createImage(2, 2).getGraphics();
		for (int frames = 1; frames <= 100; frames++)
			if (frame.stepFadeAndDraw(g, 0, 0, Graphics.TOP | Graphics.LEFT))
				return frames;
		return -1;
	}

	static int pixel(Image image, int x, int y) {
		int[] argb = new int[1];
		image.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0];
	}

	/** Fades in and out end once every pixel is done, clear pixels stay clear, and any step reaches full colour. */
	@Test
	public void c_fadesEndWhenEveryPixelIsDone() throws Exception {
		assertEquals("15 steps of 17, then the end", 16, fade(frame(0xFFFF0000, 0), 2, 30));
		SpriteFrame in = frame(0xFFFF0000, 0);
		assertEquals(16, fade(in, 1, 30));
		assertEquals(0xFFFF0000, pixel(in.processedImage, 0, 0));
		assertEquals("the clear pixel stays clear", 0, pixel(in.processedImage, 1, 0) >>> 24);
		SpriteFrame odd = frame(0xFFFF0000);
		assertEquals("63 a step, the last one up to 255", 6, fade(odd, 1, 7));
		assertEquals(0xFFFF0000, pixel(odd.processedImage, 0, 0));
	}

	/** The first step of a fade-out of a part of a sheet, or of a turned sheet, draws that part, turned. */
	@Test
	public void d_aFadedRegionShowsThatRegion() throws Exception {
		SpriteFrame sheet = frame(0xFFFF0000, 0xFF0000FF);
		SpriteFrame[] frames = { new SpriteFrame(sheet, 1, 0, 1, 1), new SpriteFrame(sheet, 6) };   // TRANS_ROT270: blue on top
		for (int i = 0; i < frames.length; i++) {
			Image screen = Image.createImage(2, 2);
			frames[i].applyEffect(2, (byte) 30);
			frames[i].stepFadeAndDraw(screen.getGraphics(), 0, 0, Graphics.TOP | Graphics.LEFT);
			int drawn = pixel(screen, 0, 0);
			assertTrue("frame " + i + " starts blue: " + Integer.toHexString(drawn), (drawn & 0xFF) > (drawn >> 16 & 0xFF));
		}
	}
}
