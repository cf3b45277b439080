/**
 * Loads its fields through GameCore.readItem and draws by passing itself to
 * GameCore.paintChildren; setSpan stores start and end together without checking their order or
 * range.
 */
public class Line extends Item {

    public void load(Task task) {
        GameCore.readItem(task, this);
    }

    public void setSpan(short start, short end) {
        this.start = start;
        this.end = end;
    }

    public void render(DrawContext g) {
        GameCore.paintChildren(g, this);
    }

    public Item head;
    public Item tail;
    public int count;
    public short scrollX;
    public short scrollY;
    public short start;
    public short end;
    public Layout layout;
    public TextBuffer text;
}
