import java.util.Vector;

/**
 * A menu screen: the panels attached to it, the current one last.
 */
public class MenuScreen {

    public Vector panels = new Vector();
    public boolean open;
}
