/**
 * An element type that adds no members to Element.
 */
public class Icon extends Element {
}
