/**
 * The state of one attempt; Engine.computePoints scores the participant at current against target.
 */
public class Attempt {

    public int kind;
    public int outcome;
    public int points;
    public int current;
    public int target;
    public int slot;
    public boolean special;
    public Participant[] participants;
    public Entry state;
}
