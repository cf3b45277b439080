/**
 * Holds the game's shared static state and three routines that use it. handleAction takes an
 * action code for an open menu, switches on the type of the menu's layout entry and updates the
 * active Cell, its option list, sound and listing visibility and settings flags, reporting whether
 * the action was consumed. readValue rebuilds a tagged object graph from a Task stream, recursing
 * for nested values and resolving back-references into parent tasks' exports and earlier values.
 * atan is a standalone fixed-point arctangent. activeGame, cache, finished, paused and level2 are
 * the statics handleAction reads or writes.
 */
public final class GameCore {

    public static short[][] grid;
    /**
     * Set to true by handleAction whenever an entry of type 0 moves the active cell's position.
     */
    public static boolean paused;
    public static int counter2;
    public static boolean muted;
    public Cursor cursor;
    public static short mark;
    public Pane cameraState;
    public static short[] shortBuffer;
    public static short cursorX;
    public static boolean[] activeFlags;
    /**
     * handleAction takes the result style for shown results and the fallback back command for
     * unhandled action 5 from this object.
     */
    public static GameState cache;
    /**
     * Type 9 entries store the latest action code here, other than 5 and 9, before calling
     * LayoutUtil.reset.
     */
    public static int level2;
    public static boolean active;
    public byte mode;
    public static short cursorY;
    public Viewport drawState;
    public static final int[] colorTable;
    public static byte byteMode;
    public static short lastKey;
    public static final int[] kerningTable;
    public static byte[] buffer2;
    public static short offset;
    public static StringBuffer logBuffer;
    public static Thread[] workerThreads;
    public static final int[] heightTable;
    public static Font eventHandler;
    public static short[] glyphAdvance;
    public static final int[] hashKeys;
    public static byte language;
    public Handle activeSprite;
    /**
     * The cell that handleAction reads and mutates: its entries at index, its option list, its
     * position and count, and its stage and value.
     */
    public static Cell activeGame;
    /**
     * When true, entries of type 0 ignore navigation and activation just as a blocked current
     * entry does.
     */
    public static boolean finished;

    /**
     * Returns false without doing anything unless the menu is open. Otherwise each entry type
     * yields a code: 0 means handled, 1 means handled and also sets menu.handled, 2 means not
     * handled. The method returns true for codes 0 and 1.
     */
    public static boolean handleAction(int action, Menu menu) {
        boolean handled = false;
        if (LayoutUtil.isOpen(menu)) {
            final Channel[] channels = LayoutUtil.channels();
            // Keys 8 and 9 lock the option list and finish the menu with 8, but only while channel
            // 20 is enabled.
            if (action == 1 && channels[20].enabled) {
                final Cell cell = GameCore.activeGame;
                final int key = menu.key;
                if (key == 8 || key == 9) {
                    cell.options.locked = true;
                    LayoutUtil.finish(8, menu);
                }
            }
            else if (action == 0 && channels[20].enabled) {
                final int wrapIndex = wrapIndex(GameCore.activeGame.options.level + 1, 0, 5);
                final int key = menu.key;
                final Cell cell = GameCore.activeGame;
                if (key == 8 || key == 9) {
                    // Only indices 0 to 5 pass this test. An index outside that range still
                    // finishes the menu but leaves pendingIndex and the lock unchanged.
                    if (wrapIndex >= 0 && wrapIndex < 9 && wrapIndex < 6) {
                        cell.pendingIndex = wrapIndex;
                        cell.options.locked = true;
                    }
                    LayoutUtil.finish(8, menu);
                }
            }
            // Action 9 on key 4 with an empty current entry runs instruction 6 and returns true at
            // once, so neither the entry switch nor the menu.handled update runs.
            if (action == 9) {
                final Cell cell = GameCore.activeGame;
                if (isCellEmpty(cell.entries[cell.index]) && menu.key == 4) {
                    runInstruction(6, menu);
                    return true;
                }
            }
            final LayoutUtil entry = LayoutUtil.entryOf(menu);
            int result;
            switch (entry.type) {
                case 0: {
                    int outcome = 2;
                    // With one item or none there is nothing to step through, so the navigation
                    // branch below is skipped.
                    final boolean single = GameCore.activeGame.count <= 1;
                    final Cell cell = GameCore.activeGame;
                    final boolean blocked = isBlocked(cell.entries[cell.index]) || GameCore.finished;
                    if (!blocked) {
                        // Actions 0 and 2 step the position back by one and actions 1 and 3 step
                        // it forward. wrapIndex keeps the result between 0 and count - 1.
                        if (!single && (action == 2 || action == 0 || action == 3 || action == 1)) {
                            final boolean forward = action == 3 || action == 1;
                            final Cell current = GameCore.activeGame;
                            final int position = current.position;
                            int step;
                            if (forward) {
                                step = 1;
                            }
                            else {
                                step = -1;
                            }
                            current.position = wrapIndex(position + step, 0, current.count - 1);
                            final Cell target = GameCore.activeGame;
                            final Source source = LayoutUtil.screenOf(getRootCanvas()).source;
                            final Tree tree = (Tree) (Line) elementAt(0, source);
                            final Leaf leaf = (Leaf) (Line) elementAt(1, source);
                            final Effect effect = LayoutUtil.screenOf(getRootCanvas()).effect;
                            if (!LayoutUtil.isActive(effect)) {
                                LayoutUtil.setActive(false, effect);
                            }
                            // The cell is marked paused, the leaf is appended, and then the cell
                            // is attached to the first two lines of the root screen's source.
                            GameCore.paused = true;
                            appendLast(leaf);
                            LayoutUtil.attach(target, leaf, tree, true, source.tag);
                            outcome = 0;
                        }
                        // Activation with action 4 does not depend on the single-item check, so a
                        // one-item cell can still be activated.
                        if (action == 4) {
                            outcome = activate(entry);
                        }
                    }
                    result = outcome;
                    break;
                }
                case 1:
                case 21: {
                    result = 2;
                    if (action == 4) {
                        // The current transition is captured before page 12 is shown, then bound
                        // to that page and started. Action 4 is reported as handled even when page
                        // 12 is not loaded.
                        if (LayoutUtil.isLoaded(12)) {
                            final Transition transition = LayoutUtil.currentTransition();
                            LayoutUtil.setState(0, entry);
                            showPage(12);
                            LayoutUtil.bindTransition(12, transition);
                            startTransition(13, 65536, 0, false, transition);
                        }
                        result = 0;
                    }
                    break;
                }
                case 4:
                case 26: {
                    int outcome = 0;
                    final Effect effect = LayoutUtil.currentEffect();
                    final OptionList options = GameCore.activeGame.options;
                    final int previous = options.selected;
                    int selected = previous;
                    final int last = options.size - 1;
                    boolean confirm = false;
                    // A locked option list answers every action with code 2. Unlocked, actions 3
                    // and 2 step the selection, 4 confirms the current choice, 6 to 8 select and
                    // confirm directly, and anything else is unhandled.
                    if (!options.locked) {
                        if (action == 3) {
                            selected = wrapIndex(previous + 1, 0, last);
                        }
                        else if (action == 2) {
                            selected = wrapIndex(previous - 1, 0, last);
                        }
                        else if (action != 6 && action != 7 && action != 8) {
                            if (action == 4) {
                                confirm = true;
                            }
                            else {
                                outcome = 2;
                            }
                        }
                        else if (action != 8 || last >= 2) {
                            // For example, action 7 selects index 1 and confirms it.
                            selected = action - 6;
                            confirm = true;
                        }
                    }
                    else {
                        outcome = 2;
                    }
                    // selectOption is called only when the selection actually changed, so a direct
                    // pick of the option already selected does not trigger it.
                    if (previous != selected) {
                        options.selected = selected;
                        selectOption(selected, options, effect);
                    }
                    if (confirm) {
                        final Cell cell = GameCore.activeGame;
                        final OptionList current = cell.options;
                        // An answer is correct when the emptiness test on the current effect
                        // equals the list's answer flag. A correct answer calls applyChoice and
                        // shows page 2 whatever applyChoice returns. A wrong answer shows no
                        // result and only pauses 500 while running. A confirmed answer always
                        // yields code 1.
                        final boolean correct = isCellEmpty(LayoutUtil.currentEffect()) == current.answer;
                        LayoutUtil.setMatch(correct, entry);
                        int page = -1;
                        if (correct) {
                            if (!applyChoice(cell.entries[cell.index], cell)) {
                                page = 2;
                            }
                            else {
                                page = 2;
                            }
                        }
                        else if (isRunning()) {
                            LayoutUtil.pause(500);
                        }
                        if (page != -1) {
                            LayoutUtil.showResult(page, false, GameCore.cache.resultStyle);
                        }
                        outcome = 1;
                    }
                    result = outcome;
                    break;
                }
                case 5: {
                    int outcome = 2;
                    final Sound sound = LayoutUtil.screenOf(getRootCanvas()).sound;
                    // Hides a visible sound and records the entry in the settings flags. For
                    // example, bitIndex 3 ORs in 8.
                    if (action == 4 && sound.visible) {
                        outcome = 0;
                        LayoutUtil.setSoundVisible(false, sound);
                        final Settings settings = getActiveState();
                        final int bit = LayoutUtil.bitIndex(entry);
                        settings.flags |= 1 << bit;
                    }
                    result = outcome;
                    break;
                }
                case 8: {
                    int outcome = 2;
                    final Screen screen = LayoutUtil.screenOf(getRootCanvas());
                    final Cell cell = GameCore.activeGame;
                    final Sound sound = screen.sound;
                    // Sound ids 8 to 18 inclusive qualify. Flag 0x400 is set and the entry's
                    // state, target and pending work are processed in that order.
                    if (action == 4 && sound.id < 19 && sound.id >= 8) {
                        outcome = 0;
                        getActiveState().flags |= 0x400;
                        LayoutUtil.setSoundVisible(false, sound);
                        LayoutUtil.applyState(LayoutUtil.stateOf(entry), entry);
                        LayoutUtil.open(LayoutUtil.targetOf(entry));
                        processPending(entry);
                    }
                    else if ((action == 4 || action == 5) && LayoutUtil.screenOf(getRootCanvas()).listing.visible) {
                        int scroll = -32;
                        final Listing listing = LayoutUtil.screenOf(getRootCanvas()).listing;
                        showPage(8);
                        LayoutUtil.setListingVisible(false, listing);
                        if (action == 4) {
                            if (isFlagSet(cell)) {
                                final Cell current = GameCore.activeGame;
                                int stage = current.stage;
                                // The stage advances, bounded by wrapIndex to 0 to 24, only when
                                // LayoutUtil.level() is 2 or less. Otherwise the current stage is
                                // kept.
                                if (LayoutUtil.level() <= 2) {
                                    stage = wrapIndex(current.stage + 1, 0, 24);
                                }
                                final Metrics2 slot = openSlot(getActiveState().slot);
                                final boolean locked = getActiveDisplay().locked;
                                int low;
                                // A locked display forces both bounds to 6. Otherwise they come
                                // from the opened slot through slotValue, with false for low and
                                // true for high.
                                if (locked) {
                                    low = 6;
                                }
                                else {
                                    low = slotValue(false, slot);
                                }
                                int high;
                                if (locked) {
                                    high = 6;
                                }
                                else {
                                    high = slotValue(true, slot);
                                }
                                // The table entry at the stage index must be an Integer for this
                                // cast and unboxing to succeed.
                                final int intValue = (Integer) LayoutUtil.lookup(stage, LayoutUtil.table(204825));
                                current.stage = stage;
                                current.value = intValue;
                                final Grid payload = getPayload(current);
                                payload.low = low;
                                payload.high = high;
                            }
                            updateWithFlag(cell);
                            scroll = -90;
                        }
                        else {
                            regionOf(LayoutUtil.current());
                        }
                        getRootCanvas().scroll(scroll);
                        outcome = 0;
                    }
                    result = outcome;
                    break;
                }
                case 9: {
                    int outcome = 2;
                    // Actions 5 and 9 yield code 1. Any other action is stored and triggers a
                    // reset, but only actions 0 to 3 are passed to move and handled.
                    if (action != 5 && action != 9) {
                        GameCore.level2 = action;
                        LayoutUtil.reset();
                        if (action >= 0 && action <= 3) {
                            LayoutUtil.move(action, 1, entry);
                            outcome = 0;
                        }
                    }
                    else {
                        outcome = 1;
                    }
                    result = outcome;
                    break;
                }
                case 14: {
                    int outcome = 2;
                    final Sound sound = LayoutUtil.screenOf(getRootCanvas()).sound;
                    // Uses the same sound-id range as type 8 but only records the entry's flag bit
                    // and hides the sound.
                    if (action == 4 && sound.id < 19 && sound.id >= 8) {
                        final Settings settings = getActiveState();
                        final int bit = LayoutUtil.bitIndex(entry);
                        settings.flags |= 1 << bit;
                        LayoutUtil.setSoundVisible(false, sound);
                        outcome = 0;
                    }
                    result = outcome;
                    break;
                }
                case 16: {
                    result = 2;
                    final Item item = LayoutUtil.selectedItem();
                    // Consumes action 4 only while the selected item is visible, and deactivates
                    // the item's owner.
                    if (action == 4 && item.visible) {
                        LayoutUtil.selectedItem().owner.setActive(false);
                        result = 0;
                    }
                    break;
                }
                case 17:
                case 22: {
                    int outcome = 2;
                    final Sound sound = LayoutUtil.screenOf(getRootCanvas()).sound;
                    // Unlike type 5, this checks the visibility of the sound's track rather than
                    // of the sound itself.
                    if (action == 4 && sound.track.visible) {
                        outcome = 0;
                        LayoutUtil.setSoundVisible(false, sound);
                        final Settings settings = getActiveState();
                        final int bit = LayoutUtil.bitIndex(entry);
                        settings.flags |= 1 << bit;
                    }
                    result = outcome;
                    break;
                }
                case 27: {
                    int outcome = 2;
                    final Sound sound = LayoutUtil.screenOf(getRootCanvas()).sound;
                    // Code 1 here marks the menu as handled without setting any settings flag.
                    if (action == 4 && sound.track.visible) {
                        LayoutUtil.setSoundVisible(false, sound);
                        outcome = 1;
                    }
                    result = outcome;
                    break;
                }
                case 28: {
                    result = 2;
                    if (action == 4) {
                        // The code comes straight from LayoutUtil.confirm, so it may be 0, 1 or 2.
                        result = LayoutUtil.confirm();
                    }
                    break;
                }
                default: {
                    result = 2;
                    break;
                }
            }
            // Any action 5 that no entry type consumed falls back to the cache's back command and
            // counts as handled.
            if (result == 2 && action == 5) {
                runCommand(-36, GameCore.cache.backCommand);
                result = 0;
            }
            // menu.handled only ever turns on here; a later code 0 or 2 never clears it.
            menu.handled = menu.handled || result == 1;
            handled = result != 2;
        }
        return handled;
    }

    /**
     * The leading short selects the form: 0 means an inline object follows, 1 means null, and 2 or
     * more is a back-reference. Inline objects are stored in task.values in the order they are
     * read.
     */
    public static Object readValue(final byte type, final boolean readType, final boolean reserved, final Task task) {
        final short reference = readShort(task);
        if (reference == 0) {
            // The caller's type is used unless readType is set, in which case the kind byte comes
            // from the stream.
            byte kind = type;
            if (readType) {
                kind = LayoutUtil.readByte(task);
            }
            // The slot is claimed before the body is read, so nested values read during the body
            // get later indices. The object is written into it only once complete.
            final int index = task.count;
            task.count = index + 1;
            final Object[] values = task.values;
            Object o;
            switch (kind) {
                case 1: {
                    o = new Boolean(LayoutUtil.readByte(task) != 0);
                    break;
                }
                case 2: {
                    o = new Byte(LayoutUtil.readByte(task));
                    break;
                }
                case 3: {
                    o = new Short(readShort(task));
                    break;
                }
                case 5: {
                    o = new Integer(LayoutUtil.readInt(task));
                    break;
                }
                case 33: {
                    final Handle2 handle = new Handle2();
                    o = handle;
                    // The stream gives a count n and then n * 3 + 4 shorts follow. For example, n
                    // = 2 reads 10 shorts.
                    handle.data = readShortArray(readShort(task) * 3 + 4, task);
                    break;
                }
                case 35: {
                    final Script script = new Script(2);
                    o = script;
                    final short length = readShort(task);
                    script.code = null;
                    script.code = (short[]) readBytes(length, task);
                    break;
                }
                case 36: {
                    final Cursor cursor = new Cursor(1);
                    o = cursor;
                    // The cursor's format after construction decides whether LayoutUtil.readCursor
                    // or readSegment consumes its data. The same applies to kind 83 and to the
                    // image frames of kinds 43 and 91.
                    if (cursor.format != 1) {
                        LayoutUtil.readCursor(task, cursor);
                        break;
                    }
                    readSegment(task, cursor);
                    break;
                }
                case 37: {
                    final Style style = new Style();
                    o = style;
                    style.data = (short[]) readValue((byte) 52, false, false, task);
                    // readType is true, so the frame's kind byte is read from the stream and the
                    // 21 passed here is not used.
                    style.frame = (Frame) readValue((byte) 21, true, false, task);
                    break;
                }
                case 41: {
                    o = readPoint(task);
                    break;
                }
                case 43: {
                    final ImageFrame imageFrame = new ImageFrame(0);
                    o = imageFrame;
                    if (imageFrame.format != 1) {
                        readResourceInto(task, imageFrame);
                        break;
                    }
                    readFrameSegment(task, imageFrame);
                    break;
                }
                case 51: {
                    final Metrics metrics = new Metrics();
                    o = metrics;
                    metrics.data = (short[]) readValue((byte) 52, false, false, task);
                    // This int is read only to advance the stream and is discarded.
                    LayoutUtil.readInt(task);
                    metrics.header = readShortArray(17, task);
                    // Tiles are present only when the first header short is above 3. A tile count
                    // of zero or less leaves tiles unset and skips the loop.
                    if (metrics.header[0] > 3) {
                        metrics.tileCount = readShort(task);
                        if (metrics.tileCount > 0) {
                            metrics.tiles = new Tile[metrics.tileCount];
                        }
                        for (int i = 0; i < metrics.tileCount; ++i) {
                            metrics.tiles[i] = (Tile) readValue((byte) 111, false, false, task);
                        }
                    }
                    break;
                }
                case 52: {
                    // The short is multiplied by 8 before it is passed to readBytes. For example,
                    // 5 becomes 40. Kind 89 passes its length unchanged.
                    o = readBytes(readShort(task) << 3, task);
                    break;
                }
                case 53: {
                    final RenderableEntity renderableEntity = new RenderableEntity();
                    o = renderableEntity;
                    renderableEntity.load(task);
                    break;
                }
                case 68: {
                    final Line line = new Line();
                    o = line;
                    line.load(task);
                    break;
                }
                case 71: {
                    final Label label = new Label();
                    o = label;
                    LayoutUtil.readLabel(task, label);
                    break;
                }
                case 76: {
                    final Path path = new Path();
                    o = path;
                    readPath(task, path);
                    break;
                }
                case 83: {
                    final Cursor cursor = new Cursor(2);
                    o = cursor;
                    if (cursor.format != 1) {
                        LayoutUtil.readCursor(task, cursor);
                        break;
                    }
                    readSegment(task, cursor);
                    break;
                }
                case 85: {
                    final Counter counter = new Counter();
                    o = counter;
                    counter.load(task);
                    break;
                }
                case 86: {
                    final Sprite sprite = new Sprite();
                    o = sprite;
                    sprite.load(task);
                    break;
                }
                case 88: {
                    final Cursor2 cursor2 = new Cursor2();
                    o = cursor2;
                    LayoutUtil.readCursor2(task, cursor2);
                    break;
                }
                case 89: {
                    o = readBytes(readShort(task), task);
                    break;
                }
                case 90: {
                    final FocusTarget focusTarget = new FocusTarget();
                    o = focusTarget;
                    focusTarget.load(task);
                    break;
                }
                case 91: {
                    final ImageFrame imageFrame = new ImageFrame(1);
                    o = imageFrame;
                    if (imageFrame.format != 1) {
                        readResourceInto(task, imageFrame);
                        break;
                    }
                    readFrameSegment(task, imageFrame);
                    break;
                }
                case 96: {
                    final ListContainer listContainer = new ListContainer();
                    o = listContainer;
                    listContainer.load(task);
                    break;
                }
                case 97: {
                    final Node node = new Node();
                    o = node;
                    node.load(task);
                    break;
                }
                case 98: {
                    final Container container = new Container();
                    o = container;
                    container.load(task);
                    break;
                }
                case 111: {
                    final Tile tile = new Tile();
                    o = tile;
                    final byte[] bytes = new byte[8];
                    LayoutUtil.readFully(bytes, 0, 8, task.stream);
                    final int[] words = new int[2];
                    int word = 0;
                    int i = 0;
                    // two big-endian 32-bit words
                    while (i < 8) {
                        // Masking every byte but the first stops negative bytes from
                        // sign-extending over the higher bits. The first byte needs no mask
                        // because its sign bits are shifted out. For example, 12 34 56 78 in hex
                        // gives 0x12345678.
                        words[word] = bytes[i] << 24 | (bytes[i + 1] & 0xFF) << 16 | (bytes[i + 2] & 0xFF) << 8 | bytes[i + 3] & 0xFF;
                        i += 4;
                        word++;
                    }
                    tile.words = words;
                    break;
                }
                default: {
                    // An unknown kind still uses a slot, which then holds null, so later slot
                    // numbers stay aligned.
                    o = null;
                    break;
                }
            }
            values[index] = o;
            return o;
        }
        if (reference == 1) {
            return null;
        }
        // back-reference: first into the parents' exports, then into this task's values
        short slot = (short) (reference - 2);
        final int parentCount = task.parentCount;
        for (int i = 0; i < parentCount; ++i) {
            final Task parent = task.parents[i];
            // Null parents are skipped without using any slot numbers.
            if (parent != null) {
                if (slot < parent.exportCount) {
                    return parent.exports[slot];
                }
                slot -= parent.exportCount;
            }
        }
        // A slot beyond all exports and this task's values resolves to null, the same as reference
        // 1.
        if (slot < task.valueCount) {
            return task.values[slot];
        }
        return null;
    }

    // Fixed-point arctangent with n fraction bits; 205887 is pi in 16.16.
    public static int atan(final int n, final int n2) {
        // n gives the number of fraction bits and n2 is the argument. This is its absolute value,
        // used to choose between the direct series and the reciprocal identity.
        int n3;
        if (n2 < 0) {
            n3 = -n2;
        }
        else {
            n3 = n2;
        }
        // Any argument above 1.0 (1 << n) takes this branch. The expression 2^62 / n2 >> (62 - 2n)
        // equals 2^(2n) / n2, which is 1/x with n fraction bits. For example, at n = 16, x =
        // 131072 (2.0) gives 2^45 >> 30 = 32768 (0.5).
        if (n3 > 1 << n) {
            // atan(x) = +-pi/2 - atan(1/x)
            if (n2 >= 0) {
                int n4;
                // The 16.16 constant is shifted to n fraction bits. For example, n = 8 gives
                // 205887 >> 8 = 804. The halving in the return then gives pi/2 at that scale.
                if (n == 16) {
                    n4 = 205887;
                }
                else if (n < 16) {
                    n4 = 205887 >> 16 - n;
                }
                else {
                    n4 = 205887 << n - 16;
                }
                return (n4 >> 1) - atan(n, (int) (4611686018427387904L / n2 >> 62 - 2 * n));
            }
            int n5;
            if (n == 16) {
                n5 = 205887;
            }
            else if (n < 16) {
                n5 = 205887 >> 16 - n;
            }
            else {
                n5 = 205887 << n - 16;
            }
            return -(n5 >> 1) - atan(n, (int) (4611686018427387904L / n2 >> 62 - 2 * n));
        }
        // x squared at n fraction bits. The long product keeps the intermediate from overflowing
        // an int before the shift.
        final int n6 = (int) ((long) n2 * n2 >> n);
        int n7;
        if (n == 16) {
            // Each coefficient below is a 16.16 value rescaled to n fraction bits by the same
            // shift as pi.
            n7 = 1365;
        }
        else if (n < 16) {
            n7 = 1365 >> 16 - n;
        }
        else {
            n7 = 1365 << n - 16;
        }
        // Horner evaluation of ((((c1 x² − c2) x² + c3) x² − c4) x² + c5) · x. Multiplying by n2
        // at the end gives the result the sign of the argument.
        final int n8 = (int) ((long) n7 * n6 >> n);
        int n9;
        if (n == 16) {
            n9 = 5579;
        }
        else if (n < 16) {
            n9 = 5579 >> 16 - n;
        }
        else {
            n9 = 5579 << n - 16;
        }
        final int n10 = (int) ((long) (n8 - n9) * n6 >> n);
        int n11;
        if (n == 16) {
            n11 = 11805;
        }
        else if (n < 16) {
            n11 = 11805 >> 16 - n;
        }
        else {
            n11 = 11805 << n - 16;
        }
        final int n12 = (int) ((long) (n10 + n11) * n6 >> n);
        int n13;
        if (n == 16) {
            n13 = 21646;
        }
        else if (n < 16) {
            n13 = 21646 >> 16 - n;
        }
        else {
            n13 = 21646 << n - 16;
        }
        final int n14 = (int) ((long) (n12 - n13) * n6 >> n);
        int n15;
        if (n == 16) {
            n15 = 65527;
        }
        else if (n < 16) {
            n15 = 65527 >> 16 - n;
        }
        else {
            n15 = 65527 << n - 16;
        }
        // Worked example at n = 16 with x = 65536 (1.0): the steps give 1365, -4214, 7591, -14055
        // and finally 51472. That is pi/4 × 65536 rounded, so atan(1) equals pi/4 as expected.
        return (int) ((long) (n14 + n15) * n2 >> n);
    }
}
