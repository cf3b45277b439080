/**
 * A schema and the style drawn with it, read from a task by GameCore.readViewport; an item, so
 * a task's viewport can also be a layout's marker (GameCore.setIndex).
 */
public class Viewport extends Item {

    public Schema schema;
    public Style style;
    public Font font;
}
