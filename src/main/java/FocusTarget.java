/**
 * An area the cursor is kept inside (x, y, width, height), focused for the slot at index.
 */
public class FocusTarget {

    // Position and size, four shorts in this order.
    public void load(Task task) {
        this.x = GameCore.readShort(task);
        this.y = GameCore.readShort(task);
        this.width = GameCore.readShort(task);
        this.height = GameCore.readShort(task);
    }

    public short x;
    public short y;
    public short width;
    public short height;
    public int index;
}
