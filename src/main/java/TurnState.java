/**
 * Holds a turn's selection and state numbers and its region-check and active flags.
 */
public class TurnState {

    public int selection;
    public boolean checkRegion;
    public boolean active;
    public int state;
}
