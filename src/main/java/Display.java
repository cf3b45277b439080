public class Display {

    // the display that mirrors this one's results
    public Display peer;
    public boolean special;
    public boolean success;
    public Item marker;
}
