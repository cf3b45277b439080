/**
 * Wraps a single Counter, tally; Statistics keeps an array of these.
 */
public class Scoreboard {

    public Counter tally;
}
