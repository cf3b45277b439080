/**
 * A Widget subtype that adds no fields or behaviour of its own.
 */
public class Picture extends Widget {
}
