import javax.microedition.lcdui.Image;

public class Item extends Sprite {

    public void setActive(boolean active) {
        this.active = active;
        LayoutUtil.invalidate(this);
    }

    // Painting is rendering: a plain item draws nothing; items with content override render.
    public void paint(DrawContext g) {
        render(g);
    }

    public void render(DrawContext g) {
    }

    // Called by setBounds after x, y, width and height change; items that place parts override it.
    public void updateBounds() {
    }

    // An item takes a pointer event only when it overrides these; false lets the parent try.
    public boolean capturePointer(Item item, int x, int y) {
        return false;
    }

    public boolean handlePointer(Item item, int x, int y) {
        return false;
    }

    public int id;
    public Line parent;
    public Item next;
    public Line line;
    public Item owner;
    public boolean visible = true;
    public boolean active;
    public boolean hidden;
    public boolean disposed;
    public int flags;
    public byte kind;
    public byte state;
    public short left;
    public short top;
    public Pointer pointer;
    public Viewport viewport;
    public int formatOffset;
    public int formatLength;
}
