/**
 * A growable vector of 16-bit text (chars, zero-terminated) when built with element width 2, or of
 * ints (values, length in use) when built with element width 4.
 */
public class Script extends TextBuffer {

    // An empty vector; its chars are filled in by the caller.
    public Script(int width) {
    }

    // The decimal text of value, e.g. 42 gives {52, 50, 0}.
    public Script(int value, int width) {
        super(value, width);
    }

    // An empty vector of capacity elements; width 4 holds ints. LayoutUtil.ensureSize grows it.
    public Script(int capacity, int growBy, int width) {
        super(capacity, growBy, width);
    }

    // Wraps chars as the text; the array is not copied.
    public Script(short[] chars, int width) {
        this.chars = chars;
    }

    // A copy of source: its text up to and including the terminator, or its values in use.
    public Script(Script source, int width) {
        if (source.chars != null) {
            int n = 0;
            while (source.chars[n] != 0) {
                n++;
            }
            this.chars = new short[n + 1];
            System.arraycopy(source.chars, 0, this.chars, 0, n);
        }
        if (source.values != null) {
            this.values = new int[source.values.length];
            System.arraycopy(source.values, 0, this.values, 0, source.length);
            this.length = source.length;
        }
    }

    public int length;
}
