/**
 * Per-participant state: points, remaining count, values, used-slot flags and display links.
 */
public class Participant {

    public int points;
    public int remaining;
    public int[] values;
    public boolean[] usedSlots;
    public Display display;
    public Status marker;
    public Statistics statistics;
    public boolean observer;
}
