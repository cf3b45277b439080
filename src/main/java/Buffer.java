/**
 * The read/write buffer of the record writers: data at position; readers go on only while hasMore
 * is set.
 */
public class Buffer {

    public byte[] data;
    public int position;
    public boolean hasMore;
    public boolean dirty;
}
