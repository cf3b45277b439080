/**
 * Plain holder pairing a FontData with a GlyphAtlas.
 */
public class TextRenderer {

    public FontData font;
    public GlyphAtlas glyphs;
}
