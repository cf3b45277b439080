public class GlyphAtlas {

    public ImageSprite image;
    // five shorts per glyph: source x, source y, width, height, left bearing
    public short[] rects;
}
