/**
 * An area the cursor is kept inside (x, y, width, height, read by Sprite.load), focused for the
 * slot at index.
 */
public class FocusTarget extends Sprite {

    public int index;
}
