/**
 * A board that wraps the grid it is given at construction.
 */
public class GridFilter extends Board {

    public GridFilter(Grid grid) {
        this.grid = grid;
    }

    public Grid grid;
}
