/**
 * A tile laid over others, such as the shade filter's tint.
 */
public class Overlay extends Tile {

    public Overlay(short offsetX, short offsetY, int flags, int state) {
        super(offsetX, offsetY, flags, state);
    }
}
