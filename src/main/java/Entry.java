/**
 * A queued entry: a dirty value is resolved again when committed; data is its loaded content.
 */
public class Entry {

    public Object value;
    public boolean dirty;
    public int state;
    public Object handle;
    public byte[] data;
    public int status;
}
