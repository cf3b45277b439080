/**
 * An Effect subtype that adds no fields or behaviour of its own.
 */
public class RootEffect extends Effect {
}
