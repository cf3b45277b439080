/*
 * Collects static helpers for a MIDlet game: placing items, lines and tiles through LayoutUtil,
 * 16-bit zero-terminated text in Script objects, big-endian int and two-byte character
 * serialization, session and cell resets, and small numeric helpers such as colour shifts and a
 * rounded score. Most helpers reach shared state through the static fields, chiefly cache (current
 * session, canvas, core) and app2 (root item, command bar, lazily created pool and text cache).
 * Methods that touch shared entries run between lockThread and LayoutUtil.unlock. Items form
 * parent chains and singly linked child lists, which the tree helpers walk upward or forward.
 */
import javax.microedition.midlet.MIDlet;

public final class GameCore {
	public static short maxItems;
	public static Midlet app2;
	public Viewport view;
	public Cursor cursor;
	public Handle activeSprite;
	public static DrawContext bzStream;
	public static Font eventHandler;
	public static GameState cache;
	public Pane cameraState;
	public static StringBuffer logBuffer;
	public static short level;
	public static short cursorIndex;
	public static short[] glyphAdvance;
	public static boolean enabled;
	public static short lastKey;
	public static boolean paused;
	public static Slot2[] actorList;
	public static Cell activeGame;
	public static int baseLength;
	public static int[] intBuffer;
	public static short[] shortBuffer;
	public byte mode;
	public static PaletteData dialog;
	public static short[][] grid;
	public static short cursorX;
	public static short cursorY;
	public static boolean muted;
	public static boolean active = true;
	public static boolean[] activeFlags;
	public static int level2;
	public static int counter;
	public static int counter2;
	public static final int[] colorTable;
	public static final int[] configTable;
	public static final int[] arrayTwos;

	/**
	 * Returns a glyph's spacing from style.glyphData, which holds eight shorts per glyph: slot 2
	 * when both allowDollar and allowCents are set, otherwise slot 6, plus slot 4 unless
	 * allowCommas is set. The character is normalized before lookup, and a lookup result of 0xffff
	 * yields 0. For example, index 3 gives base 24, so slots 26, 30 and 28 are read.
	 */
	public static int cellValue(
		Style style,
		short ch,
		boolean allowCommas,
		boolean allowDollar,
		boolean allowCents,
		Metrics metrics) {
		short[] patterns = style.glyphData;
		int idx;
		int spacing;
		int index = searchTable(normalizeChar(ch, allowDollar, metrics), metrics);
		if (index == 0xffff) {
			spacing = 0;
		}
		else {
			idx = index << 3;

			if (allowDollar && allowCents) {
				spacing = patterns[idx + 2];
			}
			else {
				spacing = patterns[idx + 6];
			}

			if (!allowCommas) {
				spacing += patterns[idx + 4];
			}
		}
		return spacing;
	}

	/**
	 * Clears the board's subtree first, sizes the tile to the looked-up item's width and height
	 * before placing the item in it, attaches the tile to the board, and only then calls
	 * copyState.
	 */
	public static void setupScreen(Board board) {
		releaseNode(board);
		Item help_p = getList(LayoutUtil.lookup(188439), 66);
		setPosition(help_p.width, help_p.height, board.tile);
		LayoutUtil.placeInTile(board.tile, help_p);
		LayoutUtil.addChild((Line)board, (Item)board.tile);
		copyState(board);
	}

	/**
	 * Same size-then-place order as setupScreen, for an item fetched by cell index from the task.
	 */
	public static void applyCellState(Task task, int cell, Tile tile) {
		Item item = (Item)LayoutUtil.getItem(cell, task);
		setPosition(item.width, item.height, tile);
		LayoutUtil.placeInTile(tile, item);
	}

	public static boolean matchesTurn(Session session, Cell cell) {
		if (LayoutUtil.ownerOf(cell.owner) == session.turn) {
			return true;
		}

		return false;
	}

	/**
	 * Ignores its argument and reads the metrics of the page selected by pageIndex on the active
	 * session's screen.
	 */
	public static Metrics2 activeSlotState(Metrics2 metrics) {
		Screen screen = getActiveState().screen;
		return screen.pages[screen.pageIndex].metrics;
	}

	/**
	 * A startTime of -1 means unset, so only the first call records the time. Event 5 is posted
	 * only while the app is not suspended, failed, loading or exiting.
	 */
	public static void startTimerIfIdle(trivialpursuitume app) {
		long currentTime = System.currentTimeMillis();

		if (app.startTime == -1) {
			app.startTime = currentTime;
		}

		if (!app.suspended && !app.failed && !app.loading) {
			if (!app.exiting) {
				LayoutUtil.postEvent((short) 5, (short) 0, (short) 0, (short) 0, app);
			}
		}
	}

	/**
	 * Returns the first visible child whose parent lies within the container's scope; when none
	 * qualifies it falls back to the first child, so the container needs at least one child.
	 */
	public static Item findVisibleChild(Container container) {
		Item[] childs = container.children;

		for (int i = 0; i < container.childCount; i++) {
			if ((childs[i].visible)
					&& (containsNode((Item)childs[i].parent, (Item)container.scope))) {
				return childs[i];
			}
		}
		return childs[0];
	}

	/**
	 * Sets mode 1, then, only if the root canvas screen's effect is inactive, enables its target,
	 * selects it and enables the effect, in that order.
	 */
	public static void prepareTurn(LayoutUtil lar) {
		LayoutUtil.setMode(1, lar);
		Effect effect = LayoutUtil.screenOf(getRootCanvas()).effect;

		if (!LayoutUtil.isActive(effect)) {
			LayoutUtil.setTargetEnabled(true, effect.target);
			effect.setSelected(true);
			LayoutUtil.setEffectEnabled(true, effect);
		}
	}

	public static short readFlag(TextCache flag) {
		return (short)((flag.value));
	}

	public static void applyPixels(short[] pixels, Item item) {
		setBounds(pixels[0], pixels[1], pixels[2], pixels[3], item);
	}

	public static void showPage(int page) {
		app2.root.commandBar.showLabel(actorList[page].label);
	}

	/**
	 * Copies the smaller of the new capacity and childCount into the new array; for example newlen
	 * 4 with 6 children keeps children 0 to 3.
	 */
	public static void resizeChildren(int newlen, Container container) {
		Item[] a;

		container.capacity = newlen;
		a = new Item[container.capacity];
		int len = (container.capacity < container.childCount)
			? container.capacity
			: container.childCount;
		for (int i = 0; i < len; i++) {
			a[i] = container.children[i];
		}
		container.children = a;
	}

	/**
	 * A nonzero mode zeroes the six values and resets each of the six slots; mode 0 clears the
	 * content instead.
	 */
	private static void resetScreen(Screen s) {
		if (s.mode != 0) {
			for (int i = 0; i < 6; i++) {
				s.values[i] = 0;
				LayoutUtil.resetSlot(true, s.slots[i]);
			}
		}
		else {
			LayoutUtil.clearContent(s.content);
		}
	}

	/**
	 * Measures from index 0 up to the zero terminator of the chars.
	 */
	public static int readSegment(Script s, Viewport v) {
		int c = LayoutUtil.measure(s, 0, lengthOfZeroTerminated(s.chars), true, v);
		return c;
	}

	public static int lengthOf(Script s) {
		return (s.length - 0);
	}

	public static int remainingBytes() {
		return app2.root.commandBar.size - baseLength;
	}

	/**
	 * Turn, round, step and score go to zero, level and startLevel both take level, base takes
	 * state, the six flags are cleared, and the cells and queue are emptied.
	 */
	public static void initState(int state, int level, int game, Session session) {
		session.turn = 0;
		session.round = 0;
		session.level = level;
		session.step = 0;
		session.startLevel = level;
		session.score = 0;
		session.base = state;
		for (int i = 0; i < 6; ++i) {
			session.flags[i] = false;
		}
		session.game = game;
		LayoutUtil.clearCells(session.cells);
		LayoutUtil.clearQueue(session.queue);
	}

	/**
	 * Reads four bytes into the cursor's buffer and joins them big-endian; masking with 255 stops
	 * sign extension, so bytes 01 02 03 FF give 0x010203FF.
	 */
	public static int readInt(Cursor in) {
		int x;
		byte[] b = in.buffer;

		LayoutUtil.readFully(b, 0, 4, in);
		x = ((b[0] & (255)) << 24) | ((b[1] & (255)) << 16)
				| ((b[2] & (255)) << 8) | (b[3] & (255));
		return x;
	}

	/**
	 * Grows chars only when index i does not fit; the new size is the next multiple of 16 above
	 * i+1, e.g. i = 20 gives ((21>>4)+1)<<4 = 32. Characters are copied up to the old zero
	 * terminator.
	 */
	public static void ensureCapacity(int i, Script sb) {
		if (i + 1 <= LayoutUtil.capacityOf(sb)) {
			return;
		}
		else {
			short[] buf = sb.chars;
			int j;

			sb.chars = new short[((((i + 1) >> 4) + 1) << 4)];
			for (j = 0; buf[j] != 0; ++j) {
				sb.chars[j] = buf[j];
			}
		}
	}

	/**
	 * Returns -48 only for a listener with nonzero state that is listening, reversed and not on
	 * side 2; every other case gives 0.
	 */
	public static int computeOffset(Listener listener) {
		boolean reverse;
		int off;

		if (listener.state == 0) {
			return 0;
		}

		if (!LayoutUtil.isListening(listener)) {
			return 0;
		}

		reverse = listener.reversed;
		if (listener.side == 2) {
			reverse = false;
		}
		if (reverse) {
			off = -48;
		}
		else {
			off = 0;
		}
		return off;
	}

	/**
	 * set[0] is the limit, and a nonzero set[6] makes out-of-range indexes wrap instead of clamp.
	 * With limit 5, index -1 becomes 4 when wrapping or 0 when clamping, and index 5 becomes 0 or
	 * 4.
	 */
	public static int clampIndex(int index, short[] set) {
		int limit = set[0];

		if (index < 0) {
			index = (set[6] != 0)
				? (limit - 1)
				: 0;
		}
		else if (index >= limit) {
			index = (set[6] != 0)
				? 0
				: (limit - 1);
		}
		return index;
	}

	/**
	 * Packs bit 30 for pixels, bit 31 for absolute, width from bit 0 and flags from bit 15, so a
	 * width of up to 15 bits stays clear of the flags.
	 */
	public static void packFlags(boolean isPixels, boolean isAbsolute, short width, short flags, Container2 container) {
		container.bits = ((isPixels)
			? 0x40000000
			: 0x00000000)
			| ((isAbsolute)
				? 0x80000000
				: 0x00000000)
			| (width << 0)
			| (flags << 15);
	}

	public static Session getActiveDisplay() {
		return cache.session.partner;
	}

	/**
	 * Shifts later values down one place over index i and shortens length; indexes outside 0 to
	 * length-1 are ignored.
	 */
	public static void removeAt(int i, Script sb) {
		if ((i < 0) || (i >= sb.length)) {
			return; // out of bounds
		}
		if (sb.length > 0) {
			sb.length--;
		}

		while (i < sb.length) {
			sb.values[i] = sb.values[i + 1];
			i++;
		}
	}

	public static void layoutItem(Item item, boolean vert, Line line) {
		short[] span = new short[2];
		LayoutUtil.computeSpan(span, item, vert, line);
		line.setSpan(span[0], span[1]);
	}

	public static void setFlagDirty(boolean b) {
		setDirty(b, cache.core);
	}

	/**
	 * Maps line feed, carriage return, 0x1f, 0x1d and 255 to 0; the non-breaking space 0xA0 and
	 * 0x1e to a plain space; the soft hyphen 0xAD to '-' when allowZwsp is set, else 0. Other
	 * characters pass through.
	 */
	public static short normalizeChar(short ch, boolean allowZwsp, Metrics metrics) {
		ch = (short)(ch & 0xffff);
		if ((ch == 10) || (ch == 13) || (ch == 0x1f) || (ch == 0x1d)
				|| (ch == 255)) {
			ch = (short)0x0000;
		}
		else if ((ch == 0x00a0) || (ch == 0x001e)) {
			ch = (short)0x0020;
		}
		else if (ch == 0x00ad) {
			ch = allowZwsp
				? (short)0x002d
				: 0;
		}
		return ch;
	}

	/**
	 * The frame is stored even when null; formatting is applied only for a non-null frame on an
	 * entity that is neither hidden nor disposed.
	 */
	public static void setFormatLink(Frame frame, RenderableEntity entity) {
		entity.frame = frame;
		if (entity.frame != null) {
			if ((!entity.hidden) && (!entity.disposed)) {
				applyFormat(entity.frame.offset, entity.frame.length, entity);
			}
		}
	}

	/**
	 * Reads the last move of the active game's move list and appends it for the tree's node, so
	 * that list must be nonempty.
	 */
	public static void appendLast(Tree symbolB) {
		Cell deltaRegister = activeGame;
		Script ops = LayoutUtil.movesOf(deltaRegister);
		short op = shortAt(lengthOf(ops) - 1, ops);

		LayoutUtil.appendMove(symbolB.node, op, deltaRegister, symbolB);
	}

	/**
	 * Divides 2y by 2950, adding half the divisor to round. With asphalt 0 and maintenance 20, y
	 * is 740: isExpense true gives (1480+1475)/2950 = 1, while false gives 1480/2950 = 0.
	 */
	public static int computeScore(short asphalt, short maintenance, boolean isExpense) {
		int y = (-10 * asphalt) + (37 * maintenance);
		int x = 0;
		/* Half the divisor is added only when the sign of y matches isExpense. */
		if (isExpense == (y >= 0)) {
			x = ((isExpense)
				? 1475
				: (-1475));
		}
		return ((2 * y) + x) / 2950;
	}

	/**
	 * Fills the eight entries from configTable in order, then attaches the new container line to
	 * the record.
	 */
	public static void initPalette(Record record) {
		record.entries = new short[8];
		record.container = new Line();

		for (int i = 0; i < 8; i++) {
			LayoutUtil.setEntry(i, (short)configTable[i], record);
		}
		LayoutUtil.addChild((Line)record, (Item)record.container);
	}

	/**
	 * A slot size of -1 is the unset marker written by resetSlots and yields a looked-up array;
	 * any other size gives a new Script of that size, capped at 99.
	 */
	public static Script createSlotList(int table, Metrics2 metrics) {
		Script key;
		if (metrics.slotSizes[table] == -1) {
			key = getArray(LayoutUtil.lookup(122895), 48);
		}
		else {
			int len = Math.min(99, metrics.slotSizes[table]);

			key = new Script(len, 2);
		}
		return key;
	}

	/**
	 * Calls setPair for indexes 0 to 3 with size 3, passing 1 only for index 0.
	 */
	public static void resetAllStates(Session System) {
		final int INIT_MACHINE_SIZE = 3;
		setPair(0, 1, INIT_MACHINE_SIZE, System);
		for (int i = 1; i < 4; i++) {
			setPair(i, 0, INIT_MACHINE_SIZE, System);
		}
	}

	/**
	 * Created on first call and reused afterwards.
	 */
	public static Pool getCache() {
		if (app2.pool == null) {
			app2.pool = new Pool();
		}
		return app2.pool;
	}

	/**
	 * A missing entry or entry data returns false without locking; otherwise status 400 is checked
	 * under the lock, and unlock runs before returning.
	 */
	public static boolean hasActiveGroup(Options options) {
		Entry action = options.entry;
		boolean retval;

		if ((action == null) || (action.data == null)) {
			return false;
		}
		lockThread();
		if ((action != null) && (LayoutUtil.statusOf(action) == 400)) {
			retval = true;
		}
		else {
			retval = false;
		}
		LayoutUtil.unlock();
		return retval;
	}

	/**
	 * Values are kept three per index; this writes slot 1 of group i, e.g. i = 2 writes values[7],
	 * while getValueAt reads slot 0.
	 */
	private static void setValueAt(Script sa, int i, int val) {
		sa.values[(i * 3) + 1] = val;
	}

	/**
	 * Mirrors readInt: 0x0A0B0C0D goes out as bytes 0A 0B 0C 0D through the writer's scratch
	 * buffer.
	 */
	public static void writeInt(int x, ByteWriter out) {
		byte buf[] = out.scratch;

		buf[0] = ((byte)((x >> 24) & 0xff));
		buf[1] = ((byte)((x >> 16) & 0xff));
		buf[2] = ((byte)((x >> 8) & 0xff));
		buf[3] = ((byte)((x) & 0xff));
		writeBytes(buf, 4, out);
	}

	private static void resetCounters(Cell cell) {
		cell.counter = 0;
		cell.limit = 6;
		cell.flag = false;
		cell.score = 0;
	}

	/**
	 * Scans from c to the zero terminator and returns the first match, or -1 when c starts at or
	 * past the terminator.
	 */
	public static int indexOfValue(short key, int c, Script tokens) {
		int len = lengthOfZeroTerminated(tokens.chars);
		while (c < len) {
			if (tokens.chars[c] == key) {
				return c;
			}
			c++;
		}
		return -1;
	}

	/**
	 * The b passed in is replaced by a new Script on b's char array, into which a's chars are
	 * copied.
	 */
	public static Script cloneInto(Script a, Script b) {
		short[] buf = a.chars;
		b = new Script(b.chars, 2);
		LayoutUtil.copyChars(buf, b);
		return b;
	}

	/**
	 * Converts each char to a short and appends a 0 terminator, so "ab" becomes {97, 98, 0}; the
	 * zero-terminated helpers here rely on it.
	 */
	public static Script toShortString(String s) {
		int i, len;
		short[] buf;

		char[] chars = s.toCharArray();
		buf = new short[chars.length + 1];
		for (i = 0; i < chars.length; i++) {
			buf[i] = (short)chars[i];
		}
		len = buf.length;
		buf[len - 1] = 0x0000;
		return new Script(buf, 2);
	}

	private static int getValueAt(Script sa, int i) {
		return sa.values[(i * 3) + 0];
	}

	/**
	 * Toggled commands get type 1 and others type 2 before being added to the command bar.
	 */
	public static void setCommandState(Command command) {
		if (command.toggled) {
			command.type = 1;
		}
		else {
			command.type = 2;
		}
		app2.root.commandBar.addCommand(command);
	}

	public static Screen getCurrentRegion() {
		return regionOf(cache.session);
	}

	private static Screen regionOf(Session rsi) {
		Screen parent = rsi.screen;
		return parent.pages[parent.pageIndex].region;
	}

	/**
	 * Climbs parent links to the topmost item and is true only when that is app2.root; an item
	 * without a parent is its own top.
	 */
	public static boolean isRoot(Item container) {
		Item root = container;

		while ((container = container.parent) != null) {
			root = container;
		}
		return ((root == app2.root))
			? true
			: false;
	}

	/**
	 * Writes each char as two bytes, high first, starting at i, and returns the next free index:
	 * "A" at 0 writes 00 41 and returns 2. buf needs twice the string length from i.
	 */
	public static int writeString(String s, byte[] buf, int i) {
		int len = s.length();
		for (int j = 0; j < len; j++) {
			char c = s.charAt(j);
			buf[i++] = ((byte)(c >>> 8));
			buf[i++] = ((byte)(c & 255));
		}
		return i;
	}

	/**
	 * Returns the first of the three parts with a visible item, or 5 when none is visible.
	 */
	private static int findActiveIndex(Effect effect) {
		for (int i = 0; i < 3; i++) {
			if ((effect.parts[i].item.visible)) {
				return i;
			}
		}
		return 5;
	}

	/**
	 * A rank above cursorDistance or below visibleRadius is rejected without drawing; otherwise
	 * drawCell decides.
	 */
	public static boolean checkRange(short sc, int minimumRank, int maximumRank, int visibleRadius, int cursorDistance, Grid grid, DrawContext gc, SpriteTable sp) {
		int rank = rankOf(sc, grid);

		if ((rank > cursorDistance) || (rank < visibleRadius)) {
			return false;
		}
		else {
			return drawCell(sc, minimumRank, maximumRank, grid, gc, sp);
		}
	}

	/**
	 * True only when more than one entry is unresolved.
	 */
	public static boolean countUnmatched(Cell cell) {
		int usedcount = 0;
		int i;

		for (i = 0; i < cell.entryCount; i++) {
			if (!isResolved(cell.entries[i])) {
				usedcount++;
			}
		}
		return (usedcount > 1)
			? true
			: false;
	}

	/**
	 * Writes score, a 1 or 0 byte for finished, the cells and the screen in that order, so reading
	 * must follow the same order; setState runs last.
	 */
	public static void writeState(Buffer out, Session States) {
		LayoutUtil.writeNumber(States.score, out);
		if ((States.finished)) {
			LayoutUtil.writeByte((byte) 1, out);
		}
		else {
			LayoutUtil.writeByte((byte) 0, out);
		}
		writeCell(out, States.cells);
		writeScreen(out, States.screen);
		setState(true, out);
	}

	/************************************************************************
	 * A request has been made to quit the application. Do any necessary
	 * cleanup, notify the application management system, and terminate.
	 ************************************************************************/
	public static void quitGame(trivialpursuitume me) {
		// Setting exiting first also stops startTimerIfIdle from posting events. A failing
		// platformRequest is swallowed so notifyDestroyed is still reached.
		me.exiting = true;
		eventHandler.release();
		LayoutUtil.releaseCache(getTextCache());
		System.gc();
		if (me.openUrlOnExit) {
			try {
				((MIDlet)me).platformRequest(me.exitUrl);
			}
			catch (Exception e) {
			}
			;
		}
		((MIDlet)me).notifyDestroyed();
	}

	public static void dispatchEvent(Item item, int x, int y, Item owner) {
		/* Walk up the parents until one of them takes the event. */
		do {
			// Each owner is offered capturePointer before handlePointer; the walk stops at the
			// first true or after the topmost item.
			if (owner.capturePointer((Item)item, (int)x, (int)y)) {
				return;
			}
			if (owner.handlePointer(item, x, y)) {
				return;
			}
		} while ((owner = owner.parent) != null);
	}

	public static RootCanvas getRootCanvas() {
		return cache.canvas;
	}

	/**
	 * Returns null for a null name or an image that did not load, so callers test the result for
	 * null.
	 */
	public static ImageFrame loadResource(String name) {
		ImageFrame pic = null;
		if (name != null) {
			pic = new ImageFrame(toShortString(name), 1);
			if (pic.image == null) {
				pic = null;
			}
		}
		return pic;
	}

	/**
	 * Copies at position and advances it; count and mark move only when the write passes the old
	 * count, so rewriting earlier bytes keeps the length.
	 */
	public static int writeBytes(byte[] buf, int length, ByteWriter out) {
		System.arraycopy(buf, 0, out.data, out.position, length);
		out.position += length;
		if (out.position > out.count) {
			out.count = out.position;
			out.mark = out.position;
		}
		return length;
	}

	/**
	 * moveCursor packs level into the upper 16 bits and the index into the lower 16: 0x00030007
	 * gives level 3 and index 7.
	 */
	public static void updateCursor(Pointer pointer) {
		int t = LayoutUtil.moveCursor(level, cursorIndex, pointer);
		level = (short)(t >> 16);
		cursorIndex = (short)(t & 0xffff);
	}

	/**
	 * Any type other than 0 or 1 takes the third red and green delta pair.
	 */
	public static int adjustRgb(int rgb, int adjust, int type) {
		int rgb_dr, rgb_dg;

		if (type == 0) {
			rgb_dr = -39;
			rgb_dg = -8;
		}
		else if (type == 1) {
			rgb_dr = -19;
			rgb_dg = -45;
		}
		else {
			rgb_dr = -28;
			rgb_dg = -20;
		}
		return LayoutUtil.shiftColor(rgb, adjust, rgb_dr, rgb_dg);
	}

	public static byte[] readAllBytes(Task task) {
		return readBytes(LayoutUtil.sizeOf(task), task);
	}

	public static TextCache getTextCache() {
		if (app2.textCache == null) {
			app2.textCache = new TextCache();
		}
		return app2.textCache;
	}

	/************************************************************************
	 * Removes a particular entry from the entry list.
	 ************************************************************************/
	public static void removeEntry(Entry entry, EntryList entryList) {
		lockThread();
		for (int i = 0; i < maxItems; i++) {
			if (entryList.entries[i] == entry) {
				entryList.entries[i] = null;
				break;
			}
		}
		LayoutUtil.unlock();
	}

	/**
	 * Zeroes the lengths of the first count scripts and keeps their arrays.
	 */
	private static void clearAll(Script[] sets, int count) {
		int i;
		for (i = 0; i < count; i++) {
			sets[i].length = 0;
		}
	}

	private static void shiftRow(int j, Tile y) {
		// The offset is shifted right by 4, so offset 48 scrolls by 3.
		LayoutUtil.scrollTile((y.offset >> 4), j, y);
	}

	/**
	 * Zeroes the four state values, then sets states 2 and 3 and all 25 slot sizes to -1, the
	 * unset marker createSlotList checks.
	 */
	public static void resetSlots(Metrics2 metrics) {
		int[] g = metrics.state;
		for (int i = 0; i < 4; i++) {
			g[i] = 0;
		}
		for (int i = 0; i < 25; i++) {
			metrics.slotSizes[i] = -1;
		}
		g[2] = -1;
		g[3] = -1;
	}

	/**
	 * Moves item just before after; nothing happens when head equals tail or item is after. When
	 * after has no predecessor, item becomes the new head.
	 */
	public static void linkAfter(Item item, Item after, Line box) {
		if (box.tail == box.head) {
			return;
		}

		if (item == after) {
			return;
		}

		LayoutUtil.unlink((Item)item, (Line)box);
		Item pred = LayoutUtil.predecessorOf((Item)after, (Line)box);
		item.next = after;
		if (pred != null) {
			pred.next = item;
		}
		else {
			box.head = item;
		}
	}

	/**
	 * Adds y up the parent chain, subtracting each parent's scrollY: y 10 in a top-level parent at
	 * 30 scrolled by 5 gives 35.
	 */
	public static short computeWidth(Item item) {
		Line parent = item.parent;

		if (parent == null) {
			return item.y;
		}
		return ((short)((item.y + (computeWidth(parent))) - parent.scrollY));
	}

	public static int nextToken(int[] gs) {
		setBitFlag(false, gs);
		gs[12]--;
		return getIndexed(gs);
	}

	/**
	 * Unlinks the head; when it is also the tail the pane becomes empty, and size drops only when
	 * a node was removed.
	 */
	private static void detachFirst(Pane pane) {
		PaletteData top = pane.head;

		if (top != null) {
			if (top == pane.tail) {
				pane.head = null;
				pane.tail = null;
			}
			else {
				pane.head = top.next;
				top.next = null;
			}
			pane.size--;
		}
	}

	public static short shortAt(int i, Script sb) {
		return ((short)sb.values[i + 0]);
	}

	public static void drawPattern(Script pattern, Sound sound) {
		Record record = sound.record;
		LayoutUtil.setEntry(1, (short) 16, record);
		applyVolume(false, sound);
		LayoutUtil.setText(pattern, record);
		LayoutUtil.refresh(sound);
	}

	/**
	 * Flips bit 31 only when it differs from bit, leaving the other bits untouched.
	 */
	private static void setSignBit(boolean bit, Container2 d) {
		if (bit != (((d.bits & 0x80000000) != 0))) {
			d.bits ^= 0x80000000;
		}
	}

	public static void collapse(Tile box) {
		if (box.kind == 1) {
			return;
		}
		moveAll((Line)box, (Line)null);
	}

	public static Session getActiveState() {
		return cache.session;
	}

	public static short[] makeShortArray(short a, short b, short c, short d) {
		short[] a_ins = new short[4];

		a_ins[0] = a;
		a_ins[1] = b;
		a_ins[2] = c;
		a_ins[3] = d;

		return a_ins;
	}

	/**
	 * Returns the next index so calls can fill consecutive slots.
	 */
	public static int setConstant(int i, int[] gs) {
		gs[i] = 106509;
		return i + 1;
	}

	public static Script[] createPads(int n) {
		Script[] sets = new Script[n];
		for (int i = 0; i < n; i++) {
			sets[i] = new Script(8, 5, 4);
		}
		return sets;
	}

	public static void buildShade(ShadeFilter f) {
		releaseNode(f);
		Tile box = f.tile;
		Line p = getList(LayoutUtil.lookup(172053), 71);
		LayoutUtil.setLineEnabled(true, p);
		LayoutUtil.addChild((Line)box, (Item)p);
		setPosition((short) 0x001d, (short) 0x015e, box);
		LayoutUtil.addChild((Line)f, (Item)box);
		LayoutUtil.setTileEnabled(false, box);
	}

	public static int adjustRgbAlt(int rgb, int adjustAmount, int type) {
		int rgb_dr = 0, rgb_dg = 0;

		if (type == 0) {
			rgb_dr = -8;
			rgb_dg = 15;
		}
		else if (type == 1) {
			rgb_dr = 12;
			rgb_dg = -22;
		}

		return LayoutUtil.shiftColor(rgb, adjustAmount, rgb_dr, rgb_dg);
	}

	/**
	 * Counts the four masks sharing a bit with flag: masks 1, 2, 3, 0 with flag 1 give 2.
	 */
	public static int countFlags(int flag, Session rsi) {
		final int CHIPS_PER_QUAD = 4;

		byte count = 0;
		for (int i = 0; i < CHIPS_PER_QUAD; i++) {
			if ((rsi.masks[i] & flag) != 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Visible children paint in list order, so later items draw over earlier ones.
	 */
	public static void paintChildren(DrawContext g, Line container) {
		for (Item section = container.head; section != null; section = section.next) {
			if (section.visible) {
				section.paint(g);
			}
		}
	}

	public static void setBounds(short x, short y, short w, short h, Item child) {
		// The item is invalidated with its old bounds and again with its new ones.
		LayoutUtil.invalidate(child);
		child.x = x;
		child.y = y;
		child.width = w;
		child.height = h;
		child.updateBounds();
		LayoutUtil.invalidate(child);
	}

	/**
	 * Always detaches at least one node, then stops when the pane is empty or its first entry has
	 * id numLimit, which is kept.
	 */
	private static void releaseUntil(int numLimit, Pane s) {
		do {
			detachFirst(s);
		} while (firstEntry(s) != null && firstEntry(s).id != numLimit);
	}

	/**
	 * Runs childCount times, each time releasing whatever child sits at index 0, then clears the
	 * item's own owner binding.
	 */
	public static void releaseNode(Item item) {
		if (item instanceof Line) {
			Line p = (Line) item;
			int i, after = LayoutUtil.childCount(p);
			for (i = after - 1; i >= 0; --i) {
				releaseNode(getNodeAt(0, (Line)p));
			}
		}
		LayoutUtil.bindOwner(null, item);
	}

	public GameCore(int ut, int _scr) {
		mode = (byte)ut;
	}

	private static short computeEndX(Container child) {
		Item first = leadingChild(child);
		short w;

		// Leading child's height plus its absolute y, minus the absolute y of the first visible
		// child.
		w = computeWidth(first);
		return ((short)(first.height + w - (computeWidth(findVisibleChild(child)))));
	}

	private static void ensureLength(Script vec, int i) {
		int x = LayoutUtil.capacityOf(vec);
		// Ensures room for three values per index.
		x = Math.max(i * 3, x);
		LayoutUtil.ensureSize(x, vec);
	}

	public static void setPrimary(int cNum, int primary, Variant par) {
		// The byte cast keeps the low 8 bits sign-extended, so 200 becomes -56.
		LayoutUtil.cellAt(par.table, cNum).primary = (short) ((byte) primary);
	}

	public static void setSize(short w, short h, Sprite symbol8) {
		LayoutUtil.setSpriteBounds(symbol8.x, symbol8.y, w, h, symbol8);
	}

	public static byte distanceTo(Cell cell, Session rsi) {
		// Position relative to the session base, narrowed to a byte.
		return (byte)(cell.position - rsi.base);
	}

	public static boolean setInput(int[] data) {
		CanvasDrawContext ds = new CanvasDrawContext(data);
		bzStream = null;
		bzStream = ds;
		if (bzStream != null) {
			return true;
		}
		else {
			return false;
		}
	}

	public static int[] makeTriple(int a, int b, int c) {
		int[] bs = new int[3];
		bs[0] = a;
		bs[1] = b;
		bs[2] = c;
		return bs;
	}
}
