/**
 * Holds one enabled flag and has no behaviour of its own.
 */
public class Actor {

    public boolean enabled;
}
