/*
 * A single boxed screen element for a Java ME canvas whose `type` field selects what it is: 0 a
 * described entry with scrolling text, 1 a selectable list, 2 a dialog that reveals text character
 * by character, 3 an inventory screen, 4 shop rows, 5 a column table, 6 an image carousel. The
 * static factories size an instance through `initialize` or `createDialog`. Each frame
 * `update(delta)` reads keys, moves the cursor, scroll or text reveal, and reports actions to
 * `listener`. `paintScreen` then draws by type, delegating list kinds to `paintMenu`.
 * `initBorders` must run before any sizing or drawing, because the inset helpers and
 * `drawBorderedBox` read the static tile metrics it sets. The images and arrow flags are static
 * and shared by all instances.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuItem
{

    /**
     * `items` may be null, as for dialogs, whose lines arrive later from `loadPage`. `menuType` is
     * one of the type codes handled by `update` and `paintScreen`.
     */
    public MenuItem(String itemTexts[], int menuType)
    {
        labels = (new String[] {
            "\u5F00\u59CB\u6E38\u620F", "\u7EE7\u7EED\u6E38\u620F", "\u66F4\u591A\u6E38\u620F", "\u5E2E\u52A9", "\u5173\u4E8E", "\u9000\u51FA"
        });
        successTimer = 0;
        // The caller's array is kept by reference, so `setCurrentItem` writes into the array the
        // caller passed in.
        items = itemTexts;
        type = menuType;
        // With no items, `itemEnabled` stays null; `update` checks for null before indexing it.
        // Otherwise every entry starts false.
        if(items != null)
            itemEnabled = new boolean[items.length];
    }

    /**
     * When set and there is no `rightItem`, key 128 sets `GameCanvas.state` to 100 and still
     * notifies the listener.
     */
    public boolean rightHint;
    /**
     * When set and there is no `leftItem`, key 128 sets `GameCanvas.state` to 100.
     */
    public boolean leftHint;
    String title;
    public String items[];
    public boolean itemEnabled[];
    /**
     * Counts paints after `saved` is set; only the constructor resets it to zero.
     */
    public int successTimer;
    public boolean saved;
    /**
     * Frame offset into `GameUi.iconSprite` for dialogs; -1 draws no icon.
     */
    public int iconIndex;
    /**
     * The value 8 puts the trailing icon at the box's right edge; any other value shifts the text
     * right by the icon's width instead.
     */
    public int anchorSide;
    /**
     * Makes automatic reveal scroll the dialog one line at a time until the last line, then end
     * it.
     */
    public boolean paged;
    public boolean centered;
    String labels[];
    public static GameCanvas canvas;
    public static boolean drawingOverlay;
    public static SpriteFrame borderBase = null;
    public static SpriteFrame borderTiles[];
    String entries[];
    public int lineHeight;
    /**
     * At least one pixel, even when the scaled value rounds to zero.
     */
    public static final int gapSize = Math.max(GameUi.scaleX(1), 1);
    public int visibleRows;
    /**
     * Index of the first visible row; the list scrolling in `update` keeps it between 0 and
     * `items.length - visibleRows`.
     */
    public int scrollOffset;
    /**
     * Distance from the box top to the first row, including the height of the header drawn by
     * `drawTitle`.
     */
    public int textOffsetY;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int type;
    public int cursor;
    public boolean movedUp;
    public boolean movedDown;
    public boolean hasAction;
    /**
     * Milliseconds since the last `resetAnimation`, clamped to 500; drives the opening fade and
     * the trailing icon's gradient.
     */
    public int animTime;
    public boolean hasExtra;
    public Callback listener;
    /**
     * Bit flags read by the inset helpers: bit 1 halves the top inset, bit 2 halves the bottom
     * inset, bit 4 narrows the left inset, bit 8 narrows the right inset. When this is passed to
     * `drawBorderedBox`, the same bits drop the top, bottom, left and right edges.
     */
    public int anchor;
    public boolean hasColumns;
    public String prices[];
    public String pages[];
    /**
     * `pageIndex`, `lineIndex` and `charIndex` track dialog reveal progress: the current page, the
     * line being revealed, and how many of its characters are shown.
     */
    public int pageIndex;
    public int lineIndex;
    public int charIndex;
    public MenuItem leftItem;
    public MenuItem rightItem;
    public SpriteFrame icon;
    public SpriteFrame trailingIcon;
    /**
     * Shop category passed to `getShopStat`/`getShopValue`; the value 2 swaps the stat icon from
     * decor sprite 1 to 4.
     */
    public int mode;
    /**
     * Row 0 supplies the entries, row 1 the labels, and row 2 the values drawn beside each label.
     */
    public String columnTexts[][];
    public int costs[];
    public int bonuses[];
    /**
     * Set when a dialog finishes or is dismissed; `update` never clears it.
     */
    public boolean reachedEnd;
    public MenuItem subMenu;
    public String lines[];
    boolean autoHeight;
    public static Image backImage;
    public static boolean showUpArrow;
    public static boolean showDownArrow;
    public static Image arrowUpImage;
    public static Image arrowDownImage;
    public static Image backgroundImage;
    public static Image menuImage;
    public static int tileWidth;
    public static int tileHeight;
    public static SpriteFrame arrowSprites[];
    public static int padding;
    public static int halfPadding;
    public static int halfTileWidth;
    public static int quarterTileWidth;
    public GameUi game;

    /**
     * Cuts the border tiles from one sheet. Entries 0 to 3 are the corners (top-left, top-right,
     * bottom-left, bottom-right), 4 and 5 the top and bottom edges, and 6 and 7 the left and right
     * edges. Each odd entry reuses its partner's source rectangle with an extra argument of 2.
     */
    public static void initBorders()
    {
        borderBase = new SpriteFrame(3473408);
        borderTiles = new SpriteFrame[9];
        borderTiles[0] = new SpriteFrame(borderBase, 141, 76, 8, 8);
        borderTiles[1] = new SpriteFrame(borderBase, 141, 76, 8, 8, 2);
        borderTiles[2] = new SpriteFrame(borderBase, 141, 116, 8, 8);
        borderTiles[3] = new SpriteFrame(borderBase, 141, 116, 8, 8, 2);
        borderTiles[4] = new SpriteFrame(borderBase, 148, 76, 8, 8);
        borderTiles[5] = new SpriteFrame(borderBase, 148, 116, 8, 8);
        borderTiles[6] = new SpriteFrame(borderBase, 141, 83, 8, 8);
        borderTiles[7] = new SpriteFrame(borderBase, 141, 83, 8, 8, 2);
        // Every metric derives from tile 0's size. If it is 8 by 8, padding is 8, halfPadding 4,
        // halfTileWidth 4 and quarterTileWidth 2.
        tileWidth = borderTiles[0].width;
        tileHeight = borderTiles[0].height;
        padding = tileHeight;
        halfPadding = padding / 2;
        halfTileWidth = tileWidth / 2;
        quarterTileWidth = halfTileWidth / 2;
    }

    public void resetAnimation()
    {
        animTime = 0;
    }

    /**
     * Alignment bits differ from the inset bits: 1 centres horizontally, 8 right-aligns, 2 centres
     * vertically, and 0x20 bottom-aligns. For example, with width 200, x 120 and align 1, posX
     * becomes 20.
     */
    public void setPosition(int x, int y, int align)
    {
        if((align & 1) != 0)
            posX = x - width / 2;
        else
        if((align & 8) != 0)
            posX = x - width;
        else
            posX = x;
        if((align & 2) != 0)
            posY = y - height / 2;
        else
        if((align & 0x20) != 0)
            posY = y - height;
        else
            posY = y;
    }

    /**
     * Height of a wrapped header: one font-3 line per entry plus one padding. Two lines of height
     * 16 with padding 8 give 40; null gives 0, so a missing header takes no space.
     */
    public static int measureHeight(String textLines[])
    {
        if(textLines != null)
            return TextDrawer.lineHeight[3] * textLines.length + padding;
        else
            return 0;
    }

    /**
     * Builds a type-2 dialog whose text is split into pages at each two-character backslash-p
     * marker. "A\\pB" yields pages "A" and "B", text with no marker yields one page, and a
     * trailing marker yields an empty last page.
     */
    public static MenuItem createDialog(String text, byte iconId, int boxWidth, int boxHeight, int side, int align, boolean pagedText, boolean centeredText)
    {
        Vector parts = new Vector(5);
        int end = 0;
        // pages are separated by "\p"
        while(true)
        {
            int start = end;
            end = text.indexOf("\\p", end);
            // `indexOf` found no further marker, so the remainder becomes the last page and the
            // dialog is assembled.
            if(end == -1)
            {
                parts.addElement(text.substring(start));
                String pageTexts[] = new String[parts.size()];
                parts.copyInto(pageTexts);
                // Passing null items leaves `itemEnabled` null; `loadPage(0)` below fills `items`
                // with the wrapped lines of page 0.
                MenuItem menu = new MenuItem(null, 2);
                menu.iconIndex = iconId;
                menu.pages = pageTexts;
                menu.trailingIcon = null;
                menu.anchorSide = side;
                menu.anchor = align;
                menu.paged = pagedText;
                menu.centered = centeredText;
                menu.width = boxWidth;
                menu.height = boxHeight;
                menu.lineHeight = TextDrawer.lineHeight[3];
                // `loadPage` reads `width`, `anchor` and `trailingIcon`, so these must be set
                // before this call.
                menu.loadPage(0);
                // Only non-paged dialogs accept the action and back keys in `update`.
                if(!menu.paged)
                    menu.hasAction = true;
                int available = innerHeight(menu.height, align);
                // Two rows are centred in the inner height, then lifted by padding less 3. For
                // example, height 100 with align 0 and padding 8 gives an available height of 84.
                // With a line height of 16, the offset is 8 + (84 - 32) / 2 - 8 + 3 = 29.
                menu.visibleRows = 2;
                menu.textOffsetY = topInset(align) + (available - menu.visibleRows * menu.lineHeight) / 2 - padding + 3;
                return menu;
            }
            parts.addElement(text.substring(start, end));
            // Skips the two marker characters so the next page starts right after them.
            end += 2;
        }
    }

    /**
     * Wraps one page into `items` at the box's inner width, less any trailing icon, then restarts
     * scrolling and reveal at the top. `pages` must hold the index given.
     */
    public void loadPage(int page)
    {
        short iconWidth = 0;
        if(trailingIcon != null)
            iconWidth = trailingIcon.width;
        items = GameCanvas.wrapText(pages[page], innerWidth(width - iconWidth, anchor), 3);
        scrollOffset = 0;
        lineIndex = 0;
        charIndex = 0;
    }

    /**
     * Subtracts both side insets; bit 8 uses the smaller right inset. With halfTileWidth 4 and
     * quarterTileWidth 2, a width of 200 gives 192 at align 0 and 196 at align 12.
     */
    public static int innerWidth(int size, int align)
    {
        size -= leftInset(align);
        if((align & 8) != 0)
            size -= quarterTileWidth;
        else
            size -= halfTileWidth;
        return size;
    }

    public static int leftInset(int align)
    {
        if((align & 4) != 0)
            return quarterTileWidth;
        else
            return halfTileWidth;
    }

    public static int innerHeight(int size, int align)
    {
        return size - totalInset(align);
    }

    public static int topInset(int align)
    {
        if((align & 1) != 0)
            return halfPadding;
        else
            return padding;
    }

    public static int bottomInset(int align)
    {
        if((align & 2) != 0)
            return halfPadding;
        else
            return padding;
    }

    public static int totalInset(int align)
    {
        return topInset(align) + bottomInset(align);
    }

    /**
     * A selectable list (type 1) with a fixed row height of 18 pixels, centred on screen by
     * `initialize`.
     */
    public static MenuItem createList(String heading, String itemTexts[], int boxWidth, int boxHeight, int align, boolean fit)
    {
        MenuItem menu = new MenuItem(itemTexts, 1);
        menu.initialize(heading, null, itemTexts, 18, boxWidth, boxHeight, align, fit);
        return menu;
    }

    /**
     * A type-6 carousel that only cycles `cursor`; it is never sized, because its painting draws
     * full-screen images.
     */
    public static final MenuItem createLines(String itemTexts[])
    {
        return new MenuItem(itemTexts, 6);
    }

    public static MenuItem createDescribed(String heading, SpriteFrame picture, String description, int boxWidth, int boxHeight, int align, boolean fit)
    {
        String wrapped[] = null;
        // Text width is the box width less one half tile on each side.
        int textWidth = boxWidth - halfTileWidth * 2;
        // Empty text gives zero lines, so `initialize` computes zero visible rows.
        if(description.length() == 0)
            wrapped = new String[0];
        else
            wrapped = GameCanvas.wrapText(description, textWidth, 3);
        MenuItem menu = new MenuItem(wrapped, 0);
        // The box height is passed in reduced by 40, so the stored `height` is 40 less than
        // requested.
        menu.initialize(heading, picture, wrapped, TextDrawer.lineHeight[3], boxWidth, boxHeight - 40, align, fit);
        menu.type = 0;
        return menu;
    }

    /**
     * Lays out header and rows. The header is the wrapped title plus padding plus the picture's
     * height. `visibleRows` is as many rows as fit below it, capped at the entry count. With fit
     * set and every entry shown, the box shrinks to its content; otherwise the rows are centred in
     * the leftover space. The box then ends up centred on screen.
     */
    public void initialize(String heading, SpriteFrame picture, String entryTexts[], int rowHeight, int boxWidth, int boxHeight, int align, boolean fit)
    {
        anchor = align;
        title = heading;
        lines = heading == null ? null : GameCanvas.wrapText(heading, innerWidth(boxWidth, align), 3);
        entries = entryTexts;
        autoHeight = fit;
        int headerHeight = measureHeight(lines);
        if(picture != null)
        {
            icon = picture;
            headerHeight += picture.height;
        }
        // For example, boxHeight 200, align 0, padding 8 and a one-line title of height 16 give a
        // header of 24 and an available height of 200 - 24 - 16 = 160. At row height 18, that
        // allows 8 rows, so 5 entries give `visibleRows` 5.
        int available = innerHeight(boxHeight - headerHeight, align);
        width = boxWidth;
        height = boxHeight;
        lineHeight = rowHeight;
        visibleRows = Math.min(available / rowHeight, entryTexts.length);
        if(fit && visibleRows >= entryTexts.length)
        {
            // Continuing the example, fit gives a height of 24 + 90 + 16 = 130 and `textOffsetY`
            // 8; without fit, the offset is 8 + (160 - 90) / 2 = 43. Either way the header's 24 is
            // added below.
            height = headerHeight + visibleRows * rowHeight + totalInset(align);
            textOffsetY = topInset(align);
        } else
        {
            textOffsetY = topInset(align) + (available - visibleRows * rowHeight) / 2;
        }
        textOffsetY += headerHeight;
        setPosition(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
    }

    /**
     * Full-screen table (type 5) with align 15, so every inset is the smaller one and `paintMenu`
     * skips the border. Each row is three text lines plus half padding plus six gaps tall.
     */
    public static MenuItem createTable(String heading, String table[][], boolean checkColumns)
    {
        MenuItem menu = new MenuItem(table[0], 5);
        menu.initialize(heading, null, table[0], TextDrawer.lineHeight[3] * 3 + halfPadding + gapSize * 6, GameCanvas.screenWidth, GameCanvas.screenHeight, 15, false);
        menu.columnTexts = table;
        menu.hasColumns = checkColumns;
        menu.hasAction = true;
        menu.rightHint = true;
        // With column checking on, an empty label for the first entry disables the action key at
        // the start; `update` re-evaluates it on each cursor move.
        if(checkColumns && table[1][0].length() == 0)
            menu.hasAction = false;
        return menu;
    }

    /**
     * Writes through to the array given at construction, at the current cursor.
     */
    public void setCurrentItem(String text)
    {
        items[cursor] = text;
    }

    /**
     * Handles one frame. For all types except dialogs, keys 16 or 64 send action code 64 and key
     * 128 opens the neighbour menus and sends 128. Left and right (4, 8) on an enabled list entry
     * are checked only when neither of those was pressed. It then advances the fade clock and runs
     * the per-type handling below.
     */
    public void update(int delta)
    {
        if(type != 2)
            if(GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(64))
            {
                if(listener != null && (leftItem != null || hasAction || type == 1 || type == 6))
                    listener.onMenuAction(this, cursor, 64);
            } else
            if(GameCanvas.isKeyPressed(128))
            {
                // Both the left and the right branch can run on the same key press, so setting
                // both neighbours opens them one after the other.
                if(leftItem != null)
                    GameCanvas.showMenu(leftItem);
                else
                if(leftHint)
                    GameCanvas.state = 100;
                if(rightItem != null)
                    GameCanvas.showMenu(rightItem);
                else
                if(rightHint)
                    GameCanvas.state = 100;
                if(listener != null && (rightHint || rightItem != null || hasExtra))
                    listener.onMenuAction(this, cursor, 128);
            } else
            if(type == 1 && itemEnabled != null && itemEnabled[cursor])
                if(GameCanvas.consumeKey(4, false))
                {
                    if(listener != null)
                        listener.onMenuAction(this, cursor, 4);
                } else
                if(GameCanvas.consumeKey(8, false) && listener != null)
                    listener.onMenuAction(this, cursor, 8);
        // Clamping at 500 keeps the fade and gradient arithmetic within its 0 to 500 range.
        if(animTime < 500)
        {
            animTime += delta;
            if(animTime > 500)
                animTime = 500;
        }
        switch(type)
        {
        default:
            break;

        // Carousel: keys 1 or 8 step forward and keys 2 or 4 step back, wrapping at both ends;
        // both can apply in one frame and cancel out.
        case 6:
            GameCanvas.ambientImage.advance(delta);
            if(GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8))
            {
                cursor++;
                if(cursor == items.length)
                    cursor = 0;
                System.out.println("cursor =" + cursor);
            }
            if(GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(4))
            {
                cursor--;
                if(cursor < 0)
                    cursor = items.length - 1;
                System.out.println("cursor =" + cursor);
            }
            GameCanvas.needsRepaint = true;
            break;

        case 3:
            // Type 3 forwards the frame to `subMenu`, which must be set for this type.
            subMenu.update(delta);
            break;

        case 5:
        case 0:
        case 1:
        case 4:
            movedUp = false;
            movedDown = false;
            if(GameCanvas.isKeyPressed(128))
                GameCanvas.showMenu(rightItem);
            if(GameCanvas.consumeKey(1, false))
            {
                cursor--;
                // Type 0 always takes this branch, so moving up scrolls the text rather than
                // moving a cursor. Lists scroll only when the cursor leaves the top of the window.
                if(type == 0 || cursor < scrollOffset)
                    if(scrollOffset == 0)
                    {
                        if(type == 0)
                            cursor = 0;
                        else
                        {
                            // Wraps from the top to the last page. With 10 items and 4 visible,
                            // cursor 0 at offset 0 becomes cursor 9 at offset 6.
                            scrollOffset = items.length - visibleRows;
                            cursor = items.length - 1;
                        }
                        showUpArrow = false;
                        showDownArrow = true;
                    } else
                    {
                        scrollOffset--;
                        showDownArrow = true;
                    }
                movedUp = true;
                // For tables with column checking, the action key is allowed only when the new
                // row's label is non-empty.
                if(type == 5 && hasColumns)
                    if(columnTexts[1][cursor].length() == 0)
                        hasAction = false;
                    else
                        hasAction = true;
            } else
            if(GameCanvas.consumeKey(2, false))
            {
                cursor++;
                // Mirror of the up case: lists scroll when the cursor passes the window's last row
                // and wrap to the top from the final page; type 0 clamps at the last item.
                if(type == 0 || cursor > (scrollOffset + visibleRows) - 1)
                    if(scrollOffset == items.length - visibleRows)
                    {
                        if(type == 0)
                            cursor = items.length - 1;
                        else
                        {
                            scrollOffset = 0;
                            cursor = 0;
                        }
                        showDownArrow = false;
                        showUpArrow = true;
                    } else
                    {
                        scrollOffset++;
                        showUpArrow = true;
                    }
                movedDown = true;
                if(type == 5 && hasColumns)
                    if(columnTexts[1][cursor].length() == 0)
                        hasAction = false;
                    else
                        hasAction = true;
            }
            break;

        case 2:
            // dialog text is revealed one character per update
            if(hasAction && (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(16)))
            {
                if(paged)
                {
                    reachedEnd = true;
                    break;
                }
                if(charIndex >= items[lineIndex].length() && (lineIndex >= items.length - 1 || lineIndex >= (scrollOffset + visibleRows) - 1))
                {
                    if(lineIndex >= items.length - 1)
                        if(pageIndex < pages.length - 1)
                        {
                            loadPage(++pageIndex);
                        } else
                        {
                            reachedEnd = true;
                        }
                    else
                    {
                        scrollOffset += visibleRows;
                        lineIndex = scrollOffset;
                        charIndex = 0;
                    }
                    break;
                }
                // skip to the end of the visible text
                lineIndex = (scrollOffset + visibleRows) - 1;
                if(lineIndex >= items.length)
                    lineIndex = items.length - 1;
                charIndex = items[lineIndex].length();
                break;
            }
            // Back key ends a dialog at once when actions are allowed.
            if(hasAction && GameCanvas.isKeyPressed(128))
            {
                reachedEnd = true;
                break;
            }
            // Automatic reveal: one character per update; at a line's end it moves to the next
            // line unless that would leave the window or the page.
            if(charIndex >= items[lineIndex].length())
            {
                if(lineIndex >= items.length - 1 || lineIndex >= (scrollOffset + visibleRows) - 1)
                {
                    // Paged dialogs scroll one line per update and finish at the last line;
                    // non-paged ones wait for the action key.
                    if(paged)
                    {
                        if(lineIndex >= items.length - 1)
                        {
                            reachedEnd = true;
                        } else
                        {
                            scrollOffset++;
                            lineIndex++;
                            charIndex = 0;
                        }
                        break;
                    }
                    break;
                }
                lineIndex++;
                charIndex = 0;
                break;
            }
            charIndex++;
            break;
        }
    }

    /**
     * Draws the title lines centred, then the optional picture, then a separator with half padding
     * on each side. Returns the y where content may start; with no title, that is just the top
     * inset.
     */
    public int drawTitle(Graphics g, int x, int y)
    {
        if(lines == null)
            return y + topInset(anchor);
        y += topInset(anchor);
        x += width / 2;
        if(lines.length == 1)
        {
            TextDrawer.drawTextSimple(3, g, lines[0], x, y, 17);
            y += TextDrawer.lineHeight[3];
        } else
        {
            for(int line = 0; line < lines.length; line++)
            {
                TextDrawer.drawTextSimple(3, g, lines[line], x, y, 17);
                y += TextDrawer.lineHeight[3];
            }

        }
        if(icon != null)
        {
            icon.drawAt(g, x, y, 17);
            y += icon.height;
        }
        y += padding / 2;
        drawSeparator(g, x - width / 2, y);
        y += padding / 2;
        return y;
    }

    /**
     * One-pixel rule inset by the left inset on both sides.
     */
    private void drawSeparator(Graphics g, int x, int y)
    {
        g.setColor(5987163);
        int inset = leftInset(anchor);
        g.fillRect(x + inset, y, width - inset * 2, 1);
    }

    /**
     * A positive change draws decorSprites[2] and a negative one draws decorSprites[3]. A zero change
     * leaves a gap of the same width, so the numbers stay lined up.
     */
    private void drawStatRow(Graphics g, int x, int y, int iconId, int change, int value)
    {
        // Icons are anchored to the middle of the text line, so they line up with the number drawn
        // after them.
        int iconY = y + (TextDrawer.lineHeight[3] >> 1);
        game.decorSprites[iconId].drawAt(g, x, iconY, 6);
        x += game.decorSprites[iconId].width + gapSize;
        if(change > 0)
            game.decorSprites[2].drawAt(g, x, iconY, 6);
        else
        if(change < 0)
            game.decorSprites[3].drawAt(g, x, iconY, 6);
        // The gap always uses sprite 0's width, whatever arrow was drawn.
        x += game.decorSprites[0].width + gapSize;
        TextDrawer.drawTextSimple(3, g, String.valueOf(value), x, y, 20);
    }

    /**
     * Clears the whole canvas before drawing, so anything painted earlier this frame is erased.
     * `sides` is passed to `drawBorderedBox` as its edge bits, and 15 skips the border entirely.
     * Rows are then drawn from `scrollOffset` for `visibleRows` rows.
     */
    public void paintMenu(Graphics g, int x, int y, int sides)
    {
        g.setColor(0);
        g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
        g.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
        // Shared arrow flags: no arrows when everything fits and no down arrow on the last page;
        // otherwise the up arrow keeps whatever `update` last set.
        if(items.length <= visibleRows)
        {
            showDownArrow = false;
            showUpArrow = false;
        } else
        if(scrollOffset == items.length - visibleRows)
            showDownArrow = false;
        else
            showDownArrow = true;
        if(sides != 15)
            drawBorderedBox(g, x, y, width, height, sides, true);
        int titleBottom = drawTitle(g, x, y);
        y += textOffsetY;
        // `y` tracks the middle of each row, while `textY` is the top of a text line centred in
        // that row.
        y += lineHeight / 2;
        int centerX = x + width / 2;
        int textY = y - TextDrawer.lineHeight[3] / 2;
        for(int row = 0; row < visibleRows; row++)
        {
            int index = scrollOffset + row;
            // Shop row: the name sits above the row's midline and the right-aligned price and stat
            // changes sit below it. The first stat is this item's cost minus the current stat for
            // the mode. A second stat, placed a third of the way across, appears only when
            // `getShopValue` is not -1.
            if(type == 4)
            {
                int textHeight = TextDrawer.lineHeight[3];
                int left = quarterTileWidth + quarterTileWidth;
                int boxTop = y - gapSize - textHeight - gapSize;
                int nameY = boxTop + gapSize;
                TextDrawer.drawTextSimple(3, g, items[index], left, nameY, 20);
                int statY = y + gapSize;
                TextDrawer.drawTextSimple(3, g, "$ " + prices[index], (x + width) - quarterTileWidth - quarterTileWidth, statY, 24);
                int statIcon = 1;
                if(mode == 2)
                    statIcon = 4;
                int costDiff = costs[index] - game.getShopStat(mode, 0);
                drawStatRow(g, left, statY, statIcon, costDiff, costDiff);
                int bonus = game.getShopValue(mode, 0);
                if(bonus != -1)
                {
                    int bonusDiff = bonuses[index] - bonus;
                    drawStatRow(g, quarterTileWidth + quarterTileWidth + (width - quarterTileWidth * 4) / 3, statY, 0, bonusDiff, bonusDiff);
                }
                int boxWidth = width - quarterTileWidth * 2 - 1;
                g.setColor(5987163);
                g.fillRect(quarterTileWidth, y, boxWidth, 1);
                // Only the selected row switches colour; the others draw their frame in the
                // separator colour set just above.
                if(index == cursor)
                    g.setColor(16766791);
                g.drawRect(quarterTileWidth, boxTop, boxWidth, lineHeight - halfPadding);
            } else
            if(type == 5)
            {
                // The whole table is drawn from fixed coordinates, 75 pixels per column entry, on
                // every visible row. The sprite frame chosen by `cursor` marks the selection.
                GameUi.cursorSprite.setSequence(0);
                GameUi.cursorSprite.setFrameOffset(cursor);
                GameUi.cursorSprite.render(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
                int rowY = 42;
                for(int column = 0; column < columnTexts.length; column++)
                {
                    if(columnTexts.length > 1 && columnTexts[1].length > column && columnTexts[1][column] != null)
                        TextDrawer.drawTextSimple(3, g, columnTexts[1][column], 138, rowY, 20);
                    if(columnTexts.length > 2 && columnTexts[2].length > column && columnTexts[2][column] != null)
                    {
                        int valueX = 100 + TextDrawer.stringWidth(3, columnTexts[1][column]) + 20;
                        TextDrawer.drawTextSimple(3, g, columnTexts[2][column], valueX, rowY, 20);
                    }
                    rowY += 75;
                }

            } else
            if(GameCanvas.upSellFlash && type == 1 && GameCanvas.upSellUrl != null && items[index].equals(GameCanvas.getText(18)))
            {
                int textWidth = TextDrawer.stringWidth(3, items[index]);
                int textX = centerX - textWidth / 2;
                int markY = textY + TextDrawer.lineHeight[3] / 2;
                int leftX = textX - 2;
                int rightX = textX + textWidth + 2;
                if(GameCanvas.upSellSprite != null)
                {
                    GameCanvas.upSellSprite.drawAt(g, leftX, markY, 10);
                    leftX -= GameCanvas.upSellSprite.width + 2;
                    rightX += GameCanvas.upSellSprite.width + 2;
                }
                if(index == cursor)
                {
                    // the selected entry blinks
                    if((GameCanvas.frameCount & 8) != 0)
                        TextDrawer.drawTextSimple(3, g, items[index], textX, textY, 20);
                    arrowSprites[0].drawAt(g, leftX, markY, 10);
                    arrowSprites[1].drawAt(g, rightX, markY, 6);
                } else
                {
                    TextDrawer.drawTextSimple(3, g, items[index], textX, textY, 20);
                }
            } else
            if(type == 1 && index == cursor)
            {
                // A selected list entry draws plainly when enabled, or through `drawText` with
                // extra colour arguments when not.
                if(itemEnabled[index])
                {
                    TextDrawer.drawTextSimple(3, g, items[index], centerX, textY, 17);
                    TextDrawer.stringWidth(3, items[index]);
                    y += 0;
                } else
                {
                    TextDrawer.drawText(3, g, items[index], centerX, textY, 17, 0, 0xffff);
                }
            } else
            {
                TextDrawer.drawTextSimple(3, g, items[index], centerX, textY, 17);
                if(showDownArrow)
                    g.drawImage(arrowDownImage, canvas.canvasWidth - arrowDownImage.getWidth() >> 1, height + arrowDownImage.getHeight() * 2, 0);
                if(showUpArrow)
                    g.drawImage(arrowUpImage, canvas.canvasWidth - arrowUpImage.getWidth() >> 1, height + arrowUpImage.getHeight() - 2, 0);
            }
            y += lineHeight;
            textY += lineHeight;
        }

        titleBottom += 0;
        if(type != 0 && items.length > visibleRows || scrollOffset > 0);
        if(type != 0 && items.length > visibleRows || scrollOffset + visibleRows < items.length);
    }

    /**
     * Loads the shared images the first time they are needed; a failed load is printed and retried
     * on the next paint because the field stays null. Position is then offset by `posX`/`posY`,
     * and drawing follows `type`, ending with the opening fade for most types.
     */
    public void paintScreen(Graphics g, int x, int y)
    {
        try
        {
            if(backImage == null)
                backImage = Image.createImage("/fanhui.png");
            if(menuImage == null)
                menuImage = Image.createImage("/caidan.png");
            if(arrowDownImage == null)
                arrowDownImage = Image.createImage("/arrow_down.png");
            if(arrowUpImage == null)
                arrowUpImage = Image.createImage("/arrow_up.png");
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        x += posX;
        y += posY;
        if(type == 4 || type == 1 || type == 5 || type == 0)
        {
            if(type == 5)
                g.setColor(0x10000);
            if(type == 0)
            {
                g.setColor(0);
                g.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
                paintMenu(g, x, y, anchor);
                g.drawImage(backImage, canvas.canvasWidth - backImage.getWidth(), canvas.canvasHeight - backImage.getHeight(), 0);
            } else
            {
                paintMenu(g, x, y, anchor);
                g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
                // The background strip is drawn unless a save was just made; then the timer is
                // advanced once per paint.
                if(!saved)
                {
                    g.drawImage(backgroundImage, 0, canvas.canvasHeight - backgroundImage.getHeight(), 0);
                } else
                {
                    // show the save confirmation for a few frames
                    successTimer++;
                    // The timer is advanced before this test, so the confirmation box shows for 19
                    // paints.
                    if(successTimer < 20)
                    {
                        canvas.drawRoundButton(100, 140, canvas.canvasWidth - 200, 30, 0x123335, g);
                        g.setColor(0xff0000);
                        g.drawString("\u5B58\u6863\u6210\u529F", FadeOverlay.screenWidth >> 1, 150, 17);
                        g.drawImage(backImage, canvas.canvasWidth - backImage.getWidth(), canvas.canvasHeight - backImage.getHeight(), 0);
                    }
                    if(successTimer >= 20);
                }
                g.drawImage(backImage, canvas.canvasWidth - backImage.getWidth(), canvas.canvasHeight - backImage.getHeight(), 0);
            }
        } else
        if(type == 3)
        {
            // Inventory screen: a backdrop frame, quest texts when both ids are set (otherwise a
            // fixed string), then three slots. An empty slot (-1) only advances the text row; each
            // slot advances it by 27 plus one text line.
            GameUi.cursorSprite.setSequence(1);
            GameUi.cursorSprite.setFrameOffset(0);
            GameUi.cursorSprite.render(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
            if(game.titleTextId != -1 && game.endingTextId != -1)
            {
                TextDrawer.drawTextSimple(3, g, GameCanvas.getText(game.titleTextId), GameCanvas.screenWidth >> 1, 35, 17);
                TextDrawer.drawTextSimple(3, g, GameCanvas.getText(game.endingTextId), GameCanvas.screenWidth >> 1, 51, 17);
            } else
            {
                TextDrawer.drawTextSimple(3, g, "\u5F53\u524D\u6CA1\u6709\u4EFB\u52A1", GameCanvas.screenWidth >> 1, 48, 17);
            }
            int rowY = 85;
            for(int slot = 0; slot <= 2; slot++)
            {
                int nameX = 110;
                int valueOffset = 100;
                byte item = game.inventory[slot][0];
                if(item == -1)
                {
                    rowY += 27;
                } else
                {
                    game.shopItemSprite.setSequence(slot);
                    game.shopItemSprite.setFrameOffset(item);
                    // The item sprite's y comes from the slot number alone, not from `rowY`.
                    game.shopItemSprite.render(g, 55, 88 + 50 * slot);
                    GameUtil.drawOutlinedText(g, GameCanvas.getText(game.shopItemIds[slot][item]), nameX, rowY, 0, 65535, 36, GameUtil.defaultFont);
                    GameUtil.drawOutlinedText(g, game.getShopStat(slot, 0) + "", nameX + valueOffset, rowY, 0, 65535, 36, GameUtil.defaultFont);
                    rowY += 27;
                }
                rowY += TextDrawer.lineHeight[3];
            }

            g.drawImage(backImage, canvas.canvasWidth - backImage.getWidth(), canvas.canvasHeight - backImage.getHeight(), 0);
        } else
        if(type == 2)
        {
            drawingOverlay = false;
            int lineY = y + textOffsetY;
            int textX = x;
            GameUi.cursorSprite.setSequence(8);
            GameUi.cursorSprite.setFrameOffset(0);
            GameUi.cursorSprite.render(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
            // Bit 4 uses a fixed 16-pixel text margin instead of half a tile.
            if((anchor & 4) != 0)
                textX += 16;
            else
                textX += halfTileWidth;
            if(trailingIcon != null)
            {
                int iconX = x;
                if(anchorSide == 8)
                    iconX += width - trailingIcon.width;
                else
                    textX += trailingIcon.width;
                // During the first 500 ms the trailing icon is drawn with a gradient keyed to
                // `animTime`, then drawn normally.
                if(animTime < 500)
                    GameUi.fillRectGradient(g, 0, animTime, 500, 2, trailingIcon, iconX, (y + height) - trailingIcon.height, trailingIcon.width, trailingIcon.height);
                else
                    trailingIcon.drawAt(g, iconX, y + height, 36);
            }
            if(iconIndex != -1)
            {
                GameUi.iconSprite.setSequence(0);
                GameUi.iconSprite.setFrameOffset(iconIndex);
                GameUi.iconSprite.render(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
            }
            for(int row = 0; row < visibleRows; row++)
            {
                int index = scrollOffset + row;
                // Lines after the one being revealed are not drawn yet. The current line is cut at
                // `charIndex`, which `update` never lets exceed the line's length.
                if(index > lineIndex)
                    break;
                int lineX = textX;
                // Centred lines are placed within the full box width, ignoring the side margins.
                if(centered)
                    lineX = x + (width - TextDrawer.stringWidth(3, items[index])) / 2;
                if(index != lineIndex)
                {
                    TextDrawer.drawTextSimple(3, g, items[index], lineX, lineY, 0);
                } else
                {
                    TextDrawer.drawTextSimple(3, g, items[index].substring(0, charIndex), lineX, lineY, 0);
                }
                lineY += lineHeight;
            }

        } else
        if(type == 6)
        {
            GameCanvas.ambientImage.render(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
            GameCanvas.foregroundImage.setSequence(cursor);
            GameCanvas.foregroundImage.render(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
        }
        // For types other than dialogs and the carousel, the inner area is covered for the first
        // 500 ms by a tint. Its alpha byte comes from `blendColor` over `animTime` out of 500 and
        // is shifted into the top 8 bits.
        if(type != 2 && type != 6 && animTime < 500)
        {
            // fade the menu in while it opens
            int color = GameUi.blendColor(255, 0, animTime, 500) << 24 | 0x10000;
            FadeOverlay.drawTintedRect(g, color, x + leftInset(anchor), y + topInset(anchor), innerWidth(width, anchor), innerHeight(height, anchor));
        }
    }

    /**
     * Fills the box first when asked, then tiles its edges and stamps the corners. A set bit in
     * `sides` omits an edge; a corner appears only when both of its edges do.
     */
    public static void drawBorderedBox(Graphics g, int left, int top, int boxWidth, int boxHeight, 
            int sides, boolean fill)
    {
        if(fill)
        {
            g.setColor(0x10000);
            g.fillRect(left, top, boxWidth, boxHeight);
        }
        // a set bit in sides leaves that edge out
        boolean hasLeft = (sides & 4) == 0;
        boolean hasRight = (sides & 8) == 0;
        boolean hasTop = (sides & 1) == 0;
        boolean hasBottom = (sides & 2) == 0;
        // Counts the edge tiles between corners, adding one for a partial remainder and one for
        // each missing corner. With a width of 50 and 8-pixel tiles: 50 / 8 - 2 = 4, plus 1 for
        // the remainder gives 5. Those tiles span x + 8 to x + 48, overlapping the right corner at
        // x + 42.
        int columns = boxWidth / tileWidth - 2;
        if(boxWidth % tileWidth != 0)
            columns++;
        if(!hasLeft)
            columns++;
        if(!hasRight)
            columns++;
        int rows = boxHeight / tileHeight - 2;
        if(boxHeight % tileHeight != 0)
            rows++;
        if(!hasTop)
            rows++;
        if(!hasBottom)
            rows++;
        int tileX = left;
        if(hasLeft)
            tileX += tileWidth;
        // Bottom and right edges are pinned flush to the box's far side, so partial tiles overlap
        // inward.
        int bottom = (top + boxHeight) - tileHeight;
        for(int column = 0; column < columns; column++)
        {
            if(hasTop)
                borderTiles[4].drawAt(g, tileX, top);
            if(hasBottom)
                borderTiles[5].drawAt(g, tileX, bottom);
            tileX += tileWidth;
        }

        int tileY = top;
        if(hasTop)
            tileY += tileHeight;
        int right = (left + boxWidth) - tileWidth;
        for(int row = 0; row < rows; row++)
        {
            if(hasLeft)
                borderTiles[6].drawAt(g, left, tileY);
            if(hasRight)
                borderTiles[7].drawAt(g, right, tileY);
            tileY += tileHeight;
        }

        // Corners are drawn after the edges so they cover any edge tile that overran into them.
        if(hasLeft && hasTop)
            borderTiles[0].drawAt(g, left, top);
        if(hasRight && hasTop)
            borderTiles[1].drawAt(g, right, top);
        if(hasLeft && hasBottom)
            borderTiles[2].drawAt(g, left, bottom);
        if(hasRight && hasBottom)
            borderTiles[3].drawAt(g, right, bottom);
    }

}
