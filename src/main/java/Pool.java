/**
 * The shared cache of the app (GameCore.getCache); slot is the one in use.
 */
public class Pool {

    public int slot;
}
