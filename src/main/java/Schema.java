/**
 * What a viewport reads as its schema; an ImageFrame is one, sharing its frames with the style.
 */
public interface Schema {
}
