// One string of a loaded text chunk: length units from offset in data, in the given encoding.
public class StringRef {

    public byte[] data;
    public int offset;
    public short length;
    public byte encoding;
}
