import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's shared static helpers (tree, stream, resource and random helpers), and the instance
 * type of one menu instruction or layout entry.
 */
public class LayoutUtil {

    public LayoutUtil() {
    }

    // ---- instructions and menu entries ----

    public static int readOperand(LayoutUtil instruction) {
        return instruction.operand;
    }

    public static int readInt(LayoutUtil instruction) {
        return instruction.operand;
    }

    // A question state (kinds 4 and 26) asks the question of the current place as it is
    // entered; it gives the instruction's operand.
    public static int enterQuestion(LayoutUtil instruction) {
        // a question that runs out unanswered is not right
        setMatch(false, instruction);
        GameCore.askQuestion(GameCore.activeGame);
        return instruction.operand;
    }

    // A finished instruction's operand is 1: the open list leaves it (GameCore.runList).
    public static void finish(LayoutUtil instruction) {
        instruction.operand = 1;
    }

    public static void queueOp(int op, LayoutUtil instruction) {
        instruction.branch = op;
        instruction.pending = true;
    }

    public static void setState(int state, LayoutUtil entry) {
        entry.state = state;
    }

    public static int stateOf(LayoutUtil entry) {
        return entry.state;
    }

    // Applies the state and marks the entry's work pending when the state is set.
    public static void applyState(int state, LayoutUtil entry) {
        entry.state = state;
        entry.pending = state != 0;
    }

    public static Menu targetOf(LayoutUtil entry) {
        return entry.target;
    }

    public static void setMatch(boolean matched, LayoutUtil entry) {
        entry.matched = matched;
    }

    public static void setMode(int mode, LayoutUtil entry) {
        entry.mode = mode;
    }

    public static int bitIndex(LayoutUtil entry) {
        return entry.bit;
    }

    // Actions 0 and 2 step back, 1 and 3 step forward.
    public static void move(int action, int step, LayoutUtil entry) {
        if (action == 0 || action == 2) {
            entry.position -= step;
        } else {
            entry.position += step;
        }
    }

    public static boolean hasItems(Menu menu) {
        return menu.items != null && menu.items.length > 0;
    }

    public static boolean isOpen(Menu menu) {
        return menu.open;
    }

    public static LayoutUtil entryOf(Menu menu) {
        return menu.items[menu.selected];
    }

    // Finishes the state at the given index of the open list.
    public static void finish(int index, Menu menu) {
        finish(menu.items[index]);
    }

    public static void open(Menu menu) {
        GameCore.showMenu(menu);
    }

    // ---- tree helpers ----

    // Moves item to the end of parent's children; a null parent only unlinks it.
    public static void link(Line parent, Item item) {
        Line old = item.parent;
        if (old != null) {
            unlink(item, old);
            countChildren(old, -1);
            item.parent = null;
        }
        if (parent != null) {
            item.parent = parent;
            item.next = null;
            if (parent.tail == null) {
                parent.head = item;
            } else {
                parent.tail.next = item;
            }
            parent.tail = item;
            countChildren(parent, 1);
        }
    }

    // A container lists its children in children/childCount (its count is its items); other lines
    // count them in count.
    private static void countChildren(Line line, int delta) {
        if (!(line instanceof Container)) {
            line.count += delta;
            return;
        }
        Container container = (Container) line;
        int n = childCount(line);
        if (container.capacity < n) {
            GameCore.resizeChildren(n + 4, container);
        }
        int i = 0;
        for (Item child = line.head; child != null; child = child.next) {
            container.children[i++] = child;
        }
        container.childCount = n;
    }

    public static void addChild(Line parent, Item item) {
        link(parent, item);
    }

    public static void attachItem(Line parent, Item item) {
        link(parent, item);
    }

    public static void attach(Tile tile, Item item) {
        link(tile, item);
    }

    // Links the item into the line unless it is already there.
    public static void attach(Item item, Line line) {
        if (item.parent != line) {
            link(line, item);
        }
        item.line = line;
    }

    // Moves the item to the end of the line's children.
    public static void relink(Item item, Line line) {
        link(null, item);
        link(line, item);
    }

    public static void detach(Line line) {
        link(null, line);
    }

    // Takes the item out of box's child chain; its parent and box's count are left to the caller.
    public static void unlink(Item item, Line box) {
        Item pred = predecessorOf(item, box);
        if (pred == null && box.head != item) {
            return;
        }
        if (pred == null) {
            box.head = item.next;
        } else {
            pred.next = item.next;
        }
        if (box.tail == item) {
            box.tail = pred;
        }
        item.next = null;
    }

    // The item before item in box's chain; null when item is first or not in the chain.
    public static Item predecessorOf(Item item, Line box) {
        Item pred = null;
        for (Item i = box.head; i != null; i = i.next) {
            if (i == item) {
                return pred;
            }
            pred = i;
        }
        return null;
    }

    // Moves target to just after item in line; a null item puts it first.
    public static void placeAfter(Item target, Item item, Line line) {
        link(null, target);
        target.parent = line;
        if (item == null) {
            target.next = line.head;
            line.head = target;
        } else {
            target.next = item.next;
            item.next = target;
        }
        if (target.next == null) {
            line.tail = target;
        }
        countChildren(line, 1);
    }

    public static int childCount(Line line) {
        int n = 0;
        for (Item i = line.head; i != null; i = i.next) {
            n++;
        }
        return n;
    }

    public static Node getChild(int index, ListContainer list) {
        return getItem(index, list);
    }

    public static Node getItem(int index, ListContainer list) {
        return (Node) list.items[index];
    }

    public static void finish(Item item) {
        invalidate(item);
    }

    public static void invalidate(Item item) {
        GameCore.repaintPending = true;
    }

    public static void setFlag(boolean visible, Item item) {
        item.visible = visible;
        invalidate(item);
    }

    public static void setVisible(boolean visible, Item item) {
        setFlag(visible, item);
    }

    // Makes the item a root of input: a root item takes no parent's offset.
    public static void setRoot(boolean root, Item item) {
        if (root) {
            item.flags |= 1;
        } else {
            item.flags &= ~1;
        }
    }

    public static void setLevel(Container container, int level) {
        container.level = level;
    }

    public static void setLevel(int level, Sheet sheet) {
        sheet.level = level;
    }

    public static void bindOwner(Item owner, Item item) {
        item.owner = owner;
    }

    public static void placeInTile(Tile tile, Item item) {
        link(tile, item);
        GameCore.setPosition((short) 0, (short) 0, item);
    }

    public static void setSpriteBounds(short x, short y, short width, short height, Sprite sprite) {
        GameCore.setSpriteBounds(x, y, width, height, sprite);
    }

    public static short getX(Item item) {
        return item.x;
    }

    public static void moveLine(short x, short y, Line line) {
        line.x = x;
        line.y = y;
        invalidate(line);
    }

    // Scrolls the line's content on axis 0 (x) or 1 (y).
    public static void scroll(Line line, int axis, short delta) {
        if (axis == 0) {
            line.scrollX += delta;
        } else {
            line.scrollY += delta;
        }
        invalidate(line);
    }

    public static void computeSpan(short[] span, Item item, boolean vertical, Line line) {
        if (vertical) {
            span[0] = (short) (item.y - line.scrollY);
            span[1] = (short) (span[0] + item.height);
        } else {
            span[0] = (short) (item.x - line.scrollX);
            span[1] = (short) (span[0] + item.width);
        }
    }

    // ---- tasks (data resources) ----

    public static Task loadTask(int id) {
        Integer key = new Integer(id);
        Task task = (Task) tasks.get(key);
        if (task == null) {
            task = new Task(readAll(LayoutUtil.class.getResourceAsStream("/" + id)));
            tasks.put(key, task);
        }
        currentTask = task;
        return task;
    }

    public static Task getTask(int id) {
        return loadTask(id);
    }

    public static Task lookup(int id) {
        return loadTask(id);
    }

    public static Task table(int id) {
        return loadTask(id);
    }

    // A page is loaded once its actor slot is registered (showPage shows that slot's label).
    public static boolean isLoaded(int id) {
        return GameCore.actorList[id] != null;
    }

    public static Object lookup(int index, Task task) {
        return task.values[index];
    }

    public static Viewport getViewport(Task task, int index) {
        return (Viewport) task.values[index];
    }

    public static Job getJob(Task task, int index) {
        return (Job) task.values[index];
    }

    public static Node getItem(int index, Task task) {
        return (Node) task.values[index];
    }

    public static Object itemAt(int index, Task task) {
        return task.values[index];
    }

    public static Object getElement(int index, Task task) {
        return task.values[index];
    }

    public static Object entryAt(Task task, int index) {
        return task.values[index];
    }

    public static Object scriptAt(int index, Task task) {
        return task.values[index];
    }

    public static Object child(Task task, int index) {
        return task.values[index];
    }

    public static Object getResource(Task task, int index) {
        return task.values[index];
    }

    // The board cells' frames 0 to 14 (drawCell's), values 168 to 182 of task 147474, a cell each.
    public static SpriteSheet cellSheet() {
        SpriteSheet sheet = new SpriteSheet();
        sheet.sprites = new Sprite[15];
        for (int i = 0; i < 15; i++) {
            ImageSprite sprite = new ImageSprite();
            sprite.image = ((ImageFrame) getResource(loadTask(147474), 168 + i)).image;
            sprite.width = sprite.height = GameCore.CELL_SIZE;
            sheet.sprites[i] = sprite;
        }
        return sheet;
    }

    // ---- streams ----

    // Reads the whole stream and closes it.
    public static byte[] readAll(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        try {
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
            }
            in.close();
        } catch (IOException e) {
        }
        return out.toByteArray();
    }

    // Reads length bytes into b at offset; returns how many were read before the stream ended.
    public static int readFully(byte[] b, int offset, int length, InputStream in) {
        int done = 0;
        try {
            while (done < length) {
                int n = in.read(b, offset + done, length - done);
                if (n < 0) {
                    break;
                }
                done += n;
            }
        } catch (IOException e) {
        }
        return done;
    }

    public static void readFully(byte[] b, int offset, int length, Cursor cursor) {
        cursor.position += readFully(b, offset, length, cursor.stream);
    }

    public static byte readByte(Task task) {
        byte[] b = new byte[1];
        readFully(b, 0, 1, task.stream);
        return b[0];
    }

    public static byte readFlags(Task task) {
        return readByte(task);
    }

    public static byte readFlag(Task task) {
        return readByte(task);
    }

    public static int readInt(Task task) {
        byte[] b = new byte[4];
        readFully(b, 0, 4, task.stream);
        return ((b[0] & 255) << 24) | ((b[1] & 255) << 16) | ((b[2] & 255) << 8) | (b[3] & 255);
    }

    public static int readLength(Task task) {
        return readInt(task);
    }

    // Reads length bytes into b at pos and returns the position after them.
    public static int readBytes(Task task, int length, byte[] b, int pos) {
        readFully(b, pos, length, task.stream);
        return pos + length;
    }

    // Reads count bytes, or with count 0 all the raw data after the task's objects.
    public static byte[] readBytes(int count, Task task) {
        byte[] b = null;
        try {
            if (count == 0) {
                task.stream.reset();
            }
            b = new byte[count > 0 ? count : task.stream.available()];
        } catch (IOException e) {
            b = new byte[0];
        }
        readFully(b, 0, b.length, task.stream);
        return b;
    }

    // The bytes left after the task's objects.
    public static int sizeOf(Task task) {
        try {
            return task.stream.available();
        } catch (IOException e) {
            return 0;
        }
    }

    public static int readInt(Buffer buffer) {
        byte[] d = buffer.data;
        int p = buffer.position;
        buffer.position = p + 4;
        return ((d[p] & 255) << 24) | ((d[p + 1] & 255) << 16) | ((d[p + 2] & 255) << 8) | (d[p + 3] & 255);
    }

    public static void writeByte(byte b, Buffer buffer) {
        buffer.data[buffer.position++] = b;
    }

    public static void writeInt(int x, Buffer buffer) {
        writeByte((byte) (x >> 24), buffer);
        writeByte((byte) (x >> 16), buffer);
        writeByte((byte) (x >> 8), buffer);
        writeByte((byte) x, buffer);
    }

    public static void writeNumber(int x, Buffer buffer) {
        writeInt(x, buffer);
    }

    public static void writeShorts(short[] values, int count, Buffer buffer) {
        for (int i = 0; i < count; i++) {
            writeByte((byte) (values[i] >> 8), buffer);
            writeByte((byte) values[i], buffer);
        }
    }

    public static void closeStream(Cursor cursor) {
        try {
            if (cursor.stream != null) {
                cursor.stream.close();
            }
        } catch (IOException e) {
        }
        cursor.stream = null;
        cursor.position = 0;
    }

    // ---- random ----

    // A roll over no values (kind 20 once every place is won) gives min.
    public static int roll(int min, int max) {
        return max < min ? min : min + random.nextInt(max - min + 1);
    }

    public static int random(short min, short max) {
        return roll(min, max);
    }

    public static int roll(Cell game) {
        return GameCore.computeRandomRoll(game);
    }

    // ---- scene access ----

    public static GameScene getScene(RootCanvas canvas) {
        return (GameScene) canvas.scene;
    }

    // The root canvas's screen is its game scene.
    public static GameScene screenOf(RootCanvas canvas) {
        return getScene(canvas);
    }

    public static void unlock() {
        GameCore.unlockThread();
    }

    // ---- effects, scene parts and queued work ----

    // An effect is ready for a new run when it is not running.
    public static boolean isReady(Effect effect) {
        return !effect.running;
    }

    public static boolean isActive(Effect effect) {
        return effect.active;
    }

    public static void setActive(boolean active, Effect effect) {
        effect.setActive(active);
    }

    public static void setEffectEnabled(boolean enabled, Effect effect) {
        setActive(enabled, effect);
    }

    public static void setTargetEnabled(boolean enabled, Item target) {
        setFlag(enabled, target);
    }

    // Starts or stops the effect's run; a stopped effect is hidden.
    public static void setFlag(boolean running, Effect effect) {
        effect.running = running;
        if (!running) {
            setFlag(false, (Item) effect);
        }
    }

    public static void setTarget(int target, Effect effect) {
        effect.index = target;
        invalidate(effect);
    }

    // The scene's effect, cleared for a new run.
    public static Effect newEffect() {
        Effect effect = getScene(GameCore.getRootCanvas()).cursor;
        GameCore.clearEffect(effect);
        return effect;
    }

    public static Effect currentEffect() {
        return screenOf(GameCore.getRootCanvas()).cursor;
    }

    // Shows the sprite as the effect's only visible sprite.
    public static void showSprite(Effect effect, RenderableEntity sprite) {
        setFlag(sprite == effect.primary, effect.primary);
        setFlag(sprite == effect.secondary, effect.secondary);
        link(effect, sprite);
    }

    public static void setImage(Frame frame, RenderableEntity sprite) {
        GameCore.loadSprite(frame, sprite);
        sprite.applyFrame();
        invalidate(sprite);
    }

    public static InputHandler inputHandler() {
        return GameCore.cache.input;
    }

    public static Renderer getRenderer(GameScene scene) {
        return scene.renderer;
    }

    public static void lockScene(Renderer renderer) {
        renderer.locked = true;
    }

    // Hands the slot state to the renderer; with redraw it is repainted at once.
    public static void setPanelStateOf(int state, boolean redraw, Renderer renderer) {
        renderer.slotState = state;
        if (redraw) {
            invalidate(renderer);
        }
    }

    public static void setSlotState(Slot slot, Renderer renderer) {
        setPanelStateOf(GameCore.usedMask(slot), false, renderer);
    }

    public static void queueRender(int id, int rate, boolean loop) {
        GameCore.queueEffect(id, rate, 0, loop, GameCore.cache.input);
    }

    public static void queueSound(int id, int variant, Sound sound) {
        sound.id = id + variant;
        GameCore.queueEffect(sound.id, 65536, 0, false, GameCore.cache.input);
    }

    // Queues the job that the task holds at index; a job stands in the queue once.
    public static void queueTask(int index, Task task) {
        if (!GameCore.appContext.handler.queue.contains(task.values[index])) {
            GameCore.appContext.handler.queue.addElement(task.values[index]);
        }
    }

    // A handler stands in the queue once, with the last op queued.
    public static void queueOp(int op, InputHandler input) {
        input.keys[4] = op;
        if (!GameCore.appContext.handler.queue.contains(input)) {
            GameCore.appContext.handler.queue.addElement(input);
        }
    }

    // The op the instruction list goes on with.
    public static void skip(int op) {
        nextOp = op;
    }

    public static void delay(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static void pause(int millis) {
        delay(millis);
    }

    public static void setSoundVisible(boolean visible, Sound sound) {
        sound.visible = visible;
    }

    public static void setFlag(boolean visible, Sound sound) {
        setSoundVisible(visible, sound);
    }

    public static void refresh(Sound sound) {
        if (sound.track != null) {
            invalidate(sound.track);
        }
    }

    public static void setListingVisible(boolean visible, ListingPanel listing) {
        listing.visible = visible;
    }

    public static void setFocus(int index, FocusTarget target) {
        target.index = index;
    }

    public static void setRegion(short[] region, Overlay overlay) {
        GameCore.setBounds(region[0], region[1], region[2], region[3], overlay);
    }

    public static void setHighlight(int index, Highlighter highlighter) {
        highlighter.selected = index;
        invalidate(highlighter);
    }

    public static void setHighlighted(boolean highlighted, Highlight highlight) {
        highlight.highlighted = highlighted;
    }

    public static void refreshPanel(Panel panel) {
        panel.refresh(true);
    }

    public static void setLineEnabled(boolean enabled, Line line) {
        setFlag(enabled, line);
    }

    public static void setTileEnabled(boolean enabled, Tile tile) {
        setFlag(enabled, tile);
    }

    public static void setId(int id, Tile tile) {
        tile.id = id;
    }

    public static void setColor(int color, int flags, Tile tile) {
        tile.color = color;
        tile.flags = flags;
        invalidate(tile);
    }

    public static void scrollTile(int offset, int rows, Tile tile) {
        scroll(tile, 1, (short) (offset * rows));
    }

    // ---- board and slots ----

    // Big-endian word of the grid's data at offset.
    public static int readWord(int offset, Grid grid) {
        return ((grid.data[offset] & 255) << 8) | (grid.data[offset + 1] & 255);
    }

    // Link number branch of node key; the links follow the node's first word.
    public static short nextKey(short key, int branch, Grid grid) {
        return (short) readWord(readWord((key + 8) * 2, grid) + 2 + branch * 2, grid);
    }

    // The node's first word is its distance to the target. The round board's target is its
    // centre: a cell's ring, plus the steps along the outer ring to the nearest spoke.
    public static int distance(int node, Grid grid) {
        if (grid.shape == 3) {
            int sector = Toolkit.sectorOf((short) node) % 7;
            return GameCore.ringOf((short) node) + Math.min(sector, 7 - sector);
        }
        return readWord(readWord((node + 8) * 2, grid), grid);
    }

    // The round board's target is its centre cell 0; a grid board's is the first word of its data.
    public static short getTarget(Grid grid) {
        if (grid.shape == 3) {
            return 0;
        }
        return (short) readWord(0, grid);
    }

    // Squared distance from (x, y) to the centre of the path's last key.
    public static int distance(Script path, short x, short y, Measurable measurable) {
        int c = measurable.centreOf(GameCore.shortAt(GameCore.lengthOf(path) - 1, path));
        int dx = (short) (c >> 16) - x;
        int dy = (short) c - y;
        return dx * dx + dy * dy;
    }

    public static int kindOf(short key) {
        return GameCore.cellType(key, GameCore.activeGame.grid);
    }

    // Lower is better: the end's distance to the target less the bonus; the slot's own key is
    // penalised by penalty.
    public static int scoreOf(Grid grid, short end, short via, int bonus, int penalty, Slot slot) {
        int score = GameCore.computeOffset(end, grid) - bonus;
        if (via == slot.key) {
            score -= penalty;
        }
        return score;
    }

    public static boolean isKeyValid(short key, Cell game) {
        return key >= 0 && key < game.grid.columns * game.grid.rows;
    }

    // The classic game (round board, players take turns): kind 25 counts its games and wins
    // where a stage game (grid board) records its best against the par.
    public static boolean isClassicGame(Cell game) {
        return isRoundBoard(game);
    }

    public static boolean isBlocked(Cell game) {
        return game.slots[game.current].busy;
    }

    // True for the round board (shape 3); a grid board's scene is built from the level's task.
    public static boolean isRoundBoard(Cell game) {
        return game.grid.shape == 3;
    }

    public static Script currentScript(Cell game) {
        return game.paths[game.pathChoice];
    }

    public static Script movesOf(Cell game) {
        return game.moves;
    }

    public static void appendMove(Node node, short op, Cell game, Tree tree) {
        GameCore.appendStep(op, movesOf(game));
        tree.node = node;
        invalidate(node);
    }

    // Puts one tile on the end of each path and shows them when visible is set; tiles a new
    // search needs are made after it (kind 0), so only the tree's tileCount tiles are placed.
    public static void layoutSearch(Cell game, Tree tree, Measurable measurable, boolean visible, Palette palette) {
        for (int i = 0; i < game.pathCount && i < tree.tileCount; i++) {
            Script path = game.paths[i];
            int c = measurable.centreOf(GameCore.shortAt(GameCore.lengthOf(path) - 1, path));
            Tile tile = tree.tiles[i];
            GameCore.setPosition((short) (c >> 16), (short) c, tile);
            setFlag(visible, tile);
        }
    }

    public static void applyPalette(Grid board, short key, Cell game, Effect effect) {
        effect.index = GameCore.cellColor(key, board);
        invalidate(effect);
    }

    public static void fillTile(Tile tile, short key, Cell game, Tree tree) {
        setColor(GameCore.cellColor(key, game.grid), tile.flags, tile);
    }

    public static void setGrid(short key, Cell game, Measurable measurable, Palette palette) {
        game.position = key;
        invalidate(measurable);
    }

    // The tree's marker tile shows cell key while on.
    public static void setGridFlag(short key, boolean on, Cell game, Tree tree) {
        setId(key, tree.tile);
        setFlag(on, tree.tile);
    }

    public static void setKey(short target, short key, int order, Slot slot) {
        slot.targetKey = target;
        slot.prevKey = slot.key;
        slot.key = key;
        slot.order = order;
    }

    // Places the slot's tile on the centre of its key, the slots on one key at their order, step
    // pixels apart; the tile is redrawn.
    public static void layoutSlot(Slot slot, int index, int step, int top, Tree tree) {
        Tile tile = tree.slotTiles[index];
        int centre = getScene(GameCore.getRootCanvas()).loader.centreOf(slot.key);
        GameCore.writePoint((short) ((centre >> 16) + slot.order * step), (short) centre, tile);
        invalidate(tile);
    }

    public static void bindSlot(Slot slot, int index, int step, int top, Tree tree) {
        GameCore.copyPalette(slot, tree.slotTiles[index]);
        layoutSlot(slot, index, step, top, tree);
    }

    public static void animateSlot(Slot slot, int index, int duration, int step, int top, Tree tree) {
        slot.timer = duration;
        layoutSlot(slot, index, step, top, tree);
    }

    public static void allocateSlots(int count, Cell cell) {
        cell.slots = new Slot[count];
        // Each slot's piece: its origin, target and score.
        cell.entries = new Piece[count];
        for (int i = 0; i < count; i++) {
            cell.slots[i] = new Slot();
            // stats.values are the places the participant plays for, which right answers win
            // (GameCore.recordAttempt); kind 24 reads the third as the slot's steps.
            cell.slots[i].stats = new Participant();
            cell.slots[i].stats.values = new int[] {0, 1, 2, 3, 4, 5};
            // the places the participant holds are the slot's; its displays, marker and tallies
            cell.slots[i].stats.usedSlots = cell.slots[i].used;
            cell.slots[i].stats.display = new Display();
            cell.slots[i].stats.display.peer = new Display();
            cell.slots[i].stats.display.marker = new Item();
            cell.slots[i].stats.marker = new Status();
            cell.slots[i].stats.statistics = new Statistics();
            cell.slots[i].stats.statistics.records = new Scoreboard[] {new Scoreboard()};
            cell.slots[i].stats.statistics.records[0].tally = new Counter();
            cell.slots[i].stats.statistics.records[0].tally.counts = new int[6];
            cell.slots[i].results = new GameStats();
            // the slot's hits and questions a place, which type 8's stage bounds weigh
            cell.slots[i].results.hits = new short[6];
            cell.slots[i].results.totals = new short[6];
            cell.entries[i] = new Piece();
        }
        cell.slotCount = count;
        cell.entryCount = count;
        cell.count = count;
    }

    public static void clearCells(Cell cell) {
        cell.count = 0;
        cell.current = 0;
        cell.pathCount = 0;
        cell.pathChoice = -1;
        cell.moves.length = 0;
        // a new game is not over
        cell.over = false;
        cell.ended = false;
    }

    public static void clearQueue(Pane queue) {
        queue.head = null;
        queue.tail = null;
    }

    public static void clearContent(Container container) {
        container.count = 0;
        container.head = null;
        container.tail = null;
    }

    public static int ownerOf(int owner) {
        return owner;
    }

    public static int level() {
        return GameCore.activeGame.level;
    }

    // ---- text vectors ----

    public static int capacityOf(Script s) {
        return s.chars != null ? s.chars.length : s.values.length;
    }

    public static void ensureSize(int size, Script s) {
        if (s.chars != null) {
            if (s.chars.length < size) {
                short[] a = new short[size];
                System.arraycopy(s.chars, 0, a, 0, s.chars.length);
                s.chars = a;
            }
        } else if (s.values == null || s.values.length < size) {
            int[] a = new int[size];
            if (s.values != null) {
                System.arraycopy(s.values, 0, a, 0, s.length);
            }
            s.values = a;
        }
    }

    public static void setLength(int length, Script s) {
        ensureSize(length, s);
        s.length = length;
    }

    // Copies the zero-terminated chars into s.
    public static void copyChars(short[] chars, Script s) {
        int n = GameCore.lengthOfZeroTerminated(chars);
        s.chars = new short[n + 1];
        System.arraycopy(chars, 0, s.chars, 0, n);
    }

    public static Script slice(int start, int end, Script s) {
        short[] a = new short[end - start + 1];
        System.arraycopy(s.chars, start, a, 0, end - start);
        return new Script(a, 2);
    }

    // Replaces the placeholder '%' followed by the digit index with the argument's text.
    public static void setArgument(Script text, int index, Script argument) {
        short[] c = text.chars;
        int n = GameCore.lengthOfZeroTerminated(c);
        for (int i = 0; i + 1 < n; i++) {
            if (c[i] == '%' && c[i + 1] == '0' + index) {
                int m = GameCore.lengthOfZeroTerminated(argument.chars);
                short[] a = new short[n - 2 + m + 1];
                System.arraycopy(c, 0, a, 0, i);
                System.arraycopy(argument.chars, 0, a, i, m);
                System.arraycopy(c, i + 2, a, i + m, n - i - 2);
                text.chars = a;
                return;
            }
        }
    }

    public static void setText(Script text, Line line) {
        line.text = text;
        invalidate(line);
    }

    public static void bindValue(int value, Object label) {
        setText(new Script(value, 2), (Line) label);
    }

    public static int measure(Script s, int start, int end, boolean atLineEnd, Viewport viewport) {
        Font font = viewport.font;
        int width = 0;
        for (int i = start; i < end; i++) {
            width += font.widthOf(s.chars[i]);
            if (i > start) {
                width += font.spacing;
            }
        }
        return width;
    }

    public static int countOf(Vector v) {
        return v.size();
    }

    // ---- colours and drawing ----

    // Moves red by dr and green by dg, scaled by adjust percent, each kept in 0..255.
    public static int shiftColor(int rgb, int adjust, int dr, int dg) {
        int r = clamp(((rgb >> 16) & 255) + dr * adjust / 100);
        int g = clamp(((rgb >> 8) & 255) + dg * adjust / 100);
        return (rgb & 0xFF0000FF) | (r << 16) | (g << 8);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    // Alpha in the top byte, the MIDP transform for mirror and flip in bits 16 to 18 (drawSprite).
    public static int computeAlpha(int alpha, boolean mirrored, boolean flipped) {
        int transform = 0;
        if (mirrored && flipped) {
            transform = 3;
        } else if (mirrored) {
            transform = 2;
        } else if (flipped) {
            transform = 1;
        }
        return alpha << 24 | transform << 16;
    }

    public static int getCol(short key) {
        return GameCore.columnOf(key, GameCore.activeGame.grid);
    }

    // The colour level of a column: the column's share of the full 16.16 range at that level.
    public static int index(int col, int level) {
        return (col << 16) / (level + 1);
    }

    public static void applyColor(DrawContext context) {
        short[] c = context.color;
        context.graphics.setColor(c[0], c[1], c[2]);
    }

    // A palette's first n * 3 shorts (of n * 3 + 4) are its colours' red, green and blue; they fill
    // the PLTE chunk that buildImage left room for after IHDR, with the chunk's CRC-32.
    public static void applyImage(byte[] bytes, short[] palette, ImageFrame image) {
        if (palette != null) {
            int end = 37 + palette.length;
            bytes[35] = (byte) ((end - 41) >>> 8);
            bytes[36] = (byte) (end - 41);
            GameCore.writeString("\u504C\u5445", bytes, 37);
            int crc = -1;
            for (int i = 37; i < end; i++) {
                if (i >= 41) {
                    bytes[i] = (byte) palette[i - 41];
                }
                crc ^= bytes[i] & 255;
                for (int k = 0; k < 8; k++) {
                    crc = crc >>> 1 ^ 0xedb88320 & -(crc & 1);
                }
            }
            for (int k = 0; k < 4; k++) {
                bytes[end + k] = (byte) (~crc >>> 24 - 8 * k);
            }
        }
        image.image = javax.microedition.lcdui.Image.createImage(bytes, 0, bytes.length);
        image.palette = palette;
    }

    // ---- path drawing ----

    public static void beginPath(short origin, Measurable measurable) {
        int c = measurable.centreOf(origin);
        pathX = (short) (c >> 16);
        pathY = (short) c;
        pathLayer = 0;
        pathSegments = 0;
    }

    public static void drawSegment(short x, short y, short x2, short y2, Pointer pointer) {
        GameCore.writePoint(x2, y2, pointer);
        pathX = x2;
        pathY = y2;
        pathSegments++;
    }

    public static void nextLayer() {
        pathLayer++;
    }

    public static void commit() {
        committedSegments = pathSegments;
        GameCore.repaintPending = true;
    }

    public static void reset() {
        pathSegments = 0;
        committedSegments = 0;
        pathLayer = 0;
    }

    public static void reset(Pointer pointer) {
        pointer.state = 0;
        invalidate(pointer);
    }

    public static void releasePointer(Pointer pointer) {
        link(null, pointer);
    }

    // Steps the cursor index; past the pointer's value it wraps to the next level.
    public static int moveCursor(short level, short index, Pointer pointer) {
        int i = index + 1;
        int l = level;
        if (i >= pointer.value) {
            i = 0;
            l++;
        }
        return l << 16 | (i & 0xffff);
    }

    // Packs (x, y) clamped into the target's bounds: x high, y low.
    public static int clampPosition(short x, short y, FocusTarget target) {
        int cx = Math.max(target.x, Math.min(x, target.x + target.width));
        int cy = Math.max(target.y, Math.min(y, target.y + target.height));
        return cx << 16 | (cy & 0xffff);
    }

    // ---- layout params ----

    public static void applyIndex(int index, LayoutParams params) {
        params.value1 = index;
    }

    public static void setMarker(Object marker, LayoutParams params) {
        params.icon = (Item) marker;
    }

    public static void notifyIndex(Listener listener, int index) {
        listener.index = index;
    }

    public static boolean isListening(Listener listener) {
        return listener.active;
    }

    public static void setAttribute(int attribute, short value, LayoutParams params) {
        switch (attribute) {
        case 1:
            params.value1 = value;
            break;
        case 2:
            params.value2 = value;
            break;
        case 3:
            params.value3 = value;
            break;
        default:
            params.value4 = value;
            break;
        }
    }

    public static void place(short x, short y, short width, short height, int n, Object o, boolean loaded, LayoutParams params) {
        params.value1 = x;
        params.value2 = y;
        params.value3 = width;
        params.value4 = height;
        params.value5 = n;
        params.loaded = loaded;
    }

    public static int getAxis(LinkSlot link) {
        return link.axis;
    }

    public static boolean hasContainer(LinkSlot link) {
        return link.target instanceof Container;
    }

    public static Object findChild(int id, Layout layout) {
        return layout.elements[id];
    }

    // ---- records, metrics and stored entries ----

    public static long checksum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = offset; i < offset + length; i++) {
            sum = sum * 31 + (data[i] & 255);
        }
        return sum;
    }

    public static void saveRecord(String name, byte[] data, int size, boolean create) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, create);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, size);
            } else {
                store.setRecord(1, data, 0, size);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    public static void setEntry(int index, short value, Record record) {
        record.entries[index] = value;
    }

    public static int statusOf(Entry entry) {
        return entry.status;
    }

    public static int readValue(Task task) {
        return readInt(task);
    }

    public static void setMetricsFlag(boolean flag, Metrics metrics) {
        metrics.flag = flag;
    }

    public static short keyOf(GameStats results) {
        return (short) results.value;
    }

    public static int compare(short key, int par) {
        return key - par;
    }

    public static void setOption(boolean enabled, Options options) {
        options.enabled = enabled;
    }

    public static void readLabel(Task task, Label label) {
        GameCore.readItem(task, label);
        setText((Script) GameCore.readValue((byte) 0, true, false, task), label);
    }

    public static void readCursor(Task task, Cursor cursor) {
        cursor.count = readInt(task);
        cursor.stream = new ByteArrayInputStream(readBytes(cursor.count, task));
        cursor.position = 0;
    }

    public static void readByteBlock(Task task, ByteBlock block) {
        block.data = readBytes(readInt(task), task);
    }

    public static Object resolveValue(Object value, GameCore core) {
        if (value instanceof Integer) {
            return GameCore.textFor(((Integer) value).intValue());
        }
        return value;
    }

    // ---- slots, screens and the running game ----

    public static void resetSlot(Slot slot) {
        slot.state = 0;
        slot.busy = false;
        slot.timer = 0;
    }

    public static void resetSlot(boolean dirty, Slot slot) {
        resetSlot(slot);
        slot.dirty = dirty;
    }

    public static boolean isSlotValid(int index) {
        return GameCore.actorList[index].counter != null;
    }

    public static void release(Resource resource) {
        resource.task = null;
        resource.objects = null;
    }

    public static void release(Animator animator) {
        bindOwner(null, animator);
        animator.visible = false;
    }

    public static void releaseCache(TextCache cache) {
        cache.value = 0;
    }

    public static void setSlot(int index, Pool pool) {
        pool.slot = index;
    }

    public static Handle createHandle(int id) {
        Handle handle = new Handle();
        handle.id = id;
        return handle;
    }

    public static void bindContext(ViewContext context) {
        boundContext = context;
    }

    public static void attachContext(ViewContext context, BaseView view) {
        view.context = context;
        bindContext(context);
    }

    public static void detach(ViewContext context) {
        GameCore.releaseRef(context);
        if (boundContext == context) {
            boundContext = null;
        }
    }

    public static void initAnimator(short type, short y, short width, short height, int level, Animator animator) {
        animator.type = type;
        animator.level = level;
        GameCore.setSpriteBounds((short) 0, y, width, height, animator);
    }

    public static void updateScreen(Screen screen) {
        screen.frame++;
    }

    public static void resumeScreen(Screen screen) {
        screen.state = 0;
    }

    public static void loadScreen(int id, Screen screen) {
        screen.sourceId = id;
        screen.source = (Source) loadTask(id).values[0];
    }

    public static int frameCount(Screen screen) {
        return screen.pages.length;
    }

    public static GameScene sceneFor(Screen area) {
        return getScene(GameCore.getRootCanvas());
    }

    public static Item selectedItem() {
        return GameCore.focusedItem(getScene(GameCore.getRootCanvas()).panel);
    }

    // The scene's sheet is its cursor effect (kind 6 casts it so).
    public static Sheet getSheet() {
        return getScene(GameCore.getRootCanvas()).cursor;
    }

    public static GameCore getSystem() {
        return GameCore.cache.core;
    }

    public static Task currentTask() {
        return currentTask;
    }

    public static Session current() {
        return GameCore.cache.session;
    }

    public static Transition currentTransition() {
        if (transition == null) {
            transition = new Transition();
        }
        return transition;
    }

    public static void bindTransition(int id, Transition transition) {
        transition.id = id;
    }

    public static int confirm() {
        OptionList options = GameCore.activeGame.options;
        if (options.locked) {
            return 2;
        }
        return options.answer ? 1 : 0;
    }

    public static void showResult(int page, boolean animate, Style style) {
        GameCore.showPage(page);
        resultStyle = style;
    }

    public static void show(Item row, Item view) {
        bindOwner(view, row);
        setFlag(true, row);
    }

    public static void postEvent(short code, short a, short b, short c, trivialpursuitume app) {
        GameCore.handleCommand(code, GameCore.cache.core);
    }

    public static int[] coordsOf(Cell cell) {
        int columns = cell.grid.columns;
        return new int[] { cell.position % columns, cell.position / columns };
    }

    public static Channel[] channels() {
        return channels;
    }

    public static javax.microedition.media.Player getClip(Channel channel) {
        return channel.clip;
    }

    public static boolean isPlaying(javax.microedition.media.Player clip) {
        return clip != null && clip.getState() == javax.microedition.media.Player.STARTED;
    }

    // Releases the lock that GameCore.beginAudio took.
    public static void endAudio() {
        GameCore.unlockThread();
    }

    // The handler stops (or starts) being the root input job.
    public static void setRoot(boolean root, Job job) {
        if (root) {
            rootJob = job;
        } else if (rootJob == job) {
            rootJob = null;
        }
    }

    // The main view takes the item as its focus owner and is redrawn.
    public static void attach(Item item, Component view) {
        bindOwner(view, item);
        invalidate(view);
    }

    // Draws the cell's paths on the leaf again, placed by the line that measures the board, and
    // marks the chosen path's end on the scene's effect, as kind 0 draws them.
    public static void attach(Cell cell, Tree leaf, Line measurable, boolean visible, int tag) {
        layoutSearch(cell, leaf, (Measurable) measurable, visible, null);
        Script chosen = currentScript(cell);
        Effect effect = screenOf(GameCore.getRootCanvas()).cursor;
        GameCore.clearEffect(effect);
        applyPalette(cell.grid, GameCore.shortAt(GameCore.lengthOf(chosen) - 1, chosen), cell, effect);
    }

    public static boolean isOpen(Status status) {
        return status.state != 0;
    }

    // Registers effect slot with the counter the task holds at index, which runs for limit
    // seconds: the counter counts milliseconds, from the offset it is queued at (kind 26).
    public static void registerTimer(Task task, int slot, int index, int limit, InputHandler input) {
        TimedActor actor = new TimedActor();
        actor.counter = (Counter) task.values[index];
        actor.limit = limit * 1000;
        actor.handler = input;
        actor.enabled = true;
        GameCore.actorList[slot] = actor;
        // a newly registered actor is at rest, whatever ran on its counter before
        GameCore.appContext.mainView.queue.dequeue(actor.counter);
    }

    public static Cell cellAt(Object table, int index) {
        return ((Cell[]) table)[index];
    }

    public static final Hashtable tasks = new Hashtable();
    public static final Random random = new Random();
    public static int nextOp;
    public static Job rootJob;
    public static short pathX;
    public static short pathY;
    public static int pathLayer;
    public static int pathSegments;
    public static int committedSegments;
    public static Task currentTask;
    public static Transition transition;
    public static ViewContext boundContext;
    public static Style resultStyle;
    public static Channel[] channels = new Channel[21];

    public int kind;
    public int type;
    public int operand;
    public int status;
    public boolean pending;
    public int branch;
    public int state;
    public int mode;
    public boolean matched;
    public int bit;
    public int position;
    public Menu target;
    public boolean active;
    public String text;
}
