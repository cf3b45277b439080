/**
 * An image's palette read from a task: a count n, then n * 3 + 4 shorts.
 */
public class ImagePalette {

    public short[] data;
}
