/**
 * The item a view restores on release; code and mode are set by GameCore.restoreTarget.
 */
public class Target extends Item {

    public short code;
    public short mode;
}
