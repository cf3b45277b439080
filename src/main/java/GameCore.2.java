/**
 * Executes one step of a menu-driven instruction list for a board game whose state lives in the
 * shared static Cell game. runInstruction first updates the instruction being left, then selects
 * the new one and dispatches on its kind. The kinds move slots along computed paths, roll chances
 * and dice, reorder slots that share a key, record results, and queue effects, sounds and redraws
 * on the scene reached through getRootCanvas. Several kinds depend on values that other kinds set
 * earlier, such as rollValue, hard, pathChoice and the instruction's pending flag. The integer
 * each branch produces decides menu.done, and the next call uses that flag.
 */
public final class GameCore {
    public static short[][] grid;
    /**
     * Set to true when a kind 0 instruction starts, and cleared only in the kind 0 branch that
     * reuses a path already chosen.
     */
    public static boolean paused;
    /**
     * Written by kind 29 with the highest slot index, before the slots are reversed.
     */
    public static int lastSlot;
    public static boolean active;
    public Viewport viewport;
    public static short lastKey;
    public Cursor cursor;
    public static short[] shortBuffer;
    public static short cursorX;
    public static boolean[] activeFlags;
    /**
     * Supplies the input handler for several queued effects and, in kind 25, the metrics that hold
     * totals and best scores.
     */
    public static GameState cache;
    /**
     * Set to 10 by kind 9.
     */
    public static int level;
    public static boolean muted;
    public byte mode;
    public static short cursorY;
    public Pane cameraState;
    public static final int[] hashKeys;
    public static short lastWidth;
    public static byte byteMode;
    public static short lastHeight;
    public static final int[] offsetTable;
    public static int[] intBuffer;
    public static byte[] tableBytes;
    public static short lastCode;
    public static StringBuffer textBuffer;
    /**
     * Cleared by kind 7 before it checks the region.
     */
    public static boolean pendingCheck;
    /**
     * Indexed by slot type in kind 24 to give the base percentage of the hit chance.
     */
    public static final int[] angleTable;
    public static Thread[] workerThreads;
    public static byte[] dataBytes;
    public static final int[] keyTable;
    public static Slot2[] actorList;
    public static short[] shortTable;
    public static PaletteData dialog;
    public static byte lastByte;
    public Slot2 activeSprite;
    public static Source defaultSource;
    /**
     * Holds the timeout set by kind 28: 1500 when the current slot is done, Integer.MAX_VALUE
     * otherwise.
     */
    public static int index;
    /**
     * Indexed by slot type in kind 24 to give the range that is subtracted from the base and then
     * scaled back in by the decaying fraction.
     */
    public static final int[] sizeTable;
    /**
     * The game state that almost every instruction kind reads and changes; each branch reads it
     * again rather than receiving it as an argument.
     */
    public static Cell game;
    /**
     * Kind 6 reads entry 6 to resume a channel at its stored position.
     */
    public static EffectSlot[] effectSlots;
    /**
     * Cleared when a kind 0 instruction starts.
     */
    public static boolean suspended;

    // Runs the menu instruction at the given position and records whether it finished.
    public static void runInstruction(final int selection, final Menu menu) {
        // The instruction being left is updated before selected is overwritten. It receives true
        // when its last run did not end with result 1. With no items, nothing is updated.
        if (LayoutUtil.hasItems(menu)) {
            final LayoutUtil previous = menu.items[menu.selected];
            setInstructionActive(!menu.done, previous);
        }
        // The new selection is stored even when the menu has no items, so a later call starts from
        // it.
        menu.selected = selection;
        // hasItems is checked again because it decides whether any instruction runs; without
        // items, menu.done keeps its old value.
        if (LayoutUtil.hasItems(menu)) {
            final LayoutUtil instruction = menu.items[menu.selected];
            int result = 0;
            // Every kind sets result, and menu.done becomes true only when result is 1. Kinds that
            // return their operand therefore finish only when that operand is 1.
            switch (instruction.kind) {
                case 0: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.game;
                    final GameScene scene = LayoutUtil.getScene(getRootCanvas());
                    final Source source = scene.source;
                    final Measurable measurable = (Measurable) lineAt(0, source);
                    final Tree tree = (Tree) lineAt(1, source);
                    final Effect effect = scene.effect;
                    final Palette palette = source.palette;
                    final Grid board = game.grid;
                    // suspended is cleared, paused is set and the effect is activated before any
                    // path work starts.
                    suspended = false;
                    paused = true;
                    LayoutUtil.setFlag(true, effect.pointer);
                    effect.setActive(true);
                    LayoutUtil.setFlag(true, (Item) effect);
                    // A negative pathChoice means no path has been chosen yet. The first run
                    // computes the paths, chooses one and leaves paused set. A later run, once a
                    // choice exists, redraws the chosen path, finishes the instruction and clears
                    // paused.
                    final boolean hasChoice = game.pathChoice >= 0;
                    if (!hasChoice) {
                        final Slot slot = game.slots[game.current];
                        final short key = slot.key;
                        final short prevKey = slot.prevKey;
                        final int moves = slot.moves;
                        final Script[] paths = game.paths;
                        clearAll(paths, 14);
                        game.pathCount = findPath(game.grid, key, prevKey, paths, moves + 1);
                        final Script[] sorted = game.paths;
                        final int count = game.pathCount;
                        // measure packs the origin with x in the high 16 bits and y in the low 16.
                        // For example, 0x00050003 gives x 5 and y 3.
                        final int origin = measurable.measure(game.slots[game.current].key);
                        final short originX = (short) (origin >> 16);
                        final short originY = (short) (origin & 0xFFFF);
                        // Sort the candidate paths by their distance from the current slot.
                        for (int first = 0; first < count - 1; ++first) {
                            for (int second = first + 1; second < count; ++second) {
                                // Two paths are swapped when the first is farther away, so the
                                // list ends in ascending distance from the origin. The double loop
                                // compares every pair, which takes quadratic time in count.
                                if (LayoutUtil.distance(sorted[first], originX, originY, measurable) > LayoutUtil.distance(sorted[second], originX, originY, measurable)) {
                                    final Script later = sorted[second];
                                    final Script earlier = sorted[first];
                                    // saved is built from earlier before earlier is overwritten by
                                    // later, and is then copied into later. This exchanges the two
                                    // entries inside the array that game.paths still refers to.
                                    final Script saved = new Script(earlier, 4);
                                    copyScript(later, earlier);
                                    copyScript(saved, later);
                                }
                            }
                        }
                        // For a finished cell the candidates are cut down to a single path that
                        // ends at the grid target, provided some path passes through it.
                        if (isFinishedCell(game)) {
                            final int pathCount = game.pathCount;
                            final Script[] candidates = game.paths;
                            final short target = LayoutUtil.getTarget(game.grid);
                            // Cut the first path that passes the target short at that step.
                            search:
                            for (int pathIndex = pathCount - 1; pathIndex >= 0; --pathIndex) {
                                final Script path = candidates[pathIndex];
                                // Steps run from the end down to index 1, so the last occurrence
                                // of the target in a path is used and step 0 never matches.
                                for (int step = lengthOf(path) - 1; step > 0; --step) {
                                    if (shortAt(step, path) == target) {
                                        final Script head = candidates[0];
                                        final Script found = candidates[pathIndex];
                                        if (head != found) {
                                            copyScript(found, head);
                                        }
                                        // Keeping step + 1 entries makes the target the last
                                        // entry, which the code below reads as the path's end. For
                                        // a five-entry path with the target at step 2, three
                                        // entries remain.
                                        LayoutUtil.setLength(step + 1, head);
                                        // With one path left, both choice loops below yield index
                                        // 0.
                                        game.pathCount = 1;
                                        break search;
                                    }
                                }
                            }
                        }
                        final int pathCount = game.pathCount;
                        final Grid pathGrid = game.grid;
                        final Script[] candidates = game.paths;
                        int choice;
                        // A finished cell picks the path whose end has the smallest computeOffset.
                        // Other cells score each path end twice with a random jitter and keep the
                        // lowest score.
                        if (isFinishedCell(game)) {
                            int best = 0;
                            int bestOffset = 99999;
                            // The scan starts at the last index and uses a strict comparison, so
                            // ties go to the higher index, which after the sort is the farther
                            // path. If no offset is below 99999, index 0 is chosen.
                            for (int pathIndex = pathCount - 1; pathIndex >= 0; --pathIndex) {
                                final Script path = candidates[pathIndex];
                                final int offset = computeOffset(shortAt(lengthOf(path) - 1, path), pathGrid);
                                if (offset < bestOffset) {
                                    bestOffset = offset;
                                    best = pathIndex;
                                }
                            }
                            choice = best;
                        } else {
                            final Slot current = game.slots[game.current];
                            int bestScore = 66666;
                            int best = 0;
                            for (int pathIndex = pathCount - 1; pathIndex >= 0; --pathIndex) {
                                final Script path = candidates[pathIndex];
                                final short end = shortAt(lengthOf(path) - 1, path);
                                int bonus;
                                // An end whose kind is 2 passes 6 as the bonus argument of the
                                // first score; any other end passes 0.
                                if (LayoutUtil.kindOf(end) == 2) {
                                    bonus = 6;
                                } else {
                                    bonus = 0;
                                }
                                // Both scores add LayoutUtil.roll(0, 5), so two runs from the same
                                // state can choose different paths. A score must fall below 66666
                                // to replace the default index 0.
                                final int score = LayoutUtil.scoreOf(pathGrid, end, end, bonus, -12345, current) + LayoutUtil.roll(0, 5);
                                if (score < bestScore) {
                                    bestScore = score;
                                    best = pathIndex;
                                }
                                final int altScore = LayoutUtil.scoreOf(pathGrid, end, end, 19, 0, current) + LayoutUtil.roll(0, 5);
                                if (altScore < bestScore) {
                                    bestScore = altScore;
                                    best = pathIndex;
                                }
                            }
                            choice = best;
                        }
                        // Storing a non-negative choice makes the next run of this instruction
                        // take the branch that reuses it.
                        game.pathChoice = choice;
                        LayoutUtil.setFlag(true, tree);
                        LayoutUtil.layoutSearch(game, tree, measurable, true, palette);
                        final Script chosen = LayoutUtil.currentScript(game);
                        // The chosen path's last entry is its destination. The palette is applied
                        // for that key and rollValue becomes the effect's target.
                        final short end = shortAt(lengthOf(chosen) - 1, chosen);
                        clearEffect(effect);
                        LayoutUtil.applyPalette(board, end, game, effect);
                        LayoutUtil.setTarget(game.rollValue, effect);
                    }
                    else {
                        LayoutUtil.setFlag(true, tree);
                        LayoutUtil.layoutSearch(game, tree, measurable, true, palette);
                        final Script chosen = LayoutUtil.currentScript(game);
                        final short end = shortAt(lengthOf(chosen) - 1, chosen);
                        clearEffect(effect);
                        LayoutUtil.applyPalette(board, end, game, effect);
                        // Only this branch calls finishInstruction and clears paused.
                        finishInstruction(instruction);
                        paused = false;
                    }
                    saveFrame(tree);
                    final int pathTotal = game.pathCount;
                    final Script[] routes = game.paths;
                    final short currentKey = game.slots[game.current].key;
                    // Grow the tile list so that every path has a tile.
                    if (pathTotal > tree.tileCount) {
                        final Tile[] tiles = new Tile[pathTotal];
                        final int oldCount = tree.tileCount;
                        final Tile[] oldTiles = tree.tiles;
                        // New sprite tiles fill indices oldCount to pathTotal - 1, and the old
                        // tiles are copied to the front. With 2 old tiles and 5 paths, three tiles
                        // are created and indices 0 and 1 keep the originals.
                        for (int tileIndex = pathTotal - 1; tileIndex >= oldCount; --tileIndex) {
                            final RenderableEntity sprite = new RenderableEntity();
                            loadSprite(LayoutUtil.getResource(LayoutUtil.loadTask(147474), 32), sprite);
                            sprite.applyFrame();
                            final Tile tile = new Tile((short) (-6), (short) (-5), 6, 1);
                            setFrame(sprite.image, sprite.region, tile);
                            LayoutUtil.attach(tile, sprite);
                            tiles[tileIndex] = tile;
                        }
                        for (int tileIndex = oldCount - 1; tileIndex >= 0; --tileIndex) {
                            tiles[tileIndex] = oldTiles[tileIndex];
                        }
                        tree.tileCount = pathTotal;
                        tree.tiles = tiles;
                    }
                    // Each path gets the tile with the same index. The color call uses the low
                    // four bits of the tile's flags, and the tile is flagged false before it is
                    // attached and filled.
                    for (int tileIndex = pathTotal - 1; tileIndex >= 0; --tileIndex) {
                        final Script path = routes[tileIndex];
                        final short end = shortAt(lengthOf(path) - 1, path);
                        final Tile tile = tree.tiles[tileIndex];
                        LayoutUtil.setColor(67108864, tile.flags & 0xF, tile);
                        LayoutUtil.setFlag(false, tile);
                        LayoutUtil.attachItem((Line) tree, (Item) tile);
                        LayoutUtil.fillTile(tile, end, game, tree);
                        boolean dimmed;
                        // The final flag is true when the path ends at a key other than the
                        // current slot's, so only a path ending where the slot already stands
                        // keeps the flag false.
                        if (currentKey != end) {
                            dimmed = true;
                        }
                        else {
                            dimmed = false;
                        }
                        LayoutUtil.setFlag(dimmed, tile);
                    }
                    final Panel panel = LayoutUtil.getScene(getRootCanvas()).panel;
                    setPanelState(shortKeyOf(game.slots[game.current]), false, panel);
                    // result is the operand read at the start, so this instruction counts as done
                    // only when that operand is 1.
                    result = operand;
                    break;
                }
                case 2: {
                    readBranch(instruction);
                    final Cell game = GameCore.game;
                    // The roll replaces the slot's moves, which kind 0 later passes as moves + 1
                    // to findPath. Returning 1 always marks the instruction done.
                    final int roll = computeRandomRoll(game);
                    game.slots[game.current].moves = roll;
                    result = 1;
                    break;
                }
                case 7: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    pendingCheck = false;
                    final Screen region = getCurrentRegion();
                    final Cell game = GameCore.game;
                    final int slotIndex = activeSlot(game);
                    final Effect effect = LayoutUtil.newEffect();
                    if (!LayoutUtil.isReady(effect)) {
                        LayoutUtil.setFlag(false, effect);
                    }
                    LayoutUtil.setFlag(true, (Item) effect);
                    // When the turn asks for a region check and the active slot lies outside the
                    // current region, the current task is resumed with true.
                    if (game.turn.checkRegion && !isInRegion(slotIndex, region)) {
                        resumeTask(true, LayoutUtil.currentTask());
                    }
                    // A finished cell also locks the scene's renderer.
                    if (isFinishedCell(game)) {
                        LayoutUtil.lockScene(LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas())));
                    }
                    result = operand;
                    break;
                }
                case 24: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.game;
                    final Effect effect = LayoutUtil.getScene(getRootCanvas()).effect;
                    final Slot slot = game.slots[game.current];
                    final InputHandler input = LayoutUtil.inputHandler();
                    LayoutUtil.applyPalette(game.grid, slot.targetKey, game, effect);
                    LayoutUtil.setFlag(true, (Item) effect);
                    if (!LayoutUtil.isActive(effect)) {
                        LayoutUtil.setFlag(true, effect.pointer);
                        effect.setActive(true);
                        LayoutUtil.setFlag(true, effect);
                    }
                    // In mode 1 the outcome is a success without a roll. In mode 0 a chance is
                    // computed from the slot's third stat and its type, then rolled against. Any
                    // other mode skips the roll and keeps success false.
                    boolean success = game.mode == 1;
                    int played;
                    if (game.mode != 0) {
                        played = 1;
                    }
                    else {
                        played = 0;
                    }
                    if (played == 0) {
                        final int steps = slot.stats.values[2];
                        final int type = slot.type;
                        int chance = 0;
                        // Chance in percent: base - range + range * (base / 100)^steps, kept as a reduced fraction.
                        if (steps <= 7) {
                            final int base = angleTable[type];
                            final int range = sizeTable[type];
                            int numerator = 1;
                            int denominator = 1;
                            for (int step = 0; step < steps; ++step) {
                                final int nextNumerator = numerator * base;
                                final int nextDenominator = denominator * 100;
                                // Reducing by the gcd at each step keeps the fraction small. For
                                // base 80, the first step gives 80/100, reduced to 4/5, and the
                                // second gives 16/25.
                                final int divisor = (int) gcd((long) nextNumerator, (long) nextDenominator);
                                numerator = nextNumerator / divisor;
                                denominator = nextDenominator / divisor;
                            }
                            // Java evaluates left to right, so the multiplication happens before
                            // the division. With base 80, range 40 and two steps, chance = 40 +
                            // 640 / 25 = 40 + 25 = 65, because integer division drops the
                            // fraction.
                            chance = base - range + range * numerator / denominator;
                        }
                        // The hit is recorded on the game through setRollOutcome, but only when a
                        // roll was made.
                        final boolean hit = LayoutUtil.roll(1, 100) <= chance;
                        success = hit;
                        setRollOutcome(hit, game);
                    }
                    RenderableEntity sprite;
                    // A success flags the secondary sprite true and shows it; a failure shows the
                    // primary sprite.
                    if (success) {
                        sprite = effect.secondary;
                        LayoutUtil.setFlag(true, sprite);
                    }
                    else {
                        sprite = effect.primary;
                    }
                    LayoutUtil.setFlag(false, effect.pointer);
                    LayoutUtil.showSprite(effect, sprite);
                    writePoint((short) 197, (short) 264, sprite);
                    // Success queues effect 5 and moves to op 6; failure queues effect 6 and moves
                    // to op 5. skipTo and queueOp always receive the same op.
                    int effectId = 6;
                    int nextOp = 5;
                    if (success) {
                        effectId = 5;
                        nextOp = 6;
                    }
                    queueEffect(effectId, 65536, 0, true, input);
                    skipTo(nextOp);
                    LayoutUtil.queueOp(nextOp, input);
                    result = operand;
                    break;
                }
                case 5: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.game;
                    final Renderer renderer = LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas()));
                    // The rebuilt slot state is handed to the renderer with false, and then render
                    // 19 is queued.
                    LayoutUtil.setPanelStateOf(buildSlotState(game), false, renderer);
                    LayoutUtil.queueRender(19, 65536, false);
                    result = operand;
                    break;
                }
                case 16: {
                    LayoutUtil.readOperand(instruction);
                    // Controls are enabled and the result is always 0, so this kind never marks
                    // its instruction done; the operand is read but not used.
                    LayoutUtil.getSystem().controls.setEnabled(true);
                    final Effect effect = LayoutUtil.getScene(getRootCanvas()).effect;
                    if (!LayoutUtil.isReady(effect)) {
                        LayoutUtil.setFlag(false, effect);
                    }
                    result = 0;
                    break;
                }
                case 10: {
                    // Only the operand is returned, so the instruction is done exactly when that
                    // operand is 1.
                    result = LayoutUtil.readOperand(instruction);
                    break;
                }
                case 11: {
                    LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.game;
                    final int current = game.current;
                    final Slot slot = game.slots[current];
                    final Tree tree = (Tree) lineAt(1, LayoutUtil.getScene(getRootCanvas()).source);
                    final int slotCount = game.slotCount;
                    final short key = slot.key;
                    // newOrder is one less than the count countAt reports for the slot's key,
                    // which is the last position among that many.
                    final int newOrder = countAt(key, game) - 1;
                    final int oldOrder = slot.order;
                    // Close the gap left by this slot among the others on the same key.
                    for (int slotIndex = slotCount - 1; slotIndex >= 0; --slotIndex) {
                        final Slot other = game.slots[slotIndex];
                        if (other.key == key) {
                            final int otherOrder = other.order;
                            // The current slot is not moved here, because its order equals
                            // oldOrder. If countAt reports 3 and the orders are 0, 1 and 2 with
                            // the current slot at 0, the others become 0 and 1 and the current
                            // slot takes 2.
                            if (otherOrder > oldOrder) {
                                final int lowered = otherOrder - 1;
                                other.position = lowered;
                                other.order = lowered;
                                LayoutUtil.layoutSlot(other, slotIndex, 2, 938, tree);
                            }
                        }
                    }
                    slot.position = newOrder;
                    slot.order = newOrder;
                    LayoutUtil.layoutSlot(slot, current, 2, 938, tree);
                    // A redraw is queued only when the slot's order actually changed. The result
                    // is always 0.
                    if (oldOrder != newOrder) {
                        LayoutUtil.queueRender(7, 65536, true);
                    }
                    result = 0;
                    break;
                }
                case 9: {
                    result = LayoutUtil.readOperand(instruction);
                    // Besides setting level, this kind hides the effect if it is not ready and
                    // disables and deactivates the panel.
                    level = 10;
                    final Effect effect = LayoutUtil.getScene(getRootCanvas()).effect;
                    if (!LayoutUtil.isReady(effect)) {
                        LayoutUtil.setFlag(false, effect);
                    }
                    final Panel panel = LayoutUtil.getScene(getRootCanvas()).panel;
                    LayoutUtil.setFlag(true, panel);
                    setEnabledState(false, false, panel);
                    panel.setActive(false);
                    break;
                }
                case 8: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.game;
                    int matched = 0;
                    // matched is set only for a finished cell at stage 24 whose current slot
                    // passes matchesTurn with 10. In that case op 8 is queued, 11 is skipped and
                    // sound 12 is queued; otherwise the instruction goes to dispatchOp.
                    if (isFinishedCell(game)) {
                        final Slot slot = currentSlot();
                        if (game.stage == 24 && matchesTurn(game, 10, slot)) {
                            matched = 1;
                        }
                        else {
                            matched = 0;
                        }
                    }
                    if (matched != 0) {
                        final Sound sound = LayoutUtil.getScene(getRootCanvas()).sound;
                        LayoutUtil.queueOp(8, instruction);
                        LayoutUtil.skip(11);
                        LayoutUtil.queueSound(12, 0, sound);
                    }
                    else {
                        dispatchOp(instruction);
                    }
                    result = operand;
                    break;
                }
                case 17: {
                    int unchanged = 0;
                    final Cell game = GameCore.game;
                    final Cell sameGame = GameCore.game;
                    final short key = sameGame.slots[sameGame.current].key;
                    short nextKey = key;
                    // The key advances through LayoutUtil.nextKey only when the grid reports state
                    // 3 for it; otherwise nextKey stays equal to the slot's key.
                    if (slotStateOf(key, gridOf(sameGame)) == 3) {
                        final Grid grid = gridOf(sameGame);
                        int state;
                        if (slotStateOf(key, grid) == 3) {
                            state = 1;
                        }
                        else {
                            state = 0;
                        }
                        if (state == 2) {
                            nextKey = LayoutUtil.nextKey(key, 0, grid);
                        }
                        else if (state == 0) {
                            nextKey = -1;
                        }
                        else {
                            nextKey = LayoutUtil.nextKey(key, 0, grid);
                        }
                    }
                    final Slot slot = game.slots[game.current];
                    // A changed key is written to the slot together with the count at the new key.
                    // An unchanged key makes the result 1. runBranch runs either way and its
                    // return value is dropped.
                    if (nextKey != slot.key) {
                        LayoutUtil.setKey(nextKey, nextKey, countAt(nextKey, game), slot);
                    }
                    else {
                        unchanged = 1;
                    }
                    runBranch(instruction);
                    result = unchanged;
                    break;
                }
                case 28: {
                    int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.game;
                    final Slot slot = game.slots[game.current];
                    final boolean single = game.mode == 1;
                    // The handover work runs only outside mode 1 and when there is more than one
                    // slot; otherwise the operand is forced to 1 so the instruction completes.
                    if (!single && game.slotCount != 1) {
                        final GameScene scene = LayoutUtil.getScene(getRootCanvas());
                        final Source source = scene.source;
                        final Measurable measurable = (Measurable) lineAt(0, source);
                        final Sound sound = scene.sound;
                        final Effect effect = scene.effect;
                        final int current = game.current;
                        // The bonus is cleared at every handover, so kind 18 finds no bonus unless
                        // something sets it again.
                        game.bonus = false;
                        setCellState(game, measurable, source.palette);
                        if (LayoutUtil.isFinishedOp(game)) {
                            LayoutUtil.setHighlight(current, (Highlighter) scene.panel);
                        }
                        int timeout = Integer.MAX_VALUE;
                        if (isDone(slot)) {
                            timeout = 1500;
                        }
                        index = timeout;
                        int offset = 0;
                        if (isDone(game.slots[1])) {
                            offset = 4;
                        }
                        // soundId adds 4 when slot 1 is done. Variants map current 1, 2 and 3 to
                        // 1, 4 and 2, and any other value to 0. So current 2 with slot 1 done
                        // queues sound 6 with variant 4.
                        final int soundId = offset + current;
                        int variant = 0;
                        if (current == 1) {
                            variant = 1;
                        }
                        else if (current == 2) {
                            variant = 4;
                        }
                        else if (current == 3) {
                            variant = 2;
                        }
                        LayoutUtil.queueSound(soundId, variant, sound);
                        if (!LayoutUtil.isReady(effect)) {
                            LayoutUtil.setFlag(false, effect);
                        }
                    }
                    else {
                        operand = 1;
                    }
                    // For a finished cell, the slot state goes to the renderer through both the
                    // local setSlotState and the LayoutUtil one, whether or not the handover ran.
                    if (isFinishedCell(game)) {
                        final Renderer renderer = LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas()));
                        setSlotState(slot, renderer);
                        LayoutUtil.setSlotState(slot, renderer);
                    }
                    result = operand;
                    break;
                }
                case 19: {
                    result = readBranch(instruction);
                    break;
                }
                case 3: {
                    // Returns 0 without reading any operand.
                    result = 0;
                    break;
                }
                case 22: {
                    result = runBranch(instruction);
                    break;
                }
                case 20: {
                    LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.game;
                    final Slot slot = game.slots[game.current];
                    // The roll runs from 1 up to the number of places, out of six, that the slot
                    // has not used.
                    int remaining = LayoutUtil.roll(1, 6 - usedCount(GameCore.game, slot));
                    int choice = 0;
                    // Pick the n-th unused place, n being the roll.
                    for (int place = 0; place < 6; ++place) {
                        // Because && short-circuits, remaining drops only on unused places. With
                        // places 0 and 2 used and a roll of 2, place 1 brings remaining to 1 and
                        // place 3 brings it to 0, so place 3 is chosen. If no place qualifies,
                        // choice stays 0.
                        if (!slot.used[place] && --remaining <= 0) {
                            choice = place;
                            break;
                        }
                    }
                    setSlotChoice(choice, game);
                    result = 1;
                    break;
                }
                case 13: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Renderer renderer = LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas()));
                    // The line at 49 from the loaded task is attached to the renderer and then
                    // detached, before effect 10 is queued and the slot state is redrawn with
                    // false.
                    final Line line = lineOf(LayoutUtil.loadTask(188439), 49);
                    LayoutUtil.attachItem((Line) renderer, (Item) line);
                    LayoutUtil.detach(line);
                    queueEffect(10, 65536, 0, true, GameCore.cache.input);
                    LayoutUtil.setPanelStateOf(buildSlotState(GameCore.game), false, renderer);
                    result = operand;
                    break;
                }
                case 18: {
                    LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.game;
                    // The bonus is consumed only when the current key is also valid. Status 2
                    // marks that case and 0 marks any other, while the result is always 0.
                    final boolean valid = game.bonus && LayoutUtil.isKeyValid(game.slots[game.current].key, game);
                    if (valid) {
                        game.bonus = false;
                    }
                    int status;
                    if (valid) {
                        status = 2;
                    }
                    else {
                        status = 0;
                    }
                    instruction.status = status;
                    result = 0;
                    break;
                }
                case 1: {
                    result = LayoutUtil.readInt(instruction);
                    break;
                }
                case 4: {
                    result = LayoutUtil.roll(instruction);
                    break;
                }
                case 27: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.game;
                    final ShadeFilter filter = (ShadeFilter) lineAt(1, LayoutUtil.getScene(getRootCanvas()).source);
                    // pending is set here and cleared by kind 21.
                    instruction.pending = true;
                    final int slotIndex = activeSlot(game);
                    // Only a place the current slot has not yet used gets the focus targets from
                    // the loaded task, the overlay region for the current slot and effect 14.
                    if (!game.slots[game.current].used[slotIndex]) {
                        final Task task = LayoutUtil.loadTask(172053);
                        final FocusTarget focusTarget = focusOf(task, 72);
                        final FocusTarget focusTarget2 = focusOf(task, 73);
                        LayoutUtil.queueTask(74, task);
                        LayoutUtil.setFocus(slotIndex, focusTarget);
                        LayoutUtil.setFocus(slotIndex, focusTarget2);
                        LayoutUtil.setRegion(filter.regions[GameCore.game.current], filter.overlay);
                        queueEffect(14, 65536, 0, true, GameCore.cache.input);
                        LayoutUtil.setFlag(true, filter.overlay);
                    }
                    result = operand;
                    break;
                }
                case 25: {
                    LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.game;
                    // The turn is deactivated first. The game becomes over when checkFinished
                    // holds, and an over flag already set stays set.
                    game.turn.active = false;
                    if (checkFinished(game)) {
                        game.over = true;
                    }
                    if (game.over) {
                        final Metrics2 metrics = GameCore.cache.progress.metrics;
                        game.over = true;
                        // When LayoutUtil.isFinishedOp holds, totals[0] counts finished games and
                        // totals[1] counts those where current was 0; practice mode skips both.
                        // Otherwise the per-stage best and the progress totals are updated.
                        if (LayoutUtil.isFinishedOp(game)) {
                            int first;
                            if (game.current == 0) {
                                first = 1;
                            }
                            else {
                                first = 0;
                            }
                            final int[] totals = metrics.totals;
                            if (!getSettings().practice) {
                                totals[0]++;
                                if (first != 0) {
                                    totals[1]++;
                                }
                            }
                        }
                        else {
                            Slot slot = game.slots[game.current];
                            // When the current slot is done, slot 0 is used as the source of the
                            // results key instead.
                            if (isDone(slot)) {
                                slot = game.slots[0];
                            }
                            final Metrics2 results = slot.results;
                            final short key = LayoutUtil.keyOf(results);
                            final Cell sameGame = GameCore.game;
                            final int stage = sameGame.stage;
                            int close;
                            // close is 1 when comparing the results key with the stage par returns
                            // at most 2.
                            if (LayoutUtil.compare(LayoutUtil.keyOf(results), sameGame.par) <= 2) {
                                close = 1;
                            }
                            else {
                                close = 0;
                            }
                            // record is set only when the current slot is not done. It is true for
                            // a key below the stored best, or when no best exists, which is marked
                            // by -1.
                            if (!isDone(game.slots[game.current])) {
                                final int best = metrics.bests[stage];
                                boolean newRecord;
                                if (key >= best && best != -1) {
                                    newRecord = false;
                                }
                                else {
                                    newRecord = true;
                                }
                                sameGame.record = newRecord;
                            }
                            final int[] bests = metrics.bests;
                            final int best = bests[stage];
                            // The stored best is capped at 99, so a key of 120 that replaces a
                            // missing best is stored as 99.
                            if (key < best || best == -1) {
                                short capped = 99;
                                if (key < 99) {
                                    capped = key;
                                }
                                bests[stage] = capped;
                            }
                            final int[] totals = metrics.totals;
                            // totals[2] keeps the highest stage reached with a close result, and
                            // totals[3] keeps the latest such stage.
                            if (stage > totals[2] && close != 0) {
                                totals[2] = stage;
                            }
                            if (close != 0) {
                                metrics.totals[3] = stage;
                            }
                        }
                    }
                    else {
                        // Outside mode 1, play passes to the index clampIndex returns for current
                        // + 1 within 0 to slotCount - 1, and rounds increases each time that index
                        // is 0.
                        int single;
                        if (game.mode == 1) {
                            single = 1;
                        }
                        else {
                            single = 0;
                        }
                        if (single == 0) {
                            final int next = clampIndex(game.current + 1, 0, game.slotCount - 1);
                            game.current = next;
                            if (next == 0) {
                                game.rounds++;
                            }
                        }
                    }
                    // The result is always 1, so this kind always completes.
                    result = 1;
                    break;
                }
                case 14: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.game;
                    final Grid board = game.grid;
                    final GameScene scene = LayoutUtil.getScene(getRootCanvas());
                    final Source source = scene.source;
                    final Tree tree = (Tree) lineAt(1, source);
                    final Measurable measurable = (Measurable) lineAt(0, source);
                    final Panel panel = scene.panel;
                    final Palette palette = source.palette;
                    // The grid is set first to the board target and then to key 0, and the flag at
                    // key 0 is cleared, before the panel is hidden and deactivated.
                    LayoutUtil.setGrid(LayoutUtil.getTarget(board), game, measurable, palette);
                    LayoutUtil.setGrid((short) 0, game, measurable, palette);
                    LayoutUtil.setGridFlag((short) 0, false, game, tree);
                    LayoutUtil.setFlag(false, (Item) scene.panel);
                    LayoutUtil.setFlag(false, (Item) panel);
                    panel.setActive(false);
                    final Effect effect = scene.effect;
                    if (!LayoutUtil.isReady(effect)) {
                        LayoutUtil.setFlag(false, effect);
                    }
                    // A finished cell gets the text at 81 from the loaded task with stage + 1 as
                    // its argument, so stage 0 is shown as 1; the sound plays it at volume 20.
                    if (isFinishedCell(game)) {
                        final Script text = new Script(textOf(LayoutUtil.loadTask(188439), 81), 2);
                        LayoutUtil.setArgument(text, 0, new Script(GameCore.game.stage + 1, 2));
                        final Sound sound = scene.sound;
                        sound.volume = 20;
                        setSound(text, sound);
                        LayoutUtil.setFlag(true, sound);
                    }
                    result = operand;
                    break;
                }
                case 12: {
                    LayoutUtil.readOperand(instruction);
                    // The operand is read and the result is always 1.
                    result = 1;
                    break;
                }
                case 15: {
                    LayoutUtil.readOperand(instruction);
                    // kind 26 reads hard to pick effect 17 and the 4000-tick period.
                    GameCore.game.hard = true;
                    result = 1;
                    break;
                }
                case 26: {
                    // The operand comes from LayoutUtil.roll on the instruction. A separate roll
                    // on the game becomes rollValue, which kinds 0, 6 and 21 read later.
                    final int operand = LayoutUtil.roll(instruction);
                    final Cell game = GameCore.game;
                    final Sheet sheet = LayoutUtil.getSheet();
                    final int rolled = LayoutUtil.roll(GameCore.game);
                    game.rollValue = rolled;
                    LayoutUtil.setLevel(rolled, sheet);
                    final Cell sameGame = GameCore.game;
                    final InputHandler input = GameCore.cache.input;
                    LayoutUtil.setFlag(true, sheet.pointer);
                    sheet.setActive(true);
                    final Line line = lineOf(sheet.layout, 49);
                    LayoutUtil.attachItem((Line) sheet, (Item) line);
                    writePoint((short) 176, (short) 1, line);
                    final Pointer pointer = sheet.pointer;
                    LayoutUtil.attachItem((Line) sheet, (Item) pointer);
                    writePoint((short) 195, (short) 20, pointer);
                    final Cell timedGame = GameCore.game;
                    final int ticks = timedGame.ticks;
                    // offset is ticks modulo 2000, or modulo 4000 when hard. Ticks of 2500 give
                    // 500 normally and 2500 when hard, and both queued effects start at that
                    // offset.
                    int offset = ticks % 2000;
                    if (timedGame.hard) {
                        offset = ticks % 4000;
                    }
                    int effectId;
                    if (sameGame.hard) {
                        effectId = 17;
                    }
                    else {
                        effectId = 16;
                    }
                    queueEffect(effectId, 65536, offset, false, input);
                    queueEffect(10, 65536, offset, true, input);
                    LayoutUtil.lockScene(LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas())));
                    result = operand;
                    break;
                }
                case 23: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.game;
                    final Renderer renderer = LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas()));
                    // The slot state is passed with true, unlike the false used by kinds 5 and 13,
                    // and render 20 is then queued.
                    LayoutUtil.setPanelStateOf(buildSlotState(game), true, renderer);
                    final Renderer renderer2 = LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas()));
                    LayoutUtil.setPanelStateOf(buildSlotState(game), true, renderer2);
                    LayoutUtil.queueRender(20, 65536, false);
                    result = operand;
                    break;
                }
                case 21: {
                    final int value = LayoutUtil.readInt(instruction);
                    final Cell game = GameCore.game;
                    final Animator animator = LayoutUtil.getScene(getRootCanvas()).animator;
                    // The animator's pointer shows the rollValue stored by kind 26 and is then
                    // reset. pending, set by kind 27, is cleared, and the value from readInt is
                    // returned.
                    final int rollValue = game.rollValue;
                    final Pointer pointer = animator.pointer;
                    pointer.value = rollValue;
                    LayoutUtil.reset(pointer);
                    final Effect effect = LayoutUtil.getScene(getRootCanvas()).effect;
                    if (!LayoutUtil.isReady(effect)) {
                        LayoutUtil.setFlag(false, effect);
                    }
                    instruction.pending = false;
                    result = value;
                    break;
                }
                case 6: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.game;
                    final TurnState turn = game.turn;
                    final Effect effect = LayoutUtil.newEffect();
                    final InputHandler input = LayoutUtil.inputHandler();
                    LayoutUtil.setFlag(true, (Item) effect);
                    LayoutUtil.setTarget(game.rollValue, effect);
                    showEffect(true, effect);
                    // When isFinishedOp holds, the effect pointer and the effect are deactivated;
                    // otherwise the scene is locked.
                    if (LayoutUtil.isFinishedOp(game)) {
                        LayoutUtil.setFlag(false, effect.pointer);
                        effect.setActive(false);
                    }
                    else {
                        LayoutUtil.lockScene(LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas())));
                    }
                    // A blocked game only queues effect 6 and replays its channel. Playback
                    // resumes at the slot's stored position when the clip is playing and starts
                    // from 0 otherwise.
                    if (LayoutUtil.isBlocked(game)) {
                        queueEffect(6, 65536, 0, false, input);
                        final EffectSlot effectSlot = effectSlots[6];
                        final Channel channel = effectSlot.channel;
                        int position;
                        if (LayoutUtil.isPlaying(LayoutUtil.getClip(channel))) {
                            position = effectSlot.position;
                        }
                        else {
                            position = 0;
                        }
                        channel.position = position;
                        channel.play(0, 0);
                    }
                    else {
                        // When the frame from selectedIndex differs from the turn's selection, the
                        // primary sprite switches to it. The secondary sprite shows the
                        // selection's frame, and the line from layout 170 is placed at the
                        // sprite's x minus 14 and y minus 13.
                        final int selected = turn.selection;
                        final int frameIndex = selectedIndex(effect);
                        if (frameIndex != selected) {
                            writePoint((short) 0, (short) 0, effect.primary);
                            LayoutUtil.setImage(effect.frames[frameIndex], effect.primary);
                        }
                        final Layer layer = (ImageLayer) LayoutUtil.findChild(80, effect.layout);
                        layer.image = effect.frames[frameIndex];
                        layer.origin = layer.origin;
                        layer.offset = 0;
                        final RenderableEntity sprite = effect.secondary;
                        LayoutUtil.setFlag(false, sprite);
                        writePoint((short) 0, (short) 0, sprite);
                        LayoutUtil.setImage(effect.frames[selected], sprite);
                        final Line line = lineOf(effect.layout, 170);
                        LayoutUtil.attachItem((Line) effect, (Item) line);
                        writePoint((short) (LayoutUtil.getX(sprite) - 14), (short) (getY(sprite) - 13), line);
                        // Outside mode 1, a finished cell sets the scene effect's level to 1
                        // through a Sheet cast.
                        if (isFinishedCell(game)) {
                            int single;
                            if (game.mode == 1) {
                                single = 1;
                            }
                            else {
                                single = 0;
                            }
                            if (single == 0) {
                                LayoutUtil.setLevel(1, (Sheet) LayoutUtil.getScene(getRootCanvas()).effect);
                            }
                        }
                        // Mode 1 queues effect 10 and then effect 5; every other mode queues
                        // effect 6.
                        int effectId = 6;
                        if (game.mode == 1) {
                            effectId = 5;
                            queueEffect(10, 65536, 0, true, input);
                        }
                        queueEffect(effectId, 65536, 0, false, input);
                    }
                    result = operand;
                    break;
                }
                case 29: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.game;
                    final int last = game.slotCount - 1;
                    final GameScene scene = LayoutUtil.getScene(getRootCanvas());
                    final Tree tree = (Tree) lineAt(1, scene.source);
                    LayoutUtil.setFlag(false, (Item) scene.panel);
                    final Effect effect = scene.effect;
                    if (!LayoutUtil.isReady(effect)) {
                        LayoutUtil.setFlag(false, effect);
                    }
                    // The 500 delay comes before the reorder, and lastSlot records the highest
                    // slot index.
                    LayoutUtil.delay(500);
                    lastSlot = last;
                    // Reverse the slot order and animate every slot to its new place.
                    for (int slotIndex = last; slotIndex >= 0; --slotIndex) {
                        // Each slot's order becomes last - slotIndex, so with four slots, slot 3
                        // takes order 0 and slot 0 takes order 3. Every slot also gets setKey with
                        // 0 and is animated over the same timings.
                        final int order = last - slotIndex;
                        final Slot slot = game.slots[slotIndex];
                        slot.position = order;
                        slot.order = order;
                        LayoutUtil.setKey((short) 0, slot.key, order, slot);
                        LayoutUtil.animateSlot(slot, slotIndex, 500, 5, 1000, tree);
                    }
                    LayoutUtil.setGridFlag((short) 0, true, game, tree);
                    result = operand;
                    break;
                }
                default: {
                    // Any kind not listed ends the game, sets the turn state to 2 and returns 1.
                    LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.game;
                    game.ended = true;
                    game.turn.state = 2;
                    result = 1;
                    break;
                }
            }
            // Only a result of exactly 1 sets done. The next call passes the inverse of done to
            // setInstructionActive for this instruction.
            menu.done = (result == 1);
        }
    }

}
