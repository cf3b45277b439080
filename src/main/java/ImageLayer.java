/**
 * A layer type that adds nothing to Layer's frame, origin and offset.
 */
public class ImageLayer extends Layer {
}
