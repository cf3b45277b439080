/**
 * A board of columns by rows cells with a shape code; the two-argument constructor passes
 * dimension twice, so Board(5, s) has 5 columns and 5 rows, and types and colors are byte arrays.
 */
public class Board extends Tree {

    public Board() {
    }

    // A square board: dimension cells on each side.
    public Board(int dimension, int shape) {
        this(dimension, dimension, shape);
    }

    public Board(int columns, int rows, int shape) {
        this.columns = columns;
        this.rows = rows;
        this.shape = shape;
    }

    public int columns;
    public int rows;
    public int shape;
    public int firstColor;
    public int secondColor;
    public RenderableEntity primary;
    public RenderableEntity secondary;
    public Picture picture;
    public Icon icon;
    public byte[] types;
    public byte[] colors;
}
