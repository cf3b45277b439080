/**
 * A Stage subtype that adds no fields or behaviour of its own.
 */
public class LevelStage extends Stage {
}
