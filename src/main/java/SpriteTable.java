/**
 * The loader of a level scene: measures over the level's tile grid.
 */
public class SpriteTable extends Measurable {

    public SpriteTable(Grid grid) {
        this.grid = grid;
    }

    public Grid grid;
    public SpriteSheet sheet;
}
