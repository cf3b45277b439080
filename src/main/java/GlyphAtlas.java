public class GlyphAtlas {
}
