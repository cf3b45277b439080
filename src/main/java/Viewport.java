/**
 * A schema and the style drawn with it, read from a task by GameCore.readViewport.
 */
public class Viewport {

    public Schema schema;
    public Style style;
    public Font font;
}
