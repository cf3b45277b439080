/**
 * A table of shorts read from a task: a count n, then n * 3 + 4 shorts.
 */
public class Handle2 {

    public short[] data;
}
