public class ViewContext {

    public ViewContext(int level) {
        this.level = level;
    }

    public int level;
    public Item item;
    public Handle handle;
    public Task task;
    // The node the context follows, set by GameCore.applyEffect.
    public Node focus;
}
