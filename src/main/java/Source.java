public class Source extends Item {

    // Line 0 is the measurable that places the board, line 1 the tree drawn over it.
    public Source(Measurable loader, Tree palette) {
        this.lines = new Line[] { loader, palette };
        this.ready = true;
        // the pointer the path of the active cell is drawn with (openMenu)
        this.pointer = new Pointer();
    }

    // The board's cells under the tree: a grid board's through checkRange, a round board's with
    // the sheet's frame 1 + colour centred where the measurable places each cell.
    public void render(DrawContext g) {
        Measurable board = (Measurable) this.lines[0];
        Grid grid = GameCore.activeGame.grid;
        for (short key = 0; key < grid.types.length; key++) {
            if (board instanceof SpriteTable) {
                GameCore.checkRange(key, 0, grid.rows - 1, 0, grid.rows - 1, grid, g, (SpriteTable) board);
            } else {
                Sprite frame = this.sheet.sprites[1 + GameCore.cellColor(key, grid)];
                int c = board.centreOf(key);
                GameCore.drawImage(frame, (short) ((c >> 16) - frame.width / 2), (short) ((short) c - frame.height / 2),
                        (short) 0, (short) 0, frame.width, frame.height, g.surface);
            }
        }
        // the tree is drawn over the whole board, not within the last cell's clip
        g.graphics.setClip(0, 0, g.clipWidth, g.clipHeight);
        this.lines[1].paint(g);
    }

    public Line[] lines;
    public SpriteSheet sheet;
    public Palette palette;
    public int tag;
    public boolean ready;
}
