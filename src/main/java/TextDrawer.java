/*
 * Measures and draws text in four style slots whose settings live in FadeOverlay. slotStyles holds
 * a font id and colour per slot, and fontPadding holds a top and bottom padding per font id.
 * initMetrics fills the per-slot line height, baseline and average char width that alignment and
 * width code read, so it must run first. Width comes from a platform font unless platformFlag is
 * set and the slot kind is 0. In that case it is summed from glyph sprites found by binary search
 * in the slot's sorted character table. Drawing uses a platform font, with or without an outline.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextDrawer
{
    static private SpriteFrame[][] glyphSprites = new SpriteFrame[4][];
    static private char[][] glyphChars = new char[4][];
    static private int[] glyphSpacing = new int[4];
    static public int[] avgCharWidth = new int[4];
    static public int[] lineHeight = new int[4];
    static public int[] baseline = new int[4];

    private static final char chars[] =
            {
                    'č', 'Č', 'ž', 'Ž', 'ů', 'Ů', 'ř', 'Ř', 'é', 'É', 'à', 'À',
                    'ó', 'Ó', 'ç', 'Ç', 'ã', 'Ã', 'á', 'Á', 'ú', 'Ú', 'í', 'Í', 'ñ', 'Ñ',
                    'â', 'Â', 'ê', 'Ê', 'î', 'Í', 'ô', 'Ô', 'û', 'Û', 'ö', 'Ö', 'è', 'È',
                    'ò', 'Ò', 'ü', 'Ü', 'ä', 'Ä', 'õ', 'Õ', 'ù', 'Ù', 'ì', 'Ì',
            };

    /**
     * Line height is font height plus both paddings plus 2 pixels, and the width of 'W' serves as
     * the average char width.
     */
    public static void initMetrics()
    {
        for (int i = 0; i < 4; i++) {
            int txtFontId = FadeOverlay.slotStyles[i*2+0];
            int txtPaddingTop = FadeOverlay.fontPadding[txtFontId*2+0];
            int txtPaddingBottom  = FadeOverlay.fontPadding[txtFontId*2+1];

            lineHeight[i] = FadeOverlay.fonts[txtFontId].getHeight() + txtPaddingBottom + txtPaddingTop + 2;
            baseline[i] = FadeOverlay.fonts[txtFontId].getBaselinePosition() + txtPaddingBottom;
            avgCharWidth[i] = FadeOverlay.fonts[txtFontId].charWidth('W');
        }
    }

    public static void clearCache(int id)
    {
    }

    public static void prepareFont(int slot) {}

    // binary search in the sorted glyph characters of a slot; min and max are just outside the
    // range still searched, so index 0 is compared too
    public static int indexOfChar(int slot, char ch)
    {
        char[] cache = glyphChars[slot];
        int min = -1;
        int max = cache.length;

        // The table must be sorted ascending. For table A, B, C and 'D', i goes to 1, then 2, then
        // equals min 2, and -1 is returned.
        while (true) {
            int i = (max + min) >> 1;

            if (i == min)
                break;

            char eval = cache[i];

            if (eval == ch)
                return i;
            else if (eval > ch)
                max = i;
            else
                min = i;
        }

        return -1;
    }

    /**
     * Works only with platformFlag. It tries the exact char and then, since mapped stays -1, its
     * upper-case form.
     */
    public static int findGlyph(int slot, char ch)
    {
        if (FadeOverlay.platformFlag)
        {
        int i = indexOfChar(slot, ch);

        if(i!=-1)
        return i;

        int mapped = -1;
        if(mapped!=-1)
            ch = (char)mapped;
        else
            {
            char upperCase = Character.toUpperCase(ch);

            if (upperCase != '?')
                ch = upperCase;
        }

        i = indexOfChar(slot, ch);

        return i;
}
        return -1;
    }

    /**
     * Slot kind -1 uses the default font, and a platform font serves unless platformFlag is set
     * and the kind is 0.
     */
    public static int stringWidth(int slot, String text)
    {
        if(FadeOverlay.fontKinds[slot] == -1)
            return Font.getDefaultFont().stringWidth(text);

        if (!FadeOverlay.platformFlag || FadeOverlay.fontKinds[slot] != 0)
            return GameCanvas.fonts[FadeOverlay.slotStyles[slot*2+0]].stringWidth(text);

        char[] textChars = text.toCharArray();
        int width = 0;

        // Spaces and chars with no glyph add half the average width and no spacing, while glyphs
        // add their width plus spacing. The last spacing is taken off at the end, so glyphs 5 and
        // 6 with spacing 1 give 12, and an empty string gives minus the spacing.
        for (int i = 0; i < textChars.length; i++) {
            char ch = textChars[i];

            if (ch == ' ') {
                width += (avgCharWidth[slot] >> 1);
                continue;
            }

            int index = findGlyph(slot, ch);

            if (index != -1) {
                width += glyphSprites[slot][index].width + glyphSpacing[slot];
            } else {
                width += (avgCharWidth[slot] >> 1);
                continue;
            }
        }

        return width - glyphSpacing[slot];
    }

    /**
     * Slot kind -1 draws nothing. Alignment becomes a top-left point: HCENTER and RIGHT move left
     * by the font width, and BOTTOM moves up one line height. BASELINE or VCENTER move up further,
     * so BOTTOM and BASELINE add up.
     */
    public static void drawText(int slot, Graphics gfx, String str, int x, int y, int align, int textColor, int outlineColor)
    {
        if(FadeOverlay.fontKinds[slot] == -1)
            return;
        int txtFontId = FadeOverlay.slotStyles[slot*2+0];
        Font font = FadeOverlay.fonts[txtFontId];

        if ((align & Graphics.HCENTER) > 0)
            x -= font.stringWidth(str) >> 1;
        else if((align & Graphics.RIGHT) > 0)
            x -= font.stringWidth(str);

        if ((align & Graphics.BOTTOM) > 0)
            y -= lineHeight[slot];

        if ((align & Graphics.BASELINE) > 0)
            y -= baseline[slot];
        else if ((align & Graphics.VCENTER) > 0)
            y -= lineHeight[slot] >> 1;

        // The slot colour is set only when it is not -1; the outline helper still gets its own
        // text and outline colours.
        int txtColor = FadeOverlay.slotStyles[slot*2+1];

        if(txtColor != -1)
            gfx.setColor(txtColor);

        gfx.setFont(font);

        if (GameCanvas.smoothFonts) {
        }

        // The font's bottom padding is added to y, and the text is drawn from its top-left.
        GameUtil.drawOutlinedText(gfx, str,
                x,
                y + FadeOverlay.fontPadding[(txtFontId)*2+1],
                textColor,// text
                outlineColor,// outline
                Graphics.TOP + Graphics.LEFT, font);
    }

    /**
     * Same alignment as drawText, drawn in one colour without an outline.
     */
    public static void drawTextSimple(int slot, Graphics gfx, String str, int x, int y, int align)
    {
        if(FadeOverlay.fontKinds[slot] == -1)
            return;
        int txtFontId = FadeOverlay.slotStyles[slot*2+0];
        Font font = FadeOverlay.fonts[txtFontId];

        if ((align & Graphics.HCENTER) > 0)
            x -= font.stringWidth(str) >> 1;
        else if((align & Graphics.RIGHT) > 0)
            x -= font.stringWidth(str);

        if ((align & Graphics.BOTTOM) > 0)
            y -= lineHeight[slot];

        if ((align & Graphics.BASELINE) > 0)
            y -= baseline[slot];
        else if ((align & Graphics.VCENTER) > 0)
            y -= lineHeight[slot] >> 1;

        int txtColor = FadeOverlay.slotStyles[slot*2+1];

        if(txtColor != -1)
            gfx.setColor(txtColor);

        gfx.setFont(font);

        gfx.drawString(str,
                x,
                y + FadeOverlay.fontPadding[(txtFontId)*2+1],
                Graphics.TOP + Graphics.LEFT);
    }
}
