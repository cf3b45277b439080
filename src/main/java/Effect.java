public class Effect extends Sheet {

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
