public class Effect extends Sheet {

    // The pointer the instruction kinds switch on and off with the effect (kinds 0, 6, 24), and
    // the sprites that show a failed (primary) or successful (secondary) outcome.
    public Effect() {
        this.pointer = new Pointer();
        this.primary = new RenderableEntity();
        this.secondary = new RenderableEntity();
        LayoutUtil.link(this, this.primary);
        LayoutUtil.link(this, this.secondary);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean selected;
    public RenderableEntity primary;
    public RenderableEntity secondary;
    public Frame[] frames;
    public ViewContext context;
    public int index;
    public Item target;
    public ViewContext[] parts;
    // True while a run of the effect is in progress (LayoutUtil.setFlag).
    public boolean running;
}
