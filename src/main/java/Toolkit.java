public final class Toolkit {

    // Two shorts in one int: a in the high and b in the low 16 bits.
    public static int pack(short a, short b) {
        return a << 16 | b & 0xffff;
    }

    public static short childCount(Container container) {
        return (short) container.childCount;
    }

    // The grid's entries are Nodes (select focuses them); each is drawn by the Widget it owns.
    public static Widget itemAt(int index, GridView grid) {
        return (Widget) grid.items[index].owner;
    }

    public static void addChild(Container container, Widget child) {
        LayoutUtil.addChild(container, child);
    }

    public static void setVisible(boolean visible, Container container) {
        LayoutUtil.setVisible(visible, container);
    }

    public static void setVisible(boolean visible, Control control) {
        Action.showControl(visible, control);
    }

    // Width spanned by the children of the list's content.
    public static short contentWidth(ListView list) {
        int span = GameCore.getSpan(list.content, 0);
        return (short) ((short) span - (short) (span >> 16));
    }

    public static void scrollTo(short x, short y, Container content) {
        content.scrollX = x;
        content.scrollY = y;
        LayoutUtil.invalidate(content);
    }

    /**
     * Draws glyph code of the atlas at (x, y) and returns the x the next glyph starts from. Only
     * the first glyph of a run is drawn without its left bearing, so text starts flush at x.
     */
    public static short drawGlyph(GlyphAtlas glyphs, Surface surface, int code, short x, short y, boolean first, BitmapFont font) {
        short[] rects = glyphs.rects;
        int base = code * 5;
        short width = rects[base + 2];
        short height = rects[base + 3];
        short bearing = rects[base + 4];
        if (!first) {
            x += bearing;
        }
        GameCore.drawClippedImage(glyphs.image, x, y, rects[base], rects[base + 1], width, height, 0, surface);
        return (short) (x + width);
    }

    // Index of the kerning pair for the two glyphs, or -1 when the font has none for them.
    public static int kerningIndex(short previous, short glyph, BitmapFont font) {
        DataSet[] pairs = font.kerningPairs;
        if (pairs == null) {
            return -1;
        }
        int key = previous << 16 | glyph & 0xffff;
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].values[0] == key) {
                return i;
            }
        }
        return -1;
    }

    public static Resource getResource(int id) {
        return GameCore.getHandle(id).resource;
    }

    // A new command that copies the template command stored as object index of the resource.
    public static Command createCommand(Resource resource, int index) {
        Command template = (Command) resource.objects[index];
        Command command = new Command();
        command.code = template.code;
        command.type = template.type;
        command.toggled = template.toggled;
        return command;
    }

    // Collects up to dependents.length resources that depend on id; returns how many were found.
    public static int findDependents(int id, int[] dependents, DependencyTable table) {
        int found = 0;
        for (int i = 0; i < table.count && found < dependents.length; i++) {
            if (table.ids[i] == id) {
                dependents[found++] = table.dependents[i];
            }
        }
        return found;
    }

    public static void prepare(Archive archive) {
        if (archive.stream == null) {
            archive.stream = new InputReader();
        }
    }

    // The header byte of the resource; non-zero holds the resource back from loading.
    public static int readHeader(Resource resource) {
        return resource.stream.read();
    }

    public static int readCount(Resource resource) {
        return resource.stream.readShort() & 0xffff;
    }

    public static void ensureCapacity(int capacity, Text text) {
        if (text.items == null) {
            text.items = new short[capacity];
        } else if (text.items.length < capacity) {
            short[] items = new short[Math.max(capacity, text.items.length * 2)];
            System.arraycopy(text.items, 0, items, 0, text.size);
            text.items = items;
        }
    }

    public static String toJavaString(Text text) {
        short[] chars = text.chars;
        char[] out = new char[chars.length];
        for (int i = 0; i < chars.length; i++) {
            out[i] = (char) chars[i];
        }
        return new String(out);
    }

    public static Text substring(Text text, int start, int end) {
        short[] chars = new short[end - start];
        System.arraycopy(text.chars, start, chars, 0, end - start);
        Text result = new Text(chars, text.kind);
        return result;
    }

    // Holds resource section while it is in use (the more-games menu needs section 12).
    public static void beginSection(int section) {
        ResourceHandle handle = GameCore.getHandle(section);
        handle.refCount++;
        Resource resource = handle.resource;
        if (resource != null && resource.state != 6) {
            GameCore.loadResource(resource);
        }
    }

    public static void endSection(int section) {
        GameCore.releaseHandle(GameCore.getHandle(section));
    }

    // Board cells: on the round board 0 is the centre, 1 to 30 the spokes, 31 on the outer ring.
    public static int kindOf(short cell) {
        if (cell >= 31 && (cell - 31) % 7 == 0) {
            // junction of a spoke with the outer ring
            return 1;
        }
        return 0;
    }

    public static int sectorOf(short cell) {
        if (cell == 0) {
            return 0;
        }
        if (cell >= 31) {
            return cell - 31;
        }
        return (cell - 1) / 5 * 7;
    }

    public static int rowOf(short cell, Board board) {
        return cell / board.columns;
    }

    // Grid position (row, column packed) of the cell next to cell: 0 right, 1 left, 2 up, 3 down.
    public static int neighbourPosition(short cell, int direction, Board board) {
        int row = rowOf(cell, board);
        int column = GameCore.columnOf(cell, board);
        if (direction == 0) {
            column++;
        } else if (direction == 1) {
            column--;
        } else if (direction == 2) {
            row--;
        } else {
            row++;
        }
        return pack((short) row, (short) column);
    }

    // The cell at a packed grid position, or -1 off the board.
    public static short cellAt(int position, Board board) {
        int row = (short) (position >> 16);
        int column = (short) position;
        if (row < 0 || column < 0 || column >= board.columns || row >= board.rows) {
            return -1;
        }
        return (short) (row * board.columns + column);
    }

    // Pieces already won.
    public static int countOf(Piece[] pieces) {
        int count = 0;
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] != null && pieces[i].resolved) {
                count++;
            }
        }
        return count;
    }

    public static boolean isComplete(Match match) {
        return countOf(match.pieces) == match.pieces.length;
    }

    public static boolean isAutoPlay(Match match) {
        return match.players[match.current].automatic;
    }
}
