/**
 * A Line subtype that adds a single int level field.
 */
public class Sheet extends Line {

    public int level;
}
