/**
 * Plain holder of a single int value.
 */
public class TextCache {

    public int value;
}
