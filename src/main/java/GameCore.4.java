/*
 * Parses a binary text header into shared static tables, builds a store configuration from text
 * entries, records the result of an attempt, lays out list rows and fills a screen from round
 * data. loadTextHeader is the only writer of the language and chunk tables in this file, and it
 * replaces them all on each successful call. It reads currentLanguage, so that index must already
 * fit the header being loaded. loadStoreConfig reads MG_Impl, MG_PRODUCTS and the related keys
 * through Engine.lookup and Engine.decode, and writes only into the StoreConfig passed in. The
 * layout and round methods position widgets, then refresh them and restore any saved selection.
 */
import java.util.Vector;

public final class GameCore {
    /**
     * One offset table per storage slot; loadTextHeader fills slot 0 with numHeaderStrings+1
     * offsets for each language, stored language after language.
     */
    public static short[][] chunkStringOffsets;
    public static boolean active;
    public static int counter;
    public static boolean ready;
    public Descriptor descriptor;
    public static short selected;
    /**
     * Largest chunk size seen in each group across every language, compared as unsigned 16-bit
     * values by loadTextHeader.
     */
    public static short[] groupMaxSize;
    public static boolean[] flags;
    public static DataSet dataSet;
    public static int mode;
    public Details details;
    /**
     * Index into the language arrays; loadTextHeader reads languageEncodings at this index, so it
     * must be lower than the header's language count.
     */
    public static byte currentLanguage;
    public static byte[] languageEncodings;
    public static String logPrefix;
    /**
     * String count per chunk; index 0 holds the header string count and indices from 1 hold the
     * counts from the chunk records.
     */
    public static short[] numStringsPerChunk;
    /**
     * Three header bytes packed big-endian into the low 24 bits.
     */
    public static int textEncodings;
    public static byte[] chunkStatus;
    public static short[] values;
    public static final int[] table;
    public static byte[] languageFontDifferentiator;
    public static byte chunkConfig;
    public Handler handler;
    public static byte[] chunkFlags;
    /**
     * For each group, the largest string count plus one among its chunks, which is the most
     * offsets any chunk of that group needs.
     */
    public static short[] groupMaxNumOffsets;
    /**
     * Storage slots; slot 0 holds the raw header string bytes, and there is one slot per group
     * plus one.
     */
    public static byte[][] chunkData;
    /**
     * Chunk sizes indexed as [language][chunk]; they are stored as shorts but read as unsigned
     * values.
     */
    public static short[][] chunkSizes;
    public static boolean debugLogging;
    public static byte[] chunkGroup;
    public static String[] languageIsoCodes;
    public static Manager manager;
    public static boolean enabled = true;

    /**
     * Parses the text header: language table, header string offsets and data,
     * then the per-chunk flags, groups, string counts and sizes.
     * Returns the number of languages, or 0 for an unsupported format.
     */
    public static int loadTextHeader(byte[] data) {
        // Any format byte other than 1 returns before a static field is written, so tables from an
        // earlier load stay in place.
        byte format = data[0];
        if (format != 1) {
            if (debugLogging) {
                log(new StringBuffer().append(logPrefix).append("loadTextHeader.unsupported text header format:").append(format)
                        .toString(), 4);
            }
            return 0;
        }
        chunkConfig = data[1];
        // Big-endian packing: the bytes 0x01, 0x02, 0x03 give 0x010203, which is 66051.
        textEncodings = (data[2] & 0xff) << 16 | (data[3] & 0xff) << 8 | data[4] & 0xff;
        short numHeaderStrings = readShort(data, 5);
        byte numLangs = data[7];
        byte numGroups = data[8];
        // The fixed part covers bytes 0 to 9: format, chunk config, three encoding bytes, a
        // two-byte header string count, then the language, group and chunk counts; variable
        // records start at offset 10.
        int pos = 10;
        byte numChunks = data[9];
        // Both counts leave out index 0, which is kept for the header chunk, so each array gets
        // one extra element.
        int numStorageChunks = numGroups + 1;
        int numActualChunks = numChunks + 1;
        if (debugLogging) {
            log(new StringBuffer().append(logPrefix).append("loadTextHeader._chunkConfig = ").append(chunkConfig).toString(), 1);
            log(new StringBuffer().append(logPrefix).append("loadTextHeader._textEncodings = ").append(textEncodings).toString(), 1);
            log(new StringBuffer().append(logPrefix).append("loadTextHeader.numHeaderStrings = ").append(numHeaderStrings).toString(), 1);
            log(new StringBuffer().append(logPrefix).append("loadTextHeader.numLangs = ").append(numLangs).toString(), 1);
            log(new StringBuffer().append(logPrefix).append("loadTextHeader.numGroups = ").append(numGroups).toString(), 1);
            log(new StringBuffer().append(logPrefix).append("loadTextHeader.numChunks = ").append(numChunks).toString(), 1);
            log(new StringBuffer().append(logPrefix).append("loadTextHeader.numStorageChunks = ").append(numStorageChunks).toString(), 1);
            log(new StringBuffer().append(logPrefix).append("loadTextHeader.numActualChunks = ").append(numActualChunks).toString(), 1);
        }
        // Every table is a fresh array on each successful call, so earlier chunk data, offsets and
        // status bytes are dropped.
        languageEncodings = new byte[numLangs];
        languageIsoCodes = new String[numLangs];
        languageFontDifferentiator = new byte[numLangs];
        numStringsPerChunk = new short[numActualChunks];
        chunkFlags = new byte[numActualChunks];
        chunkGroup = new byte[numActualChunks];
        chunkSizes = new short[numLangs][numActualChunks];
        groupMaxSize = new short[numActualChunks];
        groupMaxNumOffsets = new short[numActualChunks];
        chunkStatus = new byte[numActualChunks];
        chunkData = new byte[numStorageChunks][];
        chunkStringOffsets = new short[numStorageChunks][];
        numStringsPerChunk[0] = numHeaderStrings;
        // Each language has one more offset than strings, so the last offset marks the end; with 3
        // header strings that is 4 shorts per language.
        short offsetsPerLang = (short) (numHeaderStrings + 1);
        // A language record is a 5-byte ISO code with padding trimmed, one encoding byte and one
        // font byte (7 bytes), then its offsets when there are header strings; with 3 strings each
        // record takes 15 bytes.
        for (int lang = 0; lang < numLangs; lang++) {
            languageIsoCodes[lang] = new String(data, pos, 5).trim();
            byte[] encodings = languageEncodings;
            int encodingPos = pos + 5;
            int fontPos = encodingPos + 1;
            encodings[lang] = data[encodingPos];
            byte[] fonts = languageFontDifferentiator;
            pos = fontPos + 1;
            fonts[lang] = data[fontPos];
            if (debugLogging) {
                log(new StringBuffer().append(logPrefix).append("loadTextHeader._languageISOCodes[").append(lang).append("]: ")
                        .append(languageIsoCodes[lang]).toString(), 1);
                log(new StringBuffer().append(logPrefix).append("loadTextHeader._languageEncodings[").append(lang).append("]: ")
                        .append(languageEncodings[lang]).toString(), 1);
                log(new StringBuffer().append(logPrefix).append("loadTextHeader._languageFontDifferentiator[").append(lang)
                        .append("]: ").append(languageFontDifferentiator[lang]).toString(), 1);
            }
            if (numHeaderStrings > 0) {
                if (debugLogging) {
                    log(new StringBuffer().append(logPrefix).append("loadTextHeader.reading header string offsets for lang: ")
                            .append(lang).toString(), 1);
                }
                // The offset array was freshly allocated above, so only the first language
                // allocates it; each later language writes its own region starting at lang *
                // offsetsPerLang.
                if (chunkStringOffsets[0] == null) {
                    chunkStringOffsets[0] = new short[numLangs * offsetsPerLang];
                }
                for (int n = 0; n < offsetsPerLang; n++) {
                    chunkStringOffsets[0][lang * offsetsPerLang + n] = readShort(data, pos);
                    if (debugLogging) {
                        log(new StringBuffer().append(logPrefix).append("loadTextHeader._chunkStringOffsets[HEADER_CHUNK_INDEX][")
                                .append(lang * offsetsPerLang + n).append("]: ")
                                .append(chunkStringOffsets[0][lang * offsetsPerLang + n] & 0xffff).toString(), 1);
                    }
                    pos += 2;
                }
            }
        }
        // The header string bytes follow right after the last language record, and their length
        // comes from the offset table, not from a separate field.
        if (numHeaderStrings > 0) {
            // the last offset of the last language marks the end of the header chunk data
            short headerChunkLen = chunkStringOffsets[0][numLangs * offsetsPerLang - 1];
            if (debugLogging) {
                log(new StringBuffer().append(logPrefix).append("loadTextHeader.headerChunkLen = ").append(headerChunkLen).toString(), 1);
            }
            chunkData[0] = new byte[headerChunkLen];
            System.arraycopy(data, pos, chunkData[0], 0, headerChunkLen);
            pos += headerChunkLen;
        } else if (debugLogging) {
            log(new StringBuffer().append(logPrefix).append("loadTextHeader.skipping allocation and reading of header ")
                    .append("string offsets and data because numHeaderStrings == 0").toString(), 1);
        }
        // Each chunk record holds one flag and group byte, a two-byte string count, then one
        // two-byte size per language; with 2 languages a record is 7 bytes.
        for (int chunk = 1; chunk < numActualChunks; chunk++) {
            if (debugLogging) {
                log(new StringBuffer().append(logPrefix).append("loadTextHeader.reading data for chunk: ").append(chunk).toString(),
                        1);
            }
            // high two bits are flags, low six bits the group
            chunkFlags[chunk] = (byte) (data[pos] & 0xc0);
            // For example, byte 0x83 gives flags 0x80 and group 3.
            chunkGroup[chunk] = (byte) (data[pos] & 0x3f);
            int countPos = pos + 1;
            numStringsPerChunk[chunk] = readShort(data, countPos);
            pos = countPos + 2;
            // Keeps the maximum per group: chunks in one group with 5 and 9 strings leave the
            // group at 10.
            if (numStringsPerChunk[chunk] + 1 > groupMaxNumOffsets[chunkGroup[chunk]]) {
                groupMaxNumOffsets[chunkGroup[chunk]] = (short) (numStringsPerChunk[chunk] + 1);
                if (debugLogging) {
                    log(new StringBuffer().append(logPrefix).append("loadTextHeader.setting _groupMaxNumOffsets[").append(chunkGroup[chunk])
                            .append("]: ").append(groupMaxNumOffsets[chunkGroup[chunk]]).toString(), 1);
                }
            }
            if (debugLogging) {
                log(new StringBuffer().append(logPrefix).append("loadTextHeader._chunkFlags[").append(chunk).append("]: ")
                        .append(chunkFlags[chunk]).toString(), 1);
                log(new StringBuffer().append(logPrefix).append("loadTextHeader._chunkGroup[").append(chunk).append("]: ")
                        .append(chunkGroup[chunk]).toString(), 1);
                log(new StringBuffer().append(logPrefix).append("loadTextHeader. _numStringsPerChunk[").append(chunk).append("]: ")
                        .append(numStringsPerChunk[chunk]).toString(), 1);
            }
            for (int lang = 0; lang < numLangs; lang++) {
                chunkSizes[lang][chunk] = readShort(data, pos);
                if (debugLogging) {
                    log(new StringBuffer().append(logPrefix).append("loadTextHeader.chunkSize[").append(lang).append("][")
                            .append(chunk).append("]: ").append(chunkSizes[lang][chunk] & 0xffff).toString(), 1);
                }
                // The mask makes the comparison unsigned, so a size of 0x9000 counts as 36864 and
                // not as a negative number.
                if ((chunkSizes[lang][chunk] & 0xffff) > (groupMaxSize[chunkGroup[chunk]] & 0xffff)) {
                    groupMaxSize[chunkGroup[chunk]] = chunkSizes[lang][chunk];
                    if (debugLogging) {
                        log(new StringBuffer().append(logPrefix).append("loadTextHeader.setting _groupMaxSize[").append(chunkGroup[chunk])
                                .append("]: ").append(groupMaxSize[chunkGroup[chunk]] & 0xffff).toString(), 1);
                    }
                }
                pos += 2;
            }
        }
        // Encoding values 0 and 1 leave the engine setting unchanged; any higher value is applied
        // for the current language.
        if (languageEncodings[currentLanguage] > 1) {
            Engine.setEncoding(languageEncodings[currentLanguage]);
        }
        return numLangs;
    }

    /**
     * Sets config.mode from MG_Impl, then walks the comma-separated MG_PRODUCTS list twice. The
     * first pass counts usable entries to size the arrays, and the second fills them. Mode ends at
     * 0 when the implementation is unknown, the list is missing or empty, or nothing in it
     * matches.
     */
    public static void loadStoreConfig(StoreConfig config) {
        TextRef implText = Engine.lookup(textKey("MG_Impl"));
        // If the decoded implementation text is null, mode is set to 0 and nothing else in config
        // changes.
        String impl = Engine.decode(implText, 0, lengthOf(implText.content));
        if (impl == null) {
            config.mode = 0;
            return;
        }
        // The match ignores case: "static" gives mode 1, "wap" gives 2 and "wapstatic" gives 3;
        // any other value gives 0 and returns before products are read.
        String implLower = impl.toLowerCase();
        if (!implLower.equals("static")) {
            if (implLower.equals("wapstatic")) {}
            if (implLower.equals("wap")) {
                config.mode = 2;
            } else {
                if (!implLower.equals("wapstatic")) {
                    config.mode = 0;
                    return;
                }
                config.mode = 3;
            }
        } else {
            config.mode = 1;
        }
        TextRef productsText = Engine.lookup(textKey("MG_PRODUCTS"));
        String products = Engine.decode(productsText, 0, lengthOf(productsText.content));
        if (products != null && products.length() != 0) {
            // first pass: count the usable entries of the comma separated product list
            int entryCount = 0;
            int start = -1;
            int comma;
            do {
                // 44 is the comma character. start begins at -1, so the first piece starts at
                // index 0; "A,B" yields "A" and then "B", and the last piece runs to the end of
                // the string.
                comma = products.indexOf(44, start + 1);
                String product;
                if (comma == -1) {
                    product = products.substring(start + 1);
                } else {
                    product = products.substring(start + 1, comma);
                }
                start = comma;
                // A panel entry is recognized only as MGPANEL followed by exactly one digit:
                // "MGPANEL3" selects panel 3, while "MGPANEL12" or "MGPANELx" are checked as plain
                // product ids.
                if (!product.startsWith("MGPANEL") || product.length() != "MGPANEL".length() + 1
                        || product.charAt(product.length() - 1) < '0' || product.charAt(product.length() - 1) > '9') {
                    // A plain entry counts only when it equals one of config.productIds.
                    int found = 0;
                    for (int k = 0; k < config.productIds.length; k++) {
                        if (config.productIds[k].equals(product)) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        entryCount++;
                    }
                } else {
                    int panel = product.charAt(product.length() - 1) - 48;
                    TextRef panelText = Engine.lookup(textKey(new StringBuffer().append("MG_MGPANEL").append(panel).toString()));
                    String itemList = Engine.decode(panelText, 0, lengthOf(panelText.content));
                    // A panel counts when its item list exists, its index is below panels.length,
                    // and at least one item matches panelItems; the break makes sure a panel adds
                    // at most one.
                    if (itemList != null && panel < config.panels.length) {
                        int found = 0;
                        int itemStart = -1;
                        int itemComma;
                        do {
                            itemComma = itemList.indexOf(44, itemStart + 1);
                            String item;
                            if (itemComma == -1) {
                                item = itemList.substring(itemStart + 1);
                            } else {
                                item = itemList.substring(itemStart + 1, itemComma);
                            }
                            itemStart = itemComma;
                            for (int k = 0; k < config.panelItems[panel].length; k++) {
                                if (config.panelItems[panel][k].equals(item)) {
                                    found = 1;
                                }
                            }
                            if (found != 0) {
                                entryCount++;
                                break;
                            }
                        } while (itemComma != -1);
                    }
                }
            } while (comma != -1);
            // With no usable entries the mode drops to 0, but the arrays are still created with
            // length zero and the method goes on to allocate empty item arrays.
            if (entryCount == 0) {
                config.mode = 0;
            }
            config.entryIndices = new int[entryCount];
            config.buyUris = new String[entryCount];
            config.catalogUris = new String[entryCount];
            // Scanning restarts from the beginning of the product list for the second pass.
            int entryStart = -1;
            int maxPanelSize = 0;
            Vector names = new Vector<>();
            Vector ids = new Vector<>();
            // second pass: fill the entries, stepping back over entries that turn out unusable
            for (int entry = 0; entry < config.entryIndices.length; entry++) {
                int entryComma = products.indexOf(44, entryStart + 1);
                String product;
                if (entryComma == -1) {
                    product = products.substring(entryStart + 1);
                } else {
                    product = products.substring(entryStart + 1, entryComma);
                }
                entryStart = entryComma;
                if (!product.startsWith("MGPANEL") || product.length() != "MGPANEL".length() + 1
                        || product.charAt(product.length() - 1) < '0' || product.charAt(product.length() - 1) > '9') {
                    // -2 means no match until a productIds element equals the product.
                    config.entryIndices[entry] = -2;
                    config.buyUris[entry] = null;
                    config.catalogUris[entry] = null;
                    int k = 0;
                    while (k < config.productIds.length) {
                        if (!config.productIds[k].equals(product)) {
                            k++;
                            continue;
                        }
                        config.entryIndices[entry] = k;
                        String[] buyUris = config.buyUris;
                        // URI keys are built from the product name, so product "X" reads
                        // MG_BUYURI_X and MG_CATURI_X; non-null results are trimmed.
                        TextRef buyText = Engine.lookup(textKey(new StringBuffer().append("MG_BUYURI_").append(product).toString()));
                        buyUris[entry] = Engine.decode(buyText, 0, lengthOf(buyText.content));
                        String[] catalogUris = config.catalogUris;
                        TextRef catalogText = Engine.lookup(textKey(new StringBuffer().append("MG_CATURI_").append(product).toString()));
                        catalogUris[entry] = Engine.decode(catalogText, 0, lengthOf(catalogText.content));
                        if (config.buyUris[entry] != null) {
                            config.buyUris[entry] = config.buyUris[entry].trim();
                        }
                        if (config.catalogUris[entry] != null) {
                            config.catalogUris[entry] = config.catalogUris[entry].trim();
                        }
                        break;
                    }
                    if (config.entryIndices[entry] == -2) {
                        entry--;
                    }
                } else {
                    int panel = product.charAt(product.length() - 1) - 48;
                    TextRef panelText = Engine.lookup(textKey(new StringBuffer().append("MG_MGPANEL").append(panel).toString()));
                    String itemList = Engine.decode(panelText, 0, lengthOf(panelText.content));
                    if (itemList != null && panel < config.panels.length) {
                        // The two vectors are reused for every panel and cleared before each
                        // panel's item list is scanned.
                        names.setSize(0);
                        ids.setSize(0);
                        int itemStart = -1;
                        int itemComma;
                        do {
                            itemComma = itemList.indexOf(44, itemStart + 1);
                            String item;
                            if (itemComma == -1) {
                                item = itemList.substring(itemStart + 1);
                            } else {
                                item = itemList.substring(itemStart + 1, itemComma);
                            }
                            itemStart = itemComma;
                            for (int k = 0; k < config.panelItems[panel].length; k++) {
                                // The contains check keeps only the first occurrence of a repeated
                                // item, and names follows the order of the panel's item list, not
                                // the order of panelItems.
                                if (config.panelItems[panel][k].equals(item) && !names.contains(item)) {
                                    names.addElement(item);
                                    ids.addElement(new Short(config.panelItemIds[panel][k]));
                                }
                            }
                        } while (itemComma != -1);
                        // Only panels with at least one matched item become entries. Panel 2 is
                        // stored as 0x80000002, a negative int, which keeps it apart from product
                        // indices that are zero or more.
                        if (names.size() != 0) {
                            // the high bit marks an entry that refers to a panel
                            config.entryIndices[entry] = panel | 0x80000000;
                            int size = names.size();
                            // Replaces panelItems[panel] and panelItemIds[panel] with only the
                            // matched items, so later code sees the trimmed lists with ids still
                            // paired by position.
                            config.panelItems[panel] = new String[size];
                            config.panelItemIds[panel] = new short[size];
                            for (int k = 0; k < size; k++) {
                                config.panelItems[panel][k] = names.elementAt(k).toString();
                                config.panelItemIds[panel][k] = (Short) ids.elementAt(k);
                            }
                            // The largest matched panel sets the length of the items, itemNames
                            // and itemTexts arrays allocated after the loop.
                            if (maxPanelSize < size) {
                                maxPanelSize = size;
                            }
                        } else {
                            entry--;
                        }
                    } else {
                        entry--;
                    }
                }
            }
            config.items = new StoreItem[maxPanelSize];
            config.itemNames = new String[maxPanelSize];
            config.itemTexts = new String[maxPanelSize];
            return;
        }
        // Reached when the product list decodes to null or to an empty string.
        config.mode = 0;
    }

    /**
     * Stores the outcome, scores kind-1 attempts, sets the special flag, updates displays and
     * markers, and counts the result in the local participant's statistics.
     */
    public static void recordAttempt(boolean success, Attempt attempt) {
        // Every kind gets outcome 1 for success and 2 for failure; only kind 1 also receives
        // points.
        if (attempt.kind != 1) {
            int outcome;
            if (success) {
                outcome = 1;
            } else {
                outcome = 2;
            }
            attempt.outcome = outcome;
        } else {
            int outcome;
            if (success) {
                outcome = 1;
            } else {
                outcome = 2;
            }
            attempt.outcome = outcome;
            // A failed kind-1 attempt scores 1, while a successful one scores what computePoints
            // returns; the score is copied to the current participant.
            int points = 1;
            if (success) {
                points = Engine.computePoints(attempt);
            }
            attempt.points = points;
            attempt.participants[attempt.current].points = points;
        }
        // The participant read here is the one at attempt.current, after any points have been
        // written to it.
        Participant participant = attempt.participants[attempt.current];
        int category = categoryOf(attempt);
        // A finished participant marks the shared attempt state as dirty.
        if (isFinished(participant)) {
            attempt.state.dirty = true;
        }
        boolean special = false;
        if (success) {
            Participant current = attempt.participants[attempt.current];
            boolean included = Engine.includes(current.values, attempt.target);
            boolean slotUsed = current.usedSlots[attempt.slot];
            int blockedNow;
            // Being blocked disqualifies the attempt only when the participant also has no
            // remaining count left.
            if (isBlocked(current, attempt) && current.remaining <= 0) {
                blockedNow = 1;
            } else {
                blockedNow = 0;
            }
            // Special needs all three: the target is included in the participant's values, the
            // slot is still unused, and the participant is not blocked with nothing remaining.
            if (included && !slotUsed && blockedNow == 0) {
                special = true;
                attempt.special = true;
            }
        }
        boolean blocked = isBlocked(participant, attempt);
        updateDisplay(special, success, participant.display);
        Engine.showResult(category, success, blocked, participant.marker);
        Display display = localParticipant().display;
        int index = attempt.current;
        boolean blockedForDisplay = isBlocked(participant, attempt);
        // The result is mirrored to the local display's peer only when the active participant is
        // not an observer and the attempt belongs to index 0.
        if (!activeParticipant().observer && index == 0) {
            updateDisplay(special, success, display.peer);
            Engine.showResult(category, success, blockedForDisplay, markerOf(display));
        }
        Statistics statistics = localParticipant().statistics;
        // The count for this category is added to the current record of the local participant's
        // statistics, whichever participant made the attempt.
        statistics.records[statistics.current].tally.counts[category]++;
    }

    /**
     * Runs three passes over the rows: it measures sub-list labels, picks a row height, then
     * places labels and sub-lists. After that it sizes the scrolling content to whole rows.
     */
    public static void layoutList(ListView list) {
        short width = list.width;
        short maxLabelWidth = 0;
        // Only items of kind -12 or -10 have a sub-list at child 1; for every item the label is at
        // child 0.
        for (int i = list.childCount - 1; i >= 0; i--) {
            Element item = Engine.itemAt(i, list);
            byte kind = item.kind;
            if (kind == -12 || kind == -10) {
                ListView subList = (ListView) childAt(1, item);
                for (int j = subList.childCount - 1; j >= 0; j--) {
                    short textWidth = ((Label) childAt(0, Engine.itemAt(j, subList))).textWidths[0];
                    if (textWidth > maxLabelWidth) {
                        maxLabelWidth = textWidth;
                    }
                }
            }
        }
        short columnWidth = maxLabelWidth;
        // The sub-list gets the widest sub-label plus 38 pixels. For example, width 240 with a
        // widest sub-label of 50 gives a sub-list width of 88 and a label width of 152.
        short subListWidth = (short) (maxLabelWidth + 38);
        short labelWidth = (short) (width - subListWidth);
        int rowHeight = 30;
        short maxTextWidth = 0;
        // Second pass: finds the widest main label among the items that have sub-lists.
        for (int i = list.childCount - 1; i >= 0; i--) {
            Element item = Engine.itemAt(i, list);
            byte kind = item.kind;
            if (kind == -12 || kind == -10) {
                short textWidth = ((Label) childAt(0, item)).textWidths[0];
                if (textWidth > maxTextWidth) {
                    maxTextWidth = textWidth;
                }
            }
        }
        // taller rows when a label does not fit beside its sub list
        if (maxTextWidth > labelWidth) {
            rowHeight = 48;
        }
        // Third pass: row i is placed at y = rowHeight * i, so with 30-pixel rows row 3 starts at
        // 90.
        for (int i = list.childCount - 1; i >= 0; i--) {
            Element item = Engine.itemAt(i, list);
            byte kind = item.kind;
            int hasSubList;
            if (kind != -12 && kind != -10) {
                hasSubList = 0;
            } else {
                hasSubList = 1;
            }
            Label label = (Label) childAt(0, item);
            Engine.setEnabled(true, label);
            if (hasSubList != 0) {
                setSize(labelWidth, label.height, label);
            }
            // Centers the label vertically: a 20-pixel label in a 30-pixel row sits at y 5.
            setPosition((short) 0, (short) ((rowHeight - label.height) / 2), label);
            setBounds((short) 0, (short) (rowHeight * i), width, (short) rowHeight, item);
            if (hasSubList != 0) {
                ListView subList = (ListView) childAt(1, item);
                short subHeight = subList.height;
                setBounds(labelWidth, (short) ((rowHeight - subHeight) / 2), subListWidth, subHeight, subList);
                // The sub-list's first child is inset 19 pixels, the background spans the whole
                // sub-list width, and the two markers sit 13 pixels in from the right edge and at
                // the left edge.
                setBounds((short) 19, (short) 0, columnWidth, subHeight, (Element) childAt(0, (Element) subList));
                Widget background = (Element) childAt(1, (Element) subList);
                setSize(subListWidth, background.height, background);
                Widget marker = subList.marker;
                if (marker != null) {
                    short markerTop = marker.top;
                    setPosition((short) (subListWidth - 13), markerTop, marker);
                    setPosition((short) 0, markerTop, subList.secondMarker);
                }
                for (int j = subList.childCount - 1; j >= 0; j--) {
                    Item subItem = Engine.itemAt(j, subList);
                    setSize(columnWidth, subItem.height, subItem);
                    // Sub-items are laid out side by side; with a column width of 50, item 2 sits
                    // at x 100.
                    setPosition((short) (j * columnWidth), subItem.top, subItem);
                    Widget subLabel = (Label) childAt(0, subItem);
                    setSize(columnWidth, subLabel.height, subLabel);
                }
                // The selection is read before refresh and applied again afterwards, so the chosen
                // entry stays selected after layout.
                int selectedIndex = subList.selectedIndex;
                refresh((Panel) subList);
                if (selectedIndex >= 0) {
                    select(selectedIndex, false, false, true, subList);
                }
            }
        }
        Widget content = (Element) childAt(0, (Element) list);
        Element scrollBar = (Element) childAt(1, (Element) list);
        short height = list.height;
        short measured;
        if (list.customMeasure) {
            measured = contentHeight(list);
        } else {
            measured = Engine.measure(list);
        }
        // Content size is the measured height plus one. If it exceeds the list height, the visible
        // size becomes whole rows of the content height: a 100-pixel content with 30-pixel rows
        // gives 90.
        short contentSize = (short) (measured + 1);
        short visibleSize = contentSize;
        if (contentSize > height) {
            visibleSize = (short) (rowHeight * (content.height / rowHeight));
        } else {
            // When everything fits, the list shrinks to the content and its scroll bar is
            // disabled.
            setSize(width, contentSize, list);
            Engine.setEnabled(false, scrollBar);
        }
        setSize(width, visibleSize, content);
        int selectedIndex = list.selectedIndex;
        refresh((Panel) list);
        if (selectedIndex >= 0) {
            select(selectedIndex, false, false, true, list);
        }
    }

    /**
     * Applies the round's header and title, detaches all slots, then styles, labels and reattaches
     * one slot per round entry before calling finishRound.
     */
    public static void showRound(RoundInfo round, Screen screen) {
        Resources resources = screen.resources;
        int id = round.id;
        screen.roundId = id;
        Header header = screen.header;
        applyHeader(id, header);
        TextRef title = textFor(id);
        applyDescriptor(descriptorFor(round.id), header.label);
        setTitle(title, header);
        Label headerLabel = header.label;
        // The header label is changed and invalidated only when its state is not already 1.
        if (headerLabel.state != 1) {
            headerLabel.state = 1;
            Engine.invalidate(headerLabel);
        }
        TextRef headerText = new TextRef(2);
        bindText(round.texts[3], headerText);
        bindText(null, screen.titleData);
        Engine.setText(headerText, header.title);
        Slot[] slots = screen.slots;
        // All three slots are detached first, so any slot beyond round.slotCount stays off the
        // screen; slotCount must not exceed the length of the slots array.
        for (int i = 0; i < 3; i++) {
            Engine.attach((Element) null, (Widget) slots[i]);
        }
        for (int i = 0; i < round.slotCount; i++) {
            Slot slot = slots[i];
            // The frame and indicator styles are picked by index offset by the round id.
            Style frameStyle = styleFor(resources, 51 + id);
            // A slot's frame is created only once and kept; later rounds only restyle it.
            if (slot.frame == null) {
                Box box = new Box(3);
                slot.frame = box;
                Engine.applyStyle(frameStyle, box);
                setBounds((short) 0, (short) 0, slot.width, slot.height, box);
                Engine.attach((Element) slot.content, (Widget) box);
                Widget body = slot.body;
                Element parent = body.parent;
                // The body is unlinked and relinked only when its parent's state differs from the
                // state it last rendered.
                if (parent.state != parent.renderedState) {
                    Engine.unlink(body, parent);
                    Engine.relink(body, parent);
                }
                Engine.invalidate(body);
            }
            Box frame = slot.frame;
            frame.style = frameStyle;
            Engine.invalidate(frame);
            Style indicatorStyle = styleFor(resources, 60 + id);
            Indicator indicator = slot.indicator;
            indicator.style = indicatorStyle;
            Engine.configure(indicator.index, indicator);
            // The indicator is configured first with its own index and then with the slot's
            // position i.
            Engine.configure(i, slot.indicator);
            slot.caption = Engine.format(Engine.resource(106509), 0);
            updateSlot(slot.frame.mode, slot);
            TextRef slotText = new TextRef(round.texts[i], 2);
            bindText(null, slot.textData);
            Label label = slot.label;
            Engine.setText(slotText, label);
            int empty;
            // An empty text binding sizes the label to its first text width; otherwise the label
            // keeps its current width.
            if (Engine.count(slot.textData) == 0) {
                empty = 1;
            } else {
                empty = 0;
            }
            short labelHeight = label.height;
            short labelWidth;
            if (empty != 0) {
                labelWidth = label.textWidths[0];
            } else {
                labelWidth = label.width;
            }
            // Centers the label vertically within the slot body: a 20-pixel label in a 40-pixel
            // body sits at y 10.
            setBounds(label.left, (short) ((slot.body.height - labelHeight) / 2), labelWidth, labelHeight, label);
            setHighlighted(false, slot);
            Engine.attach((Element) screen, (Widget) slot);
            arrange((Widget) slot, (Element) screen);
        }
        // finishRound runs only after every used slot has been attached and arranged.
        finishRound(round.selection, round, screen);
    }
}
