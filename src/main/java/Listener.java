/**
 * Listens on side; a reversed listener shifts its offset unless it is on side 2.
 */
public class Listener {

    public int state;
    public boolean reversed;
    public int side;
    public boolean active;
    // Index last passed to the listener.
    public int index;
}
