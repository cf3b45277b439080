/*
 * Holds game-wide static state (cursor coordinates, the active cell, current screen and dialogs,
 * actor list, labels, scratch route list, debug log buffer) beside helpers that update UI items,
 * read and write serialized data, and set audio volume. Many helpers reach the main view's queue
 * through app2, so entries, dialogs and counters share that one queue. Readers take a Task and
 * pull fields in a fixed order through LayoutUtil. Path drawing runs drawCellPath, then
 * drawRoutes, then drawLink; selection runs select, then setFocus, then sendEvent; tabs run
 * activateFrame, then setActive.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

public final class GameCore
{

	public static int counter2;
	public static boolean active;

	public Cursor cursor;

	public static short lastKey;
	/**
	 * Shared cursor coordinates, read by isOutsideRadius and placeLines.
	 */
	public static short cursorX;
	public static short cursorY;
	public static short cursorIndex;

	public Handle activeSprite;
	public Pane cameraState;

	public static int level2;
	public byte mode;
	public static byte byteMode;

	public static short[] shortBuffer;


	public static final int[] hashKeys;

	public static boolean enabled = true;



	public static int menuState;

	public static boolean debugEnabled;
	/**
	 * Created on the first debug log call and reused by each later one.
	 */
	public static StringBuffer logBuffer;

	public static GameState cache;
	public static Midlet app2;
	public static byte[] buffer2;
	public static Sprite bzStream;
	public static Cell activeGame;
	/**
	 * Scratch list that drawRoutes sizes to 14 scripts and fills with collected routes.
	 */
	public static Script[] pageList;
	public static short[][] grid;
	public static int index;
	public static boolean paused;
	public static Source audioPlayer2;
	public static Layer renderTarget;
	public static PaletteData currentScreen;
	public static PaletteData dialog;
	public static PaletteData lastDialog;
	/**
	 * Searched by languageIndex, which compares the first two codes of each label.
	 */
	public static String[] labels;
	public static byte language;

	public static short level;

	public static boolean[] activeFlags;


	/**
	 * Indexed by counter number in isAvailable and isInProgress.
	 */
	public static Slot2[] actorList;


	public static final int[] colorTable;
	public static short[] glyphAdvance;
	public static final int[] kerningTable;
	public static final int[] heightTable;
	public static final int[] cosineTable;
	public static Font eventHandler;


	public static void applyScroll(ScrollState scroll) {
		// Axis 0 adds offset to left, axis 1 adds offset to baseTop, and axes 2 and 3 use left and
		// top unchanged; any other axis does nothing while useOffset is set.
		if (scroll.useOffset) {
			if (scroll.axis == 0) {
				scrollTo((short)(scroll.left + scroll.offset), scroll.top, scroll.target);
				return;
			}
			if (scroll.axis == 2 || scroll.axis == 3) {
				scrollTo(scroll.left, scroll.top, scroll.target);
				return;
			}
			if (scroll.axis == 1) {
				scrollTo(scroll.left, (short)(scroll.baseTop + scroll.offset), scroll.target);
				return;
			}
		}
		else {
			// Without an offset, restPosition replaces left as the x coordinate.
			scrollTo(scroll.restPosition, scroll.top, scroll.target);
		}
	}

	public static void commitEntry(Entry entry) {
		if (entry.dirty) {
			GameCore core = cache.core;
			// The value is re-resolved only while menuState is 0, but the dirty flag is cleared
			// either way.
			if (menuState == 0) {
				entry.value = LayoutUtil.resolveValue(entry.value, core);
			}
			entry.dirty = false;
		}
		// State reset and dequeue happen even when the entry was not dirty.
		entry.state = 0;
		app2.mainView.queue.dequeue(entry.handle);
	}

	private static int pickRatioIndex(boolean lowest, Metrics2 metrics) {
		// The random index is kept only when every total is zero, because any nonzero total
		// replaces it.
		int result = LayoutUtil.random((short)0, (short)5);
		int best = lowest ? 1000 : 0;
		for (int i = 5; i >= 0; i--) {
			short total = metrics.totals[i];
			short hit = metrics.hits[i];
			if (total > 0) {
				// Hit rate in per-mille with truncation: 2 hits of 3 gives 666. Because the loop
				// runs from 5 down and ties replace the result, the lowest index wins a tie. For
				// hits 3 of 4 at index 2 (750) and 1 of 2 at index 4 (500), lowest picks 4 and
				// highest picks 2.
				int ratio = hit * 1000 / total;
				if ((lowest && ratio <= best) || (!lowest && ratio >= best)) {
					result = i;
					best = ratio;
				}
			}
		}
		return result;
	}

	public static void seek(int offset, Cursor cursor) {
		final int size = totalSize(cursor);
		final int chunkSize = cursor.chunkSize;
		int chunk;
		int remaining;
		// An offset at or past the end clamps to the end of the last chunk: size 100 and chunkSize
		// 32 give chunk 3 and remaining 4, while offset 40 gives chunk 1 and remaining 8.
		if (offset >= size) {
			chunk = (size - 1) / chunkSize;
			remaining = size - chunk * chunkSize;
		}
		else {
			chunk = offset / chunkSize;
			remaining = offset % chunkSize;
		}
		int skipped = 0;
		// Seeking forward inside the open chunk skips only the difference; any other target
		// reopens the chunk and skips from its start.
		if (chunk == cursor.chunkIndex && remaining >= cursor.position) {
			remaining -= cursor.position;
		}
		else {
			cursor.chunkIndex = chunk;
			LayoutUtil.closeStream(cursor);
			openChunk(cursor.chunkIndex, cursor);
		}
		// Starting at -1 lets the loop run once, and stopping when skip returns 0 prevents an
		// endless loop at end of stream.
		int step = -1;
		try {
			while (skipped < remaining && step != 0) {
				step = (int)cursor.stream.skip(remaining - skipped);
				skipped += step;
			}
		}
		catch (Exception ex) {
			// On failure, the bytes skipped before the exception are still added to the position.
			ex.printStackTrace();
		}
		cursor.position += skipped;
	}

	public static boolean advanceChild(int n, Screen screen) {
		boolean done = false;
		screen = screen.children[n];
		// State 3 means the child is resumed instead of updated.
		if (screen.state != 3) {
			LayoutUtil.updateScreen(screen);
		}
		else {
			LayoutUtil.resumeScreen(screen);
		}
		// A child with no source only starts loading and reports false; a source that is not ready
		// also gives false.
		if (screen.source == null) {
			LayoutUtil.loadScreen(screen.sourceId, screen);
		}
		else if (isReady(screen.source)) {
			if (isReady(screen.source) && screen.frame < LayoutUtil.frameCount(screen) && screen.nextFrame != -1) {
				done = true;
			}
			// When the frame is out of range or nextFrame is -1, both are forced to 7 and the
			// child still counts as done.
			if (!done) {
				screen.frame = 7;
				screen.nextFrame = 7;
				done = true;
			}
		}
		return done;
	}

	/**
	 * Returns 12 when the active game is extended and 2 otherwise, for every menu kind.
	 */
	public static int itemLimit(Menu menu) {
		if (menu.kind != 2) {
			int n = 2;
			if (GameCore.activeGame.extended) {
				n = 12;
			}
			return n;
		}
		final Cell cell = GameCore.activeGame;
		int n = 2;
		if (cell.extended) {
			n = 12;
		}
		return n;
	}

	public static void showDialog(PaletteData screen, PaletteData nextDialog) {
		// Selection is reset before show is called, so the dialog opens on its first entry.
		if (nextDialog != null) {
			nextDialog.selection = 0;
		}
		LayoutUtil.attach((Item)(Component)app2.mainView, app2.mainView);
		currentScreen = screen;
		dialog = nextDialog;
		lastDialog = null;
		// The render target is queued only after the screen and dialog fields are set.
		app2.mainView.queue.enqueue(renderTarget);
		if (nextDialog != null) {
			nextDialog.show(1);
		}
	}

	public static void setDirection(boolean forward, Indicator indicator) {
		LayoutParams params = indicator.params;
		// Attribute 2 is set to 6 for forward and 12 for backward.
		int n = forward ? 6 : 12;
		LayoutUtil.setAttribute(2, (short)n, params);
		boolean positive = params.speed > 0;
		// Flips the sign of speed so it points the chosen way; a speed of 0 counts as not positive
		// and stays 0.
		if (positive != forward) {
			params.speed = (short)(-params.speed);
		}
		// Icon and label are visible only while moving forward.
		LayoutUtil.setVisible(forward, params.icon);
		LayoutUtil.setVisible(forward, (Item)params.label);
	}

	public static boolean isOutsideRadius(int dx, int dy, FocusTarget target, int extra, int radius, LayoutUtil layout) {
		// Input deltas are scaled by 18/500 with truncation, so dx 250 moves x by 9.
		final int offsetX = 18 * dx / 500;
		final short x = cursorX;
		final short y = cursorY;
		final int packed = LayoutUtil.clampPosition((short)(offsetX + x), (short)(y + 18 * dy / 500), target);
		// clampPosition packs x in the high 16 bits and y in the low 16 bits.
		final short newX = (short)(packed >> 16);
		final int distY = (short)(packed & 0xFFFF) - y;
		final int distX = newX - x;
		// Squared distances are compared, so no square root is needed; radius 50 gives a limit of
		// 9, so a move of 9 or more counts as outside.
		final int limit = 18 * radius / 100;
		return distY * distY + distX * distX >= limit * limit;
	}

	public static void setColor(short[] array, DrawContext context) {
		boolean same = false;
		final short[] current = context.color;
		// Only the first three components are compared and copied, and applyColor runs only when
		// they change.
		if (current[0] == array[0] && current[1] == array[1] && current[2] == array[2]) {
			same = true;
		}
		if (!same) {
			context.color[0] = array[0];
			context.color[1] = array[1];
			context.color[2] = array[2];
			LayoutUtil.applyColor(context);
		}
	}

	public static void select(int n, boolean attach, boolean announce, boolean value, ListContainer list) {
		final int previous = list.selected;
		list.selected = n;
		// The old item loses focus only if it is a valid index that differs from the new one.
		if (previous >= 0 && previous != n && previous < list.count) {
			setFocus(false, false, true, (Node)list.items[previous]);
		}
		final Node node = (Node)list.items[n];
		applyStyle(node, false, list.style);
		setFocus(true, announce, value, node);
		// selected is updated before refresh, and lastSelected is updated only after all
		// notifications.
		list.refresh();
		if (attach) {
			LayoutUtil.attach((Item)node, app2.mainView);
		}
		list.lastSelected = list.selected;
	}


	public static boolean isExpanded(TabPanel panel) {
		// Expanded means everything is visible, with the third frame at y 236 and the header at y
		// 16.
		return panel.visible && panel.header.visible && panel.frames[2].visible && panel.frames[2].y == 236 && panel.header.y == 16;
	}



	public static void openMenu(Menu menu) {
		prepareMenu(menu);
		final GameScene scene = LayoutUtil.sceneFor(currentArea());
		final Source source = scene.source;
		final Cell activeGame = GameCore.activeGame;
		final Pointer pointer = source.pointer;
		// The path of the active cell is drawn on element 0 of the current scene's source, and the
		// panel is then marked dirty so it redraws.
		drawCellPath(activeGame, (Measurable)(Line)elementAt(0, source), pointer);
		scene.panel.setDirty(true);
	}

	public static void placeLines(Source source) {
		// The short casts keep the 16-bit wraparound of the cursor position.
		final short x = (short)((short)(cursorX + 120) - 120);
		final short y = (short)((short)(cursorY + 151) - 151);
		int i = 1;
		while (i >= 0) {
			LayoutUtil.moveLine(x, y, (Line)elementAt(i, source));
			--i;
		}
	}

	public static void updateCounter(Slot slot, Renderer renderer) {
		final Label label = labelAt(LayoutUtil.lookup(188439), 41);
		int count = LayoutUtil.countOf(slot.items);
		if (!isFinished(activeGame)) {
			// An unfinished game counts as one more item, and the total is capped at 99.
			++count;
		}
		if (count >= 99) {
			count = 99;
		}
		LayoutUtil.setText(new Script(count, 2), label);
	}

	// Reads a short stored in up to three bytes; the low bit of a byte marks that another one follows.
	public static short readVarShort(Task task) {
		int n = LayoutUtil.readByte(task);
		int value = n >> 1;
		if ((n & 0x1) != 0x0) {
			n = LayoutUtil.readByte(task);
			// The second byte's low bit is its continuation flag, so its bits 1 to 7 fill bits 7
			// to 13. A first byte of 5 gives 2 with a flag, and a second byte of 4 then gives 256
			// | 2 = 258.
			value = ((n << 6 & 0xFFFFFF80) | (value & 0x7F));
			if ((n & 0x1) != 0x0) {
				n = LayoutUtil.readByte(task);
				value = ((n << 13 & 0xFFFFC000) | (value & 0x3FFF));
			}
		}
		// The cast keeps only 16 bits of the assembled value.
		return (short)value;
	}

	public static void flush(RecordBuffer record) {
		if (record.pending != 0) {
			// The first four bytes are left out of the sum, and the write position is rewound to 0
			// before writeChecksum.
			final int sum = (int)LayoutUtil.checksum(record.data, 4, record.size - 4);
			record.offset = 0;
			writeChecksum(sum, record);
			LayoutUtil.saveRecord(record.name, record.data, record.size, true);
		}
		// Data and name are dropped even when nothing was pending, so the record must be filled
		// again before reuse.
		record.data = null;
		record.name = null;
	}



	private static void drawCellPath(final Cell cell, final Measurable measurable, final Pointer pointer) {
		// The route starts at the origin of the cell's current entry.
		final short origin = cell.entries[cell.current].origin;
		LayoutUtil.beginPath(origin, measurable);
		LayoutUtil.commit();
		drawRoutes(origin, cell.grid, measurable, pointer);
		// Each drawing stage is committed on its own, and the pointer is finished before it is
		// released.
		LayoutUtil.commit();
		LayoutUtil.reset();
		finishPointer(pointer);
		LayoutUtil.releasePointer(pointer);
	}


	private static void readViewport(Task task, Viewport viewport) {
		// Schema (tag 112) is read before style (tag 37), matching the stream order.
		viewport.schema = (Schema)readObject((byte)112, true, false, task);
		viewport.style = (Style)readObject((byte)37, true, false, task);
		if (viewport.schema instanceof ImageFrame) {
			// An image-frame schema shares its frames array with the style instead of copying it.
			viewport.style.frames = ((ImageFrame)viewport.schema).frames;
		}
	}

	public static void applyVolume(Sound sound) {
		// beginAudio and endAudio bracket the update, and endAudio still runs because any
		// exception is swallowed.
		beginAudio();
		try {
			if (sound.player != null) {
				final VolumeControl volumeControl = (VolumeControl)((Controllable)sound.player.handle).getControl("VolumeControl");
				if (volumeControl != null) {
					audioSettings();
					// volume times masterVolume behaves as fixed point with 65536 as full: 256 and
					// 256 give 256*100*256 >> 16 = 100.
					volumeControl.setLevel(sound.volume * 100 * app2.settings.masterVolume >> 16);
				}
			}
		}
		catch (Exception ex) {}
		LayoutUtil.endAudio();
	}

	public static int languageIndex(short n) {
		Script script = null;
		// Every language id selects the "en" script.
		switch (n & 0xFFF) {
		case 11: {
			script = scriptOf("en");
			break;
		}
		default: {
			script = scriptOf("en");
			break;
		}
		}
		final Script expected = new Script(script, 2);
		// The first label whose first two codes match wins; -1 means none matched.
		for (int i = 0; i < labels.length; ++i) {
			if (sameContent(LayoutUtil.slice(0, 2, scriptOf(labels[i])), expected)) {
				return i;
			}
		}
		return -1;
	}

	public static void fillRow(final Slot slot, final Tile tile) {
		for (int i = 5; i >= 0; --i) {
			// Child indices start at 79 plus six per row, so row 2 binds children 91 to 96.
			LayoutUtil.bindValue(slot.values[i], LayoutUtil.child(LayoutUtil.lookup(172053), 79 + tile.row * 6 + i));
		}
	}

	public static void readMetrics(final Task task, final Metrics metrics) {
		// Reads the asset, the value, then one flag byte where any nonzero value means true.
		metrics.asset = (Asset)readObject((byte)0, true, false, task);
		metrics.value = LayoutUtil.readValue(task);
		boolean b;
		if (LayoutUtil.readByte(task) != 0x0) {
			b = true;
		}
		else {
			b = false;
		}
		LayoutUtil.setMetricsFlag(b, metrics);
	}

	public static boolean isAvailable(final int counter, final InputHandler handler) {
		final Slot2 slot2 = actorList[counter];
		final Counter c = slot2.counter;
		final int value = c.value;
		final int limit = slot2.limit;
		// A limit of -1 is never available; otherwise the counter must be queued and either not
		// started (0 or less) or at or past its limit.
		return limit != -1 && isTracked(c, app2.mainView.queue) && (value <= 0 || value >= limit);
	}

	public static void drawLink(final short n, final Measurable measurable, final Pointer pointer) {
		final int start = measurable.startOf(n);
		// Start and end points are packed with x in the high 16 bits and y in the low 16 bits.
		final short startX = (short)(start >> 16);
		final short startY = (short)(start & 0xFFFF);
		final int end = measurable.endOf(n);
		LayoutUtil.drawSegment(startX, startY, (short)(end >> 16), (short)(end & 0xFFFF), pointer);
	}

	public static void setIndex(final int index, final LayoutParams params) {
		// Types 0 and 1 also set the marker for indices below 6, but only type 0 notifies the
		// listener.
		switch (params.type) {
		default: {
			LayoutUtil.applyIndex(index, params);
			break;
		}
		case 0: {
			LayoutUtil.applyIndex(index, params);
			if (index < 6) {
				LayoutUtil.setMarker(LayoutUtil.entryAt(LayoutUtil.lookup(106509), 0), params);
			}
			LayoutUtil.notifyIndex(params.listener, index);
			break;
		}
		case 1: {
			LayoutUtil.applyIndex(index, params);
			if (index < 6) {
				LayoutUtil.setMarker(LayoutUtil.entryAt(LayoutUtil.lookup(106509), 0), params);
			}
			break;
		}
		}
	}

	private static void resetCell(final Cell cell) {
		clearPath(cell);
		// Phase 6 and marker state 3 are the reset values set after the path is cleared.
		cell.phase = 6;
		cell.moving = false;
		cell.selected = false;
		cell.marker.state = 3;
	}

	public static boolean isInProgress(final int n, final InputHandler handler) {
		final Slot2 slot2 = actorList[n];
		final Counter c = slot2.counter;
		final int value = c.value;
		// True only for a queued counter strictly between 0 and its limit, so it never overlaps
		// isAvailable.
		return isTracked(c, app2.mainView.queue) && value > 0 && value < slot2.limit;
	}

	public static void initLine(final Effect effect) {
		final Task task = effect.context.task;
		final Item item = (Item)LayoutUtil.itemAt(0, task);
		effect.line = new Line();
		// The new line copies the bounds of the task's first item, and its end comes from the next
		// index.
		applyBounds(boundsOf(item.x, item.y, item.width, item.height), effect.line);
		effect.end = lineEnd(task, 1 + effect.index);
	}

	public static int countTargets(final short target, final Cell cell) {
		int count = 0;
		for (int i = cell.count - 1; i >= 0; --i) {
			// Only the first count entries are scanned.
			if (cell.entries[i].target == target) {
				++count;
			}
		}
		return count;
	}

	private static void writeMetrics(final Buffer buffer, final Metrics2 metrics) {
		// Each kind has a fixed layout that readers must follow in the same order. Kind 1 stores
		// six hits, then six totals (the arrays pickRatioIndex reads), then the value; kind 2
		// stores the cell, 4 extra ints, 25 stats and a flag; other kinds store 4 stats and a
		// flag.
		switch (metrics.kind) {
		default: {
			writeInts(metrics.stats, 4, buffer);
			writeFlag(true, buffer);
			break;
		}
		case 1: {
			LayoutUtil.writeShorts(metrics.hits, 6, buffer);
			LayoutUtil.writeShorts(metrics.totals, 6, buffer);
			writeValue(metrics.value, buffer);
			break;
		}
		case 2: {
			writeCell(buffer, metrics.cell);
			writeInts(metrics.extra, 4, buffer);
			writeInts(metrics.stats, 25, buffer);
			writeFlag(true, buffer);
			break;
		}
		}
	}


	public static void fitLine(final Item item, final Effect effect) {
		if (item instanceof Node) {
			final byte kind = ((Node)item).kind;
			// Only these node kinds move the line; it keeps its x and width, takes the item's
			// bottom and height, and the target is resized to match.
			if (kind == -10 || kind == -11 || kind == -12 || kind == -16 || kind == -13) {
				final Item line = effect.line;
				final short bottom = bottomOf(item);
				final short height = item.height;
				final short x = line.x;
				final short width = line.width;
				LayoutUtil.setVisible(true, line);
				setBounds(x, bottom, width, height, line);
				setSize(width, height, (Item)effect.target);
			}
		}
	}

	public static int cachedDistance(final Cell cell) {
		// 6 marks a distance not yet computed, so a real distance of 6 is recomputed on every
		// call.
		if (cell.cached == 6) {
			final short target = cell.entries[cell.current].target;
			cell.cached = LayoutUtil.distance(nodeIndex(target, cell.grid), cell.grid);
		}
		return cell.cached;
	}

	public static Item focusedItem(final Container container) {
		final Item[] items = container.items;
		// Searches from the last item for a visible one owned by the focus.
		for (int i = container.count - 1; i >= 0; --i) {
			if (items[i].visible && sameItem((Item)items[i].owner, (Item)container.focus)) {
				return items[i];
			}
		}
		final Item[] fallback = container.items;
		// With no match this returns the last item, or index 0 when count is 0, so the array must
		// hold at least one item.
		final int last = (container.count > 0) ? (container.count - 1) : 0;
		return fallback[last];
	}

	private static void setActive(final boolean b, final Frame frame) {
		LayoutUtil.setVisible(b, frame.tab);
		Viewport viewport;
		Style color;
		if (b) {
			viewport = frame.activeViewport;
			color = frame.activeStyle;
		}
		else {
			viewport = frame.idleViewport;
			color = frame.idleStyle;
		}
		applyViewport(viewport, frame.content);
		final Panel panel = frame.panel;
		panel.style = color;
		LayoutUtil.refreshPanel(panel);
		final Highlight highlight = frame.highlight;
		boolean b2;
		// Highlight is the inverse of the active state, while tab and badge follow it.
		if (!b) {
			b2 = true;
		}
		else {
			b2 = false;
		}
		LayoutUtil.setHighlighted(b2, highlight);
		LayoutUtil.setVisible(b, frame.badge);
	}

	public static int linkTarget(final short n, final Grid grid) {
		// The word at (n + 8) * 2 is an offset, and the target is the word 2 past it; n 0 reads
		// its offset from 16.
		return LayoutUtil.readWord(LayoutUtil.readWord((n + 8) * 2, grid) + 2, grid);
	}

	public static boolean isOptionEnabled() {
		return options().enabled;
	}

	public static void drawRoutes(final short origin, final Grid grid, final Measurable measurable, final Pointer pointer) {
		final Script[] pageList = GameCore.pageList;
		ensureScripts(pageList, 14);
		// Up to 7 routes from the origin fill the scratch list.
		final int count = collectRoutes(grid, origin, (short)(-1), pageList, 7);
		// Step i of every route is drawn on layer i; step 0 is the origin, and routes with i or
		// fewer steps stop contributing.
		for (int i = 1; i <= 6; ++i) {
			for (int j = count - 1; j >= 0; --j) {
				final Script script = pageList[j];
				if (stepCount(script) > i) {
					drawLink(stepAt(i, script), measurable, pointer);
				}
			}
			LayoutUtil.nextLayer();
		}
	}

	public static boolean sameContent(final Script first, final Script second) {
		final int length = lengthOf(second.codes);
		// Lengths come from lengthOf, so only codes within that length are compared.
		if (lengthOf(first.codes) != length) {
			return false;
		}
		final short[] codes = first.codes;
		for (int i = 0; i < length; ++i) {
			if (second.codes[i] != codes[i]) {
				return false;
			}
		}
		return true;
	}

	public static void log(final String s, final int n) {
		if (GameCore.debugEnabled) {
			if (GameCore.logBuffer == null) {
				GameCore.logBuffer = new StringBuffer();
			}
			// The shared buffer is cleared and reused on each call; an unknown level gets no
			// prefix, and nothing prints while debugging is off.
			GameCore.logBuffer.setLength(0);
			switch (n) {
			case 1: {
				GameCore.logBuffer.append("I:");
				break;
			}
			case 2: {
				GameCore.logBuffer.append("S:");
				break;
			}
			case 3: {
				GameCore.logBuffer.append("W:");
				break;
			}
			case 4: {
				GameCore.logBuffer.append("E:");
				break;
			}
			}
			GameCore.logBuffer.append(s);
			System.out.println(GameCore.logBuffer.toString());
		}
	}

	private static int storeScore(final LayoutUtil layout) {
		LayoutUtil.finish(layout);
		final Cell activeGame = GameCore.activeGame;
		final int score = computeScore(activeGame);
		activeGame.entries[activeGame.current].score = score;
		// Always reports 1 after storing the score on the current entry.
		return 1;
	}

	public static void placeParams(final short x, final short y, final short width, final short height, final int n, final Object o, final LayoutParams params) {
		if (params.type != 2) {
			LayoutUtil.place(x, y, width, height, n, o, true, params);
		}
		else {
			LayoutUtil.place(x, y, width, height, n, o, true, params);
		}
	}

	public static int totalSize(final Cursor cursor) {
		if (cursor.mode != 0) {
			return cursor.count;
		}
		// Mode 0 sums 8 plus 4 and the length for each entry, so lengths 10 and 20 give 46; other
		// modes use count directly.
		int size = 8;
		for (int i = 0; i < cursor.count; ++i) {
			size += 4 + cursor.entries[i].length;
		}
		return size;
	}

	private static void setOptionEnabled(boolean b) {
		LayoutUtil.setOption(b, options());
	}

	// Binary search over records of eight entries whose last entry holds the id.
	public static int findFrame(short id, ImageFrame frame) {
		int low = 0;
		// Records must be sorted by id, compared unsigned. The result is a record index, and 65535
		// means not found.
		int high = (frame.frames.length >> 3) - 1;
		final int key = id & 0xFFFF;
		while (low <= high) {
			final int mid = low + high >> 1;
			final int value = frame.frames[(mid << 3) + 7] & 0xFFFF;
			if (key == value) {
				return mid;
			}
			if (key < value) {
				high = mid - 1;
				continue;
			}
			low = mid + 1;
		}
		return 65535;
	}

	public static void insertCode(int position, short code, Script script) {
		final int length = lengthOf(script.codes);
		// Positions past the length are ignored. Copying starts at length + 1, so length 3 and
		// position 1 move codes 3, 2 and 1 up one place before the insert.
		if (position <= length) {
			ensureCapacity(length + 1, script);
			for (int i = length + 1; i > position; --i) {
				script.codes[i] = script.codes[i - 1];
			}
			script.codes[position] = code;
		}
	}

	public static void setSpriteBounds(short x, short y, short width, short height, Sprite sprite) {
		// Per-sprite offsets are added to the position but not to the size.
		sprite.x = (short)(x + sprite.offsetX);
		sprite.y = (short)(y + sprite.offsetY);
		sprite.width = width;
		sprite.height = height;
	}

	public static int statusOffset(Status status) {
		int offset = 0;
		// Mode 0 gives 0; an open, active status not in state 2 gives -48; otherwise mode 2 gives
		// 0 and other modes -43.
		if (status.mode != 0) {
			if (LayoutUtil.isOpen(status)) {
				boolean open = status.active;
				if (status.state == 2) {
					open = false;
				}
				if (open) {
					return -48;
				}
			}
			if (status.mode == 2) {
				offset = 0;
			}
			else {
				offset = -43;
			}
		}
		return offset;
	}

	public static void setChoice(int slot, int value, Selector selector) {
		// Text is replaced only when the value changes, using script 3 + value.
		if (selector.values[slot] != value) {
			final Script script = (Script)LayoutUtil.scriptAt(3 + value, LayoutUtil.lookup(147474));
			selector.values[slot] = value;
			LayoutUtil.setText(script, selector.labels[slot]);
		}
	}

	public static void clearSlot(Slot slot) {
		LayoutUtil.release(slot.resource);
		final Slot child = slot.child;
		// A child in state 0 is cleared recursively, so a chain of such children must end in one
		// with a nonzero state.
		if (child.state != 0) {
			LayoutUtil.resetSlot(child);
		}
		else {
			clearSlot(child);
		}
		slot.busy = false;
		final Screen[] screens = slot.group.screens;
		// The loop bound limits closing to the first screen.
		for (int i = 0; i < 1; ++i) {
			closeScreen(screens[i]);
		}
		slot.dirty = true;
		slot.timer = 0;
	}

	public static void setFocus(boolean focused, boolean announce, boolean value, Node node) {
		if (node.interactive) {
			// Event -127 fires only when focus changes, carrying 1 or 0; non-interactive nodes are
			// ignored.
			if (focused != node.focused) {
				node.focused = focused;
				int n;
				if (focused) {
					n = 1;
				}
				else {
					n = 0;
				}
				sendEvent(node, -127, n, node);
			}
			// Event -124 fires on every focused call with announce set, even if focus was
			// unchanged.
			if (focused && announce) {
				int n;
				if (value) {
					n = 1;
				}
				else {
					n = 0;
				}
				sendEvent(node, -124, n, node);
			}
		}
	}

	public static void activateFrame(int selected, TabInfo info, TabPanel panel) {
		final int count = info.count;
		// Frames with visible tabs among the first count are deactivated before the selected frame
		// is activated, so it ends active.
		for (int i = 0; i < count; ++i) {
			final Frame frame = panel.frames[i];
			if (frame.tab.visible) {
				setActive(false, frame);
			}
		}
		setActive(true, panel.frames[selected]);
	}

	public static void showCurrentRow(Table table) {
		LayoutUtil.show(table.rows[activeGame.current], table.view);
	}

	public static int currentRouteLength(Cell cell) {
		final Grid cellGrid = gridOf(cell);
		return routeLength(cell.entries[cell.current].target, cellGrid);
	}

	// stats[1] counts results, stats[2] is the current streak and stats[3] the longest one.
	private static void recordResult(boolean counted, boolean success, Metrics2 metrics) {
		final int[] stats = metrics.stats;
		// A success extends the current streak and raises the longest when exceeded; a failure
		// resets the streak, and counting is independent of both.
		if (success) {
			stats[2]++;
			if (stats[2] > stats[3]) {
				stats[3] = stats[2];
			}
			if (stats[2] > stats[3]) {
				stats[3] = stats[2];
			}
		}
		else {
			stats[2] = 0;
		}
		if (counted) {
			stats[1]++;
		}
	}

	public static boolean isAt(int column, int row, Font font) {
		// Only bzStream's cell coordinates are compared with the column and row.
		final int[] coords = LayoutUtil.coordsOf(bzStream.cell);
		return coords[0] == column && coords[1] == row;
	}

	public static int levelCode() {
		final Cell cell = (Cell)GameCore.activeGame;
		final int depth = cell.level;
		final int n = depth + 1;
		// Gives 213018 + n + n * 8192 with n = level + 1; level 0 gives 221211.
		return n + (213018 + (n << 13));
	}
}
