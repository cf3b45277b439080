/**
 * A sprite rectangle read from a Task, plus drawing offsets and a cell.
 */
public class Sprite {

    /**
     * Only the rectangle is read; offsetX, offsetY and cell keep their values.
     */
    public void load(Task task) {
        // Position and size, four shorts in this order.
        this.x = GameCore.readShort(task);
        this.y = GameCore.readShort(task);
        this.width = GameCore.readShort(task);
        this.height = GameCore.readShort(task);
    }

    public short x;
    public short y;
    public short width;
    public short height;
    public short offsetX;
    public short offsetY;
    public Cell cell;
}
