public class Container extends Element {

    public void load(Task task) {
        GameCore.readItem(task, this);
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
