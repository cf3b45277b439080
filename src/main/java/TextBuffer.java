/**
 * Zero-terminated 16-bit text (chars), or a growable int table (values) when built with element
 * width 4, as fitLine uses it for its line ranges. The reader's texts are Scripts, which extend it.
 */
public class TextBuffer {

    public TextBuffer() {
    }

    /**
     * The decimal text of value, e.g. -42 gives {45, 52, 50, 0}.
     */
    public TextBuffer(int value, int width) {
        String digits = Integer.toString(value);
        chars = new short[digits.length() + 1];
        for (int i = 0; i < digits.length(); i++) {
            chars[i] = (short) digits.charAt(i);
        }
    }

    /**
     * A copy of source's text up to and including its terminator.
     */
    public TextBuffer(TextBuffer source, int width) {
        int length = GameCore.lengthOfZeroTerminated(source.chars);
        chars = new short[length + 1];
        System.arraycopy(source.chars, 0, chars, 0, length);
    }

    /**
     * An empty buffer of capacity elements that grows by growBy; width 4 holds ints, any other
     * width holds chars.
     */
    public TextBuffer(int capacity, int growBy, int width) {
        if (width == 4) {
            values = new int[capacity];
        } else {
            chars = new short[capacity];
        }
        this.growBy = growBy;
    }

    public short[] chars;
    public int[] values;
    public int growBy;
}
