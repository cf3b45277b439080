/*
 * Tests GameCore's binary readers and writers. It covers the tagged value reader, which takes
 * bytes from a Task's stream and stores objects in its value table, along with var-length shorts,
 * cursors and seeking over chunked resources, resource loading, reference-counted release,
 * checksummed record flushing, byte writers and a session-state round trip. A Task built from
 * header bytes reads its objects at once, while task and inline give a Task an empty header and
 * then swap in a table of slots and a stream. read checks each object kind by reading it inline
 * and asserting it landed in slot 0.
 */
import java.io.ByteArrayInputStream;
import org.junit.Test;
import static org.junit.Assert.*;

public class DataTest {

    /**
     * Each int is cast to a byte, so values such as 0xff or 0x83 can be written as plain ints.
     */
    static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            out[i] = (byte) v[i];
        }
        return out;
    }

    // A task with slots free values reading body.
    static Task task(int slots, int... body) {
        Task task = new Task(b(0, 0));
        task.values = new Object[slots];
        task.valueCount = slots;
        task.stream = new ByteArrayInputStream(b(body));
        return task;
    }

    @Test
    public void objectStreamReadsInlineNullUnknownAndReferences() {
        // The header declares two objects, and they fill values[0] and values[1] in order.
        Task built = new Task(b(0, 2, 0, 0, 2, 5, 0, 0, 1, 1));
        assertEquals(Byte.valueOf((byte) 5), built.values[0]);
        assertEquals(Boolean.TRUE, built.values[1]);

        Task parent = new Task(b(0, 0));
        parent.exports = new Object[] {"p"};
        parent.exportCount = 1;
        Task t = task(6, 0, 0, 3, 0, 7, 0, 1, 0, 0, 99, 0, 2, 0, 3, 0, 9, 0, 0, 0, 5,
                0, 0, 0, 0, 0, 0, 0, 1);
        t.parents = new Task[] {null, parent};
        t.parentCount = 2;
        // The six reads return, in order: an inline Short, null, null for the unknown kind 99, "p"
        // from the parent's exports, a reference back to the earlier Short, and null. count is 2
        // after the first three reads.
        assertEquals(Short.valueOf((short) 7), GameCore.readValue((byte) 0, true, false, t));
        assertNull(GameCore.readValue((byte) 0, true, false, t));
        assertNull(GameCore.readValue((byte) 0, true, false, t));
        assertEquals(2, t.count);
        assertEquals("p", GameCore.readValue((byte) 0, true, false, t));
        assertEquals(Short.valueOf((short) 7), GameCore.readValue((byte) 0, true, false, t));
        assertNull(GameCore.readValue((byte) 0, true, false, t));
        // With the kind passed in and the second argument false, the short is read without a
        // leading marker.
        assertEquals(Short.valueOf((short) 5), GameCore.readValue((byte) 3, false, false, t));
        // the style takes slot 3 before its data takes slot 4
        Style style = (Style) GameCore.readValue((byte) 37, false, false, t);
        assertSame(style, t.values[3]);
        assertSame(style.data, t.values[4]);
        assertNull(style.frame);
    }

    static int[] cat(int[] a, int... more) {
        int[] all = new int[a.length + more.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(more, 0, all, a.length, more.length);
        return all;
    }

    // A task whose stream holds body as one inline object.
    static Task inline(int... body) {
        // Two zero bytes put in front of the body make it read as one inline object.
        return task(8, cat(new int[2], body));
    }

    static Object read(int kind, int... body) {
        Task t = inline(body);
        Object o = GameCore.readValue((byte) kind, false, false, t);
        assertSame(o, t.values[0]);
        return o;
    }

    /**
     * Shared by the node kinds below, it yields x 1, y 2, width 3 and height 4, as Node, Sprite,
     * Container and Line show.
     */
    static final int[] ITEM = {0, 1, 0, 2, 0, 3, 0, 4};

    // Metrics data (no shorts), the skipped int and 17 header shorts, the first one given.
    static int[] metricsBody(int first, int... tail) {
        // Byte 9 ends up as header[0], as the test with first 4 confirms.
        int[] header = new int[42];
        header[9] = first;
        return cat(header, tail);
    }

    @Test
    public void everyKindComesBackAsItsObject() throws Exception {
        assertEquals(Boolean.TRUE, read(1, 1));
        assertEquals(Byte.valueOf((byte) -3), read(2, -3));
        assertEquals(Short.valueOf((short) 7), read(3, 0, 7));
        assertEquals(Integer.valueOf(256), read(5, 0, 0, 1, 0));
        assertArrayEquals(new short[] {1, 2, 3, 4, 5, 6, 7}, ((ImagePalette) read(33, 0, 1, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7)).data);
        // 0x83, 0 is the same var-short that gives 65 in varShortTakesOneToThreeBytes.
        assertArrayEquals(new short[] {65}, ((Script) read(35, 0, 1, 0x83, 0)).chars);
        Cursor cursor = (Cursor) read(36, 0, 32, 0, 0, 0, 100);
        assertEquals(32, cursor.chunkSize);
        assertEquals(100, cursor.count);
        assertEquals(7, ((Cursor) read(83, 0, 0, 0, 2, 7, 8)).stream.read());
        // Kind 41 joins two shorts into one int: 1 and 2 become 0x10002.
        assertEquals(Integer.valueOf(0x10002), read(41, 0, 1, 0, 2));
        Metrics metrics = (Metrics) read(51, metricsBody(4, 0, 1, 0, 0, 0x12, 0x34, 0x56, 0x78, 0xff, 0, 0, 1));
        assertEquals(4, metrics.header[0]);
        assertArrayEquals(new int[] {0x12345678, 0xff000001}, metrics.tiles[0].words);
        assertArrayEquals(new short[] {1, 2, 3, 4, 5, 6, 7, 8}, (short[]) read(52, 0, 1, 2, 4, 6, 8, 10, 12, 14, 16));
        assertArrayEquals(new short[] {1, 2}, (short[]) read(89, 0, 2, 2, 4));
        RenderableEntity entity = (RenderableEntity) read(53, cat(ITEM, 0, 1, 2));
        assertEquals(4, entity.height);
        assertTrue(!entity.mirrored && entity.flipped);
        assertEquals(3, ((Line) read(68, ITEM)).width);
        Label label = (Label) read(71, cat(ITEM, 0, 0, 35, 0, 1, 0x83, 0));
        assertEquals(65, label.text.chars[0]);
        assertArrayEquals(new short[] {0x102, 0x304}, ((Path) read(76, 0, 1, 1, 2, 3, 4)).points);
        assertEquals(5, ((Counter) read(85, 0, 0, 0, 5)).value);
        assertEquals(2, ((Sprite) read(86, ITEM)).y);
        assertArrayEquals(b(9), ((ByteBlock) read(88, 0, 0, 0, 1, 9)).data);
        assertEquals(4, ((FocusTarget) read(90, ITEM)).height);
        assertEquals(-1, ((ListContainer) read(96, ITEM)).selected);
        assertEquals(1, ((Node) read(97, ITEM)).x);
        assertEquals(3, ((Container) read(98, ITEM)).width);
        assertArrayEquals(new int[] {0x12345678, 0xff000001}, ((Tile) read(111, 0x12, 0x34, 0x56, 0x78, 0xff, 0, 0, 1)).words);
    }

    @Test
    public void metricsWithHeaderUpToThreeHaveNoTiles() throws Exception {
        // With header[0] equal to 3, no tiles are read, and the byte 7 after the header is still
        // waiting in the stream.
        Task t = inline(metricsBody(3, 7));
        Metrics metrics = (Metrics) GameCore.readValue((byte) 51, false, false, t);
        assertNull(metrics.tiles);
        assertEquals(7, t.stream.read());
    }

    @Test
    public void varShortTakesOneToThreeBytes() {
        // Nine bytes give five values, among them the negative -1 and 16384.
        Task t = task(0, 6, 0xfe, 5, 4, 0x83, 0, 1, 1, 2);
        assertEquals(3, GameCore.readVarShort(t));
        assertEquals(-1, GameCore.readVarShort(t));
        assertEquals(258, GameCore.readVarShort(t));
        assertEquals(65, GameCore.readVarShort(t));
        assertEquals(16384, GameCore.readVarShort(t));
    }

    @Test
    public void readMetricsReadsAssetValueAndFlag() {
        Metrics metrics = new Metrics();
        // The null asset, the value 258 and a true flag are read in that order from the stream.
        GameCore.readMetrics(task(1, 0, 1, 0, 0, 1, 2, 5), metrics);
        assertNull(metrics.asset);
        assertEquals(258, metrics.value);
        assertTrue(metrics.flag);
    }

    @Test
    public void readIntOfCursorJoinsFourBytesBigEndian() {
        Cursor cursor = new Cursor(2);
        cursor.stream = new ByteArrayInputStream(b(1, 2, 3, 0xff));
        // Bytes 1, 2, 3, 0xff join with the first byte highest, and position moves on by 4.
        assertEquals(0x010203ff, GameCore.readInt(cursor));
        assertEquals(4, cursor.position);
    }

    @Test
    public void loadResourceByNameGivesAnImageFrameOrNull() throws Exception {
        StartTest.start();
        // "/dt.png" is a test resource 2 pixels wide. A missing name and a null name both return
        // null.
        ImageFrame frame = GameCore.loadResource("/dt.png");
        assertEquals(2, frame.image.getWidth());
        assertNull(GameCore.loadResource("/none.png"));
        assertNull(GameCore.loadResource((String) null));
    }

    static Resource resource(String entry) {
        Resource resource = new Resource();
        resource.archive = new Archive();
        resource.archive.entries = new String[] {entry};
        resource.state = 1;
        return resource;
    }

    @Test
    public void loadResourceStepsThroughItsStates() {
        Resource resource = resource("/dtres");
        // Starting from state 1, "/dtres" is carried through to state 6. Its two objects are the
        // same Short 9, and the table and stream are dropped afterwards.
        GameCore.loadResource(resource);
        assertEquals(6, resource.state);
        assertEquals(Short.valueOf((short) 9), resource.objects[0]);
        assertSame(resource.objects[0], resource.objects[1]);
        assertNull(resource.table);
        assertNull(resource.stream);
        Resource held = resource("/dthold");
        // "/dthold" stops at state 2 with no objects.
        GameCore.loadResource(held);
        assertEquals(2, held.state);
        assertNull(held.objects);
    }

    static ResourceHandle handle(int refs, int state) {
        ResourceHandle handle = new ResourceHandle();
        handle.refCount = refs;
        handle.resource = new Resource();
        handle.resource.state = (byte) state;
        handle.resource.objects = new Object[1];
        return handle;
    }

    @Test
    public void releaseHandleUnloadsAtZeroAndReleasesDependants() {
        // resourceCache and context are static, so they are swapped out for the test and restored
        // in finally.
        ResourceCache savedCache = GameCore.resourceCache;
        Context savedContext = GameCore.context;
        try {
            ResourceHandle loaded = handle(1, 6);
            ResourceHandle dependant = handle(2, 6);
            ResourceHandle loading = handle(1, 4);
            ResourceHandle idle = handle(0, 6);
            GameCore.resourceCache = new ResourceCache();
            GameCore.resourceCache.handles = new ResourceHandle[] {loaded, dependant, loading, idle};
            GameCore.resourceCache.loading.addElement(loading.resource);
            for (int i = 0; i < 4; i++) {
                GameCore.resourceCache.handles[i].id = i;
            }
            GameCore.context = new Context();
            GameCore.context.dependencies = new DependencyTable();
            GameCore.context.dependencies.ids = new int[] {0};
            GameCore.context.dependencies.dependents = new int[] {1};
            GameCore.context.dependencies.count = 1;
            Resource first = loaded.resource;
            // The dependency table maps id 0 to dependent 1. Releasing handle 0 at refCount 1
            // therefore unloads its resource and lowers handle 1 from 2 to 1, which leaves it
            // loaded.
            GameCore.releaseHandle(loaded);
            assertEquals(0, first.state);
            assertNull(first.objects);
            assertNull(loaded.resource);
            assertEquals(1, dependant.refCount);
            assertNotNull(dependant.resource.objects);
            Resource pending = loading.resource;
            // A handle still loading, in state 4, returns to state 0 and is taken off the cache's
            // loading list.
            GameCore.releaseHandle(loading);
            assertEquals(0, pending.state);
            assertTrue(GameCore.resourceCache.loading.isEmpty());
            // Releasing a handle already at 0 takes it to -1 without unloading its resource.
            GameCore.releaseHandle(idle);
            assertEquals(-1, idle.refCount);
            assertNotNull(idle.resource.objects);
        } finally {
            GameCore.resourceCache = savedCache;
            GameCore.context = savedContext;
        }
    }

    @Test
    public void seekClampsAtTheEndAndSkipsForwardInsideTheOpenChunk() throws Exception {
        Cursor cursor = new Cursor(1);
        cursor.mode = 1;
        cursor.count = 190;
        cursor.chunkSize = 100;
        cursor.name = "/texts";
        // In mode 1 the total size is count itself, here 190 split into chunks of 100.
        assertEquals(190, GameCore.totalSize(cursor));
        byte[] chunk = LayoutUtil.readAll(DataTest.class.getResourceAsStream("/texts1"));
        // Offset 150 lies in the second chunk, the one read from "/texts1", at 150 - 100 = 50.
        GameCore.seek(150, cursor);
        assertEquals(50, cursor.position);
        assertEquals(chunk[50], (byte) cursor.stream.read());
        cursor.position = 51;
        // From position 51, offset 160 stays inside the open chunk, so the cursor skips forward to
        // 60.
        GameCore.seek(160, cursor);
        assertEquals(60, cursor.position);
        assertEquals(chunk[60], (byte) cursor.stream.read());
        cursor.position = 61;
        // Offset 999 clamps to the total of 190, which is position 90 in the second chunk.
        GameCore.seek(999, cursor);
        assertEquals(90, cursor.position);
        assertEquals(chunk[90], (byte) cursor.stream.read());
        cursor.mode = 0;
        cursor.count = 2;
        cursor.entries = new byte[][] {new byte[10], new byte[20]};
        // In mode 0 the total is taken from the entries: 10 and 20 bytes give 46.
        assertEquals(46, GameCore.totalSize(cursor));
    }

    @Test
    public void findFrameSearchesRecordIdsUnsigned() {
        ImageFrame frame = new ImageFrame(1);
        frame.frames = new short[24];
        frame.frames[7] = 2;
        frame.frames[15] = 5;
        frame.frames[23] = (short) 0xfff0;
        // Frames are records of 8 shorts with the id in the last one: index 15 is record 1 and
        // index 23 is record 2.
        assertEquals(1, GameCore.findFrame((short) 5, frame));
        assertEquals(2, GameCore.findFrame((short) 0xfff0, frame));
        // An id that is not found gives 65535. 0xfff0 is found as an unsigned match.
        assertEquals(65535, GameCore.findFrame((short) 3, frame));
    }

    @Test
    public void flushSavesTheChecksummedRecordAndDropsIt() throws Exception {
        StartTest.start();
        RecordBuffer record = new RecordBuffer();
        record.name = "dt-record";
        record.data = b(0, 0, 0, 0, 1, 2, 3);
        record.size = 7;
        record.pending = 1;
        // With pending 1, the checksum of bytes 4 to 6 goes into the first four bytes, the record
        // is saved, and data and name are cleared.
        GameCore.flush(record);
        assertNull(record.data);
        assertNull(record.name);
        record.name = "dt-record";
        record.data = b(0, 0, 0, 0, 4);
        record.size = 5;
        record.pending = 0;
        GameCore.flush(record);
        // The stored bytes are still the first record's, so the flush with pending 0 did not save
        // its 4.
        byte[] saved = LayoutUtil.readAll(UiManager.openReader("dt-record", null).stream);
        int sum = (int) LayoutUtil.checksum(b(1, 2, 3), 0, 3);
        assertArrayEquals(b(sum >>> 24, sum >>> 16, sum >>> 8, sum, 1, 2, 3), saved);
        UiManager.remove("dt-record");
    }

    @Test
    public void byteWritersAndReadAllBytes() {
        ByteWriter out = new ByteWriter();
        out.data = new byte[8];
        // writeInt writes the highest byte first. writeBytes at position 1 then overwrites only
        // byte 1, and count ends at 4.
        GameCore.writeInt(0x0a0b0c0d, out);
        out.position = 1;
        GameCore.writeBytes(b(7), 1, out);
        assertArrayEquals(b(0x0a, 7, 0x0c, 0x0d, 0, 0, 0, 0), out.data);
        assertEquals(4, out.count);
        byte[] chars = new byte[4];
        // Each char takes two bytes, high byte first: 'A' becomes 0, 0x41 and U+0102 becomes 1, 2.
        assertEquals(4, GameCore.writeString("A\u0102", chars, 0));
        assertArrayEquals(b(0, 0x41, 1, 2), chars);
        // the bytes after a task's objects
        assertArrayEquals(b(5, 6), GameCore.readAllBytes(new Task(b(0, 1, 0, 0, 2, 4, 5, 6))));
    }

    @Test
    public void writeStateReadsBackEqual() {
        Session state = new Session();
        state.score = 1234;
        state.finished = true;
        Cell cell = state.cells;
        // 70000 is above the short range and rollValue is negative, so the round trip checks that
        // wide and signed values survive.
        cell.ticks = 70000;
        cell.rollValue = -5;
        cell.params.value6 = 99;
        cell.params.extra = b(1, 2, 3);
        cell.owner = 3;
        Slot frame = new Slot();
        frame.type = 1;
        frame.key = 12;
        frame.order = 4;
        frame.screen = new Screen();
        frame.screen.values = new int[6];
        cell.slotCount = 1;
        cell.slots = new Slot[] {frame};
        state.screen = new Screen();
        state.screen.mode = 5;
        state.screen.values = new int[] {1, 2, 3, 4, 5, -6};
        Buffer buffer = new Buffer();
        buffer.data = new byte[400];
        GameCore.writeState(buffer, state);
        assertTrue(buffer.dirty);
        // The reader starts at byte 0 with hasMore set, as a freshly filled buffer would.
        buffer.position = 0;
        buffer.hasMore = true;
        // What writeState stores reads back through the Slot constructor, and the asserts below
        // check its fields.
        Slot back = new Slot(buffer, 0);
        assertEquals(1234, back.score);
        assertTrue(back.finished);
        Cell c = back.cells;
        assertEquals(70000, c.ticks);
        assertEquals(-5, c.rollValue);
        assertEquals(99, c.params.value6);
        assertArrayEquals(b(1, 2, 3), c.params.extra);
        assertEquals(12, c.slots[0].key);
        assertEquals(4, c.slots[0].order);
        assertEquals(3, c.owner);
        assertEquals(5, back.screen.mode);
        assertArrayEquals(state.screen.values, back.screen.values);
    }

    @Test
    public void metricsWriterStoresEachKindsLayout() throws Exception {
        java.lang.reflect.Method write = GameCore.class.getDeclaredMethod("writeMetrics", Buffer.class, GameStats.class);
        write.setAccessible(true);
        GameStats metrics = new GameStats();
        metrics.kind = 1;
        metrics.hits = new short[] {1, 2, 3, 4, 5, 6};
        metrics.totals = new short[] {7, 8, 9, 10, 11, 300};
        metrics.value = 77;
        Buffer buffer = new Buffer();
        buffer.data = new byte[200];
        write.invoke(null, buffer, metrics);
        // Six hits and six totals take 24 bytes, and value follows as an int at bytes 24 to 27, so
        // 28 bytes are written in all.
        assertEquals(28, buffer.position);
        // totals[5] is the last short at byte 22. 300 is above 255, so it checks that both bytes
        // are kept.
        assertEquals(300, GameCore.getShort(buffer.data, 22));
        buffer.position = 24;
        assertEquals(77, LayoutUtil.readInt(buffer));
    }

    @Test
    public void readViewportReadsSchemaThenStyle() throws Exception {
        java.lang.reflect.Method read = GameCore.class.getDeclaredMethod("readViewport", Task.class, Viewport.class);
        read.setAccessible(true);
        Viewport viewport = new Viewport();
        // The schema marker reads as null. The inline kind 37 style then takes its 8-short data
        // from the bytes after it.
        read.invoke(null, task(4, 0, 1, 0, 0, 37, 0, 0, 0, 1, 2, 4, 6, 8, 10, 12, 14, 16, 0, 1), viewport);
        assertNull(viewport.schema);
        assertArrayEquals(new short[] {1, 2, 3, 4, 5, 6, 7, 8}, viewport.style.data);
    }
}
