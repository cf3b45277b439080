public class Style {

    public short[] data;
    public Frame frame;
    public short[] frames;
    // eight shorts per glyph, see GameCore.glyphSpacing
    public short[] glyphData;
}
