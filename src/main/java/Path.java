/**
 * Plain holder of a point count and a short array of points.
 */
public class Path {

    public int count;
    public short[] points;
}
