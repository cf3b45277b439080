/**
 * A draw context over a buffer of pixels.
 */
public class CanvasDrawContext extends DrawContext {

    public CanvasDrawContext(int[] pixels) {
        this.pixels = pixels;
    }

    public int[] pixels;
}
