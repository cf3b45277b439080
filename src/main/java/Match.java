/**
 * Public match state that other code fills in; one constructor sets only kind, the other width,
 * height and kind, and every other field, arrays included, starts at zero, false or null.
 */
public class Match {

    public Match(int kind) {
        this.kind = kind;
    }

    public Match(int width, int height, int kind) {
        this.width = width;
        this.height = height;
        this.kind = kind;
    }

    public int kind;
    public int mode;
    public int phase;
    public int width;
    public int height;
    public int origin;
    public int row;
    public int column;
    public int current;
    public boolean flipped;
    public boolean locked;
    public boolean extraTurn;
    public Board board;
    public GameConfig[] slots;
    public Player[] players;
    public Piece[] pieces;
}
