public final class GameScene extends Scene {

    /**
     * The selector is asked first, the sink only if the selector declines, and the base scene only
     * if both decline.
     */
    public final boolean handleInput(Item item, int x, int y) {
        boolean handled = this.selector.handleInput(item, x, y);
        if (!handled) {
            handled = this.sink.handleInput(item, x, y);
        }
        if (handled || super.handleInput(item, x, y)) {
            return true;
        }
        return false;
    }

    public final void dispatchKey(int key, boolean pressed, Job job) {
        super.dispatchKey(key, pressed, job);
    }

    public InputSink sink;
    public Selector selector;
    public Panel panel;
    public Measurable loader;
    public Source painter;
    public Effect cursor;
    public Tree palette;
    public Stage stage;
    public ListingPanel listing;

    public GameScene() {
        Stage rootLayer;
        ListingPanel actorBag;
        Panel uiPanel;
        Task task;
        // The two branches build a different loader, palette, stage and cursor. Both set palette
        // and stage, which the shared code below relies on.
        if (LayoutUtil.isRoundBoard(GameCore.activeGame)) {
            Task task2;
            this.loader = new DefaultMeasurable();
            ShadeFilter colorMatrix = new ShadeFilter();
            // The filter is appended to GameCore before it becomes the palette.
            GameCore.appendLast(colorMatrix);
            this.palette = colorMatrix;
            Source visualHost = new Source(this.loader, this.palette);
            visualHost.sheet = LayoutUtil.cellSheet();
            LayoutUtil.link((Line) this, (Item) visualHost);
            this.painter = visualHost;
            rootLayer = new DefaultStage();
            LayoutUtil.link((Line) this, (Item) rootLayer);
            this.stage = rootLayer;
            task = LayoutUtil.getTask(172053);
            Effect effect = new Effect();
            LayoutUtil.setRoot(false, (Item) effect);
            LayoutUtil.link((Line) this, (Item) effect);
            this.cursor = effect;
            actorBag = new ListingPanel();
            LayoutUtil.link((Line) this, (Item) actorBag);
            this.listing = actorBag;
            task2 = LayoutUtil.getTask(172053);
            Job gridView = LayoutUtil.getJob(task2, 65);
            Job overlayView = LayoutUtil.getJob(task2, 64);
            // Both jobs get the listing's sprite list as owner and restart at offset 0.
            SpriteList spriteList = actorBag.source;
            overlayView.owner = spriteList;
            overlayView.offset = 0;
            gridView.owner = spriteList;
            gridView.offset = 0;
            LayoutUtil.registerTimer(task2, 12, 59, 2, GameCore.controls.input);
            LayoutUtil.registerTimer(task, 14, 104, 1, GameCore.controls.input);
            // The listing page (type 8 shows it) is the round board's own, like its listing.
            LayoutUtil.registerTimer(task2, 8, 105, 1, GameCore.controls.input);
        } else {
            Grid tilemapRes = (Grid) GameCore.activeGame.loader;
            // The grid's data is filled from the level's task before the sprite table and grid
            // filter are built around it.
            tilemapRes.data = LayoutUtil.readBytes(0, LayoutUtil.getTask(GameCore.levelCode()));
            this.loader = new SpriteTable(tilemapRes);
            ((SpriteTable) this.loader).sheet = LayoutUtil.cellSheet();
            GridFilter colorMatrix = new GridFilter(tilemapRes);
            GameCore.setupScreen(colorMatrix);
            this.palette = colorMatrix;
            Source visualHost = new Source(this.loader, this.palette);
            LayoutUtil.link((Line) this, (Item) visualHost);
            this.painter = visualHost;
            rootLayer = new LevelStage();
            LayoutUtil.link((Line) this, (Item) rootLayer);
            this.stage = rootLayer;
            RootEffect root = new RootEffect();
            LayoutUtil.setRoot(false, (Item) root);
            LayoutUtil.link((Line) this, (Item) root);
            this.cursor = root;
            LayoutUtil.registerTimer(LayoutUtil.getTask(188439), 16, 69, 6, GameCore.controls.input);
            // the hard question's timer (kind 26's effect 17): 6 seconds, from a later offset
            LayoutUtil.registerTimer(LayoutUtil.getTask(188439), 17, 178, 6, GameCore.controls.input);
        }
        // The effect's lines are the level task's (kinds 13 and 26 read its line 49, kind 6 its
        // line 170), as are the frames kind 6 shows (171 to 177); its image layer 80 is no value
        // a task reads.
        task = LayoutUtil.getTask(188439);
        this.cursor.layout = new Layout(task);
        this.cursor.layout.elements[80] = new ImageLayer();
        this.cursor.frames = new Frame[7];
        for (int i = 0; i < 7; i++) {
            this.cursor.frames[i] = (Frame) LayoutUtil.getResource(task, 171 + i);
        }
        // This must follow the branches because the colour job takes whichever palette was chosen.
        task = LayoutUtil.getTask(147474);
        InputHandler input = GameCore.controls.input;
        Job colorView = LayoutUtil.getJob(task, 31);
        colorView.owner = this.palette;
        colorView.offset = 0;
        LayoutUtil.registerTimer(task, 7, 17, 5, input);
        // The result page a right answer shows, on both boards, and its label (text 19), which
        // showPage hands to the command bar. Nothing gives the pages' limits (1 here and for
        // page 8) or page 8's label.
        LayoutUtil.registerTimer(task, 2, 183, 1, input);
        TextRef label = Engine.resource(19);
        GameCore.actorList[2].label = Engine.decode(label, 0, label.content.length);
        // the effect kind 6 queues after a pick (6), for which its state waits
        LayoutUtil.registerTimer(task, 6, 184, 1, input);
        GameCore.updateStats(false, true, this.stage);
        Selector selector = new Selector();
        LayoutUtil.setRoot(false, (Item) selector);
        LayoutUtil.link((Line) this, (Item) selector);
        this.selector = selector;
        InputSink sink = new InputSink();
        LayoutUtil.setRoot(false, sink);
        LayoutUtil.link((Line) this, (Item) sink);
        this.sink = sink;
        task = LayoutUtil.getTask(147474);
        uiPanel = new Highlighter();
        LayoutUtil.link((Line) this, (Item) uiPanel);
        Item uiLayout = GameCore.getList(task, 15);
        LayoutUtil.link((Line) uiPanel, (Item) uiLayout);
        // Nothing names the panel's items: its one item is its layout, which the panel owns, so
        // type 16 deactivates the panel.
        uiPanel.items = new Item[] {uiLayout};
        uiPanel.count = 1;
        LayoutUtil.bindOwner(uiPanel, uiLayout);
        this.panel = uiPanel;
        // The result panel's layout is the task's values; GameEngine.layoutBlock fills its cells
        // and shows its message in element 93.
        uiPanel.layout = new Layout(task);
        uiPanel.messageCell = GameEngine.getCell(uiPanel.layout, 93);
        // The session's screen, on which GameCore.askQuestion lays a question out (showRound): the
        // question under the board, then three answer slots, each a body that holds its label.
        Screen round = new Screen();
        round.resources = new Resources();
        round.resources.styles = new Style[66];
        round.header = new Header();
        round.header.label = new Label();
        round.header.title = new Label();
        round.titleData = new TextRef(2);
        round.slots = new Slot[3];
        // a page a player, whose metrics are its slot's results (GameCore.openSlot)
        round.pages = new Screen[GameCore.activeGame.slotCount];
        for (int i = 0; i < round.pages.length; i++) {
            round.pages[i] = new Screen();
            round.pages[i].metrics = GameCore.activeGame.slots[i].results;
        }
        LayoutUtil.link((Line) this, (Item) round);
        LayoutUtil.link((Line) round, (Item) round.header.title);
        GameCore.setBounds((short) 4, (short) 112, (short) 168, (short) 12, round.header.title);
        for (int i = 0; i < 3; i++) {
            Slot slot = new Slot();
            slot.content = new Container();
            slot.body = new Widget();
            slot.label = new Label();
            slot.label.widths = new short[] {160};
            slot.indicator = new Indicator();
            slot.textData = new TextRef(2);
            GameCore.setBounds((short) 8, (short) 0, (short) 160, (short) 16, slot);
            GameCore.setBounds((short) 0, (short) 0, (short) 160, (short) 16, slot.body);
            GameCore.setBounds((short) 0, (short) 0, (short) 160, (short) 10, slot.label);
            LayoutUtil.link((Line) slot, (Item) slot.content);
            LayoutUtil.link((Line) slot.content, (Item) slot.body);
            LayoutUtil.link((Line) slot.body, (Item) slot.label);
            round.slots[i] = slot;
        }
        GameCore.getActiveState().screen = round;
        // Registering here lets InputHandler.checkKeys dispatch keys through this scene. The
        // InputHandler constructor clears it again.
        GameCore.currentScene = this;
    }
}
