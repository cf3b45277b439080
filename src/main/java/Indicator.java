/**
 * An indicator's index, together with the style and layout parameters it uses.
 */
public class Indicator {

    public int index;
    public Style style;
    public LayoutParams params;
}
