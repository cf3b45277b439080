/**
 * A board whose data holds big-endian words: the target key first, then each node's offset at word
 * key + 8.
 */
public class Grid extends Board {

    public byte type;
    public int low;
    public int high;
    public byte[] data;
}
