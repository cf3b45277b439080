/**
 * Holds a Sprite array; Source.render picks index 1 + cellColor from it.
 */
public class SpriteSheet {

    public Sprite[] sprites;
}
