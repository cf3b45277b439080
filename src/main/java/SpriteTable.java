/**
 * The loader of a level scene: measures over the level's tile grid, whose cell key is the
 * CELL_SIZE square at GameCore.cellPosition.
 */
public class SpriteTable extends Measurable {

    public SpriteTable(Grid grid) {
        this.grid = grid;
    }

    public int measure(int key) {
        return GameCore.cellPosition(Toolkit.rowOf((short) key, grid), GameCore.columnOf((short) key, grid), 0);
    }

    public int centreOf(int n) {
        int origin = measure(n);
        return Toolkit.pack((short) ((origin >> 16) + GameCore.CELL_SIZE / 2), (short) (origin + GameCore.CELL_SIZE / 2));
    }

    public Grid grid;
    public SpriteSheet sheet;
}
