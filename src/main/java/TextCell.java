/**
 * A text label: fitLine splits its text into lines of at most maxWidth and stores their ranges
 * and widths here. The reader's Labels extend it; its text is the line's text.
 */
public class TextCell extends Widget {

    public int length;
    public Font font;
    public boolean multiline;
    public boolean keepTrailing;
    public short maxWidth;
    public short lineCount;
    public short[] widths;
    public int[] lineRanges;
}
