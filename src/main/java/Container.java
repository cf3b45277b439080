public class Container extends Element {

    public void load(Task task) {
        GameCore.readItem(task, this);
        GameCore.layoutChildren(this);
    }

    // New bounds reach the children, which update theirs in turn.
    public void updateBounds() {
        GameCore.layoutChildren(this);
    }

    public Item[] children;
    public int childCount;
    public int capacity;
    public Item[] items;
    public Item focus;
    public Item scope;
    public int level;
}
