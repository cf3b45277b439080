/**
 * Holds a transition's id, rate and position and its looping and running flags.
 */
public class Transition {

    public int id;
    public int rate;
    public int position;
    public boolean looping;
    public boolean running;
}
