/**
 * Pairs a frame with an origin and an offset.
 */
public class Layer {

    public Frame image;
    public int origin;
    public int offset;
}
