/**
 * A bitmap font's advance widths: widths[ch - firstChar] for the chars it covers, plus spacing
 * between glyphs.
 */
public class Font {

    public int widthOf(short ch) {
        int index = (ch & 0xffff) - firstChar;
        if (index < 0 || index >= widths.length) {
            return 0;
        }
        return widths[index];
    }

    public void release() {
        widths = null;
        metrics = null;
    }

    public Object metrics;
    public byte[] widths;
    public short firstChar;
    public byte spacing;
}
