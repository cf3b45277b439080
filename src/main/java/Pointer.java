/**
 * An Item carrying one int value; each Source creates one in its constructor.
 */
public class Pointer extends Item {

    public int value;
}
