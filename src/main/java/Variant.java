/**
 * Wraps a single untyped table object in a public field.
 */
public class Variant {

    public Object table;
}
