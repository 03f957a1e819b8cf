import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Utility class providing common graphics and text rendering helpers
 */
public final class GameUtil {
    public static final Font defaultFont = BaseCanvas.defaultFont;
    public static Random random = new Random();

    private static int[] buffer = null;
    private static int counter = 0;
    private static String text = "";

    /**
     * Reads an unsigned short (16-bit, little-endian) value from the input stream
     * @param is The InputStream to read from
     * @return Unsigned short value read from stream
     */
    public static final int readUnsignedShort(InputStream is) {
        // Two bytes, low first; e.g. 0x34 then 0x12 give 0x1234.
        short value = 0;
        try {
            value = (short)is.read();
            value |= is.read() << 8;
            // Values above 32767 wrap negative in the short and are masked back to 0..65535; end
            // of stream gives -1 bytes, read as 0xFFFF.
            return value >= 0 ? value : (value & 0xFFFF);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Reads a little-endian integer value from the input stream
     * @param is The InputStream to read from
     * @return Integer value read from stream
     */
    public static final int readInt(InputStream is) {
        int value = 0;
        try {
            // First byte is read into a short but, being 0..255, stays positive; order is low to
            // high.
            value = (short)is.read();
            value |= is.read() << 8;
            value |= is.read() << 16;
            value |= is.read() << 24;
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Draws text with an outline/stroke effect
     * @param g Graphics context
     * @param str Text to draw
     * @param x X coordinate
     * @param y Y coordinate
     * @param outlineColor Color of the outline
     * @param textColor Color of the text
     * @param anchor Anchor point for text positioning
     * @param font Font to use
     */
    public static void drawOutlinedText(Graphics g, String str, int x, int y,
                                 int outlineColor, int textColor, int anchor, Font font) {
        g.setFont(font);

        // Draw outline
        g.setColor(outlineColor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);

        // Draw main text
        g.setColor(textColor);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Draws text with a white outline
     * @param g Graphics context
     * @param str Text to draw
     * @param x X coordinate
     * @param y Y coordinate
     * @param anchor Anchor point for text positioning
     * @param font Font to use
     */
    public static void drawWhiteOutlinedText(Graphics g, String str, int x, int y, int anchor, Font font) {
        // White outline around text color 76222.
        drawOutlinedText(g, str, x, y, 16777215, 76222, anchor, font);
    }
}
