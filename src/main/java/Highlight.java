/**
 * One flag, which LayoutUtil.setHighlighted turns on or off.
 */
public class Highlight {

    public boolean highlighted;
}
