/**
 * An Item that loads through GameCore.readItem and carries child items, a style with its id,
 * interaction and playback flags, and a tick.
 */
public class Node extends Item {

    public void load(Task task) {
        GameCore.readItem(task, this);
    }

    public Item[] children;
    public short styleId;
    public boolean interactive;
    public boolean focused;
    public boolean playing;
    public boolean looping;
    public boolean pressed;
    public Style style;
    public int tick;
}
