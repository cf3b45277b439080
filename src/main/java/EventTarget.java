/**
 * An event code with its rate, delay, and repeat and pending flags.
 */
public class EventTarget {

    public int event;
    public int rate;
    public int delay;
    public boolean repeat;
    public boolean pending;
}
