public final class GameCore {
    public static short[][] grid; // string offsets per group
    public static boolean muted;
    public static int level2;
    public static short lastKey;
    public static short[] shortBuffer;
    public static int counter2;
    public static boolean paused;
    public static short lastWidth;
    public Panel panel;
    public static final int[] colorTable;
    public static short offset;
    public static byte language;
    public static byte[] buffer2; // string encoding per language
    public static short cursorY;
    public static String logPrefix;
    public static short[] chunkCounts; // strings per chunk
    public Renderer renderer;
    public static Profile profile;
    public static final int[] kerningTable;
    public static byte byteMode;
    public static int counter;
    public Handler handler;
    public static byte[] chunkFlags; // per-chunk flags
    public static byte[][] byteRows; // loaded strings per group
    public static Cell activeGame;
    public static boolean debugEnabled;
    public static byte[] chunkGroups; // group ID per chunk
    public static Midlet app2;

    private static void readCell(Buffer buffer, Cell cell) {
        if (buffer.c) {
            cell.f = readByte(buffer);
            cell.m = readByte(buffer);
            byte slotCount = readByte(buffer);
            cell.x = slotCount;
            cell.j = LayoutUtil.readInt(buffer);
            cell.l = readByte(buffer);
            cell.n = readByte(buffer);
            cell.y = readByte(buffer);
            cell.q = readByte(buffer) == 1;
            cell.i = readByte(buffer) == 1;
            cell.k = LayoutUtil.readInt(buffer);
            cell.u = readByte(buffer);
            cell.p = readByte(buffer);
            LayoutParams params = cell.t;
            if (buffer.c) {
                params.a = LayoutUtil.readInt(buffer);
                params.e = LayoutUtil.readInt(buffer);
                params.h = LayoutUtil.readInt(buffer);
                params.d = LayoutUtil.readInt(buffer);
                params.k = readByte(buffer) == 1;
                params.c = LayoutUtil.readInt(buffer);
                params.b = LayoutUtil.readInt(buffer);
                params.i = readByte(buffer) == 1;
                params.g = true;
                byte[] extra = params.j;
                // stored length, always 3
                LayoutUtil.readInt(buffer);
                for (int i = 0; i < 3; i++) {
                    extra[i] = readByte(buffer);
                }
            }
            LayoutUtil.allocateSlots((int) slotCount, cell);
            for (int i = 0; i < slotCount; i++) {
                Slot slot = new Slot(buffer, 1);
                cell.o[i] = slot;
            }
            Grid cellGrid = cell.v;
            byte type = cellGrid.a;
            if (type != 3) {
                if (type == 1 && buffer.c) {
                    cellGrid.b = readByte(buffer);
                    cellGrid.c = readByte(buffer);
                }
            } else if (buffer.c) {
                counter = LayoutUtil.readInt(buffer);
            }
            cell.a = readByte(buffer);
        }
    }

    private static void writeCell(Buffer buffer, Cell cell) {
        LayoutUtil.writeByte((byte) cell.f, buffer);
        LayoutUtil.writeByte((byte) cell.m, buffer);
        LayoutUtil.writeByte((byte) cell.x, buffer);
        LayoutUtil.writeInt(cell.j, buffer);
        LayoutUtil.writeByte((byte) cell.l, buffer);
        LayoutUtil.writeByte((byte) cell.n, buffer);
        LayoutUtil.writeByte((byte) cell.y, buffer);
        if (cell.q) {
            LayoutUtil.writeByte((byte) 1, buffer);
        } else {
            LayoutUtil.writeByte((byte) 0, buffer);
        }
        if (cell.i) {
            LayoutUtil.writeByte((byte) 1, buffer);
        } else {
            LayoutUtil.writeByte((byte) 0, buffer);
        }
        LayoutUtil.writeInt(cell.k, buffer);
        LayoutUtil.writeByte((byte) cell.u, buffer);
        LayoutUtil.writeByte((byte) cell.p, buffer);
        LayoutParams params = cell.t;
        LayoutUtil.writeInt(params.a, buffer);
        LayoutUtil.writeInt(params.e, buffer);
        LayoutUtil.writeInt(params.h, buffer);
        LayoutUtil.writeInt(params.d, buffer);
        if (params.k) {
            LayoutUtil.writeByte((byte) 1, buffer);
        } else {
            LayoutUtil.writeByte((byte) 0, buffer);
        }
        LayoutUtil.writeInt(params.c, buffer);
        LayoutUtil.writeInt(params.b, buffer);
        if (params.i) {
            LayoutUtil.writeByte((byte) 1, buffer);
        } else {
            LayoutUtil.writeByte((byte) 0, buffer);
        }
        byte[] extra = params.j;
        LayoutUtil.writeInt(3, buffer);
        for (int i = 0; i < 3; i++) {
            LayoutUtil.writeByte(extra[i], buffer);
        }
        setState(true, buffer);
        for (int i = 0; i < cell.x; i++) {
            Slot slot = cell.o[i];
            if (slot.n != 1) {
                writeState(buffer, slot);
            } else {
                writeFrame(buffer, slot);
            }
        }
        Grid cellGrid = cell.v;
        byte type = cellGrid.a;
        if (type != 3) {
            if (type == 1) {
                LayoutUtil.writeByte((byte) cellGrid.b, buffer);
                LayoutUtil.writeByte((byte) cellGrid.c, buffer);
                setState(true, buffer);
            }
        } else {
            LayoutUtil.writeInt(counter, buffer);
            setState(true, buffer);
        }
        LayoutUtil.writeByte((byte) cell.a, buffer);
        setState(true, buffer);
    }

    public static StringRef getString(int stringID, StringRef string) {
        if (debugEnabled) {
            logMessage(new StringBuffer().append(logPrefix).append("getString.getting stringID: ").append(stringID)
                    .toString(), 1);
            if (language == -1) {
                logMessage(new StringBuffer().append(logPrefix).append("getString.language must be selected first!")
                        .toString(), 4);
            }
        }
        // find the chunk that holds stringID
        int chunkID = -1;
        int total = 0;
        int chunk = 0;
        while (chunk < chunkCounts.length) {
            total += chunkCounts[chunk];
            if (stringID >= total) {
                chunk++;
                continue;
            }
            chunkID = chunk;
            if (debugEnabled) {
                logMessage(new StringBuffer().append(logPrefix).append("getString.found stringID: ").append(stringID)
                        .append(" in chunkID: ").append(chunk).toString(), 1);
            }
            break;
        }
        if (debugEnabled) {
            if (chunkID == -1) {
                logMessage(new StringBuffer().append(logPrefix)
                        .append("getString.failed to get the chunkID for stringID: ").append(stringID).toString(), 4);
            } else if (chunkID == 0) {
                logMessage(new StringBuffer().append(logPrefix)
                        .append("getString.use getHeaderString(int,int,SDKString) to load stringID: ").append(stringID)
                        .toString(), 4);
            }
        }
        int chunkOffset = stringID - (total - chunkCounts[chunkID]);
        byte groupID = chunkGroups[chunkID];
        if (debugEnabled) {
            logMessage(new StringBuffer().append(logPrefix).append("getString.calculated first stringID for this chunk as: ")
                    .append(total - chunkCounts[chunkID]).toString(), 1);
            logMessage(new StringBuffer().append(logPrefix).append("getString.chunkOffset: ").append(chunkOffset)
                    .toString(), 1);
            logMessage(new StringBuffer().append(logPrefix).append("getString.groupID: ").append(groupID).toString(), 1);
            if (byteRows[groupID] == null) {
                logMessage(new StringBuffer().append(logPrefix).append("getString.first load chunkID: ").append(chunkID)
                        .append(" before you can get stringID: ").append(stringID).toString(), 4);
            }
        }
        if (string == null) {
            string = new StringRef();
        }
        string.b = byteRows[groupID];
        string.a = grid[groupID][chunkOffset] & 0xffff;
        string.d = (short) ((grid[groupID][chunkOffset + 1] & 0xffff) - (grid[groupID][chunkOffset] & 0xffff));
        byte encoding = buffer2[language];
        if ((chunkFlags[chunkID] & ~0x3f) != 0) {
            encoding = 0;
        }
        if (encoding == 0) {
            string.d >>= 1;
        }
        string.c = encoding;
        if (debugEnabled) {
            logMessage(new StringBuffer().append(logPrefix).append("getString.string.toString(): ")
                    .append(string.toString()).toString(), 1);
            logMessage(new StringBuffer().append(logPrefix).append("getString.string.off: ").append(string.a)
                    .toString(), 1);
            logMessage(new StringBuffer().append(logPrefix).append("getString.string.len: ").append(string.d)
                    .toString(), 1);
            logMessage(new StringBuffer().append(logPrefix).append("getString.string.encoding: ").append(string.c)
                    .toString(), 1);
        }
        return string;
    }

    public static void setTarget(Line target, LinkSlot link) {
        int axis = LayoutUtil.getAxis(link);
        boolean isContainer = LayoutUtil.hasContainer(link);
        if (link.b != null) {
            LayoutUtil.scroll(link.b, axis, (short) -link.a);
            link.a = 0;
            app2.b.z.b(link);
            if (isContainer) {
                Container2 previous = (Container2) link.b;
                if ((previous.a & 0x40000000) != 0) {
                    previous.a ^= 0x40000000;
                }
                setSignBit(false, previous);
                app2.b.z.b(previous);
            }
        }
        if (isContainer && target != null) {
            Container2 next = (Container2) target;
            if ((next.a & 0x40000000) != 0) {
                next.a ^= 0x40000000;
            }
            setSignBit(false, next);
        }
        link.b = target;
        if (target == null) {
            return;
        }
        // packed extent: start in the high half, end in the low half
        int extent = getExtent(target, axis);
        short start = (short) (extent >> 16);
        int length = (short) (extent & 0xffff) - start;
        short size;
        if (axis == 0) {
            size = target.i;
        } else {
            size = target.o;
        }
        if (length <= size) {
            return;
        }
        if (isContainer) {
            Container2 next = (Container2) target;
            int horizontal = axis == 0 ? 1 : 0;
            int flagged = (next.a & 0x40000000) != 0 ? 1 : 0;
            if (horizontal != flagged) {
                next.a ^= 0x40000000;
            }
            setSignBit(horizontal == 0, next);
            app2.b.z.a(next);
        }
        LayoutUtil.scroll(target, axis, (short) -start);
        link.a = (short) -start;
        int limit = -start - length;
        int end;
        if (isContainer) {
            end = limit - (short) (link.d >> 2 & 0x1fffffff);
        } else {
            end = limit + size;
        }
        link.f = (short) end;
        link.c = link.e;
        app2.b.z.a(link);
    }

    private static void layoutSlots(Tree tree) {
        Cell cell = GameCore.activeGame;
        int mode = cell.f;
        int count = GameCore.activeGame.x;
        for (int i = count - 1; i >= 0; i--) {
            Tile tile = tree.q[i];
            LayoutUtil.addChild((Line) tree, (Item) tile);
            if (mode == 0) {
                tile.a = -14;
                tile.p = -22;
            }
            LayoutUtil.setId(36 + i, tile);
            shiftRow(0, tile);
        }
        for (int i = count - 1; i >= 0; i--) {
            Slot slot = cell.o[i];
            Tile tile = tree.r[i];
            LayoutUtil.addChild((Line) tree, (Item) tile);
            tile.r = i;
            LayoutUtil.setId(32 + i, tile);
            shiftRow(1 + slot.h, tile);
            if (mode == 0) {
                tile.a = -14;
                tile.p = -22;
                LayoutUtil.addChild((Line) tile, (Item) getList(LayoutUtil.loadTask(172053), 75 + i));
                copyPalette(slot, tile);
            }
            LayoutUtil.bindSlot(cell.o[i], i, 2, 938, tree);
        }
        Task task = LayoutUtil.loadTask(147474);
        Tile panelTile = tree.p;
        applyCellState(task, 167, panelTile);
        setSize((short) 16, (short) 59, panelTile);
        LayoutUtil.setVisible(false, panelTile);
        LayoutUtil.addChild((Line) tree, (Item) panelTile);
    }

    public static void layoutList(ListContainer list, int selection, byte arrowStyle) {
        Line content = (Line) getChild(0, (Line) list);
        Line arrows = (Line) getChild(1, (Line) list);
        Item first = LayoutUtil.getItem(0, list);
        Node leftArrow = (Node) getChild(0, arrows);
        Node rightArrow = (Node) getChild(1, arrows);
        if (arrowStyle != 0) {
            leftArrow.p = (short) arrowStyle;
            rightArrow.p = (short) arrowStyle;
        }
        short listWidth = list.i;
        short listHeight = list.o;
        short itemWidth = first.i;
        short itemHeight = first.o;
        short itemTop = first.n;
        short arrowWidth = leftArrow.i;
        int arrowY = (itemHeight - leftArrow.o) / 2 + itemTop;
        int contentX = (listWidth - itemWidth) / 2;
        setPosition((short) contentX, (short) 0, content);
        setSize((short) itemWidth, (short) itemHeight, content);
        list.u = rightArrow;
        list.v = leftArrow;
        list.q = content;
        setSize((short) listWidth, (short) listHeight, arrows);
        setPosition((short) 0, (short) 0, arrows);
        setPosition((short) (contentX - arrowWidth), (short) arrowY, leftArrow);
        setPosition((short) (contentX + itemWidth), (short) arrowY, rightArrow);
        int count = list.x;
        int x = 0;
        for (int i = 0; i < count; i++) {
            Node item = LayoutUtil.getItem(i, list);
            LayoutUtil.addChild(content, (Item) item);
            setPosition((short) x, (short) itemTop, item);
            x += itemWidth;
            if (getChild(0, item) instanceof Label) {
                // center the arrows on the item's label
                Item label = (Label) getChild(0, item);
                setPosition(leftArrow.l, (short) (label.n + (label.o - leftArrow.o) / 2 + 0), leftArrow);
                setPosition(rightArrow.l, (short) (label.n + (label.o - rightArrow.o) / 2 + 0), rightArrow);
            }
        }
        layoutChildren((Container) list);
        setFrame(selection, false, false, true, list);
    }

    public static void drawTiled(Frame frame, short tileWidth, short tileHeight, short insetX, short insetY, short srcX,
            short srcY, short maxWidth, short maxHeight, short x, short y, short width, short height, int flags,
            DrawContext context) {
        short originX = context.c;
        short originY = context.g;
        short left = (short) (x + originX);
        short top = (short) (y + originY);
        int clipRight = context.e + context.b;
        int right = left + width;
        int clipBottom = context.d + context.k;
        int bottom = top + height;
        // clip to the context's visible area
        if (context.e > left) {
            left = context.e;
        }
        if (context.d > top) {
            top = context.d;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }
        short visibleWidth = (short) (right - left);
        short visibleHeight = (short) (bottom - top);
        if (visibleWidth > 0 && visibleHeight > 0) {
            int startX = left - originX;
            int endX = startX + visibleWidth;
            int rowY = top - originY;
            int endY = rowY + visibleHeight;
            int rowStep;
            for (; rowY < endY; rowY += rowStep) {
                int tileY = (rowY - y) % tileHeight;
                int rowLimit;
                if (tileHeight < (rowLimit = endY - rowY + tileY)) {
                    rowLimit = tileHeight;
                }
                rowStep = rowLimit - tileY;
                int destOffsetY;
                if ((destOffsetY = insetY - tileY) < 0) {
                    destOffsetY = 0;
                }
                int srcOffsetY;
                if ((srcOffsetY = tileY - insetY) < 0) {
                    srcOffsetY = 0;
                }
                int srcBottom;
                if (maxHeight < (srcBottom = rowLimit - insetY)) {
                    srcBottom = maxHeight;
                }
                int drawHeight;
                if ((drawHeight = srcBottom - srcOffsetY) < 0) {
                    drawHeight = 0;
                }
                int colStep;
                for (int colX = startX; colX < endX; colX += colStep) {
                    int tileX = (colX - x) % tileWidth;
                    int colLimit;
                    if (tileWidth < (colLimit = endX - colX + tileX)) {
                        colLimit = tileWidth;
                    }
                    colStep = colLimit - tileX;
                    int destOffsetX;
                    if ((destOffsetX = insetX - tileX) < 0) {
                        destOffsetX = 0;
                    }
                    int srcOffsetX;
                    if ((srcOffsetX = tileX - insetX) < 0) {
                        srcOffsetX = 0;
                    }
                    int srcRight;
                    if (maxWidth < (srcRight = colLimit - insetX)) {
                        srcRight = maxWidth;
                    }
                    int drawWidth;
                    if ((drawWidth = srcRight - srcOffsetX) < 0) {
                        drawWidth = 0;
                    }
                    context.j = true;
                    drawSprite(frame, (short) (colX + destOffsetX), (short) (rowY + destOffsetY),
                            (short) (srcX + srcOffsetX), (short) (srcY + srcOffsetY), (short) drawWidth,
                            (short) drawHeight, flags, context);
                }
            }
            context.j = false;
            return;
        }
    }

    public static void layoutListInFrame(ListContainer list, int index, Layout layout) {
        Line content = list.q;
        Item frame = (Label) LayoutUtil.getElement(7, new Task(layout.q.a));
        Line arrows = (Line) getChild(1, (Line) list);
        Item item = LayoutUtil.getItem(index, list);
        Node leftArrow = (Node) getChild(0, arrows);
        Node rightArrow = (Node) getChild(1, arrows);
        short listWidth = list.i;
        short listHeight = list.o;
        short itemWidth = item.i;
        short itemHeight = item.o;
        short itemTop = item.n;
        short arrowWidth = leftArrow.i;
        short arrowHeight = leftArrow.o;
        setPosition((short) ((listWidth - itemWidth) / 2), (short) 0, content);
        setSize((short) itemWidth, (short) itemHeight, content);
        list.u = rightArrow;
        list.v = leftArrow;
        list.q = content;
        int arrowY = frame.n + (frame.o - arrowHeight) / 2 - list.n;
        setSize((short) listWidth, (short) listHeight, arrows);
        setPosition((short) 0, (short) 0, arrows);
        setPosition((short) (frame.l + arrowWidth / 2), (short) arrowY, leftArrow);
        setPosition((short) (frame.i - arrowWidth - arrowWidth / 2), (short) arrowY, rightArrow);
        int count = list.x;
        int x = 0;
        for (int i = 0; i < count; i++) {
            Node child = LayoutUtil.getItem(i, list);
            LayoutUtil.addChild(content, (Item) child);
            setPosition((short) x, (short) itemTop, child);
            x += itemWidth;
            if (getChild(0, child) instanceof Label) {
                Item label = (Label) getChild(0, child);
                setPosition(label.l, (short) ((itemHeight - label.o) / 2), label);
            }
        }
    }

    public static final void parsePage(byte[] data, MoreGamesPage page) {
        int pos = 2;
        byte count = data[1];
        page.s = new String[count];
        page.x = new short[count];
        page.q = new short[count];
        page.k = new short[count];
        for (int i = 0; i < count; i++) {
            String[] names = page.s;
            int start = pos + 1;
            byte length = data[pos];
            names[i] = new String(data, start, length);
            pos = start + length;
        }
        // three parallel tables of shorts, one after another
        int stride2 = count << 1;
        int stride4 = count << 2;
        for (int i = 0; i < count; i++) {
            page.x[i] = getShort(data, pos);
            page.q[i] = getShort(data, pos + stride2);
            page.k[i] = getShort(data, pos + stride4);
            pos += 2;
        }
        int cursor = pos + stride4;
        for (int i = 0; i < page.t.length; i++) {
            page.e[i] = getShort(data, cursor);
            cursor += 2;
        }
        int next = cursor + 1;
        byte groupCount = data[cursor];
        page.n = new short[groupCount][];
        page.m = new short[groupCount][];
        for (int entry = 0; entry < count; entry++) {
            for (int group = 0; group < groupCount; group++) {
                short first = getShort(data, next);
                short second = getShort(data, next + 2);
                next += 4;
                if (first != -1 && second != -1) {
                    if (page.n[group] == null) {
                        page.n[group] = new short[count];
                        page.m[group] = new short[count];
                        for (int k = 0; k < count; k++) {
                            page.n[group][k] = -1;
                            page.m[group][k] = -1;
                        }
                    }
                    page.n[group][entry] = first;
                    page.m[group][entry] = second;
                }
            }
        }
        int pointer = next + 1;
        byte sectionCount = data[next];
        page.B = new short[sectionCount];
        page.l = new short[sectionCount][];
        page.j = new String[sectionCount][];
        for (int section = 0; section < sectionCount; section++) {
            int idPos = pointer + 1;
            byte entries = data[pointer];
            page.B[section] = getShort(data, idPos);
            pointer = idPos + 2;
            page.l[section] = new short[entries];
            page.j[section] = new String[entries];
            for (int e = 0; e < entries; e++) {
                page.l[section][e] = getShort(data, pointer);
                int lengthPos = pointer + 2;
                int textStart = lengthPos + 1;
                byte textLength = data[lengthPos];
                page.j[section][e] = new String(data, textStart, textLength);
                pointer = textStart + textLength;
            }
        }
    }

    private static void buildImage(Task task, ImageFrame image) {
        int total = LayoutUtil.readLength(task);
        int dataLength = total;
        short paletteSize = readShort(task);
        short extraSize = readShort(task);
        int keep;
        if (LayoutUtil.readFlag(task) != 0) {
            keep = 1;
        } else {
            keep = 0;
        }
        int headerSize = 33;
        int paletteBytes = paletteSize * 3;
        if (paletteSize > 0) {
            paletteBytes += 12;
            headerSize = 33 + paletteBytes;
        }
        if (extraSize > 0) {
            headerSize += extraSize + 12;
            dataLength = total - (extraSize + 4);
        }
        byte[] bytes = new byte[headerSize + (4 + dataLength - 21 + 10 + 4)];
        int pos = LayoutUtil.readBytes(task, 17, bytes, writeString("", bytes, 0)) + paletteBytes;
        if (extraSize > 0) {
            bytes[pos++] = 0;
            bytes[pos++] = 0;
            bytes[pos++] = (byte) (extraSize >>> 8);
            bytes[pos++] = (byte) (extraSize & 0xff);
            pos = LayoutUtil.readBytes(task, extraSize + 4, bytes, writeString("", bytes, pos));
        }
        writeString("", bytes, LayoutUtil.readBytes(task, dataLength - 21, bytes,
                writeString("", bytes, LayoutUtil.readBytes(task, 4, bytes, pos))));
        Handle2 handle = (Handle2) readValue((byte) 33, false, false, task);
        if (handle != null) {
            LayoutUtil.applyImage(bytes, handle.a, image);
        } else {
            LayoutUtil.applyImage(bytes, null, image);
        }
        if (keep == 0) {
            bytes = null;
        }
        image.e = bytes;
    }
}
