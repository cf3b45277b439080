/*
 * Tests GameCore's layout, scrolling and focus code on widget trees built by hand. Helpers make
 * labels with a height and one text width, rows that link a label and an optional sub-list, lists
 * whose child 0 is the content and child 1 the scroll bar, arrow lists, and a 200x100 grid with a
 * 16-high bar of two buttons. Each test runs a layout, scroll or focus call and checks the
 * positions, sizes, selection and flags it leaves. A few tests start the MIDlet and use global
 * state: the active panel, the main view's queue, and the current screen and dialog, the last two
 * put back at the end.
 */
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ScreenTest {

    // Records the events setFocus sends (code * 10 + value).
    static class Probe extends Node {
        String events = "";
        /**
         * Always returns true; each call appends one number and a space, so code -127 with value 1
         * records -1269.
         */
        public boolean capturePointer(Item item, int code, int value) {
            events += (code * 10 + value) + " ";
            return true;
        }
    }

    /**
     * The label carries a single measured text width in widths[0].
     */
    static Label label(int height, int textWidth) {
        Label label = new Label();
        label.height = (short) height;
        label.widths = new short[] {(short) textWidth};
        return label;
    }

    static Element row(int kind, Label label, ListView subList) {
        Element row = new Element();
        // The kind is cast to a byte; the tests use 0, -10 and -12.
        row.kind = (byte) kind;
        LayoutUtil.link(row, label);
        // The label is linked first, so it comes before the optional sub-list among the row's
        // children.
        if (subList != null) {
            LayoutUtil.link(row, subList);
        }
        return row;
    }

    // A list whose child 0 is the content holding the rows and child 1 the scroll bar.
    static ListView list(ListView list, int width, int height, Element[] rows) {
        list.width = (short) width;
        list.height = (short) height;
        list.content = new Container();
        list.content.height = (short) height;
        LayoutUtil.link(list, list.content);
        LayoutUtil.link(list, new Element());
        list.items = new Item[rows.length];
        list.count = rows.length;
        for (int i = 0; i < rows.length; i++) {
            LayoutUtil.link(list.content, rows[i]);
            Node node = new Node();
            // Each item is an interactive Node owned by its row, which lets focus land on it.
            node.interactive = true;
            node.owner = rows[i];
            list.items[i] = node;
        }
        // Both fields at -1 mean no selection yet, so the layout is the one to choose it.
        list.selected = -1;
        list.selectedIndex = -1;
        return list;
    }

    static Element sized(int x, int y, int w, int h) {
        Element e = new Element();
        // setBounds takes x, y, width and height in that order.
        GameCore.setBounds((short) x, (short) y, (short) w, (short) h, e);
        return e;
    }

    @Test
    public void keysMoveTheMenuSelectionThroughSelectAndSetFocus() throws Exception {
        StartTest.start();
        GameCore.handleCommand(-81, GameCore.cache.core);
        Panel panel = GameCore.activePanel;
        int before = panel.selected;
        StartTest.press(Canvas.DOWN);
        // DOWN moves to the next item, wrapping modulo count; lastSelected follows, and focus
        // leaves the old item for the new one.
        assertEquals((before + 1) % panel.count, panel.selected);
        assertEquals(panel.selected, panel.lastSelected);
        assertFalse(((Node) panel.items[before]).focused);
        assertTrue(((Node) panel.items[panel.selected]).focused);
        StartTest.press(Canvas.UP);
        assertEquals(before, panel.selected);
    }

    @Test
    public void setFocusSendsMinus127OnAChangeAndMinus124WhenAnnounced() {
        Probe node = new Probe();
        node.interactive = true;
        // The three calls record -127 with 1, -124 with 0 and -127 with 0; the second probe is not
        // interactive and records nothing.
        GameCore.setFocus(true, false, true, node);
        GameCore.setFocus(true, true, false, node);
        GameCore.setFocus(false, true, true, node);
        assertEquals("-1269 -1240 -1270 ", node.events);
        Probe quiet = new Probe();
        GameCore.setFocus(true, true, true, quiet);
        assertEquals("", quiet.events);
    }

    @Test
    public void layoutListSizesSubListsCentresLabelsAndKeepsTheSelection() {
        ListView sub = list(new ListView(), 0, 20, new Element[] {row(0, label(10, 30), null), row(0, label(10, 50), null)});
        // The sub-list's count is set to 0 although it holds two rows.
        sub.count = 0;
        Label first = label(20, 100);
        ListView list = list(new ListView(), 240, 100, new Element[] {row(-12, first, sub), row(0, label(20, 9), null),
                row(0, label(20, 9), null), row(0, label(20, 9), null)});
        // The index the layout is expected to turn into the selection.
        list.selectedIndex = 2;
        GameCore.layoutList(list);
        // The sub-list takes 88 pixels on the right from x 152 and the label keeps the other 152:
        // 152 + 88 = 240, the list's width.
        assertEquals(88, sub.width);
        assertEquals(152, sub.x);
        assertEquals(152, first.width);
        assertEquals(5, first.y);
        assertEquals(50, GameCore.childAt(1, sub.content).x);
        assertEquals(90, GameCore.childAt(3, list.content).y);
        // 121 pixels of rows in a 100-pixel list: the content is cut to three whole rows
        assertEquals(90, list.content.height);
        // The selectedIndex of 2 becomes the selection, and item 2 gains focus.
        assertEquals(2, list.selected);
        assertTrue(((Node) list.items[2]).focused);
    }

    @Test
    public void layoutListUsesTallRowsForWideLabelsAndShrinksAListThatFits() {
        ListView sub = list(new ListView(), 0, 20, new Element[] {row(0, label(10, 50), null)});
        sub.count = 0;
        ListView list = list(new ListView(), 240, 100, new Element[] {row(-10, label(20, 200), sub), row(0, label(20, 9), null)});
        Widget scrollBar = GameCore.childAt(1, list);
        // The scroll bar starts enabled so that the test can see the layout turn it off.
        scrollBar.enabled = true;
        GameCore.layoutList(list);
        // The 200-wide label makes row 0 tall, so row 1 starts at y 48; both rows fit, so the list
        // and its content shrink to 97 and the bar is disabled.
        assertEquals(48, GameCore.childAt(1, list.content).y);
        assertEquals(97, list.height);
        assertEquals(97, list.content.height);
        assertFalse(scrollBar.enabled);
    }

    /**
     * The content is child 0 and a container with two 20x10 arrow nodes is child 1; the three
     * items are 100x40 at y 10, each holding a label 20 high.
     */
    static ListContainer arrowList(ListContainer list, Container content) {
        list.width = 240;
        list.height = 60;
        Container arrows = new Container();
        LayoutUtil.link(list, content);
        LayoutUtil.link(list, arrows);
        LayoutUtil.link(arrows, new Node());
        LayoutUtil.link(arrows, new Node());
        GameCore.setBounds((short) 0, (short) 0, (short) 20, (short) 10, arrows.head);
        GameCore.setBounds((short) 0, (short) 0, (short) 20, (short) 10, arrows.tail);
        list.count = 3;
        list.items = new Item[3];
        for (int i = 0; i < 3; i++) {
            Node item = new Node();
            GameCore.setBounds((short) 0, (short) 10, (short) 100, (short) 40, item);
            item.children = new Item[] {label(20, 0)};
            list.items[i] = item;
        }
        list.selected = -1;
        return list;
    }

    @Test
    public void layoutListPutsItemsSideBySideWithArrowsBesideTheContent() {
        ListContainer list = arrowList(new ListContainer(), new Container());
        ((Node) list.items[0]).children = null;
        ((Node) list.items[2]).children = null;
        GameCore.layoutList(list, 1, (byte) 7);
        // The asserted numbers fit a 100-wide view from x 70 with 20-wide arrows on either side:
        // the left one at 50, the right one at 70 + 100 = 170; item 2 sits at 2 × 100 = 200.
        assertEquals(70, list.content.x);
        assertEquals(200, list.items[2].x);
        assertEquals(50, list.leftArrow.x);
        assertEquals(170, list.rightArrow.x);
        // centred on item 1's label at y 0 with height 20
        assertEquals(5, list.leftArrow.y);
        // The style id passed to layoutList ends up on the arrows, and the requested index 1
        // becomes the selection.
        assertEquals(7, list.rightArrow.styleId);
        assertEquals(1, list.selected);
    }

    @Test
    public void layoutListInFramePlacesTheArrowsInTheFrame() {
        // a task whose element 7 is the frame label at (10, 50) 200 by 40
        byte[] data = new byte[] {0, 9, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 2, 0,
            0, 0, 71, 0, 10, 0, 50, 0, (byte) 200, 0, 40, 0, 0, 35, 0, 0};
        Layout layout = new Layout();
        layout.task = new Task(data);
        ListContainer list = arrowList(new ListContainer(), new Container());
        // Points content at the list's first child, the container arrowList linked first.
        list.content = (Container) list.head;
        list.y = 20;
        GameCore.layoutListInFrame(list, 0, layout);
        // The arrows take their places from the frame in the task rather than from the list's own
        // width: x 20 and 170, both at y 45.
        assertEquals(20, list.leftArrow.x);
        assertEquals(170, list.rightArrow.x);
        assertEquals(45, list.leftArrow.y);
        assertEquals(100, list.items[1].x);
        assertEquals(10, ((Node) list.items[1]).children[0].y);
    }

    /**
     * A 200x100 grid whose child 0 is the content and child 1 a 16-high bar holding two buttons,
     * with five interactive items each owning a 200x20 element.
     */
    static GridView grid() {
        GridView grid = new GridView();
        grid.width = 200;
        grid.height = 100;
        Container content = new Container();
        Container bar = new Container();
        bar.height = 16;
        LayoutUtil.link(grid, content);
        LayoutUtil.link(grid, bar);
        LayoutUtil.link(bar, new Button());
        LayoutUtil.link(bar, new Button());
        grid.count = 5;
        grid.items = new Item[5];
        for (int i = 0; i < 5; i++) {
            Node node = new Node();
            node.owner = sized(0, 0, 200, 20);
            node.interactive = true;
            grid.items[i] = node;
        }
        grid.selected = -1;
        return grid;
    }

    @Test
    public void layoutGridStacksWholeRowsAndMovesTheScrollBar() {
        GridView grid = grid();
        GameCore.layoutGrid(grid, 4, 1, true, false);
        assertEquals(72, grid.content.height);
        // The bar sits at the bottom: 100 - 16 = 84.
        assertEquals(84, grid.upArrow.parent.y);
        assertEquals(96, grid.items[4].owner.y);
        assertTrue(grid.upArrow.parent.visible);
        // The selection argument of 1 puts focus on item 1.
        assertTrue(((Node) grid.items[1]).focused);
    }

    @Test
    public void layoutGridPagedStretchesItemsToAPageAndHidesTheBar() {
        GridView grid = grid();
        GameCore.layoutGrid(grid, 4, 0, false, true);
        // In paged mode the items grow to 96 high, the count drops from 5 to 2, and the bar is
        // hidden at y 0.
        assertEquals(96, grid.items[0].owner.height);
        assertEquals(2, grid.count);
        assertEquals(0, grid.upArrow.parent.y);
        assertFalse(grid.upArrow.parent.visible);
    }

    @Test
    public void updateScrollCentresAListThatFitsAndElseStartsAtTheFirstItem() {
        ListView list = list(new ListView(), 100, 100, new Element[] {sized(0, 0, 10, 20), sized(0, 40, 10, 20)});
        list.vertical = true;
        list.centered = true;
        GameCore.updateScroll(list);
        // Rows at y 0 and 40, each 20 high, span 60 pixels in a 100-high list, so centring scrolls
        // by -(100 - 60) / 2 = -20.
        assertEquals(-20, list.content.scrollY);
        list.content.height = 30;
        GameCore.updateScroll(list);
        // With content only 30 high the rows no longer fit, so scrolling starts at the first item,
        // 0.
        assertEquals(0, list.content.scrollY);
    }

    @Test
    public void getSpanAndGetOffsetMeasureTheChildren() {
        Scroller scroller = new Scroller();
        scroller.width = 40;
        LayoutUtil.link(scroller, sized(10, 5, 20, 1));
        LayoutUtil.link(scroller, sized(50, 7, 5, 1));
        // The children cover x 10 to 30 and 50 to 55, so mode 0 packs the first left edge 10 with
        // the last right edge 55; an empty container gives 0.
        assertEquals(Toolkit.pack((short) 10, (short) 55), GameCore.getSpan(scroller, 0));
        assertEquals(0, GameCore.getSpan(new Container(), 1));
        Panel panel = new Panel();
        LayoutUtil.link(panel, scroller);
        // Mode 0 gives the scroller's first child's position negated, and mode 3 gives mode 2's
        // result negated.
        assertEquals(Toolkit.pack((short) -10, (short) -5), GameCore.getOffset(0, panel, null));
        assertEquals(Toolkit.pack((short) 15, (short) 8), GameCore.getOffset(2, panel, null));
        assertEquals(Toolkit.pack((short) -15, (short) -8), GameCore.getOffset(3, panel, null));
    }

    @Test
    public void childrenAreResizedFoundAndFocused() {
        Container container = new Container();
        for (int i = 0; i < 6; i++) {
            LayoutUtil.link(container, new Element());
        }
        Item fourth = container.children[3];
        // Cutting six children to four keeps child 3 as the same object in the same slot.
        GameCore.resizeChildren(4, container);
        assertEquals(4, container.children.length);
        assertSame(fourth, container.children[3]);
        container.childCount = 4;
        container.scope = container;
        container.children[0].visible = false;
        // When the scope is the container itself, the hidden child 0 is skipped; with another
        // scope child 0 is returned even though it is hidden.
        assertSame(container.children[1], GameCore.findVisibleChild(container));
        container.scope = new Element();
        assertSame(container.children[0], GameCore.findVisibleChild(container));
        container.items = container.children;
        container.count = 4;
        container.focus = new Element();
        // With no item owned by the focus element the last item comes back; once item 1's owner is
        // the focus, item 1 does.
        assertSame(container.items[3], GameCore.focusedItem(container));
        container.items[1].owner = container.focus;
        assertSame(container.items[1], GameCore.focusedItem(container));
    }

    @Test
    public void setTargetScrollsALongTargetAndRestoresTheOldOne() throws Exception {
        StartTest.start();
        Line target = new Line();
        target.width = 100;
        LayoutUtil.link(target, sized(20, 0, 100, 10));
        LayoutUtil.link(target, sized(120, 0, 100, 10));
        LinkSlot link = new LinkSlot();
        link.start = 3;
        GameCore.setTarget(target, link);
        // The children span x 20 to 220, wider than 100: scrollX -20 brings the first left edge to
        // 0, end -120 is -(220 - 100), position copies start, and the link joins the main view's
        // queue.
        assertEquals(-20, target.scrollX);
        assertEquals(-120, link.end);
        assertEquals(3, link.position);
        assertTrue(GameCore.appContext.mainView.queue.items.contains(link));
        Line fits = new Line();
        fits.width = 100;
        GameCore.setTarget(fits, link);
        // A target that fits resets the old target's scroll and the link's offset, takes the link,
        // and leaves the queue without it.
        assertEquals(0, target.scrollX);
        assertEquals(0, link.offset);
        assertSame(fits, link.target);
        assertFalse(GameCore.appContext.mainView.queue.items.contains(link));
        GameCore.setTarget(null, link);
    }

    @Test
    public void applyScrollMovesTheTargetByAxis() {
        ScrollState scroll = new ScrollState();
        scroll.target = new Element();
        scroll.left = 10;
        scroll.top = 20;
        scroll.baseTop = 30;
        scroll.offset = 5;
        scroll.restPosition = 99;
        scroll.useOffset = true;
        GameCore.applyScroll(scroll);
        // Axis 0 with an offset sets x to left + offset = 15; axis 1 sets y to baseTop + offset =
        // 35, so top is not used; without an offset the rest position 99 is written to x.
        assertEquals(15, scroll.target.x);
        scroll.axis = 1;
        GameCore.applyScroll(scroll);
        assertEquals(35, scroll.target.y);
        scroll.useOffset = false;
        GameCore.applyScroll(scroll);
        assertEquals(99, scroll.target.x);
    }

    @Test
    public void activateFrameDeactivatesVisibleTabsAndActivatesTheSelected() {
        TabPanel panel = new TabPanel();
        panel.frames = new Frame[3];
        for (int i = 0; i < 3; i++) {
            Frame frame = new Frame();
            frame.tab = new Element();
            frame.badge = new Element();
            frame.content = new Element();
            frame.panel = new Panel();
            frame.highlight = new Highlight();
            frame.activeStyle = new Style();
            frame.idleStyle = new Style();
            panel.frames[i] = frame;
        }
        // Frame 1's tab is hidden, so the activation below leaves frame 1 alone.
        panel.frames[1].tab.visible = false;
        TabInfo info = new TabInfo();
        info.count = 3;
        GameCore.activateFrame(2, info, panel);
        // Frame 0's visible tab gets its idle style and is hidden, frame 1 keeps a null style, and
        // the selected frame 2 gets its active style with its tab shown.
        assertSame(panel.frames[0].idleStyle, panel.frames[0].panel.style);
        assertFalse(panel.frames[0].tab.visible);
        assertEquals(null, panel.frames[1].panel.style);
        assertSame(panel.frames[2].activeStyle, panel.frames[2].panel.style);
        assertTrue(panel.frames[2].tab.visible);
        panel.visible = true;
        panel.header = sized(0, 16, 1, 1);
        panel.frames[2].y = 236;
        panel.frames[2].visible = true;
        // With frame 2 visible at y 236, a header at y 16 counts as expanded and one at y 15 does
        // not.
        assertTrue(GameCore.isExpanded(panel));
        panel.header.y = 15;
        assertFalse(GameCore.isExpanded(panel));
    }

    @Test
    public void showDialogQueuesTheRenderTargetAndShowsTheDialogOnItsFirstEntry() throws Exception {
        StartTest.start();
        // Both globals are saved here and put back after the asserts.
        PaletteData oldScreen = GameCore.currentScreen;
        PaletteData oldDialog = GameCore.dialog;
        PaletteData screen = new PaletteData(0, 0);
        PaletteData dialog = new PaletteData(0, 0);
        dialog.selection = 3;
        GameCore.showDialog(screen, dialog);
        assertSame(screen, GameCore.currentScreen);
        assertSame(dialog, GameCore.dialog);
        // showDialog resets the dialog's selection from 3 to 0 and makes its line visible.
        assertEquals(0, dialog.selection);
        assertTrue(dialog.line.visible);
        GameCore.currentScreen = oldScreen;
        GameCore.dialog = oldDialog;
    }
}
