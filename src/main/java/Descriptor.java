/**
 * An id and a style; Engine.descriptorAt makes one per round id on first use.
 */
public class Descriptor {

    public int id;
    public Style style;
}
