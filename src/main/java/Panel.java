public class Panel extends ListContainer {

    public void refresh(int mode) {
        refresh(mode != 0);
    }

    // With relayout the children are placed again before the panel is redrawn.
    public void refresh(boolean relayout) {
        if (relayout) {
            GameCore.layoutChildren(this);
        }
        refresh();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (dirty) {
            LayoutUtil.invalidate(this);
        }
    }

    public TextCell messageCell;
    public boolean dirty;
    public short key;
    public boolean highlighted;
}
