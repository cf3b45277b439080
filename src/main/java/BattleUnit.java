/**
 * Builds a view that owns an Animator 235 wide, whose final height is its list's height plus 48,
 * and releases it again in release. build runs the base build, then creates the animator and links
 * it under node 0 of the view's line. It binds any context, gives the shared handler this level,
 * lays out the list, and walks the list's children to set levels and playback. release re-attaches
 * and restores the target when one is linked, then unlinks, releases and clears the animator
 * before the base release. The constructor stores the level, attaches a ViewContext for world
 * units and sets flag bit 4096.
 */
public class BattleUnit extends BaseView {

    public void refreshLayout() {
        Item lvItem = this.list;
        Line lvLayer = lvItem.line;
        // Attach and relink run only when the line's start and end differ; with start equal to end
        // the layout goes straight to finish, which runs in both cases.
        if (lvLayer.end != lvLayer.start) {
            LayoutUtil.attach(lvItem, lvLayer);
            LayoutUtil.relink(lvItem, lvLayer);
        }
        LayoutUtil.finish(lvItem);
    }

    public short getAnimatorHeight() {
        // For example, a list height of 100 gives 148; the sum wraps if it exceeds 32767 when cast
        // to short.
        return (short) (this.list.height + 48);
    }

    public final Viewport getTargetTile() {
        return LayoutUtil.getViewport(LayoutUtil.getTask(106509), 0);
    }

    public void build() {
        super.build();
        Task task = LayoutUtil.getTask(106509);
        LayoutUtil.getViewport(task, 0);
        Line lvLayer = (Line) GameCore.getNodeAt(0, this.line);
        Animator gfxBattle = new Animator(2);
        this.animator = gfxBattle;
        // The height starts at 191; the last step of build resizes the animator to the list-based
        // height from getAnimatorHeight.
        LayoutUtil.initAnimator((short) 2, getAnimatorTop(), (short) 235, (short) 191, this.level, gfxBattle);
        LayoutUtil.link(lvLayer, gfxBattle);
        LayoutUtil.setRoot(true, gfxBattle);
        ViewContext context = this.context;
        if (context != null) {
            LayoutUtil.bindContext(context);
        }
        ((GameHandler) GameCore.appContext.handler).level = this.level;
        refreshLayout();
        onLayout();
        ListContainer lvLine = this.list;
        // The count is read after refreshLayout and onLayout have run.
        int count = lvLine.count;
        int focus = this.focus;
        ViewContext context2 = this.context;
        if (context2 != null) {
            GameCore.applyEffect(LayoutUtil.getChild(focus, lvLine), context2);
        }
        LayoutUtil.setLevel((Container) lvLine, this.level);
        for (int i = 0; i < count; i++) {
            Node child = LayoutUtil.getChild(i, lvLine);
            if (child.visible) {
                byte b = child.kind;
                // Only visible children of kind -10 or -12 are handled, and each one's child list
                // 1 gets this level too.
                if (b == -10 || b == -12) {
                    Item childList = GameCore.getChildList(1, child);
                    ListContainer lvContainer2 = (ListContainer) childList;
                    LayoutUtil.setLevel((Container) lvContainer2, this.level);
                    // For each child except the focused one, every entry, the tail and the head
                    // get setPlaying(false, false, true), and the head and tail are hidden; the
                    // focused child's entries stay as they are.
                    if (i != focus) {
                        int count2 = lvContainer2.count;
                        for (int j = 0; j < count2; j++) {
                            GameCore.setPlaying(false, false, true, LayoutUtil.getChild(j, lvContainer2));
                        }
                        Node tail = lvContainer2.tailNode;
                        GameCore.setPlaying(false, false, true, tail);
                        GameCore.setVisible(tail, false);
                        Node head = lvContainer2.headNode;
                        GameCore.setPlaying(false, false, true, head);
                        GameCore.setVisible(head, false);
                    }
                    // The child itself gets the same setPlaying call whether or not it has the
                    // focus.
                    GameCore.setPlaying(false, false, true, child);
                }
            }
        }
        GameCore.setSize((short) 235, getAnimatorHeight(), this.animator);
    }

    public void onLayout() {
    }

    /**
     * The animator's top, passed to initAnimator in build.
     */
    public short getAnimatorTop() {
        return (short) 110;
    }

    public void release() {
        // The restore needs this view's line, a target, and a line on that target; the target is
        // re-attached before restoreTarget receives code and mode.
        if (this.line != null && this.target != null && this.target.line != null) {
            Target target = this.target;
            attach(target);
            GameCore.restoreTarget(this.code, this.mode, target);
        }
        Animator gfxBattle = this.animator;
        if (gfxBattle != null) {
            LayoutUtil.link(null, (Item) gfxBattle);
            LayoutUtil.release(gfxBattle);
            // Clearing the field makes a second release skip this block.
            this.animator = null;
        }
        super.release();
    }

    public void attach(Target target) {
        Line line = this.line;
        Item item = GameCore.getNodeAt(0, line);
        LayoutUtil.link(line, target);
        // The target goes after node 0 of this view's line, the same node the animator is linked
        // under in build.
        LayoutUtil.placeAfter(target, item, target.line);
        LayoutUtil.finish(target);
    }

    public BattleUnit(int id, int flags, int level, boolean isWorld) {
        super(id, flags);
        this.level = level;
        if (isWorld) {
            LayoutUtil.attachContext(new ViewContext(level), this);
        }
        this.flags |= 4096;
    }

    public short code;
    public Target target;
    public Animator animator;
    public short mode;
    public int level;
}
