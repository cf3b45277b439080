/**
 * A panel of tab frames under a header.
 */
public class TabPanel {

    public boolean visible;
    public Item header;
    public Frame[] frames;
}
