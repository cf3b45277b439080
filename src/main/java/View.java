/**
 * Draws rows between a near and a far edge: row r spans horizons[r] and heights[r], and nodes and
 * segments are placed along them by renderSegment.
 */
public class View extends Widget {

    public int getScale() {
        return scale;
    }

    /**
     * Blends rows row1 and row2 by t (16.16) and lifts the height by offset (16.16); returns the
     * horizon in the high 16 bits and the height in the low 16 bits.
     */
    public int interpolate(short row1, short row2, int t, int offset) {
        int horizon = horizons[row1] + (int) ((long) (horizons[row2] - horizons[row1]) * t >> 16);
        int height = heights[row1] + (int) ((long) (heights[row2] - heights[row1]) * t >> 16);
        height -= Action.offsetOf(offset, this);
        return horizon << 16 | (height & 0xffff);
    }

    public short[] horizons;
    public short[] heights;
    public int scale;
    public Segment[] nodes;
    public Segment[] segments;
    public boolean selected;
}
