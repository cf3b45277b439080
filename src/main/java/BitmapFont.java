public class BitmapFont extends FontData {

    // header[0] is the font version; versions above 3 carry kerning pairs
    public short[] header;
    public DataSet[] kerningPairs;
    // the char code of each glyph, by glyph index
    public short[] codes;
}
