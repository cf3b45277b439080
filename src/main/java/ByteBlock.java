/**
 * A block of bytes read whole from a task.
 */
public class ByteBlock {

    public byte[] data;
}
