/**
 * Writes bytes into data at position; count is the length written so far and mark its last end.
 */
public class ByteWriter {

    public byte[] data;
    public int position;
    public int count;
    public int mark;
    // Scratch for writeInt.
    public byte[] scratch = new byte[4];
}
