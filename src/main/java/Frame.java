import javax.microedition.lcdui.Image;

/**
 * A frame of an image (image, x, y, offset and length of its format data), also used as a tab
 * frame whose tab, content, panel, highlight and badge follow its active state.
 */
public class Frame {

    public Image image;
    public short x;
    public short y;
    public int offset;
    public int length;
    public boolean visible;
    public Item tab;
    public Item badge;
    public Item content;
    public Panel panel;
    public Highlight highlight;
    public Viewport activeViewport;
    public Viewport idleViewport;
    public Style activeStyle;
    public Style idleStyle;
}
