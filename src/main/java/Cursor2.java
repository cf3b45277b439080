/**
 * A block of bytes read whole from a task.
 */
public class Cursor2 {

    public byte[] data;
}
