import java.util.Vector;

public class Slot extends Session {

    public Slot() {
    }

    // Reads what GameCore.writeState stores (score, finished, cell, screen); a type 1 slot was
    // written by writeFrame, which adds its key and order.
    public Slot(Buffer buffer, int type) {
        this.type = type;
        this.score = LayoutUtil.readInt(buffer);
        this.finished = GameCore.readByte(buffer) == 1;
        this.cells = new Cell();
        GameCore.readCell(buffer, this.cells);
        Screen screen = new Screen();
        screen.mode = GameCore.readByte(buffer);
        screen.values = new int[6];
        for (int i = 0; i < 6; i++) {
            screen.values[i] = LayoutUtil.readInt(buffer);
        }
        this.screen = screen;
        if (type == 1) {
            this.key = (short) LayoutUtil.readInt(buffer);
            this.order = LayoutUtil.readInt(buffer);
        }
    }

    // A slot's parts are placed within it; a highlighted slot is framed.
    public void render(DrawContext g) {
        g.graphics.translate(this.x, this.y);
        super.render(g);
        if (this.highlighted) {
            g.graphics.setClip(0, 0, this.width, this.height);
            g.graphics.setColor(0xffffff);
            g.graphics.drawRect(0, 0, this.width - 1, this.height - 1);
        }
        g.graphics.translate(-this.x, -this.y);
    }

    public int type;
    public short key;
    public short prevKey;
    public short targetKey;
    public int moves;
    public int order;
    public int position;
    // The six places (categories) the slot has won.
    public boolean[] used = new boolean[6];
    public int[] values;
    public Participant stats;
    public GameStats results;
    public Vector items;
    public Resource resource;
    public Slot child;
    public Group group;
    public boolean busy;
    public boolean dirty;
    public int timer;
    public Box frame;
    public Widget body;
    public Label label;
    public Indicator indicator;
    public TextRef textData;
    public String caption;
    public boolean highlighted;
    public Palette palette;
}
