/**
 * A Line that also carries a content container, a style, a mode number and an enabled flag.
 */
public class Widget extends Line {

    public Container content;
    public Style style;
    public int mode;
    public boolean enabled;
}
