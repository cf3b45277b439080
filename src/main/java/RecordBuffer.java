/**
 * A record's bytes (size used of data), saved under name to the record store by GameCore.flush when
 * pending is nonzero; offset is the write position.
 */
public class RecordBuffer {

    public String name;
    public byte[] data;
    public int size;
    public int offset;
    public int pending;
}
