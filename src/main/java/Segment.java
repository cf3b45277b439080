/**
 * A vertical span drawn at x from top to bottom, its texture shifted by rowShift rows.
 */
public class Segment {

    public short x;
    public short top;
    public int bottom;
    public int rowShift;
}
