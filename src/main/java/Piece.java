/**
 * Origin, target, score and two flags; Toolkit.countOf counts the pieces whose resolved flag is
 * set.
 */
public class Piece {

    public short origin;
    public short target;
    public int score;
    public boolean blocked;
    public boolean resolved;
}
