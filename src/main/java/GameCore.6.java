/*
 * Static helpers for a MIDP game: clipped sprite and text drawing, widget layout and scrolling,
 * staged resource loading, key mapping and board moves. They share static state such as context,
 * canvas, resourceCache, playMode and forceGc rather than passing it along. Drawing goes from
 * drawText and drawCell down to glyph and sprite routines, which clip against a Surface before
 * reaching the lcdui Graphics. Layout helpers place the children of containers, then call
 * updateScroll and select so scroll offsets follow the new sizes. Resources step through numbered
 * states in loadResource and are freed by releaseHandle once their reference count drops to zero,
 * which also releases their dependants.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCore {
    public static short[][] tables;
    public static boolean dirty;
    public static int tick;
    public static boolean visible;
    public TextRenderer textRenderer;
    public static short position;
    public InputReader reader;
    /**
     * Supplies the event target used by selectTab and the dependency table that releaseHandle
     * walks.
     */
    public static Context context;
    public static int counter;
    public static boolean enabled;
    public DataTable dataTable;
    public static final int[] lookup;
    public static byte mode;
    public static byte[] buffer;
    public static short selected;
    /**
     * When set, loadResource asks the runtime for a garbage collection after every load.
     */
    public static boolean forceGc;
    public static Settings settings;
    public static byte[] rawBytes;
    public static final int[] offsets;
    public static short status;
    /**
     * canPerform compares this with 1 to decide whether auto-play blocks action 1.
     */
    public static int playMode;
    public static int[] values;
    public ResourceHandle handle;
    /**
     * mapKeyCode falls back to this canvas's getGameAction for keys it does not map itself.
     */
    public static GameCanvas canvas;
    /**
     * Its loading list holds resources that are not yet loaded; releaseHandle removes an
     * unfinished resource from it.
     */
    public static ResourceCache resourceCache;

    /**
     * Draws a sub-rectangle of an image sprite at (x, y) relative to the surface offset,
     * intersected with the surface clip when one is in force. surface must be a GraphicsSurface
     * and sprite an ImageSprite, or the casts throw ClassCastException. Bits 16 to 18 of
     * transform, shifted down, are passed as the MIDP drawRegion transform. The anchor 20 is TOP |
     * LEFT. The graphics clip is left set to the drawn rectangle.
     */
    public static void drawClippedImage(Sprite sprite, short x, short y, short srcX, short srcY, short width, short height, int transform, Surface surface) {
        short screenX = (short) (x + surface.offsetX);
        short screenY = (short) (y + surface.offsetY);
        int rotation = transform & 0x70000;
        int rotatedFlag;
        // The four values are 4 to 7 shifted left by 16. These are the MIDP transforms that turn
        // the image by 90 or 270 degrees.
        if (rotation != 327680 && rotation != 393216 && rotation != 458752 && rotation != 262144) {
            rotatedFlag = 0;
        } else {
            rotatedFlag = 1;
        }
        int rotated = rotatedFlag;
        short clipX;
        short clipY;
        short clipWidth;
        // rotated transforms swap the on-screen width and height
        if (rotatedFlag != 0) {
            clipX = screenX;
            clipY = screenY;
            clipWidth = height;
            height = width;
        } else {
            clipX = screenX;
            clipY = screenY;
            clipWidth = width;
        }
        // Intersects the drawn rectangle with the surface clip. Example: clip from x 0 with width
        // 100 and a draw at x 90 with width 20 gives drawRight 110, capped to 100, leaving a width
        // of 10.
        if (!surface.unclipped) {
            short left = surface.clipX;
            short top = surface.clipY;
            int right = left + surface.clipWidth;
            int drawRight = clipX + clipWidth;
            int bottom = top + surface.clipHeight;
            int drawBottom = clipY + height;
            if (left > clipX) {
                clipX = left;
            }
            if (top > clipY) {
                clipY = top;
            }
            if (right < drawRight) {
                drawRight = right;
            }
            if (bottom < drawBottom) {
                drawBottom = bottom;
            }
            clipWidth = (short) (drawRight - clipX);
            height = (short) (drawBottom - clipY);
        }
        // A rectangle clipped to nothing, or given with zero size, draws nothing.
        if (clipWidth > 0 && height > 0) {
            short destX = clipX;
            short destY = clipY;
            short regionWidth = clipWidth;
            short regionHeight = height;
            int regionX;
            int regionY;
            // Trimming on screen shifts the source region by the same amount. For a quarter turn,
            // screen y maps to source x. Example: if clipping moved the top down by 5, regionX
            // becomes srcX + 5.
            if (rotated != 0) {
                regionX = srcX + (clipY - screenY);
                regionY = srcY + (clipX - screenX);
            } else {
                regionX = srcX + (clipX - screenX);
                regionY = srcY + (clipY - screenY);
            }
            ((GraphicsSurface) surface).graphics.setClip(destX, destY, regionWidth, regionHeight);
            ((GraphicsSurface) surface).graphics.drawRegion(((ImageSprite) sprite).image, regionX, regionY, regionWidth, regionHeight, (transform & 0x70000) >>> 16, destX, destY, 20);
            return;
        }
    }

    /**
     * Lays out a grid whose child 0 is the item container and child 1 is a scroll bar holding up
     * and down arrow buttons. Items are stacked every itemHeight + spacing pixels. The grid needs
     * at least one item, because item 0 supplies the row height.
     */
    public static void layoutGrid(GridView grid, int spacing, int selection, boolean withScrollBar, boolean paged) {
        Container content = (Container) childAt(0, (Container) grid);
        Container scrollBar = (Container) childAt(1, (Container) grid);
        Button upArrow = (Button) childAt(0, scrollBar);
        Button downArrow = (Button) childAt(1, scrollBar);
        short width = grid.width;
        short height = grid.height;
        int contentHeight = height;
        short barHeight = scrollBar.height;
        grid.downArrow = downArrow;
        grid.upArrow = upArrow;
        grid.content = content;
        int count = grid.count;
        short itemHeight = Toolkit.itemAt(0, grid).height;
        int step = itemHeight + spacing;
        // Example: five items 20 high with spacing 4 need 5*20 + 4*4 = 116 pixels. With a height
        // of 100 and a 16 pixel bar, the content height becomes 84 and is then cut to 24 * 3 = 72.
        if (count * itemHeight + (count - 1) * spacing > height) {
            if (withScrollBar) {
                contentHeight = height - barHeight;
                // The scroll bar is moved to the bottom strip that was freed from the content
                // height.
                setPosition(scrollBar.x, (short) (height - barHeight), scrollBar);
            }
            // only whole rows fit into the visible area
            contentHeight = step * (contentHeight / step);
        }
        setSize((short) width, (short) contentHeight, content);
        int itemY = 0;
        // Without overflow this uses the full grid height, so perPage is height / step.
        int perPage = contentHeight / step;
        for (int i = 0; i < count; i++) {
            Widget item = Toolkit.itemAt(i, grid);
            setPosition(item.x, (short) itemY, item);
            // In paged mode each item is stretched to a full page, perPage rows high.
            if (paged) {
                setSize(item.width, (short) (perPage * step), item);
            }
            Toolkit.addChild(content, item);
            itemY += step;
        }
        if (paged) {
            int positions;
            // The number of scroll positions is the item count minus one page plus one, and never
            // less than 1. Example: 5 items with 3 per page give 3 positions.
            if (1 > (positions = count - perPage + 1)) {
                positions = 1;
            }
            grid.count = positions;
            grid.flags &= ~2;
        }
        // Scrolling and selection run only after every item has its final position and size.
        updateScroll((ListView) grid);
        select(selection, false, false, true, grid);
        if (!withScrollBar) {
            Toolkit.setVisible(false, scrollBar);
        }
    }

    /**
     * Draws count characters of text from start. A negative count means through the end of the
     * chars array, and zero draws nothing. Each drawGlyph call returns the advanced x that the
     * next glyph starts from. The first flag stays true until one glyph has actually been drawn.
     * mapChar learns whether each character is the last one, and a zero glyph is skipped.
     */
    public static void drawText(Surface surface, Text text, short x, short y, int start, int count, TextRenderer renderer) {
        FontData font = renderer.font;
        GlyphAtlas glyphs = renderer.glyphs;
        int remaining = count;
        if (count == 0) {
            return;
        }
        if (count < 0) {
            remaining = lengthOf(text.chars) - start;
        }
        int index = start;
        boolean first = true;
        // newer font versions carry kerning pairs
        if (((BitmapFont) font).header[0] > 3) {
            int next = start + 1;
            short ch = text.chars[start];
            boolean last;
            if (remaining == 1) {
                last = true;
            } else {
                last = false;
            }
            short glyph = mapChar(ch, last, (BitmapFont) font);
            for (; remaining > 1; remaining--) {
                short previous = glyph;
                int current = next;
                next++;
                short nextCh = text.chars[current];
                boolean isLast;
                if (remaining == 2) {
                    isLast = true;
                } else {
                    isLast = false;
                }
                glyph = mapChar(nextCh, isLast, (BitmapFont) font);
                if (previous != 0) {
                    int code = glyphIndex(previous, (BitmapFont) font);
                    // A glyph index of 65535 has no entry in the atlas. It is skipped, together
                    // with its kerning.
                    if (code != 65535) {
                        x = Toolkit.drawGlyph(glyphs, surface, code, x, y, first, (BitmapFont) font);
                        first = false;
                        int pair = Toolkit.kerningIndex(previous, glyph, (BitmapFont) font);
                        if (pair != -1) {
                            // Only the second value of the matched kerning pair is used, as an x
                            // adjustment.
                            x += ((BitmapFont) font).kerningPairs[pair].values[1];
                        }
                    }
                }
            }
            if (glyph != 0) {
                int code = glyphIndex(glyph, (BitmapFont) font);
                if (code != 65535) {
                    Toolkit.drawGlyph(glyphs, surface, code, x, y, first, (BitmapFont) font);
                    return;
                }
            }
        } else {
            // The do-while needs remaining to be at least 1 on entry. The non-zero count checked
            // above ensures this for explicit counts.
            do {
                int current = index;
                index++;
                short ch = text.chars[current];
                boolean last;
                if (remaining == 1) {
                    last = true;
                } else {
                    last = false;
                }
                short glyph = mapChar(ch, last, (BitmapFont) font);
                if (glyph != 0) {
                    int code = glyphIndex(glyph, (BitmapFont) font);
                    if (code != 65535) {
                        x = Toolkit.drawGlyph(glyphs, surface, code, x, y, first, (BitmapFont) font);
                        first = false;
                    }
                }
            } while (--remaining != 0);
        }
    }

    /**
     * Advances a resource through its load states. 1 opens the archive entry and reads the header.
     * A non-zero header result moves it to 2, which this call takes no further. 3 skips leading
     * records and sizes the object and table arrays. 4 reads the objects. 6 marks it as loaded.
     * The archive stream is attached to the resource only for the length of the call.
     */
    public static void loadResource(Resource resource) {
        Archive archive = resource.archive;
        Toolkit.prepare(archive);
        InputReader reader = archive.stream;
        if (resource.state == 1) {
            openEntry(archive.entries[resource.entryIndex], reader);
        }
        resource.stream = reader;
        if (resource.state == 1) {
            int next;
            if (Toolkit.readHeader(resource) != 0) {
                next = 2;
            } else {
                next = 3;
            }
            resource.state = (byte) next;
        }
        int objectCount = 0;
        if (resource.state == 3) {
            // The counts are read in stream order: records to skip, then the object count, then
            // the table size.
            int skipCount = Toolkit.readCount(resource);
            for (int i = 0; i < skipCount; i++) {
                skipRecord(resource);
            }
            int total = Toolkit.readCount(resource);
            objectCount = total;
            resource.objectCount = total;
            resource.objects = new Object[total];
            resource.tableSize = Toolkit.readCount(resource);
            resource.table = new Object[resource.tableSize];
            resource.readPos = 0;
            resource.loadedCount = 0;
            resource.state = 4;
        }
        if (resource.state == 4) {
            while (resource.loadedCount < objectCount) {
                // loadedCount is kept on the resource, so the index of the next object to read
                // lives with the resource rather than in this call.
                resource.objects[resource.loadedCount] = readObject((byte) 0, true, true, resource);
                resource.loadedCount++;
            }
            resource.tableIndex = 0;
            // The table is kept only while objects are being read and is released once the
            // resource is loaded.
            resource.table = null;
            resource.state = 6;
        }
        resource.stream = null;
        if (forceGc) {
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Turns a raw key code into an internal action number, with 0 for no action. Digits '0' to '9'
     * (codes 48 to 57) become 17 to 26, so '5' (53) gives 22. '*' (42) gives 16 and '#' (35) gives
     * 15.
     */
    public static int mapKeyCode(int keyCode, GameCanvas source) {
        if (keyCode == -9996) {
            return 1;
        }
        if (keyCode == -9997) {
            return 2;
        }
        if (keyCode == -9998) {
            return 3;
        }
        if (keyCode == -9999) {
            return 4;
        }
        if (keyCode == 99999) {
            return 9;
        }
        if (keyCode == -8) {
            return 10;
        }
        if (keyCode == 42) {
            return 16;
        }
        if (keyCode == 35) {
            return 15;
        }
        if (keyCode == -5) {
            return 7;
        }
        if (keyCode == -6) {
            return 13;
        }
        if (keyCode == -7) {
            return 14;
        }
        if (keyCode == -10) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        int action;
        if (keyCode >= 48 && keyCode <= 57) {
            action = keyCode - 48 + 17;
        } else {
            switch (keyCode) {
                case 0:
                    action = 0;
                    break;
                case 35:
                    action = 15;
                    break;
                case 42:
                    action = 16;
                    break;
                default:
                    if (keyCode >= 48 && keyCode <= 57) {
                        action = keyCode - 48 + 17;
                    } else {
                        switch (keyCode) {
                            // Code 8 maps to 10, the same action as -8 above.
                            case 8:
                                action = 10;
                                break;
                            case 35:
                                action = 15;
                                break;
                            case 42:
                                action = 16;
                                break;
                            default:
                                action = 0;
                                break;
                        }
                    }
                    if (action != 0) {
                        break;
                    }
                    // fall back to the canvas game actions
                    try {
                        switch (((Canvas) canvas).getGameAction(keyCode)) {
                            case 1:
                                action = 1;
                                break;
                            case 2:
                                action = 3;
                                break;
                            case 5:
                                action = 4;
                                break;
                            case 6:
                                action = 2;
                                break;
                            case 8:
                                action = 7;
                                break;
                            default:
                                break;
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
            }
        }
        return action;
    }

    /**
     * Outside mode 1, a turn may end only in phase 1 when the piece count equals the current
     * player's target and remaining is at most zero. With extraTurn set, remaining must be below
     * zero. Example: remaining 0 with extraTurn gives bonus 1, so the answer is false. In mode 1
     * the answer comes from Toolkit.isComplete.
     */
    private static boolean canFinishTurn(Match match) {
        if (match.mode != 1) {
            Player player = match.players[match.current];
            int reachedFlag;
            if (Toolkit.countOf(match.pieces) == player.target) {
                reachedFlag = 1;
            } else {
                reachedFlag = 0;
            }
            int reached = reachedFlag;
            int doneFlag;
            if (player.remaining <= 0) {
                doneFlag = 1;
            } else {
                doneFlag = 0;
            }
            int done = doneFlag;
            int bonus;
            if (match.extraTurn && player.remaining == 0) {
                bonus = 1;
            } else {
                bonus = 0;
            }
            if (match.phase == 1 && reached != 0 && done != 0 && bonus == 0) {
                return true;
            }
            return false;
        }
        if (match.phase == 1 && Toolkit.isComplete(match)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the cell reached from cell in the given direction. Boards other than shape 3 go
     * through grid positions. On the round board, cell 0 is the centre, and its neighbour in
     * direction d is d*5 + 1, the innermost cell of group d.
     */
    public static short neighbour(short cell, int direction, Board board) {
        short result;
        if (board.shape != 3) {
            result = Toolkit.cellAt(Toolkit.neighbourPosition(cell, direction, board), board);
        } else if (cell == 0) {
            result = (short) (direction * 5 + 1);
        } else {
            // round board: rings of 42 sectors around the centre cell
            int kind = Toolkit.kindOf(cell);
            int ring = ringOf(cell);
            int sector = Toolkit.sectorOf(cell);
            if (kind == 1) {
                if (direction == 0) {
                    // Java's % keeps the sign of the dividend, so -1 % 42 is -1. Adding 42 wraps
                    // sector 0 back to 41.
                    int wrapped = (sector + 1) % 42;
                    if (wrapped < 0) {
                        wrapped += 42;
                    }
                    sector = wrapped;
                } else if (direction == 1) {
                    int wrapped = (sector - 1) % 42;
                    if (wrapped < 0) {
                        wrapped += 42;
                    }
                    sector = wrapped;
                } else {
                    ring--;
                }
            } else if (kind != 2 && (kind != 0 || ring != 6)) {
                if (direction == 0) {
                    ring++;
                } else if (ring == 1) {
                    ring = 0;
                    sector = 0;
                } else {
                    ring--;
                }
            } else if (direction == 0) {
                int wrapped = (sector + 1) % 42;
                if (wrapped < 0) {
                    wrapped += 42;
                }
                sector = wrapped;
            } else {
                int wrapped = (sector - 1) % 42;
                if (wrapped < 0) {
                    wrapped += 42;
                }
                sector = wrapped;
            }
            short encoded;
            // Rings 0 to 5 use one cell per block of 7 sectors: block*5 + ring, so ring 2 sector
            // 15 gives 2*5 + 2 = 12. Ring 6 has one cell per sector, numbered from 31, so sector
            // 10 gives 41.
            if (ring < 6) {
                encoded = (short) (sector / 7 * 5 + ring);
            } else {
                encoded = (short) (31 + sector);
            }
            result = encoded;
        }
        return result;
    }

    /**
     * Side 1 puts tab into the right slot at x 96, moves the old right tab to x 66 and hides
     * controls 41 and 42. Any other side puts tab into the left slot at x 66 and moves the old
     * left tab to x 96. Either way, the chosen tab number 1 or 2 is posted to the context's event
     * target.
     */
    public static void selectTab(Button tab, int side, TabBar bar) {
        Resource resource = Toolkit.getResource(131088);
        EventTarget target = context.eventTarget;
        int selectedTab;
        if (side == 1) {
            selectedTab = 1;
            setActiveTab(1);
            Command command = Toolkit.createCommand(resource, 25);
            int code = command.code;
            command.source = tab;
            command.code = code;
            command.argument = 0;
            command.argument = 0;
            Widget previous = bar.rightTab;
            if (previous != null) {
                setPosition((short) 66, previous.y, previous);
            }
            bar.rightTab = tab;
            setPosition((short) 96, tab.y, tab);
            Control first = controlById(41);
            Control second = controlById(42);
            Toolkit.setVisible(false, first);
            Toolkit.setVisible(false, second);
        } else {
            selectedTab = 2;
            setActiveTab(2);
            Command command = Toolkit.createCommand(resource, 26);
            int code = command.code;
            command.source = tab;
            command.code = code;
            command.argument = 0;
            command.argument = 0;
            if (bar.leftTab != null) {
                setPosition((short) 96, bar.leftTab.y, bar.leftTab);
            }
            bar.leftTab = tab;
            setPosition((short) 66, tab.y, tab);
        }
        postEvent(selectedTab, 65536, 0, false, target);
    }

    /**
     * Walks the board depth first from start and records every branch that cannot be extended, up
     * to maxDepth cells, as a path in paths. The fixed arrays of 10 limit maxDepth to 9. Each
     * paths entry must already exist, because cells are appended to it. Returns the number of
     * paths stored. Example: with maxDepth 1, start has no children and becomes the only path.
     */
    private static int collectPaths(Board board, short start, short previous, Text[] paths, int maxDepth) {
        short[] cells = new short[10];
        int[] remaining = new int[10];
        boolean[] extended = new boolean[10];
        // Slot 0 holds the previous cell, so the walk never steps straight back to where it came
        // from.
        cells[0] = previous;
        cells[1] = start;
        remaining[0] = 0;
        int firstCount;
        if (1 >= maxDepth) {
            firstCount = 0;
        } else {
            firstCount = neighbourCount(start, board);
        }
        remaining[1] = firstCount;
        extended[0] = true;
        extended[1] = false;
        int pathCount = 0;
        int depth = 1;
        // depth-first walk; every branch that cannot be extended ends a path
        while (depth > 0) {
            // remaining counts down the directions left to try at each depth, so directions are
            // tried from the highest index down to 0.
            int left = remaining[depth] - 1;
            remaining[depth] = left;
            if (left >= 0) {
                short from = cells[depth - 1];
                short next = neighbour(cells[depth], remaining[depth], board);
                if (next != from) {
                    // Marking the parent as extended stops it from being recorded as an end once
                    // its children are done.
                    extended[depth] = true;
                    depth++;
                    cells[depth] = next;
                    int slot = depth;
                    int count;
                    if (depth >= maxDepth) {
                        count = 0;
                    } else {
                        count = neighbourCount(next, board);
                    }
                    remaining[slot] = count;
                    extended[depth] = false;
                }
                continue;
            }
            if (!extended[depth]) {
                int found = pathCount;
                int length = depth;
                short end = cells[depth];
                int i = pathCount - 1;
                while (true) {
                    if (i < 0) {
                        Text path = paths[found];
                        for (int j = 1; j <= length; j++) {
                            short cell = cells[j];
                            int size = path.size;
                            int newSize = size + 1;
                            Toolkit.ensureCapacity(newSize, path);
                            path.items[size] = cell;
                            path.size = newSize;
                        }
                        pathCount = found + 1;
                        break;
                    }
                    Text other = paths[i];
                    // skip paths ending on a cell already reached
                    if (elementAt(sizeOf(other) - 1, other) == end) {
                        pathCount = found;
                        break;
                    }
                    i--;
                }
            }
            depth--;
        }
        return pathCount;
    }

    /**
     * Scrolls the list so its items start at the content origin. A centred list that fits instead
     * receives half the free space as a negative offset. The items are refreshed and relaid even
     * when the list is empty.
     */
    public static void updateScroll(ListView list) {
        if (list.count > 0) {
            Widget first = firstItem(list);
            Widget last = lastItem(list);
            Container content = list.content;
            int overflow;
            if (list.vertical) {
                if (contentHeight(list) > content.height) {
                    overflow = 1;
                } else {
                    overflow = 0;
                }
            } else if (Toolkit.contentWidth(list) > content.width) {
                overflow = 1;
            } else {
                overflow = 0;
            }
            short scrollX = content.scrollX;
            short scrollY = content.scrollY;
            if (list.centered && overflow == 0) {
                if (list.vertical) {
                    // Example: content height 100, first.y 0, last item at y 40 and 20 high gives
                    // 100 + 0 - 59 = 41, so the offset is -41/2 = -20 after Java's truncating
                    // division.
                    scrollY = (short) (-(content.height + first.y - (short) (last.y + last.height - 1)) / 2);
                } else {
                    scrollX = (short) (-(content.width + first.x - (short) (last.x + last.width - 1)) / 2);
                }
            } else if (list.vertical) {
                scrollY = first.y;
            } else {
                scrollX = first.x;
            }
            Toolkit.scrollTo(scrollX, scrollY, content);
        }
        refreshItems(list);
        list.relayout();
    }

    /**
     * When flag is non-zero and the MG_PRODUCTS text is non-empty and differs from the NULL text,
     * builds the more-games menu inside section 12. flag is stored in options only if that menu
     * ends up with entries.
     */
    public static void checkMoreGames(int flag, MenuOptions options) {
        if (flag != 0) {
            Text products = new Text(Toolkit.toJavaString(getText("MG_PRODUCTS")), 2);
            if (lengthOf(products.chars) > 0 && !textEquals(getText("NULL"), products)) {
                Text header = getText("hdr");
                setTitle(Toolkit.toJavaString(Toolkit.substring(header, 0, lengthOf(header.chars))));
                setScreenMode(0);
                Toolkit.beginSection(12);
                Menu menu = new Menu();
                Text moreGames = getText("moregames");
                fillMenu(Toolkit.toJavaString(Toolkit.substring(moreGames, 0, lengthOf(moreGames.chars))), menu);
                showMenu(menu);
                int hasEntries;
                if (menu.entries.length > 0) {
                    hasEntries = 1;
                } else {
                    hasEntries = 0;
                }
                Toolkit.endSection(12);
                if (hasEntries != 0) {
                    options.moreGames = flag;
                }
            }
        }
    }

    /**
     * Decrements the handle's reference count and unloads its resource at zero. Then every
     * dependant found in the dependency table, up to 7, is released in turn, recursively, even
     * when this count has not reached zero. A handle already at zero goes to -1 and is not
     * unloaded.
     */
    public static void releaseHandle(ResourceHandle handle) {
        DependencyTable dependencies = context.dependencies;
        handle.refCount--;
        int refs = handle.refCount;
        int id = handle.id;
        if (refs == 0) {
            Resource resource = handle.resource;
            if (resource != null) {
                // A resource still loading is always cancelled. A loaded or idle one loses its
                // objects only when canUnload agrees. The handle lets go of the resource in either
                // case.
                if (canUnload(resource) || resource.state != 6 && resource.state != 0) {
                    if (resource.state != 6 && resource.state != 0) {
                        // still loading: drop it from the pending list
                        resourceCache.loading.removeElement(resource);
                        resource.state = 0;
                    } else {
                        resource.objects = null;
                        resource.state = 0;
                    }
                }
                handle.resource = null;
            }
            handle.refCount = 0;
        }
        int[] dependents = new int[7];
        int count = Toolkit.findDependents(id, dependents, dependencies);
        for (int i = 0; i < count; i++) {
            releaseHandle(getHandle(dependents[i]));
        }
    }

    /**
     * Draws the sprite for one cell when its row lies in the inclusive range from minRow to
     * maxRow, and reports whether it did. Types 0 and 1 use frame 0. Other types use frame 1 +
     * colour, and special types add 7 more. Example: special colour 2 gives frame 10.
     */
    public static boolean drawCell(short cell, int minRow, int maxRow, Board board, Surface surface, SpriteSheet sheet) {
        int row = Toolkit.rowOf(cell, board);
        int column = columnOf(cell, board);
        if (row <= maxRow && row >= minRow) {
            int type = cellType(cell, board);
            int frame;
            if (type != 0 && type != 1) {
                boolean special = isSpecialType(type);
                int color = cellColor(cell, board);
                if (color == 8) {
                    color = board.firstColor;
                } else if (color == 7) {
                    color = board.secondColor;
                } else if (special && color == 6) {
                    // Example: special cell 20 with colour 6 takes colour 20 % 6 = 2.
                    color = cell % 6;
                }
                int base = 1 + color;
                frame = base;
                if (special) {
                    frame = base + 8 - 1;
                }
            } else {
                frame = 0;
            }
            // screen position packed as x in the high and y in the low 16 bits
            int packed = cellPosition(row, column, type);
            short x = (short) (packed >> 16);
            short y = (short) (packed & 0xffff);
            // Frame 15 draws nothing, yet the cell still counts as drawn.
            if (frame != 15) {
                Sprite sprite = sheet.sprites[frame];
                drawImage(sprite, x, y, (short) 0, (short) 0, sprite.width, sprite.height, surface);
            }
            return true;
        }
        return false;
    }

    /**
     * Action 12 is always refused. Every other action is allowed once, tracked by bit 1 << action
     * in usedActions: action 3 uses bit 8. The match must not be waiting, the current player must
     * be ready and this player active. Under auto-play with playMode 1, action 1 is blocked.
     */
    public static boolean canPerform(Match match, int action, Player player) {
        int autoFlag;
        if (Toolkit.isAutoPlay(match) && playMode == 1) {
            autoFlag = 1;
        } else {
            autoFlag = 0;
        }
        int automatic = autoFlag;
        int isFirst;
        if (action == 1) {
            isFirst = 1;
        } else {
            isFirst = 0;
        }
        if (action != 12) {
            int used;
            if ((player.usedActions & 1 << action) != 0) {
                used = 1;
            } else {
                used = 0;
            }
            if (used == 0 && !isWaiting(match) && isReady(match.players[match.current]) && player.active && (automatic == 0 || isFirst == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the smallest start and largest end of the children along an axis, packed by
     * Toolkit.pack: x and width for axis 0, y and height otherwise. Child 0 seeds both values, and
     * the loop covers the rest from the last child down to index 1. Example: children spanning x
     * 10 to 30 and 50 to 55 give 10 and 55. An empty container gives 0 and 0.
     */
    public static int getSpan(Container container, int axis) {
        short count = Toolkit.childCount(container);
        short min = 0;
        short max = 0;
        if (count > 0) {
            Widget child = childAt(0, container);
            short start;
            if (axis == 0) {
                start = child.x;
            } else {
                start = child.y;
            }
            short size;
            if (axis == 0) {
                size = child.width;
            } else {
                size = child.height;
            }
            min = start;
            max = (short) (start + size);
        }
        for (int i = count - 1; i > 0; i--) {
            Widget child = childAt(i, container);
            short start;
            if (axis == 0) {
                start = child.x;
            } else {
                start = child.y;
            }
            short size;
            if (axis == 0) {
                size = child.width;
            } else {
                size = child.height;
            }
            short newMin = start;
            if (min < start) {
                newMin = min;
            }
            min = newMin;
            short newMax;
            if (max > (newMax = (short) (start + size))) {
                newMax = max;
            }
            max = newMax;
        }
        return Toolkit.pack(min, max);
    }

    /**
     * Child 0 of the panel must be a Scroller. Directions 0 and 1 use its start point and
     * directions 2 and 3 its end point. Directions 0 and 3 negate the pair, so direction 0 yields
     * minus the start and direction 3 minus the end.
     */
    public static int getOffset(int direction, Panel panel, Toolkit toolkit) {
        int dx;
        int dy;
        if (direction != 2 && direction != 3) {
            dx = (short) ((Scroller) (Container) childAt(0, panel)).startX();
            dy = (short) ((Scroller) (Container) childAt(0, panel)).startY();
        } else {
            dx = (short) ((Scroller) (Container) childAt(0, panel)).endX();
            dy = (short) ((Scroller) (Container) childAt(0, panel)).endY();
        }
        if (direction == 3 || direction == 0) {
            dx = -dx;
            dy = -dy;
        }
        return Toolkit.pack((short) dx, (short) dy);
    }
}
