public class TimedActor extends Actor {

    public Counter counter;
    // -1 means no limit; such a slot is never available.
    public int limit;
    public String label;
    // 16.16 fixed point.
    public int rate;
    public boolean looping;
    public InputHandler handler;
}
