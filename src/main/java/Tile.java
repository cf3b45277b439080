/**
 * A line drawn as a board tile: offsets, color flags and state come from the constructor; row is
 * the slot row it shows and offset its row spacing in sixteenths.
 */
public class Tile extends Line {

    public Tile() {
    }

    public Tile(short offsetX, short offsetY, int flags, int state) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.flags = flags;
        this.state = (byte) state;
    }

    // A tile's parts are drawn at its place, moved by its offsets.
    public void render(DrawContext g) {
        g.graphics.translate(this.x + this.offsetX, this.y + this.offsetY);
        super.render(g);
        g.graphics.translate(-this.x - this.offsetX, -this.y - this.offsetY);
    }

    public int row;
    public int offset;
    public int[] words;
    public Palette palette;
    public int color;
    public javax.microedition.lcdui.Image image;
    public short[] region;
}
