public class Tree extends Line {

    // The marker tile: setupScreen and buildShade fill it, setGridFlag shows it on a cell.
    public Tree() {
        this.tile = new Tile();
    }

    public void render(DrawContext g) {
        GameCore.paintChildren(g, this);
    }

    // Releases the whole subtree.
    public void release() {
        GameCore.releaseNode(this);
    }

    public Tile tile;
    // Path tiles, grown on demand; tileCount of them are in use.
    public Tile[] tiles;
    public int tileCount;
    // Per slot: the base tile (id 36 + i) and the slot tile (id 32 + i).
    public Tile[] baseTiles;
    public Tile[] slotTiles;
    public Tile panelTile;
    // One region per slot, {x, y, width, height}.
    public short[][] regions;
    public Node node;
}
