/*
 * JUnit tests that drive the game's view classes and check their effects on shared static state.
 * Each test builds the object graph it needs, calls one entry point (showRound, selectTab,
 * build/release, handleInput, checkKeys, blendColor) and asserts on fields afterwards. Tests that
 * swap GameCore statics put the old values back in finally blocks so later tests see the original
 * state. Several tests first call StartTest.start() or run inside TurnTest.play so the application
 * context and handler exist.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class ViewTest {

    /**
     * Builds a slot whose body widget is linked under the given element, so callers decide whether
     * slots share a parent element. The label is 20 high with a single width of 30, and the slot
     * is 40 high; the label assertions in the showRound test are checked against these values.
     */
    static Slot slot(Element body) {
        Slot slot = new Slot();
        slot.width = 100;
        slot.height = 40;
        slot.content = new Container();
        slot.body = new Widget();
        slot.body.height = 40;
        LayoutUtil.link(body, slot.body);
        slot.indicator = new Indicator();
        slot.label = new Label();
        slot.label.height = 20;
        slot.label.widths = new short[] {30};
        slot.textData = new TextRef(2);
        return slot;
    }

    /**
     * Runs showRound twice on the same screen, first with two entries and then with one, to check
     * that slots are reattached per call and that a slot's frame object is reused.
     */
    @Test
    public void showRoundDetachesAllSlotsThenStylesLabelsAndAttachesOnePerEntry() throws Exception {
        StartTest.start();
        Screen screen = new Screen();
        screen.resources = new Resources();
        // Seventy default styles are created so that the indices asserted later (53, 54, 62)
        // exist.
        screen.resources.styles = new Style[70];
        for (int i = 0; i < 70; i++) {
            screen.resources.styles[i] = new Style();
        }
        screen.header = new Header();
        screen.header.label = new Label();
        screen.header.title = new Label();
        screen.titleData = new TextRef(2);
        Element body = new Element();
        body.state = 1;
        // The third slot is linked to the screen beforehand, so the null parent asserted after
        // showRound shows that slots beyond slotCount are detached.
        screen.slots = new Slot[] {slot(body), slot(body), slot(new Element())};
        LayoutUtil.link(screen, screen.slots[2]);
        RoundInfo round = new RoundInfo();
        round.id = 2;
        round.slotCount = 2;
        round.selection = 1;
        round.texts = new String[] {"ab", "c", "d", "ef"};
        GameCore.showRound(round, screen);
        Slot first = screen.slots[0];
        Slot second = screen.slots[1];
        assertEquals(2, screen.header.id);
        assertEquals('e', screen.header.title.text.chars[0]);
        assertNull(screen.slots[2].parent);
        assertSame(screen, first.parent);
        assertSame(screen, second.parent);
        assertEquals(40, second.y);
        assertSame(first.content, first.frame.parent);
        assertSame(screen.resources.styles[53], first.frame.style);
        assertSame(screen.resources.styles[62], second.indicator.style);
        assertEquals(1, second.indicator.index);
        // The caption holds the slot's index as a string, so the first slot shows "0".
        assertEquals("0", first.caption);
        assertEquals('a', first.label.text.chars[0]);
        assertEquals(10, first.label.y);
        assertEquals(30, first.label.width);
        assertTrue(second.highlighted && !first.highlighted);
        assertEquals(1, screen.selected);
        // The frame is kept so the second call can be checked for reusing this object and only
        // changing its style.
        Box frame = first.frame;
        round.id = 3;
        round.selection = 0;
        round.slotCount = 1;
        // With slotCount 1 the second slot must end up detached, and selection 0 moves the
        // highlight to the first slot.
        GameCore.showRound(round, screen);
        assertSame(frame, first.frame);
        assertSame(screen.resources.styles[54], frame.style);
        assertNull(second.parent);
        assertTrue(first.highlighted);
    }

    @Test
    public void selectTabMovesTheTabsHidesControlsOnTheRightAndPostsTheTab() {
        // The cache and context are static and shared by other tests, so they are saved here and
        // restored in the finally block.
        ResourceCache cache = GameCore.resourceCache;
        Context context = GameCore.context;
        try {
            GameCore.resourceCache = new ResourceCache();
            GameCore.resourceCache.handles = new ResourceHandle[131089];
            ResourceHandle handle = new ResourceHandle();
            handle.resource = new Resource();
            handle.resource.objects = new Object[27];
            // Only objects 25 and 26 of this resource are filled, each with a Command. They are
            // placed in the handle at index 131088 of the replaced cache.
            handle.resource.objects[25] = new Command(5, 0, false);
            handle.resource.objects[26] = new Command(6, 0, false);
            GameCore.resourceCache.handles[131088] = handle;
            GameCore.context = new Context();
            GameCore.context.eventTarget = new EventTarget();
            GameCore.context.controls = new Control[43];
            // Only controls 41 and 42 are created, both visible, so the asserts can show which
            // tabs hide them.
            for (int i = 41; i < 43; i++) {
                GameCore.context.controls[i] = new Control();
                GameCore.context.controls[i].visible = true;
            }
            TabBar bar = new TabBar();
            bar.rightTab = new Button();
            Button old = bar.rightTab;
            Button tab = new Button();
            // Selecting tab 2 puts the tab at x 66, keeps control 41 visible and posts event 2.
            GameCore.selectTab(tab, 2, bar);
            assertEquals(66, tab.x);
            assertTrue(GameCore.context.controls[41].visible);
            assertEquals(2, GameCore.context.eventTarget.event);
            // Selecting tab 1 moves the new tab to 96, moves the previous right tab to 66, makes
            // the new tab the right tab, hides both controls and posts event 1.
            GameCore.selectTab(tab, 1, bar);
            assertEquals(96, tab.x);
            assertEquals(66, old.x);
            assertSame(tab, bar.rightTab);
            assertFalse(GameCore.context.controls[41].visible || GameCore.context.controls[42].visible);
            assertEquals(1, GameCore.context.eventTarget.event);
        } finally {
            GameCore.resourceCache = cache;
            GameCore.context = context;
        }
    }

    /**
     * Creates a node with the given kind and visibility that is marked as playing, so the asserts
     * can detect when build stops playback or hides a node.
     */
    static Node entry(int kind, boolean visible) {
        Node node = new Node();
        node.kind = (byte) kind;
        node.visible = visible;
        node.playing = true;
        return node;
    }

    @Test
    public void battleUnitBuildsItsAnimatorAndLevelsListChildrenAndReleasesOnce() throws Exception {
        StartTest.start();
        GameHandler handler = (GameHandler) GameCore.appContext.handler;
        int level = handler.level;
        final ListContainer[] subs = {new ListContainer(), new ListContainer()};
        final Node[] children = {entry(-10, true), entry(-12, true), entry(0, true)};
        // onLayout is overridden to fill the list with three children. The first two each hold a
        // sub-list with one item plus head and tail nodes, so build's handling of nested lists can
        // be observed.
        BattleUnit unit = new BattleUnit(1, 0, 3, true) {
            public void onLayout() {
                for (int i = 0; i < 2; i++) {
                    ListContainer sub = subs[i];
                    sub.items = new Item[] {entry(0, true)};
                    sub.count = 1;
                    sub.headNode = entry(0, true);
                    sub.tailNode = entry(0, true);
                    children[i].children = new Item[] {null, sub};
                }
                list.items = children;
                list.count = 3;
                list.height = 100;
            }
        };
        unit.focus = 1;
        try {
            // build changes the handler's level, so it is restored even when build throws.
            unit.build();
        } finally {
            handler.level = level;
        }
        assertSame(unit.list, unit.animator.parent);
        assertSame(unit.context, LayoutUtil.boundContext);
        // focus was set to 1, and the context's focus ends up as the child at index 1.
        assertSame(children[1], unit.context.focus);
        assertEquals(3, subs[0].level);
        // The first sub-list is fully hidden and stopped, while the second keeps its head visible
        // and its item playing.
        assertFalse(((Node) subs[0].items[0]).playing || subs[0].headNode.visible || subs[0].tailNode.visible);
        assertTrue(subs[1].headNode.visible && ((Node) subs[1].items[0]).playing);
        assertFalse(children[0].playing || children[1].playing);
        assertEquals(235, unit.animator.width);
        assertEquals(148, unit.animator.height);
        assertTrue(LayoutUtil.getTask(106509).values[0] instanceof Viewport);

        Animator animator = unit.animator;
        unit.target = new Target();
        unit.target.line = new Line();
        unit.code = 7;
        // The first release passes the unit's code to the target, detaches and hides the animator,
        // and clears the field.
        unit.release();
        assertEquals(7, unit.target.code);
        assertNull(animator.parent);
        assertFalse(animator.visible);
        assertNull(unit.animator);
        // A second release with a new code leaves the target's code at 7, so releasing only acts
        // once.
        unit.code = 8;
        unit.release();
        assertEquals(7, unit.target.code);
    }

    @Test
    public void tileViewLinksItsContextItemAndNeedsAHandledHandle() throws Exception {
        StartTest.start();
        // The view is not ready until its context has a handle whose handler is set. reset creates
        // that handle but leaves its handler empty.
        TileView view = new TileView(1, 0);
        view.context = new ViewContext(0);
        view.context.item = new Item();
        assertFalse(view.isReady());
        view.build();
        assertSame(view.line, view.context.item.parent);
        assertEquals(1, view.context.item.flags & 1);
        view.reset();
        assertEquals(8193, view.context.handle.id);
        assertFalse(view.isReady());
        view.context.handle.handler = GameCore.appContext.handler;
        assertTrue(view.isReady());
        // release clears the handle, the line and the cache slot, so the slot is set to 5 first to
        // make the reset visible.
        GameCore.getCache().slot = 5;
        view.release();
        assertNull(view.context.handle);
        assertEquals(0, GameCore.getCache().slot);
        assertNull(view.line);
        // dispose also clears a handle that was attached after release.
        view.context.handle = new Handle();
        view.dispose();
        assertNull(view.context.handle);
    }

    /**
     * Records each call's coordinates and returns a configurable result, so tests can see whether
     * the scene went on to the sink.
     */
    static class Probe extends Selector {
        String events = "";
        boolean result;
        public boolean handleInput(Item item, int x, int y) {
            events += x + ":" + y + " ";
            return result;
        }
    }

    /**
     * Records calls and always reports the input as handled.
     */
    static class SinkProbe extends InputSink {
        String events = "";
        public boolean handleInput(Item item, int x, int y) {
            events += x + ":" + y + " ";
            return true;
        }
    }

    @Test
    public void gameSceneBuildsPerBoardAndTriesSelectorThenSinkAndTakesKeysFromCheckKeys() throws Exception {
        // Each play call runs a game for one board value. Here the asserts check which palette,
        // stage and cursor types the scene builds for board -10 compared with board -1.
        TurnTest.play(-10, game -> {
            GameScene scene = (GameScene) GameCore.getRootCanvas().scene;
            assertTrue(scene.palette instanceof GridFilter);
            assertTrue(scene.stage instanceof LevelStage && scene.cursor instanceof RootEffect);
        });
        TurnTest.play(-1, game -> {
            GameScene scene = (GameScene) GameCore.getRootCanvas().scene;
            assertTrue(scene.palette instanceof ShadeFilter);
            assertTrue(scene.stage instanceof DefaultStage);
            assertSame(scene, GameCore.currentScene);
            Probe selector = new Probe();
            SinkProbe sink = new SinkProbe();
            scene.selector = selector;
            scene.sink = sink;
            // The selector returns false, so the scene also passes the input to the sink and the
            // call still returns true.
            assertTrue(scene.handleInput(scene, 1, 2));
            selector.result = true;
            // Now the selector handles the input, so the sink records nothing more.
            assertTrue(scene.handleInput(scene, 3, 4));
            assertEquals("1:2 3:4 ", selector.events);
            assertEquals("1:2 ", sink.events);

            Scene root = GameCore.appContext.root;
            InputHandler input = GameCore.controls.input;
            TimedActor actor = GameCore.actorList[12];
            // The actor's counter is queued on the main view and the scene becomes the root so
            // that checkKeys reaches this scene.
            GameCore.appContext.mainView.queue.enqueue(actor.counter);
            GameCore.appContext.root = scene;
            scene.commandBar = new Ticker();
            // Removing before adding makes sure the input handler is queued exactly once.
            GameCore.appContext.handler.queue.removeElement(input);
            GameCore.appContext.handler.queue.addElement(input);
            TimedActor[] actors = GameCore.actorList.clone();
            // The actor list is cleared except for entry 12, so only this actor can affect
            // checkKeys. The first 22 entries are copied back in the finally block.
            java.util.Arrays.fill(GameCore.actorList, null);
            GameCore.actorList[12] = actor;
            try {
                // While the counter is 1, checkKeys leaves the input handler queued.
                actor.counter.value = 1;
                input.checkKeys(0, 0);
                assertTrue(GameCore.appContext.handler.queue.contains(input));
                // Once the counter is 0, checkKeys sends input 108:12 to the selector, stores 12
                // in keys[4] and takes itself off the queue.
                actor.counter.value = 0;
                input.checkKeys(0, 0);
                assertEquals("1:2 3:4 108:12 ", selector.events);
                assertEquals(12, input.keys[4]);
                assertFalse(GameCore.appContext.handler.queue.contains(input));
            } finally {
                GameCore.appContext.handler.queue.removeElement(input);
                GameCore.appContext.root = root;
                System.arraycopy(actors, 0, GameCore.actorList, 0, 22);
            }
        });
    }

    @Test
    public void applyFrameMovesTheEntityToItsSprite() {
        RenderableEntity entity = new RenderableEntity();
        entity.sprite = new Frame();
        entity.sprite.x = 12;
        // applyFrame copies the sprite's x onto the entity.
        entity.applyFrame();
        assertEquals(12, entity.x);
    }

    @Test
    public void shadeFilterBlendsTwoKeysByTAndCollapsesItsTintOnRelease() throws Exception {
        TurnTest.play(-1, game -> {
            ShadeFilter filter = new ShadeFilter();
            short a = (short) 0x0103;
            short b = (short) 0x0210;
            int colA = LayoutUtil.getCol(a);
            int colB = LayoutUtil.getCol(b);
            // A t of 0 yields the first key's colour and a t of 65536 yields the second's, so t is
            // a fixed-point weight with 65536 meaning fully b.
            assertEquals(GameCore.adjustRgb(LayoutUtil.index(colA, 1), colA * 8 + 1, 0), filter.blendColor(a, b, 0, 0));
            assertEquals(GameCore.adjustRgb(LayoutUtil.index(colB, 2), colB * 8 + 2, 1), filter.blendColor(a, b, 65536, 1));
            // At 32768 the expected value halves each index and each shade before adding them,
            // matching the integer rounding the filter is expected to use.
            int half = GameCore.adjustRgb(LayoutUtil.index(colA, 1) / 2 + LayoutUtil.index(colB, 2) / 2, (colA * 8 + 1) / 2 + (colB * 8 + 2) / 2, 0);
            assertEquals(half, filter.blendColor(a, b, 32768, 0));
            // The tint is given a parent and a child so that release can be shown to clear both
            // links.
            LayoutUtil.link(filter, filter.tint);
            LayoutUtil.link(filter.tint, new Item());
            filter.release();
            assertNull(filter.tint.parent);
            assertNull(filter.tint.head);
        });
    }
}
