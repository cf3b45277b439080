import java.util.Vector;

/**
 * The application's handler: the queue holds the pending Jobs.
 */
public class GameHandler {

    public Vector queue = new Vector();
    public int level;
}
