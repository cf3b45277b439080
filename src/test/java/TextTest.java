/*
 * Builds string tables in memory and feeds them through the same header-then-chunk loading the
 * game uses, then checks the parsed tables, the store and more-games configuration, the page
 * parser, the zero-terminated script helpers and the text measuring. The helpers load and texts
 * replace the global string tables, so a test's values can be found by the hash of their key.
 * restore runs after every test and reloads the shipped /texts and /texts1 resources, so the
 * running MIDlet shared through StartTest and the later tests see the real strings again. The
 * other tests call the parsers and helpers directly on hand-built objects.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Test;
import static org.junit.Assert.*;

public class TextTest {

    // The header, then chunk 1 (offsets then bytes) into its group, as trivialpursuitume.loadTexts does.
    static void load(byte[] header, byte[] chunk) {
        GameCore.loadTextHeader(header);
        // A chunk of k strings carries k + 1 offsets, the last marking the end of the text; for
        // example 3 strings give 4 shorts, which is 8 bytes, before the text bytes begin.
        int count = GameCore.numStringsPerChunk[1] + 1;
        short[] offsets = new short[count];
        for (int i = 0; i < count; i++) {
            // Offsets take two bytes each, packed from the start of the chunk with no gap.
            offsets[i] = GameCore.readShort(chunk, i * 2);
        }
        // The offsets and bytes are stored under the chunk's group and not its chunk number, so
        // the header must already have filled chunkGroup.
        byte group = GameCore.chunkGroup[1];
        GameCore.chunkStringOffsets[group] = offsets;
        // Only the bytes after the offset block are copied, so the offsets index this copy and not
        // the whole chunk.
        GameCore.chunkData[group] = new byte[chunk.length - count * 2];
        System.arraycopy(chunk, count * 2, GameCore.chunkData[group], 0, chunk.length - count * 2);
    }

    // One language (encoding 1) and one chunk holding the values; key i names value i.
    static void texts(String... keyValues) throws Exception {
        // Arguments alternate key and value, and the integer division drops an odd trailing key.
        int n = keyValues.length / 2;
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.write(new byte[] {1, 0, 0, 0, 0, 0, 0, 1, 1, 1});
        h.writeBytes("en   ");
        h.write(new byte[] {1, 0, 1});
        // The string count n gives chunk 1 its n + 1 offsets, which load reads back through
        // numStringsPerChunk[1].
        h.writeShort(n);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(chunk);
        // hashKeys[i] is the String hash of key i, so a lookup by key hash lands on the string
        // with the same index; this replaces the global table, which restore later empties.
        GameCore.hashKeys = new int[n];
        String values = "";
        for (int i = 0; i < n; i++) {
            GameCore.hashKeys[i] = keyValues[i * 2].hashCode();
            c.writeShort(values.length());
            values += keyValues[i * 2 + 1];
        }
        c.writeShort(values.length());
        // writeBytes keeps only the low byte of each char, so the offsets match the bytes only for
        // characters below 256.
        c.writeBytes(values);
        // The header also carries the total text length of the chunk.
        h.writeShort(values.length());
        load(header.toByteArray(), chunk.toByteArray());
    }

    @After
    public void restore() throws Exception {
        // Saved first so the check below can show that reloading the shipped header leaves the
        // engine's encoding unchanged.
        byte encoding = Engine.encoding;
        // A test may switch to another language; the shipped texts have just one, at index 0.
        GameCore.currentLanguage = 0;
        load(TextTest.class.getResourceAsStream("/texts").readAllBytes(),
                TextTest.class.getResourceAsStream("/texts1").readAllBytes());
        // the shipped language has encoding 1, which leaves the engine's encoding alone
        assertEquals(encoding, Engine.encoding);
        // Empties the key hashes that texts installed, so no test's keys stay resolvable
        // afterwards.
        GameCore.hashKeys = new int[0];
    }

    @Test
    public void startLabelsTheMenuFromTheShippedTexts() throws Exception {
        StartTest.start();
        // Brings back the main menu, as StartTest does, in case an earlier test left another panel
        // shown.
        GameCore.handleCommand(-81, GameCore.cache.core);
        // The first menu item's owner is the label whose characters were filled from the shipped
        // strings.
        Label label = (Label) ((Node) GameCore.activePanel.items[0]).owner;
        assertEquals("Classic game", Toolkit.toJavaString(new Text(label.text.chars, 2)));
        assertEquals(0, GameCore.languageIndex((short) 11));
    }

    @Test
    public void loadTextHeaderReadsLanguagesChunksAndUnsignedSizes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(new byte[] {1, 7, 1, 2, 3, 0, 1, 2, 2, 3});
        d.writeBytes("fr   ");
        d.write(new byte[] {2, 5, 0, 0, 0, 2});
        d.writeBytes("en   ");
        d.write(new byte[] {0, 0, 0, 2, 0, 6});
        d.writeBytes("abcdef");
        d.write(new byte[] {(byte) 0x81, 0, 2, (byte) 0x90, 0, 0, 0x10});
        d.write(new byte[] {0x02, 0, 3, 0, 4, 0, 8});
        d.write(new byte[] {0x01, 0, 5, 1, 0, 2, 0});
        byte[] data = bytes.toByteArray();
        // With 2 as the first byte the header is refused: loadTextHeader returns 0 and keeps the
        // very same languageIsoCodes array.
        data[0] = 2;
        String[] before = GameCore.languageIsoCodes;
        assertEquals(0, GameCore.loadTextHeader(data));
        assertSame(before, GameCore.languageIsoCodes);
        data[0] = 1;
        // With the first byte back at 1 it reports two languages and trims the space-padded
        // five-character codes down to "fr" and "en".
        assertEquals(2, GameCore.loadTextHeader(data));
        assertArrayEquals(new String[] {"fr", "en"}, GameCore.languageIsoCodes);
        assertArrayEquals(new byte[] {5, 0}, GameCore.languageFontDifferentiator);
        // Chunk 0's offsets and bytes come from the header itself, which is why getString can
        // serve id 0 before any chunk is loaded.
        assertArrayEquals(new short[] {0, 2, 2, 6}, GameCore.chunkStringOffsets[0]);
        assertEquals("abcdef", new String(GameCore.chunkData[0]));
        // Only chunk 1 keeps the 0x80 bit among the flags, and chunks 1 and 3 both land in group
        // 1.
        assertArrayEquals(new byte[] {0, (byte) 0x80, 0, 0}, GameCore.chunkFlags);
        assertArrayEquals(new byte[] {0, 1, 2, 1}, GameCore.chunkGroup);
        assertArrayEquals(new short[] {1, 2, 3, 5}, GameCore.numStringsPerChunk);
        assertEquals(6, GameCore.groupMaxNumOffsets[1]);
        // Masked with 0xffff because 0x9000 does not fit a signed short, so the stored short has
        // to be read as unsigned.
        assertEquals(0x9000, GameCore.groupMaxSize[1] & 0xffff);
        assertEquals(8, GameCore.groupMaxSize[2]);
        assertEquals(2, Engine.encoding);
        assertEquals(1, GameCore.languageIndex((short) 0));

        // ids: 0 header, 1-2 chunk 1 (group 1, flagged), 3-5 chunk 2 (group 2)
        GameCore.chunkStringOffsets[1] = new short[] {0, 4, 10};
        GameCore.chunkStringOffsets[2] = new short[] {0, 1, 5, 6};
        GameCore.chunkData[1] = new byte[10];
        GameCore.chunkData[2] = new byte[6];
        // Id 2 is the second string of flagged chunk 1, starting at offset 4; its six bytes up to
        // offset 10 are reported as length 3, while id 4 in unflagged chunk 2 spans bytes 1 to 5
        // and is reported as length 4.
        StringRef s = GameCore.getString(2, null);
        assertEquals(4, s.offset);
        assertEquals(3, s.length);
        assertEquals(0, s.encoding);
        s = GameCore.getString(4, s);
        assertEquals(1, s.offset);
        assertEquals(4, s.length);
        assertEquals(2, s.encoding);
        // Under the second language the same id is reported with length 2.
        GameCore.currentLanguage = 1;
        assertEquals(2, GameCore.getString(4, s).length);
        // This header set the encoding to 2; it is cleared before the next header is loaded.
        Engine.encoding = 0;
        // two languages whose header strings end at 0x8000, an unsigned length
        byte[] big = new byte[32 + 0x8000];
        big[0] = 1;
        big[6] = 1;
        big[7] = 2;
        big[19] = big[30] = (byte) 0x80;
        assertEquals(2, GameCore.loadTextHeader(big));
        // A signed read of the end offset would give -32768 here and not a length of 0x8000.
        assertEquals(0x8000, GameCore.chunkData[0].length);
    }

    @Test
    public void loadStoreConfigReadsTheModeProductsAndPanels() throws Exception {
        // Each name's index in this array is the mode it must produce: web 0, static 1, WAP 2 and
        // wapstatic 3.
        String[] impl = {"web", "static", "WAP", "wapstatic"};
        for (int i = 0; i < impl.length; i++) {
            texts("MG_Impl", impl[i], "MG_PRODUCTS", "A");
            StoreConfig config = store();
            GameCore.loadStoreConfig(config);
            assertEquals(i, config.mode);
        }
        // Lowercase "wap" still selects mode 2; the product list mixes a known product, panel
        // entries, an unknown product Q and product A, with URIs padded by spaces.
        texts("MG_Impl", "wap", "MG_PRODUCTS", "B,MGPANEL1,Q,MGPANEL0,A", "MG_MGPANEL1", "z,q,y,z",
                "MG_MGPANEL0", "v", "MG_BUYURI_B", " http://b ", "MG_CATURI_B", "c ");
        StoreConfig config = store();
        GameCore.loadStoreConfig(config);
        assertEquals(2, config.mode);
        // The entries come out as B at product index 1, panel 1 marked by the top bit, and A at
        // index 0; Q is dropped, and so is panel 0, because its only item "v" is not among p0's
        // items.
        assertArrayEquals(new int[] {1, 1 | 0x80000000, 0}, config.entryIndices);
        // The URIs are trimmed and stored only at B's position.
        assertArrayEquals(new String[] {"http://b", null, null}, config.buyUris);
        assertArrayEquals(new String[] {"c", null, null}, config.catalogUris);
        // Panel 1's list keeps only items it knows, once each: "q" is unknown and the second "z"
        // is a duplicate, leaving z and y with their ids 3 and 2.
        assertArrayEquals(new String[] {"z", "y"}, config.panelItems[1]);
        assertArrayEquals(new short[] {3, 2}, config.panelItemIds[1]);
        assertEquals(2, config.items.length);

        // When no entry survives, the mode falls back to 0 with an empty entry list; without any
        // MG_PRODUCTS text the list stays null.
        texts("MG_Impl", "wap", "MG_PRODUCTS", "Q,MGPANEL12");
        config = store();
        GameCore.loadStoreConfig(config);
        assertEquals(0, config.mode);
        assertEquals(0, config.entryIndices.length);
        texts("MG_Impl", "wap");
        config = store();
        GameCore.loadStoreConfig(config);
        assertEquals(0, config.mode);
        assertNull(config.entryIndices);
    }

    /**
     * Three products and two panels; the MG_MGPANEL lists are matched against panel 1's items y, z
     * and w, which have ids 2, 3 and 4.
     */
    static StoreConfig store() {
        StoreConfig config = new StoreConfig();
        config.productIds = new String[] {"A", "B", "C"};
        config.panels = new String[] {"p0", "p1"};
        config.panelItems = new String[][] {{"x"}, {"y", "z", "w"}};
        config.panelItemIds = new short[][] {{1}, {2, 3, 4}};
        return config;
    }

    @Test
    public void checkMoreGamesNeedsAFlagProductsAndMenuEntries() throws Exception {
        StartTest.start();
        String title = GameCore.canvas.getTitle();
        int screenMode = GameCore.screenMode;
        ResourceCache cache = GameCore.resourceCache;
        Context context = GameCore.context;
        // the start loads no resource sections: an empty section 12 with no dependents
        GameCore.resourceCache = new ResourceCache();
        GameCore.resourceCache.handles = new ResourceHandle[13];
        GameCore.resourceCache.handles[12] = new ResourceHandle();
        GameCore.context = new Context();
        GameCore.context.dependencies = new DependencyTable();
        MenuOptions options = new MenuOptions();
        texts("MG_PRODUCTS", "A", "NULL", "none", "hdr", "More", "moregames", "a,b");
        // A value of 0 changes nothing, so the title stays as it was.
        GameCore.checkMoreGames(0, options);
        assertEquals(title, GameCore.canvas.getTitle());
        // A nonzero value with products, menu entries and a header is stored and takes its title
        // from the "hdr" text, leaving section 12 without references.
        GameCore.checkMoreGames(5, options);
        assertEquals(5, options.moreGames);
        assertEquals("More", GameCore.canvas.getTitle());
        assertEquals(0, GameCore.resourceCache.handles[12].refCount);
        options.moreGames = 0;
        // Products equal to the NULL text, and below a blank moregames list, each keep moreGames
        // at 0.
        texts("MG_PRODUCTS", "none", "NULL", "none", "moregames", "a,b");
        GameCore.checkMoreGames(5, options);
        texts("MG_PRODUCTS", "A", "moregames", " ");
        GameCore.checkMoreGames(5, options);
        assertEquals(0, options.moreGames);
        // The globals swapped in above are put back, because the MIDlet started in StartTest keeps
        // using them.
        GameCore.resourceCache = cache;
        GameCore.context = context;
        GameCore.canvas.setTitle(title);
        GameCore.screenMode = screenMode;
    }

    @Test
    public void parsePageReadsNamesTablesGroupsAndSections() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(new byte[] {0, 2, 2});
        d.writeBytes("ab");
        d.write(1);
        d.writeBytes("c");
        for (int v : new int[] {10, 11, 20, 21, 30, 31, 1, 2, 3, 4}) {
            d.writeShort(v);
        }
        d.write(2);
        for (int v : new int[] {-1, -1, 5, 6, 7, -1, 8, 9}) {
            d.writeShort(v);
        }
        d.write(new byte[] {1, 1, 0, 42, 0, 3, 2});
        d.writeBytes("hi");
        MoreGamesPage page = new MoreGamesPage();
        GameCore.parsePage(bytes.toByteArray(), page);
        // The names are length-prefixed ASCII strings.
        assertArrayEquals(new String[] {"ab", "c"}, page.names);
        assertArrayEquals(new short[] {10, 11}, page.entryIds);
        assertArrayEquals(new short[] {30, 31}, page.entryExtras);
        assertArrayEquals(new short[] {1, 2, 3, 4}, page.settings);
        // Of the second group only keys 5 and 8 are kept, and the first group is left null.
        assertArrayEquals(new short[] {5, 8}, page.groupKeys[1]);
        assertNull(page.groupKeys[0]);
        assertArrayEquals(new short[] {42}, page.sectionIds);
        assertEquals("hi", page.sectionTexts[0][0]);
    }

    @Test
    public void scriptHelpersEditAndCompareZeroTerminatedText() {
        // toShortString gives one short per character followed by a 0 terminator.
        Script s = GameCore.toShortString("abc");
        assertArrayEquals(new short[] {97, 98, 99, 0}, s.chars);
        // Inserting into the full four-slot array grows it to 16.
        GameCore.insertCode(1, (short) 'x', s);
        assertEquals("axbc", str(s));
        assertEquals(16, s.chars.length);
        // Position 9 lies past the terminator at 4, so nothing is inserted.
        GameCore.insertCode(9, (short) 'y', s);
        assertEquals("axbc", str(s));
        // A need of 20 grows 16 to 32 and keeps the content.
        GameCore.ensureCapacity(20, s);
        assertEquals(32, s.chars.length);
        assertEquals("axbc", str(s));
        // The search starts at index 1: 'b' is at 2, and 'a' sits only at 0, so -1 is returned.
        assertEquals(2, GameCore.indexOfValue((short) 'b', 1, s));
        assertEquals(-1, GameCore.indexOfValue((short) 'a', 1, s));
        assertTrue(GameCore.sameContent(s, GameCore.toShortString("axbc")));
        assertFalse(GameCore.sameContent(s, GameCore.toShortString("axb")));
        Script b = GameCore.toShortString("zz");
        // The copy comes back as the result; b itself still reads "zz".
        Script copy = GameCore.cloneInto(s, b);
        assertEquals("axbc", str(copy));
        assertEquals("zz", str(b));

        Script values = new Script(4, 4, 4);
        values.values = new int[] {1, 2, 3, 0};
        values.length = 3;
        // Index 3 equals the length, so nothing is removed; index 0 then shifts 2 and 3 left,
        // leaving a length of 2.
        GameCore.removeAt(3, values);
        assertEquals(3, values.length);
        GameCore.removeAt(0, values);
        assertEquals(2, values.length);
        assertEquals(2, values.values[0]);
        assertEquals(2, GameCore.lengthOf(values));
    }

    static String str(Script s) {
        // The whole array is converted, then cut at the terminator that lengthOf finds.
        return Toolkit.toJavaString(new Text(s.chars, 2)).substring(0, GameCore.lengthOf(s.chars));
    }

    @Test
    public void normalizeCharAndCellValueReadGlyphSpacing() {
        // A newline maps to 0 and a no-break space to a plain space; the soft hyphen becomes '-'
        // only when the flag is true and is 0 otherwise.
        assertEquals(0, GameCore.normalizeChar((short) 10, true, null));
        assertEquals(32, GameCore.normalizeChar((short) 0xa0, true, null));
        assertEquals('-', GameCore.normalizeChar((short) 0xad, true, null));
        assertEquals(0, GameCore.normalizeChar((short) 0xad, false, null));
        assertEquals('a', GameCore.normalizeChar((short) 'a', false, null));
        Metrics metrics = new Metrics();
        metrics.data = new short[] {0, 0, 0, 0, 0, 0, 0, 32, 0, 0, 0, 0, 0, 0, 0, 65};
        Style style = new Style();
        style.glyphData = new short[] {0, 0, 9, 0, 7, 0, 8, 0, 0, 0, 5, 0, 1, 0, 3, 0};
        // The same glyph 'A' gives 6 or 3 depending on the three flags, and 'Z', which has no
        // entry here, gives 0.
        assertEquals(6, GameCore.glyphSpacing(style, (short) 'A', false, true, true, metrics));
        assertEquals(3, GameCore.glyphSpacing(style, (short) 'A', true, false, true, metrics));
        assertEquals(15, GameCore.glyphSpacing(style, (short) 0xa0, false, false, false, metrics));
        assertEquals(0, GameCore.glyphSpacing(style, (short) 'Z', false, true, true, metrics));
    }

    @Test
    public void fitLineMeasuresOneLineOrSplitsToMaxWidth() {
        Font font = new Font();
        // Every glyph from 32 on is 3 wide with spacing 1, so n characters measure 4n - 1: "ab" is
        // 7 and "ab  " is 15.
        font.firstChar = 32;
        font.widths = new byte[96];
        java.util.Arrays.fill(font.widths, (byte) 3);
        font.spacing = 1;
        FontMetrics metrics = new FontMetrics();
        metrics.values = new int[] {8, 2, 2};
        font.metrics = metrics;
        TextCell cell = new TextCell();
        cell.font = font;
        cell.text = new TextBuffer(0, 0, 2);
        cell.text.chars = GameCore.toShortString("ab  ").chars;
        cell.length = 4;
        // Without keepTrailing the two trailing spaces are cut, leaving a length of 2 and a width
        // of 7.
        GameEngine.fitLine(cell);
        assertEquals(2, cell.length);
        assertArrayEquals(new short[] {7}, cell.widths);
        cell.keepTrailing = true;
        cell.length = 4;
        GameEngine.fitLine(cell);
        assertArrayEquals(new short[] {15}, cell.widths);

        // At a maximum of 16, "ab cd" would measure 19, so each pair gets its own line, and the
        // newline puts "g" alone on the fourth line at width 3.
        cell.multiline = true;
        cell.maxWidth = 16;
        cell.text.chars = GameCore.toShortString("ab cd ef\ng").chars;
        GameEngine.fitLine(cell);
        assertEquals(4, cell.lineCount);
        // start << 16 | last char of each line
        assertArrayEquals(new int[] {0 << 16 | 1, 3 << 16 | 4, 6 << 16 | 7, 9 << 16 | 9}, java.util.Arrays.copyOf(cell.lineRanges, 4));
        assertArrayEquals(new short[] {7, 7, 7, 3}, cell.widths);
        // Four lines of 12 give 48, less 2.
        assertEquals(4 * 12 - 2, cell.height);
    }

    @Test
    public void logPrintsItsLevelOnlyWhileDebugging() {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try {
            GameCore.log("off", 3);
            GameCore.debug = true;
            for (int level = 1; level <= 5; level++) {
                GameCore.log("m", level);
            }
        } finally {
            GameCore.debug = false;
            System.setOut(out);
        }
        assertEquals("I:m|S:m|W:m|E:m|m|", bytes.toString().replace(System.lineSeparator(), "|"));
    }
}
