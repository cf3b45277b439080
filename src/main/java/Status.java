/**
 * Plain holder of a mode, an active flag and a state int.
 */
public class Status {

    public int mode;
    public boolean active;
    public int state;
}
