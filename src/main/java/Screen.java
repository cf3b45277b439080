/**
 * A nested Element holding child screens, pages with a current pageIndex, and a round's header,
 * slots, values and source.
 */
public class Screen extends Element {

    public Screen[] children;
    public Screen[] pages;
    public int pageIndex;
    public Screen region;
    public GameStats metrics;
    public Resources resources;
    public int roundId;
    public Header header;
    public TextRef titleData;
    public Slot[] slots;
    /**
     * Slot's buffer constructor fills six ints here, after reading mode.
     */
    public int[] values;
    public int frame;
    public int nextFrame;
    public Source source;
    public int sourceId;
    public int selected;
}
