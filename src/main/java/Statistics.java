/**
 * A current int and an array of Scoreboard records.
 */
public class Statistics {

    public int current;
    public Scoreboard[] records;
}
