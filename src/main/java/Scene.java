public class Scene extends Line {

    // The sound and renderer the instruction kinds queue to (kinds 5, 14, 23, 28), and the
    // command bar showPage labels.
    public Scene() {
        this.sound = new Sound();
        this.renderer = new Renderer();
        this.commandBar = new Ticker();
        // the dice whose pointer shows the roll (kind 21)
        this.animator = new Animator(0);
        // The parts GameEngine's opcodes work on: the painter group, the monitor, the stats menu,
        // the board with its sprites, the fight and the 21 handler controls.
        this.group = new Group();
        this.monitor = new Monitor();
        this.menu = new Control();
        this.board = new Board();
        this.board.primary = new RenderableEntity();
        this.board.secondary = new RenderableEntity();
        this.board.picture = new Picture();
        this.board.icon = new Icon();
        this.fight = new FightData();
        this.controls = new Control[21];
        for (int i = 0; i < 21; i++) {
            this.controls[i] = new Control();
        }
    }

    // The visible children are offered the input in list order; the first that takes it ends
    // the walk.
    public boolean handleInput(Item item, int x, int y) {
        for (Item child = this.head; child != null; child = child.next) {
            if (child.visible && child.capturePointer(item, x, y)) {
                return true;
            }
        }
        return false;
    }

    // A pressed key is offered as input with the job's keys[4] (the slot index InputHandler
    // stores there).
    public void dispatchKey(int key, boolean pressed, Job job) {
        if (pressed) {
            handleInput(this, key, job.keys[4]);
        }
        // Event 108: the actor in slot keys[4] came to its end; it leaves the view's queue and
        // finishes the state of the open list that waits for it.
        Cell game = GameCore.game;
        if (key == 108 && game != null && LayoutUtil.isOpen(game.menu)) {
            GameCore.appContext.mainView.queue.dequeue(GameCore.actorList[job.keys[4]].counter);
            LayoutUtil.finish(LayoutUtil.entryOf(game.menu));
        }
    }

    public Sound sound;
    public Animator animator;
    public Group group;
    public Control menu;
    public Ticker commandBar;
    public Control[] controls;
    public FightData fight;
    public Board board;
    public Monitor monitor;
    public Renderer renderer;
}
