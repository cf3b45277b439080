/**
 * A text label: fitLine splits its text into lines of at most maxWidth and stores their ranges
 * and widths here.
 */
public class TextCell {

    public TextBuffer text;
    public int length;
    public Font font;
    public boolean multiline;
    public boolean keepTrailing;
    public short maxWidth;
    public short width;
    public short height;
    public short lineCount;
    public short[] widths;
    public int[] lineRanges;
    public byte state;
}
