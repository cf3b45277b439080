/**
 * A Stage subclass that adds no fields or methods of its own.
 */
public class DefaultStage extends Stage {
}
